/*
 * Types of the reportable columns of a report module, from ReportColumnDataTypes: the Java type
 * name of a column's values, and the module's date columns.
 */
package com.calvodex.servicedesk.reports.config;

import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.servicedesk.utils.SDQueryExecutor;

import java.util.HashMap;
import java.util.Locale;
import java.util.MissingResourceException;

public class ReportConfig {

	private static final ReportConfig INSTANCE = new ReportConfig();

	public static ReportConfig getInstance() {
		return INSTANCE;
	}

	/**
	 * The Java type name of the column's values (for example java.lang.String, java.util.Date for
	 * epoch milliseconds, java.sql.Time for a duration); null for a column of no type or of another
	 * module.
	 */
	public String getColumnType(Long columnId, Long moduleId, Locale locale) throws Exception {
		return SDQueryExecutor.execQuery("SELECT t.DATA_TYPE FROM ReportColumnDataTypes t"
				+ " JOIN ReportColumnDetails c ON c.COLUMN_ID = t.COLUMN_ID JOIN ReportSubModules s ON s.SUBMODULE_ID = c.SUBMODULE_ID"
				+ " WHERE t.COLUMN_ID = ? AND s.MODULE_ID = ?", ds -> ds.next() ? (String) ds.getValue(1) : null, columnId, moduleId);
	}

	/**
	 * The module's date columns: column id to display name in the locale.
	 */
	public HashMap getDateColumns(Long moduleId, Locale locale) throws Exception {
		SDResourceBundle bundle = new SDResourceBundle(locale);
		return SDQueryExecutor.execQuery("SELECT c.COLUMN_ID, c.DISPLAY_NAME FROM ReportColumnDataTypes t"
				+ " JOIN ReportColumnDetails c ON c.COLUMN_ID = t.COLUMN_ID JOIN ReportSubModules s ON s.SUBMODULE_ID = c.SUBMODULE_ID"
				+ " WHERE s.MODULE_ID = ? AND t.DATA_TYPE = 'java.util.Date' ORDER BY c.COLUMN_ID", ds -> {
					HashMap<Long, String> dateColumns = new HashMap<>();
					while (ds.next()) {
						String displayName = (String) ds.getValue(2);
						try {
							displayName = bundle.getString(displayName);
						} catch (MissingResourceException e) {
							// the stored name is the text itself
						}
						dateColumns.put(((Number) ds.getValue(1)).longValue(), displayName);
					}
					return dateColumns;
				}, moduleId);
	}
}
