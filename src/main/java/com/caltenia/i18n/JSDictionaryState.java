package com.caltenia.i18n;

/**
 * The language of the caller's session and the hash of its JavaScript dictionary.
 */
public class JSDictionaryState {
	public String lang;
	public String jsonDataHash;
}
