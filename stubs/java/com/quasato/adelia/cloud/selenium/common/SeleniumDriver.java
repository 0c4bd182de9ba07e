package com.quasato.adelia.cloud.selenium.common;

import java.net.URL;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.openqa.selenium.Capabilities;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.remote.DesiredCapabilities;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.openqa.selenium.remote.SessionId;

/**
 * Stand-in for the maker's Selenium wrapper: one RemoteWebDriver, local or on a grid, with the
 * members the kit calls, each handed on to that driver.
 */
public class SeleniumDriver {

	private RemoteWebDriver driver;
	private URL serverUrl = null;

	public SeleniumDriver(RemoteWebDriver driver) {
		this.driver = driver;
	}

	public SeleniumDriver(URL serverUrl, DesiredCapabilities capabilities, int implicitWaitSeconds) {
		this(new RemoteWebDriver(serverUrl, capabilities));
		this.serverUrl = serverUrl;
		driver.manage().timeouts().implicitlyWait(implicitWaitSeconds, TimeUnit.SECONDS);
	}

	/**
	 * @return the host of the grid server, null for a local driver
	 */
	public String getSeleniumServerURL() {
		return serverUrl == null ? null : serverUrl.getHost();
	}

	public RemoteWebDriver getRemoteWebDriver() {
		return driver;
	}

	public WebElement findElement(Utils.Identification identification, String value) {
		return driver.findElement(identification.by(value));
	}

	public WebDriver.TargetLocator switchTo() {
		return driver.switchTo();
	}

	public void get(String url) {
		driver.get(url);
	}

	public void close() {
		driver.close();
	}

	public void quit() {
		driver.quit();
	}

	public Set<String> getWindowHandles() {
		return driver.getWindowHandles();
	}

	public Object executeScript(String script, Object... args) {
		return driver.executeScript(script, args);
	}

	public WebDriver.Options manage() {
		return driver.manage();
	}

	public Capabilities getCapabilities() {
		return driver.getCapabilities();
	}

	public SessionId getSessionId() {
		return driver.getSessionId();
	}
}
