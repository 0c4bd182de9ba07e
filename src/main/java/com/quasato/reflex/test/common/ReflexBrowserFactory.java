/*
 * Creates Selenium browsers for tests. getBrowser reads the environment from the TestManager
 * singleton and starts a local or grid driver according to the seleniumType property. It wraps the
 * driver in a Browser registered on that environment, logs the session details and maximizes the
 * window. Local runs handle Chrome and Firefox. Grid runs build DesiredCapabilities for Firefox,
 * Chrome, IE or Safari, optionally add a proxy, and connect to the hub with retries. Chrome and
 * Firefox receive the environment's language code on both paths.
 */
package com.quasato.reflex.test.common;

import com.quasato.adelia.cloud.selenium.common.SeleniumDriver;

import java.net.URL;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.junit.Assert;
import org.openqa.selenium.Dimension;
import org.openqa.selenium.Proxy;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.firefox.FirefoxDriver;
import org.openqa.selenium.firefox.FirefoxProfile;
import org.openqa.selenium.remote.DesiredCapabilities;
import org.openqa.selenium.remote.SessionId;

public class ReflexBrowserFactory {
	private static final Logger logger = LogManager.getLogger();

	public static Browser getBrowser(BrowserName browserName) {
		Environment environment = TestManager.getInstance().getEnvironment();

		SeleniumDriver driver = getSeleniumDriver(browserName, environment);

		Browser browser = new Browser(driver, browserName);
		// Registering the browser before the logging and window calls means the environment
		// already tracks it if one of those later steps throws.
		environment.addBrowser(browser);

		printBrowserInformation(browser, environment);

		// Focus the browser full screen
		driver.executeScript("window.focus();");
		driver.manage().window().maximize();

		return browser;
	}
	
	private static SeleniumDriver getSeleniumDriver(BrowserName browserName, Environment environment) {
		SeleniumDriver driver = null;
		// seleniumType must be present, because equals is called on it. Any value other than local
		// or grid leaves the returned driver null.
		String seleniumType = environment.getProperties().getProperty("seleniumType");
		if(seleniumType.equals("local")) {
			driver = startLocalDriver(browserName, environment);
		} else if(seleniumType.equals("grid")){
			driver = startGridDriver(browserName, environment);
		}
		return driver;
	}
	
	private static SeleniumDriver startLocalDriver(BrowserName browserName, Environment environment){
		SeleniumDriver driver = null;
		switch (browserName) {
			case Chrome:
				String driverPath = "chromedriver.exe";
				// The lowercased OS name is tested for mac and then for nux, so Linux overrides
				// the earlier check and Windows keeps the .exe default. For example, "Mac OS X"
				// becomes "mac os x" and selects chromedriver-mac.
				String os = System.getProperty("os.name").toLowerCase();
				if( os.contains("mac")){
					driverPath = "chromedriver-mac";
				}
				if( os.contains("nux")){
					driverPath = "chromedriver-linux";
				}
				// An externally set webdriver.chrome.driver property takes precedence. Only when
				// it is absent is the bundled binary under src/main/resources/webdrivers in the
				// working directory used.
				if(System.getProperty("webdriver.chrome.driver") == null)
					System.setProperty("webdriver.chrome.driver", System.getProperty("user.dir")+"/src/main/resources/webdrivers/"+driverPath);

				ChromeOptions options = new ChromeOptions();
				options.addArguments("--lang=" + environment.getLanguageCode());
				options.addArguments("chrome.switches","--disable-extensions");
				driver = new SeleniumDriver( new ChromeDriver(options));
				break;
			case Firefox:
				FirefoxProfile fp = new FirefoxProfile();
				fp.setPreference("intl.accept_languages", environment.getLanguageCode());
				driver = new SeleniumDriver( new FirefoxDriver(fp));
				break;
			default:
				// Browsers other than Chrome and Firefox only log here, and the method returns
				// null.
				logger.error("Browser {} not supported yet locally",browserName);
		}
		return driver;								
	}
	
