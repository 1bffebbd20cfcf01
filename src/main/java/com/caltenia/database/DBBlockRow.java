package com.caltenia.database;

/**
 * A row of the block table.
 */
public class DBBlockRow {
	public Integer id;
	public String name;
	public String type;
	public String place;
	/**
	 * getTableRow reads this to find the path row for the block's class.
	 */
	public String className;
}
