/*
 * Runs queries of the query layer for single values.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.SelectQueryImpl;
import com.calvodex.servicedesk.utils.SDQueryExecutor;

public class DButilities {

	private static final DButilities INSTANCE = new DButilities();

	public static DButilities getInstance() {
		return INSTANCE;
	}

	/**
	 * The value of the first row's column (1-based) as a Long; 0 when there is no row.
	 */
	public Long executeAndGetCountFromDB(SelectQueryImpl query, int columnIndex) throws Exception {
		return SDQueryExecutor.execQuery(RelationalAPI.getInstance().getSelectSQL(query),
				ds -> ds.next() && ds.getValue(columnIndex) != null ? ((Number) ds.getValue(columnIndex)).longValue() : 0L);
	}
}
