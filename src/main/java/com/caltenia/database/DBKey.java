package com.caltenia.database;

/**
 * A stored block's full name and time (epoch milliseconds).
 */
public class DBKey {
	public String name;
	/**
	 * Set this before selectBlocks, which turns it into a Timestamp by unboxing.
	 */
	public Long time;

	public DBKey() {
	}

	public DBKey(String name, Long time) {
		this.name = name;
		this.time = time;
	}
}
