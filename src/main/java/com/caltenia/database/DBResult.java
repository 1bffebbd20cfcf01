package com.caltenia.database;

/**
 * A block with its full name and time (epoch milliseconds).
 */
public class DBResult {
	public String name;
	public Long time;
	/**
	 * This is the object mapped back from the stored XML. It is null in selectBlocks results when
	 * nothing covers that time.
	 */
	public Object block;

	public DBResult() {
	}

	public DBResult(String name, Long time, Object block) {
		this.name = name;
		this.time = time;
		this.block = block;
	}
}
