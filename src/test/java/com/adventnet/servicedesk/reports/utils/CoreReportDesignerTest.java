/*
 * Drives the report designer end to end through the test server's /reports actions. Designs are
 * saved as JSON, loaded, edited and run in each export format, and the stored rows are then
 * checked with direct SQL. Query reports and list-view exports run raw SQL to check site limits,
 * read-only and restricted-table refusals and permission checks. Two tests call the designer
 * object directly: one for its WHERE joining and one for an empty query. All tests share one
 * database and server, so tests that change seeded rows put them back in a finally block.
 */
package com.adventnet.servicedesk.reports.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.servicedesk.server.TestServer;
import com.calvodex.servicedesk.utils.SDQueryExecutor;

import java.util.List;
import java.util.Properties;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class CoreReportDesignerTest {

	/**
	 * Tabular design on module 1 showing columns 1, 2, 3 and 7, with a count total on column 1 and
	 * sum, average, min and max totals on column 7.
	 */
	private static final String TABULAR = "{\"ReportType\":\"Tabular Reports\",\"ReportName\":\"Costs\",\"ReportTitle\":\"Costs\",\"ModuleID\":1,\"FolderId\":1,"
			+ "\"DisplayColumnList\":[1,2,3,7],\"CountColumns\":[1],\"SumColumns\":[7],\"AvgColumns\":[7],\"MinColumns\":[7],\"MaxColumns\":[7],\"ReportSummary\":true}";

	/**
	 * Safe to call before every test: the database is dropped only on the first call of the run,
	 * and the task engine and HTTP server start only once.
	 */
	@BeforeEach
	void start() throws Exception {
		TestServer.start();
	}

	/**
	 * Without a report ID the save creates a report; with one it saves into that report. Only the
	 * first extra argument is used, and the answer's report_id is returned either way.
	 */
	private static long save(String designer, String... reportId) throws Exception {
		return new JSONObject(reportId.length == 0 ? TestServer.reports("tina", "save", "designer", designer)
				: TestServer.reports("tina", "save", "designer", designer, "reportId", reportId[0])).getLong("report_id");
	}

	/**
	 * Returns the first column of the first row as a long, or -1 when the query yields no row.
	 */
	private static long count(String sql, Object... params) throws Exception {
		return SDQueryExecutor.execQuery(sql, ds -> ds.next() ? ((Number) ds.getValue(1)).longValue() : -1L, params);
	}

	@Test
	void savedReportLoadsBackAndAnEditUpdatesIt() throws Exception {
		long reportId = save(TABULAR);
		JSONObject loaded = new JSONObject(TestServer.reports("tina", "edit", "reportId", String.valueOf(reportId)));
		assertEquals("Tabular Reports", loaded.getString("ReportType"));
		assertEquals(List.of(1, 2, 3, 7), loaded.getJSONArray("DisplayColumnList").toList());
		assertEquals(List.of(7), loaded.getJSONArray("SumColumns").toList());

		// The edit must update the stored report in place, so the CustomReport_Details row count
		// is the same before and after the second save.
		long before = count("SELECT count(*) FROM CustomReport_Details");
		// The edit sends only display columns and one criterion, and the same report ID must come
		// back.
		assertEquals(reportId, save("{\"DisplayColumnList\":[1,2],\"CriteriaDetails\":[{\"columnID\":3,\"criteriaID\":\"1\",\"value\":\"Open\"}]}", String.valueOf(reportId)));
		assertEquals(before, count("SELECT count(*) FROM CustomReport_Details"));
		JSONObject reloaded = new JSONObject(TestServer.reports("tina", "load", "reportId", String.valueOf(reportId)));
		assertEquals(List.of(1, 2), reloaded.getJSONArray("DisplayColumnList").toList());
		assertEquals("Open", reloaded.getJSONArray("CriteriaDetails").getJSONObject(0).getString("value"));
		// The criterion is stored once, as a filter column row of this report.
		assertEquals(1, count("SELECT count(*) FROM CustomReportFilterColumns WHERE REPORTID = ? AND VALUE = 'Open'", reportId));
	}

	@Test
	void tabularReportRunsInEveryFormatWithItsTotals() throws Exception {
		long reportId = save(TABULAR);
		String csv = TestServer.reports("tina", "run", "reportId", String.valueOf(reportId), "report_type", "CSV");
		assertTrue(csv.contains("Printer not working") && csv.contains("New laptop"), csv);
		// Column 7 totals: the costs 1400.00, 120.5 and 75.25, with the fourth row at 0, sum to
		// 1595.75, and the maximum is 1400.00.
		assertTrue(csv.contains("Sum,") && csv.contains("1595.75") && csv.contains("Max,") && csv.contains("1400.00"), csv);
		assertTrue(TestServer.reports("tina", "run", "reportId", String.valueOf(reportId), "report_type", "HTML").contains("Printer not working"));
		assertTrue(TestServer.reports("tina", "run", "reportId", String.valueOf(reportId), "report_type", "PDF").startsWith("%PDF"));
		assertTrue(TestServer.reports("tina", "run", "reportId", String.valueOf(reportId), "report_type", "XLSX").startsWith("PK"));
		// XLS is fetched as raw bytes because the reports helper decodes answers as UTF-8 text,
		// which would not keep a binary first byte intact.
		byte[] xls = TestServer.fetch("GET", "tina", "/reports/run?report_type=XLS&reportId=" + reportId);
		assertEquals((byte) 0xD0, xls[0]);
	}

	@Test
	void requestMetricsReportGroupsCompletedRequests() throws Exception {
		long reportId = save("{\"ReportType\":\"Request Metrics Report\",\"ReportName\":\"Metrics\",\"ReportTitle\":\"Metrics\",\"ModuleID\":2,\"FolderId\":1,"
				+ "\"DisplayColumnList\":[12,14,15,16],\"MetricsGroupColumns\":[13]}");
		String csv = TestServer.reports("tina", "run", "reportId", String.valueOf(reportId), "report_type", "CSV");
		// Only completed requests are grouped, so Closed and Resolved appear and Open does not.
		assertTrue(csv.contains(" Closed") && csv.contains(" Resolved") && !csv.contains(" Open"), csv);
		assertTrue(csv.contains("1,1400.00,100,0"), csv);
	}

	@Test
	void numberFiltersExcludeEveryValueAndReadTheirNullSentinelInEitherForm() throws Exception {
		// Work order 2 gets a null cost so the filters below meet a null; the finally block puts
		// back 0.
		SDQueryExecutor.execUpdate("UPDATE WorkOrder SET COST = NULL WHERE WORKORDERID = 2");
		try {
			// Criterion 8 with 120.5 and 75.25 excludes both costs but keeps the row whose cost is
			// null, so only the 1400.00 row and the null row remain.
			long reportId = save("{\"ReportType\":\"Tabular Reports\",\"ReportName\":\"Other costs\",\"ReportTitle\":\"Other costs\",\"ModuleID\":1,\"FolderId\":1,"
					+ "\"DisplayColumnList\":[1,2,7],\"CriteriaDetails\":[{\"columnID\":7,\"criteriaID\":\"8\",\"value\":\"120.5,75.25\"}]}");
			String csv = TestServer.reports("tina", "run", "reportId", String.valueOf(reportId), "report_type", "CSV");
			assertTrue(csv.contains("New laptop") && csv.contains("Mail quota") && !csv.contains("Printer not working") && !csv.contains("VPN access"), csv);
			// Criterion 8 with the bare string null excludes only the null-cost row.
			reportId = save("{\"ReportType\":\"Tabular Reports\",\"ReportName\":\"With cost\",\"ReportTitle\":\"With cost\",\"ModuleID\":1,\"FolderId\":1,"
					+ "\"DisplayColumnList\":[1,2,7],\"CriteriaDetails\":[{\"columnID\":7,\"criteriaID\":\"8\",\"value\":\"null\"}]}");
			csv = TestServer.reports("tina", "run", "reportId", String.valueOf(reportId), "report_type", "CSV");
			assertTrue(csv.contains("New laptop") && !csv.contains("Mail quota"), csv);
			// Criterion 7 with the quoted "null" is read as the same null sentinel and keeps only
			// the null-cost row.
			reportId = save("{\"ReportType\":\"Tabular Reports\",\"ReportName\":\"No cost\",\"ReportTitle\":\"No cost\",\"ModuleID\":1,\"FolderId\":1,"
					+ "\"DisplayColumnList\":[1,2,7],\"CriteriaDetails\":[{\"columnID\":7,\"criteriaID\":\"7\",\"value\":\"\\\"null\\\"\"}]}");
			csv = TestServer.reports("tina", "run", "reportId", String.valueOf(reportId), "report_type", "CSV");
			assertTrue(csv.contains("Mail quota") && !csv.contains("New laptop"), csv);
		} finally {
			SDQueryExecutor.execUpdate("UPDATE WorkOrder SET COST = 0 WHERE WORKORDERID = 2");
		}
	}

	@Test
	void appendedCriteriaThatOnlyBeginWithTheLettersOfAndOrOrAreJoinedAsConditions() throws Exception {
		// The designer is built for user 3, and appendQuery is called without going through the
		// server.
		CoreReportDesigner designer = new CoreReportDesigner(3L);
		// When a WHERE is present, the criteria are joined by AND and wrapped in brackets, even
		// though org_id begins with the letters of OR. With no WHERE, one is added, and android,
		// which begins with the letters of AND, is still treated as a condition.
		assertEquals("select a from t where x=1 AND (org_id=2 OR org_id=3)", designer.appendQuery("select a from t where x=1", "org_id=2 OR org_id=3"));
		assertEquals("select a from t WHERE (android=1)", designer.appendQuery("select a from t", "android=1"));
	}

	@Test
	void queryReportWithoutAnyQueryAnswersNothing() throws Exception {
		// A credential for user 3 is set before the call and flushed in finally so it does not
		// outlive this test.
		AuthUtil.setUserCredential(3L);
		try {
			// With a null query the generator answers null instead of a report.
			assertNull(new CoreReportDesigner(3L).generateSQLReport(null, "None", true, new Properties(), new DefaultReportCustomizer(), false, false, null, null));
		} finally {
			AuthUtil.flushCredentials();
		}
	}

	@Test
	void siteCriteriaOfAQueryReportLimitsARestrictedUserToTheirSites() throws Exception {
		// The subquery gives work orders 1 and 2 their own ID as SITEID and every other order a
		// null SITEID. The placeholder marks where the user's site condition goes.
		String query = "SELECT Resources.TITLE \"Subject\" FROM (SELECT TITLE, CASE WHEN WORKORDERID < 3 THEN WORKORDERID END AS SITEID FROM WorkOrder) Resources <SITE_CRITERIA>";
		// With the restricting role and no mapped site, the calling user (ID 3) should see no row
		// at all.
		SDQueryExecutor.execUpdate("INSERT INTO SDUserRole (USERID, ROLE_NAME) VALUES (3, 'Restrict site access')");
		try {
			// No site of their own: no resource.
			String csv = TestServer.reports("tina", "run", "kind", "query", "report_type", "CSV", "title", "Sites", "query", query);
			assertTrue(csv.contains("No data available"), csv);
			// Their site, and the resources in no site.
			SDQueryExecutor.execUpdate("INSERT INTO SDUserRole (USERID, ROLE_NAME) VALUES (3, 'Resources not in any site')");
			SDQueryExecutor.execUpdate("INSERT INTO SiteDefinition (SITEID, SITENAME) VALUES (1, 'Springfield')");
			SDQueryExecutor.execUpdate("INSERT INTO UserSiteMapping (USERID, SITEID) VALUES (3, 1)");
			csv = TestServer.reports("tina", "run", "kind", "query", "report_type", "CSV", "title", "Sites", "query", query);
			assertTrue(csv.contains("Printer not working") && csv.contains("VPN access") && csv.contains("New laptop") && !csv.contains("Mail quota"), csv);
		} finally {
			// Removes the rows this test added so later tests run with the seeded roles and sites.
			SDQueryExecutor.execUpdate("DELETE FROM UserSiteMapping WHERE USERID = 3");
			SDQueryExecutor.execUpdate("DELETE FROM SiteDefinition WHERE SITEID = 1");
			SDQueryExecutor.execUpdate("DELETE FROM SDUserRole WHERE USERID = 3 AND ROLE_NAME IN ('Restrict site access', 'Resources not in any site')");
		}
	}

	@Test
	void queryReportRunsReadOnlySqlAndRefusesWritesAndRestrictedTables() throws Exception {
		String csv = TestServer.reports("tina", "run", "kind", "query", "report_type", "CSV", "title", "Open",
				"query", "SELECT wo.TITLE \"Subject\" FROM WorkOrder wo WHERE wo.STATUS = 'Open'");
		assertTrue(csv.contains("Printer not working") && csv.contains("VPN access") && !csv.contains("Mail quota"), csv);
		// The design carries no query, yet the stored query ends with the condition of the run
		// above, so the save takes its query from that earlier run.
		long saved = save("{\"ReportType\":\"QTabular Reports\",\"ReportName\":\"Open\",\"ReportTitle\":\"Open\",\"ModuleID\":1,\"FolderId\":1}");
		assertEquals(1, count("SELECT count(*) FROM CustomReportQuery WHERE REPORTID = ? AND REPORT_QUERY LIKE ?", saved, "%wo.STATUS = 'Open'"));
		// A write statement is refused with a message and not run; the final count of 4 work
		// orders shows nothing was deleted.
		assertTrue(TestServer.reports("tina", "run", "kind", "query", "report_type", "CSV", "query", "DELETE FROM WorkOrder").contains("only a single SELECT"));
		assertTrue(TestServer.reports("tina", "run", "kind", "query", "report_type", "CSV", "query", "SELECT * FROM IntegrationKeyDefinition").contains("Restricted table"));
		// A user without query-report permission is refused.
		assertTrue(TestServer.reports("rita", "run", "kind", "query", "report_type", "CSV", "query", "SELECT TITLE FROM WorkOrder").contains("permission"));
		assertEquals(4, count("SELECT count(*) FROM WorkOrder"));
	}

	@Test
	void listViewExportShowsUnlimitedCountsToQueryReportUsers() throws Exception {
		// A count of -1 is exported as Unlimited and any other count as its number, so work order
		// 1 shows Unlimited and the others show 2.
		String csv = TestServer.reports("tina", "listview_export", "report_type", "CSV", "title", "Software",
				"query", "SELECT w.TITLE \"Software\", CASE WHEN w.WORKORDERID = 1 THEN -1 ELSE 2 END \"Purchased\" FROM WorkOrder w");
		assertTrue(csv.contains("Printer not working,Unlimited") && csv.contains("Mail quota,2"), csv);
		assertTrue(TestServer.reports("rita", "listview_export", "report_type", "CSV", "query", "SELECT TITLE FROM WorkOrder").contains("permission"));
		assertTrue(TestServer.reports("tina", "listview_export", "report_type", "CSV", "query", "SELECT count(*) FROM IntegrationKeyDefinition").contains("Restricted table"));
	}
}
