/*
 * The helpdesks (portals) of the installation, from the helpdeskdetails table, with their
 * retirement and licence state; and the restriction of report queries to the helpdesk of the
 * current thread, on the tables that have a HELPDESKID column.
 */
package com.calvodex.mdh;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.utils.SDQueryExecutor;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.sf.jsqlparser.expression.Alias;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.util.TablesNamesFinder;

public class MDHSettings {

	private static final MDHSettings INSTANCE = new MDHSettings();

	public static MDHSettings getInstance() {
		return INSTANCE;
	}

	/**
	 * A helpdesk counts when it is retired, or when its licence is absent or expired. No helpdesk
	 * (null, or -1 as the thread context gives it) is an unknown helpdesk, and counts too.
	 */
	public boolean isRetiredOrLicenseExpiredHelpdesk(Long helpdeskId) throws Exception {
		return SDQueryExecutor.execQuery("SELECT IS_RETIRED, LICENSE_EXPIRY FROM helpdeskdetails WHERE ID = ?", ds -> {
			if (!ds.next()) {
				return true;
			}
			Object expiry = ds.getValue(2);
			return Boolean.TRUE.equals(ds.getValue(1)) || expiry == null || ((Number) expiry).longValue() < System.currentTimeMillis();
		}, helpdeskId);
	}

	/**
	 * True when the installation has more than one helpdesk.
	 */
	public boolean isMDHSetup() throws Exception {
		return SDQueryExecutor.execQuery("SELECT count(*) FROM helpdeskdetails", ds -> ds.next() && ((Number) ds.getValue(1)).longValue() > 1);
	}

	/**
	 * Helpdesk id to display name.
	 */
	public Map getHelpdeskDetails() throws Exception {
		return SDQueryExecutor.execQuery("SELECT ID, DISPLAYNAME FROM helpdeskdetails ORDER BY ID", ds -> {
			Map<Long, String> details = new LinkedHashMap<>();
			while (ds.next()) {
				details.put(((Number) ds.getValue(1)).longValue(), (String) ds.getValue(2));
			}
			return details;
		});
	}

	/**
	 * Restricts the query's base table to the thread's helpdesk (HELPDESKID equal to it, ANDed
	 * with the query's criteria) when the thread has a helpdesk and the table has that column;
	 * otherwise the query is left as it is.
	 */
	public void updateHelpdeskCriteria(SelectQuery query) throws Exception {
		Long helpdeskId = MDHThreadLocal.getHelpdesk();
		Table baseTable = query.getTableList().get(0);
		if (helpdeskId == -1 || !hasHelpdeskColumn(baseTable.getTableName())) {
			return;
		}
		Criteria helpdeskCriteria = new Criteria(Column.getColumn(baseTable.getTableAlias(), "HELPDESKID"), helpdeskId, QueryConstants.EQUAL);
		query.setCriteria(query.getCriteria() == null ? helpdeskCriteria : query.getCriteria().and(helpdeskCriteria));
	}

	/**
	 * The SQL of a query report restricted to the thread's helpdesk: every table it reads that has
	 * a HELPDESKID column is read as the subquery of that helpdesk's rows, under the table's alias
	 * or name. The SQL is returned as it is when the thread has no helpdesk or no table it reads
	 * has the column.
	 */
	public String updateHelpdeskCriteriaForReport(String sql) throws Exception {
		Long helpdeskId = MDHThreadLocal.getHelpdesk();
		if (helpdeskId == -1 || sql == null) {
			return sql;
		}
		Statement statement = CCJSqlParserUtil.parse(sql);
		Set<net.sf.jsqlparser.schema.Table> restricted = Collections.newSetFromMap(new IdentityHashMap<>());
		Exception[] failure = new Exception[1];
		new TablesNamesFinder<Void>() {
			@Override
			public <S> Void visit(net.sf.jsqlparser.schema.Table table, S context) {
				Void result = super.visit(table, context);
				if (table.getName() == null || restricted.contains(table)) {
					return result;
				}
				String tableName = table.getName().replace("\"", "");
				try {
					if (!hasHelpdeskColumn(tableName)) {
						return result;
					}
				} catch (Exception e) {
					failure[0] = e;
					return result;
				}
				String readTable = table.getFullyQualifiedName();
				if (table.getAlias() == null) {
					table.setAlias(new Alias(table.getName(), false));
				}
				table.setSchemaName(null);
				table.setName("(SELECT * FROM " + readTable + " WHERE HELPDESKID = " + helpdeskId.longValue() + ")");
				restricted.add(table);
				return result;
			}
		}.getTables(statement);
		if (failure[0] != null) {
			throw failure[0];
		}
		return restricted.isEmpty() ? sql : statement.toString();
	}

	private static boolean hasHelpdeskColumn(String tableName) throws Exception {
		TableDefinition definition = MetaDataUtil.getTableDefinitionByName(tableName);
		return definition != null && definition.getColumnDefinitionByName("HELPDESKID") != null;
	}

	/**
	 * The table's rows that match the criteria, of every helpdesk.
	 */
	public DataObject getAllHelpdeskData(String tableName, Criteria criteria) throws Exception {
		return DataAccessUtil.getInstance().get(tableName, criteria);
	}

	/**
	 * Writes the rows, of whatever helpdesk: added rows are inserted, changed ones updated and
	 * removed ones deleted.
	 */
	public void updateAllHelpdeskData(DataObject dataObject) throws Exception {
		DataAccessUtil.getInstance().update(dataObject);
	}
}
