/*
 * The system log: failures the program records for administrators, in the SystemLog table.
 */
package com.adventnet.servicedesk.utils;

import com.calvodex.servicedesk.utils.SDQueryExecutor;

public class ErrorLogUtil {

	private static final ErrorLogUtil INSTANCE = new ErrorLogUtil();

	public static ErrorLogUtil getInstance() {
		return INSTANCE;
	}

	/**
	 * Records an entry and returns its id.
	 */
	public Long populateSystemLogRetID(String module, String subModule, String message, String exceptionText, int severity, int category) throws Exception {
		return SDQueryExecutor.execQuery("INSERT INTO SystemLog (MODULE, SUB_MODULE, MESSAGE, EXCEPTION_TEXT, SEVERITY, CATEGORY, LOGGED_TIME)"
				+ " VALUES (?, ?, ?, ?, ?, ?, ?) RETURNING ID", ds -> ds.next() ? ((Number) ds.getValue(1)).longValue() : null,
				module, subModule, message, exceptionText, severity, category, System.currentTimeMillis());
	}
}
