package com.caltenia.database;

/**
 * The values of several selected items at one time: value[k] for item k, null where it has none.
 */
public class DBSelectedValues {
	/**
	 * There is one instance per distinct time, in ascending order. value has one slot per selected
	 * item.
	 */
	public Long time;
	public Object[] value;
}
