/*
 * The settings of a report run over an API entity, and the column metadata of the entities: the
 * factory getAPIReportConfig reads them from the designer's form. One shared instance answers the
 * metadata and holds the show-query text of the latest run.
 */
package com.calvodex.servicedesk.reports.apifw.config;

import com.adventnet.servicedesk.reports.form.CustomReportHandlerForm;
import com.adventnet.servicedesk.reports.utils.ColumnData;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

import java.util.HashMap;
import java.util.LinkedHashMap;

import javax.servlet.http.HttpServletRequest;

public class APIReportConfig {

	private static final APIReportConfig INSTANCE = new APIReportConfig();

	private Long ownerId;
	private String reportTitle;
	private String reportType;
	private int dateFilterType;
	private int numberOfPages;
	private String reportShowQuery;

	public static APIReportConfig getInstance() {
		return INSTANCE;
	}

	/**
	 * The settings of the form: an APIMatrixReportConfig for type 3 (simple matrix) and 4
	 * (advanced matrix).
	 */
	public APIReportConfig getAPIReportConfig(HttpServletRequest req, CustomReportHandlerForm crf, int typeCode) throws Exception {
		if (typeCode != 3 && typeCode != 4) {
			throw new IllegalArgumentException("No API report of type " + typeCode);
		}
		APIReportConfig config = new APIMatrixReportConfig(crf, typeCode == 4 ? "advanced" : "simple");
		config.reportTitle = crf.get("reportTitle");
		config.reportType = "Matrix Reports";
		config.dateFilterType = crf.get("dateFilterType") == null ? 0 : Integer.parseInt(crf.get("dateFilterType"));
		return config;
	}

	/**
	 * The entity's fields that hold a value of their own, by field id as text: each as the column
	 * of a report, with its Java type (a lookup, a multi-select and a text are shown as text).
	 */
	public HashMap getColumnDetailsHash(String entityName) throws Exception {
		Entity entity = Entity.getByName(entityName);
		if (entity == null) {
			throw new IllegalArgumentException("No entity " + entityName);
		}
		HashMap<String, ColumnData> columns = new LinkedHashMap<>();
		for (Field field : Field.getFields(entity)) {
			if (field.getColumnName() == null) {
				continue;
			}
			ColumnData column = new ColumnData();
			column.COLUMN_ID = String.valueOf(fieldId(entity, field.getName()));
			column.COLUMN_NAME = field.getName();
			column.DISPLAY_NAME = field.getDisplayName();
			column.DATA_TYPE = getJavaType(field.getType());
			columns.put(column.COLUMN_ID, column);
		}
		return columns;
	}

	static String getJavaType(String fieldType) {
		switch (fieldType) {
		case "date":
		case "datetime":
			return "java.util.Date";
		case "number":
		case "long":
			return "java.lang.Long";
		case "decimal":
		case "double":
			return "java.lang.Double";
		case "boolean":
			return "java.lang.Boolean";
		default:
			return "java.lang.String";
		}
	}

	static long fieldId(Entity entity, String fieldName) throws Exception {
		return com.calvodex.servicedesk.utils.SDQueryExecutor.execQuery("SELECT FIELD_ID FROM APIField WHERE ENTITY_ID = ? AND NAME = ?",
				ds -> ds.next() ? ((Number) ds.getValue(1)).longValue() : -1L, entity.getEntityId(), fieldName);
	}

	public Long getOwnerId() {
		return ownerId;
	}

	public void setOwnerId(Long ownerId) {
		this.ownerId = ownerId;
	}

	public String getReportTitle() {
		return reportTitle;
	}

	public String getReportType() {
		return reportType;
	}

	public int getDateFilterType() {
		return dateFilterType;
	}

	public int getNumberOfPages() {
		return numberOfPages;
	}

	public void setNumberOfPages(int numberOfPages) {
		this.numberOfPages = numberOfPages;
	}

	public String getReportShowQuery() {
		return reportShowQuery;
	}
}
