/*
 * Records and reads per-user access audit events. Events are stored in month-named tables
 * (USERAUDITLOG_ plus an upper-case month abbreviation and the year), each with an _ADVANCED_LOG
 * side table that holds names too long for the NAME column. addUserAuditLogs builds one row per
 * event and writes it either straight to the current month table or, when buffer mode is on in
 * AuditLogConfig, to USERAUDITLOG_BUFFER. drainAuditBuffer later copies buffered rows into their
 * month tables in transactional batches. getUserAuditLogData and getUserAuditQuery turn a
 * list_info JSON (paging, sort, search criteria) into queries across every month table that the
 * requested date range touches. Shared state lives in static fields that getInstance fills and in
 * a cached AuditLogConfig DataObject.
 */
package com.calvodex.servicedesk.v3api.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.setup.util.CalendarScheduler;
import com.adventnet.servicedesk.tools.ConnectionUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.util.UserAgentReader;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ErrorLogUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.common.util.IntegrationKeyUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.listener.EntityListener;
import com.calvodex.sdpod.v3api.listener.UserAuditListener;
import com.calvodex.sdpod.v3api.utils.AssetModuleAPIUtil;
import com.calvodex.sdpod.v3api.utils.DButilities;
import com.calvodex.servicedesk.security.TrustedProxyUtil;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.utils.SDQueryExecutor;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.Year;
import java.time.ZoneId;
import java.time.format.TextStyle;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static fields and no per-instance state, so the shared instance from getInstance and
 * any freshly constructed instance behave the same.
 */
public class UserAuditUtil {

	/**
	 * Created on the first getInstance call; nothing else assigns it.
	 */
	private static UserAuditUtil userAuditUtil = null;

	public static final Logger USER_ACCESS_AUDIT_LOGGER = Logger.getLogger("UserAccessAudit");
	/**
	 * Upper bound on the inclusive day span returned by getDaysGap. A wider search is rejected
	 * with SDPAPIException 4001 on display_time.
	 */
	public static final long MAX_AUDIT_DATE_RANGE_DAYS = 90L;
	/**
	 * Fallback limit used by getAuditBufferRowLimit when the configured value is missing,
	 * unparseable or not positive. Once the current month table holds more rows than the limit,
	 * syncAuditBufferModeWithCurrentTableCount turns buffer mode on.
	 */
	private static final long DEFAULT_AUDIT_BUFFER_ROW_COUNT_THRESHOLD = 1_000_000L;
	/**
	 * PARAM_NAME keys looked up in AuditLogConfig. is_buffer_table and capture_all_api_calls hold
	 * flags read with Boolean.parseBoolean on their text. buffer_enabled_on_rows holds the row
	 * limit, and audit_table_metrics holds the JSON text written by
	 * updateAndGetCurrentAuditTableMetrics.
	 */
	private static final String AUDIT_BUFFER_TABLE_ENABLED_CONFIG = "is_buffer_table";
	private static final String AUDIT_BUFFER_TABLE_ROW_LIMIT_CONFIG = "buffer_enabled_on_rows";
	private static final String AUDIT_TABLE_METRICS_CONFIG = "audit_table_metrics";
	private static final String CAPTURE_ALL_API_CALLS_CONFIG = "capture_all_api_calls";
	/**
	 * Schedule and template names handed to the scheduler when buffer mode starts, and used again
	 * to disable the schedule when buffer mode ends.
	 */
	private static final String USER_AUDIT_BUFFER_DRAIN_SCHEDULE = "UserAuditBufferDrainSchedule";
	private static final String USER_AUDIT_BUFFER_DRAIN_TEMPLATE = "UserAuditBufferDrain";
	/**
	 * Staging table used while buffer mode is on. Besides the audit columns, its rows carry
	 * IS_PUSHED and TABLE_NAME, which name the month table each row must be copied into.
	 */
	public static final String USER_AUDIT_BUFFER_TABLE = "USERAUDITLOG_BUFFER";
	/**
	 * Used both for the drain read batches and for the pushed-row delete batches; in both loops a
	 * batch shorter than this ends the loop.
	 */
	private static final int AUDIT_BUFFER_DRAIN_BATCH_SIZE = 5000;
	/**
	 * Columns copied as-is from a buffer row to its month-table row. NAME is left out because long
	 * names are cut during the copy, and ID is not copied. The same list, plus ID and NAME, is the
	 * whitelist in isUserAuditColumn.
	 */
	private static final String[] AUDIT_BUFFER_COPY_COLUMNS = new String[] { "USERID", "USER_TYPE", "IP_ADDRESS",
			"ACCESS_TIME", "CLIENT_TYPE", "MODULE", "SUB_MODULE", "MODULE_ID", "SUBMODULE_ID", "ACTION", "LINK",
			"HELPDESKID", "ISADMINENTITY", "USER_AGENT", "HISTORY_ID", "STATUS_CODE" };
	
	/**
	 * Maps a logged module name to the entity names that are recorded under it; for example
	 * request_task, problem_task and cm_task are all stored as task. initializeModuleMap inverts
	 * this into MODULES_MAP, so each entity name should appear in only one list.
	 */
	public static final Map<String, List<String>> ENTITY_NAME_MAP = new HashMap<>();
	static {
		ENTITY_NAME_MAP.put("webhook", Arrays.asList("app_service_action", "app_service_actions"));
		ENTITY_NAME_MAP.put("user_notification", Arrays.asList("push_notification"));
		ENTITY_NAME_MAP.put("custom_menu", Arrays.asList("action_menus"));
		ENTITY_NAME_MAP.put("approval_level", Arrays.asList("request_approval_level", "change_approval_level", "purchase_approval_level", "pr_approval_level", "release_approval_level", "approval_levels"));
		ENTITY_NAME_MAP.put("approval", Arrays.asList("request_approval", "change_approval", "purchase_approval", "pr_approval", "release_approval", "approvals", "all_modules_approval", "po_approval"));
		ENTITY_NAME_MAP.put("approval_clarification", Arrays.asList("approval_clarifications"));
		ENTITY_NAME_MAP.put("task", Arrays.asList("request_task", "problem_task", "change_task", "release_task", "project_task", "base_task", "cm_task"));
		ENTITY_NAME_MAP.put("task_dependency", Arrays.asList("project_task_template_dependency", "request_task_template_dependency", "problem_task_template_dependency"));
		ENTITY_NAME_MAP.put("worklog", Arrays.asList("request_worklog", "problem_worklog", "change_worklog", "release_worklog", "project_worklog", "base_worklog"));
		ENTITY_NAME_MAP.put("member", Arrays.asList("project_member", "project_template_member", "chat_user"));
		ENTITY_NAME_MAP.put("comment", Arrays.asList("solution_comment"));
		ENTITY_NAME_MAP.put("downtime", Arrays.asList("change_downtime", "release_downtime"));
		ENTITY_NAME_MAP.put("change_fafr", Arrays.asList("change_ffr"));
		ENTITY_NAME_MAP.put("change", Arrays.asList("changes", "release_change"));
		ENTITY_NAME_MAP.put("user", Arrays.asList("orguser"));
		ENTITY_NAME_MAP.put("note", Arrays.asList("request_note", "note","release_note","change_note", "problem_note"));
		ENTITY_NAME_MAP.put("problem", Arrays.asList("problems", "change_problem_association"));
		ENTITY_NAME_MAP.put("problem_custom_trigger", Arrays.asList("problem_custom_trigger", "problem_custom_trigger_group"));
		ENTITY_NAME_MAP.put("active_directory", Arrays.asList("active_directory", "active_directory_domain"));
		ENTITY_NAME_MAP.put("ad_schedule", Arrays.asList("ad_full_sync_schedule", "ad_delta_sync_schedule"));
		ENTITY_NAME_MAP.put("azure_schedule", Arrays.asList("azure_full_sync_schedule", "azure_delta_sync_schedule"));
	}
	/**
	 * Reverse lookup from entity name to logged module name. Only initializeModuleMap fills it,
	 * and getInstance runs that; until then lookups miss and names are stored unchanged.
	 */
	public static final Map<String, String> MODULES_MAP = new HashMap<>();


	/**
	 * Loaded from user_audit_config.json by initializeExcludedEntities. They stay null when the
	 * file or its keys are absent, and isEntityPresent treats a null list as matching nothing.
	 */
	public static JSONArray excluded_entities = null;
	public static JSONArray capture_get_entities = null;
	/**
	 * While excluded_entities is still null, for example because the config file does not exist,
	 * every call re-checks the file. Every call also rebuilds MODULES_MAP from ENTITY_NAME_MAP;
	 * re-putting the same pairs leaves the map unchanged.
	 */
	public static UserAuditUtil getInstance(){
		if(userAuditUtil == null){
			userAuditUtil = new UserAuditUtil();
		}
		if(excluded_entities == null) {
			// A throwaway instance is enough here, because the method only writes the static
			// lists.
			new UserAuditUtil().initializeExcludedEntities();
		}
		initializeModuleMap();
		return userAuditUtil;
	}

