/*
 * Reads the browser (or client) and operating system from a User-Agent header.
 */
package com.adventnet.servicedesk.util;

public class UserAgentReader {

	private static final String[][] BROWSERS = { { "Edg/", "Edge" }, { "OPR/", "Opera" }, { "Chrome/", "Chrome" }, { "Firefox/", "Firefox" },
			{ "Safari/", "Safari" }, { "MSIE ", "Internet Explorer" }, { "Trident/", "Internet Explorer" }, { "PostmanRuntime/", "Postman" },
			{ "curl/", "curl" } };
	private static final String[][] SYSTEMS = { { "Windows", "Windows" }, { "Android", "Android" }, { "iPhone", "iOS" }, { "iPad", "iOS" },
			{ "Mac OS X", "Mac OS" }, { "Linux", "Linux" } };

	private final String userAgent;

	public UserAgentReader(String userAgent) {
		this.userAgent = userAgent;
	}

	/**
	 * Null when the client is not known.
	 */
	public String getBrowserName() {
		return find(BROWSERS);
	}

	/**
	 * Null when the system is not known.
	 */
	public String getBrowserOperatingSystem() {
		return find(SYSTEMS);
	}

	private String find(String[][] names) {
		for (String[] name : names) {
			if (userAgent.contains(name[0])) {
				return name[1];
			}
		}
		return null;
	}
}
