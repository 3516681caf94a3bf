/*
 * Creates tables, columns, keys and indexes at run time. Types: BIGINT, CHAR (VARCHAR of the
 * given length, TEXT for -1) and BOOLEAN.
 */
package com.calvodex.servicedesk.v3api.utils;

import com.calvodex.servicedesk.utils.SDQueryExecutor;

import java.util.List;

public class DynamicMetaDataUtil {

	/**
	 * A table whose primary key column the database numbers.
	 */
	public static void createDynamicTable(String tableName, String displayName, String primaryKeyColumn, boolean isSystem, String module) throws Exception {
		// IF NOT EXISTS makes a repeated call change nothing: an existing table keeps its columns
		// and key, even when primaryKeyColumn names another column.
		SDQueryExecutor.execUpdate("CREATE TABLE IF NOT EXISTS " + tableName + " (" + primaryKeyColumn + " BIGSERIAL PRIMARY KEY)");
	}

	public static void addDynamicColumn(String tableName, String columnName, String dataType, int maxLength, Object defaultValue, boolean nullable) throws Exception {
		// CHAR maps by length, so CHAR with 100 gives VARCHAR(100) and CHAR with -1 gives TEXT;
		// any other type name, such as BIGINT, passes through as written.
		String type = "CHAR".equals(dataType) ? (maxLength < 0 ? "TEXT" : "VARCHAR(" + maxLength + ")") : dataType;
		// The default goes in single quotes with each inner quote doubled, so O'Neil becomes
		// 'O''Neil'; an existing column is left as it is, default and nullability included.
		SDQueryExecutor.execUpdate("ALTER TABLE " + tableName + " ADD COLUMN IF NOT EXISTS " + columnName + " " + type
				+ (defaultValue == null ? "" : " DEFAULT '" + defaultValue.toString().replace("'", "''") + "'") + (nullable ? "" : " NOT NULL"));
	}

	/**
	 * onDelete 1 deletes the rows that refer to a deleted row.
	 */
	public static void addForeignKey(String tableName, String referencedTable, String columnName, String referencedColumn, int onDelete) throws Exception {
		String constraint = tableName + "_" + columnName + "_fk";
		// The constraint name comes from the table and column, so dropping it first lets a
		// repeated call replace the key, for example to change onDelete; any value other than 1
		// adds no ON DELETE clause.
		SDQueryExecutor.execUpdate("ALTER TABLE " + tableName + " DROP CONSTRAINT IF EXISTS " + constraint);
		SDQueryExecutor.execUpdate("ALTER TABLE " + tableName + " ADD CONSTRAINT " + constraint + " FOREIGN KEY (" + columnName + ") REFERENCES "
				+ referencedTable + " (" + referencedColumn + ")" + (onDelete == 1 ? " ON DELETE CASCADE" : ""));
	}

	public static void addIndexColumn(String tableName, String columnName) throws Exception {
		SDQueryExecutor.execUpdate("CREATE INDEX IF NOT EXISTS " + tableName + "_" + columnName + "_idx ON " + tableName + " (" + columnName + ")");
	}

	public static void addCompositeIndex(String tableName, List<String> columnNames, String indexName) throws Exception {
		// The columns keep the list's order in the index.
		SDQueryExecutor.execUpdate("CREATE INDEX IF NOT EXISTS " + indexName + " ON " + tableName + " (" + String.join(", ", columnNames) + ")");
	}
}
