/*
 * Helpers for the text of JasperReports designs built in code: escaping text into Java string
 * literals, turning column descriptions and any other text into stable field and parameter names,
 * binding a field to its result column, and holding header texts as report parameters so that
 * expressions never carry them raw.
 */
package com.calvodex.servicedesk.reports.utils;

import com.adventnet.servicedesk.reports.utils.ColumnData;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import net.sf.jasperreports.crosstabs.design.JRDesignCrosstab;
import net.sf.jasperreports.crosstabs.design.JRDesignCrosstabParameter;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRParameter;
import net.sf.jasperreports.engine.JRResultSetDataSource;
import net.sf.jasperreports.engine.design.JRDesignExpression;
import net.sf.jasperreports.engine.design.JRDesignField;
import net.sf.jasperreports.engine.design.JRDesignParameter;
import net.sf.jasperreports.engine.design.JasperDesign;

public class JasperExpressionUtil {

	/**
	 * Names of the parameters that hold header texts start with this.
	 */
	private static final String HEADER_PARAMETER_PREFIX = "SD_HEADER_";
	/**
	 * Longest readable part of an identifier; together with the digest suffix an identifier stays
	 * within the 63 characters that PostgreSQL keeps of an alias.
	 */
	private static final int MAX_READABLE_LENGTH = 40;

	/**
	 * Text that can stand between double quotes in Java source: backslashes, quotes and control
	 * characters are escaped, and '$' is written as an octal escape so that JasperReports does not
	 * read "$P{", "$F{" or "$V{" inside the literal as a reference. Null gives "".
	 */
	public static String getSafeJavaStringLiteral(String text) {
		if (text == null) {
			return "";
		}
		StringBuilder literal = new StringBuilder(text.length() + 16);
		for (int i = 0; i < text.length(); i++) {
			char ch = text.charAt(i);
			switch (ch) {
			case '\\':
				literal.append("\\\\");
				break;
			case '"':
				literal.append("\\\"");
				break;
			case '\n':
				literal.append("\\n");
				break;
			case '\r':
				literal.append("\\r");
				break;
			case '\t':
				literal.append("\\t");
				break;
			case '$':
				literal.append("\\044");
				break;
			default:
				if (ch < 0x20 || ch == 0x7f) {
					literal.append(String.format("\\%03o", (int) ch));
				} else {
					literal.append(ch);
				}
			}
		}
		return literal.toString();
	}

	/**
	 * A valid Java identifier made from any text, the same for the same text: "f_" followed by the
	 * text in lower case with every character other than a letter, digit or underscore turned into
	 * '_'. When anything had to be changed or cut, a digest of the original text is appended, so
	 * different texts give different identifiers; for example "status" gives "f_status" and
	 * "Created Time" gives "f_created_time_" plus ten hex digits.
	 */
	public static String getFieldIdentifier(String text) {
		if (text == null) {
			text = "";
		}
		StringBuilder identifier = new StringBuilder("f_");
		boolean changed = false;
		for (int i = 0; i < text.length() && identifier.length() < MAX_READABLE_LENGTH + 2; i++) {
			char ch = text.charAt(i);
			if ((ch >= 'a' && ch <= 'z') || (ch >= '0' && ch <= '9') || ch == '_') {
				identifier.append(ch);
			} else if (ch >= 'A' && ch <= 'Z') {
				identifier.append(Character.toLowerCase(ch));
				changed = true;
			} else {
				identifier.append('_');
				changed = true;
			}
		}
		if (changed || identifier.length() - 2 < text.length()) {
			identifier.append('_').append(digest(text));
		}
		return identifier.toString();
	}

	/**
	 * Field name of a report column: built from the column id, or from the display name for
	 * columns that have no id. A query that feeds such a field uses this name as the column's
	 * alias.
	 */
	public static String getColumnIdentifier(String columnId, String displayName) {
		return columnId != null ? getFieldIdentifier("col" + columnId) : getFieldIdentifier("name " + displayName);
	}

	/**
	 * Same as getColumnIdentifier(COLUMN_ID, DISPLAY_NAME); a column with neither is named by its
	 * database column name or else its position.
	 */
	public static String getColumnIdentifier(ColumnData column) {
		if (column.COLUMN_ID == null && column.DISPLAY_NAME == null) {
			return getColumnIdentifier(null, column.COLUMN_NAME != null ? column.COLUMN_NAME : "#" + column.COLUMN_INDEX);
		}
		return getColumnIdentifier(column.COLUMN_ID, column.DISPLAY_NAME);
	}

