/*
 * One sort column of a tabular report: the column id (-1 for an unused slot) and the direction.
 */
package com.calvodex.servicedesk.reports.utils;

public class OrderDetails {

	private final Long columnId;
	private final Boolean ascending;

	public OrderDetails(Long columnId, Boolean ascending) {
		this.columnId = columnId;
		this.ascending = ascending;
	}

	public Long getColumnId() {
		return columnId;
	}

	public Boolean isAscending() {
		return ascending;
	}
}
