/*
 * Builds a semicolon-separated CSV comparing visibility results over a time range. Starting at the
 * from time, with minutes truncated to a multiple of ten, it steps in 30-minute slots and looks
 * for one XML result file per pan angle, 0 to 315 in 45-degree steps. When at least seven of the
 * eight files exist, it hands them to a Visibility instance. For each such slot it writes one row:
 * the old algorithm's min, direction, max and prevailing values, then the new distance-dependent
 * ones, then a backward-checked prevailing value. Ignore entries cause each input file to be
 * rewritten as a _filtered.xml copy without the listed points before processing, and one
 * Visibility object is reused for all slots.
 */
package com.caltenia.remoteObserver.visibility.automated;

import com.caltenia.log.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

public class VisibilityExport {

	public VisibilityExport() {
	}

	/**
	 * Arguments are from and to as epoch milliseconds, the root directory and the export file
	 * path. Optional ones follow: file mask, directory mask, a prevailing-visibility config
	 * string, and any number of point ids to ignore. A non-numeric from or to throws
	 * NumberFormatException before any file is opened.
	 */
	public static void main(String[] args) {

		// Input parameters
		if (args.length<4) {
			System.out.println("Error: args.length must be >= 4");
			return;
			}
		long from = Long.parseLong(args[0]);
		long to = Long.parseLong(args[1]);
		
		String fileMask = "IMSGEN_VISIBILITY_090-%03d_%04d%02d%02dT%02d%02d00,000Z";  // format = (pan,year,month,day,hour,min)
		String dirMask = "/%04d/%02d/%02d/IMSGEN_XML_VISIBILITY_090-%03d/";	  // format = (year,month,day,pan) 
		String imagePrevailingVisibilityCfg = "";

		// Stays null when no ids follow the config argument, which selects the unfiltered path for
		// every input file later on.
		Set<String> ignorList = null;
		if (args.length>=5) fileMask 	= args[4];
		if (args.length>=6) dirMask 	= args[5];
		if (args.length>=7) imagePrevailingVisibilityCfg = args[6];
		// Each id must match the x_y_azimuth_distance form built in exportVisibilityFromTo, for
		// example 120_40_90_1500.
		if (args.length>7){
				ignorList = new HashSet<String>();
				for (int i=7;i<args.length;i++) {
					System.out.println("This point will be ignored: " + args[i]);
					ignorList.add(args[i]);
				}
		}
		exportVisibilityFromTo(from,to,args[2],args[3],fileMask, dirMask, ignorList, imagePrevailingVisibilityCfg);
	}
	
