/*
 * Stand-in for the query layer's UPDATE statement.
 */
package com.adventnet.ds.query;

import java.util.Map;

public interface UpdateQuery {

	String getTableName();

	void setUpdateColumn(String columnName, Object value);

	Map<String, Object> getUpdateColumns();

	void setCriteria(Criteria criteria);

	Criteria getCriteria();
}
