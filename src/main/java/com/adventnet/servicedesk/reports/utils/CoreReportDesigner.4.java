/*
 * Builds chart data and matrix report previews for the user held in userId. getChart picks the
 * stored or requested chart query, rewrites predefined date ranges, runs it and turns the rows
 * into chart JSON for the request, or writes an HTML message when it cannot. The preview path
 * finds the user's compiled .jasper file and fills it with a parameter map cached per user. It
 * then stretches specially sized elements to the widest content and exports the result into an
 * in-memory stream. userId keys both the cached user properties and the per-user report directory.
 */
package com.adventnet.servicedesk.reports.utils;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.servicedesk.reports.zchart.DataConstructor;
import com.calvodex.servicedesk.security.XSSEncoder;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import net.sf.jasperreports.engine.JRPrintElement;
import net.sf.jasperreports.engine.JRPrintPage;
import net.sf.jasperreports.engine.JRVirtualizationHelper;
import net.sf.jasperreports.engine.JRVirtualizer;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.fill.JRTemplatePrintFrame;
import net.sf.jasperreports.export.Exporter;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

public class CoreReportDesigner {

    private Long userId = null;
    private Properties prop = null;

	/**
	 * Returns true and sets the "graph_data" request attribute when chart JSON is built; returns
	 * false after writing a small HTML page into the response otherwise.
	 */
	public boolean getChart(HttpServletRequest req,HttpServletResponse res) throws Exception {
		String chart_query = (String) ReportUtil.getInstance().getUserReportProperties(userId+"_chart_query");

		// A reportId parameter overrides the query cached under userId + "_chart_query".
		if (req.getParameter("reportId") != null) { // NO I18N
			chart_query = getChartQuery(new Long(req.getParameter("reportId"))); // NO I18N
		}

		Long dateFilterColumn = getDateFilterColumn();
		String preDateFilterType = getPreDateFilterType();
		// Only predefined date filters are rewritten: the filter type name is lowercased with
		// spaces turned into underscores, e.g. "Last Week" becomes "last_week", and the resulting
		// from/to dates are substituted into the query.
		if(dateFilterColumn!=null && "predefined".equals(preDateFilterType)){ // NO I18N
            String filter_type =ReportUtil.getInstance().getDateFilterTypeName(Integer.parseInt(getDateFilterType()));
            filter_type = filter_type.toLowerCase().replaceAll(" ", "_"); // NO I18N
            ArrayList ht = ReportUtil.getInstance().getFromToDate(filter_type);
            if(chart_query != null){
                chart_query = replaceDate(chart_query,ht);
            }
        }

		Connection conn = null;
		ResultSet rs = null;

		try {

			// With no query at all, the fallback page is written and the writer closed, so nothing
			// else can be written to this response.
			if (chart_query == null) {
				PrintWriter writer = res.getWriter();
				writer.println("<HTML>"); // NO I18N
				writer.println("<HEAD><TITLE>" // NO I18N
						+ XSSEncoder.getInstance().encodeHTML(getReportTitle()) // NO OUTPUTENCODING
						+ "</TITLE></HEAD>"); // NO I18N
				writer.println("<BODY><TABLE width=\"100%\" height=\"100%\"><TR><TD align=\"center\">"); // NO I18N
				writer
						.println("Unable to generate graph view"); // NO I18N
				writer.println("</TD></TR></TABLE></BODY>"); // NO I18N
				writer.println("</HTML>"); // NO I18N
				writer.close();
				return false;
			} else {

				RelationalAPI.getInstance();

				// The connection and result set opened here are closed quietly in the finally
				// block on every path.
				conn = DBUtilities.getInstance().getConnection("Get Charts For Report"); // NO I18N
				rs = ReportUtil.executeReportQuery(chart_query, conn);

				// module_id must be a numeric request parameter; a missing or non-numeric value
				// makes parseInt throw before any chart data is built.
				int tmp_mid = Integer.parseInt(req.getParameter("module_id"));
				Locale locale = ResourcesUtil.getInstance().getLocale(req);

				HashMap colDetails = ReportUtil.getInstance().getColumnDetails(new Long(tmp_mid), locale);
				Properties prop = new Properties();
				prop.setProperty("user_id", userId.toString()); //No I18N

				// The report id is passed as a Long when the request has one and as null
				// otherwise, together with whether list view is enabled for this module's charts.
				JSONObject graph_dt = DataConstructor.getInstance()
						.constructChartData(rs, colDetails, getChartProperties(),
                                true, false, locale,
                                req.getParameter("reportId") != null ? Long.parseLong(req.getParameter("reportId")) : null,
                                ReportUtil.getInstance().isListViewEnabledForCharts(getModuleID()));
				// The generated JSON is also cached under "generatedGraph_" + userId.
				ReportUtil.getInstance().setUserReportProperties("generatedGraph_"+userId,graph_dt.toString()); // NO I18N
				if (graph_dt != null) {
					req.setAttribute("graph_data", graph_dt); // NO I18N
					return true;
				} else {
					PrintWriter writer = res.getWriter();
					writer.println("<HTML>"); // NO I18N
					writer.println("<HEAD><TITLE>"
							+ XSSEncoder.getInstance().encodeHTML(getReportTitle()) // NO OUTPUTENCODING
							+ "</TITLE></HEAD>"); // NO I18N
					writer
							.println("<BODY><TABLE width=\"100%\" height=\"100%\"><TR><TD align=\"center\">"); // NO I18N
					writer
							.println("Unable to generate graph view"); // NO I18N
					writer.println("</TD></TR></TABLE></BODY>"); // NO I18N
					writer.println("</HTML>"); // NO I18N
					writer.close();
					return false;
				}
			}

		} catch (Exception e) {
			throw e;
		} finally {
			DBUtilities.closeQuietly(rs);
			DBUtilities.closeQuietly(conn);
		}
	}

