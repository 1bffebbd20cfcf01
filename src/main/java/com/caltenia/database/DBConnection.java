package com.caltenia.database;

import java.sql.Connection;

/**
 * An open JDBC connection that a DBXMLConnection can take over.
 */
public class DBConnection {
	private final Connection connection;

	public DBConnection(Connection connection) {
		// Stored as given. DBDataProvider.setConnection hands it to DBXMLConnection.
		this.connection = connection;
	}

	public Connection getConnection() {
		return connection;
	}
}
