/*
 * Formats times and dates inside report expressions at fill time: durations held as milliseconds,
 * times of day, and instants in the time zone and locale of the user that the report runs for.
 */
package com.adventnet.servicedesk.reports.utils;

import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

public class TimeFormat {

	/**
	 * How long a user's time zone and locale are kept before SDUser is read again; expressions
	 * format every row, so the settings are not read per value.
	 */
	private static final long USER_SETTINGS_TTL_MILLIS = 60000L;

	private static final Map<Long, UserSettings> USER_SETTINGS = new ConcurrentHashMap<>();

	/**
	 * A user's time zone and locale as read at loadedAt.
	 */
	static class UserSettings {
		final TimeZone zone;
		final Locale locale;
		final long loadedAt;

		UserSettings(TimeZone zone, Locale locale, long loadedAt) {
			this.zone = zone;
			this.locale = locale;
			this.loadedAt = loadedAt;
		}
	}

	/**
	 * A duration in milliseconds as hours and minutes, with seconds when there are any, e.g.
	 * 7200000 gives "2h 0m" and 3725000 gives "1h 2m 5s". A time of day (a java.util.Date such
	 * as java.sql.Time) gives "HH:mm:ss"; null gives "".
	 */
	public static String format(Object value) {
		if (value == null) {
			return "";
		}
		if (value instanceof Date) {
			return new SimpleDateFormat("HH:mm:ss").format((Date) value);
		}
		long millis = value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString().trim());
		StringBuilder text = new StringBuilder();
		if (millis < 0) {
			text.append('-');
			millis = -millis;
		}
		long seconds = millis / 1000L;
		text.append(seconds / 3600L).append("h ").append((seconds % 3600L) / 60L).append('m');
		if (seconds % 60L != 0) {
			text.append(' ').append(seconds % 60L).append('s');
		}
		return text.toString();
	}

	/**
	 * The instant as a java.util.Date, for cells that export dates as dates.
	 */
	public static Date getTime(long millis) {
		return new Date(millis);
	}

	/**
	 * The day of the instant, written with a day pattern such as "MM-dd-yyyy" in the current user's
	 * time zone; null, 0 and -1 give nullText.
	 */
	public static String getDay(Long millis, String pattern, String nullText) throws Exception {
		return formatForUser(millis, pattern, nullText);
	}

	/**
	 * The month or week of the instant, written with a pattern such as "MMM yyyy" or "'Week- 'W',
	 * 'MMM yyyy" in the current user's time zone; null, 0 and -1 give nullText.
	 */
	public static String getMonth(Long millis, String pattern, String nullText) throws Exception {
		return formatForUser(millis, pattern, nullText);
	}

	/**
	 * The year of the instant, written with a year pattern such as "yyyy" in the current user's
	 * time zone; null, 0 and -1 give nullText.
	 */
	public static String getYear(Long millis, String pattern, String nullText) throws Exception {
		return formatForUser(millis, pattern, nullText);
	}

	/**
	 * The instant to the minute, written with a pattern such as "MM-dd-yyyy hh:mm a" in the
	 * current user's time zone; null, 0 and -1 give nullText.
	 */
	public static String getTime(Long millis, String pattern, String nullText) throws Exception {
		return formatForUser(millis, pattern, nullText);
	}

	/**
	 * The instant written with the pattern in the server's own time zone.
	 */
	public static String getStandardDateFormat(long millis, String pattern) {
		return new SimpleDateFormat(pattern).format(new Date(millis));
	}

	/**
	 * The start of the instant's day in the current user's time zone, as the Date that shows that
	 * same day in the server's time zone, so that rows of one day share one value; null, 0 and -1
	 * give null.
	 */
	public static Date getYearMonthDay(Long millis) throws Exception {
		if (millis == null || millis == 0 || millis == -1) {
			return null;
		}
		LocalDate day = Instant.ofEpochMilli(millis).atZone(getUserSettings(getCurrentUserId()).zone.toZoneId()).toLocalDate();
		return Date.from(day.atStartOfDay(ZoneId.systemDefault()).toInstant());
	}

	private static String formatForUser(Long millis, String pattern, String nullText) throws Exception {
		if (millis == null || millis == 0 || millis == -1) {
			return nullText;
		}
		UserSettings settings = getUserSettings(getCurrentUserId());
		SimpleDateFormat format = new SimpleDateFormat(pattern, settings.locale);
		format.setTimeZone(settings.zone);
		return format.format(new Date(millis));
	}

	private static Long getCurrentUserId() {
		Long userId = ServiceDeskUtil.getInstance().getUserId();
		return userId != null ? userId : MDHThreadLocal.getUserId();
	}

	/**
	 * The user's time zone and locale from SDUser; the server's own when the id is null or names
	 * no user.
	 */
	static UserSettings getUserSettings(Long userId) throws Exception {
		long now = System.currentTimeMillis();
		if (userId == null) {
			return new UserSettings(TimeZone.getDefault(), Locale.getDefault(), now);
		}
		UserSettings settings = USER_SETTINGS.get(userId);
		if (settings == null || now - settings.loadedAt > USER_SETTINGS_TTL_MILLIS) {
			settings = new UserSettings(ServiceDeskUtil.getInstance().getTimeZone(userId), ResourcesUtil.getInstance().getLocale(userId), now);
			USER_SETTINGS.put(userId, settings);
		}
		return settings;
	}
}
