/*
 * One v3 API call: the entity and record it addresses, the operation, its input and where it
 * comes from. A call the program makes itself is internal; an HTTP call is from the web client
 * when it names its Apiclient, and external otherwise.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class APIRequest {

	public Entity entity;
	public Long entityId;
	public NavigationInfo navigationInfo;
	public String convenienceOperationName;
	public EntityOperation operation;
	public InputData inputData;
	public Long userId;
	public final RequestPolicy requestPolicy = new RequestPolicy();

	/**
	 * How the call is checked: a call that skips authorization is one the program makes on the
	 * user's behalf after checking it itself.
	 */
	public static class RequestPolicy {
		public boolean skipAuthorization;
	}

	private final boolean internalCall;
	private final String userAgent;
	private final Map<String, Object> transients = new HashMap<>();

	/**
	 * A call the program makes itself.
	 */
	public APIRequest() {
		internalCall = true;
		userAgent = null;
	}

	public APIRequest(HttpServletRequest request) {
		internalCall = false;
		userAgent = request.getHeader("User-Agent");
		if (request.getHeader("Apiclient") != null) {
			transients.put("Apiclient", request.getHeader("Apiclient"));
		}
	}

	public Object getTransientValue(String key) {
		return transients.get(key);
	}

	public void setTransientValue(String key, Object value) {
		transients.put(key, value);
	}

	public boolean isInternalCall() {
		return internalCall;
	}

	public boolean isFromWebClient() {
		return !internalCall && transients.get("Apiclient") != null;
	}

	public boolean isExternalCall() {
		return !internalCall && transients.get("Apiclient") == null;
	}

	public boolean isFromMobileClient() {
		return userAgent != null && userAgent.toLowerCase().contains("mobile");
	}
}
