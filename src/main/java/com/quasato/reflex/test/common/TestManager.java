/*
 * Process-wide registry of per-thread test environments keyed by thread id, so each thread sees
 * its own connections and browser. addEnvironment must run first on a thread. The open and get
 * methods then delegate to that thread's environment, and clearSession closes everything and
 * removes the entry. On a thread with no entry, these calls get a null environment and throw
 * NullPointerException.
 */
package com.quasato.reflex.test.common;

import com.quasato.adelia.cloud.selenium.common.SeleniumDriver;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class TestManager {

	private static TestManager manager;
    /**
     * Keyed by Thread.getId; a concurrent map because several test threads add and remove entries
     * at the same time.
     */
    private ConcurrentHashMap<Long, Environment> environments;
    
    public Environment getEnvironment() {
		Long threadId = Thread.currentThread().getId();
		// Null when addEnvironment has not run on this thread, or when clearSession has already
		// removed the entry.
		return environments.get(threadId);
	}

	protected TestManager() {
    	// Exists only to defeat instantiation.
    }
    
    /**
     * The instance is created lazily on first use, and the map is set at the same moment; both
     * happen under the class lock, so parallel test threads share one manager and one map.
     */
    public static synchronized TestManager getInstance() {
        if(manager == null) {
        	manager = new TestManager();
        	manager.environments = new ConcurrentHashMap<>();
        }
        return manager;
    }
    
    public void addEnvironment() {
    	Long threadId = Thread.currentThread().getId();
		// A second call on the same thread replaces the earlier environment in the map.
		environments.put(threadId, new ReflexEnvironment());
    	
    }
    
    public void openReflexDBConnection() {
    	getEnvironment().openReflexDBConnection();
    }  
    
    public void openReflexWebService() {
    	getEnvironment().openReflexWebServiceConnection();
    }    
    
    public void openReflexFTP() {
    	getEnvironment().openReflexFTP();
    }  
    
    public void openReflexShare() {
    	getEnvironment().openReflexShare();
    }
    
    public void openReflexTraceAnalyzer() {
    	getEnvironment().openReflexTraceAnalyzer();
    }
    
    public SeleniumDriver getSeleniumDriver() {
    	return getEnvironment().getBrowser().getSeleniumDriver();
    }
    
    public DBHandler getReflexDBConnection() {
    	return getEnvironment().getReflexDBConnection();
    }
    
    public TraceAnalyzer getTraceAnalyzer() {
    	return getEnvironment().getReflexTraceAnalyzer();
    }    
    
    public FTP getReflexFTP() {
    	return getEnvironment().getReflexFTP();
    }
    
    public void addBrowser(Browser browser) {
    	getEnvironment().addBrowser(browser);
    }

    public Browser getBrowser(UUID browserId) {
    	List<Browser> browserList = getEnvironment().getBrowserList();
		for (Browser b : browserList) {
			// Linear search by id; returns null when no browser in this thread's list matches.
			if (b.browserId.equals(browserId)) {
				return b;
			}
		}    	
		return null;
    }

    public Browser getBrowser() {
    	return getEnvironment().getBrowser();
    }
    
    public void clearSession() {
    	Long threadId = Thread.currentThread().getId();
		Environment env = environments.get(threadId);

    	// Closes each service, then quits the Selenium driver, and only then removes the map
    	// entry; an exception in any step skips the later steps and leaves the entry in place.
    	env.closeReflexDBConnection();
    	env.closeReflexWebServiceConnection();
        env.closeReflexTraceAnalyzer();
        env.closeReflexFTP();
        env.closeReflexShare();
    	env.getBrowser().getSeleniumDriver().quit();
    	environments.remove(threadId);
    }
    
    public BrowserName getBrowserName() {
    	return getBrowser().getBrowserName();
    }
	
}
