package com.caltenia.database;

/**
 * A time (epoch milliseconds) and a value: a stored block or an element of one.
 */
public class DBTimeAndValue {
	public Long time;
	/**
	 * This field is mutable: selectTimeSeriesData replaces it in place with the converted number.
	 */
	public Object value;

	public DBTimeAndValue() {
	}

	public DBTimeAndValue(Long time, Object value) {
		this.time = time;
		this.value = value;
	}
}
