/*
 * Stand-in for the query layer's SELECT statement: a base table with its joins, select columns,
 * criteria, grouping, sorting and range. RelationalAPI.getSelectSQL writes it as PostgreSQL text.
 */
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class SelectQueryImpl implements SelectQuery {

	private Table baseTable;
	private ArrayList<Column> selectColumns = new ArrayList<>();
	private ArrayList<Join> joins = new ArrayList<>();
	private Criteria criteria;
	private ArrayList<SortColumn> sortColumns = new ArrayList<>();
	private ArrayList<Column> groupByColumns = new ArrayList<>();
	private Range range;

	public SelectQueryImpl(Table baseTable) {
		this.baseTable = baseTable;
	}

	public Table getBaseTable() {
		return baseTable;
	}

	@Override
	public void addSelectColumn(Column column) {
		selectColumns.add(column);
	}

	@Override
	public List<Column> getSelectColumns() {
		return selectColumns;
	}

	@Override
	public void addJoin(Join join) {
		joins.add(join);
	}

	@Override
	public List<Join> getJoins() {
		return joins;
	}

	@Override
	public List<Table> getTableList() {
		List<Table> tables = new ArrayList<>();
		tables.add(baseTable);
		for (Join join : joins) {
			tables.add(join.getReferencedTable());
		}
		return tables;
	}

	@Override
	public void setCriteria(Criteria criteria) {
		this.criteria = criteria;
	}

	@Override
	public Criteria getCriteria() {
		return criteria;
	}

	@Override
	public void addSortColumn(SortColumn sortColumn) {
		sortColumns.add(sortColumn);
	}

	@Override
	public List<SortColumn> getSortColumns() {
		return sortColumns;
	}

	@Override
	public void setGroupByClause(GroupByClause groupByClause) {
		groupByColumns = new ArrayList<>(groupByClause.getGroupByColumns());
	}

	@Override
	public void addGroupByColumn(Column column) {
		groupByColumns.add(column);
	}

	@Override
	public List getGroupByColumns() {
		return groupByColumns;
	}

	@Override
	public void setRange(Range range) {
		this.range = range;
	}

	@Override
	public Range getRange() {
		return range;
	}

	@Override
	@SuppressWarnings("unchecked")
	public Object clone() {
		try {
			SelectQueryImpl copy = (SelectQueryImpl) super.clone();
			copy.selectColumns = (ArrayList<Column>) selectColumns.clone();
			copy.joins = (ArrayList<Join>) joins.clone();
			copy.sortColumns = (ArrayList<SortColumn>) sortColumns.clone();
			copy.groupByColumns = (ArrayList<Column>) groupByColumns.clone();
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}
}
