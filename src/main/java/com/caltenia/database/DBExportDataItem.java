package com.caltenia.database;

/**
 * What an export holds: a column per item, headed by its header.
 */
public class DBExportDataItem {
	public DBBlockSelectItem[] items;
	/**
	 * headers[k] heads the column of items[k]. When headers is null or shorter, the column falls
	 * back to the item's block name and path.
	 */
	public String[] headers;
}
