/*
 * Stand-in for SwisSQL's parsed SELECT statement over a JSqlParser Select. toString writes the
 * statement again as SQL, with the changes made to the select columns of getSelectStatement.
 */
package com.adventnet.swissqlapi.sql.statement.select;

import net.sf.jsqlparser.statement.select.ParenthesedSelect;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.Select;
import net.sf.jsqlparser.statement.select.SetOperationList;

public class SelectQueryStatement {

	private final Select select;
	private SelectStatement selectStatement;

	public SelectQueryStatement(Select select) {
		this.select = select;
	}

	/**
	 * The JSqlParser statement behind this one.
	 */
	public Select getSelect() {
		return select;
	}

	/**
	 * The select list of the statement; of a UNION or other set operation, that of its first
	 * SELECT, whose columns name the result.
	 */
	public SelectStatement getSelectStatement() {
		if (selectStatement == null) {
			selectStatement = new SelectStatement(firstPlainSelect(select));
		}
		return selectStatement;
	}

	private static PlainSelect firstPlainSelect(Select select) {
		if (select instanceof PlainSelect) {
			return (PlainSelect) select;
		}
		if (select instanceof SetOperationList) {
			return firstPlainSelect(((SetOperationList) select).getSelects().get(0));
		}
		if (select instanceof ParenthesedSelect) {
			return firstPlainSelect(((ParenthesedSelect) select).getSelect());
		}
		throw new IllegalArgumentException("No SELECT list in " + select);
	}

	@Override
	public String toString() {
		if (selectStatement != null) {
			selectStatement.applyChanges();
		}
		return select.toString();
	}
}
