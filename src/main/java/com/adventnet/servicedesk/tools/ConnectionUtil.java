/*
 * Facts about the database the program is connected to.
 */
package com.adventnet.servicedesk.tools;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.SQLException;

public class ConnectionUtil {

	/**
	 * "postgres" or "mssql", from the product name that the driver reports.
	 */
	public static String getActiveDBServer() throws SQLException {
		try (Connection connection = RelationalAPI.getInstance().getConnection()) {
			String product = connection.getMetaData().getDatabaseProductName();
			if (product.toLowerCase().contains("postgres")) {
				return "postgres";
			}
			return product.toLowerCase().contains("sql server") ? "mssql" : product;
		}
	}

	public static String getDBName() throws SQLException {
		try (Connection connection = RelationalAPI.getInstance().getConnection()) {
			return connection.getCatalog();
		}
	}
}
