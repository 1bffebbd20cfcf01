package com.caltenia.i18n;

/**
 * The configured languages (cfg/station/i18n.xml).
 */
public class Languages {
	public static final Language DEFAULT_LANGUAGE = new Language("en", "English");

	/**
	 * defaultLanguage and chosenLanguage index into this array.
	 */
	public Language[] languages;

	/** Index of the default language in languages. */
	public Integer defaultLanguage;

	/** Index of the language of the caller's session. */
	public Integer chosenLanguage;

	/** Without it, texts are not translated. */
	public Boolean enabled;

	/**
	 * Exact, case-sensitive match on the code. Returns null when nothing matches, including for a
	 * null code.
	 */
	public Language get(String code) {
		for (Language l : languages) {
			if (l.toString().equals(code)) {
				return l;
			}
		}
		return null;
	}
}
