/*
 * Rewrites a query report's SQL that still names tables of the old schema: each table named in
 * ReportOldSchemaTables.OLD_TABLE_NAME (in any case) becomes its NEW_TABLE_NAME, wherever the
 * statement reads it and where a column is qualified by it. An alias given to the table stays.
 */
package com.calvodex.servicedesk.reports.sdpswissql;

import com.calvodex.servicedesk.utils.SDQueryExecutor;

import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.select.AllTableColumns;
import net.sf.jsqlparser.util.TablesNamesFinder;

import java.util.Map;
import java.util.TreeMap;

public class OldSchemaReplacer {

	private final String query;

	/**
	 * True when replace changed a table name.
	 */
	public boolean isReplaced = false;

	/**
	 * The rewritten SQL after replace; the given SQL when nothing was replaced.
	 */
	public String newQuery;

	public OldSchemaReplacer(String query) {
		this.query = query;
		this.newQuery = query;
	}

	/**
	 * Parses the SQL and renames its old tables; throws when the SQL does not parse.
	 */
	public OldSchemaReplacer replace() throws Exception {
		Map<String, String> newNames = SDQueryExecutor.execQuery("SELECT OLD_TABLE_NAME, NEW_TABLE_NAME FROM ReportOldSchemaTables", ds -> {
			Map<String, String> names = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
			while (ds.next()) {
				names.put((String) ds.getValue(1), (String) ds.getValue(2));
			}
			return names;
		});
		if (newNames.isEmpty()) {
			return this;
		}
		Statement statement = CCJSqlParserUtil.parse(query);
		new Renamer(newNames).getTables(statement);
		if (isReplaced) {
			newQuery = statement.toString();
		}
		return this;
	}

	private class Renamer extends TablesNamesFinder<Void> {

		private final Map<String, String> newNames;

		Renamer(Map<String, String> newNames) {
			this.newNames = newNames;
		}

		@Override
		public <S> Void visit(Table table, S context) {
			rename(table);
			return super.visit(table, context);
		}

		@Override
		public <S> Void visit(Column column, S context) {
			rename(column.getTable());
			return super.visit(column, context);
		}

		@Override
		public <S> Void visit(AllTableColumns columns, S context) {
			rename(columns.getTable());
			return super.visit(columns, context);
		}

		private void rename(Table table) {
			if (table == null || table.getName() == null) {
				return;
			}
			String newName = newNames.get(FromTableFetcher.unquote(table.getName()));
			if (newName != null) {
				table.setName(newName);
				isReplaced = true;
			}
		}
	}
}
