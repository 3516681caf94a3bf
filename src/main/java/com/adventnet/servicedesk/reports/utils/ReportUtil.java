/*
 * What the report designer, the report runs and the layouts look up: the report settings, the
 * per-user report properties, module and column metadata, links, summary subreport definitions,
 * localized messages and fonts, and the text of expressions that format dates for the user; named
 * date ranges and date text; the exporters and the files of compiled and filled reports; chart
 * images; and, for query reports, the rewriting of the user's SQL and the read-only database login
 * it runs on. Its static members are also called from report expressions at fill time.
 */
package com.adventnet.servicedesk.reports.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.mail.MailSender;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.tools.ConnectionUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.reports.utils.CompiledReportCache;
import com.calvodex.servicedesk.reports.utils.JasperExpressionUtil;
import com.calvodex.servicedesk.utils.SDQueryExecutor;
import com.calvodex.servicedesk.v3api.utils.UserAuditUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JROrigin;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.export.HtmlExporter;
import net.sf.jasperreports.engine.export.JRCsvExporter;
import net.sf.jasperreports.engine.export.JROriginExporterFilter;
import net.sf.jasperreports.engine.export.JRPdfExporter;
import net.sf.jasperreports.engine.export.JRXlsExporter;
import net.sf.jasperreports.engine.export.ooxml.JRXlsxExporter;
import net.sf.jasperreports.engine.type.BandTypeEnum;
import net.sf.jasperreports.engine.util.JRLoader;
import net.sf.jasperreports.engine.util.JRSaver;
import net.sf.jasperreports.export.Exporter;
import net.sf.jasperreports.export.CsvReportConfiguration;
import net.sf.jasperreports.export.HtmlReportConfiguration;
import net.sf.jasperreports.export.PdfReportConfiguration;
import net.sf.jasperreports.export.ReportExportConfiguration;
import net.sf.jasperreports.export.SimpleCsvReportConfiguration;
import net.sf.jasperreports.export.SimpleExporterInput;
import net.sf.jasperreports.export.SimpleHtmlExporterConfiguration;
import net.sf.jasperreports.export.SimpleHtmlExporterOutput;
import net.sf.jasperreports.export.SimpleHtmlReportConfiguration;
import net.sf.jasperreports.export.SimpleOutputStreamExporterOutput;
import net.sf.jasperreports.export.SimplePdfReportConfiguration;
import net.sf.jasperreports.export.SimpleReportExportConfiguration;
import net.sf.jasperreports.export.SimpleWriterExporterOutput;
import net.sf.jasperreports.export.SimpleXlsReportConfiguration;
import net.sf.jasperreports.export.SimpleXlsxReportConfiguration;
import net.sf.jasperreports.export.XlsReportConfiguration;
import net.sf.jasperreports.export.XlsxReportConfiguration;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.data.general.DefaultPieDataset;
import org.jfree.data.time.FixedMillisecond;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;
import org.json.JSONArray;
import org.json.JSONObject;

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

	/*
	 * Chart ids, the CHART_ID of a report and the "chartType" of its chart properties; each id
	 * belongs to one family, whose properties table holds the chart's settings: 1 pie, 2 3D pie and
	 * 3 ring charts are single-series charts (PieChartProperties); 4 bar, 5 3D bar, 6 stacked bar
	 * and 7 3D stacked bar charts are the bar family (BarChartProperties); 8 line charts are
	 * multi-series charts (LineChartProperties); 9 time-series charts (TimeChartProperties); 10
	 * area charts (AreaChartProperties). 0 is no chart.
	 */
	public static final long PIE_CHART = 1;
	public static final long PIE_3D_CHART = 2;
	public static final long RING_CHART = 3;
	public static final long BAR_CHART = 4;
	public static final long BAR_3D_CHART = 5;
	public static final long STACKED_BAR_CHART = 6;
	public static final long STACKED_BAR_3D_CHART = 7;
	public static final long LINE_CHART = 8;
	public static final long TIME_SERIES_CHART = 9;
	public static final long AREA_CHART = 10;

	/**
	 * Names of the predefined date filters by TIME_CHOICE; callers turn a name into the key of
	 * getFromToDate by lower-casing it and writing "_" for spaces ("Last Week" is last_week).
	 */
	private static final String[] DATE_FILTER_NAMES = { null, "Today", "This Week", "Last Week", "This Month", "Last Month", "This Quarter",
			"Last Quarter", "Yesterday" };

	/**
	 * The placeholders of query reports that fillDate replaces, each with the key of its range in
	 * getFromToDate: <from_thisweek> is the first millisecond of this week, <to_thisweek> its last.
	 */
	private static final Map<String, String> QUERY_DATE_PLACEHOLDERS = new LinkedHashMap<>();

	static {
		QUERY_DATE_PLACEHOLDERS.put("today", "today");
		QUERY_DATE_PLACEHOLDERS.put("yesterday", "yesterday");
		QUERY_DATE_PLACEHOLDERS.put("thisweek", "this_week");
		QUERY_DATE_PLACEHOLDERS.put("lastweek", "last_week");
		QUERY_DATE_PLACEHOLDERS.put("thismonth", "this_month");
		QUERY_DATE_PLACEHOLDERS.put("lastmonth", "last_month");
		QUERY_DATE_PLACEHOLDERS.put("thisquarter", "this_quarter");
		QUERY_DATE_PLACEHOLDERS.put("lastquarter", "last_quarter");
	}

	/**
	 * Date text that getDateLongValue and parseDate accept besides epoch milliseconds.
	 */
	private static final DateTimeFormatter[] DATE_TIME_FORMATS = { DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"),
			DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm") };
	private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd");

	/**
	 * The PostgreSQL login that query reports run on: it may only read, and only the tables that
	 * configureReadOnlyUser grants, that is every table of the schema but the reserved and internal
	 * ones. It has no password, since the database server trusts local logins.
	 */
	private static final String READ_ONLY_USER = "servicedesk_reports";

	/**
	 * Tables that a query report may never read: the integration keys, with which a call signs in
	 * as the system user.
	 */
	private static final List<String> RESERVED_TABLES = Collections.unmodifiableList(Arrays.asList("IntegrationKeyDefinition"));

	/**
	 * The program's own tables that a query report may not read either: the user-audit log (its
	 * month tables USERAUDITLOG_<MON>_<YYYY> and their _ADVANCED_LOG tables come and go, so they are
	 * read from the catalog), its settings and exports, the job queue and the system log.
	 */
	private static final List<String> INTERNAL_TABLES = Collections
			.unmodifiableList(Arrays.asList("USERAUDITLOG_BUFFER", "AuditLogConfig", "AuditLogExport", "JobScheduler", "SystemLog"));

	/**
	 * Longest text that getTrimmedLogMessage hands to the system log.
	 */
	private static final int MAX_LOG_MESSAGE_LENGTH = 4000;

	/**
	 * The file under the user's report directory that holds the user's last filled report.
	 */
	private static final String JASPER_PRINT_FILE = "last_report.jrprint";

	/**
	 * The databases (JDBC URLs) whose read-only login this process has configured.
	 */
	private final Set<String> readOnlyUserConfigured = ConcurrentHashMap.newKeySet();

	/**
	 * Per-user working values of report runs, keyed "<userId>_<name>"; shared by every thread.
	 */
	private final Map<String, Object> userReportProperties = new ConcurrentHashMap<>();

	public static ReportUtil getInstance() {
		return INSTANCE;
	}

	/**
	 * The same object as getInstance.
	 */
	public static ReportUtil getObject() {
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

	/**
	 * The request's parameters, each with its first value.
	 */
	public Properties getProperties(HttpServletRequest req) {
		Properties properties = new Properties();
		req.getParameterMap().forEach((name, values) -> {
			if (values != null && values.length > 0 && values[0] != null) {
				properties.setProperty(name, values[0]);
			}
		});
		return properties;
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
	 * Forgets every report property of the user, the keys that start with the user's id and "_".
	 */
	public void clearUserProperties(Long userId) {
		String prefix = userId + "_";
		userReportProperties.keySet().removeIf(key -> key.startsWith(prefix));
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

	public HashMap<String, HashMap<String, Long>> getHREFMap() throws Exception {
		return getHREFMap(false);
	}

	/**
	 * The links of report columns, or of API report fields when isApi: lower-case table name to
	 * lower-case column name to link id.
	 */
	public HashMap<String, HashMap<String, Long>> getHREFMap(boolean isApi) throws Exception {
		return SDQueryExecutor.execQuery("SELECT TABLE_NAME, COLUMN_NAME, LINK_ID FROM ReportLinks WHERE IS_API = ?", ds -> {
			HashMap<String, HashMap<String, Long>> links = new HashMap<>();
			while (ds.next()) {
				links.computeIfAbsent(((String) ds.getValue(1)).toLowerCase(), t -> new HashMap<>())
						.put(((String) ds.getValue(2)).toLowerCase(), ((Number) ds.getValue(3)).longValue());
			}
			return links;
		}, isApi);
	}

	public String getLinkURL(Long hrefId) throws Exception {
		return getLinkURL(hrefId, false);
	}

	/**
	 * The URL template of a report column link (an API field link when isApi), with $F{...} tokens
	 * for the linked value; null when unknown.
	 */
	public String getLinkURL(Long hrefId, boolean isApi) throws Exception {
		return SDQueryExecutor.execQuery("SELECT URL FROM ReportLinks WHERE LINK_ID = ? AND IS_API = ?",
				ds -> ds.next() ? (String) ds.getValue(1) : null, hrefId, isApi);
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
	 * The column ids, as Longs, that the summary subreport shows, in display order.
	 */
	public ArrayList getSubReportColumnIds(Long subreportId) throws Exception {
		return getSubReportColumnIds(new Long[] { subreportId });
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

	/**
	 * One reportable column as the metadata tables describe it.
	 */
	private static class ColumnRecord {
		private Long columnId;
		private Long subModuleId;
		private String tableName;
		private String tableAlias;
		private String columnName;
		private String displayName;
		private String dataType;
		private String columnAlias;
		private String url;
	}

	/**
	 * The columns of the module's sub-modules (all modules for a null id), limited to the given ids
	 * when ids is not null, in COLUMN_ID order. DATA_TYPE is the one ReportColumnProperties names,
	 * else the Java class of the column's SQL type in the catalog (text is javax.lang.Text), and
	 * URL the template of the column's link in ReportLinks.
	 */
	private LinkedHashMap<Long, ColumnRecord> readColumns(Long moduleId, Collection<Long> ids) throws Exception {
		StringBuilder idList = new StringBuilder();
		if (ids != null) {
			for (Long id : ids) {
				idList.append(idList.length() == 0 ? "" : ",").append(id);
			}
		}
		return SDQueryExecutor.execQuery("SELECT c.COLUMN_ID, c.SUBMODULE_ID, s.TABLE_NAME, s.TABLE_ALIAS, c.COLUMN_NAME, c.DISPLAY_NAME, p.DATA_TYPE,"
				+ " p.COLUMN_ALIAS, i.data_type, (SELECT l.URL FROM ReportLinks l WHERE l.IS_API = FALSE AND lower(l.TABLE_NAME) = lower(s.TABLE_NAME)"
				+ " AND lower(l.COLUMN_NAME) = lower(c.COLUMN_NAME) ORDER BY l.LINK_ID LIMIT 1)"
				+ " FROM ReportColumnDetails c JOIN ReportSubModules s ON s.SUBMODULE_ID = c.SUBMODULE_ID"
				+ " LEFT JOIN ReportColumnProperties p ON p.COLUMN_ID = c.COLUMN_ID"
				+ " LEFT JOIN information_schema.columns i ON i.table_schema = current_schema() AND i.table_name = lower(s.TABLE_NAME)"
				+ " AND i.column_name = lower(c.COLUMN_NAME)"
				+ " WHERE (CAST(? AS BIGINT) IS NULL OR s.MODULE_ID = ?) AND (CAST(? AS TEXT) IS NULL OR c.COLUMN_ID = ANY (CAST(string_to_array(?, ',') AS BIGINT[])))"
				+ " ORDER BY c.COLUMN_ID", ds -> {
					LinkedHashMap<Long, ColumnRecord> columns = new LinkedHashMap<>();
					while (ds.next()) {
						ColumnRecord column = new ColumnRecord();
						column.columnId = ((Number) ds.getValue(1)).longValue();
						column.subModuleId = ((Number) ds.getValue(2)).longValue();
						column.tableName = (String) ds.getValue(3);
						column.tableAlias = (String) ds.getValue(4);
						column.columnName = (String) ds.getValue(5);
						column.displayName = (String) ds.getValue(6);
						column.dataType = ds.getValue(7) != null ? (String) ds.getValue(7) : getJavaType((String) ds.getValue(9));
						column.columnAlias = (String) ds.getValue(8);
						column.url = (String) ds.getValue(10);
						columns.put(column.columnId, column);
					}
					return columns;
				}, moduleId, moduleId, ids == null ? null : idList.toString(), ids == null ? null : idList.toString());
	}

	/**
	 * The Java class name that a report shows values of the PostgreSQL type as; java.lang.Object
	 * for a type it has no class for, or a column the catalog does not know.
	 */
	private static String getJavaType(String sqlType) {
		if (sqlType == null) {
			return "java.lang.Object";
		}
		switch (sqlType) {
		case "bigint":
			return "java.lang.Long";
		case "integer":
		case "smallint":
			return "java.lang.Integer";
		case "boolean":
			return "java.lang.Boolean";
		case "double precision":
		case "real":
		case "numeric":
			return "java.lang.Double";
		case "character varying":
		case "character":
			return "java.lang.String";
		case "text":
			return "javax.lang.Text";
		case "timestamp without time zone":
		case "timestamp with time zone":
			return "java.sql.Timestamp";
		default:
			return "java.lang.Object";
		}
	}

	/**
	 * The display name in the locale: the stored name is a resource key, or else the text itself.
	 */
	private static String getDisplayName(String name, SDResourceBundle bundle) {
		try {
			return bundle.getString(name);
		} catch (MissingResourceException e) {
			return name;
		}
	}

	private static ColumnData toColumnData(ColumnRecord column, SDResourceBundle bundle) {
		ColumnData data = new ColumnData();
		data.COLUMN_ID = column.columnId.toString();
		data.COLUMN_NAME = column.columnName;
		data.DISPLAY_NAME = getDisplayName(column.displayName, bundle);
		data.DATA_TYPE = column.dataType;
		data.SMID = column.subModuleId.toString();
		data.URL = column.url;
		return data;
	}

	/**
	 * The report ids among the values (Longs, or their text), without null and the -1 of unused
	 * slots.
	 */
	private static List<Long> toColumnIds(Collection<?> values) {
		List<Long> ids = new ArrayList<>();
		if (values != null) {
			for (Object value : values) {
				if (value != null && !value.toString().trim().isEmpty()) {
					long id = Long.parseLong(value.toString().trim());
					if (id != -1) {
						ids.add(id);
					}
				}
			}
		}
		return ids;
	}

	/**
	 * The reportable columns of the module by Long column id, each a new ColumnData: id, column
	 * name, display name in the locale, data type, sub-module and link template.
	 */
	public HashMap<Long, ColumnData> getColumnDetails(Long moduleId, Locale locale) throws Exception {
		SDResourceBundle bundle = new SDResourceBundle(locale);
		HashMap<Long, ColumnData> details = new HashMap<>();
		for (ColumnRecord column : readColumns(moduleId, null).values()) {
			details.put(column.columnId, toColumnData(column, bundle));
		}
		return details;
	}

	/**
	 * As getColumnDetails for the given columns (Longs or their text), whichever module they
	 * belong to; the summary report's main and subreport columns.
	 */
	public HashMap<Long, ColumnData> getSummaryColumnDetails(Long moduleId, ArrayList columnIds, Locale locale) throws Exception {
		SDResourceBundle bundle = new SDResourceBundle(locale);
		HashMap<Long, ColumnData> details = new HashMap<>();
		List<Long> ids = toColumnIds(columnIds);
		if (!ids.isEmpty()) {
			for (ColumnRecord column : readColumns(null, ids).values()) {
				details.put(column.columnId, toColumnData(column, bundle));
			}
		}
		return details;
	}

	/**
	 * Table and column of each report column of the module among the ids, keyed by Long id: the
	 * sub-module's table and its alias (ReportSubModules.TABLE_ALIAS, the alias the joins give the
	 * table), the column name, the alias in report queries (the column's COLUMN_ALIAS, else the
	 * column identifier of its id), the display name in the locale and the data type. Null ids and
	 * the -1 of unused slots are skipped.
	 */
	public HashMap<Long, TableColumn> getColumnTableDetails(Long moduleId, ArrayList columnIds, Locale locale) throws Exception {
		return getTableColumns(moduleId, toColumnIds(columnIds), locale);
	}

	public HashMap<Long, TableColumn> getColumnTableDetails(Long moduleId, Long[] columnIds, Locale locale) throws Exception {
		return getTableColumns(moduleId, toColumnIds(columnIds == null ? null : Arrays.asList(columnIds)), locale);
	}

	public HashMap<Long, TableColumn> getColumnTableDetails(Long moduleId, Object[] columnIds, Locale locale) throws Exception {
		return getTableColumns(moduleId, toColumnIds(columnIds == null ? null : Arrays.asList(columnIds)), locale);
	}

	private HashMap<Long, TableColumn> getTableColumns(Long moduleId, List<Long> ids, Locale locale) throws Exception {
		HashMap<Long, TableColumn> details = new HashMap<>();
		if (ids.isEmpty()) {
			return details;
		}
		SDResourceBundle bundle = new SDResourceBundle(locale);
		for (ColumnRecord column : readColumns(moduleId, ids).values()) {
			TableColumn tc = new TableColumn();
			tc.columnId = column.columnId.toString();
			tc.tableName = column.tableName;
			tc.tableAlias = column.tableAlias;
			tc.columnName = column.columnName;
			tc.displayName = getDisplayName(column.displayName, bundle);
			tc.columnAlias = column.columnAlias != null ? column.columnAlias : JasperExpressionUtil.getColumnIdentifier(tc.columnId, tc.displayName);
			tc.dataType = column.dataType;
			details.put(column.columnId, tc);
		}
		return details;
	}

	/**
	 * The ReportColumnDetails rows of the module's columns.
	 */
	public DataObject getAllReportColumnDetails(Long moduleId) throws Exception {
		SelectQueryImpl query = new SelectQueryImpl(Table.getTable("ReportColumnDetails"));
		query.addJoin(new Join("ReportColumnDetails", "ReportSubModules", new String[] { "SUBMODULE_ID" }, new String[] { "SUBMODULE_ID" }, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("ReportColumnDetails", "*"));
		query.setCriteria(new Criteria(Column.getColumn("ReportSubModules", "MODULE_ID"), moduleId, QueryConstants.EQUAL));
		query.addSortColumn(new SortColumn("ReportColumnDetails", "COLUMN_ID", true));
		return DataAccessUtil.getInstance().get(query);
	}

	/**
	 * The ReportSubModules rows of the module, narrowed by the criteria when one is given.
	 */
	public DataObject getSubModules(Long moduleId, Criteria criteria) throws Exception {
		Criteria moduleCriteria = new Criteria(Column.getColumn("ReportSubModules", "MODULE_ID"), moduleId, QueryConstants.EQUAL);
		return DataAccessUtil.getInstance().get("ReportSubModules", criteria == null ? moduleCriteria : moduleCriteria.and(criteria));
	}

	/**
	 * The columns, as Longs, whose values the links of the given columns (Longs or their text)
	 * need: the report column ids that the $F{id} tokens of their link templates name, leaving out
	 * the given columns themselves and columns of other modules.
	 */
	public ArrayList<Long> getHrefColumnIDs(ArrayList columns, Long moduleId) throws Exception {
		LinkedHashMap<Long, ColumnRecord> moduleColumns = readColumns(moduleId, null);
		List<Long> given = toColumnIds(columns);
		ArrayList<Long> hrefIds = new ArrayList<>();
		Pattern token = Pattern.compile("\\$F\\{(\\d+)\\}");
		for (Long id : given) {
			ColumnRecord column = moduleColumns.get(id);
			if (column == null || column.url == null) {
				continue;
			}
			Matcher matcher = token.matcher(column.url);
			while (matcher.find()) {
				Long hrefId = Long.valueOf(matcher.group(1));
				if (moduleColumns.containsKey(hrefId) && !given.contains(hrefId) && !hrefIds.contains(hrefId)) {
					hrefIds.add(hrefId);
				}
			}
		}
		return hrefIds;
	}

	/**
	 * The columns, as Longs, of the module's main summary report: its SummaryMainReportDetails row
	 * (of the module, else of its parent) names the parameter column, which ties a main row to its
	 * subreports, and the header column; with keyColumnsOnly these two, otherwise every column of
	 * the sub-module that holds the parameter column, in COLUMN_ID order. A new list each call.
	 */
	public ArrayList getMainReportColumnIds(Long moduleId, boolean keyColumnsOnly) throws Exception {
		return SDQueryExecutor.execQuery("WITH d AS (SELECT d.PARAM_COLUMN, d.HEADER_COLUMN FROM SummaryMainReportDetails d"
				+ " JOIN Report_Modules m ON d.MODULE_ID = m.MODULE_ID OR d.MODULE_ID = m.PARENT_ID WHERE m.MODULE_ID = ?"
				+ " ORDER BY CASE WHEN d.MODULE_ID = m.MODULE_ID THEN 0 ELSE 1 END LIMIT 1)"
				+ " SELECT d.PARAM_COLUMN, d.HEADER_COLUMN, c.COLUMN_ID FROM d JOIN ReportColumnDetails p ON p.COLUMN_ID = d.PARAM_COLUMN"
				+ " JOIN ReportColumnDetails c ON c.SUBMODULE_ID = p.SUBMODULE_ID ORDER BY c.COLUMN_ID", ds -> {
					ArrayList<Long> ids = new ArrayList<>();
					while (ds.next()) {
						if (keyColumnsOnly) {
							Long paramColumn = ((Number) ds.getValue(1)).longValue();
							Long headerColumn = ((Number) ds.getValue(2)).longValue();
							ids.add(paramColumn);
							if (!headerColumn.equals(paramColumn)) {
								ids.add(headerColumn);
							}
							break;
						}
						ids.add(((Number) ds.getValue(3)).longValue());
					}
					return ids;
				}, moduleId);
	}


	/**
	 * The MODULE_ID of the report module of that MODULE_NAME, such as "request.metrics.report";
	 * null when there is none.
	 */
	public Long getModuleIdByName(String moduleName) throws Exception {
		return SDQueryExecutor.execQuery("SELECT MODULE_ID FROM Report_Modules WHERE MODULE_NAME = ? ORDER BY MODULE_ID",
				ds -> ds.next() ? ((Number) ds.getValue(1)).longValue() : null, moduleName);
	}

	/**
	 * Whether a slice of the module's charts may open the list of the records behind it: the
	 * request list view is the list that report records open in, so this holds for the request
	 * report module and the modules under it.
	 */
	public boolean isListViewEnabledForCharts(Long moduleId) throws Exception {
		return moduleId != null && getRequestReportModuleIds().contains(moduleId);
	}

	/**
	 * The names of the v3 API entities of asset and CMDB modules (APIEntity.MODULE_TYPE asset or
	 * cmdb).
	 */
	public Collection<String> getAssetCMDBModuleEntityNames() throws Exception {
		return SDQueryExecutor.execQuery("SELECT NAME FROM APIEntity WHERE MODULE_TYPE IN ('asset', 'cmdb') ORDER BY NAME", ds -> {
			Set<String> names = new LinkedHashSet<>();
			while (ds.next()) {
				names.add((String) ds.getValue(1));
			}
			return names;
		});
	}

	/**
	 * Whether the chart id is a single-series (pie) chart: 1, 2 or 3.
	 */
	public boolean isSingleSeriesChart(long chartId) {
		return chartId == PIE_CHART || chartId == PIE_3D_CHART || chartId == RING_CHART;
	}

	/**
	 * Whether the chart id is a bar chart: 4 to 7.
	 */
	public boolean isBarChartFamily(long chartId) {
		return chartId == BAR_CHART || chartId == BAR_3D_CHART || chartId == STACKED_BAR_CHART || chartId == STACKED_BAR_3D_CHART;
	}

	/**
	 * Whether the chart id is a multi-series (line) chart: 8.
	 */
	public boolean isMultiSeriesChart(long chartId) {
		return chartId == LINE_CHART;
	}

	/**
	 * Whether the chart id is a time-series chart: 9.
	 */
	public boolean isTimeSeriesChart(long chartId) {
		return chartId == TIME_SERIES_CHART;
	}

	/**
	 * Whether the chart id is an area chart: 10.
	 */
	public boolean isAreaChart(long chartId) {
		return chartId == AREA_CHART;
	}

	/**
	 * The ids as Longs (each a Long or its text); null for null.
	 */
	public Long[] convertToLongArray(Object[] values) {
		if (values == null) {
			return null;
		}
		Long[] ids = new Long[values.length];
		for (int i = 0; i < values.length; i++) {
			ids[i] = values[i] == null ? null : values[i] instanceof Long ? (Long) values[i] : Long.valueOf(values[i].toString().trim());
		}
		return ids;
	}

	/**
	 * The kind of value that a filter operator compares: "String" for 1 to 6 (is, is not,
	 * contains, does not contain, starts with, ends with), "Number" for 7 to 10, 12 and 13 (is, is
	 * not, less than, at most, greater than, at least), "Boolean" for 18 and 19 (is, is not) and
	 * "Date" for 20 to 25 (is, is not, before, after, on or before, on or after); null for other
	 * ids.
	 */
	public String getCriteriaType(int operatorId) {
		if (operatorId >= 1 && operatorId <= 6) {
			return "String";
		}
		if ((operatorId >= 7 && operatorId <= 10) || operatorId == 12 || operatorId == 13) {
			return "Number";
		}
		if (operatorId == 18 || operatorId == 19) {
			return "Boolean";
		}
		if (operatorId >= 20 && operatorId <= 25) {
			return "Date";
		}
		return null;
	}

	/**
	 * The values of a filter, separated by commas: a value in double quotes is taken without the
	 * quotes and may hold commas ("" stands for one quote in it), others are trimmed. Text without
	 * a comma is one value; null gives no values.
	 */
	public ArrayList parseString(String text) {
		ArrayList<String> values = new ArrayList<>();
		if (text == null) {
			return values;
		}
		StringBuilder value = new StringBuilder();
		boolean quoted = false;
		boolean wasQuoted = false;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (quoted) {
				if (c == '"' && i + 1 < text.length() && text.charAt(i + 1) == '"') {
					value.append('"');
					i++;
				} else if (c == '"') {
					quoted = false;
				} else {
					value.append(c);
				}
			} else if (c == '"' && value.toString().trim().isEmpty()) {
				quoted = true;
				wasQuoted = true;
				value.setLength(0);
			} else if (c == ',') {
				values.add(wasQuoted ? value.toString() : value.toString().trim());
				value.setLength(0);
				wasQuoted = false;
			} else if (!wasQuoted) {
				value.append(c);
			}
		}
		values.add(wasQuoted ? value.toString() : value.toString().trim());
		return values;
	}

	/**
	 * A duration written as hours:minutes (or hours:minutes:seconds), in milliseconds: "2:30" is
	 * 9000000.
	 */
	public Long convertToMS(String time) {
		String[] parts = time.trim().split(":");
		if (parts.length < 2 || parts.length > 3) {
			throw new IllegalArgumentException("Not a duration as hours:minutes: " + time);
		}
		long millis = Long.parseLong(parts[0].trim()) * 3600000L + Long.parseLong(parts[1].trim()) * 60000L;
		if (parts.length == 3) {
			millis += Long.parseLong(parts[2].trim()) * 1000L;
		}
		return millis;
	}

	/**
	 * A size written in megabytes ("5MB", "1.5 MB"), in bytes, rounded to whole bytes.
	 */
	public Long convertMBToBytes(String size) {
		String number = size.trim().replaceFirst("(?i)\\s*MB$", "");
		return Math.round(Double.parseDouble(number) * 1024 * 1024);
	}

	/**
	 * The name of the predefined date filter (TIME_CHOICE): 1 Today, 2 This Week, 3 Last Week, 4
	 * This Month, 5 Last Month, 6 This Quarter, 7 Last Quarter, 8 Yesterday.
	 */
	public String getDateFilterTypeName(int timeChoice) {
		if (timeChoice < 1 || timeChoice >= DATE_FILTER_NAMES.length) {
			throw new IllegalArgumentException("Unknown date filter " + timeChoice);
		}
		return DATE_FILTER_NAMES[timeChoice];
	}

	/**
	 * The first and the last millisecond of the named range (today, yesterday, this_week,
	 * last_week, this_month, last_month, this_quarter, last_quarter) in the signed-in user's time
	 * zone, as two Longs.
	 */
	public ArrayList getFromToDate(String rangeName) throws Exception {
		Hashtable range = DateTime.determine_From_To_Times(rangeName, getCurrentUserId());
		ArrayList<Long> fromTo = new ArrayList<>();
		fromTo.add((Long) range.get("date1"));
		fromTo.add((Long) range.get("date2"));
		return fromTo;
	}

	/**
	 * The zone that dates of the signed-in user are read in; the server's when there is none.
	 */
	private static ZoneId getUserZone() throws Exception {
		return ServiceDeskUtil.getInstance().getTimeZone(getCurrentUserId()).toZoneId();
	}

	/**
	 * The instant that the text names in the zone: epoch milliseconds as they are, or a date as
	 * yyyy-MM-dd (its first millisecond), yyyy-MM-dd HH:mm or yyyy-MM-dd HH:mm:ss; null for text
	 * that is none of these.
	 */
	private static Long parseInstant(String text, ZoneId zone) {
		String value = text.trim();
		if (value.matches("-?\\d+")) {
			return Long.valueOf(value);
		}
		for (DateTimeFormatter format : DATE_TIME_FORMATS) {
			try {
				return LocalDateTime.parse(value, format).atZone(zone).toInstant().toEpochMilli();
			} catch (DateTimeParseException e) {
				// next form
			}
		}
		try {
			return LocalDate.parse(value, DATE_FORMAT).atStartOfDay(zone).toInstant().toEpochMilli();
		} catch (DateTimeParseException e) {
			return null;
		}
	}

	/**
	 * The first and the last millisecond of the day that holds the instant, in the zone.
	 */
	private static Long[] getDayBounds(long millis, ZoneId zone) {
		LocalDate day = Instant.ofEpochMilli(millis).atZone(zone).toLocalDate();
		return new Long[] { day.atStartOfDay(zone).toInstant().toEpochMilli(), day.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli() - 1 };
	}

	/**
	 * The date text (yyyy-MM-dd, yyyy-MM-dd HH:mm or yyyy-MM-dd HH:mm:ss, or epoch milliseconds)
	 * as epoch milliseconds in the signed-in user's zone, written as text; "" for null or empty
	 * text. Text that is not a date throws, as in parseDate.
	 */
	public String getDateLongValue(String date) throws Exception {
		return getDateLongValue(date, null);
	}

	/**
	 * As getDateLongValue(date); with mode "DayEnd" the last millisecond of the day that the text
	 * names, so that a range ending on that day takes in all of it.
	 */
	public String getDateLongValue(String date, String mode) throws Exception {
		if (date == null || date.trim().isEmpty()) {
			return "";
		}
		ZoneId zone = getUserZone();
		Long millis = parseInstant(date, zone);
		if (millis == null) {
			throw new IllegalArgumentException("Not a date: " + date);
		}
		return String.valueOf("DayEnd".equals(mode) ? getDayBounds(millis, zone)[1] : millis);
	}

	/**
	 * The first and the last millisecond of the day that a date filter value names, in the
	 * signed-in user's zone: a date as yyyy-MM-dd (optionally with a time) or epoch milliseconds,
	 * which views and reports alike give here.
	 */
	public Long[] parseDate(String date, boolean isCustomView, boolean isOldCustomView) throws Exception {
		ZoneId zone = getUserZone();
		Long millis = date == null ? null : parseInstant(date, zone);
		if (millis == null) {
			throw new IllegalArgumentException("Not a date: " + date);
		}
		return getDayBounds(millis, zone);
	}

	/**
	 * The server's current time as yyyy-MM-dd HH:mm:ss, for report logs.
	 */
	public String getCurrentTimeStamp() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	/**
	 * The query with its date placeholders replaced by epoch milliseconds of the signed-in user's
	 * periods: <from_today> and <to_today> are the first and last millisecond of today, and so
	 * for yesterday, thisweek, lastweek, thismonth, lastmonth, thisquarter and lastquarter (in any
	 * case). Null stays null.
	 */
	public String fillDate(String query) throws Exception {
		if (query == null) {
			return null;
		}
		String filled = query;
		for (Map.Entry<String, String> placeholder : QUERY_DATE_PLACEHOLDERS.entrySet()) {
			Pattern from = Pattern.compile("<from_" + placeholder.getKey() + ">", Pattern.CASE_INSENSITIVE);
			Pattern to = Pattern.compile("<to_" + placeholder.getKey() + ">", Pattern.CASE_INSENSITIVE);
			if (from.matcher(filled).find() || to.matcher(filled).find()) {
				ArrayList range = getFromToDate(placeholder.getValue());
				filled = from.matcher(filled).replaceAll(range.get(0).toString());
				filled = to.matcher(filled).replaceAll(range.get(1).toString());
			}
		}
		return filled;
	}

	/**
	 * The query with each DATETOLONG('date') (the date as yyyy-MM-dd, yyyy-MM-dd HH:mm or
	 * yyyy-MM-dd HH:mm:ss) replaced by its epoch milliseconds in the zone, the signed-in user's for
	 * null, so that criteria on date columns, which hold epoch milliseconds, can name dates.
	 */
	public static String parseDateCriteriaColumns(String query, TimeZone zone) throws Exception {
		if (query == null) {
			return null;
		}
		ZoneId zoneId = zone != null ? zone.toZoneId() : getUserZone();
		Matcher matcher = Pattern.compile("(?i)\\bDATETOLONG\\s*\\(\\s*'([^']*)'\\s*\\)").matcher(query);
		StringBuilder parsed = new StringBuilder();
		while (matcher.find()) {
			Long millis = parseInstant(matcher.group(1), zoneId);
			if (millis == null) {
				throw new IllegalArgumentException("Not a date: " + matcher.group(1));
			}
			matcher.appendReplacement(parsed, millis.toString());
		}
		matcher.appendTail(parsed);
		return parsed.toString();
	}

	/**
	 * For each character of the SQL, the depth of parentheses it stands at (a parenthesis counts
	 * at the depth outside it), or -1 inside quotes and comments.
	 */
	private static int[] getDepths(String sql) {
		int[] depths = new int[sql.length()];
		Arrays.fill(depths, -1);
		int depth = 0;
		int i = 0;
		while (i < sql.length()) {
			char c = sql.charAt(i);
			if (c == '\'' || c == '"') {
				int end = i + 1;
				while (end < sql.length()) {
					if (sql.charAt(end) == c) {
						if (end + 1 < sql.length() && sql.charAt(end + 1) == c) {
							end += 2;
							continue;
						}
						break;
					}
					end++;
				}
				i = end + 1;
			} else if (c == '-' && i + 1 < sql.length() && sql.charAt(i + 1) == '-') {
				int end = sql.indexOf('\n', i);
				i = end < 0 ? sql.length() : end + 1;
			} else if (c == '/' && i + 1 < sql.length() && sql.charAt(i + 1) == '*') {
				int end = sql.indexOf("*/", i + 2);
				i = end < 0 ? sql.length() : end + 2;
			} else {
				if (c == '(') {
					depths[i] = depth++;
				} else if (c == ')') {
					depths[i] = --depth;
				} else {
					depths[i] = depth;
				}
				i++;
			}
		}
		return depths;
	}

	/**
	 * The first position at or after start where one of the words stands outside quotes, comments
	 * and parentheses as a whole word; -1 when none does.
	 */
	private static int findTopLevelWord(String sql, int[] depths, int start, String... words) {
		for (int i = Math.max(start, 0); i < sql.length(); i++) {
			if (depths[i] != 0 || (i > 0 && depths[i - 1] == 0 && isWordChar(sql.charAt(i - 1)))) {
				continue;
			}
			for (String word : words) {
				int end = i + word.length();
				if (sql.regionMatches(true, i, word, 0, word.length()) && (end >= sql.length() || !isWordChar(sql.charAt(end)))) {
					return i;
				}
			}
		}
		return -1;
	}

	private static boolean isWordChar(char c) {
		return Character.isLetterOrDigit(c) || c == '_';
	}

	/**
	 * The positions [start, end) of the items of the outermost select list, or null when the SQL
	 * has none.
	 */
	private static List<int[]> getSelectItems(String sql, int[] depths) {
		int select = findTopLevelWord(sql, depths, 0, "select");
		if (select < 0) {
			return null;
		}
		int start = select + "select".length();
		Matcher modifier = Pattern.compile("(?is)\\s+(distinct\\s+on\\s*\\([^)]*\\)|distinct|all)\\b").matcher(sql);
		if (modifier.region(start, sql.length()).lookingAt()) {
			start = modifier.end();
		}
		int end = findTopLevelWord(sql, depths, start, "from", "where", "group", "having", "order", "limit", "offset", "union", "intersect",
				"except", "into", "window", "fetch", "for");
		if (end < 0) {
			end = sql.length();
			while (end > start && (sql.charAt(end - 1) == ';' || Character.isWhitespace(sql.charAt(end - 1)))) {
				end--;
			}
		}
		List<int[]> items = new ArrayList<>();
		int itemStart = start;
		for (int i = start; i < end; i++) {
			if (depths[i] == 0 && sql.charAt(i) == ',') {
				items.add(new int[] { itemStart, i });
				itemStart = i + 1;
			}
		}
		items.add(new int[] { itemStart, end });
		return items;
	}

	/**
	 * The texts of the arguments of the call whose opening parenthesis is at open, and the
	 * position after its closing one; null when the parenthesis is not closed.
	 */
	private static Object[] getCallArguments(String text, int open) {
		int[] depths = getDepths(text);
		int depth = depths[open];
		List<String> arguments = new ArrayList<>();
		int argumentStart = open + 1;
		for (int i = open + 1; i < text.length(); i++) {
			if (depths[i] == depth && text.charAt(i) == ')') {
				arguments.add(text.substring(argumentStart, i));
				return new Object[] { arguments, i + 1 };
			}
			if (depths[i] == depth + 1 && text.charAt(i) == ',') {
				arguments.add(text.substring(argumentStart, i));
				argumentStart = i + 1;
			}
		}
		return null;
	}

	/**
	 * Takes LONGTODATE out of the items of the outermost select list, so that the report gets the
	 * epoch milliseconds and shows them as dates in the user's zone: an item
	 * LONGTODATE(expression[, 'format']) [[AS] alias] becomes expression [[AS] alias]. The result
	 * holds the rewritten query under "SQL", the 1-based positions of those items (a Vector of
	 * Integers) under "DATE_FUNCTION_CI", and under "DATE_FORMAT" the formats given (Java date
	 * patterns) by position.
	 */
	public static Properties parseDateColumns(String query) {
		Properties result = new Properties();
		Vector<Integer> datePositions = new Vector<>();
		Hashtable<Integer, String> dateFormats = new Hashtable<>();
		StringBuilder rewritten = new StringBuilder();
		List<int[]> items = query == null ? null : getSelectItems(query, getDepths(query));
		int copied = 0;
		if (items != null) {
			Pattern call = Pattern.compile("(?is)\\s*longtodate\\s*\\(");
			Pattern alias = Pattern.compile("(?is)\\s*((as\\s+)?(\"[^\"]*\"|[a-z_][a-z0-9_$]*))?\\s*");
			for (int position = 1; position <= items.size(); position++) {
				int[] item = items.get(position - 1);
				String text = query.substring(item[0], item[1]);
				Matcher matcher = call.matcher(text);
				if (!matcher.lookingAt()) {
					continue;
				}
				Object[] arguments = getCallArguments(text, matcher.end() - 1);
				if (arguments == null) {
					continue;
				}
				List<String> values = (List<String>) arguments[0];
				String rest = text.substring((Integer) arguments[1]);
				if (values.isEmpty() || values.size() > 2 || !alias.matcher(rest).matches()) {
					continue;
				}
				if (values.size() == 2) {
					String format = values.get(1).trim();
					if (format.length() < 2 || !format.startsWith("'") || !format.endsWith("'")) {
						continue;
					}
					dateFormats.put(position, format.substring(1, format.length() - 1).replace("''", "'"));
				}
				datePositions.add(position);
				rewritten.append(query, copied, item[0]).append(' ').append(values.get(0).trim()).append(rest);
				copied = item[1];
			}
		}
		if (query != null) {
			rewritten.append(query.substring(copied));
		}
		result.put("SQL", query == null ? "" : rewritten.toString());
		result.put("DATE_FUNCTION_CI", datePositions);
		result.put("DATE_FORMAT", dateFormats);
		return result;
	}

	/**
	 * The column that a query report groups its rows by: the first key of the query's outermost
	 * ORDER BY when it names a result column (by position, by label, or as the expression of an
	 * item of the select list, with or without the table alias), since only rows sorted by it come
	 * in groups; null otherwise.
	 */
	public static ColumnData getGroupColumn(String query, ResultSetMetaData metaData) throws Exception {
		if (query == null || metaData == null) {
			return null;
		}
		int[] depths = getDepths(query);
		int orderBy = -1;
		for (int at = findTopLevelWord(query, depths, 0, "order"); at >= 0; at = findTopLevelWord(query, depths, at + 1, "order")) {
			orderBy = at;
		}
		if (orderBy < 0) {
			return null;
		}
		Matcher by = Pattern.compile("(?is)order\\s+by\\s+").matcher(query);
		if (!by.region(orderBy, query.length()).lookingAt()) {
			return null;
		}
		int keyEnd = query.length();
		for (int i = by.end(); i < query.length(); i++) {
			if (depths[i] == 0 && query.charAt(i) == ',') {
				keyEnd = i;
				break;
			}
		}
		int clauseEnd = findTopLevelWord(query, depths, by.end(), "limit", "offset", "fetch", "for");
		if (clauseEnd >= 0 && clauseEnd < keyEnd) {
			keyEnd = clauseEnd;
		}
		String key = query.substring(by.end(), keyEnd).trim().replaceAll(";+$", "").trim();
		key = key.replaceAll("(?i)(\\s+(asc|desc))?(\\s+nulls\\s+(first|last))?$", "").trim();
		int index = 0;
		if (key.matches("\\d+")) {
			index = Integer.parseInt(key);
		} else {
			Matcher reference = Pattern.compile("(?:[\\w$]+\\.|\"(?:[^\"]|\"\")*\"\\.)*(\"(?:[^\"]|\"\")*\"|[A-Za-z_][A-Za-z0-9_$]*)").matcher(key);
			String name = reference.matches() ? getUnquotedName(key) : null;
			boolean quoted = name != null && key.endsWith("\"");
			for (int i = 1; name != null && i <= metaData.getColumnCount() && index == 0; i++) {
				if (quoted ? name.equals(metaData.getColumnLabel(i)) : name.equalsIgnoreCase(metaData.getColumnLabel(i))) {
					index = i;
				}
			}
			List<int[]> items = getSelectItems(query, depths);
			String normalizedKey = key.replaceAll("\\s+", "");
			for (int i = 0; items != null && i < items.size() && index == 0; i++) {
				String item = query.substring(items.get(i)[0], items.get(i)[1]).trim();
				Matcher aliased = Pattern.compile("(?is)^(.*?\\S)\\s+(?:as\\s+)?(\"(?:[^\"]|\"\")*\"|[A-Za-z_][A-Za-z0-9_$]*)$").matcher(item);
				if (aliased.matches() && (aliased.group(1).matches("[\\w.\"$]+") || aliased.group(1).endsWith(")"))) {
					item = aliased.group(1);
				}
				if (item.replaceAll("\\s+", "").equalsIgnoreCase(normalizedKey)
						|| (name != null && item.matches("[\\w.\"$]+") && getUnquotedName(item).equalsIgnoreCase(name))) {
					index = i + 1;
				}
			}
		}
		if (index < 1 || index > metaData.getColumnCount()) {
			return null;
		}
		return getSQLColumn(metaData, index);
	}

	/**
	 * The last part of a column reference such as wo.STATUS or "wo"."Status", without quotes.
	 */
	private static String getUnquotedName(String reference) {
		String name = reference.endsWith("\"") ? reference.substring(reference.lastIndexOf('"', reference.length() - 2))
				: reference.substring(reference.lastIndexOf('.') + 1);
		return name.startsWith("\"") ? name.substring(1, name.length() - 1).replace("\"\"", "\"") : name;
	}

	private static ColumnData getSQLColumn(ResultSetMetaData metaData, int index) throws SQLException {
		ColumnData column = new ColumnData();
		column.COLUMN_INDEX = index;
		column.COLUMN_NAME = metaData.getColumnName(index);
		column.DISPLAY_NAME = metaData.getColumnLabel(index);
		column.DATA_TYPE = metaData.getColumnClassName(index);
		return column;
	}

	/**
	 * The columns of a query's result other than the group column, in their order: position,
	 * column name, label as display name and class name as data type.
	 */
	public ArrayList getSQLColumnDetails(ResultSetMetaData metaData, ColumnData groupColumn) throws Exception {
		ArrayList<ColumnData> columns = new ArrayList<>();
		for (int i = 1; i <= metaData.getColumnCount(); i++) {
			if (groupColumn == null || groupColumn.COLUMN_INDEX != i) {
				columns.add(getSQLColumn(metaData, i));
			}
		}
		return columns;
	}

	/**
	 * The query of a query report in the multi-customer editions (MSP, SCP), with its user
	 * placeholders filled: <USER_ID> becomes the id of the user running it, so that a query can
	 * keep to that user's records.
	 */
	public String parseReportQuery(Long userId, String query) {
		if (query == null) {
			return null;
		}
		return Pattern.compile("<USER_ID>", Pattern.CASE_INSENSITIVE).matcher(query).replaceAll(String.valueOf(userId));
	}

	/**
	 * The text without control and format characters (zero-width spaces, byte order marks and the
	 * like) other than tabs and line breaks, which pasted SQL may carry; null stays null.
	 */
	public String removeNonPrintableCharacters(String text) {
		return text == null ? null : text.replaceAll("[\\p{Cc}\\p{Cf}&&[^\\t\\n\\r]]", "");
	}

	/**
	 * The query with the key of each pgp_sym_decrypt and pgp_sym_encrypt call (its second
	 * argument) masked as '*****', for logs; null stays null.
	 */
	public String replaceEncryptionMethods(String query) {
		if (query == null) {
			return null;
		}
		Matcher matcher = Pattern.compile("(?i)\\bpgp_sym_(de|en)crypt(_bytea)?\\s*\\(").matcher(query);
		StringBuilder masked = new StringBuilder();
		int copied = 0;
		while (matcher.find()) {
			if (matcher.start() < copied) {
				continue;
			}
			Object[] arguments = getCallArguments(query, matcher.end() - 1);
			if (arguments == null) {
				break;
			}
			List<String> values = (List<String>) arguments[0];
			if (values.size() < 2) {
				continue;
			}
			int keyStart = matcher.end() + values.get(0).length() + 1;
			int keyEnd = keyStart + values.get(1).length();
			masked.append(query, copied, keyStart).append("'*****'");
			copied = keyEnd;
		}
		return masked.append(query.substring(copied)).toString();
	}

	/**
	 * The log text without surrounding white space, cut to 4000 characters for the system log.
	 */
	public String getTrimmedLogMessage(StringBuffer log) {
		String message = log == null ? "" : log.toString().trim();
		return message.length() <= MAX_LOG_MESSAGE_LENGTH ? message : message.substring(0, MAX_LOG_MESSAGE_LENGTH - 3) + "...";
	}

	/**
	 * An exporter of the print into the stream, with its input and output set, for the type HTML,
	 * PDF, CSV, XLS or XLSX (in any case). Spreadsheets get cells typed by their values, without
	 * the empty rows between the report's rows and without page backgrounds, and HTML gets its
	 * images embedded in the page; these go into the print as its export properties, unless the
	 * print sets them itself, so that they hold whatever configuration is set on the exporter
	 * later.
	 */
	public Exporter getReportExporter(String type, ByteArrayOutputStream out, JasperPrint print) throws Exception {
		return getReportExporter(type, out, print, false);
	}

	/**
	 * As getReportExporter(type, out, print); for a dashboard widget, HTML comes as a fragment
	 * without the page's head and body around it.
	 */
	public Exporter getReportExporter(String type, ByteArrayOutputStream out, JasperPrint print, boolean isWidget) throws Exception {
		String exportType = type == null ? "" : type.trim().toUpperCase(Locale.ENGLISH);
		Exporter exporter;
		switch (exportType) {
		case "HTML":
			setDefaultProperty(print, HtmlReportConfiguration.PROPERTY_EMBED_IMAGE, "true");
			HtmlExporter htmlExporter = new HtmlExporter();
			htmlExporter.setExporterOutput(new SimpleHtmlExporterOutput(out, "UTF-8"));
			if (isWidget) {
				SimpleHtmlExporterConfiguration fragment = new SimpleHtmlExporterConfiguration();
				fragment.setHtmlHeader("");
				fragment.setBetweenPagesHtml("");
				fragment.setHtmlFooter("");
				htmlExporter.setConfiguration(fragment);
			}
			exporter = htmlExporter;
			break;
		case "PDF":
			JRPdfExporter pdfExporter = new JRPdfExporter();
			pdfExporter.setExporterOutput(new SimpleOutputStreamExporterOutput(out));
			exporter = pdfExporter;
			break;
		case "CSV":
			JRCsvExporter csvExporter = new JRCsvExporter();
			csvExporter.setExporterOutput(new SimpleWriterExporterOutput(out, "UTF-8"));
			exporter = csvExporter;
			break;
		case "XLS":
		case "XLSX":
			setDefaultProperty(print, XlsReportConfiguration.PROPERTY_DETECT_CELL_TYPE, "true");
			setDefaultProperty(print, XlsReportConfiguration.PROPERTY_REMOVE_EMPTY_SPACE_BETWEEN_ROWS, "true");
			setDefaultProperty(print, XlsReportConfiguration.PROPERTY_WHITE_PAGE_BACKGROUND, "false");
			if ("XLS".equals(exportType)) {
				JRXlsExporter xlsExporter = new JRXlsExporter();
				xlsExporter.setExporterOutput(new SimpleOutputStreamExporterOutput(out));
				exporter = xlsExporter;
			} else {
				JRXlsxExporter xlsxExporter = new JRXlsxExporter();
				xlsxExporter.setExporterOutput(new SimpleOutputStreamExporterOutput(out));
				exporter = xlsxExporter;
			}
			break;
		default:
			throw new IllegalArgumentException("Unknown report export type " + type);
		}
		exporter.setExporterInput(new SimpleExporterInput(print));
		return exporter;
	}

	private static void setDefaultProperty(JasperPrint print, String property, String value) {
		if (print.getProperty(property) == null) {
			print.setProperty(property, value);
		}
	}

	/**
	 * The configuration of an export of the type that leaves out the report's title band, which
	 * holds the title, the organization, the "generated by" line, the logo and the chart.
	 */
	public ReportExportConfiguration getHeaderRemovedExportConfiguration(String type) {
		SimpleReportExportConfiguration configuration;
		switch (type == null ? "" : type.trim().toUpperCase(Locale.ENGLISH)) {
		case "HTML":
			configuration = new SimpleHtmlReportConfiguration();
			break;
		case "PDF":
			configuration = new SimplePdfReportConfiguration();
			break;
		case "CSV":
			configuration = new SimpleCsvReportConfiguration();
			break;
		case "XLS":
			configuration = new SimpleXlsReportConfiguration();
			break;
		case "XLSX":
			configuration = new SimpleXlsxReportConfiguration();
			break;
		default:
			throw new IllegalArgumentException("Unknown report export type " + type);
		}
		JROriginExporterFilter filter = new JROriginExporterFilter();
		filter.addOrigin(new JROrigin(BandTypeEnum.TITLE));
		configuration.setExporterFilter(filter);
		return configuration;
	}

	/**
	 * The configuration of an export of one page of the print, 0 being the first. It serves every
	 * export type, so it answers as the report configuration of each (HTML, PDF, CSV, XLS, XLSX):
	 * every setting but the page is unset, which leaves the exporter's own.
	 */
	public ReportExportConfiguration getHtmlPageReportConfiguration(int pageIndex) {
		Integer page = pageIndex;
		return (ReportExportConfiguration) Proxy.newProxyInstance(ReportUtil.class.getClassLoader(),
				new Class<?>[] { HtmlReportConfiguration.class, PdfReportConfiguration.class, CsvReportConfiguration.class, XlsxReportConfiguration.class },
				(proxy, method, args) -> {
					switch (method.getName()) {
					case "getPageIndex":
						return page;
					case "equals":
						return proxy == args[0];
					case "hashCode":
						return System.identityHashCode(proxy);
					case "toString":
						return "page " + page;
					default:
						return null;
					}
				});
	}

	/**
	 * The compiled report of the .jasper file.
	 */
	public JasperReport getJasperReport(String jasperPath) throws Exception {
		return CompiledReportCache.loadReport(jasperPath);
	}

	private File getJasperPrintFile(Long userId) {
		return new File(getReportDirectory() + File.separator + userId, JASPER_PRINT_FILE);
	}

	/**
	 * Keeps the user's last filled report in a file under the user's report directory, for its
	 * other pages and exports.
	 */
	public void writeJasperPrintIntoFile(JasperPrint print, Long userId) throws Exception {
		File file = getJasperPrintFile(userId);
		if (!file.getParentFile().isDirectory()) {
			file.getParentFile().mkdirs();
		}
		JRSaver.saveObject(print, file);
	}

	/**
	 * The user's last filled report that writeJasperPrintIntoFile kept; null when there is none.
	 */
	public JasperPrint restoreJasperPrintObjectFromFile(Long userId) throws Exception {
		File file = getJasperPrintFile(userId);
		return file.isFile() ? (JasperPrint) JRLoader.loadObject(file) : null;
	}

	/**
	 * After a report definition is saved, its designs compiled under the user's temporary names
	 * become the designs of the saved report: temp.jasper becomes <id>.jasper, Excel_temp.jasper
	 * Excel_<id>.jasper and query_temp.jasper <id>query_.jasper. A design of the report that has no
	 * temporary one is deleted, since it shows the definition before the save; the next run
	 * compiles it anew. With keepTemporary the temporary designs are copied and stay for the
	 * design the user still has open.
	 */
	public void renameJasper(DataObject saved, Long userId, boolean keepTemporary) throws Exception {
		Row report = saved == null ? null : saved.getFirstRow("CustomReport_Details");
		if (report == null || report.get("REPORTID") == null) {
			return;
		}
		Object reportId = report.get("REPORTID");
		File directory = new File(getReportDirectory(), String.valueOf(userId));
		String[][] names = { { "temp.jasper", reportId + ".jasper" }, { "Excel_temp.jasper", "Excel_" + reportId + ".jasper" },
				{ "query_temp.jasper", reportId + "query_.jasper" } };
		for (String[] name : names) {
			File temporary = new File(directory, name[0]);
			File target = new File(directory, name[1]);
			if (temporary.isFile()) {
				if (keepTemporary) {
					Files.copy(temporary.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
				} else {
					Files.move(temporary.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
			} else if (target.isFile() && !target.delete()) {
				LOGGER.log(Level.WARNING, "Cannot delete the outdated design {0}", target);
			}
		}
	}

	/**
	 * Whether the spreadsheet exports of tabular reports use their own design (Excel_<id>.jasper),
	 * whose dates are not written in the user's format and zone: the report setting
	 * removeExcelDatePersonalization, false when unset.
	 */
	public boolean isRemoveExcelDatePersonalization() throws Exception {
		return Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("removeExcelDatePersonalization", REPORT_SETTINGS_CATEGORY, "false").trim());
	}

	/**
	 * The chart as the graph parameter of a report design takes it: a PNG image of the report
	 * settings' chartWidth by chartHeight (500 by 300 when unset), Base64-encoded. The chart JSON is
	 * the one DataConstructor builds: "chart_type" (a chart id, which picks the kind of chart),
	 * "x_axis_label", "y_axis_label", "categories" (their labels) with "category_values" (their raw
	 * values, epoch milliseconds for a time series), and "series": a list of {"name": series
	 * name, "data": one value per category}. A pie chart shows the first series.
	 */
	public String exportChart(JSONObject chart) throws Exception {
		long chartType = chart.optLong("chart_type", 0);
		String title = chart.optString("title", null);
		String xAxis = chart.optString("x_axis_label", null);
		String yAxis = chart.optString("y_axis_label", null);
		JSONArray categories = chart.optJSONArray("categories", new JSONArray());
		JSONArray categoryValues = chart.optJSONArray("category_values", new JSONArray());
		JSONArray series = new JSONArray();
		for (Object each : chart.optJSONArray("series", new JSONArray())) {
			JSONArray points = new JSONArray();
			JSONArray values = ((JSONObject) each).optJSONArray("data", new JSONArray());
			for (int i = 0; i < values.length() && i < categories.length(); i++) {
				points.put(new JSONArray().put(isTimeSeriesChart(chartType) ? categoryValues.get(i) : categories.get(i)).put(values.opt(i)));
			}
			series.put(new JSONObject().put("name", ((JSONObject) each).opt("name")).put("data", points));
		}
		JFreeChart image;
		if (isSingleSeriesChart(chartType)) {
			DefaultPieDataset dataset = new DefaultPieDataset();
			JSONArray data = series.length() > 0 ? series.getJSONObject(0).optJSONArray("data") : null;
			for (int i = 0; data != null && i < data.length(); i++) {
				JSONArray point = data.getJSONArray(i);
				dataset.setValue(point.get(0).toString(), point.optDouble(1, 0));
			}
			if (chartType == PIE_3D_CHART) {
				image = ChartFactory.createPieChart3D(title, dataset, true, false, false);
			} else if (chartType == RING_CHART) {
				image = ChartFactory.createRingChart(title, dataset, true, false, false);
			} else {
				image = ChartFactory.createPieChart(title, dataset, true, false, false);
			}
		} else if (isTimeSeriesChart(chartType)) {
			TimeSeriesCollection dataset = new TimeSeriesCollection();
			for (int s = 0; s < series.length(); s++) {
				JSONObject line = series.getJSONObject(s);
				TimeSeries timeSeries = new TimeSeries(line.optString("name", String.valueOf(s + 1)));
				JSONArray data = line.optJSONArray("data");
				for (int i = 0; data != null && i < data.length(); i++) {
					JSONArray point = data.getJSONArray(i);
					timeSeries.addOrUpdate(new FixedMillisecond(point.getLong(0)), point.optDouble(1, 0));
				}
				dataset.addSeries(timeSeries);
			}
			image = ChartFactory.createTimeSeriesChart(title, xAxis, yAxis, dataset, true, false, false);
		} else if (isBarChartFamily(chartType) || isMultiSeriesChart(chartType) || isAreaChart(chartType)) {
			DefaultCategoryDataset dataset = new DefaultCategoryDataset();
			for (int s = 0; s < series.length(); s++) {
				JSONObject line = series.getJSONObject(s);
				String name = line.optString("name", String.valueOf(s + 1));
				JSONArray data = line.optJSONArray("data");
				for (int i = 0; data != null && i < data.length(); i++) {
					JSONArray point = data.getJSONArray(i);
					dataset.addValue(point.optDouble(1, 0), name, point.get(0).toString());
				}
			}
			if (chartType == BAR_3D_CHART) {
				image = ChartFactory.createBarChart3D(title, xAxis, yAxis, dataset, PlotOrientation.VERTICAL, true, false, false);
			} else if (chartType == STACKED_BAR_CHART) {
				image = ChartFactory.createStackedBarChart(title, xAxis, yAxis, dataset, PlotOrientation.VERTICAL, true, false, false);
			} else if (chartType == STACKED_BAR_3D_CHART) {
				image = ChartFactory.createStackedBarChart3D(title, xAxis, yAxis, dataset, PlotOrientation.VERTICAL, true, false, false);
			} else if (isMultiSeriesChart(chartType)) {
				image = ChartFactory.createLineChart(title, xAxis, yAxis, dataset, PlotOrientation.VERTICAL, true, false, false);
			} else if (isAreaChart(chartType)) {
				image = ChartFactory.createAreaChart(title, xAxis, yAxis, dataset, PlotOrientation.VERTICAL, true, false, false);
			} else {
				image = ChartFactory.createBarChart(title, xAxis, yAxis, dataset, PlotOrientation.VERTICAL, true, false, false);
			}
		} else {
			throw new IllegalArgumentException("Unknown chart type " + chartType);
		}
		Hashtable settings = getReportSettingVariables();
		int width = settings.get("chartWidth") instanceof Integer ? (Integer) settings.get("chartWidth") : 500;
		int height = settings.get("chartHeight") instanceof Integer ? (Integer) settings.get("chartHeight") : 300;
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ChartUtilities.writeChartAsPNG(png, image, width, height);
		return Base64.getEncoder().encodeToString(png.toByteArray());
	}

	/**
	 * The stored SQL of a query report for the database in use (REPORT_QUERY_POSTGRESQL or
	 * REPORT_QUERY_MSSQL, else REPORT_QUERY); null when the report has none.
	 */
	public String getReportQuery(Long reportId) throws Exception {
		if (reportId == null) {
			return null;
		}
		String server = getActiveDBServer();
		return SDQueryExecutor.execQuery("SELECT REPORT_QUERY, REPORT_QUERY_POSTGRESQL, REPORT_QUERY_MSSQL FROM CustomReportQuery WHERE REPORTID = ?", ds -> {
			if (!ds.next()) {
				return null;
			}
			String query = (String) ds.getValue("mssql".equals(server) ? 3 : 2);
			return query != null ? query : (String) ds.getValue(1);
		}, reportId);
	}

	/**
	 * The ReportScheduleMapping rows of the report.
	 */
	public DataObject getReportScheduleMappingDO(Long reportId) throws Exception {
		return DataAccessUtil.getInstance().get("ReportScheduleMapping",
				new Criteria(Column.getColumn("ReportScheduleMapping", "REPORTID"), reportId, QueryConstants.EQUAL));
	}

	/**
	 * Whether the user may delete or schedule the report: "1" for its owner and, when allowAdmin
	 * holds, for holders of the SDAdmin role; "-1" for a report that belongs to no user (no owner,
	 * or owner -1); "0" otherwise.
	 */
	public String canDeleteOrScheduleReport(Long reportId, Long userId, Boolean allowAdmin) throws Exception {
		Long ownerId = SDQueryExecutor.execQuery("SELECT OWNERID FROM CustomReport_Details WHERE REPORTID = ?", ds -> {
			if (!ds.next()) {
				throw new IllegalArgumentException("Unknown report " + reportId);
			}
			return ds.getValue(1) == null ? null : ((Number) ds.getValue(1)).longValue();
		}, reportId);
		if (ownerId == null || ownerId == -1) {
			return "-1";
		}
		if (ownerId.equals(userId)) {
			return "1";
		}
		boolean admin = Boolean.TRUE.equals(allowAdmin) && ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin", userId);
		return admin ? "1" : "0";
	}

	/**
	 * Tells the owner of an edited report, by mail, that another user edited it: prevConfig is the
	 * report's information before the edit (OWNERID, REPORT_NAME). No mail goes out when the editor
	 * is the owner, when the report has no owner with a mail address, or for a report that was not
	 * edited.
	 */
	public void sendMailNotification(HashMap prevConfig, Boolean edited, Long userId) throws Exception {
		if (!Boolean.TRUE.equals(edited) || prevConfig == null || prevConfig.get("OWNERID") == null) {
			return;
		}
		Long ownerId = Long.valueOf(prevConfig.get("OWNERID").toString());
		if (ownerId.equals(userId)) {
			return;
		}
		String email = SDQueryExecutor.execQuery("SELECT EMAIL FROM SDUser WHERE USERID = ?", ds -> ds.next() ? (String) ds.getValue(1) : null, ownerId);
		if (email == null || email.trim().isEmpty()) {
			LOGGER.log(Level.FINE, "Report owner {0} has no mail address; no notice of the edit is sent", ownerId);
			return;
		}
		SDResourceBundle bundle = new SDResourceBundle(ResourcesUtil.getInstance().getLocale(ownerId));
		String reportName = getDisplayName(String.valueOf(prevConfig.get("REPORT_NAME")), bundle);
		String editor = String.valueOf(getUserName(userId));
		String subject = bundle.getString("sdp.reports.edited.mail.subject").replace("$report_name", reportName);
		String body = bundle.getString("sdp.reports.edited.mail.content").replace("$owner_name", String.valueOf(getUserName(ownerId)))
				.replace("$report_name", reportName).replace("$user_name", editor).replace("$org_name", String.valueOf(getOrganizationAddress()));
		MailSender.send(email, subject, body);
	}

	/**
	 * Records a user-audit entry of a report run: the module is the kind of report (such as
	 * tabular_report), the name the SQL that ran, and the entity the report's id when given.
	 */
	public void populateUserAuditLog(String action, String query, String reportKind, HttpServletRequest request, Long reportId) throws Exception {
		JSONObject data = new JSONObject();
		data.put("module", reportKind);
		data.put("action", action);
		data.put("name", query);
		if (reportId != null) {
			data.put("module_id", reportId);
		}
		UserAuditUtil.getInstance().addUserAuditLogs(data, request);
	}

	public String getUserName(Long userId) throws Exception {
		return ServiceDeskUtil.getInstance().getUserName(userId);
	}

	public String getOrganizationAddress() throws Exception {
		return ServiceDeskUtil.getInstance().getOrganizationAddress();
	}

	public Locale getLocale(Long userId) throws Exception {
		return ResourcesUtil.getInstance().getLocale(userId);
	}

	/**
	 * The data source that serves a report, or one of its summary subreports (subReportId; 0 for
	 * the report itself), in the multi-customer editions (MSP, SCP) instead of its SQL: the
	 * JRDataSource class that the global config value "<reportId>_<subReportId>" of category
	 * ReportCustomDataSource names, made with the fill parameters (a constructor taking a
	 * HashMap). Null when the report has none, and in the other editions.
	 */
	public JRDataSource getCustomDataSource(Long reportId, long subReportId, HashMap parameters) throws Exception {
		if (!ServiceDeskUtil.isMSPOrSCP() || reportId == null) {
			return null;
		}
		String className = GlobalConfigUtil.getInstance().getGlobalConfigValue(reportId + "_" + subReportId, "ReportCustomDataSource");
		if (className == null || className.trim().isEmpty()) {
			return null;
		}
		return (JRDataSource) Class.forName(className.trim()).getConstructor(HashMap.class).newInstance(parameters);
	}

	public JRDataSource getCustomDataSource(long reportId, long subReportId, HashMap parameters) throws Exception {
		return getCustomDataSource(Long.valueOf(reportId), subReportId, parameters);
	}

	/**
	 * The database server in use: "postgres" or "mssql".
	 */
	public String getActiveDBServer() throws Exception {
		return ConnectionUtil.getActiveDBServer();
	}

	/**
	 * Runs the SQL and returns its open result; closing the result closes the statement too.
	 */
	public static ResultSet executeReportQuery(String query, Connection connection) throws SQLException {
		Statement statement = connection.createStatement();
		try {
			ResultSet resultSet = statement.executeQuery(query);
			statement.closeOnCompletion();
			return resultSet;
		} catch (SQLException e) {
			statement.close();
			throw e;
		}
	}

	/**
	 * Runs the SQL on the statement and returns its open result. Within a transaction a failure
	 * undoes only this query, so that the transaction, and what was set in it, can run the query
	 * again.
	 */
	public static ResultSet executeReportQuery(String query, Statement statement) throws SQLException {
		Connection connection = statement.getConnection();
		Savepoint savepoint = connection.getAutoCommit() ? null : connection.setSavepoint();
		try {
			ResultSet resultSet = statement.executeQuery(query);
			if (savepoint != null) {
				connection.releaseSavepoint(savepoint);
			}
			return resultSet;
		} catch (SQLException e) {
			if (savepoint != null) {
				connection.rollback(savepoint);
			}
			throw e;
		}
	}

	/**
	 * The tables that a query report may never read (reserved): IntegrationKeyDefinition, whose
	 * keys sign calls in as the system user.
	 */
	public Collection<String> initReservedTableList() {
		return new ArrayList<>(RESERVED_TABLES);
	}

	/**
	 * The program's own tables that a query report may not read, as the database has them now:
	 * USERAUDITLOG_BUFFER and the user-audit month tables (USERAUDITLOG_<MON>_<YYYY> and their
	 * _ADVANCED_LOG tables), AuditLogConfig, AuditLogExport, JobScheduler and SystemLog.
	 */
	public Collection<String> getInternalReservedTables() throws Exception {
		Set<String> tables = new LinkedHashSet<>(INTERNAL_TABLES);
		tables.addAll(SDQueryExecutor.execQuery("SELECT table_name FROM information_schema.tables WHERE table_schema = current_schema()"
				+ " AND upper(table_name) LIKE 'USERAUDITLOG\\_%' ORDER BY table_name", ds -> {
					List<String> names = new ArrayList<>();
					while (ds.next()) {
						names.add(((String) ds.getValue(1)).toUpperCase(Locale.ENGLISH));
					}
					return names;
				}));
		return tables;
	}

	private static String quoteIdentifier(String name) {
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}

	/**
	 * Makes the read-only login of query reports ready in this database: the login, whose
	 * transactions only read, may connect and read every table of the schema but the reserved and
	 * internal ones. Run again, it grants tables made since.
	 */
	public synchronized void configureReadOnlyUser() throws Exception {
		try (Connection connection = RelationalAPI.getInstance().getConnection(); Statement statement = connection.createStatement()) {
			boolean exists;
			try (PreparedStatement query = connection.prepareStatement("SELECT 1 FROM pg_roles WHERE rolname = ?")) {
				query.setString(1, READ_ONLY_USER);
				try (ResultSet role = query.executeQuery()) {
					exists = role.next();
				}
			}
			if (!exists) {
				try {
					statement.execute("CREATE ROLE " + READ_ONLY_USER + " LOGIN NOSUPERUSER NOCREATEDB NOCREATEROLE NOINHERIT");
				} catch (SQLException e) {
					// another server on this database cluster made it meanwhile
					if (!"42710".equals(e.getSQLState())) {
						throw e;
					}
				}
			}
			statement.execute("ALTER ROLE " + READ_ONLY_USER + " SET default_transaction_read_only = on");
			String database;
			String schema;
			try (ResultSet names = statement.executeQuery("SELECT current_database(), current_schema()")) {
				names.next();
				database = names.getString(1);
				schema = names.getString(2);
			}
			statement.execute("GRANT CONNECT ON DATABASE " + quoteIdentifier(database) + " TO " + READ_ONLY_USER);
			statement.execute("GRANT USAGE ON SCHEMA " + quoteIdentifier(schema) + " TO " + READ_ONLY_USER);
			statement.execute("GRANT SELECT ON ALL TABLES IN SCHEMA " + quoteIdentifier(schema) + " TO " + READ_ONLY_USER);
		}
		revokeTableAccessPermissions();
	}

	/**
	 * Takes from the read-only login of query reports every right on the reserved and internal
	 * tables; nothing to do while the login does not exist.
	 */
	public synchronized void revokeTableAccessPermissions() throws Exception {
		Set<String> restricted = new HashSet<>();
		for (String table : initReservedTableList()) {
			restricted.add(table.toLowerCase(Locale.ENGLISH));
		}
		for (String table : getInternalReservedTables()) {
			restricted.add(table.toLowerCase(Locale.ENGLISH));
		}
		try (Connection connection = RelationalAPI.getInstance().getConnection(); Statement statement = connection.createStatement()) {
			List<String> tables = new ArrayList<>();
			try (PreparedStatement query = connection.prepareStatement("SELECT tablename FROM pg_tables WHERE schemaname = current_schema()"
					+ " AND lower(tablename) = ANY (CAST(string_to_array(?, ',') AS TEXT[])) AND EXISTS (SELECT 1 FROM pg_roles WHERE rolname = ?)")) {
				query.setString(1, String.join(",", restricted));
				query.setString(2, READ_ONLY_USER);
				try (ResultSet names = query.executeQuery()) {
					while (names.next()) {
						tables.add(names.getString(1));
					}
				}
			}
			for (String table : tables) {
				statement.execute("REVOKE ALL ON TABLE " + quoteIdentifier(table) + " FROM " + READ_ONLY_USER);
			}
		}
	}

	/**
	 * A connection of the read-only login of query reports to the program's database, configured
	 * on its first use by this process: it may only read, and it runs in a transaction (so that
	 * settings made with SET LOCAL hold for the queries after them) that closing it ends.
	 */
	public Connection getReadOnlyUserConnection() throws Exception {
		String url;
		try (Connection connection = RelationalAPI.getInstance().getConnection()) {
			url = connection.getMetaData().getURL();
		}
		if (!readOnlyUserConfigured.contains(url)) {
			configureReadOnlyUser();
			readOnlyUserConfigured.add(url);
		}
		Properties login = new Properties();
		login.setProperty("user", READ_ONLY_USER);
		login.setProperty("password", "");
		login.setProperty("stringtype", "unspecified");
		Connection connection = DriverManager.getConnection(url.replaceAll("(?i)([?&])(user|password)=[^&]*&?", "$1"), login);
		try {
			connection.setAutoCommit(false);
			connection.setReadOnly(true);
			return connection;
		} catch (SQLException e) {
			connection.close();
			throw e;
		}
	}

	/**
	 * Makes sure the database has the functions that report queries call: longtodate(bigint), the
	 * epoch milliseconds as a timestamp of the session's time zone (null for null, 0 and -1, which
	 * stand for no date), and longtodate(bigint, text), that timestamp written with the
	 * PostgreSQL pattern. True when they were there already.
	 */
	public boolean isPOSTGRESQLFunctionsAlreadyCreated() throws Exception {
		int present = SDQueryExecutor.execQuery("SELECT count(*) FROM pg_proc p JOIN pg_namespace n ON n.oid = p.pronamespace"
				+ " WHERE n.nspname = current_schema() AND p.proname = 'longtodate'", ds -> ds.next() ? ((Number) ds.getValue(1)).intValue() : 0);
		if (present >= 2) {
			return true;
		}
		SDQueryExecutor.execUpdate("CREATE OR REPLACE FUNCTION longtodate(millis BIGINT) RETURNS TIMESTAMP LANGUAGE SQL STABLE AS"
				+ " $$ SELECT CASE WHEN millis IS NULL OR millis IN (0, -1) THEN NULL ELSE CAST(to_timestamp(millis / 1000.0) AS TIMESTAMP) END $$");
		SDQueryExecutor.execUpdate("CREATE OR REPLACE FUNCTION longtodate(millis BIGINT, format TEXT) RETURNS TEXT LANGUAGE SQL STABLE AS"
				+ " $$ SELECT to_char(longtodate(millis), format) $$");
		return false;
	}

	private void checkSQLServer() throws Exception {
		String server = getActiveDBServer();
		if (!"mssql".equals(server)) {
			throw new IllegalStateException("SQL Server functions asked for on a " + server + " database");
		}
	}

	/**
	 * On SQL Server, makes sure the database has dbo.LONGTODATE, the epoch milliseconds as a
	 * DATETIME (null for null, 0 and -1); true when it was there already.
	 */
	public boolean isSQLFunctionsAlreadyCreated() throws Exception {
		checkSQLServer();
		boolean present = SDQueryExecutor.execQuery("SELECT COUNT(*) FROM sys.objects WHERE name = 'LONGTODATE' AND schema_id = SCHEMA_ID('dbo')",
				ds -> ds.next() && ((Number) ds.getValue(1)).intValue() > 0);
		if (!present) {
			createMSSQLFunctions();
		}
		return present;
	}

	/**
	 * On SQL Server, creates (or replaces) dbo.LONGTODATE.
	 */
	public void createMSSQLFunctions() throws Exception {
		checkSQLServer();
		SDQueryExecutor.execUpdate("IF OBJECT_ID('dbo.LONGTODATE') IS NOT NULL DROP FUNCTION dbo.LONGTODATE");
		SDQueryExecutor.execUpdate("CREATE FUNCTION dbo.LONGTODATE(@millis BIGINT) RETURNS DATETIME AS BEGIN"
				+ " IF @millis IS NULL OR @millis IN (0, -1) RETURN NULL;"
				+ " RETURN DATEADD(MILLISECOND, @millis % 1000, DATEADD(SECOND, @millis / 1000, CAST('1970-01-01' AS DATETIME))); END");
	}

	/**
	 * The query in the form SQL Server takes: LONGTODATE calls name their schema (dbo), and a
	 * closing LIMIT n becomes TOP n of the outermost select.
	 */
	public String changeMSSQLCompatibleSQLQuery(String query) {
		if (query == null) {
			return null;
		}
		String changed = query.replaceAll("(?i)(?<![.\\w])longtodate\\s*\\(", "dbo.LONGTODATE(");
		Matcher limit = Pattern.compile("(?is)\\s+limit\\s+(\\d+)\\s*;?\\s*$").matcher(changed);
		if (limit.find()) {
			int[] depths = getDepths(changed);
			if (depths[limit.start() + 1] == 0) {
				String rows = limit.group(1);
				changed = changed.substring(0, limit.start());
				Matcher select = Pattern.compile("(?is)\\s+(distinct\\s+)?").matcher(changed);
				int at = findTopLevelWord(changed, getDepths(changed), 0, "select");
				if (at >= 0) {
					select.region(at + "select".length(), changed.length()).lookingAt();
					changed = changed.substring(0, select.end()) + "TOP " + rows + " " + changed.substring(select.end());
				}
			}
		}
		return changed;
	}

	private static Long getCurrentUserId() {
		Long userId = ServiceDeskUtil.getInstance().getUserId();
		return userId != null ? userId : MDHThreadLocal.getUserId();
	}

	/**
	 * A stored query of a query summary report (QueryReportDefinition), as a new object on every
	 * call because callers change it; null for an unknown id.
	 */
	public QueryReport getQueryReportDetails(Long queryId) throws Exception {
		return SDQueryExecutor.execQuery("SELECT QUERYID, TITLE, QUERY, PARAMCOLUMN, HEADERCOLUMN, ICON_FILE FROM QueryReportDefinition WHERE QUERYID = ?", ds -> {
			if (!ds.next()) {
				return null;
			}
			QueryReport queryReport = new QueryReport();
			queryReport.QUERYID = String.valueOf(ds.getValue(1));
			queryReport.TITLE = (String) ds.getValue(2);
			queryReport.QUERY = (String) ds.getValue(3);
			queryReport.PARAMCOLUMN = (String) ds.getValue(4);
			queryReport.HEADERCOLUMN = (String) ds.getValue(5);
			queryReport.ICON_FILE = (String) ds.getValue(6);
			return queryReport;
		}, queryId);
	}

	/**
	 * The same query for the given sites: the stored queries hold for every site, and the caller
	 * adds the site criteria.
	 */
	public QueryReport getQueryReportDetails(Long queryId, Long[] sites) throws Exception {
		return getQueryReportDetails(queryId);
	}

	/**
	 * The sub-queries of a query summary report in display order (SubQueryReportDefinition), new
	 * objects on every call.
	 */
	public ArrayList getSubQueryReportDetails(Long queryId) throws Exception {
		return SDQueryExecutor.execQuery("SELECT SUBQUERYID, QUERY, GROUPBY, MAP2, ORDERBY, TITLE FROM SubQueryReportDefinition WHERE QUERYID = ? ORDER BY DISPLAY_ORDER", ds -> {
			ArrayList<SubQueryReport> subQueries = new ArrayList<>();
			while (ds.next()) {
				SubQueryReport subQuery = new SubQueryReport();
				subQuery.SUBQUERYID = String.valueOf(ds.getValue(1));
				subQuery.QUERY = (String) ds.getValue(2);
				subQuery.GROUPBY = (String) ds.getValue(3);
				subQuery.MAP2 = (String) ds.getValue(4);
				subQuery.ORDERBY = (String) ds.getValue(5);
				subQuery.TITLE = (String) ds.getValue(6);
				subQueries.add(subQuery);
			}
			return subQueries;
		}, queryId);
	}

	public ArrayList getSubQueryReportDetails(Long queryId, Long[] sites) throws Exception {
		return getSubQueryReportDetails(queryId);
	}

	/**
	 * The SQL column of a date filter column of the query summary reports
	 * (QueryReportDateColumn); with mainColumnOnly, null for a column of the sub-queries only.
	 */
	public String getColumnName(Long dateColumnId, boolean mainColumnOnly) throws Exception {
		return SDQueryExecutor.execQuery("SELECT COLUMN_NAME, IS_MAIN FROM QueryReportDateColumn WHERE COLUMN_ID = ?",
				ds -> ds.next() && (!mainColumnOnly || Boolean.TRUE.equals(ds.getValue(2))) ? (String) ds.getValue(1) : null, dateColumnId);
	}

	/**
	 * The columns of a query's result in order, new objects: COLUMN_NAME is the expression of the
	 * select item, so that it can stand in a WHERE (the result label when the item is not a single
	 * expression), DISPLAY_NAME the label and DATA_TYPE the class name.
	 */
	public ArrayList<ColumnData> getSQLColumns(String query, boolean includeGroupColumn, Locale locale) throws Exception {
		List<String> expressions = new ArrayList<>();
		try {
			net.sf.jsqlparser.statement.Statement statement = net.sf.jsqlparser.parser.CCJSqlParserUtil.parse(query.replaceAll("\\$P\\{\\w+\\}", "0"));
			if (statement instanceof net.sf.jsqlparser.statement.select.PlainSelect) {
				for (net.sf.jsqlparser.statement.select.SelectItem<?> item : ((net.sf.jsqlparser.statement.select.PlainSelect) statement).getSelectItems()) {
					expressions.add(item.getExpression().toString());
				}
			}
		} catch (net.sf.jsqlparser.JSQLParserException e) {
			LOGGER.log(Level.FINE, "Query columns are taken from the result labels: {0}", e.getMessage());
		}
		try (Connection connection = RelationalAPI.getInstance().getConnection();
				PreparedStatement statement = connection.prepareStatement("SELECT * FROM (" + query.replaceAll("\\$P\\{\\w+\\}", "NULL") + ") q LIMIT 0");
				ResultSet resultSet = statement.executeQuery()) {
			ResultSetMetaData metaData = resultSet.getMetaData();
			ArrayList<ColumnData> columns = new ArrayList<>();
			for (int i = 1; i <= metaData.getColumnCount(); i++) {
				ColumnData column = getSQLColumn(metaData, i);
				if (expressions.size() == metaData.getColumnCount() && !expressions.get(i - 1).contains("*")) {
					column.COLUMN_NAME = expressions.get(i - 1);
				}
				columns.add(column);
			}
			return columns;
		}
	}
}
