/*
 * Tests UserAuditUtil and the user_audit_logs API against a started TestServer. Most tests lay
 * rows by SQL straight into the current month's audit table, the buffer table or earlier month
 * tables. They then read the rows back through TestServer.call under a login name. The database is
 * shared and rows are mostly left behind, so each test lays its rows under its own module value
 * and filters on it. The thread-local credential, set by some tests, is flushed after each one.
 */
package com.calvodex.servicedesk.v3api.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.servicedesk.server.TestServer;
import com.calvodex.jobscheduler.JobScheduler;
import com.calvodex.servicedesk.task.UserAuditTableMetricsTask;
import com.calvodex.servicedesk.utils.SDQueryExecutor;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class UserAuditUtilTest {

	/**
	 * A single shared instance; its getUserAuditTableName gives the current month's table that
	 * most tests write to.
	 */
	private final UserAuditUtil audit = UserAuditUtil.getInstance();

	@AfterEach
	void clearThread() {
		// The credential lives in a ThreadLocal, and two tests set it. Flushing it keeps a user id
		// from carrying over into the next test run on the same thread.
		AuthUtil.flushCredentials();
	}

	private long count(String sql, Object... params) throws Exception {
		// Reads the first column of the first row as a long. When the query yields no row it gives
		// -1, so an assertion of 0 still tells an empty count apart from no result.
		return SDQueryExecutor.execQuery(sql, ds -> ds.next() ? ((Number) ds.getValue(1)).longValue() : -1L, params);
	}

	private String range() {
		long now = System.currentTimeMillis();
		// A display_time window from one hour before to one hour after now, in epoch ms. For
		// example, now = 10,000,000 gives [6,400,000, 13,600,000], so rows laid at the current
		// time fall inside it.
		return "{\"field\":\"display_time\",\"condition\":\"between\",\"values\":[" + (now - 3600000) + "," + (now + 3600000) + "]}";
	}

	/**
	 * Lays one event of the user into the audit table, as the program would record it.
	 */
	private static void lay(String table, long userId, String module, String name) throws Exception {
		boolean buffer = table.endsWith("BUFFER");
		// Values follow the placeholders: USERID, USER_TYPE, ACCESS_TIME, MODULE, NAME and then
		// TABLE_NAME. ACTION 'get' and STATUS_CODE 200 are literals. Only user id 4 is typed as a
		// requester.
		Object[] values = { userId, userId == 4 ? "requester" : "technician", System.currentTimeMillis(), module, name, UserAuditUtil.getInstance().getUserAuditTableName() };
		// Buffer inserts add IS_PUSHED = false and TABLE_NAME, the current month table. The
		// month-table insert has five placeholders, so Arrays.copyOf keeps the first five values
		// and drops the table name.
		SDQueryExecutor.execUpdate("INSERT INTO " + table + " (USERID, USER_TYPE, ACCESS_TIME, MODULE, ACTION, NAME, STATUS_CODE"
				+ (buffer ? ", IS_PUSHED, TABLE_NAME) VALUES (?, ?, ?, ?, 'get', ?, 200, false, ?)" : ") VALUES (?, ?, ?, ?, 'get', ?, 200)"),
				buffer ? values : Arrays.copyOf(values, 5));
	}

	@Test
	void eventsAreRefusedWhileNoHelpdeskHoldsALicence() throws Exception {
		TestServer.start();
		String table = audit.getUserAuditTableName();
		// The list call by this login also answers with status_code 2000. The checks below show
		// that neither that call (module user_audit_log) nor the offered login event left a row in
		// the month table or the buffer.
		assertEquals(2000, TestServer.call("GET", "rita", "user_audit_logs", null).getJSONObject("response_status").getInt("status_code"));
		AuthUtil.setUserCredential(3L);
		audit.addUserAuditLogs(new JSONObject().put("module", "authentication").put("action", "login"), null);
		assertEquals(0, count("SELECT count(*) FROM " + table + " WHERE MODULE IN ('user_audit_log', 'authentication')"));
		assertEquals(0, count("SELECT count(*) FROM USERAUDITLOG_BUFFER"));
	}

	@Test
	void listSearchesPagesCountsAndReadsOneRecordThroughTheRoute() throws Exception {
		TestServer.start();
		String table = audit.getUserAuditTableName();
		for (int i = 0; i < 3; i++) {
			// Three rows of user 4, the only requester, under module laid_list; the username
			// criterion below selects them.
			lay(table, 4, "laid_list", null);
		}
		String search = "\"search_criteria\":[" + range() + ",{\"field\":\"username\",\"condition\":\"eq\",\"value\":\"Rita Requester\"},"
				+ "{\"field\":\"module.id\",\"condition\":\"eq\",\"value\":\"laid_list\"}]";
		// With 3 matching rows, start_index 1 and row_count 2 give 2 rows and has_more_rows true,
		// while total_count still counts all 3.
		JSONObject page = TestServer.call("GET", "tina", "user_audit_logs",
				"{\"list_info\":{\"start_index\":1,\"row_count\":2,\"fields_required\":[\"module\",\"action\",\"username\"]," + search + "}}");
		JSONArray rows = page.getJSONArray("user_audit_logs");
		assertEquals(2, rows.length());
		assertEquals("get", rows.getJSONObject(0).getString("action"));
		assertEquals("Rita Requester", rows.getJSONObject(0).getString("username"));
		assertTrue(page.getJSONObject("list_info").getBoolean("has_more_rows"));
		assertEquals(3, page.getJSONObject("list_info").getInt("total_count"));
		// The _total_count route takes the same criteria without paging and also counts 3.
		assertEquals(3, TestServer.call("GET", "tina", "user_audit_logs/_total_count", "{\"list_info\":{" + search + "}}").getJSONObject("list_info").getInt("total_count"));

		// start_index is 1-based: starting at 3 with room for 2 reaches only the third row, so 1
		// row comes back and has_more_rows is false.
		JSONObject last = TestServer.call("GET", "tina", "user_audit_logs", "{\"list_info\":{\"start_index\":3,\"row_count\":2," + search + "}}");
		assertEquals(1, last.getJSONArray("user_audit_logs").length());
		assertFalse(last.getJSONObject("list_info").getBoolean("has_more_rows"));

		JSONObject one = rows.getJSONObject(1);
		// Adds a 600-character ADDITIONAL_INFO for the second listed row, whose NAME was laid
		// null. Reading the single record, with the table_name from the listing, returns a
		// 600-character name, so the record's name is taken from that advanced-log entry.
		SDQueryExecutor.execUpdate("INSERT INTO " + audit.getAdvLogTableName(table) + " (LOG_ID, ADDITIONAL_INFO) VALUES (?, ?)", one.getLong("id"), "n".repeat(600));
		JSONObject record = TestServer.call("GET", "tina", "user_audit_logs/" + one.getLong("id"), "{\"table_name\":\"" + one.getString("table_name") + "\"}")
				.getJSONObject("user_audit_log");
		assertEquals("requester", record.getString("user_type"));
		assertEquals(600, record.getString("name").length());

		// A row_count of 101 is refused with 4001, while 100 is accepted by a later test.
		JSONObject refused = TestServer.call("GET", "tina", "user_audit_logs", "{\"list_info\":{\"row_count\":101}}");
		assertEquals(4001, refused.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getInt("status_code"));
		// A window of 100 days back to now; the refusal lists display_time among its fields.
		long from = System.currentTimeMillis() - 100L * 24 * 3600000;
		JSONObject tooLong = TestServer.call("GET", "tina", "user_audit_logs", "{\"list_info\":{\"search_criteria\":{\"field\":\"display_time\",\"condition\":\"between\",\"values\":["
				+ from + "," + System.currentTimeMillis() + "]}}}");
		assertEquals("display_time", tooLong.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getJSONArray("fields").getString(0));
	}

	@Test
	void todaySearchAnswersEveryRowItFetched() throws Exception {
		TestServer.start();
		for (int i = 0; i < 3; i++) {
			lay(audit.getUserAuditTableName(), 3, "laid_today", null);
		}
		// The "is" condition with the value $(today) matches all 3 rows laid just now, and since
		// they all fit in 100, has_more_rows is false.
		JSONObject today = TestServer.call("GET", "tina", "user_audit_logs", "{\"list_info\":{\"row_count\":100,\"search_criteria\":["
				+ "{\"field\":\"display_time\",\"condition\":\"is\",\"value\":\"$(today)\"},{\"field\":\"module\",\"condition\":\"eq\",\"value\":\"laid_today\"}]}}");
		assertEquals(3, today.getJSONArray("user_audit_logs").length());
		assertFalse(today.getJSONObject("list_info").getBoolean("has_more_rows"));
	}

	@Test
	void searchWithoutDisplayTimeReadsTheCurrentMonth() throws Exception {
		TestServer.start();
		lay(audit.getUserAuditTableName(), 3, "laid_untimed", null);
		// With no display_time criterion, the row laid now is still found in the current month
		// table.
		JSONObject found = TestServer.call("GET", "tina", "user_audit_logs", "{\"list_info\":{\"search_criteria\":[{\"field\":\"module\",\"condition\":\"eq\",\"value\":\"laid_untimed\"}]}}");
		assertEquals(1, found.getJSONArray("user_audit_logs").length());
	}

	@Test
	void searchFieldThatIsNoColumnNameIsRefused() throws Exception {
		TestServer.start();
		lay(audit.getUserAuditTableName(), 3, "laid_field", null);
		// A field holding an SQL expression makes the call fail with no rows. A plain but
		// unaccepted field such as login_name is refused with 4001.
		JSONObject refused = TestServer.call("GET", "tina", "user_audit_logs",
				"{\"list_info\":{\"search_criteria\":[{\"field\":\"id + (select count(*) from sduser)\",\"condition\":\"eq\",\"value\":\"5\"}]}}");
		assertEquals("failed", refused.getJSONObject("response_status").getString("status"));
		assertFalse(refused.has("user_audit_logs"));
		refused = TestServer.call("GET", "tina", "user_audit_logs", "{\"list_info\":{\"search_criteria\":[{\"field\":\"login_name\",\"condition\":\"eq\",\"value\":\"tina\"}]}}");
		assertEquals(4001, refused.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getInt("status_code"));
	}

	@Test
	void exportJobWritesFileRecordsItAndMailsTheLink() throws Exception {
		TestServer.start();
		lay(audit.getUserAuditTableName(), 3, "laid_export", null);
		JSONObject queued = TestServer.call("POST", "tina", "user_audit_logs/_export",
				"{\"list_info\":{\"fields_required\":[\"module\",\"action\"],\"search_criteria\":[" + range() + "]}}");
		// The returned job_id serves as the file id too: it is looked up as JOB_ID in JobScheduler
		// and as FILEID in AuditLogExport.
		long fileId = queued.getJSONObject("export").getLong("job_id");
		// The checks that follow assume the queued export job has finished when this call returns.
		new JobScheduler().runQueuedJobs();

		// The job's row is gone from JobScheduler once it has run.
		assertEquals(0, count("SELECT count(*) FROM JobScheduler WHERE JOB_ID = ?", fileId));
		// Only an export row whose expiry is still in the future counts. No such row gives a null
		// path, and new File(null) then throws.
		String path = SDQueryExecutor.execQuery("SELECT FILE_PATH FROM AuditLogExport WHERE FILEID = ? AND EXPIRYTIME > ?", ds -> ds.next() ? (String) ds.getValue(1) : null,
				fileId, System.currentTimeMillis());
		String csv = Files.readString(new File(path).toPath());
		// The CSV header puts Date Logged ahead of the required fields, in the order they were
		// asked for.
		assertTrue(csv.startsWith("Date Logged,Module,Action\n"), csv);
		assertTrue(csv.contains(",laid_export,get"), csv);

		File mail = Arrays.stream(new File("mail/outbox").listFiles()).filter(file -> file.getName().endsWith("tina@example.com.txt"))
				.max(Comparator.comparing(File::getName)).get();
		String text = Files.readString(mail.toPath());
		assertTrue(text.contains("Dear Tina Technician"), text);
		// The link carries input_data as URL-encoded JSON of the form {"file_id":<id>}.
		assertTrue(text.contains("/api/v3/user_audit_logs/_download?input_data=%7B%22file_id%22%3A" + fileId + "%7D"), text);
		AuthUtil.setUserCredential(3L);
		// getAuditExportExpiryTime runs with user 3's credential on this thread, and the mail must
		// hold its result exactly after "until".
		assertTrue(text.contains("until " + audit.getAuditExportExpiryTime(fileId)), text);
	}

	@Test
	void bufferModeStagesEventsThatTheDrainMovesToTheMonthTable() throws Exception {
		TestServer.start();
		String table = audit.getUserAuditTableName();
		lay(table, 3, "before_buffer", null);
		lay(table, 3, "before_buffer", null);
		try {
			// With the two rows laid above, a threshold of 1 row is exceeded, so the metrics task
			// run next turns buffer mode on.
			audit.updateAuditLogConfigValue("buffer_enabled_on_rows", "1");
			new UserAuditTableMetricsTask().executeTask(null);
			assertEquals("true", audit.getAuditLogConfigValue("is_buffer_table"));

			// A 520-character name; after the drain, it is expected in the month table's
			// ADVANCED_LOG as ADDITIONAL_INFO.
			lay("USERAUDITLOG_BUFFER", 3, "buffered", "b".repeat(520));
			lay("USERAUDITLOG_BUFFER", 3, "buffered", null);
			// The drain schedule (every second in the tests) moves the rows, then deletes them.
			long deadline = System.currentTimeMillis() + 20000;
			// Polls every 100 ms for up to 20 s until the buffer is empty.
			while (count("SELECT count(*) FROM USERAUDITLOG_BUFFER") > 0 && System.currentTimeMillis() < deadline) {
				Thread.sleep(100);
			}
			assertEquals(0, count("SELECT count(*) FROM USERAUDITLOG_BUFFER"));
			assertEquals(2, count("SELECT count(*) FROM " + table + " WHERE MODULE = 'buffered'"));
			// count returns only the first row's value, so this relies on the join giving the
			// 520-character entry first or alone.
			assertEquals(520, count("SELECT length(a.ADDITIONAL_INFO) FROM " + table + " t JOIN " + table + "_ADVANCED_LOG a ON a.LOG_ID = t.ID WHERE t.MODULE = 'buffered'"));
		} finally {
			// Runs even when an assertion fails: it restores a high threshold and reruns the task,
			// so later tests do not run in buffer mode.
			audit.updateAuditLogConfigValue("buffer_enabled_on_rows", "1000000");
			new UserAuditTableMetricsTask().executeTask(null);
		}
		assertEquals("false", audit.getAuditLogConfigValue("is_buffer_table"));
		// Turned off, the drain schedule has stopped: a row laid in the buffer stays there.
		lay("USERAUDITLOG_BUFFER", 3, "after_buffer", null);
		// 2.5 s spans more than two one-second drain periods, so a still-running drain would have
		// pushed the row.
		Thread.sleep(2500);
		assertEquals(1, count("SELECT count(*) FROM USERAUDITLOG_BUFFER WHERE NOT IS_PUSHED"));
		// Empties the buffer so that this row does not reach other tests.
		SDQueryExecutor.execUpdate("DELETE FROM USERAUDITLOG_BUFFER");
	}

	@Test
	void ascendingTimeSortReadsTheOlderMonthFirst() throws Exception {
		TestServer.start();
		String current = audit.getUserAuditTableName();
		// Midnight, local time, on the second day of last month. If today falls in March, this is
		// February 2 at 00:00, a day inside last month.
		java.time.ZonedDateTime lastMonth = java.time.LocalDate.now().withDayOfMonth(1).minusMonths(1).atStartOfDay(java.time.ZoneId.systemDefault()).plusDays(1);
		String previous = monthTable(lastMonth);
		// INCLUDING ALL copies the columns, defaults and indexes of the current table. IF NOT
		// EXISTS reuses a table that an earlier run left behind.
		SDQueryExecutor.execUpdate("CREATE TABLE IF NOT EXISTS " + previous + " (LIKE " + current + " INCLUDING ALL)");
		try {
			SDQueryExecutor.execUpdate("INSERT INTO " + previous + " (USERID, ACCESS_TIME, MODULE, ACTION, STATUS_CODE) VALUES (3, ?, 'older_month', 'list', 200)",
					lastMonth.toInstant().toEpochMilli());
			lay(current, 3, "current_month", null);
			String range = "[{\"field\":\"display_time\",\"condition\":\"between\",\"values\":[" + lastMonth.toInstant().toEpochMilli() + "," + System.currentTimeMillis() + "]}]";
			JSONArray ascending = TestServer.call("GET", "tina", "user_audit_logs", "{\"list_info\":{\"start_index\":1,\"row_count\":5,\"sort_order\":\"asc\",\"search_criteria\":" + range + "}}")
					.getJSONArray("user_audit_logs");
			// The ascending sort reads the older month first, while the default order (no
			// sort_order) puts the current month's row first.
			assertEquals(previous, ascending.getJSONObject(0).getString("table_name"));
			JSONArray descending = TestServer.call("GET", "tina", "user_audit_logs", "{\"list_info\":{\"start_index\":1,\"row_count\":5,\"search_criteria\":" + range + "}}")
					.getJSONArray("user_audit_logs");
			assertEquals(current, descending.getJSONObject(0).getString("table_name"));
		} finally {
			SDQueryExecutor.execUpdate("DROP TABLE " + previous);
		}
	}

	private static String monthTable(java.time.ZonedDateTime day) {
		// A day in February of year Y gives USERAUDITLOG_FEB_Y; the month name comes from the
		// English locale, whatever the system locale is.
		return "USERAUDITLOG_" + day.getMonth().getDisplayName(java.time.format.TextStyle.SHORT, java.util.Locale.ENGLISH).toUpperCase() + "_" + day.getYear();
	}

	@Test
	void pageThatRunsThroughASmallMonthGoesOnInTheNextOne() throws Exception {
		TestServer.start();
		String current = audit.getUserAuditTableName();
		java.time.ZonedDateTime firstOfMonth = java.time.LocalDate.now().withDayOfMonth(1).atStartOfDay(java.time.ZoneId.systemDefault());
		java.time.ZonedDateTime lastMonth = firstOfMonth.minusMonths(1).plusHours(12);
		// lastMonth is noon on the first of last month, and one day earlier is noon on the last
		// day of the month before, so the two rows land in different month tables.
		java.time.ZonedDateTime monthBefore = lastMonth.minusDays(1);
		String[] older = { monthTable(lastMonth), monthTable(monthBefore) };
		try {
			for (int i = 0; i < 3; i++) {
				lay(current, 3, "laid_pages", null);
			}
			for (String table : older) {
				SDQueryExecutor.execUpdate("CREATE TABLE IF NOT EXISTS " + table + " (LIKE " + current + " INCLUDING ALL)");
			}
			SDQueryExecutor.execUpdate("INSERT INTO " + older[0] + " (USERID, ACCESS_TIME, MODULE, ACTION, STATUS_CODE) VALUES (3, ?, 'laid_pages', 'get', 200)",
					lastMonth.toInstant().toEpochMilli());
			for (int i = 0; i < 3; i++) {
				// The three rows are 1 ms apart within the month before.
				SDQueryExecutor.execUpdate("INSERT INTO " + older[1] + " (USERID, ACCESS_TIME, MODULE, ACTION, STATUS_CODE) VALUES (3, ?, 'laid_pages', 'get', 200)",
						monthBefore.toInstant().toEpochMilli() + i);
			}
			// Seven rows match: 3 now, 1 last month and 3 in the month before. Newest first,
			// start_index 2 skips one current row and takes 2 current, 1 from last month and 2
			// from the month before, which makes 5. One row is left over, so has_more_rows is
			// true.
			JSONObject page = TestServer.call("GET", "tina", "user_audit_logs", "{\"list_info\":{\"start_index\":2,\"row_count\":5,\"search_criteria\":[{\"field\":\"display_time\","
					+ "\"condition\":\"between\",\"values\":[" + monthBefore.toInstant().toEpochMilli() + "," + System.currentTimeMillis() + "]},{\"field\":\"module\",\"condition\":\"eq\",\"value\":\"laid_pages\"}]}}");
			assertEquals(5, page.getJSONArray("user_audit_logs").length());
			assertTrue(page.getJSONObject("list_info").getBoolean("has_more_rows"));
		} finally {
			for (String table : older) {
				// IF EXISTS, because the creation above may have stopped before both tables
				// existed.
				SDQueryExecutor.execUpdate("DROP TABLE IF EXISTS " + table);
			}
		}
	}
}
