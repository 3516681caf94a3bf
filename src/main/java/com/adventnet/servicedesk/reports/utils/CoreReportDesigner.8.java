/*
 * Produces a user's report output by filling or restoring JasperReports prints and handing the
 * exporter to ReportStabilityUtil. For a preview, generateTabularReportPreview looks for a
 * compiled .jasper file in the report directory's userId subfolder and calls
 * regenerateReportForPreview to write one if it is missing. It then fills that file with the
 * preview parameter map stored for the user. getPage and export instead restore a print saved for
 * the user and render it as HTML or another type. Every export is wrapped in a stability operation
 * that must be ended, and in a per-thread virtualizer that must be cleared afterwards.
 */
package com.adventnet.servicedesk.reports.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.reports.apifw.generate.APITabularReportGenerator;
import com.calvodex.servicedesk.reports.utils.CustomReportContext;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRVirtualizationHelper;
import net.sf.jasperreports.engine.JRVirtualizer;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.export.Exporter;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

public class CoreReportDesigner {

    private static Logger logger = Logger.getLogger(CoreReportDesigner.class.getName());
    /**
     * Names the per-user report subfolder and is part of every stored-property key. Nothing shown
     * assigns it, so while it is null, paths and keys contain the text "null".
     */
    private Long userId = null;
	/**
	 * Page count of the last print rendered by getPage; 0 until getPage runs.
	 */
	private int noOfPages = 0;
	
	
	/**
	 * Rebuilds the report with the generator for its type, then returns the .jasper path that
	 * generator is expected to have written. The returned stream is only closed; the file left on
	 * disk is what the caller uses.
	 */
	private String regenerateReportForPreview(HttpServletRequest req, Properties prop) throws Exception {
        String reportType = this.getReportType();
        // Works on a copy, so removing reportId below does not change the caller's prop, which is
        // read again after this returns.
        Properties generationProperties = (Properties) prop.clone();
        String reportId = generationProperties.getProperty("reportId");
        // The literal string "null" counts as no report id, so the file name falls back to "temp".
        if("null".equals(reportId)){
            reportId = null;
            generationProperties.remove("reportId");
        }
        String reportDirectory = ReportUtil.getInstance().getReportDirectory() + File.separator + userId;
        String fileName = reportId == null ? "temp" : reportId;
        ByteArrayOutputStream regeneratedReport = null;
        try {
            if("Matrix Reports".equals(reportType)){
                regeneratedReport = this.generateMatrixReport(req, generationProperties);
            }
            else if("Summary Reports".equals(reportType)){
                regeneratedReport = this.generateSummaryReport(req, generationProperties);
            }
            else if("Audit Reports".equals(reportType)){
                regeneratedReport = new AuditReportUtil(userId).generateReport(req,generationProperties);
                // Print previews of audit reports are written under a fixed name instead of the
                // report id.
                if(req != null && "print_preview".equals(req.getParameter("module"))){
                    fileName = "print_preview";
                }
            }
	    else if("CIHistory Reports".equals(reportType)){
                regeneratedReport = new CIHistoryReportUtil(userId).generateReport(req,generationProperties);
                if(req != null && "print_preview".equals(req.getParameter("module"))){
                    fileName = "print_preview";
                }
            }
            else if("QTabular Reports".equals(reportType)){
                // With EXPORT_ALL_PAGES set, names gain a "query_" suffix. For example, reportId
                // 42 checks 42query_.jasper, and if that file is missing the name becomes
                // query_temp.
                String suffix = generationProperties.getProperty("EXPORT_ALL_PAGES") == null ? "" : "query_";
                // Because && binds tighter than ||, the temp name is chosen for a print preview,
                // for a missing id, or when the suffixed file does not exist.
                if(req != null && "print_preview".equals(req.getParameter("module")) || reportId == null
                        || !new File(reportDirectory, reportId + suffix+".jasper").exists()){
                    fileName = suffix+"temp";
                }
                else{
                    fileName = reportId + suffix;
                }
                regeneratedReport = this.generateSQLReport(req, this.getReportTitle(), true, generationProperties);
            }
            else if("Tabular Reports".equals(reportType) || "Request Metrics Report".equals(reportType)){
                regeneratedReport = this.generateReport(req, generationProperties);
                String fileType = generationProperties.getProperty("report_type");
                // Uses the same Excel_ prefix that generateTabularReportPreview puts in its lookup
                // path, so both build the same file name.
                if(("XLS".equalsIgnoreCase(fileType) || "XLSX".equalsIgnoreCase(fileType)) && ReportUtil.getInstance().isRemoveExcelDatePersonalization()){
                    fileName = "Excel_"+fileName;
                }               
            }
            else {
                // Any other report type cannot be regenerated, so the preview fails here.
                throw new Exception("Unable to generate preview");
            }
        } finally {
            IOUtils.closeQuietly(regeneratedReport);
        }
        // Only the file name varies by case; the directory is always reportDirectory/userId.
        return new File(reportDirectory, fileName+".jasper").getPath();
    }
	
