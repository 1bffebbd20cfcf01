/*
 * Reads the database configuration by mapping an XML file into a DBConfig. Any failure is rethrown
 * as a DBException that names the file.
 */
package com.caltenia.database.util;

import java.io.File;

import com.caltenia.database.DBConfig;
import com.caltenia.database.DBException;
import com.caltenia.xplatform.X2O;

public class DBConfigUtils {
	/**
	 * The path is relative, so it resolves against the process's working directory.
	 */
	public static final String DB_CONFIG_FILE = "../cfg/station/database.xml";

	public static DBConfig readDBConfig() throws DBException {
		try {
			return (DBConfig) X2O.mapFromXML(new File(DB_CONFIG_FILE));
		} catch (Exception e) {
			throw new DBException("Cannot read the database configuration " + DB_CONFIG_FILE, e);
		}
	}
}
