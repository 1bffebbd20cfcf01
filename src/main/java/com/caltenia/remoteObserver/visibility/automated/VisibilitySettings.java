/*
 * Gives the automated visibility estimator its tuning values, such as the thread count and the
 * Canny thresholds. The constructor loads an ImagePrevailingVisibilityCfg from the given path
 * once. Every getter then reads the matching field of that single held object, so nothing is
 * reread after construction.
 */
package com.caltenia.remoteObserver.visibility.automated;

import com.caltenia.remoteObserver.visibility.automated.ImagePrevailingVisibility.ImagePrevailingVisibilityCfg;

/**
 * The estimator's settings, from the ImagePrevailingVisibilityCfg file.
 */
public class VisibilitySettings {
    private final ImagePrevailingVisibilityCfg cfg;

    public VisibilitySettings(String imagePrevailingVisibilityCfgPath) {
        cfg = ImagePrevailingVisibilityCfg.getCfg(imagePrevailingVisibilityCfgPath);
    }

    public int getNumThreads() {
        return cfg.numThreads;
    }

    public int getCutRadius() {
        return cfg.cutRadius;
    }

    public int getEdgeDilationIterations() {
        return cfg.edgeDilationIterations;
    }

    public double getMinEdgeIntersection() {
        return cfg.minEdgeIntersection;
    }

    public double getCannyThreshold() {
        return cfg.cannyThreshold;
    }

    public double getCannyThresholdStep() {
        return cfg.cannyThresholdStep;
    }

    public double getMinCannyThreshold() {
        return cfg.minCannyThreshold;
    }
}
