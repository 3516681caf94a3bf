/*
 * The program's data access: reads select queries into DataObjects and writes a DataObject's
 * added, changed and deleted rows, all on RelationalAPI connections (joining the thread's
 * transaction when one is open).
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.UniqueValueHolder;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.servicedesk.util.CacheUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

/**
 * Reads select queries into DataObjects and writes a DataObject's rows back as plain SQL on
 * RelationalAPI connections. get relabels each selected column with a positional alias, then
 * regroups every result row into one Row per table alias. add and update both go through write,
 * which inserts rows that have no stored values in rounds until every placeholder of a generated
 * key is filled; update then also writes changed columns and deletes removed rows. A write
 * commits, rolls back and restores auto-commit only when it switched auto-commit off itself. Rows
 * marked stored become the baseline that later updates compare against.
 */
public class DataAccessUtil {

	private static final DataAccessUtil INSTANCE = new DataAccessUtil();

	public static DataAccessUtil getInstance() {
		return INSTANCE;
	}

	public DataObject constructDataObject() {
		return new WritableDataObject();
	}

	/**
	 * Replaces the query's range and sorting.
	 */
	public static void setRangeWithSort(SelectQuery query, Range range, SortColumn sortColumn) {
		query.setRange(range);
		// Clearing first makes the given column the only sort instead of one added after earlier
		// sorts.
		query.getSortColumns().clear();
		query.addSortColumn(sortColumn);
	}

	public DataObject get(String tableName, Criteria criteria) throws Exception {
		SelectQueryImpl query = new SelectQueryImpl(new Table(tableName));
		query.addSelectColumn(Column.getColumn(tableName, "*"));
		query.setCriteria(criteria);
		return get(query);
	}

	/**
	 * Runs the query and returns its rows grouped by table: each selected column goes to the row of
	 * its table alias, "*" standing for every column of that table. A joined table whose columns
	 * are all null in a result row gives no row, and a row read twice through a join is kept once.
	 */
	public DataObject get(SelectQuery query) throws Exception {
		// Aliases are keyed upper case, so a column's alias finds its table whatever case either
		// side used; an alias missing from the table list is taken as a table name itself.
		Map<String, String> tableNames = new HashMap<>();
		for (Table table : query.getTableList()) {
			tableNames.put(table.getTableAlias().toUpperCase(), table.getTableName());
		}
		// The clone keeps tables, criteria, range and sorting; only its select columns are
		// replaced.
		SelectQuery labelled = (SelectQuery) query.clone();
		labelled.getSelectColumns().clear();
		List<String[]> sources = new ArrayList<>();
		for (Column column : query.getSelectColumns()) {
			String alias = column.getTableAlias();
			if ("*".equals(column.getColumnName())) {
				TableDefinition definition = MetaDataUtil.getTableDefinitionByName(tableNames.getOrDefault(alias.toUpperCase(), alias));
				for (String columnName : definition.getColumnNames()) {
					// The alias "c" plus sources.size() equals the column's index in sources, so
					// result column i + 1 maps back to sources.get(i); for A.* with ID and TITLE,
					// then B.NAME, c0 is A.ID, c1 is A.TITLE and c2 is B.NAME.
					labelled.addSelectColumn(Column.getColumn(alias, columnName, "c" + sources.size()));
					sources.add(new String[] { alias, columnName });
				}
			} else {
				Column copy = column.clone();
				copy.setColumnAlias("c" + sources.size());
				labelled.addSelectColumn(copy);
				sources.add(new String[] { alias, column.getColumnName() });
			}
		}
		DataObject dataObject = constructDataObject();
		Map<String, Set<List<Object>>> seen = new HashMap<>();
		try (Connection connection = RelationalAPI.getInstance().getConnection();
				PreparedStatement statement = connection.prepareStatement(RelationalAPI.getInstance().getSelectSQL(labelled));
				ResultSet resultSet = statement.executeQuery()) {
			while (resultSet.next()) {
				Map<String, Row> rows = new LinkedHashMap<>();
				for (int i = 0; i < sources.size(); i++) {
					// A column without a table alias is grouped under the empty key.
					String alias = sources.get(i)[0] == null ? "" : sources.get(i)[0];
					// A LinkedHashMap keeps the tables in the order of their first selected
					// column.
					Row row = rows.computeIfAbsent(alias.toUpperCase(), key -> new Row(tableNames.getOrDefault(key, alias)));
					row.set(sources.get(i)[1], resultSet.getObject(i + 1));
				}
				for (Map.Entry<String, Row> entry : rows.entrySet()) {
					Row row = entry.getValue();
					List<Object> values = new ArrayList<>(row.getValues().values());
					// All nulls means an outer join found no row there; a value list already seen
					// for the same alias is the same row repeated by a join, so two rows whose
					// selected values are all equal count once.
					if (values.stream().allMatch(value -> value == null) || !seen.computeIfAbsent(entry.getKey(), key -> new HashSet<>()).add(values)) {
						continue;
					}
					// Marked stored, the row is skipped by insert, and updateChanged compares
					// against these values.
					row.markStored();
					dataObject.addRow(row);
				}
			}
		}
		return dataObject;
	}

