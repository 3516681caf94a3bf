package com.calvodex.servicedesk.v3api.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.servicedesk.server.TestServer;
import com.adventnet.taskengine.TaskEngine;
import com.calvodex.jobscheduler.JobScheduler;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.task.UserAuditBufferDrainTask;
import com.calvodex.servicedesk.task.UserAuditTableMetricsTask;
import com.calvodex.servicedesk.utils.SDQueryExecutor;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class UserAuditUtilTest {

	private final UserAuditUtil audit = UserAuditUtil.getInstance();

	@AfterEach
	void clearThread() {
		AuthUtil.flushCredentials();
		MDHThreadLocal.remove();
		SecurityUtil.setCurrentRequest(null);
	}

	private static HttpServletRequest request(Map<String, String> headers) {
		return (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(), new Class<?>[] { HttpServletRequest.class },
				(proxy, method, args) -> {
					switch (method.getName()) {
					case "getHeader":
						return headers.get(args[0]);
					case "getRequestURI":
						return "/api/v3/requests//7/./tasks";
					case "getRemoteAddr":
						return "127.0.0.1";
					default:
						return null;
					}
				});
	}

	private long count(String sql, Object... params) throws Exception {
		return SDQueryExecutor.execQuery(sql, ds -> ds.next() ? ((Number) ds.getValue(1)).longValue() : -1L, params);
	}

	private String range() {
		long now = System.currentTimeMillis();
		return "{\"field\":\"display_time\",\"condition\":\"between\",\"values\":[" + (now - 3600000) + "," + (now + 3600000) + "]}";
	}

	@Test
	void eventIsRecordedInMonthTableWithLongNameInAdvancedLog() throws Exception {
		TestServer.start();
		AuthUtil.setUserCredential(3L);
		HttpServletRequest request = request(Map.of("User-Agent", "PostmanRuntime/7.36", "USER-AGENT", "PostmanRuntime/7.36"));
		SecurityUtil.setCurrentRequest(request);
		String name = "n".repeat(600);
		audit.addUserAuditLogs(new JSONObject().put("module", "request_task").put("module_id", 7).put("action", "STATUS_ENABLED_EDIT").put("name", name), request);

		String table = audit.getUserAuditTableName();
		JSONObject row = SDQueryExecutor.execQuery("SELECT ID, MODULE, ACTION, NAME, CLIENT_TYPE, STATUS_CODE, USERID, USER_TYPE, LINK, USER_AGENT FROM " + table
				+ " WHERE MODULE_ID = 7 ORDER BY ID DESC", ds -> {
					ds.next();
					JSONObject values = new JSONObject();
					for (int i = 1; i <= ds.getColumnCount(); i++) {
						values.put(ds.getColumnName(i).toUpperCase(), ds.getValue(i));
					}
					return values;
				});
		assertEquals("task", row.getString("MODULE"));
		assertEquals("enabled", row.getString("ACTION"));
		assertEquals(498, row.getString("NAME").length());
		assertEquals("postman", row.getString("CLIENT_TYPE"));
		assertEquals(200, row.getLong("STATUS_CODE"));
		assertEquals(3, row.getLong("USERID"));
		assertEquals("technician", row.getString("USER_TYPE"));
		assertEquals("/api/v3/requests/7/tasks", row.getString("LINK"));
		assertEquals(600, count("SELECT length(ADDITIONAL_INFO) FROM " + audit.getAdvLogTableName(table) + " WHERE LOG_ID = ?", row.getLong("ID")));
	}

	@Test
	void excludedModulesUnlicensedHelpdesksAndAnonymousCallsAreNotRecorded() throws Exception {
		TestServer.start();
		String table = audit.getUserAuditTableName();
		AuthUtil.setUserCredential(3L);
		audit.addUserAuditLogs(new JSONObject().put("module", "chat").put("action", "get"), null);
		MDHThreadLocal.setHelpdesk(1L);
		audit.addUserAuditLogs(new JSONObject().put("module", "unlicensed_probe").put("action", "get"), null);
		MDHThreadLocal.remove();
		AuthUtil.flushCredentials();
		audit.addUserAuditLogs(new JSONObject().put("module", "anonymous_probe").put("action", "get"), null);
		assertEquals(0, count("SELECT count(*) FROM " + table + " WHERE MODULE IN ('chat', 'unlicensed_probe', 'anonymous_probe')"));
		audit.addUserAuditLogs(new JSONObject().put("module", "authentication").put("action", "login"), null);
		assertEquals(1, count("SELECT count(*) FROM " + table + " WHERE MODULE = 'authentication' AND USERID IS NULL"));
	}

	@Test
	void listSearchesPagesAndCountsCallsOfTheRoute() throws Exception {
		TestServer.start();
		for (int i = 0; i < 3; i++) {
			assertEquals(2000, TestServer.call("GET", "rita", "user_audit_logs", null).getJSONObject("response_status").getInt("status_code"));
		}
		String search = "\"search_criteria\":[" + range() + ",{\"field\":\"username\",\"condition\":\"eq\",\"value\":\"Rita Requester\"},"
				+ "{\"field\":\"module.id\",\"condition\":\"eq\",\"value\":\"user_audit_log\"}]";
		JSONObject page = TestServer.call("GET", "tina", "user_audit_logs",
				"{\"list_info\":{\"start_index\":1,\"row_count\":2,\"fields_required\":[\"module\",\"action\",\"username\"]," + search + "}}");
		JSONArray rows = page.getJSONArray("user_audit_logs");
		assertEquals(2, rows.length());
		assertEquals("list", rows.getJSONObject(0).getString("action"));
		assertEquals("Rita Requester", rows.getJSONObject(0).getString("username"));
		assertTrue(page.getJSONObject("list_info").getBoolean("has_more_rows"));
		assertEquals(3, page.getJSONObject("list_info").getInt("total_count"));

		JSONObject last = TestServer.call("GET", "tina", "user_audit_logs", "{\"list_info\":{\"start_index\":3,\"row_count\":2," + search + "}}");
		assertEquals(1, last.getJSONArray("user_audit_logs").length());
		assertFalse(last.getJSONObject("list_info").getBoolean("has_more_rows"));

		JSONObject one = rows.getJSONObject(1);
		JSONObject record = TestServer.call("GET", "tina", "user_audit_logs/" + one.getLong("id"), "{\"table_name\":\"" + one.getString("table_name") + "\"}");
		assertEquals("requester", record.getJSONObject("user_audit_log").getString("user_type"));

		JSONObject refused = TestServer.call("GET", "tina", "user_audit_logs", "{\"list_info\":{\"row_count\":101}}");
		assertEquals(4001, refused.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getInt("status_code"));
		long from = System.currentTimeMillis() - 100L * 24 * 3600000;
		JSONObject tooLong = TestServer.call("GET", "tina", "user_audit_logs", "{\"list_info\":{\"search_criteria\":{\"field\":\"display_time\",\"condition\":\"between\",\"values\":["
				+ from + "," + System.currentTimeMillis() + "]}}}");
		assertEquals("display_time", tooLong.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getJSONArray("fields").getString(0));
	}

	@Test
	void exportJobWritesFileRecordsItAndMailsTheLink() throws Exception {
		TestServer.start();
		TestServer.call("GET", "tina", "user_audit_logs", null);
		JSONObject queued = TestServer.call("POST", "tina", "user_audit_logs/_export",
				"{\"list_info\":{\"fields_required\":[\"module\",\"action\"],\"search_criteria\":[" + range() + "]}}");
		long fileId = queued.getJSONObject("export").getLong("job_id");
		new JobScheduler().runQueuedJobs();

		assertEquals(0, count("SELECT count(*) FROM JobScheduler WHERE JOB_ID = ?", fileId));
		String path = SDQueryExecutor.execQuery("SELECT FILE_PATH FROM AuditLogExport WHERE FILEID = ? AND EXPIRYTIME > ?", ds -> ds.next() ? (String) ds.getValue(1) : null,
				fileId, System.currentTimeMillis());
		String csv = Files.readString(new File(path).toPath());
		assertTrue(csv.startsWith("Date Logged,Module,Action\n"), csv);
		assertTrue(csv.contains(",user_audit_log,list"), csv);

		File mail = Arrays.stream(new File("mail/outbox").listFiles()).filter(file -> file.getName().endsWith("tina@example.com.txt"))
				.max(Comparator.comparing(File::getName)).get();
		String text = Files.readString(mail.toPath());
		assertTrue(text.contains("Dear Tina Technician"), text);
		assertTrue(text.contains("/api/v3/user_audit_logs/_download?input_data=%7B%22file_id%22%3A" + fileId + "%7D"), text);
		AuthUtil.setUserCredential(3L);
		assertTrue(text.contains("until " + audit.getAuditExportExpiryTime(fileId)), text);
	}

	@Test
	void bufferModeStagesEventsThatTheDrainMovesToTheMonthTable() throws Exception {
		TestServer.start();
		AuthUtil.setUserCredential(3L);
		String table = audit.getUserAuditTableName();
		audit.addUserAuditLogs(new JSONObject().put("module", "before_buffer").put("action", "get"), null);
		audit.addUserAuditLogs(new JSONObject().put("module", "before_buffer").put("action", "get"), null);
		try {
			audit.updateAuditLogConfigValue("buffer_enabled_on_rows", "1");
			new UserAuditTableMetricsTask().executeTask(null);
			assertEquals("true", audit.getAuditLogConfigValue("is_buffer_table"));
			assertTrue(TaskEngine.getInstance().isScheduled("UserAuditBufferDrainSchedule"));

			String name = "b".repeat(520);
			audit.addUserAuditLogs(new JSONObject().put("module", "buffered").put("action", "get").put("name", name), null);
			audit.addUserAuditLogs(new JSONObject().put("module", "buffered").put("action", "get"), null);
			assertEquals(0, count("SELECT count(*) FROM " + table + " WHERE MODULE = 'buffered'"));
			assertEquals(2, count("SELECT count(*) FROM USERAUDITLOG_BUFFER WHERE MODULE = 'buffered' AND NOT IS_PUSHED"));

			new UserAuditBufferDrainTask().executeTask(null);
			assertEquals(2, count("SELECT count(*) FROM " + table + " WHERE MODULE = 'buffered'"));
			assertEquals(520, count("SELECT length(a.ADDITIONAL_INFO) FROM " + table + " t JOIN " + table + "_ADVANCED_LOG a ON a.LOG_ID = t.ID WHERE t.MODULE = 'buffered'"));
			assertEquals(2, count("SELECT count(*) FROM USERAUDITLOG_BUFFER WHERE IS_PUSHED"));
			new UserAuditBufferDrainTask().executeTask(null);
			assertEquals(0, count("SELECT count(*) FROM USERAUDITLOG_BUFFER"));
			assertEquals(2, count("SELECT count(*) FROM " + table + " WHERE MODULE = 'buffered'"));
		} finally {
			audit.updateAuditLogConfigValue("buffer_enabled_on_rows", "1000000");
			new UserAuditTableMetricsTask().executeTask(null);
		}
		assertEquals("false", audit.getAuditLogConfigValue("is_buffer_table"));
		assertFalse(TaskEngine.getInstance().isScheduled("UserAuditBufferDrainSchedule"));
	}

	@Test
	void settingsWrittenThroughTheRouteAreReadBack() throws Exception {
		TestServer.start();
		TestServer.call("PUT", "administrator", "user_audit_logs/_settings", "{\"user_audit_settings\":{\"capture_all_api_calls\":\"true\"}}");
		JSONObject settings = TestServer.call("GET", "administrator", "user_audit_logs/_settings", null).getJSONObject("user_audit_settings");
		assertEquals("true", settings.getString("capture_all_api_calls"));
		TestServer.call("PUT", "administrator", "user_audit_logs/_settings", "{\"user_audit_settings\":{\"capture_all_api_calls\":\"false\"}}");
		assertEquals("false", audit.getAuditLogConfigValue("capture_all_api_calls"));
	}

	@Test
	void ascendingTimeSortReadsTheOlderMonthFirst() throws Exception {
		TestServer.start();
		String current = audit.getUserAuditTableName();
		java.time.ZonedDateTime lastMonth = java.time.LocalDate.now().withDayOfMonth(1).minusMonths(1).atStartOfDay(java.time.ZoneId.systemDefault()).plusDays(1);
		String previous = "USERAUDITLOG_" + lastMonth.getMonth().getDisplayName(java.time.format.TextStyle.SHORT, java.util.Locale.ENGLISH).toUpperCase() + "_" + lastMonth.getYear();
		SDQueryExecutor.execUpdate("CREATE TABLE IF NOT EXISTS " + previous + " (LIKE " + current + " INCLUDING ALL)");
		try {
			SDQueryExecutor.execUpdate("INSERT INTO " + previous + " (USERID, ACCESS_TIME, MODULE, ACTION, STATUS_CODE) VALUES (3, ?, 'older_month', 'list', 200)",
					lastMonth.toInstant().toEpochMilli());
			TestServer.call("GET", "tina", "user_audit_logs", null);
			String range = "[{\"field\":\"display_time\",\"condition\":\"between\",\"values\":[" + lastMonth.toInstant().toEpochMilli() + "," + System.currentTimeMillis() + "]}]";
			JSONArray ascending = TestServer.call("GET", "tina", "user_audit_logs", "{\"list_info\":{\"start_index\":1,\"row_count\":5,\"sort_order\":\"asc\",\"search_criteria\":" + range + "}}")
					.getJSONArray("user_audit_logs");
			assertEquals(previous, ascending.getJSONObject(0).getString("table_name"));
			JSONArray descending = TestServer.call("GET", "tina", "user_audit_logs", "{\"list_info\":{\"start_index\":1,\"row_count\":5,\"search_criteria\":" + range + "}}")
					.getJSONArray("user_audit_logs");
			assertEquals(current, descending.getJSONObject(0).getString("table_name"));
		} finally {
			SDQueryExecutor.execUpdate("DROP TABLE " + previous);
		}
	}
}
