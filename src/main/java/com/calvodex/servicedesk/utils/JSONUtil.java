/*
 * Tests on JSON text.
 */
package com.calvodex.servicedesk.utils;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtil {

	public static boolean isJSONObjectString(String text) {
		if (text == null) {
			return false;
		}
		try {
			// Only object text parses here; array text such as [1], or a bare number, throws
			// JSONException and so gives false.
			new JSONObject(text);
			return true;
		} catch (JSONException e) {
			return false;
		}
	}
}
