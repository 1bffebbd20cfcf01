package com.caltenia.ims.data;

import com.caltenia.i18n.I18n;

/**
 * This class holds visibility information.
 */
public class Visibility extends DoubleElement {

    /**
     * Maximum visibility
     */
    final public static double max = 200000; //[m] 200 km

    /**
     * Minimum visibility
     */
    final public static double min = 0;

    /**
     * Standard unit as defined by International System of Units (SI) used to describe visibility.
     */
    final public static String standardUnit = "m"; // [m]

    /**
     * Visibility string, translated
     */
    private static String visibilityStr = null;

    /**
     * Standard unit string, translated
     */
    private static String standardUnitStr = null;

    /**
     * Build translatable string constants from this class
     */
    private static void tr() {
        visibilityStr = I18n.tr("Visibility");
        standardUnitStr = I18n.tr(standardUnit);
    }

    @Override
    public String toString() {
        // Translations are loaded once, on the first call, and then shared by all instances.
        if( visibilityStr == null  )
            tr();

        StringBuffer buf = new StringBuffer();
        buf.append( "(").append( visibilityStr ).append(" ");

        buf.append( value );
        buf.append(" ");
        // A null unit falls back to the translated "m"; any other unit is translated itself. The
        // result is "(" + translated "Visibility" + value + unit + ")", separated by spaces.
        buf.append( unit == null ? standardUnitStr : I18n.tr( unit ) );

        buf.append(")");
        return buf.toString();
    }
}
