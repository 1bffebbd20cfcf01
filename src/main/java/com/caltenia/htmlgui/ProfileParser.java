package com.caltenia.htmlgui;

/**
 * Product profiles: a profile is enabled by the system property of its name set to true.
 */
public class ProfileParser {
	public static boolean isEnabled(String profile) {
		// True only when the property is set to "true", in any case. An unset property gives
		// false.
		return Boolean.getBoolean(profile);
	}
}
