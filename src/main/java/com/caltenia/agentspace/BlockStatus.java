package com.caltenia.agentspace;

/**
 * The checked status of a block at a time.
 */
public class BlockStatus {
	public String name;
	/**
	 * Passed as is to insertOrUpdateCheckBlock; nothing here converts it to a Timestamp.
	 */
	public Long time;
	public String status;
}
