/*
 * Describes one viewing direction, given by azimuth and elevation, with its labelled image points,
 * ideal images and automated points. Points and labels are matched by position within 0.000001,
 * not by identity. setVisibility copies observed label states from another array of points onto
 * this one, and deepClone with the copy constructor lets callers change labels without touching
 * the source array.
 */
package com.caltenia.remoteObserver.visibility;

import com.caltenia.remoteObserver.visibility.automated.VisiblePointsCfg;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

public class VisibilityPoint {
    public Double elevation;
    public Double azimuth;

    public IdealVisibImage[] idealVisibImagePerType;

    public Label[] labels;
    public List<VisiblePointsCfg.VPCfg> aiPoints;

    public VisibilityPoint() {
    }

    public VisibilityPoint(VisibilityPoint v) {
        this.elevation = v.elevation;
        this.azimuth = v.azimuth;

        this.idealVisibImagePerType = v.idealVisibImagePerType;

        // Labels that are null or lack x or y are dropped from the copy.
        this.labels = v.labels == null ? null : Arrays.stream(v.labels).filter(VisibilityPoint::labelNullCheck).map(label -> new Label(label)).toArray(Label[]::new);

        // Replaces the array shared by the earlier assignment with a per-element copy, keeping
        // null entries as null.
        this.idealVisibImagePerType = v.idealVisibImagePerType == null ? null : Arrays.stream(v.idealVisibImagePerType).map(ideal -> (ideal == null) ? null : new IdealVisibImage(ideal)).toArray(IdealVisibImage[]::new);
    }

    public VisibilityPoint(Double elevation, Double azimuth) {
        this.elevation = elevation;
        this.azimuth = azimuth;
    }


    /**
     * Takes the first point at the same azimuth and elevation. If this point has labels, only
     * their visibility is updated at matching x and y; labels without x or y and unmatched labels
     * are skipped. Otherwise every label of the found point is copied. Both positions must be
     * non-null.
     */
    public void setVisibility(VisibilityPoint[] visibilityPoints) {
        Optional<VisibilityPoint> point = Arrays.stream(visibilityPoints).
                filter(v -> Math.abs(v.azimuth - this.azimuth) < 0.000001 &&
                        Math.abs(v.elevation - this.elevation) < 0.000001).
                findFirst();
        if (!point.isPresent() || point.get().labels == null) return;
        if (this.labels != null) {
            for (Label labelToCopy : point.get().labels) {
                if (labelNullCheck(labelToCopy)) {
                    Optional<Label> origin = Arrays.stream(this.labels).
                            filter(cfgLabel -> labelNullCheck(cfgLabel) && Math.abs(cfgLabel.x - labelToCopy.x) < 0.000001 &&
                                    Math.abs(cfgLabel.y - labelToCopy.y) < 0.000001).
                            findFirst();
                    if (origin.isPresent()) {
                        origin.get().visibility = labelToCopy.visibility;
                    }
                }
            }
        } else {
            this.labels = new Label[point.get().labels.length];
            for (int i = 0; i < point.get().labels.length; i++) {
                this.labels[i] = new Label(point.get().labels[i]);
            }
        }
    }

    public void setAiPoints(List<VisiblePointsCfg.VPCfg> points) {
        this.aiPoints = points;
    }

    public String getName() {
        // Elevation 2.5 and azimuth 90.0 give "2.5-90.0".
        return elevation + "-" + azimuth;
    }

    public static class IdealVisibImage {

        public String imageType;
        public String url;

        public IdealVisibImage() {
        }

        public IdealVisibImage(IdealVisibImage ideal) {
            this.imageType = ideal.imageType;
            this.url = ideal.url;
        }

        public IdealVisibImage(String imageType, String url) {
            this.imageType = imageType;
            this.url = url;
        }
    }

    /**
     * A point of the image at a known distance, and what an observer saw of it.
     */
    public static class Label extends AbstractPoint {
        public String visibility;

        public Label() {
        }

        public Label(Label l) {
            this.x = l.x;
            this.y = l.y;
            // The dist object is shared with the source label, not copied.
            this.dist = l.dist;
            this.types = l.types;
            this.output = l.output;
            this.visibility = l.visibility;
        }

        @Override
        public String toString() {
            return "Label x: " + x + " y: " + y + " distance: " + dist + " visibility: " + visibility;
        }
    }

    public static VisibilityPoint[] deepClone(VisibilityPoint[] points) {
        // Null entries stay null; every other point gets new label and image arrays.
        return Arrays.stream(points).map(point -> (point == null) ? null : new VisibilityPoint(point)).toArray(VisibilityPoint[]::new);
    }

    private static boolean labelNullCheck(Label label) {
        return label != null && label.x != null && label.y != null;
    }

}
