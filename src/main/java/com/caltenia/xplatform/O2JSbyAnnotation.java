package com.caltenia.xplatform;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

/**
 * Finds classes carrying the JS annotation, converts each through O2JS.main, and copies the
 * generated .js file to every path listed in the annotation's files.
 */
public class O2JSbyAnnotation extends O2JS {
	
	// Processes a single class
	public static void process(String cName) throws Exception {
		// Convert file name to a class name
		String className = cName;
		if(className.endsWith(".class"))
			className = className.substring(0, className.length()-6);
		className = className.replace(File.separator, ".");
		className = className.replace("/", ".");
		
		// Get class definition
		Class c;
		try {
			// Classes that fail to load are skipped without error, so a bad path produces no
			// output.
			c = Class.forName(className);
		} catch(Exception e) {
			return;
		}
		
		// Get annotation
		JS annotation = (JS)c.getAnnotation(JS.class);
		if(annotation == null) {
			return;
		}
		JS.File[] destLocations = annotation.files();
		
		// Convert Java to JavaScript
		String[] newArgs = new String[1];
    	newArgs[0] = className;

    	
    	O2JS.main(newArgs);

    	// Resulting JavaScript file name
		String jsFileName = className.replace(".", "/");
		// The generated file is read relative to the working directory, using the package path,
		// for example a.b.C becomes a/b/C.js.
		jsFileName += ".js";
		
		// Copy result to destinations
		for(JS.File dest : destLocations) {
			BufferedReader input = null;
			BufferedWriter output = null;
			try {
				// Open files
				input = new BufferedReader(new InputStreamReader(new FileInputStream(new File(jsFileName)), "UTF-8"));
				File destFile = new File(dest.name());
				// Parent directories are created first; a destination name without a directory is
				// written to the working directory.
				destFile.getAbsoluteFile().getParentFile().mkdirs();
				output = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(destFile), "UTF-8"));
				
				// Copy contents
				int ch;
				while((ch = input.read()) != -1) {
					output.write(ch);
				}
			} finally {
				// Close files
				if(input != null)
					try {input.close();} catch(Exception ex) {}
				if(output != null)
					try {output.close();} catch(Exception ex) {}
			}
		}
	}
	
	// Processes a subtree of compiled class files
	public static void checkSubtree(File f) throws Exception {
		if(f.isDirectory()) {
			File[] subFiles = f.listFiles();
			if(subFiles != null) for(int i=0;i<subFiles.length;i++) {
				checkSubtree(subFiles[i]);
			}
		} else {
			String nazov = f.getName();
			if(nazov.length() >= 6 && nazov.substring(nazov.length()-6).equals(".class")) {
				String cesta = f.getAbsolutePath();
				// Strip the working directory, which holds the scanned package directories
				cesta = cesta.substring(new File("").getAbsolutePath().length() + 1);
				process(cesta);
			}
		}
	}
	
	public static void start(String nameOfDirectory) throws Exception {
		File f = new File(nameOfDirectory);
		checkSubtree(f);
	}
	
	public static void main(String[] args) throws Exception {
		if(args.length == 0) {
			start("com");
		} else {
			process(args[0]);
		}
		// Exits explicitly even after success.
		System.exit(0);
	}
}
