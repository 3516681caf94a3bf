/*
 * Stand-in for the query layer's ORDER BY item.
 */
package com.adventnet.ds.query;

public class SortColumn {

	private final Column column;
	private final boolean ascending;

	public SortColumn(Column column, boolean ascending) {
		this.column = column;
		this.ascending = ascending;
	}

	public SortColumn(String tableAlias, String columnName, boolean ascending) {
		this(new Column(tableAlias, columnName), ascending);
	}

	public String getTableAlias() {
		return column.getTableAlias();
	}

	public String getColumnName() {
		return column.getColumnName();
	}

	public boolean isAscending() {
		return ascending;
	}

	public String toSQL() throws QueryConstructionException {
		return column.toSQL() + (ascending ? " ASC" : " DESC");
	}
}
