/*
 * Stand-in for SwisSQL's select column: its expression as a Vector of parts, written one after
 * the other. A part is a TableColumn (a plain column), a FunctionCalls, a nested SelectColumn or a
 * String of SQL text; a parsed expression other than a plain column is one String part. The
 * column's alias stays with the select item.
 */
package com.adventnet.swissqlapi.sql.statement.select;

import com.adventnet.swissqlapi.sql.functions.FunctionCalls;

import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.statement.select.SelectItem;

import java.util.Vector;

public class SelectColumn {

	private SelectItem selectItem;
	private Vector columnExpression = new Vector();
	private boolean changed;

	public SelectColumn() {
	}

	SelectColumn(SelectItem<?> selectItem) {
		this.selectItem = selectItem;
		Expression expression = selectItem.getExpression();
		if (expression instanceof Column) {
			Column column = (Column) expression;
			TableColumn tableColumn = new TableColumn();
			if (column.getTable() != null && column.getTable().getName() != null) {
				tableColumn.setTableName(column.getTable().getFullyQualifiedName());
			}
			tableColumn.setColumnName(column.getColumnName());
			columnExpression.add(tableColumn);
		} else {
			columnExpression.add(expression.toString());
		}
	}

	public Vector getColumnExpression() {
		return columnExpression;
	}

	public void setColumnExpression(Vector columnExpression) {
		this.columnExpression = columnExpression;
		changed = true;
	}

	SelectItem getSelectItem() {
		return selectItem;
	}

	boolean isChanged() {
		return changed && selectItem != null;
	}

	/**
	 * The expression as SQL text, without the alias.
	 */
	public String getExpressionText() {
		StringBuilder text = new StringBuilder();
		for (Object part : columnExpression) {
			if (text.length() > 0) {
				text.append(' ');
			}
			text.append(toSQL(part));
		}
		return text.toString();
	}

	/**
	 * The SQL text of one expression part.
	 */
	public static String toSQL(Object part) {
		if (part instanceof SelectColumn) {
			return ((SelectColumn) part).getExpressionText();
		}
		if (part instanceof FunctionCalls || part instanceof TableColumn) {
			return part.toString();
		}
		return String.valueOf(part);
	}
}
