/*
 * Stand-in for the database layer's read-only query filter: tells, with JSqlParser, whether SQL
 * text is one SELECT that reads only.
 */
package com.adventnet.db.api;

import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.statement.Statements;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.Select;
import net.sf.jsqlparser.statement.select.WithItem;
import net.sf.jsqlparser.util.TablesNamesFinder;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FilterReadOnlyQueries {

	private static final Logger LOGGER = Logger.getLogger(FilterReadOnlyQueries.class.getName());

	/**
	 * True only for a single SELECT statement, at any depth free of SELECT ... INTO, locking
	 * clauses (FOR UPDATE, FOR SHARE, ...) and WITH items that insert, update or delete. Text that
	 * does not parse is not read-only.
	 */
	public static boolean isReadOnly(String sql) {
		if (sql == null) {
			return false;
		}
		try {
			Statements statements = CCJSqlParserUtil.parseStatements(sql);
			if (statements.size() != 1 || !(statements.get(0) instanceof Select)) {
				return false;
			}
			WriteFinder finder = new WriteFinder();
			finder.getTables(statements.get(0));
			return !finder.writes;
		} catch (Exception e) {
			LOGGER.log(Level.FINE, "Query is not a readable SELECT: {0}", e.getMessage());
			return false;
		}
	}

	/**
	 * Walks every SELECT of the statement, subqueries included, and notes any part that writes or
	 * locks.
	 */
	private static class WriteFinder extends TablesNamesFinder<Void> {

		private boolean writes;

		@Override
		public <S> Void visit(PlainSelect plainSelect, S context) {
			if (plainSelect.getIntoTables() != null || plainSelect.getIntoTempTable() != null) {
				writes = true;
			}
			checkSelect(plainSelect);
			return super.visit(plainSelect, context);
		}

		@Override
		public <S> Void visit(WithItem<?> withItem, S context) {
			if (withItem.getSelect() == null) {
				writes = true;
				return null;
			}
			return super.visit(withItem, context);
		}

		@Override
		public <S> Void visit(net.sf.jsqlparser.statement.select.SetOperationList list, S context) {
			checkSelect(list);
			return super.visit(list, context);
		}

		@Override
		public <S> Void visit(net.sf.jsqlparser.statement.select.ParenthesedSelect select, S context) {
			checkSelect(select);
			return super.visit(select, context);
		}

		private void checkSelect(Select select) {
			if (select.getForMode() != null || select.getForUpdateTable() != null) {
				writes = true;
			}
			List<WithItem<?>> withItems = select.getWithItemsList();
			if (withItems != null) {
				for (WithItem<?> withItem : withItems) {
					if (withItem.getSelect() == null) {
						writes = true;
					}
				}
			}
		}
	}
}
