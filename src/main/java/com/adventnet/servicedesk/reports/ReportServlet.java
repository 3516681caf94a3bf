/*
 * The reports route, /reports/<action>, signed in like /api/v3 (header X-User). The request's
 * parameters fill the Properties that the report entry points take. Actions:
 * save (designer: a JSON object of designer settings, each applied through its setter, then
 * saveReport; with a reportId the report is loaded for editing first and updated), edit and load
 * (reportId, kind: tabular, summary, query, audit or narrow; answer the loaded settings), run (reportId, report_type HTML, PDF, CSV, XLS or XLSX, kind: tabular, matrix,
 * summary, audit, query or api_matrix; a matrix with isWidget=true as a dashboard widget; answer the exported report), listview_export (the query of
 * a list view, exported with DefaultExportRenderer), chart (module_id: the chart JSON of the report
 * with chart properties that the user ran last), widget_chart (reportId, isWidget=true: the chart
 * data of a dashboard widget), preview (reportId, kind tabular or matrix: the compiled design of
 * the last run filled again), page (PAGE_INDEX or EXPORT_ALL_PAGES: the saved print as HTML) and
 * export (report_type: the saved print again).
 */
package com.adventnet.servicedesk.reports;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.reports.form.CustomReportHandlerForm;
import com.adventnet.servicedesk.reports.utils.AuditReportUtil;
import com.adventnet.servicedesk.reports.utils.CoreReportDesigner;
import com.adventnet.servicedesk.reports.utils.CriteriaDetails;
import com.adventnet.servicedesk.reports.utils.DefaultReportCustomizer;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.flexilistview.util.DefaultExportRenderer;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIServlet;
import com.calvodex.servicedesk.reports.apifw.generate.APIMatrixReportGenerator;
import com.calvodex.servicedesk.reports.utils.OrderDetails;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReportServlet extends HttpServlet {

	private static final Logger LOGGER = Logger.getLogger(ReportServlet.class.getName());

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
		try {
			SecurityUtil.setCurrentRequest(request);
			Long userId = APIServlet.signIn(request);
			if (userId == null) {
				response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Name the user in the header X-User");
				return;
			}
			Properties prop = new Properties();
			request.getParameterMap().forEach((name, values) -> prop.setProperty(name, values[0]));
			CoreReportDesigner designer = new CoreReportDesigner(userId);
			String action = request.getPathInfo() == null ? "" : request.getPathInfo().replace("/", "");
			String kind = prop.getProperty("kind", "tabular");
			Locale locale = ResourcesUtil.getInstance().getLocale(userId);
			Long reportId = prop.containsKey("reportId") ? Long.valueOf(prop.getProperty("reportId")) : null;
			if (reportId != null && ("run".equals(action) || "load".equals(action) || "edit".equals(action) || "widget_chart".equals(action))) {
				// A loaded report starts from its own settings, not from those the user's last
				// report left in the per-user store.
				ReportUtil.getInstance().clearUserProperties(userId);
			}
			switch (action) {
			case "save":
				// A save with a reportId changes that report, starting from its stored settings; one
				// without starts a new report from no settings but the query last run, which a query
				// report saves.
				if (reportId != null) {
					edit(designer, kind, reportId, locale);
				} else {
					Object lastQuery = ReportUtil.getInstance().getUserReportProperties(userId + "_qreport_query");
					ReportUtil.getInstance().clearUserProperties(userId);
					ReportUtil.getInstance().setUserReportProperties(userId + "_qreport_query", lastQuery);
				}
				JSONObject designerSettings = new JSONObject(prop.getProperty("designer"));
				if (designerSettings.has("HistoryReport")) {
					// The history query of an audit report (QueryReportDefinition) is an audit setting.
					new AuditReportUtil(userId).setHistoryReport(((Number) designerSettings.remove("HistoryReport")).longValue());
				}
				apply(designer, designerSettings);
				DataObject saved = designer.saveReport(request);
				json(response, new JSONObject().put("report_id", saved.getFirstRow("CustomReport_Details").get("REPORTID")));
				return;
			case "edit":
				edit(designer, kind, reportId, locale);
				json(response, settings(designer));
				return;
			case "load":
				if ("summary".equals(kind)) {
					designer.fetchAllSummaryData(reportId, locale);
				} else if ("narrow".equals(kind)) {
					designer.fetchNarrowData(reportId, locale);
				} else {
					designer.fetchAllData(reportId, locale, request);
				}
				json(response, settings(designer));
				return;
			case "run":
				ByteArrayOutputStream report;
				if ("matrix".equals(kind) && "true".equals(prop.getProperty("isWidget"))) {
					// A dashboard widget: the matrix without its header, logo and organization block.
					designer.fetchAllData(reportId, locale, request);
					report = designer.generateMatrixReport(request, prop, true);
				} else if ("matrix".equals(kind)) {
					report = designer.generateMatrixReportCompiledJasper(request, prop);
				} else if ("summary".equals(kind)) {
					report = designer.generateCompiledSummaryReport(request, prop);
				} else if ("api_matrix".equals(kind)) {
					// A matrix over an API entity, set by the designer form's fields (entityName,
					// matrixReportType, topColumn, leftColumn, countColumn, groupBy1..5, ...).
					HashMap<String, String> form = new HashMap<>();
					prop.stringPropertyNames().forEach(name -> form.put(name, prop.getProperty(name)));
					APIMatrixReportGenerator.getInstance().runReport(userId, request, new CustomReportHandlerForm(form));
					report = (ByteArrayOutputStream) request.getAttribute("report");
				} else if ("audit".equals(kind)) {
					report = new AuditReportUtil(userId).generateCompiledReport(request, prop);
				} else if ("query".equals(kind)) {
					report = (ByteArrayOutputStream) designer.generateSQLReport(request, prop.getProperty("title", ""), true, prop, new DefaultReportCustomizer(), false, false,
							prop.getProperty("query"), reportId);
				} else {
					report = designer.generateReportCompiledJasper(request, prop);
				}
				write(response, report, prop.getProperty("report_type", "HTML"));
				return;
			case "chart":
				// The chart JSON of the report the user ran last (module_id names its module).
				if (designer.getChart(request, response)) {
					json(response, (JSONObject) request.getAttribute("graph_data"));
				}
				return;
			case "widget_chart":
				designer.fetchAllData(reportId, locale, request);
				designer.generateChartForWidget(request, prop);
				json(response, new JSONObject().put("widget_data", request.getAttribute("widgetData")));
				return;
			case "preview":
				write(response, "matrix".equals(kind) ? designer.generateMatrixReportPreview(prop, request) : designer.generateTabularReportPreview(prop, request),
						prop.getProperty("report_type", "HTML"));
				return;
			case "page":
				write(response, designer.getPage(request, prop), "HTML");
				return;
			case "export":
				write(response, designer.export(prop.getProperty("report_type", "PDF")), prop.getProperty("report_type", "PDF"));
				return;
			case "listview_export":
				prop.put("from_listview_export", Boolean.TRUE);
				write(response, (ByteArrayOutputStream) designer.generateSQLReport(request, prop.getProperty("title", ""), true, prop, new DefaultExportRenderer(), false, false,
						prop.getProperty("query"), null), prop.getProperty("report_type", "HTML"));
				return;
			default:
				response.sendError(HttpServletResponse.SC_NOT_FOUND, "No report action " + action);
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Report call " + request.getPathInfo() + " failed", e);
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			json(response, new JSONObject().put("error", String.valueOf(e.getMessage())));
		} finally {
			AuthUtil.flushCredentials();
			MDHThreadLocal.remove();
			SecurityUtil.setCurrentRequest(null);
		}
	}

	/**
	 * Loads the report into the designer for editing; a save that follows updates it.
	 */
	private static void edit(CoreReportDesigner designer, String kind, Long reportId, Locale locale) throws Exception {
		if ("summary".equals(kind)) {
			designer.editSummaryReport(reportId, locale);
		} else if ("query".equals(kind)) {
			designer.editQReport(reportId, locale);
		} else if ("audit".equals(kind)) {
			new AuditReportUtil(designer.getUserId()).editReport(String.valueOf(reportId), locale);
		} else {
			designer.editReport(reportId, locale);
		}
		ReportUtil.getInstance().setUserReportProperties(designer.getUserId() + "_reportId", reportId);
	}

	private static void json(HttpServletResponse response, JSONObject answer) throws IOException {
		response.setContentType("application/json;charset=UTF-8");
		response.getWriter().write(answer.toString());
	}

	private static void write(HttpServletResponse response, ByteArrayOutputStream report, String type) throws IOException {
		switch (type.toUpperCase()) {
		case "PDF":
			response.setContentType("application/pdf");
			break;
		case "CSV":
			response.setContentType("text/csv;charset=UTF-8");
			break;
		case "XLS":
			response.setContentType("application/vnd.ms-excel");
			break;
		case "XLSX":
			response.setContentType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
			break;
		default:
			response.setContentType("text/html;charset=UTF-8");
		}
		report.writeTo(response.getOutputStream());
	}

	/**
	 * Calls set<Name>(value) for every "Name": value of the settings, converting the JSON value to
	 * the setter's parameter type.
	 */
	private static void apply(CoreReportDesigner designer, JSONObject settings) throws Exception {
		for (String name : settings.keySet()) {
			Method setter = null;
			for (Method method : CoreReportDesigner.class.getMethods()) {
				if (method.getName().equals("set" + name) && method.getParameterCount() == 1) {
					setter = method;
				}
			}
			if (setter == null) {
				throw new IllegalArgumentException("No designer setting " + name);
			}
			setter.invoke(designer, convert(settings.get(name), setter.getParameterTypes()[0]));
		}
	}

	private static Object convert(Object value, Class<?> type) {
		if (value == JSONObject.NULL) {
			return null;
		}
		if (type == Long.class || type == long.class) {
			return ((Number) value).longValue();
		}
		if (type == boolean.class || type == Boolean.class) {
			return value;
		}
		if (type == Long[].class || type == Object[].class) {
			JSONArray array = (JSONArray) value;
			Long[] ids = new Long[array.length()];
			for (int i = 0; i < array.length(); i++) {
				ids[i] = array.getLong(i);
			}
			return ids;
		}
		if (List.class.isAssignableFrom(type) || Collection.class.isAssignableFrom(type)) {
			ArrayList<Object> list = new ArrayList<>();
			for (Object each : (JSONArray) value) {
				list.add(each instanceof JSONObject ? entry((JSONObject) each) : each instanceof Number ? ((Number) each).longValue() : each);
			}
			return list;
		}
		if (HashMap.class.isAssignableFrom(type) || java.util.Map.class.isAssignableFrom(type)) {
			HashMap<String, Object> map = new HashMap<>();
			for (String key : ((JSONObject) value).keySet()) {
				Object each = ((JSONObject) value).get(key);
				map.put(key, each instanceof Number ? ((Number) each).longValue() : each);
			}
			return map;
		}
		return value.toString();
	}

	/**
	 * A criteria entry {columnID, criteriaID, matchType, value}, or a sort entry {column_id,
	 * ascending}.
	 */
	private static Object entry(JSONObject json) {
		if (json.has("column_id")) {
			return new OrderDetails(json.getLong("column_id"), json.getBoolean("ascending"));
		}
		CriteriaDetails criteria = new CriteriaDetails();
		criteria.columnID = json.getLong("columnID");
		criteria.criteriaID = json.get("criteriaID").toString();
		criteria.matchType = json.optString("matchType", "and");
		criteria.value = json.optString("value");
		return criteria;
	}

	/**
	 * The designer's settings, as its getters give them; a criterion, which has public fields and
	 * no getters, as its columnID, criteriaID, matchType and value.
	 */
	private static JSONObject settings(CoreReportDesigner designer) throws Exception {
		JSONObject settings = new JSONObject();
		for (Method method : CoreReportDesigner.class.getDeclaredMethods()) {
			if (Modifier.isPublic(method.getModifiers()) && method.getName().startsWith("get") && method.getParameterCount() == 0 && !Modifier.isStatic(method.getModifiers())) {
				Object value = method.invoke(designer);
				if (value instanceof List && "getCriteriaDetails".equals(method.getName())) {
					JSONArray criteria = new JSONArray();
					((List<?>) value).forEach(each -> criteria.put(new JSONObject(each, "columnID", "criteriaID", "matchType", "value")));
					value = criteria;
				}
				settings.put(method.getName().substring(3), JSONObject.wrap(value));
			}
		}
		return settings;
	}
}
