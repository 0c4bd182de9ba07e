package com.quasato.adelia.cloud.selenium.common;

import org.openqa.selenium.By;

/**
 * Stand-in for the maker's Selenium helper class: only the element identification kinds that the
 * kit uses, each turned into a Selenium locator.
 */
public class Utils {

	public enum Identification {
		ID, NAME;

		By by(String value) {
			return this == ID ? By.id(value) : By.name(value);
		}
	}
}
