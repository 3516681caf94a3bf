/*
 * Formats instants for a user: in the time zone and locale that the user's SDUser row names.
 * Report expressions call it at fill time.
 */
package com.adventnet.servicedesk.util;

import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class TimeZoneUtil {

	/**
	 * The instant formatted with the pattern in the user's time zone and locale; with a null id, or
	 * an id that names no user, the JVM's default zone and locale are used.
	 */
	public static String getDatePersonalized(long millis, String pattern, Long userId) throws Exception {
		SimpleDateFormat format = new SimpleDateFormat(pattern, ResourcesUtil.getInstance().getLocale(userId));
		format.setTimeZone(ServiceDeskUtil.getInstance().getTimeZone(userId));
		return format.format(new Date(millis));
	}
}
