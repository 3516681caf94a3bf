/*
 * The rows of a report query as a JasperReports data source. Besides what the JDBC data source of
 * JasperReports reads, a field named SDFIELD_<n> (the fields of query reports) reads the n-th
 * column, and a Date or Timestamp field reads a column of epoch milliseconds as that date, since
 * the service desk keeps its dates as numbers.
 */
package com.adventnet.servicedesk.reports.utils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.jasperreports.engine.JRField;
import net.sf.jasperreports.engine.JRResultSetDataSource;

public class CustomDataSource extends JRResultSetDataSource {

	private static final Pattern INDEXED_FIELD = Pattern.compile("SDFIELD_(\\d+)");

	public CustomDataSource(ResultSet resultSet) {
		super(resultSet);
	}

	@Override
	protected Integer searchColumnByName(String name) throws SQLException {
		Matcher indexed = INDEXED_FIELD.matcher(name);
		if (indexed.matches()) {
			int index = Integer.parseInt(indexed.group(1));
			if (index >= 1 && index <= getResultSet().getMetaData().getColumnCount()) {
				return index;
			}
		}
		return super.searchColumnByName(name);
	}

	@Override
	protected Object readDate(Integer columnIndex, JRField field) throws SQLException {
		Object value = getResultSet().getObject(columnIndex);
		return value instanceof Number ? new Date(((Number) value).longValue()) : super.readDate(columnIndex, field);
	}

	@Override
	protected Object readTimestamp(Integer columnIndex, JRField field) throws SQLException {
		Object value = getResultSet().getObject(columnIndex);
		return value instanceof Number ? new Timestamp(((Number) value).longValue()) : super.readTimestamp(columnIndex, field);
	}
}
