/*
 * Holds one reference point for visibility checks: its image position, distance, azimuth, and a
 * grayscale edge image loaded from a file path. Both constructors fill the fields and then call
 * create(), which reads the image and replaces the default 100 by 100 size with the image's own
 * rows and columns.
 */
package com.caltenia.remoteObserver.visibility.automated;

import org.opencv.core.Mat;
import org.opencv.imgcodecs.Imgcodecs;

public class VisiblePoint {	
	
	private int x;							// point position on the x axis
	private int y;							// point position on the y axis
	private int height;						// hieght of tested area	
	private int width;						// width of  tested area	
	private double distance;					// distance from horizon to point
	private double azimuth;						// azimuth of the point
	private String path;					// path to cuted area
	/**
	 * Package-private, so other classes in this package can use the loaded image directly; it is
	 * an empty Mat after the catch branch in create().
	 */
	Mat edgeImg;							// edge image to be chacked
	
		
	public VisiblePoint(String path,int x , int y ,double distance, double azimuth){
		this.path = path;
		this.x = x;
		this.y = y;
		this.azimuth=azimuth;
		this.distance=distance;
		// Default size, kept only if create() throws before the image dimensions are read.
		this.height =100;
		this.width=100;
		
		create();
	}
	
	/**
	 * Built from a config entry: x and y are truncated to int, and the distance comes from
	 * dist.value.
	 */
	public VisiblePoint(VisiblePointsCfg.VPCfg vpConfig){
		this.path = vpConfig.path;
		this.x = vpConfig.x.intValue();
		this.y = vpConfig.y.intValue();
		this.azimuth=vpConfig.azimuth;
		this.distance=vpConfig.dist.value;
		this.height =100;
		this.width=100;
		
		create();
	}
	
	/**
	 * Final because both constructors call it, so a subclass cannot override it during
	 * construction. OpenCV's imread returns an empty Mat for an unreadable file instead of
	 * throwing, which sets height and width to 0. Only the catch branch keeps the earlier size
	 * with an empty Mat.
	 */
	public final void create(){
		try{
			edgeImg = Imgcodecs.imread( path , Imgcodecs.IMREAD_GRAYSCALE);
			this.height = edgeImg.rows();
			this.width = edgeImg.cols();
		}catch (Exception e) {
			edgeImg = new Mat();
			System.out.println("Can't read image: "+this.path);
		}
		
	}

	@Override
	public String toString() {
		// Multi-line text showing path, position and size; distance and azimuth are left out.
		return String.format("VisiblePoint:\n   %s\n   x: %d,   y: %d,  height: %d,   width: %d",this.path,this.x,this.y,this.height,this.width);		
	}

	
	
	// Getters
	public int getX() {
		return x;
	}
	
	// Setters
	public void setX(int x) {
		this.x = x;
	}

	public int getY() {
		return y;
	}

	public void setY(int y) {
		this.y = y;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public double getDistance() {
		return distance;
	}

	public void setDistance(double distance) {
		this.distance = distance;
	}

	public double getAzimuth() {
		return azimuth;
	}

	public void setAzimuth(double azimuth) {
		this.azimuth = azimuth;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}	
	
	
}
