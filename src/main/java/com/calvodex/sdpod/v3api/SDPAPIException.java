/*
 * A refused v3 API call: its status code (4001 invalid value, 4002 not allowed, ...) and the
 * fields or message key it concerns.
 */
package com.calvodex.sdpod.v3api;

import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The exception is checked and carries an API status code; service turns it into a 400 body
 * through toResponseStatus.
 */
public class SDPAPIException extends Exception {

	private final int statusCode;
	private final List<String> fields;
	private String messageKey;

	/**
	 * Refused with the message of the resource key.
	 */
	public SDPAPIException(String messageKey, int statusCode) {
		// messageKey is set after the delegating call because this(...) must come first; the field
		// list stays empty.
		this(statusCode, Collections.emptyList());
		this.messageKey = messageKey;
	}

	public SDPAPIException(int statusCode) {
		this(statusCode, Collections.emptyList());
	}

	public SDPAPIException(int statusCode, String field) {
		this(statusCode, Collections.singletonList(field));
	}

	public SDPAPIException(int statusCode, List<String> fields) {
		// The message names the code and fields for logs. The list is stored as given, and its
		// order is the order of the fields array in the response.
		super("API error " + statusCode + " on " + fields);
		this.statusCode = statusCode;
		this.fields = fields;
	}

	/**
	 * {"status_code":4000,"status":"failed","messages":[{"status_code":N,"fields":[...],"type":"failed"}]}
	 */
	public JSONObject toResponseStatus() {
		// The inner message carries the specific code, and the outer status_code is always 4000:
		// SDPAPIException(4001, "input_data") gives outer 4000 with the message {status_code:
		// 4001, type: failed, fields: [input_data]}.
		JSONObject message = new JSONObject().put("status_code", statusCode).put("type", "failed").put("fields", new JSONArray(fields));
		if (messageKey != null) {
			try {
				// The text comes from the resource bundle for the signed-in user. If the lookup
				// throws, the raw key is sent instead, so a failed lookup does not turn the
				// refusal into a 500.
				message.put("message", new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString(messageKey));
			} catch (Exception e) {
				message.put("message", messageKey);
			}
		}
		return new JSONObject().put("status_code", 4000).put("status", "failed").put("messages", new JSONArray().put(message));
	}
}
