package com.quasato.reflex.test.common;

import java.util.List;
import java.util.Properties;

/**
 * Declares what tests read from their environment: language, target URLs, the browser list with a
 * default index, and database, trace analyzer, web service, FTP and share connections. Each
 * connection has its own open, get and close methods.
 */
public interface Environment {
	
	/**
	 * @return the 2 letters code of the language selected for front end testing
	 */
	String getLanguageCode();

	/**
	 * @return the language selected for front end testing
	 */
	Language getLanguage();
	
	/**
     * Add a browser to the list.<br><br>
     * @param browser the browser to add
     */
	public void addBrowser(Browser browser);
	
	/**
     * Get URL of the deployment.<br><br>
     * 
     * @return the url of the reflex to test
     */
	public String getReflexUrl();
	
	/**
     * Get URL of the Batch deployment.<br><br>
     * 
     * @return the url of the reflex batch to test
     */
	public String getEReflexUrl();
	
	/**
     * Get URL of the web services deployment
     * 
     * @return the url of the reflex web services to test
     */
	public String getReflexWebServiceUrl();
	
	public DBHandler openReflexDBConnection();
	
	public TraceAnalyzer openReflexTraceAnalyzer();
	
	public TraceAnalyzer getReflexTraceAnalyzer();
	
	public void closeReflexTraceAnalyzer();
	
	public DBHandler getReflexDBConnection();
	
	public void closeReflexDBConnection();
	
	/**
	 * Store the reflex session
	 */
	public void setReflexSession();
	
	/**
	 * Retrieve the reflex session
	 * 
	 * @return the current session
	 */
	public String getReflexSession();
	
	/**
     * Get current web browser.<br><br>
     * 
     * @return the current web browser
     */
	public Browser getBrowser();
	
	/**
     * Get the web browser at the given index.<br><br>
     * 
     * @return the web browser at the given index
     */
	public Browser getBrowser(int index);
	
	/**
     * Set current web browser.<br><br>
     * 
     * @param index the index of the current web browser
     */
	public void setDefaultBrowser(int index);
	
	/**
     * Get index of current Browser.<br><br>
     * 
     * @return index of current Browser
     */
	public int getDefaultBrowserIndex();
	
	public List<Browser> getBrowserList();
	
	public int getBrowserNumber();
	
	public boolean isSeleniumGrid();
	
	public boolean isTraceServer();
	
	public Properties getProperties();
	
	/**
	 * Returns a fully instantiated WebService connection to eReflex Batch server
	 */
	public WebService openReflexWebServiceConnection();
	
	/**
	 * Close WebService connection
	 */
	public void closeReflexWebServiceConnection();
	
	/**
	 * Returns a fully instantiated WebService connection to eReflex Batch server
	 */
	public WebService getReflexWebServiceConnection();
	
	/**
	 * Returns the current environment name
	 * @return the Reflex environment name
	 */
	public String getEnvName();
	
	/**
	 * Open a connection to the ftp server defined in the "enabled" Context
	 * @return a fully instantiated FTP connection 
	 */
	public FTP openReflexFTP();
	
	/**
	 * Close the connection to the ftp server defined in the "enabled" Context
	 */
	public void closeReflexFTP();
	
	/**
	 * Get the current connection to the ftp server defined in the "enabled" Context
	 * @return a fully instantiated FTP connection 
	 */
	public FTP getReflexFTP();
	
	/**
	 * Get the FTP working directory defined in the "enabled" Context
	 * @return the FTP working directory 
	 */
	public String getFtpDefaultWorkingDir();
	
	/**
	 * Get the share directory defined in the "enabled" Context
	 * @return the share directory path 
	 */
	public String getShareDirPath();
	
	public String getCurrentTestName();
	
	public NetworkShare openReflexShare();
	
	public void closeReflexShare();
	
	public NetworkShare getReflexShare();
}
