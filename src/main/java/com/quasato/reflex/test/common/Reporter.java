/*
 * Reports the life cycle of a test through log4j: startTest stores the test name in the thread
 * context under TESTNAME, which ReflexEnvironment reads for FTP folders, and endTest closes
 * browsers and connections, checks server traces and resets the name. The error methods log a
 * stack trace cut down to the package's own frames, pause five seconds and end the test with an
 * AssertionError. Measures are written to and read from a Measure table through the environment's
 * open database handler.
 */
package com.quasato.reflex.test.common;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.ThreadContext;
import org.junit.Assert;

public class Reporter {
	private static final Logger logger = LogManager.getLogger();

	static Connection con = null;

	public static void startTest(String browserName){
		// Test name is retrieved from stack element
		String testName = Thread.currentThread().getStackTrace()[3].getMethodName();
		if (browserName != null){
			ThreadContext.put("TESTNAME", testName + "-" + browserName);
		}
		else{
			ThreadContext.put("TESTNAME", testName);
		}

		// The separator matches the banner line's length: for test login on chrome, 11 + 5 + 1 + 6
		// + 6 gives 29, the length of ###   Test login chrome   ###.
		String separator = "###########";
		for (int i=0; i<testName.length(); i++){
			separator += "#";
		}
		if (browserName != null){
			separator += "#";
			for (int i=0; i<browserName.length(); i++){
				separator += "#";
			}
		}
		separator += "######";
		logger.info("");
		logger.info(separator);
		if (browserName != null){
			logger.info("###   Test " + testName + " " + browserName + "   ###");
		}
		else{
			logger.info("###   Test " + testName + "   ###");
		}
		logger.info(separator);
		logger.info("");

	}

	public static void error(Exception e){
		logger.error("--------------------------------------------------");

		logger.error("Message : " + e.getLocalizedMessage());
		logger.error("Shortened stacktrace : ");
		StackTraceElement[] stackTrace = e.getStackTrace();
		// Starts at 0, so the frame that threw is printed, and only frames in com.quasato.
		// packages are listed.
		for (int i=0; i<stackTrace.length; i++){
			if (stackTrace[i].getClassName().startsWith("com.quasato.")){
				logger.error("\t" + stackTrace[i].toString());
			}
		}
		logger.error("--------------------------------------------------");

		logger.debug(e);

		// Wait 5 seconds
		try {
			Thread.sleep(5000);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}

		// Always throws AssertionError, so the test fails with this fixed message and the original
		// exception appears only in the logs.
		Assert.assertTrue("Exception occured : ",false);
	}

