/*
 * Derives one prevailing visibility distance for a camera direction from per-point visibility
 * results. Each constructor fills vp with each point's centre pixel, distance, visible flag,
 * shifts and threshold. The first pairs a visible-points config with a results file entry by
 * entry; the others read a results file or an in-memory stream. getPrevailingVisibility sorts the
 * points by distance and returns the distance of the nearest invisible point whose closest
 * neighbours are mostly invisible too, otherwise Double.MAX_VALUE. Tuning values come from a
 * static config shared by all instances; where it is null, the class constants apply.
 */
package com.caltenia.remoteObserver.visibility.automated;

import com.caltenia.remoteObserver.Config;
import com.caltenia.xplatform.XException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;

public class ImagePrevailingVisibility {
    public static final String CONNECTION_CFG = "/opt/ims/cfg/station/remoteObserver/ImagePrevailingVisibilityCfg.xml";
    /**
     * Default image width in pixels, used to centre x coordinates and to turn MAX_X_DIFF into a
     * pixel window.
     */
    public static final int IMAGE_RESOLUTION_X = 1920;
    public static final double MAX_DIST_DIFF = 0.3;  //MAGIC percent from visible point
    public static final double MAX_X_DIFF = 0.33;   //MAGIC percent from image
    /**
     * Upper limit on how many of the closest neighbours vote on a candidate point.
     */
    public static final int N_NEIGHBOURS = 5;

    /**
     * Shared by every instance and assigned through this.cfg in the constructors. Because getCfg
     * loads only while it is null, the first path given in the process is the one used.
     */
    private static ImagePrevailingVisibilityCfg cfg = null;


    List<PointVisibility> vp = new ArrayList<PointVisibility>();
    int direction = -1;
    double visibility = -1;






    public ImagePrevailingVisibility(File visiblePointsCfg, File pointVisibilityResultsCfg, String imagePrevailingVisibilityCfgPath)
    {
        this.cfg = ImagePrevailingVisibilityCfg.getCfg(imagePrevailingVisibilityCfgPath);
        VisiblePointsCfg vpCfg = new VisiblePointsCfg();
        vpCfg.getCfg(visiblePointsCfg);
        PointVisibilityResultsCfg pvrCfg = new PointVisibilityResultsCfg();
        pvrCfg.getCfg(pointVisibilityResultsCfg);

        // Entries are paired by index, so both lists must have the same length. On a mismatch vp
        // becomes null and no points are built.
        if (vpCfg.vpList.size() != pvrCfg.pvrList.size()) {
            System.out.println("VP and PVR don't have the same size");
            vp = null;
            return;
        }

        for (int i=0; i < vpCfg.vpList.size(); i++) {
            PointVisibility point = new PointVisibility();
            // The point's template image is read only to get its size, and the point centre is the
            // top-left corner plus half the size. For example, x 100 with width 41 gives 100 + 20
            // = 120.
            Size size = Imgcodecs.imread(vpCfg.vpList.get(i).path, Imgcodecs.IMREAD_GRAYSCALE).size();
            point.x = vpCfg.vpList.get(i).x.intValue() + (int) (size.width / 2.0);
            point.y = vpCfg.vpList.get(i).y.intValue() + (int) (size.height / 2.0);
            point.distance = vpCfg.vpList.get(i).dist.value;
            point.isVisible = pvrCfg.pvrList.get(i).isVisible;
            point.xShift = pvrCfg.pvrList.get(i).xShift;
            point.yShift =pvrCfg.pvrList.get(i).yShift;
            point.floatingThr =pvrCfg.pvrList.get(i).floatingThr;
            vp.add(point);
        }
    }


    /**
     * Unlike the first constructor, which leaves direction at -1, this one takes the direction and
     * the rectangle sizes from the results file.
     */
    public ImagePrevailingVisibility(File pointVisibilityResultsCfg, String imagePrevailingVisibilityCfgPath) {
        this.cfg = ImagePrevailingVisibilityCfg.getCfg(imagePrevailingVisibilityCfgPath);
        PointVisibilityResultsCfg pvrCfg = new PointVisibilityResultsCfg();
        pvrCfg.getCfg(pointVisibilityResultsCfg);
        direction = pvrCfg.direction;

        for (int i=0; i < pvrCfg.pvrList.size(); i++) {
            PointVisibility point = new PointVisibility();
            // Integer division: x 100 and width 41 give a centre of 120.
            point.x = pvrCfg.pvrList.get(i).x + pvrCfg.pvrList.get(i).width / 2 ;
            point.y = pvrCfg.pvrList.get(i).y + pvrCfg.pvrList.get(i).height / 2;
            point.distance = pvrCfg.pvrList.get(i).distance;
            point.isVisible = pvrCfg.pvrList.get(i).isVisible;
            point.xShift = pvrCfg.pvrList.get(i).xShift;
            point.yShift =pvrCfg.pvrList.get(i).yShift;
            point.floatingThr =pvrCfg.pvrList.get(i).floatingThr;
            vp.add(point);
        }

    }

