/*
 * The settings of a matrix report over an API entity: the simple layout's top, left and count
 * columns, or the advanced layout's row groups, column groups with their date levels and count
 * column; the summary type, the criteria and the date filter. Column ids are field ids as text.
 */
package com.calvodex.servicedesk.reports.apifw.config;

import com.adventnet.servicedesk.reports.form.CustomReportHandlerForm;
import com.adventnet.servicedesk.reports.utils.ColumnData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class APIMatrixReportConfig extends APIReportConfig {

	private final CustomReportHandlerForm form;
	private final String matrixType;

	APIMatrixReportConfig(CustomReportHandlerForm form, String matrixType) {
		this.form = form;
		this.matrixType = matrixType;
	}

	public String getEntityName() {
		return form.get("entityName");
	}

	/**
	 * "simple" or "advanced".
	 */
	public String getMatrixType() {
		return matrixType;
	}

	public String getTopColumn() {
		return form.get("topColumn");
	}

	public String getLeftColumn() {
		return form.get("leftColumn");
	}

	public String getCountColumn() {
		return form.get("countColumn");
	}

	/**
	 * Sum, Avg, Min, Max or Percentage; Count when the form names none.
	 */
	public String getSummaryType() {
		return form.get("summaryType") == null ? "Count" : form.get("summaryType");
	}

	public String getGroupBy1() {
		return form.get("groupBy1");
	}

	public String getGroupBy2() {
		return form.get("groupBy2");
	}

	public String getGroupBy3() {
		return form.get("groupBy3");
	}

	public String getGroupBy4() {
		return form.get("groupBy4");
	}

	public String getGroupBy5() {
		return form.get("groupBy5");
	}

	public String getColumnGroup1() {
		return form.get("columnGroup1");
	}

	public String getColumnGroup2() {
		return form.get("columnGroup2");
	}

	public String getColumnGroup3() {
		return form.get("columnGroup3");
	}

	public String getColumnGroup4() {
		return form.get("columnGroup4");
	}

	public String getColumnGroup5() {
		return form.get("columnGroup5");
	}

	public String getColumnGroupBy1() {
		return form.get("columnGroupBy1");
	}

	public String getColumnGroupBy2() {
		return form.get("columnGroupBy2");
	}

	public String getColumnGroupBy3() {
		return form.get("columnGroupBy3");
	}

	public String getColumnGroupBy4() {
		return form.get("columnGroupBy4");
	}

	public String getColumnGroupBy5() {
		return form.get("columnGroupBy5");
	}

	/**
	 * The criteria of the form, "criteria" as field id=value pairs joined by ";": each a
	 * String[] {field id, value} that a row must match.
	 */
	public List<String[]> getCriteriaList() {
		List<String[]> criteria = new ArrayList<>();
		String text = form.get("criteria");
		if (text != null) {
			for (String each : text.split(";")) {
				int equals = each.indexOf('=');
				if (equals > 0) {
					criteria.add(new String[] { each.substring(0, equals).trim(), each.substring(equals + 1).trim() });
				}
			}
		}
		return criteria;
	}

	/**
	 * Null or "-1" when the report has no date filter.
	 */
	public String getDateFilterColumn() {
		return form.get("dateFilterColumn");
	}

	public String getPreDateFilterType() {
		return form.get("preDateFilterType");
	}

	public String getPreFromDate() {
		return form.get("preFromDate");
	}

	public String getPreToDate() {
		return form.get("preToDate");
	}

	/**
	 * The entity's date columns: field id to display name.
	 */
	public HashMap<String, String> getDateColumns(String entityName) throws Exception {
		HashMap<String, String> dateColumns = new HashMap<>();
		for (Map.Entry<String, ColumnData> column : ((HashMap<String, ColumnData>) getColumnDetailsHash(entityName)).entrySet()) {
			if ("java.util.Date".equals(column.getValue().DATA_TYPE)) {
				dateColumns.put(column.getKey(), column.getValue().DISPLAY_NAME);
			}
		}
		return dateColumns;
	}
}