	private static SeleniumDriver startGridDriver(BrowserName browserName, Environment environment){
		SeleniumDriver driver = null;
		DesiredCapabilities capability = null;
		
		Properties properties = environment.getProperties();
		String seleniumServerName = properties.getProperty("seleniumServerName");
		String seleniumServerPort = properties.getProperty("seleniumServerPort");
		// waitingFactor must parse as an integer, otherwise parseInt throws. proxyUsage is true
		// only for the text true in any letter case, so a missing property means no proxy.
		Integer waitingFactor = Integer.parseInt(properties.getProperty("waitingFactor"));
		Boolean proxyUsage = Boolean.parseBoolean(properties.getProperty("proxyUsage"));
		String proxyURL = properties.getProperty("proxyURL");
		
		if(browserName == BrowserName.Firefox){
			capability=DesiredCapabilities.firefox();
			FirefoxProfile fp = new FirefoxProfile();
			fp.setPreference("intl.accept_languages", environment.getLanguageCode());												
			capability.setCapability("firefox_profile", fp);							
		} else if(browserName == BrowserName.Chrome){
			capability=DesiredCapabilities.chrome();
			ChromeOptions options = new ChromeOptions();
			options.addArguments("--lang=" + environment.getLanguageCode());						
			capability.setCapability("chromeOptions", options);
		} else if(browserName == BrowserName.IE){
			capability=DesiredCapabilities.internetExplorer();							
			// These IE settings turn off native events, accept unexpected alerts automatically,
			// and ignore the browser zoom level.
			capability.setCapability("nativeEvents", false);
			capability.setCapability("unexpectedAlertBehaviour", "accept");
			capability.setCapability("disable-popup-blocking", true);
			capability.setCapability("enablePersistentHover", true);
			capability.setCapability("ignoreZoomSetting", true);
		} else if(browserName == BrowserName.Safari){
			capability=DesiredCapabilities.safari();
		}
		
		if(proxyUsage){
			addProxyToCapabilities(proxyURL, capability);
		}  
		
		if(driver == null) {
			// The grid flag is always true here, so the connection URL gets the /wd/hub suffix.
			driver = getSeleniumDriver(seleniumServerName, seleniumServerPort, true, waitingFactor, capability);
		}
		return driver;
	}
					
	private static void printBrowserInformation(Browser browser, Environment environment) {
		String currentBrowserName = browser.getSeleniumDriver().getCapabilities().getBrowserName();
		String currentBrowserVersion = browser.getSeleniumDriver().getCapabilities().getVersion();
		SessionId currentSessionID = browser.getSeleniumDriver().getSessionId();
		String currentMachineOS = browser.getSeleniumDriver().getCapabilities().getPlatform().name(); 						
		Dimension screenResolution = browser.getSeleniumDriver().manage().window().getSize();

		logger.info("");
		// The server URL and grid session ID are logged only for grid runs.
		if(environment.getProperties().getProperty("seleniumType").equals("grid")) {
			logger.info(" - Selenium server : "+ browser.getSeleniumDriver().getSeleniumServerURL().toString());
			logger.info(" - Grid session ID : "+ currentSessionID.toString());
		}
		logger.info(" - Selenium node : "+ currentMachineOS);
		logger.info(" - Browser : "+ currentBrowserName +" "+ currentBrowserVersion);
		logger.info(" - Screen resolution : "+ screenResolution);
		logger.info("");
	}
					
	private static void addProxyToCapabilities(String proxyURL, DesiredCapabilities capability) {
		Proxy proxy = new Proxy();
		// The same proxy address is used for HTTP, FTP and SSL traffic.
		proxy.setHttpProxy(proxyURL)
				.setFtpProxy(proxyURL)
				.setSslProxy(proxyURL);
		capability.setCapability("proxy", proxy);
	}
					
	private static SeleniumDriver getSeleniumDriver(String seleniumServerName, String seleniumServerPort, Boolean seleniumGrid, Integer waitingFactor, DesiredCapabilities capability){
		SeleniumDriver driver = null;
		// The base of 30 is scaled by waitingFactor, so a factor of 2 passes 60 to SeleniumDriver
		// as the implicit wait.
		int implicitWaitDuration = 30*waitingFactor;
		String postUrl = "";
		if(seleniumGrid) {
			postUrl = "/wd/hub";
		}
							
		String errorMessage = null;
		int count = 0;
		// Each failed attempt is retried at once, with no delay. On the third failure, count
		// becomes 3, which exceeds 2, so the loop logs and breaks after at most three attempts.
		do {
			count++;
			try {
				driver = new SeleniumDriver(new URL("http://" + seleniumServerName + ":" + seleniumServerPort + postUrl), capability, implicitWaitDuration);
			} catch (Exception e) {
				if(count > 2) {
					errorMessage = "Unable to connect to Selenium Grid remote driver : http://" + seleniumServerName + ":" + seleniumServerPort + postUrl + "\n";
					logger.error(errorMessage);
					logger.debug(e);
					break;
				}
			}
		} while (driver == null);
		
		// When every attempt failed, the assertion fails the calling test instead of returning
		// null to it.
		Assert.assertNotNull("Unable to connect to Selenium remote driver.", driver);
		return driver;	
	}
}
