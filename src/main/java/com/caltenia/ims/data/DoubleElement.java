package com.caltenia.ims.data;

/**
 * A measured value with its unit.
 */
public class DoubleElement {
    public Double value;
    public String unit;

    @Override
    public String toString() {
        // A null value prints as "null". Without a unit, only the number is shown.
        return value + (unit == null ? "" : " " + unit);
    }
}
