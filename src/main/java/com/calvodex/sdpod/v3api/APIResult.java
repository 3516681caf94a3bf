/*
 * The answer of a v3 API operation.
 */
package com.calvodex.sdpod.v3api;

import org.json.JSONObject;

public class APIResult {

	private final JSONObject result;

	public APIResult(JSONObject result) {
		this.result = result;
	}

	public JSONObject getResult() {
		return result;
	}

	/**
	 * 201 for an operation that adds, else 200.
	 */
	public int getFinalHttpStatusCode(EntityOperation operation) {
		return EntityOperation.ADD.equals(operation) ? 201 : 200;
	}
}
