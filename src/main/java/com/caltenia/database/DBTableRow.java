package com.caltenia.database;

/**
 * The block table row and the path table row of an element of a block.
 */
public class DBTableRow {
	/**
	 * Pairs the block's row with the path's row for one element of that block.
	 */
	public DBBlockRow blocktablerow;
	public DBPathRow idtablerow;
}
