package com.caltenia.remoteObserver.visibility;

import com.caltenia.ims.data.Visibility;
import com.caltenia.ims.data.metar.MetarVisibilityDirection;

/**
 * The prevailing visibility from an observer's marks, and the minimum with its direction when it is to be
 * reported.
 */
public class VisibilityInfo {
    public DistantVisiblePoint[] rawDistantVisiblePoint;
    public Visibility prevailingVis;
    /**
     * minVis and dirVis stay null unless the minimum is to be reported.
     */
    public Visibility minVis;
    public MetarVisibilityDirection dirVis;
}
