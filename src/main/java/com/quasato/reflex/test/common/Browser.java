package com.quasato.reflex.test.common;

import com.quasato.adelia.cloud.selenium.common.SeleniumDriver;
import com.quasato.adelia.cloud.selenium.common.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.util.ArrayList;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.junit.Assert;
import org.openqa.selenium.OutputType;
import org.openqa.selenium.TakesScreenshot;
import org.openqa.selenium.WebElement;

/**
 * Wraps one SeleniumDriver for the tests. Every action goes through that driver, so after close()
 * this instance can no longer drive a browser.
 */
public class Browser {

	private final static Logger logger = LogManager.getLogger();

    protected SeleniumDriver seleniumDriver = null;    
    protected BrowserName browserName = null;
    protected UUID browserId = null;
    
    /**
     * Constructor of the class
     * 
     * @param driver the webdriver launched by the test
     * @param browserName the name of the browser
     */
    public Browser(SeleniumDriver driver, BrowserName browserName) {
    	// browserId is drawn fresh for each instance, so two Browser objects built on the same
    	// driver still get different IDs.
    	this.seleniumDriver = driver;
    	this.browserName = browserName;
    	
    	// set an ID for the opened browser to recognize
    	this.browserId = UUID.randomUUID();
    }
    
    public void setBrowserName(BrowserName b) {
    	logger.entry(b);
    	browserName = b;
    	logger.exit();
    }
    
    public BrowserName getBrowserName() {
    	return browserName;
    }
    
    /**
     * Retrieve the Selenium driver associated to the current Browser
     * 
     * @return the Selenium driver associated to the current Browser
     */
    public SeleniumDriver getSeleniumDriver() {
    	return seleniumDriver;
    }
    
    /**
     * Close the web browser programmatically
     */
    public void close() {
    	logger.entry();
        // quit() ends the whole driver session and all of its windows. closeCurrentWindow only
        // closes the focused one.
        seleniumDriver.quit();
        logger.info("Browser closed");
        logger.exit();
    }
    
    /**
     * Access URL in browser.<br><br>
     * 
     * @param url URL to access
     */
    public void open(String url) {
        logger.entry(url);

    	// Print info
        logger.info("Accessing URL : " + url);
        seleniumDriver.get(url);

        logger.exit();
    }
    
    /**
     * Focus the current driver on the targeted frame
     * 
     * @param frameName the name of the frame to switch to
     */
    public void switchToFrame(String frameName) {
    	// If the visibility check fails, an AssertionError is thrown before any frame switch
    	// happens.
    	logger.entry(frameName);
    	
    	// Check that the frame is displayed
        Assert.assertTrue("Frame '" + frameName + "' is not displayed", seleniumDriver.findElement(Utils.Identification.NAME, frameName).isDisplayed());
        seleniumDriver.switchTo().frame(frameName);
        logger.exit();
    }
    
    /**
     * Check if the target frame is currently displayed or not
     * 
     * @param frameName the name of the targeted frame
     * 
     * @return 'true' if the frame is displayed, 'false' if not.
     */
    public Boolean isFrameDisplayed(String frameName) {
    	logger.entry(frameName);
    	
    	// Check whether the frame is displayed
        try{
        	// Any exception from the lookup, such as the element being absent, is reported as
        	// false rather than propagated.
        	return logger.exit(seleniumDriver.findElement(Utils.Identification.NAME, frameName).isDisplayed());
        } catch (Exception e) {
        	return logger.exit(false);
        }
    }
    
    /**
     * Takes a screenshot of the given Selenium driver and save
     * the resulted picture to the specified file
     * 
     * @param filePath the path to a file where the screenshot
     * 		  shall be saved
     */
    public void takeScreenshot(String filePath) {
    	logger.entry(filePath);
    	File scrFile = null;
    	File saveFile = null;
    	// Any failure, including a driver that cannot take screenshots, is logged at debug level
    	// and swallowed. Callers get no signal.
    	try {
    		// cast to TakesScreenshot to enable screenshot
	    	scrFile = ((TakesScreenshot)seleniumDriver.getRemoteWebDriver()).getScreenshotAs(OutputType.FILE);
	        saveFile = new File(filePath);
	        FileUtils.copyFile(scrFile, saveFile);
    	}catch(Exception e) {
    		logger.debug("Unable to save the screenshot");
    		logger.debug(e);
    		logger.exit();
    		return;
    	}
    	// This line is reached only after the copy succeeded, so saveFile is non-null here.
    	logger.info("Saving screenshot file to : " + saveFile.getAbsolutePath());
    	logger.exit();
    }
    
