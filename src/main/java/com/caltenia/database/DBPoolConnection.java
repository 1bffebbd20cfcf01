package com.caltenia.database;

import com.caltenia.database.util.DBConfigUtils;

/**
 * The named connections of the database configuration.
 */
public class DBPoolConnection {
	/**
	 * @return the named connection, or null when the configuration has none of that name
	 */
	public static DBConnectionConfig getDBCfg(String name) throws DBException {
		DBConfig cfg = DBConfigUtils.readDBConfig();
		if (cfg.connections != null) {
			for (DBConnectionConfig c : cfg.connections) {
				// The configuration is read anew on every call. The first connection of that name
				// wins, and a connection without a name never matches.
				if (name.equals(c.name)) {
					return c;
				}
			}
		}
		return null;
	}
}
