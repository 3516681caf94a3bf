/*
 * The parent of the generators of reports over an API entity: the date criteria of a run, and the
 * fill of a compiled design from the fetched rows (the rows reach the design as its
 * CUSTOM_DATA_SOURCE parameter, the main dataset is one empty row) with its export.
 */
package com.calvodex.servicedesk.reports.apifw.generate;

import com.adventnet.servicedesk.reports.form.CustomReportHandlerForm;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.calvodex.servicedesk.reports.apifw.config.APIMatrixReportConfig;
import com.calvodex.servicedesk.reports.apifw.config.APIReportConfig;
import com.calvodex.servicedesk.reports.apifw.utils.APIReportCustomDataSource;
import com.calvodex.servicedesk.reports.apifw.utils.APIReportUtil;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import net.sf.jasperreports.engine.JREmptyDataSource;
import net.sf.jasperreports.engine.JRPrintElement;
import net.sf.jasperreports.engine.JRPrintFrame;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.export.Exporter;

import org.json.JSONArray;

public abstract class APIReportGenerator {

	private static final Logger LOGGER = Logger.getLogger(APIReportGenerator.class.getName());

	protected APIReportUtil apiReportUtil = APIReportUtil.getInstance();
	protected APIReportConfig apiReportConfig = APIReportConfig.getInstance();
	/**
	 * The date criteria of the run: each an Object[] {field id, from millis, to millis}.
	 */
	protected List<Object[]> dateCriteriaList = new ArrayList<>();

	public abstract void runReport(Long userId, HttpServletRequest req, CustomReportHandlerForm crf) throws Exception;

	public abstract void generateReport(APIReportConfig rc, HttpServletRequest req, Properties prop, Long userId) throws Exception;

	/**
	 * Sets the date criteria from the report's date filter (none without a date filter column) and
	 * answers them under "date_criteria"; the generators fetch the rows.
	 */
	protected Hashtable getReportData(APIReportConfig rc) throws Exception {
		List<Object[]> criteria = new ArrayList<>();
		if (rc instanceof APIMatrixReportConfig) {
			APIMatrixReportConfig mrc = (APIMatrixReportConfig) rc;
			String column = mrc.getDateFilterColumn();
			if (column != null && !"-1".equals(column)) {
				ReportUtil reportUtil = ReportUtil.getInstance();
				Long from = null;
				Long to = null;
				if ("predefined".equals(mrc.getPreDateFilterType())) {
					ArrayList range = reportUtil.getFromToDate(reportUtil.getDateFilterTypeName(rc.getDateFilterType()).toLowerCase().replaceAll(" ", "_"));
					from = ((Number) range.get(0)).longValue();
					to = ((Number) range.get(1)).longValue();
				} else {
					String fromText = reportUtil.getDateLongValue(mrc.getPreFromDate());
					String toText = reportUtil.getDateLongValue(mrc.getPreToDate(), "DayEnd");
					from = fromText.isEmpty() ? null : Long.valueOf(fromText);
					to = toText.isEmpty() ? null : Long.valueOf(toText);
				}
				criteria.add(new Object[] { column, from, to });
			}
		}
		dateCriteriaList = criteria;
		Hashtable data = new Hashtable();
		data.put("date_criteria", criteria);
		return data;
	}

	/**
	 * Fills the compiled design of the file from the rows and exports it as reportType. The print
	 * is kept for the owner (for paging and re-export) when the run has a request and keepPrint;
	 * with firstPageOnly only the first page is exported. The page count is set on rc.
	 */
	public Object generateReport(APIReportConfig rc, String jasperFile, String reportType, HashMap params, boolean hasRequest, boolean keepPrint, JSONArray rows,
			Boolean hasMoreRows, boolean isWidget, boolean firstPageOnly) throws Exception {
		JasperReport jasperReport = ReportUtil.getInstance().getJasperReport(jasperFile);
		params.put("CUSTOM_DATA_SOURCE", new APIReportCustomDataSource(rows));
		if (Boolean.TRUE.equals(hasMoreRows)) {
			LOGGER.log(Level.INFO, "API Report :: the report shows the first {0} rows of the entity", rows.length());
		}
		JasperPrint print = JasperFillManager.fillReport(jasperReport, params, new JREmptyDataSource(1));
		if (!print.getPages().isEmpty()) {
			fitMarkedWidths(print);
		}
		rc.setNumberOfPages(print.getPages().size());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Exporter exporter = ReportUtil.getInstance().getReportExporter(reportType, out, print, isWidget);
		if (firstPageOnly && !print.getPages().isEmpty()) {
			exporter.setConfiguration(ReportUtil.getInstance().getHtmlPageReportConfiguration(0));
		}
		exporter.exportReport();
		if (hasRequest && keepPrint && rc.getOwnerId() != null) {
			ReportUtil.getInstance().writeJasperPrintIntoFile(print, rc.getOwnerId());
		}
		return out;
	}

	/**
	 * Widens the elements of the first page that carry a marker width (100000 to 100004) to the
	 * content, as the matrix reports of the designer do, and sizes the page to it.
	 */
	private static void fitMarkedWidths(JasperPrint print) {
		List<JRPrintElement> elements = print.getPages().get(0).getElements();
		int max = 0;
		for (JRPrintElement element : elements) {
			if (element instanceof JRPrintFrame) {
				for (JRPrintElement inner : ((JRPrintFrame) element).getElements()) {
					max = Math.max(max, inner.getX());
				}
			}
			max = Math.max(max, element.getX());
		}
		for (JRPrintElement element : elements) {
			switch (element.getWidth()) {
			case 100000:
			case 100001:
				element.setWidth(max + 100);
				break;
			case 100002:
				element.setWidth(265);
				element.setX(max - 165);
				break;
			case 100003:
				element.setWidth(max / 2);
				element.setX(5);
				break;
			case 100004:
				element.setWidth((max / 2) + 90);
				element.setX((max / 2) + 10);
				break;
			default:
			}
		}
		print.setPageWidth(max + 120);
	}
}
