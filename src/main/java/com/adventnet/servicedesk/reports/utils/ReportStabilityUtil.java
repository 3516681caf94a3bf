/*
 * Limits that keep report runs within bounds, read from the global config values of category
 * ReportStability (0, the value when unset, means no limit):
 * - REPORT_ROW_LIMIT: the rows a tabular, matrix or query report started from a request shows;
 *   background runs (scheduled exports) and runs that page through the result themselves get all
 *   rows;
 * - REPORT_QUERY_TIMEOUT: seconds the query of a report started from a request may run before it
 *   is cancelled;
 * - MAX_WORKSTATION: the workstations an audit report lists, for every run;
 * - DESC_CHARACTERS_SIZE_LIMIT: the characters of a long text a report cell shows.
 * The query a run designs and fills is the one the caller stored for the user before starting it.
 */
package com.adventnet.servicedesk.reports.utils;

import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.servicedesk.reports.utils.CompiledReportCache;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRDataset;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRValueParameter;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.JasperReportsContext;
import net.sf.jasperreports.engine.SimpleJasperReportsContext;
import net.sf.jasperreports.engine.query.JRJdbcQueryExecuter;
import net.sf.jasperreports.engine.query.JRJdbcQueryExecuterFactory;
import net.sf.jasperreports.engine.query.JRQueryExecuter;
import net.sf.jasperreports.engine.query.JRQueryExecuterFactoryBundle;
import net.sf.jasperreports.engine.query.QueryExecuterFactory;
import net.sf.jasperreports.export.Exporter;

public class ReportStabilityUtil {

	private static final Logger LOGGER = Logger.getLogger(ReportStabilityUtil.class.getName());

	private static final ReportStabilityUtil INSTANCE = new ReportStabilityUtil();

	private static final String CATEGORY = "ReportStability";

	/**
	 * What a run does; the generating operations name the user property that holds their query.
	 */
	public enum Operation {
		EXPORT_REPORT(null),
		GENERATE_TABULAR_REPORT("_query"),
		GENERATE_MATRIX_REPORT("_query"),
		GENERATE_QUERY_REPORT("_helpdesk_report_query"),
		GENERATE_AUDIT_REPORT("_main_query");

		private final String querySuffix;

		Operation(String querySuffix) {
			this.querySuffix = querySuffix;
		}
	}

	public static ReportStabilityUtil getInstance() {
		return INSTANCE;
	}

	public String applyReportStabilityRestriction(Long userId, Operation operation, boolean background) throws Exception {
		return applyReportStabilityRestriction(userId, operation, background, false);
	}

	/**
	 * The query the user's operation runs: the one stored for the user under
	 * the operation's property (userId + "_query", "_helpdesk_report_query" or "_main_query"),
	 * limited to the operation's row limit; null for an export, which runs no query.
	 */
	public String applyReportStabilityRestriction(Long userId, Operation operation, boolean background, boolean paginated) throws Exception {
		if (operation.querySuffix == null) {
			return null;
		}
		String query = (String) ReportUtil.getInstance().getUserReportProperties(userId + operation.querySuffix);
		int limit = operation == Operation.GENERATE_AUDIT_REPORT ? getMaxWorkstation() : background || paginated ? 0 : getLimit("REPORT_ROW_LIMIT");
		if (query == null || limit <= 0) {
			return query;
		}
		LOGGER.log(Level.INFO, "Report :: {0} of user {1} is limited to {2} rows", new Object[] { operation, userId, limit });
		return "SELECT * FROM (\n" + stripTrailingSemicolons(query) + "\n) limited_rows LIMIT " + limit;
	}

	private static String stripTrailingSemicolons(String query) {
		String stripped = query.trim();
		while (stripped.endsWith(";")) {
			stripped = stripped.substring(0, stripped.length() - 1).trim();
		}
		return stripped;
	}

	/**
	 * Ends the user's operation; nothing is kept for a running one, so there is nothing to do.
	 */
	public void endReportOperation(Long userId) {
	}

