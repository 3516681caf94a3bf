/*
 * The kinds of custom report, by the name that the report designer stores as a report's type.
 */
package com.calvodex.servicedesk.reports.utils;

public enum ReportType {

	TABULAR_REPORT("Tabular Reports"),
	QUERY_REPORT("QTabular Reports"),
	MATRIX_REPORT("Matrix Reports"),
	SUMMARY_REPORT("Summary Reports"),
	AUDIT_REPORT("Audit Reports"),
	CI_HISTORY_REPORT("CIHistory Reports"),
	REQUEST_METRICS_REPORT("Request Metrics Report");

	private final String name;

	ReportType(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
