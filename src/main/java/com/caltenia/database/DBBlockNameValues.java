package com.caltenia.database;

/**
 * The parts of a block's full name &lt;type&gt;/&lt;name&gt;[@&lt;place&gt;].
 */
public class DBBlockNameValues {
	/**
	 * Filled by DBBlockNameSplit. getTableRow passes name, type and place on in that order.
	 */
	public String name;
	public String type;
	public String place;
}
