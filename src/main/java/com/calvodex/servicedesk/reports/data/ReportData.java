/*
 * Reads parts of a stored custom report definition: its filter criteria.
 */
package com.calvodex.servicedesk.reports.data;

import com.adventnet.servicedesk.reports.utils.CriteriaDetails;
import com.calvodex.servicedesk.utils.SDQueryExecutor;

import java.util.ArrayList;
import java.util.Locale;

public class ReportData {

	private static final ReportData INSTANCE = new ReportData();

	public static ReportData getInstance() {
		return INSTANCE;
	}

	/**
	 * The report's CustomReportFilterColumns rows as CriteriaDetails, in the order they were
	 * saved; the values as stored (dates and times in milliseconds). Empty when it has none.
	 */
	public ArrayList getCriteriaFrom(Long reportId, Locale locale) throws Exception {
		return SDQueryExecutor.execQuery("SELECT COLUMN_ID, CRITERIA_ID, MATCH_TYPE, VALUE FROM CustomReportFilterColumns WHERE REPORTID = ? ORDER BY FILTER_ID", ds -> {
			ArrayList<CriteriaDetails> criteria = new ArrayList<>();
			while (ds.next()) {
				CriteriaDetails cd = new CriteriaDetails();
				cd.columnID = ((Number) ds.getValue(1)).longValue();
				cd.criteriaID = (String) ds.getValue(2);
				cd.matchType = (String) ds.getValue(3);
				cd.value = (String) ds.getValue(4);
				criteria.add(cd);
			}
			return criteria;
		}, reportId);
	}
}
