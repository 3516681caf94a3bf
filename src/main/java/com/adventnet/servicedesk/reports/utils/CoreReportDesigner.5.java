/*
 * Builds matrix reports with JasperReports and exports them into an in-memory byte stream.
 * generateMatrixReport reads this instance's report settings through its getters and checks the
 * compiled-report path. It lays out either a simple or an advanced matrix design, compiles it to a
 * per-user .jasper file, fills it over a pooled database connection, then widens marker-sized
 * elements to fit the content before exporting. The generate…CompiledJasper entry points first
 * resolve a locale and a numeric report id, call a fetch method with them, and then hand off to
 * the matching generator. The userId field is shared by every path: it selects the user's report
 * directory and keys the per-user report properties.
 */
package com.adventnet.servicedesk.reports.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.reports.config.ReportConfig;
import com.calvodex.servicedesk.reports.utils.CompiledReportCache;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import net.sf.jasperreports.engine.JRPrintElement;
import net.sf.jasperreports.engine.JRPrintPage;
import net.sf.jasperreports.engine.JRVirtualizationHelper;
import net.sf.jasperreports.engine.JRVirtualizer;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.fill.JRTemplatePrintFrame;
import net.sf.jasperreports.engine.fill.JRTemplatePrintText;
import net.sf.jasperreports.export.Exporter;

import org.apache.commons.io.IOUtils;

/**
 * Holds per-instance state (userId) that every generator reads, so one instance serves one user's
 * report run.
 */
public class CoreReportDesigner {

    private static Logger logger = Logger.getLogger(CoreReportDesigner.class.getName());
	/**
	 * Starts as null. It is concatenated into the report directory path and into property keys,
	 * and it is unboxed to find the locale whenever no request is supplied, so it must be set
	 * before any generator runs without a request.
	 */
	private Long userId = null;

