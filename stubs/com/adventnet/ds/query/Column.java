/*
 * Stand-in for the query layer's column: a column of a table alias, with an optional alias in the
 * select list. Function, Operation and CaseExpression are columns computed from others.
 */
package com.adventnet.ds.query;

import java.sql.Types;
import java.util.regex.Pattern;

public class Column implements Cloneable {

	private static final Pattern PLAIN_NAME = Pattern.compile("\\*|[A-Za-z_][A-Za-z0-9_$]*");

	private String tableAlias;
	private String columnName;
	private String columnAlias;
	private String dataType;
	private int type = Types.OTHER;

	public Column(String tableAlias, String columnName) {
		this(tableAlias, columnName, null);
	}

	public Column(String tableAlias, String columnName, String columnAlias) {
		this.tableAlias = tableAlias;
		this.columnName = columnName;
		this.columnAlias = columnAlias;
	}

	public static Column getColumn(String tableAlias, String columnName) {
		return new Column(tableAlias, columnName);
	}

	public static Column getColumn(String tableAlias, String columnName, String columnAlias) {
		return new Column(tableAlias, columnName, columnAlias);
	}

	/**
	 * A function of the given arguments: Columns, Function.ReservedParameter (verbatim SQL),
	 * numbers, or other values written as text literals.
	 */
	public static Column createFunction(String functionName, Object[] arguments) {
		return new Function(functionName, arguments);
	}

	public static Column createOperation(Operation.operationType operation, Object leftOperand, Object rightOperand) {
		return new Operation(operation, leftOperand, rightOperand);
	}

	public Column maximum() {
		return aggregate("MAX");
	}

	public Column count() {
		return aggregate("COUNT");
	}

	public Column average() {
		return aggregate("AVG");
	}

	private Column aggregate(String functionName) {
		Function function = new Function(functionName, new Object[] { this });
		function.setTableAlias(tableAlias);
		function.setColumnName(columnName);
		function.setColumnAlias(columnAlias);
		return function;
	}

	public String getTableAlias() {
		return tableAlias;
	}

	public void setTableAlias(String tableAlias) {
		this.tableAlias = tableAlias;
	}

	public String getColumnName() {
		return columnName;
	}

	public void setColumnName(String columnName) {
		this.columnName = columnName;
	}

	public String getColumnAlias() {
		return columnAlias;
	}

	public void setColumnAlias(String columnAlias) {
		this.columnAlias = columnAlias;
	}

	public String getDataType() {
		return dataType;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	/**
	 * The expression as it stands in SQL, without its alias. A column name that is not a plain
	 * identifier (or *) names no column of a table, and is refused.
	 */
	public String toSQL() throws QueryConstructionException {
		if (!PLAIN_NAME.matcher(columnName).matches()) {
			throw new QueryConstructionException("Not a column name: " + columnName);
		}
		return tableAlias == null ? columnName : tableAlias + "." + columnName;
	}

	/**
	 * A value inside an expression: a column's SQL, a number as it is, NULL, or a quoted literal.
	 */
	static String operand(Object value) throws QueryConstructionException {
		if (value instanceof Column) {
			return ((Column) value).toSQL();
		}
		if (value instanceof Function.ReservedParameter) {
			return value.toString();
		}
		if (value == null) {
			return "NULL";
		}
		if (value instanceof Number) {
			return value.toString();
		}
		return Criteria.literal(value);
	}

	@Override
	public Column clone() {
		try {
			return (Column) super.clone();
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
