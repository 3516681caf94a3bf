/*
 * Named date ranges (today, last_week, ...) as epoch milliseconds in a user's time zone.
 */
package com.adventnet.servicedesk.common;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.IsoFields;
import java.time.temporal.TemporalAdjusters;
import java.util.Hashtable;

public class DateTime {

	/**
	 * The range in the time zone of the signed-in user.
	 */
	public static Hashtable determine_From_To_Times(String rangeName) throws Exception {
		return determine_From_To_Times(rangeName, ServiceDeskUtil.getInstance().getUserId());
	}

	/**
	 * "date1" is the first millisecond of the range and "date2" its last, as Longs. Weeks start
	 * on Sunday.
	 */
	public static Hashtable determine_From_To_Times(String rangeName, Long userId) throws Exception {
		// The user's zone decides both which date is today and where each day begins, so users in
		// different zones can get different ranges at the same instant.
		ZoneId zone = ServiceDeskUtil.getInstance().getTimeZone(userId).toZoneId();
		LocalDate today = LocalDate.now(zone);
		// previousOrSame keeps today when it is a Sunday; on a Wednesday the week starts three
		// days earlier.
		LocalDate weekStart = today.with(TemporalAdjusters.previousOrSame(DayOfWeek.SUNDAY));
		// Day 1 of the ISO quarter is the first day of January, April, July or October.
		LocalDate quarterStart = today.with(IsoFields.DAY_OF_QUARTER, 1);
		LocalDate from;
		LocalDate to;
		switch (rangeName) {
		case "today":
			from = today;
			to = today;
			break;
		case "yesterday":
			from = today.minusDays(1);
			to = from;
			break;
		case "this_week":
			from = weekStart;
			to = weekStart.plusDays(6);
			break;
		case "last_week":
			from = weekStart.minusWeeks(1);
			to = weekStart.minusDays(1);
			break;
		case "this_month":
			from = today.withDayOfMonth(1);
			to = today.with(TemporalAdjusters.lastDayOfMonth());
			break;
		case "last_month":
			from = today.withDayOfMonth(1).minusMonths(1);
			// The day before this month's first is the last day of the previous month, whatever
			// its length.
			to = today.withDayOfMonth(1).minusDays(1);
			break;
		case "this_quarter":
			from = quarterStart;
			to = quarterStart.plusMonths(3).minusDays(1);
			break;
		case "last_quarter":
			from = quarterStart.minusMonths(3);
			to = quarterStart.minusDays(1);
			break;
		case "this_year":
			from = today.withDayOfYear(1);
			to = today.with(TemporalAdjusters.lastDayOfYear());
			break;
		case "last_year":
			from = today.withDayOfYear(1).minusYears(1);
			to = today.withDayOfYear(1).minusDays(1);
			break;
		default:
			// A null name fails before this, since a switch on a null String throws
			// NullPointerException.
			throw new IllegalArgumentException("Unknown date range " + rangeName);
		}
		Hashtable range = new Hashtable();
		range.put("date1", from.atStartOfDay(zone).toInstant().toEpochMilli());
		// Taking one millisecond before the next day's start covers days of 23 or 25 hours at
		// daylight-saving changes exactly.
		range.put("date2", to.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli() - 1);
		return range;
	}
}