    /**
     * Same construction as the file-based constructor, but the results are parsed from an
     * in-memory stream.
     */
    public ImagePrevailingVisibility(ByteArrayInputStream in, String imagePrevailingVisibilityCfgPath) {
        this.cfg = ImagePrevailingVisibilityCfg.getCfg(imagePrevailingVisibilityCfgPath);
        PointVisibilityResultsCfg pvrCfg = new PointVisibilityResultsCfg();
        pvrCfg.getCfg(in);
        direction = pvrCfg.direction;

        for (int i=0; i < pvrCfg.pvrList.size(); i++) {
            PointVisibility point = new PointVisibility();
            point.x = pvrCfg.pvrList.get(i).x + pvrCfg.pvrList.get(i).width / 2 ;
            point.y = pvrCfg.pvrList.get(i).y + pvrCfg.pvrList.get(i).height / 2;
            point.distance = pvrCfg.pvrList.get(i).distance;
            point.isVisible = pvrCfg.pvrList.get(i).isVisible;
            point.xShift = pvrCfg.pvrList.get(i).xShift;
            point.yShift =pvrCfg.pvrList.get(i).yShift;
            point.floatingThr =pvrCfg.pvrList.get(i).floatingThr;
            vp.add(point);
        }

    }

    public double getPrevailingVisibility() {
        int imageResolution = cfg != null ? cfg.imageResolutionX : IMAGE_RESOLUTION_X;
        double maxDistDif =  cfg != null ? cfg.maxDistDiff : MAX_DIST_DIFF;
        double xmaxDif =  cfg != null ? cfg.maxXdiff : MAX_X_DIFF;
        int nNeighb = cfg != null ? cfg.nNeighbours : N_NEIGHBOURS;
        // Sorting vp ascending by distance is required. The break in the neighbour search relies
        // on it, and the first qualifying candidate is then the nearest one.
        vp.sort((p1, p2) -> {
            if (p1.distance < p2.distance) return -1;
            else if (p1.distance > p2.distance) return 1;
            else return 0;});

        //start search

        for (int i = 0; i < vp.size(); i++) {
            // Only points judged invisible can set the visibility.
            if (vp.get(i).isVisible) continue;
            //find N neighbours
            List<PointVisibility> closestPoints = new ArrayList<PointVisibility>();
            for (int k = 0; k < vp.size(); k++) {
                if (k == i) continue;
                // dist is negative for points nearer than the candidate and positive for farther
                // ones.
                double dist = vp.get(k).distance - vp.get(i).distance;

                // Once a point is at least maxDistDif times the candidate distance farther away,
                // every later point is too, so the scan stops. With distance 1000 and 0.3,
                // neighbours must lie strictly between 700 and 1300.
                if (! (dist < maxDistDif * vp.get(i).distance) ) break; //sorted
                if (Math.abs(dist) <maxDistDif * vp.get(i).distance ) {
                    // Horizontal window in pixels: with the defaults, 0.33 × 1920 = 633.6.
                    if (Math.abs(vp.get(k).x - vp.get(i).x) < xmaxDif * imageResolution) { // closestPoints sorted
                        // Insertion that keeps closestPoints ordered by pointsDistance from the
                        // candidate. The new point goes before the first farther entry, or at the
                        // end if none is farther.
                        if(!closestPoints.isEmpty()) {
                            for(int h=0; h < closestPoints.size(); h++) {
                                double distanceH = pointsDistance(vp.get(i), closestPoints.get(h));
                                double distanceK = pointsDistance(vp.get(i), vp.get(k));
                                if (distanceK < distanceH) {
                                    closestPoints.add(h, vp.get(k));
                                    break;
                                }
                                else if (h == closestPoints.size() -1) {
                                    closestPoints.add(vp.get(k));
                                    break;
                                }
                            }
                        }
                        else closestPoints.add(vp.get(k));
                    }
                }
            }
            // Only the nearest nNeighb neighbours vote, or fewer if fewer were found.
            double n = closestPoints.size() > nNeighb ? nNeighb : closestPoints.size();
            int visN = 0;
            // nonvisN starts at 1 to count the candidate itself. With three visible and two
            // invisible neighbours, the count is 3 against 3 and the point is not chosen; with no
            // neighbours it is 1 against 0 and the point is chosen.
            int nonvisN = 1;
            for (int k = 0; k < n; k++) {
                if (closestPoints.get(k).isVisible) {
                    visN++;
                }
                else {
                    nonvisN++;
                }
            }
            // Because of the sort, the first candidate that passes is the nearest one, and its
            // distance is both stored and returned.
            if (nonvisN > visN) {
                visibility =  vp.get(i).distance;
                return vp.get(i).distance;
            }
        }

        // No invisible point had a majority of invisible neighbours, so the result is
        // Double.MAX_VALUE.
        visibility = Double.MAX_VALUE;
        return Double.MAX_VALUE;
    }