	/**
	 * Skips the event when its module is excluded or the helpdesk is retired or license-expired,
	 * and skips anonymous events except those for the authentication module. Otherwise it resolves
	 * the user and user type, normalises the module and action, and fills one row for the chosen
	 * table. All of it goes through a single DataAccessUtil.add. Every exception is caught and
	 * reported to the system error log, so callers never see an audit failure even though the
	 * method declares throws Exception.
	 */
	public void addUserAuditLogs(JSONObject data, HttpServletRequest request) throws Exception{
		try {
			// In direct mode this also creates the current month table and its advanced log table
			// on the first event of a month.
			String tableName = this.getAuditLogTableToInsert();
			boolean useBufferTable = USER_AUDIT_BUFFER_TABLE.equals(tableName);

			Long currentHelpdeskId = MDHThreadLocal.getHelpdesk();
			ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
			DataObject userAccessDo = DataAccessUtil.getInstance().constructDataObject();
			String module = data.optString("module");
			// The exclusion list is checked against the raw module string, before the MODULES_MAP
			// mapping below. Entries must therefore use the entity name as called, for example
			// request_task, not task.
			boolean isEntityExcludedForUserAccessLog = this.isEntityPresent(module, "excluded");
			if (isEntityExcludedForUserAccessLog || MDHSettings.getInstance().isRetiredOrLicenseExpiredHelpdesk(currentHelpdeskId)) {
				return;
			}
			// optLong gives 0 for a missing or non-numeric value, so 0 is stored as null; an
			// entity with id 0 is recorded with no MODULE_ID.
			Long entityId = data.optLong("module_id") == 0 ? null : data.optLong("module_id");
			String userAccessAction = data.optString("action").toLowerCase();
			String name = data.optString("name");
			// An empty name becomes null, so NAME stays null and no advanced log row is made.
			String trimmedName = "".equalsIgnoreCase(name) ? null : name;
			boolean isAdminEntity = data.optBoolean("isAdminEntity");
			Long userId = null;
			// A supplied userId of 0, or no userId at all, falls back to the session user from
			// ServiceDeskUtil.
			if (data.has("userId")) {
				long tempUserId = data.optLong("userId");
				userId = tempUserId == 0 ? sdUtil.getUserId() : tempUserId;
			} else {
				userId = sdUtil.getUserId();
			}
			// Events without a user are dropped unless the module is authentication; those are
			// stored with null USERID and null USER_TYPE unless an integration key overrides them
			// below.
			if (userId == null && !"authentication".equalsIgnoreCase(module)) {
				return;
			}
			String userType = null;
			if (userId != null && !"authentication".equalsIgnoreCase(module)) {
				userType = sdUtil.getUserType(userId);
				// In the ESM directory, or while an org admin operation is enabled, the user type
				// looked up above is replaced with Org Admin.
				if (MDHThreadLocal.isESMDirectory() || MDHThreadLocal.isOrgAdminOperationEnabled()) {
					userType = "Org Admin";
				}
			}
			// For example, a module of request_worklog is stored as worklog; unknown names pass
			// through unchanged.
			if(MODULES_MAP.containsKey(module)) {
				module = MODULES_MAP.get(module);
			}
			// The two status edit actions are stored under the shorter labels disabled and
			// enabled; every other action keeps its lower-cased form.
			if("status_disabled_edit".equals(userAccessAction)) {
				userAccessAction = "disabled";
			}
			if("status_enabled_edit".equals(userAccessAction)) {
				userAccessAction = "enabled";
			}
			String integrationKey = MDHThreadLocal.getIntegrationKey();
			// A call made with an integration key is attributed to the system user, with a user
			// type that includes the key's NAME. This overrides whatever user and type were
			// resolved above, including the null values for authentication.
			if (integrationKey != null) {
				DataObject integrationKeyInfo = IntegrationKeyUtil.getInstance().getIntegrationKeyInfo(integrationKey);
				Row integrationKeyRow = integrationKeyInfo.getRow("IntegrationKeyDefinition");
				userId = ServiceDeskUtil.getInstance().getSystemUser();
				String integrationKeyName = integrationKeyRow.getString("NAME");
				userType = "Integration Key (" + integrationKeyName + ")";
			}
			Row userAccessRow = new Row(tableName);
			String requestPath = null;
			String clientIPAddress = null;

			// With no request argument, the request bound to the current thread is used, if any.
			if(request == null) {
				request = SecurityUtil.getCurrentRequest();
			}
			String mode = "NA";
			// An explicit mode in the data wins; otherwise the client type is inferred from the
			// request headers, which gives NA when there is no request.
			if(data.has("mode")) {
				mode = data.getString("mode");
			} else {
				mode = detectClientTypeUsingHttpRequest(request);
			}
			

			// Without any request, LINK and IP_ADDRESS stay null.
			if(request != null) {
				requestPath = SecurityUtil.getNormalizedURI(SecurityUtil.getRequestURI(request));
				clientIPAddress = TrustedProxyUtil.getClientIP(request);
			}

			String userAgent = null;
			// When not supplied in the data, the user agent is read from the thread's current
			// request, not from the request argument.
			if(data.has("userAgent")) {
				userAgent = data.getString("userAgent");
			} else {
				HttpServletRequest httpServletRequest = SecurityUtil.getCurrentRequest();
				userAgent = (httpServletRequest!=null)?httpServletRequest.getHeader("USER-AGENT"):null;
			}

			// When the caller supplies no status_code, the event is recorded as 200.
			long statusCode = 200L;

			if(data.has("status_code")) {
				statusCode = data.getLong("status_code");
			}
			
			userAccessRow.set("IP_ADDRESS", clientIPAddress);
			userAccessRow.set("ACCESS_TIME", System.currentTimeMillis());
			userAccessRow.set("CLIENT_TYPE", mode);
			userAccessRow.set("MODULE", module);
			// In direct mode a NAME over 500 characters is cut to its first 498, and the full text
			// goes to the advanced log table. In buffer mode the full name is kept and cut during
			// drainAuditBuffer.
			userAccessRow.set("NAME", this.getAuditLogNameForInsert(trimmedName, useBufferTable));
			userAccessRow.set("MODULE_ID", entityId);
			userAccessRow.set("ACTION", userAccessAction);
			userAccessRow.set("LINK", requestPath);
			userAccessRow.set("USERID", userId);
			userAccessRow.set("USER_TYPE", userType);
			// While helpdesk creation is in progress a positive helpdesk id is stored negated, so
			// 12 becomes -12. A null id stays null, and an id of 0 or below is stored unchanged.
			userAccessRow.set("HELPDESKID", currentHelpdeskId != null ? (data.optBoolean("isHelpDeskCreationInProcess") && currentHelpdeskId > 0 ? -currentHelpdeskId : currentHelpdeskId) : null);
			userAccessRow.set("ISADMINENTITY", isAdminEntity);
			userAccessRow.set("USER_AGENT", userAgent);
			userAccessRow.set("STATUS_CODE",statusCode);
			// TABLE_NAME is fixed at insert time from the current date, and this call creates that
			// month table if needed. A row buffered late in a month therefore drains into that
			// month's table even if the drain runs in the next month.
			if (useBufferTable) {
				userAccessRow.set("IS_PUSHED", Boolean.FALSE);
				userAccessRow.set("TABLE_NAME", this.getUserAuditTableName());
			}
			if(data.has("historyId")) {
				userAccessRow.set("HISTORY_ID", data.getLong("historyId"));
			}
			String subModule = data.optString("sub_module");
			// The sub module goes through the same MODULES_MAP mapping; its id follows the
			// 0-to-null rule, and both columns are set only when a sub module name is given.
			if(subModule!= null && !"".equalsIgnoreCase(subModule)) {
				if(MODULES_MAP.containsKey(subModule)) {
					subModule = MODULES_MAP.get(subModule);
				}
				Long subModule_id = data.optLong("sub_module_id") == 0 ? null : data.optLong("sub_module_id");
				userAccessRow.set("SUB_MODULE", subModule);
				userAccessRow.set("SUBMODULE_ID", subModule_id);
			}
			userAccessDo.addRow(userAccessRow);
			// Buffered rows get their advanced log row during the drain instead. The advanced row
			// reads the main row's ID before insertion, so both rows must sit in the same
			// DataObject.
			if (!useBufferTable) {
				this.addAdvancedAuditLogRow(userAccessDo, tableName, userAccessRow, trimmedName);
			}
			USER_ACCESS_AUDIT_LOGGER.log(Level.INFO, "Adding the entity - "+module +" Operation Name - "+userAccessAction);
			DataAccessUtil.getInstance().add(userAccessDo);
		} catch (Exception e) {
			try {
				ErrorLogUtil.getInstance().populateSystemLogRetID("Admin", "Audit Log", "Failed to capture the audit log action\n Data: " + data, e.toString(), 1, 7);
			} catch (Exception ex) {
				USER_ACCESS_AUDIT_LOGGER.log(Level.SEVERE, "Exception while logging user audit capture failure ", ex);
			}
			e.printStackTrace();
		}
	}
	/**
	 * Order matters: the mobile user-agent checks win over the X-Client-Type header, which wins
	 * over a postman user agent, which wins over the Apiclient header. X-Client-Type Desktop gives
	 * desktop, Apiclient sdp_web gives application, doc-tool gives api doc tool, and any other
	 * Apiclient is returned lower-cased. With none of these the result is others.
	 */
	private static String detectClientTypeUsingHttpRequest(HttpServletRequest request) {
		if(request == null) {
			return "NA";
		}
		String userAgent = request.getHeader("User-Agent");
		String customClientType = request.getHeader("X-Client-Type");
		String apiClient = request.getHeader("Apiclient");
		if((userAgent!=null && userAgent.toLowerCase().contains("mobile")) || (userAgent!=null && userAgent.contains("SDP"))) {
			return "mobile";
		}
		if (customClientType != null) {
			return customClientType.toLowerCase();
		}
		if(userAgent!=null && userAgent.toLowerCase().contains("postman")) {
			return "postman";
		}
		if(apiClient != null) {
			if("sdp_web".equals(apiClient)) {
				apiClient = "Application";
			} else if("doc-tool".equals(apiClient)) {
				apiClient = "API Doc tool";
			}
			return apiClient.toLowerCase();
		}
		return "others";
	}
	
