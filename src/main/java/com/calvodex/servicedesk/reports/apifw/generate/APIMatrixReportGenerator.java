/*
 * Builds matrix (cross-tab) reports from API data and renders them through JasperReports.
 * runReport and the four-argument generateReport both end in the five-argument generateReport,
 * which does the work in order. It fetches rows through getReportData, then builds a JasperDesign
 * for either a simple layout (top, left and count column) or an advanced one (up to five row
 * groups and five column groups). It compiles that design to a per-user .jasper file and hands the
 * file and rows to the inherited generateReport overload. The class holds one shared instance and
 * uses the inherited apiReportUtil, apiReportConfig and dateCriteriaList fields.
 */
package com.calvodex.servicedesk.reports.apifw.generate;

import com.adventnet.servicedesk.reports.form.CustomReportHandlerForm;
import com.adventnet.servicedesk.reports.utils.ColumnData;
import com.adventnet.servicedesk.reports.utils.ReportException;
import com.adventnet.servicedesk.reports.utils.ReportStabilityUtil;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.adventnet.servicedesk.reports.utils.SetupAdvancedMatrixReportPage;
import com.adventnet.servicedesk.reports.utils.SetupMatrixReportPage;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.reports.apifw.config.APIMatrixReportConfig;
import com.calvodex.servicedesk.reports.apifw.config.APIReportConfig;
import com.calvodex.servicedesk.reports.apifw.utils.APIReportUtil;
import com.calvodex.servicedesk.reports.utils.CompiledReportCache;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import net.sf.jasperreports.engine.design.JasperDesign;

import org.json.JSONArray;

public class APIMatrixReportGenerator extends APIReportGenerator {

    private final Logger logger = Logger.getLogger(APIMatrixReportGenerator.class.getName());
    /**
     * Shared instance, created on the first getInstance call and returned by every later call.
     */
    private static APIMatrixReportGenerator apiMatrixReportGenerator = null;

    /**
     * Private so that instances only come from getInstance.
     */
    private APIMatrixReportGenerator() {

    }

    public static APIMatrixReportGenerator getInstance() {

        if(apiMatrixReportGenerator == null) {
            apiMatrixReportGenerator = new APIMatrixReportGenerator();
        }

        return apiMatrixReportGenerator;
    }

    @Override
    public void runReport(Long userId,HttpServletRequest req,CustomReportHandlerForm crf) throws Exception {
        // The report type code is 4 when the form's matrix type is "advanced" and 3 otherwise. The
        // returned config is later cast to APIMatrixReportConfig, so it must be of that subtype.
        APIReportConfig rc = APIReportConfig.getInstance().getAPIReportConfig(req, crf, ("advanced".equals(crf.getMatrixReportType())?4:3));
        rc.setOwnerId(userId);
        Properties prop = ReportUtil.getInstance().getProperties(req);
        // isWidget is false here, so the stream is stored on the request by this method and not
        // inside generateReport.
        req.setAttribute("report", generateReport(rc, req, prop, userId, false));
        req.setAttribute("graph_view_status", "false");
    }

