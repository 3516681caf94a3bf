/*
 * Data of custom reports: the links that the values of API-based report fields open (ReportLinks
 * rows marked IS_API), the report folders, saving a report definition with its rows in one
 * transaction, the dashboard widgets that show a report, and the report configuration values
 * (kept in GlobalConfig under the category they name).
 */
package com.calvodex.servicedesk.reports.data;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.servicedesk.utils.SDQueryExecutor;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringJoiner;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class ReportDataUtil {

	private static final Logger LOGGER = Logger.getLogger(ReportDataUtil.class.getName());

	private static final ReportDataUtil INSTANCE = new ReportDataUtil();

	public static ReportDataUtil getInstance() {
		return INSTANCE;
	}

	public HashMap<String, HashMap<String, Long>> getApiFieldsHREFMap() throws Exception {
		return ReportUtil.getInstance().getHREFMap(true);
	}

	public String getApiColumnLinkURL(Long linkId) throws Exception {
		return ReportUtil.getInstance().getLinkURL(linkId, true);
	}

	/**
	 * Folder id (as text) to folder name, of the folders with the given ids; all folders for null.
	 */
	public HashMap getFolderNames(String[] folderIds) throws Exception {
		String sql = "SELECT FOLDER_ID, FOLDER_NAME FROM ReportFolder";
		Object[] params = new Object[0];
		if (folderIds != null) {
			if (folderIds.length == 0) {
				return new HashMap();
			}
			StringJoiner marks = new StringJoiner(", ", " WHERE FOLDER_ID IN (", ")");
			params = new Object[folderIds.length];
			for (int i = 0; i < folderIds.length; i++) {
				marks.add("?");
				params[i] = Long.valueOf(folderIds[i].trim());
			}
			sql += marks;
		}
		return SDQueryExecutor.execQuery(sql, ds -> {
			HashMap<String, String> names = new HashMap<>();
			while (ds.next()) {
				names.put(ds.getValue(1).toString(), (String) ds.getValue(2));
			}
			return names;
		}, params);
	}

	/**
	 * The ReportWidgetDetails rows of the report's dashboard widgets.
	 */
	public DataObject getWidgetDetailsDO(Long reportId) throws Exception {
		return DataAccessUtil.getInstance().get("ReportWidgetDetails", new Criteria(Column.getColumn("ReportWidgetDetails", "REPORTID"), reportId, QueryConstants.EQUAL));
	}

	/**
	 * Saves the rows of a report definition in one transaction and returns them with the report's
	 * REPORTID resolved. On edit the stored definition of reportId is deleted first (its part
	 * tables, schedule mappings and widgets go with it), and the rows, which carry reportId as
	 * their REPORTID, are added again, so the report keeps its id. Rows read from the database
	 * that the caller carried over, such as schedule mappings, are added again as new rows.
	 */
	public DataObject saveReportUsingTransaction(Long userId, Long reportId, DataObject rows, HttpServletRequest request, boolean isEdit) throws Exception {
		// The report's own row goes first: on edit every row already holds the report id, so no
		// placeholder makes the part rows wait for it.
		DataObject toAdd = DataAccessUtil.getInstance().constructDataObject();
		for (Row row : rows.getAllRows()) {
			if ("CustomReport_Details".equalsIgnoreCase(row.getTableName())) {
				toAdd.addRow(row.getStoredValues() == null ? row : copy(row));
			}
		}
		for (Row row : rows.getAllRows()) {
			if (!"CustomReport_Details".equalsIgnoreCase(row.getTableName())) {
				toAdd.addRow(row.getStoredValues() == null ? row : copy(row));
			}
		}
		ResourcesUtil.UserTransaction transaction = ResourcesUtil.getInstance().getUserTransaction();
		transaction.begin();
		try {
			if (isEdit && reportId != null) {
				SDQueryExecutor.execUpdate("DELETE FROM CustomReport_Details WHERE REPORTID = ?", reportId);
			}
			DataAccessUtil.getInstance().add(toAdd);
			transaction.commit();
		} catch (Exception e) {
			transaction.rollback();
			LOGGER.log(Level.INFO, "Report :: saving report {0} of user {1} failed: {2}", new Object[] { reportId, userId, e.getMessage() });
			throw e;
		}
		return toAdd;
	}

	/**
	 * Adds the widgets again to the saved report (after an edit removed them with the earlier
	 * definition), private when the report is; a widget without an owner gets the user.
	 */
	public void addWidgetDetailsToSavedReport(DataObject widgets, boolean isPrivate, Long userId) throws Exception {
		DataObject toAdd = DataAccessUtil.getInstance().constructDataObject();
		for (Iterator<Row> rows = widgets.getRows("ReportWidgetDetails"); rows.hasNext();) {
			Row widget = copy(rows.next());
			widget.set("IS_PRIVATE", isPrivate);
			if (widget.get("OWNERID") == null) {
				widget.set("OWNERID", userId);
			}
			toAdd.addRow(widget);
		}
		DataAccessUtil.getInstance().add(toAdd);
	}

	private static Row copy(Row stored) {
		Row row = new Row(stored.getTableName());
		for (Map.Entry<String, Object> value : stored.getValues().entrySet()) {
			row.set(value.getKey(), value.getValue());
		}
		return row;
	}

	/**
	 * The value of the parameter in the category; null when unset.
	 */
	public String getReportConfigParamValue(String category, String parameter) throws Exception {
		return SDQueryExecutor.execQuery("SELECT PARAMVALUE FROM GlobalConfig WHERE CATEGORY = ? AND PARAMETER = ?",
				ds -> ds.next() ? (String) ds.getValue(1) : null, category, parameter);
	}

	/**
	 * Sets the parameter in the category, adding it when unset.
	 */
	public void updateReportConfigParamValue(String category, String parameter, String value) throws Exception {
		SDQueryExecutor.execUpdate("INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES (?, ?, ?)"
				+ " ON CONFLICT (CATEGORY, PARAMETER) DO UPDATE SET PARAMVALUE = EXCLUDED.PARAMVALUE", category, parameter, value);
	}
}
