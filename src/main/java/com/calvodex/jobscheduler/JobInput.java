/*
 * The stored input of a queued job, a JSON object of named values.
 */
package com.calvodex.jobscheduler;

import org.json.JSONObject;

public class JobInput extends JSONObject {

	public JobInput() {
	}

	public JobInput(String json) {
		super(json);
	}
}
