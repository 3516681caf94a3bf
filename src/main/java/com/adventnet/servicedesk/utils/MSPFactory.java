/*
 * The customer accounts of the multi-customer (MSP) edition and the sites each one has.
 */
package com.adventnet.servicedesk.utils;

import com.calvodex.servicedesk.utils.SDQueryExecutor;

import java.util.LinkedHashMap;
import java.util.Map;

public class MSPFactory {

	public static class AccountUtil {

		/**
		 * The account's sites that the user is mapped to: site id to site name.
		 */
		public Map<Long, String> getSitesForAccount(Long accountId, Long userId) throws Exception {
			return SDQueryExecutor.execQuery("SELECT s.SITEID, s.SITENAME FROM SiteDefinition s JOIN AccountSiteMapping a ON a.SITEID = s.SITEID"
					+ " JOIN UserSiteMapping u ON u.SITEID = s.SITEID WHERE a.ACCOUNTID = ? AND u.USERID = ? ORDER BY s.SITEID", ds -> {
						Map<Long, String> sites = new LinkedHashMap<>();
						while (ds.next()) {
							sites.put(((Number) ds.getValue(1)).longValue(), (String) ds.getValue(2));
						}
						return sites;
					}, accountId, userId);
		}
	}

	private static final AccountUtil ACCOUNT_UTIL = new AccountUtil();

	public static AccountUtil getAccountUtil() {
		return ACCOUNT_UTIL;
	}
}
