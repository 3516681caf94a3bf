/*
 * One changed field of a record: its name with the old and new value.
 */
package com.calvodex.sdpod.v3api;

import org.json.JSONObject;

public class FieldDiff {

	private final String fieldOrColName;
	private final Object oldValue;
	private final Object newValue;

	public FieldDiff(String fieldOrColName, Object oldValue, Object newValue) {
		this.fieldOrColName = fieldOrColName;
		this.oldValue = oldValue;
		this.newValue = newValue;
	}

	public String getFieldOrColName() {
		return fieldOrColName;
	}

	public JSONObject toJSON() {
		return new JSONObject().put("field", fieldOrColName).put("old_value", oldValue == null ? JSONObject.NULL : oldValue)
				.put("new_value", newValue == null ? JSONObject.NULL : newValue);
	}
}
