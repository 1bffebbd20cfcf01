/*
 * Serves the remote visibility observer: it holds the configured visibility points and ideal
 * panorama images, stores and reads observer results per time in the database, and derives
 * prevailing and minimum visibility from them. xInitialize runs on the loaded configuration
 * object, resets every label to VISIBILITY_NOT_SET, loads the automated VPConfig lists keyed by
 * three-digit azimuth and caches itself in cfgVisibility. The static RPC methods then share that
 * cache and the vpConfigs map: reads deep-clone the configured points and overlay stored label
 * states and automated points, while saves strip automated points before writing.
 */
package com.caltenia.remoteObserver.visibility;

import com.caltenia.agentspace.LocalSpace;
import com.caltenia.agentspace.agents.LoaderAgent;
import com.caltenia.database.DBDataProvider;
import com.caltenia.database.DBException;
import com.caltenia.i18n.I18n;
import com.caltenia.ims.data.Visibility;
import com.caltenia.ims.data.metar.MetarVisibilityDirection;
import com.caltenia.log.Log;
import com.caltenia.remoteObserver.visibility.automated.VisiblePointsCfg;
import com.caltenia.xplatform.JS;
import com.caltenia.xplatform.XInitializable;
import com.caltenia.xplatform.rpc.RPC;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.opencv.core.Core;

/**
 * Configuration for remote observer for Visibility
 */
@JS(
        files = {
                @JS.File(name = "../tomcat/webapps/ims/js/ims/remoteObserver/VisibilityDescriptionCfg.js")
        }
)
public class VisibilityDescriptionCfg implements XInitializable {

    private static Log log = new Log("VisibilityDescritionCfg");

    private static final String BLOCK = "save/VisibilityDesc";
    private static final String BLOCK_VIS = "save/VisibilityInfo";

    public static final String BLOCK_NAME = "c/visibilityConf";
    public static final String LABEL_TYPE_DAY = "LABEL_TYPE_DAY";
    public static final String LABEL_TYPE_NIGHT = "LABEL_TYPE_NIGHT";
    public static final String VISIBILITY_OBSCURED = "VISIBILITY_OBSCURED";
    public static final String VISIBILITY_NOT_SET = "VISIBILITY_NOT_SET";
    public static final String VISIBILITY_VISIBLE = "VISIBILITY_VISIBLE";

    private static LocalSpace la = LocalSpace.getInstance();

    // Cached configuration used by the RPC methods; xInitialize and saveVisibilityDescCfg replace
    // it, and getVisibilityDesc reloads it from BLOCK_NAME when it is null.
    private static VisibilityDescriptionCfg cfgVisibility = (VisibilityDescriptionCfg) la.read(BLOCK_NAME);

    public VisibilityPoint.IdealVisibImage[] idealPanoramaImagePerType;

    public VisibilityPoint[] visibilityPoints;

    // Automated point lists keyed by the three-digit azimuth taken from each file name, such as
    // "090" for VPConfig-090.xml; getVisibilityDesc looks them up with the same format.
    private static Map<String, List<VisiblePointsCfg.VPCfg>> vpConfigs;

    @Override
    public void xInitialize() {
        // Loads the OpenCV native library before any other step runs.
        System.loadLibrary(Core.NATIVE_LIBRARY_NAME);
        // Only points with azimuth, elevation and labels all set are reset, so a stored
        // configuration never starts with an observed state.
        for (VisibilityPoint x : visibilityPoints) {
            if (x.azimuth != null && x.elevation != null && x.labels != null) {
                for (int i = 0; i < x.labels.length; i++) {
                    x.labels[i].visibility = VISIBILITY_NOT_SET;
                    log.note(null, "%s", x.labels[i].toString());
                }
            }
        }
        /** Read VPConfig (automatic configuration) if exists and parse it **/
        vpConfigs = new HashMap<>();
        File configDirectory = new File("/opt/ims/cfg/station/remoteObserver/automated");
        if (configDirectory.exists()) {
            File[] files = configDirectory.listFiles((dir, file) -> file.toString().startsWith("VPConfig-") && file.toString().endsWith(".xml"));
            for (File configFile : files) {
                VisiblePointsCfg vpc = new VisiblePointsCfg();
                vpc = vpc.getCfg(configFile);
                vpc.setTomcatPath();
                vpc.setHeightWidth();
                // The key is the file name with the "VPConfig-" prefix and the ".xml" suffix
                // removed.
                String azimuth = configFile.getName().replaceAll("VPConfig-", "").replaceAll(".xml", "");
                vpConfigs.put(azimuth, vpc.vpList);
            }
        } else {
            log.error(null, "VpConfigs are not set in: %s:", configDirectory.getAbsolutePath());
        }
        // Caching happens last, so the static methods see this object only after labels are reset
        // and vpConfigs is filled.
        cfgVisibility = this;
    }