	/*
	 * This is to generate the report preview
	 */
	public ByteArrayOutputStream generateMatrixReportPreview(Properties prop) throws Exception {
		// Delegates with a null request, which only matters if the compiled report file must be
		// regenerated.
		return generateMatrixReportPreview(prop, null);
	}

	public ByteArrayOutputStream generateMatrixReportPreview(Properties prop, HttpServletRequest req) throws Exception {
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		HashMap map = null;

	    boolean previewOperationStarted = false;

		System.currentTimeMillis();

	    String jasper_file = ReportUtil.getInstance().getReportDirectory();
	    String reportId = prop.getProperty("reportId");
	    // Makes sure the per-user report directory exists before any file is looked up or
	    // regenerated there.
	    if (!new File(jasper_file+File.separator+userId).isDirectory()) {
	    	new File(jasper_file+ File.separator+userId).mkdirs();
	    }
	    // Lookup order: userId/<reportId>.jasper first, then userId/temp.jasper, and regeneration
	    // only if that is not a file either.
	    jasper_file = jasper_file + File.separator + userId+ File.separator + reportId + ".jasper";
	    if (!new File(jasper_file).exists()) {
	    	jasper_file = ReportUtil.getInstance().getReportDirectory();
	    	jasper_file = jasper_file + File.separator + userId + File.separator + "temp.jasper";
	    }

	    if (!new File(jasper_file).isFile()) {
	    	jasper_file = regenerateReportForPreview(req, prop);
	    }
	    map = (HashMap) ReportUtil.getInstance().getUserReportProperties(userId+"_previewmap");
	    // The fill parameters must already be cached under userId + "_previewmap"; without them no
	    // preview is attempted.
	    if (map == null) {
	    	throw new Exception("Unable to generate preview"); // NO I18N
	    }
	    // Ignoring pagination makes the fill produce one long page, which is why only page 0 is
	    // read below.
	    map.put("IS_IGNORE_PAGINATION", new Boolean(true)); // NO I18N
	    JRVirtualizer virtualizer = null;
	    try {
	    	// The flag is set only after the restriction call returns, so endReportOperation runs
	    	// only for an operation that actually started.
	    	ReportStabilityUtil.getInstance().applyReportStabilityRestriction(userId, ReportStabilityUtil.Operation.EXPORT_REPORT, false);
	    	previewOperationStarted = true;
            virtualizer = getVirtualizer();
            // The virtualizer is bound to this thread for the fill and is unbound and cleaned up
            // in the outer finally block.
            JRVirtualizationHelper.setThreadVirtualizer(virtualizer);
			RelationalAPI.getInstance();
			Connection conn = null;
			try {
				JasperPrint print = null;
				try {
				conn = DBUtilities.getInstance().getConnection("Matrix Report Preview"); // NO I18N

				JasperReport jasperReport = ReportUtil.getInstance().getJasperReport(jasper_file);
				print = JasperFillManager.fillReport(jasperReport, map, conn);
				} finally {
					// The connection is released as soon as the fill ends, before the layout and
					// export work.
					DBUtilities.closeQuietly(conn);
				}

				List list1 = print.getPages();
				JRPrintPage jpp = (JRPrintPage)list1.get(0);
				List list2 = jpp.getElements();
				JRPrintElement jpe = null;
				JRPrintElement jpe1 = null;
				int max = 0;
				int index = 0;

				// Finds the largest X coordinate among top-level elements and the children of
				// frames, to size the page.
				for (int j = 0; j < list2.size(); j++) {
					jpe = (JRPrintElement)list2.get(j);
					if (jpe instanceof JRTemplatePrintFrame jpf) {
						List list3 = jpf.getElements();
						for (int k = 0; k < list3.size(); k++) {
							jpe1 = (JRPrintElement)list3.get(k);

							if (jpe1.getX()> max) {
								max = jpe1.getX();
							}
						}
					}
					if (jpe.getX()> max) {
						max = jpe.getX();
					}
				}

				// Elements whose width equals one of five marker values are resized from max. With
				// max = 800: 100000 and 100001 become width 900; 100002 becomes width 265 at x
				// 635; 100003 becomes width 400 at x 5; 100004 becomes width 490 at x 410.
				for (int j = 0; j < list2.size(); j++) {
					jpe = (JRPrintElement)list2.get(j);
					if (jpe.getWidth() == 100000) {
						jpe.setWidth(max + 100);
						list2.set(j, jpe);
					}else if (jpe.getWidth() == 100001) {
						jpe.setWidth(max + 100);
						list2.set(j, jpe);
					}else if (jpe.getWidth() == 100002) {
						jpe.setWidth(265);
						jpe.setX(max - 165);
						list2.set(j, jpe);
					}else if (jpe.getWidth() == 100003) {
						jpe.setWidth(max / 2);
						jpe.setX(5);
						list2.set(j, jpe);
					}else if (jpe.getWidth() == 100004) {
						jpe.setWidth((max / 2) + 90);
						jpe.setX((max / 2) + 10);
						list2.set(j, jpe);
					}
				}

				// The page is 20 units wider than the widest stretched elements, e.g. 920 when max
				// is 800.
				print.setPageWidth(max + 120);

				if(print == null)  {
					throw new Exception("Unable to generate html file!!!"); // NO I18N
				}

				String report_type = prop.getProperty("report_type"); // NO I18N
				Exporter exporter = ReportUtil.getInstance().getReportExporter(report_type, byteArrayOutputStream, print);
				// The removeTitle setting is matched as a comma-terminated list, e.g. "pdf," for
				// report_type "PDF"; the header-removed configuration applies only when no
				// "module" property is given.
				if(ReportUtil.getInstance().getReportSettingVariables().get("removeTitle").toString().contains(report_type.toLowerCase()+",") && prop.getProperty("module") == null){ // NO I18N
					exporter.setConfiguration(ReportUtil.getInstance().getHeaderRemovedExportConfiguration(report_type));
				}
				exporter.exportReport();

			} catch (Exception e) {
				throw e;
			}
		} finally {
			// Cleanup runs in this order on both success and failure, and the stream is returned
			// after its quiet close.
			if (previewOperationStarted) {
                ReportStabilityUtil.getInstance().endReportOperation(userId);
			}
            if (virtualizer != null) {
                virtualizer.cleanup();
            }
            JRVirtualizationHelper.clearThreadVirtualizer();
            IOUtils.closeQuietly(byteArrayOutputStream);
		}
		return byteArrayOutputStream;
	}

	/**
	 * Delegates to the three-argument overload with false.
	 */
	public ByteArrayOutputStream generateMatrixReport(HttpServletRequest req,Properties prop) throws Exception {
		return generateMatrixReport(req, prop, false);
	}

}
