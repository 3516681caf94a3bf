/*
 * Helpers of the API report framework for the column lists of a report design, and the rows of a
 * report fetched through the v3 API layer (the entity's handler lists its records).
 */
package com.calvodex.servicedesk.reports.apifw.utils;

import com.adventnet.servicedesk.reports.utils.ColumnData;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.servicedesk.reports.apifw.config.APIReportConfig;
import com.calvodex.servicedesk.reports.utils.JasperExpressionUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class APIReportUtil {

	private static final APIReportUtil INSTANCE = new APIReportUtil();

	public static APIReportUtil getInstance() {
		return INSTANCE;
	}

	/**
	 * A new, changeable list of the values that are not null, in order: each as a String when
	 * asString, otherwise as a Long. Empty for a null array.
	 */
	public ArrayList convertToArrayList(Object[] values, boolean asString) {
		ArrayList list = new ArrayList();
		if (values == null) {
			return list;
		}
		for (Object value : values) {
			if (value != null) {
				list.add(asString ? value.toString() : Long.valueOf(value.toString().trim()));
			}
		}
		return list;
	}

	/**
	 * True for the id of a chosen column: not null, not empty and not "-1".
	 */
	public boolean isValidColumnId(String columnId) {
		return columnId != null && !columnId.trim().isEmpty() && !"-1".equals(columnId.trim());
	}

	/**
	 * The entity's records as report rows, read page by page through the entity's v3 list call as
	 * the user: {1: JSONArray of rows, 2: Boolean whether rows beyond the limit exist}. Each row
	 * holds the columns (field ids) under their report field names; a lookup gives its name when
	 * displayValues (else its id), a multi-select its values joined by ", ". Only records matching
	 * every criterion ({field id, shown value}) and every date criterion ({field id, from, to},
	 * either bound null for open) count; offset of them are skipped, at most limit kept, sorted by
	 * sortColumnId when given (sortOrder "desc" for descending). listInfo adds to the list call's
	 * list_info.
	 */
	public HashMap getResultMap(ArrayList<String> columnIds, String entityName, List<String[]> criteriaList, List<Object[]> dateCriteriaList, String sortColumnId,
			String sortOrder, int offset, int limit, Long userId, JSONObject listInfo, boolean displayValues) throws Exception {
		Entity entity = Entity.getByName(entityName);
		HashMap<String, ColumnData> columns = APIReportConfig.getInstance().getColumnDetailsHash(entityName);
		JSONArray fieldsRequired = new JSONArray();
		for (String columnId : columnIds) {
			if (columns.get(columnId) == null) {
				throw new IllegalArgumentException("No column " + columnId + " in " + entityName);
			}
			fieldsRequired.put(columns.get(columnId).COLUMN_NAME);
		}
		if (criteriaList != null) {
			for (String[] criterion : criteriaList) {
				fieldsRequired.put(columns.get(criterion[0]).COLUMN_NAME);
			}
		}
		if (dateCriteriaList != null) {
			for (Object[] criterion : dateCriteriaList) {
				fieldsRequired.put(columns.get(criterion[0].toString()).COLUMN_NAME);
			}
		}
		JSONArray rows = new JSONArray();
		boolean hasMoreRows = false;
		int skipped = 0;
		int startIndex = 1;
		boolean morePages = true;
		while (morePages && !hasMoreRows) {
			APIRequest request = new APIRequest();
			request.entity = entity;
			request.operation = EntityOperation.GET;
			request.userId = userId;
			JSONObject pageInfo = listInfo == null ? new JSONObject() : new JSONObject(listInfo.toString());
			pageInfo.put("start_index", startIndex).put("row_count", PAGE_SIZE).put("fields_required", fieldsRequired);
			request.inputData = new InputData(new JSONObject().put("list_info", pageInfo).toString());
			APIRequest callerRequest = APIContext.getAPIRequest();
			JSONObject answer;
			APIContext.setAPIRequest(request);
			try {
				answer = ((DefaultEntityHandler) entity.getHandlerInstance()).handle(request);
			} finally {
				APIContext.setAPIRequest(callerRequest);
			}
			JSONArray records = answer.getJSONArray(entity.getPluralName());
			for (int i = 0; i < records.length(); i++) {
				JSONObject record = records.getJSONObject(i);
				if (!matches(record, columns, criteriaList, dateCriteriaList)) {
					continue;
				}
				if (skipped < offset) {
					skipped++;
					continue;
				}
				if (rows.length() == limit) {
					hasMoreRows = true;
					break;
				}
				JSONObject row = new JSONObject();
				for (String columnId : columnIds) {
					ColumnData column = columns.get(columnId);
					Object value = value(record.opt(column.COLUMN_NAME), displayValues);
					row.put(JasperExpressionUtil.getColumnIdentifier(column), value == null ? JSONObject.NULL : value);
				}
				rows.put(row);
			}
			morePages = answer.getJSONObject("list_info").optBoolean("has_more_rows");
			startIndex += records.length();
		}
		if (sortColumnId != null && columns.get(sortColumnId) != null) {
			String key = JasperExpressionUtil.getColumnIdentifier(columns.get(sortColumnId));
			List<Object> sorted = rows.toList();
			Comparator<Object> order = Comparator.comparing(row -> String.valueOf(((java.util.Map) row).get(key)));
			sorted.sort("desc".equalsIgnoreCase(sortOrder) ? order.reversed() : order);
			rows = new JSONArray(sorted);
		}
		HashMap result = new HashMap();
		result.put(1, rows);
		result.put(2, hasMoreRows);
		return result;
	}

	private static final int PAGE_SIZE = 100;

	private static Object value(Object value, boolean displayValues) {
		if (value == null || value == JSONObject.NULL) {
			return null;
		}
		if (value instanceof JSONObject) {
			return displayValues ? ((JSONObject) value).opt("name") : ((JSONObject) value).opt("id");
		}
		if (value instanceof JSONArray) {
			StringBuilder joined = new StringBuilder();
			for (Object each : (JSONArray) value) {
				joined.append(joined.length() == 0 ? "" : ", ").append(value(each, displayValues));
			}
			return joined.toString();
		}
		return value;
	}

	private static boolean matches(JSONObject record, HashMap<String, ColumnData> columns, List<String[]> criteriaList, List<Object[]> dateCriteriaList) {
		if (criteriaList != null) {
			for (String[] criterion : criteriaList) {
				Object value = value(record.opt(columns.get(criterion[0]).COLUMN_NAME), true);
				if (value == null || !value.toString().equalsIgnoreCase(criterion[1])) {
					return false;
				}
			}
		}
		if (dateCriteriaList != null) {
			for (Object[] criterion : dateCriteriaList) {
				Object value = value(record.opt(columns.get(criterion[0].toString()).COLUMN_NAME), false);
				if (!(value instanceof Number)) {
					return false;
				}
				long time = ((Number) value).longValue();
				if ((criterion[1] != null && time < ((Number) criterion[1]).longValue()) || (criterion[2] != null && time > ((Number) criterion[2]).longValue())) {
					return false;
				}
			}
		}
		return true;
	}
}
