package com.caltenia.remoteObserver.visibility;

import com.caltenia.ims.data.Visibility;

/**
 * The farthest visible distance an observer marked in one direction.
 */
public class DistantVisiblePoint {
    /**
     * One of sixteen compass names taken from the azimuth, e.g. 90 gives E.
     */
    public String cardinalSide;
    public Double azimuth;
    public Double elevation;
    public Visibility visibleDistance;
}
