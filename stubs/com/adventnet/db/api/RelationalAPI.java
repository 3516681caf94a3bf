/*
 * Stand-in for the persistence framework's relational access point: hands out JDBC connections
 * to the PostgreSQL database that the start configures from its settings, binds a transaction to
 * the current thread, and writes select queries as PostgreSQL text.
 */
package com.adventnet.db.api;

import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.List;
import java.util.Properties;
import java.util.StringJoiner;

public class RelationalAPI {

	private static final RelationalAPI INSTANCE = new RelationalAPI();

	private String url;
	private final Properties credentials = new Properties();
	private final ThreadLocal<Connection> transaction = new ThreadLocal<>();

	public static RelationalAPI getInstance() {
		return INSTANCE;
	}

	/**
	 * Points every later connection at the given JDBC URL. Text values are sent untyped, so that
	 * PostgreSQL converts them to the column's type.
	 */
	public synchronized void initialize(String url, String user, String password) {
		this.url = url;
		credentials.setProperty("user", user);
		credentials.setProperty("password", password == null ? "" : password);
		credentials.setProperty("stringtype", "unspecified");
	}

	/**
	 * The thread's transaction connection while one is open (closing it then does nothing), else
	 * a new connection.
	 */
	public Connection getConnection() throws SQLException {
		Connection bound = transaction.get();
		if (bound != null) {
			return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class<?>[] { Connection.class },
					(proxy, method, args) -> "close".equals(method.getName()) ? null : method.invoke(bound, args));
		}
		if (url == null) {
			throw new SQLException("RelationalAPI is not initialized with a database URL");
		}
		return DriverManager.getConnection(url, credentials);
	}

	public DBAdapter getDBAdapter() {
		return new DBAdapter(url);
	}

	public void beginTransaction() throws SQLException {
		if (transaction.get() != null) {
			throw new SQLException("A transaction is already open on this thread");
		}
		Connection connection = getConnection();
		connection.setAutoCommit(false);
		transaction.set(connection);
	}

	public void commitTransaction() throws SQLException {
		endTransaction(true);
	}

	public void rollbackTransaction() throws SQLException {
		endTransaction(false);
	}

	private void endTransaction(boolean commit) throws SQLException {
		Connection connection = transaction.get();
		if (connection == null) {
			throw new SQLException("No transaction is open on this thread");
		}
		transaction.remove();
		try {
			if (commit) {
				connection.commit();
			} else {
				connection.rollback();
			}
		} finally {
			connection.close();
		}
	}

	public String getSelectSQL(SelectQuery query) throws QueryConstructionException {
		StringJoiner columns = new StringJoiner(", ", "SELECT ", "");
		for (Column column : query.getSelectColumns()) {
			columns.add(column.toSQL() + (column.getColumnAlias() == null ? "" : " AS \"" + column.getColumnAlias() + "\""));
		}
		StringBuilder sql = new StringBuilder(columns.toString());
		sql.append(" FROM ").append(((SelectQueryImpl) query).getBaseTable().toSQL());
		for (Join join : query.getJoins()) {
			sql.append(' ').append(join.toSQL());
		}
		if (query.getCriteria() != null) {
			sql.append(" WHERE ").append(query.getCriteria().toSQL());
		}
		List<?> groupByColumns = query.getGroupByColumns();
		if (!groupByColumns.isEmpty()) {
			StringJoiner groupBy = new StringJoiner(", ", " GROUP BY ", "");
			for (Object column : groupByColumns) {
				groupBy.add(((Column) column).toSQL());
			}
			sql.append(groupBy);
		}
		if (!query.getSortColumns().isEmpty()) {
			StringJoiner orderBy = new StringJoiner(", ", " ORDER BY ", "");
			for (SortColumn sortColumn : query.getSortColumns()) {
				orderBy.add(sortColumn.toSQL());
			}
			sql.append(orderBy);
		}
		if (query.getRange() != null) {
			sql.append(' ').append(query.getRange().toSQL());
		}
		return sql.toString();
	}
}
