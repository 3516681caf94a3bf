/*
 * Runs a user-supplied SQL query as a JasperReports report and returns it exported into a byte
 * stream. The query text comes from the argument, the request, the user's saved properties, the
 * stored report or the SQL_QUERY property. It is checked for permission, read-only use and
 * restricted tables, then rewritten for dates, site, database dialect and helpdesk before it runs
 * on a read-only connection. The result fills a compiled design, built fresh or reused from a
 * per-user .jasper file. The instance fields userId and noOfPagesForQ are written during each call
 * and read by its later steps, so an instance holds the values of its most recent call.
 */
package com.adventnet.servicedesk.reports.utils;

import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.db.api.FilterReadOnlyQueries;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.swissqlapi.SwisSQLAPI;
import com.adventnet.swissqlapi.sql.statement.select.SelectColumn;
import com.adventnet.swissqlapi.sql.statement.select.SelectQueryStatement;
import com.adventnet.swissqlapi.sql.statement.select.TableColumn;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.servicedesk.reports.data.ReportDataUtil;
import com.calvodex.servicedesk.reports.sdpswissql.FormulaEncoder;
import com.calvodex.servicedesk.reports.sdpswissql.FromTableFetcher;
import com.calvodex.servicedesk.reports.sdpswissql.OldSchemaReplacer;
import com.calvodex.servicedesk.reports.utils.CompiledReportCache;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import net.sf.jasperreports.engine.JRVirtualizationHelper;
import net.sf.jasperreports.engine.JRVirtualizer;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.export.Exporter;

import org.apache.commons.io.IOUtils;

/**
 * The calls to setReportName, setReportTitle, getReportTitle, loadSuccessAndFailedReportIds,
 * getSiteCriteria, addInFile, getSummaryColumn and getVirtualizer resolve to other members of this
 * class.
 */
public class CoreReportDesigner {

    private static Logger logger = Logger.getLogger(CoreReportDesigner.class.getName());

    /**
     * Set only when the "user_id" property is present; otherwise the value from an earlier call,
     * or null, stays. It is part of the report directory path, of every user property key such as
     * userId+"_qreport_query", and of the ReportStabilityUtil calls.
     */
    private Long userId = null;
    /**
     * Page count of the last filled JasperPrint. It is stored under userId+"_noOfPagesForQ" and
     * written to the finish log.
     */
    private int noOfPagesForQ = 0;

