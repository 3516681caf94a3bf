/*
 * Records the outcome of report query conversions in two HTML log files and re-reads them, and
 * builds chart and widget output for custom reports. addInFile keeps per-instance lists of
 * succeeded and failed report IDs, writes each query back when conversion succeeded, and adds a
 * table row to the matching file. loadSuccessAndFailedReportIds fills those same lists from the
 * files when they are still null, so it must run before the lists are consulted.
 * generateChartForWidget uses the userId field and the class's query and chart settings to run the
 * chart query. It then hands the rows to the chart data builder.
 */
package com.adventnet.servicedesk.reports.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.xss.IAMEncoder;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.swissqlapi.SwisSQLAPI;
import com.adventnet.swissqlapi.sql.functions.FunctionCalls;
import com.adventnet.swissqlapi.sql.statement.select.SelectColumn;
import com.adventnet.swissqlapi.sql.statement.select.SelectQueryStatement;
import com.adventnet.swissqlapi.sql.statement.select.SelectStatement;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.reports.zchart.DataConstructor;
import com.calvodex.servicedesk.tools.BackUpRestorePasswordProvider;
import com.calvodex.servicedesk.utils.TechSiteMappingUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.sql.Connection;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import net.sf.jasperreports.engine.JRVirtualizer;
import net.sf.jasperreports.engine.fill.JRFileVirtualizer;
import net.sf.jasperreports.engine.fill.JRGzipVirtualizer;
import org.json.JSONObject;

public class CoreReportDesigner
{

	/**
	 * Shared by all instances; every failure here is logged and then either swallowed or rethrown,
	 * depending on the method.
	 */
	private static Logger logger = Logger.getLogger(CoreReportDesigner.class.getName());
	/**
	 * User whose roles, sites, locale and per-user report properties are used; it also names the
	 * per-user chart image folder.
	 */
	private Long userId = null;
	/**
	 * Stay null until addInFile or loadSuccessAndFailedReportIds creates them, and loading only
	 * fills a list that is still null.
	 */
	private LinkedList<Long> failedQueryReportId = null;
	private LinkedList<Long> succeedQueryReportId = null;
	/**
	 * Resolved once per instance when it is built, and used as the folder for both HTML logs and
	 * their backups.
	 */
	private String logFolderPath = SDDataManager.getInstance().getLogDir();

	public void addInFile(boolean isSucceed, Long reportId, String reportTitle, String oldQuery, String updatedQuery, String helpdeskQuery) throws Exception
	{
		// Passes null properties, so no LONGTODATE wrapping is reapplied before the query is
		// stored.
		addInFile(isSucceed, reportId, reportTitle, oldQuery, updatedQuery, helpdeskQuery, null);
	}

