package com.caltenia.ims.data;

/**
 * A length, in metres unless its unit says otherwise.
 */
public class Length extends DoubleElement {
}
