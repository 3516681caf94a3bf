/*
 * Hands out a tabular report to API callers one page at a time: each page is a print of its own,
 * filled from the user's compiled report design (<report dir>/<userId>/<reportId or temp>.jasper)
 * with the parameters of the user's last run.
 */
package com.calvodex.servicedesk.reports.apifw.generate;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.servicedesk.reports.utils.ReportUtil;

import java.io.File;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import net.sf.jasperreports.engine.JRPrintPage;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;

public class APITabularReportGenerator {

	private static final APITabularReportGenerator INSTANCE = new APITabularReportGenerator();

	private APITabularReportGenerator() {
	}

	public static APITabularReportGenerator getInstance() {
		return INSTANCE;
	}

	/**
	 * A print holding one page of the report, at its index 0: the page prop's PAGE_INDEX names
	 * (0 the first), or else the page after the one this user was last given (the first at the
	 * start). Null when the report has no such page; throws when the user has no compiled report.
	 */
	public JasperPrint getNextPageDataForAPIReport(HttpServletRequest req, Long userId, Properties prop) throws Exception {
		String reportId = prop.getProperty("reportId");
		File design = new File(ReportUtil.getInstance().getReportDirectory() + File.separator + userId + File.separator
				+ (reportId == null || "null".equals(reportId) ? "temp" : reportId) + ".jasper");
		if (!design.isFile()) {
			throw new Exception("No report has been generated to page through");
		}
		String pageKey = userId + "_api_page_index";
		int pageIndex;
		if (prop.getProperty("PAGE_INDEX") != null) {
			pageIndex = Integer.parseInt(prop.getProperty("PAGE_INDEX"));
		} else {
			Integer lastPage = (Integer) ReportUtil.getInstance().getUserReportProperties(pageKey);
			pageIndex = lastPage == null ? 0 : lastPage + 1;
		}
		Map parameters = new HashMap();
		Map previewParameters = (Map) ReportUtil.getInstance().getUserReportProperties(userId + "_previewmap");
		if (previewParameters != null) {
			parameters.putAll(previewParameters);
		}
		JasperPrint print;
		try (Connection connection = RelationalAPI.getInstance().getConnection()) {
			print = JasperFillManager.fillReport(design.getPath(), parameters, connection);
		}
		if (pageIndex < 0 || pageIndex >= print.getPages().size()) {
			return null;
		}
		JRPrintPage page = print.getPages().get(pageIndex);
		while (!print.getPages().isEmpty()) {
			print.removePage(0);
		}
		print.addPage(page);
		ReportUtil.getInstance().setUserReportProperties(pageKey, pageIndex);
		return print;
	}
}
