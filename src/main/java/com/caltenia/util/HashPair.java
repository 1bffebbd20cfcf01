/*
 * Pairs two values so they can key a hash map together. Equality compares both parts with the
 * null-safe Objects.equals, and the hash combines both through Objects.hash.
 */
package com.caltenia.util;

import java.util.Objects;

/**
 * Two values compared and hashed together, as a map key.
 */
public class HashPair<A, B> {
	public final A first;
	public final B second;

	public HashPair(A first, B second) {
		this.first = first;
		this.second = second;
	}

	@Override
	public boolean equals(Object o) {
		// instanceof ignores type arguments, so pairs are equal whenever their components are,
		// whatever their declared types.
		if (!(o instanceof HashPair)) {
			return false;
		}
		HashPair<?, ?> other = (HashPair<?, ?>) o;
		return Objects.equals(first, other.first) && Objects.equals(second, other.second);
	}

	@Override
	public int hashCode() {
		return Objects.hash(first, second);
	}
}
