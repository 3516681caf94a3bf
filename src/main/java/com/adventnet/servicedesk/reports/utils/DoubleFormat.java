/*
 * Rounds decimal values inside report expressions at fill time: to the number of decimals the
 * organization allows, while a value too small to show in those decimals keeps a minimum number of
 * significant digits instead of turning into zero.
 */
package com.adventnet.servicedesk.reports.utils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;

public class DoubleFormat {

	/**
	 * The value as text with exactly the given decimals, e.g. 2.5 with 2 decimals gives "2.50"; a
	 * non-zero value that would show as zero keeps minPrecision significant digits, e.g. 0.000123
	 * gives "0.00012". Null gives "".
	 */
	public static String format(Number value, int decimals, int minPrecision) {
		if (!isFinite(value)) {
			return String.valueOf(value);
		}
		BigDecimal rounded = round(value, decimals, minPrecision);
		if (rounded == null) {
			return "";
		}
		if (rounded.scale() < decimals) {
			rounded = rounded.setScale(decimals);
		}
		return rounded.toPlainString();
	}

	/**
	 * The value rounded as format rounds it, as a Double for values that are computed on further;
	 * null gives null.
	 */
	public static Double formatD(Double value, int decimals, int minPrecision) {
		if (!isFinite(value)) {
			return value;
		}
		BigDecimal rounded = round(value, decimals, minPrecision);
		return rounded == null ? null : rounded.doubleValue();
	}

	/**
	 * False for NaN and the infinities, which have no decimal form.
	 */
	private static boolean isFinite(Number value) {
		return !(value instanceof Double || value instanceof Float) || Double.isFinite(value.doubleValue());
	}

	private static BigDecimal round(Number value, int decimals, int minPrecision) {
		if (value == null) {
			return null;
		}
		BigDecimal exact = value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
		BigDecimal rounded = exact.setScale(Math.max(decimals, 0), RoundingMode.HALF_UP);
		if (rounded.signum() == 0 && exact.signum() != 0 && minPrecision > 0) {
			rounded = exact.round(new MathContext(minPrecision, RoundingMode.HALF_UP));
		}
		return rounded;
	}
}
