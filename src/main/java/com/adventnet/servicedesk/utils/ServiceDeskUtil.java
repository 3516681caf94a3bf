/*
 * Helpers shared across the service desk.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.DataSet;

import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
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
	 * How many decimals report values show: the global config value DECIMAL_POINTS of category
	 * Organization, 2 when unset.
	 */
	public int getNumberOfDecimalPointsAllowed() throws Exception {
		return Integer.parseInt(GlobalConfigUtil.getInstance().getGlobalConfigValue("DECIMAL_POINTS", "Organization", "2").trim());
	}

	/**
	 * The currency sign put before amounts: the global config value CURRENCY of category
	 * Organization, "$" when unset.
	 */
	public String getDefaultCurrency() throws Exception {
		return GlobalConfigUtil.getInstance().getGlobalConfigValue("CURRENCY", "Organization", "$");
	}

	/**
	 * Whether the program runs as the edition that serves several customer organizations (MSP or
	 * SCP), as the global config value EDITION of category Product names it.
	 */
	public static boolean isMSPOrSCP() throws Exception {
		String edition = GlobalConfigUtil.getInstance().getGlobalConfigValue("EDITION", "Product");
		return "MSP".equals(edition) || "SCP".equals(edition);
	}

	/**
	 * The date and time pattern of the user's locale, e.g. "MMM d, y, h:mm a" for en_US.
	 */
	public static String getTimeFormatForUser(Long userId) throws Exception {
		DateFormat format = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, ResourcesUtil.getInstance().getLocale(userId));
		return format instanceof SimpleDateFormat ? ((SimpleDateFormat) format).toPattern() : "MM-dd-yyyy HH:mm";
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
