/*
 * Reads the program's settings that are kept in the GlobalConfig table, by parameter and
 * category.
 */
package com.adventnet.servicedesk.utils;

import com.calvodex.servicedesk.utils.SDQueryExecutor;

public class GlobalConfigUtil {

	private static final GlobalConfigUtil INSTANCE = new GlobalConfigUtil();

	public static GlobalConfigUtil getInstance() {
		return INSTANCE;
	}

	/**
	 * Null when the parameter is unset.
	 */
	public String getGlobalConfigValue(String parameter, String category) throws Exception {
		return SDQueryExecutor.execQuery("SELECT PARAMVALUE FROM GlobalConfig WHERE PARAMETER = ? AND CATEGORY = ?",
				ds -> ds.next() ? (String) ds.getValue(1) : null, parameter, category);
	}

	/**
	 * The default value when the parameter is unset.
	 */
	public String getGlobalConfigValue(String parameter, String category, String defaultValue) throws Exception {
		String value = getGlobalConfigValue(parameter, category);
		return value != null ? value : defaultValue;
	}

	/**
	 * Throws when the parameter is unset or not a number.
	 */
	public int getGlobalConfigValueAsInt(String parameter, String category) throws Exception {
		String value = getGlobalConfigValue(parameter, category);
		if (value == null) {
			throw new Exception("Global config " + category + "/" + parameter + " is not set");
		}
		return Integer.parseInt(value.trim());
	}
}
