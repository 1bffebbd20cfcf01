/*
 * Builds a visible-points XML configuration from a semicolon-separated CSV file. exportVP gets the
 * point list from getVisibilityPointFromCSV and writes it through VisiblePointsCfg into
 * exportPath. When imagereduce is true, the image file named by each point's path is also copied
 * from exportPath into exportPath/copy, keeping its relative path.
 */
package com.caltenia.remoteObserver.visibility.automated;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

public class CreateVP {

    public static void main(String[] args) {
        CreateVP vp = new CreateVP();
        // Arguments: CSV path, export directory and a flag. Boolean.valueOf gives true only for
        // "true" in any letter case.
        vp.exportVP(args[0], args[1], Boolean.valueOf(args[2]));
    }

    public void exportVP(String path, String exportPath, Boolean imagereduce){
        List<VisiblePointsCfg.VPCfg> points = getVisibilityPointFromCSV(path, exportPath, imagereduce);

        VisiblePointsCfg cfg = new VisiblePointsCfg();
        cfg.vpList = points;
        // The file name comes from the first point's azimuth, cast to int and padded, so 45.0
        // gives VPConfig-045.xml. An empty CSV leaves the list empty, and get(0) throws
        // IndexOutOfBoundsException.
        File f = new File(exportPath + String.format("/VPConfig-%03d.xml",(int)points.get(0).azimuth) );
        cfg.makeCfg(f);
    }

    public List<VisiblePointsCfg.VPCfg> getVisibilityPointFromCSV(String path, String exportpath, Boolean imagereduce) {

        List<VisiblePointsCfg.VPCfg> visPoints = new ArrayList<VisiblePointsCfg.VPCfg>();

        String line = "";
        String cvsSplitBy = ";";

        try (BufferedReader br = new BufferedReader(new FileReader(path))) {
            // read header line
            line = br.readLine();

            // read only lines with data
            while ((line = br.readLine()) != null) {

                // use ; as separator
                String[] vpData = line.split(cvsSplitBy);

                // Column 0 is the image path, and columns 1 to 4 are parsed as integers and passed
                // to VPCfg in that order. A non-numeric value throws NumberFormatException, and a
                // short row throws ArrayIndexOutOfBoundsException.
                VisiblePointsCfg.VPCfg vp = new VisiblePointsCfg.VPCfg(Integer.valueOf(vpData[1]), Integer.valueOf(vpData[2]),
                        Integer.valueOf(vpData[3]), Integer.valueOf(vpData[4]), vpData[0]);
                visPoints.add(vp);

                if (imagereduce) {
                    File f = new File(exportpath + "/" + vp.path);
                    System.out.println("file to copy:" + f.getAbsolutePath());
                    if (f.exists()){
                        // Parent directories are created first because the relative path may
                        // contain subfolders. REPLACE_EXISTING lets a rerun overwrite earlier
                        // copies.
                        Path copy = Paths.get(exportpath + "/copy/" + vp.path);
                        System.out.println("copy to:" + copy.toString());
                        Files.createDirectories(copy.getParent());
                        Files.copy(f.toPath(), copy, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }

        } catch (IOException e) {
            // An I/O failure is rethrown unchecked, and the points parsed so far are discarded.
            throw new UncheckedIOException(e);
        }
        return visPoints;
    }
}
