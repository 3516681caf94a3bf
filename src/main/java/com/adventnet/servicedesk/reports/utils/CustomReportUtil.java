/*
 * Rules of custom reports that depend on the installation's settings: the user fields that no
 * custom report may show, named by their API keys in the global config value
 * RestrictedUserAPIKeys of category Report, separated by commas.
 */
package com.adventnet.servicedesk.reports.utils;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;

import java.util.HashSet;
import java.util.Set;

public class CustomReportUtil {

	private static final CustomReportUtil INSTANCE = new CustomReportUtil();

	public static CustomReportUtil getInstance() {
		return INSTANCE;
	}

	/**
	 * The API keys (for example "phone" of the field user.phone); empty when none is set.
	 */
	public Set<String> getRestrictedAPIKeys() throws Exception {
		Set<String> keys = new HashSet<>();
		String value = GlobalConfigUtil.getInstance().getGlobalConfigValue("RestrictedUserAPIKeys", "Report");
		if (value != null) {
			for (String key : value.split(",")) {
				if (!key.trim().isEmpty()) {
					keys.add(key.trim());
				}
			}
		}
		return keys;
	}
}
