package com.caltenia.util;

/**
 * An object that frees its resources when it is no longer used.
 */
public interface Disposable {
	/**
	 * This is called when the owner no longer needs the object. The interface sets no rule about
	 * repeated calls.
	 */
	void dispose();
}
