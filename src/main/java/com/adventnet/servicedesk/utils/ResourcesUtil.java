/*
 * The program's resources: data access with transactions bound to the current thread, users'
 * locales and the localized texts of the ServiceDeskResources bundle.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.util.CacheUtil;
import com.calvodex.servicedesk.utils.SDQueryExecutor;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Map;
import java.util.StringJoiner;

import javax.servlet.http.HttpServletRequest;

public class ResourcesUtil {

	private static final ResourcesUtil INSTANCE = new ResourcesUtil();

	/**
	 * A transaction on the current thread: DataAccessUtil and SDQueryExecutor calls between begin
	 * and commit or rollback run in it.
	 */
	public static class UserTransaction {

		public void begin() throws Exception {
			RelationalAPI.getInstance().beginTransaction();
		}

		public void commit() throws Exception {
			RelationalAPI.getInstance().commitTransaction();
		}

		public void rollback() throws Exception {
			RelationalAPI.getInstance().rollbackTransaction();
		}
	}

	public static ResourcesUtil getInstance() {
		return INSTANCE;
	}

	/**
	 * The user's language and country; the server's for an unknown user.
	 */
	public Locale getLocale(Long userId) throws Exception {
		Locale locale = SDQueryExecutor.execQuery("SELECT LANGUAGE, COUNTRY FROM SDUser WHERE USERID = ?",
				ds -> ds.next() ? new Locale((String) ds.getValue(1), (String) ds.getValue(2)) : null, userId);
		return locale == null ? Locale.getDefault() : locale;
	}

	/**
	 * The locale of the signed-in user of the thread; without one, the locale the request asks
	 * for, and the server's when there is no request either.
	 */
	public Locale getLocale(HttpServletRequest request) throws Exception {
		Long userId = ServiceDeskUtil.getInstance().getUserId();
		if (userId != null) {
			return getLocale(userId);
		}
		return request != null && request.getLocale() != null ? request.getLocale() : Locale.getDefault();
	}

	/**
	 * The localized texts for the locale, falling back to the base texts for keys and locales
	 * that have no translation.
	 */
	public ResourceBundle getResourceBundle(Locale locale) {
		return ResourceBundle.getBundle("ServiceDeskResources", locale);
	}

	public UserTransaction getUserTransaction() {
		return new UserTransaction();
	}

	public DataObject constructDataObject() {
		return DataAccessUtil.getInstance().constructDataObject();
	}

	public DataObject get(SelectQuery query) throws Exception {
		return DataAccessUtil.getInstance().get(query);
	}

	public DataObject add(DataObject dataObject) throws Exception {
		return DataAccessUtil.getInstance().add(dataObject);
	}

	/**
	 * Sets the query's columns on every row that matches its criteria.
	 */
	public int update(UpdateQuery query) throws Exception {
		StringJoiner assignments = new StringJoiner(", ", "UPDATE " + query.getTableName() + " SET ", "");
		for (String column : query.getUpdateColumns().keySet()) {
			assignments.add(column + " = ?");
		}
		String sql = assignments + (query.getCriteria() == null ? "" : " WHERE " + query.getCriteria().toSQL());
		try (Connection connection = RelationalAPI.getInstance().getConnection();
				PreparedStatement statement = connection.prepareStatement(sql)) {
			int index = 1;
			for (Map.Entry<String, Object> entry : query.getUpdateColumns().entrySet()) {
				statement.setObject(index++, entry.getValue());
			}
			int updated = statement.executeUpdate();
			CacheUtil.tableWritten(query.getTableName());
			return updated;
		}
	}
}
