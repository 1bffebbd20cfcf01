/*
 * Estimates prevailing, maximum and minimum visibility in metres from results gathered in several
 * viewing directions. The constructor reads the distance band boundaries and the configured target
 * points once, and sorts the points into ascending distance bands. initVisibility then loads one
 * results document per direction, indexing each target point's visible or not-visible result by a
 * key built from its coordinates, azimuth and distance, and builds one image-based estimator per
 * direction. After that, either calcVisibility works from the per-direction image estimates, or
 * one of the two DependDist methods walks the bands from near to far over the indexed point
 * results. All of them write the shared result fields that the getters read, so initVisibility
 * must precede each calculation on new data.
 */
package com.caltenia.remoteObserver.visibility.automated;

import com.caltenia.log.Log;
import com.caltenia.remoteObserver.visibility.AbstractPoint;
import com.caltenia.remoteObserver.visibility.automated.PointVisibilityResultsCfg.PVRCfg;
import com.caltenia.remoteObserver.visibility.automated.VisiblePointsCfg.VPCfg;
import com.caltenia.xplatform.X2O;
import com.caltenia.xplatform.XException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public class Visibility {

    /**
     * One image estimator per direction that was built without error; calcVisibility sorts this
     * list in place.
     */
    private List<ImagePrevailingVisibility> ipvList = new ArrayList<>();
    /**
     * Point results keyed as x_y_azimuth_distance, with azimuth and distance truncated to int; a
     * later result with the same key replaces the earlier one.
     */
    private Map<String, PVRCfg> pvrList = new HashMap<>();

    /**
     * These defaults apply until initVisibility overwrites them; calcVisibility uses the expected
     * count to pick the prevailing index and the minimum count to refuse too few images.
     */
    private int expectedNumberOfDirections = 8;
    private int minNumberOfDirections = 7;
    /**
     * Result fields, where null means not determined; initVisibility resets all four.
     */
    private Double maxVisibility = null;
    private Double minVisibility = null;
    private Integer minVisibilityDirection = null;
    private Double prevailingVisibility = null;
    private final String VISIBILITY_UNIT = "m";
    /**
     * Target points split into half-open distance bands [boundary j, boundary j+1), each sorted by
     * ascending distance; the bands are built once and reused by every calculation.
     */
    private List<List<VPCfg>> groupDistPoints = new ArrayList<>();
    private Log log = null;

    public Visibility(Log loger) {
        log = loger;

        // Conf leaves ranges null when its file is missing, unreadable or has no groups, and that
        // null selects the defaults below.
        Conf cfg = new Conf();
        cfg.loadCfg(log);
        List<Integer> ranges = new ArrayList<>();
        if (cfg.ranges == null) { // register default groups of distance
            log.note(null, "register default groups");
            // Default boundaries run 0 to 800 by 50, 900 to 5000 by 100, 6000 to 10000 by 1000,
            // then 100000; these 65 values make 64 bands, the last spanning 10000 up to 100000.
            for (int i = 0; i <= 800; i = i + 50)
                ranges.add(i);
            for (int i = 900; i <= 5000; i = i + 100)
                ranges.add(i);
            for (int i = 6000; i <= 10000; i = i + 1000)
                ranges.add(i);
            ranges.add(100000);
        } else {
            log.note(null, "Load groups from cfg");
            ranges = cfg.ranges;
        }

        List<VPCfg> alldistPoint = new ArrayList<>();
        File configDirectory = new File("/opt/ims/cfg/station/remoteObserver/automated");
        // Every matching VPConfig file adds its points. Without the directory no points load and
        // every band stays empty, so the DependDist methods meet no results and fall through to
        // their no-trigger outcome.
        if (configDirectory.exists()) {
            File[] files = configDirectory.listFiles((dir, file) -> file.toString().startsWith("VPConfig-") && file.toString().endsWith(".xml"));
            for (File configFile : files) {
                VisiblePointsCfg vpc = new VisiblePointsCfg();
                VisiblePointsCfg vpPoint = vpc.getCfg(configFile);
                for (int j = 0; j < vpPoint.vpList.size(); j++) {
                    alldistPoint.add(vpPoint.vpList.get(j));
                }
            }
        } else {
            log.error(null, "VpConfigs are not set in: %s:", configDirectory.getAbsolutePath());
        }

        // Creating groups of points corresponding to ranges
        groupDistPoints = new ArrayList<>();
        // N boundaries give N-1 bands. A point below the first boundary, or at or beyond the last
        // one, belongs to no band, and a repeated boundary yields an empty band.
        for (int j = 0; j < ranges.size() - 1; j++) {
            double range1 = ranges.get(j);
            double range2 = ranges.get(j + 1);
            // A point with no output flag counts as enabled; only an explicit false drops it.
            Predicate<VPCfg> isEnabletOutput = p -> p.output == null ? true : p.output;
            Predicate<VPCfg> isInRange = p -> p.getDistVal() >= range1 && p.getDistVal() < range2;
            // Stream sorting is stable here, so points of equal distance keep their file order.
            List<VPCfg> distPoint =
                    alldistPoint.stream().filter(isEnabletOutput.and(isInRange)).sorted((p1, p2) -> {
                        if (p1.getDistVal() < p2.getDistVal())
                            return -1;
                        else if (p1.getDistVal() > p2.getDistVal())
                            return 1;
                        else
                            return 0;
                    }).collect(Collectors.toList());
            // A failure to render the band as XML is only printed; the band is still added.
            try {
                log.note("l(1)", "Adding to range:>=%s <%s points=%s  %s", ranges.get(j), ranges.get(j + 1), distPoint.size(), X2O.mapToXML(distPoint));
            } catch (XException e) {
                e.printStackTrace();
            }

            groupDistPoints.add(distPoint);
        }
        log.note("l(1)", "Initialized all groups. Size: %s", groupDistPoints.size());
    }

    public void initVisibility(List<ByteArrayInputStream> inList, int expectedNumberOfDirections, int minNumberOfDirections,
                               String imagePrevailingVisibilityCfg) {
        // All results are cleared before the size check, so a rejected call leaves every result
        // getter returning null and the direction counts unchanged.
        pvrList = new HashMap<>();
        ipvList = new ArrayList<>();
        maxVisibility = null;
        minVisibility = null;
        minVisibilityDirection = null;
        prevailingVisibility = null;

        if (inList.size() < minNumberOfDirections) {
            log.error(null, "Too few directions. input size:%s minimum req:%s", inList.size(), minNumberOfDirections);
            return;
        }

        this.expectedNumberOfDirections = expectedNumberOfDirections;
        this.minNumberOfDirections = minNumberOfDirections;

        // Key parts are joined by underscores; the lookups in the DependDist methods build keys in
        // this same order from the configured points.
        for (int i = 0; i < inList.size(); i++) {

            PointVisibilityResultsCfg pvrCfg = new PointVisibilityResultsCfg();
            pvrCfg.getCfg(inList.get(i));
            // Load all results per point
            for (int j = 0; j < pvrCfg.pvrList.size(); j++) {
                String id = pvrCfg.pvrList.get(j).x + "_" + pvrCfg.pvrList.get(j).y + "_" + (int) pvrCfg.pvrList.get(j).azimuth + "_" + pvrCfg.pvrList.get(j).distance.intValue();
                pvrList.put(id, pvrCfg.pvrList.get(j));
            }
        }

        // A direction whose image estimator cannot be built is printed and skipped, so ipvList can
        // end up shorter than inList; calcVisibility checks the size again.
        for (int i = 0; i < inList.size(); i++) {
            try {
                ipvList.add(new ImagePrevailingVisibility(inList.get(i), imagePrevailingVisibilityCfg));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Same steps as the stream variant, reading each direction from a file.
     */
    public void initVisibility(File[] inList, int expectedNumberOfDirections, int minNumberOfDirections, String imagePrevailingVisibilityCfg) {
        pvrList = new HashMap<>();
        ipvList = new ArrayList<>();
        maxVisibility = null;
        minVisibility = null;
        minVisibilityDirection = null;
        prevailingVisibility = null;

        if (inList.length < minNumberOfDirections) {
            log.error(null, "Too few directions. input size:%s minimum req:%s", inList.length, minNumberOfDirections);
            return;
        }

        this.expectedNumberOfDirections = expectedNumberOfDirections;
        this.minNumberOfDirections = minNumberOfDirections;

        for (int i = 0; i < inList.length; i++) {

            PointVisibilityResultsCfg pvrCfg = new PointVisibilityResultsCfg();
            pvrCfg.getCfg(inList[i]);
            // Load all results per point
            for (int j = 0; j < pvrCfg.pvrList.size(); j++) {
                String id = pvrCfg.pvrList.get(j).x + "_" + pvrCfg.pvrList.get(j).y + "_" + (int) pvrCfg.pvrList.get(j).azimuth + "_" + pvrCfg.pvrList.get(j).distance.intValue();
                pvrList.put(id, pvrCfg.pvrList.get(j));
            }
        }

        for (int i = 0; i < inList.length; i++) {
            try {
                ipvList.add(new ImagePrevailingVisibility(inList[i], imagePrevailingVisibilityCfg));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Vypocita viditelnost dle poctu bodov v skupine
     */
    public Double calcVisibilityForAllDirectionsDependDist() {

        // Returns null when there are fewer than two bands or no loaded results.
        if (groupDistPoints == null || groupDistPoints.size() <= 1)
            return null;
        if (pvrList.isEmpty())
            return null;

        // Both candidates carry across bands: max is the farthest visible point in any band walked
        // so far, and min is the nearest non-visible point confirmed by a later band.
        PVRCfg potencialMinVis = null;
        PVRCfg potencialMaxVis = null;

        for (int i = 0; i < groupDistPoints.size(); i++) {

            List<VPCfg> group = groupDistPoints.get(i);

            int visN = 0;
            int nonvisN = 0;
            TreeSet<Double> nonVisPoint = new TreeSet<>();
            Set<String> direction = new HashSet<>();
            for (VPCfg points : group) {
                // A configured point with no result is logged and left out of both counts.
                String id = points.x.intValue() + "_" + points.y.intValue() + "_" + (int) points.azimuth + "_" + points.dist.value.intValue();
                PVRCfg resultVisPoint = pvrList.get(id);

                if (resultVisPoint == null) { // Toto by sa nemalo stat ak su konf subory v poriadku.
                    log.error(null, "Error! In results not find pointId:%s  %s. Inconsistent results vs cfg", id, points.toString());
                    continue;
                }

                if (resultVisPoint.isVisible) {
                    visN++;

                    if (potencialMaxVis == null || potencialMaxVis.distance < resultVisPoint.distance)
                        potencialMaxVis = resultVisPoint;

                } else {
                    nonvisN++;
                    direction.add(String.valueOf(resultVisPoint.azimuth));
                    nonVisPoint.add(resultVisPoint.distance);

                    // A non-visible point becomes the minimum candidate only if the nearest
                    // configured point on the same azimuth in a later band is also non-visible, so
                    // a lone blocked point with clear view behind it (for example not visible at
                    // 900 but visible at 1200) is ignored.
                    if (potencialMinVis == null || potencialMinVis.distance > resultVisPoint.distance) {
                        if (checkVisibilityAfterPoint(i + 1, resultVisPoint.azimuth, groupDistPoints))
                            potencialMinVis = resultVisPoint;
                    }
                }

            }
            // The first band where non-visible points outnumber visible ones and cover at least
            // four distinct azimuths ends the walk; for example 5 blocked points on azimuths 0,
            // 90, 180 and 270 against 3 visible ones set prevailing to the nearest blocked
            // distance in that band.
            if (nonvisN > visN && direction.size() >= 4) {
                prevailingVisibility = nonVisPoint.first();
                if (potencialMaxVis != null)
                    maxVisibility = potencialMaxVis.distance;

                shouldReportMinVis(potencialMinVis, prevailingVisibility);
                return prevailingVisibility;
            }
        }


        // No band met the rule, so prevailing is unlimited, and the minimum check then reduces to
        // a distance under 5000. minVisibility and maxVisibility are only written when a candidate
        // exists; otherwise they keep what initVisibility or an earlier calculation left.
        prevailingVisibility = Double.MAX_VALUE;
        if (potencialMaxVis != null)
            maxVisibility = potencialMaxVis.distance;

        shouldReportMinVis(potencialMinVis, prevailingVisibility);

        return prevailingVisibility;
    }

    /**
     * Finds if after distance specified by index there is such a point that points to the same azimuth
     * and is not visible.
     * Finds point in next closest group with specified azimuth. If the point is not visible, return true
     *
     * @param index            index of distance group
     * @param azimuth          finds closest point to this azimuth defined with index
     * @param groupDistPoints  list of points by distances
     * @return true if point pointing to specified azimuth is not visible, otherwise false
     */
    private boolean checkVisibilityAfterPoint(int index, double azimuth, List<List<VPCfg>> groupDistPoints) {

        // Check if closest point is not the last point
        if (index >= groupDistPoints.size()) // This means that this point would be the last one
            return true;

        // Find point closest to specified azimuth in next groups
        for (int i = index; i < groupDistPoints.size(); i++) {
            // We hit last group of points and still didn't find invisible point to test against
            // This means we will use this point
            if (i >= groupDistPoints.size() - 1)
                return true;

            // Check by which point from points in group (i) we could specify direction
            List<VPCfg> nextGroup = groupDistPoints.get(i);

            // Because the loop returns true on reaching the final band, that band is never
            // inspected, and the throw below cannot be reached for any index below the size.
            if (nextGroup.isEmpty()) // this group has no points for specified azimuth. Will try to analyze next group
                continue;

            // Sort all points in group by distance and check if there is point pointing in same direction and if it's not visible
            List<VPCfg> sortedList = nextGroup.stream().sorted(Comparator.comparingDouble(AbstractPoint::getDistVal)).collect(Collectors.toList());
            // Azimuths are compared exactly as doubles, so only a point with the identical azimuth
            // counts.
            Optional<VPCfg> isPointsSameAzimuth = sortedList.stream().filter(p -> p.azimuth == azimuth).findFirst();

            if (isPointsSameAzimuth.isPresent()) {
                // Check if certain point is visible or not
                VPCfg point = isPointsSameAzimuth.get();
                String id = point.x.intValue() + "_" + point.y.intValue() + "_" + (int) point.azimuth + "_" + point.dist.value.intValue();
                PVRCfg resultVisPoint = pvrList.get(id);

                // A point with no result does not decide the outcome; the search moves on to the
                // next band.
                if (resultVisPoint != null) {
                    return !resultVisPoint.isVisible;
                } // Else attempt to get different point for specified azimuth in the loop
            } // Else attempt to get different point for specified azimuth in the loop
        }

        // During the loop one of return statements must be reached! This is here only to avoid compilation error
        throw new RuntimeException("No expected state in checkVisibilityAfterPoint. Shoul not get here!");
    }


    /**
     * Calculate visibility for each direction depending on ditance for backward check
     */
    public Double calcVisibilityForAllDirectionsDependDistBackwardCheck() {

        if (groupDistPoints == null || groupDistPoints.size() <= 1)
            return null;
        if (pvrList.isEmpty())
            return null;

        // Here min is simply the nearest non-visible point, with no look-ahead, and max is the
        // farthest visible point so far.
        PVRCfg potencialMinVis = null;
        PVRCfg potencialMaxVis = null;


        // Holds bands with at least three points, in walking order, including the current band
        // when it qualifies; the backward search only looks at these.
        LinkedList<List<VPCfg>> overstepGroups = new LinkedList<>();

        for (int j = 0; j < groupDistPoints.size(); j++) {

            List<VPCfg> group = groupDistPoints.get(j);

            int visN = 0;
            int nonvisN = 0;
            TreeSet<Double> nonVisPoint = new TreeSet<>();
            Set<String> direction = new HashSet<>();
            if (group.size() >= 3)
                overstepGroups.add(group);

            for (VPCfg points : group) {
                // Results are looked up by the point's own getId key here, not by the key built
                // inline in the forward method.
                String id = points.getId();
                PVRCfg resultVisPoint = pvrList.get(id);
                if (resultVisPoint == null) { // Toto by sa nemalo stat ak su konf subory v poriadku.
                    log.error(null, "Error! In results not find pointId:%s  %s. Inconsistent results vs cfg", id, points.toString());
                    continue;
                }

                if (resultVisPoint.isVisible) {
                    visN++;
                    if (potencialMaxVis == null || potencialMaxVis.distance < resultVisPoint.distance)
                        potencialMaxVis = resultVisPoint;

                } else {
                    nonvisN++;
                    direction.add(String.valueOf(resultVisPoint.azimuth));
                    nonVisPoint.add(resultVisPoint.distance);
                    if (potencialMinVis == null || potencialMinVis.distance > resultVisPoint.distance)
                        potencialMinVis = resultVisPoint;
                }

            }

            // The trigger rule matches the forward method, but prevailing becomes the farthest
            // visible distance seen up to this band, and stays as it was if no point was visible.
            if (nonvisN > visN && direction.size() >= 4) {
                if (potencialMaxVis != null) {
                    prevailingVisibility = potencialMaxVis.distance;
                    maxVisibility = potencialMaxVis.distance;
                }

                if (potencialMinVis != null)
                    shouldReportMinVis(potencialMinVis, prevailingVisibility);

                // A trigger in the first or last band returns at once, without the backward
                // search.
                if (j == groupDistPoints.size() - 1 || j == 0)
                    return prevailingVisibility;

                // Starting at size minus 2 skips the last stored band, which is the current one
                // when it holds three or more points, and walks toward nearer bands.
                for (int i = overstepGroups.size() - 2; i >= 0; i--) {
                    int visBCK = 0;
                    int nonvisBCK = 0;
                    PVRCfg potencialPrev = null;

                    for (VPCfg points : overstepGroups.get(i)) {
                        String id = points.getId();
                        PVRCfg resultVisPoint = pvrList.get(id);
                        if (resultVisPoint == null) { // Toto by sa nemalo stat ak su konf subory v poriadku.
                            log.error(null, "Error! In results not find pointId:%s  %s. Inconsistent results vs cfg", id, points.toString());
                            continue;
                        }

                        if (resultVisPoint.isVisible) {
                            visBCK++;
                            if (potencialPrev == null || potencialPrev.distance < resultVisPoint.distance)
                                potencialPrev = resultVisPoint;

                        } else {
                            nonvisBCK++;
                        }
                    }

                    // The nearest earlier qualifying band where visible points outnumber blocked
                    // ones supplies the result as its farthest visible distance; for example 3
                    // visible points up to 1800 against 2 blocked give 1800, and the minimum is
                    // re-judged against that value.
                    if (potencialPrev != null && visBCK > nonvisBCK) {
                        // the minimum is judged again against this prevailing value
                        minVisibility = null;
                        minVisibilityDirection = null;
                        shouldReportMinVis(potencialMinVis, potencialPrev.distance);
                        return potencialPrev.distance;
                    }
                }
                // Reached when no earlier qualifying band is mostly visible.
                log.error(null, "Error! Sem by sa lgoritmus nemal dostat");
                return prevailingVisibility;
            }
        }

        prevailingVisibility = Double.MAX_VALUE;
        if (potencialMaxVis != null)
            maxVisibility = potencialMaxVis.distance;

        // Same rule as shouldReportMinVis; with prevailing at Double.MAX_VALUE it accepts any
        // candidate under 5000.
        if (potencialMinVis != null
                && (potencialMinVis.distance < 1500 || (potencialMinVis.distance < 5000 && potencialMinVis.distance < prevailingVisibility))) {
            minVisibility = potencialMinVis.distance;
            minVisibilityDirection = (int) potencialMinVis.azimuth;
        }

        return prevailingVisibility;
    }


    /**
     * Takes the point/prevailingVisibility and makes decises if they are eligible for minimum visibility
     * and they become reported as minVisibility.
     */
    private void shouldReportMinVis(PVRCfg minVis, Double prevailing) {
        // Either missing input leaves the minimum fields as they were.
        if (minVis == null || prevailing == null)
            return;

        // A distance under 1500 is always reported, and one between 1500 and 5000 only when it is
        // below prevailing. With prevailing 4000, a minimum of 3000 is reported and 4500 is not;
        // 1200 is reported even when prevailing is 1000.
        if (minVis.distance < 1500 || (minVis.distance < 5000 && minVis.distance < prevailing)) {
            minVisibility = minVis.distance;
            minVisibilityDirection = (int) minVis.azimuth;
        }
    }

    /**
     * Invoke visibility calculation in all images
     */
    private void calcVisibilityForAllDirections() {
        // The return value is discarded; the sort in calcVisibility reads each estimator's
        // visibility field afterwards.
        for (int i = 0; i < ipvList.size(); i++) {
            ipvList.get(i).getPrevailingVisibility();
        }
    }


    /**
     * Method for calculating visibility (min, max, prevailing).
     */
    public void calcVisibility() {
        // Too few usable images leave the result fields untouched.
        if (ipvList.size() < minNumberOfDirections) {
            System.out.println("Too few directions");
            return;
        }

        calcVisibilityForAllDirections();

        // Sorts descending, largest visibility first.
        ipvList.sort((p1, p2) -> {
            if (p1.visibility < p2.visibility)
                return 1;
            else if (p1.visibility > p2.visibility)
                return -1;
            else
                return 0;
        });

        // Prevailing is the ceil(expected/2)-th largest value, so at least half the expected
        // directions see that far. With 8 expected, index 3 is the fourth largest; with 7,
        // ceil(3.5)-1 is also 3. The index must stay below the number of images.
        int iPrev = (int) Math.ceil(expectedNumberOfDirections / 2.0) - 1;
        prevailingVisibility = ipvList.get(iPrev).visibility;
        maxVisibility = ipvList.get(0).visibility;
        minVisibility = null;
        minVisibilityDirection = null;

        // The smallest direction becomes the minimum under the same 1500/5000 rule as
        // shouldReportMinVis.
        if (ipvList.get(ipvList.size() - 1).visibility < 1500 ||
                (ipvList.get(ipvList.size() - 1).visibility < 5000 && ipvList.get(ipvList.size() - 1).visibility < prevailingVisibility)) {
            minVisibility = ipvList.get(ipvList.size() - 1).visibility;
            minVisibilityDirection = ipvList.get(ipvList.size() - 1).direction;
        }
    }

    public Double getMaxVisibility() {
        return maxVisibility;
    }

    public Double getMinVisibility() {
        return minVisibility;
    }

    public Integer getMinVisibilityDirection() {
        return minVisibilityDirection;
    }

    public Double getPrevailingVisibility() {
        return prevailingVisibility;
    }

    public String getVisibilityUnit() {
        return VISIBILITY_UNIT;
    }


    /**
     * Optional band boundaries read from an XML file; ranges stays null unless the file parses to
     * a Conf that has groups.
     */
    public static class Conf {
        private static final String CONNECTIONCFG = "/opt/ims/cfg/station/remoteObserver/prevailingVisibilityProperties.xml";
        public List<Integer> ranges;
        public Group[] groups;

        public List<List<String>> groupPoints;

        public void loadCfg(Log log) {
            Conf cfg = null;
            File cfgFile = new File(CONNECTIONCFG);
            if (cfgFile.exists()) {
                try {
                    Object o = X2O.mapFromXML(cfgFile);
                    if (o instanceof Conf) {
                        cfg = (Conf) o;
                    }

                    // Values come from a separately parsed Conf and are copied into this one;
                    // ranges is only set when groups are present.
                    if (cfg != null) {
                        if (cfg.groups != null && cfg.groups.length > 0) {
                            ranges = new ArrayList<>();
                            for (int i = 0; i < cfg.groups.length; i++) {
                                // Each group expands from startFrom to endTo inclusive by step,
                                // appended in group order. For example {0, 800, 50} then {900,
                                // 5000, 100} reproduces the first part of the defaults, and groups
                                // sharing an end point repeat that boundary.
                                for (int j = cfg.groups[i].startFrom; j <= cfg.groups[i].endTo; j = j + cfg.groups[i].step) {
                                    ranges.add(j);
                                }
                            }
                            groups = cfg.groups;

                        }
                    }

                } catch (IOException e) {
                    // Read or parse errors are logged and leave ranges null, so the defaults
                    // apply.
                    log.error(null, "Error in load cfg for prevailingVisibilityProperties. %s", e.toString());
                    e.printStackTrace();
                } catch (XException e) {
                    log.error(null, "Error in load cfg for prevailingVisibilityProperties. %s", e.toString());
                    e.printStackTrace();
                }
            }
        }

        public static class Group {
            public Integer startFrom; // inclusive
            public Integer endTo; // inclusive
            /**
             * Added after each boundary; it must be positive for the expansion loop to end.
             */
            public Integer step;
        }
    }


}