    @Override
    protected Hashtable getReportData(APIReportConfig rc) throws Exception
    {
        APIMatrixReportConfig mrc = (APIMatrixReportConfig) rc;
        // The parent's data step runs first and its returned table is discarded; the inherited
        // dateCriteriaList is read only after it.
        super.getReportData(mrc);

        String entityName = mrc.getEntityName();
        // generateReport reads this table by the Integer keys 1 (a JSONArray of rows) and 2 (a
        // Boolean hasMoreRows), so the result map copied in below must use those keys.
        Hashtable data = new Hashtable(2);

        String[] display_cols;
        // An advanced report asks for eleven columns: five row groups, five column groups and the
        // count column. A simple report asks for only the top, left and count columns.
        if("advanced".equals(mrc.getMatrixType())) {
            display_cols = new String[] { mrc.getGroupBy1(), mrc.getGroupBy2(), mrc.getGroupBy3(), mrc.getGroupBy4(),mrc.getGroupBy5(),
                    mrc.getColumnGroup1(),mrc.getColumnGroup2(),mrc.getColumnGroup3(), mrc.getColumnGroup4(),mrc.getColumnGroup5(),
                    mrc.getCountColumn()
            };
        }
        else {
            display_cols = new String[] { mrc.getTopColumn(), mrc.getLeftColumn(), mrc.getCountColumn() };
        }

        // This list, not the raw array, feeds both the fetch and the row limit computed for it
        // below.
        ArrayList<String> displayCols = apiReportUtil.convertToArrayList(display_cols,true);

        logger.log(Level.INFO, "API Matrix Report :: Get Report data From API Begins");
        // The fetch starts at offset 0 and is capped by getRowCountForAPIReport for these columns.
        // The user id comes from ServiceDeskUtil's current user, not from the owner id set on the
        // config.
        HashMap result = APIReportUtil.getInstance().getResultMap(displayCols, entityName, mrc.getCriteriaList(), dateCriteriaList, null, null, 0,
                ReportStabilityUtil.getInstance().getRowCountForAPIReport(displayCols, entityName), ServiceDeskUtil.getInstance().getUserId(),null, true);

        data.putAll(result);
        logger.log(Level.INFO, "API Matrix Report :: Fetched Report data successfully");

        return data;
    }

