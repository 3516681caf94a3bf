/*
 * Text helpers for report cells: the stored text of a cell, reducing HTML to plain text and
 * shortening long texts. Report expressions call them at fill time, so they accept null.
 */
package com.adventnet.servicedesk.common;

public class StringUtil {

	private static final StringUtil INSTANCE = new StringUtil();

	/**
	 * Marks the end of a text that was cut short.
	 */
	private static final String TRIM_MARK = "...";

	public static StringUtil getInstance() {
		return INSTANCE;
	}

	/**
	 * The text as a report cell shows it: the exporters escape markup for their own format, so
	 * the stored text stays as it is. Null stays null.
	 */
	public String replaceVulnarableChar(String text) {
		return text;
	}

	/**
	 * The text of HTML content without its tags: line breaks, paragraph and division ends become
	 * new lines, style blocks and comments are dropped, the result is trimmed and, when maxLength
	 * is not -1, cut to that length. Entities are left as they are. Null stays null.
	 */
	public String getUnHTMLTrimmedString(String html, int maxLength) {
		if (html == null) {
			return null;
		}
		String text = html.replaceAll("(?is)<style.*?</style>", "")
				.replaceAll("(?s)<!--.*?-->", "")
				.replaceAll("(?i)<br\\s*/?>|</p>|</div>|</li>", "\n")
				.replaceAll("(?s)<[^>]*>", "")
				.replaceAll("[ \\t]*\\n[ \\t]*(\\n[ \\t]*)+", "\n\n")
				.trim();
		return maxLength == -1 ? text : getTrimmedString(text, maxLength);
	}

	/**
	 * As getUnHTMLTrimmedString(html, maxLength); the module names the caller and does not change
	 * the result.
	 */
	public String getUnHTMLTrimmedString(String html, int maxLength, String module) {
		return getUnHTMLTrimmedString(html, maxLength);
	}

	/**
	 * The text cut to maxLength characters, ending with "..." when it was cut; texts within the
	 * limit and null are returned as they are.
	 */
	public String getTrimmedString(String text, int maxLength) {
		if (text == null || maxLength < 0 || text.length() <= maxLength) {
			return text;
		}
		if (maxLength <= TRIM_MARK.length()) {
			return text.substring(0, maxLength);
		}
		return text.substring(0, maxLength - TRIM_MARK.length()) + TRIM_MARK;
	}

	/**
	 * Where the text contains what is searched for, ignoring case: its "first" or "last"
	 * occurrence, at the "start" of it or just after its "end"; -1 when it does not occur. For
	 * example getIndex("select a GROUP BY a", " group by ", "first", "start") gives 8.
	 */
	public int getIndex(String text, String searched, String occurrence, String position) {
		int index = -1;
		for (int i = 0; i + searched.length() <= text.length(); i++) {
			if (text.regionMatches(true, i, searched, 0, searched.length())) {
				index = i;
				if (!"last".equals(occurrence)) {
					break;
				}
			}
		}
		if (index < 0) {
			return -1;
		}
		return "end".equals(position) ? index + searched.length() : index;
	}
}
