package com.caltenia.agentspace.agents;

import java.io.File;

import org.jdom.Document;

import com.caltenia.agentspace.LocalSpace;
import com.caltenia.log.Log;
import com.caltenia.xplatform.X2O;
import com.caltenia.xplatform.XAccess;

/**
 * Loads the configuration blocks into LocalSpace and saves edited blocks back: block c/&lt;name&gt; is the file
 * ../cfg/station/&lt;name&gt;.xml.
 */
public class LoaderAgent {
	public static final String CONFIG_DIRECTORY = "../cfg/station";

	static final Log log = new Log("loader");

	public static class Xml {
		public final Document document;

		public Xml(Document document) {
			this.document = document;
		}
	}

	/**
	 * Loads every configuration file into its block.
	 */
	public static void loadAll() {
		// listFiles gives null when the directory is missing or cannot be read, hence the check
		// below.
		File[] files = new File(CONFIG_DIRECTORY).listFiles((dir, name) -> name.endsWith(".xml"));
		if (files == null) {
			log.error(null, "No configuration directory %s", CONFIG_DIRECTORY);
			return;
		}
		for (File file : files) {
			// Drops the four characters of ".xml", so "database.xml" becomes block "c/database".
			String block = "c/" + file.getName().substring(0, file.getName().length() - 4);
			try {
				load(block);
			} catch (Exception e) {
				log.error(null, "Cannot load block %s from %s: %s", block, file, e);
			}
		}
	}

	public static void load(String block) throws Exception {
		// The block goes into the default space DATA, replacing any earlier value of that name.
		LocalSpace.getInstance().write(block, X2O.mapFromXML(getFile(block)));
		log.note(null, "Block %s loaded from %s", block, getFile(block));
	}

	/**
	 * Puts the XML at the path of the block ("" or "/" for the whole block), saves the block's file and loads it
	 * again. The flag has no meaning here.
	 */
	public static void setXml(String block, Xml xml, String path, boolean flag) throws Exception {
		File file = getFile(block);
		Document document = xml.document;
		// A real sub-path merges the fragment into the file as it is on disk. "" or "/" replaces
		// the whole file with the given document.
		if (!"".equals(path) && !"/".equals(path)) {
			document = X2O.loadXML(file);
			XAccess.setFragment(document, xml.document.getRootElement(), path);
		}
		X2O.saveXML(file, document);
		// Loading again keeps the block in LocalSpace the same as the file just saved.
		load(block);
	}

	public static void updateConfig(String block, Object cfg, String path) throws Exception {
		setXml(block, new Xml(X2O.mapToDocument(cfg)), path, false);
	}

	static File getFile(String block) {
		// Keeps what follows the first '/': "c/database" gives ../cfg/station/database.xml. A name
		// without '/' is used whole, because indexOf gives -1 and -1 + 1 is 0.
		return new File(CONFIG_DIRECTORY, block.substring(block.indexOf('/') + 1) + ".xml");
	}
}
