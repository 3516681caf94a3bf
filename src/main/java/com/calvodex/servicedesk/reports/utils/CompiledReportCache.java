/*
 * Compiles report designs to .jasper files and loads compiled reports back, keeping each loaded
 * report in memory for as long as its file is unchanged. Subreports reach their compiled file
 * through a report parameter whose default value loads it from here.
 */
package com.calvodex.servicedesk.reports.utils;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.design.JRDesignExpression;
import net.sf.jasperreports.engine.design.JRDesignParameter;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.util.JRLoader;
import net.sf.jasperreports.engine.util.JRSaver;

public class CompiledReportCache {

	private static final Logger LOGGER = Logger.getLogger(CompiledReportCache.class.getName());

	/**
	 * Loaded reports by absolute file path, each with the modification time of the file it was
	 * read from.
	 */
	private static final Map<String, CachedReport> REPORTS = new ConcurrentHashMap<>();

	private static class CachedReport {
		private final long lastModified;
		private final JasperReport report;

		private CachedReport(long lastModified, JasperReport report) {
			this.lastModified = lastModified;
			this.report = report;
		}
	}

	/**
	 * Compiles the design and writes it to the path, replacing any earlier file there.
	 */
	public static void compileReportToFile(JasperDesign design, String path) throws JRException {
		File file = new File(path).getAbsoluteFile();
		JasperReport report = JasperCompileManager.compileReport(design);
		File parent = file.getParentFile();
		if (parent != null && !parent.isDirectory()) {
			parent.mkdirs();
		}
		JRSaver.saveObject(report, file);
		REPORTS.put(file.getPath(), new CachedReport(file.lastModified(), report));
		LOGGER.log(Level.FINE, "Compiled {0}", file);
	}

	/**
	 * The compiled report of the file, read again only when the file has changed since it was
	 * last read.
	 */
	public static JasperReport loadReport(String path) throws JRException {
		File file = new File(path).getAbsoluteFile();
		CachedReport cached = REPORTS.get(file.getPath());
		if (cached == null || cached.lastModified != file.lastModified()) {
			cached = new CachedReport(file.lastModified(), (JasperReport) JRLoader.loadObject(file));
			REPORTS.put(file.getPath(), cached);
		}
		return cached.report;
	}

	/**
	 * Declares a JasperReport parameter on the design whose default value is the compiled report
	 * in jasperPath, so a subreport element can name the parameter without the filler passing it.
	 */
	public static void addSubreportParameter(JasperDesign design, String name, String jasperPath) throws JRException {
		JRDesignParameter parameter = new JRDesignParameter();
		parameter.setName(name);
		parameter.setValueClass(JasperReport.class);
		parameter.setForPrompting(false);
		parameter.setDefaultValueExpression(new JRDesignExpression("com.calvodex.servicedesk.reports.utils.CompiledReportCache.loadReport(\""
				+ JasperExpressionUtil.getSafeJavaStringLiteral(jasperPath) + "\")"));
		design.addParameter(parameter);
	}
}
