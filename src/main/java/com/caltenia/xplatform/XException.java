/*
 * Checked exception that carries a message, a cause, or both; the cause-only constructor uses the
 * cause's toString as its message.
 */
package com.caltenia.xplatform;

public class XException extends Exception {
    static final long serialVersionUID = 7773838869L;

    public XException(String s) {
        super(s);
    }

    public XException(String s, Throwable t) {
        super(s, t);
    }

    public XException(Throwable t) {
        super(t.toString(), t);
    }
}
