/*
 * What the report layouts look up while they build a design: the report settings, the per-user
 * report properties, module and column metadata, links, summary subreport definitions, localized
 * messages and fonts, and the text of expressions that format dates for the user. Its static
 * members are also called from report expressions at fill time.
 */
package com.adventnet.servicedesk.reports.utils;

import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.reports.utils.JasperExpressionUtil;
import com.calvodex.servicedesk.utils.SDQueryExecutor;

import java.io.File;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ReportUtil {

	private static final Logger LOGGER = Logger.getLogger(ReportUtil.class.getName());

	private static final ReportUtil INSTANCE = new ReportUtil();

	/**
	 * Global config category of the report settings.
	 */
	private static final String REPORT_SETTINGS_CATEGORY = "ReportSettings";

	/**
	 * Longest date pattern accepted by sanitizeDateFormat.
	 */
	private static final int MAX_DATE_PATTERN_LENGTH = 64;

	/**
	 * Per-user working values of report runs, keyed "<userId>_<name>"; shared by every thread.
	 */
	private final Map<String, Object> userReportProperties = new ConcurrentHashMap<>();

	public static ReportUtil getInstance() {
		return INSTANCE;
	}

	/**
	 * The pattern when it is a usable date pattern, otherwise the fallback: it must be at most 64
	 * characters of letters, digits, spaces and the punctuation , . : / - ' ( ), and
	 * SimpleDateFormat must accept it.
	 */
	public static String sanitizeDateFormat(String pattern, String fallback) {
		if (pattern == null || pattern.trim().isEmpty() || pattern.length() > MAX_DATE_PATTERN_LENGTH
				|| !pattern.matches("[A-Za-z0-9 ,.:/\\-'()]+")) {
			return fallback;
		}
		try {
			new SimpleDateFormat(pattern);
			return pattern;
		} catch (IllegalArgumentException e) {
			return fallback;
		}
	}

	/**
	 * A size in bytes as text: bytes below 1024 as "<n> b", larger sizes in KB, MB, GB, TB or PB
	 * with up to two decimals, e.g. 1536 gives "1.5 KB".
	 */
	public static String convert(long bytes) {
		if (Math.abs(bytes) < 1024) {
			return bytes + " b";
		}
		String[] units = { "KB", "MB", "GB", "TB", "PB" };
		double size = bytes;
		int unit = -1;
		while (Math.abs(size) >= 1024 && unit < units.length - 1) {
			size /= 1024;
			unit++;
		}
		return new DecimalFormat("0.##", DecimalFormatSymbols.getInstance(Locale.US)).format(size) + " " + units[unit];
	}

	/**
	 * The value's text for a link, "" for null.
	 */
	public static String replaceNullValue(Object value) {
		return value == null ? "" : value.toString();
	}

	/**
	 * The instant in the value written with the pattern in the given zone and locale, for the
	 * expressions that getExpressionTextTimeZoneBased builds. The value may be a Date, a number of
	 * milliseconds or the text of one; null, 0 and -1 mean no date and give nullText, and text that
	 * is not a number is shown as it is.
	 */
	public static String formatDateTimeZoneBased(Object value, String nullText, String pattern, String zoneId, String localeTag) {
		Long millis = null;
		if (value instanceof Date) {
			millis = ((Date) value).getTime();
		} else if (value instanceof Number) {
			millis = ((Number) value).longValue();
		} else if (value != null && !value.toString().trim().isEmpty()) {
			try {
				millis = Long.parseLong(value.toString().trim());
			} catch (NumberFormatException e) {
				return value.toString();
			}
		}
		if (millis == null || millis == 0 || millis == -1) {
			return nullText;
		}
		SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.forLanguageTag(localeTag));
		format.setTimeZone(TimeZone.getTimeZone(zoneId));
		return format.format(new Date(millis));
	}

	/**
	 * Java expression text that writes the value of fieldExpression (milliseconds, or a Date) with
	 * the pattern in the time zone and locale of the user building the report, and nullText when
	 * there is no date.
	 */
	public String getExpressionTextTimeZoneBased(String fieldExpression, String nullText, String pattern) throws Exception {
		TimeFormat.UserSettings settings = TimeFormat.getUserSettings(getCurrentUserId());
		return "com.adventnet.servicedesk.reports.utils.ReportUtil.formatDateTimeZoneBased(" + fieldExpression + ", \""
				+ getSafeJavaStringLiteral(nullText) + "\", \"" + getSafeJavaStringLiteral(pattern) + "\", \""
				+ getSafeJavaStringLiteral(settings.zone.getID()) + "\", \"" + getSafeJavaStringLiteral(settings.locale.toLanguageTag()) + "\")";
	}

	/**
	 * As the three-argument form when isDateObject is false. With isDateObject the expression is a
	 * java.util.Date that already stands for the user's local date, as the crosstab date buckets
	 * build it from TimeFormat in the user's time zone; it is kept as a Date for the text field's
	 * own pattern to show, and only a missing date gives nullText.
	 */
	public String getExpressionTextTimeZoneBased(String fieldExpression, String nullText, String pattern, boolean isDateObject) throws Exception {
		if (!isDateObject) {
			return getExpressionTextTimeZoneBased(fieldExpression, nullText, pattern);
		}
		return "(" + fieldExpression + " == null ? (Object) \"" + getSafeJavaStringLiteral(nullText) + "\" : (Object) " + fieldExpression + ")";
	}

	public String getSafeJavaStringLiteral(String text) {
		return JasperExpressionUtil.getSafeJavaStringLiteral(text);
	}

	public String getFieldIdentifier(String text) {
		return JasperExpressionUtil.getFieldIdentifier(text);
	}

	/**
	 * Text with the markup escapes of &, <, >, " and ' turned back into the characters, and &nbsp;
	 * into a space; null stays null.
	 */
	public String revertSpecialCharacters(String text) {
		if (text == null) {
			return null;
		}
		return text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'")
				.replace("&#x27;", "'").replace("&nbsp;", " ").replace("&amp;", "&");
	}

	/**
	 * The report settings, the global config values of category ReportSettings, such as
	 * chartHeight, chartWidth, groupPerPage, date_format and replace_null_as. Values that are whole
	 * numbers are Integers, the others Strings; unset values are left out.
	 */
	public Hashtable getReportSettingVariables() throws Exception {
		return SDQueryExecutor.execQuery("SELECT PARAMETER, PARAMVALUE FROM GlobalConfig WHERE CATEGORY = ?", ds -> {
			Hashtable<String, Object> settings = new Hashtable<>();
			while (ds.next()) {
				String value = (String) ds.getValue(2);
				if (value != null) {
					settings.put((String) ds.getValue(1), value.trim().matches("-?\\d{1,9}") ? (Object) Integer.valueOf(value.trim()) : value);
				}
			}
			return settings;
		}, REPORT_SETTINGS_CATEGORY);
	}

	/**
	 * Whether averages of whole-number columns stay whole numbers: the report setting
	 * disableAverageAsDouble, false when unset.
	 */
	public boolean isReportAverageAsDoubleDisabled() throws Exception {
		return Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("disableAverageAsDouble", REPORT_SETTINGS_CATEGORY, "false").trim());
	}

	/**
	 * Whether a detail cell prints again on the next page when its row overflows: the report
	 * setting printOverflow, false when unset.
	 */
	public boolean isPrintOverFlowEnabled() throws Exception {
		return Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("printOverflow", REPORT_SETTINGS_CATEGORY, "false").trim());
	}

	/**
	 * The width set for a column of free SQL reports, the global config value of that column name
	 * in category CustomSQLColumnWidth; null when none is set.
	 */
	public Integer getCustomSQLColumnWidth(String columnName) throws Exception {
		String width = GlobalConfigUtil.getInstance().getGlobalConfigValue(columnName, "CustomSQLColumnWidth");
		return width == null ? null : Integer.valueOf(width.trim());
	}

	/**
	 * The "no data" message in the current user's language.
	 */
	public String getNoDataMessage() {
		return getNoDataMessage(false);
	}

	/**
	 * The shorter message for widgets, the full one for reports.
	 */
	public String getNoDataMessage(boolean isWidget) {
		Locale locale;
		try {
			locale = ResourcesUtil.getInstance().getLocale(getCurrentUserId());
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Cannot read the user's locale; the message is in the default language", e);
			locale = Locale.getDefault();
		}
		return new SDResourceBundle(locale).getString(isWidget ? "sdp.common.nodata" : "sdp.report.nodatamessage");
	}

	public Object getUserReportProperties(String key) {
		return userReportProperties.get(key);
	}

	/**
	 * Null removes the property.
	 */
	public void setUserReportProperties(String key, Object value) {
		if (value == null) {
			userReportProperties.remove(key);
		} else {
			userReportProperties.put(key, value);
		}
	}

	/**
	 * The MODULE_NAME of the report module, a resource key such as "sdp.reports.request"; "" for a
	 * null id or an unknown module.
	 */
	public String getModuleName(Long moduleId) throws Exception {
		if (moduleId == null) {
			return "";
		}
		return SDQueryExecutor.execQuery("SELECT MODULE_NAME FROM Report_Modules WHERE MODULE_ID = ?",
				ds -> ds.next() ? (String) ds.getValue(1) : "", moduleId);
	}

	/**
	 * The ids of the request report module ("sdp.reports.request") and of the modules under it.
	 */
	public Collection<Long> getRequestReportModuleIds() throws Exception {
		return SDQueryExecutor.execQuery("SELECT m.MODULE_ID FROM Report_Modules m LEFT JOIN Report_Modules p ON p.MODULE_ID = m.PARENT_ID"
				+ " WHERE m.MODULE_NAME = ? OR p.MODULE_NAME = ?", ds -> {
					ArrayList<Long> ids = new ArrayList<>();
					while (ds.next()) {
						ids.add(((Number) ds.getValue(1)).longValue());
					}
					return ids;
				}, "sdp.reports.request", "sdp.reports.request");
	}

	/**
	 * Whether the column of the sub-module's table holds long text (a text column in the
	 * database), shown with its markup removed; false when the sub-module is unknown.
	 */
	public boolean isTextAreaColumn(String columnName, String smid) throws Exception {
		if (columnName == null || smid == null) {
			return false;
		}
		return SDQueryExecutor.execQuery("SELECT c.DATA_TYPE FROM ReportSubModules s JOIN information_schema.columns c"
				+ " ON c.table_schema = current_schema() AND c.table_name = lower(s.TABLE_NAME) AND c.column_name = lower(?)"
				+ " WHERE s.SUBMODULE_ID = ?", ds -> ds.next() && "text".equals(ds.getValue(1)), columnName, Long.valueOf(smid.trim()));
	}

	/**
	 * The links of report columns: lower-case table name to lower-case column name to link id.
	 */
	public HashMap<String, HashMap<String, Long>> getHREFMap() throws Exception {
		return SDQueryExecutor.execQuery("SELECT TABLE_NAME, COLUMN_NAME, LINK_ID FROM ReportLinks WHERE IS_API = FALSE", ds -> {
			HashMap<String, HashMap<String, Long>> links = new HashMap<>();
			while (ds.next()) {
				links.computeIfAbsent(((String) ds.getValue(1)).toLowerCase(), t -> new HashMap<>())
						.put(((String) ds.getValue(2)).toLowerCase(), ((Number) ds.getValue(3)).longValue());
			}
			return links;
		});
	}

	/**
	 * The URL template of a report column link, with $F{...} tokens for the linked value; null
	 * when unknown.
	 */
	public String getLinkURL(Long hrefId) throws Exception {
		return SDQueryExecutor.execQuery("SELECT URL FROM ReportLinks WHERE LINK_ID = ? AND IS_API = FALSE",
				ds -> ds.next() ? (String) ds.getValue(1) : null, hrefId);
	}

	/**
	 * PDF font name, encoding and embedding for the language, under the keys FontName, Encoding and
	 * Embedded: the built-in Helvetica with the Windows code page of the language's script, not
	 * embedded.
	 */
	public HashMap applyOtherLanguageStyle(String language) {
		String encoding;
		switch (language == null ? "" : language) {
		case "ru":
		case "uk":
		case "bg":
		case "be":
		case "mk":
		case "sr":
			encoding = "Cp1251";
			break;
		case "cs":
		case "sk":
		case "hu":
		case "ro":
		case "sl":
		case "hr":
		case "pl":
			encoding = "Cp1250";
			break;
		case "el":
			encoding = "Cp1253";
			break;
		case "tr":
			encoding = "Cp1254";
			break;
		case "lt":
		case "lv":
		case "et":
			encoding = "Cp1257";
			break;
		default:
			encoding = "Cp1252";
		}
		HashMap<String, Object> style = new HashMap<>();
		style.put("FontName", "Helvetica");
		style.put("Encoding", encoding);
		style.put("Embedded", Boolean.FALSE);
		return style;
	}

	/**
	 * The directory of compiled reports, "reports" under the server's root directory; it is made
	 * when absent.
	 */
	public String getReportDirectory() {
		File directory = new File(SDDataManager.getInstance().getRootDir() + "reports");
		if (!directory.isDirectory() && !directory.mkdirs()) {
			LOGGER.log(Level.WARNING, "Cannot make the report directory {0}", directory);
		}
		return directory.getPath();
	}

	/**
	 * The column ids, as Longs, that the summary subreports show, in display order.
	 */
	public ArrayList getSubReportColumnIds(Long[] subreportIds) throws Exception {
		ArrayList<Long> columnIds = new ArrayList<>();
		for (Long subreportId : subreportIds) {
			SDQueryExecutor.execQuery("SELECT COLUMN_ID FROM SummarySubReportColumns WHERE SUBREPORT_ID = ? ORDER BY DISPLAY_ORDER", ds -> {
				while (ds.next()) {
					columnIds.add(((Number) ds.getValue(1)).longValue());
				}
				return null;
			}, subreportId);
		}
		return columnIds;
	}

	/**
	 * How a summary subreport attaches to its main report: MAP2, the id (as text) of the column
	 * whose value must equal the main row's parameter column, REPORT_TITLE and ICON_FILE. Null for
	 * an unknown subreport.
	 */
	public HashMap getSubReportMappingDetails(Long subreportId) throws Exception {
		return SDQueryExecutor.execQuery("SELECT MAP2, REPORT_TITLE, ICON_FILE FROM SummarySubReportDetails WHERE SUBREPORT_ID = ?", ds -> {
			if (!ds.next()) {
				return null;
			}
			HashMap<String, Object> mapping = new HashMap<>();
			mapping.put("MAP2", ds.getValue(1).toString());
			mapping.put("REPORT_TITLE", ds.getValue(2));
			mapping.put("ICON_FILE", ds.getValue(3));
			return mapping;
		}, subreportId);
	}

	/**
	 * Table and column of each report column id (given as Long or as text), keyed by Long id: the
	 * sub-module's table and alias, the column name, the column identifier as alias and the display
	 * name in the locale. Ids of other modules than moduleId, when one is given, are left out.
	 */
	public HashMap getSummaryColumnTableDetails(ArrayList columnIds, Long moduleId, Locale locale) throws Exception {
		SDResourceBundle bundle = new SDResourceBundle(locale);
		HashMap<Long, TableColumn> details = new HashMap<>();
		for (Object columnId : columnIds) {
			TableColumn column = SDQueryExecutor.execQuery("SELECT c.COLUMN_ID, s.TABLE_NAME, s.TABLE_ALIAS, c.COLUMN_NAME, c.DISPLAY_NAME"
					+ " FROM ReportColumnDetails c JOIN ReportSubModules s ON s.SUBMODULE_ID = c.SUBMODULE_ID"
					+ " WHERE c.COLUMN_ID = ? AND (CAST(? AS BIGINT) IS NULL OR s.MODULE_ID = ?)", ds -> {
						if (!ds.next()) {
							return null;
						}
						TableColumn tc = new TableColumn();
						tc.columnId = ds.getValue(1).toString();
						tc.tableName = (String) ds.getValue(2);
						tc.tableAlias = (String) ds.getValue(3);
						tc.columnName = (String) ds.getValue(4);
						tc.displayName = (String) ds.getValue(5);
						return tc;
					}, Long.valueOf(columnId.toString().trim()), moduleId, moduleId);
			if (column != null) {
				try {
					column.displayName = bundle.getString(column.displayName);
				} catch (MissingResourceException e) {
					// the stored name is the text itself
				}
				column.columnAlias = JasperExpressionUtil.getColumnIdentifier(column.columnId, column.displayName);
				details.put(Long.valueOf(column.columnId), column);
			}
		}
		return details;
	}

	private static Long getCurrentUserId() {
		Long userId = ServiceDeskUtil.getInstance().getUserId();
		return userId != null ? userId : MDHThreadLocal.getUserId();
	}
}
