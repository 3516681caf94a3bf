/*
 * Stand-in for the query layer's GROUP BY clause: the columns to group on.
 */
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class GroupByClause {

	private final List<Column> groupByColumns;

	public GroupByClause(List groupByColumns) {
		this.groupByColumns = new ArrayList<>(groupByColumns);
	}

	public List<Column> getGroupByColumns() {
		return groupByColumns;
	}
}
