/*
 * Static helpers for the visibility code: cropping an OpenCV Mat with bounds checks, copying an
 * 8-bit Mat into a BufferedImage, and turning a semicolon-separated point list into an XML
 * VisiblePointsCfg file. The conversion builds a VisiblePoint per CSV row, which also loads that
 * row's image, before handing the values to VisiblePointsCfg.
 */
package com.caltenia.remoteObserver.visibility.automated;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Mat;
import org.opencv.core.Rect;

public class VisibilityUtils {

    /**
     * Throws if instantiated, for example through reflection; all members are static.
     */
    private VisibilityUtils() {
            throw new IllegalStateException("Utility class");
    }

    /**
     * Returns an empty Mat when the rectangle does not fit; a region may end exactly on the image edge.
     */
    public static Mat cutImage(Mat img , int ltx , int lty , int  width , int height){
            if(ltx < 0) { return  new Mat(); }
            if(lty < 0) { return  new Mat(); }
            // Example: for a 640-column image, ltx 600 with width 40 ends at 640 and is accepted,
            // while width 41 gives an empty Mat.
            if(ltx+width > img.cols()) { return  new Mat(); }
            if(lty+height > img.rows()) { return  new Mat(); }
            // The result is an OpenCV submatrix, so it shares pixel data with img rather than
            // copying it.
            return  new Mat(img , new Rect(ltx , lty , width , height ));
    }

    public static BufferedImage toBufferedImage(Mat image) {
            if(image==null) {return null;}
            if(image.empty()) {return null;}

            BufferedImage buffImage = null;
            int width   = image.width();
            int height  = image.height();
            int channels= image.channels();

            // Get pixels
            byte[] sourcePixels = new byte[width*height*channels];
            image.get(0,0,sourcePixels);


            // Any multi-channel Mat is treated as interleaved BGR; a single channel becomes
            // grayscale.
            if ( image.channels() > 1) {
                    buffImage = new BufferedImage(width,height,BufferedImage.TYPE_3BYTE_BGR);
            }
            else {
                    buffImage = new BufferedImage(width,height,BufferedImage.TYPE_BYTE_GRAY);
            }

            final byte[] targetPixels = ((DataBufferByte) buffImage.getRaster().getDataBuffer()).getData();
            // Raw row-major copy into the raster's backing array, so the Mat's byte order must
            // already match the image type.
            System.arraycopy(sourcePixels, 0, targetPixels, 0, sourcePixels.length);

            return buffImage;
    }	
    
    
    
    /**
     * Writes the CSV name with its last four characters replaced by .xml, next to the CSV, e.g.
     * points.csv becomes points.xml. Nothing is written if reading or parsing fails.
     */
    public static void convertCSVconfig2XMLconfig(File csvFile){
    	
    	List<VisiblePoint> vp = new ArrayList<>();
    	
    	String line = "";
    	String cvsSplitBy = ";";
    	
    	
    	try (BufferedReader br = new BufferedReader(new FileReader(csvFile.toString()))) {

			// skip header line
			line = br.readLine();
			
            while ((line = br.readLine()) != null) {
                    // Blank lines are skipped rather than reported.
                    if (line.isBlank()) continue;

                    // use semi comma as separator
                    String[] vpLine = line.split(cvsSplitBy);
                    
                    // line structure: path;x;y;distance;azimuth
                    
                    try {
                    	// Creating the VisiblePoint also reads the image at vpLine[0] through
                    	// create(). Its fields are passed to vpc.add later in the order x, y,
                    	// distance, azimuth, path.
                    	vp.add(new VisiblePoint(vpLine[0], Integer.parseInt(vpLine[1]), Integer.parseInt(vpLine[2]), Double.parseDouble(vpLine[3]), Double.parseDouble(vpLine[4])));
					} catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
						e.printStackTrace();
						// One bad number or short line stops the whole conversion and no XML is written.
						return;
					}                    
                    
                    
            }

		} catch (IOException e) {
			e.printStackTrace();
			// An unreadable CSV writes no XML either.
			return;
		}
    	
    	
    	//Get VP Cfg
    	VisiblePointsCfg vpc = new VisiblePointsCfg();
    	
    	vp.forEach(x-> vpc.add(x.getX(), x.getY(), x.getDistance(), x.getAzimuth(), x.getPath()));
    	
    	
    	String xmlName = csvFile.getName();
    	// Assumes a four-character extension such as .csv; a name shorter than four characters
    	// throws StringIndexOutOfBoundsException.
    	xmlName = xmlName.substring(0, xmlName.length()-4)+".xml";
    	File xmlFile = new File(csvFile.getParentFile(),xmlName);
    	vpc.makeCfg(xmlFile);
    	
    }
    


}
