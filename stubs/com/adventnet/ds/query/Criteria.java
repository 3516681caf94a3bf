/*
 * Stand-in for the query layer's condition: a column compared with a value by a QueryConstants
 * code, or two conditions joined by AND or OR. It renders as PostgreSQL text, with values written
 * as quoted literals that PostgreSQL converts to the column's type, and it is evaluated in memory
 * against the rows of a DataObject.
 */
package com.adventnet.ds.query;

import com.adventnet.persistence.Row;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.StringJoiner;
import java.util.regex.Pattern;

import org.json.JSONArray;

public class Criteria implements Cloneable {

	private Column column;
	private Object value;
	private int comparator;
	private boolean caseSensitive = true;

	private Criteria left;
	private Criteria right;
	private String operator;

	public Criteria(Column column, Object value, int comparator) {
		this(column, value, comparator, true);
	}

	public Criteria(Column column, Object value, int comparator, boolean caseSensitive) {
		if (comparator < QueryConstants.EQUAL || comparator > QueryConstants.NOT_BETWEEN) {
			throw new IllegalArgumentException("Unknown comparator " + comparator + " for " + column);
		}
		this.column = column;
		this.value = value;
		this.comparator = comparator;
		this.caseSensitive = caseSensitive;
	}

	/**
	 * Parses "alias.COLUMN=value".
	 */
	public Criteria(String text) {
		int equals = text.indexOf('=');
		if (equals < 0) {
			throw new IllegalArgumentException("Not a criteria: " + text);
		}
		String columnText = text.substring(0, equals).trim();
		int dot = columnText.lastIndexOf('.');
		this.column = dot < 0 ? new Column(null, columnText) : new Column(columnText.substring(0, dot), columnText.substring(dot + 1));
		String valueText = text.substring(equals + 1).trim();
		if (valueText.length() > 1 && valueText.startsWith("'") && valueText.endsWith("'")) {
			valueText = valueText.substring(1, valueText.length() - 1);
		}
		this.value = valueText;
		this.comparator = QueryConstants.EQUAL;
	}

	private Criteria(Criteria left, String operator, Criteria right) {
		this.left = left;
		this.operator = operator;
		this.right = right;
	}

	public Criteria and(Criteria other) {
		return other == null ? this : new Criteria(this, "AND", other);
	}

	public Criteria or(Criteria other) {
		return other == null ? this : new Criteria(this, "OR", other);
	}

	public Criteria and(Column column, Object value, int comparator) {
		return and(new Criteria(column, value, comparator));
	}

	public Criteria or(Column column, Object value, int comparator) {
		return or(new Criteria(column, value, comparator));
	}

	public Column getColumn() {
		return column;
	}

	public Object getValue() {
		return value;
	}

	/**
	 * A quoted SQL string literal of the value's text.
	 */
	public static String literal(Object value) {
		return "'" + String.valueOf(value).replace("'", "''") + "'";
	}

	/**
	 * The values of an IN or BETWEEN: an array, a Collection, a JSONArray, or one value.
	 */
	static List<Object> values(Object value) {
		List<Object> values = new ArrayList<>();
		if (value instanceof JSONArray) {
			values.addAll(((JSONArray) value).toList());
		} else if (value instanceof Collection) {
			values.addAll((Collection<?>) value);
		} else if (value != null && value.getClass().isArray()) {
			for (int i = 0; i < Array.getLength(value); i++) {
				values.add(Array.get(value, i));
			}
		} else if (value != null) {
			values.add(value);
		}
		return values;
	}

	private static String pattern(Object value, int comparator) {
		String text = String.valueOf(value);
		switch (comparator) {
		case QueryConstants.LIKE:
		case QueryConstants.NOT_LIKE:
			return text.replace('*', '%');
		case QueryConstants.STARTS_WITH:
			return escapeLike(text) + "%";
		case QueryConstants.ENDS_WITH:
			return "%" + escapeLike(text);
		default:
			return "%" + escapeLike(text) + "%";
		}
	}

	private static String escapeLike(String text) {
		return text.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
	}

