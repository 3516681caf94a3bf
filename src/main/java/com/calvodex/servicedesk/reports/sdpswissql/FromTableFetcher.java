/*
 * Collects the tables that a parsed SELECT reads: those of its FROM clauses and joins, at every
 * depth of subqueries and WITH items (the names of WITH items themselves are not tables), with the
 * aliases given to them. The table list is kept per thread until clearFromTables empties it, so
 * that the fetchers of one run add to one list.
 */
package com.calvodex.servicedesk.reports.sdpswissql;

import com.adventnet.swissqlapi.sql.statement.select.SelectQueryStatement;

import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.util.TablesNamesFinder;

import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class FromTableFetcher {

	private static final ThreadLocal<Set<Object>> FROM_TABLES = ThreadLocal.withInitial(LinkedHashSet::new);

	/**
	 * Alias to table name, both without quotes; the alias is matched in any case.
	 */
	public Map<String, String> aliasMap = new TreeMap<>(Comparator.nullsFirst(String.CASE_INSENSITIVE_ORDER));

	public FromTableFetcher(SelectQueryStatement statement) {
		Statement select = statement.getSelect();
		for (String table : new AliasFinder().getTables(select)) {
			FROM_TABLES.get().add(tableName(table));
		}
	}

	/**
	 * Empties this thread's table list.
	 */
	public static void clearFromTables() {
		FROM_TABLES.get().clear();
	}

	/**
	 * The table names (String, without schema or quotes) collected on this thread since the last
	 * clearFromTables.
	 */
	public Set<Object> getFromTablesList() {
		return FROM_TABLES.get();
	}

	/**
	 * The last part of a possibly schema-qualified name, without quotes.
	 */
	static String tableName(String qualifiedName) {
		String name = qualifiedName.substring(qualifiedName.lastIndexOf('.') + 1);
		return unquote(name);
	}

	static String unquote(String name) {
		if (name.length() > 1 && (name.startsWith("\"") && name.endsWith("\"") || name.startsWith("[") && name.endsWith("]") || name.startsWith("`") && name.endsWith("`"))) {
			return name.substring(1, name.length() - 1);
		}
		return name;
	}

	private class AliasFinder extends TablesNamesFinder<Void> {

		@Override
		public <S> Void visit(Table table, S context) {
			super.visit(table, context);
			if (table.getAlias() != null && table.getName() != null) {
				aliasMap.put(unquote(table.getAlias().getName()), unquote(table.getName()));
			}
			return null;
		}
	}
}
