/*
 * Metadata of the API-based report fields: the links that their values open, kept in ReportLinks
 * rows marked IS_API.
 */
package com.calvodex.servicedesk.reports.data;

import com.calvodex.servicedesk.utils.SDQueryExecutor;

import java.util.HashMap;

public class ReportDataUtil {

	private static final ReportDataUtil INSTANCE = new ReportDataUtil();

	public static ReportDataUtil getInstance() {
		return INSTANCE;
	}

	/**
	 * The links of API report fields: lower-case table name to lower-case column name to link id.
	 */
	public HashMap<String, HashMap<String, Long>> getApiFieldsHREFMap() throws Exception {
		return SDQueryExecutor.execQuery("SELECT TABLE_NAME, COLUMN_NAME, LINK_ID FROM ReportLinks WHERE IS_API = TRUE", ds -> {
			HashMap<String, HashMap<String, Long>> links = new HashMap<>();
			while (ds.next()) {
				links.computeIfAbsent(((String) ds.getValue(1)).toLowerCase(), t -> new HashMap<>())
						.put(((String) ds.getValue(2)).toLowerCase(), ((Number) ds.getValue(3)).longValue());
			}
			return links;
		});
	}

	/**
	 * The URL template of an API field link, with $F{...} tokens for the linked value; null when
	 * unknown.
	 */
	public String getApiColumnLinkURL(Long linkId) throws Exception {
		return SDQueryExecutor.execQuery("SELECT URL FROM ReportLinks WHERE LINK_ID = ? AND IS_API = TRUE",
				ds -> ds.next() ? (String) ds.getValue(1) : null, linkId);
	}
}
