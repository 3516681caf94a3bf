/*
 * The rows of an API report as a JasperReports data source: each row a JSON object keyed by the
 * report fields' names (JasperExpressionUtil.getColumnIdentifier of their columns), each value
 * given in its field's class.
 */
package com.calvodex.servicedesk.reports.apifw.utils;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

import org.json.JSONArray;
import org.json.JSONObject;

public class APIReportCustomDataSource implements JRDataSource {

	private final JSONArray rows;
	private int index = -1;

	/**
	 * A null array becomes an empty one, so next() then returns false at once.
	 */
	public APIReportCustomDataSource(JSONArray rows) {
		this.rows = rows == null ? new JSONArray() : rows;
	}

	@Override
	public boolean next() throws JRException {
		// The index starts at -1, before the first row; the pre-increment makes the first call
		// point at row 0. With 3 rows, calls return true, true, true, then false at index 3.
		return ++index < rows.length();
	}

	@Override
	public Object getFieldValue(JRField field) throws JRException {
		JSONObject row = rows.getJSONObject(index);
		Object value = row.opt(field.getName());
		// A missing key (null from opt) and a stored JSON null both give the field null.
		if (value == null || value == JSONObject.NULL) {
			return null;
		}
		Class<?> type = field.getValueClass();
		if (type == String.class || type == Object.class) {
			// Any value becomes its text here, so the number 5 gives "5".
			return value.toString();
		}
		if (type == Long.class) {
			// A number is narrowed, so 3.7 gives 3; text is parsed, and text that is not a number
			// throws NumberFormatException.
			return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString());
		}
		if (type == Integer.class) {
			return value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(value.toString());
		}
		if (type == Double.class) {
			return value instanceof Number ? ((Number) value).doubleValue() : Double.valueOf(value.toString());
		}
		if (type == Boolean.class) {
			return value instanceof Boolean ? value : Boolean.valueOf(value.toString());
		}
		if (type == java.util.Date.class) {
			// Numbers and numeric text are read as epoch milliseconds.
			return new java.util.Date(value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString()));
		}
		// Any other field class gets the value only when it already is of that class.
		if (!type.isInstance(value)) {
			throw new JRException("The value of " + field.getName() + " is not a " + type.getName());
		}
		return value;
	}
}
