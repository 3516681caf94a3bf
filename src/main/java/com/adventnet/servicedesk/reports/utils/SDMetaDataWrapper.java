/*
 * The column metadata of a query report's result, as the report layout reads it. For a list-view
 * export, whole-number columns (Short, Integer) are reported as java.lang.Long, so that the export
 * renderer's Long cell format (0 for null, the unlimited label for -1) applies to every count
 * column whatever its integer width in the database; everything else is the driver's answer.
 */
package com.adventnet.servicedesk.reports.utils;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/**
 * Every method but getColumnClassName, unwrap and isWrapperFor hands the column index straight to
 * the wrapped metadata, so indexes are 1-based as in JDBC and any SQLException comes from the
 * driver.
 */
public class SDMetaDataWrapper implements ResultSetMetaData {

	private final ResultSetMetaData metaData;
	/**
	 * Fixed at construction; when false the wrapper changes nothing and every answer is the
	 * driver's own.
	 */
	private final boolean fromListViewExport;

	public SDMetaDataWrapper(ResultSetMetaData metaData, Boolean fromListViewExport) {
		this.metaData = metaData;
		// Boolean.TRUE.equals makes a null argument count as false instead of failing on unboxing.
		this.fromListViewExport = Boolean.TRUE.equals(fromListViewExport);
	}

	@Override
	public String getColumnClassName(int column) throws SQLException {
		String className = metaData.getColumnClassName(column);
		// Only the exact names java.lang.Integer and java.lang.Short are widened: a count column
		// the driver reports as java.lang.Integer comes back as java.lang.Long, while Byte,
		// BigDecimal or a null class name falls through unchanged.
		if (fromListViewExport && (Integer.class.getName().equals(className) || Short.class.getName().equals(className))) {
			return Long.class.getName();
		}
		return className;
	}

	@Override
	public int getColumnCount() throws SQLException {
		return metaData.getColumnCount();
	}

	@Override
	public boolean isAutoIncrement(int column) throws SQLException {
		return metaData.isAutoIncrement(column);
	}

	@Override
	public boolean isCaseSensitive(int column) throws SQLException {
		return metaData.isCaseSensitive(column);
	}

	@Override
	public boolean isSearchable(int column) throws SQLException {
		return metaData.isSearchable(column);
	}

	@Override
	public boolean isCurrency(int column) throws SQLException {
		return metaData.isCurrency(column);
	}

	@Override
	public int isNullable(int column) throws SQLException {
		return metaData.isNullable(column);
	}

	@Override
	public boolean isSigned(int column) throws SQLException {
		return metaData.isSigned(column);
	}

	@Override
	public int getColumnDisplaySize(int column) throws SQLException {
		return metaData.getColumnDisplaySize(column);
	}

	@Override
	public String getColumnLabel(int column) throws SQLException {
		return metaData.getColumnLabel(column);
	}

	@Override
	public String getColumnName(int column) throws SQLException {
		return metaData.getColumnName(column);
	}

	@Override
	public String getSchemaName(int column) throws SQLException {
		return metaData.getSchemaName(column);
	}

	@Override
	public int getPrecision(int column) throws SQLException {
		return metaData.getPrecision(column);
	}

	@Override
	public int getScale(int column) throws SQLException {
		return metaData.getScale(column);
	}

	@Override
	public String getTableName(int column) throws SQLException {
		return metaData.getTableName(column);
	}

	@Override
	public String getCatalogName(int column) throws SQLException {
		return metaData.getCatalogName(column);
	}

	@Override
	public int getColumnType(int column) throws SQLException {
		// The SQL type is not widened, so for a widened column this and getColumnTypeName still
		// say INTEGER or SMALLINT while getColumnClassName says java.lang.Long.
		return metaData.getColumnType(column);
	}

	@Override
	public String getColumnTypeName(int column) throws SQLException {
		return metaData.getColumnTypeName(column);
	}

	@Override
	public boolean isReadOnly(int column) throws SQLException {
		return metaData.isReadOnly(column);
	}

	@Override
	public boolean isWritable(int column) throws SQLException {
		return metaData.isWritable(column);
	}

	@Override
	public boolean isDefinitelyWritable(int column) throws SQLException {
		return metaData.isDefinitelyWritable(column);
	}

	@Override
	public <T> T unwrap(Class<T> type) throws SQLException {
		// Asking for a type this wrapper already is, such as ResultSetMetaData, returns the
		// wrapper itself and keeps the Long widening; only other types reach the driver's unwrap.
		return type.isInstance(this) ? type.cast(this) : metaData.unwrap(type);
	}

	@Override
	public boolean isWrapperFor(Class<?> type) throws SQLException {
		// Mirrors unwrap: true for any type this wrapper is, else whatever the wrapped metadata
		// answers.
		return type.isInstance(this) || metaData.isWrapperFor(type);
	}
}