	public static void error(AssertionError assertionError){
		logger.error("--------------------------------------------------");

		logger.error("Message : " + assertionError.getLocalizedMessage());
		logger.error("Shortened stacktrace : ");
		StackTraceElement[] stackTrace = assertionError.getStackTrace();
		for (int i=0; i<stackTrace.length; i++){
			if (stackTrace[i].getClassName().startsWith("com.quasato.")){
				logger.error("\t" + stackTrace[i].toString());
			}
		}
		logger.error("--------------------------------------------------");
		logger.debug(assertionError);

		// Wait 5 seconds
		try {
			Thread.sleep(5000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// Rethrows the same error, so the test fails with its original message.
		throw assertionError;
	}

	/**
	 * Stores a measure for the current environment's Reflex session in the Measure table that
	 * getMeasure reads.
	 */
	public static void registerMeasure(String measureName, double measureValue, String measureUnit){
		logger.entry(measureName, measureValue, measureUnit);
		Environment env = TestManager.getInstance().getEnvironment();
		String request = "INSERT INTO Measure (Session, Name, Value, Unit) VALUES (?, ?, ?, ?)";
		// getReflexDBConnection only returns the cached handler, so openReflexDBConnection must
		// have run first; the session column takes whatever setReflexSession last stored.
		try (PreparedStatement stmt = env.getReflexDBConnection().getConnection().prepareStatement(request)) {
			stmt.setString(1, env.getReflexSession());
			stmt.setString(2, measureName);
			stmt.setDouble(3, measureValue);
			stmt.setString(4, measureUnit);
			stmt.executeUpdate();
		} catch (SQLException e) {
			logger.error("Unable to register measure '" + measureName + "' : " + e);
		}
		logger.exit();
	}

	/**
	 * Must run on the thread that called startTest, since TESTNAME is read from that thread's
	 * context to build every file name.
	 */
	public static void endTest(TestExecution test, boolean executionCompleted){
		Environment env = TestManager.getInstance().getEnvironment();
		logger.info("");
		String testName = ThreadContext.get("TESTNAME");

		ArrayList<String> videoLinks = new ArrayList<String>();
		String formattedTestName = testName.replace(" ", "-");
		String testLogFile = testName + "_traces.log";
		int i=1;
		for (Browser browser : env.getBrowserList()) {
			videoLinks.add("http://" + browser.getSeleniumDriver().getSeleniumServerURL() + ":3000/download_video/" + browser.getSeleniumDriver().getSessionId() + ".mp4");
			if (!executionCompleted){
				// Screenshots are numbered from 1 in browser order, e.g.
				// target/login-chrome_error1_screenshot.png.
				browser.takeScreenshot("target/" + formattedTestName + "_error" + i + "_screenshot.png");
			}
			browser.close();
			i+=1;
		}

		if (env.getReflexTraceAnalyzer()!= null){
			Map<String, String> filters = new HashMap<String, String>();
			// Without a session, errors are searched for every session in the range from the
			// test's start to now.
			if (env.getReflexSession()!= null) filters.put("sessionId", env.getReflexSession());
			List<String> wagonErrors = env.getReflexTraceAnalyzer().getErrorMessages("wagon", filters, test.startTime, SysUtils.getCurrentDate());
			if (wagonErrors.size()>0){
				logger.warn("-------------------------------------------------------------------------");
				logger.warn(wagonErrors.size() + " errors in Wagon traces :");
				int j=1;
				for (String wagonError : wagonErrors) {
					logger.warn("Error " + j++ + " : " + wagonError);
				}
				logger.warn("-------------------------------------------------------------------------");

				// level=error is added only for the printed file, after the error messages were
				// already counted.
				filters.put("level", "error");
				String traceFile = "target/" + formattedTestName + "_server_traces.log";
				env.getReflexTraceAnalyzer().printTraces("wagon", filters, test.startTime, SysUtils.getCurrentDate(), traceFile);
				logger.warn("");
			}
			else{
				logger.info("No wagon error");
				logger.info("");
			}
		}

		if (env.getReflexFTP()!= null){
			env.closeReflexFTP();
		}
		
		if (!executionCompleted){
			logger.info("     ==> Test " + testName + " : ERROR !!");
			if (env.isSeleniumGrid()){
				for (String testVideoLink : videoLinks) {
					logger.info("     Video record : " + testVideoLink);
				}
			}
		}
		else {
			logger.info("     ==> Test " + testName + " : PASSED");
			File file = new File("target/" + testLogFile);
			// Only a passed test deletes its trace log; this name keeps spaces, unlike the
			// dash-formatted screenshot and server trace names.
			file.delete();

			if (env.isSeleniumGrid()){
				for (String testVideoLink : videoLinks) {
					logger.info("     Video record : " + testVideoLink);
				}
			}
		}
		// The DB handler and trace analyzer are closed after the trace queries above, which need
		// the analyzer.
		env.closeReflexDBConnection();
		env.closeReflexTraceAnalyzer();

		logger.info("");
		// Resets the name, so getCurrentTestName reads outOfTest until the next startTest.
		ThreadContext.put("TESTNAME", "outOfTest");
	}

	public static double getMeasure(Environment env, String sessionId, String measureName){
		double value=0.0;
		String unit="";
		String request = "SELECT Value, Unit FROM Measure WHERE Session = '" + escapeSql(sessionId) + "' AND Name = '" + escapeSql(measureName) + "'";
		// Only the first matching row is read; no row or an SQLException gives 0.0, the same
		// result as a stored zero.
		try (ResultSet rs = env.getReflexDBConnection().executeQuery(request)) {
			if (rs.next()){
				value = rs.getDouble("Value");
				unit = rs.getString("Unit");
			}
			else{
				return 0.0;
			}
		} catch (SQLException e) {
			logger.error("Unable to get measure info : " + e);
			return 0.0;
		}
		return value;
	}

	// Doubles single quotes so a value cannot leave its SQL string literal
	private static String escapeSql(String value){
		// Example: it's becomes it''s; null stays null.
		return value == null ? null : value.replace("'", "''");
	}

}
