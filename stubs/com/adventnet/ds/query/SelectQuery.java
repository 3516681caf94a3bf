/*
 * Stand-in for the query layer's SELECT statement.
 */
package com.adventnet.ds.query;

import java.util.List;

public interface SelectQuery extends Cloneable {

	void addSelectColumn(Column column);

	List<Column> getSelectColumns();

	void addJoin(Join join);

	List<Join> getJoins();

	List<Table> getTableList();

	void setCriteria(Criteria criteria);

	Criteria getCriteria();

	void addSortColumn(SortColumn sortColumn);

	List<SortColumn> getSortColumns();

	void setGroupByClause(GroupByClause groupByClause);

	void addGroupByColumn(Column column);

	List getGroupByColumns();

	void setRange(Range range);

	Range getRange();

	Object clone();
}
