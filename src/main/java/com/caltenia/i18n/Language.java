package com.caltenia.i18n;

public class Language {
	/** Language code, the name of its dictionary directory. */
	public String language;

	/** Display name. */
	public String name;

	public Language() {
	}

	public Language(String language, String name) {
		this.language = language;
		this.name = name;
	}

	/**
	 * Languages.get matches against this code.
	 */
	@Override
	public String toString() {
		return language;
	}
}
