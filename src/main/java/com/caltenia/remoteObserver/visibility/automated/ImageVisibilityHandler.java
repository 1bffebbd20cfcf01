/*
 * Command-line entry that estimates visibility for one camera image and writes the results. main
 * resolves the visible-points config for the pan token in the arguments and turns each entry into
 * a VisiblePoint. It runs the multi-threaded estimator, saves an annotated PNG when asked and
 * always writes the results XML.
 */
package com.caltenia.remoteObserver.visibility.automated;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.opencv.core.Core;

public class ImageVisibilityHandler {

    public static final String CONFIG_DIRECTORY = "/opt/ims/cfg/station/remoteObserver/automated";
    public static final String CONFIG_FILE_PREFIX = "VPConfig-";
    public static final String CONFIG_FILE_EXTENSION = ".xml";
    public static final String CONFIG_FILE_JSON_EXTENSION = ".json";


    /**
     * Arguments: image path, output directory, output base name, pan token and an image flag, then
     * an optional config directory and an optional settings path.
     */
    public static void main(String[] args) {
        if (args.length < 5){
            System.out.println("Error: args.length < 5");
            return;
        }

        System.loadLibrary( Core.NATIVE_LIBRARY_NAME );

        File imageFile = new File(args[0]);

        File outpuImageFile = new File(args[1], args[2] + ".png");
        File resultFile = new File(args[1], args[2] + ".xml");
        // The pan is the text after the first dash: "pan-045" gives "045". A token without a dash
        // throws ArrayIndexOutOfBoundsException.
        String pan = args[3].split("-")[1];
        String configDir = "";
        String imagePrevailingVisibilityCfgPath = "";
        // Only the value 1 enables the annotated image.
        Integer generateImages = Integer.parseInt(args[4]);

        if (args.length > 5) configDir = args[5];
        if (args.length > 6) imagePrevailingVisibilityCfgPath = args[6];



        File configDirectory = StringUtils.isNotBlank(configDir) ? new File(configDir) : new File(CONFIG_DIRECTORY);
        String configName = CONFIG_FILE_PREFIX + pan + CONFIG_FILE_EXTENSION;
        File configFile = new File(configDirectory, configName);
        // The XML config is preferred; the JSON one is tried only when the XML file is missing.
        if (!configFile.exists()) {
            String configJsonName = CONFIG_FILE_PREFIX + pan + CONFIG_FILE_JSON_EXTENSION;
            configFile = new File(configDirectory, configJsonName);
        }


        if (!imageFile.exists()){
            System.out.println("Image file not exist! " + imageFile.getAbsolutePath());
            return;
        }

        if (!configFile.exists()){
            System.out.println("ConfigFile not exist! " + configFile.getAbsolutePath());
            return;
        }


        VisiblePointsCfg vpc = new VisiblePointsCfg();
        vpc.getCfg(configFile);
        System.out.println("Get configFile " + configFile.getAbsolutePath() );
        List<VisiblePoint> vp = new ArrayList<VisiblePoint>();

        for(int i = 0; i < vpc.vpList.size(); i++)
        {
            vp.add( new VisiblePoint(vpc.vpList.get(i)));
        }
        System.out.println("VP loaded");

        ImageVisibilityEstimator ive = new ImageVisibilityEstimator(imageFile.toString(), vp, imagePrevailingVisibilityCfgPath);
        List<PointVisibilityResults> pvr = ive.getVisibilityMultiThread();

        System.out.println();
        System.out.println("Visibility estimated");
        if (generateImages == 1){
            ive.saveResultImage(pvr, outpuImageFile.toString());
        }
        // This message is printed even when no image was written.
        System.out.println("Result image saved " + outpuImageFile.getAbsolutePath());

        // Integer.parseInt("045") gives 45, which becomes the direction stored in the results
        // file.
        PointVisibilityResultsCfg pvrc = new PointVisibilityResultsCfg(pvr, vp, Integer.parseInt(pan));
        pvrc.makeCfg(resultFile);
        System.out.println("Result .xml saved " + resultFile.getAbsolutePath());

    }

}
