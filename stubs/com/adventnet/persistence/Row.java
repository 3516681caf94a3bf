/*
 * Stand-in for the persistence framework's row: column values of one table, by column name in any
 * case. A row read from the database remembers its stored values, so that changes made with set
 * are written back by an update.
 */
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;

import java.util.LinkedHashMap;
import java.util.Map;

public class Row {

	private final String tableName;
	private final Map<String, Object> values = new LinkedHashMap<>();
	private Map<String, Object> stored;

	public Row(String tableName) {
		this.tableName = tableName;
	}

	public String getTableName() {
		return tableName;
	}

	/**
	 * Null for a column that is not set; for the unset generated key of a row not yet added, a
	 * UniqueValueHolder that the insert resolves.
	 */
	public Object get(String columnName) {
		String key = columnName.toUpperCase();
		Object value = values.get(key);
		if (value == null && stored == null && !values.containsKey(key) && isGeneratedKey(key)) {
			value = new UniqueValueHolder(tableName, key);
			values.put(key, value);
		}
		if (value instanceof UniqueValueHolder && ((UniqueValueHolder) value).getValue() != null) {
			return ((UniqueValueHolder) value).getValue();
		}
		return value;
	}

	private boolean isGeneratedKey(String key) {
		try {
			TableDefinition definition = MetaDataUtil.getTableDefinitionByName(tableName);
			ColumnDefinition column = definition == null ? null : definition.getColumnDefinitionByName(key);
			return column != null && column.isGenerated() && definition.getPrimaryKey().contains(key);
		} catch (Exception e) {
			return false;
		}
	}

	public String getString(String columnName) {
		Object value = get(columnName);
		return value == null ? null : value.toString();
	}

	public Long getLong(String columnName) {
		Object value = get(columnName);
		return value == null ? null : value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString());
	}

	public void set(String columnName, Object value) {
		values.put(columnName.toUpperCase(), value);
	}

	/**
	 * The set values by upper-case column name, placeholders included.
	 */
	public Map<String, Object> getValues() {
		return values;
	}

	/**
	 * The values as last read from or written to the database; null for a row not yet added.
	 */
	public Map<String, Object> getStoredValues() {
		return stored;
	}

	public void markStored() {
		values.replaceAll((column, value) -> value instanceof UniqueValueHolder && ((UniqueValueHolder) value).getValue() != null
				? ((UniqueValueHolder) value).getValue() : value);
		stored = new LinkedHashMap<>(values);
	}

	@Override
	public String toString() {
		return tableName + values;
	}
}
