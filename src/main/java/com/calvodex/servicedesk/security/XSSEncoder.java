/*
 * Encodes text for output in HTML pages, so that text taken from users cannot add markup or
 * scripts.
 */
package com.calvodex.servicedesk.security;

import com.adventnet.iam.xss.IAMEncoder;

public class XSSEncoder {

	private static final XSSEncoder INSTANCE = new XSSEncoder();

	public static XSSEncoder getInstance() {
		return INSTANCE;
	}

	/**
	 * The text with its HTML special characters escaped; null gives "".
	 */
	public String encodeHTML(String text) {
		return IAMEncoder.encodeHTML(text);
	}
}
