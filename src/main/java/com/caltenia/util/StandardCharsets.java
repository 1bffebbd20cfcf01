/*
 * Re-exports the JDK's UTF-8 charset under this package's own class name.
 */
package com.caltenia.util;

import java.nio.charset.Charset;

public final class StandardCharsets {
	public static final Charset UTF_8 = java.nio.charset.StandardCharsets.UTF_8;

	private StandardCharsets() {
	}
}
