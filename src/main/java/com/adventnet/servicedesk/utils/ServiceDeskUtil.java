/*
 * Helpers shared across the service desk.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.DataSet;
import com.adventnet.servicedesk.server.ServiceDeskServer;
import com.adventnet.taskengine.TaskEngine;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.servicedesk.utils.SDQueryExecutor;

import java.net.URI;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServiceDeskUtil {

	private static final ServiceDeskUtil INSTANCE = new ServiceDeskUtil();

	public static ServiceDeskUtil getInstance() {
		return INSTANCE;
	}

	/**
	 * The signed-in user of the current thread, null when there is none.
	 */
	public Long getUserId() {
		return AuthUtil.getUserId();
	}

	/**
	 * http or https, from the setting web.url.
	 */
	public String getScheme() {
		return URI.create(ServiceDeskServer.getSettings().getProperty("web.url")).getScheme();
	}

	/**
	 * host[:port] of the setting web.url.
	 */
	public String getSDWebUrl() {
		return URI.create(ServiceDeskServer.getSettings().getProperty("web.url")).getAuthority();
	}

	/**
	 * True when the current API call runs as the system user.
	 */
	public boolean isSystemUserInAPI() throws Exception {
		APIRequest request = APIContext.getAPIRequest();
		return request != null && request.userId != null && request.userId.equals(getSystemUser());
	}

	/**
	 * True when the user of the current API call has the role.
	 */
	public boolean isUserContainsRoleInAPIContext(String roleName) throws Exception {
		APIRequest request = APIContext.getAPIRequest();
		return request != null && isUserContainsRole(roleName, request.userId);
	}

	/**
	 * The type of the user of the current API call.
	 */
	public String getUserTypeFromAPIContext() throws Exception {
		return getUserType(APIContext.getAPIRequest().userId);
	}

	/**
	 * requester, technician or system; null for an unknown user.
	 */
	public String getUserType(Long userId) throws Exception {
		return SDQueryExecutor.execQuery("SELECT USER_TYPE FROM SDUser WHERE USERID = ?", ds -> ds.next() ? (String) ds.getValue(1) : null, userId);
	}

	public Long getSystemUser() throws Exception {
		return SDQueryExecutor.execQuery("SELECT USERID FROM SDUser WHERE USER_TYPE = 'system' ORDER BY USERID",
				ds -> ds.next() ? ((Number) ds.getValue(1)).longValue() : null);
	}

	/**
	 * The user's display name; null for an unknown user.
	 */
	public String getUserName(Long userId) throws Exception {
		return SDQueryExecutor.execQuery("SELECT FIRST_NAME FROM AaaUser WHERE USER_ID = ?", ds -> ds.next() ? (String) ds.getValue(1) : null, userId);
	}

	/**
	 * The organization's name and address, from GlobalConfig.
	 */
	public String getOrganizationAddress() throws Exception {
		return GlobalConfigUtil.getInstance().getGlobalConfigValue("ORG_ADDRESS", "Organization");
	}

	/**
	 * The user's time zone; the server's for an unknown user.
	 */
	public TimeZone getTimeZone(Long userId) throws Exception {
		String zone = SDQueryExecutor.execQuery("SELECT TIMEZONE FROM SDUser WHERE USERID = ?", ds -> ds.next() ? (String) ds.getValue(1) : null, userId);
		return zone == null ? TimeZone.getDefault() : TimeZone.getTimeZone(zone);
	}

	/**
	 * The time in the user's zone and language, or ifNull when there is no time.
	 */
	public static String getTimeAsString(Long userId, Long millis, String ifNull) throws Exception {
		if (millis == null) {
			return ifNull;
		}
		SimpleDateFormat format = new SimpleDateFormat("MMM d, yyyy hh:mm a", ResourcesUtil.getInstance().getLocale(userId));
		format.setTimeZone(getInstance().getTimeZone(userId));
		return format.format(new Date(millis));
	}

	/**
	 * Starts the schedule of the task engine that runs the template's task; the engine has one
	 * pool of workers for every schedule.
	 */
	public static void enableTaskInputForSchedule(String scheduleName, String templateName, String poolName) {
		TaskEngine.getInstance().scheduleTemplate(scheduleName, templateName);
	}

	/**
	 * How many decimals report values show: the global config value DECIMAL_POINTS of category
	 * Organization, 2 when unset.
	 */
	public int getNumberOfDecimalPointsAllowed() throws Exception {
		return Integer.parseInt(GlobalConfigUtil.getInstance().getGlobalConfigValue("DECIMAL_POINTS", "Organization", "2").trim());
	}

	/**
	 * The currency sign put before amounts: the global config value CURRENCY of category
	 * Organization, "$" when unset.
	 */
	public String getDefaultCurrency() throws Exception {
		return GlobalConfigUtil.getInstance().getGlobalConfigValue("CURRENCY", "Organization", "$");
	}

	/**
	 * Whether the program runs as the edition that serves several customer organizations (MSP or
	 * SCP), as the global config value EDITION of category Product names it.
	 */
	public static boolean isMSPOrSCP() throws Exception {
		String edition = GlobalConfigUtil.getInstance().getGlobalConfigValue("EDITION", "Product");
		return "MSP".equals(edition) || "SCP".equals(edition);
	}

	/**
	 * The date and time pattern of the user's locale, e.g. "MMM d, y, h:mm a" for en_US.
	 */
	public static String getTimeFormatForUser(Long userId) throws Exception {
		DateFormat format = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, ResourcesUtil.getInstance().getLocale(userId));
		return format instanceof SimpleDateFormat ? ((SimpleDateFormat) format).toPattern() : "MM-dd-yyyy HH:mm";
	}

	/**
	 * The date pattern of the user's locale, e.g. "MMM d, y" for en_US.
	 */
	public static String getDateFormatForUser(Long userId) throws Exception {
		DateFormat format = DateFormat.getDateInstance(DateFormat.MEDIUM, ResourcesUtil.getInstance().getLocale(userId));
		return format instanceof SimpleDateFormat ? ((SimpleDateFormat) format).toPattern() : "MM-dd-yyyy";
	}

	/**
	 * Whether the program runs as the MSP edition, as the global config value EDITION of category
	 * Product names it.
	 */
	public static boolean isMSPLicense() throws Exception {
		return "MSP".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue("EDITION", "Product"));
	}

	/**
	 * The ids of the sites the user is associated with (UserSiteMapping), in ascending order.
	 */
	public Vector getSites(Long userId) throws Exception {
		return SDQueryExecutor.execQuery("SELECT SITEID FROM UserSiteMapping WHERE USERID = ? ORDER BY SITEID", ds -> {
			Vector<Long> sites = new Vector<>();
			while (ds.next()) {
				sites.add(((Number) ds.getValue(1)).longValue());
			}
			return sites;
		}, userId);
	}

	/**
	 * True when the signed-in user of the thread has the role.
	 */
	public boolean isUserContainsRole(String roleName) throws Exception {
		return isUserContainsRole(roleName, getUserId());
	}

	/**
	 * True when the user has the role (SDUserRole).
	 */
	public boolean isUserContainsRole(String roleName, Long userId) throws Exception {
		return userId != null && SDQueryExecutor.execQuery("SELECT 1 FROM SDUserRole WHERE USERID = ? AND ROLE_NAME = ?", ds -> ds.next(), userId, roleName);
	}

	/**
	 * Records an entry in the system log: the module and its entity, the message, and the action
	 * it concerns (kept as the entry's detail text), with its severity and category.
	 */
	public void populateSystemLog(String module, String entity, String message, String action, int severity, int category) throws Exception {
		ErrorLogUtil.getInstance().populateSystemLogRetID(module, entity, message, action, severity, category);
	}

	/**
	 * All remaining rows as a JSON array of {column label: value}; values that JSON has no type
	 * for are written as their text.
	 */
	public static Object serializeDataSetAsJSON(DataSet dataSet) throws SQLException {
		JSONArray rows = new JSONArray();
		int columnCount = dataSet.getColumnCount();
		while (dataSet.next()) {
			JSONObject row = new JSONObject();
			for (int i = 1; i <= columnCount; i++) {
				Object value = dataSet.getValue(i);
				if (value != null && !(value instanceof Number || value instanceof Boolean || value instanceof String)) {
					value = value.toString();
				}
				row.put(dataSet.getColumnName(i), value == null ? JSONObject.NULL : value);
			}
			rows.put(row);
		}
		return rows;
	}

	public static void logSerializedJSON(JSONObject json, Logger logger) {
		logger.info(json.toString());
	}
}
