/*
 * Helpers of the v3 API.
 */
package com.calvodex.servicedesk.v3api.utils;

import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

public class SDPAPIUtil {

	/**
	 * The text of the key in the current user's language.
	 */
	public static String getI18NString(String key) throws Exception {
		return new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString(key);
	}
}