	/**
	 * Overwrites the file at expFilePath. Input files are resolved under rootDirPath from dirMask
	 * and filemask, whose placeholders are filled in the fixed orders noted at their defaults in
	 * main.
	 */
	public static void exportVisibilityFromTo(long from,long to,String rootDirPath, 
											  String expFilePath, String filemask,
											  String dirMask, Set<String> ignorList, String imagePrevailingVisibilityCfg ){
		
		File rootDir = new File(rootDirPath);
		File expFile = new File(expFilePath);		
		
		// Initial dates
		Calendar calFrom =  Calendar.getInstance();
		calFrom.setTimeZone(TimeZone.getTimeZone("UTC"));
		calFrom.setTimeInMillis(from);
		// Truncates to a ten-minute boundary, e.g. 14:37 becomes 14:30; the later 30-minute steps
		// keep that alignment.
		calFrom.set(Calendar.MINUTE,calFrom.get(Calendar.MINUTE)/10*10);

		Calendar calTo = Calendar.getInstance();
		calTo.setTimeZone(TimeZone.getTimeZone("UTC"));
		calTo.setTimeInMillis(to);
		// The end is truncated the same way and is exclusive, so a slot equal to it is not
		// processed.
		calTo.set(Calendar.MINUTE,calTo.get(Calendar.MINUTE)/10*10);

		Log exportlog = new Log("exportVisibility");
		exportlog.setLogLevel(5);
		// A single instance serves every slot; initVisibility is called again for each slot before
		// any calculation.
		Visibility prevailingVis = new Visibility(exportlog);

		String sep = ";";
		
		// Produces the Date column as twelve digits, year through minute, in UTC like the calendar
		// used for the file names.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmm");
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

		try (FileWriter fw = new FileWriter(expFile);
				BufferedWriter bw = new BufferedWriter(fw);
				PrintWriter out = new PrintWriter(bw))
		{
			// Print header
			out.print("Date");
			out.print(sep);
			out.print("Min");
			out.print(sep);
			out.print("MinDir");
			out.print(sep);
			out.print("Max");
			out.print(sep);
			out.print("Prev");
			out.print(sep);
			
			out.print("Min new");
			out.print(sep);
			out.print("MinDir new");
			out.print(sep);
			out.print("Max new");
			out.print(sep);
			out.print("Prev new");
			out.print(sep);
			out.print("Prev with backcheck");
			out.println();
			
			// Main loop
			while (calFrom.compareTo(calTo) < 0) {

				List<File> inList = new ArrayList<File>();
				// Eight pan angles, 0, 45, ..., 315; each is formatted with three digits, so 45
				// becomes 045 in both masks.
				for (int pan = 0; pan < 360 ; pan+=45) {
					// Calendar months are zero-based, hence the +1.
					String dir_PVR  = String.format(dirMask		, calFrom.get(Calendar.YEAR), calFrom.get(Calendar.MONTH)+1, calFrom.get(Calendar.DAY_OF_MONTH), pan );
					String name_PVR = String.format(filemask, pan, calFrom.get(Calendar.YEAR), calFrom.get(Calendar.MONTH)+1, calFrom.get(Calendar.DAY_OF_MONTH), calFrom.get(Calendar.HOUR_OF_DAY), calFrom.get(Calendar.MINUTE) );
					// The .xml extension is appended here, so a custom file mask must not include
					// it.
					String path = dir_PVR + name_PVR + ".xml";
					File inFile = new File(rootDir, path);
					if (inFile.exists()) {
						// With an ignore list, every found file is rewritten, even when none of
						// its points match.
						if (ignorList != null) {
							PointVisibilityResultsCfg pvrCfg = new PointVisibilityResultsCfg();
							pvrCfg.getCfg(inFile);
							PointVisibilityResultsCfg pvrCfgReduce = new PointVisibilityResultsCfg();
							pvrCfgReduce.direction = pvrCfg.direction;
							for (PointVisibilityResultsCfg.PVRCfg point : pvrCfg.pvrList) {
								// Azimuth and distance are truncated to ints, so x 120, y 40,
								// azimuth 90.7 and distance 1500.3 give 120_40_90_1500.
								String id = point.x + "_" + point.y + "_" + ((int) point.azimuth) + "_" + point.distance.intValue();
								if (!ignorList.contains(id)) pvrCfgReduce.pvrList.add(point);
							}
							// The filtered copy sits next to the source and replaces any earlier
							// copy; only this copy is passed on.
							path = dir_PVR + name_PVR + "_filtered.xml";
							File newFile = new File(rootDir, path);
							pvrCfgReduce.makeCfg(newFile);
							inList.add(newFile);
							System.out.println("filtered File to process " + newFile.toString());
						}
						else {
							inList.add(inFile);
					   		System.out.println("File to process " + inFile.toString());
						}
				   	}
				}
		
				// If fewer than seven of the eight pans are found, no row is written for this
				// slot, but the time still advances so the loop ends.
				if (inList.size()<7){
					System.out.println("Not enought files skipping time "+dateFormat.format(calFrom.getTime()));
					calFrom.add(Calendar.MINUTE, 30);
					continue;
				}
				File[] inListAr = new File[inList.size()];
				inList.toArray(inListAr);
				prevailingVis.initVisibility(inListAr,8,7,imagePrevailingVisibilityCfg);
				// Start show calculation
				Double prevailingVisibilityNew = prevailingVis.calcVisibilityForAllDirectionsDependDist();
				Double maxVisibilityNew = prevailingVis.getMaxVisibility();				// MaxVisibility (maximum)
				Double minVisibilityNew = prevailingVis.getMinVisibility();				// MinVisibility   (minimum)
				Integer minVisibilityDirectionNew = prevailingVis.getMinVisibilityDirection();	// MinVisibilityDirection
				Double prevailingVisibilityNewBackwardCheck = prevailingVis.calcVisibilityForAllDirectionsDependDistBackwardCheck();
				
				prevailingVis.calcVisibility();	// old algorithm

				System.out.println("Processed ");

				out.print(dateFormat.format(calFrom.getTime()));
				out.print(sep);
				// Visibility is null
				if(prevailingVis.getPrevailingVisibility()==null){
					out.print("na");
					out.print(sep);
					out.print("na");
					out.print(sep);
					out.print("na");
					out.print(sep);
					out.print("na");
					out.print(sep);
					out.print("na");
					out.print(sep);
					out.print("na");
					out.print(sep);
					out.print("na");
					out.print(sep);
					out.print("na");
					out.print(sep);
					out.print("na");

					out.println();
				// Visibility isn't null
				}else{
					// Old algorithm
					if(prevailingVis.getMinVisibility()==null){
						out.print("NR");
						out.print(sep);
						out.print("NR");
						out.print(sep);
					}else{
						out.print(String.format("%.2f", prevailingVis.getMinVisibility()));
						out.print(sep);
						out.print(String.format("%d", prevailingVis.getMinVisibilityDirection()));
						out.print(sep);
					}
					// Double.MAX_VALUE marks an unbounded value and is written as INF.
					if(prevailingVis.getMaxVisibility() == Double.MAX_VALUE){
						out.print("INF");
						out.print(sep);
					}
					else
					{
						out.print(String.format("%.2f", prevailingVis.getMaxVisibility()));
						out.print(sep);
					}
					if(prevailingVis.getPrevailingVisibility() == Double.MAX_VALUE){
						out.print("INF");
						out.print(sep);
					}
					else
					{
						out.print(String.format("%.2f", prevailingVis.getPrevailingVisibility()));
						out.print(sep);
					}
					if (minVisibilityNew == null) {
							out.print("NR");
							out.print(sep);
							out.print("NR");
							out.print(sep);
					}
					else {
							out.print(String.format("%.2f", minVisibilityNew));
							out.print(sep);
							// %2d pads a single digit with a space, unlike the %d used for the old
							// direction.
							out.print(String.format("%2d", minVisibilityDirectionNew));
							out.print(sep);
					}
					if (maxVisibilityNew == null) {
							out.print("NULL");
							out.print(sep);
					} else if (maxVisibilityNew == Double.MAX_VALUE) {
							out.print("INF");
							out.print(sep);
					} else {
							out.print(String.format("%.2f", maxVisibilityNew));
							out.print(sep);
					}					
					if(prevailingVisibilityNew == null){
							out.print("NULL");
							out.print(sep);
					}else if (prevailingVisibilityNew == Double.MAX_VALUE){
							out.print("INF");
							out.print(sep);
					}
					else {
							out.print(String.format("%.2f", prevailingVisibilityNew));
							out.print(sep);
					}
					
					
					// This is the last column, so no separator follows.
					if(prevailingVisibilityNewBackwardCheck == Double.MAX_VALUE){
							out.print("INF");
					}else{
							out.print(String.format("%.2f", prevailingVisibilityNewBackwardCheck));
					}
					
					out.println();
				}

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
