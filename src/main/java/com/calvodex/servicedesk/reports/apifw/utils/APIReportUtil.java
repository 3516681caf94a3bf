/*
 * Helpers of the API report framework for the column lists of a report design.
 */
package com.calvodex.servicedesk.reports.apifw.utils;

import java.util.ArrayList;

public class APIReportUtil {

	private static final APIReportUtil INSTANCE = new APIReportUtil();

	public static APIReportUtil getInstance() {
		return INSTANCE;
	}

	/**
	 * A new, changeable list of the values that are not null, in order: each as a String when
	 * asString, otherwise as a Long. Empty for a null array.
	 */
	public ArrayList convertToArrayList(Object[] values, boolean asString) {
		ArrayList list = new ArrayList();
		if (values == null) {
			return list;
		}
		for (Object value : values) {
			if (value != null) {
				list.add(asString ? value.toString() : Long.valueOf(value.toString().trim()));
			}
		}
		return list;
	}
}
