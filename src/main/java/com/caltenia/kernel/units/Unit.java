package com.caltenia.kernel.units;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A unit of a quantity, by its symbol: value in the base unit = value * factor + offset. SI and NonSI define them
 * when they are loaded, which this class does first.
 */
public class Unit {
	/**
	 * Declared before the static block so the map already exists when SI and NonSI call define
	 * during this class's initialization.
	 */
	private static final Map<String, Unit> units = new ConcurrentHashMap<String, Unit>();

	static {
		// Calling these empty methods makes SI and NonSI initialize. Their define calls run while
		// Unit is itself still initializing.
		SI.initializeClass();
		NonSI.initializeClass();
	}

	final String quantity;
	final double factor;
	final double offset;

	private Unit(String quantity, double factor, double offset) {
		this.quantity = quantity;
		this.factor = factor;
		this.offset = offset;
	}

	/**
	 * A repeated symbol replaces the earlier unit.
	 */
	static void define(String symbol, String quantity, double factor, double offset) {
		units.put(symbol, new Unit(quantity, factor, offset));
	}

	static void define(String symbol, String quantity, double factor) {
		define(symbol, quantity, factor, 0);
	}

	/**
	 * @return the value in the target unit, or null when either unit is unknown or they measure different
	 *         quantities
	 */
	public static Double convert(Double value, String fromUnit, String toUnit) {
		// ConcurrentHashMap rejects null keys, so a null unit symbol throws NullPointerException
		// instead of giving null.
		Unit from = units.get(fromUnit);
		Unit to = units.get(toUnit);
		if (value == null || from == null || to == null || !from.quantity.equals(to.quantity)) {
			return null;
		}
		// Goes through the base unit. For example, 10 °C → 283.15 K → (283.15 − 255.372) / (5/9) =
		// 50 °F.
		return (value * from.factor + from.offset - to.offset) / to.factor;
	}
}