	/**
	 * Inserts the rows not yet added, resolving generated keys and the placeholders of them that
	 * other rows hold.
	 */
	public DataObject add(DataObject dataObject) throws Exception {
		return write(dataObject, false);
	}

	/**
	 * Inserts the added rows, updates the changed columns of stored rows and deletes the removed
	 * ones.
	 */
	public DataObject update(DataObject dataObject) throws Exception {
		return write(dataObject, true);
	}

	private DataObject write(DataObject dataObject, boolean changesAndDeletes) throws Exception {
		try (Connection connection = RelationalAPI.getInstance().getConnection()) {
			// When auto-commit is already off, the connection is in a transaction opened
			// elsewhere, so this write neither commits nor rolls back and the open transaction
			// decides.
			boolean ownTransaction = connection.getAutoCommit();
			connection.setAutoCommit(false);
			try {
				insert(connection, dataObject);
				if (changesAndDeletes) {
					for (Row row : dataObject.getAllRows()) {
						updateChanged(connection, row);
					}
					for (Row row : dataObject.getDeletedRows()) {
						execute(connection, "DELETE FROM " + row.getTableName() + keyCondition(row), keyValues(row));
						CacheUtil.tableWritten(row.getTableName());
					}
					// Cleared so that a later update does not delete the same rows again.
					dataObject.getDeletedRows().clear();
				}
				if (ownTransaction) {
					connection.commit();
				}
				// In a joined transaction these cache notices come before that transaction
				// commits.
				for (Row row : dataObject.getAllRows()) {
					CacheUtil.tableWritten(row.getTableName());
				}
			} catch (Exception e) {
				if (ownTransaction) {
					connection.rollback();
				}
				throw e;
			} finally {
				if (ownTransaction) {
					connection.setAutoCommit(true);
				}
			}
		}
		return dataObject;
	}

	private void insert(Connection connection, DataObject dataObject) throws Exception {
		List<Row> pending = new ArrayList<>();
		for (Row row : dataObject.getAllRows()) {
			// Rows without stored values were neither read nor inserted yet.
			if (row.getStoredValues() == null) {
				pending.add(row);
			}
		}
		// Kept apart because pending shrinks each round; the rows are marked stored only after
		// every round has succeeded.
		List<Row> inserted = new ArrayList<>(pending);
		while (!pending.isEmpty()) {
			List<Row> waiting = new ArrayList<>();
			for (Row row : pending) {
				if (!insert(connection, row)) {
					waiting.add(row);
				}
			}
			// Row B holding a placeholder of row A's generated key waits in round one if it comes
			// first, A's insert fills the placeholder, and B goes in round two; a round that
			// inserts nothing would repeat forever, so it throws.
			if (waiting.size() == pending.size()) {
				throw new Exception("Rows refer to generated keys that no row of the DataObject generates: " + waiting);
			}
			pending = waiting;
		}
		for (Row row : inserted) {
			row.markStored();
		}
	}

