/*
 * The v3 API call that the current thread serves.
 */
package com.calvodex.sdpod.v3api;

public class APIContext {

	private static final ThreadLocal<APIRequest> API_REQUEST = new ThreadLocal<>();

	public static APIRequest getAPIRequest() {
		return API_REQUEST.get();
	}

	public static void setAPIRequest(APIRequest apiRequest) {
		if (apiRequest == null) {
			API_REQUEST.remove();
		} else {
			API_REQUEST.set(apiRequest);
		}
	}
}
