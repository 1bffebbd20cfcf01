package com.caltenia.remoteObserver.visibility.automated;

import org.opencv.core.Mat;

/**
 * The result of one point's estimate: the cut of the tested image and its edges at the best shift.
 */
public class PointVisibilityResults {
    public Mat cut;
    public Mat edges;
    /** Fraction of the reference edges found, 0..1. */
    public Double match;
    public Double distance;
    /** The Canny threshold at which the point passed, or the last one tried. */
    public Double floatingThr;
    public Integer xShift;
    public Integer yShift;
    /**
     * Starts false, so a result that is never filled in counts as not visible.
     */
    public boolean isVisible = false;
}