    @RPC(permissions = {@RPC.Permission(name = "FreePermission")})
    public static void saveVisibilityDesc(Long time, VisibilityPoint[] visibility) throws DBException, Exception {
        if (visibility != null && time != null) {
            VisibilityPoint[] save = new VisibilityPoint[visibility.length];
            for (int i = 0; i < save.length; i++) {
                // The new point has no labels, so setVisibility copies all labels of the first
                // incoming point at the same azimuth and elevation.
                save[i] = new VisibilityPoint(visibility[i].elevation, visibility[i].azimuth);
                save[i].setVisibility(visibility);
                // Automated points come from files at read time and are not stored with the
                // observation.
                save[i].setAiPoints(null);
            }
            DBDataProvider.insertOrUpdateSBlock(time, BLOCK, save);
        } else {
            throw new Exception(I18n.tr("Term or Save object is null"));
        }
    }

    @RPC(permissions = {@RPC.Permission(name = "FreePermission")})
    public static void saveVisibilityDescCfg(VisibilityPoint[] saveCfg) throws Exception {
        VisibilityDescriptionCfg cfg = (VisibilityDescriptionCfg) la.read(BLOCK_NAME);
        for (int i = 0; i < saveCfg.length; i++) {
            saveCfg[i].aiPoints = null;
            for (int j = 0; saveCfg[i].labels != null && j < saveCfg[i].labels.length; j++) {
                saveCfg[i].labels[j].visibility = VISIBILITY_NOT_SET;
            }
        }
        cfg.visibilityPoints = saveCfg;
        la.write(BLOCK_NAME, cfg);
        LoaderAgent.updateConfig(BLOCK_NAME, cfg, "/");
        cfgVisibility = cfg;
    }


    @RPC(permissions = {@RPC.Permission(name = "FreePermission")})
    public static VisibilityPoint[] getVisibilityDesc(Long time) {
        if (cfgVisibility == null) {
            cfgVisibility = (VisibilityDescriptionCfg) la.read(BLOCK_NAME);
        }
        VisibilityPoint[] filledVP = null;
        try {
            filledVP = (VisibilityPoint[]) DBDataProvider.selectSBlock(time, BLOCK);
        } catch (DBException e) {
            log.error(null, "Error in getting visibility point from DB for time: %s: %s", time, e);
        }
        if (filledVP != null && cfgVisibility != null) {
            // The cached configuration is cloned so that setVisibility never changes it between
            // calls.
            VisibilityPoint[] result = VisibilityPoint.deepClone(cfgVisibility.visibilityPoints);
            for (int i = 0; i < result.length; i++) {
                result[i].setVisibility(filledVP);
                // Azimuth 90.7 is cut to 90 and formatted as "090" to match the vpConfigs keys.
                result[i].setAiPoints(getVPPoints(String.format("%03d", result[i].azimuth.intValue())));
            }
            return result;
        } else if (cfgVisibility != null) {
            VisibilityPoint[] result = VisibilityPoint.deepClone(cfgVisibility.visibilityPoints);
            for (int i = 0; i < result.length; i++) {
                result[i].setAiPoints(getVPPoints(String.format("%03d", result[i].azimuth.intValue())));
            }
            return result;
        } else return null;
    }

    @RPC(permissions = {@RPC.Permission(name = "FreePermission")})
    public static void saveVisibilityInfo(Long term, VisibilityInfo save) throws DBException, Exception {
        if (save != null && term != null) {
            DBDataProvider.insertOrUpdateSBlock(term, BLOCK_VIS, save);
        } else {
            throw new Exception(I18n.tr("Term or Save object is null"));
        }
    }

    @RPC(permissions = {@RPC.Permission(name = "FreePermission")})
    public static VisibilityInfo getVisibilityInfo(Long term) {
        VisibilityInfo filledMC = null;
        try {
            filledMC = (VisibilityInfo) DBDataProvider.selectSBlock(term, BLOCK_VIS);
        } catch (DBException e) {
            log.error(null, "Error in getting Visibility Info from DB for term: %s: %s", term, e);
        }

        if (filledMC == null) {
            filledMC = new VisibilityInfo();
        }
        return filledMC;
    }

