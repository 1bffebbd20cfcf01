package com.caltenia.xplatform;

/**
 * Maps the object to XML only when toString is called, for example when a log message is formatted.
 */
public class ToXMLStringDecorator {
	private final Object obj;

	public ToXMLStringDecorator(Object obj) {
		this.obj = obj;
	}

	@Override
	public String toString() {
		try {
			return X2O.mapToXML(obj);
		} catch (XException e) {
			// A mapping failure becomes the returned text, so toString never throws it.
			return e.toString();
		}
	}
}
