/*
 * Stand-in for the SwisSQL conversion API: parses one SELECT statement, handing the parsing to
 * JSqlParser, into the SwisSQL statement classes of sql.statement.select.
 */
package com.adventnet.swissqlapi;

import com.adventnet.swissqlapi.sql.statement.select.SelectQueryStatement;

import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.select.Select;

public class SwisSQLAPI {

	private final String sql;

	public SwisSQLAPI(String sql) {
		this.sql = sql;
	}

	/**
	 * The parsed SELECT; any other statement, or text that does not parse, throws.
	 */
	public SelectQueryStatement parse() throws Exception {
		Statement statement = CCJSqlParserUtil.parse(sql);
		if (!(statement instanceof Select)) {
			throw new Exception("Not a SELECT statement: " + sql);
		}
		return new SelectQueryStatement((Select) statement);
	}
}
