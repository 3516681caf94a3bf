/*
 * Stand-in for the query layer's join: a referenced table joined to a base table on a condition,
 * LEFT (type 1) or INNER (type 2).
 */
package com.adventnet.ds.query;

public class Join implements Cloneable {

	public static final int LEFT_JOIN = 1;
	public static final int INNER_JOIN = 2;

	private final Table baseTable;
	private final Table referencedTable;
	private final Criteria criteria;
	private final int joinType;

	public Join(Table baseTable, Table referencedTable, Criteria criteria, int joinType) {
		this.baseTable = baseTable;
		this.referencedTable = referencedTable;
		this.criteria = criteria;
		this.joinType = joinType;
	}

	public Join(String baseTable, String baseAlias, String referencedTable, String referencedAlias, Criteria criteria, int joinType) {
		this(new Table(baseTable, baseAlias), new Table(referencedTable, referencedAlias), criteria, joinType);
	}

	/**
	 * Joins on baseColumns[i] = referencedColumns[i], the tables going by their names.
	 */
	public Join(String baseTable, String referencedTable, String[] baseColumns, String[] referencedColumns, int joinType) {
		this(new Table(baseTable), new Table(referencedTable), on(baseTable, referencedTable, baseColumns, referencedColumns), joinType);
	}

	private static Criteria on(String baseTable, String referencedTable, String[] baseColumns, String[] referencedColumns) {
		Criteria on = null;
		for (int i = 0; i < baseColumns.length; i++) {
			Criteria each = new Criteria(new Column(baseTable, baseColumns[i]), new Column(referencedTable, referencedColumns[i]), QueryConstants.EQUAL);
			on = on == null ? each : on.and(each);
		}
		return on;
	}

	public Table getBaseTable() {
		return baseTable;
	}

	public Table getReferencedTable() {
		return referencedTable;
	}

	public String toSQL() throws QueryConstructionException {
		return (joinType == LEFT_JOIN ? "LEFT JOIN " : "INNER JOIN ") + referencedTable.toSQL() + " ON " + criteria.toSQL();
	}
}
