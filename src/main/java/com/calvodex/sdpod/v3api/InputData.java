/*
 * The input_data of a v3 API call, a JSON object.
 */
package com.calvodex.sdpod.v3api;

import org.json.JSONArray;
import org.json.JSONObject;

public class InputData {

	private final JSONObject inputJSON;

	public InputData(String inputData) {
		inputJSON = inputData == null || inputData.isEmpty() ? new JSONObject() : new JSONObject(inputData);
	}

	public JSONObject getInputJSON() {
		return inputJSON;
	}

	/**
	 * The context the call is made for, the "for" value; null when none is given.
	 */
	public String getContextParam() {
		return inputJSON.has("for") ? inputJSON.getString("for") : null;
	}

	/**
	 * The ids of a bulk call, from "ids"; null when there are none.
	 */
	public Long[] getEntityIDs() {
		JSONArray ids = inputJSON.optJSONArray("ids");
		if (ids == null) {
			return null;
		}
		Long[] entityIds = new Long[ids.length()];
		for (int i = 0; i < ids.length(); i++) {
			entityIds[i] = ids.getLong(i);
		}
		return entityIds;
	}
}
