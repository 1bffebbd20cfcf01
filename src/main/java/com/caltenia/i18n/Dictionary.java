package com.caltenia.i18n;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.TreeMap;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Phrases of one language, mapped from the dictionary files: the key is the phrase, or "phrase@context".
 */
public class Dictionary {
	public TreeMap<String, String> translateStr = new TreeMap<String, String>();

	/** Phrases asked for and not found. */
	public HashSet<String> missingStr = new HashSet<String>();

	/** The phrases as JSON, for a browser. */
	public String jsonTranslateStr;

	/** Hash of jsonTranslateStr: a browser keeps its copy while the hash is the same. */
	public String jsonTranslateStrHash;

	/**
	 * Call this once translateStr is complete; later changes leave the JSON and hash stale.
	 * TreeMap keeps keys sorted, so the same phrases always give the same JSON and the same hash.
	 */
	public void addJsonRepresentation() {
		try {
			jsonTranslateStr = new ObjectMapper().writeValueAsString(translateStr);
			byte[] hash = MessageDigest.getInstance("SHA-256").digest(jsonTranslateStr.getBytes(StandardCharsets.UTF_8));
			jsonTranslateStrHash = HexFormat.of().formatHex(hash);
		} catch (Exception e) {
			// SHA-256 and UTF-8 are always present in Java, so a failure here comes from the JSON
			// mapping.
			throw new IllegalStateException(e);
		}
	}
}
