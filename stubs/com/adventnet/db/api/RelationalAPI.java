/*
 * Stand-in for the persistence framework's relational access point: hands out JDBC connections
 * to the PostgreSQL database that the start configures from its settings.
 */
package com.adventnet.db.api;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

public class RelationalAPI {

	private static final RelationalAPI INSTANCE = new RelationalAPI();

	private String url;
	private final Properties credentials = new Properties();

	public static RelationalAPI getInstance() {
		return INSTANCE;
	}

	/**
	 * Points every later connection at the given JDBC URL.
	 */
	public synchronized void initialize(String url, String user, String password) {
		this.url = url;
		credentials.setProperty("user", user);
		credentials.setProperty("password", password == null ? "" : password);
	}

	public Connection getConnection() throws SQLException {
		if (url == null) {
			throw new SQLException("RelationalAPI is not initialized with a database URL");
		}
		return DriverManager.getConnection(url, credentials);
	}
}
