package com.caltenia.xplatform;

/**
 * An object told when all its fields have been read from XML.
 */
public interface XInitializable {
	/**
	 * Called once, after every mapped field is set and before the object is returned.
	 */
	void xInitialize() throws XException;
}