	public String toSQL() throws QueryConstructionException {
		if (operator != null) {
			return "(" + left.toSQL() + " " + operator + " " + right.toSQL() + ")";
		}
		String columnSQL = column.toSQL();
		if (value instanceof Column) {
			return columnSQL + " " + symbol() + " " + ((Column) value).toSQL();
		}
		if (value == null && comparator <= QueryConstants.NOT_LIKE) {
			return columnSQL + (comparator % 2 == 0 ? " IS NULL" : " IS NOT NULL");
		}
		if (!caseSensitive) {
			columnSQL = "LOWER(CAST(" + columnSQL + " AS TEXT))";
		}
		switch (comparator) {
		case QueryConstants.IN:
		case QueryConstants.NOT_IN:
			List<Object> values = values(value);
			if (values.isEmpty()) {
				return comparator == QueryConstants.IN ? "1 = 0" : "1 = 1";
			}
			StringJoiner list = new StringJoiner(", ", columnSQL + (comparator == QueryConstants.IN ? " IN (" : " NOT IN ("), ")");
			for (Object each : values) {
				list.add(valueSQL(each));
			}
			return list.toString();
		case QueryConstants.BETWEEN:
		case QueryConstants.NOT_BETWEEN:
			List<Object> range = values(value);
			return columnSQL + (comparator == QueryConstants.BETWEEN ? " BETWEEN " : " NOT BETWEEN ") + valueSQL(range.get(0)) + " AND " + valueSQL(range.get(1));
		case QueryConstants.LIKE:
		case QueryConstants.NOT_LIKE:
		case QueryConstants.STARTS_WITH:
		case QueryConstants.ENDS_WITH:
		case QueryConstants.CONTAINS:
		case QueryConstants.NOT_CONTAINS:
			String like = comparator == QueryConstants.NOT_LIKE || comparator == QueryConstants.NOT_CONTAINS ? " NOT LIKE " : " LIKE ";
			return (caseSensitive ? "CAST(" + columnSQL + " AS TEXT)" : columnSQL) + like + valueSQL(pattern(value, comparator));
		default:
			return columnSQL + " " + symbol() + " " + valueSQL(value);
		}
	}

	private String valueSQL(Object each) {
		return caseSensitive ? literal(each) : "LOWER(" + literal(each) + ")";
	}

	private String symbol() {
		switch (comparator) {
		case QueryConstants.NOT_EQUAL:
			return "<>";
		case QueryConstants.GREATER_EQUAL:
			return ">=";
		case QueryConstants.GREATER_THAN:
			return ">";
		case QueryConstants.LESS_EQUAL:
			return "<=";
		case QueryConstants.LESS_THAN:
			return "<";
		default:
			return "=";
		}
	}

	/**
	 * Evaluates the condition on a row: its column is read from the row by name.
	 */
	public boolean matches(Row row) {
		if (operator != null) {
			return "AND".equals(operator) ? left.matches(row) && right.matches(row) : left.matches(row) || right.matches(row);
		}
		Object actual = row.get(column.getColumnName());
		switch (comparator) {
		case QueryConstants.EQUAL:
			return same(actual, value);
		case QueryConstants.NOT_EQUAL:
			return !same(actual, value);
		case QueryConstants.IN:
		case QueryConstants.NOT_IN:
			boolean found = values(value).stream().anyMatch(each -> same(actual, each));
			return comparator == QueryConstants.IN ? found : !found;
		case QueryConstants.BETWEEN:
		case QueryConstants.NOT_BETWEEN:
			List<Object> range = values(value);
			boolean inside = actual != null && compare(actual, range.get(0)) >= 0 && compare(actual, range.get(1)) <= 0;
			return comparator == QueryConstants.BETWEEN ? inside : !inside;
		case QueryConstants.GREATER_EQUAL:
			return actual != null && compare(actual, value) >= 0;
		case QueryConstants.GREATER_THAN:
			return actual != null && compare(actual, value) > 0;
		case QueryConstants.LESS_EQUAL:
			return actual != null && compare(actual, value) <= 0;
		case QueryConstants.LESS_THAN:
			return actual != null && compare(actual, value) < 0;
		default:
			if (value == null) {
				return (actual == null) == (comparator == QueryConstants.LIKE);
			}
			if (actual == null) {
				return false;
			}
			String text = caseSensitive ? String.valueOf(value) : String.valueOf(value).toLowerCase();
			String target = caseSensitive ? String.valueOf(actual) : String.valueOf(actual).toLowerCase();
			boolean like;
			if (comparator == QueryConstants.STARTS_WITH) {
				like = target.startsWith(text);
			} else if (comparator == QueryConstants.ENDS_WITH) {
				like = target.endsWith(text);
			} else if (comparator == QueryConstants.LIKE || comparator == QueryConstants.NOT_LIKE) {
				like = Pattern.compile(Pattern.quote(text).replace("*", "\\E.*\\Q"), Pattern.DOTALL).matcher(target).matches();
			} else {
				like = target.contains(text);
			}
			return comparator == QueryConstants.NOT_LIKE || comparator == QueryConstants.NOT_CONTAINS ? !like : like;
		}
	}

	private boolean same(Object actual, Object expected) {
		if (actual == null || expected == null) {
			return actual == expected;
		}
		if (actual instanceof Number && isNumber(expected)) {
			return compare(actual, expected) == 0;
		}
		String actualText = String.valueOf(actual);
		String expectedText = String.valueOf(expected);
		return caseSensitive ? actualText.equals(expectedText) : actualText.equalsIgnoreCase(expectedText);
	}

	private static boolean isNumber(Object value) {
		return value instanceof Number || String.valueOf(value).matches("-?\\d+(\\.\\d+)?");
	}

	private static int compare(Object actual, Object expected) {
		if (isNumber(actual) && isNumber(expected)) {
			return new BigDecimal(String.valueOf(actual)).compareTo(new BigDecimal(String.valueOf(expected)));
		}
		return String.valueOf(actual).compareTo(String.valueOf(expected));
	}

	@Override
	public Criteria clone() {
		try {
			return (Criteria) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public String toString() {
		try {
			return toSQL();
		} catch (QueryConstructionException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
