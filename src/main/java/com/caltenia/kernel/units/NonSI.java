/*
 * Registers non-SI length, time, speed, temperature and pressure units with Unit when the class is
 * first loaded. initializeClass does nothing itself; calling it only triggers that loading.
 */
package com.caltenia.kernel.units;

/**
 * Units outside SI used for the station's quantities.
 */
public final class NonSI {
	static {
		Unit.define("ft", "length", 0.3048);
		Unit.define("mi", "length", 1609.344);
		Unit.define("NM", "length", 1852);
		Unit.define("min", "time", 60);
		Unit.define("h", "time", 3600);
		Unit.define("km/h", "speed", 1 / 3.6);
		Unit.define("kt", "speed", 1852 / 3600.0);
		Unit.define("mph", "speed", 1609.344 / 3600);
		// Converts Fahrenheit to kelvin as K = °F·5/9 + (273.15 − 160/9); for example, 32 °F gives
		// 17.78 + 255.37 = 273.15 K.
		Unit.define("°F", "temperature", 5 / 9.0, 273.15 - 32 * 5 / 9.0);
		Unit.define("inHg", "pressure", 3386.389);
		Unit.define("mmHg", "pressure", 133.322387415);
	}

	private NonSI() {
	}

	/**
	 * Defines the units, once.
	 */
	public static void initializeClass() {
	}
}
