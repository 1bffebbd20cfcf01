/*
 * Turns point visibility results into flat PVRCfg entries, held with a direction value, and writes
 * or reads them as XML through X2O. The constructors build entries from result lists, and can pair
 * each result with its VisiblePoint to add geometry. getCfg loads a stored object and copies its
 * list and direction into the calling instance. The static helpers load a file, change fields,
 * then write it through makeCfg.
 */
package com.caltenia.remoteObserver.visibility.automated;

import com.caltenia.xplatform.X2O;
import com.caltenia.xplatform.XException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PointVisibilityResultsCfg {
	public static class PVRCfg {
		public boolean isVisible = false;
		public Double match = null;
		public Integer xShift = null;
		public Integer yShift = null;
		public Double floatingThr = null; 
		
		public Double distance = null;
		public String path= null;
		
		public double azimuth = 0.0;
		public int x = 0;
		public int y = 0;
		public int height = 0;
		public int width = 0;
		
		/**
		 * Copies only the estimation outcome; distance, path, azimuth and the box fields keep
		 * their defaults (null or 0).
		 */
		public PVRCfg(PointVisibilityResults pvr) {
			super();
			this.isVisible = pvr.isVisible;
			this.match = pvr.match;
			this.xShift = pvr.xShift;
			this.yShift = pvr.yShift;
			this.floatingThr = pvr.floatingThr;
		}
		public PVRCfg(PointVisibilityResults pvr, VisiblePoint vp) {
			super();
			this.isVisible = pvr.isVisible;
			this.match = pvr.match;
			this.xShift = pvr.xShift;
			this.yShift = pvr.yShift;
			this.floatingThr = pvr.floatingThr;
			this.path = vp.getPath();
			this.distance = vp.getDistance();
			this.azimuth = vp.getAzimuth();
			this.x = vp.getX();
			this.y = vp.getY();
			this.height = vp.getHeight();
			this.width = vp.getWidth();
		}
		public PVRCfg(){
		}
		@Override
		public String toString() {
			return "PVRCfg [isVisible=" + isVisible + ", match=" + match + ", xShift=" + xShift + ", yShift=" + yShift
					+ ", floatingThr=" + floatingThr + ", distance=" + distance + ", path=" + path + ", azimuth="
					+ azimuth + ", x=" + x + ", y=" + y + ", height=" + height + ", width=" + width + "]";
		}
		
		
		
	}
	public PointVisibilityResultsCfg() {
		super();
	}
	public List <PVRCfg> pvrList = new ArrayList<>();
	public int direction = 0;
	
	public PointVisibilityResultsCfg(List <PointVisibilityResults> pvr, int direction) {
		super();
		this.direction = direction;
		for (int i = 0; i < pvr.size(); i++){
			this.pvrList.add(new PVRCfg(pvr.get(i)));
		}
	}
	
	/**
	 * Entries are paired by index, so vp needs at least as many elements as pvr or get(i) throws
	 * IndexOutOfBoundsException.
	 */
	public PointVisibilityResultsCfg(List <PointVisibilityResults> pvr, List<VisiblePoint> vp, int direction) {
		super();
		this.direction = direction;
		for (int i = 0; i < pvr.size(); i++){
			this.pvrList.add(new PVRCfg(pvr.get(i), vp.get(i)));
		}
	}
	public void add(){
		this.pvrList.add(new PVRCfg());
	}
	public void makeCfg(File cfgFile){
		try {
			X2O.mapToXML(cfgFile, this);
		} catch (IOException | XException e) {
			// Checked mapping failures are rethrown unchecked, so a failed write stops the caller
			// instead of passing silently.
			throw new IllegalStateException("Error in map xml:" + cfgFile.getAbsolutePath(), e);
		}
	}
	
	/**
	 * Returns null when the file is absent, mapping fails (the stack trace is printed, not thrown)
	 * or the root object is another type. On success it also replaces this instance's list and
	 * direction.
	 */
	public PointVisibilityResultsCfg getCfg(File cfgFile){
		PointVisibilityResultsCfg pvrc = null;
		Object o = null;
		try {
			if (cfgFile.exists()){
				o = X2O.mapFromXML(cfgFile);
				if (o instanceof PointVisibilityResultsCfg) {
					pvrc = (PointVisibilityResultsCfg)o;
					pvrList = pvrc.pvrList;
					direction = pvrc.direction;
				}
			}
		} catch (IOException | XException e) {
			  e.printStackTrace();
		}
		return pvrc;
	}
	
	public PointVisibilityResultsCfg getCfg(ByteArrayInputStream in){
		PointVisibilityResultsCfg pvrc = null;
		Object o = null;
		try {
			o = X2O.mapFromXML(in);
			if (o instanceof PointVisibilityResultsCfg) {
				pvrc = (PointVisibilityResultsCfg)o;
				pvrList = pvrc.pvrList;
				direction = pvrc.direction;
			}
		} catch (IOException | XException e) {
			  e.printStackTrace();
		}
		return pvrc;
	}

	/**
	 * Fills each loaded entry's geometry from the VisiblePointsCfg entry at the same index, so
	 * fileVP must hold at least as many points. Nothing is written if filePVR cannot be loaded.
	 */
	public static void convertOldToNew(File filePVR, File fileVP, int direction, File fileDst){
		PointVisibilityResultsCfg pvrc = new PointVisibilityResultsCfg();
		if (pvrc.getCfg(filePVR) == null)
			return;
		VisiblePointsCfg vpc = new VisiblePointsCfg();
		vpc.getCfg(fileVP);
		
		for (int i = 0; i< pvrc.pvrList.size(); i++){
			VisiblePoint vp = new VisiblePoint(vpc.vpList.get(i));
			pvrc.pvrList.get(i).distance = vp.getDistance();
			
			pvrc.pvrList.get(i).azimuth = vp.getAzimuth();
			pvrc.pvrList.get(i).x = vp.getX();
			pvrc.pvrList.get(i).y = vp.getY();
			pvrc.pvrList.get(i).height = vp.getHeight();
			pvrc.pvrList.get(i).width = vp.getWidth();
		}
		pvrc.direction = direction;
		pvrc.makeCfg(fileDst);
	}
	
	public static void setCorrectDirection(File filePVR, int direction){
		PointVisibilityResultsCfg pvrc = new PointVisibilityResultsCfg();
		pvrc.getCfg(filePVR);
		if (pvrc.getCfg(filePVR) == null)
			return;
		// Only direction changes; all entries are written back unchanged to the same file.
		pvrc.direction = direction;
		pvrc.makeCfg(filePVR);
	}
	
	/**
	 * Same as the two-argument form, but writes to newFile and leaves filePVR as it was.
	 */
	public static void setCorrectDirection(File filePVR, int direction, File newFile){
		PointVisibilityResultsCfg pvrc = new PointVisibilityResultsCfg();
		if (pvrc.getCfg(filePVR) == null)
			return;
		pvrc.direction = direction;
		pvrc.makeCfg(newFile);
	}
	
	
	
	
}
