/*
 * Template for one test run: executeTest registers this thread's environment and browser, opens
 * every Reflex connection, then calls the subclass's scenario. It reports the result and tears the
 * session down however the scenario ends.
 */
package com.quasato.reflex.test.common;

import java.util.Date;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class TestExecution {

	protected static final Logger logger = LogManager.getLogger();
	protected BrowserName browserName = null;
	protected Date startTime = null;
	protected Environment env = null;
	
	protected void executeTest(BrowserName browserName) {
		
		// Init
		this.browserName = browserName;
		Reporter.startTest(browserName.toString());
		startTime = SysUtils.getCurrentDate();
		// Stays false unless scenario returns normally; the report uses it to tell a finished run
		// from a failed one.
		boolean executionCompleted = false;
		
		// Create connections to Reflex servers. Once the browser is registered, a failure is
		// reported and torn down like a failing scenario.
		TestManager.getInstance().addEnvironment();
		ReflexBrowserFactory.getBrowser(browserName);
		try {
			TestManager.getInstance().openReflexDBConnection();
			TestManager.getInstance().openReflexWebService();
			TestManager.getInstance().openReflexTraceAnalyzer();
			TestManager.getInstance().openReflexFTP();
			TestManager.getInstance().openReflexShare();
			env = TestManager.getInstance().getEnvironment();

			logger.info("-------------------------------------------------------");
		
			scenario();
			executionCompleted = true;
		}
		catch (AssertionError a) {
			// AssertionError is an Error, not an Exception, so it needs its own catch to reach the
			// report; other Errors pass through after the finally block.
			Reporter.error(a);
		}
		catch (Exception e) {
			Reporter.error(e);
			e.printStackTrace();
		}
		finally {
			
			// Generate Test Execution report
			Reporter.endTest(this, executionCompleted);
			// Closes this thread's connections and browser and drops its environment, so the next
			// run on the same thread starts fresh.
			TestManager.getInstance().clearSession();
		}

	}

	protected abstract void scenario();

}
