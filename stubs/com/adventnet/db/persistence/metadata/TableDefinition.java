/*
 * Stand-in for the persistence framework's table metadata: the columns in order, and the primary
 * key.
 */
package com.adventnet.db.persistence.metadata;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TableDefinition {

	private final String tableName;
	private final Map<String, ColumnDefinition> columns = new LinkedHashMap<>();
	private final List<String> primaryKey = new ArrayList<>();

	public TableDefinition(String tableName) {
		this.tableName = tableName;
	}

	public String getTableName() {
		return tableName;
	}

	public void addColumnDefinition(ColumnDefinition column) {
		columns.put(column.getColumnName().toUpperCase(), column);
	}

	public ColumnDefinition getColumnDefinitionByName(String columnName) {
		return columns.get(columnName.toUpperCase());
	}

	public List<String> getColumnNames() {
		return new ArrayList<>(columns.keySet());
	}

	public List<String> getPrimaryKey() {
		return primaryKey;
	}
}
