/*
 * Runs SQL on a fresh connection of RelationalAPI and closes everything afterwards. Values are
 * bound as statement parameters.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.QueryConstructionException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class SDQueryExecutor {

	@FunctionalInterface
	public interface DataSetHandler<T> {
		T handle(DataSet dataSet) throws SQLException;
	}

	/**
	 * Hands the rows of the query to the handler and returns what it returns. A statement that
	 * yields no rows at all, such as an UPDATE, is refused.
	 */
	public static <T> T execQuery(String sql, DataSetHandler<T> handler, Object... params) throws SQLException, QueryConstructionException {
		try (Connection connection = RelationalAPI.getInstance().getConnection();
				PreparedStatement statement = prepare(connection, sql, params)) {
			if (!statement.execute()) {
				throw new QueryConstructionException("Statement returns no rows: " + sql);
			}
			try (DataSet dataSet = new DataSet(statement.getResultSet())) {
				return handler.handle(dataSet);
			}
		}
	}

	/**
	 * Returns the number of rows changed.
	 */
	public static int execUpdate(String sql, Object... params) throws SQLException {
		try (Connection connection = RelationalAPI.getInstance().getConnection();
				PreparedStatement statement = prepare(connection, sql, params)) {
			return statement.executeUpdate();
		}
	}

	/**
	 * Runs the statement within the timeout in seconds; -1 means no timeout.
	 */
	public static int execUpdate(String sql, int timeoutSeconds) throws SQLException {
		try (Connection connection = RelationalAPI.getInstance().getConnection();
				PreparedStatement statement = connection.prepareStatement(sql)) {
			statement.setQueryTimeout(Math.max(0, timeoutSeconds));
			return statement.executeUpdate();
		}
	}

	private static PreparedStatement prepare(Connection connection, String sql, Object[] params) throws SQLException {
		PreparedStatement statement = connection.prepareStatement(sql);
		for (int i = 0; i < params.length; i++) {
			statement.setObject(i + 1, params[i]);
		}
		return statement;
	}
}
