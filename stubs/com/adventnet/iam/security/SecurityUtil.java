/*
 * Stand-in for the security framework's request access: the HTTP request that the current thread
 * serves, and its path.
 */
package com.adventnet.iam.security;

import javax.servlet.http.HttpServletRequest;

public class SecurityUtil {

	private static final ThreadLocal<HttpServletRequest> CURRENT_REQUEST = new ThreadLocal<>();

	public static void setCurrentRequest(HttpServletRequest request) {
		if (request == null) {
			CURRENT_REQUEST.remove();
		} else {
			CURRENT_REQUEST.set(request);
		}
	}

	public static HttpServletRequest getCurrentRequest() {
		return CURRENT_REQUEST.get();
	}

	public static String getRequestURI(HttpServletRequest request) {
		return request.getRequestURI();
	}

	/**
	 * The path with repeated slashes folded, "." segments dropped and ".." segments applied.
	 */
	public static String getNormalizedURI(String uri) {
		return uri == null ? null : java.net.URI.create(uri.replaceAll("/{2,}", "/")).normalize().getPath();
	}
}
