/*
 * A checked exception with just the standard message and cause constructors; it adds no fields.
 */
package com.caltenia.xplatform;

public class NotEqualException extends Exception {
	static final long serialVersionUID = 7773838870L;

	public NotEqualException() {
		super();
	}

	public NotEqualException(String s) {
		super(s);
	}

	public NotEqualException(String s, Throwable t) {
		super(s, t);
	}
}