    /**
     * Returns null when the query is empty and there is no report id. Returns the final executable
     * query String when isApi is true, without running it. Otherwise returns the
     * ByteArrayOutputStream holding the export. Every error sets the request "error" attribute
     * when a request exists and is rethrown.
     */
    public Object generateSQLReport(HttpServletRequest req, String reportTitle, boolean recreate, Properties prop,
                                    DefaultReportCustomizer rendererClass, boolean fromCustomSchedule, boolean isApi,
                                    String query, Long reportId,boolean customSource , boolean isPaginationRequired) throws Exception {

        // These flags are cast straight to Boolean, so a property stored under these keys with any
        // other type throws ClassCastException here.
        Boolean isInternalQuery = prop.containsKey("is_internal_query") ? (Boolean) prop.get("is_internal_query") : Boolean.FALSE;
        Boolean is_from_flexi_export = prop.containsKey("is_from_flexi_export") ? (Boolean) prop.get("is_from_flexi_export") : Boolean.FALSE;
        if(prop.get("user_id")!=null)
        {
            this.userId = Long.parseLong(prop.get("user_id").toString());
        }
        long system_userID  = ServiceDeskUtil.getInstance().getSystemUser();

        // The caller passes if any one of these holds: it is the system user, the query is
        // internal, it holds the CreateQueryReport role, or it is a flexi export.
        if(this.userId != system_userID  && !isInternalQuery && !ServiceDeskUtil.getInstance().isUserContainsRole("CreateQueryReport") && !is_from_flexi_export)
        {                
            logger.log(Level.FINE, "Report :: Current User do not have permission to generate query report. \nUser Id: {0}", userId);                
            throw new Exception("you do not have permission to generate query report");
        }
        

        long startTime = System.currentTimeMillis();
        StringBuffer logBuffer = new StringBuffer();

        if (!isApi) {
            this.setReportName(reportTitle);
            this.setReportTitle(reportTitle);
        }

        Boolean fromListViewExport = prop.containsKey("from_listview_export") ? (Boolean) prop.get("from_listview_export") : Boolean.FALSE;
        // An explicit reportId argument wins, and the "reportId" property is used only when the
        // argument is null.
        if (prop.getProperty("reportId") != null && reportId == null) {
            reportId = new Long(prop.getProperty("reportId"));
        }
        // The prefix keeps export-all and custom-schedule designs apart from normal ones. Example:
        // with EXPORT_ALL_PAGES set under MSP/SCP and a custom schedule, report 42 uses
        // "<dir>/<user>/42query_customsch_.jasper".
        String renamejasper = "";
        if (prop.getProperty("EXPORT_ALL_PAGES") != null) {
            renamejasper = "query_";
        }
        if (ServiceDeskUtil.getInstance().isMSPOrSCP() && fromCustomSchedule) {
            renamejasper = renamejasper + "customsch_";
        }
        String jasper_file = null;
        if (!isApi) {
            logBuffer.append("ReportID : ").append(reportId);
            logBuffer.append("\n");
            logBuffer.append("Report started by userid").append(userId).append(" on ").append(ReportUtil.getInstance().getCurrentTimeStamp());
            logBuffer.append("\n");
            jasper_file = ReportUtil.getInstance().getReportDirectory();
            // Each user gets a subdirectory of the report directory, created on demand, so
            // compiled designs of different users never share a file.
            if (!(new File(jasper_file + File.separator + userId)).isDirectory()) {
                new File(jasper_file + File.separator + userId).mkdirs();
            }
            // Print preview, a forced recreate whose per-report file does not exist yet, and a
            // missing report id all use the per-user temp.jasper, which every such run overwrites.
            // Only a saved report whose file exists, or a non-recreate run with a report id, uses
            // the per-report file that the compile step at the design block may reuse.
            if (req != null && "print_preview".equals(req.getParameter("module"))) {
                jasper_file = jasper_file + File.separator + userId + File.separator + renamejasper + "temp.jasper";
            } else if ((recreate && !(new File(jasper_file + File.separator + userId + File.separator + reportId + renamejasper + ".jasper")).exists()) || reportId == null) {
                jasper_file = jasper_file + File.separator + userId + File.separator + renamejasper + "temp.jasper";
            } else if (reportId == null) {
                jasper_file = jasper_file + File.separator + userId + File.separator + renamejasper + "temp.jasper";
            } else {
                jasper_file = jasper_file + File.separator + userId + File.separator + reportId + renamejasper + ".jasper";
            }
        }

        ResultSet rs = null;
        JRVirtualizer virtualizer = null;
        // Holds the fill parameters (title, IS_IGNORE_PAGINATION). It is also kept as the preview
        // map for later page requests.
        HashMap map = new LinkedHashMap();
        JasperPrint print = null;
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try {

            // Order of lookup with a request: the "query" parameter, then the user's last saved
            // query (only when no SQL_QUERY property exists), then the report's stored query.
            // Without a request, only the report's stored query is tried. In both cases the
            // SQL_QUERY property is the last fallback, and an API call with nothing found throws.
            if (query == null) {
                if (req != null) {
                    query = req.getParameter("query");
                    if(query == null && prop.getProperty("SQL_QUERY") == null) {
                        query = (String) ReportUtil.getInstance().getUserReportProperties(userId+"_qreport_query");
                    }
                    if(query == null) {
                        query = ReportUtil.getInstance().getReportQuery(reportId);
                    }
                } else if (reportId != null) {
                    query = ReportUtil.getInstance().getReportQuery(reportId);
                }
                if(query == null) {
                    query = prop.getProperty("SQL_QUERY");
                    if(query == null && isApi) {
                        throw new SDPAPIException(4001);
                    }
                }
            }

            // Only one trailing semicolon is dropped: "select 1;;" becomes "select 1;" and is
            // later judged by the read-only filter in that form.
            query = query.trim();
            query = ReportUtil.getInstance().removeNonPrintableCharacters(query);
            if (query.endsWith(";")) {
                query = query.substring(0, query.length() - 1);
            }

            // An empty query aborts only when there is no report id; with a report id, processing
            // continues.
            if (query == null || (query.trim()).equals("")) {
                if (reportId == null) {
                    if (req != null) {
                        req.setAttribute("error", "Invalid query");
                    }
                    return null;
                }
            }

            // oldQuery is the text before MSP, date, site and dialect rewriting. addInFile
            // receives it for the success and failure records, and group-column detection reads
            // it.
            String oldQuery = query;
            String updatedQuery = null;
            try{
                // The success and failure records are optional, so a load failure is only logged
                // and the report still runs.
                loadSuccessAndFailedReportIds();
            } catch (Exception e) {
                logger.log(Level.INFO, "Query Report success and fail logs load failed.");
            }
            Boolean isQueryChanged = false;
            String dbserver = ReportUtil.getInstance().getActiveDBServer();
            Locale loc = null;
            if (req != null) {
                loc = ResourcesUtil.getInstance().getLocale(req);
            } else {
                loc = ResourcesUtil.getInstance().getLocale(userId);
            }
            SDResourceBundle bnd = new SDResourceBundle(loc);

            // The check is a plain substring test on the lowercased text. Any mention of these
            // table names, even inside a literal or alias, is rejected for users without the
            // SDAdmin role.
            String queryInLowerCase = query.toLowerCase();
            if ((queryInLowerCase.contains("adminaudithistory") || queryInLowerCase.contains("adminaudithistorydiff")) && !ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
                throw new Exception("You do not have enough privilege to query either AdminAuditHistory or AdminAuditHistoryDiff tables");
            }
            // Saved under the same key read during query lookup, so a later request with no
            // "query" parameter reruns this query.
            ReportUtil.getInstance().setUserReportProperties(userId+"_qreport_query", query);

            if (ServiceDeskUtil.getInstance().isMSPOrSCP()) {
                query = ReportUtil.getInstance().parseReportQuery(this.userId, query);
            }

            Properties sprop = null;
            String mssqlPaginationClause = "";

            // Keep the MSSQL OFFSET ... FETCH NEXT clause aside and append it again to the final query
            if(isPaginationRequired && ("mssql").equals(dbserver)){
                // Example: "SELECT a FROM t ORDER BY a OFFSET 10 ROWS FETCH NEXT 5 ROWS ONLY"
                // keeps " OFFSET 10 ROWS FETCH NEXT 5 ROWS ONLY" aside and leaves "SELECT a FROM t
                // ORDER BY a". The rewriting runs on that shorter text, and the clause is
                // re-appended to helpdeskQuery just before execution. Nothing is split unless
                // "ROWS FETCH NEXT" follows the last " OFFSET ".
                int offsetIdx = query.toUpperCase().lastIndexOf(" OFFSET ");
                if(!(offsetIdx == -1) && !(query.toUpperCase().indexOf("ROWS FETCH NEXT", offsetIdx) == -1)){
                    mssqlPaginationClause = query.substring(offsetIdx);
                    query = query.substring(0 , offsetIdx);
                }
            }

            // Internal queries skip all of this, so sprop stays null. In that case the date column
            // indexes come from the "date_column_indexes" property instead.
            if (!isInternalQuery) {
                query = ReportUtil.parseDateCriteriaColumns(query, null);
                query = ReportUtil.getInstance().fillDate(query);
                query = query.replaceAll("##", ",");
                //To replace <SITE_CRITERIA> tag with right criteria
                if (query.indexOf("<SITE_CRITERIA>") >= 0) {
                    query = query.replaceAll("<SITE_CRITERIA>", getSiteCriteria(query));
                }
                // parseDateColumns returns the rewritten SQL under "SQL", plus the
                // "DATE_FUNCTION_CI" and "DATE_FORMAT" entries that the page setup uses later.
                sprop = ReportUtil.parseDateColumns(query);
                query = (String) sprop.get("SQL");
                    if(("mssql").equals(dbserver)) {
                        query = ReportUtil.getInstance().changeMSSQLCompatibleSQLQuery(query);
                    }
                    else if(("postgres").equals(dbserver)) {
                        ReportUtil.getInstance().isPOSTGRESQLFunctionsAlreadyCreated();
                    }
            }
            String report_type = null;
            Connection conn = null;
            Statement stmt = null;

            try {
                // Internal and flexi-export queries use the application's normal connection. All
                // user queries go through the read-only user connection.
                if (isInternalQuery || is_from_flexi_export) {
                    conn = RelationalAPI.getInstance().getConnection();
                } else {
                    try {
                        String userCreated = ReportDataUtil.getInstance().getReportConfigParamValue("ROUser", "Use_ROUser");
                        DBAdapter dbAdapter = RelationalAPI.getInstance().getDBAdapter();
                        // When the config flag exists and is false on a bundled database, table
                        // access is revoked first, and the flag is then set true so this runs only
                        // once.
                        if(userCreated!=null && Boolean.parseBoolean(userCreated)==false && dbAdapter.isBundledDB())
                        {
                            ReportUtil.getInstance().revokeTableAccessPermissions();
                            ReportDataUtil.getInstance().updateReportConfigParamValue("ROUser", "Use_ROUser", Boolean.TRUE.toString());
                        }
                        conn = ReportUtil.getInstance().getReadOnlyUserConnection();
                    } catch (Exception exception) {
                        // An "already exists" failure means the read-only user is already present.
                        // The flag is marked true and the connection retried; any other failure is
                        // wrapped in a RuntimeException.
                        if (!exception.getMessage().contains("already exists")) {
                            logger.log(Level.INFO, "Report :: Failed to connect with Reports User :: {0}",  exception.getMessage());
                            throw new RuntimeException(exception);
                        }
                        ReportDataUtil.getInstance().updateReportConfigParamValue("ROUser", "Use_ROUser", Boolean.TRUE.toString());
                        conn = ReportUtil.getInstance().getReadOnlyUserConnection();
                    }
                }
                // A scrollable result set is required because the row probe before filling calls
                // rs.beforeFirst() to rewind.
                stmt = conn.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE,ResultSet.CONCUR_READ_ONLY);
                if("postgres".equals(dbserver))
                {
                   // The current helpdesk id is placed in the session before the query runs. Every
                   // server other than postgres takes the SQL Server path below.
                   stmt.execute("SET LOCAL sdp.helpdeskid = "+MDHThreadLocal.getHelpdesk());
                }
                else
                {
                    // Only the first two characters of the version string are parsed. "13.00..."
                    // gives 13 and uses sp_set_session_context; "11.0..." or a null version
                    // (default 10) uses SET CONTEXT_INFO. If either statement fails,
                    // createMSSQLFunctions runs and the error is not rethrown.
                    String dbVersion = DBUtilities.getInstance().getDbVersion();
                    Long sqlVersion = 10L;
                    if(dbVersion!=null)
                    {
                        sqlVersion = Long.parseLong(dbVersion.substring(0,2));
                    }
                    try {                        
                        if(sqlVersion>12L)
                        {
                            stmt.execute("DECLARE @HELPDESKID INT = "+MDHThreadLocal.getHelpdesk()+" EXEC sys.sp_set_session_context @key = N\'HELPDESKID\', @value = @HELPDESKID;");
                        }
                        else
                        {
                            stmt.execute("SET CONTEXT_INFO "+MDHThreadLocal.getHelpdesk());
                        }
                    } catch (Exception ee) {
                        ReportUtil.getInstance().createMSSQLFunctions();
                    }
                }
                String helpdeskQuery = null;
                SelectQueryStatement statement = null;
                FromTableFetcher fromTableFetcher = null;
                HashMap<Integer, ArrayList<String>> selectTableColumnMap = null;
                try {
                    if (!isInternalQuery) {
                        // User queries must pass FilterReadOnlyQueries, or they fail with the
                        // localized invalid-query message.
                        String invalidQueryMessage = bnd.getString("sdp.reports.invalid.sqlquery");
                        if (!FilterReadOnlyQueries.isReadOnly(query)) {
                            throw new Exception(invalidQueryMessage);
                        }
                    }
                    // helpdeskQuery is the text that actually runs. query stays the user-facing
                    // form used for the restricted-table scan and the final log.
                    helpdeskQuery = query;
                    try {
                        if (!isInternalQuery) {
                            // When the replacer rewrites old table names, newlines become spaces
                            // in the new text. A replacer failure is logged and recorded through
                            // addInFile(false, ...), and the report continues with the unreplaced
                            // query.
                            OldSchemaReplacer replacer = new OldSchemaReplacer(helpdeskQuery).replace();
                            isQueryChanged = replacer.isReplaced;
                            if (isQueryChanged) {
                                updatedQuery = replacer.newQuery;
                                updatedQuery = updatedQuery.replace("\n", " ");
                                helpdeskQuery = updatedQuery;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        if(reportId != null) {
                            addInFile(false, reportId, reportTitle, oldQuery, updatedQuery, null, sprop);
                        }
                        logger.log(Level.FINE, "Report :: Exception occurred while replacing old table for the query: {0}", query);
                    }
                    helpdeskQuery = MDHSettings.getInstance().updateHelpdeskCriteriaForReport(helpdeskQuery);
                    helpdeskQuery = FormulaEncoder.encode(helpdeskQuery);

                    // Stored before the stability restriction, so this property holds the
                    // helpdesk-scoped and formula-encoded query.
                    ReportUtil.getInstance().setUserReportProperties(userId+"_helpdesk_report_query", helpdeskQuery);
                    // Skipped when the helpdesk id is -1, or for a list-view export whose
                    // entity_name is an asset/CMDB module entity. When it applies, the returned
                    // value replaces helpdeskQuery entirely.
                    if (MDHThreadLocal.getHelpdesk() != -1 && (!fromListViewExport || prop.getProperty("entity_name") == null || !(ReportUtil.getInstance().getAssetCMDBModuleEntityNames().contains(prop.getProperty("entity_name"))))) {
                        helpdeskQuery = ReportStabilityUtil.getInstance().applyReportStabilityRestriction(this.userId, ReportStabilityUtil.Operation.GENERATE_QUERY_REPORT, req == null, isPaginationRequired);
                    }

                    // Two scans guard reserved and internal tables. The first parses query with
                    // SwisSQL and compares its FROM tables case-insensitively. The second searches
                    // the raw text of query and of the schema-replaced query with a regular
                    // expression.
                    if (!isInternalQuery && !is_from_flexi_export) {
                        List<String> tableList = new ArrayList<>(ReportUtil.getInstance().initReservedTableList());
                        tableList.addAll(new ArrayList(ReportUtil.getInstance().getInternalReservedTables()));

                        statement = (SelectQueryStatement) new SwisSQLAPI(query).parse();
                        // The FROM table list is cleared before the new FromTableFetcher is built,
                        // so tables from an earlier parse are not counted again.
                        FromTableFetcher.clearFromTables();
                        fromTableFetcher = new FromTableFetcher(statement);
                        Set<Object> fromtableSet = fromTableFetcher.getFromTablesList();
                        Set<String> common = new HashSet<>();
                        for (Object fromTable : fromtableSet) {
                            for (Object reservedTable : tableList) {
                                if (fromTable instanceof String && ((String)fromTable).equalsIgnoreCase((String)reservedTable)) {
                                    common.add(((String) fromTable));
                                }
                            }
                        }
                        List<String> checkedQueries = new ArrayList<>();
                        checkedQueries.add(query);
                        if (updatedQuery != null) {
                            checkedQueries.add(updatedQuery);
                        }
                        for (String reservedTable : tableList) {
                            // The pattern matches the table name as a whole word only where no
                            // later word in the text begins with that name. Example: reserved
                            // "Foo" in "select * from foo" matches and adds "foo". Table names go
                            // into the regex unquoted.
                            Pattern pattern = Pattern.compile("\\b"+ reservedTable + "\\b(?!.*\\b" + reservedTable + "\\w*\\b)", Pattern.CASE_INSENSITIVE);
                            for (String checkedQuery : checkedQueries) {
                                Matcher queryMatcher = pattern.matcher(checkedQuery);
                                if (queryMatcher.find()) {
                                    common.add(reservedTable.toLowerCase());
                                }
                            }
                        }
                        // Any hit from either scan aborts with every offending name joined by
                        // commas.
                        if (!common.isEmpty()) {
                            logger.log(Level.SEVERE, "Report :: Restricted table(s) ''{0}'' found in the query", String.join(",", common));
                            throw new Exception("Restricted table(s) found in query: "+String.join(",", common));
                        }
                    }
                    if(!("").equals(mssqlPaginationClause)){
                        helpdeskQuery =helpdeskQuery+mssqlPaginationClause;

                    }
                    // API callers get the final query here. The finally blocks still close the
                    // connection and end the stability operation.
                    if(isApi){
                        return helpdeskQuery;
                    }
                    try
                    {
                        // On "permission denied", the read-only user is reconfigured and the query
                        // retried once on the same statement. Any other error is rethrown.
                        rs = ReportUtil.executeReportQuery(helpdeskQuery, stmt);
                    }
                    catch(Exception exception){
                        if (exception.getMessage() != null && exception.getMessage().contains("permission denied")) {
                            ReportUtil.getInstance().configureReadOnlyUser();
                            rs = ReportUtil.executeReportQuery(helpdeskQuery, stmt);
                        } else {
                            throw exception;
                        }
                    }
                    if (req != null && helpdeskQuery != null) {
                        ReportUtil.getInstance().populateUserAuditLog("Execute_Report_Query", helpdeskQuery, "qtabular_reports", req,null);
                    }

                    // The column count is stored under userId+"_columnCount" for later use.
                    if (rs != null && rs.getMetaData() != null) {
                        ReportUtil.getInstance().setUserReportProperties(userId+"_columnCount", rs.getMetaData().getColumnCount());
                    }

                    try {
                        // Builds a map from the 1-based select position to [table, column], only
                        // for items that are a single bare column. i counts every item, so
                        // positions line up with result columns. Example: "SELECT w.title,
                        // COUNT(*) FROM WorkOrder w" gives {1: [WorkOrder, title]} when aliasMap
                        // maps w to WorkOrder, and no entry for 2. For internal and flexi-export
                        // queries fromTableFetcher stays null, so this ends in the catch and the
                        // map stays null.
                        SelectQueryStatement parsed = (SelectQueryStatement) new SwisSQLAPI(helpdeskQuery).parse();
                        Vector selectColumns = parsed.getSelectStatement().getSelectItemList();
                        int i=1;
                        for (Object object : selectColumns) {
                            if (object instanceof SelectColumn) {
                                SelectColumn selectColumn = (SelectColumn) object;
                                Vector selectColumnExpression = selectColumn.getColumnExpression();
                                if (selectColumnExpression.size() == 1 && selectColumnExpression.get(0) != null && selectColumnExpression.get(0) instanceof TableColumn) {
                                    TableColumn selectTableColumn = (TableColumn) selectColumnExpression.get(0);
                                    ArrayList<String> tc = new ArrayList<>();
                                    String tableAliasName = selectTableColumn.getTableName();
                                    // Strip enclosing brackets or double quotes from the table and column names
                                    if (tableAliasName != null && tableAliasName.startsWith("[") && tableAliasName.endsWith("]")) {
                                        tableAliasName = tableAliasName.substring(1, tableAliasName.length() - 1);
                                    }
                                    if (tableAliasName != null && tableAliasName.startsWith("\"") && tableAliasName.endsWith("\"")) {
                                        tableAliasName = tableAliasName.substring(1, tableAliasName.length() - 1);
                                    }
                                    tableAliasName = fromTableFetcher.aliasMap.get(tableAliasName)!=null ? fromTableFetcher.aliasMap.get(tableAliasName) : tableAliasName; //To get original table name from alias
                                    String columnName = selectTableColumn.getColumnName();
                                    if (columnName.startsWith("[") && columnName.endsWith("]")) {
                                        columnName = columnName.substring(1, columnName.length() - 1);
                                    }
                                    if (columnName.startsWith("\"") && columnName.endsWith("\"")) {
                                        columnName = columnName.substring(1, columnName.length() - 1);
                                    }
                                    tc.add(tableAliasName);
                                    tc.add(columnName);
                                    if(selectTableColumnMap == null) {
                                        selectTableColumnMap = new HashMap<>();
                                    }
                                    selectTableColumnMap.put(i, tc);
                                }
                            }
                            i++;
                        }

                    } catch(Exception e) {
                        logger.log(Level.INFO, "Report :: Exception while fetching select columns for href query reports");
                    }
                    // Schema-replaced queries that ran are recorded as successes, keyed by report
                    // id.
                    if(reportId != null && isQueryChanged) {
                        addInFile(true, reportId, reportTitle, oldQuery, updatedQuery, helpdeskQuery, sprop);
                    }
                } catch (Exception e) {
                    logger.log(Level.INFO, "Query Report :: ", e);
                    if((e.getMessage() != null) && e.getMessage().contains("ERROR: canceling statement due to user request"))
                    {
                        throw new ReportException(bnd.getString("sdp.reports.reportGenerationTimedOut"), 70004L);
                    }
                    else{
                        logger.log(Level.INFO, "Report :: Exception occurred for the query: {0}", helpdeskQuery);
                        if(reportId != null) {
                            addInFile(false, reportId, reportTitle, oldQuery, updatedQuery, helpdeskQuery, sprop);
                        }
                        if(req != null) {
                            req.setAttribute("error", e.getMessage());
                        }
                    }
                    throw e;
                }

                // Probes for a first row and rewinds, so the data source starts reading at row
                // one.
                if (rs.next()) {
                    rs.beforeFirst();
                }
                map.put("title", reportTitle);
                logBuffer.append("Report Title : ").append(this.getReportTitle());
                logBuffer.append("\n");
                report_type = prop.getProperty("report_type");
                // JasperReports' built-in IS_IGNORE_PAGINATION parameter renders export-all output
                // as one continuous page. PDF is excluded from this.
                if (prop.getProperty("EXPORT_ALL_PAGES") != null && !"PDF".equals(report_type)) {
                    map.put("IS_IGNORE_PAGINATION", new Boolean(true));
                }
                SetupReportPage srp = null;

                try {
                    // The design is rebuilt only on recreate or when the file is missing.
                    // Otherwise the previously compiled .jasper is refilled with the new rows, and
                    // its layout is kept.
                    if (recreate || !(new File(jasper_file)).isFile()) {

                        if (rendererClass == null) {
                            rendererClass = new DefaultReportCustomizer();
                        }

                        srp = new SetupReportPage(rendererClass);
                        srp.setServerURL(ServiceDeskUtil.getInstance().getScheme() + "://" + ServiceDeskUtil.getInstance().getSDWebUrl());

                        // All five sizes must parse. A missing or non-numeric setting jumps to the
                        // catch, which skips the labels, null text and date formats below, while
                        // the design is still built.
                        Hashtable fld = ReportUtil.getInstance().getReportSettingVariables();
                        try {
                            int stext = Integer.parseInt(fld.get("stext_field_size").toString());
                            int text = Integer.parseInt(fld.get("text_field_size").toString());
                            int date = Integer.parseInt(fld.get("date_field_size").toString());
                            int time = Integer.parseInt(fld.get("time_field_size").toString());
                            int number = Integer.parseInt(fld.get("number_field_size").toString());
                            fld.get("date_format").toString();
                            String replace_null_as = prop.getProperty("replace_null_as");
                            if (replace_null_as == null) {
                                replace_null_as = fld.get("replace_null_as").toString();
                            }

                            String created_on_msg = "Created on";
                            String count = "Count";
                            String sum = "Sum";
                            String avg = "Avg";
                            String min = "Min";
                            String max = "Max";
                            String report_summary = "Report Summary";

                            // Labels start as English defaults. If one key lookup throws, that key
                            // and the keys after it keep their defaults.
                            try {
                                created_on_msg = bnd.getString("sdp.reports.default.createdonmsg");
                                count = bnd.getString("sdp.reports.default.summary_count");
                                sum = bnd.getString("sdp.reports.default.summary_sum");
                                avg = bnd.getString("sdp.reports.default.summary_avg");
                                min = bnd.getString("sdp.reports.default.summary_min");
                                max = bnd.getString("sdp.reports.default.summary_max");
                                report_summary = bnd.getString("sdp.reports.default.summary_rs");
                            } catch (Exception e) {
                                ;
                            }
                            srp.setCreatedOni18nMessage(created_on_msg);
                            srp.setCounti18nMessage(count);
                            srp.setAvgi18nMessage(avg);
                            srp.setSumi18nMessage(sum);
                            srp.setMini18nMessage(min);
                            srp.setMaxi18nMessage(max);

                            // replace_null_as is first tried as a resource key; if the lookup
                            // fails, its raw text is shown for nulls.
                            try {
                                replace_null_as = bnd.getString(replace_null_as);
                            } catch (Exception e) {
                                ;
                            }
                            srp.replaceNullValueAs(replace_null_as);

                            String total_rec = "Total records";

                            try {
                                total_rec = bnd.getString("sdp.reports.default.totalrecordsmsg");
                            } catch (Exception e) {
                            }
                            srp.setTotalRecordsi18nMessage(total_rec);

                            srp.setFieldSize(stext, text, date, time, number);

                            srp.setDateFormat(ServiceDeskUtil.getInstance().getTimeFormatForUser(userId));       //For specific date formats
                            srp.setGroupDateFormat(ServiceDeskUtil.getInstance().getDateFormatForUser(userId));  //For date only

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        if (prop.getProperty("logo") != null) {
                            srp.setLogo(prop.getProperty("logo"));
                        }

                        // Every later setup step reads column details from this wrapped metadata
                        // rather than the raw ResultSetMetaData.
                        ResultSetMetaData rsm = new SDMetaDataWrapper(rs.getMetaData(), fromListViewExport);

                        Locale locale = null;
                        if (req == null) {
                            locale = ReportUtil.getInstance().getLocale(userId);
                        } else {
                            locale = ResourcesUtil.getInstance().getLocale(req);
                        }

                        if (sprop != null) {
                            srp.setDateColumnIndexes((Vector) sprop.get("DATE_FUNCTION_CI"));
                            Hashtable date_formats = (Hashtable) sprop.get("DATE_FORMAT");
                            if (date_formats != null) {
                                srp.setDateColumnFormat(date_formats);
                            }

                        } else if (isInternalQuery) {
                            srp.setDateColumnIndexes((Vector) prop.get("date_column_indexes"));
                        }
                        ColumnData group_column = null;
                        ArrayList cnt = null;
                        ArrayList sum = null;
                        ArrayList avg = null;
                        ArrayList min = null;
                        ArrayList max = null;

                        if (prop.getProperty("SQL_QUERY") == null) {
                            //Grouping is applied only when the query is not passed in as SQL_QUERY
                            group_column = ReportUtil.getGroupColumn(oldQuery, rsm);
                        }

                        // Summary columns come only from request parameters, so scheduled runs
                        // without a request get no summaries.
                        if (req != null) {
                            cnt = getSummaryColumn(req, "qcount", rsm);
                            sum = getSummaryColumn(req, "qsum", rsm);
                            avg = getSummaryColumn(req, "qavg", rsm);
                            min = getSummaryColumn(req, "qmin", rsm);
                            max = getSummaryColumn(req, "qmax", rsm);
                        }

                        // Any requested summary keeps columns that are empty, because
                        // removeEmptyColumn is turned off.
                        if (cnt != null || sum != null || avg != null || min != null || max != null) {
                            srp.removeEmptyColumn(false);
                        }

                        srp.addFields(rsm, group_column, locale.getLanguage());

                        String address = bnd.getString("sdp.reports.customreport.generatedby") + " ";
                        address = address + ReportUtil.getInstance().getUserName(userId);

                        // Custom-schedule reports omit the organization address and the "generated
                        // by" line.
                        if (!fromCustomSchedule) {
                            srp.addOrganization(ReportUtil.getInstance().getOrganizationAddress(), address, false, locale, false);
                        }

                        // A grouped report gets group bands with the summaries and a grouped
                        // header. Otherwise a flat header is added.
                        if (group_column != null) {
                            srp.addGroupColumn(group_column, ReportUtil.getInstance().getSQLColumnDetails(rsm, group_column), cnt, sum, avg, min, max);
                            srp.addPageHeader(rsm, group_column, false);
                        } else {
                            srp.addPageHeader(rsm, null, true);
                        }

                        srp.addDetails(rsm, group_column, selectTableColumnMap);

                        String noDataMessage = ReportUtil.getInstance().getNoDataMessage();
                        srp.addNoDataMessage(noDataMessage);
                        JasperDesign jd = srp.getDesign();
                        // The compiled design is written to jasper_file, which the fill step below
                        // reads back.
                        CompiledReportCache.compileReportToFile(jd, jasper_file);
                    }

                    // The virtualizer is bound to this thread for the fill. The outer finally
                    // cleans it up and unbinds it.
                    virtualizer = getVirtualizer();

                    JRVirtualizationHelper.setThreadVirtualizer(virtualizer);
                    CustomDataSource cs = null;
                    // The transforming data source is used only under an MSP license, with
                    // customSource, in a list-view export, and when a non-empty
                    // "column_transformer" map is given.
                    if (ServiceDeskUtil.isMSPLicense() && customSource && fromListViewExport) {
                        Map transformerMap = prop.containsKey("column_transformer") ? (Map)prop.get("column_transformer") : null;
                        if(transformerMap != null && transformerMap.size()>0) {
                          cs = new SDCustomDataSource(rs, transformerMap);
                        } else {
                          cs = new CustomDataSource(rs);
                        }
                    } else {
                        cs = new CustomDataSource(rs);
                    }
                    print = ReportStabilityUtil.getInstance().fillReport(this.userId, jasper_file, map, null, cs);
                    
                } catch (Exception e) {
                    e.printStackTrace();
                    if(req != null) {
                        req.setAttribute("error", e.getMessage());
                    }
                    throw e;
                }
            } finally {
                // Result set, statement and connection are closed before export. The filled
                // JasperPrint no longer needs them.
                DBUtilities.closeQuietly(rs);
                DBUtilities.closeQuietly(stmt);
                DBUtilities.closeQuietly(conn);
            }
            // The page count is stored so later page requests know the total.
            noOfPagesForQ = print.getPages().size();
            ReportUtil.getInstance().setUserReportProperties(userId+"_noOfPagesForQ", new Long(noOfPagesForQ));
            boolean isCSVXLS = false;
            if (print == null) {
                throw new Exception("Unable to generate html file!!!");
            }

            Exporter exporter = ReportUtil.getInstance().getReportExporter(report_type, byteArrayOutputStream, print);
            boolean noHeader = prop.containsKey("no_header") ? ((Boolean) prop.get("no_header")).booleanValue() : false;

            // Headers are removed when no_header is true, or when removeTitle contains the
            // lowercased type followed by a comma and the module is export, schedule_export or a
            // list-view export. Example: removeTitle "csv,xls," with type "CSV" contains "csv,".
            if (noHeader || ((ReportUtil.getInstance().getReportSettingVariables().get("removeTitle").toString())).contains(report_type.toLowerCase() + ",") && ("export".equals(prop.getProperty("module")) || "schedule_export".equals(prop.getProperty("module")) || fromListViewExport)) {
                exporter.setConfiguration(ReportUtil.getInstance().getHeaderRemovedExportConfiguration(report_type));
            }

            // Interactive runs that are not export-all export only the first page (index 0).
            if (prop.getProperty("EXPORT_ALL_PAGES") == null && req != null && noOfPagesForQ > 0) {
                exporter.setConfiguration(ReportUtil.getInstance().getHtmlPageReportConfiguration(0));
            }
            exporter.exportReport();
            // For interactive, non-preview runs, the parameter map and the filled print are saved
            // so other pages can be exported later without refilling.
            if (req != null && prop.getProperty("EXPORT_ALL_PAGES") == null && !"print_preview".equals(req.getParameter("module"))) {
                ReportUtil.getInstance().setUserReportProperties(userId+"_previewmap", map);
                ReportUtil.getInstance().writeJasperPrintIntoFile(print, this.userId);
            }

        } catch (Exception e) {
            e.printStackTrace();
            if(req != null) {
                req.setAttribute("error", e.getMessage());
            }
            throw e;
        } finally
        {
            if (virtualizer != null) {
                virtualizer.cleanup();
            }
            JRVirtualizationHelper.clearThreadVirtualizer();
            ReportStabilityUtil.getInstance().endReportOperation(this.userId);
            // Closing a ByteArrayOutputStream has no effect on its contents, so the stream
            // returned below still holds the export.
            IOUtils.closeQuietly(byteArrayOutputStream);
        }

        long endTime = System.currentTimeMillis();
        logBuffer.append("Report finished at  ").append(ReportUtil.getInstance().getCurrentTimeStamp());
        logBuffer.append("\n");
        // Integer division gives whole seconds: 2500 ms is logged as 2.
        logBuffer.append("Time Taken (in secs)  : ").append((endTime - startTime) / 1000);
        logBuffer.append("\n");
        logBuffer.append("No of pages : ").append(noOfPagesForQ);
        logBuffer.append("\n");
        logBuffer.append("Report Type: ").append("Query Report");
        logBuffer.append("\n");
        logBuffer.append("Report Format: ").append(prop.getProperty("report_type"));
        logger.log(Level.INFO, "Report :: Report Details are {0}", logBuffer);
        String log_query = ReportUtil.getInstance().fillDate(query);
        log_query = ReportUtil.getInstance().replaceEncryptionMethods(query);
        logger.log(Level.FINE, "Report :: Report Query: {0}", log_query);
        //To populate the system log with report details
        try {
            // A failure to write the system log is only logged, so the report is still returned.
            ServiceDeskUtil.getInstance().populateSystemLog("Reports", "", ReportUtil.getInstance().getTrimmedLogMessage(logBuffer), "", 2, 4);
        } catch (Exception ex) {
            logger.log(Level.INFO, "Report :: Exception occurred on populating System logs");
        }
        return byteArrayOutputStream;
    }
    
}
