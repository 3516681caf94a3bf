/*
 * Database helpers of the report runs: connections of RelationalAPI handed out for a named
 * purpose, quiet closing of JDBC resources, the database version and single values read by a
 * criteria.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DBUtilities {

	private static final Logger LOGGER = Logger.getLogger(DBUtilities.class.getName());

	private static final DBUtilities INSTANCE = new DBUtilities();

	public static DBUtilities getInstance() {
		return INSTANCE;
	}

	/**
	 * A connection of RelationalAPI (the thread's transaction connection while one is open); the
	 * purpose only names the caller in the log. The caller closes it.
	 */
	public Connection getConnection(String purpose) throws Exception {
		LOGGER.log(Level.FINE, "Connection for {0}", purpose);
		return RelationalAPI.getInstance().getConnection();
	}

	/**
	 * The version text of the database server, for example "16.4".
	 */
	public String getDbVersion() throws Exception {
		try (Connection connection = RelationalAPI.getInstance().getConnection()) {
			return connection.getMetaData().getDatabaseProductVersion();
		}
	}

	/**
	 * The column's value in the first row of the table that matches the criteria; null when no row
	 * matches.
	 */
	public Object getResultObject(String tableName, Criteria criteria, String columnName) throws Exception {
		SelectQueryImpl query = new SelectQueryImpl(new Table(tableName));
		query.addSelectColumn(Column.getColumn(tableName, columnName));
		query.setCriteria(criteria);
		query.setRange(new Range(0, 1));
		try (Connection connection = RelationalAPI.getInstance().getConnection();
				PreparedStatement statement = connection.prepareStatement(RelationalAPI.getInstance().getSelectSQL(query));
				ResultSet resultSet = statement.executeQuery()) {
			return resultSet.next() ? resultSet.getObject(1) : null;
		}
	}

	/**
	 * Closes the result set; null and failures are only logged.
	 */
	public static void closeQuietly(ResultSet resultSet) {
		close(resultSet);
	}

	public static void closeQuietly(Statement statement) {
		close(statement);
	}

	public static void closeQuietly(Connection connection) {
		close(connection);
	}

	private static void close(AutoCloseable resource) {
		if (resource == null) {
			return;
		}
		try {
			resource.close();
		} catch (Exception e) {
			LOGGER.log(Level.FINE, "Closing " + resource + " failed", e);
		}
	}
}
