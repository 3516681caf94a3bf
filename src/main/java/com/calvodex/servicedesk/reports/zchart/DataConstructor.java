/*
 * Builds the data of a custom report's chart from the rows of its chart query. The chart family
 * follows the chart properties the report keeps (group_column: single series such as a pie;
 * barXGroup1: bar; lineXDate, timeXDate, areaXDate: line, time series and area), and the rows have
 * the columns the designer's chart query selects:
 * - single series: the summary (count or sum), the group value;
 * - bar: the count, the first X group value, the second X group value (the first again when there
 *   is none);
 * - line, time series, area: the Y column, the date in epoch milliseconds, the group value.
 * The result is one JSON object:
 * {"chart_family": "pie"|"bar"|"line"|"time"|"area", "chart_type": id,
 *  "x_axis_label": text, "y_axis_label": text, "series_label": text (bar, line, time, area),
 *  "categories": [label, ...], "category_values": [raw value text, ...],
 *  "series": [{"name": text, "data": [number per category, ...]}, ...],
 *  "report_id": id or null, "list_view_enabled": bool, "chart_view": bool, "widget": bool,
 *  and the settings display_format, summary_by, target_from, target_to when the report has them}.
 * Rows of the same category and series are added up; line, time series and area charts count
 * the rows of each date (in the chart's date format, a SimpleDateFormat pattern, by day when
 * unset or invalid) and group. Date group values are shown as dates of the user's zone.
 */
package com.calvodex.servicedesk.reports.zchart;

