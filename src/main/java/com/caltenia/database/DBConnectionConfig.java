package com.caltenia.database;

/**
 * A named database connection: type, host, port, database id, user name and password; unset values are taken
 * from the database configuration.
 */
public class DBConnectionConfig {
	public String name;
	public String type;
	public String host;
	/**
	 * A null port is left out of the URL by DBConfig.getURL.
	 */
	public Integer port;
	public String dbid;
	public String user;
	public String password;
}
