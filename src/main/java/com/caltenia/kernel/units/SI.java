package com.caltenia.kernel.units;

/**
 * The SI units of the station's quantities.
 */
public final class SI {
	static {
		// Factors convert to the quantity's base unit, e.g. 1 km = 1000 m.
		Unit.define("m", "length", 1);
		Unit.define("km", "length", 1000);
		Unit.define("s", "time", 1);
		Unit.define("m/s", "speed", 1);
		Unit.define("K", "temperature", 1);
		// 0 °C = 0 * 1 + 273.15 = 273.15 K.
		Unit.define("°C", "temperature", 1, 273.15);
		Unit.define("Pa", "pressure", 1);
		Unit.define("hPa", "pressure", 100);
		Unit.define("°", "angle", 1);
	}

	private SI() {
	}

	/**
	 * Defines the units, once.
	 */
	public static void initializeClass() {
	}
}
