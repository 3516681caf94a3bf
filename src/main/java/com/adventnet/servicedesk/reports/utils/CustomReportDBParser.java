/*
 * Works out which tables a custom report of a module reads and how they are joined, from the
 * report metadata: ReportSubModules (table and alias of each sub-module), ReportSubModuleJoins
 * (join order, criteria and type) and ReportColumnDetails (the sub-module of each column).
 */
package com.adventnet.servicedesk.reports.utils;

import com.adventnet.persistence.Row;
import com.calvodex.servicedesk.utils.SDQueryExecutor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public class CustomReportDBParser {

	public CustomReportDBParser() {
	}

	/**
	 * The join rows (ReportSubModules rows carrying SUBMODULE_ID, MODULE_ID, TABLE_NAME,
	 * TABLE_ALIAS, CRITERIA, JOIN_TYPE, CUSTOM_CRITERIA and ISMULTIVALUE) of the sub-modules that
	 * the given columns need, in join order: row 0 is the module's base table, and every other row
	 * comes after the row whose alias its CRITERIA ("base_alias.COL=alias.COL") names, which is
	 * added when no column needs it. Null, -1 and unknown column ids are passed over. Empty for a
	 * module without sub-modules.
	 */
	public Vector<Row> getJoinTables(Long moduleId, ArrayList columnIds) throws Exception {
		ArrayList<Row> moduleRows = SDQueryExecutor.execQuery("SELECT s.SUBMODULE_ID, s.MODULE_ID, s.TABLE_NAME, s.TABLE_ALIAS, j.CRITERIA, j.JOIN_TYPE, j.CUSTOM_CRITERIA, j.ISMULTIVALUE"
				+ " FROM ReportSubModules s JOIN ReportSubModuleJoins j ON j.SUBMODULE_ID = s.SUBMODULE_ID"
				+ " WHERE s.MODULE_ID = ? ORDER BY j.JOIN_ORDER, s.SUBMODULE_ID", ds -> {
					ArrayList<Row> rows = new ArrayList<>();
					while (ds.next()) {
						Row row = new Row("ReportSubModules");
						row.set("SUBMODULE_ID", ((Number) ds.getValue(1)).longValue());
						row.set("MODULE_ID", ((Number) ds.getValue(2)).longValue());
						row.set("TABLE_NAME", ds.getValue(3));
						row.set("TABLE_ALIAS", ds.getValue(4));
						row.set("CRITERIA", ds.getValue(5));
						row.set("JOIN_TYPE", ds.getValue(6));
						row.set("CUSTOM_CRITERIA", ds.getValue(7));
						row.set("ISMULTIVALUE", ds.getValue(8));
						rows.add(row);
					}
					return rows;
				}, moduleId);
		Vector<Row> joinTables = new Vector<>();
		if (moduleRows.isEmpty()) {
			return joinTables;
		}
		Map<Long, Long> subModuleOfColumn = SDQueryExecutor.execQuery("SELECT c.COLUMN_ID, c.SUBMODULE_ID FROM ReportColumnDetails c"
				+ " JOIN ReportSubModules s ON s.SUBMODULE_ID = c.SUBMODULE_ID WHERE s.MODULE_ID = ?", ds -> {
					Map<Long, Long> subModules = new HashMap<>();
					while (ds.next()) {
						subModules.put(((Number) ds.getValue(1)).longValue(), ((Number) ds.getValue(2)).longValue());
					}
					return subModules;
				}, moduleId);

		Set<Long> needed = new LinkedHashSet<>();
		needed.add(moduleRows.get(0).getLong("SUBMODULE_ID"));
		if (columnIds != null) {
			for (Object columnId : columnIds) {
				Long subModuleId = columnId == null ? null : subModuleOfColumn.get(toLong(columnId));
				if (subModuleId != null) {
					needed.add(subModuleId);
				}
			}
		}
		// Adds the sub-modules that needed ones join to, until every join has its base table.
		boolean added = true;
		while (added) {
			added = false;
			for (Row row : moduleRows) {
				if (!needed.contains(row.getLong("SUBMODULE_ID"))) {
					continue;
				}
				Row base = findRowByAlias(moduleRows, getBaseAlias(row.getString("CRITERIA")));
				if (base != null && base != row && needed.add(base.getLong("SUBMODULE_ID"))) {
					added = true;
				}
			}
		}
		for (Row row : moduleRows) {
			if (needed.contains(row.getLong("SUBMODULE_ID"))) {
				joinTables.add(row);
			}
		}
		return joinTables;
	}

	private static Long toLong(Object columnId) {
		try {
			return Long.valueOf(columnId.toString().trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * The alias before the first dot of the criteria's left side; null for "NIL" or criteria
	 * without "=".
	 */
	private static String getBaseAlias(String criteria) {
		int equals = criteria == null ? -1 : criteria.indexOf('=');
		if (equals < 0) {
			return null;
		}
		String left = criteria.substring(0, equals);
		int dot = left.indexOf('.');
		return dot < 0 ? null : left.substring(0, dot).trim();
	}

	private static Row findRowByAlias(ArrayList<Row> rows, String alias) {
		if (alias == null) {
			return null;
		}
		for (Row row : rows) {
			if (alias.equals(row.getString("TABLE_ALIAS").trim())) {
				return row;
			}
		}
		return null;
	}
}
