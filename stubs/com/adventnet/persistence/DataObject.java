/*
 * Stand-in for the persistence framework's container of rows, grouped by table, that tracks rows
 * to add, change and delete until DataAccessUtil writes it.
 */
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;

import java.util.Iterator;
import java.util.List;

public interface DataObject {

	void addRow(Row row);

	void updateRow(Row row);

	Row getRow(String tableName);

	Row getRow(String tableName, Criteria criteria);

	Row getFirstRow(String tableName);

	Iterator<Row> getRows(String tableName);

	Iterator<Row> getRows(String tableName, Criteria criteria);

	boolean isEmpty();

	boolean containsTable(String tableName);

	int size(String tableName);

	void deleteRows(String tableName, Criteria criteria);

	void append(DataObject other);

	void set(String tableName, String columnName, Object value);

	/**
	 * Every row, in the order the tables and rows were added.
	 */
	List<Row> getAllRows();

	/**
	 * Stored rows removed with deleteRows and not yet deleted from the database.
	 */
	List<Row> getDeletedRows();
}
