/*
 * Tests TestExecution.executeTest with a real Chrome. A passing scenario is logged as PASSED and
 * leaves no trace file, environment or FTP test folder. A failing one keeps a screenshot and its
 * client and server traces, and its assertion reaches the caller. An exception becomes an
 * AssertionError with its stack logged. TestManager keeps one environment per thread, and test
 * names join the calling method to the browser name.
 */
package com.quasato.reflex.test.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Assert;
import org.junit.Test;

public class TestExecutionTest {

	/** Opens the Reflex page and keeps its session; fails when a message is given. */
	static class OpenReflex extends TestExecution {
		/**
		 * Null for a passing run; otherwise the errorMsg of an error trace indexed for the session
		 * just before the scenario fails.
		 */
		private final String errorTrace;

		OpenReflex(String errorTrace) {
			this.errorTrace = errorTrace;
		}

		@Override
		protected void scenario() {
			env.getBrowser().open(env.getReflexUrl());
			env.setReflexSession();
			if (errorTrace != null) {
				try {
					// The trace carries the current date and the session just set, so the
					// server-trace search for this run finds it.
					TraceAnalyzerTest.index(Arrays.asList(TraceAnalyzerTest.trace(SysUtils.getCurrentDate(), "error",
							env.getReflexSession(), errorTrace)));
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
				// A failure with a known message, which failingTestKeepsItsEvidence expects to
				// reach it unchanged.
				Assert.assertEquals("order total", 10, 20);
			}
		}
	}

	@Test
	public void passingTestIsReportedAndCleared() {
		try (LogLines log = new LogLines()) {
			new OpenReflex(null).executeTest(BrowserName.Chrome);
			// The logged name is the test method name and the browser name joined by a hyphen.
			assertTrue(log.toString().contains("==> Test passingTestIsReportedAndCleared-Chrome : PASSED"));
		}
		assertFalse(new File("target/passingTestIsReportedAndCleared-Chrome_traces.log").exists());
		// After executeTest the thread no longer holds an environment.
		assertNull(TestManager.getInstance().getEnvironment());
		FTP ftp = new FTP("localhost", 2121, "reflex", "reflex");
		assertFalse(ftp.isFileExisting("/standin/passingTestIsReportedAndCleared-Chrome"));
		ftp.close();
	}

	@Test
	public void failingTestKeepsItsEvidence() throws Exception {
		String name = "target/failingTestKeepsItsEvidence-Chrome";
		// Old evidence files are deleted first, so their presence afterwards proves this run wrote
		// them.
		for (String file : new String[] { "_error1_screenshot.png", "_traces.log", "_server_traces.log" }) {
			new File(name + file).delete();
		}
		try {
			new OpenReflex("order rejected").executeTest(BrowserName.Chrome);
			fail("the failure did not reach the caller");
		} catch (AssertionError e) {
			assertEquals("order total expected:<10> but was:<20>", e.getMessage());
		}
		assertTrue(new File(name + "_error1_screenshot.png").exists());
		assertTrue(new String(Files.readAllBytes(new File(name + "_traces.log").toPath())).contains(": ERROR !!"));
		assertTrue(new String(Files.readAllBytes(new File(name + "_server_traces.log").toPath())).contains("order rejected"));
	}

	@Test
	public void exceptionInTheScenarioFailsAndShowsWhereItWasThrown() {
		TestExecution test = new TestExecution() {
			@Override
			protected void scenario() {
				throw new IllegalStateException("no order");
			}
		};
		try (LogLines log = new LogLines()) {
			try {
				test.executeTest(BrowserName.Chrome);
				fail("no AssertionError");
			} catch (AssertionError e) {
				// The message is fixed text; the exception's own detail appears only in the logged
				// stack.
				assertEquals("Exception occured : ", e.getMessage());
			}
			// Logged stack lines start with a tab; the anonymous class above is
			// TestExecutionTest$1, so its scenario frame must be among them.
			assertTrue(log.toString().contains("\tcom.quasato.reflex.test.common.TestExecutionTest$1.scenario("));
		}
	}

	@Test
	public void eachThreadHasItsOwnEnvironment() throws Exception {
		TestManager.getInstance().addEnvironment();
		Environment mine = TestManager.getInstance().getEnvironment();
		Environment[] other = new Environment[2];
		// The array lets the lambda hand back what the other thread saw: no environment at first,
		// then one of its own, while the main thread's stays the same.
		Thread thread = new Thread(() -> {
			other[0] = TestManager.getInstance().getEnvironment();
			TestManager.getInstance().addEnvironment();
			other[1] = TestManager.getInstance().getEnvironment();
		});
		thread.start();
		thread.join();
		assertNull(other[0]);
		assertNotNull(other[1]);
		assertNotSame(mine, other[1]);
		assertSame(mine, TestManager.getInstance().getEnvironment());
	}
}
