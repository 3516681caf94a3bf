/*
 * Types of the reportable columns of a report module, as ReportUtil's column details give them:
 * the Java type name of a column's values, and the module's date columns.
 */
package com.calvodex.servicedesk.reports.config;

import com.adventnet.servicedesk.reports.utils.ColumnData;
import com.adventnet.servicedesk.reports.utils.ReportUtil;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class ReportConfig {

	private static final ReportConfig INSTANCE = new ReportConfig();

	public static ReportConfig getInstance() {
		return INSTANCE;
	}

	/**
	 * The Java type name of the column's values (for example java.lang.String, java.util.Date for
	 * epoch milliseconds, java.sql.Time for a duration); null for a column of another module.
	 */
	public String getColumnType(Long columnId, Long moduleId, Locale locale) throws Exception {
		ColumnData column = (ColumnData) ReportUtil.getInstance().getColumnDetails(moduleId, locale).get(columnId);
		return column == null ? null : column.DATA_TYPE;
	}

	/**
	 * The module's date columns: column id to display name in the locale.
	 */
	public HashMap getDateColumns(Long moduleId, Locale locale) throws Exception {
		HashMap<Long, String> dateColumns = new HashMap<>();
		for (Map.Entry<?, ?> entry : ((Map<?, ?>) ReportUtil.getInstance().getColumnDetails(moduleId, locale)).entrySet()) {
			ColumnData column = (ColumnData) entry.getValue();
			if ("java.util.Date".equals(column.DATA_TYPE)) {
				dateColumns.put((Long) entry.getKey(), column.DISPLAY_NAME);
			}
		}
		return dateColumns;
	}
}
