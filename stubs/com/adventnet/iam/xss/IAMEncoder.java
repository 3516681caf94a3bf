/*
 * Stand-in for the security framework's output encoder: escapes text for HTML.
 */
package com.adventnet.iam.xss;

public class IAMEncoder {

	/**
	 * The text with &, <, >, " and ' written as character references; null gives "".
	 */
	public static String encodeHTML(String text) {
		if (text == null) {
			return "";
		}
		StringBuilder encoded = new StringBuilder(text.length() + 16);
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '&':
				encoded.append("&amp;");
				break;
			case '<':
				encoded.append("&lt;");
				break;
			case '>':
				encoded.append("&gt;");
				break;
			case '"':
				encoded.append("&quot;");
				break;
			case '\'':
				encoded.append("&#39;");
				break;
			default:
				encoded.append(c);
			}
		}
		return encoded.toString();
	}
}