    /**
     * With isWidget true, the header, logo and organization block are skipped and the output is
     * also placed on the request, so req must not be null in that mode. The stream is returned
     * only after export, logging and the finally block have all run.
     */
    public ByteArrayOutputStream generateMatrixReport(HttpServletRequest req, Properties prop, boolean isWidget) throws Exception {

  		logger.log(Level.INFO, "Matrix Report :: Generation Begins");

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        long startTime = System.currentTimeMillis();
        StringBuffer logBuffer = new StringBuffer();

        // jasper_file starts as the report directory and is later extended into the full .jasper
        // path.
        String jasper_file = ReportUtil.getInstance().getReportDirectory();
        if (!(new File(jasper_file+File.separator+userId).isDirectory())) {
            new File(jasper_file+File.separator+userId).mkdirs();
        }
        
        // The canonical form of the user's directory is the root that the compiled file must stay
        // inside.
        File userReportDir = new File(jasper_file+File.separator+userId).getCanonicalFile();
        
        // A missing reportId compiles into a shared temp.jasper in the user's directory, so
        // successive unsaved runs by the same user overwrite one file.
        String reportId = (String) prop.getProperty("reportId");
        if(reportId != null){
            jasper_file += File.separator + userId + File.separator + reportId + ".jasper";
        } else {
            jasper_file += File.separator + userId + File.separator + "temp.jasper";
        }
        // Canonicalising resolves any ".." segments. A reportId such as "../other" gives a path
        // outside the user directory, fails the prefix test and raises IllegalArgumentException
        // before anything is compiled.
        if (!new File(jasper_file).getCanonicalFile().toPath().startsWith(userReportDir.toPath())) {
            throw new IllegalArgumentException("Invalid report id : " + reportId); // No I18N
        }
        
    
        logBuffer.append("ReportID : ").append(reportId);logBuffer.append("\n");
        logBuffer.append("Report started by userid").append(userId).append(" on ").append(ReportUtil.getInstance().getCurrentTimeStamp());logBuffer.append("\n");
        // The module id selects which column metadata and date columns are loaded for the design.
        long module_id = getModuleID();
        Locale locale = null;
        // A request supplies the locale directly; scheduled or background runs fall back to the
        // stored locale of userId.
        if(req != null){
            locale = ResourcesUtil.getInstance().getLocale(req);
        }
        else  {
            locale = ResourcesUtil.getInstance().getLocale(Long.valueOf(userId.longValue()));
        }
        SDResourceBundle bnd = new SDResourceBundle(locale);
        
        // The two stored properties hold the query as getQuery returns it. The design and the fill
        // use the value returned later by the stability restriction.
        String report_query = (String) getQuery(locale,false,false,false,false,true).get("report_query");
        String showQuerySQL = (String) getQuery(locale,false,false,false,false,true).get("showQuerySQL_query");
        ReportUtil.getInstance().setUserReportProperties(userId+"showQuerySQL_query",showQuerySQL);
        ReportUtil.getInstance().setUserReportProperties(userId+"_query",report_query);

        Map map = new LinkedHashMap();

        // Ignoring pagination makes the fill produce one long page, which the post-processing
        // below relies on when it reads only page 0.
        map.put("IS_IGNORE_PAGINATION", new Boolean(true));

        map.put("title", getReportTitle());
        logBuffer.append("Report Title : ").append(getReportTitle());logBuffer.append("\n");

        
        Long dateFilterColumn = getDateFilterColumn();
        String preDateFilterType = getPreDateFilterType();

        // The fromdate1 and todate1 parameters are set only when a date filter column is
        // configured. Otherwise the fill runs without them.
        if(dateFilterColumn != null) {

            if("predefined".equals(preDateFilterType)) {
                // The type name is normalised before the range lookup, e.g. "This Month" becomes
                // "this_month". The lookup's list supplies the from value at index 0 and the to
                // value at index 1.
                String filter_type = ReportUtil.getInstance().getDateFilterTypeName(Integer.parseInt(getDateFilterType()));
                filter_type = filter_type.toLowerCase().replaceAll(" ", "_");

                ArrayList ht = ReportUtil.getInstance().getFromToDate(filter_type);
                map.put("fromdate1", ht.get(0));
                map.put("todate1", ht.get(1));

            }
            else {
                //From Date
                if(!ReportUtil.getInstance().getDateLongValue(getPreFromDate()).equals("")){
                    // Each bound is added only when the converted value is a non-empty string, so
                    // a custom range can be open on either side. The to date is converted with
                    // "DayEnd" so that the whole last day is included.
                    map.put("fromdate1", new Long(ReportUtil.getInstance().getDateLongValue(getPreFromDate())));
                }
                //To Date
                if(!ReportUtil.getInstance().getDateLongValue(getPreToDate(),"DayEnd").equals("")){
                    map.put("todate1", new Long(ReportUtil.getInstance().getDateLongValue(getPreToDate(),"DayEnd")));
                }

            }

        }

        // Kept null until assigned so that the finally block skips cleanup if an exception occurs
        // first.
        JRVirtualizer virtualizer = null;
                
        try {
             // This call is paired with endReportOperation in the finally block, which runs on
             // every exit from the try. Its return value replaces report_query for the design, the
             // fill parameter and the audit log.
             report_query = ReportStabilityUtil.getInstance().applyReportStabilityRestriction(userId,ReportStabilityUtil.Operation.GENERATE_MATRIX_REPORT, req == null);

            // Column details are keyed by column id. Every top, left, group and count column below
            // is looked up here, and an unknown id yields null.
            HashMap colDetails = ReportUtil.getInstance().getColumnDetails(new Long(module_id),locale);

            // Any value other than "simple" takes the advanced, multi-group layout.
            if("simple".equals(getMatrixReportType())) {
                SetupMatrixReportPage smrp = new SetupMatrixReportPage();
                Hashtable fld = ReportUtil.getInstance().getReportSettingVariables();   
                fld.get("date_format").toString();
                // A missing or non-numeric cell size or setting stops this block, and the
                // exception is only printed. The page object then keeps whatever it already holds
                // for the remaining setters.
                try { 
                    int width   = Integer.parseInt((fld.get("cell_width")).toString());
                    int height  = Integer.parseInt((fld.get("cell_height")).toString());
                    if (!isWidget) {
                        String created_on_msg = "Created on";
                        String total_msg = "Total";
                        // If a bundle key is missing, the English defaults set just above are used
                        // instead.
                        try{
                            created_on_msg = bnd.getString("sdp.reports.default.createdonmsg");
                            total_msg = bnd.getString("sdp.common.total");
                        }
                        catch(Exception exServlet){}
                        smrp.setCreatedOni18nMessage(created_on_msg);
                        smrp.setTotali18nMessage(total_msg);
                    }
                    // The configured text is first tried as a bundle key. If that lookup fails,
                    // the raw setting value is used as the placeholder for null cells.
                    String replace_null_as = fld.get("replace_null_as").toString();
                    try{
                        replace_null_as = bnd.getString(replace_null_as);
                    }
                    catch(Exception ex1){}
                    smrp.replaceNullValueAs(replace_null_as);
                    smrp.setCellWidth(width);
            smrp.setCellHeight(height);
            smrp.setDateFormat(ServiceDeskUtil.getInstance().getTimeFormatForUser(userId));
            smrp.setGroupDateFormat(ServiceDeskUtil.getInstance().getDateFormatForUser(userId));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The header content (logo, date filter column, organization address with a
                // "generated by" line) is added only for full reports, not widgets.
                if (!isWidget) {
                    smrp.setLogo(prop.getProperty("logo"));

                    smrp.setDateFilterColumn((ColumnData) colDetails.get(dateFilterColumn));
                    String address = bnd.getString("sdp.reports.customreport.generatedby")+" "; 
                    address+= ReportUtil.getInstance().getUserName(userId);

                    smrp.addOrganization(ReportUtil.getInstance().getOrganizationAddress(),address);

                }
            

                ColumnData top = (ColumnData) colDetails.get(getSimpleTopColumn());
                ColumnData left = (ColumnData) colDetails.get(getSimpleLeftColumn());
                ColumnData summary_col = (ColumnData) colDetails.get(getSimpleMatrixCountColumn());
                // With no count column configured, the simple matrix summarises over the left
                // (row) column.
                if(summary_col == null) {
                    summary_col = left;
                }

                JasperDesign jd = smrp.getJasperDesign(top,left,summary_col,getSimpleMatrixSummaryType(),report_query,locale,isWidget);                
                
                // The design is compiled to jasper_file, the path that the fill step later loads
                // it from.
                CompiledReportCache.compileReportToFile(jd,  jasper_file);
            }
            else {
                // Applies the same settings and header handling as the simple branch, but
                // describes the layout through a keyed table of groups.
                SetupAdvancedMatrixReportPage smrp = new SetupAdvancedMatrixReportPage();
                Hashtable fld = ReportUtil.getInstance().getReportSettingVariables();   
                fld.get("date_format").toString();
                try { 
                    int width   = Integer.parseInt((fld.get("cell_width")).toString());
                    int height  = Integer.parseInt((fld.get("cell_height")).toString());
                    if (!isWidget) {
                        String created_on_msg = "Created on";
                        String total_msg = "Total";
                        try{
                            created_on_msg = bnd.getString("sdp.reports.default.createdonmsg");
                            total_msg = bnd.getString("sdp.common.total");
                        }
                        catch(Exception exServlet){}
                        smrp.setCreatedOni18nMessage(created_on_msg);
                        smrp.setTotali18nMessage(total_msg);
                    }
                    String replace_null_as = fld.get("replace_null_as").toString();
                    try{
                        replace_null_as = bnd.getString(replace_null_as);
                    }
                    catch(Exception ex1){}
                    smrp.replaceNullValueAs(replace_null_as);
                    smrp.setCellWidth(width);
            smrp.setCellHeight(height);
            smrp.setDateFormat(ServiceDeskUtil.getInstance().getTimeFormatForUser(userId));
            smrp.setGroupDateFormat(ServiceDeskUtil.getInstance().getDateFormatForUser(userId));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (!isWidget) {
                    smrp.setLogo(prop.getProperty("logo"));

                    smrp.setDateFilterColumn((ColumnData) colDetails.get(dateFilterColumn));
                    String address_org = bnd.getString("sdp.reports.customreport.generatedby")+" "; 
                    address_org+= ReportUtil.getInstance().getUserName(userId);

                    smrp.addOrganization(ReportUtil.getInstance().getOrganizationAddress(),address_org);

                }

                           
                // The design reads row groups from "group-1".."group-5", column groups from
                // "column-group-1".."column-group-5", optional "column_groupby-N", "count_column"
                // and "summary_type". group-1 and column-group-1 are always put; any key from 2 to
                // 5 is left out when its column is unknown.
                Hashtable hash = new Hashtable();
                
                hash.put("group-1",colDetails.get(getMatrixGroup1()));
                
                if(colDetails.get(getMatrixGroup2()) != null) {
                    hash.put("group-2",colDetails.get(getMatrixGroup2()));
                }
                if(colDetails.get(getMatrixGroup3()) != null) {
                    hash.put("group-3",colDetails.get(getMatrixGroup3()));
                }
                if(colDetails.get(getMatrixGroup4()) != null) {
                    hash.put("group-4",colDetails.get(getMatrixGroup4()));
                }
                if(colDetails.get(getMatrixGroup5()) != null) {
                    hash.put("group-5",colDetails.get(getMatrixGroup5()));
                }

                // Without an explicit count column, count on the deepest group present
                if(colDetails.get(getMatrixCountColumn()) == null) {
                     // For example, with groups 1 and 2 resolved, groups 3 to 5 unknown and no
                     // count column, count_column becomes the group-2 column.
                     if(colDetails.get(getMatrixGroup5()) != null) {
                         hash.put("count_column",colDetails.get(getMatrixGroup5()));
                     }
                     else if(colDetails.get(getMatrixGroup4()) != null) {
                         hash.put("count_column",colDetails.get(getMatrixGroup4()));
                     }
                     else if(colDetails.get(getMatrixGroup3()) != null) {
                         hash.put("count_column",colDetails.get(getMatrixGroup3()));
                     }
                     else if(colDetails.get(getMatrixGroup2()) != null) {
                         hash.put("count_column",colDetails.get(getMatrixGroup2()));
                     }  
                     else {
                         hash.put("count_column",colDetails.get(getMatrixGroup1()));
                     }
                 }
                 else {
                     hash.put("count_column",colDetails.get(getMatrixCountColumn()));
                 }    
                
                hash.put("column-group-1",colDetails.get(getMatrixGroupColumn1()));
                HashMap advancedMatrixDateColumns = ReportConfig.getInstance().getDateColumns(module_id,locale);
                // A group-by granularity is attached only to column groups that are date columns
                // for this module; other column groups get no "column_groupby" entry.
                if(advancedMatrixDateColumns != null && advancedMatrixDateColumns.containsKey(getMatrixGroupColumn1()))
                {hash.put("column_groupby-1",getMatrixColumnGroupBy1()); }
                if(colDetails.get(getMatrixGroupColumn2()) != null) {
                    hash.put("column-group-2",colDetails.get(getMatrixGroupColumn2()));
                    if(advancedMatrixDateColumns != null && advancedMatrixDateColumns.containsKey(getMatrixGroupColumn2()))
                    {hash.put("column_groupby-2",getMatrixColumnGroupBy2()); }
                }
                if(colDetails.get(getMatrixGroupColumn3()) != null) {
                    hash.put("column-group-3",colDetails.get(getMatrixGroupColumn3()));
                    if(advancedMatrixDateColumns != null && advancedMatrixDateColumns.containsKey(getMatrixGroupColumn3()))
                    {hash.put("column_groupby-3",getMatrixColumnGroupBy3()); }
                }
                if(colDetails.get(getMatrixGroupColumn4()) != null) {
                    hash.put("column-group-4",colDetails.get(getMatrixGroupColumn4()));
                    if(advancedMatrixDateColumns != null && advancedMatrixDateColumns.containsKey(getMatrixGroupColumn4()))
                    {hash.put("column_groupby-4",getMatrixColumnGroupBy4()); }
                }
                if(colDetails.get(getMatrixGroupColumn5()) != null) {
                    hash.put("column-group-5",colDetails.get(getMatrixGroupColumn5()));
                    if(advancedMatrixDateColumns != null && advancedMatrixDateColumns.containsKey(getMatrixGroupColumn5()))
                    {hash.put("column_groupby-5",getMatrixColumnGroupBy5()); }
                }
                hash.put("summary_type",getMatrixSummaryType());
                
                JasperDesign jd = smrp.getJasperDesign(hash,report_query,locale, isWidget);
                
                CompiledReportCache.compileReportToFile(jd,jasper_file);
            }

            // Details starts as an empty map, and query carries the final restricted query into
            // the fill.
            map.put("Details", new LinkedHashMap());
            map.put("query", report_query);
            
            RelationalAPI.getInstance();
            JasperPrint print = null;            
            
            // The virtualizer is set on the current thread for the fill. The finally block clears
            // it, so a reused thread does not keep this run's virtualizer.
            virtualizer = getVirtualizer();
            JRVirtualizationHelper.setThreadVirtualizer(virtualizer);
            
            Connection conn = null;
            try {
                JasperReport jasperReport = ReportUtil.getInstance().getJasperReport(jasper_file);
                conn = DBUtilities.getInstance().getConnection("Generate Matrix Report");
                logger.log(Level.INFO, "Matrix Report :: Jasper Fill Report Begins");           
                // The fill runs the compiled report against the open connection using the
                // parameters collected in map.
                print = JasperFillManager.fillReport(jasperReport, map, conn);


                // An audit entry is written only for request-driven runs, tagged as either a
                // simple or an advanced matrix report.
                if(req != null && report_query != null){
                    if("simple".equals(getMatrixReportType())) {
                        ReportUtil.getInstance().populateUserAuditLog("Execute_Report_Query", report_query, "matrix_report", req,null);
                    } else {
                        ReportUtil.getInstance().populateUserAuditLog("Execute_Report_Query", report_query, "advanced_matrix_report", req, null);
                    }
                }

            }finally{
                // The connection is released whether or not the fill succeeded, before any
                // post-processing starts.
                DBUtilities.closeQuietly(conn);                
            }

            if(print==null) {
                throw new Exception("Unable to generate html file!!!");
            }

            // Only the first page is scanned, which depends on pagination being ignored above.
            List list1 = print.getPages();
            JRPrintPage jpp = (JRPrintPage) list1.get(0);

            List list2 = jpp.getElements();
            JRPrintElement jpe = null;
            JRPrintElement jpe1 = null;
            
            // max ends as the largest x coordinate among top-level elements and the elements of
            // their frames. It drives the width fixes and the page width.
            int max = 0;
            int index=0;
            // isEmptyReport stays true until some inner frame's first text is not a no-data
            // message. After that, no further text is compared.
            boolean isEmptyReport = Boolean.TRUE;
            
            for(int j=0; j<list2.size(); j++) {
            
                jpe = (JRPrintElement) list2.get(j);
                
                if(jpe instanceof JRTemplatePrintFrame) {
                    JRTemplatePrintFrame jpf = (JRTemplatePrintFrame) jpe;
                    List list3 = jpf.getElements();
                    
                    for(int k=0; k<list3.size(); k++) {
                        jpe1 = (JRPrintElement) list3.get(k); 
                        // A frame whose first element is text showing either no-data message marks
                        // the report as having zero rows in the user's report properties.
                        if(isEmptyReport && jpe1 instanceof JRTemplatePrintFrame && ((JRTemplatePrintFrame) jpe1).getElements().get(0) instanceof JRTemplatePrintText){
                            String fullText = ((JRTemplatePrintText)((JRTemplatePrintFrame)jpe1).getElements().get(0)).getFullText();
                            if(bnd.getString("sdp.report.nodatamessage").equals(fullText) || bnd.getString("sdp.common.nodata").equals(fullText))
							{
								ReportUtil.getInstance().setUserReportProperties(userId+"_report_row_count",0);//No I18N
							}
							else{
								isEmptyReport = Boolean.FALSE;
							}
						}
                        if(jpe1.getX() > max) {
                            max = jpe1.getX();
                        }
                    }
                }
                
                if(jpe.getX() > max) {
                    max = jpe.getX();
                }
            }
        
            // Elements with these marker widths are stretched or placed relative to the widest content
            for(int j=0; j<list2.size(); j++) {
            
                jpe = (JRPrintElement) list2.get(j);
                
                // For example, with max = 800, widths 100000 and 100001 become 900. 100002 becomes
                // width 265 at x 635. 100003 becomes width 400 at x 5. 100004 becomes width 490 at
                // x 410.
                if(jpe.getWidth() == 100000) {
                    jpe.setWidth(max+100);
                    list2.set(j,jpe);
                }
                else if(jpe.getWidth() == 100001) {
                    jpe.setWidth(max+100);
                    list2.set(j,jpe);
                }
                else if(jpe.getWidth() == 100002) {
                    jpe.setWidth(265);
                    jpe.setX(max-165);
                    list2.set(j,jpe);
                }
                else if(jpe.getWidth() == 100003) {
                    jpe.setWidth(max/2);
                    jpe.setX(5);
                    list2.set(j,jpe);
                }
                else if(jpe.getWidth() == 100004) {
                    jpe.setWidth((max/2)+90);
                    jpe.setX((max/2)+10);
                    list2.set(j,jpe);
                }
            } 
            
            // The page is made 120 wider than the rightmost element, e.g. 920 for max = 800.
            print.setPageWidth(max+120);
            String report_type = (String) prop.getProperty("report_type");
            // The exporter writes into byteArrayOutputStream in the format named by the
            // report_type property.
            Exporter exporter = ReportUtil.getInstance().getReportExporter(report_type,byteArrayOutputStream,print, isWidget);

            // Only scheduled exports drop the title. The setting is a comma-terminated list, so
            // report_type "PDF" matches when it contains "pdf,".
            if("schedule_export".equals(prop.getProperty("module")) && (ReportUtil.getInstance().getReportSettingVariables().get("removeTitle").toString().contains(report_type.toLowerCase()+","))){ // No I18N
            	exporter.setConfiguration(ReportUtil.getInstance().getHeaderRemovedExportConfiguration(report_type));
            }

            logger.log(Level.INFO, "Matrix Report :: Export Report Begins");       
            exporter.exportReport();
            // Widgets receive the rendered bytes and the empty flag through request attributes.
            if (isWidget) {
                req.setAttribute("report", byteArrayOutputStream);
                req.setAttribute("isEmptyReport",isEmptyReport);
            }
            
            // Request-driven runs keep the parameter map and the filled print per user, apparently
            // for later preview.
            if(req != null) {
                ReportUtil.getInstance().setUserReportProperties(userId+"_previewmap",map);
                ReportUtil.getInstance().writeJasperPrintIntoFile(print, userId); 
            }     
            
        } catch(Exception e) {
            throw e;
        } finally {
                // Runs on success or failure: it ends the stability operation, frees virtualizer
                // storage and detaches it from the thread.
                ReportStabilityUtil.getInstance().endReportOperation(userId);
                if(virtualizer != null){
                    virtualizer.cleanup();
                }
                JRVirtualizationHelper.clearThreadVirtualizer();
                // Closing a ByteArrayOutputStream does not discard its bytes, so the stream
                // returned below still holds the export.
                IOUtils.closeQuietly(byteArrayOutputStream);
        }
        long endTime = System.currentTimeMillis();

        logBuffer.append("Report finished at  ").append(ReportUtil.getInstance().getCurrentTimeStamp());logBuffer.append("\n");
        // Integer division truncates, so 2500 ms is logged as 2 seconds.
        logBuffer.append("Time Taken (in secs)  : ").append((endTime - startTime) / 1000);logBuffer.append("\n");
        logBuffer.append("No of pages : ").append(getNumberOfPages());logBuffer.append("\n");
        logBuffer.append("Report Type: ").append(getReportType());logBuffer.append("\n");
        logBuffer.append("Matrix Report Type: ").append(getMatrixReportType());logBuffer.append("\n");
        logBuffer.append("Report Format: ").append(prop.getProperty("report_type"));
        logger.log(Level.INFO, "Matrix Report :: Report Details are {0}", logBuffer);

        // The query is passed through replaceEncryptionMethods before it is written to the
        // fine-level log.
        String log_query = ReportUtil.getInstance().replaceEncryptionMethods(report_query);
        logger.log(Level.FINE, "Matrix Report :: Report Query: {0}", log_query);

        try {
            // A failure to write the system log is only logged and does not fail the report.
            ServiceDeskUtil.getInstance().populateSystemLog("Reports", "",ReportUtil.getInstance().getTrimmedLogMessage(logBuffer), "",2,4); //No I18N
        }
        catch(Exception ex) {
            logger.log(Level.INFO, "Matrix Report :: Exception occurred on populating System logs");
        }

        return byteArrayOutputStream; 
    }

    /**
     * Looks up the tabular group column in the given column map; returns null when the id is not
     * present.
     */
    private ColumnData getGroupColumn(HashMap colDetails) throws Exception {
        ColumnData cd = (ColumnData) colDetails.get(getTabularGroupColumn());
        return cd;
    }      
 
    /**
     * Runs before matrix generation. A non-numeric reportId throws NumberFormatException before
     * any directory is created.
     */
    public ByteArrayOutputStream generateMatrixReportCompiledJasper(HttpServletRequest req, Properties prop) throws Exception {
        String jasper_file = ReportUtil.getInstance().getReportDirectory();

        Locale locale = null;
        if(req != null){
            locale = ResourcesUtil.getInstance().getLocale(req);
        }
        else{
            locale = ResourcesUtil.getInstance().getLocale(Long.valueOf(userId.longValue()));
        }

        Long reportId = new Long(prop.getProperty("reportId"));

        if (!(new File(jasper_file+File.separator+userId).isDirectory())) {
            new File(jasper_file+File.separator+userId).mkdirs();
        }

        // fetchAllData receives the numeric id, the resolved locale and the request before
        // generation begins. The call that follows is given only the request and the properties.
        fetchAllData(reportId,locale,req);

        return generateMatrixReport(req,prop);
    }

    /**
     * Works like the matrix variant, but calls fetchAllSummaryData with only the id and locale,
     * then runs summary generation.
     */
    public ByteArrayOutputStream generateCompiledSummaryReport(HttpServletRequest req, Properties prop) throws Exception {
        String jasper_file = ReportUtil.getInstance().getReportDirectory();

        Locale locale = null;
        if(req != null){
            locale = ResourcesUtil.getInstance().getLocale(req);
        }
        else{
            locale = ResourcesUtil.getInstance().getLocale(Long.valueOf(userId.longValue()));
        }

        Long reportId = new Long(prop.getProperty("reportId"));

        if (!(new File(jasper_file+File.separator+userId).isDirectory())) {
            new File(jasper_file+File.separator+userId).mkdirs();
        }

        fetchAllSummaryData(reportId,locale);

        return  generateSummaryReport(req,prop);
    }

    /**
     * Works like the matrix variant: it resolves the locale, parses the id, ensures the user
     * directory exists and calls fetchAllData before handing the request and properties to
     * generateReport.
     */
    public ByteArrayOutputStream generateReportCompiledJasper(HttpServletRequest req, Properties prop) throws Exception {
        String jasper_file = ReportUtil.getInstance().getReportDirectory();

        Locale locale = null;
        if(req != null){
            locale = ResourcesUtil.getInstance().getLocale(req);
        }
        else{
            locale = ResourcesUtil.getInstance().getLocale(Long.valueOf(userId.longValue()));
        }

        Long reportId = new Long(prop.getProperty("reportId"));

        if (!(new File(jasper_file+File.separator+userId).isDirectory())) {
            new File(jasper_file+File.separator+userId).mkdirs();
        }

        fetchAllData(reportId,locale,req);

        return generateReport(req,prop);
    }
}
