/*
 * Stand-in for the query layer's table reference: a table name and the alias it goes by in a
 * query (the name itself when no alias is given).
 */
package com.adventnet.ds.query;

import java.util.Objects;

public class Table implements Cloneable {

	private final String tableName;
	private final String tableAlias;

	public Table(String tableName) {
		this(tableName, tableName);
	}

	public Table(String tableName, String tableAlias) {
		this.tableName = tableName;
		this.tableAlias = tableAlias == null ? tableName : tableAlias;
	}

	public static Table getTable(String tableName) {
		return new Table(tableName);
	}

	public static Table getTable(String tableName, String tableAlias) {
		return new Table(tableName, tableAlias);
	}

	public String getTableName() {
		return tableName;
	}

	public String getTableAlias() {
		return tableAlias;
	}

	/**
	 * "name" or "name alias", as it stands in a FROM clause.
	 */
	public String toSQL() {
		return tableName.equalsIgnoreCase(tableAlias) ? tableName : tableName + " " + tableAlias;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof Table && tableName.equalsIgnoreCase(((Table) other).tableName)
				&& tableAlias.equalsIgnoreCase(((Table) other).tableAlias);
	}

	@Override
	public int hashCode() {
		return Objects.hash(tableName.toLowerCase(), tableAlias.toLowerCase());
	}

	@Override
	public String toString() {
		return toSQL();
	}
}
