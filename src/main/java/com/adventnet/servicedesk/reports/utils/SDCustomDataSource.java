/*
 * A report data source whose values pass through per-column transformers, for list-view exports:
 * the transformer of a column is found by the column label (the description of the query report's
 * field) or else by the field name, and is either a Map from the value's text to the value shown
 * or a java.util.function.Function applied to the value. Values without a transformer, and values
 * a Map does not list, are kept.
 */
package com.adventnet.servicedesk.reports.utils;

import java.sql.ResultSet;
import java.util.Map;
import java.util.function.Function;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

public class SDCustomDataSource extends CustomDataSource {

	private final Map transformers;

	public SDCustomDataSource(ResultSet resultSet, Map transformers) {
		super(resultSet);
		this.transformers = transformers;
	}

	@Override
	public Object getFieldValue(JRField field) throws JRException {
		Object value = super.getFieldValue(field);
		Object transformer = field.getDescription() != null && transformers.containsKey(field.getDescription())
				? transformers.get(field.getDescription()) : transformers.get(field.getName());
		if (transformer instanceof Map) {
			Map replacements = (Map) transformer;
			String key = value == null ? null : value.toString();
			return replacements.containsKey(key) ? replacements.get(key) : value;
		}
		if (transformer instanceof Function) {
			return ((Function) transformer).apply(value);
		}
		return value;
	}
}
