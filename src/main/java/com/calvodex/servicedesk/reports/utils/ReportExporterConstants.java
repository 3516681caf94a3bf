/*
 * Keys that the report layouts give to their text elements, so that exporters and readers of a
 * filled report can find the group headers, column headers and column cells by name.
 */
package com.calvodex.servicedesk.reports.utils;

public class ReportExporterConstants {

	/**
	 * The element key of a text element of the given kind ("GroupHeader", "ReportColumnHeader" or
	 * "ReportColumnDetails") for the column named name, e.g. "ReportColumnDetails_Subject".
	 */
	public static String getKey(String kind, String name) {
		return kind + "_" + name;
	}
}
