/*
 * Builds a test environment from two property files: a per-instance environment file that holds
 * the Selenium setup and names a Reflex server file, and that server file itself, which is loaded
 * once into a static Properties that every instance shares. On first use, when no environment
 * variable names the file and the configuration directory is absent, it asks for values on
 * standard input and writes both files from templates. The server properties feed derived URLs and
 * lazily opened, cached connections (database, web services, trace analyzer, network share, FTP)
 * that stay open until the matching close method clears them. It also keeps the ordered list of
 * browsers for a test, with a default browser chosen by a 1-based number.
 */
package com.quasato.reflex.test.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Scanner;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.ThreadContext;

public class ReflexEnvironment implements Environment {
	private static final Logger logger = LogManager.getLogger();
	
	private Properties properties = null;
	/**
	 * Static, so the first instance reads the Reflex server file and every later instance sees
	 * those values, even if its own environment file names another server file.
	 */
	private static Properties reflexProp = null;
	/**
	 * Default home of both property files: the environment file below and each Reflex server file,
	 * whose name in the environment file is resolved against this directory.
	 */
	private File configurationDir = new File(System.getProperty("user.home") + "/.reflexWebTDK/");
	/**
	 * Templates copied during first-run setup; the paths are relative to the working directory.
	 */
	private File emptyConfFile = new File("src/main/resources/conf/emptyEnv.properties");
	private File reflexEmptyConfFile = new File("src/main/resources/conf/emptyReflexConf.properties");
	
	/**
	 * Default environment file path; loadEnvProperties replaces it when either environment-file
	 * variable is set.
	 */
	private String propertyFileName =  configurationDir.getAbsolutePath() + "/" + "environment.properties";
	
	private String reflexSession = null;

	private List<Browser> browserList = new ArrayList<Browser>();
	/**
	 * Zero-based index into browserList; setDefaultBrowser and getDefaultBrowserIndex convert to
	 * and from a 1-based number.
	 */
	private Integer defaultBrowserIndex = 0;
	private DBHandler reflexDBHandler = null;
	private TraceAnalyzer reflexTraceAnalyzer = null;
	private WebService reflexWebService = null;
	private FTP reflexFTP = null;
	/**
	 * Set by openReflexFTP to the per-test directory, then passed by closeReflexFTP to
	 * removeDirectory.
	 */
	private String ftpBaseDir = null;
	private NetworkShare reflexShare = null;
	
	public ReflexEnvironment() {
		// The environment file has to be loaded first, since it holds the reflexConfFile path that
		// the server file is read from.
		if (properties == null) properties = loadEnvProperties();
		// The shared file is read under the class lock, so a parallel test thread cannot see it
		// while it is still empty.
		synchronized (ReflexEnvironment.class) {
			if (reflexProp == null) loadReflexProperties(properties.getProperty("reflexConfFile"));
		}
	}

	@Override
	public Language getLanguage(){
		logger.entry();
		// A missing or empty key falls back to english; any other value must match a Language
		// constant name exactly, or Language.valueOf throws IllegalArgumentException.
		String language= reflexProp.getProperty("language");
		if ((language== null) || language.isEmpty()){
			language= "english";
		}
		return logger.exit(Language.valueOf(language));
	}

	@Override
	public String getLanguageCode(){
		if (getLanguage()!= null){
			return getLanguage().getCode();
		}
		return Language.english.getCode();
	}

