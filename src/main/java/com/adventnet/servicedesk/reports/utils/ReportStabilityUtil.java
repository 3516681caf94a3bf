/*
 * Limits that keep report runs within bounds, read from the global config values of category
 * ReportStability.
 */
package com.adventnet.servicedesk.reports.utils;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;

public class ReportStabilityUtil {

	private static final ReportStabilityUtil INSTANCE = new ReportStabilityUtil();

	public static ReportStabilityUtil getInstance() {
		return INSTANCE;
	}

	/**
	 * How many characters of a long text a report cell shows: DESC_CHARACTERS_SIZE_LIMIT, where 0,
	 * the value when unset, means the whole text.
	 */
	public int getDescCharactersSizeLimit() throws Exception {
		return Integer.parseInt(GlobalConfigUtil.getInstance().getGlobalConfigValue("DESC_CHARACTERS_SIZE_LIMIT", "ReportStability", "0").trim());
	}
}