    /**
     * Passing no request skips the chart step and the print-preview context.
     */
    public  ByteArrayOutputStream generateTabularReportPreview(Properties prop)throws Exception{
        return generateTabularReportPreview(prop, null);
    }

    /**
     * Finds or regenerates the compiled report, fills it with the stored preview map over a
     * database connection, and exports it to an in-memory stream in the type named by report_type.
     * prop must carry report_type, because fileType is dereferenced without a null check.
     */
    public  ByteArrayOutputStream generateTabularReportPreview(Properties prop, HttpServletRequest req)throws Exception{
        CustomReportContext reportContext = null;
        String module = "";
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        ReportUtil reportUtil =  ReportUtil.getInstance();
        String fileType = prop.getProperty("report_type");
        boolean previewOperationStarted = false;
        try {
            String jasper_file =  ReportUtil.getInstance().getReportDirectory();
            String reportId = prop.getProperty("reportId");           
                       
            // Creates the user's folder so a later regeneration has somewhere to write.
            if (!new File(jasper_file + File.separator + userId).isDirectory()) {
                new File(jasper_file + File.separator + userId).mkdirs();
            }
            
            boolean removeExcelDatePersonalization = ReportUtil.getInstance().isRemoveExcelDatePersonalization();
            boolean isExcelExport = fileType.equalsIgnoreCase("XLS") || fileType.equalsIgnoreCase("XLSX");
            // For example, reportId "42" with XLSX export and date personalization removal on
            // gives userId/Excel_42.jasper. A reportId of "null" with PDF gives
            // userId/temp.jasper.
            if(reportId != null && !"null".equals(reportId)){
                if(isExcelExport && removeExcelDatePersonalization){
                    jasper_file += File.separator + userId + File.separator + "Excel_"+reportId+ ".jasper";
                }else{
                    jasper_file += File.separator + userId + File.separator +reportId+ ".jasper";
                }
            } else {
                if(isExcelExport && removeExcelDatePersonalization){
                    jasper_file += File.separator + userId + File.separator + "Excel_temp.jasper";
                }else{
                    jasper_file += File.separator + userId + File.separator + "temp.jasper";
                }
            }
            // A missing file is rebuilt, and the path the rebuild reports is used instead.
            if (!new File(jasper_file).isFile()) {
                jasper_file = regenerateReportForPreview(req, prop);
            }
            // previewOperationStarted is set only after the restriction call returns, so a refusal
            // here never reaches endReportOperation.
            ReportStabilityUtil.getInstance().applyReportStabilityRestriction(userId, ReportStabilityUtil.Operation.EXPORT_REPORT, false);
            previewOperationStarted = true;
            // The parameter map must already be stored under userId + "_previewmap"; otherwise the
            // preview fails.
            HashMap map = (HashMap) reportUtil.getUserReportProperties(userId + "_previewmap");
            if (map == null) {
                throw new Exception("Unable to generate preview");
            }
            // A chart is rendered only when a request is present and the output is not CSV. A
            // print preview also flags the export as report generation through the context.
            if (map.get("graph") != null && req != null && !"CSV".equals(fileType)) {
                module = req.getParameter("module");
                if ("print_preview".equals(module)) {
                    map.put("graph", reportUtil.exportChart(new JSONObject((String) reportUtil.getUserReportProperties("generatedGraph_" +userId))));
                    reportContext = new CustomReportContext();
                    reportContext.setParameterValue("isReportGeneration", true);
                } else {
                    map.put("graph", reportUtil.exportChart(new JSONObject((String) reportUtil.getUserReportProperties("generatedGraph_" +userId))));
                }
            }

            map.put("REMOVE_PAGE_FOOTER", "true");
            // Every type except PDF is filled without pagination, so HTML or XLS output comes out
            // as one continuous page.
            map.put("IS_IGNORE_PAGINATION",(!"PDF".equals(fileType)));

            JRVirtualizer virtualizer = null;
            try {
                virtualizer = getVirtualizer();
                JRVirtualizationHelper.setThreadVirtualizer(virtualizer);
                JasperPrint print = null;
                Connection conn = null;
                try {
                    // The inner finally closes the connection even when loading or filling the
                    // report throws.
                    conn = DBUtilities.getInstance().getConnection("Tabular report preview");
                    JasperReport jasperReport = ReportUtil.getObject().getJasperReport(jasper_file);
                    print = JasperFillManager.fillReport(jasperReport, map, conn);
                    // In this mode the report is filled a second time and the first print is
                    // replaced. It uses the custom data source when one exists, otherwise the
                    // connection again.
                    if (ServiceDeskUtil.getInstance().isMSPOrSCP()) {
                        Long reportIdL = null;
                        if (reportId != null) {
                            try {
                                reportIdL = Long.parseLong(reportId);
                            } catch (Exception ex) {
                                // A non-numeric id is only logged, and reportIdL stays null when
                                // passed to getReportId.
                                logger.log(Level.INFO, "Tabular Report :: Report Id ({0}) is non numeric", reportId);
                            }
                        }
                        reportIdL = this.getReportId(reportIdL, getModuleID());
                        JRDataSource dsource = reportUtil.getCustomDataSource(reportIdL, 0L, map);
                        this.setDataSources(map, this.getSubReportIds(), getModuleID());
                        if (dsource == null) {
                            print = JasperFillManager.fillReport(jasperReport, map, conn);
                        } else {
                            print = JasperFillManager.fillReport(jasperReport, map, dsource);
                        }
                    }
                } finally {
                    DBUtilities.closeQuietly(conn);
                }

                // A print with no pages is not exported, so the returned stream stays empty.
                if (print != null && print.getPages().size() > 0) {
                    String report_type = prop.getProperty("report_type");
                    Exporter exporter = reportUtil.getReportExporter(report_type,byteArrayOutputStream, print);
                    // removeTitle is matched as a comma-terminated list of lowercase types. For
                    // example, "pdf,xls," contains "pdf,", so a PDF export without a module
                    // property drops the header.
                    if (reportUtil.getReportSettingVariables().get("removeTitle").toString().contains(report_type.toLowerCase() + ",") && prop.getProperty("module") == null) {
                        exporter.setConfiguration(ReportUtil.getInstance().getHeaderRemovedExportConfiguration(report_type));
                    }
                    exporter.setReportContext(reportContext);
                    ReportStabilityUtil.getInstance().exportReport(userId, exporter);
                }
            } catch (Exception e) {
                throw e;
            } finally {
                if(virtualizer!=null){
                    virtualizer.cleanup();
                }
                JRVirtualizationHelper.clearThreadVirtualizer();
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            // Ends the stability operation only if this call started it.
            if (previewOperationStarted) {
                ReportStabilityUtil.getInstance().endReportOperation(userId);
            }
            // Closing a ByteArrayOutputStream has no effect, so the returned stream still holds
            // the bytes.
            IOUtils.closeQuietly(byteArrayOutputStream);
        }
        return byteArrayOutputStream;
    }

    /**
     * Turns every {, } and $ in the query into an underscore, so $P{fromdate} becomes
     * _P_fromdate_, then substitutes the first two list entries. For example, "d >= $P{fromdate}"
     * with list [1000, 2000] becomes "d >= 1000". The values go through replaceAll, so a $ or
     * backslash in them is read as replacement syntax. The list must hold at least two entries.
     */
    private String replaceDate (String chartQuery, ArrayList ht){
        chartQuery = chartQuery.replace('{', '_');
        chartQuery = chartQuery.replace('}', '_');
        chartQuery = chartQuery.replace('$', '_');

        chartQuery = chartQuery.replaceAll("_P_fromdate_", ht.get(0).toString());
        chartQuery = chartQuery.replaceAll("_P_todate_", ht.get(1).toString());
        return chartQuery;
    }

	/**
	 * Renders one HTML page, or all pages, of a print that was either saved for the user or
	 * fetched for an API report, and records its page count in noOfPages.
	 */
	public ByteArrayOutputStream getPage(HttpServletRequest req,Properties prop) throws Exception{
		
		ByteArrayOutputStream byteArrayOutputStream=new ByteArrayOutputStream();
		JRVirtualizer virtualizer = null;
		try {
                        // The restriction call sits inside the try, so endReportOperation in the
                        // finally runs even when the restriction throws.
                        ReportStabilityUtil.getInstance().applyReportStabilityRestriction(userId, ReportStabilityUtil.Operation.EXPORT_REPORT, false);
    			virtualizer = getVirtualizer();
    	        JRVirtualizationHelper.setThreadVirtualizer(virtualizer);
    		JasperPrint print=null;
    		if ("true".equals(prop.getProperty("IS_API"))) {
    			print=APITabularReportGenerator.getInstance().getNextPageDataForAPIReport(req, userId,prop);
				
			} else {
    			 print=ReportUtil.getInstance().restoreJasperPrintObjectFromFile(userId);
    		}
			if(print==null){
				throw new Exception("Unable to generate html file!!!");
			}
			noOfPages = print.getPages().size();
                        // Graph data is copied to the request only when both the print and the
                        // user's stored properties carry it. req must not be null here.
                        if (print.getProperty("graph_data")!= null && ReportUtil.getInstance().getUserReportProperties(userId + "_graph_data")!=null) {
			     req.setAttribute("graph_data", (JSONObject) ReportUtil.getInstance().getUserReportProperties(userId + "_graph_data"));
			}
	   		Exporter exporter =  ReportUtil.getInstance().getReportExporter("HTML",byteArrayOutputStream, print);
			// Non-API callers get page 1 unless PAGE_INDEX says otherwise; API reports always use
			// index 0. With EXPORT_ALL_PAGES set, or with an empty print, no page configuration is
			// applied.
			int page_index = 1;
			if ( prop.getProperty("EXPORT_ALL_PAGES")==null && noOfPages>0) {
				if ("true".equals(prop.getProperty("IS_API"))) {
					exporter.setConfiguration( ReportUtil.getObject().getHtmlPageReportConfiguration(0));
				} else {
	    			if ( prop.getProperty("PAGE_INDEX")!=null) {
	    				page_index = Integer.parseInt(prop.getProperty("PAGE_INDEX"));
	    			}
	    			exporter.setConfiguration( ReportUtil.getObject().getHtmlPageReportConfiguration(page_index));
				}
			}
                        CustomReportContext reportContext = new CustomReportContext();
                        reportContext.setParameterValue("isReportGeneration", true);
                        exporter.setReportContext(reportContext);			
			ReportStabilityUtil.getInstance().exportReport(userId, exporter);
    	} finally{
            // The thread virtualizer is cleared only when one was created.
            if(virtualizer!=null){
		virtualizer.cleanup();
            	JRVirtualizationHelper.clearThreadVirtualizer();
            }
	    ReportStabilityUtil.getInstance().endReportOperation(userId);
	    IOUtils.closeQuietly(byteArrayOutputStream);
	}
		return byteArrayOutputStream;
	}
	
        /**
         * Exports the user's saved print in exportFileType, first attaching the rendered chart
         * when a non-empty chart definition is stored.
         */
        public ByteArrayOutputStream export (String exportFileType) throws Exception{
            JasperPrint print=ReportUtil.getInstance().restoreJasperPrintObjectFromFile(userId);

		// A missing print fails before any stability operation begins, so nothing needs ending.
		if(print==null){
			throw new Exception("Unable to generate html file!!!");
		}

                JRVirtualizer virtualizer = null;
                ByteArrayOutputStream byteArrayOutputStream=new ByteArrayOutputStream();
                try {
                    ReportStabilityUtil.getInstance().applyReportStabilityRestriction(userId, ReportStabilityUtil.Operation.EXPORT_REPORT, false);
                    virtualizer = getVirtualizer();
                    JRVirtualizationHelper.setThreadVirtualizer(virtualizer);

                    Exporter exporter = ReportUtil.getInstance().getReportExporter(exportFileType,byteArrayOutputStream, print);

                    Object graph = ReportUtil.getInstance().getUserReportProperties("generatedGraph_" +userId);
                    if(graph != null && !graph.toString().isEmpty()) {
                        JSONObject graph_dt = new JSONObject((String) ReportUtil.getInstance().getUserReportProperties("generatedGraph_" +userId));
                        // The chart image is attached as the print property "graph" before export.
                        print.setProperty("graph", ReportUtil.getInstance().exportChart(graph_dt));
                       }
                    // This uses the same comma-terminated removeTitle rule as the preview, but
                    // without the module check.
                    if(ReportUtil.getInstance().getReportSettingVariables().get("removeTitle").toString().contains(exportFileType.toLowerCase()+",")){
				exporter.setConfiguration( ReportUtil.getInstance().getHeaderRemovedExportConfiguration(exportFileType));
			}
                    ReportStabilityUtil.getInstance().exportReport(userId, exporter);
                } finally {
                    if (virtualizer != null) {
                        virtualizer.cleanup();
                        JRVirtualizationHelper.clearThreadVirtualizer();
                    }
                    ReportStabilityUtil.getInstance().endReportOperation(userId);
                    IOUtils.closeQuietly(byteArrayOutputStream);
                }
		return byteArrayOutputStream;
        }

	/**
	 * Reads CHART_QUERY for one report from CustomReportQuery and returns the first matching row's
	 * value. If the result holds no such table it returns null; if the table is present with no
	 * rows it throws.
	 */
	private String getChartQuery (Long reportId) throws Exception {

        SelectQueryImpl sql = new SelectQueryImpl(new Table("CustomReportQuery"));
        sql.addSelectColumn(new Column("CustomReportQuery", "REPORTID"));
        sql.addSelectColumn(new Column("CustomReportQuery", "CHART_QUERY"));
        Column column1 = new Column("CustomReportQuery", "REPORTID");
        Criteria cri = new Criteria (column1, reportId, 0);
        sql.setCriteria(cri);

        DataObject dObject = ResourcesUtil.getInstance().get(sql);

        Row userRow;
        String query = null;
        Iterator it;
        if (dObject.containsTable("CustomReportQuery")) {

               it = dObject.getRows("CustomReportQuery");
               if (it.hasNext()) {
                  userRow = (Row) it.next();
                  query = (String) userRow.get("CHART_QUERY");
               }
                else {
                  throw new Exception( "Query not found !!!");
               }
        }
        return query;
    }
}
