/*
 * Description of one report column as the report layouts read it: its id, position in the result,
 * database and display names, data type and link template. The fields are public and mutable, and
 * callers fill them directly.
 */
package com.adventnet.servicedesk.reports.utils;

public class ColumnData {

	/**
	 * 1-based position of the column in a query result; 0 when the column is not read by position.
	 */
	public int COLUMN_INDEX = 0;
	/**
	 * Id of the column in the report column metadata, as text; null for columns of a free SQL
	 * query.
	 */
	public String COLUMN_ID = null;
	public String COLUMN_NAME = null;
	/**
	 * Java class name of the values, or one of the pseudo types javax.lang.Text (long text) and
	 * javax.lang.Memory (a size in bytes held as a Long).
	 */
	public String DATA_TYPE = null;
	public String DISPLAY_NAME = null;
	/**
	 * "memory" or "html" when the client shows the values that way, otherwise null.
	 */
	public String client_meta_info_type = null;
	/**
	 * "Memory" when the metric values of the column are sizes in bytes.
	 */
	public String display_type = null;
	/**
	 * Id of the report sub-module whose table holds the column.
	 */
	public String SMID = null;
	/**
	 * Link template with $F{field name or column id} tokens, null when the column has no link.
	 */
	public String URL = null;

	public ColumnData() {
	}
}
