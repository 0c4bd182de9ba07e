package com.quasato.reflex.example;

import org.junit.Assert;
import org.junit.Test;

import com.quasato.reflex.test.common.BrowserName;
import com.quasato.reflex.test.common.Reporter;
import com.quasato.reflex.test.common.TestExecution;

/**
 * A user's test: opens the Reflex page in Chrome, keeps its session and records how long the page
 * took to open. Run it with: stubs/start && mvn -B test -Dtest=OpenReflexExample
 */
public class OpenReflexExample extends TestExecution {

	/**
	 * A fresh environment is made for each run, so the session and measure below belong to this
	 * run only.
	 */
	@Test
	public void openReflex() {
		executeTest(BrowserName.Chrome);
	}

	@Override
	protected void scenario() {
		long start = System.currentTimeMillis();
		env.getBrowser().open(env.getReflexUrl());
		env.setReflexSession();
		Reporter.registerMeasure("openTime", System.currentTimeMillis() - start, "ms");

		double openTime = Reporter.getMeasure(env, env.getReflexSession(), "openTime");
		logger.info("Reflex session " + env.getReflexSession() + " opened in " + openTime + " ms");
		// getMeasure gives 0.0 for a measure it cannot find, so a value of 0 counts as missing
		// here.
		Assert.assertTrue("no openTime measure", openTime > 0);
	}
}
