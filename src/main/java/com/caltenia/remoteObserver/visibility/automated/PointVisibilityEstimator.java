package com.caltenia.remoteObserver.visibility.automated;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

/**
 * Estimates whether one reference point is visible by matching Canny edges of a cut from the
 * tested image against the point's stored edge image.
 */
public class PointVisibilityEstimator implements Runnable{


	public VisiblePoint vp;
	public Mat testedImg; // full size
	public PointVisibilityResults pvr = new PointVisibilityResults();
	private VisibilitySettings visibSettings;
	
	
	public PointVisibilityEstimator(VisiblePoint vp, Mat testedImg, VisibilitySettings visibilitySettings){
		
		this.vp = vp;
		this.testedImg = testedImg;
		this.visibSettings = visibilitySettings;
	}
	
	public void run (){
		
		getVisibility();
		
	}
	
	public boolean getVisibility(){
		pvr = new PointVisibilityResults();
		
		pvr.cut = VisibilityUtils.cutImage(testedImg, vp.getX(), vp.getY(), vp.getWidth(), vp.getHeight());
		pvr.edges = Mat.zeros(pvr.cut.size(), CvType.CV_8UC1);
		pvr.match =0.0;
		pvr.distance = vp.getDistance();
		boolean isVis = false;
		
		double step = visibSettings.getCannyThresholdStep();
		// Canny threshold is lowered by step until the match passes; a step of zero or less never
		// ends the loop.
		for (double thr = visibSettings.getCannyThreshold(); thr > 0; thr -= step){
		
			PointVisibilityResults pvrTemp = null;
			int radius = visibSettings.getCutRadius();
			
			// Tries every offset within radius in both axes, e.g. radius 2 gives 25 candidate cuts
			// per threshold.
			for (int i = -radius; i <= radius; i++){
				for (int j = -radius; j <= radius; j++){
					pvrTemp = new PointVisibilityResults();
					pvrTemp.cut = VisibilityUtils.cutImage(testedImg, vp.getX() + i, vp.getY() + j, vp.getWidth(), vp.getHeight());
					
					// Offsets that push the cut outside the image give an empty cut and are
					// skipped.
					if (pvrTemp.cut.empty()){
						continue;
					}
					
					pvrTemp.edges = getEdges(pvrTemp.cut, thr);
					pvrTemp.match = compareEdges(pvrTemp.edges);
					
					pvrTemp.xShift = i;
					pvrTemp.yShift = j;
					if (isBetterResult(pvrTemp)) {
						pvr = pvrTemp;
					}
				}
			} // for corrections in position
			// Records the threshold on the best result so far, which may come from an earlier
			// threshold if no later shift beat it.
			pvr.floatingThr = thr;
			isVis = isVisible();
			if (isVis) {
				break;
			}
		}//for canny thr
		// Passing at a high enough threshold counts as visible; if the loop ran out, floatingThr
		// is the last threshold tried.
		if (pvr.floatingThr >= visibSettings.getMinCannyThreshold()){
			pvr.isVisible = true;
			return true;
		}
		/**
		 * Если наш объект не прошел по чистому совпадению краев
		 * но искомые края таки есть
		 * а еще мы собираемся сравнивать их по количеству
		 * то возможно объект таки видно хорошо и его нужно считать видным. 
		 * нужно проверить процент совпадения искомых пикселей границ
		 * с найденными
		 */
		int nEdges = Core.countNonZero(pvr.edges);
		int nVisEdges = Core.countNonZero(vp.edgeImg);
		// Fallback: full coverage of reference edges plus an edge count within 20% of the
		// reference, e.g. 100 reference pixels allows 80..120.
		if (pvr.match == 1.0){
			if ((nEdges <= nVisEdges * 1.2) && (nEdges >= nVisEdges * 0.8)){
				pvr.isVisible = true;
				return true;
			}
		}
		pvr.isVisible = false;
		return false;
	} // getVisibility
	
	private Mat getEdges(Mat img, double thr){
		Mat imgGr = new Mat();
		// get edges of grayscale image
		Imgproc.cvtColor(img, imgGr, Imgproc.COLOR_BGR2GRAY);
		Mat edges = new Mat();
		Imgproc.GaussianBlur(imgGr, edges, new Size(3 ,3), -1);
				
		double upperthr = thr;
		// Lower hysteresis threshold is half the upper, e.g. 80 gives 40..80.
		Imgproc.Canny(edges,edges, upperthr*0.5, upperthr);
		return edges;
	}
	
	// returns fraction (0..1) of reference edges matched
	private double compareEdges(Mat edges){
		// dilate visual pre-extracted edges 
		Mat visEdgesDilation = new Mat();
		// Works on a copy so the stored reference edges stay undilated for pixel counting.
		vp.edgeImg.copyTo(visEdgesDilation);
		
		Mat element = Imgproc.getStructuringElement(Imgproc.MORPH_CROSS, new Size(3 ,3));
		for (int i = 0; i < visibSettings.getEdgeDilationIterations(); i++){
			Imgproc.dilate(visEdgesDilation, visEdgesDilation, element);
		}
		
		Mat intersect = new Mat();
		Core.bitwise_and(edges, visEdgesDilation, intersect);
		
		int intersectPixels = Core.countNonZero(intersect);
		int visPixels = Core.countNonZero(vp.edgeImg);
		
		// Dilation lets found edges fall inside the widened reference, so the ratio is capped at
		// 1.0; an empty reference gives NaN or Infinity before the cap.
		return Math.min((double)intersectPixels / (double)visPixels, 1.0);
	}
	
	private boolean isBetterResult(PointVisibilityResults pvrTemp){
		// it is true because there is no recorded result yet
		if (pvr.xShift == null && pvr.yShift == null) {
			return true;
		}
		
		// case of equal estimation of edge matching 
		if (Math.abs(pvrTemp.match - pvr.match) < 1e-5){
			// return true only when new point is closer to 0 than recorded one
			return (pvrTemp.xShift * pvrTemp.xShift
					+ pvrTemp.yShift * pvrTemp.yShift)
					< (pvr.xShift * pvr.xShift
							+ pvr.yShift * pvr.yShift);
		} else {
			// return false when new match is less than recorded one
			return (!(pvrTemp.match < pvr.match));
		}		
	}
	
	private boolean isVisible(){
		return (pvr.match > visibSettings.getMinEdgeIntersection());
	}
	
} //PointVisibilityEstimator
