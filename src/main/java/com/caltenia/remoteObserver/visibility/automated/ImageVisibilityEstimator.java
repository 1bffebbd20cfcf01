/*
 * Runs per-point visibility estimation over one camera image and can draw the results onto it. The
 * constructor reads the image and the settings. getVisibility runs one PointVisibilityEstimator
 * per visible point in turn, while getVisibilityMultiThread runs them on a fixed thread pool; both
 * return results in visiblePoints order. getResultImage depends on that order, using index i of
 * the results to find the rectangle of visiblePoints.get(i). Only getVisibility stores its list
 * for getPvrList, which otherwise returns null.
 */
package com.caltenia.remoteObserver.visibility.automated;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.opencv.core.Mat;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

public class ImageVisibilityEstimator {

    Mat image;
    List<VisiblePoint> visiblePoints = new ArrayList<>();
    private List<PointVisibilityResults> pvrList = null;
    private VisibilitySettings visSettings;

    public ImageVisibilityEstimator(String path, List<VisiblePoint> visiblePoints, String imagePrevailingVisibilityCfgPath) {
        visSettings = new VisibilitySettings(imagePrevailingVisibilityCfgPath);
        this.visiblePoints = visiblePoints;
        try {
            // The catch covers only exceptions; OpenCV's imread returns an empty Mat for a file it
            // cannot read.
            image = Imgcodecs.imread(path);
        }catch (Exception e){
            System.out.println("Can't read image: " + path );
            image = new Mat();
        }
    }

    public List<PointVisibilityResults> getVisibility() {
        List<PointVisibilityResults> allPVR = new ArrayList<PointVisibilityResults>();
        for (int i = 0; i < visiblePoints.size(); i++) {
            System.out.print(i + "s: " + visiblePoints.get(i).getPath());
            // Every estimator receives the same image Mat and settings object.
            PointVisibilityEstimator pve = new PointVisibilityEstimator(visiblePoints.get(i), image, visSettings);
            pve.getVisibility();
            allPVR.add(pve.pvr);
            System.out.println("e");
        }
        System.out.println();

        System.out.println("Visivility estimation finish");

        pvrList = allPVR;
        return allPVR;
    }


    public List<PointVisibilityResults> getVisibilityMultiThread() {
        List<PointVisibilityResults> allPVR = new ArrayList<PointVisibilityResults>();
        List<PointVisibilityEstimator> pves = new ArrayList<PointVisibilityEstimator>();
        // Pool size comes from the settings.
        ExecutorService executor = Executors.newFixedThreadPool(visSettings.getNumThreads());

        for (int k = 0; k < visiblePoints.size(); k++) {
            PointVisibilityEstimator pve = new PointVisibilityEstimator(visiblePoints.get(k), image, visSettings);
            pves.add(pve);
            executor.execute(pve);
        }
        // shutdown accepts no new tasks, and the loop then polls every 100 ms until all submitted
        // estimators have finished.
        executor.shutdown();
        try {
            while (!executor.isTerminated()) {
                Thread.sleep(100);
            }
        } catch (final InterruptedException e) {
            System.out.println("Error in waiting for finich executor " + e.toString());
            e.printStackTrace();
            // After an interrupt, the interrupt flag is restored and results are collected from
            // whatever each estimator holds at that point.
            Thread.currentThread().interrupt();
        }

        // Results are collected in submission order, so index i still matches
        // visiblePoints.get(i).
        for (int i = 0; i < pves.size(); i++) {
            allPVR.add(pves.get(i).pvr);
        }

        return allPVR;
    }

    public Mat getResultImage(List<PointVisibilityResults> allPVR) {
        Mat resImg = new Mat();
        image.copyTo(resImg);

        for (int i = 0; i < allPVR.size(); i++) {
            // Colours are in OpenCV's BGR order; invisible points stay orange. For visible points
            // the colour follows floatingThr: 180 gives (63.75, 127.5, 0).
            Scalar col = new Scalar(0, 100, 255);
            if (allPVR.get(i).isVisible) {
                col = new Scalar((255 - 255 * allPVR.get(i).floatingThr / 360)/2, 255 * allPVR.get(i).floatingThr / 360, 0);
            }
            if (allPVR.get(i).cut.empty()) {
                System.out.println("Cut is empty result:" + allPVR.get(i).distance);
                continue;
            }
            if (allPVR.get(i).xShift != null && allPVR.get(i).yShift != null ) {
                // The rectangle is the configured point box moved by the shift stored in the
                // result.
                Rect roi = new Rect(visiblePoints.get(i).getX() + allPVR.get(i).xShift,
                        visiblePoints.get(i).getY() + allPVR.get(i).yShift,
                        visiblePoints.get(i).getWidth(),
                        visiblePoints.get(i).getHeight());
                Imgproc.rectangle(resImg, roi.tl(), roi.br(), col, 1);


                if (allPVR.get(i).isVisible) {
                    // A solid green patch is copied through the edges mask into a view of resImg,
                    // so only edge pixels inside the box turn green.
                    Mat mono = new Mat(roi.height, roi.width, resImg.type(), new Scalar(0, 255, 0));
                    mono.copyTo(new Mat(resImg, roi), allPVR.get(i).edges);
                }

            }
            else {
                System.out.println("Null result:" + allPVR.get(i).distance);
            }
        }
        return resImg;
    }

    public BufferedImage getResultBufferedImage(List<PointVisibilityResults> allPVR) {
        Mat resultImage = getResultImage(allPVR);
        return VisibilityUtils.toBufferedImage(resultImage);
    }

    public void saveResultImage(List<PointVisibilityResults> allPVR, String path) {
        // imwrite picks the encoding from the file extension in path.
        Imgcodecs.imwrite(path, getResultImage(allPVR));
    }

    public List<PointVisibilityResults> getPvrList(){
        return pvrList;
    }
}
