/*
 * Builds a tabular or request-metrics report for one user and returns it as exported bytes in the
 * format named by the report_type property. It resolves the locale and the per-user compiled
 * design paths. It fetches the report and chart queries and stores them as userId-keyed ReportUtil
 * properties, then builds chart data if the report has chart properties. It configures a
 * SetupReportPage with localized labels, field sizes, display, group and aggregate columns,
 * compiles the design to disk and fills it through ReportStabilityUtil on a fresh connection. The
 * fields userId, hrefids, summaryOnly and noOfPages carry state into and out of generateReport, so
 * userId must be set before the call.
 */
package com.adventnet.servicedesk.reports.utils;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.reports.apifw.utils.APIReportUtil;
import com.calvodex.servicedesk.reports.utils.CompiledReportCache;
import com.calvodex.servicedesk.reports.utils.CustomReportContext;
import com.calvodex.servicedesk.reports.zchart.DataConstructor;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import net.sf.jasperreports.engine.JRVirtualizationHelper;
import net.sf.jasperreports.engine.JRVirtualizer;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.ReportContext;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.export.Exporter;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

public class CoreReportDesigner
{
    private static Logger logger = Logger.getLogger(com.adventnet.servicedesk.reports.utils.CoreReportDesigner.class.getName());
    /**
     * Keys the per-user design directory and every per-user property written here, and supplies
     * the locale when no request is given, so it must be set before generateReport runs.
     */
    private Long userId = null;
    /**
     * Column ids passed to setHREFColumns as hyperlink columns, unless links are disabled in the
     * settings or the module is the request metrics report.
     */
    private ArrayList<Long> hrefids = new ArrayList<Long>();
    /**
     * When true, addDetails is skipped, so the design keeps only headers, group sections, footer
     * summaries and the no-data message.
     */
    private boolean summaryOnly = false;

    /**
     * Page count of the last filled print that had pages; it stays 0 when the fill produced no
     * pages and nothing was exported.
     */
    private int noOfPages = 0;

