/*
 * Points the loaded settings at the test database, drops that database on the first call of the
 * run, and then passes the settings to the server's database opener.
 */
package com.adventnet.servicedesk.server;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Properties;

/**
 * The tests' own database, made anew once per test run from the schema file.
 */
public class TestDatabase {

	/**
	 * Static, so it lasts for the whole JVM; the synchronized open keeps two callers from both
	 * dropping the database.
	 */
	private static boolean dropped;

	public static synchronized Properties open() throws Exception {
		Properties settings = ServiceDeskServer.loadSettings("conf/servicedesk.properties");
		settings.setProperty("db.url", "jdbc:postgresql://127.0.0.1:5432/servicedesk_test");
		if (!dropped) {
			try (Connection connection = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/postgres", "postgres", "");
					Statement statement = connection.createStatement()) {
				statement.execute("DROP DATABASE IF EXISTS servicedesk_test WITH (FORCE)");
			}
			dropped = true;
		}
		ServiceDeskServer.openDatabase(settings);
		return settings;
	}
}
