/*
 * Keeps text that a query report's SQL itself puts in its result from acting as a spreadsheet
 * formula when the report is exported (CSV, XLS, XLSX): a string literal that is a column of the
 * result and starts with =, +, -, @, a tab or a carriage return gets a leading apostrophe, which
 * spreadsheets read as "text".
 */
package com.calvodex.servicedesk.reports.sdpswissql;

import net.sf.jsqlparser.expression.StringValue;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.select.ParenthesedSelect;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.Select;
import net.sf.jsqlparser.statement.select.SelectItem;
import net.sf.jsqlparser.statement.select.SetOperationList;

import java.util.logging.Level;
import java.util.logging.Logger;

public class FormulaEncoder {

	private static final Logger LOGGER = Logger.getLogger(FormulaEncoder.class.getName());

	private static final String FORMULA_STARTS = "=+-@\t\r";

	/**
	 * The SQL with such literals encoded, written again from its parse; the SQL as given when no
	 * literal needs it, or when it is not a SELECT that parses.
	 */
	public static String encode(String sql) {
		if (sql == null) {
			return null;
		}
		try {
			Statement statement = CCJSqlParserUtil.parse(sql);
			if (statement instanceof Select && encodeResultLiterals((Select) statement)) {
				return statement.toString();
			}
		} catch (Exception e) {
			LOGGER.log(Level.FINE, "Report :: Query left as it is, it does not parse: {0}", e.getMessage());
		}
		return sql;
	}

	/**
	 * Encodes the literals among the select items that make the result's columns: those of the
	 * statement's SELECT, or of each SELECT of a UNION or other set operation. Literals of
	 * subqueries are left alone, as they may be compared with data. True when one was encoded.
	 */
	private static boolean encodeResultLiterals(Select select) {
		boolean encoded = false;
		if (select instanceof PlainSelect) {
			for (SelectItem<?> item : ((PlainSelect) select).getSelectItems()) {
				if (item.getExpression() instanceof StringValue) {
					StringValue literal = (StringValue) item.getExpression();
					String value = literal.getValue();
					if (!value.isEmpty() && FORMULA_STARTS.indexOf(value.charAt(0)) >= 0) {
						literal.setValue("''" + value);
						encoded = true;
					}
				}
			}
		} else if (select instanceof SetOperationList) {
			for (Select part : ((SetOperationList) select).getSelects()) {
				encoded |= encodeResultLiterals(part);
			}
		} else if (select instanceof ParenthesedSelect) {
			encoded = encodeResultLiterals(((ParenthesedSelect) select).getSelect());
		}
		return encoded;
	}
}
