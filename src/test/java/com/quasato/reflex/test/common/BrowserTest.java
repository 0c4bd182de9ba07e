/*
 * Tests the Browser wrapper against a real Chrome. Each test gets a fresh environment from
 * TestManager in the Before method, and the After method closes every browser that environment
 * lists and its Reflex database connection. drivesALocalChrome takes one browser through page
 * opening, session reading, measures, frames, windows, screenshots and downloads. runsOnTheGrid
 * switches the seleniumType property before asking for a browser.
 */
package com.quasato.reflex.test.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.quasato.adelia.cloud.selenium.common.Utils;

public class BrowserTest {

	private Environment env;

	@Before
	public void addEnvironment() {
		TestManager.getInstance().addEnvironment();
		// The environment is fetched after addEnvironment because getEnvironment returns the one
		// held for the current thread.
		env = TestManager.getInstance().getEnvironment();
	}

	@After
	public void closeBrowsers() {
		for (Browser browser : env.getBrowserList()) {
			browser.close();
		}
		env.closeReflexDBConnection();
	}

	@Test
	public void drivesALocalChrome() throws Exception {
		Browser browser = ReflexBrowserFactory.getBrowser(BrowserName.Chrome);
		// The factory registers the new browser with TestManager under its browserId, so the same
		// instance comes back.
		assertSame(browser, TestManager.getInstance().getBrowser(browser.browserId));
		assertFalse(env.isSeleniumGrid());

		browser.open(env.getReflexUrl());
		String themeLink = browser.getSeleniumDriver().findElement(Utils.Identification.ID, "adelia-theme").getAttribute("href");
		// The session is the text after "sessionId=" in the theme link; adding 10 to indexOf skips
		// exactly the ten characters of that marker.
		assertEquals(themeLink.substring(themeLink.indexOf("sessionId=") + 10), browser.getReflexSession());

		env.setReflexSession();
		// Measures are read back from the Reflex database, so the connection must be open before
		// getMeasure; an unknown measure name gives 0.0.
		TestManager.getInstance().openReflexDBConnection();
		Reporter.registerMeasure("openTime", 125.5, "ms");
		assertEquals(125.5, Reporter.getMeasure(env, env.getReflexSession(), "openTime"), 0.0);
		assertEquals(0.0, Reporter.getMeasure(env, env.getReflexSession(), "unknown"), 0.0);

		assertTrue(browser.isFrameDisplayed("reflexFrame"));
		assertFalse(browser.isFrameDisplayed("missingFrame"));
		browser.switchToFrame("reflexFrame");
		assertEquals("about:blank", browser.getSeleniumDriver().executeScript("return location.href;"));
		// Returning to the top document keeps the window checks that follow from running inside
		// the frame.
		browser.getSeleniumDriver().switchTo().defaultContent();

		browser.getSeleniumDriver().executeScript("window.open('about:blank');");
		assertTrue(browser.isWindowExisting(2));
		browser.switchToWindow(2);
		assertEquals("about:blank", browser.getSeleniumDriver().executeScript("return location.href;"));
		browser.closeCurrentWindow();
		assertFalse(browser.isWindowExisting(2, 1));
		browser.switchToWindow(1);

		File screenshot = new File("target/browser_screenshot.png");
		screenshot.delete();
		browser.takeScreenshot(screenshot.getPath());
		byte[] png = { (byte) 0x89, 'P', 'N', 'G' };
		assertArrayEquals(png, Arrays.copyOf(Files.readAllBytes(screenshot.toPath()), 4));

		File page = new File("target/browser_page.html");
		// The downloaded page must hold the same theme element that the browser found by id.
		browser.downloadUrl(env.getReflexUrl(), page.getPath());
		assertTrue(new String(Files.readAllBytes(page.toPath())).contains("id=\"adelia-theme\""));
	}

	@Test
	public void runsOnTheGrid() {
		// The property is changed before getBrowser so the factory builds a grid driver, whose
		// server host getSeleniumServerURL then returns.
		env.getProperties().setProperty("seleniumType", "grid");
		Browser browser = ReflexBrowserFactory.getBrowser(BrowserName.Chrome);
		assertTrue(env.isSeleniumGrid());
		assertEquals("localhost", browser.getSeleniumDriver().getSeleniumServerURL());
		browser.open(env.getReflexUrl());
		assertNotNull(browser.getReflexSession());
	}
}
