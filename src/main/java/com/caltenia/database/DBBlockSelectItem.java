package com.caltenia.database;

/**
 * An element to select: the block's full name and the element's path inside it (an XAccess path), with the
 * units to convert it between and, for time series, the period it is taken from.
 */
public class DBBlockSelectItem {
	public String localBlockName;
	public String localPath;
	/**
	 * When selectSMapValueFromTo converts data, item k gives the units for value k. A null unit
	 * leaves that value unconverted.
	 */
	public String sourceUnit;
	public String targetUnit;
	public Long firstTime;
	public Long lastTime;

	public DBBlockSelectItem() {
	}

	public DBBlockSelectItem(String localBlockName, String localPath) {
		this.localBlockName = localBlockName;
		this.localPath = localPath;
	}
}
