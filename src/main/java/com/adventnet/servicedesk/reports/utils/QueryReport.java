/*
 * The stored main query of a query summary report: its id, SQL, title, icon, and the 1-based
 * positions (as text) of the column that links its rows to the sub-queries (PARAMCOLUMN) and of
 * the column shown as each row's header (HEADERCOLUMN).
 */
package com.adventnet.servicedesk.reports.utils;

public class QueryReport {

	public String QUERYID = null;
	public String QUERY = null;
	public String TITLE = null;
	public String PARAMCOLUMN = null;
	public String HEADERCOLUMN = null;
	public String ICON_FILE = null;
}
