/*
 * The list_info of a list call: paging and the fields asked for.
 */
package com.calvodex.sdpod.v3api;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ListInfo {

	private final JSONObject listInfo;

	public ListInfo(JSONObject listInfo) {
		this.listInfo = listInfo == null ? new JSONObject() : listInfo;
	}

	/**
	 * The fields_required names; null when none are asked for.
	 */
	public List<String> getRequiredFields() {
		if (!listInfo.has("fields_required")) {
			return null;
		}
		List<String> fields = new ArrayList<>();
		listInfo.getJSONArray("fields_required").forEach(field -> fields.add(field.toString()));
		return fields;
	}

	public int getStartIndex() {
		return Math.max(1, listInfo.optInt("start_index", 1));
	}

	public int getRowCount() {
		return listInfo.optInt("row_count", 10);
	}

	public JSONObject toJSON() {
		return listInfo;
	}
}
