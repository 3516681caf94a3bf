/*
 * Plain public holder for one column's table, alias, display and data-type names.
 */
package com.adventnet.servicedesk.reports.utils;

public class TableColumn {

	 public String columnId;
	 public String tableName;
	 public String tableAlias;
	 public String columnName;
	 public String columnAlias;
	 public String displayName;
	 public String dataType;
	 public String apiDisplayName;
}