    /**
     * Places each point on a plane: the horizontal offset from the image centre in pixels, and the
     * depth sqrt(distance² − offset²). It then returns the Euclidean distance between the two
     * points. If the offset exceeds the distance, the square root gives NaN, and comparisons with
     * NaN are false.
     */
    private double pointsDistance(PointVisibility p1, PointVisibility p2){
        int imageResolution =  cfg != null ? cfg.imageResolutionX : IMAGE_RESOLUTION_X;
        double p1x = p1.x - imageResolution/2.0;
        double p1y = Math.sqrt(p1.distance * p1.distance - p1x * p1x);

        double p2x = p2.x - imageResolution/2.0;
        double p2y = Math.sqrt(p2.distance * p2.distance - p2x * p2x);

        return Math.sqrt( (p1x - p2x) * (p1x - p2x) + (p1y - p2y) * (p1y - p2y));
    }


    private static class PointVisibility{
        public int x = 0;
        public int y = 0;
        /**
         * -1 marks a distance that has not been set.
         */
        public double distance = -1;
        public boolean isVisible = false;
        public int xShift = 0;
        public int yShift = 0;
        public double floatingThr = 0;

        public String toString(){
            String out = "VisiblePoint:";
            out += "   x = " + x + ",   y = " + y + " ";
            return out;
        }
    }

    /**
     * Tuning values loaded from XML by Config.getConfig. The field initialisers give the defaults
     * for values the file does not set.
     */
    public static class ImagePrevailingVisibilityCfg {
        public int numThreads = 8;

        public int imageResolutionX = IMAGE_RESOLUTION_X;

        public double maxDistDiff = MAX_DIST_DIFF; //percent of point dist

        public double maxXdiff = MAX_X_DIFF; //percent of img x

        public int nNeighbours = N_NEIGHBOURS;

        public int edgeDilationIterations;

        public int cutRadius;

        public double minEdgeIntersection;

        public double minCannyThreshold;

        public double cannyThreshold;

        public double cannyThresholdStep;


        /**
         * Loads the config on first call only and returns the shared instance afterwards. A blank
         * path falls back to CONNECTION_CFG.
         */
        public static ImagePrevailingVisibilityCfg getCfg(String cfgPath) {
            if (cfg == null) {
                cfg = new ImagePrevailingVisibilityCfg();
                try {
                    System.out.println("Load ImagePrevailingVisibilityCfg ");

                    if (StringUtils.isNotBlank(cfgPath)) {

                        cfg = Config.getConfig(cfgPath, ImagePrevailingVisibilityCfg.class);
                        System.out.println(String.format("Config loaded from '%s'", cfgPath));
                    } else {
                        cfg = Config.getConfig(CONNECTION_CFG, ImagePrevailingVisibilityCfg.class);
                        System.out.println(String.format("Config loaded from default path '%s'", CONNECTION_CFG));
                    }

                } catch (IOException | XException e) {
                    // On a load failure, cfg keeps the default-constructed instance from above, so
                    // the class constants apply.
                    e.printStackTrace();
                    System.out.println(e.toString());
                }

                System.out.println("Load Finish ");


            }

            return cfg;


        }
    }
}
