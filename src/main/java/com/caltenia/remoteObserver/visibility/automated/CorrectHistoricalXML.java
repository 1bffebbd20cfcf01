/*
 * Rewrites historical visibility result XML files from a source directory tree into a matching
 * tree under a destination directory. main reads the source, destination and correction mode, plus
 * an optional config directory. For each of eight direction codes it builds a file-name pattern
 * and calls processDirFiles. processDirFiles sorts the entries, recurses into subdirectories while
 * building up the relative path, and passes each matching file to loadFiles. loadFiles acts
 * according to the static correction field, which main overwrites before any file is processed.
 */
package com.caltenia.remoteObserver.visibility.automated;

import com.caltenia.xplatform.XException;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import org.opencv.core.Core;

public class CorrectHistoricalXML {

    private static String correction = "direction";// direction, format
    private static String dirofcfg = "/opt/ims/cfg/station/remoteObserver/automated";

    public static void main(String[] args) {
        System.loadLibrary(Core.NATIVE_LIBRARY_NAME);

        // At least three arguments are required: source directory, destination directory and
        // correction mode. A fourth argument, if present, replaces the directory holding the
        // VPConfig files.
        if (args.length < 3) {
            System.out.println("Error: args.length != 2");
            return;
        }

        String sourceDir = args[0];
        String destDir = args[1];
        correction = args[2];
        if (args.length >= 4) dirofcfg = args[3];

        File dir = new File(sourceDir);
        // A missing source directory ends the run without output.
        if (!dir.exists()) return;
        // The top-level listing is taken once and reused for all eight directions; processDirFiles
        // sorts this same array in place each time.
        File[] files = dir.listFiles();
            String[] directions = {"000", "045", "090", "135", "180", "225", "270", "315"};

            for (int i=0; i < directions.length; i++){
                // The mask is a regular expression matched against the whole name. For "045" it is
                // IMSGEN_VISIBILITY_090045_.*.xml, and the unescaped dot before xml matches any
                // character.
                String filemask = String.format("IMSGEN_VISIBILITY_090%s_.*.xml", directions[i]);
                try {
                    // Integer.valueOf turns "045" into 45. An exception while processing one
                    // direction is printed, and the loop continues with the next direction.
                    processDirFiles("", files, filemask, Integer.valueOf(directions[i]),destDir);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
    }

    private static void loadFiles(File file, File firOut, Integer direction){
        // Any mode other than "direction" or "format" matches neither branch, so the file is
        // skipped silently.
        if (correction.equals("direction")) {
            System.out.println("Correcting files  " + file.getName() + " " + direction);
            PointVisibilityResultsCfg.setCorrectDirection(file, direction, firOut);
        }
        if (correction.equals("format")) {
            // %03d pads the direction to three digits, so 45 selects VPConfig-045.xml in dirofcfg.
            String fileCfg = String.format("VPConfig-%03d.xml", direction);
            System.out.println("Correcting files  " + file.getAbsolutePath() + " " + direction + " "
            + (new File(dirofcfg+ "/" + fileCfg)).getAbsolutePath());
            PointVisibilityResultsCfg.convertOldToNew(file, new File(dirofcfg+ "/" + fileCfg), direction, firOut);
        }
    }

    private static void processDirFiles(String parentDir, File[] files, String fileMask,int direction, String outDir ) throws IOException, XException {
        Arrays.sort(files);
        System.out.println("files dir count parent dir" + files.length + " " + parentDir);
        for(File f : files) {
                // проверка директорий и вызов метода выявления файлов, попадающих под маску fileMask
            if (f != null && f.isDirectory()){
                System.out.println("Open dir " + f.getName());
                // parentDir starts empty and grows as "/a", then "/a/b", so the output keeps the
                // source layout below outDir.
                processDirFiles(parentDir.concat("/").concat(f.getName()), f.listFiles(), fileMask, direction, outDir);
            }
            else if(f !=null && checkFiles(f, fileMask)) {
                String diroutput = outDir + "/" + parentDir;
                File dirOutFile = new File(diroutput +  "/" + f.getName());
                // The output subdirectory is created before the correction writes into it.
                if (!new File(diroutput).exists()) new File(diroutput).mkdirs();
                loadFiles(f, dirOutFile, direction);
            }
        }
    }

    private static boolean checkFiles(File file, String fileMask){
        return file.getName().matches(fileMask);
    }
}