	/**
	 * Fills the compiled report of the file: from the data source when one is given, else from the
	 * report's query run on the connection (or the REPORT_CONNECTION parameter when the connection
	 * is null). The query's rows are read as CustomDataSource reads them, so Date fields take
	 * columns of epoch milliseconds, and the query of a fill that serves a request is
	 * cancelled after REPORT_QUERY_TIMEOUT seconds.
	 */
	public JasperPrint fillReport(Long userId, String jasperPath, Map params, Connection connection, JRDataSource dataSource) throws Exception {
		JasperReport report = CompiledReportCache.loadReport(jasperPath);
		if (dataSource != null) {
			return JasperFillManager.fillReport(report, params, dataSource);
		}
		SimpleJasperReportsContext context = new SimpleJasperReportsContext();
		context.setExtensions(JRQueryExecuterFactoryBundle.class, Collections.singletonList(new EpochDateQueryExecuterFactoryBundle()));
		int timeout = SecurityUtil.getCurrentRequest() == null ? 0 : getLimit("REPORT_QUERY_TIMEOUT");
		if (timeout > 0) {
			context.setProperty(JRJdbcQueryExecuterFactory.PROPERTY_JDBC_QUERY_TIMEOUT, String.valueOf(timeout));
		}
		JasperFillManager fillManager = JasperFillManager.getInstance(context);
		return connection != null ? fillManager.fill(report, params, connection) : fillManager.fill(report, params);
	}

	/**
	 * Exports the filled report with the exporter, whose input and output are set.
	 */
	public void exportReport(Long userId, Exporter exporter) throws Exception {
		long startTime = System.currentTimeMillis();
		exporter.exportReport();
		LOGGER.log(Level.FINE, "Report :: export of user {0} took {1} ms", new Object[] { userId, System.currentTimeMillis() - startTime });
	}

	/**
	 * How many rows a report over an API entity fetches: REPORT_ROW_LIMIT, or
	 * API_REPORT_DEFAULT_ROWS rows when no limit is set.
	 */
	public int getRowCountForAPIReport(ArrayList<String> columnIds, String entityName) throws Exception {
		int limit = getLimit("REPORT_ROW_LIMIT");
		return limit > 0 ? limit : API_REPORT_DEFAULT_ROWS;
	}

	private static final int API_REPORT_DEFAULT_ROWS = 10000;

	/**
	 * The workstations an audit report lists: MAX_WORKSTATION, 0 when unset.
	 */
	public int getMaxWorkstation() throws Exception {
		return getLimit("MAX_WORKSTATION");
	}

	/**
	 * How many characters of a long text a report cell shows: DESC_CHARACTERS_SIZE_LIMIT, where 0,
	 * the value when unset, means the whole text.
	 */
	public int getDescCharactersSizeLimit() throws Exception {
		return getLimit("DESC_CHARACTERS_SIZE_LIMIT");
	}

	private static int getLimit(String parameter) throws Exception {
		return Integer.parseInt(GlobalConfigUtil.getInstance().getGlobalConfigValue(parameter, CATEGORY, "0").trim());
	}

	/**
	 * Hands the SQL queries of a fill to EpochDateQueryExecuterFactory.
	 */
	private static class EpochDateQueryExecuterFactoryBundle implements JRQueryExecuterFactoryBundle {

		private static final QueryExecuterFactory FACTORY = new EpochDateQueryExecuterFactory();

		@Override
		public String[] getLanguages() {
			return new String[] { JRJdbcQueryExecuterFactory.QUERY_LANGUAGE_SQL };
		}

		@Override
		public QueryExecuterFactory getQueryExecuterFactory(String language) {
			return JRJdbcQueryExecuterFactory.QUERY_LANGUAGE_SQL.equalsIgnoreCase(language) ? FACTORY : null;
		}
	}

	/**
	 * Runs SQL queries as JasperReports does and reads their rows through CustomDataSource.
	 */
	private static class EpochDateQueryExecuterFactory extends JRJdbcQueryExecuterFactory {

		@Override
		public JRQueryExecuter createQueryExecuter(JasperReportsContext context, JRDataset dataset, Map<String, ? extends JRValueParameter> parameters) {
			return new JRJdbcQueryExecuter(context, dataset, parameters) {
				@Override
				public JRDataSource createDatasource() throws JRException {
					JRDataSource rows = super.createDatasource();
					return resultSet != null ? new CustomDataSource(resultSet) : rows;
				}
			};
		}
	}
}
