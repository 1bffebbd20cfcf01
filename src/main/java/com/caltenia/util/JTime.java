/*
 * Formats epoch milliseconds as UTC date-time text, through one shared formatter and one shared
 * default instance.
 */
package com.caltenia.util;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

/**
 * Formats times in UTC.
 */
public class JTime {
	private static final JTime DEFAULT = new JTime();

	/**
	 * DateTimeFormatter is immutable and thread-safe, so this one static instance serves every
	 * call. The pattern drops milliseconds.
	 */
	private static final DateTimeFormatter FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneOffset.UTC);

	public static JTime getDefault() {
		return DEFAULT;
	}

	public String format(long epochMillis) {
		return FORMAT.format(Instant.ofEpochMilli(epochMillis));
	}
}
