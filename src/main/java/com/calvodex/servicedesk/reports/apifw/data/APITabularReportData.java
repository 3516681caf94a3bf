/*
 * Reads the parts of a stored tabular (and request-metrics) report definition back into the
 * report designer: display columns, grouping, sorting, the columns to total, the summary flags and
 * the chart.
 */
package com.calvodex.servicedesk.reports.apifw.data;

import com.adventnet.servicedesk.reports.utils.CoreReportDesigner;
import com.calvodex.servicedesk.reports.utils.OrderDetails;
import com.calvodex.servicedesk.utils.SDQueryExecutor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class APITabularReportData extends APIReportData {

	private static final APITabularReportData INSTANCE = new APITabularReportData();

	private static final String[] TOTAL_FLAGS = { "IS_COUNT", "IS_SUM", "IS_AVG", "IS_SMALL", "IS_LARGE" };

	private APITabularReportData() {
	}

	public static APITabularReportData getInstance() {
		return INSTANCE;
	}

	/**
	 * The display column ids in COLUMN_ORDER, as Long (or as String when asString); null when the
	 * report has none.
	 */
	public Object[] getDisplayColumns(Long reportId, boolean asString) throws Exception {
		List<Long> columns = SDQueryExecutor.execQuery("SELECT COLUMN_ID FROM CustomReport_DisplayCols WHERE REPORTID = ? ORDER BY COLUMN_ORDER", ds -> {
			List<Long> ids = new ArrayList<>();
			while (ds.next()) {
				ids.add(toLong(ds.getValue(1)));
			}
			return ids;
		}, reportId);
		if (columns.isEmpty()) {
			return null;
		}
		return asString ? columns.stream().map(String::valueOf).toArray(String[]::new) : columns.toArray(new Long[0]);
	}

	/**
	 * The tabular group column (the CustomReport_Grouping row without GROUP_ORDER) as Long, or as
	 * String when asString; null when the report is not grouped.
	 */
	public Object getGroupColumn(Long reportId, boolean asString) throws Exception {
		Long column = SDQueryExecutor.execQuery("SELECT COLUMN_ID FROM CustomReport_Grouping WHERE REPORTID = ? AND GROUP_ORDER IS NULL ORDER BY GROUPING_ID",
				ds -> ds.next() ? toLong(ds.getValue(1)) : null, reportId);
		return column == null || !asString ? column : column.toString();
	}

	/**
	 * The sort columns as OrderDetails in SORT_ORDER, each at its saved position: a position that
	 * was saved empty holds OrderDetails(-1, true), as the designer pads. With pad the list is
	 * padded to three entries.
	 */
	public ArrayList getReportSortingInformation(Long reportId, boolean pad) throws Exception {
		ArrayList<OrderDetails> order = new ArrayList<>();
		SDQueryExecutor.execQuery("SELECT COLUMN_ID, SORT_TYPE, SORT_ORDER FROM CustomReport_Sorting WHERE REPORTID = ? ORDER BY SORT_ORDER", ds -> {
			while (ds.next()) {
				int position = ((Number) ds.getValue(3)).intValue();
				while (order.size() < position - 1) {
					order.add(new OrderDetails(-1L, Boolean.TRUE));
				}
				order.add(new OrderDetails(toLong(ds.getValue(1)), (Boolean) ds.getValue(2)));
			}
			return null;
		}, reportId);
		while (pad && order.size() < 3) {
			order.add(new OrderDetails(-1L, Boolean.TRUE));
		}
		return order;
	}

	/**
	 * Sets the count, sum, average, minimum and maximum columns (CustomReport_ColsToTotal) on the
	 * designer, each as the Long ids in display order, or null when there is none of that kind.
	 */
	public void setReportColsToTotal(Long reportId, CoreReportDesigner designer) throws Exception {
		Object[][] totals = new Object[TOTAL_FLAGS.length][];
		for (int i = 0; i < TOTAL_FLAGS.length; i++) {
			List<Long> columns = SDQueryExecutor.execQuery("SELECT t.COLUMN_ID FROM CustomReport_ColsToTotal t"
					+ " LEFT JOIN CustomReport_DisplayCols d ON d.REPORTID = t.REPORTID AND d.COLUMN_ID = t.COLUMN_ID"
					+ " WHERE t.REPORTID = ? AND t." + TOTAL_FLAGS[i] + " ORDER BY d.COLUMN_ORDER, t.COLUMN_ID", ds -> {
						List<Long> ids = new ArrayList<>();
						while (ds.next()) {
							ids.add(toLong(ds.getValue(1)));
						}
						return ids;
					}, reportId);
			totals[i] = columns.isEmpty() ? null : columns.toArray(new Long[0]);
		}
		designer.setCountColumns(totals[0]);
		designer.setSumColumns(totals[1]);
		designer.setAvgColumns(totals[2]);
		designer.setMinColumns(totals[3]);
		designer.setMaxColumns(totals[4]);
	}

	/**
	 * Sets the group, page and report summary flags and the summary-only flag
	 * (CustomReport_Summary) on the designer; all false when the report has no summary row.
	 */
	public void setReportSummaryDetails(Long reportId, CoreReportDesigner designer) throws Exception {
		boolean[] flags = SDQueryExecutor.execQuery("SELECT GROUP_SUMMARY, PAGE_SUMMARY, REPORT_SUMMARY, SUMMARY_ONLY FROM CustomReport_Summary WHERE REPORTID = ?", ds -> {
			boolean[] values = new boolean[4];
			if (ds.next()) {
				for (int i = 0; i < 4; i++) {
					values[i] = Boolean.TRUE.equals(ds.getValue(i + 1));
				}
			}
			return values;
		}, reportId);
		designer.setGroupSummary(flags[0]);
		designer.setPageSummary(flags[1]);
		designer.setReportSummary(flags[2]);
		designer.showSummaryDetails(flags[3]);
	}

	/**
	 * Sets the pie (single-series) chart from PieChartProperties: group_column, data_column,
	 * display_format and summary_by.
	 */
	public void setPieChartProperties(Long reportId, long chartId, CoreReportDesigner designer) throws Exception {
		setChartProperties(reportId, chartId, designer, "SELECT FIRST_GROUP_COLUMNID, SECOND_GROUP_COLUMNID, FORMAT_ID, SUMMARY_TYPE FROM PieChartProperties WHERE REPORTID = ?",
				"group_column", "data_column", "display_format", "summary_by");
	}

	/**
	 * Sets the bar chart from BarChartProperties: barXGroup1, barXGroup2 (null when there is no
	 * second group), barYCountColumn, barYtargetFrom, barYtargetTo and barChartBy.
	 */
	public void setBarChartProperties(Long reportId, long chartId, CoreReportDesigner designer) throws Exception {
		setChartProperties(reportId, chartId, designer, "SELECT BARXGROUP1, BARXGROUP2, BARYCOUNTCOULMN, BARYTARGETFROM, BARYTARGETTO, BARCHARTBY FROM BarChartProperties WHERE REPORTID = ?",
				"barXGroup1", "barXGroup2", "barYCountColumn", "barYtargetFrom", "barYtargetTo", "barChartBy");
	}

	/**
	 * Sets the line (multi-series) chart from LineChartProperties: lineXDate, lineXGroup and
	 * lineDateFormat.
	 */
	public void setLineChartProperties(Long reportId, long chartId, CoreReportDesigner designer) throws Exception {
		setChartProperties(reportId, chartId, designer, "SELECT LINEXDATE, LINEXGROUP, DATEFORMAT FROM LineChartProperties WHERE REPORTID = ?",
				"lineXDate", "lineXGroup", "lineDateFormat");
	}

	/**
	 * Sets the time-series chart from TimeChartProperties: timeXDate, timeXGroup, timeYCountColumn
	 * and timeDateFormat.
	 */
	public void setTimeChartProperties(Long reportId, long chartId, CoreReportDesigner designer) throws Exception {
		setChartProperties(reportId, chartId, designer, "SELECT TIMEXDATE, TIMEXGROUP, TIMEYCOUNTCOULMN, DATEFORMAT FROM TimeChartProperties WHERE REPORTID = ?",
				"timeXDate", "timeXGroup", "timeYCountColumn", "timeDateFormat");
	}

	/**
	 * Sets the area chart from AreaChartProperties: areaXDate, areaXGroup and areaDateFormat.
	 */
	public void setAreaChartProperties(Long reportId, long chartId, CoreReportDesigner designer) throws Exception {
		setChartProperties(reportId, chartId, designer, "SELECT AREAXDATE, AREAXGROUP, DATEFORMAT FROM AreaChartProperties WHERE REPORTID = ?",
				"areaXDate", "areaXGroup", "areaDateFormat");
	}

	/**
	 * Sets the chart map on the designer: "chartType" with the chart id, and each key with the
	 * value of the select's column at its position (ids as Long, other values as stored). Without a
	 * properties row no chart is set.
	 */
	private void setChartProperties(Long reportId, long chartId, CoreReportDesigner designer, String sql, String... keys) throws Exception {
		HashMap chartProperties = SDQueryExecutor.execQuery(sql, ds -> {
			if (!ds.next()) {
				return null;
			}
			HashMap<String, Object> properties = new HashMap<>();
			properties.put("chartType", chartId);
			for (int i = 0; i < keys.length; i++) {
				Object value = ds.getValue(i + 1);
				properties.put(keys[i], value instanceof Number ? toLong(value) : value);
			}
			return properties;
		}, reportId);
		designer.setChartProperties(chartProperties);
	}
}
