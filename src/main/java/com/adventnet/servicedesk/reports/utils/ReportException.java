/*
 * A report that cannot be designed, saved or run, with a numeric code telling why (for example
 * 70001 report already running, 70004 generation timed out, 70005 summary over a text column).
 */
package com.adventnet.servicedesk.reports.utils;

public class ReportException extends Exception {

	private final long errorCode;

	public ReportException(String message, long errorCode) {
		super(message);
		this.errorCode = errorCode;
	}

	public long getErrorCode() {
		return errorCode;
	}
}