    @RPC(permissions = {@RPC.Permission(name = "FreePermission")})
    public static VisibilityInfo getPrevailingVisibility(VisibilityPoint[] visibilityPoints) {
        if (visibilityPoints == null) {
            return null;
        }
        VisibilityInfo preCalculate = new VisibilityInfo();
        List<DistantVisiblePoint> rawDistantVisiblePoint = new ArrayList<>();
        for (int i = 0; i < visibilityPoints.length; i++) {
            DistantVisiblePoint mostDistantVisPoint = new DistantVisiblePoint();
            mostDistantVisPoint.cardinalSide = getWindDirFromDegree(visibilityPoints[i].azimuth);
            mostDistantVisPoint.azimuth = visibilityPoints[i].azimuth;
            mostDistantVisPoint.elevation = visibilityPoints[i].elevation;
            mostDistantVisPoint.visibleDistance = new Visibility();
            for (int j = 0; visibilityPoints[i].labels != null && j < visibilityPoints[i].labels.length; j++) {
                if (
                        (visibilityPoints[i].labels[j].output == null || visibilityPoints[i].labels[j].output) &&
                                visibilityPoints[i].labels[j].visibility != null && visibilityPoints[i].labels[j].visibility.equals(VISIBILITY_VISIBLE) &&
                                (mostDistantVisPoint.visibleDistance.value == null || mostDistantVisPoint.visibleDistance.value < visibilityPoints[i].labels[j].dist.value)
                        ) {
                    mostDistantVisPoint.visibleDistance.value = visibilityPoints[i].labels[j].dist.value;
                    mostDistantVisPoint.visibleDistance.unit = visibilityPoints[i].labels[j].dist.unit;
                }
            }
            if (mostDistantVisPoint.visibleDistance.value != null) rawDistantVisiblePoint.add(mostDistantVisPoint);
        }
        if (rawDistantVisiblePoint == null || rawDistantVisiblePoint.size() < 4) {
            return null;
        }
        Comparator<DistantVisiblePoint> comparator = (h1, h2) -> Double.compare(h1.visibleDistance.value, h2.visibleDistance.value);
        // Sorted from farthest to nearest, so index 3 is the fourth-farthest distance and the last
        // entry is the smallest. Distances 10000, 8000, 6000, 4000, 3000 give prevailing 4000 and
        // minimum 3000.
        rawDistantVisiblePoint.sort(comparator.reversed());
        Visibility prevailingVis = rawDistantVisiblePoint.get(3).visibleDistance;
        DistantVisiblePoint minVis = rawDistantVisiblePoint.get(rawDistantVisiblePoint.size() - 1);
        // Minimum is reported below 1500, or when it is at most 5000 and under half the
        // prevailing. With prevailing 4000, a minimum of 3000 is not reported, but 1800 is, since
        // 1800 < 2000.
        Boolean shouldBeReported = minVis.visibleDistance.value < 1500.0 || (minVis.visibleDistance.value <= 5000.0 && minVis.visibleDistance.value < prevailingVis.value / 2.);
        preCalculate.rawDistantVisiblePoint = rawDistantVisiblePoint.toArray(new DistantVisiblePoint[rawDistantVisiblePoint.size()]);
        preCalculate.prevailingVis = prevailingVis;
        if (shouldBeReported) {
            preCalculate.minVis = minVis.visibleDistance;
            preCalculate.dirVis = new MetarVisibilityDirection();
            preCalculate.dirVis.code = minVis.cardinalSide;
        }
        return preCalculate;
    }

    @RPC(permissions = {@RPC.Permission(name = "FreePermission")})
    public static VisibilityPoint.IdealVisibImage[] getPanoramaIdealImages() {
        if (cfgVisibility != null) {
            return cfgVisibility.idealPanoramaImagePerType;
        } else return null;
    }

    private static List<VisiblePointsCfg.VPCfg> getVPPoints(String azimuth) {
        if (vpConfigs != null && vpConfigs.containsKey(azimuth)) {
            return vpConfigs.get(azimuth);
        } else return null;
    }

    // Maps an azimuth to one of 16 compass points of 22.5° each. 100° gives round(4.44) = 4, "E";
    // 350° gives round(15.56) = 16, and 16 % 16 = 0 wraps to "N".
    private static String getWindDirFromDegree(Double value) {
        String[] directions = {"N", "NNE", "NE", "ENE", "E", "ESE", "SE", "SSE", "S", "SSW", "SW", "WSW", "W", "WNW", "NW", "NNW"};
        return directions[(int) Math.round(value / (22.5)) % 16];
    }
}
