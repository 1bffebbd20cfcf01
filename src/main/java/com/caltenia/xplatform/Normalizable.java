package com.caltenia.xplatform;

/**
 * An object that normalizes its own subtree when X2O.normalize reaches it.
 */
public interface Normalizable {
	/**
	 * Any exception thrown here propagates to the X2O.normalize caller.
	 */
	void normalize(Object tag) throws Exception;
}
