/*
 * Stand-in for the persistence framework's placeholder of a key that the database generates: what
 * Row.get gives for the generated key of a row not yet added, resolved when the row is inserted.
 */
package com.adventnet.persistence;

public class UniqueValueHolder {

	private final String tableName;
	private final String columnName;
	private Object value;

	UniqueValueHolder(String tableName, String columnName) {
		this.tableName = tableName;
		this.columnName = columnName;
	}

	public boolean isKeyOf(Row row, String column) {
		return tableName.equalsIgnoreCase(row.getTableName()) && columnName.equalsIgnoreCase(column);
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return value != null ? value.toString() : tableName + "." + columnName + ":generated";
	}
}
