package com.quasato.reflex.test.common;

/**
 * Enumeration API which contains the list of possible browsers to use in tests
 */
public enum BrowserName {
	/**
	 * Browser only stores this label, which is set at construction or via setBrowserName.
	 */
	Firefox,
	Chrome,
	IE,
	Safari,
	Edge
}
