package com.caltenia.remoteObserver.visibility.automated;

import com.caltenia.ims.data.Length;
import com.caltenia.remoteObserver.Config;
import com.caltenia.remoteObserver.visibility.AbstractPoint;
import com.caltenia.remoteObserver.visibility.VisibilityDescriptionCfg;
import com.caltenia.xplatform.X2O;
import com.caltenia.xplatform.XException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.opencv.core.Mat;
import org.opencv.imgcodecs.Imgcodecs;

public class VisiblePointsCfg {

	/**
	 * Represents a list of visiblePoint objects used by the visibility scripts in
	 * the automated module.
	 *
	 * This class itself is just a container with methods for writing the points
	 * to a config file and reading them back from it.
	 */
	public List<VPCfg> vpList;

	/**
	 * Nested inner class representing a particular point. It stores coordinates of a
	 * point,
	 * azimuth angle to mask, and also the path to the background mask
	 */
	public static class VPCfg extends AbstractPoint {
		public double azimuth;
		
		public String path;

		// width/height of the template/mask image at path
		public int width;
		public int height;

		// path with the automated config directory removed, set by setTomcatPath()
		public String tomcatPath;

		public VPCfg() {
			super();
			this.x = 0.0;
			this.y = 0.0;
			this.dist = new Length();
			// A distance of -1.0 marks a point whose distance has not been set yet.
			this.dist.value = -1.0;
			this.azimuth = 0.0;
			this.path = "";
			
			// for initial creation, set as LABEL_TYPE_DAY
			this.types = new String[] { VisibilityDescriptionCfg.LABEL_TYPE_DAY };

			
			tomcatPath = "";
		}

		public VPCfg(int x, int y, double dist, double azim, String path) {
			super();
			
			
			this.x = (double) x;
			this.y = (double) y;
			// The dist field is only created here when the superclass constructor has left it
			// null, so a Length made by the superclass is reused and only its value is set.
			if (this.dist == null) this.dist = new Length();
			this.dist.value = dist;
			this.azimuth = azim;
			this.path = path;

			// for initial creation, set as LABEL_TYPE_DAY
			this.types = new String[] { VisibilityDescriptionCfg.LABEL_TYPE_DAY };

			// by default set as empty, to be set later by setTomcatPath()
			tomcatPath = "";

		}

		public String toString() {
			return String.format("  x: %s  y: %s  distance: %s  azimuth: %s  path: %s", this.x, this.y, this.dist,
					this.azimuth, this.path);
		}

		public String getId() {
			// create id from x/y coordinates, azimuth and distance
			String id = this.x.intValue() + "_" + this.y.intValue() + "_" + (int)this.azimuth + "_" + this.dist.value.intValue() ;

			return id;
		}

	}

	/**
	 * Default constructor of VisiblePointsCfg, which does not add anything to vpList
	 */
	public VisiblePointsCfg() {
		this.vpList = new ArrayList<VPCfg>();
	}

	/**
	 * Creates a default visiblePoint and stores it to the vpList
	 */
	public void add() {
		this.vpList.add(new VPCfg());
	}

	/**
	 * Creates a VisiblePoint at the specified
	 * coordinates and azimuth, then
	 * stores it to the list  
	 * 
	 * @param x - x coordinate
	 * @param y - y coordinate
	 * @param distance - distance to the point
	 * @param azimuth - azimuth to the point
	 * @param pathToBackroundMask - path to the background mask
	 */
	public void add(int x, int y, double distance, double azimuth, String pathToBackroundMask) {
		this.vpList.add(new VPCfg(x, y, distance, azimuth, pathToBackroundMask));
	}

	/**
	 * Sets the tomcatPath of each point to its path with the
	 * automated config directory prefix removed.
	 */
	public void setTomcatPath() {
		// A null or empty list is skipped, and points with a null path keep their old tomcatPath.
		if (this.vpList != null && !this.vpList.isEmpty()) {

			VPCfg tmpvp;
			for (Iterator<VPCfg> iter = this.vpList.iterator(); iter.hasNext();) {
				tmpvp = iter.next();
				if (tmpvp.path != null) {
					// Every occurrence of the directory string is removed, not just a leading
					// prefix, and a path outside that directory is copied unchanged.
					tmpvp.tomcatPath = tmpvp.path.replace("/opt/ims/cfg/station/remoteObserver/automated", "");
				}
			}
		}
	}

	/**
	 * Loop through object, and set the height,width of each spot (visiblePoints)
	 * object from the image at its path
	 */
	public void setHeightWidth() {
		if (this.vpList != null && !this.vpList.isEmpty()) {

			VPCfg tmpvp;
			for (Iterator<VPCfg> iter = this.vpList.iterator(); iter.hasNext();) {
				tmpvp = iter.next();
				if (tmpvp.path != null) {
					
					// read in the template to get height and width, store both in visiblePoints
					// object
					Mat edgeImg = Imgcodecs.imread(tmpvp.path, Imgcodecs.IMREAD_GRAYSCALE);
					tmpvp.height = edgeImg.rows();
					tmpvp.width = edgeImg.cols();

				}
			}

		}
	}

	/**
	 * Store visiblePoints object to a config file once all the points have been
	 * found
	 * and stored to the vpList
	 * 
	 * @param cfgFile - file to store config
	 */
	public void makeCfg(File cfgFile) {
		try {
			X2O.mapToXML(cfgFile, this);
		} catch (IOException | XException e) {
			throw new IllegalStateException("Error in map xml:" + cfgFile.getAbsolutePath(), e);
		}
	}

	/**
	 * Get a config object from the cfgFile and, if loaded, take over its vpList
	 * 
	 * @param cfgFile - VisiblePoints.xml
	 * @return the loaded config, or null if it could not be loaded
	 */
	public VisiblePointsCfg getCfg(File cfgFile) {

		VisiblePointsCfg vpc = null;
		// stays null if the config could not be loaded
		try {
			System.out.println("Loading VisiblePointsCfg ");
			vpc = Config.getConfig(cfgFile, VisiblePointsCfg.class);
		} catch (IOException | XException e) {
			e.printStackTrace();
			System.out.println("Error getCfg xml:" + cfgFile.getAbsolutePath() + " " + e.toString());
		}

		if (vpc != null) {
			// On success this object takes over the loaded list itself rather than a copy, so
			// later edits through either config object affect both; on failure the current list is
			// kept.
			this.vpList = vpc.vpList;
		}
		return vpc;
	}

	public String toString() {

		String s = "";
		// This expects vpList to be non-null, and an empty list gives an empty string.
		for (int i = 0; i < this.vpList.size(); i++) {
			s += "\nList element " + i + "\n" + this.vpList.get(i).toString() + "\n";
		}

		return s;
	}

}
