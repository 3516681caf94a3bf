package com.adventnet.servicedesk.reports.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.reports.utils.CompiledReportCache;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Constructor;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Locale;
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
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.export.Exporter;

import org.apache.commons.io.IOUtils;

/**
 * Builds a summary report layout at run time, compiles it to a per-user .jasper file, fills it
 * from the database or a custom data source, and exports it into an in-memory stream. The instance
 * fields userId and noOfPages carry state between the caller, generateSummaryReport and the
 * page-count logging.
 */
public class CoreReportDesigner {

  private static Logger logger = Logger.getLogger(
    CoreReportDesigner.class.getName()
  );

  /**
   * Used to build the per-user report directory and, when there is no request, to resolve the
   * locale. Long.valueOf(userId) unboxes it, so it must be non-null before generateSummaryReport
   * runs without a request.
   */
  private Long userId = null;

  /**
   * Set only when the filled report has at least one page, so a run that yields no pages leaves
   * the previous value in place (0 on a fresh instance).
   */
  private int noOfPages = 0;

  /**
   * Returns a non-null reportId unchanged. Otherwise it looks up the SummaryMainReportDetails row
   * for the module and, if none exists, repeats the lookup for each parent module in turn. For
   * example, if module 5 has no row and its parent 2 has REPORTID 100, the result is 100. It
   * returns 0 when no module in the chain has a row.
   */
  public Long getReportId(Long reportId, Long moduleId) throws Exception {
    if (reportId == null) {
      Criteria crit1 = new Criteria(
        new Column("SummaryMainReportDetails", "MODULE_ID"),
        moduleId,
        0
      );
      Row reportRow = DataAccessUtil
        .getInstance()
        .get("SummaryMainReportDetails", crit1)
        .getRow("SummaryMainReportDetails");
      Long rId = null;
      if (reportRow != null) {
        rId = (Long) reportRow.get("REPORTID");
      } else {
        // Fall back to the report of the parent module
        Long parentModuleId = getParentModuleId(moduleId);
        if (parentModuleId != null) {
          // Passes reportId, which is null here, so the parent lookup runs the same query instead
          // of returning early.
          rId = getReportId(reportId, parentModuleId);
        }
      }
      if (rId != null) {
        return rId;
      }
      // A zero sentinel instead of null lets callers pass the result on without a null check.
      return new Long(0);
    }
    return reportId;
  }