	/**
	 * Names the field after getColumnIdentifier(column) and binds it to its result column: by that
	 * name as the column label when byLabel is true, otherwise by the column's position
	 * COLUMN_INDEX when it has one. The value class already set on the field is kept.
	 */
	public static void configureColumn(JRDesignField field, ColumnData column, boolean byLabel) {
		String identifier = getColumnIdentifier(column);
		field.setName(identifier);
		if (byLabel) {
			field.getPropertiesMap().setProperty(JRResultSetDataSource.PROPERTY_FIELD_COLUMN_LABEL, identifier);
		} else if (column.COLUMN_INDEX > 0) {
			field.getPropertiesMap().setProperty(JRResultSetDataSource.PROPERTY_FIELD_COLUMN_INDEX, String.valueOf(column.COLUMN_INDEX));
		}
	}

	/**
	 * Text that can stand between the quotes of a quoted SQL identifier (a column alias): double
	 * quotes, backticks and control characters are dropped and the ends trimmed, so the result may
	 * be empty. Null gives "".
	 */
	public static String getSafeFieldName(String text) {
		if (text == null) {
			return "";
		}
		StringBuilder name = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char ch = text.charAt(i);
			if (ch != '"' && ch != '`' && !Character.isISOControl(ch)) {
				name.append(ch);
			}
		}
		return name.toString().trim();
	}

	/**
	 * Text that can stand between the single quotes of an SQL string literal: each single quote
	 * is doubled and NUL characters, which no text column holds, are dropped. Null gives "".
	 */
	public static String getSafeSqlLiteral(String text) {
		if (text == null) {
			return "";
		}
		return text.replace("\0", "").replace("'", "''");
	}

	/**
	 * Expression text that yields the given text: a String parameter of the design whose default
	 * value is the text, declared on the first call for that text and reused afterwards.
	 */
	public static String getHeaderExpression(JasperDesign design, String text) throws JRException {
		String name = getHeaderParameterName(text);
		if (!design.getParametersMap().containsKey(name)) {
			JRDesignParameter parameter = new JRDesignParameter();
			parameter.setName(name);
			parameter.setValueClass(String.class);
			parameter.setForPrompting(false);
			parameter.setDefaultValueExpression(new JRDesignExpression("\"" + getSafeJavaStringLiteral(text) + "\""));
			design.addParameter(parameter);
		}
		return "$P{" + name + "}";
	}

	/**
	 * As getHeaderExpression(design, text) for an expression inside the crosstab's cells, which
	 * see only crosstab parameters: the crosstab gets a parameter of the same name that passes the
	 * report parameter on.
	 */
	public static String getHeaderExpression(JasperDesign design, JRDesignCrosstab crosstab, String text) throws JRException {
		String reportParameter = getHeaderExpression(design, text);
		String name = getHeaderParameterName(text);
		if (!crosstab.getParametersMap().containsKey(name)) {
			JRDesignCrosstabParameter parameter = new JRDesignCrosstabParameter();
			parameter.setName(name);
			parameter.setValueClass(String.class);
			parameter.setExpression(new JRDesignExpression(reportParameter));
			crosstab.addParameter(parameter);
		}
		return "$P{" + name + "}";
	}

	/**
	 * Declares on the target design every header-text parameter of the source design that it
	 * lacks, for bands cloned from one design into the other.
	 */
	public static void copyHeaderParameters(JasperDesign from, JasperDesign to) throws JRException {
		for (JRParameter parameter : from.getParametersList()) {
			if (parameter.getName().startsWith(HEADER_PARAMETER_PREFIX) && !to.getParametersMap().containsKey(parameter.getName())) {
				to.addParameter((JRDesignParameter) parameter.clone());
			}
		}
	}

	private static String getHeaderParameterName(String text) {
		return HEADER_PARAMETER_PREFIX + getFieldIdentifier(text);
	}

	/**
	 * First ten hex digits of the SHA-1 of the text's UTF-8 bytes.
	 */
	private static String digest(String text) {
		try {
			byte[] hash = MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for (int i = 0; i < 5; i++) {
				hex.append(String.format("%02x", hash[i]));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException("SHA-1 is not available", e);
		}
	}
}