	/**
	 * Picks the environment file from bamboo_reflexWebTest_env_file, then REFLEXWEBTEST_ENV_FILE,
	 * then the default path; only when neither variable is set and the configuration directory is
	 * absent does it run the interactive setup that creates both files.
	 */
	private Properties loadEnvProperties() {
		logger.entry();

		properties = new Properties();

		if (System.getenv("bamboo_reflexWebTest_env_file")!= null){
			propertyFileName= System.getenv("bamboo_reflexWebTest_env_file");
			logger.debug("Environment file is retrieved from bamboo_reflexWebTest_env_file env var : " + propertyFileName);
		}
		else if (System.getenv("REFLEXWEBTEST_ENV_FILE")!= null){
			propertyFileName= System.getenv("REFLEXWEBTEST_ENV_FILE");
			logger.debug("Environment file is retrieved from REFLEXWEBTEST_ENV_FILE env var : " + propertyFileName);
		}
		else if (!configurationDir.exists()){
			logger.info("First usage of Reflex Web TDK !");
			logger.info("   > Creation of the configuration directory : " + configurationDir);
			// mkdir creates only the last directory level, so the home directory must already
			// exist.
			configurationDir.mkdir();
			
			logger.info("   > Creation of the environment conf file : " + propertyFileName);
			File confFile = new File(propertyFileName);
			try {
				Files.copy(emptyConfFile.toPath(), confFile.toPath());
				// The answers are added to the template's keys, so its defaults stay in the file.
				try (FileInputStream in = new FileInputStream(confFile)) {
					properties.load(in);
				}
			} catch (IOException e) {
				logger.error("Unable to create configuration file : " + e);
			}
			
			Scanner reader = new Scanner(System.in);
			logger.info("What type of Web Driver to use ? [grid/local] : ");
			// Scanner.next reads one whitespace-separated token, so no answer can contain a space;
			// any value other than grid skips the server questions.
			String type = reader.next();
			properties.setProperty("seleniumType", type);
			if (type.equals("grid")){
				logger.info("Enter the selenium grid server hostname : ");
				properties.setProperty("seleniumServerName", reader.next());
				logger.info("Enter the selenium grid server port : ");
				properties.setProperty("seleniumServerPort", reader.next());
			}
			
			logger.info("Give a name to reflex server you would like to target : ");
			// The typed name becomes the server file's name in the configuration directory, e.g.
			// prod gives prod.properties.
			String reflexConfFileName = reader.next() + ".properties";
			properties.setProperty("reflexConfFile", reflexConfFileName);
			File reflexConfFile = new File(configurationDir.getAbsolutePath() + "/" + reflexConfFileName);
			try {
				// The template's keys are stored again with the entered answers.
				FileOutputStream out = new FileOutputStream(confFile);
				properties.store(out, null);
				out.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			
			logger.info("   > Creation of the reflex server conf file : " + reflexConfFile.getAbsolutePath());
			// A fresh Properties collects the server file's template keys and answers, kept apart
			// from the environment keys already stored.
			properties = new Properties();
			try {
				Files.copy(reflexEmptyConfFile.toPath(), reflexConfFile.toPath());
				try (FileInputStream in = new FileInputStream(reflexConfFile)) {
					properties.load(in);
				}
			} catch (IOException e) {
				logger.error("Unable to create configuration file : " + e);
			}
			
			logger.info("Enter the Reflex server URL : ");
			properties.setProperty("Url", reader.next());
			logger.info("Enter the Reflex server database type (sqlserver / oracle) : ");
			properties.setProperty("dbType", reader.next());
			logger.info("Enter the Reflex server database host : ");
			properties.setProperty("dbHost", reader.next());
			logger.info("Enter the Reflex server database port : ");
			properties.setProperty("dbPort", reader.next());
			logger.info("Enter the Reflex server database name : ");
			properties.setProperty("dbName", reader.next());
			logger.info("Enter the Reflex server database user : ");
			properties.setProperty("dbUser", reader.next());
			logger.info("Enter the Reflex server database password : ");
			properties.setProperty("dbPassword", reader.next());
			logger.info("Enter the Reflex server language : ");
			properties.setProperty("language", reader.next());
			logger.info("Do you want to connect to an ElasticSearch trace server ? (y/n) ");
			// Only the exact answer y adds the trace keys; isTraceServer and
			// openReflexTraceAnalyzer treat their absence as no trace server.
			if (reader.next().equals("y")){
				logger.info("Enter the Reflex ElasticSearch trace server URL : ");
				properties.setProperty("traceServer", reader.next());
				logger.info("Enter the Reflex ElasticSearch trace server index : ");
				properties.setProperty("traceIndex", reader.next());
			}
			reader.close();
			
			try {
				FileOutputStream out = new FileOutputStream(reflexConfFile);
				properties.store(out, null);
				out.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			
		}
		
		// The environment file is read in every case, including right after setup writes it.
		try (FileInputStream in = new FileInputStream(propertyFileName)) {
			properties.load(in);
		} catch (IOException e) {
			logger.error("Unable to load environment file : " + propertyFileName);
		}

		// The stored name is relative to the configuration directory, so "prod.properties" becomes
		// "<home>/.reflexWebTDK/prod.properties". If the file has no reflexConfFile key, this
		// produces a path ending in "/null".
		properties.setProperty("reflexConfFile", configurationDir.getAbsolutePath() + "/" + properties.getProperty("reflexConfFile"));
		
		// An environment variable replaces the resolved path and is used as given, not joined to
		// the configuration directory; the bamboo variable wins when both are set.
		if (System.getenv("bamboo_reflexWebTest_reflex_conf_file")!= null){
			logger.debug("Getting Reflex configuration file from bamboo_reflexWebTest_reflex_conf_file env variable");
			properties.setProperty("reflexConfFile", System.getenv("bamboo_reflexWebTest_reflex_conf_file"));
		}
		else if (System.getenv("REFLEXWEBTEST_REFLEX_CONF_FILE")!= null){
			logger.debug("Getting Reflex configuration file from REFLEXWEBTEST_REFLEX_CONF_FILE env variable");
			properties.setProperty("reflexConfFile", System.getenv("REFLEXWEBTEST_REFLEX_CONF_FILE"));
		}
		return logger.exit(properties);
	}
	
	
	/**
	 * reflexProp is replaced before the read, so when the file cannot be opened the shared set
	 * stays empty rather than null and no later constructor reloads it.
	 */
	private void loadReflexProperties(String reflexConfFile) {
		logger.entry();
		reflexProp = new Properties();
		
		logger.debug("Load reflex properties from : " + reflexConfFile);
		
		try (FileInputStream in = new FileInputStream(reflexConfFile)) {
			reflexProp.load(in);
		} catch (IOException e) {
			logger.error("Unable to load Reflex property file : " + reflexConfFile);
		}
		logger.exit();
	}

	@Override
	public void addBrowser(Browser browser){
		logger.entry(browser);
		// Insertion order defines the indexes used by getBrowser(int) and setDefaultBrowser.
		browserList.add(browser);
		logger.exit();
	}

	@Override
	public String getReflexUrl(){
		logger.entry();
		return logger.exit(reflexProp.getProperty("Url"));
	}

	@Override
	public String getEReflexUrl(){
		logger.entry();
		String ereflexUrl = reflexProp.getProperty("Url");
		logger.debug("Generating eReflex URL from Reflex URL : " + ereflexUrl);
		ereflexUrl = ereflexUrl.replaceAll("reflex/env/(\\w+)", "ereflex/$1");
		return logger.exit(ereflexUrl);
	}
	
	@Override
	public String getReflexWebServiceUrl(){
		logger.entry();
		String webServiceReflexUrl = reflexProp.getProperty("Url");
		logger.debug("Generating Reflex Web Service URL from Reflex URL : " + webServiceReflexUrl);
		webServiceReflexUrl = webServiceReflexUrl.replaceAll("reflex/env/(\\w+)", "reflexWS/$1");
		return logger.exit(webServiceReflexUrl);
	}

	@Override
	public String getEnvName() {
		String url = this.reflexProp.getProperty("Url");
		return url.replaceAll("^.+/env/(\\w+)$", "$1");
	}

	@Override
	public DBHandler openReflexDBConnection(){
		logger.entry();

		// Created once from the server file and reused until closeReflexDBConnection clears it.
		if (reflexDBHandler == null){
			reflexDBHandler = new DBHandler(this.reflexProp.getProperty("dbType"), this.reflexProp.getProperty("dbHost"),
					this.reflexProp.getProperty("dbPort"),this.reflexProp.getProperty("dbName"),
					this.reflexProp.getProperty("dbUser"),this.reflexProp.getProperty("dbPassword"),
					this.reflexProp.getProperty("dbSchema"));
			logger.info(" - Reflex database : " + this.reflexProp.getProperty("dbHost") + ", " + this.reflexProp.getProperty("dbName"));
		}
		return logger.exit(reflexDBHandler);
	}

	@Override
	public WebService openReflexWebServiceConnection(){
		logger.entry();
		
		if (reflexWebService == null){
			try {
				// If the constructor throws, the field stays null, this call returns null and the
				// next call tries again.
				reflexWebService = new WebService(getReflexWebServiceUrl());
				logger.info(" - Reflex web services : " + getReflexWebServiceUrl());
			} catch (Exception e) {
				logger.error("Unable to open Webservice connection : " + e);
			}
		}
		return logger.exit(reflexWebService);
	}

	@Override
	public TraceAnalyzer openReflexTraceAnalyzer(){
		logger.entry();
		// A missing or empty key returns null before anything is cached, so later calls check the
		// file again.
		if (reflexTraceAnalyzer == null){
			if ((this.reflexProp.getProperty("traceServer")== null)||(this.reflexProp.getProperty("traceServer").length()== 0)){
				logger.debug("No trace server defined into Reflex property file");
				return null;
			}
			if ((this.reflexProp.getProperty("traceIndex")== null)||(this.reflexProp.getProperty("traceIndex").length()== 0)){
				logger.debug("No trace index defined into Reflex property file");
				return null;
			}
			reflexTraceAnalyzer = new TraceAnalyzer(this.reflexProp.getProperty("traceServer"), this.reflexProp.getProperty("traceIndex"));
			logger.info(" - Reflex trace : " + this.reflexProp.getProperty("traceServer") + ", index : " + this.reflexProp.getProperty("traceIndex")); 
		}
		return logger.exit(reflexTraceAnalyzer);
	}

	@Override
	public NetworkShare openReflexShare(){
		logger.entry();
		if (reflexShare == null){
			// All four share keys are required; the first missing or empty one ends the call with
			// null.
			if ((reflexProp.getProperty("shareDirAddress")== null)||(reflexProp.getProperty("shareDirAddress").length()== 0)){
				logger.debug("No network share dir address defined into Reflex property file");
				return null;
			}
			if ((reflexProp.getProperty("shareDirDomain")== null)||(reflexProp.getProperty("shareDirDomain").length()== 0)){
				logger.debug("No network share dir domain defined into Reflex property file");
				return null;
			}
			if ((reflexProp.getProperty("shareDirUser")== null)||(reflexProp.getProperty("shareDirUser").length()== 0)){
				logger.debug("No network share dir user defined into Reflex property file");
				return null;
			}
			if ((reflexProp.getProperty("shareDirPassword")== null)||(reflexProp.getProperty("shareDirPassword").length()== 0)){
				logger.debug("No network share dir password defined into Reflex property file");
				return null;
			}
			try {
				reflexShare = new NetworkShare(reflexProp.getProperty("shareDirAddress"), reflexProp.getProperty("shareDirDomain"),
						reflexProp.getProperty("shareDirUser"), reflexProp.getProperty("shareDirPassword"));
				logger.info(" - Reflex share : " + reflexProp.getProperty("shareDirAddress"));
			} catch (MalformedURLException e) {
				logger.error("Unable to connect network drive '" + reflexProp.getProperty("shareDirAddress") + "' : " + e);
			}
		}
		return logger.exit(reflexShare);
	}

	@Override
	public FTP openReflexFTP(){
		logger.entry();
		if (reflexFTP == null){
			if ((this.reflexProp.getProperty("ftpServer")== null)||(this.reflexProp.getProperty("ftpServer").length()== 0)){
				logger.debug("No FTP server defined into Reflex property file");
				return null;
			}
			if ((this.reflexProp.getProperty("ftpPort")== null)||(this.reflexProp.getProperty("ftpPort").length()== 0)){
				logger.debug("No FTP port defined into Reflex property file");
				return null;
			}
			if ((this.reflexProp.getProperty("ftpUser")== null)||(this.reflexProp.getProperty("ftpUser").length()== 0)){
				logger.debug("No FTP user defined into Reflex property file");
				return null;
			}
			if ((this.reflexProp.getProperty("ftpPassword")== null)||(this.reflexProp.getProperty("ftpPassword").length()== 0)){
				logger.debug("No FTP password defined into Reflex property file");
				return null;
			}

			// ftpPort must parse as an int, or Integer.parseInt throws NumberFormatException.
			reflexFTP = new FTP(this.reflexProp.getProperty("ftpServer"), Integer.parseInt(this.reflexProp.getProperty("ftpPort")), this.reflexProp.getProperty("ftpUser"), this.reflexProp.getProperty("ftpPassword"));

			// Create base folder on FTP
			ftpBaseDir = "/" + this.getEnvName();
			reflexFTP.createDir(ftpBaseDir);
			ftpBaseDir = ftpBaseDir + "/" + ThreadContext.get("TESTNAME");
			reflexFTP.createDir(ftpBaseDir);
			reflexFTP.changeWorkingDir(ftpBaseDir);
			logger.info(" - FTP server : " + this.reflexProp.getProperty("ftpServer") + ", working directory : '" + ftpBaseDir + "'");
		}
		return logger.exit(reflexFTP);
	}

	@Override
	public String getCurrentTestName() {
		// Reads the log4j thread context, so the value is per thread and reads outOfTest after
		// Reporter.endTest.
		return ThreadContext.get("TESTNAME");
	}

	@Override
	public String getFtpDefaultWorkingDir() {
		// Null until openReflexFTP succeeds; keeps its last value after closeReflexFTP.
		return ftpBaseDir;
	}

	@Override
	public String getShareDirPath() {
		String reflexShareDir = reflexProp.getProperty("shareDirAddress");
		if (reflexShareDir == null) return logger.exit(null);

		reflexShareDir=reflexShareDir.replaceFirst("smb:","");
		return logger.exit(reflexShareDir);
	}

	@Override
	public TraceAnalyzer getReflexTraceAnalyzer(){
		logger.entry();
		// Returns the cached analyzer without opening one, so it is null until
		// openReflexTraceAnalyzer succeeds and again after closeReflexTraceAnalyzer.
		return logger.exit(reflexTraceAnalyzer);
	}

	@Override
	public FTP getReflexFTP(){
		logger.entry();
		return logger.exit(reflexFTP);
	}

	@Override
	public NetworkShare getReflexShare(){
		logger.entry();
		return logger.exit(reflexShare);
	}

	@Override
	public WebService getReflexWebServiceConnection(){
		logger.entry();
		return logger.exit(reflexWebService);
	}

	@Override
	public void closeReflexTraceAnalyzer(){
		if (reflexTraceAnalyzer== null){
			logger.exit();
			return;
		}

		reflexTraceAnalyzer.close();
		reflexTraceAnalyzer= null;
	}

	@Override
	public void closeReflexFTP(){
		if (reflexFTP== null){
			logger.exit();
			return;
		}

		// Delete base folder on FTP
		reflexFTP.removeDirectory(ftpBaseDir);
		// Only the test-level directory in ftpBaseDir was passed to removeDirectory; the
		// environment-level directory created by openReflexFTP is not.
		reflexFTP.close();
		reflexFTP= null;
	}

	@Override
	public void closeReflexShare(){
		if (reflexShare == null){
			logger.exit();
			return;
		}
		// Only drops the cached instance, so the next openReflexShare builds a new one.
		reflexShare= null;
	}

	@Override
	public DBHandler getReflexDBConnection(){
		logger.entry();
		return logger.exit(reflexDBHandler);
	}

	@Override
	public void closeReflexDBConnection(){
		if (reflexDBHandler== null){
			logger.exit();
			return;
		}

		// Closes and clears the handler, so the next openReflexDBConnection connects again.
		reflexDBHandler.close();
		reflexDBHandler= null;
	}

	@Override
	public void closeReflexWebServiceConnection(){
		if (reflexWebService== null){
			logger.exit();
			return;
		}

		reflexWebService= null;
	}

	@Override
	public void setReflexSession(){
		logger.entry();
		// Needs at least one browser, since getBrowser indexes browserList and throws
		// IndexOutOfBoundsException when it is empty.
		this.reflexSession = getBrowser().getReflexSession();
		logger.exit();
	}

	@Override
	public String getReflexSession(){
		logger.entry();
		return logger.exit(this.reflexSession);
	}

	@Override
	public Browser getBrowser(){
		logger.entry();
		return logger.exit(browserList.get(defaultBrowserIndex));
	}

	@Override
	public Browser getBrowser(int index){
		logger.entry();
		return logger.exit(browserList.get(index));
	}

	@Override
	public void setDefaultBrowser(int index){
		logger.entry(index);
		// Converts the caller's 1-based number: setDefaultBrowser(2) stores 1, which getBrowser()
		// uses and getDefaultBrowserIndex reports back as 2.
		defaultBrowserIndex= index -1;
		logger.exit();
	}

	@Override
	public int getDefaultBrowserIndex(){
		logger.entry();
		return logger.exit(defaultBrowserIndex+1);
	}

	@Override
	public List<Browser> getBrowserList(){
		logger.entry();
		// Returns the live list, so a caller that changes it changes this environment's browsers.
		return logger.exit(browserList);
	}

	@Override
	public int getBrowserNumber(){
		logger.entry();
		return logger.exit(browserList.size());
	}

	@Override
	public boolean isSeleniumGrid(){
		logger.entry();
		// The grid is chosen by the "seleniumType" key written during setup.
		return logger.exit("grid".equals(properties.getProperty("seleniumType")));
	}

	@Override
	public boolean isTraceServer(){
		logger.entry();
		// The trace server is named in the Reflex server file, where openReflexTraceAnalyzer reads it.
		String traceServer = reflexProp.getProperty("traceServer");
		return logger.exit((traceServer != null) && (traceServer.length() > 0));
	}

	@Override
	public Properties getProperties() {
		// Returns the environment-file properties, whose reflexConfFile already holds the resolved
		// path.
		return properties;
	}
	
}
