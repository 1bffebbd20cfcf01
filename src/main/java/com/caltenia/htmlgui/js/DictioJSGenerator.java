package com.caltenia.htmlgui.js;

/**
 * Stand-in: the generated JavaScript dictionary files of the web user interface are not part of this program;
 * browsers take the dictionary from I18n.getJSDictionary.
 */
public class DictioJSGenerator {
	/**
	 * I18n.reloadAll calls this after the server dictionaries are reloaded. The body is empty.
	 */
	public static void reload() {
	}
}
