/*
 * Helpers shared across the service desk.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.DataSet;

import java.sql.SQLException;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServiceDeskUtil {

	private static final ServiceDeskUtil INSTANCE = new ServiceDeskUtil();

	public static ServiceDeskUtil getInstance() {
		return INSTANCE;
	}

	/**
	 * The signed-in user of the current thread, null when there is none.
	 */
	public Long getUserId() {
		return AuthUtil.getUserId();
	}

	/**
	 * All remaining rows as a JSON array of {column label: value}; values that JSON has no type
	 * for are written as their text.
	 */
	public static Object serializeDataSetAsJSON(DataSet dataSet) throws SQLException {
		JSONArray rows = new JSONArray();
		int columnCount = dataSet.getColumnCount();
		while (dataSet.next()) {
			JSONObject row = new JSONObject();
			for (int i = 1; i <= columnCount; i++) {
				Object value = dataSet.getValue(i);
				if (value != null && !(value instanceof Number || value instanceof Boolean || value instanceof String)) {
					value = value.toString();
				}
				row.put(dataSet.getColumnName(i), value == null ? JSONObject.NULL : value);
			}
			rows.put(row);
		}
		return rows;
	}

	public static void logSerializedJSON(JSONObject json, Logger logger) {
		logger.info(json.toString());
	}
}