    /**
     * Waits until tab index 'tabIndex' is open.<br><br>
     * Timeout is 10 seconds.<br><br>
     * 
     * @param tabIndex the index of the tab to wait
     * @return true if the window was open in the timeout, false if not
     */
    public boolean isWindowExisting(int tabIndex) {
		logger.entry(tabIndex);
    	// Uses a default timeout of 10 seconds.
    	return logger.exit(isWindowExisting(tabIndex, 10));
    }
    
    /**
     * Waits until tab index 'tabIndex' is open.<br><br>
     * 
     * @param tabIndex the index of the tab to wait
     * @param timeout the timeout in seconds
     * @return true if the window was open in the timeout, false if not
     */
    public boolean isWindowExisting(int tabIndex, int timeout) {
		logger.entry(tabIndex);
		// Converted to milliseconds and spent in 100 ms steps. For example, 10 s gives 10000 ms,
		// which is about 100 polls before returning false.
		timeout = timeout *1000;
		// Initialize number of tabs
		int nbTabs = 0;
		
		// While tabIndex tab doesnt exist and timeout not reached
		logger.debug("Waiting the tab n°" + tabIndex);
		// tabIndex is a 1-based count. Index 2 is satisfied once at least two window handles
		// exist.
		while(nbTabs < tabIndex) {
			// Get the number of tabs
			try {
				// A failed handle lookup is ignored and the previous count is kept, so a transient
				// driver error only costs time.
				nbTabs = seleniumDriver.getWindowHandles().size();
				logger.debug("Nb tabs : " + nbTabs);
			}catch(Exception e) {
				
			}
			
			// If not yet open
			if(timeout == 0) {
				// Log a message and return false
				logger.debug("timeout reached");
				return logger.exit(false);
			}
			
			// decrease the remaining time and wait
			timeout -= 100;
			try {
				// An interrupt cuts the current sleep short but does not stop the polling.
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
		}
    	
    	return logger.exit(true);
    }
    
    /**
     * Closes the current web browser tab
     */
    public void closeCurrentWindow() {
    	logger.entry();
        seleniumDriver.close();
        logger.exit();
    }
    
    /**
     * Switch focus on a tab
     * 
     * @param tabIndex the index of the tab to switch to 
     */
    public void switchToWindow(int tabIndex) {
    	logger.entry(tabIndex);

    	ArrayList<String> tabs = new ArrayList<String> (seleniumDriver.getWindowHandles());
    	// tabIndex is 1-based, matching isWindowExisting. A value of 1 selects the first handle in
    	// the set's iteration order, while 0 or a value above the handle count throws
    	// IndexOutOfBoundsException.
    	seleniumDriver.switchTo().window(tabs.get(tabIndex-1));

    	logger.exit();
    }
    
    /**
     * Download a file as a Stream with a GET request.<br><br>
     * Save the file locally at the specified path.<br><br>
     * 
     * @param url the URL to download
     * @param filePath the path of the file downloaded
     * 
     */
    public void downloadUrl(String url, String filePath) {
    	logger.entry(url, filePath);
        FileOutputStream fos = null;
		try {
	    	URL website = new URL(url);
	        try (ReadableByteChannel rbc = Channels.newChannel(website.openStream())) {
	        	fos = new FileOutputStream(filePath);
	        	// Passing Long.MAX_VALUE as the count means copy until the source stream ends.
	        	fos.getChannel().transferFrom(rbc, 0, Long.MAX_VALUE); 
	        	fos.close();
	        }
		} catch (Exception e) {
			// On failure the exception is logged but not rethrown, and a partially written file
			// may remain at filePath.
			try {
				if (fos != null) {
					fos.close();
				}
			} catch (IOException e1) {
			}
			logger.error("Exception when downloading file : " + e);
			logger.exit();
		}
		logger.exit();
    }
 
    /**
     * Retrieve the reflex session
     * 
     * @return the session id, or null if not found
     */
    public String getReflexSession() {
    	logger.entry();
    	// Retrieve the href of the link styling the authenticate page
        WebElement adeliaTheme = getSeleniumDriver().findElement(Utils.Identification.ID, "adelia-theme");
        String href = adeliaTheme.getAttribute("href");
        
        // extract the sessionId from the href
        String regex = "sessionId=([^&]+)";

        
        // Captures everything after "sessionId=" up to the next '&' or the end. For example,
        // "...?sessionId=ab12&v=3" yields "ab12". Only the first match is used.
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(href);
        if (m.find()) {
            return logger.exit(m.group(1));
        }
        
        // Returns null when the theme link's href carries no sessionId parameter.
        return logger.exit(null);
    }

}
