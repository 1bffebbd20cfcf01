/*
 * Dumps the per-point contents of visibility XML result files into one semicolon-separated CSV,
 * one row per point. It walks 30-minute slots from the from time, with minutes truncated to a
 * multiple of ten, up to but not including the to time. For each slot it checks eight pan angles,
 * 0 to 315 in 45-degree steps, under fixed directory and file name patterns. Each found file is
 * parsed with PointVisibilityResultsCfg and all its points are written with the slot time and an
 * id column; missing files are reported on the console and skipped.
 */
package com.caltenia.remoteObserver.visibility.automated;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

public class VisibilityPropertyExport {

    public VisibilityPropertyExport() {
    }

    /**
     * Needs exactly four arguments: from and to as epoch milliseconds, the root directory and the
     * export file path.
     */
    public static void main(String[] args) {

            // Input parameters
            if (args.length != 4) {
                    System.out.println("Error: args.length != 4");
                    return;
            }
            long from = Long.parseLong(args[0]);
            long to = Long.parseLong(args[1]);

            exportVisibilityFromTo(from,to,args[2],args[3]);
    }

    /**
     * Overwrites the export file. There is no minimum number of files per slot, so a slot where
     * none is found simply adds no rows.
     */
    public static void exportVisibilityFromTo(long from,
            long to,
            String rootDirPath,
            String expFilePath){

            File rootDir = new File(rootDirPath);
            File expFile = new File(expFilePath);

            // Initial dates
            Calendar calFrom =  Calendar.getInstance();
            calFrom.setTimeZone(TimeZone.getTimeZone("UTC"));
            calFrom.setTimeInMillis(from);
            // Truncates to a ten-minute boundary, e.g. 14:37 becomes 14:30; the 30-minute steps
            // keep this alignment.
            calFrom.set(Calendar.MINUTE,calFrom.get(Calendar.MINUTE)/10*10);

            Calendar calTo = Calendar.getInstance();
            calTo.setTimeZone(TimeZone.getTimeZone("UTC"));
            calTo.setTimeInMillis(to);
            // The end is truncated the same way and excluded by the loop test.
            calTo.set(Calendar.MINUTE,calTo.get(Calendar.MINUTE)/10*10);

            String sep = ";";

            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmm");
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

            try (FileWriter fw = new FileWriter(expFile);
                            BufferedWriter bw = new BufferedWriter(fw);
                            PrintWriter out = new PrintWriter(bw))
            {
                    // Print header
                    out.print("Date");
                    out.print(sep);
                    out.print("isVisible");
                    out.print(sep);
                    out.print("floatingThr");
                    out.print(sep);
                    out.print("match");
                    out.print(sep);
                    out.print("distance");
                    out.print(sep);
                    out.print("xShift");
                    out.print(sep);
                    out.print("yShift");
                    out.print(sep);
                    out.print("azimuth");
                    out.print(sep);
                    out.print("x");
                    out.print(sep);
                    out.print("y");
                    out.print(sep);
                    out.print("height");
                    out.print(sep);
                    out.print("width");
                    out.print(sep);
                    out.print("id");
                    // Thirteen columns; each data row writes the same fields in this order.
                    out.println();

                    // Main loop
                    while (calFrom.compareTo(calTo) < 0) {

                            for (int pan = 0; pan < 360 ; pan+=45) {
                                    // Calendar months are zero-based, hence the +1; the pan is
                                    // padded to three digits, e.g. 45 becomes 045.
                                    String dir_PVR  = String.format("/%04d/%02d/%02d/IMSGEN_VISIBILITY_XML-090-%03d/"
                                                    , calFrom.get(Calendar.YEAR), calFrom.get(Calendar.MONTH)+1, calFrom.get(Calendar.DAY_OF_MONTH), pan );
                                    // The name carries the slot time to the minute with no
                                    // separators and already ends in .xml.
                                    String name_PVR = String.format("IMSGEN_VISIBILITY-090-%03d-%04d%02d%02d%02d%02d.xml"
                                                    , pan, calFrom.get(Calendar.YEAR), calFrom.get(Calendar.MONTH)+1, calFrom.get(Calendar.DAY_OF_MONTH), calFrom.get(Calendar.HOUR_OF_DAY), calFrom.get(Calendar.MINUTE) );
                                    String path = dir_PVR + name_PVR;
                                    File inFile = new File(rootDir, path);
                                    if (inFile.exists()) {
                                            PointVisibilityResultsCfg pvrCfg = new PointVisibilityResultsCfg() ;
                                            pvrCfg.getCfg(inFile);

                                            // Every point is written; no points are filtered out
                                            // here.
                                            for (int i=0; i< pvrCfg.pvrList.size(); i++) {
                                                    out.print(dateFormat.format(calFrom.getTime()));
                                                    out.print(sep);
                                                    out.print(pvrCfg.pvrList.get(i).isVisible);
                                                    out.print(sep);
                                                    out.print(pvrCfg.pvrList.get(i).floatingThr);
                                                    out.print(sep);
                                                    out.print(pvrCfg.pvrList.get(i).match);
                                                    out.print(sep);
                                                    out.print(pvrCfg.pvrList.get(i).distance);
                                                    out.print(sep);
                                                    out.print(pvrCfg.pvrList.get(i).xShift);
                                                    out.print(sep);
                                                    out.print(pvrCfg.pvrList.get(i).yShift);
                                                    out.print(sep);
                                                    out.print(pvrCfg.pvrList.get(i).azimuth);
                                                    out.print(sep);
                                                    out.print(pvrCfg.pvrList.get(i).x);
                                                    out.print(sep);
                                                    out.print(pvrCfg.pvrList.get(i).y);
                                                    out.print(sep);
                                                    out.print(pvrCfg.pvrList.get(i).height);
                                                    out.print(sep);
                                                    out.print(pvrCfg.pvrList.get(i).width);
                                                    out.print(sep);
                                                    // The id is x_y_azimuth_distance with azimuth and
                                                    // distance truncated, the same form VisibilityExport
                                                    // checks against its ignore list. For example, x
                                                    // 120, y 40, azimuth 90.7 and distance 1500.3 give
                                                    // 120_40_90_1500.
                                                    out.print(pvrCfg.pvrList.get(i).x+"_"+pvrCfg.pvrList.get(i).y+"_"+((int)pvrCfg.pvrList.get(i).azimuth)+"_"+pvrCfg.pvrList.get(i).distance.intValue());
                                                    out.println();

                                            }
                                            continue;
                                    }
                                    else System.out.println("Cant find "+inFile.getAbsolutePath());

                            }

                            // Advances after all eight pans have been checked, including when some
                            // were missing.
                            calFrom.add(Calendar.MINUTE, 30);
                    }// END MAIN LOOP

                    out.close();
                    bw.close();
                    fw.close();
                    System.out.println(expFile.toString() + " saved");

            } catch (IOException e) {
                    System.out.println("Can't save " + expFile.toString());
            }

    }

}
