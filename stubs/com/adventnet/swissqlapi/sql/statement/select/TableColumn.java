/*
 * Stand-in for SwisSQL's column reference: a column name with the table name or alias that
 * qualifies it, as written in the SQL (quotes kept). Also names a function in FunctionCalls.
 */
package com.adventnet.swissqlapi.sql.statement.select;

public class TableColumn {

	private String tableName;
	private String columnName;

	public TableColumn() {
	}

	/**
	 * Null for a column written without a table.
	 */
	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public String getColumnName() {
		return columnName;
	}

	public void setColumnName(String columnName) {
		this.columnName = columnName;
	}

	@Override
	public String toString() {
		return tableName == null ? columnName : tableName + "." + columnName;
	}
}
