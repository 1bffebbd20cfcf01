package com.caltenia.database;

/**
 * The database configuration (../cfg/station/database.xml) with its named connections.
 */
public class DBConfig extends DBConnectionConfig {
	public DBConnectionConfig[] connections;

	/**
	 * Takes the values the connection sets.
	 */
	public void updateCfg(DBConnectionConfig c) {
		if (c == null) {
			return;
		}
		// A null field keeps the current value. name is never copied.
		type = c.type != null ? c.type : type;
		host = c.host != null ? c.host : host;
		port = c.port != null ? c.port : port;
		dbid = c.dbid != null ? c.dbid : dbid;
		user = c.user != null ? c.user : user;
		password = c.password != null ? c.password : password;
	}

	public String getURL() {
		return "jdbc:" + type + "://" + host + (port == null ? "" : ":" + port) + "/" + dbid;
	}
}
