/*
 * Keeps text that a query report's SQL itself puts in its result from acting as a spreadsheet
 * formula when the report is exported (CSV, XLS, XLSX): a string literal in a select list that
 * starts with =, +, -, @, a tab or a carriage return gets a leading apostrophe, which spreadsheets
 * read as "text".
 */
package com.calvodex.servicedesk.reports.sdpswissql;

import net.sf.jsqlparser.expression.StringValue;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.SelectItem;
import net.sf.jsqlparser.util.TablesNamesFinder;

import java.util.logging.Level;
import java.util.logging.Logger;

public class FormulaEncoder {

	private static final Logger LOGGER = Logger.getLogger(FormulaEncoder.class.getName());

	private static final String FORMULA_STARTS = "=+-@\t\r";

	/**
	 * The SQL with such literals encoded, written again from its parse; the SQL as given when no
	 * literal needs it, or when it does not parse.
	 */
	public static String encode(String sql) {
		if (sql == null) {
			return null;
		}
		try {
			Statement statement = CCJSqlParserUtil.parse(sql);
			LiteralEncoder encoder = new LiteralEncoder();
			encoder.getTables(statement);
			return encoder.encoded ? statement.toString() : sql;
		} catch (Exception e) {
			LOGGER.log(Level.FINE, "Report :: Query left as it is, it does not parse: {0}", e.getMessage());
			return sql;
		}
	}

	/**
	 * Visits every SELECT, subqueries included, and encodes the literals that are select items.
	 */
	private static class LiteralEncoder extends TablesNamesFinder<Void> {

		private boolean encoded;

		@Override
		public <S> Void visit(PlainSelect plainSelect, S context) {
			for (SelectItem<?> item : plainSelect.getSelectItems()) {
				if (item.getExpression() instanceof StringValue) {
					StringValue literal = (StringValue) item.getExpression();
					String value = literal.getValue();
					if (!value.isEmpty() && FORMULA_STARTS.indexOf(value.charAt(0)) >= 0) {
						literal.setValue("''" + value);
						encoded = true;
					}
				}
			}
			return super.visit(plainSelect, context);
		}
	}
}
