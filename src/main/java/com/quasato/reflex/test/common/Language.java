package com.quasato.reflex.test.common;

/**
 * Enumeration API which contains the list of languages supported by Reflex.
 */
public enum Language {
	/**
	 * Each code is a two-letter ISO 639-1 value, returned by getCode().
	 */
	french("fr"),
	english("en"),
	german("de"),
	spanish("es");
	
	private String languageCode;
	
	Language(String code){
		this.languageCode = code;
	}
	
	public String getCode() {
		return this.languageCode;
	}
}