	public void addInFile(boolean isSucceed, Long reportId, String reportTitle, String oldQuery, String updatedQuery, String helpdeskQuery, Properties sprop) throws Exception
	{

		// The file size is rounded down to whole megabytes, so a 6,291,456-byte file gives 6 and
		// is deleted, while a 5.9 MB file gives 5 and is kept. After a deletion, fileExists below
		// is false and a fresh file with headers is started.
		String fileName = isSucceed ? "SucceedQuery.html" : "FailedQuery.html";
		File file = new File(logFolderPath + File.separator + fileName);
		int fileLength = (int) (file.length() / (1024 * 1024));
		if (fileLength > 5)// file will be deleted if it cross 5MB
		{
			file.delete();
		}
		/* If a success query means then update the report query with updated query */
		if (isSucceed) {
			if (succeedQueryReportId == null) {
				succeedQueryReportId = new LinkedList<Long>();
			}
			// The ID is recorded in memory even if the HTML write below fails, because write
			// errors are only logged.
			succeedQueryReportId.add(reportId);
			/* Update only if it is converted */
			if (updatedQuery != null) {
				String queryToUpdate = reapplyLongToDateFunction(updatedQuery, sprop);
				// The stored query is rewritten only on success and only when a converted query
				// exists; a database error here propagates before anything is logged to the file.
				updateReportQuery(reportId, queryToUpdate);
			}
		} else {
			if (failedQueryReportId == null) {
				failedQueryReportId = new LinkedList<Long>();
			}
			failedQueryReportId.add(reportId);
		}
		boolean fileExists = file.exists();
		FileWriter writer = null;
		try {
			// Portal name for the current thread's helpdesk, shown in its own column.
			String helpdeskName = (String) MDHSettings.getInstance().getHelpdeskDetails().get(MDHThreadLocal.getHelpdesk());
			if (!fileExists) {
				writer = new FileWriter(file);
				String title = isSucceed ? "Succeeded Queries" : "Failed Queries";
				// A new file gets the page, headings and first row in one write, with "</table>"
				// alone on its line so that later appends can find it.
				String html = "<html><head><title>" + file.getName() + "</title></head>" + "<body><center><h2>" + title + "</h2></center>\n" + "<table border ='1'>\n"
						+ "<tr><th>\nReport ID</th><th>Report Title</th><th>Portal Name</th><th>Old Query</th><th>Updated Query</th>" + "<th>Helpdesk Query</th><th>Time</th></tr>\n"
						+ getHTMLEntry(reportId, reportTitle, oldQuery, updatedQuery, helpdeskQuery, helpdeskName) + "</table>\n" + "</body>\n" + "</html>";
				writer.write(html);
			} else {
				BufferedReader reader = new BufferedReader(new FileReader(file));
				StringBuilder builder = new StringBuilder();
				String line = null;
				// Rebuilds the file in memory and inserts the new row just before the "</table>"
				// line, so rows stay inside the table in the order added. If that line is missing,
				// nothing is inserted.
				while ((line = reader.readLine()) != null) {
					if ("</table>".equals(line)) {
						builder.append(getHTMLEntry(reportId, reportTitle, oldQuery, updatedQuery, helpdeskQuery, helpdeskName));
					}
					builder.append(line).append("\n");
				}
				// The old content was fully read into the builder before this truncating writer
				// opens the same file.
				writer = new FileWriter(file, false); // Overwrite
				// the old file
				writer.write(builder.toString());
				reader.close();
			}
		} catch (Exception ex) {
			logger.log(Level.INFO, "Report :: Exception occured while adding HTML entry", ex);
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (Exception e) {
					logger.log(Level.INFO, "Report :: Exception occured while closing file", e);
				}
			}
		}
	}

	/**
	 * Reapplies LongToDate handler function to date columns that were originally converted.
	 * This ensures date columns continue to use the LongToDate() function even after SwisSQL conversion.
	 * 
	 * @param updatedQuery The query after SwisSQL conversion
	 * @param sprop Properties containing DATE_FUNCTION_CI and DATE_FORMAT from original query processing
	 * @return The updatedQuery with LongToDate functions reapplied to date columns
	 */
	private String reapplyLongToDateFunction(String updatedQuery, Properties sprop)
	{
		// With no properties or no query there is nothing to wrap, so the input is returned
		// unchanged.
		if (sprop == null || updatedQuery == null)
		{
			return updatedQuery;
		}

		try
		{
			// DATE_FUNCTION_CI holds 1-based select positions of date columns, and DATE_FORMAT
			// maps those positions to format strings.
			Vector dateColumnIndexes = (Vector) sprop.get("DATE_FUNCTION_CI");
			Hashtable dateFormats = (Hashtable) sprop.get("DATE_FORMAT");

			if (dateColumnIndexes == null || dateColumnIndexes.isEmpty())
			{
				return updatedQuery;
			}

			SwisSQLAPI conversionAPI = new SwisSQLAPI(updatedQuery);
			SelectQueryStatement queryStatement = (SelectQueryStatement) (Object) conversionAPI.parse();
			SelectStatement selectStatement = queryStatement.getSelectStatement();
			Vector selectItemList = selectStatement.getSelectItemList();

			for (Object indexObj : dateColumnIndexes)
			{
				int columnIndex = (Integer) indexObj;
				// Converts to the parsed select list's 0-based position, so index 3 refers to
				// element 2; positions outside the list are skipped silently.
				int vectorIndex = columnIndex - 1; // Vector indexes are 0-based

				if (vectorIndex >= 0 && vectorIndex < selectItemList.size())
				{
					Object item = selectItemList.get(vectorIndex);
					if (item instanceof SelectColumn)
					{
						SelectColumn selectColumn = (SelectColumn) item;
						Vector currentExpression = selectColumn.getColumnExpression();

						// Create LONGTODATE function call
						FunctionCalls longToDateFunction = new FunctionCalls();
						com.adventnet.swissqlapi.sql.statement.select.TableColumn functionName = new com.adventnet.swissqlapi.sql.statement.select.TableColumn();
						functionName.setColumnName("LONGTODATE");
						longToDateFunction.setFunctionName(functionName);

						// Create new vector for function arguments
						Vector functionArgs = new Vector();
						// The column's existing expression tokens become the first argument(s) of
						// the new call, so an expression X becomes LONGTODATE(X) or LONGTODATE(X,
						// 'fmt').
						for (int i = 0; i < currentExpression.size(); i++)
						{
							functionArgs.add(currentExpression.get(i));
						}

						// Add date format as second argument if available
						if (dateFormats != null && dateFormats.containsKey(columnIndex))
						{
							String format = (String) dateFormats.get(columnIndex);
							// Quoted format string wrapped in its own SelectColumn
							SelectColumn formatColumn = new SelectColumn();
							Vector formatExpression = new Vector();
							// The format is wrapped in single quotes as given, with no escaping of
							// quotes inside it.
							formatExpression.add("'" + format + "'");
							formatColumn.setColumnExpression(formatExpression);
							functionArgs.add(formatColumn);
						}

						longToDateFunction.setFunctionArguments(functionArgs);

						// Replace the column expression with LongToDate function
						Vector newExpression = new Vector();
						newExpression.add(longToDateFunction);
						selectColumn.setColumnExpression(newExpression);
					}
				}
			}

			// The query is regenerated from the changed parse tree; any parse or cast failure
			// above falls through to the catch and returns the unwrapped query.
			String modifiedQuery = queryStatement.toString();
			logger.log(Level.FINE, "Report :: Successfully reapplied LongToDate function to updated query");
			return modifiedQuery;
		}
		catch (Exception e)
		{
			logger.log(Level.WARNING, "Report :: Exception occurred while reapplying LongToDate function. Returning original updatedQuery.", e);
			return updatedQuery; // Return original if error occurs
		}
	}

	private String getHTMLEntry(Long reportId, String reportTitle, String oldQuery, String updatedQuery, String helpdeskQuery, String helpdeskName)
	{
		// This formatter is not used; the time cell comes from ReportUtil.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
		// Each value is HTML-encoded, and the report ID sits alone on the line after "<tr>", which
		// is the layout loadFromHTMLFile relies on.
		String entry = "<tr>\n<td>" + IAMEncoder.encodeHTML(String.valueOf(reportId)) + "</td>\n" + "<td>" + IAMEncoder.encodeHTML(reportTitle) + "</td>\n" + "<td>" + IAMEncoder.encodeHTML(helpdeskName)
				+ "</td>\n" + "<td>" + IAMEncoder.encodeHTML(oldQuery) + "</td>\n" + "<td>" + IAMEncoder.encodeHTML(updatedQuery) + "</td>\n" + "<td>" + IAMEncoder.encodeHTML(helpdeskQuery) + "</td>\n"
				+ "<td>" + ReportUtil.getInstance().getCurrentTimeStamp() + "</td>\n</tr>\n";
		return entry;
	}

	public void loadSuccessAndFailedReportIds() throws Exception
	{

		try
		{
			// Only null lists are loaded, so IDs already collected by addInFile in this instance
			// are not replaced.
			if (succeedQueryReportId == null)
			{
				succeedQueryReportId = loadFromHTMLFile(new File(logFolderPath + File.separator + "SucceedQuery.html"));
			}
			if (failedQueryReportId == null)
			{
				failedQueryReportId = loadFromHTMLFile(new File(logFolderPath + File.separator + "FailedQuery.html"));
			}
		}
		catch (Exception ex)
		{
			logger.log(Level.INFO, "Report :: Exception occured while loading IDs from HTML file", ex);
			try
			{
				// On a read or parse failure both logs are renamed with the thread ID and current
				// millis so the next load starts from empty files, and the original exception is
				// still rethrown to the caller.
				renameFileIfExists("SucceedQuery.html", "SucceedQuery_backup_" + Thread.currentThread().getId() + "_" + System.currentTimeMillis() + ".html");
				renameFileIfExists("FailedQuery.html", "FailedQuery_backup_" + Thread.currentThread().getId() + "_" + System.currentTimeMillis() + ".html");
			}
			catch (Exception e)
			{
				logger.log(Level.SEVERE, "Report :: Exception occurred while renaming the files", e);
			}
			throw ex;
		}
	}

	private void renameFileIfExists(String fileName, String backupFileName)
	{
		File file = new File(logFolderPath + File.separator + fileName);
		if (file.exists())
		{
			File backupFile = new File(logFolderPath + File.separator + backupFileName);
			// renameTo reports failure by returning false rather than by throwing, so only a
			// warning is logged and the file stays in place.
			if (!file.renameTo(backupFile))
			{
				logger.log(Level.WARNING, "Report :: Failed to rename the file: " + fileName);
			}
		}
	}

	@SuppressWarnings("resource")
	private LinkedList<Long> loadFromHTMLFile(File file) throws Exception
	{
		LinkedList<Long> reportIdList = new LinkedList<>();
		// A missing file counts as no recorded IDs, not as an error.
		if (!file.exists())
		{
			return reportIdList;
		}
		BufferedReader reader = new BufferedReader(new FileReader(file));
		String line = reader.readLine();
		while (line != null)
		{
			// After a "<tr>" line, the next line "<td>123</td>" gives substring(4, length - 5) =
			// "123". That line is then checked again by the loop and, not being "<tr>", advances
			// it. A non-numeric cell throws NumberFormatException, which the caller handles by
			// renaming the files.
			if ("<tr>".equals(line))
			{
				line = reader.readLine();
				if (line.startsWith("<td>"))
				{
					String id = line.substring(4, line.length() - 5);
					reportIdList.add(Long.parseLong(id));

				}

			}
			else
			{
				line = reader.readLine();
			}
		}
		reader.close();
		return reportIdList;
	}

	private void updateReportQuery(Long reportId, String query) throws Exception
	{
		// Selects the CustomReportQuery row for this report across all helpdesks.
		Criteria criteria = new Criteria(Column.getColumn("CustomReportQuery", "REPORTID"), reportId, 0);
		DataObject dataObject = MDHSettings.getInstance().getAllHelpdeskData("CustomReportQuery", criteria);
		Row row = dataObject.getRow("CustomReportQuery", (Criteria) null);
		if (row != null)
		{
			// Only query columns that already hold a value are overwritten, so a column left null
			// for a database stays null.
			String[] columnNames = {"REPORT_QUERY", "REPORT_QUERY_MSSQL", "REPORT_QUERY_POSTGRESQL"};
			for (int rowIter = 0; rowIter < columnNames.length; rowIter++)
			{
				if (row.get(columnNames[rowIter]) != null)
				{
					row.set(columnNames[rowIter], query);
				}
			}
			dataObject.updateRow(row);
		}
		// Runs even when no row was found, so the data object is written back in either case.
		MDHSettings.getInstance().updateAllHelpdeskData(dataObject);
	}


	public String getSiteCriteria(String query) throws Exception
	{
		String criteria = "";
		try
		{
			// Users without the site restriction role get an empty string, meaning no extra filter
			// is added.
			if (ServiceDeskUtil.getInstance().isUserContainsRole("Restrict site access", userId))
			{
				ArrayList<Long> siteDetails = new ArrayList(TechSiteMappingUtil.getInstance().getAssociatedSites(userId));
				List restrictedSites = new ArrayList();
				for (Long id : siteDetails)
				{
					restrictedSites.add(id.toString());
				}
				criteria = " WHERE ";
				// Detects an existing WHERE clause by a case-insensitive search for " where " with
				// spaces, and appends with AND instead.
				if (query.toLowerCase().indexOf(" where ") >= 0)
				{
					criteria = " AND ";
				}
				if (ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site", userId))
				{
					criteria = criteria + " Resources.SITEID IS NULL";
					// The list's toString "[1, 2]" has its brackets cut off to give "1, 2" for the
					// IN list.
					criteria = criteria + " AND Resources.SITEID IN (" + restrictedSites.toString().substring(1, restrictedSites.toString().length() - 1) + ")";
				}
				else
				{
					criteria = criteria + " Resources.SITEID IN (" + restrictedSites.toString().substring(1, restrictedSites.toString().length() - 1) + ")";
				}

			}
		}
		catch (Exception exp)
		{
			// Errors are printed and swallowed, and whatever clause was built up to that point is
			// returned.
			exp.printStackTrace();
		}
		return criteria;
	}

	private int getJoinType(String joinType) throws Exception
	{
		// LEFT maps to 1 and INNER to 2; any other value, including null, throws, so the initial 2
		// is never returned unchanged.
		int type = 2;

		if (joinType != null && "LEFT".equals(joinType.trim()))
		{
			type = 1;
		}
		else if (joinType != null && "INNER".equals(joinType.trim()))
		{
			type = 2;
		}
		else
		{
			throw new Exception("Specified join not applicable !!!");
		}

		return type;
	}

	private ArrayList getCriteriaColumnIds()
	{
		// Collects columnID from each CriteriaDetails in order, giving an empty list when
		// getCriteriaDetails returns null.
		ArrayList v = new ArrayList();
		CriteriaDetails cd = null;
		ArrayList criteriaDetails = getCriteriaDetails();
		if (criteriaDetails != null)
		{
			for (int i = 0; i < criteriaDetails.size(); i++)
			{
				cd = (CriteriaDetails) criteriaDetails.get(i);
				v.add(cd.columnID);
			}

		}
		return v;
	}

	public ArrayList append(ArrayList v, ArrayList it)
	{
		// Adds to v in place and returns that same list, so the caller's argument is modified.
		for (int i = 0; i < it.size(); i++)
		{
			v.add(it.get(i));
		}

		return v;
	}
	
	protected String getSelectedModuleName() throws Exception {
		// Reads the Report_Modules row whose MODULE_ID matches getModuleID and returns its
		// MODULE_NAME from the first row, or null when none matches.
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Report_Modules"));
		sql.addSelectColumn(Column.getColumn("Report_Modules", "MODULE_ID"));
		sql.addSelectColumn(Column.getColumn("Report_Modules", "MODULE_NAME"));
		Column column = Column.getColumn("Report_Modules", "MODULE_ID");
		Criteria cri = new Criteria(column, getModuleID(), 0);
		sql.setCriteria(cri);
		DataObject dObject = DataAccessUtil.getInstance().get(sql);
		String parent_id = null;
		if (dObject.containsTable("Report_Modules")) {
			Iterator it = dObject.getRows("Report_Modules");
			if (it.hasNext()) {
				Row userRow = (Row) it.next();
				return (String)userRow.get("MODULE_NAME");
			}
		}
		return null;
	}

	public String generateChartForWidget(HttpServletRequest request, Properties prop) throws Exception
	{
		Locale locale = null;
		// A null request falls back to the stored user's locale, which needs userId to be set.
		if(request != null){
			locale = ResourcesUtil.getInstance().getLocale(request);
		} else {
			locale = ResourcesUtil.getInstance().getLocale(Long.valueOf(userId.longValue()));
		}
		Connection conn = null;
		ResultSet rs = null;
		String report_query = null;
		String chart_query = null;
		long module_id = getModuleID();
		Hashtable qry = getQuery(locale, false, false, false, false, true);
		report_query = (String) qry.get("report_query");
		// Both queries are saved per user under userId-prefixed keys so that other report code can
		// read them later.
		ReportUtil.getInstance().setUserReportProperties(userId + "_query", report_query);
		chart_query = (String) qry.get("chart_query");
		if (chart_query != null)
		{
			ReportUtil.getInstance().setUserReportProperties(userId + "_chart_query", chart_query);
		}
		HashMap colDetails = ReportUtil.getInstance().getColumnDetails(new Long(module_id), locale);
		JSONObject graph_dt = null;
		Map map = new LinkedHashMap();
		map.put("title", getReportTitle());
		Long dateFilterColumn = getDateFilterColumn();
		String preDateFilterType = getPreDateFilterType();
		// For a predefined date filter, the resolved from and to dates go into the title map and
		// are also written into the chart query.
		if (dateFilterColumn != null && "predefined".equals(preDateFilterType))
		{
			String filter_type = ReportUtil.getInstance().getDateFilterTypeName(Integer.parseInt(getDateFilterType()));
			// Turns the filter type name into a key, for example "Last Week" becomes "last_week".
			filter_type = filter_type.toLowerCase().replaceAll(" ", "_");
			ArrayList  ht = ReportUtil.getInstance().getFromToDate(filter_type);
			map.put("fromdate", ht.get(0));
			map.put("todate", ht.get(1));
			if(chart_query != null) {
				chart_query = replaceDate(chart_query, ht);	
			}
		}
		String out_file = (String)prop.getProperty("report_file");
		HashMap chartProperties = getChartProperties();

		// Without chart settings, no query runs and the report file name is returned unchanged.
		if (chartProperties == null || chartProperties.size() <= 0)
		{
			return out_file;
		}
		try {
			conn = DBUtilities.getInstance().getConnection("Generate report");
			Integer level = (Integer)ReportUtil.getInstance().getUserReportProperties(userId + "_report_complexity_level");
			rs=ReportUtil.executeReportQuery(chart_query,conn);

			prop.setProperty("IS_WIDGET_CHART", "true");
			// Widget sizes are parsed as longs; a non-numeric value is printed and ignored,
			// leaving the property unset.
			if (request.getParameter("widget_width") != null) {
				try {
					Long widgetWidth = new Long(request.getParameter("widget_width"));
					prop.setProperty("WIDGET_WIDTH", String.valueOf(widgetWidth));
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			if (request.getParameter("widget_height") != null) {
				try {
					Long widgetHeight = new Long(request.getParameter("widget_height"));
					prop.setProperty("WIDGET_HEIGHT", String.valueOf(widgetHeight));
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			String reportId = null;	
			if ("true".equals(request.getParameter("isWidget"))) {
				prop.setProperty("isWidget", "true");
			} else {
				// Non-widget charts are rendered to inlineimages/dashimg/<userId>/<reportId>.png
				// under the root directory; the folders are created if absent and the file is
				// marked for deletion on JVM exit.
				String chart_file = SDDataManager.getInstance().getRootDir() + "inlineimages";
				reportId = (String)prop.getProperty("reportId");
				if(!new File(chart_file + File.separator + "dashimg").isDirectory()) {
					new File(chart_file + File.separator + "dashimg").mkdirs();
				}
				if(!new File(chart_file + File.separator + "dashimg" + File.separator + userId).isDirectory()) {
					File userDir = new File(chart_file + File.separator + "dashimg" + File.separator + userId);
					userDir.mkdirs();
					userDir.deleteOnExit();
				}
				chart_file = chart_file + File.separator + "dashimg" + File.separator + userId + File.separator + Long.parseLong(reportId) + ".png";
				File chartImage = new File(chart_file);
				chartImage.deleteOnExit();
				prop.setProperty("CHART_FILE_NAME", chart_file);
			}
			// The reportId property is parsed as a Long in both paths, so it must be numeric even
			// for widgets.
			graph_dt = DataConstructor.getInstance().constructChartData(rs,colDetails,getChartProperties(),false,true,locale,Long.valueOf(prop.getProperty("reportId")),ReportUtil.getInstance().isListViewEnabledForCharts(Long.valueOf(module_id)));
			if(graph_dt != null)
			{
				if(prop.containsKey("isWidget")) {
					// Widget requests receive the chart data as a request attribute and return
					// null instead of a file name.
					request.setAttribute("widgetData", graph_dt);
					return null;
				} else {
					String chart_file_name =  "/inlineimages/dashimg/" + userId + "/" + reportId + ".png";
					// The current millis appended as a query string gives each response a distinct
					// image URL.
					request.setAttribute("report_image", chart_file_name + "?" + System.currentTimeMillis());
				}
			}
		} finally {
			// Runs on every path, including the early widget return, so the result set and
			// connection are always released.
			DBUtilities.closeQuietly(rs);
			DBUtilities.closeQuietly(conn);
		}
		return out_file;
	}

	public static JRVirtualizer getVirtualizer() throws Exception {
		// Chooses the paging strategy from the Report global config: "true" keeps up to 100 pages
		// in memory with gzip compression, and any other value pages to files in the report
		// directory. An absent value would fail on the equals call.
		String useReportPerformanceFix =  GlobalConfigUtil.getInstance().getGlobalConfigValue("UseReportPerformanceFix", "Report");
		JRVirtualizer virtualizer = null;
		if(useReportPerformanceFix.equals("true")) {
			virtualizer = new JRGzipVirtualizer(100);
		} else {
			virtualizer = new JRFileVirtualizer (100, ReportUtil.getInstance().getReportDirectory());
		}
		return virtualizer;	 
	}
	private String getDecryptFunction(TableColumn tc) throws Exception{
		String reservedDecrytFunction = null;
		// The column is looked up by table alias and column name; if the lookup yields null, no
		// expression is built and null is returned.
		Column colName = Column.getColumn(tc.tableAlias, tc.columnName);
		String dbServer = ReportUtil.getInstance().getActiveDBServer();
		if (colName != null) {
			String decrytFunction = null;
			if ("postgres".equals(dbServer))
			{
				// For PostgreSQL, pgp_sym_decrypt is called with the key tag and cipher algorithm
				// read from the product config.
				HashMap productConfig = new BackUpRestorePasswordProvider().getProductConfig();
				String ecTag = (String) productConfig.get("ecTag");
				String cipher = (String) productConfig.get("cipher");
				decrytFunction = "pgp_sym_decrypt(" + colName + ",'" + ecTag + "','cipher-algo=" + cipher + "')";
			}
			else if ("mssql".equals(dbServer))
			{
				decrytFunction = " convert(NVARCHAR(4000),decryptbykeyautocert(cert_id('ZOHO_CERT'),NULL," +colName + "))" ;
			}
			// The decrypt expression appears twice so that a value decrypting to an empty string
			// is returned as NULL.
			reservedDecrytFunction = "CASE WHEN " +decrytFunction+ "= '' THEN NULL ELSE " +decrytFunction+ " END";
		}	
		return reservedDecrytFunction;
	}

}
