/*
 * Formats instants for a user: in the time zone and locale that the user's SDUser row names.
 * Report expressions call it at fill time.
 */
package com.adventnet.servicedesk.util;

import com.calvodex.servicedesk.utils.SDQueryExecutor;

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
		TimeZone zone = TimeZone.getDefault();
		Locale locale = Locale.getDefault();
		if (userId != null) {
			String[] settings = SDQueryExecutor.execQuery("SELECT TIMEZONE, LANGUAGE, COUNTRY FROM SDUser WHERE USERID = ?",
					ds -> ds.next() ? new String[] { (String) ds.getValue(1), (String) ds.getValue(2), (String) ds.getValue(3) } : null, userId);
			if (settings != null) {
				zone = TimeZone.getTimeZone(settings[0]);
				locale = new Locale(settings[1], settings[2]);
			}
		}
		SimpleDateFormat format = new SimpleDateFormat(pattern, locale);
		format.setTimeZone(zone);
		return format.format(new Date(millis));
	}
}
