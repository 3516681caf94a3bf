/*
 * Stand-in for the query layer's result cursor: a thin wrapper over a JDBC ResultSet, read row by
 * row with one-based column indexes.
 */
package com.adventnet.ds.query;

import java.sql.ResultSet;
import java.sql.SQLException;

public class DataSet implements AutoCloseable {

	private final ResultSet resultSet;

	public DataSet(ResultSet resultSet) {
		this.resultSet = resultSet;
	}

	public boolean next() throws SQLException {
		return resultSet.next();
	}

	public int getColumnCount() throws SQLException {
		return resultSet.getMetaData().getColumnCount();
	}

	public String getColumnName(int index) throws SQLException {
		return resultSet.getMetaData().getColumnLabel(index);
	}

	public Object getValue(int index) throws SQLException {
		return resultSet.getObject(index);
	}

	@Override
	public void close() throws SQLException {
		resultSet.close();
	}
}