  /*
   * Main method which invokes report generation and exporting of generated report
   */
  public ByteArrayOutputStream generateSummaryReport(
    HttpServletRequest req,
    Properties prop
  )
    throws Exception {
    logger.log(Level.INFO, "Summary Report :: Generation Begins");
    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
    long startTime = System.currentTimeMillis();
    StringBuffer logBuffer = new StringBuffer();
    Locale locale = null;
    // LinkedHashMap keeps the report parameters in insertion order. In MSP/SCP mode it is replaced
    // by a ReportParamMap before any entry is added.
    HashMap map = new LinkedHashMap();
    if (req != null) {
      locale = ResourcesUtil.getInstance().getLocale(req);
    } else {
      locale = ResourcesUtil.getInstance().getLocale(Long.valueOf(userId));
    }
    String jasper_file = ReportUtil.getInstance().getReportDirectory();
    String reportId = (String) prop.getProperty("reportId");
    logBuffer.append("ReportID : ").append(reportId);
    logBuffer.append("\n");
    logBuffer
      .append("Report started by userid")
      .append(userId)
      .append(" on ")
      .append(ReportUtil.getInstance().getCurrentTimeStamp());
    logBuffer.append("\n");
    // Each user gets a directory under the report directory, so compiled layouts of different
    // users never share a file.
    if (!new File(jasper_file + File.separator + userId).isDirectory()) {
      new File(jasper_file + File.separator + userId).mkdirs();
    }
    // reportId comes from the properties and becomes part of a file name. Resolving both paths
    // canonically and comparing the parent directory rejects any value that, through separators or
    // "..", would place the .jasper file outside the user's directory.
    if (reportId != null) {
      File userReportDir = new File(
        jasper_file + File.separator + userId
      ).getCanonicalFile();
      jasper_file =
        jasper_file +
        File.separator +
        userId +
        File.separator +
        reportId +
        ".jasper";
      File reportFile = new File(jasper_file).getCanonicalFile();
      if (!userReportDir.equals(reportFile.getParentFile())) {
        throw new Exception("Invalid report id : " + reportId);
      }
    } else {
      // Without a reportId, every run for the same user compiles to the same temp.jasper file.
      jasper_file =
        jasper_file + File.separator + userId + File.separator + "temp.jasper";
    }
    SDResourceBundle bnd = new SDResourceBundle(locale);
    String query = null;
    Long reportIdL = null;
    Long dateFilterColumn = getDateFilterColumn();
    String preDateFilterType = getPreDateFilterType();
    JRVirtualizer virtualizer = null;
    // In MSP/SCP mode the parameter map and virtualizer are prepared before the layout is built,
    // because addTitle and addDetails below receive the map.
    if (ServiceDeskUtil.getInstance().isMSPOrSCP()) {
      if (reportId != null) {
        try {
          // A non-numeric id is only logged. reportIdL then stays null, so getReportId falls back
          // to the module lookup.
          reportIdL = Long.parseLong(reportId);
        } catch (Exception ex) {
          logger.log(
            Level.INFO,
            "Summary Report :: Report Id ({0}) is non numeric",
            reportId
          );
        }
      }
      reportIdL = getReportId(reportIdL, getModuleID());
      map = new ReportParamMap();
      map.put("title", getReportTitle());
      logBuffer.append("Report Title : ").append(getReportTitle());
      logBuffer.append("\n");
      virtualizer = getVirtualizer();
      // Registers the virtualizer for this thread for the fill step. The finally block at the end
      // always clears it again.
      JRVirtualizationHelper.setThreadVirtualizer(virtualizer);
      if (dateFilterColumn != null) {
        if ("predefined".equals(preDateFilterType)) {
          String filter_type = ReportUtil
            .getInstance()
            .getDateFilterTypeName(Integer.parseInt(getDateFilterType()));
          // Turns the filter's display name into a key, e.g. "Last Week" becomes "last_week".
          // Entries 0 and 1 of the returned list become the fromdate and todate parameters.
          filter_type =
            filter_type.toLowerCase().replaceAll(" ", "_").toString();
          ArrayList ht = ReportUtil
            .getInstance()
            .getFromToDate(filter_type.toString());
          map.put("fromdate", ht.get(0));
          map.put("todate", ht.get(1));
        } else {
          // In a custom range, the to-date uses "DayEnd" so the whole last day is covered.
          // Long.parseLong throws if either converted value is empty, which ends generation here.
          map.put(
            "fromdate",
            Long.parseLong(
              ReportUtil.getInstance().getDateLongValue(getPreFromDate())
            )
          );
          map.put(
            "todate",
            Long.parseLong(
              ReportUtil
                .getInstance()
                .getDateLongValue(getPreToDate(), "DayEnd")
            )
          );
        }
      }
      map.put("LOCALE", locale);
    }
    Hashtable qry = null;
    ArrayList columnIds1 = ReportUtil
      .getInstance()
      .getSubReportColumnIds(getSubReportIds());
    ArrayList columnIds2 = ReportUtil
      .getInstance()
      .getMainReportColumnIds(getModuleID(), false);
    HashMap hpid = getParamHeaderColumnID();
    String param_id = (String) hpid.get("PARAM_COLUMN");
    String header_id = (String) hpid.get("HEADER_COLUMN");
    // Sub-report and main-report column ids are merged so that one getSummaryColumnDetails call
    // covers both.
    ArrayList columnIds = this.append(columnIds1, columnIds2);
    HashMap colDetails = ReportUtil
      .getInstance()
      .getSummaryColumnDetails(getModuleID(), columnIds, locale);
    SummaryReport sr = null;
    if (ServiceDeskUtil.getInstance().isMSPOrSCP()) {
      String rep = (String) DBUtilities
        .getInstance()
        .getResultObject(
          "Report_Modules",
          new Criteria(
            Column.getColumn("Report_Modules", "MODULE_ID"),
            getModuleID(),
            0
          ),
          "MODULE_NAME"
        );
      // Billing reports use a class loaded by name and built with the same four arguments as
      // SummaryReport. The cast requires it to extend SummaryReport. In this case qry stays null,
      // and a main query is added later only when no custom data source exists.
      if ("sdp.reports.customReport.billingreports".equals(rep)) {
        map.put("report_file", prop.getProperty("report_file"));
        if (req != null) {
          map.put("contractId", req.getParameter("contractId"));
          if (req.getParameter("billId") != null) {
            map.put("BILL_ID", Long.parseLong(req.getParameter("billId")));
          }
          if (req.getParameter("manualBillGeneration") != null) {
            map.put(
              "MANUAL_BILL",
              Boolean.parseBoolean(req.getParameter("manualBillGeneration"))
            );
          }
        } else {
          map.put("contractId", prop.get("contractId"));
        }
        Class summaryRepClass = Class.forName(
          "com.adventnet.servicedesk.reports.util.BillSummaryReport"
        );
        Class[] consArgType = {
          Long.class,
          Locale.class,
          HashMap.class,
          Long.class,
        };
        Constructor cons = summaryRepClass.getConstructor(consArgType);
        Object[] consArgs = { getModuleID(), locale, colDetails, userId };
        sr = (SummaryReport) cons.newInstance(consArgs);
      } else {
        sr = new SummaryReport(getModuleID(), locale, colDetails, userId);
        qry = getSummarySubQuery(locale, false);
      }
    } else {
      sr = new SummaryReport(getModuleID(), locale, colDetails, userId);
      qry = getSummarySubQuery(locale, false);
      // Outside MSP/SCP the main query is always built here and added to the layout before the
      // fields.
      query = getSummaryMainQuery(locale, false);
    }
    String created_on_msg = "Created on";
    // The English default stays in place when the bundle has no such key.
    try {
      created_on_msg = bnd.getString("sdp.reports.default.createdonmsg");
    } catch (Exception e) {}

    Hashtable fld = ReportUtil.getInstance().getReportSettingVariables();
    fld.get("date_format").toString();
    /* Set the date format set by the user */
    sr.setDateFormat(ServiceDeskUtil.getInstance().getDateFormatForUser(userId));
    sr.setCreatedOni18nMessage(created_on_msg);
    sr.setLogo(prop.getProperty("logo"));
    String address = bnd.getString("sdp.reports.customreport.generatedby") + " ";
    address = address + ReportUtil.getInstance().getUserName(userId);
    sr.addOrganization(
      ReportUtil.getInstance().getOrganizationAddress(),
      address
    );

    if (!ServiceDeskUtil.getInstance().isMSPOrSCP()) sr.addMainQuery(query);
    sr.addFields(columnIds2);

    if (ServiceDeskUtil.getInstance().isMSPOrSCP()) {
      sr.addTitle(getReportTitle(), map);
    } else {
      sr.addTitle(getReportTitle());
    }
    // The stored null replacement may be a resource key. It is translated when the bundle knows it
    // and otherwise used literally.
    String replace_null_as = fld.get("replace_null_as").toString();
    try {
      replace_null_as = bnd.getString(replace_null_as);
    } catch (Exception e) {}
    sr.replaceNullValueAs(replace_null_as);
    String icon =
      SDDataManager.getInstance().getRootDir() +
      "custom" +
      File.separator +
      "customimages" +
      File.separator +
      hpid.get("ICON_FILE");
    sr.setSummaryHeaderIcon(icon);
    // addFields has already received the parameter column. Removing it here (the first equal Long)
    // keeps it out of the detail rows only. new Long(param_id) throws if PARAM_COLUMN is missing
    // or not numeric.
    columnIds2.remove(new Long(param_id));
    sr.addSubReportQuery(qry);
    sr.setParamColumn(param_id);
    sr.setSubReportIds(getSubReportIds());
    if (ServiceDeskUtil.getInstance().isMSPOrSCP()) {
      sr.addDetails(columnIds2, header_id, map);
      JRDataSource dsource = ReportUtil
        .getInstance()
        .getCustomDataSource(reportIdL, 0L, map);
      // Checks for a custom data source only to decide whether the layout needs a SQL main query.
      // The fill step repeats the lookup.
      if (dsource == null) {
        query = getSummaryMainQuery(locale, false);
        sr.addMainQuery(query);
      }
    } else {
      sr.addDetails(columnIds2, header_id);
    }
    JasperDesign jd = sr.getDesign();
    // The fill step below loads the compiled report back from this same path.
    CompiledReportCache.compileReportToFile(jd, jasper_file);

    if (!ServiceDeskUtil.getInstance().isMSPOrSCP()) {
      // Outside MSP/SCP the title goes into the map only after compilation, because it is needed
      // only when filling.
      map.put("title", getReportTitle());
      logBuffer.append("Report Title : ").append(getReportTitle());
      logBuffer.append("\n");
    }

    try {
      if (!ServiceDeskUtil.getInstance().isMSPOrSCP()) {
        virtualizer = getVirtualizer();
        JRVirtualizationHelper.setThreadVirtualizer(virtualizer);
      }
      // Date parameters are set again for both modes, so in MSP/SCP mode the earlier values are
      // overwritten. In a custom range an empty converted date is skipped, leaving that parameter
      // absent.
      if (dateFilterColumn != null) {
        if ("predefined".equals(preDateFilterType)) {
          String filter_type = ReportUtil
            .getInstance()
            .getDateFilterTypeName(Integer.parseInt(getDateFilterType()));
          filter_type =
            filter_type.toLowerCase().replaceAll(" ", "_").toString();
          ArrayList ht = ReportUtil
            .getInstance()
            .getFromToDate(filter_type.toString());
          map.put("fromdate", ht.get(0));
          map.put("todate", ht.get(1));
        } else {
          if (
            !ReportUtil.getInstance().getDateLongValue(getPreFromDate()).equals("")
          ) {
            map.put(
              "fromdate",
              new Long(
                ReportUtil.getInstance().getDateLongValue(getPreFromDate())
              )
            );
          }
          if (
            !ReportUtil
              .getInstance()
              .getDateLongValue(getPreToDate(), "DayEnd")
              .equals("")
          ) {
            map.put(
              "todate",
              new Long(
                ReportUtil
                  .getInstance()
                  .getDateLongValue(getPreToDate(), "DayEnd")
              )
            );
          }
        }
      }
      try {
        Connection conn = null;
        JasperPrint print = null;
        try {
          // The connection is closed in the finally block whether or not filling succeeds.
          conn = DBUtilities.getInstance().getConnection("Generate summary report");
          JasperReport jasperReport = ReportUtil
            .getInstance()
            .getJasperReport(jasper_file);
          if (ServiceDeskUtil.getInstance().isMSPOrSCP()) {
            JRDataSource dsource = ReportUtil
              .getInstance()
              .getCustomDataSource(reportIdL, 0L, map);
            // REPORT_CONNECTION is the JasperReports built-in parameter that gives subreport
            // queries the same connection. It is put before setDataSources runs on the map.
            map.put("REPORT_CONNECTION", conn);
            setDataSources(map, getSubReportIds(), getModuleID());
            logger.log(Level.INFO,"Summary Report :: Jasper Fill Report Begins");
            if (dsource == null) {
              print = JasperFillManager.fillReport(jasperReport, map, conn);
            } else {
              print =
                JasperFillManager.fillReport(jasperReport, map, dsource);
            }
          } else {
            print = JasperFillManager.fillReport(jasperReport, map, conn);
          }
          // The audit entry is written only when a SQL main query was built and the run came from
          // a request. In MSP/SCP mode query is null unless no custom data source was found.
          if (query != null && req != null) {
            ReportUtil
              .getInstance()
              .populateUserAuditLog(
                "Execute_Report_Query",
                query,
                "summary_report",
                req,
                null
              );
          }
        } finally {
          DBUtilities.closeQuietly(conn);
        }

        // Export happens only when the fill produced pages. Otherwise the user's row-count
        // property is set to 0 and the returned stream stays empty.
        if (print != null && print.getPages().size() > 0) {
          if (print == null) {
            throw new Exception("Unable to generate html file!!!");
          }
          noOfPages = print.getPages().size();
          String report_type = prop.getProperty("report_type");
          Exporter exporter = ReportUtil.getInstance().getReportExporter(report_type,byteArrayOutputStream,print);
          // The removeTitle setting is matched with a trailing comma. For example, "pdf,xls,"
          // matches report type "PDF" through "pdf," but does not match a type that is only a
          // prefix of another entry.
          if (
            "schedule_export".equals(prop.getProperty("module")) &&  
            ReportUtil.getInstance().getReportSettingVariables().get("removeTitle").toString().contains(report_type.toLowerCase() + ",")
          ) {
            exporter.setConfiguration(ReportUtil.getInstance().getHeaderRemovedExportConfiguration(report_type));
          }
          // Preview runs from a request configure the exporter for the first page.
          if (req != null && noOfPages > 0) {
         
            exporter.setConfiguration(ReportUtil.getInstance().getHtmlPageReportConfiguration(0));
          }
          logger.log(Level.INFO,"Summary Report :: Export Report Begins");
          exporter.exportReport(); //exports the report
        } else {
          ReportUtil
            .getInstance()
            .setUserReportProperties(userId + "_report_row_count", 0);
        }
        // For request-driven runs the parameter map and the filled print are kept per user for
        // later preview, even when the print has no pages.
        if (req != null) {
          ReportUtil
            .getInstance()
            .setUserReportProperties(userId + "_previewmap", map);
          ReportUtil
            .getInstance()
            .writeJasperPrintIntoFile(print, userId);
        }
      } catch (Exception e) {
        throw e;
      }
      long endTime = System.currentTimeMillis();
      logBuffer
        .append("Report finished at  ")
        .append(ReportUtil.getInstance().getCurrentTimeStamp());
      logBuffer.append("\n");
      logBuffer
        .append("Time Taken (in secs)  : ")
        .append((endTime - startTime) / 1000);
      logBuffer.append("\n");
      logBuffer.append("No of pages : ").append(getNumberOfPages());
      logBuffer.append("\n");
      logBuffer.append("Report Type: ").append(getReportType());
      logBuffer.append("\n");
      logBuffer
        .append("Report Format: ")
        .append(prop.getProperty("report_type"));
      logger.log(Level.INFO,"Summary Report :: Report Details are {0}",logBuffer);
      // The query passes through replaceEncryptionMethods before it reaches the FINE log.
      String log_query = ReportUtil
        .getInstance()
        .replaceEncryptionMethods(query);
      logger.log(Level.FINE,"Summary Report :: Report Query: {0}",log_query);
      try {
        
        // A failure here is logged and not rethrown, so a generated report is still returned.
        ServiceDeskUtil
          .getInstance()
          .populateSystemLog(
            "Reports",
            "",
            ReportUtil
              .getInstance()
              .getTrimmedLogMessage(
                logBuffer
              ),
            "",
            2,
            4
          );
      } catch (Exception ex) {
        logger.log(Level.INFO,"Summary Report :: Exception occurred on populating System logs");
      }
    } finally {
      // Releases the virtualizer's resources and clears the thread-local, so a reused thread never
      // inherits this run's virtualizer.
      if (virtualizer != null) {
        virtualizer.cleanup();
      }
      JRVirtualizationHelper.clearThreadVirtualizer();
      // Closing a ByteArrayOutputStream has no effect, so its bytes remain readable after return.
      IOUtils.closeQuietly(byteArrayOutputStream);
    }
    // The stream is empty when the report produced no pages.
    return byteArrayOutputStream;
  }
  
}
