/*
 * Declares a single method through which an implementing object returns another Object.
 */
package com.caltenia.xplatform;

public interface CustomXmlMappable {
    public Object getXmlMappable();
}
