/*
 * A report that cannot be designed, saved or run. Callers give a numeric code (for example 70001
 * report already running, 70004 generation timed out, 70005 summary over a text column), which is
 * not kept.
 */
package com.adventnet.servicedesk.reports.utils;

public class ReportException extends Exception {

	public ReportException(String message, long errorCode) {
		super(message);
	}
}
