/*
 * One stored sub-query of a query summary report: its id, SQL, the column that links its rows to
 * the main row (MAP2), the column it is grouped by (ORDERBY), the text appended as a group by or
 * order by clause (GROUPBY) and its title.
 */
package com.adventnet.servicedesk.reports.utils;

public class SubQueryReport {

	public String SUBQUERYID = null;
	public String QUERY = null;
	public String GROUPBY = null;
	public String MAP2 = null;
	public String ORDERBY = null;
	/**
	 * A resource key or the title text itself.
	 */
	public String TITLE = null;

	public SubQueryReport() {
	}
}
