/*
 * The sites a technician is associated with, from UserSiteMapping.
 */
package com.calvodex.servicedesk.utils;

import java.util.ArrayList;
import java.util.Collection;

public class TechSiteMappingUtil {

	private static final TechSiteMappingUtil INSTANCE = new TechSiteMappingUtil();

	public static TechSiteMappingUtil getInstance() {
		return INSTANCE;
	}

	/**
	 * The ids of the user's sites in ascending order; empty for a user without sites.
	 */
	public Collection<Long> getAssociatedSites(Long userId) throws Exception {
		return SDQueryExecutor.execQuery("SELECT SITEID FROM UserSiteMapping WHERE USERID = ? ORDER BY SITEID", ds -> {
			Collection<Long> sites = new ArrayList<>();
			while (ds.next()) {
				sites.add(((Number) ds.getValue(1)).longValue());
			}
			return sites;
		}, userId);
	}
}
