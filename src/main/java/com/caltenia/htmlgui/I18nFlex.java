package com.caltenia.htmlgui;

/**
 * Stand-in: the Flex user interface, whose dictionaries this reloads, is not part of this program.
 */
public class I18nFlex {
	/**
	 * I18n.reloadAll calls this after the server dictionaries are reloaded. The body is empty.
	 */
	public static void reload() {
	}
}