	/**
	 * Reads user-audit/user_audit_config.json under the conf directory. Each array is replaced
	 * only when its key is present, a missing file changes nothing, and parse or read errors are
	 * printed and swallowed.
	 */
	private void initializeExcludedEntities() {
		try {
			String configLocation = SDDataManager.getInstance().getConfDir() + File.separator + "user-audit" + File.separator + "user_audit_config.json";
			if(new File(configLocation).exists()) {
				// The bytes are decoded with the platform default charset.
				String jsonString = new String(Files.readAllBytes(Paths.get(configLocation)));
				JSONObject jsonObject = new JSONObject(jsonString);
				if(jsonObject.has("entities_to_exclude")) {
					excluded_entities = jsonObject.getJSONArray("entities_to_exclude");
				}
				if(jsonObject.has("entities_for_get")) {
					capture_get_entities = jsonObject.getJSONArray("entities_for_get");
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	/**
	 * property selects the list: excluded or capture_get; any other value leaves an empty array,
	 * so the result is false. Elements are compared with equals, so only an exact, case-sensitive
	 * string match counts.
	 */
	private boolean isEntityPresent(String module, String property) {
		boolean isPresent = false;
		JSONArray entitiesList = new JSONArray();
		if("excluded".equals(property)) {
			entitiesList = excluded_entities;
		} else if("capture_get".equals(property)) {
			entitiesList = capture_get_entities;
		}
		// No configured entity list means nothing matches
		if (entitiesList == null) {
			return false;
		}
		for (int i = 0; i < entitiesList.length(); i++) {
			Object currentEntity = entitiesList.get(i);
			if (currentEntity.equals(module)) {
				isPresent = true;
				break;
			}
		}
		return isPresent;
	}

	/**
	 * Paging spans month tables. The list is walked newest-first, or oldest-first for an ascending
	 * time sort. A per-table count decides whether start_index skips a table or a slice is read
	 * from it, and row_count + 1 rows are fetched so that the extra row signals has_more_rows. A
	 * count call, one whose URL contains _total_count, runs only the counts. row_count above 100
	 * and date ranges over 90 days are rejected with 4001.
	 */
	public JSONObject getUserAuditLogData(HttpServletRequest request) throws Exception {
		
		String str_input_data = request.getParameter("input_data");
		
		JSONObject list_info = null;
		if(str_input_data != null && !str_input_data.isEmpty()) {
			try {
				JSONObject input_data = new JSONObject(str_input_data);
				list_info = input_data.optJSONObject("list_info");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		int start_index = 1;
		int row_count = 100;
		Long techId = ServiceDeskUtil.getInstance().getUserId();
		String sort_field = "ACCESS_TIME";
		boolean sort_order = true;
		Object search_criteria = null;
		Integer totalRowCount = 0, lastReadStartIndex = null;
		boolean isTodayFilter = false;
		// A count call walks the same tables and sums their counts but never reads rows.
		boolean isCountCall = request.getRequestURL().toString().contains(
				"_total_count");

		if( list_info != null) {
			start_index = list_info.optInt("start_index", start_index);
			row_count = list_info.optInt("row_count", row_count);
			if(row_count > 100) {
				throw new SDPAPIException(4001, "row_count");
			}
			// sort_field is upper-cased here, and getUserAuditRows lower-cases it again before
			// mapping it to a column. sort_order is ascending only for asc or A; a missing or
			// other value means descending.
			sort_field = list_info.optString("sort_field", sort_field).toUpperCase();
			sort_order = list_info.has("sort_order") && ("asc".equals(list_info.get("sort_order")) || "A".equals(list_info.get("sort_order")));
			if(list_info.has("search_criteria")) {
				search_criteria = list_info.get("search_criteria");
			}
		}
		List<String> tableNames = new ArrayList();
		/* We can fetch records from the current month table
		 * when search criteria is not given
		 */
		if(search_criteria == null) {
			tableNames.add(getUserAuditTableName());
		} else { //General Search Scenario
			Hashtable fromTotimestamp = determine_From_To_Times(search_criteria);
			Long fromDate = (Long) fromTotimestamp.get("date1");
			Long toDate = (Long) fromTotimestamp.get("date2");
			// getDaysGap returns -1 when either date is null, so searches without a display_time
			// range are not rejected. Dates 89 days apart give 90, which passes; dates 90 days
			// apart give 91, which throws.
			if (getDaysGap(fromDate, toDate) > MAX_AUDIT_DATE_RANGE_DAYS) {
				throw new SDPAPIException(4001, "display_time");
			}
			// getAllTableNames keeps only month tables that exist, so months with no audit table
			// are skipped.
			if (fromDate != null && toDate != null) {
				//Fetches all table names within fromDate and toDate
				tableNames = getAllTableNames(fromDate, toDate);
			}
		}
		/*Scenario - If no search_criteria displays_value given, and user not access any audit log screen for current month
		 * So table is not available for current month 
		 */
		if(tableNames.size() == 0) {
			tableNames.add(getUserAuditTableName());
		}

		// getAllTableNames lists months oldest first and the loop below walks from the end, so the
		// default reads the newest month first. For an ascending time sort (time.display_value or
		// the default ACCESS_TIME) the list is reversed, so the oldest month is read first.
		if(sort_order && ("time.display_value".equalsIgnoreCase(sort_field) || "ACCESS_TIME".equals(sort_field)) && tableNames.size() > 1) {
			Collections.reverse(tableNames);
		}
		JSONArray resJson = new JSONArray();
		// One row beyond the page is requested; if it arrives, has_more_rows is set and that row
		// is removed before returning.
		int remainingRowsToFetch = row_count + 1;
		boolean has_more_rows = false;
		Integer currRowCount = 0;

		// Example: the first table read has 30 matching rows, the next has 200, start_index is 50
		// and row_count is 100, so remainingRowsToFetch is 101. The first table is skipped and
		// start_index becomes 20. The second table reads 101 rows from offset 20,
		// remainingRowsToFetch reaches 0, and has_more_rows becomes true.
		for (int i = tableNames.size() - 1  ; i >= 0; i--) {

			String tableName = tableNames.get(i);
			int tableRowCount = 0;
			// With list_info but no search_criteria, the table is counted with only the helpdesk
			// filter. For a today filter on a data call the count is not run, and start_index +
			// row_count stands in as the table size; otherwise the table is counted with the
			// criteria.
			if (list_info != null && (!list_info.has("search_criteria"))) {
				tableRowCount = Math.toIntExact(getRowCount(tableName, search_criteria));
			} else {
				Object searchCriteria = null;
				if (list_info != null && list_info.has("search_criteria")) {
					searchCriteria = list_info.get("search_criteria");
				}
				isTodayFilter = isTodayFilterApplied(searchCriteria);
				
				if (isTodayFilter && !isCountCall) {
					tableRowCount = start_index + row_count;
				} else {
					tableRowCount = Math.toIntExact(getRowCount(tableName, searchCriteria));
				}
			}
			totalRowCount = totalRowCount + tableRowCount;
			// After the page is full, the remaining tables are still counted so total_count covers
			// the whole range, but no rows are read from them.
			if (remainingRowsToFetch != 0) {

				// A start offset beyond this table is reduced by the table's count and carried to
				// the next table. The continue also skips the reset of start_index below, so the
				// reduced offset reaches the next table intact.
				if (start_index > tableRowCount) {
					start_index = start_index - tableRowCount;
					continue;
				} else {
					int rowsFromFilteredTable = remainingRowsToFetch;
					// When the page runs past the end of this table, only the rest of the table is
					// taken. With 120 rows, start 50 and row_count 100, that is min(101, 71) = 71
					// rows, leaving 30 to read from the next table starting at its first row, 1.
					if (start_index + row_count > tableRowCount) {
						rowsFromFilteredTable = Math.min(remainingRowsToFetch,
								(tableRowCount - start_index + 1));
					}
					if (!isCountCall) {
						getUserAuditRows(tableName, start_index,
								rowsFromFilteredTable, resJson, techId,
								sort_order, sort_field, search_criteria,
								list_info);
					}
					remainingRowsToFetch = remainingRowsToFetch
							- rowsFromFilteredTable;
				}

			}
			// lastReadStartIndex keeps the offset used in the last table that was read; later tables
			// are always read from their first row.
			lastReadStartIndex = start_index;
			start_index = 1;
			if(remainingRowsToFetch == 0) {
				has_more_rows = true;
			}
			
		}
		Integer requested_start_index = null;
		
		if(list_info != null) {
			// Re-reads the requested start index, because start_index was used up by the loop.
			requested_start_index = list_info.optInt("start_index", 1);
		}
		// start_index is 1-based: when the page reaches the total count, for example start 1,
		// row_count 100 and total 100, there are no more rows.
		if(requested_start_index != null && (totalRowCount < (requested_start_index + row_count))) {
			has_more_rows = false;
		}

		// Today-filter counts are estimates, so the number of rows actually fetched decides
		// whether more rows exist.
		if (isTodayFilter && !isCountCall) {
			has_more_rows = resJson.length() > row_count;
		}

		if(has_more_rows) {
			resJson.remove(resJson.length() -1);
		}
		
	JSONObject res = new JSONObject();
		
		res.put("status_code", 2000);
		res.put("status", "success");
		
		JSONObject resultObj = new JSONObject();
		if (tableNames.size() > 0) {
			resultObj.put("response_status", res);
			resultObj.put("user_audit_logs", resJson);
			if (list_info == null) {
				JSONObject l_info = new JSONObject();
				l_info.put("has_more_rows", has_more_rows);
				resultObj.put("list_info", l_info);
			} else {
				resultObj.put("list_info", list_info);
				list_info.put("has_more_rows", has_more_rows);
				list_info.put("get_total_count", false);
				// The reported row_count starts at the requested size. Each later rule overrides
				// the earlier ones: it is limited by the total count beyond the last offset, by
				// the total beyond the requested start, set to the total when nothing follows, set
				// to 0 when no table was read, and set to the real fetched length under a today
				// filter.
				currRowCount = row_count;
				
				if(lastReadStartIndex != null && (lastReadStartIndex + row_count) > totalRowCount) {
					currRowCount = totalRowCount - lastReadStartIndex;
				}
				if (totalRowCount < (requested_start_index + row_count)) {
					currRowCount = totalRowCount - requested_start_index + 1;
				}
				if (!has_more_rows && totalRowCount > (requested_start_index + row_count)) {
					currRowCount = totalRowCount;
				}
				if(lastReadStartIndex == null) {
					currRowCount = 0;
				}
				if (isTodayFilter && !isCountCall) {
					currRowCount = resJson.length();
				}

				// The caller's list_info is changed in place and returned, with the paging fields
				// overwritten.
				list_info.put("row_count", currRowCount);
				list_info.put("sort_order", (sort_order ? "asc" : "desc"));
				list_info.put("total_count", totalRowCount);
			}
		} else {
			resultObj.put("userAuditLog", "No tables to fetch data.");
		}
		return resultObj;
	}


	/**
	 * month is 1 to 12 and anything else throws. The upper-case English abbreviations match the
	 * ones getUserAuditTableName builds, so both methods produce the same table names.
	 */
	private static String getMonthAbbreviation(int month) {
		String[] monthAbbreviations = {"JAN", "FEB", "MAR", "APR", "MAY", "JUN",
				"JUL", "AUG", "SEP", "OCT", "NOV", "DEC"};
		return monthAbbreviations[month - 1];
	}

	/**
	 * Counts ID over one month table, using an object or array search criteria. In an MDH setup
	 * outside the ESM directory the count is also limited to the current helpdesk, and with
	 * neither filter the whole table is counted.
	 */
	private Long getRowCount(String tableName, Object searchCriteria ) throws Exception{

		SelectQueryImpl countQuery = new SelectQueryImpl(new Table(tableName));
		countQuery.addSelectColumn(Column.getColumn(tableName, "ID").count());
		Criteria crit = null;
		if (searchCriteria instanceof JSONObject) {
			crit = getCriteriaFromInput(tableName, (JSONObject) searchCriteria);
		}
		if (searchCriteria instanceof JSONArray) {
			crit = getCriteriaFromInput(tableName, (JSONArray) searchCriteria);
		}
		if (MDHSettings.getInstance().isMDHSetup() && !MDHThreadLocal.isESMDirectory()) {
			Criteria helpdeskCrit = new Criteria(new Column(tableName, "HELPDESKID"), MDHThreadLocal.getHelpdesk(), QueryConstants.EQUAL);
			crit = crit != null ? crit.and(helpdeskCrit) : helpdeskCrit;
		}
		countQuery.setCriteria(crit);
		return DButilities.getInstance().executeAndGetCountFromDB(countQuery, 1);
	}

	/**
	 * Counts every row with no helpdesk filter; the buffer-mode metrics use this count.
	 */
	public Long getTableRowCount(String tableName) throws Exception{

		SelectQueryImpl countQuery = new SelectQueryImpl(new Table(tableName));
		countQuery.addSelectColumn(Column.getColumn(tableName, "ID").count());
		return DButilities.getInstance().executeAndGetCountFromDB(countQuery, 1);
	}


	/**
	 * Returns the row as API JSON. When a joined advanced log row exists, its full ADDITIONAL_INFO
	 * replaces the truncated NAME. On a missing row or any error the result is an empty object.
	 */
	public JSONObject getUserAuditRow(String tableName, long id) {
		JSONObject userAuditRow = new JSONObject();
		try {
			SelectQueryImpl sq = new SelectQueryImpl(new Table(tableName));
			sq.addJoin(new Join(tableName, getAdvLogTableName(tableName), new String[] {"ID"}, new String[] {"LOG_ID"}, Join.LEFT_JOIN));
			sq.addSelectColumn(Column.getColumn(tableName, "*"));
			sq.addSelectColumn(Column.getColumn(getAdvLogTableName(tableName), "*"));
			Criteria crit = new Criteria(new Column(tableName, "ID"), id, QueryConstants.EQUAL);
			sq.setCriteria(crit);
			DataObject dObj = DataAccessUtil.getInstance().get(sq);
			if(!dObj.isEmpty()) {
				Row row = dObj.getRow(tableName);
				Map helpdeskDetails = MDHSettings.getInstance().getHelpdeskDetails();
				SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
				Map<String, Object> moduleEntityProps = getAuditCustomEntityProps("module");
				Map<String, Object> subModuleEntityProps = getAuditCustomEntityProps("sub_modules");
				userAuditRow = getDataFromRow(row, moduleEntityProps, subModuleEntityProps, helpdeskDetails, bnd, ServiceDeskUtil.getInstance().getUserId());
				Row advLogRow = dObj.getRow(getAdvLogTableName(tableName));
				if(advLogRow != null) {
					userAuditRow.put("name", advLogRow.get("ADDITIONAL_INFO"));
				}
			}	
			
			
		}catch (Exception e){
			e.printStackTrace();
		}	
		return userAuditRow;
	}


	/**
	 * Always selects ID and ACCESS_TIME, plus the whitelisted columns from fields_required. It
	 * applies the search and helpdesk criteria, sorts and pages with the given range, and appends
	 * each converted row to resObj. Columns that were not selected come back null, so
	 * getDataFromRow leaves them out of the output.
	 */
	private void getUserAuditRows(String tableName,int start_index, int numOfRows, JSONArray resObj,
			Long techId, boolean sort_order, String sort_field, Object search_fields, JSONObject list_info) throws Exception{
		SelectQueryImpl sq = new SelectQueryImpl(new Table(tableName));
		ServiceDeskUtil.getInstance();

		JSONArray fields_required = list_info != null ? list_info.optJSONArray("fields_required") : null;

		sq.addSelectColumn(Column.getColumn(tableName, "ID"));
		sq.addSelectColumn(Column.getColumn(tableName, "ACCESS_TIME"));

		int len = 0;

		if(fields_required != null) {
			len = fields_required.length();
		}

		for(int i=0;i<len;i++){
			// Names are upper-cased and then compared case-insensitively, so performed_from
			// becomes USER_AGENT. Anything that is not an audit column after mapping is dropped,
			// so arbitrary field names never reach the query.
			String fieldName = fields_required.getString(i).toUpperCase();
			if("performed_from".equalsIgnoreCase(fieldName)) {
				fieldName = "USER_AGENT";
			} else if("info".equalsIgnoreCase(fieldName)) {
				fieldName = "NAME";
			} else if("helpdesk".equalsIgnoreCase(fieldName)) {
				fieldName = "HELPDESKID";
			} else if("username".equalsIgnoreCase(fieldName)) {
				fieldName = "USERID";
			} else if("status".equalsIgnoreCase(fieldName)) {
				fieldName = "STATUS_CODE";
			}

			if("time".equalsIgnoreCase(fieldName) || fieldName.isEmpty() || !isUserAuditColumn(fieldName)){
				continue;
			}
			sq.addSelectColumn(Column.getColumn(tableName, fieldName));
		}

		Criteria crit = null;

		if (search_fields != null) {
			if(search_fields instanceof JSONObject) {
				crit = getCriteriaFromInput(tableName, (JSONObject)search_fields);
			} else {
				crit = getCriteriaFromInput(tableName, (JSONArray)search_fields);
			}
		}
		if (MDHSettings.getInstance().isMDHSetup() && !MDHThreadLocal.isESMDirectory()) {
			Criteria helpdeskCrit = new Criteria(new Column(tableName, "HELPDESKID"), MDHThreadLocal.getHelpdesk(), QueryConstants.EQUAL);
			crit = crit != null ? crit.and(helpdeskCrit) : helpdeskCrit;
		}
		if(crit != null) {
			sq.setCriteria(crit);
		}
		Map<String, String> sortFieldMap = new HashMap<>();
		sortFieldMap.put("table_name", "ID");
		sortFieldMap.put("module.display_value", "MODULE");
		sortFieldMap.put("helpdesk.display_value", "HELPDESKID");
		sortFieldMap.put("sub_module.display_value", "SUB_MODULE");
		sortFieldMap.put("status", "STATUS_CODE");
		sortFieldMap.put("user_type", "USER_TYPE");
		sortFieldMap.put("action", "ACTION");
		sortFieldMap.put("name", "NAME");
		sortFieldMap.put("module_id", "MODULE_ID");
		sortFieldMap.put("submodule_id", "SUBMODULE_ID");
		sortFieldMap.put("client_type", "CLIENT_TYPE");
		sortFieldMap.put("ip_address", "IP_ADDRESS");

		// The lookup is on the lower-cased name, so MODULE.DISPLAY_VALUE sorts by MODULE. Unknown
		// names, including time.display_value, sort by ACCESS_TIME.
		sort_field = sortFieldMap.getOrDefault(sort_field.toLowerCase(), "ACCESS_TIME");

		SortColumn sortCol = new SortColumn(tableName, sort_field, sort_order);

		Range range = new Range(start_index, numOfRows);
		DataAccessUtil.setRangeWithSort(sq, range, sortCol);
		DataObject dObj = DataAccessUtil.getInstance().get(sq);
		if(!dObj.isEmpty()){
			Map helpdeskDetails = MDHSettings.getInstance().getHelpdeskDetails();
			SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
			Map<String, Object> moduleEntityProps = getAuditCustomEntityProps("module");
			Map<String, Object> subModuleEntityProps = getAuditCustomEntityProps("sub_modules");
			Iterator iterator = dObj.getRows(tableName);
			SDDataManager.getInstance().isDemoBuild();


			while(iterator.hasNext()){
				JSONObject currentRow = new JSONObject();
				Row row = (Row)iterator.next();

				currentRow = getDataFromRow(row, moduleEntityProps, subModuleEntityProps, helpdeskDetails, bnd, techId);
				resObj.put(currentRow);
			}

		}
	}
	
	/**
	 * Translates the API condition word into the comparator code passed to Criteria; the equality
	 * code is QueryConstants.EQUAL, as in the fixed criteria elsewhere in this file. equal must be
	 * lower-case and eq may be any case, contains must be lower-case, and unknown words give -1.
	 */
	private int getCondition(String condition){
		int res = -1;
		if("equal".equals(condition) || "eq".equalsIgnoreCase(condition)){
			res = QueryConstants.EQUAL;
		}else if("contains".equals(condition)){
			res = QueryConstants.CONTAINS;
		}else if("between".equalsIgnoreCase(condition)){
			res = QueryConstants.BETWEEN;
		}else if("in".equalsIgnoreCase(condition)){
			res = QueryConstants.IN;
		}
		return res;  
	}

	/**
	 * Walks month by month in the default time zone and keeps only tables that exist. Setting the
	 * day to 1 after each step keeps the walk from skipping the last month. From the 15th of one
	 * month to the 5th of the month two later, the steps land on the 15th and then the 1st of each
	 * following month, so the final month is included; staying on the 15th would step past the end
	 * date.
	 */
	private static List<String> getAllTableNames(long startTimestamp, long endTimestamp) throws MetaDataException {

		List<String> tableNames = new ArrayList<>();
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(startTimestamp);

		while (calendar.getTimeInMillis() <= endTimestamp) {
			String tableName = "USERAUDITLOG_" + getMonthAbbreviation(calendar.get(Calendar.MONTH) + 1) + "_" + calendar.get(Calendar.YEAR);
			
			TableDefinition refTableDef = MetaDataUtil.getTableDefinitionByName(tableName);

			if (refTableDef != null) {
				tableNames.add(tableName);
			}
			calendar.add(Calendar.MONTH, 1);
			calendar.set(Calendar.DAY_OF_MONTH, 1); // Set the day to the first day of the month
		}

		return tableNames;
	}

	/**
	 * Counts calendar days in the system time zone and includes both ends, so two times on the
	 * same day give 1. The result is -1 when either date is null.
	 */
	public long getDaysGap(Long fromDate, Long toDate) {
		long diffInDays = -1;
		if (fromDate != null && toDate != null) {
			ZoneId zone = ZoneId.systemDefault();
			LocalDate fromLocalDate = new Date(fromDate).toInstant().atZone(zone).toLocalDate();
			LocalDate toLocalDate = new Date(toDate).toInstant().atZone(zone).toLocalDate();

			diffInDays = ChronoUnit.DAYS.between(fromLocalDate, toLocalDate)+1; //adding 1 to take toDate in account
		}
		return diffInDays;
	}

	/**
	 * NAME is declared with size 500, which matches the 500-character limit used for truncation.
	 * USERID gets a foreign key to SDUser, and ACCESS_TIME gets an index plus a composite index
	 * with HELPDESKID for the per-helpdesk time queries. The advanced log table is created right
	 * after. Errors outside the full-text step are printed and rethrown.
	 */
	public void createUserAuditDynamicTable(String tableName) throws Exception{
		try {
			DynamicMetaDataUtil.createDynamicTable(tableName,null,"ID",false,"Asset");
			DynamicMetaDataUtil.addDynamicColumn(tableName, "USERID", "BIGINT", 10, null, true);
			DynamicMetaDataUtil.addDynamicColumn(tableName, "USER_TYPE", "CHAR", 200, null, true);
			DynamicMetaDataUtil.addDynamicColumn(tableName, "IP_ADDRESS", "CHAR", 100, null, true);
			DynamicMetaDataUtil.addDynamicColumn(tableName, "ACCESS_TIME", "BIGINT", 100, null, true);
			DynamicMetaDataUtil.addDynamicColumn(tableName, "CLIENT_TYPE", "CHAR", 100, null, true);
			DynamicMetaDataUtil.addDynamicColumn(tableName, "MODULE", "CHAR", 100, null, true);
			DynamicMetaDataUtil.addDynamicColumn(tableName, "NAME", "CHAR", 500, null, true);
			DynamicMetaDataUtil.addDynamicColumn(tableName, "SUB_MODULE", "CHAR", 100, null, true);
			DynamicMetaDataUtil.addDynamicColumn(tableName, "MODULE_ID", "BIGINT", 100, null, true);
			DynamicMetaDataUtil.addDynamicColumn(tableName, "SUBMODULE_ID", "BIGINT", 100, null, true);
			DynamicMetaDataUtil.addDynamicColumn(tableName, "ACTION", "CHAR", 100, null, true);
			DynamicMetaDataUtil.addDynamicColumn(tableName, "LINK", "CHAR", 100, null, true);
			DynamicMetaDataUtil.addDynamicColumn(tableName, "HELPDESKID", "BIGINT", 10, null, true);
			DynamicMetaDataUtil.addDynamicColumn(tableName, "ISADMINENTITY", "BOOLEAN", 10, null, true);
			DynamicMetaDataUtil.addDynamicColumn(tableName, "USER_AGENT", "CHAR", 200, null, true);
			DynamicMetaDataUtil.addDynamicColumn(tableName, "HISTORY_ID", "BIGINT", 10, null, true);
			DynamicMetaDataUtil.addDynamicColumn(tableName, "STATUS_CODE","BIGINT", 100, null, true);

			DynamicMetaDataUtil.addForeignKey(tableName, "SDUser", "USERID", "USERID", 1);
			DynamicMetaDataUtil.addIndexColumn(tableName, "ACCESS_TIME");
			DynamicMetaDataUtil.addCompositeIndex(tableName, Arrays.asList("HELPDESKID", "ACCESS_TIME"), tableName+"_HelpdeskAccessTime");
			createUserAuditAdvanceLogTable(tableName);
			try {
				// The full-text setup runs only on an mssql server and has its own try, so a
				// failure there is logged and the table stays usable.
				String databaseServerType = ConnectionUtil.getActiveDBServer();
				if("mssql".equalsIgnoreCase(databaseServerType)) {
					SDQueryExecutor.execUpdate("CREATE FULLTEXT CATALOG USERAUDIT AS DEFAULT;");
					SDQueryExecutor.execUpdate("CREATE FULLTEXT INDEX ON "+tableName+" (NAME) KEY INDEX "+tableName+"_pk ON USERAUDIT", -1);
					SDQueryExecutor.execUpdate("CREATE FULLTEXT INDEX ON "+tableName+" (USER_AGENT) KEY INDEX "+tableName+"_pk ON USERAUDIT", -1);
					SDQueryExecutor.execUpdate("ALTER FULLTEXT INDEX ON "+tableName+" START FULL POPULATION;");
				}
			} catch(Exception e) {
				USER_ACCESS_AUDIT_LOGGER.log(Level.INFO, "Exception while creating full text index for user audit log table - "+tableName, e);
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}


	}
	
	/**
	 * Builds the name from the current date with the English short month upper-cased; March gives
	 * USERAUDITLOG_MAR_ followed by the four-digit year. It creates the table and its advanced log
	 * table when either is missing, so every caller may rely on both existing afterwards.
	 */
	public String getUserAuditTableName()  throws Exception{
		StringBuilder sb = new StringBuilder();
        sb.append("USERAUDITLOG_");  
        LocalDate currentDate = LocalDate.now();  
        Year currentYear = Year.now();  
        String abbreviatedMonth = currentDate.getMonth().getDisplayName(TextStyle.SHORT, Locale.ENGLISH);  
        sb.append(abbreviatedMonth.toUpperCase()).append("_");
        sb.append(currentYear);
        String tableName = sb.toString();
		TableDefinition refTableDef = MetaDataUtil.getTableDefinitionByName(tableName);
		if (refTableDef == null) {
			createUserAuditDynamicTable(tableName);
		}
		String advancedLogTableName = getAdvLogTableName(tableName);
		if(!isTableExists(advancedLogTableName)) {
			createUserAuditAdvanceLogTable(tableName);
		}
		return tableName;
	}

	/**
	 * Without values, only a placeholder of the form $(name) counts, for example $(today); the
	 * inner name is resolved to a from/to pair by DateTime. A value that is not a placeholder, or
	 * custom_range, gives null. With values, all the numbers become the operands of the between
	 * comparator.
	 */
	private Criteria getTimeCriteria(JSONObject search_criteria, String value, String tableName, Long userId) throws Exception {
		Criteria timeCri = null;
		if (!search_criteria.has("values")) {
			if(value.startsWith("$(")) {
				value = value.substring(value.indexOf("$(")+2,value.length()-1);
			}
			else
				value = null;

			if (value != null && !value.equals("custom_range")) {
				Hashtable daterange = DateTime.determine_From_To_Times(value, userId);
				long fromdate = (long)daterange.get("date1");
				long todate = (long)daterange.get("date2");
				timeCri = new Criteria(new Column(tableName, "ACCESS_TIME"), new Long[] {fromdate, todate}, QueryConstants.BETWEEN);

			}
		} else {
			JSONArray valuesInp = (JSONArray) search_criteria.get("values");
			int valuesInpLength = valuesInp.length();
			Long[] newValues = new Long[valuesInpLength]; 
			for (int i = 0; i < valuesInpLength; i++) {
				newValues[i] = valuesInp.getLong(i);
	        }
	        timeCri = new Criteria(new Column(tableName, "ACCESS_TIME"), newValues, QueryConstants.BETWEEN);
		}
		return timeCri;
	}

	/**
	 * field and condition are required, and getString throws without them. A values array switches
	 * the condition to in. API field names are mapped to columns, username and helpdesk are
	 * resolved through lookup tables, display_time becomes an ACCESS_TIME range, and any children
	 * are combined with AND, recursively.
	 */
	private Criteria getCriteriaFromInput(String tableName, JSONObject search_criteria) throws Exception {
		Criteria criteria = null;
		
		String field = search_criteria.getString("field");
		String value = null;
		JSONArray valuesArray = new JSONArray();

		String condition = search_criteria.getString("condition");
		if(search_criteria.has("value")) {
			value = search_criteria.getString("value");
		} else if(search_criteria.has("values")) {
			valuesArray = search_criteria.optJSONArray("values");
			condition= "in";
		}
		if("module.display_value".equalsIgnoreCase(field)) {
			field = "module";
		} else if("sub_module.display_value".equalsIgnoreCase(field)) {
			field = "sub_module";
		} else if("time.display_value".equalsIgnoreCase(field)) {
			field = "ACCESS_TIME";
		} else if ("helpdesk.display_value".equalsIgnoreCase(field)) {
			field = "helpdeskid";
		} else if("status".equalsIgnoreCase(field)) {
			field = "STATUS_CODE";
		} else if("username.id".equalsIgnoreCase(field)) {
			field = "USERID";
		} else if("module.id".equalsIgnoreCase(field)) {
			field = "MODULE";
		} else if("sub_module.id".equalsIgnoreCase(field)) {
			field = "SUB_MODULE";
		}

		Long userId = ServiceDeskUtil.getInstance().getUserId();
		// Users are matched on AaaUser.FIRST_NAME and helpdesks on helpdeskdetails.DISPLAYNAME.
		// Both are turned into id criteria on the audit table.
		if ("username".equalsIgnoreCase(field)) {
			criteria =createCriteriaForTable("AaaUser", "FIRST_NAME", value, valuesArray, condition,tableName);
		} else if ("helpdeskid".equalsIgnoreCase(field)) {
			criteria = createCriteriaForTable("helpdeskdetails", "DISPLAYNAME", value, valuesArray, condition, tableName);
		}
		
		else if ("display_time".equalsIgnoreCase(field)) {
			Criteria timeCri = getTimeCriteria(search_criteria, value, tableName, userId);
			if(criteria == null) {
				criteria = timeCri;
			} else {
				criteria.and(timeCri);
			}
		} else if ("module_id".equalsIgnoreCase(field) || "submodule_id".equalsIgnoreCase(field)) {
			// The id value is compared as the raw string from the input using the equality code, or
			// with the values list by in.
			criteria = "in".equals(condition) ? new Criteria(new Column(tableName, field.toUpperCase()), valuesArray, QueryConstants.IN)
					: new Criteria(new Column(tableName, field.toUpperCase()), value, QueryConstants.EQUAL);
		}
		else if("module_id".equals(field)){
			
		}
		else {
			// For example, field module.id with values [task, note] becomes MODULE in (task,
			// note). Otherwise the upper-cased field is compared with the single value using the
			// mapped condition. A field that is not an audit column is refused.
			if (!isUserAuditColumn(field.toUpperCase())) {
				throw new SDPAPIException(4001, field);
			}
			if ("in".equals(condition)) {
				criteria = new Criteria(new Column(tableName, field.toUpperCase()), (valuesArray.toList()).toArray(), QueryConstants.IN);
			} else {
				criteria = new Criteria(new Column(tableName,
						field.toUpperCase()), value, getCondition(condition));
			}
		}
		// Children are always combined with AND; this input format has no way to express OR.
		if(search_criteria.has("children")) {
			JSONArray childrenArray = search_criteria.getJSONArray("children");
			for(int j = 0; j < childrenArray.length(); j++) {
				JSONObject currChildJson = childrenArray.getJSONObject(j);
				Criteria childcrit = getCriteriaFromInput(tableName, currChildJson);
					if(criteria == null) {
						criteria = childcrit;
					} else {
						criteria = criteria.and(childcrit);
			    }
			}
		}
		return criteria;
	}

	
	/**
	 * Each element is converted on its own, null results are skipped and the rest are combined
	 * with AND. An empty array gives null, so no search filter is applied.
	 */
	private Criteria getCriteriaFromInput(String tableName, JSONArray search_criteria) throws Exception {
	
		Criteria criteria = null;
		
		for(int i = 0; i < search_criteria.length(); i++) {
			JSONObject searchObj = search_criteria.getJSONObject(i);
			Criteria cri = getCriteriaFromInput(tableName, searchObj);
			if(cri != null) {
				if(criteria == null) {
					criteria = cri;
				} else {
					criteria = criteria.and(cri);
				}
			}
		}
	return criteria;
	}
	/**
	 * Finds the rows of the lookup table that match the condition and returns an OR of id
	 * equalities on the audit table: AaaUser.USER_ID becomes USERID, and any other table's ID
	 * becomes HELPDESKID. When nothing matches, a USERID equal to -1 criterion is returned instead
	 * of null, so the search still filters rather than dropping the condition.
	 */
	private Criteria createCriteriaForTable(String tableName, String columnName, String value, JSONArray valuesArray, String condition, String auditTableName) throws Exception {
		SelectQueryImpl sql = new SelectQueryImpl(new Table(tableName));
		sql.addSelectColumn(Column.getColumn(tableName, "*"));
		Criteria crit = null;
		if ("in".equals(condition)) {
			crit = new Criteria(new Column(tableName, columnName), (valuesArray.toList()).toArray(), QueryConstants.IN);
	    } else {
	    	crit = new Criteria(new Column(tableName, columnName), value, getCondition(condition));
	    }
		if(crit != null) {
			sql.setCriteria(crit);
		}
		//Filter by user name - should fetch audit logs of all agents
		Boolean oldAIAgentInfo = MDHThreadLocal.isAllAIAgentsEnabled();
		DataObject dObj = null;
		try {
			MDHThreadLocal.fetchAllAIAgents(Boolean.TRUE);
			dObj = DataAccessUtil.getInstance().get(sql);
		}finally {
			MDHThreadLocal.fetchAllAIAgents(oldAIAgentInfo);
		}
		Criteria auditIdCriteria = null;
		String lookupIdColumn = "AaaUser".equalsIgnoreCase(tableName) ? "USER_ID" : "ID";
		String auditIdColumn = "AaaUser".equalsIgnoreCase(tableName) ? "USERID" : "HELPDESKID";
	    if (dObj != null && !dObj.isEmpty()) {
	        Iterator iterator = dObj.getRows(tableName);
	        while (iterator.hasNext()) {
	            Row currRow = (Row) iterator.next();
				Long id = currRow.getLong(lookupIdColumn);
				
	            Criteria rowIdCriteria = new Criteria(new Column(auditTableName, auditIdColumn), id, QueryConstants.EQUAL);
	            if (auditIdCriteria == null) {
	                auditIdCriteria = rowIdCriteria;
	            } else {
	                auditIdCriteria = auditIdCriteria.or(rowIdCriteria);
	            }
	        }
	    } else {
			auditIdCriteria = new Criteria(new Column(auditTableName, "USERID"), -1, QueryConstants.EQUAL);
		}
	return auditIdCriteria;
		
	}
	/**
	 * sub_modules reads sub_entity.properties; any other action, including module and modules,
	 * reads entity.properties. The file is read on every call. On any error an empty map is
	 * returned, and callers then show lower-cased raw names.
	 */
	public Map getAuditCustomEntityProps(String action) throws Exception {
		String fileName = "entity.properties";
		if ("sub_modules".equals(action)) {
			fileName = "sub_entity.properties";
		}
		String filePath = SDDataManager.getInstance().getRootDir() + "conf" + File.separator + "user-audit" + File.separator + fileName;
		try(FileInputStream fipStream = new FileInputStream(filePath);){
			Properties audit_entity_props = new Properties();
			audit_entity_props.load(fipStream);
			return audit_entity_props;

		} catch(Exception ex) {
			USER_ACCESS_AUDIT_LOGGER.log(Level.SEVERE, "Exception when trying to close file input stream when getting custom entity map", ex);
		}
		return new HashMap();
	}

	/**
	 * Searches only the top-level object or the array elements, not children, and returns the
	 * first criterion whose field is display_time. When none is found it returns an empty object,
	 * so callers' optString calls return empty strings.
	 */
	private JSONObject getDisplayTimeFieldJSON(Object searchCriteria){
		JSONObject displayTimeObj = new JSONObject();
		if(searchCriteria instanceof  JSONObject) {
			JSONObject criterionObj = (JSONObject) searchCriteria;
			String field = criterionObj.optString("field");

			if ("display_time".equals(field)) {
				return criterionObj;
			}
		} else if (searchCriteria instanceof  JSONArray){
			JSONArray searchArray = (JSONArray) searchCriteria;
			int len = searchArray.length();
			for(int i = 0; i < len; i++) {
				JSONObject criterionObj = searchArray.optJSONObject(i);
				String field = criterionObj.optString("field");
				if ("display_time".equals(field)) {
					return criterionObj;
				}
			}
		}
		return displayTimeObj;
	}

	/**
	 * Handles an is condition, with $(name) unwrapped before DateTime resolves it, and a between
	 * condition with exactly two values. Any other shape leaves both dates null, which callers
	 * treat as no date range.
	 */
	private Hashtable determine_From_To_Times(Object searchCriteria) throws Exception {
		Hashtable htab = new Hashtable();
		JSONObject searchObj = getDisplayTimeFieldJSON(searchCriteria);
		String fieldVal = searchObj.optString("value");
		String condition = searchObj.optString("condition");
		Long fromdate = null;
		Long todate = null;

		if("is".equals(condition)) {
			if (!("".equals(fieldVal))) {
				if(fieldVal.startsWith("$(")) {
					fieldVal = fieldVal.substring(fieldVal.indexOf("$(")+2,fieldVal.length()-1);
				}
				Hashtable daterange = DateTime.determine_From_To_Times(fieldVal, ServiceDeskUtil.getInstance().getUserId());
				fromdate = (Long) daterange.get("date1");
				todate = (Long) daterange.get("date2");
			} 	
		} else if("between".equals(condition)) {
			JSONArray values = searchObj.optJSONArray("values");
			int length = values.length();
			if(length == 2) {
				fromdate = values.getLong(0);
				todate = values.getLong(1);
			} 
		}
		if (fromdate != null && todate != null) {
			htab.put("date1", fromdate);
			htab.put("date2", todate);
		}
		return htab;
	}
	/**
	 * Returns the first of name, title, subject and message that is present, or an empty string
	 * when none is.
	 */
	public String getEntityName(EntityBeanObject entityObj) {
		
		String name = "";
		if(entityObj.has("name")) {
			return entityObj.get("name").toString();
		}
		if(entityObj.has("title")) {
			return entityObj.get("title").toString();
		}
		if(entityObj.has("subject")) {
			return entityObj.get("subject").toString();
		}
		if(entityObj.has("message")) {
			return entityObj.get("message").toString();
		}
		
		return name;
	}

	/**
	 * True only for condition is with the exact placeholder $(today); a bare today without the
	 * wrapper does not count.
	 */
	public boolean isTodayFilterApplied(Object searchCriteria) throws Exception {
		boolean isTodayFilter = false;
		JSONObject searchObj = getDisplayTimeFieldJSON(searchCriteria);
		String fieldVal = searchObj.optString("value");
		String condition = searchObj.optString("condition");
		if ("is".equals(condition) && !"".equals(fieldVal)) {
			if (fieldVal.startsWith("$(")) {
				fieldVal = fieldVal.substring(fieldVal.indexOf("$(") + 2, fieldVal.length() - 1);
				if (fieldVal.equals("today")) {
					isTodayFilter = true;
				}
			}
		}
		return isTodayFilter;
	}

	/**
	 * With capture-all on, every non-internal call is audited. Otherwise, web calls not from the
	 * doc tool and internal calls are audited only when the request is from a mobile client, is
	 * external, or the entity has a UserAuditListener. Calls outside that group, such as doc-tool
	 * web calls, are always audited.
	 */
	public boolean isUserAuditAllowed(APIRequest apiRequest) {
		if(shouldCaptureAllAPICalls(apiRequest)) {
			return true;
		}
		return ((apiRequest.isFromWebClient() && (apiRequest.getTransientValue("Apiclient")==null || !"doc-tool".equals(apiRequest.getTransientValue("Apiclient")))) || apiRequest.isInternalCall())?apiRequest.isFromMobileClient() || apiRequest.isExternalCall()||isUserAuditListenerExists(apiRequest.entity):true;
	}

	/**
	 * Internal calls and a null request never qualify, whatever the configuration says.
	 */
	public boolean shouldCaptureAllAPICalls(APIRequest apiRequest) {
		return apiRequest != null && !apiRequest.isInternalCall() && isCaptureAllAPICallsEnabled();
	}

	public boolean isCaptureAllAPICallsEnabled() {
		Object captureAllApiCallsConfig = getAuditLogConfigValue(CAPTURE_ALL_API_CALLS_CONFIG);
		return captureAllApiCallsConfig != null && Boolean.parseBoolean(String.valueOf(captureAllApiCallsConfig));
	}

	/**
	 * With capture-all enabled this returns true even for a null entity. Otherwise it scans the
	 * entity's listeners for a UserAuditListener instance; a null entity, no listeners or an
	 * exception give false.
	 */
	public boolean isUserAuditListenerExists(Entity entity ) {
		if (isCaptureAllAPICallsEnabled()) {
			return true;
		}
		boolean isauditListenerExists =false;
		try {
			if(entity!=null){
				List<EntityListener> listeners = entity.getListeners();
				if(listeners != null) {
					for(EntityListener listener:listeners) {
						if(UserAuditListener.class.isInstance(listener)) {
							isauditListenerExists = true;
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isauditListenerExists;
	}

	/**
	 * A request without an entity id is logged as list, and one with an id as get. For a nested
	 * URL the parent entity becomes the module and the requested entity the sub module. Reading
	 * one's own user record, listing chats and nested asset_asset calls are not logged, and
	 * internal calls are excluded even when isUserAuditAllowed allows them.
	 */
	public void logUserAuditforGetCall(APIRequest apiRequest) {
		try{
				if(isUserAuditAllowed(apiRequest) && !apiRequest.isInternalCall()) {
					boolean skiplog = false;
					Long entityId = apiRequest.entityId;
					JSONObject data = new JSONObject();
					String action = entityId == null ? "list" : "get";
					String entityName = apiRequest.entity.getName();

					if(apiRequest.navigationInfo != null) {
						data.put("module", apiRequest.navigationInfo.getParentEntity().getName());
						data.put("module_id", apiRequest.navigationInfo.getParentId());
						data.put("sub_module", entityName);
						if("get".equals(action)) {
							data.put("sub_module_id", entityId);
						}
					} else {
						data.put("module", entityName);
						if("get".equals(action)) {
							data.put("module_id", entityId);
						}
					}
					data.put("action", action);
					if("user".equals(entityName) && "get".equals(action) && ServiceDeskUtil.getInstance().getUserId().equals(entityId)) {
						skiplog = true;
					}
					if("chat".equals(entityName) && "list".equals(action)) {
						skiplog = true;
					}
					if(apiRequest.navigationInfo != null && "asset_asset".equalsIgnoreCase(entityName)) {
						skiplog = true;
					}
					if(!skiplog){
						this.addUserAuditLogs(data, null);
					}

				}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	public JSONArray sortJsonArray (JSONArray jsonArr, String key) {
		return sortJsonArray(jsonArr, key,"asc");
	}

	/**
	 * Compares the values case-insensitively; asc in any case sorts ascending and anything else
	 * descending. Every object must hold a string under key, or the cast or lookup throws. The
	 * returned array is new, but the objects in it are the same instances as in the input.
	 */
	public JSONArray sortJsonArray (JSONArray jsonArr, String key, String order) {
		JSONArray sortedJsonArray = new JSONArray();
		List<JSONObject> jsonValues = new ArrayList<JSONObject>();
		for (int i = 0; i < jsonArr.length(); i++) {
			jsonValues.add(jsonArr.getJSONObject(i));
		}
		Collections.sort( jsonValues, new Comparator<JSONObject>() {
			@Override
			public int compare(JSONObject a, JSONObject b) {
				String valA = new String();
				String valB = new String();
				valA = (String) a.get(key);
				valB = (String) b.get(key);
				return "asc".equalsIgnoreCase(order) ? valA.toLowerCase().compareTo(valB.toLowerCase()) : valB.toLowerCase().compareTo(valA.toLowerCase());
			}
		});
		for (int i = 0; i < jsonArr.length(); i++) {
			sortedJsonArray.put(jsonValues.get(i));
		}
		return sortedJsonArray;
	}

	/**
	 * Reduces a raw user agent to browser-OS, with Unknown Browser or Unknown OS when the parser
	 * finds nothing. If the parser throws, the raw string is returned unchanged.
	 */
	public String getUserAgent(String userAgentData) throws Exception {
		try {
			if(userAgentData != null) {
				UserAgentReader userAgentParser = new UserAgentReader(userAgentData);
				String separator = "-";
				userAgentData = ((userAgentParser.getBrowserName() == null) ? "Unknown Browser" : userAgentParser.getBrowserName()) + separator + ((userAgentParser.getBrowserOperatingSystem() == null) ? "Unknown OS" : userAgentParser.getBrowserOperatingSystem());
			} else {
				userAgentData = "Unknown Browser" + "-" + "Unknown OS";
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return userAgentData;
	}
	/**
	 * Inverts ENTITY_NAME_MAP. An entity name listed under two keys would map to whichever key the
	 * HashMap iteration reaches last.
	 */
	private static void initializeModuleMap() {
		for (Map.Entry<String, List<String>> entry : ENTITY_NAME_MAP.entrySet()) {
			String key = entry.getKey();
			for (String value : entry.getValue()) {
				MODULES_MAP.put(value, key);
			}
		}
	}

	/**
	 * Logs non-internal, non-GET convenience operations, with the operation name as the action. A
	 * bulk call logs one entry per id, reusing the same JSONObject with module_id overwritten each
	 * time; this works because addUserAuditLogs reads the object fully before returning. With
	 * neither a single id nor an id list, nothing is logged.
	 */
	public void addUserAuditLogEntryForAPIConvenienceOperation(APIRequest apiRequest) {
		try {
			String convenienceOperationName = apiRequest.convenienceOperationName;
			if (!apiRequest.isInternalCall() && !(apiRequest.operation.equals(EntityOperation.GET))) {
				JSONObject userAuditObject = new JSONObject();
				userAuditObject.put("action", convenienceOperationName);
				userAuditObject.put("module", apiRequest.entity.getName());
				Long entityId = apiRequest.entityId;
				if(entityId!= null) {
					userAuditObject.put("module_id", entityId);
					UserAuditUtil.getInstance().addUserAuditLogs(userAuditObject, null);
				} else {
					Long[] entityIds = apiRequest.inputData.getEntityIDs();
					if(entityIds != null) {
						for (int i = 0; i < entityIds.length; i++) {
							userAuditObject.put("module_id", entityIds[i]);
							UserAuditUtil.getInstance().addUserAuditLogs(userAuditObject, null);
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public String getAdvLogTableName(String tableName) {
		return tableName+"_ADVANCED_LOG";
	}

	/**
	 * Checks table metadata only; any lookup error is printed and treated as a missing table.
	 */
	public boolean isTableExists(String tableName) {
		boolean isTableExists = false;
		try {
			TableDefinition refTableDef = MetaDataUtil.getTableDefinitionByName(tableName);
			if (refTableDef != null) {
				isTableExists = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isTableExists;
	}

	/**
	 * LOG_ID gets a foreign key to the month table's ID. Errors are swallowed, so callers continue
	 * even if the table was not created.
	 */
	public void createUserAuditAdvanceLogTable(String tableName) {
		try {
			String advancedLogTableName = getAdvLogTableName(tableName);
			DynamicMetaDataUtil.createDynamicTable(advancedLogTableName, null, "ID", false, "Asset");
			DynamicMetaDataUtil.addDynamicColumn(advancedLogTableName, "LOG_ID", "BIGINT", 10, null, true);
			DynamicMetaDataUtil.addDynamicColumn(advancedLogTableName, "ADDITIONAL_INFO", "CHAR", -1, null, true);
			DynamicMetaDataUtil.addForeignKey(advancedLogTableName, tableName, "LOG_ID", "ID", 1);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public String getAuditLogTableToInsert() throws Exception {
		if (isAuditBufferModeEnabled()) {
			return USER_AUDIT_BUFFER_TABLE;
		}
		return getUserAuditTableName();
	}

	/**
	 * The drain keeps running while buffer mode is on, or while any buffer row remains, whether
	 * pushed or not, so leftovers are cleared after the mode is switched off.
	 */
	public boolean shouldRunAuditBufferDrainTask() throws Exception {
		if (isAuditBufferModeEnabled()) {
			return true;
		}
		return hasAuditBufferRows();
	}

	public void ensureAuditBufferDrainScheduleStarted() throws Exception {
		ServiceDeskUtil.enableTaskInputForSchedule(USER_AUDIT_BUFFER_DRAIN_SCHEDULE, USER_AUDIT_BUFFER_DRAIN_TEMPLATE, "CommonActivities");
		USER_ACCESS_AUDIT_LOGGER.log(Level.INFO, "Scheduled audit buffer drain task {0}", USER_AUDIT_BUFFER_DRAIN_SCHEDULE);
	}

	public void stopAuditBufferDrainSchedule() throws Exception {
		CalendarScheduler.disableTaskInputForSchedule(USER_AUDIT_BUFFER_DRAIN_SCHEDULE);
		USER_ACCESS_AUDIT_LOGGER.log(Level.INFO, "Disabled audit buffer drain schedule {0}", USER_AUDIT_BUFFER_DRAIN_SCHEDULE);
	}

	/**
	 * Does nothing when the buffer table does not exist. It first deletes rows pushed by earlier
	 * runs, then repeatedly reads up to 5000 unpushed rows in ascending ID order and groups them
	 * by TABLE_NAME. Each copied row is marked pushed, and each batch's inserts and flag updates
	 * are committed together. Pushed rows remain in the buffer until the next run deletes them.
	 */
	public void drainAuditBuffer() throws Exception {
		String bufferTableName = USER_AUDIT_BUFFER_TABLE;
		if (!isTableExists(bufferTableName)) {
			USER_ACCESS_AUDIT_LOGGER.log(Level.INFO, "Audit buffer table {0} is not available. Skipping drain.", bufferTableName);
			return;
		}
		this.deletePushedAuditBufferRowsInBatches(bufferTableName);
		int totalDrained = 0;
		int batchCount;
		do {
			SelectQueryImpl sq = new SelectQueryImpl(new Table(bufferTableName));
			sq.addSelectColumn(Column.getColumn(bufferTableName, "*"));
			// Only unpushed rows are read, so once a batch commits its IS_PUSHED flags the next
			// query moves on to new rows instead of reading the same ones again.
			sq.setCriteria(new Criteria(new Column(bufferTableName, "IS_PUSHED"), false, QueryConstants.EQUAL));
			DataAccessUtil.setRangeWithSort(sq, new Range(0, AUDIT_BUFFER_DRAIN_BATCH_SIZE), new SortColumn(bufferTableName, "ID", true));
			DataObject batchDo = DataAccessUtil.getInstance().get(sq);
			if (batchDo == null || batchDo.isEmpty() || !batchDo.containsTable(bufferTableName)) {
				break;
			}
			Map<String, DataObject> monthlyInsertMap = new HashMap<>();
			batchCount = 0;
			Iterator rows = batchDo.getRows(bufferTableName);
			while (rows.hasNext()) {
				Row bufferRow = (Row) rows.next();
				batchCount++;
				String targetTable = bufferRow.getString("TABLE_NAME");
				DataObject targetDo = monthlyInsertMap.get(targetTable);
				if (targetDo == null) {
					targetDo = DataAccessUtil.getInstance().constructDataObject();
					monthlyInsertMap.put(targetTable, targetDo);
				}
				Row targetRow = new Row(targetTable);
				
				for (String column : AUDIT_BUFFER_COPY_COLUMNS) {
					targetRow.set(column, bufferRow.get(column));
				}
				String fullName = bufferRow.getString("NAME");
				// A name over 500 characters is cut to 498 in the month row. The full text goes to
				// the advanced log table only if that table already exists, because this path does
				// not create it.
				if (fullName != null && fullName.length() > 500) {
					targetRow.set("NAME", fullName.substring(0, 498));
					targetDo.addRow(targetRow);
					String advancedTableName = getAdvLogTableName(targetTable);
					if (isTableExists(advancedTableName)) {
						Row advLogRow = new Row(advancedTableName);
						advLogRow.set("LOG_ID", targetRow.get("ID"));
						advLogRow.set("ADDITIONAL_INFO", fullName);
						targetDo.addRow(advLogRow);
					}
				} else {
					targetRow.set("NAME", fullName);
					targetDo.addRow(targetRow);
				}
				bufferRow.set("IS_PUSHED", true);
			}
			// Inserting the month rows and marking the buffer rows in one transaction means a
			// failure rolls both back. The rows stay unpushed and are copied on a later run,
			// rather than being copied twice or lost. The exception is rethrown after the rollback
			// attempt.
			try {
				ResourcesUtil.getInstance().getUserTransaction().begin();
				for (DataObject targetDo : monthlyInsertMap.values()) {
					DataAccessUtil.getInstance().add(targetDo);
				}
				DataAccessUtil.getInstance().update(batchDo);
				ResourcesUtil.getInstance().getUserTransaction().commit();
			} catch (Exception ex) {
				try {
					ResourcesUtil.getInstance().getUserTransaction().rollback();
				} catch (Exception rollbackEx) {
					USER_ACCESS_AUDIT_LOGGER.log(Level.WARNING, "Rollback failed while draining audit buffer batch with {0} record(s)", batchCount);
				}
				USER_ACCESS_AUDIT_LOGGER.log(Level.SEVERE, "Failed to drain and mark pushed {0} rows from {1}. Rolling back transaction.", new Object[] { batchCount, bufferTableName });
				throw ex;
			}
			totalDrained += batchCount;
			USER_ACCESS_AUDIT_LOGGER.log(Level.INFO, "Drained and marked pushed {0} rows from {1} (total so far: {2})",
					new Object[] { batchCount, bufferTableName, totalDrained });
		} while (batchCount >= AUDIT_BUFFER_DRAIN_BATCH_SIZE);
		USER_ACCESS_AUDIT_LOGGER.log(Level.INFO,
				"Audit buffer drain complete for {0}. Total rows moved and marked pushed: {1}",
				new Object[] { bufferTableName, totalDrained });
	}
	/**
	 * Reads up to 5000 pushed row IDs at a time and deletes them through the DataObject. It
	 * re-queries with the same range, since the deleted rows no longer match, and stops on an
	 * empty or short batch.
	 */
	private void deletePushedAuditBufferRowsInBatches(String bufferTableName) throws Exception {
		int totalDeleted = 0;
		Range range = new Range(0, AUDIT_BUFFER_DRAIN_BATCH_SIZE);
		SelectQueryImpl pushedRowsQuery = new SelectQueryImpl(new Table(bufferTableName));
		pushedRowsQuery.addSelectColumn(Column.getColumn(bufferTableName, "ID"));
		pushedRowsQuery.setCriteria(new Criteria(new Column(bufferTableName, "IS_PUSHED"), true, QueryConstants.EQUAL));
		SortColumn sortColumn = new SortColumn(Column.getColumn(bufferTableName, "ID"), true);
		DataAccessUtil.setRangeWithSort(pushedRowsQuery, range, sortColumn);
		DataObject pushedRows = DataAccessUtil.getInstance().get(pushedRowsQuery);
	
		while (pushedRows != null && pushedRows.containsTable(bufferTableName) && !pushedRows.isEmpty()) {
			int batchDeleted = pushedRows.size(bufferTableName);
			pushedRows.deleteRows(bufferTableName, (Criteria) null);
			DataAccessUtil.getInstance().update(pushedRows);
			totalDeleted += batchDeleted;
			if (batchDeleted < AUDIT_BUFFER_DRAIN_BATCH_SIZE) {
				break;
			}
			DataAccessUtil.setRangeWithSort(pushedRowsQuery, range, sortColumn);
			pushedRows = DataAccessUtil.getInstance().get(pushedRowsQuery);
		}
		if (totalDeleted > 0) {
			USER_ACCESS_AUDIT_LOGGER.log(Level.INFO, "Deleted {0} pushed rows from {1} in batches",
					new Object[] { totalDeleted, bufferTableName });
		}
	}

	/**
	 * Whitelist for field names taken from requests: ID, NAME and the buffer copy columns.
	 */
	private static boolean isUserAuditColumn(String columnName) {
		return "ID".equals(columnName) || "NAME".equals(columnName) || Arrays.asList(AUDIT_BUFFER_COPY_COLUMNS).contains(columnName);
	}

	/**
	 * Applies only in direct mode: a 600-character name is stored as its first 498 characters.
	 * Buffered names stay whole until drainAuditBuffer cuts them.
	 */
	private String getAuditLogNameForInsert(String name, boolean useBufferTable) {
		if (name != null && !useBufferTable && name.length() > 500) {
			return name.substring(0, 498);
		}
		return name;
	}

	/**
	 * Adds the full name to the same DataObject as the audit row, so both are inserted by one add.
	 * It creates the advanced log table on demand, and it uses the audit row's ID as LOG_ID before
	 * insertion.
	 */
	private void addAdvancedAuditLogRow(DataObject userAccessDo, String tableName, Row userAccessRow, String fullName) throws Exception {
		if (fullName != null && fullName.length() > 500) {
			String advancedTableName = getAdvLogTableName(tableName);
			if (!isTableExists(advancedTableName)) {
				createUserAuditAdvanceLogTable(tableName);
			}
			Row advancedLogRow = new Row(advancedTableName);
			advancedLogRow.set("LOG_ID", userAccessRow.get("ID"));
			advancedLogRow.set("ADDITIONAL_INFO", fullName);
			userAccessDo.addRow(advancedLogRow);
		}
	}

	private boolean shouldUseAuditBufferTable(String currentTableName) throws Exception {
		return isAuditBufferModeEnabled();
	}

	/**
	 * Reads at most one row and ignores IS_PUSHED, so pushed rows that are not yet deleted also
	 * count.
	 */
	private boolean hasAuditBufferRows() throws Exception {
		if (!isTableExists(USER_AUDIT_BUFFER_TABLE)) {
			return false;
		}
		SelectQueryImpl sq = new SelectQueryImpl(new Table(USER_AUDIT_BUFFER_TABLE));
		sq.addSelectColumn(Column.getColumn(USER_AUDIT_BUFFER_TABLE, "ID"));
		DataAccessUtil.setRangeWithSort(sq, new Range(0, 1), new SortColumn(USER_AUDIT_BUFFER_TABLE, "ID", true));
		DataObject bufferRows = DataAccessUtil.getInstance().get(sq);
		return bufferRows != null && !bufferRows.isEmpty() && bufferRows.containsTable(USER_AUDIT_BUFFER_TABLE);
	}

	/**
	 * True only when the stored text parses as true, in any case; a missing key means direct mode.
	 */
	public boolean isAuditBufferModeEnabled() {
		Object bufferTableEnabledConfig = getAuditLogConfigValue(AUDIT_BUFFER_TABLE_ENABLED_CONFIG);
		return bufferTableEnabledConfig != null && Boolean.parseBoolean(String.valueOf(bufferTableEnabledConfig));
	}
	
	/**
	 * Counts the current month table, creating it if needed, across all helpdesks, because the
	 * buffer threshold applies to the whole table.
	 */
	private JSONObject getCurrentAuditTableMetrics() throws Exception {
		String currentTableName = this.getUserAuditTableName();
		long currentTableRowCount = this.getTableRowCount(currentTableName);
		JSONObject auditTableMetrics = new JSONObject();
		auditTableMetrics.put("table_name", currentTableName);
		auditTableMetrics.put("row_count", currentTableRowCount);
		return auditTableMetrics;
	}

	/**
	 * Stores the metrics, with updated_time added, as JSON text under audit_table_metrics and
	 * returns them, so the caller can pass them to syncAuditBufferModeWithCurrentTableCount.
	 */
	public JSONObject updateAndGetCurrentAuditTableMetrics() throws Exception {
		JSONObject auditTableMetrics = getCurrentAuditTableMetrics();
		auditTableMetrics.put("updated_time", System.currentTimeMillis());
		updateAuditLogConfigValue(AUDIT_TABLE_METRICS_CONFIG, auditTableMetrics.toString());
		return auditTableMetrics;
	}

	/**
	 * Buffer mode should be on when the row count is strictly above the limit. With the default
	 * limit, 1000001 rows turn it on and exactly 1000000 rows turn it off. When the state already
	 * matches, an enabled mode only re-ensures the drain schedule.
	 */
	public void syncAuditBufferModeWithCurrentTableCount(JSONObject auditTableMetrics) throws Exception {
		String currentTableName = auditTableMetrics.getString("table_name");
		long currentTableRowCount = auditTableMetrics.getLong("row_count");
		long configuredRowLimit = getAuditBufferRowLimit();
		boolean shouldEnableBufferMode = currentTableRowCount > configuredRowLimit;
		boolean isBufferModeEnabled = isAuditBufferModeEnabled();
		if (shouldEnableBufferMode == isBufferModeEnabled) {
			if (shouldEnableBufferMode) {
				ensureAuditBufferDrainScheduleStarted();
			}
			return;
		}
		// The flag is stored before the schedule changes. On disable, new events go direct first,
		// then the remaining buffer rows are drained, and only then is the schedule stopped, so no
		// buffered rows are left without a drain.
		updateAuditLogConfigValue(AUDIT_BUFFER_TABLE_ENABLED_CONFIG, String.valueOf(shouldEnableBufferMode));
		if (shouldEnableBufferMode) {
			ensureAuditBufferDrainScheduleStarted();
			USER_ACCESS_AUDIT_LOGGER.log(Level.INFO, "Enabled audit buffer mode for {0} because row count {1} exceeded limit {2}", new Object[] { currentTableName, currentTableRowCount, configuredRowLimit });
		} else {
			this.drainAuditBuffer();
			this.stopAuditBufferDrainSchedule();
			USER_ACCESS_AUDIT_LOGGER.log(Level.INFO, "Disabled audit buffer mode for {0} because row count {1} is within limit {2}", new Object[] { currentTableName, currentTableRowCount, configuredRowLimit });
		}
	}

	/**
	 * Whitespace is trimmed, so 500000 with surrounding spaces is read as 500000. Values of 0 or
	 * below, and non-numeric text, fall back to the default with a warning.
	 */
	private long getAuditBufferRowLimit() {
		Object configuredLimit = getAuditLogConfigValue(AUDIT_BUFFER_TABLE_ROW_LIMIT_CONFIG);
		if (configuredLimit == null) {
			return DEFAULT_AUDIT_BUFFER_ROW_COUNT_THRESHOLD;
		}
		try {
			long bufferRowLimit = Long.parseLong(String.valueOf(configuredLimit).trim());
			if (bufferRowLimit > 0) {
				return bufferRowLimit;
			}
			USER_ACCESS_AUDIT_LOGGER.log(Level.WARNING, "Ignoring non-positive audit buffer row limit: {0}", configuredLimit);
		} catch (NumberFormatException ex) {
			USER_ACCESS_AUDIT_LOGGER.log(Level.WARNING, "Invalid audit buffer row limit configured: {0}", configuredLimit);
		}
		return DEFAULT_AUDIT_BUFFER_ROW_COUNT_THRESHOLD;
	}

	/**
	 * Converts a stored row into API JSON and leaves out every field whose column is null. The
	 * username is looked up from USERID and the time is formatted for techId. The module and sub
	 * module get localized display values, the helpdesk name comes from helpdeskDetails, and
	 * table_name tells the client which month table the row came from.
	 */
	private JSONObject getDataFromRow(Row row, Map moduleEntityProps, Map subModuleEntityProps, Map helpdeskDetails, SDResourceBundle bnd, Long techId) throws Exception{
		JSONObject currentRow = new JSONObject();
		if(row != null) {
		
			Long userId = row.getLong("USERID");
			String module = row.getString("MODULE");
			Long helpdeskID = row.getLong("HELPDESKID");
			String subModule = row.getString("SUB_MODULE")!=null?row.getString("SUB_MODULE").toLowerCase():null;
			Long access_time = row.getLong("ACCESS_TIME");

			currentRow.put("id", row.getLong("ID"));

			if(userId != null){
				String userName = ServiceDeskUtil.getInstance().getUserName(userId);
				currentRow.put("username", userName);
			}

			JSONObject module_obj = new JSONObject();
			if(module != null){
				module_obj.put("entity_name", module);
				String I18NKeyModuleName = "-";
				if (moduleEntityProps.containsKey(module)) {
					I18NKeyModuleName = moduleEntityProps.get(module).toString();
				}
				// A module name containing cm_ anywhere takes its names from CustomModuleUtil, and
				// asset entities all show the common asset label. Others show the properties
				// file's i18n key text, or the lower-cased raw name when the module is not listed.
				if(module.contains("cm_")) {
					CustomModuleUtil.setModuleNamesInModuleObj(helpdeskID, module_obj);
				} else if(AssetModuleAPIUtil.getInstance().isAssetModuleEntity(module)){
					module_obj.put("display_value", bnd.getString("common.asset"));
				} else {
					module_obj.put("display_value", "-".equalsIgnoreCase(I18NKeyModuleName) ? module.toLowerCase(): bnd.getString(I18NKeyModuleName));
				}
				currentRow.put("module", module_obj);
			}

			JSONObject subModObj = new JSONObject();
			if(subModule != null){
				subModObj.put("entity_name", subModule);
				String I18NKeySubModuleName = "-";
				if (subModuleEntityProps.containsKey(subModule)) {
					I18NKeySubModuleName = subModuleEntityProps.get(subModule).toString();
				}
				if(subModule.contains("cm_")) {
					CustomModuleUtil.setModuleNamesInModuleObj(helpdeskID, subModObj);
				} else {
					subModObj.put("display_value", "-".equalsIgnoreCase(I18NKeySubModuleName) ? subModule.toLowerCase(): bnd.getString(I18NKeySubModuleName));
				}
				currentRow.put("sub_module", subModObj);
			}
			// helpdeskDetails is looked up with the Long id as key; a missing entry leaves
			// display_value null while value is still set.
			String portalName = (String) helpdeskDetails.get(helpdeskID);
			JSONObject helpdeskObj = new JSONObject();
			if(helpdeskID != null){
				helpdeskObj.put("display_value", portalName);
				helpdeskObj.put("value", helpdeskID);
				currentRow.put("helpdesk", helpdeskObj);
			}
			JSONObject timeObj = new JSONObject();
			if(access_time != null){
				timeObj.put("value", access_time);
				timeObj.put("display_value", ServiceDeskUtil.getTimeAsString(techId, access_time, "N/A"));
				currentRow.put("time", timeObj);
			}
			
			Long userAuditUserID = row.getLong("USERID");
			if(userAuditUserID != null){
				currentRow.put("user_id", userAuditUserID);
			}
			String IP_Address = row.getString("IP_ADDRESS");
			if(IP_Address != null){
				currentRow.put("ip_address", IP_Address);
			}

			String clientType = row.getString("CLIENT_TYPE");
			if(clientType != null){
				currentRow.put("client_type", clientType);
			}
			Long moduleId = row.getLong("MODULE_ID");
			if(moduleId != null){
				currentRow.put("module_id", moduleId);
			}
			String action = row.getString("ACTION");
			if(action != null){
				currentRow.put("action", action);
			}
			String name = row.getString("NAME");
			// Inside the ESM directory the info text is never returned.
			if(name != null && !MDHThreadLocal.isESMDirectory()){
				currentRow.put("name", name);
			}
			Long submoduleId = row.getLong("SUBMODULE_ID");
			if(submoduleId != null){
				currentRow.put("submodule_id", submoduleId); 
			}
			String userAgent = row.getString("USER_AGENT");
			if(userAgent != null){
				currentRow.put("performed_from",getUserAgent(userAgent));
			}
			Long statusCode = row.getLong("STATUS_CODE");
			if(statusCode != null){
				currentRow.put("status", statusCode);
			}
			String userType = row.getString("USER_TYPE");
			if(userType != null){
				currentRow.put("user_type", userType);
			}
			currentRow.put("table_name",row.getTableName());
		}
		return currentRow;
	}


	/**
	 * Builds raw SQL for export: one SELECT per month table in range, joined with UNION ALL and
	 * wrapped in an outer ORDER BY on the date column. It returns null when there is no
	 * input_data, no list_info or no month table in range, rejects ranges over 90 days, and logs
	 * and rethrows any error.
	 */
	public String getUserAuditQuery(HttpServletRequest request) throws Exception {

		String str_input_data = request.getParameter("input_data");

		JSONObject list_info = null;
		if(str_input_data != null && !str_input_data.isEmpty()) {
			try {
				JSONObject input_data = new JSONObject(str_input_data);
				list_info = input_data.optJSONObject("list_info");

				if(list_info == null) {
					return null;
				}

				Object search_fields = list_info.opt("search_criteria");
				Hashtable fromToTimes = determine_From_To_Times(search_fields);
				Long fromDate = (Long) fromToTimes.get("date1");
				Long toDate = (Long) fromToTimes.get("date2");
				if (getDaysGap(fromDate, toDate) > MAX_AUDIT_DATE_RANGE_DAYS) {
					throw new SDPAPIException(4001, "display_time");
				}
				List<String> tableNames = fromDate != null && toDate != null ? getAllTableNames(fromDate, toDate) : new ArrayList<>();

				if (tableNames.isEmpty()) {
					return null;
				}

				String sort_order = list_info.optString("sort_order", "DESC");
				// Only a plain sort direction may be appended to the SQL
				if (!"asc".equalsIgnoreCase(sort_order) && !"desc".equalsIgnoreCase(sort_order)) {
					sort_order = "DESC";
				}
				JSONArray fields_required = list_info.optJSONArray("fields_required");

				// Every part of the UNION ALL is built from the same fields_required, so all parts
				// have the same columns in the same order, which the union needs.
				SelectQueryImpl baseQuery = buildQueryForTable(tableNames.get(0), fields_required, search_fields);
				StringBuilder queryString = new StringBuilder(RelationalAPI.getInstance().getSelectSQL(baseQuery));

				if (tableNames.size() > 1) {
					for (int i = 1; i < tableNames.size(); i++) {
						SelectQueryImpl unionQuery = buildQueryForTable(tableNames.get(i), fields_required, search_fields);
						queryString.append(" UNION ALL ").append(RelationalAPI.getInstance().getSelectSQL(unionQuery));
					}
				}

				StringBuilder finalQuery = new StringBuilder();
				finalQuery.append("SELECT * FROM (");
				finalQuery.append(queryString);
				finalQuery.append(") AS UnionResult ORDER BY ");
				SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
				// The ORDER BY names the column by its quoted localized alias, which must equal
				// the alias buildQueryForTable gives ACCESS_TIME; both come from the
				// user.audit.date.logged key.
				finalQuery.append(" \"" + bnd.getString("user.audit.date.logged") + "\" ");
				finalQuery.append(" "+sort_order);

				return finalQuery.toString();

			} catch (Exception e) {
				USER_ACCESS_AUDIT_LOGGER.log(Level.SEVERE, "Exception while parsing input data for user audit logs", e);
				throw e;
			}
		}
		return null;
	}

	/**
	 * ACCESS_TIME is always the first column, and whitelisted requested fields follow. All columns
	 * are aliased with localized labels, so the exported SQL has readable headers. Search criteria
	 * and helpdesk scoping are applied as in getUserAuditRows, but ID is not selected here.
	 */
	private SelectQueryImpl buildQueryForTable(String tableName, JSONArray fields_required, Object search_fields) throws Exception {
		SelectQueryImpl sq = new SelectQueryImpl(new Table(tableName));
		SDResourceBundle resourceBundle = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());

		Map<String, String> columnAliasMap = new HashMap<>();
		columnAliasMap.put("USERID", resourceBundle.getString("sdp.admin.email.incoming.username"));
		columnAliasMap.put("MODULE", resourceBundle.getString("gdpr.field.module"));
		columnAliasMap.put("SUB_MODULE", resourceBundle.getString("sdp.support.errorlog.listview.submodule"));
		columnAliasMap.put("MODULE_ID", resourceBundle.getString("sdp.approval.moduleid"));
		columnAliasMap.put("SUBMODULE_ID", resourceBundle.getString("user.audit.sub.module.id"));
		columnAliasMap.put("CLIENT_TYPE", resourceBundle.getString("user.audit.client.type"));
		columnAliasMap.put("IP_ADDRESS", resourceBundle.getString("ae.cmdb.source.ipAddress"));
		columnAliasMap.put("ACTION", resourceBundle.getString("user.audit.action"));
		columnAliasMap.put("ACCESS_TIME", resourceBundle.getString("user.audit.date.logged"));
		columnAliasMap.put("HELPDESKID", resourceBundle.getString("sdp.admin.leftpanel.helpdesk"));
		columnAliasMap.put("NAME", resourceBundle.getString("common.info"));
		columnAliasMap.put("USER_AGENT", resourceBundle.getString("user.audit.performed.from"));
		columnAliasMap.put("STATUS_CODE", resourceBundle.getString("common.status"));
		columnAliasMap.put("USER_TYPE", resourceBundle.getString("mdm.user_type"));

		Column accessTimeColumn = new Column(tableName, "ACCESS_TIME");
		accessTimeColumn.setColumnAlias(columnAliasMap.getOrDefault("ACCESS_TIME", "ACCESS_TIME"));
		sq.addSelectColumn(accessTimeColumn);

		int len = 0;
		if (fields_required != null) {
			len = fields_required.length();
			for (int i = 0; i < len; i++) {
				String fieldName = fields_required.getString(i).toUpperCase();
				if ("performed_from".equalsIgnoreCase(fieldName)) {
					fieldName = "USER_AGENT";
				} else if ("info".equalsIgnoreCase(fieldName)) {
					fieldName = "NAME";
				} else if ("helpdesk".equalsIgnoreCase(fieldName)) {
					fieldName = "HELPDESKID";
				} else if ("username".equalsIgnoreCase(fieldName)) {
					fieldName = "USERID";
				} else if ("status".equalsIgnoreCase(fieldName)) {
					fieldName = "STATUS_CODE";
				}

				if ("time".equalsIgnoreCase(fieldName) || fieldName.isEmpty() || !isUserAuditColumn(fieldName)) {
					continue;
				}
				sq.addSelectColumn(new Column(tableName, fieldName, columnAliasMap.getOrDefault(fieldName, fieldName)));
			}

		}

		Criteria crit = null;
		if (search_fields != null) {
			if (search_fields instanceof JSONObject) {
				crit = getCriteriaFromInput(tableName, (JSONObject)search_fields);
			} else {
				crit = getCriteriaFromInput(tableName, (JSONArray)search_fields);
			}
		}

		if (MDHSettings.getInstance().isMDHSetup() && !MDHThreadLocal.isESMDirectory()) {
			Criteria helpdeskCrit = new Criteria(new Column(tableName, "HELPDESKID"), MDHThreadLocal.getHelpdesk(), QueryConstants.EQUAL);
			crit = crit != null ? crit.and(helpdeskCrit) : helpdeskCrit;
		}

		if (crit != null) {
			sq.setCriteria(crit);
		}

		return sq;
	}
	/**
	 * Uses sub_entity.properties for sub modules and entity.properties otherwise. An unlisted name
	 * is returned lower-cased, and any error gives an empty string.
	 */
	public String getModuleName(String moduleName, boolean is_submodule) {
		try {
			SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
			String I18NKeyModuleName = "-";
			Map<String, Object> moduleEntityProps = is_submodule ? getAuditCustomEntityProps("sub_modules") : getAuditCustomEntityProps("modules");
			if (moduleEntityProps.containsKey(moduleName)) {
				I18NKeyModuleName = moduleEntityProps.get(moduleName).toString();
			}
			return "-".equalsIgnoreCase(I18NKeyModuleName) ? moduleName.toLowerCase() : bnd.getString(I18NKeyModuleName);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Get total count of records for all tables (for export)
	 */
	public Long getTotalCountForExport(HttpServletRequest request) {
		// Sums getRowCount over every month table in the search's date range. If an exception
		// occurs part way, it is logged and the sum counted so far is returned.
		Long totalCount = 0L;
		try {
			String str_input_data = request.getParameter("input_data");
			JSONObject list_info = null;
			if (str_input_data != null && !str_input_data.isEmpty()) {
				JSONObject input_data = new JSONObject(str_input_data);
				list_info = input_data.optJSONObject("list_info");
				if (list_info != null) {
					Object search_fields = list_info.opt("search_criteria");
					Hashtable fromToTimes = determine_From_To_Times(search_fields);
					Long fromDate = (Long) fromToTimes.get("date1");
					Long toDate = (Long) fromToTimes.get("date2");
					List<String> tableNames = fromDate != null && toDate != null ? getAllTableNames(fromDate, toDate) : new ArrayList<>();
					if (!tableNames.isEmpty()) {
						for (String tableName : tableNames) {
							totalCount += getRowCount(tableName, search_fields);
						}
					}
				}
			}
		} catch (Exception e) {
			USER_ACCESS_AUDIT_LOGGER.log(Level.SEVERE, "Exception while calculating total count for user audit export", e);
		}
		return totalCount;
	}

	/**
	 * Finds tokens of the form $ followed by letters or underscores and replaces every occurrence
	 * of each known token: $user_name, $export_link, $expiry_date and $org_name. Unknown tokens,
	 * and known ones whose value is null, are left as written.
	 */
	public String replaceWithDollarVars(String sub, Long userId, String exportLink, String expiryTime) throws Exception {
		Pattern pattern = Pattern.compile("\\$[a-zA-Z_]+");
		Matcher matcher = pattern.matcher(sub);
		Map<String, String> dollarVars = new HashMap<String, String>();
		String replacedsub = sub;
		dollarVars.put("$user_name", String.valueOf(ServiceDeskUtil.getInstance().getUserName(userId)));
		dollarVars.put("$export_link", exportLink);
		dollarVars.put("$expiry_date", expiryTime);
		dollarVars.put("$org_name", ServiceDeskUtil.getInstance().getOrganizationAddress());
		while (matcher.find())
		{
			if (dollarVars.containsKey(matcher.group(0))  && dollarVars.get(matcher.group(0)) != null) {
				if(!"${transcript}".equals(matcher.group(0)))
					replacedsub=StringUtils.replace(replacedsub, matcher.group(0), dollarVars.get(matcher.group(0))); 
			}

		}
		return replacedsub;
	}

	/**
	 * Formats the first matching export row's EXPIRYTIME for the current user. No row, or any
	 * error, gives an empty string.
	 */
	public String getAuditExportExpiryTime(Long exportFileId) {
		String expiryTime = "";
		try {
			SelectQueryImpl sq = new SelectQueryImpl(new Table("AuditLogExport"));
			sq.addSelectColumn(Column.getColumn("AuditLogExport", "EXPIRYTIME"));
			sq.addSelectColumn(Column.getColumn("AuditLogExport", "ID"));
			sq.setCriteria(new Criteria(new Column("AuditLogExport", "FILEID"), exportFileId, QueryConstants.EQUAL));
			DataObject dataObject = DataAccessUtil.getInstance().get(sq);
			if (!dataObject.isEmpty()) {
				Row row = dataObject.getFirstRow("AuditLogExport");
				Long expiryTimeLong = (Long)row.get("EXPIRYTIME");
				expiryTime = ServiceDeskUtil.getTimeAsString(ServiceDeskUtil.getInstance().getUserId(), expiryTimeLong, "N/A");
			}
		} catch (Exception e) {
			USER_ACCESS_AUDIT_LOGGER.log(Level.SEVERE, "Exception while fetching audit export file expiry time", e);
		}
		return expiryTime;
	}

	/**
	 * Loads the whole AuditLogConfig table once into the cache under AUDITLOGCONFIG, registered
	 * against that table, then finds the row whose PARAM_NAME equals key. It returns null when the
	 * key is absent or on any error, which every flag reader treats as off.
	 */
	public Object getAuditLogConfigValue(String key) {
		Object value = null;
		try {
			DataObject dataObject = (DataObject)CacheUtil.getFromCache("AUDITLOGCONFIG");
			if (dataObject == null) {
				SelectQueryImpl sq = new SelectQueryImpl(new Table("AuditLogConfig"));
				sq.addSelectColumn(Column.getColumn("AuditLogConfig", "ID"));
				sq.addSelectColumn(Column.getColumn("AuditLogConfig", "PARAM_NAME"));
				sq.addSelectColumn(Column.getColumn("AuditLogConfig", "PARAM_VALUE"));
				dataObject = DataAccessUtil.getInstance().get(sq);
				ArrayList<String> list = new ArrayList<>(); //No i18N
				list.add("AuditLogConfig"); //No i18N
				CacheUtil.addToCache("AUDITLOGCONFIG", dataObject, list);
			}
			if (!dataObject.isEmpty()) {
				Criteria crit = new Criteria(new Column("AuditLogConfig", "PARAM_NAME"), key, QueryConstants.EQUAL);      //No I18n
				Row row = dataObject.getRow("AuditLogConfig", crit);
				if (row != null) {
					value = row.get("PARAM_VALUE");
				}
			}
		} catch (Exception e) {
			USER_ACCESS_AUDIT_LOGGER.log(Level.SEVERE, "Exception while fetching audit log config value for key: " + key, e);
		}
		return value;
	}

	/**
	 * Uses the cached rows, or a fresh read, only to decide between updating the existing
	 * PARAM_NAME row and inserting a new one. The write itself goes straight to the database
	 * through ResourcesUtil.
	 */
	public void updateAuditLogConfigValue(String key, String value) throws Exception {
		Criteria criteria = new Criteria(new Column("AuditLogConfig", "PARAM_NAME"), key, QueryConstants.EQUAL);
		DataObject dataObject = (DataObject) CacheUtil.getFromCache("AUDITLOGCONFIG");
		if(dataObject == null) {
			SelectQueryImpl sq = new SelectQueryImpl(new Table("AuditLogConfig"));
			sq.addSelectColumn(Column.getColumn("AuditLogConfig", "ID"));
			sq.addSelectColumn(Column.getColumn("AuditLogConfig", "PARAM_NAME"));
			sq.addSelectColumn(Column.getColumn("AuditLogConfig", "PARAM_VALUE"));
			dataObject = ResourcesUtil.getInstance().get(sq);
		}
		Row row = dataObject != null ? dataObject.getRow("AuditLogConfig", criteria) : null;
		if (row != null) {
			UpdateQuery updateQuery = new UpdateQueryImpl("AuditLogConfig");
			updateQuery.setCriteria(criteria);
			updateQuery.setUpdateColumn("PARAM_VALUE", value);  //No I18n
			ResourcesUtil.getInstance().update(updateQuery);
		} else {
			DataObject configDo = ResourcesUtil.getInstance().constructDataObject();
			Row configRow = new Row("AuditLogConfig");  //No I18n
			configRow.set("PARAM_NAME", key);  //No I18n
			configRow.set("PARAM_VALUE", value);  //No I18n
			configDo.addRow(configRow);
			ResourcesUtil.getInstance().add(configDo);
		}
	}

}
