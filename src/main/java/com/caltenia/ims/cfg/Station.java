package com.caltenia.ims.cfg;

/**
 * The station's configuration block c/Station.
 */
public class Station {
	public String stationName;
}
