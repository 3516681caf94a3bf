/*
 * The form of the custom report designer's page for a report over an API entity: the entity, the
 * matrix layout (simple: top, left and count column; advanced: up to five row and five column
 * groups with their date levels), the summary type, the title and the date filter. Column ids are
 * the entity's field ids, as text.
 */
package com.adventnet.servicedesk.reports.form;

import java.util.Map;

public class CustomReportHandlerForm {

	private final Map<String, String> values;

	/**
	 * The form as the page posts it: each field under its own name (entityName, matrixReportType,
	 * topColumn, leftColumn, countColumn, groupBy1..5, columnGroup1..5, columnGroupBy1..5,
	 * summaryType, reportTitle, dateFilterColumn, preDateFilterType, dateFilterType, preFromDate,
	 * preToDate).
	 */
	public CustomReportHandlerForm(Map<String, String> values) {
		this.values = values;
	}

	public String get(String name) {
		String value = values.get(name);
		return value == null || value.isEmpty() ? null : value;
	}

	public String getMatrixReportType() {
		return get("matrixReportType");
	}
}
