/*
 * The report jobs of the reports route on the seeded requests: matrix, summary, chart, preview with
 * page and export, the audit-history report, and a matrix over the records of an API entity.
 */
package com.adventnet.servicedesk.reports;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.servicedesk.reports.utils.CoreReportDesigner;
import com.adventnet.servicedesk.server.TestServer;
import com.calvodex.servicedesk.utils.SDQueryExecutor;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ReportJobsTest {

	/**
	 * Every request of these tests is sent as this user.
	 */
	private static final String USER = "administrator";

	@BeforeAll
	static void start() throws Exception {
		// Started once for the class, so all tests share the seeded requests; a test that changes
		// rows puts them back in a finally block before the next test reads them.
		TestServer.start();
	}

	private static String save(String designer) throws Exception {
		// Saves the designer JSON and returns the new report_id as text, ready to pass as the
		// reportId parameter.
		return String.valueOf(new JSONObject(TestServer.reports(USER, "save", "designer", designer)).getLong("report_id"));
	}

	private static String run(String reportId, String kind, String type) throws Exception {
		// Runs a saved report of the given kind and returns its output in the given format, such
		// as CSV or HTML.
		return TestServer.reports(USER, "run", "reportId", reportId, "kind", kind, "report_type", type);
	}

	@Test
	void matrixReportsSumTheMeasureByRowAndColumnGroups() throws Exception {
		String simple = save("{\"ReportType\":\"Matrix Reports\",\"ReportName\":\"Cost by status\",\"ReportTitle\":\"Cost by status\",\"ModuleID\":1,\"FolderId\":1,"
				+ "\"MatrixReportType\":\"simple\",\"SimpleLeftColumn\":3,\"SimpleTopColumn\":4,\"SimpleMatrixCountColumn\":7,\"SimpleMatrixSummaryType\":\"Sum\"}");
		String csv = run(simple, "matrix", "CSV");
		// The Open row sums 120.5 + 75.25 = 195.75; the total row adds 1400.0 from a fourth column
		// group, giving 1595.75.
		assertTrue(csv.contains(",Open,120.5,0.0,75.25,0.0,195.75,"), csv);
		assertTrue(csv.contains(",Total ,120.5,0.0,75.25,1400.0,1595.75,"), csv);

		String advanced = save("{\"ReportType\":\"Matrix Reports\",\"ReportName\":\"Time by month\",\"ReportTitle\":\"Time by month\",\"ModuleID\":1,\"FolderId\":1,"
				+ "\"MatrixReportType\":\"advanced\",\"MatrixGroup1\":3,\"MatrixGroup2\":2,\"MatrixGroupColumn1\":4,\"MatrixColumnGroupBy1\":\"Year,Month\",\"MatrixCountColumn\":5,\"MatrixSummaryType\":\"Sum\"}");
		// Year,Month groups the columns by month, so the header carries Jan and Feb; sums show as
		// hours and minutes, and 1h 30m in each month totals 3h 0m.
		csv = run(advanced, "matrix", "CSV");
		assertTrue(csv.contains(",,,Jan,Feb,Total,,"), csv);
		assertTrue(csv.contains(",Open,Printer not working,1h 0m,0h 0m,1h 0m,,1h 0m"), csv);
		assertTrue(csv.contains(",Total,,1h 30m,1h 30m,3h 0m,,3h 0m"), csv);

		// Each cell as its share of the whole sum.
		String percentage = save("{\"ReportType\":\"Matrix Reports\",\"ReportName\":\"Cost share\",\"ReportTitle\":\"Cost share\",\"ModuleID\":1,\"FolderId\":1,"
				+ "\"MatrixReportType\":\"advanced\",\"MatrixGroup1\":3,\"MatrixGroupColumn1\":4,\"MatrixColumnGroupBy1\":\"Year\",\"MatrixCountColumn\":7,\"MatrixSummaryType\":\"Percentage\"}");
		csv = run(percentage, "matrix", "CSV");
		// Each cell is divided by the grand sum 1595.75: Open 195.75 gives 12.27 and Resolved 1400
		// gives 87.73; with one year group the row total repeats the cell.
		assertTrue(csv.contains(",Open,12.27,12.27,") && csv.contains(",Resolved,87.73,87.73,"), csv);

		// A date row group puts a request created at 0 under no date.
		String byCreation = save("{\"ReportType\":\"Matrix Reports\",\"ReportName\":\"Cost by creation\",\"ReportTitle\":\"Cost by creation\",\"ModuleID\":1,\"FolderId\":1,"
				+ "\"MatrixReportType\":\"advanced\",\"MatrixGroup1\":4,\"MatrixGroupColumn1\":3,\"MatrixCountColumn\":7,\"MatrixSummaryType\":\"Sum\"}");
		// The update touches request 2 only; the finally block writes back its seeded time so
		// later tests see the original dates, and the check also rejects any epoch-year label.
		SDQueryExecutor.execUpdate("UPDATE WorkOrder SET CREATEDTIME = 0 WHERE WORKORDERID = 2");
		try {
			csv = run(byCreation, "matrix", "CSV");
			assertTrue(!csv.contains("1970") && csv.contains("\n,,0.0,0.0,0.0,,0.0"), csv);
		} finally {
			SDQueryExecutor.execUpdate("UPDATE WorkOrder SET CREATEDTIME = 1704880800000 WHERE WORKORDERID = 2");
		}

		// Stored text shows as it is in every format; a dashboard widget drops the organization block.
		String byDescription = save("{\"ReportType\":\"Matrix Reports\",\"ReportName\":\"Cost by description\",\"ReportTitle\":\"Cost by description\",\"ModuleID\":1,\"FolderId\":1,"
				+ "\"MatrixReportType\":\"simple\",\"SimpleLeftColumn\":6,\"SimpleTopColumn\":3,\"SimpleMatrixCountColumn\":7,\"SimpleMatrixSummaryType\":\"Sum\"}");
		csv = run(byDescription, "matrix", "CSV");
		// The CSV holds the organization block and the description with its raw ampersand, its
		// 120.5 falling in the Open column.
		assertTrue(csv.contains("Example Organization") && csv.contains(",The office printer jams & stops.,0.0,120.5,"), csv);
		String html = run(byDescription, "matrix", "HTML");
		// A single &amp; is the one escape the HTML needs; &amp;amp; would mean the text was
		// encoded twice.
		assertTrue(html.contains("jams &amp; stops") && !html.contains("&amp;amp;"), html);
		String widget = TestServer.reports(USER, "run", "reportId", byDescription, "kind", "matrix", "isWidget", "true", "report_type", "CSV");
		// The widget output begins directly at the status header row: Closed, Open, Resolved,
		// Total.
		assertTrue(widget.startsWith(",Closed,Open,Resolved,Total") && !widget.contains("Example Organization"), widget);
	}

	@Test
	void matrixTitlesHoldTheMigrationNoticeBelowTheDateRange() throws Exception {
		String dates = "\"DateFilterColumn\":4,\"PreDateFilterType\":\"custom\",\"PreFromDate\":\"2024-01-01\",\"PreToDate\":\"2024-12-31\"}";
		// Both matrix kinds share the same custom date range on column 4.
		String advanced = save("{\"ReportType\":\"Matrix Reports\",\"ReportName\":\"Cost in 2024\",\"ReportTitle\":\"Cost in 2024\",\"ModuleID\":1,\"FolderId\":1,"
				+ "\"MatrixReportType\":\"advanced\",\"MatrixGroup1\":3,\"MatrixGroupColumn1\":4,\"MatrixColumnGroupBy1\":\"Year\",\"MatrixCountColumn\":7,\"MatrixSummaryType\":\"Sum\"," + dates);
		String simple = save("{\"ReportType\":\"Matrix Reports\",\"ReportName\":\"Subjects in 2024\",\"ReportTitle\":\"Subjects in 2024\",\"ModuleID\":1,\"FolderId\":1,"
				+ "\"MatrixReportType\":\"simple\",\"SimpleLeftColumn\":3,\"SimpleTopColumn\":2,\"SimpleMatrixCountColumn\":7,\"SimpleMatrixSummaryType\":\"Sum\"," + dates);
		// The flag row marks the migration of request additional fields as not completed, which
		// adds the notice; the assertions check it appears together with the date range and the
		// data rows.
		SDQueryExecutor.execUpdate("INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('RequestUDFMigration', 'IS_COMPLETED_FOR_PORTAL', 'false')");
		try {
			for (String id : new String[] { advanced, simple }) {
				String csv = run(id, "matrix", "CSV");
				assertTrue(csv.contains("Created Time : From Jan 1, 2024") && csv.contains("migration of request additional fields is still in progress"), csv);
				assertTrue(csv.contains(",Open,"), csv);
			}
		} finally {
			// Removes the flag row so the other tests run without the notice.
			SDQueryExecutor.execUpdate("DELETE FROM GlobalConfig WHERE CATEGORY = 'RequestUDFMigration'");
		}
	}

	@Test
	void summaryReportPrintsEachRequestWithItsNotes() throws Exception {
		// SubReportIds lists sub-report 1, which prints the notes under each request.
		String id = save("{\"ReportType\":\"Summary Reports\",\"ReportName\":\"Requests with notes\",\"ReportTitle\":\"Requests with notes\",\"ModuleID\":1,\"FolderId\":1,\"SubReportIds\":[1]}");
		String csv = run(id, "summary", "CSV");
		// Summary rows print label and value pairs with leading spaces and empty cells between
		// them.
		assertTrue(csv.contains("  Subject,,,  VPN access,,  Status,,  Open"), csv);
		assertTrue(csv.contains("Sent the VPN profile"), csv);
		// A run from a request prints the first page; the saved print gives every page.
		String all = TestServer.reports(USER, "page", "EXPORT_ALL_PAGES", "true");
		assertTrue(all.contains("Replaced the toner") && all.contains("Printer works again"), all);

		// A module without a summary definition takes its parent module's report.
		SDQueryExecutor.execUpdate("INSERT INTO Report_Modules (MODULE_ID, MODULE_NAME, PARENT_ID) VALUES (991, 'parent', NULL), (990, 'child', 991)");
		try {
			SDQueryExecutor.execUpdate("INSERT INTO SummaryMainReportDetails VALUES (991, ?, 1, 2, 'request.gif')", Long.valueOf(id));
			// Only the parent 991 gets a definition, so looking up 990 returns the saved report
			// through its parent, while the unknown module 1991 gives 0.
			assertEquals(Long.valueOf(id), new CoreReportDesigner(2L).getReportId(null, 990L));
			assertEquals(Long.valueOf(0), new CoreReportDesigner(2L).getReportId(null, 991L + 1000));
		} finally {
			SDQueryExecutor.execUpdate("DELETE FROM SummaryMainReportDetails WHERE MODULE_ID = 991");
			// Definitions are deleted first, then the modules they refer to.
			SDQueryExecutor.execUpdate("DELETE FROM Report_Modules WHERE MODULE_ID IN (990, 991)");
		}
	}

	@Test
	void chartDataOfAReportAndOfAWidget() throws Exception {
		String id = save("{\"ReportType\":\"Tabular Reports\",\"ReportName\":\"By status\",\"ReportTitle\":\"By status\",\"ModuleID\":1,\"FolderId\":1,\"DisplayColumnList\":[1,2,3],"
				+ "\"ChartProperties\":{\"chartType\":1,\"group_column\":3,\"summary_by\":\"count\"}}");
		// The run prints the report first; the chart call then reads the chart of that print for
		// module 1.
		run(id, "tabular", "HTML");
		JSONObject chart = new JSONObject(TestServer.reports(USER, "chart", "module_id", "1"));
		// The four seeded requests grouped by column 3 count Open twice and Resolved and Closed
		// once each, in that category order.
		assertEquals(new JSONArray("[\"Open\",\"Resolved\",\"Closed\"]").toList(), chart.getJSONArray("categories").toList());
		assertEquals(new JSONArray("[2,1,1]").toList(), chart.getJSONArray("series").getJSONObject(0).getJSONArray("data").toList());
		// A widget returns the same series, wrapped in widget_data together with its report id and
		// the widget flag.
		JSONObject widget = new JSONObject(TestServer.reports(USER, "widget_chart", "reportId", id, "isWidget", "true")).getJSONObject("widget_data");
		assertTrue(widget.getBoolean("widget"));
		assertEquals(Long.parseLong(id), widget.getLong("report_id"));
		assertEquals(new JSONArray("[2,1,1]").toList(), widget.getJSONArray("series").getJSONObject(0).getJSONArray("data").toList());

		// A sum of a number column; a request without a status shows under the null text.
		id = save("{\"ReportType\":\"Tabular Reports\",\"ReportName\":\"Cost by status\",\"ReportTitle\":\"Cost by status\",\"ModuleID\":1,\"FolderId\":1,\"DisplayColumnList\":[1,3,7],"
				+ "\"ChartProperties\":{\"chartType\":1,\"group_column\":3,\"data_column\":7,\"summary_by\":\"sum\"}}");
		// Request 2 loses its status only for this run; the chart is read inside the try, so the
		// restore in finally cannot change it.
		SDQueryExecutor.execUpdate("UPDATE WorkOrder SET STATUS = NULL WHERE WORKORDERID = 2");
		try {
			run(id, "tabular", "HTML");
			chart = new JSONObject(TestServer.reports(USER, "chart", "module_id", "1"));
		} finally {
			SDQueryExecutor.execUpdate("UPDATE WorkOrder SET STATUS = 'Closed' WHERE WORKORDERID = 2");
		}
		// Categories come in descending sum, 1400 then 195.75, and the request without a status
		// falls under NA with a sum of 0.
		assertEquals(new JSONArray("[1400,195.75,0]").toList(), chart.getJSONArray("series").getJSONObject(0).getJSONArray("data").toList());
		assertEquals(new JSONArray("[\"Resolved\",\"Open\",\"NA\"]").toList(), chart.getJSONArray("categories").toList());

		// A stacked bar with a second X group: one series per subject.
		id = save("{\"ReportType\":\"Tabular Reports\",\"ReportName\":\"Subjects by status\",\"ReportTitle\":\"Subjects by status\",\"ModuleID\":1,\"FolderId\":1,"
				+ "\"DisplayColumnList\":[1,2,3],\"ChartProperties\":{\"chartType\":6,\"barXGroup1\":3,\"barXGroup2\":2,\"barYCountColumn\":1}}");
		run(id, "tabular", "HTML");
		chart = new JSONObject(TestServer.reports(USER, "chart", "module_id", "1"));
		assertEquals("bar", chart.getString("chart_family"));
		// chartType 6 reports the bar family, and four series are expected.
		assertEquals(4, chart.getJSONArray("series").length());

		// A bar over a whole-number column groups by its numbers.
		SDQueryExecutor.execUpdate("INSERT INTO ReportColumnProperties (COLUMN_ID, DATA_TYPE, COLUMN_ALIAS) VALUES (1, 'java.lang.Integer', NULL)");
		try {
			id = save("{\"ReportType\":\"Tabular Reports\",\"ReportName\":\"Cost by request\",\"ReportTitle\":\"Cost by request\",\"ModuleID\":1,\"FolderId\":1,"
					+ "\"DisplayColumnList\":[1,2,7],\"ChartProperties\":{\"chartType\":4,\"barXGroup1\":1,\"barYCountColumn\":7}}");
			run(id, "tabular", "HTML");
			chart = new JSONObject(TestServer.reports(USER, "chart", "module_id", "1"));
			assertEquals(4, chart.getJSONArray("categories").length(), chart.toString());
		} finally {
			// Removes the property row so column 1 is treated as before by later tests.
			SDQueryExecutor.execUpdate("DELETE FROM ReportColumnProperties WHERE COLUMN_ID = 1");
		}
	}

	@Test
	void previewFillsTheDesignAgainAndExportRendersTheSavedPrint() throws Exception {
		String id = save("{\"ReportType\":\"Tabular Reports\",\"ReportName\":\"Costs\",\"ReportTitle\":\"Costs\",\"ModuleID\":1,\"FolderId\":1,\"DisplayColumnList\":[1,2,7]}");
		run(id, "tabular", "HTML");
		// preview fills the design again from the saved report rather than reusing the last print.
		String preview = TestServer.reports(USER, "preview", "reportId", id, "report_type", "CSV");
		assertTrue(preview.contains("4,New laptop,1400.00"), preview);
		// export carries no reportId: it renders the print saved by the run and the preview just
		// before, so the order of these calls matters.
		String export = TestServer.reports(USER, "export", "report_type", "CSV");
		assertTrue(export.contains("4,New laptop,1400.00"), export);
		// Without PAGE_INDEX the first page.
		assertTrue(TestServer.reports(USER, "page").contains("New laptop"));

		String matrix = save("{\"ReportType\":\"Matrix Reports\",\"ReportName\":\"Count by status\",\"ReportTitle\":\"Count by status\",\"ModuleID\":1,\"FolderId\":1,"
				+ "\"MatrixReportType\":\"simple\",\"SimpleLeftColumn\":3,\"SimpleTopColumn\":2,\"SimpleMatrixCountColumn\":7,\"SimpleMatrixSummaryType\":\"Sum\"}");
		run(matrix, "matrix", "HTML");
		preview = TestServer.reports(USER, "preview", "reportId", matrix, "kind", "matrix", "report_type", "CSV");
		// With subjects across the top, the column sums 0.0 + 1400.0 + 120.5 + 75.25 still give
		// 1595.75 in the total row.
		assertTrue(preview.contains(",Total ,0.0,1400.0,120.5,75.25,1595.75,"), preview);
	}

	@Test
	void auditHistoryReportListsEachRequestWithItsNotes() throws Exception {
		String id = save("{\"ReportType\":\"Audit Reports\",\"ReportName\":\"Request history\",\"ReportTitle\":\"Request history\",\"ModuleID\":1,\"FolderId\":1,\"HistoryReport\":1}");
		String csv = run(id, "audit", "CSV");
		assertTrue(csv.contains("Request history"), csv);
		int printer = csv.indexOf("Printer not working");
		int toner = csv.indexOf("Replaced the toner");
		int mail = csv.indexOf("Mail quota");
		// Each request is followed by its notes before the next request: the printer request, then
		// its toner note, then the mail-quota request.
		assertTrue(printer >= 0 && printer < toner && toner < mail, csv);
		assertTrue(csv.contains("Sent the VPN profile"), csv);

		// Filtered on the requests' creation time, which the notes sub-query reads through its join.
		id = save("{\"ReportType\":\"Audit Reports\",\"ReportName\":\"February history\",\"ReportTitle\":\"February history\",\"ModuleID\":1,\"FolderId\":1,\"HistoryReport\":1,"
				+ "\"DateFilterColumn\":1,\"PreDateFilterType\":\"custom\",\"PreFromDate\":\"2024-02-01\",\"PreToDate\":\"2024-02-29\"}");
		csv = run(id, "audit", "CSV");
		// Only the VPN request falls in the February range, so its note stays while the toner note
		// of the printer request drops out.
		assertTrue(csv.contains("Sent the VPN profile") && !csv.contains("Replaced the toner"), csv);
		JSONObject edited = new JSONObject(TestServer.reports(USER, "edit", "reportId", id, "kind", "audit"));
		// edit returns the saved designer, so the date filter column and the name come back
		// unchanged.
		assertEquals(1, edited.getLong("DateFilterColumn"));
		assertEquals("February history", edited.getString("ReportName"));

		// A history query without sub-queries, and a sub-query ordered in upper case.
		SDQueryExecutor.execUpdate("INSERT INTO QueryReportDefinition (QUERYID, TITLE, QUERY, PARAMCOLUMN, HEADERCOLUMN, ICON_FILE) VALUES "
				+ "(2, 'Requests', 'SELECT wo.WORKORDERID \"Request ID\", wo.TITLE \"Subject\" FROM WorkOrder wo', '1', '2', 'request.gif'), "
				+ "(3, 'Requests and notes', 'SELECT wo.WORKORDERID \"Request ID\", wo.TITLE \"Subject\" FROM WorkOrder wo', '1', '2', 'request.gif')");
		SDQueryExecutor.execUpdate("INSERT INTO SubQueryReportDefinition (SUBQUERYID, QUERYID, QUERY, GROUPBY, MAP2, ORDERBY, TITLE, DISPLAY_ORDER) VALUES "
				+ "(3, 3, 'SELECT won.WORKORDERID \"Request ID\", won.NOTESTEXT \"Note\" FROM WorkOrderNotes won ORDER BY won.NOTESID', NULL, '1', NULL, 'Notes', 1)");
		try {
			csv = run(save("{\"ReportType\":\"Audit Reports\",\"ReportName\":\"Requests\",\"ReportTitle\":\"Requests\",\"ModuleID\":1,\"FolderId\":1,\"HistoryReport\":2}"), "audit", "CSV");
			assertTrue(csv.contains("Printer not working") && csv.contains("Mail quota"), csv);
			csv = run(save("{\"ReportType\":\"Audit Reports\",\"ReportName\":\"Notes\",\"ReportTitle\":\"Notes\",\"ModuleID\":1,\"FolderId\":1,\"HistoryReport\":3}"), "audit", "CSV");
			assertTrue(csv.contains("Replaced the toner") && csv.contains("Sent the VPN profile"), csv);
		} finally {
			// Sub-queries are deleted before the queries they belong to.
			SDQueryExecutor.execUpdate("DELETE FROM SubQueryReportDefinition WHERE QUERYID IN (2, 3)");
			SDQueryExecutor.execUpdate("DELETE FROM QueryReportDefinition WHERE QUERYID IN (2, 3)");
		}
	}

	@Test
	void dateCriterionIsNullKeepsItsSentinelAndListsTheRequestWithoutADate() throws Exception {
		SDQueryExecutor.execUpdate("INSERT INTO WorkOrder (WORKORDERID, TITLE, STATUS, CREATEDTIME) VALUES (901, 'No date yet', 'Open', NULL)");
		try {
			String id = save("{\"ReportType\":\"Tabular Reports\",\"ReportName\":\"No date\",\"ReportTitle\":\"No date\",\"ModuleID\":1,\"FolderId\":1,"
					+ "\"DisplayColumnList\":[1,2,4,7],\"CriteriaDetails\":[{\"columnID\":4,\"criteriaID\":\"20\",\"value\":\"null\"}]}");
			String csv = run(id, "tabular", "CSV");
			assertTrue(csv.contains("901,No date yet") && !csv.contains("Printer not working"), csv);
		} finally {
			// Deleting request 901 keeps the seeded set at four requests for the chart and matrix
			// assertions.
			SDQueryExecutor.execUpdate("DELETE FROM WorkOrder WHERE WORKORDERID = 901");
		}
	}

	@Test
	void apiMatrixReportCountsTheEntityRecordsListedThroughTheApi() throws Exception {
		String csv = TestServer.reports(USER, "run", "kind", "api_matrix", "entityName", "cm_vendor", "matrixReportType", "simple", "topColumn", "1", "leftColumn", "5",
				"reportTitle", "Vendors by region", "report_type", "CSV");
		// Vendor names head the columns and regions the rows; each vendor counts once, so the
		// count row reads 1, 1 and a total of 2.
		assertTrue(csv.contains(",,Acme Supplies,Globex,Count ,"), csv);
		assertTrue(csv.contains(",Europe,1,0,1,"), csv);
		assertTrue(csv.contains(",Count ,1,1,2,"), csv);
		csv = TestServer.reports(USER, "run", "kind", "api_matrix", "entityName", "cm_vendor", "matrixReportType", "advanced", "groupBy1", "5", "groupBy2", "1",
				"columnGroup1", "5", "criteria", "5=Europe", "reportTitle", "Vendors by region", "report_type", "CSV");
		assertTrue(csv.contains(",Europe,Acme Supplies,1,1"), csv);
		assertTrue(!csv.contains("Globex"), csv);
	}
}
