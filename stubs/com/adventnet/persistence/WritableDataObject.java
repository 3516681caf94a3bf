/*
 * Stand-in for the persistence framework's DataObject implementation.
 */
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class WritableDataObject implements DataObject {

	private final Map<String, List<Row>> tables = new LinkedHashMap<>();
	private final List<Row> deletedRows = new ArrayList<>();

	private List<Row> rows(String tableName) {
		List<Row> rows = tables.get(tableName.toUpperCase());
		return rows == null ? new ArrayList<>() : rows;
	}

	@Override
	public void addRow(Row row) {
		tables.computeIfAbsent(row.getTableName().toUpperCase(), table -> new ArrayList<>()).add(row);
	}

	@Override
	public void updateRow(Row row) {
		if (rows(row.getTableName()).stream().noneMatch(each -> each == row)) {
			addRow(row);
		}
	}

	@Override
	public Row getRow(String tableName) {
		return getRow(tableName, null);
	}

	@Override
	public Row getRow(String tableName, Criteria criteria) {
		Iterator<Row> rows = getRows(tableName, criteria);
		return rows.hasNext() ? rows.next() : null;
	}

	@Override
	public Row getFirstRow(String tableName) {
		return getRow(tableName);
	}

	@Override
	public Iterator<Row> getRows(String tableName) {
		return getRows(tableName, null);
	}

	@Override
	public Iterator<Row> getRows(String tableName, Criteria criteria) {
		List<Row> matching = new ArrayList<>();
		for (Row row : rows(tableName)) {
			if (criteria == null || criteria.matches(row)) {
				matching.add(row);
			}
		}
		return matching.iterator();
	}

	@Override
	public boolean isEmpty() {
		return tables.values().stream().allMatch(List::isEmpty);
	}

	@Override
	public boolean containsTable(String tableName) {
		return !rows(tableName).isEmpty();
	}

	@Override
	public int size(String tableName) {
		return rows(tableName).size();
	}

	@Override
	public void deleteRows(String tableName, Criteria criteria) {
		Iterator<Row> rows = rows(tableName).iterator();
		while (rows.hasNext()) {
			Row row = rows.next();
			if (criteria == null || criteria.matches(row)) {
				rows.remove();
				if (row.getStoredValues() != null) {
					deletedRows.add(row);
				}
			}
		}
	}

	@Override
	public void append(DataObject other) {
		for (Row row : other.getAllRows()) {
			addRow(row);
		}
		deletedRows.addAll(other.getDeletedRows());
	}

	@Override
	public void set(String tableName, String columnName, Object value) {
		for (Row row : rows(tableName)) {
			row.set(columnName, value);
		}
	}

	@Override
	public List<Row> getAllRows() {
		List<Row> all = new ArrayList<>();
		tables.values().forEach(all::addAll);
		return all;
	}

	@Override
	public List<Row> getDeletedRows() {
		return deletedRows;
	}

	@Override
	public String toString() {
		return tables.toString();
	}
}
