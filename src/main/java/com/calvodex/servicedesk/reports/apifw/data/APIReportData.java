/*
 * Reads a stored custom report definition (CustomReport_Details and the tables of its parts) back
 * into the report designer, the parts that every kind of report has: the report's own fields and
 * its date filter.
 */
package com.calvodex.servicedesk.reports.apifw.data;

import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.reports.utils.CoreReportDesigner;
import com.calvodex.servicedesk.utils.SDQueryExecutor;

import java.util.HashMap;

public class APIReportData {

	private static final APIReportData INSTANCE = new APIReportData();

	protected APIReportData() {
	}

	public static APIReportData getInstance() {
		return INSTANCE;
	}

	/**
	 * The report's CustomReport_Details fields by column name: REPORTID, MODULE_ID, FOLDER_ID,
	 * OWNERID and CHART_ID (null without a chart) as Long, REPORTTYPE_ID as String, IS_PUBLIC as
	 * Boolean, REPORT_NAME, REPORT_TITLE and REPORT_DESC as String. Throws for an unknown report.
	 */
	public HashMap getReportInformation(Long reportId) throws Exception {
		HashMap information = SDQueryExecutor.execQuery("SELECT REPORTID, REPORT_NAME, REPORT_DESC, MODULE_ID, FOLDER_ID, REPORT_TITLE, REPORTTYPE_ID, IS_PUBLIC, OWNERID, CHART_ID"
				+ " FROM CustomReport_Details WHERE REPORTID = ?", ds -> {
					if (!ds.next()) {
						return null;
					}
					HashMap<String, Object> fields = new HashMap<>();
					fields.put("REPORTID", toLong(ds.getValue(1)));
					fields.put("REPORT_NAME", ds.getValue(2));
					fields.put("REPORT_DESC", ds.getValue(3));
					fields.put("MODULE_ID", toLong(ds.getValue(4)));
					fields.put("FOLDER_ID", toLong(ds.getValue(5)));
					fields.put("REPORT_TITLE", ds.getValue(6));
					fields.put("REPORTTYPE_ID", String.valueOf(ds.getValue(7)));
					fields.put("IS_PUBLIC", ds.getValue(8));
					fields.put("OWNERID", toLong(ds.getValue(9)));
					fields.put("CHART_ID", toLong(ds.getValue(10)));
					return fields;
				}, reportId);
		if (information == null) {
			throw new Exception("No report with id " + reportId);
		}
		return information;
	}

	/**
	 * Sets the report's date filter (CustomReport_DateFilter) on the designer: its column, and
	 * either the predefined time choice or the custom from and to dates in milliseconds. Without a
	 * date filter the designer's date-filter column is cleared, so none is left from another
	 * report.
	 */
	public void setDateFilterData(Long reportId, CoreReportDesigner designer) throws Exception {
		Object[] filter = SDQueryExecutor.execQuery("SELECT COLUMN_ID, DATEFILTERTYPE, TIME_CHOICE, FROM_DATE, TO_DATE FROM CustomReport_DateFilter WHERE REPORTID = ?",
				ds -> ds.next() ? new Object[] { ds.getValue(1), ds.getValue(2), ds.getValue(3), ds.getValue(4), ds.getValue(5) } : null, reportId);
		if (filter == null) {
			designer.setDateFilterColumn(null);
			return;
		}
		designer.setDateFilterColumn(toLong(filter[0]));
		if ("predefined".equals(filter[1])) {
			designer.setDateFilterType(String.valueOf(filter[2]));
			designer.setPreDateFilterType("predefined");
		} else {
			designer.setPreDateFilterType("customized");
			designer.setPreFromDate(filter[3] == null ? null : filter[3].toString());
			designer.setPreToDate(filter[4] == null ? null : filter[4].toString());
		}
	}

	/**
	 * A select over CustomReport_Details joined (inner) to the table on the join column of both;
	 * the caller adds the criteria and the columns to read.
	 */
	public SelectQueryImpl getBaseTableAsJoinInSQ(String tableName, String joinColumn) {
		SelectQueryImpl query = new SelectQueryImpl(Table.getTable("CustomReport_Details"));
		query.addJoin(new Join("CustomReport_Details", tableName, new String[] { joinColumn }, new String[] { joinColumn }, Join.INNER_JOIN));
		return query;
	}

	protected static Long toLong(Object value) {
		return value == null ? null : ((Number) value).longValue();
	}
}
