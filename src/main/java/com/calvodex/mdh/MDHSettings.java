/*
 * The helpdesks (portals) of the installation, from the helpdeskdetails table, with their
 * retirement and licence state.
 */
package com.calvodex.mdh;

import com.calvodex.servicedesk.utils.SDQueryExecutor;

import java.util.LinkedHashMap;
import java.util.Map;

public class MDHSettings {

	private static final MDHSettings INSTANCE = new MDHSettings();

	public static MDHSettings getInstance() {
		return INSTANCE;
	}

	/**
	 * A helpdesk counts when it is retired, or when its licence is absent or expired. No helpdesk
	 * (null) has nothing to check.
	 */
	public boolean isRetiredOrLicenseExpiredHelpdesk(Long helpdeskId) throws Exception {
		if (helpdeskId == null) {
			return false;
		}
		return SDQueryExecutor.execQuery("SELECT IS_RETIRED, LICENSE_EXPIRY FROM helpdeskdetails WHERE ID = ?", ds -> {
			if (!ds.next()) {
				return true;
			}
			Object expiry = ds.getValue(2);
			return Boolean.TRUE.equals(ds.getValue(1)) || expiry == null || ((Number) expiry).longValue() < System.currentTimeMillis();
		}, helpdeskId);
	}

	/**
	 * True when the installation has more than one helpdesk.
	 */
	public boolean isMDHSetup() throws Exception {
		return SDQueryExecutor.execQuery("SELECT count(*) FROM helpdeskdetails", ds -> ds.next() && ((Number) ds.getValue(1)).longValue() > 1);
	}

	/**
	 * Helpdesk id to display name.
	 */
	public Map getHelpdeskDetails() throws Exception {
		return SDQueryExecutor.execQuery("SELECT ID, DISPLAYNAME FROM helpdeskdetails ORDER BY ID", ds -> {
			Map<Long, String> details = new LinkedHashMap<>();
			while (ds.next()) {
				details.put(((Number) ds.getValue(1)).longValue(), (String) ds.getValue(2));
			}
			return details;
		});
	}
}
