/*
 * The address of the client that made a request: the first address of X-Forwarded-For when the
 * request comes through a trusted proxy (GlobalConfig Security/TRUSTED_PROXIES, comma separated),
 * else the connection's remote address.
 */
package com.calvodex.servicedesk.security;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;

import java.util.Arrays;

import javax.servlet.http.HttpServletRequest;

public class TrustedProxyUtil {

	public static String getClientIP(HttpServletRequest request) throws Exception {
		String remote = request.getRemoteAddr();
		String forwarded = request.getHeader("X-Forwarded-For");
		String proxies = GlobalConfigUtil.getInstance().getGlobalConfigValue("TRUSTED_PROXIES", "Security");
		if (forwarded != null && proxies != null && Arrays.stream(proxies.split(",")).map(String::trim).anyMatch(remote::equals)) {
			return forwarded.split(",")[0].trim();
		}
		return remote;
	}
}