    public ByteArrayOutputStream generateReport(APIReportConfig rc, HttpServletRequest req, Properties prop, Long userId, boolean isWidget) throws Exception {
        logger.log(Level.INFO, "API Matrix Report :: Generation Begins");

        APIMatrixReportConfig mrc = (APIMatrixReportConfig) rc;
        long startTime = System.currentTimeMillis();
        String reportId = prop.getProperty("reportId");
        ReportUtil reportUtil = ReportUtil.getInstance();
        StringBuffer logBuffer = new StringBuffer();
        // The compiled design goes under the report directory in a folder named by user id. For
        // example, user 5 and report "12" give <dir>/5/12.jasper, while a run without a reportId
        // writes <dir>/5/temp.jasper, replacing any earlier unsaved run by that user.
        String jasper_file = ReportUtil.getInstance().getReportDirectory();
        // Creates the user folder first so that compileReportToFile has a directory to write into.
        if (!new File(jasper_file + File.separator + userId).isDirectory()) {
            new File(jasper_file + File.separator + userId).mkdirs();
        }
        if (reportId != null) {
            jasper_file += File.separator + userId + File.separator + reportId + ".jasper";
        } else {
            jasper_file += File.separator + userId + File.separator + "temp.jasper";
        }

        logBuffer.append("ReportID : ").append(reportId);
        logBuffer.append("\n");
        logBuffer.append("Report started by userid").append(userId).append(" on ").append(ReportUtil.getInstance().getCurrentTimeStamp());
        logBuffer.append("\n");

        // Uses the request's locale when there is a request, and otherwise the locale stored for
        // the user.
        Locale locale = null;
        if (req != null) {
            locale = ResourcesUtil.getInstance().getLocale(req);
        } else {
            locale = ResourcesUtil.getInstance().getLocale(userId);
        }

        SDResourceBundle bnd = new SDResourceBundle(locale);
        long start = System.currentTimeMillis();
        ByteArrayOutputStream byteArrayOutputStream = null;
        try {
            Hashtable data = this.getReportData(mrc);
            long end = System.currentTimeMillis();
            long elapsedMillis = end - start;
            logger.log(Level.FINE, "API Matrix Report :: Total Time taken... = {0}", elapsedMillis);
            // Keys 1 and 2 are the rows and the more-rows flag put in by getReportData.
            JSONArray rows = (JSONArray) data.get(1);
            Boolean hasMoreRows = (Boolean) data.get(2);
            // Empty data is an error (code 70006) only when there is no request. With a request
            // the run continues and renders an empty report.
            if ((req == null) && (rows.length() == 0)) {
                throw new ReportException("No data available to generate report", 70006L);
            }
            // Widgets are told through the request whether the report is empty.
            if ((req != null) && (isWidget)) {
                req.setAttribute("isEmptyReport", rows.isEmpty());
            }
            HashMap map = new LinkedHashMap();
            // JasperReports' IS_IGNORE_PAGINATION parameter makes the whole report render as one
            // unbroken page.
            map.put("IS_IGNORE_PAGINATION", Boolean.valueOf(true));
            map.put("title", mrc.getReportTitle());
            logBuffer.append("Report Title : ").append(rc.getReportTitle());
            logBuffer.append("\n");
            String dateFilterColumn = mrc.getDateFilterColumn();
            String preDateFilterType = mrc.getPreDateFilterType();
            // A date filter column of null or "-1" means no date parameters are added.
            if ((dateFilterColumn != null) && (!"-1".equals(dateFilterColumn))) {
                // For a predefined filter, the type name is lowercased with spaces turned to
                // underscores; "Last Week", for example, becomes "last_week". getFromToDate then
                // returns a two-element list of from and to dates.
                if ("predefined".equals(preDateFilterType)) {
                    String filter_type = reportUtil.getDateFilterTypeName(rc.getDateFilterType());
                    filter_type = filter_type.toLowerCase().replaceAll(" ", "_");
                    ArrayList fromToDates = ReportUtil.getInstance().getFromToDate(filter_type);
                    map.put("fromdate1", fromToDates.get(0));
                    map.put("todate1", fromToDates.get(1));
                } else {
                    // For a custom range, each bound is added only when its long value is not
                    // empty; the upper bound is taken at day end.
                    if (!reportUtil.getDateLongValue(mrc.getPreFromDate()).equals("")) {
                        map.put("fromdate1", new Long(reportUtil.getDateLongValue(mrc.getPreFromDate())));
                    }
                    if (!reportUtil.getDateLongValue(mrc.getPreToDate(), "DayEnd").equals("")) {
                        map.put("todate1", new Long(reportUtil.getDateLongValue(mrc.getPreToDate(), "DayEnd")));
                    }
                }
            }
            // Maps column ids to ColumnData for the entity; both layouts look their columns up
            // here.
            HashMap colDetails = apiReportConfig.getColumnDetailsHash(mrc.getEntityName());
            // The layout is chosen by getMatrixType, as getReportData chose its columns, so the
            // fetched columns fit the design.
            if ("simple".equals(mrc.getMatrixType())) {
                SetupMatrixReportPage smrp = new SetupMatrixReportPage();
                Hashtable fld = ReportUtil.getInstance().getReportSettingVariables();
                fld.get("date_format").toString();
                // If reading or parsing any setting fails, the error is logged and the remaining
                // setters in this block are skipped, so the page keeps whatever it had for those
                // values.
                try {
                    int width = Integer.parseInt(fld.get("cell_width").toString());
                    int height = Integer.parseInt(fld.get("cell_height").toString());
                    String created_on_msg = "Created on";
                    String total_msg = "Total";
                    // The English defaults stay when the bundle lookup throws. If only the second
                    // lookup fails, the translated "Created on" is kept alongside the default
                    // "Total".
                    try {
                        created_on_msg = bnd.getString("sdp.reports.default.createdonmsg");
                        total_msg = bnd.getString("sdp.common.total");
                    } catch (Exception ex) {
                    }
                    smrp.setCreatedOni18nMessage(created_on_msg);
                    smrp.setTotali18nMessage(total_msg);
                    // The replace_null_as setting is looked up as a resource key. When that fails,
                    // the raw setting text is shown in place of nulls.
                    String replace_null_as = fld.get("replace_null_as").toString();
                    try {
                        replace_null_as = bnd.getString(replace_null_as);
                    } catch (Exception ex) {
                    }
                    smrp.replaceNullValueAs(replace_null_as);
                    smrp.setCellWidth(width);
                    smrp.setCellHeight(height);
                    // setDateFormat receives the user's time format, and setGroupDateFormat
                    // receives the user's date format.
                    smrp.setDateFormat(ServiceDeskUtil.getInstance().getTimeFormatForUser(userId));
                    smrp.setGroupDateFormat(ServiceDeskUtil.getInstance().getDateFormatForUser(userId));
                } catch (Exception e1) {
                    logger.log(Level.SEVERE, "API Matrix Report :: Error trace..", e1);
                }
                smrp.setLogo(prop.getProperty("logo"));

                // Adds a "generated by <user name>" line beside the organization address. Any
                // failure silently leaves the line out.
                try
                {
                    String address = bnd.getString("sdp.reports.customreport.generatedby") + " ";
                    address = address + ReportUtil.getInstance().getUserName(userId);
                    smrp.addOrganization(ReportUtil.getInstance().getOrganizationAddress(), address);
                } catch (Exception ex)
                {
                }
                ColumnData top = null;
                ColumnData left = null;
                ColumnData summary_col = null;
                smrp.setDateFilterColumn((ColumnData) colDetails.get(dateFilterColumn));
                top = (ColumnData) colDetails.get(mrc.getTopColumn());
                left = (ColumnData) colDetails.get(mrc.getLeftColumn());
                summary_col = (ColumnData) colDetails.get(mrc.getCountColumn());
                // Without a count column, the left column is summarized instead.
                if (summary_col == null) {
                    summary_col = left;
                }

                // The compiled file at jasper_file is overwritten on every run, so it always
                // matches this design.
                JasperDesign jd = smrp.getJasperDesign(top, left, summary_col, mrc.getSummaryType(), null, locale, isWidget);

                CompiledReportCache.compileReportToFile(jd, jasper_file);
            } else {
                // The advanced layout is set up the same way as the simple one up to the
                // organization line, then described by a key table in place of three columns.
                SetupAdvancedMatrixReportPage smrp = new SetupAdvancedMatrixReportPage();
                Hashtable fld = ReportUtil.getInstance().getReportSettingVariables();
                fld.get("date_format").toString();
                try {
                    int width = Integer.parseInt(fld.get("cell_width").toString());
                    int height = Integer.parseInt(fld.get("cell_height").toString());
                    String created_on_msg = "Created on";
                    String total_msg = "Total";
                    try {
                        created_on_msg = bnd.getString("sdp.reports.default.createdonmsg");
                        total_msg = bnd.getString("sdp.common.total");
                    } catch (Exception ex) {
                    }
                    smrp.setCreatedOni18nMessage(created_on_msg);
                    smrp.setTotali18nMessage(total_msg);
                    String replace_null_as = fld.get("replace_null_as").toString();
                    try {
                        replace_null_as = bnd.getString(replace_null_as);
                    } catch (Exception ex) {
                    }
                    smrp.replaceNullValueAs(replace_null_as);
                    smrp.setCellWidth(width);
                    smrp.setCellHeight(height);
                    smrp.setDateFormat(ServiceDeskUtil.getInstance().getTimeFormatForUser(userId));
                    smrp.setGroupDateFormat(ServiceDeskUtil.getInstance().getDateFormatForUser(userId));
                } catch (Exception e1) {
                    logger.log(Level.SEVERE, "API Matrix Report :: Error trace..", e1);
                }
                smrp.setLogo(prop.getProperty("logo"));
                smrp.setDateFilterColumn((ColumnData) colDetails.get(dateFilterColumn));

                try {
                    String address_org = bnd.getString("sdp.reports.customreport.generatedby") + " ";
                    address_org = address_org + ReportUtil.getInstance().getUserName(userId);
                    smrp.addOrganization(ReportUtil.getInstance().getOrganizationAddress(), address_org);
                } catch (Exception ex) {
                }
                // Holds the layout keys read by SetupAdvancedMatrixReportPage: group-1 to group-5,
                // count_column, column-group-n, column_groupby-n and summary_type.
                Hashtable hash = new Hashtable();

                // Only row groups whose ids pass isValidColumnId are added.
                if (apiReportUtil.isValidColumnId(mrc.getGroupBy1())) {
                    hash.put("group-1", colDetails.get(mrc.getGroupBy1()));
                }

                if (apiReportUtil.isValidColumnId(mrc.getGroupBy2())) {
                    hash.put("group-2", colDetails.get(mrc.getGroupBy2()));
                }
                if (apiReportUtil.isValidColumnId(mrc.getGroupBy3())) {
                    hash.put("group-3", colDetails.get(mrc.getGroupBy3()));
                }
                if (apiReportUtil.isValidColumnId(mrc.getGroupBy4())) {
                    hash.put("group-4", colDetails.get(mrc.getGroupBy4()));
                }
                if (apiReportUtil.isValidColumnId(mrc.getGroupBy5())) {
                    hash.put("group-5", colDetails.get(mrc.getGroupBy5()));
                }
                if (apiReportUtil.isValidColumnId(mrc.getCountColumn())) {
                    hash.put("count_column", colDetails.get(mrc.getCountColumn()));
                }
                // Without a count column, fall back to the deepest row group that is set
                if (hash.get("count_column") == null) {
                    // This checks colDetails for the group id, not whether the group was added
                    // above. For example, with group 5 unset and group 4 a known column,
                    // count_column becomes group-4.
                    if (colDetails.get(mrc.getGroupBy5()) != null) {
                        hash.put("count_column", hash.get("group-5"));
                    } else if (colDetails.get(mrc.getGroupBy4()) != null) {
                        hash.put("count_column", hash.get("group-4"));
                    } else if (colDetails.get(mrc.getGroupBy3()) != null) {
                        hash.put("count_column", hash.get("group-3"));
                    } else if (colDetails.get(mrc.getGroupBy2()) != null) {
                        hash.put("count_column", hash.get("group-2"));
                    } else {
                        hash.put("count_column", hash.get("group-1"));
                    }
                }
                // Column group 1 is always put, without the null check that column groups 2 to 5
                // get.
                hash.put("column-group-1", colDetails.get(mrc.getColumnGroup1()));

                // When a column group is one of the entity's date columns, its matching
                // column_groupby-n value is added beside it.
                HashMap<String, String> advancedMatrixDateColumns = mrc.getDateColumns(mrc.getEntityName());
                if(advancedMatrixDateColumns != null && advancedMatrixDateColumns.containsKey(mrc.getColumnGroup1())){
                    hash.put("column_groupby-1", mrc.getColumnGroupBy1());
                }

                if (colDetails.get(mrc.getColumnGroup2()) != null) {
                    hash.put("column-group-2", colDetails.get(mrc.getColumnGroup2()));
                    if (advancedMatrixDateColumns != null && advancedMatrixDateColumns.containsKey(mrc.getColumnGroup2())) {
                        hash.put("column_groupby-2", mrc.getColumnGroupBy2());
                    }
                }
                if (colDetails.get(mrc.getColumnGroup3()) != null) {
                    hash.put("column-group-3", colDetails.get(mrc.getColumnGroup3()));
                    if (advancedMatrixDateColumns != null && advancedMatrixDateColumns.containsKey(mrc.getColumnGroup3())) {
                        hash.put("column_groupby-3", mrc.getColumnGroupBy3());
                    }
                }
                if (colDetails.get(mrc.getColumnGroup4()) != null) {
                    hash.put("column-group-4", colDetails.get(mrc.getColumnGroup4()));
                    if (advancedMatrixDateColumns != null && advancedMatrixDateColumns.containsKey(mrc.getColumnGroup4())) {
                        hash.put("column_groupby-4", mrc.getColumnGroupBy4());
                    }
                }
                if (colDetails.get(mrc.getColumnGroup5()) != null) {
                    hash.put("column-group-5", colDetails.get(mrc.getColumnGroup5()));
                    if (advancedMatrixDateColumns != null && advancedMatrixDateColumns.containsKey(mrc.getColumnGroup5())) {
                        hash.put("column_groupby-5", mrc.getColumnGroupBy5());
                    }
                }

                // The summary type applies to the count column chosen above.
                hash.put("summary_type", mrc.getSummaryType());
                JasperDesign jd = smrp.getJasperDesign(hash, null, locale, isWidget);

                CompiledReportCache.compileReportToFile(jd, jasper_file);
            }

            map.put("Details", new LinkedHashMap());

            // Renders the compiled file in the format named by the report_type property, passing
            // the fetched rows and hasMoreRows. The flag req != null tells the renderer whether a
            // request is present. The cast requires that overload to return a
            // ByteArrayOutputStream.
            byteArrayOutputStream = (ByteArrayOutputStream) generateReport(rc, jasper_file, prop.getProperty("report_type"), map, req != null, true, rows, hasMoreRows, isWidget, false);
            // Widget callers get the stream on the request from here, so a widget run needs a
            // non-null request.
            if (isWidget) {
                req.setAttribute("report", byteArrayOutputStream);
            }
        } catch (Exception e) {
            throw e;
        } finally {
            // Runs on every exit, including the empty-data ReportException and rendering failures.
            ReportStabilityUtil.getInstance().endReportOperation(userId);
        }
        long endTime = System.currentTimeMillis();
        logBuffer.append("Report finished at  ").append(reportUtil.getCurrentTimeStamp());
        logBuffer.append("\n");
        // Integer division truncates, so 2,500 ms is logged as 2 seconds.
        logBuffer.append("Time Taken (in secs)  : ").append((endTime - startTime) / 1000L);
        logBuffer.append("\n");
        logBuffer.append("No of pages : ").append(rc.getNumberOfPages());
        logBuffer.append("\n");
        logBuffer.append("Report Type: ").append(rc.getReportType());
        logBuffer.append("\n");
        logBuffer.append("Matrix Report Type: ").append(mrc.getMatrixType());
        logBuffer.append("\n");
        logBuffer.append("Report Format: ").append(prop.getProperty("report_type"));
        logger.log(Level.INFO, "API Matrix Report :: Report Details are {0}", logBuffer);

        // The query is written to the user audit log only when there is a request and a show-query
        // value. The category is matrix_report or advanced_matrix_report by matrix type.
        if ((APIReportConfig.getInstance().getReportShowQuery() != null) && (req != null)) {
            if ("simple".equals(mrc.getMatrixType())) {
                ReportUtil.getInstance().populateUserAuditLog("Execute_Report_Query", APIReportConfig.getInstance().getReportShowQuery(), "matrix_report", req, null);
            } else {
                ReportUtil.getInstance().populateUserAuditLog("Execute_Report_Query", APIReportConfig.getInstance().getReportShowQuery(), "advanced_matrix_report", req, null);
            }
        }
        // A failure while writing the system log is logged and does not fail the report that has
        // already been built.
        try {
            ServiceDeskUtil.getInstance().populateSystemLog("Reports", "", reportUtil.getTrimmedLogMessage(logBuffer), "", 2, 4);
        } catch (Exception ex) {
            logger.log(Level.INFO, "API Matrix Report :: Exception occurred on populating System logs");
        }
        return byteArrayOutputStream;
    }

    /**
     * Always runs as a non-widget report. It stores the stream and, read after generation has
     * returned, the config's page count as TOTAL_PAGES.
     */
    @Override
    public void generateReport(APIReportConfig rc, HttpServletRequest req, Properties prop, Long userId) throws Exception {
        APIMatrixReportConfig mrc = (APIMatrixReportConfig) rc;
        req.setAttribute("report", generateReport(mrc, req, prop, userId, false));
        req.setAttribute("TOTAL_PAGES", mrc.getNumberOfPages());
    }
}