import com.adventnet.servicedesk.reports.utils.ColumnData;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.sql.ResultSet;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class DataConstructor {

	private static final DataConstructor INSTANCE = new DataConstructor();

	public static DataConstructor getInstance() {
		return INSTANCE;
	}

	public JSONObject constructChartData(ResultSet rs, HashMap colDetails, HashMap chartProperties, boolean isChartView, boolean isWidget, Locale locale,
			Long reportId, boolean listViewEnabled) throws Exception {
		JSONObject chart = new JSONObject();
		chart.put("chart_type", chartProperties.get("chartType"));
		chart.put("report_id", reportId == null ? JSONObject.NULL : reportId);
		chart.put("list_view_enabled", listViewEnabled);
		chart.put("chart_view", isChartView);
		chart.put("widget", isWidget);
		TimeZone zone = ServiceDeskUtil.getInstance().getUserId() != null ? ServiceDeskUtil.getInstance().getTimeZone(ServiceDeskUtil.getInstance().getUserId())
				: TimeZone.getDefault();
		String family;
		Object categoryColumn;
		Object seriesColumn = null;
		String valueLabel;
		String datePattern = null;
		if (chartProperties.containsKey("group_column")) {
			family = "pie";
			categoryColumn = chartProperties.get("group_column");
			Object dataColumn = chartProperties.get("data_column");
			valueLabel = label(colDetails, dataColumn == null || Long.valueOf(-1).equals(dataColumn) ? categoryColumn : dataColumn, rs, 1, locale);
			putIfSet(chart, "display_format", chartProperties.get("display_format"));
			putIfSet(chart, "summary_by", chartProperties.get("summary_by"));
		} else if (chartProperties.containsKey("barXGroup1")) {
			family = "bar";
			categoryColumn = chartProperties.get("barXGroup1");
			Object second = chartProperties.get("barXGroup2");
			seriesColumn = second == null || Long.valueOf(-1).equals(second) || second.equals(categoryColumn) ? null : second;
			valueLabel = label(colDetails, chartProperties.get("barYCountColumn"), rs, 1, locale);
			putIfSet(chart, "target_from", chartProperties.get("barYtargetFrom"));
			putIfSet(chart, "target_to", chartProperties.get("barYtargetTo"));
		} else {
			String prefix = chartProperties.containsKey("lineXDate") ? "line" : chartProperties.containsKey("timeXDate") ? "time" : "area";
			family = prefix;
			categoryColumn = chartProperties.get(prefix + "XDate");
			seriesColumn = chartProperties.get(prefix + "XGroup");
			valueLabel = "time".equals(prefix) ? label(colDetails, chartProperties.get("timeYCountColumn"), rs, 1, locale) : label(colDetails, seriesColumn, rs, 1, locale);
			datePattern = (String) chartProperties.get(prefix + "DateFormat");
		}
		chart.put("chart_family", family);
		chart.put("x_axis_label", label(colDetails, categoryColumn, rs, 2, locale));
		chart.put("y_axis_label", valueLabel);
		if (!"pie".equals(family)) {
			chart.put("series_label", seriesColumn == null ? valueLabel : label(colDetails, seriesColumn, rs, 3, locale));
		}

		boolean countRows = !"pie".equals(family) && !"bar".equals(family);
		DateFormat bucketFormat = countRows ? dateFormat(datePattern, locale, zone) : null;
		DateFormat labelFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, locale);
		labelFormat.setTimeZone(zone);
		boolean dateCategories = !countRows && isDate(colDetails, categoryColumn);
		boolean dateSeries = isDate(colDetails, seriesColumn);

		Map<String, String> categories = new LinkedHashMap<>();
		Map<String, String> series = new LinkedHashMap<>();
		Map<String, Map<String, Double>> values = new HashMap<>();
		while (rs != null && rs.next()) {
			String rawCategory = rs.getString(2);
			String category;
			if (countRows) {
				category = isMillis(rawCategory) ? bucketFormat.format(new Date(Long.parseLong(rawCategory.trim()))) : rawCategory;
				rawCategory = category;
			} else {
				category = dateCategories && isMillis(rawCategory) ? labelFormat.format(new Date(Long.parseLong(rawCategory.trim()))) : rawCategory;
			}
			String rawSeries = seriesColumn == null || rs.getMetaData().getColumnCount() < 3 ? valueLabel : rs.getString(3);
			String seriesName = dateSeries && isMillis(rawSeries) ? labelFormat.format(new Date(Long.parseLong(rawSeries.trim()))) : rawSeries;
			double value = countRows ? 1 : rs.getDouble(1);
			categories.putIfAbsent(rawCategory, category);
			series.putIfAbsent(seriesName, seriesName);
			values.computeIfAbsent(seriesName, s -> new HashMap<>()).merge(rawCategory, value, Double::sum);
		}

		chart.put("categories", new JSONArray(categories.values()));
		chart.put("category_values", new JSONArray(categories.keySet()));
		JSONArray seriesArray = new JSONArray();
		for (String name : series.keySet()) {
			List<Object> data = new ArrayList<>();
			for (String category : categories.keySet()) {
				Double value = values.get(name).get(category);
				data.add(value == null ? 0 : value == Math.rint(value) ? (Object) value.longValue() : value);
			}
			seriesArray.put(new JSONObject().put("name", name == null ? JSONObject.NULL : name).put("data", new JSONArray(data)));
		}
		chart.put("series", seriesArray);
		return chart;
	}

	private static void putIfSet(JSONObject chart, String key, Object value) {
		if (value != null) {
			chart.put(key, value);
		}
	}

	/**
	 * The display name of the report column (translated when it is a resource key), else the
	 * label of the query's column at that position.
	 */
	private static String label(HashMap colDetails, Object columnId, ResultSet rs, int position, Locale locale) throws Exception {
		ColumnData column = column(colDetails, columnId);
		if (column != null && column.DISPLAY_NAME != null) {
			try {
				return new SDResourceBundle(locale).getString(column.DISPLAY_NAME);
			} catch (Exception e) {
				return column.DISPLAY_NAME;
			}
		}
		return rs != null && rs.getMetaData().getColumnCount() >= position ? rs.getMetaData().getColumnLabel(position) : "";
	}

	private static ColumnData column(HashMap colDetails, Object columnId) {
		if (colDetails == null || columnId == null) {
			return null;
		}
		Object column = colDetails.get(columnId);
		if (column == null) {
			column = colDetails.get(columnId.toString());
		}
		return column instanceof ColumnData ? (ColumnData) column : null;
	}

	private static boolean isDate(HashMap colDetails, Object columnId) {
		ColumnData column = column(colDetails, columnId);
		return column != null && Date.class.getName().equals(column.DATA_TYPE);
	}

	/**
	 * Epoch milliseconds of a set date; the chart query gives 0 for an unset one.
	 */
	private static boolean isMillis(String value) {
		return value != null && value.trim().matches("\\d+") && !"0".equals(value.trim());
	}

	private static DateFormat dateFormat(String pattern, Locale locale, TimeZone zone) {
		SimpleDateFormat format;
		try {
			format = new SimpleDateFormat(pattern == null || pattern.trim().isEmpty() ? "yyyy-MM-dd" : pattern, locale);
		} catch (IllegalArgumentException e) {
			format = new SimpleDateFormat("yyyy-MM-dd", locale);
		}
		format.setTimeZone(zone);
		return format;
	}
}
