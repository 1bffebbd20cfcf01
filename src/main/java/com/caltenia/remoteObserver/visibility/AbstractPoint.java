package com.caltenia.remoteObserver.visibility;

import com.caltenia.ims.data.Length;

/**
 * A point of the camera image at a known distance from the station.
 */
public abstract class AbstractPoint {
    public Double x;
    public Double y;
    public Length dist;
    /** Label types, such as LABEL_TYPE_DAY. */
    public String[] types;
    /** Null or true: the point counts in the prevailing visibility. */
    public Boolean output;

    /**
     * dist must be set before this is called, or it throws.
     */
    public double getDistVal() {
        return dist.value;
    }
}