	/**
	 * False when the row holds a placeholder of another row's key that is not generated yet.
	 */
	private boolean insert(Connection connection, Row row) throws Exception {
		TableDefinition definition = MetaDataUtil.getTableDefinitionByName(row.getTableName());
		if (definition == null) {
			throw new Exception("No table " + row.getTableName());
		}
		String generatedKey = null;
		for (String key : definition.getPrimaryKey()) {
			Object value = row.getValues().get(key);
			// The key counts as generated when it is null or holds this row's own placeholder;
			// with several such key columns the last one wins.
			if (definition.getColumnDefinitionByName(key).isGenerated() && (value == null || value instanceof UniqueValueHolder && ((UniqueValueHolder) value).isKeyOf(row, key))) {
				generatedKey = key;
			}
		}
		StringJoiner columns = new StringJoiner(", ", "INSERT INTO " + row.getTableName() + " (", ")");
		StringJoiner marks = new StringJoiner(", ", " VALUES (", ")");
		List<Object> values = new ArrayList<>();
		for (Map.Entry<String, Object> entry : row.getValues().entrySet()) {
			Object value = entry.getValue();
			if (entry.getKey().equals(generatedKey)) {
				// Left out so the database generates the value.
				continue;
			}
			if (value instanceof UniqueValueHolder) {
				value = ((UniqueValueHolder) value).getValue();
				if (value == null) {
					// Another row's key is not generated yet; nothing has been executed for this
					// row, so it can be retried in the next round.
					return false;
				}
			}
			columns.add(entry.getKey());
			marks.add("?");
			values.add(value);
		}
		// With no column to give, every column takes its default.
		String sql = values.isEmpty() ? "INSERT INTO " + row.getTableName() + " DEFAULT VALUES" : columns.toString() + marks;
		if (generatedKey == null) {
			execute(connection, sql, values);
			return true;
		}
		// RETURNING reads the new key in the same statement; filling the placeholder lets rows
		// that hold it be inserted in the next round.
		try (PreparedStatement statement = connection.prepareStatement(sql + " RETURNING " + generatedKey)) {
			bind(statement, values);
			try (ResultSet generated = statement.executeQuery()) {
				generated.next();
				Object key = generated.getObject(1);
				Object holder = row.getValues().get(generatedKey);
				if (holder instanceof UniqueValueHolder) {
					((UniqueValueHolder) holder).setValue(key);
				} else {
					row.set(generatedKey, key);
				}
			}
		}
		return true;
	}

	private void updateChanged(Connection connection, Row row) throws Exception {
		Map<String, Object> stored = row.getStoredValues();
		StringJoiner assignments = new StringJoiner(", ", "UPDATE " + row.getTableName() + " SET ", "");
		List<Object> values = new ArrayList<>();
		for (Map.Entry<String, Object> entry : row.getValues().entrySet()) {
			// A column missing from the stored values or differing from it (compared null-safely)
			// is written.
			if (!stored.containsKey(entry.getKey()) || !java.util.Objects.equals(stored.get(entry.getKey()), entry.getValue())) {
				assignments.add(entry.getKey() + " = ?");
				values.add(entry.getValue());
			}
		}
		// An unchanged row sends no statement.
		if (values.isEmpty()) {
			return;
		}
		// Key values follow the SET values, matching the order of the question marks.
		values.addAll(keyValues(row));
		execute(connection, assignments + keyCondition(row), values);
		// The written values become the baseline for the next comparison.
		row.markStored();
	}

	private static List<String> key(Row row) throws Exception {
		TableDefinition definition = MetaDataUtil.getTableDefinitionByName(row.getTableName());
		// Updates and deletes find a row by its primary key, so a table without one cannot be
		// written.
		if (definition == null || definition.getPrimaryKey().isEmpty()) {
			throw new Exception("Table " + row.getTableName() + " has no primary key to write a row by");
		}
		return definition.getPrimaryKey();
	}

	private static String keyCondition(Row row) throws Exception {
		StringJoiner condition = new StringJoiner(" AND ", " WHERE ", "");
		for (String column : key(row)) {
			condition.add(column + " = ?");
		}
		return condition.toString();
	}

	private static List<Object> keyValues(Row row) throws Exception {
		List<Object> values = new ArrayList<>();
		for (String column : key(row)) {
			// Stored key values find the row by the key it had when read or inserted, even when
			// its key column has changed since.
			values.add(row.getStoredValues().get(column));
		}
		return values;
	}

	private static void execute(Connection connection, String sql, List<Object> values) throws Exception {
		try (PreparedStatement statement = connection.prepareStatement(sql)) {
			bind(statement, values);
			statement.executeUpdate();
		}
	}

	private static void bind(PreparedStatement statement, List<Object> values) throws Exception {
		for (int i = 0; i < values.size(); i++) {
			// JDBC parameters count from 1.
			statement.setObject(i + 1, values.get(i));
		}
	}
}
