package com.caltenia.database;

/**
 * A row of the path table: an element path of a block class.
 */
public class DBPathRow {
	/**
	 * The serial id of the path table. A path is unique within a class name.
	 */
	public Integer id;
	public String className;
	public String path;
}
