/*
 * CI history reports: history reports over configuration items, built like the audit-history
 * reports of AuditReportUtil from a history query (QueryReportMapping.QUERYID). As there, the
 * report settings (history query id, title, date filter) are kept as ReportUtil user report
 * properties under keys prefixed with the user id; a saved CI history report keeps its date filter
 * in CIQueryReport_DateFilter.
 */
package com.adventnet.servicedesk.reports.utils;

import java.io.ByteArrayOutputStream;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

public class CIHistoryReportUtil {

	private final Long userId;

	public CIHistoryReportUtil(Long userId) {
		this.userId = userId;
	}

	/**
	 * The history query of the report being designed or run; null when none is set.
	 */
	public Long getHistoryReportId() {
		return (Long) ReportUtil.getInstance().getUserReportProperties(userId + "_historyReportId");
	}

	/**
	 * Runs the report from the user's settings and returns the export in prop's report_type. The
	 * history query, its sub-queries and the date range are handled as for audit-history reports,
	 * through the same settings, so the run is AuditReportUtil's.
	 */
	public ByteArrayOutputStream generateReport(HttpServletRequest req, Properties prop) throws Exception {
		return new AuditReportUtil(userId).generateReport(req, prop);
	}
}
