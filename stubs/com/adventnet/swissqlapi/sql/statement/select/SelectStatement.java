/*
 * Stand-in for SwisSQL's SELECT clause: the select items of one JSqlParser PlainSelect.
 */
package com.adventnet.swissqlapi.sql.statement.select;

import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.statement.select.AllColumns;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.SelectItem;

import java.util.Vector;

public class SelectStatement {

	private final PlainSelect plainSelect;
	private Vector selectItems;

	SelectStatement(PlainSelect plainSelect) {
		this.plainSelect = plainSelect;
	}

	/**
	 * One entry per select item, in order: a SelectColumn for an expression, the text ("*",
	 * "t.*") for a star. The same Vector and SelectColumns are returned on every call, so changes
	 * to them reach the statement's toString.
	 */
	public Vector getSelectItemList() {
		if (selectItems == null) {
			selectItems = new Vector();
			for (SelectItem<?> item : plainSelect.getSelectItems()) {
				if (item.getExpression() instanceof AllColumns) {
					selectItems.add(item.toString());
				} else {
					selectItems.add(new SelectColumn(item));
				}
			}
		}
		return selectItems;
	}

	/**
	 * Puts the changed column expressions back into the parse tree, each parsed from its text.
	 */
	void applyChanges() {
		if (selectItems == null) {
			return;
		}
		for (Object item : selectItems) {
			if (item instanceof SelectColumn && ((SelectColumn) item).isChanged()) {
				SelectColumn column = (SelectColumn) item;
				try {
					column.getSelectItem().setExpression(CCJSqlParserUtil.parseExpression(column.getExpressionText()));
				} catch (Exception e) {
					throw new IllegalStateException("Select column does not parse: " + column.getExpressionText(), e);
				}
			}
		}
	}
}
