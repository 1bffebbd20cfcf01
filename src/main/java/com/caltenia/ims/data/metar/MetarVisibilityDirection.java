package com.caltenia.ims.data.metar;

/**
 * The direction of a visibility in a METAR report, as its cardinal code (N, NE, …).
 */
public class MetarVisibilityDirection {
    public String code;
}