    /**
     * Returns the exported bytes; prop supplies report_type, reportId, logo and module. A null req
     * marks a non-interactive run: the page footer is removed, pagination is ignored for every
     * format except PDF, the chart is embedded as an exported image, the locale comes from userId
     * and no audit entry is written.
     */
    public ByteArrayOutputStream generateReport(HttpServletRequest req, Properties prop) throws Exception
    {
        logger.log(Level.INFO, "Tabular Report :: Generation Begins");
        ReportUtil rpt = ReportUtil.getInstance();
        String report_query = null;
        String chart_query = null;
        // Only "Tabular Reports" and "Request Metrics Report" select a grouping branch below; any
        // other type gets the ungrouped page header.
        String reporttype = getReportType();
        String exportType = prop.getProperty("report_type");
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        long startTime = System.currentTimeMillis();

        long endTime=0;
        StringBuffer logBuffer = new StringBuffer();

        Locale locale = null;
        // Interactive runs take the locale from the request, scheduled or background runs take it
        // from the stored user, so labels and bundle lookups match whoever receives the output.
        if(req != null){
            locale = ResourcesUtil.getInstance().getLocale(req);
        }
        else{
            locale = ResourcesUtil.getInstance().getLocale(Long.valueOf(userId.longValue()));
        }

        String jasper_file = ReportUtil.getInstance().getReportDirectory();
        String excelJasper_File =jasper_file;

        String reportId = prop.getProperty("reportId");

        logBuffer.append("ReportID : ").append(reportId);
        logBuffer.append("\n");

        logBuffer.append("Report started by userid").append(userId).append(" on ").append(rpt.getCurrentTimeStamp());
        logBuffer.append("\n");

        // The per-user directory must exist before the designs are compiled into it further down.
        if(! new File(jasper_file+ File.separator+userId).isDirectory()){
            new File(jasper_file+ File.separator+userId).mkdirs();
        }
        // With userId 7 and reportId 42 the designs become <dir>/7/42.jasper and
        // <dir>/7/Excel_42.jasper; without a reportId they become temp.jasper and
        // Excel_temp.jasper, so every unsaved report of one user reuses the same two files.
        if(reportId != null){
            jasper_file += File.separator+userId+File.separator + reportId + ".jasper";
            excelJasper_File += File.separator+userId+File.separator + "Excel_"+reportId + ".jasper";
        }
        else{
            jasper_file += File.separator+userId+File.separator + "temp.jasper";
            excelJasper_File += File.separator+userId+File.separator + "Excel_temp.jasper";
        }
        Long module_id = getModuleID();

        // The returned table is read by key: report_query, showQuerySQL_query, chart_query and
        // select_query_object.
        Hashtable qry = getQuery(locale, false,false, false, false, true);
        report_query = (String)qry.get("report_query");

        String showQuerySQL = (String)qry.get("showQuerySQL_query");
        // These queries are stored under userId-prefixed keys so later calls for the same user can
        // read them back from ReportUtil.
        rpt.setUserReportProperties(userId+"showQuerySQL_query",showQuerySQL);

        rpt.setUserReportProperties(userId+"_query",report_query);
        chart_query = (String)qry.get("chart_query");
        rpt.setUserReportProperties(userId + "_select_query_object", qry.get("select_query_object"));

        String out_file = null;

        try
        {
            // The query kept for the audit log and the final FINE log is replaced by what
            // ReportStabilityUtil returns for this user and operation; the last argument passes
            // whether the run has no request.
            report_query = ReportStabilityUtil.getInstance().applyReportStabilityRestriction(userId, ReportStabilityUtil.Operation.GENERATE_TABULAR_REPORT, req == null);
            if(chart_query != null)
            {
                rpt.setUserReportProperties(userId+"_chart_query",chart_query);
            }

            HashMap colDetails = rpt.getColumnDetails(module_id, locale);

            JSONObject graph_dt = null;

            // This map is the parameter map passed to fillReport, so every key put here becomes a
            // report parameter; LinkedHashMap keeps insertion order for the log line before the
            // fill.
            Map map = new LinkedHashMap();
            map.put("title", getReportTitle());

            logBuffer.append("Report Title : ").append(getReportTitle());
            logBuffer.append("\n");

            // Without a request the output goes to export only, so the page footer is dropped, and
            // every format but PDF is filled as one continuous page.
            if(req == null)
            {
                map.put("REMOVE_PAGE_FOOTER", "true");

                if(!prop.getProperty("report_type").equals("PDF")){
                    map.put("IS_IGNORE_PAGINATION", true);
                }
            }

            Long dateFilterColumn = getDateFilterColumn();
            String preDateFilterType = getPreDateFilterType();

            if(dateFilterColumn != null){
                // A predefined filter name is normalized before lookup, for example "Last Week"
                // becomes "last_week"; entries 0 and 1 of the returned list become fromdate and
                // todate, and the same range is written into the chart query.
                if("predefined".equals(preDateFilterType)){
                    String filter_type = rpt.getDateFilterTypeName(Integer.parseInt(getDateFilterType()));
                    filter_type = filter_type.toLowerCase().replaceAll(" ", "_");
                    ArrayList ht = rpt.getFromToDate(filter_type);
                    map.put("fromdate", ht.get(0));
                    map.put("todate", ht.get(1));

                    if(chart_query != null)
                    {
                        chart_query = replaceDate(chart_query, ht);
                    }
                }
                else{
                    // For a custom range getDateLongValue returns an empty string when the date is
                    // unusable, so each bound is set only when present; the upper bound is asked
                    // for with "DayEnd".
                    if( !rpt.getDateLongValue(getPreFromDate()).equals("")){
                        map.put("fromdate" , new Long(rpt.getDateLongValue(getPreFromDate())));
                    }
                    if(!rpt.getDateLongValue(getPreToDate(),"DayEnd").equals("")){

                        map.put("todate" , new Long(rpt.getDateLongValue(getPreToDate(),"DayEnd")));
                    }
                }
            }

            // Initializing Virtualizer
            JRVirtualizer virtualizer = null;


            try {
                Connection conn = null;
                ResultSet rs = null;

                /* Generating chart */
                try {
                    // This connection serves only the chart query and is closed in the finally
                    // block below, before the design is built and a second connection is opened
                    // for the fill.
                    conn = DBUtilities.getInstance().getConnection("Generate report");
                    HashMap chartProperties = getChartProperties();
                    // Chart data is built only when the report has chart properties; otherwise
                    // graph_dt stays null and the organization header is added without chart
                    // space.
                    if(chartProperties != null && chartProperties.size() > 0)
                    {
                        rs = ReportUtil.executeReportQuery(chart_query, conn);
                        // A missing reportId is passed as 0L.
                        graph_dt = DataConstructor.getInstance().constructChartData(rs, colDetails, getChartProperties(), false, false,locale,reportId!=null?Long.valueOf(reportId):0L,ReportUtil.getInstance().isListViewEnabledForCharts(module_id));

                        rpt.setUserReportProperties("generatedGraph_" + userId, graph_dt.toString());


                        if(graph_dt != null)
                        {
                            // Non-interactive output embeds the exported chart as the graph
                            // parameter; interactive output leaves the parameter empty and hands
                            // the JSON to the page through the request attribute graph_data.
                            if(req == null)
                                map.put("graph",rpt.exportChart(graph_dt));
                            else
                            {
                                map.put("graph" , "");
                                req.setAttribute("graph_data",graph_dt);
                            }
                        }

                    }

                }finally {
                    DBUtilities.closeQuietly(rs);
                    DBUtilities.closeQuietly(conn);
                }

                // The page builder resolves every column id used below against colDetails, which
                // was loaded for this module and locale.
                SetupReportPage srp = new SetupReportPage(colDetails);
                srp.setCustomizedExcel(ReportUtil.getInstance().isRemoveExcelDatePersonalization());
                srp.setServerURL( ServiceDeskUtil.getInstance().getScheme() + "://" + ServiceDeskUtil.getInstance().getSDWebUrl());

                //Field settings variables
                Hashtable fld = rpt.getReportSettingVariables();
                SDResourceBundle bnd = new SDResourceBundle(locale);

                try{
                    // Any missing or non-numeric setting here throws, is printed, and skips the
                    // rest of this block, so the label, null-text, field-size and date-format
                    // setters after the failing line are never called.
                    int stext = Integer.parseInt(fld.get("stext_field_size").toString());
                    int text = Integer.parseInt(fld.get("text_field_size").toString());
                    int date = Integer.parseInt(fld.get("date_field_size").toString());
                    int time = Integer.parseInt(fld.get("time_field_size").toString());
                    int number = Integer.parseInt(fld.get("number_field_size").toString());

                    String date_format = fld.get("date_format").toString();
                    String replace_null_as = fld.get("replace_null_as").toString();
                    String created_on_msg = "Created on";

                    String count = "Count";
                    String sum = "Sum";
                    String avg = "Avg";
                    String min = "Min";
                    String max = "Max";

                    String report_summary = "Report Summary";


                    try{
                        // The English defaults stay for any label whose lookup throws, and since
                        // all lookups share one try, a failure also leaves every later label in
                        // English.
                        created_on_msg = bnd.getString("sdp.reports.default.createdonmsg");
                        count = bnd.getString("sdp.reports.default.summary_count");
                        sum = bnd.getString("sdp.reports.default.summary_sum");
                        avg = bnd.getString("sdp.reports.default.summary_avg");
                        min = bnd.getString("sdp.reports.default.summary_min");
                        max = bnd.getString("sdp.reports.default.summary_max");

                        report_summary = bnd.getString("sdp.reports.default.summary_rs");

                    }catch(Exception e){
                    }
                    srp.setCreatedOni18nMessage(created_on_msg);
                    srp.setCounti18nMessage(count);
                    srp.setAvgi18nMessage(avg);
                    srp.setSumi18nMessage(sum);
                    srp.setMini18nMessage(min);
                    srp.setMaxi18nMessage(max);

                    srp.setReportSummaryi18nMessage(report_summary);


                    try{
                        // The replace_null_as setting is tried as a bundle key; if the lookup
                        // throws, the raw setting text is used as the replacement.
                        replace_null_as = bnd.getString(replace_null_as);
                    }catch(Exception e){
                    }
                    srp.replaceNullValueAs(replace_null_as);

                    String total_rec = "Total records";
                    try{
                        total_rec = bnd.getString("sdp.reports.default.totalrecordsmsg");
                    }catch(Exception e){
                    }
                    srp.setTotalRecordsi18nMessage(total_rec);

                    srp.setFieldSize(stext, text, date, time, number);
                    ServiceDeskUtil.getInstance();
                    srp.setDateFormat(ServiceDeskUtil.getTimeFormatForUser(userId));
                    ServiceDeskUtil.getInstance();
                    srp.setGroupDateFormat(ServiceDeskUtil.getDateFormatForUser(userId));
                }catch(Exception e){
                    e.printStackTrace();
                }
                srp.setLogo(prop.getProperty("logo"));

                // The display column list is ordered as metrics group columns first, then the
                // configured display columns, then the tabular group column; -1 stands for no
                // column and is never added.
                ArrayList dcl = new ArrayList();
                ArrayList metricGroupColumns  = null;
                int metricsGroupColumnsSize = 0;

                if("Request Metrics Report".equals(reporttype)){
                    metricGroupColumns = getMetricsGroupColumns();
                    metricsGroupColumnsSize = metricGroupColumns.size();
                    Long groupCol = null;
                    for(int i = 0 ; i < metricsGroupColumnsSize ; i++)
                    {
                        groupCol = (Long)metricGroupColumns.get(i);
                        if(groupCol != null && groupCol != -1 && !dcl.contains(groupCol))
                            dcl.add(groupCol);
                    }

                }

                APIReportUtil apiReportUtil = APIReportUtil.getInstance();
                dcl.addAll(apiReportUtil.convertToArrayList(getDisplayColumnList(),false));

                Long tabular_group_column = null;
                if("Tabular Reports".equals(reporttype)){
                    tabular_group_column = getTabularGroupColumn();
                    if(tabular_group_column != null && tabular_group_column != -1 && !dcl.contains(tabular_group_column))
                        dcl.add(tabular_group_column);
                }

                //Getting the defined column lists
                ArrayList cnt = apiReportUtil.convertToArrayList(getCountColumns(), false);
                ArrayList sum = apiReportUtil.convertToArrayList(getSumColumns(), false);
                ArrayList avg = apiReportUtil.convertToArrayList(getAvgColumns(), false);
                ArrayList min = apiReportUtil.convertToArrayList(getMinColumns(), false);
                ArrayList max = apiReportUtil.convertToArrayList(getMaxColumns(), false);

                // When any count, sum, avg, min or max column is defined, removeEmptyColumn is
                // called with false.
                if(cnt.size() > 0 || sum.size() > 0 || avg.size() > 0 || min.size() > 0 || max.size() > 0)
                    srp.removeEmptyColumn(false);


                srp.addQuery(report_query);

                Long requestMetricsReportModID = rpt.getModuleIdByName("request.metrics.report");

                // Hyperlinks go through displayHyperLink(true) when the disableLink setting is
                // "true" or the module is the request metrics report; only otherwise are the
                // hrefids passed as link columns.
                if(fld.get("disableLink").toString().equals("true") || module_id.equals(requestMetricsReportModID))
                {
                    srp.displayHyperLink(true);
                }
                else{
                    srp.setHREFColumns(hrefids);
                }

                srp.setDateFilterColumn(dateFilterColumn);

                // Group columns are passed to addFields together with the display columns, then
                // removed from dcl so the header, footer and details below lay out only the
                // ordinary columns.
                if("Tabular Reports".equals(reporttype)){
                    srp.addFields(dcl, tabular_group_column, locale.getLanguage());
                    dcl.remove(tabular_group_column);
                }else if("Request Metrics Report".equals(reporttype)){
                    srp.addFields(dcl, metricGroupColumns, locale.getLanguage());
                    Long groupCol = null;
                    for(int i = 0 ; i < metricsGroupColumnsSize ; i++)
                    {
                        groupCol = (Long)metricGroupColumns.get(i);
                        if(groupCol != null && groupCol != -1)
                            dcl.remove(groupCol);
                    }
                }

                for (Iterator iter = hrefids.iterator(); iter.hasNext();) {
                    Long tmpHrefid = (Long) iter.next();
                    if(!dcl.toString().equals(tmpHrefid.toString())){
                        dcl.remove(tmpHrefid);
                    }

                }

                // The organization header reads the localized "generated by" label followed by the
                // user's name; its boolean argument is true only when chart data was built.
                String address_org =  bnd.getString("sdp.reports.customreport.generatedby") +" ";
                address_org += rpt.getUserName(userId);
                if(graph_dt != null)
                    srp.addOrganization(rpt.getOrganizationAddress(), address_org, true,locale,false);
                else
                    srp.addOrganization(rpt.getOrganizationAddress(), address_org, false,locale,false);

                // A tabular group column adds one group section; request metrics add one section
                // per valid group column in their configured order; with neither, the page header
                // is added with true instead of false.
                if(tabular_group_column != null &&  !Long.valueOf(-1).equals(tabular_group_column))
                {
                    // Add Group details
                    ColumnData gc = getGroupColumn(colDetails);
                    srp.addGroupDetails(gc, dcl, cnt, sum, avg, min, max,getGroupSummary());
                    srp.addPageHeader(dcl, false);
                }else if(metricGroupColumns != null){

                    Long groupCol = null;
                    ColumnData gc = null;
                    for(int i = 0 ; i < metricsGroupColumnsSize ; i++){
                        groupCol = (Long)metricGroupColumns.get(i);

                        if(groupCol != null && groupCol != -1){
                            gc = (ColumnData) colDetails.get(groupCol);
                            srp.addGroupDetails(gc, dcl, cnt, sum, avg, min, max,getGroupSummary());
                        }
                    }
                    srp.addPageHeader(dcl, false);
                } else{
                    // Add page header values
                    srp.addPageHeader(dcl, true);
                }

                //Adding footer
                if(getReportSummary()){

                    srp.addReportFooter(dcl, cnt, sum, avg, min, max, null);

                }

                String noDataMessage = rpt.getNoDataMessage();
                srp.addNoDataMessage(noDataMessage);

                //Adding the details
                if(!summaryOnly)
                    srp.addDetails(dcl);

                // Initializing Virtualizer
                virtualizer = getVirtualizer();


                // Setting the virtualizer to current thread so more child thread can use this to store data to disk
                JRVirtualizationHelper.setThreadVirtualizer(virtualizer);
                //Getting the report design
                JasperDesign jd = srp.getDesign();

                // Both designs are compiled on every call, overwriting the files from earlier
                // runs; the Excel design is filled only for schedule_export runs with date
                // personalization removal enabled.
                CompiledReportCache.compileReportToFile(srp.getExcelJasperDesignDesign(), excelJasper_File);
                CompiledReportCache.compileReportToFile(jd, jasper_file);

                JasperPrint print=null;
                JasperPrint excelPrint=null;

                logger.log(Level.INFO, "Virtualizer :: " + map);

                int timeout = 0;

                try {
                    String compileJasperFile = jasper_file;
                    conn = DBUtilities.getInstance().getConnection("Generate report");
                    // The network timeout is saved before the fill and restored in the finally
                    // block if it differs, so the connection is closed with the timeout it had
                    // when obtained.
                    timeout = conn.getNetworkTimeout();
                    //data templates export , remove date personalization
                    if("schedule_export".equals(prop.getProperty("module")) && ReportUtil.getInstance().isRemoveExcelDatePersonalization())
                    {
                        compileJasperFile = excelJasper_File;
                    }

                    // Filling the data to design
                    logger.log(Level.INFO, "Tabular Report :: Jasper Fill Report Begins");

                    long st = System.currentTimeMillis();

                    // Filling goes through ReportStabilityUtil with the user id, the chosen
                    // compiled file, the parameter map and the fill connection.
                    print = ReportStabilityUtil.getInstance().fillReport(userId, compileJasperFile, map, conn, null);
                    // Only interactive runs write an audit entry, tagged tabular_report for
                    // tabular reports and request_metrics_report for every other type.
                    if(req != null && report_query != null){
                        if("Tabular Reports".equals(reporttype)){
                            rpt.populateUserAuditLog("Execute_Report_Query", report_query, "tabular_report", req, null);
                        }else{
                            rpt.populateUserAuditLog("Execute_Report_Query", report_query, "request_metrics_report", req, null);
                        }
                    }
                    long et = System.currentTimeMillis();

                    logger.log(Level.INFO, "Jasper taken time in seconds : " + ((et - st) / 1000));
                }
                finally {
                    if (conn.getNetworkTimeout() != timeout) {
                        conn.setNetworkTimeout(null, timeout);   //setting the original timeout value
                    }
                    DBUtilities.closeQuietly(conn);
                }
                // When the fill yields no pages nothing is exported and the returned stream stays
                // empty.
                if(print != null && ! print.getPages().isEmpty())
                {
                    noOfPages = print.getPages().size();

                    String report_type = prop.getProperty("report_type");
                    Exporter exporter = rpt.getReportExporter(report_type, byteArrayOutputStream, print);
                    // The removeTitle setting is matched as a comma-terminated list: with
                    // "pdf,xls," a PDF export contains "pdf," and gets the header-removed
                    // configuration.
                    if("schedule_export".equals(prop.getProperty("module")) && ReportUtil.getInstance().getReportSettingVariables().get("removeTitle").toString().contains(report_type.toLowerCase()+",")){
                        exporter.setConfiguration(ReportUtil.getInstance().getHeaderRemovedExportConfiguration(report_type));
                    }
                    // Interactive exports are configured to render page 0 and carry a
                    // CustomReportContext with isReportGeneration set to true.
                    if(req!=null && noOfPages >0){
                        exporter.setConfiguration(ReportUtil.getInstance().getHtmlPageReportConfiguration(0));
                        ReportContext reportContext = new CustomReportContext();
                        reportContext.setParameterValue("isReportGeneration",true);
                        exporter.setReportContext(reportContext);
                    }
                    // Exporting the document
                    logger.log(Level.INFO, "Tabular Report :: Export Report Begins");
                    exporter.exportReport();
                }
                if(excelPrint != null && excelPrint.getPages().size() > 0)
                {
                    noOfPages = excelPrint.getPages().size();
                    Exporter exporter = rpt.getReportExporter(exportType, byteArrayOutputStream, excelPrint);
                    if("schedule_export".equals(prop.getProperty("module")) && ReportUtil.getInstance().getReportSettingVariables().get("removeTitle").toString().contains(exportType.toLowerCase()+",")){
                        exporter.setConfiguration(ReportUtil.getInstance().getHeaderRemovedExportConfiguration(exportType));
                    }
                    if(req!=null && noOfPages >0){
                        exporter.setConfiguration(ReportUtil.getInstance().getHtmlPageReportConfiguration(0));
                    }
                    // Exporting the document
                    exporter.exportReport();
                }
                // For interactive runs the parameter map, the chart data and the filled print are
                // kept per user; the print's graph_data property is set or removed so the saved
                // file always matches this run.
                if(req != null)
                {
                    rpt.setUserReportProperties(userId+"_previewmap", map);
                    if(graph_dt != null)
                    {
                        ReportUtil.getInstance().setUserReportProperties(userId+"_graph_data", graph_dt);
                        print.setProperty("graph_data", graph_dt.toString());
                    }
                    else
                        print.removeProperty("graph_data");

                    rpt.writeJasperPrintIntoFile(print, userId);
                }
            }
            catch(Exception e)
            {
                throw e;
            }
            finally
            {
                // Ending the stability operation in this finally block runs even when design, fill
                // or export throws.
                ReportStabilityUtil.getInstance().endReportOperation(userId);

                if(virtualizer != null)
                {
                    virtualizer.cleanup();
                    // Once cleanup is complete we are clearing the virtualizer from the current thread
                    JRVirtualizationHelper.clearThreadVirtualizer();
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
            throw e;
        }
        finally
        {
            ReportStabilityUtil.getInstance().endReportOperation(userId);
            // Closing a ByteArrayOutputStream has no effect on its buffer, so the bytes written
            // during export are still returned.
            IOUtils.closeQuietly(byteArrayOutputStream);
        }
        endTime = System.currentTimeMillis();

        logBuffer.append("Report finished at  ").append(rpt.getCurrentTimeStamp());
        logBuffer.append("\n");

        // Elapsed time is truncated to whole seconds by integer division, for example 2999 ms is
        // logged as 2.
        logBuffer.append("Time Taken (in secs)  : ").append((endTime-startTime)/1000);
        logBuffer.append("\n");

        logBuffer.append("No of pages : ").append(getNumberOfPages());
        logBuffer.append("\n");

        logBuffer.append("Report Type: ").append(getReportType());
        logBuffer.append("\n");

        logBuffer.append("Report Format: ").append(prop.getProperty("report_type"));

        logger.log(Level.INFO, "Report :: Report Details are {0}", logBuffer);

        // Encryption method calls in the query are replaced before the query is logged at FINE
        // level.
        String log_query =rpt.replaceEncryptionMethods(report_query);

        logger.log(Level.FINE, "Report :: Report Query: {0}", log_query);

        // A failure while writing the system log is logged and swallowed, so it never prevents the
        // report bytes from being returned.
        try {
            ServiceDeskUtil.getInstance().populateSystemLog("Reports", "", rpt.getTrimmedLogMessage(logBuffer), "", 2, 4);
        }catch (Exception ex) {
            logger.log(Level.INFO, "Report :: Exception occurred on populating System logs");
        }

        return byteArrayOutputStream;
    }

}
