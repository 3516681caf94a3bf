/*
 * Loads a stored report's definition into this designer object so that a report can be viewed or
 * edited, and saves it again through the request. Each fetch or edit method follows the same path.
 * It reads the report's information map, localizes the name and title, and branches on
 * REPORTTYPE_ID. It then hands the data sources this object so they can fill in columns, grouping,
 * sorting, chart settings and date filters. Per-user working values, such as a query report's SQL
 * and its page count, live in ReportUtil's user properties under keys prefixed with the user id,
 * so setUserID or the Long constructor must run first.
 */
package com.adventnet.servicedesk.reports.utils;
import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.db.api.FilterReadOnlyQueries;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.CaseExpression;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Function;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Operation;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.xss.IAMEncoder;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.reports.form.SummaryReportHandlerForm;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.util.TimeZoneUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.swissqlapi.SwisSQLAPI;
import com.adventnet.swissqlapi.sql.functions.FunctionCalls;
import com.adventnet.swissqlapi.sql.statement.select.SelectColumn;
import com.adventnet.swissqlapi.sql.statement.select.SelectQueryStatement;
import com.adventnet.swissqlapi.sql.statement.select.SelectStatement;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.servicedesk.reports.apifw.data.APIMatrixReportData;
import com.calvodex.servicedesk.reports.apifw.data.APIReportData;
import com.calvodex.servicedesk.reports.apifw.data.APITabularReportData;
import com.calvodex.servicedesk.reports.apifw.generate.APITabularReportGenerator;
import com.calvodex.servicedesk.reports.apifw.utils.APIReportUtil;
import com.calvodex.servicedesk.reports.config.ReportConfig;
import com.calvodex.servicedesk.reports.data.ReportData;
import com.calvodex.servicedesk.reports.data.ReportDataUtil;
import com.calvodex.servicedesk.reports.sdpswissql.FormulaEncoder;
import com.calvodex.servicedesk.reports.sdpswissql.FromTableFetcher;
import com.calvodex.servicedesk.reports.sdpswissql.OldSchemaReplacer;
import com.calvodex.servicedesk.reports.utils.CompiledReportCache;
import com.calvodex.servicedesk.reports.utils.CustomReportContext;
import com.calvodex.servicedesk.reports.utils.JasperExpressionUtil;
import com.calvodex.servicedesk.reports.utils.OrderDetails;
import com.calvodex.servicedesk.reports.utils.ReportType;
import com.calvodex.servicedesk.reports.zchart.DataConstructor;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.tools.BackUpRestorePasswordProvider;
import com.calvodex.servicedesk.utils.TechSiteMappingUtil;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.lang.reflect.Constructor;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRPrintElement;
import net.sf.jasperreports.engine.JRPrintPage;
import net.sf.jasperreports.engine.JRVirtualizationHelper;
import net.sf.jasperreports.engine.JRVirtualizer;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.ReportContext;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.fill.JRFileVirtualizer;
import net.sf.jasperreports.engine.fill.JRGzipVirtualizer;
import net.sf.jasperreports.engine.fill.JRTemplatePrintFrame;
import net.sf.jasperreports.engine.fill.JRTemplatePrintText;
import net.sf.jasperreports.export.Exporter;
import org.apache.commons.io.IOUtils;
import org.json.JSONObject;


/**
 * Utility class  used in report manager 
 */

public class CoreReportDesigner {

	/**
	 * One logger shared by every instance of the class.
	 */
	private static Logger logger = Logger.getLogger(CoreReportDesigner.class.getName());
	
	public static final int VIRTUALIZER_MAX_SIZE = 100;
	/**
	 * Works out to 30 * 1024 * 1024 = 31,457,280.
	 */
	public static final int MAX_INLINE_REPORT_SIZE = 30*1024*1024;
	/**
	 * Works out to 1024 * 1024 = 1,048,576.
	 */
	public static final int RESPONSE_DATA_CHUNK_SIZE  = 1024*1024;
	
	/**
	 * Used to build the per-user property keys, for example "42_noOfPagesForQ" for user 42; a null
	 * id turns the prefix into "null".
	 */
	private Long userId = null;
	private ArrayList<Long> hrefids = new ArrayList<>();
	
	private boolean pageSummary = false;
	private boolean summaryOnly = false;
	private boolean retainDateFormat = false;

	private String rquery = null;
	private int noOfPages = 0;
	private int noOfPagesForQ = 0;
	private Properties prop = null;
	private LinkedList<Long> failedQueryReportId = null;
	private LinkedList<Long> succeedQueryReportId = null;
	/**
	 * Read from the SDDataManager singleton each time an instance is built, not once for the
	 * class.
	 */
	private String logFolderPath = SDDataManager.getInstance().getLogDir();
	private String openTag = "<div>";
	private String closeTag = "</div>";
	
	/**
	 * Constructor of this class.
	 */
	public CoreReportDesigner() {
		super();				
	}
	
	/**
	 * Constructor of this class.
	 * @param userObject Long, UserId
	 */
	public CoreReportDesigner(Long userObject) {
		super();		
		userId = userObject;
	}
	
	
	/**
	 * Set userId for designer.
	 * @param userObject Long, UserId
	 */
	public void setUserID(Long userObject) {		
		userId = userObject;
	}

	/**
	 * Returns userId for designer
	 * @return Long, UserId
	 */
	public Long getUserId() {		
		return userId;
	}
	
	/**
	 * Returns Properties object.
	 * @return Properties
	 */
	public Properties getProperties() {
		return prop;
	}

	/**
	 * Sets the Properties object.
	 * @param p Properties of a class.
	 */
	public void setProperties(Properties p) {
		prop = p;
	}

	/**
	 * Gives the Number of Pages in the Report.
	 * @return int No of Pages.
	 */
	public int getNumberOfPages() {
		return noOfPages;
	}
	
	/**
	 * Gives the Number of Pages in the Q-Report
	 * @return long pageSize
	 */
	public long getQNumberOfPages(){
		long pageSize = 0;
		// The page count comes from per-user properties, not from the noOfPagesForQ field. The key
		// is the user id plus "_noOfPagesForQ", and the stored value must be a Long or the cast
		// fails.
		Long pages = (Long) ReportUtil.getInstance().getUserReportProperties(userId+"_noOfPagesForQ");
		// No stored entry means the method returns 0.
		if(pages!=null){
		pageSize= pages;
		}
		return pageSize;
	}
      
   
	/**
	 * Initialize the Tabular Report Designer with the given report.
	 * @param reportId Long, Report ID
	 * @param loc Locale, Particular Locale to get the values.
	 */
	public void fetchNarrowData(Long reportId, Locale loc) throws Exception {		
		// Lighter form of fetchAllData. It sets the module, localized names, type, display
		// columns, chart settings and date filter, but not criteria, grouping, sorting or totals.
		// The store is cleared first, so nothing of an earlier report is left.
		ReportUtil.getInstance().clearUserProperties(userId);
		APITabularReportData tReportData = APITabularReportData.getInstance();
		HashMap hash = tReportData.getReportInformation(reportId);
		
		long chartId = 0;
		// A missing CHART_ID leaves chartId at 0, which is what the chart-family checks below then
		// receive.
		if(hash.get("CHART_ID") != null) {
			chartId = Long.parseLong(hash.get("CHART_ID").toString());
		}
		setModuleID((Long)hash.get("MODULE_ID"));
		String rn = (String)hash.get("REPORT_NAME");
		String rt = (String)hash.get("REPORT_TITLE");
		
		SDResourceBundle bnd = new SDResourceBundle(loc);
	    // REPORT_TITLE and REPORT_NAME are tried as resource-bundle keys. If the lookup throws,
	    // the stored text is kept as is, so custom names that are not keys still display.
	    try{
		    rt = bnd.getString(rt);
	    }catch(Exception e){	    	
	    }
	    try{
		    rn = bnd.getString(rn);
	    }catch(Exception e){	    	
	    }
		setReportTitle(rt);
		setReportName(rn);
		
		String reportTypeId = hash.get("REPORTTYPE_ID").toString();
		if("1".equals(reportTypeId)) {
			setReportType("Tabular Reports");
		}
		else if("2".equals(reportTypeId)) {
			setReportType("QTabular Reports");
			// Type "2" stops here with only the type, names and module set, with no columns or
			// date filter.
			return;
		}
		else if("3".equals(reportTypeId)) {			
				setReportType("Matrix Reports");
				setMatrixReportType("simple");   		
				// Both matrix types read only the date filter here and return before the display
				// columns are loaded.
				tReportData.setDateFilterData(
				reportId, this);
				return;
		}
		else if("4".equals(reportTypeId)) {
			 setMatrixReportType("advanced");   		
			 setReportType("Matrix Reports");
			 tReportData.setDateFilterData(
			 reportId, this);
			 return;
		}
		else if("5".equals(reportTypeId)) {
			// Type "5" falls through to the shared column and date-filter steps below. An id
			// outside 1 to 5 does the same with no report type set.
			setReportType("Summary Reports");		
		}
		
		setDisplayColumnList(tReportData.getDisplayColumns(reportId, false));
		
		if("1".equals(reportTypeId)) {		
			// The chart checks run in order and the first family that matches wins, so a chart id
			// matched by two predicates gets only the earlier properties. With chartId 0 from a
			// missing CHART_ID, the outcome rests on how each predicate treats 0.
			if(ReportUtil.getInstance().isSingleSeriesChart(chartId)) {
				tReportData.setPieChartProperties(reportId, chartId, this);
			}
			else if(ReportUtil.getInstance().isBarChartFamily(chartId)) {
				tReportData.setBarChartProperties(reportId, chartId, this);
			}
			else if(ReportUtil.getInstance().isMultiSeriesChart(chartId)) {
				tReportData.setLineChartProperties(reportId, chartId, this);
			}
			else if(ReportUtil.getObject().isTimeSeriesChart(chartId)) {
				tReportData.setTimeChartProperties(reportId, chartId, this);
			}
			else if(ReportUtil.getObject().isAreaChart(chartId)) {
				tReportData.setAreaChartProperties(reportId, chartId, this);
			}
		}
		tReportData.setDateFilterData(
				reportId, this);
		
		return;
	}
	
	/**
	 * Prepares a summary report for display. It takes the name and title, criteria and the ordered
	 * sub-report ids, then reads the date filter with this class's own private query rather than a
	 * data-source helper.
	 */
	public void fetchAllSummaryData(Long reportId, Locale loc) throws Exception {		
		ReportUtil.getInstance().clearUserProperties(userId);
		APIReportData aData = APIReportData.getInstance();
		HashMap hash = aData.getReportInformation(reportId);		
		setModuleID((Long)hash.get("MODULE_ID"));
		String rn = (String)hash.get("REPORT_NAME");		
		String rt = (String)hash.get("REPORT_TITLE");
		
		SDResourceBundle bnd = new SDResourceBundle(loc);
	    try{
		    rt = bnd.getString(rt);
	    }catch(Exception e){	    	
	    }
	    try{
		    rn = bnd.getString(rn);
	    }catch(Exception e){	    	
	    }
		setReportTitle(rt);
		setReportName(rn);
		setCriteriaDetails(ReportData.getInstance().getCriteriaFrom(reportId, loc));
		setReportType("Summary Reports");
		ArrayList dc = getSubReportIDs( reportId);
		int len = dc.size();
		// With no sub-reports, neither setter is called, so earlier values on this object stay as
		// they were.
		if(len > 0) {
			Long tmp[] = new Long[len];
			for(int i=0;i<len;i++) {
				tmp[i] = (Long)dc.get(i);
			}
			setSubReportIds(tmp);
			// The same sub-report id array is passed both as the sub-report ids and as the display
			// column list.
			setDisplayColumnList(tmp);
		}		
		setDateFilterData( reportId, ((SummaryReportHandlerForm)null));
		return;
	}
	
	
	/**
	 * Initialize the Tabular Report Designer with the given report.
	 * @param reportId Long, Report ID
	 * @param loc Locale, Particular Locale to get the values.
	 */
	public void fetchAllData(Long reportId, Locale loc) throws Exception {
		fetchAllData(reportId, loc, null);
	}
	
	/**
	 * Initialize the Tabular Report Designer with the given report.
	 * @param reportId Long, Report ID
	 * @param loc Locale, Particular Locale to get the values.
	 * @param request HttpServletRequest
	 */
	public void fetchAllData(Long reportId, Locale loc, HttpServletRequest request) throws Exception {
		// Full load used for running a report. Beyond fetchNarrowData it also sets criteria,
		// grouping, sorting, totals and summary details, and it handles the metrics type "8".
		ReportUtil rUtil = ReportUtil.getInstance();		
		rUtil.clearUserProperties(userId);
		APITabularReportData tReportData = APITabularReportData.getInstance();	
		HashMap hash = tReportData.getReportInformation(reportId);		
		
		long chartId = 0;
		if(hash.get("CHART_ID") != null) {
			chartId = Long.parseLong(hash.get("CHART_ID").toString());
		}
		setModuleID((Long)hash.get("MODULE_ID"));
		String rn = (String)hash.get("REPORT_NAME");
		// The name and title pass through replaceVulnarableChar before the bundle lookup. The
		// lookup key is therefore the processed string, and a failed lookup leaves the processed
		// text in place.
		rn = StringUtil.getInstance().replaceVulnarableChar(rn);
		String rt = (String)hash.get("REPORT_TITLE");			
		rt = StringUtil.getInstance().replaceVulnarableChar(rt);
	    SDResourceBundle bnd = new SDResourceBundle(loc);
	    
	    try{
		    rt = bnd.getString(rt);
	    }catch(Exception e){	    	
	    }
	    try{
		    rn = bnd.getString(rn);
	    }catch(Exception e){	    	
	    }
		setReportTitle(rt);
		setReportName(rn);
		
		String reportTypeId = hash.get("REPORTTYPE_ID").toString();
		// Criteria are set before the type branch so that every type, including the
		// early-returning matrix types, carries them.
		setCriteriaDetails(ReportData.getInstance().getCriteriaFrom(reportId, loc));
		if("1".equals(reportTypeId)) {
			setReportType("Tabular Reports");			
		}
		else if("2".equals(reportTypeId)) {
			setReportType("QTabular Reports");
			return;
		}
		else if("3".equals(reportTypeId)) {
			
				// Simple ("3") and advanced ("4") matrix reports are filled by
				// APIMatrixReportData, which also supplies their date filter, and then return
				// before any tabular step.
				APIMatrixReportData mData = APIMatrixReportData.getInstance();
				mData.updateReportForm(reportId, this);
				setReportType("Matrix Reports");
				mData.setDateFilterData(
						reportId, this);
				return;
		}
		else if("4".equals(reportTypeId)) {
			{
				APIMatrixReportData mData = APIMatrixReportData.getInstance();
				mData.updateAdvancedReportForm(reportId, this);
				setReportType("Matrix Reports");
				mData.setDateFilterData(
						reportId, this);
				return;
			}
		}
		else if("8".equals(reportTypeId)) {
			setReportType("Request Metrics Report");
			// Metrics reports get their grouping from setMetricsReportGrouping, which is why the
			// group-column lookup below is skipped for type "8".
			setMetricsReportGrouping(reportId);
		}
		
		
		setDisplayColumnList(tReportData.getDisplayColumns(reportId, false));
		
		
		if(!("8".equals(reportTypeId))) {
			// Null when no group column is stored, in which case the grouping setter is not called.
			Long groupColumnId = (Long) tReportData.getGroupColumn(reportId, false);
			if(groupColumnId != null) {
				setTabularGroupColumn(groupColumnId);
			}
		}
		setTabularOrder(tReportData.getReportSortingInformation(reportId, false));
		
		// Column totals, summary details and chart settings apply only to plain tabular reports
		// here, while editReport applies them to every type that reaches that step.
		if("1".equals(reportTypeId)) {
			tReportData.setReportColsToTotal(reportId, this);		
			tReportData.setReportSummaryDetails( reportId, this);
			
			if(rUtil.isSingleSeriesChart(chartId)) {
				tReportData.setPieChartProperties(reportId, chartId, this);
			}
			else if(rUtil.isBarChartFamily(chartId)) {
				tReportData.setBarChartProperties(reportId, chartId, this);
			}
			else if(rUtil.isMultiSeriesChart(chartId)) {
				tReportData.setLineChartProperties(reportId, chartId, this);
			}
			else if(rUtil.isTimeSeriesChart(chartId)) {
				tReportData.setTimeChartProperties(reportId, chartId, this);
			}
			else if(rUtil.isAreaChart(chartId)) {
				tReportData.setAreaChartProperties(reportId, chartId, this);
			}
		}
		
		tReportData.setDateFilterData(
				reportId, this);
	}
	
	/**
	 * Prefers the MigratedSurveyID value and falls back to SurveyIDForReports when the first value
	 * is null or blank. An exception is printed and whatever was read so far is returned, which
	 * may be null.
	 */
	private String getSurveyIdFromGlobalConfig(){
		String surveyIdInGlobalConfig= null;
    	try {
    		surveyIdInGlobalConfig =GlobalConfigUtil.getInstance().getGlobalConfigValue("MigratedSurveyID", "Survey");
    		
    		if (surveyIdInGlobalConfig ==null || surveyIdInGlobalConfig.trim().isEmpty()) {
    			surveyIdInGlobalConfig =GlobalConfigUtil.getInstance().getGlobalConfigValue("SurveyIDForReports", "Survey");
    		}
    		
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    	return surveyIdInGlobalConfig;
    }
	 /**
     * This function is used to edit the generic query report which is added by the user
     * @param reportId
     * @param loc
     * @throws Exception
     */
    public void editQReport(Long reportId, Locale loc) throws Exception {
		// Loads a query report for editing. The report's query is stored in per-user properties
		// under the user id plus "_qreport_query", then the name, title, description, folder and
		// visibility are copied onto this object.
		APIReportData reportData = APIReportData.getInstance();
		HashMap hash = reportData.getReportInformation(reportId);
		ReportUtil.getInstance().setUserReportProperties(userId+"_qreport_query",ReportUtil.getInstance().getReportQuery(reportId));
		setModuleID((Long)hash.get("MODULE_ID"));
		String rn = (String)hash.get("REPORT_NAME");
		String rt = (String)hash.get("REPORT_TITLE");
		
		SDResourceBundle bnd = new SDResourceBundle(loc);
	    try{
		    rt = bnd.getString(rt);
	    }catch(Exception e){	    	
	    }
	    try{
		    rn = bnd.getString(rn);
	    }catch(Exception e){	    	
	    }
	    setReportType(ReportType.QUERY_REPORT.getName());
		setReportTitle(rt);
		setReportName(rn);
		setReportDesc((String)hash.get("REPORT_DESC"));
		setFolderId((Long)hash.get("FOLDER_ID"));
		
		// Visibility is "public" only when IS_PUBLIC prints as "true" and "private" otherwise. A
		// null IS_PUBLIC value is not allowed here because toString is called on it.
		if("true".equals(hash.get("IS_PUBLIC").toString())){
			setReportVisibility("public");
		}
		else {
			setReportVisibility("private");
		}
    }
	/**
	 * Initialize the Summary Report Designer with the given report.
	 * @param reportId Long, Report ID
	 * @param loc Locale, Particular Locale to get the values.
	 */
	public void editSummaryReport(Long reportId, Locale loc)  throws Exception {
		// Clears this user's stored report properties first, so values left by an earlier report
		// do not carry into this edit session.
		ReportUtil rUtil = ReportUtil.getInstance();
		rUtil.clearUserProperties(userId);
		APIReportData reportData = APIReportData.getInstance();
		HashMap hash = reportData.getReportInformation(reportId);
		String reportTypeId = hash.get("REPORTTYPE_ID").toString();
		setModuleID((Long)hash.get("MODULE_ID"));
		String rn = (String)hash.get("REPORT_NAME");
		String rt = (String)hash.get("REPORT_TITLE");
		
		SDResourceBundle bnd = new SDResourceBundle(loc);
	    try{
		    rt = bnd.getString(rt);
	    }catch(Exception e){	    	
	    }
	    try{
		    rn = bnd.getString(rn);
	    }catch(Exception e){	    	
	    }
		setReportName(rn);
		setReportTitle(rt);
		setReportDesc((String)hash.get("REPORT_DESC"));
		setFolderId((Long)hash.get("FOLDER_ID"));
		
		if("true".equals(hash.get("IS_PUBLIC").toString())){
			setReportVisibility("public");
		}
		else {
			setReportVisibility("private");
		}
		setCriteriaDetails(ReportData.getInstance().getCriteriaFrom( reportId, loc));
		setReportType("Summary Reports");
		ArrayList dc = getSubReportIDs( reportId);
		int len = dc.size();
		if(len > 0) {
			Long tmp[] = new Long[len];
			for(int i=0;i<len;i++) {
				// Casts directly, which relies on getSubReportIDs having stored each SUBREPORT_ID
				// as a Long.
				tmp[i] = (Long)dc.get(i);
			}
			setSubReportIds(tmp);
		}
		// The date filter comes from APIReportData here, while fetchAllSummaryData reads it with
		// the private setDateFilterData.
		reportData.setDateFilterData(reportId, this);
	}

	/**
	 * Initialize the Report Designer with the given report.
	 * @param reportId Long, Report ID
	 * @param loc Locale, Particular Locale to get the values.
	 */
	public void editReport(Long reportId, Locale loc)  throws Exception {
		// Loads any non-query report for editing. It clears the user's stored properties, fills in
		// the shared metadata and criteria, and then branches on the type id the same way
		// fetchAllData does.
		ReportUtil rUtil = ReportUtil.getInstance();
		rUtil.clearUserProperties(userId);
		APITabularReportData tReportData = APITabularReportData.getInstance();
		HashMap hash = tReportData.getReportInformation(reportId);		
		// Cast to String here, whereas the other loaders call toString, so this method expects
		// REPORTTYPE_ID to be stored as text.
		String reportTypeId = (String)hash.get("REPORTTYPE_ID");
		
		long chartId = 0;
		if(hash.get("CHART_ID") != null) {
			// Cast to Long here, whereas the other loaders parse CHART_ID from its string form.
			chartId = ((Long)hash.get("CHART_ID")).longValue();
		}
		setModuleID((Long)hash.get("MODULE_ID"));
		String rn = (String)hash.get("REPORT_NAME");
		String rt = (String)hash.get("REPORT_TITLE");
		
		SDResourceBundle bnd = new SDResourceBundle(loc);
	    try{
		    rt = bnd.getString(rt);
	    }catch(Exception e){	    	
	    }
	    try{
		    rn = bnd.getString(rn);
	    }catch(Exception e){	    	
	    }
		setReportName(rn);
		setReportTitle(rt);
		setReportDesc((String)hash.get("REPORT_DESC"));
		setFolderId((Long)hash.get("FOLDER_ID"));
		if("true".equals(hash.get("IS_PUBLIC").toString())){
			setReportVisibility("public");
		}
		else {
			setReportVisibility("private");
		}
		setCriteriaDetails(ReportData.getInstance().getCriteriaFrom( reportId, loc));
				
		if("1".equals(reportTypeId)) {
			setReportType("Tabular Reports");			
		}
		else if("3".equals(reportTypeId)) {			
			
				// For a simple matrix report, the date filter is read through the tabular data
				// source, while the advanced branch below uses the matrix one.
				APIMatrixReportData mData = APIMatrixReportData.getInstance();
				setReportType("Matrix Reports");
				mData.updateReportForm(reportId, this);
				tReportData.setDateFilterData(
						reportId, this);
				return;
		}
		else if("4".equals(reportTypeId)) {
			{
				APIMatrixReportData mData = APIMatrixReportData.getInstance();
				setReportType("Matrix Reports");
				mData.updateAdvancedReportForm(reportId, this);
				mData.setDateFilterData(
						reportId, this);
				return;
				
                                }
		}
		else if("8".equals(reportTypeId)) {
			setReportType("Request Metrics Report");
			setMetricsReportGrouping(reportId);
		}
		
		
		// Every type except "3" and "4" reaches this step, including ids not named above, such as
		// "2".
		setDisplayColumnList(tReportData.getDisplayColumns(reportId, false));
		
		if(!("8".equals(reportTypeId))) {
			
			Long groupColumnId = (Long) tReportData.getGroupColumn(reportId, false);
			if(groupColumnId != null) {
				setTabularGroupColumn(groupColumnId);
			}
			
		}
		
		setTabularOrder(tReportData.getReportSortingInformation(reportId, false));
		
		// Unlike fetchAllData, totals, summary details and chart settings are applied whatever the
		// type, as long as the code gets this far.
		tReportData.setReportColsToTotal(reportId, this);		
		tReportData.setReportSummaryDetails(reportId, this);	
	        if(rUtil.isSingleSeriesChart(chartId)) {
	        	tReportData.setPieChartProperties(reportId, chartId, this);
	        }
	        else if(rUtil.isBarChartFamily(chartId)) {
	        	tReportData.setBarChartProperties(reportId, chartId, this);
	        }
	        else if(rUtil.isMultiSeriesChart(chartId)) {
	        	tReportData.setLineChartProperties(reportId, chartId, this);
	        }
	        else if(rUtil.isTimeSeriesChart(chartId)) {
	        	tReportData.setTimeChartProperties(reportId, chartId, this);
	        }
	        else if(rUtil.isAreaChart(chartId)) {
	        	tReportData.setAreaChartProperties(reportId, chartId, this);
	        }
	        
	    
	    tReportData.setDateFilterData(reportId, this);

	}


	/**
	 * Reads only the first CustomReport_DateFilter row for the report. A "predefined" filter sets
	 * the time choice, while any other type is recorded as "customized" with its from and to
	 * dates. If there is no row, the date-filter fields are left unchanged.
	 */
	private void setDateFilterData(Long reportId, SummaryReportHandlerForm crfh) throws Exception {
		SelectQueryImpl sql = APIReportData.getInstance().getBaseTableAsJoinInSQ("CustomReport_DateFilter", "REPORTID");//No I18N
		Column column1 = new Column("CustomReport_DateFilter", "REPORTID");//No I18N
		Criteria cri = new Criteria(column1, reportId, QueryConstants.EQUAL);
		sql.setCriteria(cri);	
		sql.addSelectColumn(new Column("CustomReport_DateFilter", "*"));//No I18N
		DataObject dObject = ResourcesUtil.getInstance().get(sql);		
		if(dObject.containsTable("CustomReport_DateFilter")){//No I18N
			Iterator it = dObject.getRows("CustomReport_DateFilter");//No I18N
			if(it.hasNext()) {
				Row userRow = (Row)it.next();
				setDateFilterColumn((Long)userRow.get("COLUMN_ID"));//No I18N
				if("predefined".equals(userRow.get("DATEFILTERTYPE").toString())){//No I18N
					setDateFilterType(userRow.get("TIME_CHOICE").toString());//No I18N
					setPreDateFilterType(userRow.get("DATEFILTERTYPE").toString());//No I18N
				}
				else {
					setPreDateFilterType("customized");//No I18N
					// Both dates are expected to be present on a non-predefined row, because
					// toString is called on each one.
					setPreFromDate(userRow.get("FROM_DATE").toString());//No I18N
					setPreToDate(userRow.get("TO_DATE").toString());//No I18N
				}				
			}			
		}
	}
    
	/**
	 * Protected and called through this, so a subclass can supply sub-report rows from a source
	 * other than ResourcesUtil.
	 */
	protected  DataObject fetchSubReportsFromSQL(SelectQueryImpl sql)throws Exception
	{
		return ResourcesUtil.getInstance().get(sql);		        
	}
	
	/**
	 * Returns the sub-report ids in ascending DISPLAY_ORDER, or an empty list when the report has
	 * none.
	 */
	private ArrayList getSubReportIDs(Long reportId) throws Exception {
		ArrayList v = new ArrayList();		
		SelectQueryImpl sql = new SelectQueryImpl(new Table("SubReportDisplayItems"));		//No I18N
		Column column1 = new Column("SubReportDisplayItems", "REPORTID");//No I18N
		Criteria cri = new Criteria(column1, reportId, QueryConstants.EQUAL);
		sql.setCriteria(cri);	
		sql.addSelectColumn(new Column("SubReportDisplayItems", "*"));//No I18N
		sql.addSortColumn(new SortColumn("SubReportDisplayItems", "DISPLAY_ORDER", true)); 	//No I18N
		DataObject dObject = this.fetchSubReportsFromSQL(sql);		
				
		if(dObject.containsTable("SubReportDisplayItems")) {//No I18N
			Iterator it  = dObject.getRows("SubReportDisplayItems");//No I18N
	        while(it.hasNext()) {
				Row userRow = (Row)it.next();
				v.add((Long)userRow.get("SUBREPORT_ID"));//No I18N
	        }
		}
		
		return v;
	}
    /**
     * Looks up the module's parent, then reads the first SummaryMainReportDetails row for either
     * the module or that parent. PARAM_COLUMN, HEADER_COLUMN and ICON_FILE come back in that
     * order, and the map is empty when no row exists.
     */
    private HashMap getParamHeaderColumnID() throws Exception { 
		
    	HashMap hash = new LinkedHashMap(2);	
    	SelectQueryImpl sql = new SelectQueryImpl(new Table("Report_Modules"));//No I18N
    	sql.addSelectColumn(new Column ("Report_Modules","*"));//No I18N
    	Column column = new Column("Report_Modules", "MODULE_ID");//No I18N
		Criteria cri = new Criteria(column, this.getModuleID(), QueryConstants.EQUAL);
		sql.setCriteria(cri);
                DataObject dObject = ResourcesUtil.getInstance().get(sql);
                String parent_id = null;
                if(dObject.containsTable("Report_Modules")) {//No I18N
			Iterator it = dObject.getRows("Report_Modules");//No I18N
			if(it.hasNext()) {
				Row userRow = (Row)it.next(); 
				Long tmp_id = (Long)userRow.get("PARENT_ID");
				if(tmp_id != null) {
			     	 parent_id = tmp_id.toString();
			     	}
			}					
        	}
		sql = new SelectQueryImpl(new Table("SummaryMainReportDetails"));//No I18N
		sql.addSelectColumn(new Column("SummaryMainReportDetails", "*"));//No I18N
		Column column1 = new Column("SummaryMainReportDetails", "MODULE_ID");//No I18N
		cri = new Criteria(column1, this.getModuleID(), QueryConstants.EQUAL);
		// The parent id is matched as a string, and the or-criteria is added only when the module
		// row has a PARENT_ID.
		if(parent_id != null) {
		    cri = cri.or(new Criteria(column1, parent_id, QueryConstants.EQUAL));	   
		}	
		sql.setCriteria(cri);		
		dObject = ResourcesUtil.getInstance().get(sql);
		if(dObject.containsTable("SummaryMainReportDetails")) {//No I18N
			Iterator it = dObject.getRows("SummaryMainReportDetails");//No I18N
			// When both the module and its parent have rows, only the first one returned is used.
			if(it.hasNext()) {
				Row userRow = (Row)it.next(); 
				
				hash.put("PARAM_COLUMN",userRow.get("PARAM_COLUMN").toString());//No I18N
				hash.put("HEADER_COLUMN",userRow.get("HEADER_COLUMN").toString());//No I18N
				hash.put("ICON_FILE",userRow.get("ICON_FILE").toString());//No I18N
			}					
        	}	
		return hash;
    }
	
	
	/**
	 * Adds a CustomReport_ColsToTotal row to the given DataObject without saving it. The named
	 * flag column is set to true for the column and report, so persisting it is up to the caller
	 * of the DataObject.
	 */
	private void addSummaryColumnDetails(String columnName, Object columnsId, 
            DataObject dObj, Object reportId)
            throws Exception {
		Row row = new Row("CustomReport_ColsToTotal");//No I18N
		row.set("REPORTID", reportId);//No I18N
		row.set("COLUMN_ID", columnsId);//No I18N
		row.set(columnName, new Boolean(true));
		dObj.addRow(row);		
	}
	
	/**
	 *	Saves the Report Designer values that is available in this object. 
	 * @return DataObject, the persisted DataObject of Report Designer.
	*/	
	public DataObject saveReport(HttpServletRequest req) throws Exception {		
		// Everything this object holds is persisted by addNew using the request, and its result is
		// the DataObject that is returned.
		return addNew(req);
	}  
	

	/*
	 * Turns the report settings held for one user into a set of persistence rows and saves them as a
	 * custom report definition. addNew reads the chosen report type and maps it to a numeric type id.
	 * It then builds one CustomReport_Details row, and every other row points back to it through
	 * REPORTID. Criteria and date filter rows come next. After them come the rows for the chosen type:
	 * a stored query, a simple or advanced matrix, sub-reports, audit or CI history mappings, or
	 * tabular columns with summaries, grouping, sorting and chart properties. When a report id is
	 * already held in the user's report properties, the save is treated as an edit: schedule mappings,
	 * dashboard widgets and the earlier owner are carried over, and a mail notification follows the
	 * save.
	 */
	/**
	 * Holds the per-user state that addNew reads; userId is also the prefix of every key looked up
	 * through ReportUtil.getUserReportProperties, such as userId + "_reportId".
	 */



    /*
     * Builds the report definition from the current settings: the main report row,
     * then the rows for its type (criteria, date filter, query, matrix, sub-report,
     * tabular and chart details), and saves it.
     */
    private DataObject addNew(HttpServletRequest req) throws Exception
	{
		// The type string picks the numeric REPORTTYPE_ID below; a string matching none of the six
		// names falls through to the matrix checks, so every unknown type is saved as a matrix
		// report.
		String reportType= getReportType();

		ReportUtil reportUtil = ReportUtil.getInstance();

		Locale loc = ResourcesUtil.getInstance().getLocale(req);

		// Folder names are read only for the system log entry at the end; getFolderId() must not
		// be null here, or toString throws before anything is saved.
		HashMap hashFolderNames=ReportDataUtil.getInstance().getFolderNames((String[])null);
		String folderName =(String) hashFolderNames.get(getFolderId().toString());


		SDResourceBundle bnd = new SDResourceBundle(loc);
		// A flag stored under userId + "_editedReport"; a missing entry counts as false, and the
		// flag only decides the last argument passed to renameJasper.
		Boolean isEditedDuplicateReport =(Boolean)reportUtil.getUserReportProperties(userId+"_editedReport");
		if(isEditedDuplicateReport==null){
			isEditedDuplicateReport=Boolean.FALSE;
		}
		// Mapping traced from the branches: Tabular 1, QTabular 2, simple matrix 3, other matrix
		// 4, Summary 5, Audit 6, CIHistory 7, Request Metrics 8. For example, an unnamed type with
		// a matrix type other than "simple" reaches the last else, becomes 4, and then requires
		// getMatrixGroupColumn1().
		int reportTypeId= -1;
		if("Tabular Reports".equals(reportType)) {
			reportTypeId=1;
			if(getDisplayColumnList() == null){ //To thrown a message if report is already running and it was refreshed
				throw new ReportException(bnd.getString("sdp.reports.reportAlreadyRunning"), 70001L);
			}
		}
		else if("Summary Reports".equals(reportType)) {
			reportTypeId=5;
			if(getSubReportIds() == null){ //To thrown a message if report is already running and it was refreshed
				throw new ReportException(bnd.getString("sdp.reports.reportAlreadyRunning"), 70001L);
			}
		}
		else if("QTabular Reports".equals(reportType))
			reportTypeId=2;
		else if("Request Metrics Report".equals(reportType)) {
			reportTypeId = 8;
		}else if("Audit Reports".equals(reportType)) {
			reportTypeId = 6;
		}else if("CIHistory Reports".equals(reportType)) {
			reportTypeId = 7;
		}
		else if("simple".equals(getMatrixReportType())) {
			reportTypeId=3;
			if(getSimpleLeftColumn() == null){ //To thrown a message if report is already running and it was refreshed
				throw new ReportException(bnd.getString("sdp.reports.reportAlreadyRunning"), 70001L);
			}
		}
		else {
			reportTypeId=4;
			if(getMatrixGroupColumn1() == null){ //To thrown a message if report is already running and it was refreshed
				throw new ReportException(bnd.getString("sdp.reports.reportAlreadyRunning"), 70001L);
			}
		}
		// A non-null id here marks the save as an edit: it is written as REPORTID on the main row
		// and passed to saveReportUsingTransaction together with isEditedReport.
		Long reportId= (Long)reportUtil.getUserReportProperties(userId+"_reportId");
		Long reportOwnerId = userId;
		DataObject widgetDetailsDO =null;
		// Any visibility other than exactly "public", including null, counts as private; this
		// value is only used when copying widget details after the save.
		boolean isPrivateReport = "public".equals(getReportVisibility())==false;
		DataObject reportScheduleMappingDO =null;
		HashMap prevConfig = null;
		boolean isEditedReport=false;
		if(reportId != null){
			isEditedReport=true; 
			reportScheduleMappingDO = reportUtil.getReportScheduleMappingDO(reportId);
			widgetDetailsDO = ReportDataUtil.getInstance().getWidgetDetailsDO(reportId);
			// When canDeleteOrScheduleReport returns "-1" for this user, the owner becomes -1
			// instead of the current user; that owner is only used if prevConfig turns out to be
			// null below.
			if("-1".equals(reportUtil.canDeleteOrScheduleReport(reportId, userId, Boolean.TRUE))){
				reportOwnerId = new Long(-1l);
			}
			// The earlier report information supplies the OWNERID kept on edit and is later passed
			// to sendMailNotification.
			prevConfig = APIReportData.getInstance().getReportInformation(reportId);
		}
		DataObject DO= ResourcesUtil.getInstance().constructDataObject();


		// The title is reset to the report name on every save, so the REPORT_TITLE written below
		// is derived after this reset, not from any earlier title.
		setReportTitle(getReportName());
		Row row1= new Row("CustomReport_Details");

		// Child rows below copy row1.get("REPORTID"), so they share the main row's key whether or
		// not it is set here.
		if(reportId != null)
			row1.set("REPORTID", reportId);


		row1.set("REPORT_NAME", getReportName());
		row1.set("REPORT_DESC",getReportDesc());
		row1.set("MODULE_ID",getModuleID());
		row1.set("FOLDER_ID",getFolderId());

		row1.set("REPORT_TITLE",getReportTitle(true));
		row1.set("REPORTTYPE_ID",reportTypeId);
        if("public".equals(getReportVisibility()))
            row1.set("IS_PUBLIC",new Boolean(true));
		else
		row1.set("IS_PUBLIC",new Boolean(false));
		// On edit, the owner stored with the earlier configuration wins over both the current user
		// and the -1 owner worked out above.
		if(prevConfig == null){
			row1.set("OWNERID",reportOwnerId);
		}
		else{
			row1.set("OWNERID",prevConfig.get("OWNERID"));
		}
		 /*
		  * This block will copy the ReportScheduleMapping row to the reportId in DataObject
		  */
			if(reportScheduleMappingDO != null && !reportScheduleMappingDO.isEmpty()){
				// Existing schedule mappings are rebound to this report id and appended, so the
				// save keeps them with the report.
				reportScheduleMappingDO.set("ReportScheduleMapping", "REPORTID", row1.get("REPORTID"));
				DO.append(reportScheduleMappingDO);
			}

		ArrayList criteriaDetails=getCriteriaDetails();

		Long dateFilterColumn = getDateFilterColumn();
		//criteria are not saved for audit reports; the date filter column is saved separately.
		if(reportTypeId != 6 && criteriaDetails != null  && criteriaDetails.size() > 0) {
			CriteriaDetails cd=null;
			Row row5= null;
			for(int i=0; i< criteriaDetails.size(); i++) {
				cd=(CriteriaDetails)criteriaDetails.get(i);
				// Entries are skipped when they are null, when their column id is -1, or when they
				// use the date filter column, which gets its own row below; criteria are dropped
				// only for type 6, so type 7 still keeps them.
				if(cd != null && cd.columnID.longValue() != -1 && !cd.columnID.equals(dateFilterColumn)) {
						row5= new Row("CustomReportFilterColumns");
						row5.set("REPORTID",row1.get("REPORTID"));
						row5.set("COLUMN_ID",cd.columnID);
						row5.set("CRITERIA_ID",cd.criteriaID);
						row5.set("MATCH_TYPE",cd.matchType);
                        Locale locale = ResourcesUtil.getInstance().getLocale(req);

                        // Values in date columns are converted through getDateLongValue and values
                        // in time columns through convertToMS; if a conversion throws, the value
                        // is stored as entered.
                        String colType = ReportConfig.getInstance().getColumnType(cd.columnID, getModuleID(), locale);
                        if("java.util.Date".equals(colType)){
                            try{
                              cd.value = reportUtil.getDateLongValue(cd.value);

                              }catch(Exception e){
                              }
                        } else if("java.sql.Time".equals(colType)) {
                        	try {
								cd.value = reportUtil.convertToMS(cd.value).toString();
							} catch(Exception e) {
							}
                        }
                        row5.set("VALUE",cd.value);
						DO.addRow(row5);
					}
			}
		}


        if(reportTypeId != 6 && reportTypeId != 7){//not for audit and CI history reports.
            if(dateFilterColumn != null){
            	// The filter type decides which fields are set: "predefined" stores only
            	// TIME_CHOICE from getDateFilterType(), while any other value stores a from/to
            	// range, with the end moved to the end of its day.
            	String preDateFilterType = getPreDateFilterType();
				Row row5a = new Row("CustomReport_DateFilter");
				row5a.set("REPORTID", row1.get("REPORTID"));
				row5a.set("COLUMN_ID", dateFilterColumn);
				row5a.set("DATEFILTERTYPE", preDateFilterType);
            	if("predefined".equals(preDateFilterType)){
	            	row5a.set("TIME_CHOICE", new Long(getDateFilterType()));
            	}
            	else{
	            	row5a.set("FROM_DATE", reportUtil.getDateLongValue(getPreFromDate()));
	            	row5a.set("TO_DATE", reportUtil.getDateLongValue(getPreToDate(), "DayEnd")); //To get end of the day
            	}
            	DO.addRow(row5a);
            }
        }

		// Each type branch adds row1 itself, so the main row is added once per save; the final
		// branch sets CHART_ID on row1 before adding it.
		if(reportTypeId == 2) {
			DO.addRow(row1);
			Row row2=null;
			reportUtil.getActiveDBServer();

			row2= new Row("CustomReportQuery");
			row2.set("REPORTID",row1.get("REPORTID"));
			// The same stored query text, held under userId + "_qreport_query", is written to all
			// three query columns.
			row2.set("REPORT_QUERY_MSSQL",reportUtil.getUserReportProperties(userId+"_qreport_query"));
			row2.set("REPORT_QUERY_POSTGRESQL",reportUtil.getUserReportProperties(userId+"_qreport_query"));
			row2.set("REPORT_QUERY",reportUtil.getUserReportProperties(userId+"_qreport_query"));
			DO.addRow(row2);
		}
		else if(reportTypeId == 3) {
			DO.addRow(row1);
			Row row2= new Row("MatrixReportDetails");
			row2.set("REPORTID",row1.get("REPORTID"));
			row2.set("GROUP_LEFT_COLUMN",getSimpleLeftColumn());
			row2.set("GROUP_TOP_COLUMN",getSimpleTopColumn());
			row2.set("SUMMARY_COLUMN",getSimpleMatrixCountColumn());
			row2.set("SUMMARY_TYPE",getSimpleMatrixSummaryType());
			DO.addRow(row2);
		}
		else if(reportTypeId == 4) {
			DO.addRow(row1);
			Row row2= new Row("AdvMatrixReportDetails");
			row2.set("REPORTID",row1.get("REPORTID"));
			row2.set("ROW_GROUP1",getMatrixGroup1());
			// Row groups 2 to 5 and column groups 2 to 5 are optional; a null or negative id such
			// as -1 leaves that column unset.
			if(getMatrixGroup2() != null && getMatrixGroup2().longValue() >= 0)
				row2.set("ROW_GROUP2",getMatrixGroup2());

			if(getMatrixGroup3() != null && getMatrixGroup3().longValue() >= 0)
				row2.set("ROW_GROUP3",getMatrixGroup3());

			if(getMatrixGroup4() != null && getMatrixGroup4().longValue() >= 0)
				row2.set("ROW_GROUP4",getMatrixGroup4());

			if(getMatrixGroup5() != null && getMatrixGroup5().longValue() >= 0)
				row2.set("ROW_GROUP5",getMatrixGroup5());

			// Group-by values are only stored for columns found among the module's date columns;
			// for any other column the matching COLUMN_GROUP_BY field stays unset.
			HashMap advancedMatrixDateColumns=ReportConfig.getInstance().getDateColumns(getModuleID(), loc);

			row2.set("COLUMN_GROUP",getMatrixGroupColumn1());
			if(advancedMatrixDateColumns != null && advancedMatrixDateColumns.containsKey(getMatrixGroupColumn1()))
			row2.set("COLUMN_GROUP_BY",getMatrixColumnGroupBy1());

			if(getMatrixGroupColumn2() != null && getMatrixGroupColumn2().longValue() >= 0) {
				row2.set("COLUMN_GROUP2",getMatrixGroupColumn2());
				if(advancedMatrixDateColumns != null && advancedMatrixDateColumns.containsKey(getMatrixGroupColumn2()))
				row2.set("COLUMN_GROUP_BY2",getMatrixColumnGroupBy2());
			}

			if(getMatrixGroupColumn3() != null && getMatrixGroupColumn3().longValue() >= 0) {
				row2.set("COLUMN_GROUP3",getMatrixGroupColumn3());
				if(advancedMatrixDateColumns != null && advancedMatrixDateColumns.containsKey(getMatrixGroupColumn3()))
				row2.set("COLUMN_GROUP_BY3",getMatrixColumnGroupBy3());
			}
			if(getMatrixGroupColumn4() != null && getMatrixGroupColumn4().longValue() >= 0) {
				row2.set("COLUMN_GROUP4",getMatrixGroupColumn4());
				if(advancedMatrixDateColumns != null && advancedMatrixDateColumns.containsKey(getMatrixGroupColumn4()))
				row2.set("COLUMN_GROUP_BY4",getMatrixColumnGroupBy4());
			}
			if(getMatrixGroupColumn5() != null && getMatrixGroupColumn5().longValue() >= 0) {
				row2.set("COLUMN_GROUP5",getMatrixGroupColumn5());
				if(advancedMatrixDateColumns != null && advancedMatrixDateColumns.containsKey(getMatrixGroupColumn5()))
				row2.set("COLUMN_GROUP_BY5",getMatrixColumnGroupBy5());
			}
			row2.set("SUMMARY_COLUMN",getMatrixCountColumn());
			row2.set("SUMMARY_TYPE",getMatrixSummaryType());
			DO.addRow(row2);
		}
		else if(reportTypeId == 5) {
			DO.addRow(row1);
			Long[] display_cols = getSubReportIds();
			Row row2=null;
			// DISPLAY_ORDER is the 1-based array position, so a skipped -1 entry leaves a gap: ids
			// {10, -1, 12} give orders 1 and 3.
			int len= display_cols == null? 0 :display_cols.length;
			for(int i=0; i<len; i++ ) {
				if(display_cols[i].longValue() != -1) {
					row2= new Row("SubReportDisplayItems");
					row2.set("REPORTID",row1.get("REPORTID"));
					row2.set("SUBREPORT_ID",display_cols[i]);
					row2.set("DISPLAY_ORDER",new Long(i+1));
					DO.addRow(row2);
				}
			}
		}
		else if(reportTypeId == 6) {
			DO.addRow(row1);
			// Audit reports keep their date filter in QueryReport_DateFilter, because the shared
			// CustomReport_DateFilter block above skips types 6 and 7.
			if(dateFilterColumn != null) {
				Row row5a = new Row("QueryReport_DateFilter");
				row5a.set("REPORTID", row1.get("REPORTID"));
				row5a.set("COLUMN_ID", dateFilterColumn);
				row5a.set("DATEFILTERTYPE", getPreDateFilterType());
				if("predefined".equals(getPreDateFilterType())){
					row5a.set("TIME_CHOICE", new Long(getDateFilterType()));
				}
				else{
					row5a.set("FROM_DATE", reportUtil.getDateLongValue(getPreFromDate()));
					row5a.set("TO_DATE", reportUtil.getDateLongValue(getPreToDate(), "DayEnd")); //To get end of the day
				}
				DO.addRow(row5a);
			}
			// Links the report to the history query id held for this user; when none is held, no
			// mapping row is written.
			Long historyReportId = (new AuditReportUtil(userId)).getHistoryReportId();
			if(historyReportId != null) {
				Row rowa = new Row("QueryReportMapping");
				rowa.set("REPORTID", row1.get("REPORTID"));
				rowa.set("QUERYID", historyReportId);
				DO.addRow(rowa);
			}
		}
		else if(reportTypeId == 7) {
			DO.addRow(row1);
			if(dateFilterColumn != null) {
            	String preDateFilterType = getPreDateFilterType();
            	// CI history reports use their own date filter table with the same fields and the
            	// same predefined-or-range choice as the shared block.
            	Row row5a = new Row("CIQueryReport_DateFilter");
            	row5a.set("REPORTID", row1.get("REPORTID"));
            	row5a.set("COLUMN_ID", dateFilterColumn);
            	row5a.set("DATEFILTERTYPE", preDateFilterType);
            	if("predefined".equals(preDateFilterType)){
	            	row5a.set("TIME_CHOICE", new Long(getDateFilterType()));
	                }
	            	else{

				row5a.set("FROM_DATE", reportUtil.getDateLongValue(getPreFromDate()));
				row5a.set("TO_DATE", reportUtil.getDateLongValue(getPreToDate(), "DayEnd")); //To get end of the day
			}
			DO.addRow(row5a);
			}
			Long historyReportId= (new CIHistoryReportUtil(userId)).getHistoryReportId();
			if(historyReportId != null) {
				Row rowa = new Row("QueryReportMapping");
				rowa.set("REPORTID", row1.get("REPORTID"));
				rowa.set("QUERYID", historyReportId);
				DO.addRow(rowa);
			}
		}
		else {

			long chartId = 0;

			HashMap chartProperties = getChartProperties();

			if(chartProperties != null && chartProperties.get("chartType") != null) {
				// The chart type is parsed from its text form, so a value that is not a whole
				// number throws NumberFormatException before anything is saved; without a chart
				// type, chartId stays 0 and no chart rows are written.
				chartId = Long.parseLong(chartProperties.get("chartType") + "");
				row1.set("CHART_ID",new Long(chartId));
			}
			DO.addRow(row1);


			// Display columns are converted to Long ids; a null result skips both the display
			// column rows and every summary row.
			Long[] display_cols = ReportUtil.getInstance().convertToLongArray(getDisplayColumnList());

			if (display_cols!=null){
			int len = display_cols.length;
			Row row2=null;
			for(int i=0; i<len; i++ ) {
				if(display_cols[i].longValue() != -1) {
					row2= new Row("CustomReport_DisplayCols");
					row2.set("REPORTID",row1.get("REPORTID"));
					row2.set("COLUMN_ID",display_cols[i]);
					// As with sub-reports, COLUMN_ORDER keeps the array position, so -1
					// placeholders leave gaps in the numbering.
					row2.set("COLUMN_ORDER",new Long(i+1));
					DO.addRow(row2);
				}
			}
			}
			// Each summary array adds one row per entry through addSummaryColumnDetails, with the
			// flag column naming the kind of summary; a null array counts as empty.
			if(display_cols!=null && display_cols.length>0){
				Object[] count = getCountColumns();
				Object[] sum = getSumColumns();
				Object[] avg = getAvgColumns();
				Object[] min = getMinColumns();
				Object[] max = getMaxColumns();
				int length= count == null? 0 :count.length;
				for(int i=0; i<length; i++) {
					addSummaryColumnDetails("IS_COUNT",count[i],DO,row1.get("REPORTID"));
				}
				length= sum == null? 0 :sum.length;
				for(int i=0; i<length; i++) {
					addSummaryColumnDetails("IS_SUM",sum[i],DO,row1.get("REPORTID"));
				}
				length= avg == null? 0 :avg.length;
				for(int i=0; i<length; i++) {
					addSummaryColumnDetails("IS_AVG",avg[i],DO,row1.get("REPORTID"));
				}
				length= min == null? 0 :min.length;
				for(int i=0; i<length; i++) {
					addSummaryColumnDetails("IS_SMALL",min[i],DO,row1.get("REPORTID"));
				}
				length= max == null? 0 :max.length;
				for(int i=0; i<length; i++) {
					addSummaryColumnDetails("IS_LARGE",max[i],DO,row1.get("REPORTID"));
				}
			}

			Long tabular_group_column = getTabularGroupColumn();
			// The single tabular group column is stored without a GROUP_ORDER, unlike the metric
			// group columns below, which are numbered by their list position.
			if(tabular_group_column!=null && tabular_group_column.longValue()!=-1)
			{
				Row row4= new Row("CustomReport_Grouping");
				row4.set("REPORTID",row1.get("REPORTID"));
				row4.set("COLUMN_ID",tabular_group_column);
				DO.addRow(row4);
			}

			ArrayList metricGroupColumns=getMetricsGroupColumns();
		
			// getMetricsGroupColumns() must not return null here, because its size is read before
			// any check; -1 entries are skipped but still use up their order number.
			if(metricGroupColumns.size()>0){
		    	for(int i=0;i<metricGroupColumns.size();i++)
		    	{
					Long groupCol=(Long) metricGroupColumns.get(i);
					if(groupCol != null && !groupCol.equals(new Long(-1l))){
						Row groupRow = new Row("CustomReport_Grouping");
						groupRow.set("REPORTID",row1.get("REPORTID"));
						groupRow.set("COLUMN_ID",groupCol);
						groupRow.set("GROUP_ORDER",new Long(i+1));
						DO.addRow(groupRow);
					}
		    	}
			}

			ArrayList sortCols = getTabularOrder();
			int size=sortCols!=null?sortCols.size():0;
			if(size>0){
			for(int i=0;i<size;i++){
			OrderDetails orderDetails=(OrderDetails)sortCols.get(i);
			// The column id is compared as text, so an id of -1 is skipped; SORT_TYPE takes
			// isAscending() and SORT_ORDER the 1-based list position.
			if(!"-1".equals(orderDetails.getColumnId().toString())){
			Row row9= new Row("CustomReport_Sorting");
			row9.set("REPORTID",row1.get("REPORTID"));
			row9.set("COLUMN_ID",orderDetails.getColumnId());
			row9.set("SORT_TYPE",orderDetails.isAscending());
			row9.set("SORT_ORDER",new Long(i+1));
			DO.addRow(row9);
			}
			}
			}

			boolean group_summary = getGroupSummary();
            boolean report_summary = getReportSummary();
			// The summary row is written only if at least one of the four flags is set; each flag
			// is then stored as an explicit true or false.
			if(group_summary || pageSummary || report_summary || summaryOnly) {
				Row row6= new Row("CustomReport_Summary");
				row6.set("REPORTID",row1.get("REPORTID"));
				if(group_summary){
					row6.set("GROUP_SUMMARY",new Boolean(true));
				}else{
					row6.set("GROUP_SUMMARY",new Boolean(false));
				}
				if(pageSummary){
					row6.set("PAGE_SUMMARY",new Boolean(true));
				}else{
					row6.set("PAGE_SUMMARY",new Boolean(false));
				}
                if(report_summary){
					row6.set("REPORT_SUMMARY",new Boolean(true));
				}else{
					row6.set("REPORT_SUMMARY",new Boolean(false));
				}
				if(summaryOnly){
                                        row6.set("SUMMARY_ONLY",new Boolean(true));
                                }else{
                                        row6.set("SUMMARY_ONLY",new Boolean(false));
                                }

				DO.addRow(row6);
			}

			// The chart family is tested in a fixed order: single series, then bar, multi series,
			// time series and area. The first match picks the properties table, and a chart id
			// matching none writes no properties row.
			if(chartId > 0) {
				Row row7 = null;
				if(reportUtil.isSingleSeriesChart(chartId)) {
					row7 = new Row ("PieChartProperties");
					row7.set("REPORTID",row1.get("REPORTID"));
					row7.set("FIRST_GROUP_COLUMNID",chartProperties.get("group_column"));
					row7.set("SECOND_GROUP_COLUMNID",chartProperties.get("data_column"));
					row7.set("FORMAT_ID",chartProperties.get("display_format"));
					row7.set("SUMMARY_TYPE",chartProperties.get("summary_by"));
				}
				else if(reportUtil.isBarChartFamily(chartId)) {
					row7 = new Row ("BarChartProperties");
					Object  barxChart2=  chartProperties.get("barXGroup2");
					// A second bar group of -1 means none and is stored as null.
					barxChart2= Long.valueOf(-1l).equals(barxChart2) ? null : barxChart2;
					row7.set("REPORTID",row1.get("REPORTID"));
					row7.set("BARXGROUP1",chartProperties.get("barXGroup1"));
					row7.set("BARXGROUP2",barxChart2);
					row7.set("BARYCOUNTCOULMN",chartProperties.get("barYCountColumn"));
					row7.set("BARYTARGETFROM",chartProperties.get("barYtargetFrom"));
					row7.set("BARYTARGETTO",chartProperties.get("barYtargetTo"));
					row7.set("BARCHARTBY",chartProperties.get("barChartBy"));
				}
				else if(reportUtil.isMultiSeriesChart(chartId)) {
					row7 = new Row ("LineChartProperties");
					row7.set("REPORTID",row1.get("REPORTID"));
					row7.set("LINEXDATE",chartProperties.get("lineXDate"));
					row7.set("LINEXGROUP",chartProperties.get("lineXGroup"));
					row7.set("LINEYCOUNTCOULMN",chartProperties.get("lineXGroup"));
					row7.set("DATEFORMAT",chartProperties.get("lineDateFormat"));
				}
				else if(reportUtil.isTimeSeriesChart(chartId)) {
					row7 = new Row("TimeChartProperties");
					row7.set("REPORTID",row1.get("REPORTID"));
					row7.set("TIMEXDATE",chartProperties.get("timeXDate"));
					row7.set("TIMEXGROUP",chartProperties.get("timeXGroup"));
					row7.set("TIMEYCOUNTCOULMN",chartProperties.get("timeYCountColumn"));
					row7.set("DATEFORMAT",chartProperties.get("timeDateFormat"));
				}
				else if(reportUtil.isAreaChart(chartId)) {
					row7 = new Row("AreaChartProperties");
					row7.set("REPORTID",row1.get("REPORTID"));
					row7.set("AREAXDATE",chartProperties.get("areaXDate"));
					row7.set("AREAXGROUP",chartProperties.get("areaXGroup"));
					row7.set("AREAYCOUNTCOULMN",chartProperties.get("areaXGroup"));
					row7.set("DATEFORMAT",chartProperties.get("areaDateFormat"));
				}

				if(row7 != null)
					DO.addRow(row7);
			}
		}
        // Everything built above is saved in one call; the returned object, not DO, is what
        // renameJasper receives and what the method returns.
        DataObject dObj = ReportDataUtil.getInstance().saveReportUsingTransaction(userId, reportId, DO, req, isEditedReport);

		//Adding the saved report to dashboard.
		if(widgetDetailsDO != null){
			ReportDataUtil.getInstance().addWidgetDetailsToSavedReport(widgetDetailsDO, isPrivateReport, userId);
		}
		// The notification is only sent for edits, and only after the save has returned, since a
		// failing save throws before this point.
		if(prevConfig != null){
		   reportUtil.sendMailNotification(prevConfig, Boolean.TRUE, userId);
		}
		// The logged report id is the one read before saving, so the log shows null for a new
		// report.
		ServiceDeskUtil.getInstance().populateSystemLog("Reports", "Report", "Report Added" + "\n" + "Report ID:"+reportId+"\n"+"Report Name: "+ getReportName() + "\n" + "Folder ID: "+ getFolderId() + "\n" + "Folder Name: "+ folderName, "Report Added", 2, 1);

		// The duplicate-edit flag read at the start is passed on as a boolean to renameJasper
		// together with the saved object.
		if(isEditedDuplicateReport)
		reportUtil.renameJasper(dObj, userId,true);
		else
		reportUtil.renameJasper(dObj, userId,false);

		return dObj;
	}


	/*
	 * Keeps the settings of a report being designed (type, title, columns, grouping, summaries, chart,
	 * date filters and matrix layout) in the per-user property store reached through
	 * ReportUtil.getInstance(). Each setting is a setter and getter pair that share one key, built by
	 * joining userId with a fixed suffix such as "_reportType", so a value written by one instance can
	 * be read by any other instance with the same userId. Getters cast the stored object back to the
	 * type the setter took, and several of them fill in a default when nothing is stored. Two list
	 * getters pad short lists with placeholder entries so callers always get a fixed minimum number of
	 * slots. Only pageSummary and summaryOnly live on the instance itself rather than in the store.
	 */
	// Report settings are kept per user through ReportUtil, keyed by the user id and a property suffix.

	/**
	 * The key is userId concatenated with "_reportType", and getReportType must use the same
	 * suffix to read it back; all other setters declare throws Exception the same way, while the
	 * getters declare nothing.
	 */
	public void setReportType(String reportType) throws Exception
	{
		ReportUtil.getInstance().setUserReportProperties(userId+"_reportType",reportType);
	}
	public String getReportType()
	{
    // When nothing is stored the report is treated as "Tabular Reports"; the default is returned
    // but never written back to the store.
    String reportType = (String)ReportUtil.getInstance().getUserReportProperties(userId+"_reportType");
    if(reportType == null)
        reportType = "Tabular Reports";
    return reportType;
	}
	
  	public void setModuleID(Long mid) throws Exception
  	{
    	// The module id is stored as a Long, so getModuleID's cast only succeeds for values put
    	// here or other Long values under the same key.
    	ReportUtil.getInstance().setUserReportProperties(userId+"_moduleID",mid);
  	}
  	public Long getModuleID()
  	{
      // Returns null when no module id has been stored; there is no default.
      return (Long)ReportUtil.getInstance().getUserReportProperties(userId+"_moduleID");   
  	}

	 public void setDisplayColumnList(Object[] displayCols) throws Exception
	 {
    	// The array reference is passed to the store as given, with no copying in this method.
    	ReportUtil.getInstance().setUserReportProperties(userId+"_displayColumn",displayCols);
	 }
	 public Object[] getDisplayColumnList()
	 {
    	 return (Object[])ReportUtil.getInstance().getUserReportProperties(userId+"_displayColumn");
	 }
	 
     public void setCriteriaDetails(ArrayList criteriaDetails) throws Exception
	 {
		ReportUtil.getInstance().setUserReportProperties(userId+"_criteriaDetails",criteriaDetails);
	 }
	 public ArrayList getCriteriaDetails()
	 {
    	// Returns null when no criteria were set; callers must check before iterating.
    	return (ArrayList)ReportUtil.getInstance().getUserReportProperties(userId+"_criteriaDetails");
	 }
	 
	 public void setTabularGroupColumn(Long tabularGroupColumn) throws Exception
	 {
		// Column id used to group rows in tabular reports, kept separately from the matrix group
		// columns further down.
		ReportUtil.getInstance().setUserReportProperties(userId+"_tabular_group_column",tabularGroupColumn);
	 }
	 public Long getTabularGroupColumn()
	 {
    	return (Long)ReportUtil.getInstance().getUserReportProperties(userId+"_tabular_group_column");
	 }
	 public void setSubReportIds(Long[] subreportIds) throws Exception{
    	// Stored and returned as a Long array; a value of another array type under this key would
    	// make the getter's cast throw ClassCastException.
    	ReportUtil.getInstance().setUserReportProperties(userId+"_subreportIds",subreportIds);
	 }
	 public Long[] getSubReportIds(){
    	return (Long[])ReportUtil.getInstance().getUserReportProperties(userId+"_subreportIds");
	 }
	 public void setTabularOrder(ArrayList orderBy)  throws Exception
	 {
    	// The list is stored as passed; getTabularOrder later pads it but never stores the padded
    	// result back.
    	ReportUtil.getInstance().setUserReportProperties(userId+"_orderBy",orderBy);
	 }
	 
	 // Pads the stored order list with unset entries up to three
	 public ArrayList getTabularOrder()
	 {
    	// Raw list from the store, which may be null or hold fewer than three OrderDetails
    	// entries.
    	ArrayList order = (ArrayList)ReportUtil.getInstance().getUserReportProperties(userId+"_orderBy");
		int size = order == null ? 0 : order.size();
		// Lists that already hold three or more entries skip the padding and are returned as they
		// are.
		if(order == null || size < 3)
		{
	    	// A missing list is replaced by a new empty one; size is 0 here, so the capacity
	    	// argument is also 0.
	    	if(order == null)
			{
		    	order = new ArrayList(size);
			}
	    	// Appends one placeholder per missing slot: for a stored list of one entry, i runs 2
	    	// and 3, adding two entries so the result has three; for a null list, i runs 1 to 3,
	    	// adding three.
	    	for(int i=size+1;i<=3;i++)
	    	{
		    	// Each placeholder is OrderDetails with column id -1 and the Boolean true, the
		    	// same value for every padded slot.
		    	order.add(new OrderDetails(Long.valueOf(-1L),Boolean.valueOf(true)));
	    	}
		}
    	// The padded list is returned but not passed to setUserReportProperties, so the entries
    	// are added to whatever list object the store handed back.
    	return order;
	 }
	 
	 public void setReportTitle(String reportTitle) throws Exception
	 {
    	 ReportUtil.getInstance().setUserReportProperties(userId+"_reportTitle",reportTitle);
	 }
	 public String getReportTitle()
	 {
		// Delegates with false, so both getReportTitle overloads read the same "_reportTitle" key.
		return getReportTitle(false);
	 }
	 public String getReportTitle(boolean forSavingReport)
	 {
    	String title = (String)ReportUtil.getInstance().getUserReportProperties(userId+"_reportTitle");
		// A missing title falls back to "Untitled", the same default getReportName uses.
		if(title == null)
		{
	    	title = "Untitled";
		}
    	return title;
	 }
	 
    
    public void setGroupSummary(boolean groupSummary) throws Exception
        {
                // The primitive is boxed into a Boolean before storing because getGroupSummary
                // casts the stored value to Boolean.
                ReportUtil.getInstance().setUserReportProperties(userId+"_group_summary",new Boolean(groupSummary));
        }

        public boolean getGroupSummary()
        {
            Boolean group_summary=(Boolean)ReportUtil.getInstance().getUserReportProperties(userId+"_group_summary");
            // A never-set group summary reads as false.
            if(group_summary!=null){
            	return group_summary.booleanValue();
            }
            return false;
        }
    
	public void setPageSummary(boolean pageSummary)
	{
		// Unlike most setters this one throws nothing, since it only assigns a field.
		this.pageSummary = pageSummary;
	}
	
	public void setReportSummary(boolean reportSummary) throws Exception
        {
		// Boxed to Boolean so getReportSummary's cast matches.
		ReportUtil.getInstance().setUserReportProperties(userId+"_report_summary",new Boolean(reportSummary));
	}
	
	public boolean getReportSummary()
        {
                Boolean report_summary=(Boolean)ReportUtil.getInstance().getUserReportProperties(userId+"_report_summary");
            // A missing report summary reads as false, matching getGroupSummary.
            if(report_summary!=null){
            	return report_summary.booleanValue();
            }
            return false;
        }
    
	public void setCountColumns(Object[] cntCols)  throws Exception
	{
    	// Count, sum, average, maximum and minimum columns each have their own key, and their
    	// getters return null when nothing was stored for that aggregate.
    	ReportUtil.getInstance().setUserReportProperties(userId+"_countCols",cntCols);
	}
	public Object[] getCountColumns()
	{
    	return (Object[])ReportUtil.getInstance().getUserReportProperties(userId+"_countCols");
	}
	
	public void setSumColumns(Object[] sumCols)  throws Exception
	{
    	ReportUtil.getInstance().setUserReportProperties(userId+"_sumCols",sumCols);
	}
	public Object[] getSumColumns()
	{
    	return (Object[])ReportUtil.getInstance().getUserReportProperties(userId+"_sumCols");
	}
	
	public void setAvgColumns(Object[] avgCols) throws Exception
	{
    	ReportUtil.getInstance().setUserReportProperties(userId+"_avgCols",avgCols);
	}
	
	public Object[] getAvgColumns()
	{
    	return (Object[])ReportUtil.getInstance().getUserReportProperties(userId+"_avgCols");
	}
	
	public void setMaxColumns(Object[] maxCols)  throws Exception
	{
    ReportUtil.getInstance().setUserReportProperties(userId+"_maxCols",maxCols);
	}
	
	public Object[] getMaxColumns()
	{
    return (Object[])ReportUtil.getInstance().getUserReportProperties(userId+"_maxCols");
	}
	
	public void setMinColumns(Object[] minCols) throws Exception
	{
    ReportUtil.getInstance().setUserReportProperties(userId+"_minCols",minCols);
	}
	
	public Object[] getMinColumns()
	{
    return (Object[])ReportUtil.getInstance().getUserReportProperties(userId+"_minCols");
	}
	

    public boolean isChartAvailable() {
	HashMap chartProperties = getChartProperties();
	// A chart counts as available only when a properties map is stored and holds at least one
	// entry; an empty map gives false just like a missing one.
	if (chartProperties == null || chartProperties.size() == 0) {
	    return false;
	} 
	return true;
    }

       public void setChartProperties(HashMap chartProperties) throws Exception
        {
          // The chart map is stored under "_chartDetails", the key isChartAvailable reads through
          // getChartProperties.
          ReportUtil.getInstance().setUserReportProperties(userId+"_chartDetails",chartProperties);
        }

        public HashMap getChartProperties()
        {
          return (HashMap)ReportUtil.getInstance().getUserReportProperties(userId+"_chartDetails");
        }

  
   public void setReportVisibility(String visibility) throws Exception
   {
    ReportUtil.getInstance().setUserReportProperties(userId+"_reportVisibility",visibility);
    }
   public String getReportVisibility()
   {
    String visibility=(String)ReportUtil.getInstance().getUserReportProperties(userId+"_reportVisibility");
    // Missing visibility is reported as "public".
    if(visibility == null)
    {
	visibility="public";
    }
    return visibility;
}
   
   public void setFolderId(Long folderId) throws Exception
   {
        // Folder id is stored as a Long with no default; getFolderId returns null until it is set.
        ReportUtil.getInstance().setUserReportProperties(userId+"_folderId",folderId);
    }
   public Long getFolderId()
   {
    return (Long)ReportUtil.getInstance().getUserReportProperties(userId+"_folderId");
   }
   
   public void setReportDesc(String reportDesc) throws Exception
   {
    // Null is turned into an empty string before storing, so the stored description is never null
    // when set through here.
    reportDesc = ( reportDesc == null ) ? "" : reportDesc;
    ReportUtil.getInstance().setUserReportProperties(userId+"_reportDesc",reportDesc);
     }
   public String getReportDesc()
   {
    String desc=(String)ReportUtil.getInstance().getUserReportProperties(userId+"_reportDesc");
    // The empty-string fallback also covers a description that was never set.
    if(desc == null)
    {
	desc="";
    }
    return desc;
      
   }
   
   public void setReportName(String reportName) throws Exception
   {
    ReportUtil.getInstance().setUserReportProperties(userId+"_reportName",reportName);
 
   }
   public String getReportName()
   {
    String reportName=(String)ReportUtil.getInstance().getUserReportProperties(userId+"_reportName");
    // A missing report name reads as "Untitled".
    if(reportName == null)
    {
	reportName="Untitled";
    }
    return reportName;
    
  
    }
   
   public void setMatrixGroupColumn1(Long matrixGroupColumn1)  throws Exception
   {
    // Five numbered matrix group column keys, "_matrixGroupColumn1" to "_matrixGroupColumn5", each
    // stored separately and read back as Long or null.
    ReportUtil.getInstance().setUserReportProperties(userId+"_matrixGroupColumn1",matrixGroupColumn1);
   }
   public Long getMatrixGroupColumn1()
   {
    return (Long)ReportUtil.getInstance().getUserReportProperties(userId+"_matrixGroupColumn1");
   }
   
   public void setMatrixGroupColumn2(Long matrixGroupColumn2)  throws Exception
   {
    ReportUtil.getInstance().setUserReportProperties(userId+"_matrixGroupColumn2",matrixGroupColumn2);
   }
   public Long getMatrixGroupColumn2()
   {
    return (Long)ReportUtil.getInstance().getUserReportProperties(userId+"_matrixGroupColumn2");
   }
   
   public void setMatrixGroupColumn3(Long matrixGroupColumn3)  throws Exception
   {
    ReportUtil.getInstance().setUserReportProperties(userId+"_matrixGroupColumn3",matrixGroupColumn3);
   }
   public Long getMatrixGroupColumn3()
   {
    return (Long)ReportUtil.getInstance().getUserReportProperties(userId+"_matrixGroupColumn3");   
  }
   
   public void setMatrixGroupColumn4(Long matrixGroupColumn4) throws Exception
   {
    ReportUtil.getInstance().setUserReportProperties(userId+"_matrixGroupColumn4",matrixGroupColumn4);

   }
   public Long getMatrixGroupColumn4()
   {
    return (Long)ReportUtil.getInstance().getUserReportProperties(userId+"_matrixGroupColumn4");
   }
   
   public void setMatrixGroupColumn5(Long matrixGroupColumn5) throws Exception
   {
    ReportUtil.getInstance().setUserReportProperties(userId+"_matrixGroupColumn5",matrixGroupColumn5);

   }
   public Long getMatrixGroupColumn5()
   {
    return (Long)ReportUtil.getInstance().getUserReportProperties(userId+"_matrixGroupColumn5");
   }
   
   
   public void setMatrixGroup1(Long matrixGroup1) throws Exception
   {
    // These "_matrixGroupN" keys are distinct from the "_matrixGroupColumnN" keys above, so
    // setting one never changes the other.
    ReportUtil.getInstance().setUserReportProperties(userId+"_matrixGroup1",matrixGroup1);
 
   }
   public Long getMatrixGroup1()
   {
    return (Long)ReportUtil.getInstance().getUserReportProperties(userId+"_matrixGroup1");
   }
   
   public void setMatrixGroup2(Long matrixGroup2) throws Exception
   {
   ReportUtil.getInstance().setUserReportProperties(userId+"_matrixGroup2",matrixGroup2);
 }
   public Long getMatrixGroup2()
   {
    return (Long)ReportUtil.getInstance().getUserReportProperties(userId+"_matrixGroup2");    
  }
   
   public void setMatrixGroup3(Long matrixGroup3) throws Exception
   {
   ReportUtil.getInstance().setUserReportProperties(userId+"_matrixGroup3",matrixGroup3);
 }
   public Long getMatrixGroup3()
   {
   return (Long)ReportUtil.getInstance().getUserReportProperties(userId+"_matrixGroup3");
   }
   
   public void setMatrixGroup4(Long matrixGroup4) throws Exception
   {
    ReportUtil.getInstance().setUserReportProperties(userId+"_matrixGroup4",matrixGroup4);

   }
   public Long getMatrixGroup4()
   {
    return (Long)ReportUtil.getInstance().getUserReportProperties(userId+"_matrixGroup4");
   }
   
   public void setMatrixGroup5(Long matrixGroup5) throws Exception
   {
    ReportUtil.getInstance().setUserReportProperties(userId+"_matrixGroup5",matrixGroup5);
 
   }
   public Long getMatrixGroup5()
   {
    return (Long)ReportUtil.getInstance().getUserReportProperties(userId+"_matrixGroup5");
   }
   
   public void setMatrixCountColumn(Long matrixCountColumn) throws Exception
   {
    // Stored as a Long and returned null when unset, with no default unlike getMatrixSummaryType.
    ReportUtil.getInstance().setUserReportProperties(userId+"_matrixCountColumn",matrixCountColumn);

   }
  public Long getMatrixCountColumn()
  {
    return (Long)ReportUtil.getInstance().getUserReportProperties(userId+"_matrixCountColumn");
  }
 public void showSummaryDetails(boolean summaryOnly)
  {
    	// Only assigns the instance field; nothing is written to the store.
    	this.summaryOnly=summaryOnly;
  }
   
  //=====================================for matrix reports
   	
   	public void setMatrixReportType(String matrixReportType) throws Exception
   	{
	  // Matrix report settings follow the same key-per-setting pattern as the tabular ones.
	  ReportUtil.getInstance().setUserReportProperties(userId+"_matrixReportType",matrixReportType);
   	}
   	public String getMatrixReportType()
   	{
	   String matrixReportType=(String)ReportUtil.getInstance().getUserReportProperties(userId+"_matrixReportType");
	   // Matrix report type defaults to "simple" when not stored.
	   if(matrixReportType == null)
	   {
	    matrixReportType="simple";
	   }
	   return matrixReportType;
   	}
   	
 
   	public void setSimpleTopColumn(Long simpleTopColumn) throws Exception
   	{
	 	// Top and left columns for the simple matrix layout are stored as Long ids and return null
	 	// when unset.
	 	ReportUtil.getInstance().setUserReportProperties(userId+"_simpleTopColumn",simpleTopColumn);
   	}
   	public Long getSimpleTopColumn()
   	{
	 	return (Long)ReportUtil.getInstance().getUserReportProperties(userId+"_simpleTopColumn");
   	}
   	public void setSimpleLeftColumn(Long simpleLeftColumn) throws Exception
   	{
	 	ReportUtil.getInstance().setUserReportProperties(userId+"_simpleLeftColumn",simpleLeftColumn);
   	}
   	public Long getSimpleLeftColumn()
   	{
	 	return (Long)ReportUtil.getInstance().getUserReportProperties(userId+"_simpleLeftColumn");
   	}
   	public void setSimpleMatrixCountColumn(Long simpleMatrixCountColumn) throws Exception
   	{
	 	// Separate from setMatrixCountColumn, which uses the "_matrixCountColumn" key.
	 	ReportUtil.getInstance().setUserReportProperties(userId+"_simpleMatrixCountColumn",simpleMatrixCountColumn);
   	}
   	public Long getSimpleMatrixCountColumn()
   	{
	 	return (Long)ReportUtil.getInstance().getUserReportProperties(userId+"_simpleMatrixCountColumn");
   	}
   	
   	public void setSimpleMatrixSummaryType(String simpleMatrixSummaryType) throws Exception
   	{
	   ReportUtil.getInstance().setUserReportProperties(userId+"_simpleMatrixSummaryType",simpleMatrixSummaryType);
   	}
   	public String getSimpleMatrixSummaryType()
   	{
	   String simpleMatrixSummaryType=(String)ReportUtil.getInstance().getUserReportProperties(userId+"_simpleMatrixSummaryType");
	   // Defaults to "Count", independently of getMatrixSummaryType, which has its own key and the
	   // same default.
	   if(simpleMatrixSummaryType == null)
	   {
	    simpleMatrixSummaryType="Count";
	   }
	   return simpleMatrixSummaryType;
   	}
   	
   	public void setDateFilterColumn(Long dateFilterColumn) throws Exception
   	{	
	   // Column id the date filter applies to; returns null until set.
	   ReportUtil.getInstance().setUserReportProperties(userId+"_dateFilterColumn",dateFilterColumn);
   	}	
   	public Long getDateFilterColumn()
   	{	
	 	return (Long)ReportUtil.getInstance().getUserReportProperties(userId+"_dateFilterColumn");   	
	}	
   	
   	public void setDateFilterType(String dateFilterType) throws Exception
   	{	
	   ReportUtil.getInstance().setUserReportProperties(userId+"_dateFilterType",dateFilterType);
   	}	
   	public String getDateFilterType()
   	{	
	   // No default here: callers get null when no date filter type was stored.
	   return (String)ReportUtil.getInstance().getUserReportProperties(userId+"_dateFilterType");
   	}	
   	
       /*Predefined date filter*/
   
  	public void setPreDateFilterType(String preDateFilterType) throws Exception
   	{	
	   // The predefined filter type is kept apart from "_dateFilterType", so both can be set at
	   // once.
	   ReportUtil.getInstance().setUserReportProperties(userId+"_preDateFilterType",preDateFilterType);
   	}	
   	public String getPreDateFilterType()
   	{	
	   return (String)ReportUtil.getInstance().getUserReportProperties(userId+"_preDateFilterType");
   	}	
 
   	public void setPreFromDate(String preFromDate) throws Exception
        {
           // From and to dates are stored as the strings given; nothing here parses or checks
           // them.
           ReportUtil.getInstance().setUserReportProperties(userId+"_preFromDate",preFromDate);
        }
        public String getPreFromDate()
        {
           return (String)ReportUtil.getInstance().getUserReportProperties(userId+"_preFromDate");
        }

        public void setPreToDate(String preToDate) throws Exception
        {
           ReportUtil.getInstance().setUserReportProperties(userId+"_preToDate",preToDate);
        }
        public String getPreToDate()
        {
           return (String)ReportUtil.getInstance().getUserReportProperties(userId+"_preToDate");
        }
	
	public void setMatrixSummaryType(String matrixSummaryType) throws Exception
   	{
	   ReportUtil.getInstance().setUserReportProperties(userId+"_matrixSummaryType",matrixSummaryType);
   	}
   	public String getMatrixSummaryType()
   	{
	   String matrixSummaryType=(String)ReportUtil.getInstance().getUserReportProperties(userId+"_matrixSummaryType");
	   // Missing matrix summary type reads as "Count".
	   if(matrixSummaryType == null)
	   {
	    matrixSummaryType="Count";
	   }
	   return matrixSummaryType;
   	}
   	
   	public void setMatrixColumnGroupBy1(String matrixColumnGroupBy1) throws Exception
   	{
	   ReportUtil.getInstance().setUserReportProperties(userId+"_matrixColumnGroupBy1",matrixColumnGroupBy1);
   	}
   	public String getMatrixColumnGroupBy1()
   	{
          String matrixColumnGroupBy1=(String)ReportUtil.getInstance().getUserReportProperties(userId+"_matrixColumnGroupBy1");
     	  // For the first group-by, a stored "-1" is treated like a missing value, so both give
     	  // "Year,Month".
     	  if(matrixColumnGroupBy1 == null || matrixColumnGroupBy1.equals("-1"))
    	  		matrixColumnGroupBy1="Year,Month";
     	  return matrixColumnGroupBy1;
   	}
   	
   	public void setMatrixColumnGroupBy2(String matrixColumnGroupBy2) throws Exception
   	{
	   ReportUtil.getInstance().setUserReportProperties(userId+"_matrixColumnGroupBy2",matrixColumnGroupBy2);
   	}
   	public String getMatrixColumnGroupBy2()
   	{
	  String matrixColumnGroupBy2 = (String)ReportUtil.getInstance().getUserReportProperties(userId+"_matrixColumnGroupBy2");
	  // The second to fifth group-by getters fall back to "Year,Month" only on null, so a stored
	  // "-1" is returned unchanged.
	  if(matrixColumnGroupBy2 == null)
	    matrixColumnGroupBy2="Year,Month";
	  return matrixColumnGroupBy2;   
	}
   	
   	public void setMatrixColumnGroupBy3(String matrixColumnGroupBy3) throws Exception
   	{
	   ReportUtil.getInstance().setUserReportProperties(userId+"_matrixColumnGroupBy3",matrixColumnGroupBy3);
   	}
   	public String getMatrixColumnGroupBy3()
   	{
	  String matrixColumnGroupBy3 = (String)ReportUtil.getInstance().getUserReportProperties(userId+"_matrixColumnGroupBy3");
	  if(matrixColumnGroupBy3 == null)
	    matrixColumnGroupBy3="Year,Month";
	  return matrixColumnGroupBy3;   

	}
   	
   	public void setMatrixColumnGroupBy4(String matrixColumnGroupBy4) throws Exception
   	{
	   ReportUtil.getInstance().setUserReportProperties(userId+"_matrixColumnGroupBy4",matrixColumnGroupBy4);
   	}
   	public String getMatrixColumnGroupBy4()
   	{
	  String matrixColumnGroupBy4 = (String)ReportUtil.getInstance().getUserReportProperties(userId+"_matrixColumnGroupBy4");
	  if(matrixColumnGroupBy4 == null)
	    matrixColumnGroupBy4="Year,Month";
	  return matrixColumnGroupBy4;   

	}
   	
   	public void setMatrixColumnGroupBy5(String matrixColumnGroupBy5) throws Exception
   	{
	   ReportUtil.getInstance().setUserReportProperties(userId+"_matrixColumnGroupBy5",matrixColumnGroupBy5);
   	}
   	public String getMatrixColumnGroupBy5()
   	{
	  String matrixColumnGroupBy5 = (String)ReportUtil.getInstance().getUserReportProperties(userId+"_matrixColumnGroupBy5");
	  if(matrixColumnGroupBy5 == null)
	    matrixColumnGroupBy5="Year,Month";
	  return matrixColumnGroupBy5;   
	}
   	
   	public void setMetricsGroupColumns(ArrayList groupColumns) throws Exception
        {
                // The list is stored as passed; getMetricsGroupColumns pads it to five entries
                // when read.
                ReportUtil.getInstance().setUserReportProperties(userId+"_metricsGroupColumns",groupColumns);
        }
        
        // Pads the stored group column list with -1 entries up to five
        public ArrayList getMetricsGroupColumns()
        {
                // The stored list may be null or shorter than five entries.
                ArrayList groupColumns = (ArrayList)ReportUtil.getInstance().getUserReportProperties(userId+"_metricsGroupColumns");
                int size = groupColumns == null ? 0 : groupColumns.size();
                // Lists with five or more entries are returned without change.
                if(groupColumns == null || size < 5)
                {
                        if(groupColumns == null)
                        {
                                // A new empty list replaces a missing one; size is 0 at this
                                // point.
                                groupColumns = new ArrayList(size);
                        }
                        // Adds one entry per missing slot: a stored list of two gets i from 3 to
                        // 5, three added entries, ending at five.
                        for(int i=size+1;i<=5;i++)
                        {
                                // Each padded slot holds the Long -1, a plain Long rather than the
                                // OrderDetails that getTabularOrder adds.
                                groupColumns.add(new Long(-1L));
                        }
                }
                // As with getTabularOrder, the padded list is not written back through
                // setUserReportProperties.
                return groupColumns;
        }
   	

	/*
	 * Builds chart data and matrix report previews for the user held in userId. getChart picks the
	 * stored or requested chart query, rewrites predefined date ranges, runs it and turns the rows
	 * into chart JSON for the request, or writes an HTML message when it cannot. The preview path
	 * finds the user's compiled .jasper file and fills it with a parameter map cached per user. It
	 * then stretches specially sized elements to the widest content and exports the result into an
	 * in-memory stream. userId keys both the cached user properties and the per-user report directory.
	 */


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
				if (graph_dt != null) {
					// The generated JSON is also cached under "generatedGraph_" + userId.
					ReportUtil.getInstance().setUserReportProperties("generatedGraph_"+userId,graph_dt.toString()); // NO I18N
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

				List pages = print.getPages();
				JRPrintPage jpp = (JRPrintPage)pages.get(0);
				List elements = jpp.getElements();
				JRPrintElement jpe = null;
				JRPrintElement jpe1 = null;
				int max = 0;

				// Finds the largest X coordinate among top-level elements and the children of
				// frames, to size the page.
				for (int j = 0; j < elements.size(); j++) {
					jpe = (JRPrintElement)elements.get(j);
					if (jpe instanceof JRTemplatePrintFrame jpf) {
						List frameElements = jpf.getElements();
						for (int k = 0; k < frameElements.size(); k++) {
							jpe1 = (JRPrintElement)frameElements.get(k);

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
				for (int j = 0; j < elements.size(); j++) {
					jpe = (JRPrintElement)elements.get(j);
					if (jpe.getWidth() == 100000) {
						jpe.setWidth(max + 100);
						elements.set(j, jpe);
					}else if (jpe.getWidth() == 100001) {
						jpe.setWidth(max + 100);
						elements.set(j, jpe);
					}else if (jpe.getWidth() == 100002) {
						jpe.setWidth(265);
						jpe.setX(max - 165);
						elements.set(j, jpe);
					}else if (jpe.getWidth() == 100003) {
						jpe.setWidth(max / 2);
						jpe.setX(5);
						elements.set(j, jpe);
					}else if (jpe.getWidth() == 100004) {
						jpe.setWidth((max / 2) + 90);
						jpe.setX((max / 2) + 10);
						elements.set(j, jpe);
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
	/**
	 * Holds per-instance state (userId) that every generator reads, so one instance serves one user's
	 * report run.
	 */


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
        String reportId = prop.getProperty("reportId");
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
                        catch(Exception ex){}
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
                        catch(Exception ex){}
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
            List pages = print.getPages();
            JRPrintPage jpp = (JRPrintPage) pages.get(0);

            List elements = jpp.getElements();
            JRPrintElement jpe = null;
            JRPrintElement jpe1 = null;
            
            // max ends as the largest x coordinate among top-level elements and the elements of
            // their frames. It drives the width fixes and the page width.
            int max = 0;
            // isEmptyReport stays true until some inner frame's first text is not a no-data
            // message. After that, no further text is compared.
            boolean isEmptyReport = true;
            
            for(int j=0; j<elements.size(); j++) {
            
                jpe = (JRPrintElement) elements.get(j);
                
                if(jpe instanceof JRTemplatePrintFrame) {
                    JRTemplatePrintFrame jpf = (JRTemplatePrintFrame) jpe;
                    List frameElements = jpf.getElements();
                    
                    for(int k=0; k<frameElements.size(); k++) {
                        jpe1 = (JRPrintElement) frameElements.get(k); 
                        // A frame whose first element is text showing either no-data message marks
                        // the report as having zero rows in the user's report properties.
                        if(isEmptyReport && jpe1 instanceof JRTemplatePrintFrame && ((JRTemplatePrintFrame) jpe1).getElements().get(0) instanceof JRTemplatePrintText){
                            String fullText = ((JRTemplatePrintText)((JRTemplatePrintFrame)jpe1).getElements().get(0)).getFullText();
                            if(bnd.getString("sdp.report.nodatamessage").equals(fullText) || bnd.getString("sdp.common.nodata").equals(fullText))
							{
								ReportUtil.getInstance().setUserReportProperties(userId+"_report_row_count",0);//No I18N
							}
							else{
								isEmptyReport = false;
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
            for(int j=0; j<elements.size(); j++) {
            
                jpe = (JRPrintElement) elements.get(j);
                
                // For example, with max = 800, widths 100000 and 100001 become 900. 100002 becomes
                // width 265 at x 635. 100003 becomes width 400 at x 5. 100004 becomes width 490 at
                // x 410.
                if(jpe.getWidth() == 100000) {
                    jpe.setWidth(max+100);
                    elements.set(j,jpe);
                }
                else if(jpe.getWidth() == 100001) {
                    jpe.setWidth(max+100);
                    elements.set(j,jpe);
                }
                else if(jpe.getWidth() == 100002) {
                    jpe.setWidth(265);
                    jpe.setX(max-165);
                    elements.set(j,jpe);
                }
                else if(jpe.getWidth() == 100003) {
                    jpe.setWidth(max/2);
                    jpe.setX(5);
                    elements.set(j,jpe);
                }
                else if(jpe.getWidth() == 100004) {
                    jpe.setWidth((max/2)+90);
                    jpe.setX((max/2)+10);
                    elements.set(j,jpe);
                }
            } 
            
            // The page is made 120 wider than the rightmost element, e.g. 920 for max = 800.
            print.setPageWidth(max+120);
            String report_type = prop.getProperty("report_type");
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
        return (ColumnData) colDetails.get(getTabularGroupColumn());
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

	/**
	 * Builds a summary report layout at run time, compiles it to a per-user .jasper file, fills it
	 * from the database or a custom data source, and exports it into an in-memory stream. The instance
	 * fields userId and noOfPages carry state between the caller, generateSummaryReport and the
	 * page-count logging.
	 */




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
        QueryConstants.EQUAL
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
    String reportId = prop.getProperty("reportId");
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
    // In MSP/SCP mode the parameter map is prepared before the layout is built, because addTitle
    // and addDetails below receive the map.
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
      if (dateFilterColumn != null) {
        if ("predefined".equals(preDateFilterType)) {
          String filter_type = ReportUtil
            .getInstance()
            .getDateFilterTypeName(Integer.parseInt(getDateFilterType()));
          // Turns the filter's display name into a key, e.g. "Last Week" becomes "last_week".
          // Entries 0 and 1 of the returned list become the fromdate and todate parameters.
          filter_type =
            filter_type.toLowerCase().replaceAll(" ", "_");
          ArrayList ht = ReportUtil
            .getInstance()
            .getFromToDate(filter_type);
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
    ArrayList subReportColumnIds = ReportUtil
      .getInstance()
      .getSubReportColumnIds(getSubReportIds());
    ArrayList mainReportColumnIds = ReportUtil
      .getInstance()
      .getMainReportColumnIds(getModuleID(), false);
    HashMap paramHeaderColumns = getParamHeaderColumnID();
    String param_id = (String) paramHeaderColumns.get("PARAM_COLUMN");
    String header_id = (String) paramHeaderColumns.get("HEADER_COLUMN");
    // Sub-report and main-report column ids are merged so that one getSummaryColumnDetails call
    // covers both.
    ArrayList columnIds = this.append(subReportColumnIds, mainReportColumnIds);
    HashMap colDetails = ReportUtil
      .getInstance()
      .getSummaryColumnDetails(getModuleID(), columnIds, locale);
    SummaryReport sr = null;
    if (ServiceDeskUtil.getInstance().isMSPOrSCP()) {
      String moduleName = (String) DBUtilities
        .getInstance()
        .getResultObject(
          "Report_Modules",
          new Criteria(
            Column.getColumn("Report_Modules", "MODULE_ID"),
            getModuleID(),
            QueryConstants.EQUAL
          ),
          "MODULE_NAME"
        );
      // Billing reports use a class loaded by name and built with the same four arguments as
      // SummaryReport. The cast requires it to extend SummaryReport. In this case qry stays null,
      // and a main query is added later only when no custom data source exists.
      if ("sdp.reports.customReport.billingreports".equals(moduleName)) {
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
    sr.addFields(mainReportColumnIds);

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
      paramHeaderColumns.get("ICON_FILE");
    sr.setSummaryHeaderIcon(icon);
    // addFields has already received the parameter column. Removing it here (the first equal Long)
    // keeps it out of the detail rows only. new Long(param_id) throws if PARAM_COLUMN is missing
    // or not numeric.
    mainReportColumnIds.remove(new Long(param_id));
    sr.addSubReportQuery(qry);
    sr.setParamColumn(param_id);
    sr.setSubReportIds(getSubReportIds());
    if (ServiceDeskUtil.getInstance().isMSPOrSCP()) {
      sr.addDetails(mainReportColumnIds, header_id, map);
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
      sr.addDetails(mainReportColumnIds, header_id);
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
      // Registers the virtualizer for this thread for the fill step. The finally block at the end
      // always clears it again.
      virtualizer = getVirtualizer();
      JRVirtualizationHelper.setThreadVirtualizer(virtualizer);
      // Date parameters are set again for both modes, so in MSP/SCP mode the earlier values are
      // overwritten. In a custom range an empty converted date is skipped, leaving that parameter
      // absent.
      if (dateFilterColumn != null) {
        if ("predefined".equals(preDateFilterType)) {
          String filter_type = ReportUtil
            .getInstance()
            .getDateFilterTypeName(Integer.parseInt(getDateFilterType()));
          filter_type =
            filter_type.toLowerCase().replaceAll(" ", "_");
          ArrayList ht = ReportUtil
            .getInstance()
            .getFromToDate(filter_type);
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
                    // absent, so each bound is set only when present; the upper bound is asked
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
                    srp.setDateFormat(ServiceDeskUtil.getTimeFormatForUser(userId));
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


	/*
	 * Produces a user's report output by filling or restoring JasperReports prints and handing the
	 * exporter to ReportStabilityUtil. For a preview, generateTabularReportPreview looks for a
	 * compiled .jasper file in the report directory's userId subfolder and calls
	 * regenerateReportForPreview to write one if it is missing. It then fills that file with the
	 * preview parameter map stored for the user. getPage and export instead restore a print saved for
	 * the user and render it as HTML or another type. Every export is wrapped in a stability operation
	 * that must be ended, and in a per-thread virtualizer that must be cleared afterwards.
	 */

	
	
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
		// The restriction call sits before the try, so endReportOperation in the finally runs
		// only for an operation that began.
		ReportStabilityUtil.getInstance().applyReportStabilityRestriction(userId, ReportStabilityUtil.Operation.EXPORT_REPORT, false);
		try {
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
			// Non-API callers get the first page (index 0) unless PAGE_INDEX says otherwise; API
			// reports always use index 0. With EXPORT_ALL_PAGES set, or with an empty print, no page
			// configuration is applied.
			int page_index = 0;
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
                ReportStabilityUtil.getInstance().applyReportStabilityRestriction(userId, ReportStabilityUtil.Operation.EXPORT_REPORT, false);
                try {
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
        Criteria cri = new Criteria (column1, reportId, QueryConstants.EQUAL);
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

	/*
	 * Builds SQL text for summary reports. The main query joins the module's report, criteria and
	 * date-filter columns, applies filters and grouping, and is rendered and then adjusted as text.
	 * The subreport queries produce one select per subreport, keyed by subreport id. Both start from
	 * the designer's module id and pass the column ids to CustomReportDBParser. Its first join row
	 * becomes the base table and every later row becomes a join. userId is shared with the helpers
	 * that adjust the query for the current user.
	 */



    /**
     * Returns the main summary SQL string. With useAlias each column is selected plainly under its
     * stored alias. Without it each column is wrapped in maximum() and aliased with a
     * JasperExpressionUtil identifier, so the select stays valid when a group by on the param
     * column is added.
     */
    private String getSummaryMainQuery(Locale locale, boolean useAlias) throws Exception {
        String query = null;

        Long module_id = this.getModuleID();
        if (module_id == null) {
            throw new Exception("No module selected !!!");
        }

        Long dateFilterColumn = this.getDateFilterColumn();
        String preDateFilterType = this.getPreDateFilterType();

        ArrayList columnIds = ReportUtil.getInstance().getMainReportColumnIds(module_id, false);

        ArrayList cri_ids = getCriteriaColumnIds();
        // Criteria columns are appended so that their tables are resolved into the joins even when
        // they are not report columns.
        columnIds = append(columnIds, cri_ids); //To include criteria columns in a report

        ArrayList dateCriteriaList = new ArrayList();
        if (dateFilterColumn != null) {
            // A predefined filter name is lowercased with spaces turned into underscores, so "This
            // Month" becomes "this_month". getFromToDate then returns epoch-millisecond values at
            // index 0 and 1, and both are formatted as yyyy-MM-dd.
            if ("predefined".equals(preDateFilterType)) {
                String filter_type = ReportUtil.getInstance().getDateFilterTypeName(Integer.parseInt(this.getDateFilterType()));
                filter_type = filter_type.toLowerCase().replaceAll(" ", "_");

                ArrayList ht = ReportUtil.getInstance().getFromToDate(filter_type);

                CriteriaDetails cds1 = new CriteriaDetails();
                cds1.columnID = dateFilterColumn;
                // Lower bound of the date range; the upper bound below is ANDed with it.
                cds1.criteriaID = "25";
                cds1.criteriaName = "greater or equal";
                cds1.value = new SimpleDateFormat("yyyy-MM-dd").format(new Date(new Long(ht.get(0).toString()).longValue()));
                cds1.matchType = "and";
                dateCriteriaList.add(cds1);

                CriteriaDetails cds2 = new CriteriaDetails();
                cds2.columnID = dateFilterColumn;
                cds2.criteriaID = "24";
                cds2.criteriaName = "less or equal";
                cds2.value = new SimpleDateFormat("yyyy-MM-dd").format(new Date(new Long(ht.get(1).toString()).longValue()));
                cds2.matchType = "and";
                dateCriteriaList.add(cds2);
            } else {
                // Custom range: the from and to dates are converted by getDateLongValue, and the
                // to date uses the "DayEnd" option.
                CriteriaDetails cds = new CriteriaDetails();
                cds.columnID = dateFilterColumn;
                cds.criteriaID = "25";
                cds.criteriaName = "greater or equal";
                cds.value = ReportUtil.getInstance().getDateLongValue(this.getPreFromDate());
                cds.matchType = "and";
                dateCriteriaList.add(cds);

                CriteriaDetails cds1 = new CriteriaDetails();
                cds1.columnID = dateFilterColumn;
                cds1.criteriaID = "24";
                cds1.criteriaName = "less or equal";
                cds1.value = ReportUtil.getInstance().getDateLongValue(this.getPreToDate(), "DayEnd");
                cds1.matchType = "and";
                dateCriteriaList.add(cds1);
            }
        }

        // The date column must be in the list so that the join resolution includes its table; it
        // is also selected later.
        if (dateFilterColumn != null && !columnIds.contains(dateFilterColumn)) {
            columnIds.add(dateFilterColumn);
        }

        // An empty join list would fail at get(0). A null join from getJoin is skipped rather than
        // added.
        Vector joinTables = new CustomReportDBParser().getJoinTables(module_id, columnIds);

        Row td = (Row) joinTables.get(0);
        Table base_table = new Table(td.get("TABLE_NAME").toString(), td.get("TABLE_ALIAS").toString());

        SelectQueryImpl sql = new SelectQueryImpl(base_table);

        int len = joinTables.size();
        Join join1 = null;
        for (int j = 1; j < len; j++) {
            join1 = getJoin(joinTables, j);
            if (join1 != null) {
                sql.addJoin(join1);
            }
        }

        ArrayList criteriaDetails = this.getCriteriaDetails();
        Criteria cri = null;
        // When a date filter exists, only the date criteria are applied and the user criteria from
        // setCriteria1 are not. The user criteria are used only when no date filter is set.
        if (dateCriteriaList != null && dateCriteriaList.size() > 0) {
            cri = setCriteria(module_id, locale, dateCriteriaList, false, false, true);
            sql.setCriteria(cri);
        } else if (criteriaDetails != null && criteriaDetails.size() > 0) {
            cri = this.setCriteria1(module_id, locale, cri_ids);
            sql.setCriteria(cri);
        }

        HashMap ct = ReportUtil.getInstance().getSummaryColumnTableDetails(columnIds, module_id, locale);
        TableColumn tc = null;
        len = columnIds.size();
        // A param column, when present and found in the column details, becomes the single
        // group-by column.
        HashMap paramHeaderColumns = getParamHeaderColumnID();
        String param_id = (String) paramHeaderColumns.get("PARAM_COLUMN");
        ReportUtil.getInstance().getActiveDBServer();
        for (int j = 0; j < len; j++) {
            // Ids are converted through toString to Long to match the map keys. Ids without column
            // details are silently left out of the select.
            tc = (TableColumn) ct.get(new Long(columnIds.get(j).toString()));
            if (tc != null) {
                if (useAlias) {
                    sql.addSelectColumn(new Column(tc.tableAlias, tc.columnName, tc.columnAlias));
                } else {
                    Column cc = new Column(tc.tableAlias, tc.columnName, JasperExpressionUtil.getColumnIdentifier(tc.columnId, tc.displayName));
                    // maximum() is applied, and then the column name and alias are set again on
                    // the result.
                    cc = cc.maximum();
                    cc.setColumnName(tc.columnName);
                    cc.setColumnAlias(JasperExpressionUtil.getColumnIdentifier(tc.columnId, tc.displayName));
                    sql.addSelectColumn(cc);
                }
            }
        }

        if (param_id != null) {
            tc = (TableColumn) ct.get(new Long(param_id));
            if (tc != null) {
                List list = new ArrayList(1);
                list.add(new Column(tc.tableAlias, tc.columnName));
                GroupByClause gbc = new GroupByClause(list);
                sql.setGroupByClause(gbc);
            }
        }


        // Runs before the module-specific entity filter and the site criteria, so those are ANDed
        // onto whatever criteria it leaves.
        this.alterCustomReportSQL(sql, this.userId);
        Criteria productTypeSpecificCriteria=null;
        // Modules 21 and 22 restrict resource.ENTITY_ID to the workstation or server entity plus
        // its child modules, using the IN comparator. The restriction is ANDed with any existing
        // criteria or becomes the only criteria.
        if(module_id.longValue()==21L){
            Long workstationEntityId=SDModuleUtil.getEntityID("asset_workstation");
            List<Long> productTypeIds=SDModuleUtil.getChildModules(workstationEntityId);
            productTypeIds.add(workstationEntityId);
            productTypeSpecificCriteria=new Criteria(Column.getColumn("resource", "ENTITY_ID"), productTypeIds.toArray(), QueryConstants.IN);

        }else if(module_id.longValue()==22L){
            Long serverEntityId=SDModuleUtil.getEntityID("asset_server");
            List<Long> productTypeIds=SDModuleUtil.getChildModules(serverEntityId);
            productTypeIds.add(serverEntityId);
            productTypeSpecificCriteria=new Criteria(Column.getColumn("resource", "ENTITY_ID"), productTypeIds.toArray(), QueryConstants.IN);
        }
        if(productTypeSpecificCriteria!=null){
            Criteria sqlCri=sql.getCriteria();
            if(sqlCri!=null){
                sql.setCriteria(sqlCri.and(productTypeSpecificCriteria));
            }else{
                sql.setCriteria(productTypeSpecificCriteria);
            }
        }

       //append the site criteria for summary reports
        appendSiteCriteriaForSummaryReports(sql);

        // After rendering, all further changes are made on the SQL string, not on the query
        // object.
        query = RelationalAPI.getInstance().getSelectSQL(sql);

        // Custom Criteria appending
        String customCriteria = null;
        // CUSTOM_CRITERIA from every join row except submodules 5700 and 5701 is concatenated in
        // join order with no separator. The result is then passed to appendQuery.
        len = joinTables.size();
        for (int i = 0; i < len; i++) {
            td = (Row) joinTables.get(i);
            if ((td.getLong("SUBMODULE_ID").longValue() != 5700L) && (td.getLong("SUBMODULE_ID").longValue() != 5701L) && td.get("CUSTOM_CRITERIA") != null) {
                if (customCriteria == null) {
                    customCriteria = (String) td.get("CUSTOM_CRITERIA");
                } else {
                    customCriteria += (String) td.get("CUSTOM_CRITERIA");
                }
            }
        }
        if (customCriteria != null) {
            query = this.appendQuery(query, customCriteria);
        }

        // Removes every "BINARY " occurrence from the final SQL text.
        query = query.replaceAll("BINARY ", "");

        return query;
    }

    /**
     * Returns a Hashtable mapping each subreport id to its SQL. Subreports with null or empty
     * column lists get no entry, and a null id array throws. Unlike the main query there is no
     * date filter, no grouping and no maximum().
     */
    private Hashtable getSummarySubQuery(Locale locale, boolean useAlias) throws Exception {
        Hashtable qry = new Hashtable();

        Long module_id = this.getModuleID();
        if (module_id == null) {
            throw new Exception("No module selected !!!");
        }

        Long[] subreportIds = getSubReportIds();

        if (subreportIds != null) {
            int size = subreportIds.length;
            SelectQueryImpl sql = null;
            Join join1 = null;
            ArrayList columnIds = null;
            for (int i = 0; i < size; i++) {

                columnIds = ReportUtil.getInstance().getSubReportColumnIds(subreportIds[i]);
                if (columnIds != null && columnIds.size() != 0) {
                    Vector joinTables = new CustomReportDBParser().getJoinTables(module_id, columnIds);

                    Row td = (Row) joinTables.get(0);
                    Table base_table = new Table(td.get("TABLE_NAME").toString(), td.get("TABLE_ALIAS").toString());

                    sql = new SelectQueryImpl(base_table);

                    int len = joinTables.size();
                    for (int j = 1; j < len; j++) {
                        join1 = getJoin(joinTables, j);
                        if (join1 != null) {
                            sql.addJoin(join1);
                        }
                    }

                    ArrayList criteriaDetails = this.getCriteriaDetails();
                    if (criteriaDetails != null && criteriaDetails.size() > 0) {
                        // Only criteria on columns that this subreport selects are applied. If
                        // none match, the query has no criteria.
                        ArrayList crid = getCriteriaIds(columnIds);
                        if (crid.size() > 0) {
                            sql.setCriteria(setCriteria1(module_id, locale, crid));
                        }
                    }

                    HashMap ct = ReportUtil.getInstance().getColumnTableDetails(module_id, columnIds, locale);

                    TableColumn tc = null;
                    len = columnIds.size();
                    for (int j = 0; j < len; j++) {
                        tc = (TableColumn) ct.get(new Long(columnIds.get(j).toString()));
                        if (tc != null) {
                            if(useAlias) {
                                sql.addSelectColumn(new Column(tc.tableAlias, tc.columnName, tc.columnAlias));
                            } else {
                                sql.addSelectColumn(new Column(tc.tableAlias, tc.columnName, JasperExpressionUtil.getColumnIdentifier(tc.columnId, tc.displayName)));
                            }
                        }
                    }

                    // Under an MSP license, template variables in the query are replaced using
                    // getUserId().
                    if (ServiceDeskUtil.getInstance().isMSPLicense()) {
                        sql = this.replaceValueForTemplateVariables(sql, this.getUserId());
                    }

                    // Keys are the Long subreport ids, so callers look entries up by the same ids.
                    qry.put(subreportIds[i], RelationalAPI.getInstance().getSelectSQL(sql));
                }
            }
        } else {
            throw new Exception("No sub module selected !!!");
        }

        return qry;
    }

    public void setRetainDateFormat(boolean retainDateFormat){
        this.retainDateFormat = retainDateFormat;
    }

    /* Get list of column ids which are in both criteria and report column */
    private ArrayList getCriteriaIds(ArrayList columnIds) throws Exception {
        // Returns the criteria column ids that also appear in columnIds, in criteria order. A
        // column named by several criteria appears more than once, and null entries are skipped.
        // getCriteriaDetails must not return null here; the only caller checks this first.
        ArrayList v = new ArrayList();

        ArrayList criteriaDetails = this.getCriteriaDetails();
        int size = criteriaDetails.size();
        CriteriaDetails crid = null;
        for (int i = 0; i < size; i++) {
            crid = (CriteriaDetails) criteriaDetails.get(i);
            if (crid != null) {
                if (columnIds.contains(crid.columnID)) {
                    v.add(crid.columnID);
                }
            }
        }

        return v;
    }

    /**
     * Each overload fills the omitted flags with false and delegates to the six-argument getQuery.
     */
    public Hashtable getQuery(Locale locale, boolean isCustomView) throws Exception {
        return getQuery(locale, isCustomView, false, false, false, false);
    }

    public Hashtable getQuery(Locale locale, boolean isCustomView, boolean isFromAPI) throws Exception {
        return getQuery(locale, isCustomView, isFromAPI, false, false, false);
    }

    public Hashtable getQuery(Locale locale, boolean isCustomView, boolean isFromAPI, boolean isOldCustomView, boolean openWithQueryEditor) throws Exception {
        return getQuery(locale, isCustomView, isFromAPI, isOldCustomView, openWithQueryEditor, false);
    }


	/*
	 * Builds the SQL for a custom report, matrix report, chart or custom view from the designer's
	 * saved settings, and returns it in a Hashtable. getQuery first gathers every column ID the query
	 * touches: display, matrix, group, metric, criteria, date-filter, chart and sort columns.
	 * CustomReportDBParser uses that list to work out the table joins, but only display and href
	 * columns end up as plain select columns. The tabular query and the optional chart query share
	 * joins and criteria through a clone taken before sorting and selection. The generated SQL text is
	 * then rewritten by string replacement for aliases, custom criteria, date conversion and task
	 * effort labels.
	 */




    /**
     * Returns keys "select_query_object", "report_query" and "showQuerySQL_query", plus
     * "chart_query" when chart properties apply, and the multivalue keys for API calls. Throws
     * when no module is set, when a simple matrix summarises a String column, or when a restricted
     * user field is present.
     */
    public Hashtable getQuery(Locale locale, boolean isCustomView, boolean isFromAPI, boolean isOldCustomView, boolean openWithQueryEditor, boolean isReport) throws Exception {
        ReportUtil reportUtil = ReportUtil.getInstance();
        // Generated Jasper field identifiers are used as SQL aliases only for non-API reports.
        // jasperFieldLabels maps each identifier to its display label in insertion order, so the
        // show-query text can later swap identifiers back to readable labels.
        boolean useJasperFieldAliases = isReport && !isFromAPI;
        Map<String, String> jasperFieldLabels = new LinkedHashMap<String, String>();
        Hashtable qry = new Hashtable(2);
        Long module_id = getModuleID();
        String reportType = this.getReportType();

        // Every later lookup (column details, join tables, module name) is keyed by the module ID,
        // so nothing can be built without it.
        if (module_id == null) {
            throw new Exception("No module selected !!!");
        }
        // A null result means no tabular display columns were saved, so the column list is rebuilt
        // below from the matrix settings.
        Long[] display_cols = reportUtil.convertToLongArray(this.getDisplayColumnList());

        Long matrixGroup1 = this.getMatrixGroup1();
        Long matrixGroup2 = this.getMatrixGroup2();
        Long matrixGroup3 = this.getMatrixGroup3();
        Long matrixGroup4 = this.getMatrixGroup4();
        Long matrixGroup5 = this.getMatrixGroup5();
        Long matrixCountColumn = this.getMatrixCountColumn();
        Long matrixGroupColumn1 = this.getMatrixGroupColumn1();
        Long matrixGroupColumn2 = this.getMatrixGroupColumn2();
        Long matrixGroupColumn3 = this.getMatrixGroupColumn3();
        Long matrixGroupColumn4 = this.getMatrixGroupColumn4();
        Long matrixGroupColumn5 = this.getMatrixGroupColumn5();

        if (display_cols == null) {
            // Advanced matrices with incomplete settings are shifted left into the expected slots.
            // Example: with group2=B, group3=C and no count or group column 1, count becomes B,
            // group column 1 becomes C, and groups 2 and 3 become -1. With only group column 1
            // missing and count=D, group column 1 becomes D, count becomes C, group 3 becomes B
            // and group 2 becomes -1.
            if (matrixGroup1 != null && "advanced".equals(this.getMatrixReportType())) {
                if (matrixCountColumn == null && matrixGroupColumn1 == null) {
                    matrixCountColumn = matrixGroup2;
                    matrixGroupColumn1 = matrixGroup3;
                    matrixGroup2 = new Long(-1);
                    matrixGroup3 = new Long(-1);
                } else if (matrixGroupColumn1 == null) {
                    matrixGroupColumn1 = matrixCountColumn;
                    matrixCountColumn = matrixGroup3;
                    matrixGroup3 = matrixGroup2;
                    matrixGroup2 = new Long(-1);
                }

                // Fixed slot layout: 0 to 4 are the row groups, 5 is the count column, and 6 to 10
                // are the column groups. A null or -1 slot just adds no column.
                display_cols = new Long[11];
                display_cols[0] = matrixGroup1;
                display_cols[1] = matrixGroup2;
                display_cols[2] = matrixGroup3;
                display_cols[3] = matrixGroup4;
                display_cols[4] = matrixGroup5;
                display_cols[5] = matrixCountColumn;
                display_cols[6] = matrixGroupColumn1;
                display_cols[7] = matrixGroupColumn2;
                display_cols[8] = matrixGroupColumn3;
                display_cols[9] = matrixGroupColumn4;
                display_cols[10] = matrixGroupColumn5;
            } else {
                // Simple matrix layout: slot 0 is the top column, slot 1 the left column, and slot
                // 2 the count column.
                display_cols = new Long[3];
                display_cols[0] = getSimpleTopColumn();
                display_cols[1] = getSimpleLeftColumn();
                display_cols[2] = getSimpleMatrixCountColumn();
                // When there is no separate count column, or it is the left column itself, the
                // left column is the one being summarised. A String column cannot be summarised,
                // so it is rejected with ReportException code 70005 and a localised message.
                if (display_cols[1] != null && (display_cols[2] == null || display_cols[1].equals(display_cols[2]))) {
                    HashMap colDetails = reportUtil.getColumnDetails(new Long(module_id), locale);
                    ColumnData summary_col = (ColumnData) colDetails.get(display_cols[1]);
                    if (summary_col.DATA_TYPE.equalsIgnoreCase("java.lang.String")) {
                        ResourceBundle bnd = ResourcesUtil.getInstance().getResourceBundle(locale);
                        throw new ReportException(bnd.getString("sdp.report.summary.column.string"), 70005L);
                    }
                }
            }
        }

        Join join1 = null;
        APIReportUtil apiReportUtil = APIReportUtil.getInstance();
        // From here disp_cols is the working set of every column that needs its table joined. It
        // is a superset of what is finally selected.
        ArrayList disp_cols = apiReportUtil.convertToArrayList(display_cols, false);

        //enter the group column if exists, which is an optional column
        Long tabular_group_column = this.getTabularGroupColumn();
        // -1 is the "no column" marker, and the contains check stops duplicates in the join set.
        if (tabular_group_column != null && !new Long(-1).equals(tabular_group_column) && !disp_cols.contains(tabular_group_column)) {
            disp_cols.add(tabular_group_column);
        }
        //enter the group by columns for new metrics tiles
        ArrayList metricGroupColumns = this.getMetricsGroupColumns();
        for (int i = 0; i < metricGroupColumns.size(); i++) {
            if (metricGroupColumns.get(i) != null && !new Long(-1).equals(metricGroupColumns.get(i)) && !disp_cols.contains(metricGroupColumns.get(i))) {
                disp_cols.add(metricGroupColumns.get(i));
            }
        }
        //date criteria
        Long dateFilterColumn = this.getDateFilterColumn();
        String preDateFilterType = this.getPreDateFilterType();
        ArrayList dateCriteriaList = null;
        // Custom views skip the date filter entirely. For reports, the filter becomes up to two
        // bound criteria on dateFilterColumn, combined with "and".
        if (dateFilterColumn != null && !isCustomView) {
            dateCriteriaList = new ArrayList();
            if ("predefined".equals(preDateFilterType)) {
                // The stored filter type number is resolved to a name and normalised for
                // getFromToDate. For example, a name "Last Week" becomes "last_week".
                String filter_type = reportUtil.getDateFilterTypeName(Integer.parseInt(this.getDateFilterType()));
                filter_type = filter_type.toLowerCase().replaceAll(" ", "_");
                ArrayList ht = reportUtil.getFromToDate(filter_type);
                CriteriaDetails cds1 = new CriteriaDetails();
                cds1.columnID = dateFilterColumn;
                cds1.criteriaID = "25";
                cds1.criteriaName = "greater or equal";
                // Index 0 of the range is the start and index 1 the end, both parsed as long epoch
                // values. They are rendered as yyyy-MM-dd in the user's time zone.
                cds1.value = TimeZoneUtil.getDatePersonalized(Long.parseLong(ht.get(0).toString()), "yyyy-MM-dd", userId);
                cds1.matchType = "and";
                dateCriteriaList.add(cds1);
                CriteriaDetails cds2 = new CriteriaDetails();
                cds2.columnID = dateFilterColumn;
                cds2.criteriaID = "24";
                cds2.criteriaName = "less or equal";
                cds2.value = TimeZoneUtil.getDatePersonalized(Long.parseLong(ht.get(1).toString()), "yyyy-MM-dd", userId);
                cds2.matchType = "and";
                dateCriteriaList.add(cds2);
            } else {
                CriteriaDetails cds1 = new CriteriaDetails();
                cds1.columnID = dateFilterColumn;
                cds1.criteriaID = "25";
                cds1.criteriaName = "greater or equal";
                cds1.value = reportUtil.getDateLongValue(this.getPreFromDate());
                cds1.matchType = "and";
                // An empty from-date adds no lower bound, so a custom range may be open at either
                // end or have no bounds at all.
                if (!cds1.value.equals("")) {
                    dateCriteriaList.add(cds1);
                }
                CriteriaDetails cds2 = new CriteriaDetails();
                cds2.columnID = dateFilterColumn;
                cds2.criteriaID = "24";
                cds2.criteriaName = "less or equal";
                // The upper bound is converted with the "DayEnd" option, while the lower bound
                // uses the one-argument form.
                cds2.value = reportUtil.getDateLongValue(this.getPreToDate(), "DayEnd");
                cds2.matchType = "and";
                if (!cds2.value.equals("")) {
                    dateCriteriaList.add(cds2);
                }
            }
        }

        //criteria columns of the report
        ArrayList criteriaDetails = this.getCriteriaDetails();
        //SM list needs to be required for multiselect criteria
        ArrayList joinRequireSMList = new ArrayList();
        if (criteriaDetails != null && criteriaDetails.size() > 0) {
            ArrayList criteriaColumnIds = this.getCriteriaColumnIds();

            // API callers also record the SUBMODULE_ID of each criteria column from
            // ReportColumnDetails into joinRequireSMList.
            if (isFromAPI) {
                DataObject dObject = reportUtil.getAllReportColumnDetails(module_id);
                Criteria requireJoincr = new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_ID"), criteriaColumnIds.toArray(), QueryConstants.IN);

                Iterator smListItr = dObject.getRows("ReportColumnDetails", requireJoincr);
                while (smListItr.hasNext()) {
                    Row rcd = (Row) smListItr.next();
                    joinRequireSMList.add((Long) rcd.get("SUBMODULE_ID"));
                }
            }
            // Criteria columns only need to be joined. They are not selected later, because
            // selection uses display_cols plus hrefids.
            disp_cols = append(disp_cols, criteriaColumnIds);
        }
        // The date column also should be added as a select column for the criteria to get applied
        if (dateFilterColumn != null && !disp_cols.contains(dateFilterColumn)) {
            disp_cols.add(dateFilterColumn);
        }
        HashMap chartProperties = this.getChartProperties();
        // Each chart family contributes its axis columns to the join set. The families are checked
        // in order and the first match wins, so a type matching two families only takes the first
        // one's columns.
        if (chartProperties != null && chartProperties.size() > 0 && !isCustomView) {
            long chartType = Long.parseLong(chartProperties.get("chartType").toString());
            Long column;
            if (reportUtil.isSingleSeriesChart(chartType)) {
                column = (Long) chartProperties.get("group_column");
                if (!disp_cols.contains(column)) {
                    disp_cols.add(column);
                }
                column = (Long) chartProperties.get("data_column");
                if (!disp_cols.contains(column)) {
                    disp_cols.add(column);
                }
            } else if (reportUtil.isBarChartFamily(chartType)) {
                column = (Long) chartProperties.get("barXGroup1");
                if (!disp_cols.contains(column)) {
                    disp_cols.add(column);
                }
                column = (Long) chartProperties.get("barXGroup2");
                if (!disp_cols.contains(column)) {
                    disp_cols.add(column);
                }
                column = (Long) chartProperties.get("barYCountColumn");
                if (!disp_cols.contains(column)) {
                    disp_cols.add(column);
                }

            } else if (reportUtil.isMultiSeriesChart(chartType)) {
                column = (Long) chartProperties.get("lineXDate");
                if (!disp_cols.contains(column)) {
                    disp_cols.add(column);
                }
                column = (Long) chartProperties.get("lineXGroup");
                if (!disp_cols.contains(column)) {
                    disp_cols.add(column);
                }
            } else if (reportUtil.isTimeSeriesChart(chartType)) {
                column = (Long) chartProperties.get("timeXDate");
                if (!disp_cols.contains(column)) {
                    disp_cols.add(column);
                }
                column = (Long) chartProperties.get("timeXGroup");
                if (!disp_cols.contains(column)) {
                    disp_cols.add(column);
                }
                column = (Long) chartProperties.get("timeYCountColumn");
                if (!disp_cols.contains(column)) {
                    disp_cols.add(column);
                }
            } else if (reportUtil.isAreaChart(chartType)) {
                 column = (Long) chartProperties.get("areaXDate");
                if (!disp_cols.contains(column)) {
                    disp_cols.add(column);
                }
                column = (Long) chartProperties.get("areaXGroup");
                if (!disp_cols.contains(column)) {
                    disp_cols.add(column);
                }
            }
        }

        // Href columns depend on the columns gathered so far, so this must run after the criteria,
        // date and chart columns have been added.
        hrefids = ReportUtil.getInstance().getHrefColumnIDs(disp_cols, module_id);
        if (hrefids.size() > 0) {
            disp_cols = append(disp_cols, hrefids);
        }
        //sort columns of the report
        ArrayList sortCols = getTabularOrder();
        // A null tabular order is treated like an empty one.
        int size = (sortCols != null) ? sortCols.size() : 0;
        if (size > 0) {

            // As with criteria columns, API sorts record the SUBMODULE_ID of each sort column.
            if (isFromAPI) {

                Long apiSortCols[] = new Long[size];
                int index = 0;
                for (Object sortCol : sortCols) {
                    apiSortCols[index++] = Long.parseLong(((OrderDetails) sortCol).getColumnId().toString());
                }
                DataObject dObject = ReportUtil.getInstance().getAllReportColumnDetails(module_id);
                Criteria requireJoincr = new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_ID"), apiSortCols, QueryConstants.IN);

                Iterator smListItr = dObject.getRows("ReportColumnDetails", requireJoincr);
                while (smListItr.hasNext()) {
                    Row rcd = (Row) smListItr.next();
                    joinRequireSMList.add((Long) rcd.get("SUBMODULE_ID"));
                }
            }

            for (int i = 0; i < size; i++) {
                if (!disp_cols.contains(((OrderDetails) sortCols.get(i)).getColumnId())) {
                    disp_cols.add(Long.parseLong(((OrderDetails) sortCols.get(i)).getColumnId().toString()));
                }
            }
        }

        Long statusColumnId = null;
        DataObject dObject = ReportUtil.getInstance().getAllReportColumnDetails(module_id);
        // For this report type the status column is pulled in, and its ID is kept so a
        // completed-status condition can be added later.
        if (reportType.equals("Request Metrics Report")) {
            statusColumnId = addParentColumnID(dObject, disp_cols, "STATUSNAME", "sdp.reportcols.mod1.requeststatus");
        }

        // Iterates over a copy because addParentColumnID appends to disp_cols, and changing a list
        // during a for-each over it would throw ConcurrentModificationException.
        ArrayList<Long> dispColsCloned = (ArrayList<Long>) disp_cols.clone();
        for (Long col : dispColsCloned) {
            Criteria colIDCriteria = new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_ID"), col, QueryConstants.EQUAL);
            Row colRow = dObject.getRow("ReportColumnDetails", colIDCriteria);
            if (colRow != null) {
                String dispName = (String) colRow.get("DISPLAY_NAME");
                // These display-name keys mark columns that rely on a parent column (requester,
                // status, technician or group). The parent column is added so its table is joined
                // too.
                if ("request.requester.reporting.to".equals(dispName) || "request.requester.department.head".equals(dispName)) {
                    addParentColumnID(dObject, disp_cols, "FIRST_NAME", "request.requester");
                } else if ("status.changed.by".equals(dispName)) {
                    addParentColumnID(dObject, disp_cols, "STATUSNAME", "assessment.status.name");
                } else if ("technician.changed.by".equals(dispName)) {
                    addParentColumnID(dObject, disp_cols, "FIRST_NAME", "assessment.technician.name");
                } else if ("group.changed.by".equals(dispName)) {
                    addParentColumnID(dObject, disp_cols, "QUEUENAME", "assessment.group.name");
                }
            }
        }

        CustomReportDBParser cre = new CustomReportDBParser();
        //vector of rows containing the tables information of the report
        Vector joinTables = cre.getJoinTables(module_id, disp_cols);
        String dbserver = ReportUtil.getInstance().getActiveDBServer();
        Row td = (Row) joinTables.get(0);
        //construct the base join table
        Table base_table = new Table(td.get("TABLE_NAME").toString(), td.get("TABLE_ALIAS").toString());
        SelectQueryImpl sql = new SelectQueryImpl(base_table);

        //construct the table joins
        int len = joinTables.size();
        for (int i = 1; i < len; i++) {
            Row joinRow = (Row) joinTables.get(i);
            Table joinTable = Table.getTable(joinRow.getString("TABLE_NAME"), joinRow.getString("TABLE_ALIAS"));
            join1 = getJoin(joinTables, i);
            // A join is added only when getJoin returns one and its table/alias is not already in
            // the query, so the same table is never joined twice.
            if (join1 != null && !sql.getTableList().contains(joinTable)) {
                sql.addJoin(join1);
            }

        }

        //construct the criteria for the query
        Criteria cri = setCriteria(module_id, locale, dateCriteriaList, isCustomView, isOldCustomView, isReport);

        // "NIL" in the base row's CRITERIA means the base table has no criteria of its own.
        if (td.get("CRITERIA") != null && !td.get("CRITERIA").toString().equals("NIL")) {
            Criteria baseCrit = new Criteria(td.get("CRITERIA").toString());
            //Handling of child entity columns
            Long entityID = Long.parseLong(baseCrit.getValue().toString());
            if (entityID != null) {
                ArrayList<Long> childList = SDModuleUtil.getChildModules(entityID);
                childList.add(entityID);
                Column column = baseCrit.getColumn();
                baseCrit = new Criteria(column, childList.toArray(), QueryConstants.IN);
            }
            //criteria handling for child entity ends
            cri = baseCrit.and(cri);
        }

        sql.setCriteria(cri);
        if(reportType.equals("Request Metrics Report")){
                // Request Metrics rows are limited by DUEBYTIME or FR_DUETIME compared against 0.
                // When the status column was found, they are also limited to statuses whose
                // ISPENDING is false.
                Criteria requestMetricsBasicCriteria =  new Criteria(Column.getColumn(base_table.getTableAlias(),"DUEBYTIME"), 0, QueryConstants.GREATER_THAN);
                requestMetricsBasicCriteria =requestMetricsBasicCriteria.or(new Criteria(Column.getColumn(base_table.getTableAlias(),"FR_DUETIME"), 0, QueryConstants.GREATER_THAN));

                if(statusColumnId != null){
                    HashMap colDetails = ReportUtil.getInstance().getColumnTableDetails(module_id, new Long[]{statusColumnId}, locale);
                    TableColumn tableInfo = (TableColumn) colDetails.get(statusColumnId);
                    Criteria completedCriteria = new Criteria(Column.getColumn(tableInfo.tableAlias, "ISPENDING"), false, QueryConstants.EQUAL);
                    requestMetricsBasicCriteria = requestMetricsBasicCriteria.and(completedCriteria);
                }
                Criteria existingCriteria = sql.getCriteria();
                // The existing criteria may be null, in which case the metrics criteria alone is
                // used.
                existingCriteria = ((existingCriteria == null) ? requestMetricsBasicCriteria : existingCriteria.and(requestMetricsBasicCriteria));
                sql.setCriteria(existingCriteria);
        }
        if (isCustomView == false) {
            sql = alterCustomReportSQL(sql, userId);
        }
        /*Clone the SQL to prepare the chart query*/
        SelectQueryImpl sql_chart = (SelectQueryImpl) sql.clone();
        HashMap gc = null;
        //if the report has group column or sort column exists
        if ((tabular_group_column != null && !new Long(-1).equals(tabular_group_column)) || (sortCols != null && sortCols.size() > 0)) {
            size = (sortCols != null) ? sortCols.size() : 0;
            if (tabular_group_column != null && !new Long(-1).equals(tabular_group_column)) {
                size++;
            }
            Long[] cols = new Long[size];
            int startIndex = 0;
            if (tabular_group_column != null && !new Long(-1).equals(tabular_group_column)) {
                cols[startIndex++] = tabular_group_column;
            }
            if (sortCols != null && sortCols.size() > 0) {
                for (int i = 0; i < sortCols.size(); i++) {
                    cols[startIndex++] = Long.parseLong(((OrderDetails) sortCols.get(i)).getColumnId().toString());
                }
            }
            if (size > 0) {
                gc = ReportUtil.getInstance().getColumnTableDetails(module_id, cols, locale);
            }
        }
        // The group column is both selected and sorted ascending first, so rows come out grouped.
        // Custom views keep the stored column alias, while reports use the display name or Jasper
        // identifier.
        if ((tabular_group_column != null && !new Long(-1).equals(tabular_group_column)) && (gc != null && gc.size() > 0)) {
            TableColumn gcol = (TableColumn) gc.get(tabular_group_column);
            String groupFieldAlias = useJasperFieldAliases ? JasperExpressionUtil.getColumnIdentifier(gcol.columnId, gcol.displayName) : gcol.displayName;
            if (useJasperFieldAliases) {
                jasperFieldLabels.put(groupFieldAlias, gcol.displayName);
            }
            Column col = new Column(gcol.tableAlias, gcol.columnName);
            col.setColumnName(gcol.columnName);
            if (isCustomView) {
                col.setColumnAlias(gcol.columnAlias);
            } else {
                col.setColumnAlias(groupFieldAlias);
            }
            sql.addSelectColumn(col);
            // The same Column object backs the select and the sort entry, so its name and alias
            // are set again before building the SortColumn.
            col.setColumnName(gcol.columnName);
            if (isCustomView) {
                col.setColumnAlias(gcol.columnAlias);
            } else {
                col.setColumnAlias(groupFieldAlias);
            }
            sql.addSortColumn(new SortColumn(col, true));
        }
        // gc was filled above whenever sortCols is non-empty.
        size = (sortCols != null) ? sortCols.size() : 0;
        if (size > 0) {
            TableColumn scol = null;
            for (int i = 0; i < size; i++) {
                OrderDetails orderDetails = (OrderDetails) sortCols.get(i);
                scol = (TableColumn) gc.get(Long.parseLong(orderDetails.getColumnId().toString()));
                if (scol != null) {
                    Column sortCol = new Column(scol.tableAlias, scol.columnName);
                    sortCol.setColumnName(scol.columnName);
                    sortCol.setTableAlias(scol.tableAlias);
                    // Skips a sort column that is already present, such as the group column added
                    // just above.
                    if (!isSortColumnAlreadyAdded(sql, sortCol)) {
                        sql.addSortColumn(new SortColumn(sortCol, orderDetails.isAscending()));
                    }
                }
            }
        }

        if (matrixGroup1 != null) {
            // The matrix sorts read the getters again rather than the locals reshuffled near the
            // top. Only group columns that resolve to details add an ascending sort, in order 1 to
            // 5.
            HashMap mdate = ReportUtil.getInstance().getColumnTableDetails(module_id, new Long[]{
                        getMatrixGroupColumn1(), getMatrixGroupColumn2(), getMatrixGroupColumn3(), getMatrixGroupColumn4(), getMatrixGroupColumn5()
                    }, locale);
            if (mdate.size() > 0) {
                TableColumn scol = (TableColumn) mdate.get(getMatrixGroupColumn1());
                if (scol != null) {
                    sql.addSortColumn(new SortColumn(new Column(scol.tableAlias, scol.columnName), true));
                }

                if (getMatrixGroupColumn2() != null && !new Long(-1).equals(getMatrixGroupColumn2())) {
                    TableColumn groupCol = (TableColumn) mdate.get(this.getMatrixGroupColumn2());
                    if (groupCol != null) {
                        sql.addSortColumn(new SortColumn(new Column(groupCol.tableAlias, groupCol.columnName), true));
                    }
                }
                if (getMatrixGroupColumn3() != null && !new Long(-1).equals(getMatrixGroupColumn3())) {
                    TableColumn groupCol = (TableColumn) mdate.get(this.getMatrixGroupColumn3());
                    if (groupCol != null) {
                        sql.addSortColumn(new SortColumn(new Column(groupCol.tableAlias, groupCol.columnName), true));
                    }
                }
                if (getMatrixGroupColumn4() != null && !new Long(-1).equals(getMatrixGroupColumn4())) {
                    TableColumn groupCol = (TableColumn) mdate.get(this.getMatrixGroupColumn4());
                    if (groupCol != null) {
                        sql.addSortColumn(new SortColumn(new Column(groupCol.tableAlias, groupCol.columnName), true));
                    }
                }
                if (getMatrixGroupColumn5() != null && !new Long(-1).equals(getMatrixGroupColumn5())) {
                    TableColumn groupCol = (TableColumn) mdate.get(this.getMatrixGroupColumn5());
                    if (groupCol != null) {
                        sql.addSortColumn(new SortColumn(new Column(groupCol.tableAlias, groupCol.columnName), true));
                    }
                }
            }
        }
        // add the group by columns for new metrics tiles
        if (metricGroupColumns != null && metricGroupColumns.size() > 0) {
            HashMap metricGroupColumnDetails = null;
            // Sized to the full list, so entries skipped as null or -1 leave null slots at the end
            // of metricCols.
            Long[] metricCols = new Long[metricGroupColumns.size()];
            int metricStartIndex = 0;
            for (int i = 0; i < metricGroupColumns.size(); i++) {
                Long groupCol = (Long) metricGroupColumns.get(i);
                if (groupCol != null && !new Long(-1).equals(groupCol)) {
                    metricCols[metricStartIndex++] = groupCol;
                }

            }
            metricGroupColumnDetails = ReportUtil.getInstance().getColumnTableDetails(module_id, metricCols, locale);

            List groupByList = new ArrayList();
            for (int i = 0; i < metricGroupColumns.size(); i++) {
                Long groupCol = (Long) metricGroupColumns.get(i);
                if (groupCol != null && !new Long(-1).equals(groupCol)) {
                    TableColumn tc = (TableColumn) metricGroupColumnDetails.get(groupCol);
                    String metricFieldAlias = useJasperFieldAliases ? JasperExpressionUtil.getColumnIdentifier(tc.columnId, tc.displayName) : tc.displayName;
                    if (useJasperFieldAliases) {
                        jasperFieldLabels.put(metricFieldAlias, tc.displayName);
                    }
                    // Each metric column goes into the GROUP BY, the select list and an ascending
                    // sort, under the same alias.
                    groupByList.add(Column.getColumn(tc.tableAlias, tc.columnName, metricFieldAlias)); // for group by and select column
                    sql.addSelectColumn(new Column(tc.tableAlias, tc.columnName, metricFieldAlias)); // for select column
                    sql.addSortColumn(new SortColumn(new Column(tc.tableAlias, tc.columnName), true));
                }
            }
            if (groupByList.size() > 0) {
                GroupByClause gbc = new GroupByClause(groupByList);
                sql.setGroupByClause(gbc);
            }
        }
        // Only display columns and href columns become select columns. Criteria, date, chart and
        // sort columns were collected earlier just to drive the joins.
        Long[] tmp_cols = concat(display_cols, hrefids);
        HashMap restrictedColumnDetails = ReportUtil.getInstance().getColumnTableDetails(module_id, disp_cols, locale);
        Set<String> restrictedUserAPIKeys = CustomReportUtil.getInstance().getRestrictedAPIKeys();

        // Every joined column is checked, not only the selected ones. An apiDisplayName such as
        // "user.abc" is reduced to "abc" and looked up in the restricted key set; a match logs to
        // the system log and aborts with error 4002.
        for (int i = 0; i < (disp_cols.size()); i++) {
            TableColumn columnDetails = (TableColumn) restrictedColumnDetails.get((Long) disp_cols.get(i));
            if (columnDetails != null && columnDetails.apiDisplayName != null && (columnDetails.apiDisplayName).startsWith("user.")) {
                String apiKeyDisplayName = columnDetails.apiDisplayName;
                apiKeyDisplayName = apiKeyDisplayName.substring(5);
                if (restrictedUserAPIKeys.contains(apiKeyDisplayName)) {
                    String message = " User Id : "+MDHUsers.getInstance().getUserId()+" don't have the permission to view this report(Report Name: "+this.getReportName()+") as some user restricted fields exist in this report.";
                    ServiceDeskUtil.getInstance().populateSystemLog("Report", "Custom Report", message, "", 1, 5);
                    logger.log(Level.SEVERE, "Report :: {0}",message);
                    throw new SDPAPIException("sdp.api.exception.unauthorized.to.view.reports", 4002);
                }
            }

        }

        HashMap ct = ReportUtil.getInstance().getColumnTableDetails(module_id, tmp_cols, locale);
        disp_cols = apiReportUtil.convertToArrayList(tmp_cols, false);
        TableColumn tc = null;
        len = disp_cols.size();
        ArrayList dateCols = null;
        Vector multiValueColumnIds = new Vector();
        Hashtable multiValueColumnHash = new Hashtable();
        Vector multiValueColumnDetails = new Vector();
        if (retainDateFormat) {
            dateCols = new ArrayList();
        }

        for (int i = 0; i < len; i++) {
            tc = (TableColumn) ct.get((Long) disp_cols.get(i));
            if (tc != null) {
                // When Jasper aliases are off, the display name itself is the column alias.
                String reportFieldAlias = useJasperFieldAliases ? JasperExpressionUtil.getColumnIdentifier(tc.columnId, tc.displayName) : tc.displayName;
                if (useJasperFieldAliases) {
                    jasperFieldLabels.put(reportFieldAlias, tc.displayName);
                }
                // For API calls, columns with an API name are not selected here. Their IDs and
                // "alias.column" strings are passed to getAPIReportSQLDetails instead.
                if (isFromAPI && tc.apiDisplayName != null) {
                    multiValueColumnIds.add((Long) disp_cols.get(i));
                    multiValueColumnHash.put(disp_cols.get(i).toString(), new Column(tc.tableAlias, tc.columnName).toString());
                } else {
                    if (isCustomView) {
                        sql.addSelectColumn(new Column(tc.tableAlias, tc.columnName, tc.columnAlias));
                    } else {
                        String colAlias = tc.columnAlias;
                        // For Request Metrics, the stored alias prefix picks the aggregate: Count_
                        // gives COUNT, Average_ gives AVG, and Percentage_ or Compliance_ give a
                        // ratio. Any other prefix is a plain select.
                        if (reportType.equals("Request Metrics Report")) {
                            if (colAlias.startsWith("Count_")) {
                               Column countColumn = Column.getColumn(tc.tableAlias, tc.columnName, reportFieldAlias);
                               countColumn = countColumn.count();
                               countColumn.setColumnAlias(reportFieldAlias);
                               countColumn.setTableAlias(tc.tableAlias);
                               sql.addSelectColumn(countColumn);
                            } else if (colAlias.startsWith("Average_")) {
                               Column countColumn = Column.getColumn(tc.tableAlias, tc.columnName, reportFieldAlias);
                               countColumn = countColumn.average();
                               countColumn.setColumnAlias(reportFieldAlias);
                               countColumn.setTableAlias(tc.tableAlias);
                               sql.addSelectColumn(countColumn);
                            } else if(colAlias.startsWith("Percentage_")||colAlias.startsWith("Compliance_")) {
                                // Each ratio column gets its own join of the same table under an
                                // alias made from the column alias and table alias, linked by
                                // WORKORDERID. Percentage_ matches true values and Compliance_
                                // matches false ones.
                                String newTableAlias = tc.columnAlias + tc.tableAlias;
                                Criteria joinCriteria =  new Criteria(Column.getColumn(base_table.getTableAlias(),"WORKORDERID"), Column.getColumn(newTableAlias, "WORKORDERID"), QueryConstants.EQUAL);
                                if(colAlias.startsWith("Percentage_"))
                                    joinCriteria = joinCriteria.and(new Criteria(Column.getColumn(tc.tableAlias, tc.columnName), true, QueryConstants.EQUAL));
                                else
                                    joinCriteria = joinCriteria.and(new Criteria(Column.getColumn(tc.tableAlias, tc.columnName), false, QueryConstants.EQUAL));
                                Join newJoin = new Join(base_table.getTableName(), base_table.getTableAlias(), tc.tableName, newTableAlias, joinCriteria, Join.LEFT_JOIN);
                                sql.addJoin(newJoin);
                                // The value is joined count times 100 divided by the total count,
                                // as BIGINT. For example, 3 matching rows out of 4 gives 300/4 =
                                // 75. The CASE falls back to 0 when the total count does not pass
                                // its check against 0.
                                Column scaledMatchCount = Column.createOperation(Operation.operationType.MULTIPLY, Column.getColumn(newTableAlias, tc.columnName).count(), 100);
                                scaledMatchCount.setDataType("BIGINT");
                                Column totalCount = Column.getColumn(tc.tableAlias, tc.columnName);
                                totalCount = totalCount.count();
                                totalCount.setDataType("BIGINT");
                                Column percentage = Column.createOperation(Operation.operationType.DIVIDE, scaledMatchCount, totalCount);
                                percentage.setDataType("BIGINT");
                                CaseExpression ce = new CaseExpression(reportFieldAlias);
                                ce.addWhen(new Criteria(totalCount, 0, QueryConstants.NOT_EQUAL), percentage);
                                ce.elseVal(0L);
                                ce.setDataType("BIGINT");
                                sql.addSelectColumn(ce);
                            }
                            else {
                                sql.addSelectColumn(new Column(tc.tableAlias, tc.columnName, reportFieldAlias));
                            }
                        } else {
                            if ("java.lang.Boolean".equals(tc.dataType)) {
                                sql.addSelectColumn(new Column(tc.tableAlias, tc.columnName, reportFieldAlias));
                            } else {
                                sql.addSelectColumn(new Column(tc.tableAlias, tc.columnName, reportFieldAlias));
                            }
                        }
                    }
                    // Stored as "alias.column" text so the same text can be found and wrapped in
                    // the generated SQL later.
                    if (retainDateFormat && "java.util.Date".equals(tc.dataType)) {
                        dateCols.add(tc.tableAlias + "." + tc.columnName);
                    }
                }
            }
        }
        // getAPIReportSQLDetails reads this vector by position: index 0 holds the column IDs and
        // index 1 the ID-to-column map.
        multiValueColumnDetails.add(multiValueColumnIds);
        multiValueColumnDetails.add(multiValueColumnHash);

        if (chartProperties != null && chartProperties.size() > 0 && !isCustomView) {
            long chartType = Long.parseLong(chartProperties.get("chartType").toString());
            Hashtable fld = ReportUtil.getInstance().getReportSettingVariables();
            // Null chart values are replaced with the "replace_null_as" setting, or "NA" when none
            // is set. The text is translated and has single quotes removed; if translation throws,
            // the untranslated key is kept.
            String def_value = (String) fld.get("replace_null_as");
            if (def_value == null) {
                def_value = "NA";
            }
            try {
                SDResourceBundle bnd = new SDResourceBundle(locale);
                def_value = bnd.getString(def_value);
                def_value = def_value.replaceAll("'", "");
            } catch (Exception e) {
            }

            String def_value2, def_value3;
            // Each axis has its own default, so switching one axis to "0" for a numeric type
            // leaves the others as text.
            def_value2 = def_value3 = def_value;

            if (reportUtil.isSingleSeriesChart(chartType)) {
                Long group_column = (Long) chartProperties.get("group_column");
                Long data_column = (Long) chartProperties.get("data_column");
                String summary_by = (String) chartProperties.get("summary_by");

                // With no data column (null or -1), the chart counts the group column itself.
                if (data_column == null || data_column == -1) {
                    data_column = group_column;
                }
                Long tmp[] = {group_column, data_column};
                ct = ReportUtil.getInstance().getColumnTableDetails(module_id, tmp, locale);

                tc = (TableColumn) ct.get(data_column);
                boolean isNumericColumn = false;
                // Date, Boolean and number types get "0" as their null default instead of the text
                // placeholder.
                if ("java.util.Date".equals(tc.dataType) || "java.lang.Boolean".equals(tc.dataType) || "java.lang.Integer".equals(tc.dataType) || "java.lang.Long".equals(tc.dataType) || "java.lang.Double".equals(tc.dataType)) {
                    def_value = "0";
                    isNumericColumn = true;
                }
                // A "count" summary selects COUNT of the data column and also groups by it. Any
                // other summary selects SUM of it, as a number, with no extra grouping.
                if ("count".equals(summary_by)) {
                    sql_chart.addSelectColumn(getCoalesceFunction(tc, isNumericColumn, "COUNT", def_value));
                    sql_chart.addGroupByColumn(getCoalesceFunction(tc, isNumericColumn, null, def_value));
                } else {
                    sql_chart.addSelectColumn(getCoalesceFunction(tc, false, "SUM", def_value));
                }

                // The order text is appended to the SQL string. Position 1 is the aggregate, so by
                // default the largest slices come first; a date group column is ordered ascending
                // by position 2 instead.
                String order_by = " order by 1 desc";
                isNumericColumn = false;
                tc = (TableColumn) ct.get(group_column);
                if ("java.util.Date".equals(tc.dataType) || "java.lang.Boolean".equals(tc.dataType) || "java.lang.Integer".equals(tc.dataType) || "java.lang.Long".equals(tc.dataType) || "java.lang.Double".equals(tc.dataType)) {
                    def_value2 = "0";
                    isNumericColumn = true;
                    if ("java.util.Date".equals(tc.dataType)) {
                        order_by = " order by 2 asc";
                    }
                }
                sql_chart.addSelectColumn(getCoalesceFunction(tc, isNumericColumn, null, def_value2));
                sql_chart.addGroupByColumn(getCoalesceFunction(tc, isNumericColumn, null, def_value2));
                addMSPAggrigateColumn(sql, sql_chart);
                MDHSettings.getInstance().updateHelpdeskCriteria(sql_chart); //MDH changes
                String tmpQry = RelationalAPI.getInstance().getSelectSQL(sql_chart);
                tmpQry = tmpQry.replaceAll("BINARY ", "");
                tmpQry += order_by;
                qry.put("chart_query", tmpQry);

            } else if (reportUtil.isBarChartFamily(chartType)) {
                Long barXGroup1 = (Long) chartProperties.get("barXGroup1");
                Long barXGroup2 = (Long) chartProperties.get("barXGroup2");
                Long barYCountColumn = (Long) chartProperties.get("barYCountColumn");

                String order_by = " order by 1 desc";

                if (barXGroup2 == null) {
                    // A bar chart with one X group repeats it as the second group, so the query
                    // always has three chart columns.
                    barXGroup2 = barXGroup1;
                }

                Long[] tmp = {barXGroup1, barXGroup2, barYCountColumn};
                ct = ReportUtil.getInstance().getColumnTableDetails(module_id, tmp, locale);

                tc = (TableColumn) ct.get(barYCountColumn);
                boolean isNumericColumn = false;
                if ("java.util.Date".equals(tc.dataType) || "java.lang.Boolean".equals(tc.dataType) || "java.lang.Integer".equals(tc.dataType) || "java.lang.Long".equals(tc.dataType) || "java.lang.Double".equals(tc.dataType)) {
                    def_value = "0";
                    isNumericColumn = true;
                }
                sql_chart.addSelectColumn(getCoalesceFunction(tc, isNumericColumn, "COUNT", def_value));
                sql_chart.addGroupByColumn(getCoalesceFunction(tc, isNumericColumn, null, def_value));

                boolean isNumericColumn1 = false;
                TableColumn tc1 = (TableColumn) ct.get(barXGroup1);
                if ("java.util.Date".equals(tc1.dataType) || "java.lang.Boolean".equals(tc1.dataType) || "java.lang.Integer".equals(tc1.dataType) || "java.lang.Long".equals(tc1.dataType) || "java.lang.Double".equals(tc1.dataType)) {
                    isNumericColumn1 = true;
                    def_value2 = "0";
                    order_by = " order by 1 asc";
                    if ("java.util.Date".equals(tc1.dataType)) {
                        order_by = " order by 2 asc";
                    }
                }
                sql_chart.addSelectColumn(getCoalesceFunction(tc1, isNumericColumn1, null, def_value2));
                sql_chart.addGroupByColumn(getCoalesceFunction(tc1, isNumericColumn1, null, def_value2));

                boolean isNumericColumn2 = false;
                TableColumn tc2 = (TableColumn) ct.get(barXGroup2);
                if (tc2 != null) {
                    if ("java.util.Date".equals(tc2.dataType) || "java.lang.Boolean".equals(tc2.dataType) || "java.lang.Integer".equals(tc2.dataType) || "java.lang.Long".equals(tc2.dataType) || "java.lang.Double".equals(tc2.dataType)) {
                        isNumericColumn2 = true;
                        def_value3 = "0";
                    }
                    sql_chart.addSelectColumn(getCoalesceFunction(tc2, isNumericColumn2, null, def_value3));
                    sql_chart.addGroupByColumn(getCoalesceFunction(tc2, isNumericColumn2, null, def_value3));
                }

                addMSPAggrigateColumn(sql, sql_chart);
                MDHSettings.getInstance().updateHelpdeskCriteria(sql_chart);//MDH changes
                String tmpQry = RelationalAPI.getInstance().getSelectSQL(sql_chart);
                // When the first X group is numeric or a date, everything from "GROUP BY" on is
                // cut and rebuilt from bare alias.column names. Any clause after GROUP BY in the
                // generated text is dropped as well.
                if (reportUtil.isBarChartFamily(chartType) && isNumericColumn1) {
                    logger.log(Level.FINE, "Report :: isNumeric of GroupBy term is {0}", isNumericColumn1);
                    logger.log(Level.FINE, "Report :: Restructuring Query for Stacked Bar Chart (2D/3D)");
                    String groupByClause = "GROUP BY ";
                    List<Function> functionList = sql_chart.getGroupByColumns();
                    tmpQry = tmpQry.split("GROUP BY")[0];
                    for (Function f : functionList) {
                        Object[] functionArgs = f.getFunctionArguments();
                        // Unwraps nested functions (for example COALESCE around COUNT) until the
                        // first argument is a plain Column.
                        while (!functionArgs[0].getClass().getName().equals("com.adventnet.ds.query.Column")) {
                            functionArgs = ((Function) functionArgs[0]).getFunctionArguments();
                        }
                        groupByClause += ((Column) functionArgs[0]).getTableAlias() + ".";
                        groupByClause += ((Column) functionArgs[0]).getColumnName() + ", ";

                    }
                    // Removes the trailing ", ". For example, "GROUP BY wo.A, wo.B, " becomes
                    // "GROUP BY wo.A, wo.B".
                    groupByClause = groupByClause.substring(0, groupByClause.length() - 2);
                    logger.log(Level.FINE, "Report :: GroupBy Clause is : {0}", groupByClause);
                    tmpQry += groupByClause;
                    logger.log(Level.FINE, "Report :: tmpQry is : {0}", tmpQry);
                }

                tmpQry = tmpQry.replaceAll("BINARY ", "");
                tmpQry += order_by;
                qry.put("chart_query", tmpQry);

            } else if (reportUtil.isMultiSeriesChart(chartType)) {
                Long lineXDate = (Long) chartProperties.get("lineXDate");
                Long lineXGroup = (Long) chartProperties.get("lineXGroup");
                // The Y value is the X group column itself. The query selects the raw column,
                // sorts by the date column, and adds the coalesced date and group columns, with no
                // GROUP BY or order text.
                Long lineYCountColumn = lineXGroup;
                Long tmp[] = {lineXDate, lineXGroup, lineYCountColumn};
                ct = ReportUtil.getInstance().getColumnTableDetails(module_id, tmp, locale);
                tc = (TableColumn) ct.get(lineYCountColumn);
                sql_chart.addSelectColumn(new Column(tc.tableAlias, tc.columnName));
                TableColumn tc1 = (TableColumn) ct.get(lineXDate);
                sql_chart.addSortColumn(new SortColumn(tc1.tableAlias, tc1.columnName, true));
                TableColumn tc2 = (TableColumn) ct.get(lineXGroup);
                boolean isNumericColumn2 = false;
                if ("java.util.Date".equals(tc2.dataType) || "java.lang.Boolean".equals(tc2.dataType) || "java.lang.Integer".equals(tc2.dataType) || "java.lang.Long".equals(tc2.dataType) || "java.lang.Double".equals(tc2.dataType)) {
                    def_value2 = "0";
                    isNumericColumn2 = true;
                }
                sql_chart.addSelectColumn(getCoalesceFunction(tc1, true, null, "0"));
                sql_chart.addSelectColumn(getCoalesceFunction(tc2, isNumericColumn2, null, def_value2));
                MDHSettings.getInstance().updateHelpdeskCriteria(sql_chart); //MDH changes
                String tmpQry = RelationalAPI.getInstance().getSelectSQL(sql_chart);
                tmpQry = tmpQry.replaceAll("BINARY ", "");
                qry.put("chart_query", tmpQry);
            } else if (reportUtil.isTimeSeriesChart(chartType)) {
                Long timeXDate = (Long) chartProperties.get("timeXDate");
                Long timeXGroup = (Long) chartProperties.get("timeXGroup");
                Long timeYCountColumn = (Long) chartProperties.get("timeYCountColumn");
                // Same shape as the multi-series case, except that the Y column is read from its
                // own "timeYCountColumn" property.
                Long tmp[] = {timeXDate, timeXGroup, timeYCountColumn};
                ct = ReportUtil.getInstance().getColumnTableDetails(module_id, tmp, locale);
                tc = (TableColumn) ct.get(timeYCountColumn);
                sql_chart.addSelectColumn(new Column(tc.tableAlias, tc.columnName));

                TableColumn tc1 = (TableColumn) ct.get(timeXDate);
                sql_chart.addSortColumn(new SortColumn(tc1.tableAlias, tc1.columnName, true));

                TableColumn tc2 = (TableColumn) ct.get(timeXGroup);
                boolean isNumericColumn2 = false;
                if ("java.util.Date".equals(tc2.dataType) || "java.lang.Boolean".equals(tc2.dataType) || "java.lang.Integer".equals(tc2.dataType) || "java.lang.Long".equals(tc2.dataType) || "java.lang.Double".equals(tc2.dataType)) {
                    def_value2 = "0";
                    isNumericColumn2 = true;
                }
                sql_chart.addSelectColumn(getCoalesceFunction(tc1, true, null, "0"));
                sql_chart.addSelectColumn(getCoalesceFunction(tc2, isNumericColumn2, null, def_value2));
                MDHSettings.getInstance().updateHelpdeskCriteria(sql_chart); //MDH changes
                String tmpQry = RelationalAPI.getInstance().getSelectSQL(sql_chart);
                tmpQry = tmpQry.replaceAll("BINARY ", "");
                qry.put("chart_query", tmpQry);
            }
            else if (reportUtil.isAreaChart(chartType)) {
                Long lineXDate = (Long) chartProperties.get("areaXDate");
                Long lineXGroup = (Long) chartProperties.get("areaXGroup");
                // As with the line chart, the Y value reuses the group column. The date axis is
                // always coalesced as numeric with "0".
                Long lineYCountColumn = lineXGroup;
                Long tmp[] = {lineXDate, lineXGroup, lineYCountColumn};
                ct = ReportUtil.getInstance().getColumnTableDetails(module_id, tmp, locale);
                tc = (TableColumn) ct.get(lineYCountColumn);
                sql_chart.addSelectColumn(new Column(tc.tableAlias, tc.columnName));
                TableColumn tc1 = (TableColumn) ct.get(lineXDate);
                boolean isNumericColumn1 = false;
                if ("java.util.Date".equals(tc1.dataType) || "java.lang.Boolean".equals(tc1.dataType) || "java.lang.Integer".equals(tc1.dataType) || "java.lang.Long".equals(tc1.dataType) || "java.lang.Double".equals(tc1.dataType)) {
                    isNumericColumn1 = true;
                    def_value = "0";
                }
                sql_chart.addSortColumn(new SortColumn(tc1.tableAlias, tc1.columnName, true));
                TableColumn tc2 = (TableColumn) ct.get(lineXGroup);
                boolean isNumericColumn2 = false;
                if ("java.util.Date".equals(tc2.dataType) || "java.lang.Boolean".equals(tc2.dataType) || "java.lang.Integer".equals(tc2.dataType) || "java.lang.Long".equals(tc2.dataType) || "java.lang.Double".equals(tc2.dataType)) {
                    def_value2 = "0";
                    isNumericColumn2 = true;
                }
                sql_chart.addSelectColumn(getCoalesceFunction(tc1, true, null, "0"));
                sql_chart.addSelectColumn(getCoalesceFunction(tc2, isNumericColumn2, null, def_value2));
                MDHSettings.getInstance().updateHelpdeskCriteria(sql_chart); //MDH changes
                String tmpqry1 = RelationalAPI.getInstance().getSelectSQL(sql_chart);
                tmpqry1 = tmpqry1.replaceAll("BINARY ", "");
                qry.put("chart_query", tmpqry1);
            }

        }
        // Runs for every query, custom view or not, after the chart query text has already been
        // built.
        sql = alterFinalReportSQL(sql, userId);
        logger.log(Level.FINE, "Report :: SQL in CoreReportDesigner : {0}", sql);
        logger.log(Level.FINE, "Report :: SQL String : {0}", RelationalAPI.getInstance().getSelectSQL(sql));
        // The show-query copy is taken before updateHelpdeskCriteria, so its text lacks the
        // criteria that call adds to the returned query.
        SelectQuery showQueryOptionSQL = (SelectQuery) sql.clone();
        if (openWithQueryEditor == false && !isCustomView) {
            MDHSettings.getInstance().updateHelpdeskCriteria(sql);
        }
        qry.put("select_query_object", sql);

        // String.replace removes every "BINARY " occurrence literally.
        rquery = RelationalAPI.getInstance().getSelectSQL(sql).replace("BINARY ", "");
        String showQuerySQL = RelationalAPI.getInstance().getSelectSQL(showQueryOptionSQL).replace("BINARY ", "");
        if (useJasperFieldAliases) {
            // The identifier quote depends on the database: a backtick for mysql and a double
            // quote otherwise. The label is taken through getSafeFieldName, and embedded quotes
            // are doubled, so A"B becomes "A""B".
            String aliasQuote = "mysql".equals(dbserver) ? "`" : "\"";
            for (Map.Entry<String, String> entry : jasperFieldLabels.entrySet()) {
                String visibleAlias = JasperExpressionUtil.getSafeFieldName(entry.getValue());
                // A blank label becomes a single space, so the quoted identifier is never empty.
                if (visibleAlias.length() == 0) {
                    visibleAlias = " ";
                }
                showQuerySQL = showQuerySQL.replace(aliasQuote + entry.getKey() + aliasQuote, aliasQuote + visibleAlias.replace(aliasQuote, aliasQuote + aliasQuote) + aliasQuote);
            }
        }
        if (isFromAPI) {
            if (!multiValueColumnDetails.isEmpty()) {
                List gcColList = sql.getGroupByColumns();
                boolean isgroupByAdded = false;
                if (gcColList != null && !gcColList.isEmpty()) {
                    isgroupByAdded = true;
                }
                // Tells getAPIReportSQLDetails whether the final query already has a GROUP BY. Its
                // four outputs are returned under the multivalue and multicolumn keys.
                HashMap apiMap = getAPIReportSQLDetails(multiValueColumnDetails, locale, isgroupByAdded);
                String functionStr = (String) apiMap.get("multivalue_functions");
                qry.put("multivalue_functions", functionStr);
                qry.put("multivalue_columnHeader", (Hashtable) apiMap.get("multivalue_columnHeader"));
                qry.put("multivalue_columnRDT", (Hashtable) apiMap.get("multivalue_columnRDT"));
                qry.put("multicolumn_details", (Hashtable) apiMap.get("multicolumn_details"));
                // For postgres and mssql, the per-server function check is also called.
                if ("postgres".equals(dbserver)) {
                    ReportUtil.getInstance().isPOSTGRESQLFunctionsAlreadyCreated();
                }
                if ("mssql".equals(dbserver)) {
                    ReportUtil.getInstance().isSQLFunctionsAlreadyCreated();
                }
            }
        }
        // The base module's report ID is looked up in EntityReportModule, joined to entity
        // definitions in category "asset". The first match limits the query to that entity through
        // "Resources.ENTITY_ID=<id>".
        Long currentModuleId = null;
        String customCriteria = null;
        td = (Row) joinTables.get(0);
        currentModuleId = (Long) td.get("MODULE_ID");

        SelectQueryImpl sqlQuery = new SelectQueryImpl(Table.getTable("EntityReportModule"));
        Join j1 = new Join("EntityReportModule", "EntityDefinition", new String[]{"ENTITY_ID"}, new String[]{"ENTITY_ID"}, Join.LEFT_JOIN);
        sqlQuery.addJoin(j1);
        Join j2 = new Join("EntityDefinition", "EntityCategories", new String[]{"CATEGORY_ID"}, new String[]{"CATEGORY_ID"}, Join.LEFT_JOIN);
        sqlQuery.addJoin(j2);
        Criteria c = new Criteria(Column.getColumn("EntityReportModule", "REPORT_ID"), currentModuleId, QueryConstants.EQUAL);
        c = c.and(new Criteria(Column.getColumn("EntityCategories", "NAME"), "asset", QueryConstants.EQUAL));
        sqlQuery.setCriteria(c);
        sqlQuery.addSelectColumn(Column.getColumn("EntityReportModule", "ENTITY_ID"));
        sqlQuery.addSelectColumn(Column.getColumn("EntityReportModule", "REPORT_ID"));

        RelationalAPI.getInstance().getSelectSQL(sqlQuery);
        DataObject dObj1 = DataAccessUtil.getInstance().get(sqlQuery);
        if (dObj1 != null && !dObj1.isEmpty()) {
            Row r = dObj1.getFirstRow("EntityReportModule");
            if (r != null) {
                Long tempEntityId = r.getLong("ENTITY_ID");
                customCriteria = "Resources.ENTITY_ID=" + tempEntityId;
            }
        }

        // CUSTOM_CRITERIA text from every join row is concatenated as it is, with no separator
        // added, so each fragment must carry its own connector.
        len = joinTables.size();
        for (int i = 0; i < len; i++) {
            td = (Row) joinTables.get(i);
            if (td.get("CUSTOM_CRITERIA") != null) {
                if (customCriteria == null) {
                    customCriteria = (String) td.get("CUSTOM_CRITERIA");
                } else {
                    customCriteria = customCriteria + (String) td.get("CUSTOM_CRITERIA");
                }
            }
        }
        // The custom criteria goes through appendQuery on the chart, report and show queries
        // alike, so all three stay in step.
        if (customCriteria != null) {
            String chart_query;
            if ((chart_query = (String) qry.get("chart_query")) != null) {
                qry.put("chart_query", appendQuery(chart_query, customCriteria));
            }
            rquery = appendQuery(rquery, customCriteria);
            showQuerySQL = appendQuery(showQuerySQL, customCriteria);
        }
        // Every occurrence of each collected column text is wrapped. For example, wo.CREATEDTIME
        // becomes longtodate(wo.CREATEDTIME).
        if (retainDateFormat && dateCols.size() > 0) {
            int date_cols_size = dateCols.size();
            for (int j = 0; j < date_cols_size; j++) {
                String columnName = (String) dateCols.get(j);
                rquery = rquery.replaceAll(columnName, "longtodate(" + columnName + ")");
                showQuerySQL = showQuerySQL.replaceAll(columnName, "longtodate(" + columnName + ")");
            }
        }

        String moduleName = ReportUtil.getInstance().getModuleName(this.getModuleID());
        // The setting value is translated through the resource bundle. When the lookup throws, the
        // raw setting text is kept.
        String defaultValue = ReportUtil.getInstance().getReportSettingVariables().get("replace_null_as").toString();
        SDResourceBundle bnd = new SDResourceBundle(locale);
        try {
            defaultValue = bnd.getString(defaultValue);
        } catch (Exception e) {
                }
        // For the tasks module, a readable "Estimated Effort Str" column is inserted before
        // ESTIMATEDEFFORT. Zero effort shows the default text; otherwise each non-zero part is
        // listed, so 1 day, 2 hours and 0 minutes gives "1 <day> 2 <hrs> ". The labels go through
        // getSafeSqlLiteral before being spliced in.
        if (moduleName.equals("sdp.reports.tasks")) {
            if (rquery.indexOf("ESTIMATEDEFFORT") != -1) {
                String defaultSqlValue = JasperExpressionUtil.getSafeSqlLiteral(defaultValue);
                String daySqlLabel = JasperExpressionUtil.getSafeSqlLiteral(bnd.getString("sdp.contract.printView.day"));
                String hoursSqlLabel = JasperExpressionUtil.getSafeSqlLiteral(bnd.getString("sdp.common.hrs"));
                String minutesSqlLabel = JasperExpressionUtil.getSafeSqlLiteral(bnd.getString("sdp.common.mins"));
                // Postgres text uses unquoted names and || concatenation; other servers match
                // quoted names and use + with CAST to varchar(10). If the expected text is not
                // found, replace changes nothing.
                if ("postgres".equals(dbserver)) {
                    rquery = rquery.replace("taskdet.ESTIMATEDEFFORT AS", "(case when taskdet.estimatedeffort = 0 then '" + defaultSqlValue + "' else (case when taskdet.estimatedeffortdays != 0 then (taskdet.estimatedeffortdays || ' " + daySqlLabel + " ') else '' end || case when taskdet.estimatedefforthours != 0 then (taskdet.estimatedefforthours || ' " + hoursSqlLabel + " ') else '' end || case when taskdet.estimatedeffortminutes != 0 then (taskdet.estimatedeffortminutes || ' " + minutesSqlLabel + " ') else '' end) end) AS \"Estimated Effort Str\" , taskdet.ESTIMATEDEFFORT AS"); //No I18N
                } else {
                    rquery = rquery.replace("\"taskdet\".\"ESTIMATEDEFFORT\" AS", "CASE WHEN \"taskdet\".\"ESTIMATEDEFFORT\" = 0 THEN '" + defaultSqlValue + "' ELSE (CASE WHEN \"taskdet\".\"ESTIMATEDEFFORTDAYS\" != 0 THEN CAST(\"taskdet\".\"ESTIMATEDEFFORTDAYS\" AS varchar(10)) + ' " + daySqlLabel + " ' ELSE ''END) + (CASE WHEN \"taskdet\".\"ESTIMATEDEFFORTHOURS\" != 0 THEN CAST(\"taskdet\".\"ESTIMATEDEFFORTHOURS\" AS varchar(10)) + ' " + hoursSqlLabel + " ' ELSE ''END) + (CASE WHEN \"taskdet\".\"ESTIMATEDEFFORTMINUTES\" != 0 THEN CAST(\"taskdet\".\"ESTIMATEDEFFORTMINUTES\" AS varchar(10)) + ' " + minutesSqlLabel + " ' ELSE ''END) END AS \"Estimated Effort Str\" , \"taskdet\".\"ESTIMATEDEFFORT\" AS"); //No I18N
                }
            }
        }
        logger.log(Level.FINE, "Report :: Report Query : {0}", this.rquery);
        logger.log(Level.FINE, "Report :: Show Query : {0}", showQuerySQL);
        // The report query returned here already carries custom criteria, date wrapping and task
        // effort changes, and it matches the rquery field.
        qry.put("report_query", rquery);
        qry.put("showQuerySQL_query", showQuerySQL);
        return qry;
    }


	/*
	 * Builds pieces of report queries. Small helpers collect column ids, merge id arrays, find
	 * duplicate sort columns and splice extra criteria into raw SQL text ahead of any GROUP BY or
	 * ORDER BY. getAPIReportSQLDetails turns multi-value report columns into aggregate SQL fragments,
	 * with header and data-type maps, choosing the form from the active server name: "mysql",
	 * "postgres", or otherwise a dbo-prefixed function. setCriteria folds the stored criteria rows,
	 * then the date criteria rows, into one Criteria, resolving each column id to a table alias and
	 * column name through ReportUtil. Several public methods return the query unchanged or do nothing,
	 * leaving hook points.
	 */

	/**
	 * Adds the id of the column matching the given name and display name to disp_cols, if not already present.
	 * @param columnName
	 * @param displayName
	 * @return the id of the matching column, or null if there is none
	 */
	public Long addParentColumnID(DataObject dObject, ArrayList disp_cols, String columnName, String displayName) throws Exception
	{
		Long parentColId = null;
		// Both COLUMN_NAME and DISPLAY_NAME must match, so a column name used under several labels
		// resolves only with the right label. The id is returned even when disp_cols already held
		// it, and disp_cols is changed in place.
		Criteria parentColCriteria = new Criteria(Column.getColumn("ReportColumnDetails","COLUMN_NAME"), columnName, QueryConstants.EQUAL);
		parentColCriteria = parentColCriteria.and(new Criteria(Column.getColumn("ReportColumnDetails","DISPLAY_NAME"), displayName, QueryConstants.EQUAL));
		Row parentColRow = dObject.getRow("ReportColumnDetails", parentColCriteria);
		if(parentColRow != null)
		{
			parentColId = (Long)parentColRow.get("COLUMN_ID");
			if(!disp_cols.contains(parentColId))
			{
				disp_cols.add(parentColId);
			}
		}
		return parentColId;
	}

	public boolean isSortColumnAlreadyAdded(SelectQuery sql, Column sortColumn)
	{
        	List cols = sql.getSortColumns();
        	SortColumn sort = null;
        	for (Object column : cols)
		{
			sort = (SortColumn) column;
           		// Only the table alias and column name are compared, so a column already sorted in
           		// either direction counts as added.
           		if(sort.getTableAlias().equals(sortColumn.getTableAlias()) && sort.getColumnName().equals(sortColumn.getColumnName()))
	        	{
        	  	 	return true;
	        	}
		}
		return false;
	}

	/**
	 * Hook for altering the custom report SQL; returns the query unchanged.
	 */
	public SelectQueryImpl alterCustomReportSQL(SelectQueryImpl sql, Long userId) throws Exception
	{
		return sql;
	}

	/**
	 * Hook for adding aggregate columns; does nothing here.
     	 * @exception Exception
	 */
	public void addMSPAggrigateColumn(SelectQueryImpl sql, SelectQueryImpl sql_chart) throws Exception
	{
	}
		
	/**
	 * Hook for replacing template variables used in the report criterias; returns the query unchanged.
     	 * @exception Exception
	 */
	public SelectQueryImpl replaceValueForTemplateVariables(SelectQueryImpl sql, Long userId) throws Exception
	{
		return sql;
	}

	/**
	 * Hook for altering the final report SQL; returns the query unchanged.
	 */
	public SelectQueryImpl alterFinalReportSQL(SelectQueryImpl sql, Long userId) throws Exception
	{
		return sql;
	}

	/**
	 * @param multiValueColumnDetails
	 * @return HashMap of the SQL Details
	 */
	public HashMap getAPIReportSQLDetails(Vector multiValueColumnDetails, Locale locale, boolean isgroupByAdded )throws Exception{
		// An empty input gives null rather than an empty map, so callers must check before reading
		// the keys.
		if(multiValueColumnDetails.isEmpty()){
			return null;
		}
		String dbserver = ReportUtil.getInstance().getActiveDBServer();
		// Element 0 holds the selected column ids. Element 1 maps each id, as a string, to the SQL
		// expression that is concatenated into the aggregate for that column.
		Vector multiValueColumnIds = (Vector) multiValueColumnDetails.get(0);
		Hashtable multiValueColumnHash = (Hashtable)multiValueColumnDetails.get(1);
		Long moduleId = getModuleID();
		SDResourceBundle bnd = new SDResourceBundle(locale);
		logger.log(Level.FINE,"Report :: multiValueColumnIds = {0}", multiValueColumnIds);
		DataObject dObject = ReportUtil.getInstance().getAllReportColumnDetails(moduleId);
		Vector submoduleIds = new Vector();
		DataObject reportSubModuleDO1 = ReportUtil.getInstance().getSubModules(moduleId,null);
		// Rows are filtered by a criteria built from the selected id array. Each row is grouped
		// under its API display name, so several columns can collapse into one output column.
		Criteria cr = new Criteria(Column.getColumn("ReportColumnDetails","COLUMN_ID"), multiValueColumnIds.toArray(), QueryConstants.IN);
		Iterator columnItr = dObject.getRows("ReportColumnDetails", cr);
		Hashtable columnHeader = new Hashtable ();
		Hashtable columnGroupConcat = new Hashtable();
		Hashtable multiColumnDetails = new Hashtable();
		Hashtable newMultiColumnDetails = new Hashtable();
		Hashtable columnRDT = new Hashtable();
		while(columnItr.hasNext()){
			Row columnRow = (Row)columnItr.next();
			Long subModuleId = (Long) columnRow.get("SUBMODULE_ID");
			Long colId =(Long)columnRow.get("COLUMN_ID");
			String displayName = (String)columnRow.get("DISPLAY_NAME");
			String apidisplayName = (String)columnRow.get("APIDISPLAY_NAME");
			// A failed bundle lookup leaves the raw name in place, so names without a translation
			// still work as keys.
			try{
				displayName=bnd.getString(displayName);
			}
			catch(Exception e){}//No i18N
			try{
				apidisplayName=bnd.getString(apidisplayName);
			}
			catch(Exception e){}//No i18N
			// Keyed by localized display name, so two columns with the same label keep only the
			// data type seen last.
			columnRDT.put(displayName, (Long)columnRow.get("DATA_TYPE"));
			// Boolean.valueOf on the text form is true only for "true" in any case; every other
			// value counts as not displayed.
			boolean apidisplay_status = Boolean.valueOf(columnRow.get("APIDISPLAY_STATUS").toString());
			// A later column with an API name already seen appends its display name to the header.
			// On MySQL, when it is displayed, it also adds another CONCAT argument with a literal
			// ";" between values.
			if(columnHeader.containsKey(apidisplayName)){
				String headerName =(String)columnHeader.get(apidisplayName);
				headerName+= displayName + "; ";
				columnHeader.put(apidisplayName, headerName);
				// Stores the header with every occurrence of the API name removed, leaving only
				// the joined display names. Example: API name "Tech" with displayed columns "Name"
				// then "Email" gives header "TechName; Email; " and stores "Name; Email; ". An API
				// name with a single column never gets an entry here.
				multiColumnDetails.put(apidisplayName, headerName.replace(apidisplayName, ""));//No i18N				
				if("mysql".equals(dbserver) && apidisplay_status){//No i18N
					if(columnGroupConcat.containsKey(apidisplayName)){
						String groupConcatStr =(String)columnGroupConcat.get(apidisplayName);
						groupConcatStr+=","+"\";\","+multiValueColumnHash.get(colId.toString());//No i18N
						columnGroupConcat.put(apidisplayName, groupConcatStr);
					}
					else{
						columnGroupConcat.put(apidisplayName,"DISTINCT CONCAT("+multiValueColumnHash.get(colId.toString()));//No i18N
					}
				}
			}
			else{

				// For the first column under this API name, the header starts with the API name.
				// The display name and "; " follow only when APIDISPLAY_STATUS is true.
				String headerValue = null;					
				if("postgres".equals(dbserver)) {
					headerValue = apidisplayName;
				}
				else {
					headerValue = apidisplayName.toString();
				}

				if(apidisplay_status){
					headerValue += displayName +  "; ";//No i18N
				}
				columnHeader.put(apidisplayName , headerValue);
				// On MySQL a fragment is opened only for displayed columns; it is wrapped in
				// GROUP_CONCAT in the second loop.
				if("mysql".equals(dbserver)){//No i18N
					if(apidisplay_status){
						columnGroupConcat.put(apidisplayName,"DISTINCT CONCAT("+multiValueColumnHash.get(colId.toString()));//No i18N
					}
				}
				else if("postgres".equals(dbserver)){
					// Other servers aggregate through a per-submodule function named GC plus the
					// submodule's TABLE_NAME, passed max() of the CRITERIA text before its first
					// '='. Example: TABLE_NAME "X" and CRITERIA "a.ID=b.ID" give "GCX(max(a.ID)".
					// The closing parenthesis is added later.
					Criteria subModuleCr1 = new Criteria(Column.getColumn("ReportSubModules","SUBMODULE_ID"),subModuleId,QueryConstants.EQUAL);//No i18N
					Row subModuleRow1 = reportSubModuleDO1.getRow("ReportSubModules",subModuleCr1);//No i18N
					if(subModuleRow1 != null){
						String tableName = (String)subModuleRow1.get("TABLE_NAME");//No i18N
						subModuleRow1.get("SUBMODULE_ID").toString();//No i18N
						String criteria = ((String)subModuleRow1.get("CRITERIA")).split("=")[0];//No i18N
						criteria = "max("+criteria+")";//No i18N
						columnGroupConcat.put(apidisplayName, "GC"+tableName+"("+criteria);//No i18N
					}
				}
				else{
					// Same as the postgres branch, except the function name is prefixed with dbo.
					Criteria subModuleCr = new Criteria(Column.getColumn("ReportSubModules","SUBMODULE_ID"),subModuleId,QueryConstants.EQUAL);//No i18N
					Row subModuleRow = reportSubModuleDO1.getRow("ReportSubModules",subModuleCr);//No i18N
					if(subModuleRow != null){
						String tableName = (String)subModuleRow.get("TABLE_NAME");//No i18N
						subModuleRow.get("SUBMODULE_ID").toString();//No i18N
						String criteria = ((String)subModuleRow.get("CRITERIA")).split("=")[0];//No i18N
						criteria = "max("+criteria+")";//No i18N
						columnGroupConcat.put(apidisplayName, "dbo.GC"+tableName+"("+criteria);//No i18N
					}
				}
			}
		}
		// Splits each joined display-name string on ";" and trims each piece. "Name; Email; "
		// splits into "Name", " Email" and " ", so the list is [Name, Email, ""], ending with an
		// empty entry.
		Map<String,String> map = multiColumnDetails;
        	Iterator<Map.Entry<String,String>> it = map.entrySet().iterator();
          	while (it.hasNext()) {
                Map.Entry<String,String> entry = it.next();
                String value = entry.getValue();
                String[] val = value.split(";");//No i18N
                ArrayList alist = new ArrayList();
                for(int i = 0; i < val.length ; i++){
                	alist.add(val[i].trim());
                }
                newMultiColumnDetails.put(entry.getKey(),alist);
        	}
		String functionName = "";//No i18N
		Iterator columnHeaderItr= columnHeader.keySet().iterator();
		while(columnHeaderItr.hasNext()){
			String apiDisplayName = (String)columnHeaderItr.next();
			String columnHeaderName = (String)columnHeader.get(apiDisplayName);
			columnHeader.put(apiDisplayName, columnHeaderName);
			// The alias is the API display name quoted with backticks on MySQL and with double
			// quotes elsewhere. Any embedded quote character is doubled, the usual escape inside a
			// quoted identifier.
			String aliasQuote = "mysql".equals(dbserver) ? "`" : "\"";//No i18N
			String quotedAlias = aliasQuote + apiDisplayName.replace(aliasQuote, aliasQuote + aliasQuote) + aliasQuote;
			if("mysql".equals(dbserver)){//No i18N
				// MySQL result, for example: GROUP_CONCAT(DISTINCT CONCAT(e1,";",e2) SEPARATOR
				// "\n") AS `Tech`, which joins the distinct combinations with newlines.
				String gcName = "GROUP_CONCAT(" +columnGroupConcat.get(apiDisplayName) + ") SEPARATOR \"\\n\") AS " + quotedAlias ;//No i18N
				columnGroupConcat.put(apiDisplayName, gcName);
			}
			else if("postgres".equals(dbserver)){
				// Postgres only closes the function call here and gets its AS alias when
				// functionName is built; the other branches attach the alias in this step.
				String gcName = columnGroupConcat.get(apiDisplayName)+")  ";//No i18N
				columnGroupConcat.put(apiDisplayName,  gcName);
			}
			else{
				String gcName = columnGroupConcat.get(apiDisplayName)+") AS " + quotedAlias ;//No i18N
				columnGroupConcat.put(apiDisplayName,  gcName);
			}
			if("postgres".equals(dbserver)){
				// Each fragment is prefixed with a comma, so the string can follow an existing
				// select list directly. With no columns it stays empty.
				functionName = functionName+ ","+ columnGroupConcat.get(apiDisplayName) + "AS " +  quotedAlias;
			}
			else{
				functionName = functionName+ ","+ columnGroupConcat.get(apiDisplayName);
			}
		}
		logger.log(Level.FINE, "Report :: submoduleIds = {0}", submoduleIds);
		logger.log(Level.FINE, "Report :: columnHeader = {0}", columnHeader);
		logger.log(Level.FINE, "Report :: SQL Query AFTER API CHANGES = {0}", functionName);
		// multivalue_functions holds the select-list SQL, multivalue_columnHeader the header per
		// API name, multivalue_columnRDT the data type per display name, and multicolumn_details
		// the display-name lists per API name.
		HashMap returnMap = new HashMap();
		returnMap.put("multivalue_functions", functionName);
		returnMap.put("multivalue_columnHeader", columnHeader);
		returnMap.put("multivalue_columnRDT",columnRDT);
		returnMap.put("multicolumn_details",newMultiColumnDetails);
		return returnMap;
	}

	/**
	 * Append the given query with the specified criteria.
	 *
	 */
	public String appendQuery(String query, String customCriteria)	// used to append the query with the specified criteria
	{
		// A null query is returned as null. Everything from the split point to the end is cut off
		// and added back after the criteria, so when GROUP BY is present any ORDER BY goes with
		// it.
		if (query != null)
		{
			String groupAndOrderby = null;
			StringUtil strUtil = StringUtil.getInstance();
			if (query.toLowerCase().indexOf(" group by ") > 0)
			{
				int groupIndex = strUtil.getIndex(query, " group by ", "first", "start");
				groupAndOrderby = query.substring(groupIndex, query.length());
				query = query.substring(0, groupIndex);
			}
			else if(query.toLowerCase().indexOf(" order by ") > 0)
			{
				int orderIndex = strUtil.getIndex(query, " order by ", "first", "start");
				groupAndOrderby = query.substring(orderIndex, query.length());
				query = query.substring(0, orderIndex);
			}
				
			// Any "where" after the first character counts, in any case and even inside another
			// word. Example: "select a from t where x=1" with "y=2" becomes "select a from t where
			// x=1 AND (y=2)". Criteria already starting with the word and/or are appended as they are.
			if (query.toLowerCase().indexOf("where") > 0) {
				if(customCriteria.toLowerCase().trim().matches("(?s)and\\b.*") || customCriteria.toLowerCase().trim().matches("(?s)or\\b.*")) {
					query += customCriteria;
				}
				else {
					query += " AND (" + customCriteria + ")";
				}
			}
			else {
				// With no WHERE, criteria starting with "and" or "or" are cut at the index
				// StringUtil.getIndex gives for "and " or "or ", and the remainder follows WHERE.
				// Other criteria are wrapped in parentheses: "select a from t" with "y=2" gives
				// "select a from t WHERE (y=2)".
				if(customCriteria.toLowerCase().trim().matches("(?s)and\\b.*"))	{
					int andIndex = strUtil.getIndex(customCriteria, "and ", "first", "end");
					query += " WHERE " + customCriteria.substring(andIndex, customCriteria.length());
				}
				else if(customCriteria.toLowerCase().trim().matches("(?s)or\\b.*")) {
					int orIndex = strUtil.getIndex(customCriteria, "or ", "first", "end");
					query += " WHERE " + customCriteria.substring(orIndex, customCriteria.length());
				}
				else {
					query += " WHERE (" + customCriteria + ")"; 
				}
			}		
			// The clause that was split off is added back after a single space.
			if(groupAndOrderby != null)
			{
				query = query + " " + groupAndOrderby;
			}
		}
		return query;
	}
	
	/**
	 * Returns Report Query
	 * @return rquery	Query String
	 */
	public String getReportQuery() {
		return rquery;
	}

	/**
	 * Returns values itself when values is null or cols is null or empty. Otherwise ids in cols
	 * that also occur in values are removed from the caller's cols list. The result is the
	 * remaining cols, each converted to Long through its text, followed by values. Example: values
	 * [3,4] and cols [1,3,5] give [1,5,3,4] and leave cols as [1,5].
	 */
	public Long[] concat(Long[] values, ArrayList cols) throws Exception
	{
		Long[] tmp = values;
		if (values != null && cols != null && cols.size() > 0)
		{
			for (int i = 0; i < values.length; i++)
			{
				if (cols.contains(values[i]))
				{
					cols.remove(values[i]);
				}
			}
			int size = cols.size();
			tmp = new Long[values.length + size];
			int count = 0;
			for (int i = 0; i < size; i++)
			{
				tmp[count++] = new Long((cols.get(i)).toString());
			}
			for (int i = 0; i < values.length; i++)
			{
				tmp[count++] = values[i];
			}
		}
		return tmp;
	}

	/**
	 * Uses the same chaining rules as setCriteria, but looks up the column details with
	 * cd.columnID as given and has no date-criteria step.
	 */
	private Criteria setCriteria1(Long moduleId, Locale locale, ArrayList columnIds) throws Exception
	{
		HashMap cds = ReportUtil.getInstance().getColumnTableDetails(moduleId, columnIds.toArray(), locale);
		CriteriaDetails cd = null;
		TableColumn tc = null;
		Criteria cri = null;
		Column col = null;
		String matchType = null;
		ArrayList criteriaDetails = getCriteriaDetails();
		for (int i = 0; i < criteriaDetails.size(); i++)
		{
			cd = (CriteriaDetails)criteriaDetails.get(i);
			tc = (TableColumn)cds.get(cd.columnID);
			if (tc != null)
			{
				col = new Column(tc.tableAlias, tc.columnName);
				if (cri != null)
				{
					if ("and".equals(matchType))
					{
						if (!"-1".equals(cd.criteriaID))
						{
							cri = cri.and(getCriteria(cd, col));	
						}
					}
					else
					{
						if (!"-1".equals(cd.criteriaID))
						{
							cri = cri.or(getCriteria(cd, col));
						}
					}
				}
				else
				{
					if (!"-1".equals(cd.criteriaID))
					{
						cri = getCriteria(cd, col);
					}
				}
				if (cd.matchType != null)
				{
					matchType = (cd.matchType).trim();
				}
			}
		}
		return cri;
	}
	
	public Criteria setCriteria(Long moduleId, Locale locale, ArrayList dateCriteriaList, boolean isCustomView, boolean isOldCustomView, boolean isReport) throws Exception
	{
		ArrayList columnIds = getCriteriaColumnIds();   
		HashMap cds = ReportUtil.getInstance().getColumnTableDetails(moduleId, columnIds.toArray(), locale);
		CriteriaDetails cd = null;
		TableColumn tc = null;
		Criteria cri = null;
		Criteria datecri = null;
		Column col = null;
		String matchType = null;
		ArrayList criteriaDetails = getCriteriaDetails();
		
		if(criteriaDetails != null && criteriaDetails.size() > 0)	{
			if(criteriaDetails != null) {
				for (int i = 0; i < criteriaDetails.size(); i++)
				{
					cd = (CriteriaDetails)criteriaDetails.get(i);
					tc = (TableColumn)cds.get(new Long(cd.columnID.longValue()));
					// Rows whose column id has no table details are skipped entirely, so they add
					// no condition and do not change matchType.
					if (tc != null)
					{
						col = new Column(tc.tableAlias, tc.columnName);
						if (cri != null)
						{
							// The connector comes from the previous resolved row: each row's
							// matchType decides how the next row joins, and the chain grows left
							// to right. Example: A with "and", B with "or", then C gives (A and B)
							// or C. Any value other than "and", including a still-null matchType,
							// joins with or.
							if ("and".equals(matchType))
							{
								if (!"-1".equals(cd.criteriaID))
								{
									cri = cri.and(getCriteria(cd, col, isCustomView, isOldCustomView, isReport));   
								}
							}
							else
							{
								if (!"-1".equals(cd.criteriaID))
								{
									cri = cri.or(getCriteria(cd, col, isCustomView, isOldCustomView, isReport));
								}
							}
						}
						else
						{
							// Rows with criteriaID "-1" add no condition, but their matchType
							// still sets the connector for the next row.
							if (!"-1".equals(cd.criteriaID))
							{
								cri = getCriteria(cd, col, isCustomView, isOldCustomView, isReport);
							}
						}
						if (cd.matchType != null)
						{
							matchType = (cd.matchType).trim();
						}
					}
				}
			}
		}
		if(dateCriteriaList != null)
		{
			for (int i = 0; i < dateCriteriaList.size(); i++)
			{
				cd = (CriteriaDetails)dateCriteriaList.get(i);
				// Each date column id is appended to columnIds and the table details are fetched
				// again, because the first lookup only covered the stored criteria columns.
				columnIds.add(new Long(cd.columnID.longValue()));
				cds = ReportUtil.getInstance().getColumnTableDetails(moduleId, columnIds.toArray(), locale);
				tc = (TableColumn)cds.get(new Long(cd.columnID.longValue()));
				if (tc != null) {
					col = new Column(tc.tableAlias, tc.columnName);
					if (datecri != null)
					{
						// Date rows chain among themselves by the same rule, starting from the
						// matchType left by the last stored criteria row.
						if ("and".equals(matchType))
						{
							if (!"-1".equals(cd.criteriaID))
							{
								datecri = datecri.and(getCriteria(cd, col, isCustomView, isOldCustomView, isReport));   
							}
						}
						else
						{
							if (!"-1".equals(cd.criteriaID))
							{
								datecri = datecri.or(getCriteria(cd, col, isCustomView, isOldCustomView, isReport));
							}
						}
					}
					else
					{
						if (!"-1".equals(cd.criteriaID))
						{
							datecri = getCriteria(cd, col, isCustomView, isOldCustomView, isReport);
						}
					}
					if (cd.matchType != null)
					{
						matchType = (cd.matchType).trim();
					}
				}
			}
		}
		
		// Stored criteria and date criteria are joined with AND. Either one alone is returned as
		// it is, and null is returned when neither produced a condition.
		if(cri != null &&  datecri != null) {
			cri = cri.and(datecri);
			return cri;
		}
		else if(datecri != null && cri == null) {
			return datecri;
		}
		else {
			return cri;
		}
	}
	
	private Criteria getCriteria(CriteriaDetails cd, Column col) throws Exception
	{
		// The short form passes false for isCustomView and isOldCustomView and true for isReport.
		return getCriteria(cd, col, false, false, true);
	}

	/*
	 * Turns report filter definitions into query Criteria, builds table Joins from rows of join
	 * metadata, and routes SQL report generation through a chain of overloads. getCriteria reads an
	 * operator id from a CriteriaDetails, asks ReportUtil for its value type, and splits the filter
	 * text with ReportUtil.parseString. It then combines one Criteria per value with or/and. Several
	 * branches write the converted value back into the CriteriaDetails passed in, so callers see the
	 * changed value after the call. getJoin works on one row of the join Vector, but it also scans the
	 * whole Vector to find the base table by alias.
	 */
	/**
	 * Holds no state besides the two HTML wrapper strings, so one instance can serve repeated calls.
	 */
    /**
     * Returns null when the operator id is known for its type but has no branch here, and for Date
     * or Boolean filters with an empty value. It throws only when the id is null, when it is not
     * an integer (parseInt), or when its type is none of String, Number, Date or Boolean.
     */
    private Criteria getCriteria(CriteriaDetails cd, Column col, boolean isCustomView, boolean isOldCustomView, boolean isReport) throws Exception
	{
		String cri_name = cd.criteriaID;
		ReportUtil reportUtil = ReportUtil.getInstance();
		if(cri_name==null)
			throw new Exception("Unknown operator name specified.");
		else
			cri_name = cri_name.trim();

		// The id must parse as an int, so the branches below that compare against words such as
		// "contains" can only be reached if parseInt accepts that text.
		String type = reportUtil.getCriteriaType(Integer.parseInt(cri_name));

		Criteria cri = null;
		ArrayList tmp = null;
		// The sentinel word that means "no value" is "none" for views and "null" for reports, with
		// or without surrounding double quotes.
		String noneString="none";
		if(isReport)
			noneString="null";
		if("String".equals(type))
		{
			if("1".equals(cri_name))	//is
			{
				tmp = reportUtil.parseString(cd.value);
				int len = tmp.size();
				if(len==1)
				{
					// In the single-value case the whole raw value is trimmed and lower-cased
					// before the sentinel check, so "None" and "\"NONE\"" also select the null
					// comparison.
					if(("\""+noneString+"\"").equals(cd.value.trim().toLowerCase()) || noneString.equals(cd.value.trim().toLowerCase()))
					{
						cri = new Criteria(col, null, QueryConstants.EQUAL);
					}
					else
						cri = new Criteria(col, tmp.get(0), QueryConstants.EQUAL,false);
				}
				else
				{
					// Each parsed value adds one more Criteria joined with or, so "a","b" matches
					// rows equal to either value. A sentinel among them adds the null comparison
					// instead.
					for(int i=0; i<len; i++)
					{
						// Unlike the single-value check, this compares each parsed value exactly,
						// with no trim or case folding.
						if(tmp.get(i).equals(("\""+noneString+"\"")) || tmp.get(i).equals(noneString))
						{
							if(cri == null)
								cri = new Criteria(col, null, QueryConstants.EQUAL);
							else
								cri = cri.or(new Criteria(col, null, QueryConstants.EQUAL));
						}
						else
						{
							if(cri == null)
								cri = new Criteria(col, tmp.get(i), QueryConstants.EQUAL,false);
							else
								cri = cri.or(new Criteria(col, tmp.get(i), QueryConstants.EQUAL,false));
						}
					}
				}
			}
			else if("2".equals(cri_name)) //is not
			{
				tmp = reportUtil.parseString(cd.value );
				int len = tmp.size();
				if(len==1)
				{
					if(("\""+noneString+"\"").equals(cd.value.trim().toLowerCase()) || noneString.equals(cd.value.trim().toLowerCase()))
					{
						cri = new Criteria(col, null, QueryConstants.NOT_EQUAL, false);
					}
					else
					{
						// A column holding null never satisfies a value comparison, so an or with
						// the null test keeps empty rows in the "is not" result.
						cri = new Criteria(col, tmp.get(0), QueryConstants.NOT_EQUAL, false);
						cri = cri.or(new Criteria(col, null, QueryConstants.EQUAL, false));
					}
				}
				else
				{
					// Tracks whether the user named the sentinel. Rows with null are then excluded
					// rather than added back at the end.
					boolean noneAdded = false;
					for(int i=0; i<len; i++)
					{
						if(tmp.get(i).equals("\""+noneString+"\"") || tmp.get(i).equals(noneString))
						{
							noneAdded=true;
							if(cri == null)
								cri = new Criteria(col, null, QueryConstants.NOT_EQUAL, false);
							else
								cri = cri.and(new Criteria(col, null, QueryConstants.NOT_EQUAL, false));
						}
						else
						{
							// Exclusions are joined with and: a row must differ from every listed
							// value to pass.
							if(cri == null)
								cri = new Criteria(col, tmp.get(i), QueryConstants.NOT_EQUAL);
							else
								cri = cri.and(new Criteria(col, tmp.get(i), QueryConstants.NOT_EQUAL));
						}
					}
					// For example, values "a","b" give (col NOT_EQUAL "a" and col NOT_EQUAL "b") or
					// col is null.
					if(!noneAdded)
						cri = cri.or(new Criteria(col, null, QueryConstants.EQUAL));
				}
			}
			else if("3".equals(cri_name))	//contains
			{
				tmp = reportUtil.parseString(cd.value );
				if(tmp!=null && tmp.size()==1)
				{
					if(("\""+noneString+"\"").equals(cd.value.trim().toLowerCase()) || noneString.equals(cd.value.trim().toLowerCase()))
					{
						cri = new Criteria(col, null, QueryConstants.LIKE);
					}
					else
						cri = new Criteria(col, "*"+tmp.get(0)+"*", QueryConstants.LIKE,false);
				}
				else if(tmp!=null)
				{
					int len = tmp.size();
					for(int i=0; i<len; i++)
					{
						if(tmp.get(i).equals(("\""+noneString+"\"")) || tmp.get(i).equals(noneString))
						{
							if(cri == null)
								cri = new Criteria(col, null, QueryConstants.LIKE);
							else
								cri = cri.or(new Criteria(col, null, QueryConstants.LIKE));
						}
						else
						{
							if(cri == null)
								cri = new Criteria(col, "*"+tmp.get(i)+"*", QueryConstants.LIKE,false);
							else
								cri = cri.or(new Criteria(col, "*"+tmp.get(i)+"*", QueryConstants.LIKE,false));
						}
					}
				}
			}
			else if("4".equals(cri_name))	//not contains
			{
				tmp = reportUtil.parseString(cd.value );
				if(tmp!=null && tmp.size()==1)
				{
					if(("\""+noneString+"\"").equals(cd.value.trim().toLowerCase()) || noneString.equals(cd.value.trim().toLowerCase()))
					{
						cri = new Criteria(col, null, QueryConstants.NOT_LIKE);
					}
					else
					{
						// As with "is not", a null cell is added back with or so empty rows count
						// as not containing the text.
						cri = new Criteria(col, "*"+tmp.get(0)+"*", QueryConstants.NOT_LIKE, false);
						cri = cri.or(new Criteria(col, null, QueryConstants.EQUAL));
					}
				}
				else if(tmp!=null)
				{
					int len = tmp.size();
					boolean noneAdded = false;
					for(int i=0; i<len; i++)
					{
						if(tmp.get(i).equals(("\""+noneString+"\"")) || tmp.get(i).equals(noneString))
						{
							noneAdded=true;
							if(cri == null)
								cri = new Criteria(col, null, QueryConstants.NOT_LIKE);
							else
								cri = cri.and(new Criteria(col, null, QueryConstants.NOT_LIKE));
						}
						else
						{
							if(cri == null)
								cri = new Criteria(col, "*"+tmp.get(i)+"*", QueryConstants.NOT_LIKE,false);
							else
								cri = cri.and(new Criteria(col, "*"+tmp.get(i)+"*", QueryConstants.NOT_LIKE,false));
						}
					}
					// Null rows are added back only when the sentinel was not one of the listed
					// values.
					if(!noneAdded)
						cri = cri.or(new Criteria(col, null, QueryConstants.EQUAL));
				}
			}
			else if("5".equals(cri_name))	//start with
			{
				tmp = reportUtil.parseString(cd.value );
				if(tmp!=null && tmp.size()==1)
				{
					if(("\""+noneString+"\"").equals(cd.value.trim().toLowerCase()) || noneString.equals(cd.value.trim().toLowerCase()))
					{
						cri = new Criteria(col, null, QueryConstants.LIKE, false);
					}
					else
					{
						// Two patterns are ored: for example, abc gives "abc*" and "<div>abc*".
						// Plain text and text stored behind a leading div both match.
						cri = new Criteria(col, tmp.get(0)+"*", QueryConstants.LIKE,false);
						cri = cri.or(new Criteria(col, openTag+tmp.get(0)+"*", QueryConstants.LIKE,false));
					}
				}
				else if(tmp!=null)
				{
					int len = tmp.size();
					for(int i=0; i<len; i++)
					{
						if(tmp.get(i).equals(("\""+noneString+"\"")) || tmp.get(i).equals(noneString))
						{
							if(cri == null)
								cri = new Criteria(col, null, QueryConstants.LIKE);
							else
								cri = cri.or(new Criteria(col, null, QueryConstants.LIKE));
						}
						else
						{
							if(cri == null)
							{
								cri = new Criteria(col, tmp.get(i)+"*", QueryConstants.LIKE,false);
								cri = cri.or(new Criteria(col, openTag+tmp.get(i)+"*", QueryConstants.LIKE,false));
							}
							else
							{
								// Every non-sentinel value adds its own pair of prefix patterns to
								// the or chain.
								cri = cri.or(new Criteria(col, tmp.get(i)+"*", QueryConstants.LIKE,false));
								cri = cri.or(new Criteria(col, openTag+tmp.get(i)+"*", QueryConstants.LIKE,false));
							}
						}
					}
				}
			}
			else if("6".equals(cri_name))	//end with
			{
				tmp = reportUtil.parseString(cd.value );
				if(tmp!=null && tmp.size()==1)
				{
					if(("\""+noneString+"\"").equals(cd.value.trim().toLowerCase()) || noneString.equals(cd.value.trim().toLowerCase()))
					{
						cri = new Criteria(col, null, QueryConstants.LIKE, false);
					}
					else
					{
						// For example, abc gives "*abc" and "*abc</div>". Text followed by a
						// closing div also counts as ending with the value.
						cri = new Criteria(col, "*"+tmp.get(0), QueryConstants.LIKE, false);
						cri = cri.or(new Criteria(col, "*"+tmp.get(0)+closeTag, QueryConstants.LIKE, false));
					}
				}
				else if(tmp!=null)
				{
					int len = tmp.size();
					for(int i=0; i<len; i++)
					{
						if(tmp.get(i).equals(("\""+noneString+"\"")) || tmp.get(i).equals(noneString))
						{
							if(cri == null)
								cri = new Criteria(col, null, QueryConstants.LIKE, false);
							else
								cri = cri.or(new Criteria(col, null, QueryConstants.LIKE, false));
						}
						else
						{
							if(cri == null)
							{
								cri = new Criteria(col, "*"+tmp.get(i), QueryConstants.LIKE, false);
								cri = cri.or(new Criteria(col, "*"+tmp.get(i)+closeTag, QueryConstants.LIKE, false));
							}
							else
							{
								cri = cri.or(new Criteria(col, "*"+tmp.get(i), QueryConstants.LIKE, false));
								cri = cri.or(new Criteria(col, "*"+tmp.get(i)+closeTag, QueryConstants.LIKE, false));
							}
						}
					}
				}
			}
		}
		else if("Number".equals(type))
		{
			if("7".equals(cri_name))	//is
			{
				tmp = reportUtil.parseString(cd.value);
				if(tmp!=null && tmp.size()==1)
				{

					// A value with a colon goes through convertToMS and one with "MB" goes through
					// convertMBToBytes. The result replaces cd.value, so the converted number is
					// both compared and left in the caller's CriteriaDetails.
					if(cd.value.indexOf(":")>=0)
						cd.value = ReportUtil.getInstance().convertToMS(cd.value).toString();
					else if(cd.value.indexOf("MB")>=0)
						cd.value = ReportUtil.getInstance().convertMBToBytes(cd.value).toString();
					
					if(("\""+noneString+"\"").equals(cd.value.trim().toLowerCase()) || noneString.equals(cd.value.trim().toLowerCase()))
						cri = new Criteria(col, null,QueryConstants.EQUAL);
					else
						cri = new Criteria(col, cd.value,QueryConstants.EQUAL);
				}
				else if(tmp!=null)
				{
					int len = tmp.size();
					// Several numbers are ored as given, with no time or MB conversion and no
					// sentinel handling.
					for(int i=0; i<len; i++)
					{
						if(cri == null)
							cri = new Criteria(col, tmp.get(i), QueryConstants.EQUAL, false);
						else
							cri = cri.or(new Criteria(col, tmp.get(i), QueryConstants.EQUAL, false));
					}
				}
			}
			else if("8".equals(cri_name))			//is not
			{
				tmp = reportUtil.parseString(cd.value );
				if(tmp!=null && tmp.size()==1)
				{
						
						if(cd.value.indexOf(":")>=0)
							cd.value = ReportUtil.getInstance().convertToMS(cd.value).toString();
						else if(cd.value.indexOf("MB")>=0)
							cd.value = ReportUtil.getInstance().convertMBToBytes(cd.value).toString();
					
					
					if(("\""+noneString+"\"").equals(cd.value.trim().toLowerCase()) || noneString.equals(cd.value.trim().toLowerCase()))
						cri = new Criteria(col, null, QueryConstants.NOT_EQUAL);
					else
						cri = new Criteria(col, cd.value, QueryConstants.NOT_EQUAL);
				}
				else if(tmp!=null)
				{
					int len = tmp.size();
					// Exclusions are joined with and: a row must differ from every listed value.
					for(int i=0; i<len; i++)
					{
						if(cri == null)
							cri = new Criteria(col, tmp.get(i), QueryConstants.NOT_EQUAL);
						else
							cri = cri.and(new Criteria(col, tmp.get(i), QueryConstants.NOT_EQUAL));
					}
				}
				// Unless the value is the sentinel, the null test is ored on, so rows with no number
				// also count as "is not" matches.
				if(!("\""+noneString+"\"").equals(cd.value.trim().toLowerCase()) && !noneString.equals(cd.value.trim().toLowerCase()))
					cri = cri.or(new Criteria(col, null, QueryConstants.EQUAL));
			}
			else if("contains".equals(cri_name))	//contain
			{
				tmp = reportUtil.parseString(cd.value );
				cri = new Criteria(col, "*"+tmp.get(0)+"*", QueryConstants.LIKE);
				for(int i=1; i<tmp.size(); i++)
					cri = cri.or(col, "*"+tmp.get(i)+"*", QueryConstants.LIKE);
			}
			else if("not contains".equals(cri_name))			//not contain
			{
				tmp = reportUtil.parseString(cd.value );
				cri = new Criteria(col, "*"+tmp.get(0)+"*", QueryConstants.NOT_LIKE);
				for(int i=1; i<tmp.size(); i++)
					cri = cri.or(col, "*"+tmp.get(i)+"*", QueryConstants.NOT_LIKE);
			}
			else if("start with".equals(cri_name))	//start with
			{
				tmp = reportUtil.parseString(cd.value );
				cri = new Criteria(col, "'"+tmp.get(0)+"*'", QueryConstants.LIKE);
				for(int i=1; i<tmp.size(); i++)
					cri = cri.or(col, "'"+tmp.get(i)+"*'", QueryConstants.LIKE);
			}
			else if("end with".equals(cri_name))	//end with
			{
				tmp = reportUtil.parseString(cd.value );
				cri = new Criteria(col, "'*"+tmp.get(0)+"'", QueryConstants.LIKE);
				for(int i=1; i<tmp.size(); i++)
					cri = cri.or(col,"'*"+tmp.get(i)+"'" , QueryConstants.LIKE);
			}
			else if("9".equals(cri_name))	//less than
			{
				
                // The same conversion runs for each comparison operator. It rewrites cd.value
                // before it becomes the bound of the Criteria.
                if(cd.value.indexOf(":")>=0)
                    cd.value = ReportUtil.getInstance().convertToMS(cd.value).toString();
                else if(cd.value.indexOf("MB")>=0)
                    cd.value = ReportUtil.getInstance().convertMBToBytes(cd.value).toString();
            
				
				cri = new Criteria(col, cd.value, QueryConstants.LESS_THAN);
			}
			else if("10".equals(cri_name))
			{
				
                if(cd.value.indexOf(":")>=0)
                    cd.value = ReportUtil.getInstance().convertToMS(cd.value).toString();
                else if(cd.value.indexOf("MB")>=0)
                    cd.value = ReportUtil.getInstance().convertMBToBytes(cd.value).toString();
            
			
			cri = new Criteria(col, cd.value, QueryConstants.LESS_EQUAL);
			}
			else if("12".equals(cri_name))
			{
				
                if(cd.value.indexOf(":")>=0)
                    cd.value = ReportUtil.getInstance().convertToMS(cd.value).toString();
                else if(cd.value.indexOf("MB")>=0)
                    cd.value = ReportUtil.getInstance().convertMBToBytes(cd.value).toString();
            
			cri = new Criteria(col, cd.value, QueryConstants.GREATER_THAN);
			}
			else if("13".equals(cri_name))	//greater equal
			{
				
                if(cd.value.indexOf(":")>=0)
                    cd.value = ReportUtil.getInstance().convertToMS(cd.value).toString();
                else if(cd.value.indexOf("MB")>=0)
                    cd.value = ReportUtil.getInstance().convertMBToBytes(cd.value).toString();
            
			cri = new Criteria(col, cd.value, QueryConstants.GREATER_EQUAL);
			}
		}
		else if("Date".equals(type))
		{
			if("20".equals(cri_name))	//is
			{
				if(("\""+noneString+"\"").equals(cd.value.trim().toLowerCase()) || noneString.equals(cd.value.trim().toLowerCase()))
					cri = new Criteria(col,null, QueryConstants.EQUAL);
				else
				{
                    // parseDate yields two bounds. Index 0 is used as the lower bound with
                    // GREATER_EQUAL and index 1 as the upper bound with LESS_EQUAL.
                    Long temp[]= reportUtil.parseDate(cd.value,isCustomView,isOldCustomView);
                    cri = new Criteria(col, temp[0], QueryConstants.GREATER_EQUAL);
                    cri = cri.and(col, temp[1], QueryConstants.LESS_EQUAL);
                    // This block also requires the column to be neither 0 nor null, using
                    // NOT_EQUAL for both. Unset dates therefore never fall inside a range.
                    Criteria scri = new Criteria(col, new Long(0L), QueryConstants.NOT_EQUAL);
                    scri = scri.and(col,null,QueryConstants.NOT_EQUAL);
                    cri = cri.and(scri);
					// Afterwards cd.value holds the lower bound as a numeric string, not the text
					// the user entered.
					cd.value = temp[0].toString();
				}
			}
			else if("21".equals(cri_name))			//is not
			{
				if(("\""+noneString+"\"").equals(cd.value.trim().toLowerCase()) || noneString.equals(cd.value.trim().toLowerCase()))
					cri = new Criteria(col, null, QueryConstants.NOT_EQUAL);
				else
				{
                    Long temp[]= reportUtil.parseDate(cd.value,isCustomView,isOldCustomView);
                    // The inverse of "is": below the lower bound (LESS_THAN), above the upper
                    // bound (GREATER_THAN), or null.
                    cri = new Criteria(col, temp[0], QueryConstants.LESS_THAN);
                    cri = cri.or(col, temp[1], QueryConstants.GREATER_THAN);
                    Criteria scri = new Criteria(col, null, QueryConstants.EQUAL);
                    cri = cri.or(scri);
					cd.value = temp[0].toString();
				}
			}
			else if("22".equals(cri_name))			//Before
			{
				if(!(cd.value==null||cd.value.trim().equals("")))
				{
                    // "Before" compares against the lower bound from index 0, while "On or Before"
                    // below uses the upper bound from index 1. This lets the whole parsed period
                    // count as "on".
                    cd.value= reportUtil.parseDate(cd.value,isCustomView,isOldCustomView)[0].toString();
                    cri = new Criteria(col,cd.value, QueryConstants.LESS_THAN);
                    // Besides 0 and null, the value -1 is excluded too. The after-type branches
                    // below exclude only 0 and null.
                    Criteria scri = new Criteria(col, new Long(0L), QueryConstants.NOT_EQUAL);
                    scri = scri.and(col,null,QueryConstants.NOT_EQUAL);
                    scri=scri.and(col,new Long(-1L),QueryConstants.NOT_EQUAL);
                    cri = cri.and(scri);
				}
			}
			else if("24".equals(cri_name))			//On or Before
			{
				if(!(cd.value==null||cd.value.trim().equals("")))
				{
                    cd.value= reportUtil.parseDate(cd.value,isCustomView,isOldCustomView)[1].toString();
                    cri = new Criteria(col,cd.value, QueryConstants.LESS_EQUAL);
                    Criteria scri = new Criteria(col, new Long(0L), QueryConstants.NOT_EQUAL);
                    scri = scri.and(col,null,QueryConstants.NOT_EQUAL);
                    scri=scri.and(col,new Long(-1L),QueryConstants.NOT_EQUAL);
                    cri = cri.and(scri);
				}
			}
			else if("23".equals(cri_name))			//after
			{
				if(!(cd.value==null||cd.value.trim().equals("")))
				{
                    // "After" takes the upper bound from index 1, so anything inside the parsed
                    // period is not counted as after it.
                    cd.value= reportUtil.parseDate(cd.value,isCustomView,isOldCustomView)[1].toString();
                    cri = new Criteria(col,cd.value, QueryConstants.GREATER_THAN);
                    Criteria scri = new Criteria(col, new Long(0L), QueryConstants.NOT_EQUAL);
                    scri = scri.and(col,null,QueryConstants.NOT_EQUAL);
                    cri = cri.and(scri);
				}
			}
			else if("25".equals(cri_name))			//On or After
			{
				if(!(cd.value==null||cd.value.trim().equals("")))
				{
                    // "On or After" starts from the lower bound at index 0, so the parsed period
                    // itself is included.
                    cd.value= reportUtil.parseDate(cd.value,isCustomView,isOldCustomView)[0].toString();
                    cri = new Criteria(col,cd.value, QueryConstants.GREATER_EQUAL);
                    Criteria scri = new Criteria(col, new Long(0L), QueryConstants.NOT_EQUAL);
                    scri = scri.and(col,null,QueryConstants.NOT_EQUAL);
                    cri = cri.and(scri);
				}
			}
			else if("between".equals(cri_name))			//between
			{
                // The value must contain the text " to " between the two ends. Each end is used as
                // written, without parseDate.
                String temp[] = cd.value.split(" to ");
                cri = new Criteria(col, temp[0], QueryConstants.GREATER_EQUAL);
                cri = cri.and(col, temp[1], QueryConstants.LESS_EQUAL);

			}
		}
		else if("Boolean".equals(type))
		{
			if(!(cd.value==null||cd.value.trim().equals("")))
			{
				if("18".equals(cri_name))			//is
				{
					// Matching is exact and case sensitive: only yes, no or the sentinel, bare or
					// in double quotes. Any other text leaves cri null.
					if("yes".equals(cd.value) || "\"yes\"".equals(cd.value))
						cri = new Criteria(col, Boolean.TRUE, QueryConstants.EQUAL);
					else if("no".equals(cd.value) || "\"no\"".equals(cd.value))
						cri = new Criteria(col, Boolean.FALSE, QueryConstants.EQUAL);
					else if(noneString.equals(cd.value) || ("\""+noneString+"\"").equals(cd.value))
						cri = new Criteria(col, null,QueryConstants.EQUAL);
				}
				else if("19".equals(cri_name))		//is not
				{
					if("yes".equals(cd.value) || "\"yes\"".equals(cd.value))
					{
						// The null test is added with or because a null flag is neither true nor
						// false, so it counts as "is not yes".
						cri = new Criteria(col, Boolean.TRUE, QueryConstants.NOT_EQUAL);
						cri = cri.or(new Criteria(col,null,QueryConstants.EQUAL));
					}
					else if("no".equals(cd.value) || "\"no\"".equals(cd.value))
					{
						cri = new Criteria(col, Boolean.FALSE, QueryConstants.NOT_EQUAL);
						cri = cri.or(new Criteria(col,null,QueryConstants.EQUAL));
					}
					else if(noneString.equals(cd.value) || ("\""+noneString+"\"").equals(cd.value))
						cri = new Criteria(col, null, QueryConstants.NOT_EQUAL);
				}
			}
		}
		else
			throw new Exception("Unknown type !!!");
		return cri;
	}
    
    /**
     * The public entry always passes isFromAPI false, so the multi-valued sub module check below
     * is skipped.
     */
    public Join getJoin(Vector joinTables, int index) throws Exception {
        return getJoin(joinTables,index,false);
    }

    private Join getJoin(Vector joinTables, int index, boolean isFromAPI) throws Exception {
        // Passes an empty list, so for API calls every multi-valued table is left out of the join.
        return getJoin(joinTables, index, isFromAPI, new ArrayList());
    }

    /**
     * Returns null when the table is skipped or when its CRITERIA has no "=". Callers must
     * therefore expect null as well as a Join.
     */
    private Join getJoin(Vector joinTables, int index, boolean isFromAPI, ArrayList joinRequireSMList) throws Exception {
        Row td = (Row) joinTables.get(index);
        // CRITERIA is expected in the form alias.column=alias.column. For example,
        // "t1.ID=t2.REF_ID" splits into "t1.ID" for the base side and "t2.REF_ID" for the
        // referenced side.
        String[] tmp_cri = td.get("CRITERIA").toString().split("=");
        // for API calls, multi-valued sub modules are joined only when asked for
        if(isFromAPI && (Boolean) td.get("ISMULTIVALUE") && !joinRequireSMList.contains((Long) td.get("SUBMODULE_ID")))
            return null;
        if(tmp_cri.length==1)
            return null;
        Table ref = new Table(td.get("TABLE_NAME").toString(), td.get("TABLE_ALIAS").toString());
        // Only the column after the first dot on the right side is kept. For example, "REF_ID"
        // from "t2.REF_ID". The referenced table alias comes from TABLE_ALIAS instead.
        String[] refcols = {tmp_cri[1].substring(tmp_cri[1].indexOf('.')+1)};
        String joinType = td.get("JOIN_TYPE").toString();
        // The text before the first dot on the left side names the base table. For example, "t1"
        // from "t1.ID".
        String base_alias = tmp_cri[0].substring(0, tmp_cri[0].indexOf('.')).trim();
        // find the row of the base table by its alias
        int len = joinTables.size();
        for(int i=0; i<len; i++)
        {
            // This reuses td, so after the loop it holds the matching base row rather than the row
            // at index.
            td = (Row) joinTables.get(i);
            if(td.get("TABLE_ALIAS").toString().trim().equals(base_alias))
                break;
        }
        Table base = new Table(td.get("TABLE_NAME").toString(), td.get("TABLE_ALIAS").toString());
        String[] basecols = {tmp_cri[0].substring(tmp_cri[0].indexOf('.')+1)};
        // The join condition ties base alias.column to referenced alias.column with EQUAL.
        // The JOIN_TYPE text is mapped to a join type by getJoinType.
        Criteria joinCriteria = new Criteria(Column.getColumn(base.getTableAlias(), basecols[0]),
                Column.getColumn(ref.getTableAlias(), refcols[0]), QueryConstants.EQUAL);
        return new Join(base, ref, joinCriteria, getJoinType(joinType));
    }

    /**
     * Returns null when no summary column was chosen. Otherwise it returns a one-element list
     * describing that column.
     */
    private ArrayList getSummaryColumn(HttpServletRequest req, String summaryName, ResultSetMetaData rsm) throws Exception
    {
        ArrayList cols = null;
        // The request parameter carries a result set column index. Absent or "-1" means none.
        String col = req.getParameter(summaryName);
        if(!(col==null || col.equals("-1")))
        {
            // JDBC metadata indices start at 1. For example, "3" reads the name, label and class
            // name of the third result column.
            int column_index = Integer.parseInt(col);
            cols = new ArrayList(1);

            ColumnData cd = new ColumnData();
            cd.COLUMN_INDEX = column_index;
            cd.COLUMN_NAME = rsm.getColumnName(column_index);
            // The label, which may be an SQL alias, becomes the display name, while the column
            // name stays the raw one.
            cd.DISPLAY_NAME = rsm.getColumnLabel(column_index);
            cd.DATA_TYPE = rsm.getColumnClassName(column_index);
            cols.add(cd);
        }
        return cols;
    }

    public ByteArrayOutputStream generateSQLReport(HttpServletRequest req,String reportTitle, boolean recreate, Properties prop) throws Exception {
        // Uses a new DefaultReportCustomizer and marks the call as not coming from a custom
        // schedule.
        return generateSQLReport(req,reportTitle,recreate,prop,new DefaultReportCustomizer(),false);
    }

    public ByteArrayOutputStream generateSQLReport(HttpServletRequest req,String reportTitle, boolean recreate, Properties prop, DefaultReportCustomizer rendererClass, boolean fromCustomSchedule) throws Exception {
        // Fills in isApi false with no query and no report id. The Object result is cast, so
        // anything other than a ByteArrayOutputStream throws ClassCastException.
        return (ByteArrayOutputStream)generateSQLReport(req,reportTitle,recreate,prop,rendererClass,fromCustomSchedule,false,null,null);
    }

    /**
     * Builds the SQL report with customSource set to false.
     * @param req Holds the Request from UI
     * @param reportTitle report title for report
     * @param recreate passed on to the full overload
     * @param prop Holds property for building the report
     * @param rendererClass customizer used for the report
     * @param fromCustomSchedule whether called from a custom schedule
     * @param isApi executed from API call
     * @param query query of the report
     * @param reportId id of the report
     * @return the generated report
     * @throws Exception
     */
    public Object generateSQLReport(HttpServletRequest req, String reportTitle, boolean recreate, Properties prop, DefaultReportCustomizer rendererClass, boolean fromCustomSchedule, boolean isApi, String query, Long reportId) throws Exception {
    	return generateSQLReport(req,reportTitle,recreate,prop,rendererClass,fromCustomSchedule,isApi,query,reportId,false);
    }

	/**
	 * Builds the SQL report, passing false as the last flag of the full overload.
	 * @param req Holds the Request from UI
	 * @param reportTitle report title for report
	 * @param recreate passed on to the full overload
	 * @param prop Holds property for building the report
	 * @param rendererClass customizer used for the report
	 * @param fromCustomSchedule whether called from a custom schedule
	 * @param isApi executed from API call
	 * @param query query of the report
	 * @param reportId id of the report
	 * @param customSource whether the report uses a custom source
	 * @return the generated report
	 * @throws Exception
	 */
	public Object generateSQLReport(HttpServletRequest req, String reportTitle, boolean recreate, Properties prop, DefaultReportCustomizer rendererClass, boolean fromCustomSchedule, boolean isApi, String query, Long reportId,boolean customSource) throws Exception {
		// The eleven-argument overload does the actual work. All shorter overloads end here with
		// this trailing flag set to false.
		return generateSQLReport(req,reportTitle,recreate,prop,rendererClass,fromCustomSchedule,isApi,query,reportId,customSource,false);
	}

	/*
	 * Runs a user-supplied SQL query as a JasperReports report and returns it exported into a byte
	 * stream. The query text comes from the argument, the request, the user's saved properties, the
	 * stored report or the SQL_QUERY property. It is checked for permission, read-only use and
	 * restricted tables, then rewritten for dates, site, database dialect and helpdesk before it runs
	 * on a read-only connection. The result fills a compiled design, built fresh or reused from a
	 * per-user .jasper file. The instance fields userId and noOfPagesForQ are written during each call
	 * and read by its later steps, so an instance holds the values of its most recent call.
	 */
	/**
	 * The calls to setReportName, setReportTitle, getReportTitle, loadSuccessAndFailedReportIds,
	 * getSiteCriteria, addInFile, getSummaryColumn and getVirtualizer resolve to other members of this
	 * class.
	 */



    /**
     * Returns null when the query is empty and there is no report id. Returns the final executable
     * query String when isApi is true, without running it. Otherwise returns the
     * ByteArrayOutputStream holding the export. Every error sets the request "error" attribute
     * when a request exists and is rethrown.
     */
    public Object generateSQLReport(HttpServletRequest req, String reportTitle, boolean recreate, Properties prop,
                                    DefaultReportCustomizer rendererClass, boolean fromCustomSchedule, boolean isApi,
                                    String query, Long reportId,boolean customSource , boolean isPaginationRequired) throws Exception {

        // These flags are cast straight to Boolean, so a property stored under these keys with any
        // other type throws ClassCastException here.
        Boolean isInternalQuery = prop.containsKey("is_internal_query") ? (Boolean) prop.get("is_internal_query") : Boolean.FALSE;
        Boolean is_from_flexi_export = prop.containsKey("is_from_flexi_export") ? (Boolean) prop.get("is_from_flexi_export") : Boolean.FALSE;
        if(prop.get("user_id")!=null)
        {
            this.userId = Long.parseLong(prop.get("user_id").toString());
        }
        long system_userID  = ServiceDeskUtil.getInstance().getSystemUser();

        // The caller passes if any one of these holds: it is the system user, the query is
        // internal, it holds the CreateQueryReport role, or it is a flexi export.
        if(this.userId != system_userID  && !isInternalQuery && !ServiceDeskUtil.getInstance().isUserContainsRole("CreateQueryReport") && !is_from_flexi_export)
        {                
            logger.log(Level.FINE, "Report :: Current User do not have permission to generate query report. \nUser Id: {0}", userId);                
            throw new Exception("you do not have permission to generate query report");
        }
        

        long startTime = System.currentTimeMillis();
        StringBuffer logBuffer = new StringBuffer();

        if (!isApi) {
            this.setReportName(reportTitle);
            this.setReportTitle(reportTitle);
        }

        Boolean fromListViewExport = prop.containsKey("from_listview_export") ? (Boolean) prop.get("from_listview_export") : Boolean.FALSE;
        // An explicit reportId argument wins, and the "reportId" property is used only when the
        // argument is null.
        if (prop.getProperty("reportId") != null && reportId == null) {
            reportId = new Long(prop.getProperty("reportId"));
        }
        // The prefix keeps export-all and custom-schedule designs apart from normal ones. Example:
        // with EXPORT_ALL_PAGES set under MSP/SCP and a custom schedule, report 42 uses
        // "<dir>/<user>/42query_customsch_.jasper".
        String renamejasper = "";
        if (prop.getProperty("EXPORT_ALL_PAGES") != null) {
            renamejasper = "query_";
        }
        if (ServiceDeskUtil.getInstance().isMSPOrSCP() && fromCustomSchedule) {
            renamejasper = renamejasper + "customsch_";
        }
        String jasper_file = null;
        if (!isApi) {
            logBuffer.append("ReportID : ").append(reportId);
            logBuffer.append("\n");
            logBuffer.append("Report started by userid").append(userId).append(" on ").append(ReportUtil.getInstance().getCurrentTimeStamp());
            logBuffer.append("\n");
            jasper_file = ReportUtil.getInstance().getReportDirectory();
            // Each user gets a subdirectory of the report directory, created on demand, so
            // compiled designs of different users never share a file.
            if (!(new File(jasper_file + File.separator + userId)).isDirectory()) {
                new File(jasper_file + File.separator + userId).mkdirs();
            }
            // Print preview, a forced recreate whose per-report file does not exist yet, and a
            // missing report id all use the per-user temp.jasper, which every such run overwrites.
            // Only a saved report whose file exists, or a non-recreate run with a report id, uses
            // the per-report file that the compile step at the design block may reuse.
            if (req != null && "print_preview".equals(req.getParameter("module"))) {
                jasper_file = jasper_file + File.separator + userId + File.separator + renamejasper + "temp.jasper";
            } else if ((recreate && !(new File(jasper_file + File.separator + userId + File.separator + reportId + renamejasper + ".jasper")).exists()) || reportId == null) {
                jasper_file = jasper_file + File.separator + userId + File.separator + renamejasper + "temp.jasper";
            } else if (reportId == null) {
                jasper_file = jasper_file + File.separator + userId + File.separator + renamejasper + "temp.jasper";
            } else {
                jasper_file = jasper_file + File.separator + userId + File.separator + reportId + renamejasper + ".jasper";
            }
        }

        ResultSet rs = null;
        JRVirtualizer virtualizer = null;
        // Holds the fill parameters (title, IS_IGNORE_PAGINATION). It is also kept as the preview
        // map for later page requests.
        HashMap map = new LinkedHashMap();
        JasperPrint print = null;
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try {

            // Order of lookup with a request: the "query" parameter, then the user's last saved
            // query (only when no SQL_QUERY property exists), then the report's stored query.
            // Without a request, only the report's stored query is tried. In both cases the
            // SQL_QUERY property is the last fallback, and an API call with nothing found throws.
            if (query == null) {
                if (req != null) {
                    query = req.getParameter("query");
                    if(query == null && prop.getProperty("SQL_QUERY") == null) {
                        query = (String) ReportUtil.getInstance().getUserReportProperties(userId+"_qreport_query");
                    }
                    if(query == null) {
                        query = ReportUtil.getInstance().getReportQuery(reportId);
                    }
                } else if (reportId != null) {
                    query = ReportUtil.getInstance().getReportQuery(reportId);
                }
                if(query == null) {
                    query = prop.getProperty("SQL_QUERY");
                    if(query == null && isApi) {
                        throw new SDPAPIException(4001);
                    }
                }
            }

            // Only one trailing semicolon is dropped: "select 1;;" becomes "select 1;" and is
            // later judged by the read-only filter in that form.
            query = query == null ? "" : query.trim();
            query = ReportUtil.getInstance().removeNonPrintableCharacters(query);
            if (query.endsWith(";")) {
                query = query.substring(0, query.length() - 1);
            }

            // An empty query aborts only when there is no report id; with a report id, processing
            // continues.
            if (query == null || (query.trim()).equals("")) {
                if (reportId == null) {
                    if (req != null) {
                        req.setAttribute("error", "Invalid query");
                    }
                    return null;
                }
            }

            // oldQuery is the text before MSP, date, site and dialect rewriting. addInFile
            // receives it for the success and failure records, and group-column detection reads
            // it.
            String oldQuery = query;
            String updatedQuery = null;
            try{
                // The success and failure records are optional, so a load failure is only logged
                // and the report still runs.
                loadSuccessAndFailedReportIds();
            } catch (Exception e) {
                logger.log(Level.INFO, "Query Report success and fail logs load failed.");
            }
            Boolean isQueryChanged = false;
            String dbserver = ReportUtil.getInstance().getActiveDBServer();
            Locale loc = null;
            if (req != null) {
                loc = ResourcesUtil.getInstance().getLocale(req);
            } else {
                loc = ResourcesUtil.getInstance().getLocale(userId);
            }
            SDResourceBundle bnd = new SDResourceBundle(loc);

            // The check is a plain substring test on the lowercased text. Any mention of these
            // table names, even inside a literal or alias, is rejected for users without the
            // SDAdmin role.
            String queryInLowerCase = query.toLowerCase();
            if ((queryInLowerCase.contains("adminaudithistory") || queryInLowerCase.contains("adminaudithistorydiff")) && !ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
                throw new Exception("You do not have enough privilege to query either AdminAuditHistory or AdminAuditHistoryDiff tables");
            }
            // Saved under the same key read during query lookup, so a later request with no
            // "query" parameter reruns this query.
            ReportUtil.getInstance().setUserReportProperties(userId+"_qreport_query", query);

            if (ServiceDeskUtil.getInstance().isMSPOrSCP()) {
                query = ReportUtil.getInstance().parseReportQuery(this.userId, query);
            }

            Properties sprop = null;
            String mssqlPaginationClause = "";

            // Keep the MSSQL OFFSET ... FETCH NEXT clause aside and append it again to the final query
            if(isPaginationRequired && ("mssql").equals(dbserver)){
                // Example: "SELECT a FROM t ORDER BY a OFFSET 10 ROWS FETCH NEXT 5 ROWS ONLY"
                // keeps " OFFSET 10 ROWS FETCH NEXT 5 ROWS ONLY" aside and leaves "SELECT a FROM t
                // ORDER BY a". The rewriting runs on that shorter text, and the clause is
                // re-appended to helpdeskQuery just before execution. Nothing is split unless the
                // text from the last " OFFSET " on is that clause alone.
                int offsetIdx = query.toUpperCase().lastIndexOf(" OFFSET ");
                if(!(offsetIdx == -1) && query.substring(offsetIdx).matches("(?i)\\s+OFFSET\\s+\\d+\\s+ROWS\\s+FETCH\\s+NEXT\\s+\\d+\\s+ROWS\\s+ONLY\\s*")){
                    mssqlPaginationClause = query.substring(offsetIdx);
                    query = query.substring(0 , offsetIdx);
                }
            }

            // Internal queries skip all of this, so sprop stays null. In that case the date column
            // indexes come from the "date_column_indexes" property instead.
            if (!isInternalQuery) {
                query = ReportUtil.parseDateCriteriaColumns(query, null);
                query = ReportUtil.getInstance().fillDate(query);
                query = query.replaceAll("##", ",");
                //To replace <SITE_CRITERIA> tag with right criteria
                if (query.indexOf("<SITE_CRITERIA>") >= 0) {
                    query = query.replaceAll("<SITE_CRITERIA>", getSiteCriteria(query));
                }
                // parseDateColumns returns the rewritten SQL under "SQL", plus the
                // "DATE_FUNCTION_CI" and "DATE_FORMAT" entries that the page setup uses later.
                sprop = ReportUtil.parseDateColumns(query);
                query = (String) sprop.get("SQL");
                    if(("mssql").equals(dbserver)) {
                        query = ReportUtil.getInstance().changeMSSQLCompatibleSQLQuery(query);
                    }
                    else if(("postgres").equals(dbserver)) {
                        ReportUtil.getInstance().isPOSTGRESQLFunctionsAlreadyCreated();
                    }
            }
            String report_type = null;
            Connection conn = null;
            Statement stmt = null;

            try {
                // Internal and flexi-export queries use the application's normal connection. All
                // user queries go through the read-only user connection.
                if (isInternalQuery || is_from_flexi_export) {
                    conn = RelationalAPI.getInstance().getConnection();
                } else {
                    try {
                        String userCreated = ReportDataUtil.getInstance().getReportConfigParamValue("ROUser", "Use_ROUser");
                        DBAdapter dbAdapter = RelationalAPI.getInstance().getDBAdapter();
                        // When the config flag exists and is false on a bundled database, table
                        // access is revoked first, and the flag is then set true so this runs only
                        // once.
                        if(userCreated!=null && Boolean.parseBoolean(userCreated)==false && dbAdapter.isBundledDB())
                        {
                            ReportUtil.getInstance().revokeTableAccessPermissions();
                            ReportDataUtil.getInstance().updateReportConfigParamValue("ROUser", "Use_ROUser", Boolean.TRUE.toString());
                        }
                        conn = ReportUtil.getInstance().getReadOnlyUserConnection();
                    } catch (Exception exception) {
                        // An "already exists" failure means the read-only user is already present.
                        // The flag is marked true and the connection retried; any other failure is
                        // wrapped in a RuntimeException.
                        if (!exception.getMessage().contains("already exists")) {
                            logger.log(Level.INFO, "Report :: Failed to connect with Reports User :: {0}",  exception.getMessage());
                            throw new RuntimeException(exception);
                        }
                        ReportDataUtil.getInstance().updateReportConfigParamValue("ROUser", "Use_ROUser", Boolean.TRUE.toString());
                        conn = ReportUtil.getInstance().getReadOnlyUserConnection();
                    }
                }
                // A scrollable result set is required because the row probe before filling calls
                // rs.beforeFirst() to rewind.
                stmt = conn.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE,ResultSet.CONCUR_READ_ONLY);
                if("postgres".equals(dbserver))
                {
                   // The current helpdesk id is placed in the session before the query runs. Every
                   // server other than postgres takes the SQL Server path below.
                   stmt.execute("SET LOCAL sdp.helpdeskid = "+MDHThreadLocal.getHelpdesk());
                }
                else
                {
                    // Only the first two characters of the version string are parsed. "13.00..."
                    // gives 13 and uses sp_set_session_context; "11.0..." or a null version
                    // (default 10) uses SET CONTEXT_INFO. If either statement fails,
                    // createMSSQLFunctions runs and the error is not rethrown.
                    String dbVersion = DBUtilities.getInstance().getDbVersion();
                    Long sqlVersion = 10L;
                    if(dbVersion!=null)
                    {
                        sqlVersion = Long.parseLong(dbVersion.substring(0,2));
                    }
                    try {                        
                        if(sqlVersion>12L)
                        {
                            stmt.execute("DECLARE @HELPDESKID INT = "+MDHThreadLocal.getHelpdesk()+" EXEC sys.sp_set_session_context @key = N\'HELPDESKID\', @value = @HELPDESKID;");
                        }
                        else
                        {
                            stmt.execute("SET CONTEXT_INFO "+MDHThreadLocal.getHelpdesk());
                        }
                    } catch (Exception ee) {
                        ReportUtil.getInstance().createMSSQLFunctions();
                    }
                }
                String helpdeskQuery = null;
                SelectQueryStatement statement = null;
                FromTableFetcher fromTableFetcher = null;
                HashMap<Integer, ArrayList<String>> selectTableColumnMap = null;
                try {
                    if (!isInternalQuery) {
                        // User queries must pass FilterReadOnlyQueries, or they fail with the
                        // localized invalid-query message.
                        String invalidQueryMessage = bnd.getString("sdp.reports.invalid.sqlquery");
                        if (!FilterReadOnlyQueries.isReadOnly(query)) {
                            throw new Exception(invalidQueryMessage);
                        }
                    }
                    // helpdeskQuery is the text that actually runs. query stays the user-facing
                    // form used for the restricted-table scan and the final log.
                    helpdeskQuery = query;
                    try {
                        if (!isInternalQuery) {
                            // When the replacer rewrites old table names, newlines become spaces
                            // in the new text. A replacer failure is logged and recorded through
                            // addInFile(false, ...), and the report continues with the unreplaced
                            // query.
                            OldSchemaReplacer replacer = new OldSchemaReplacer(helpdeskQuery).replace();
                            isQueryChanged = replacer.isReplaced;
                            if (isQueryChanged) {
                                updatedQuery = replacer.newQuery;
                                updatedQuery = updatedQuery.replace("\n", " ");
                                helpdeskQuery = updatedQuery;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        if(reportId != null) {
                            addInFile(false, reportId, reportTitle, oldQuery, updatedQuery, null, sprop);
                        }
                        logger.log(Level.FINE, "Report :: Exception occurred while replacing old table for the query: {0}", query);
                    }
                    helpdeskQuery = MDHSettings.getInstance().updateHelpdeskCriteriaForReport(helpdeskQuery);
                    helpdeskQuery = FormulaEncoder.encode(helpdeskQuery);

                    // Stored before the stability restriction, so this property holds the
                    // helpdesk-scoped and formula-encoded query.
                    ReportUtil.getInstance().setUserReportProperties(userId+"_helpdesk_report_query", helpdeskQuery);
                    // Skipped when the helpdesk id is -1, or for a list-view export whose
                    // entity_name is an asset/CMDB module entity. When it applies, the returned
                    // value replaces helpdeskQuery entirely.
                    if (MDHThreadLocal.getHelpdesk() != -1 && (!fromListViewExport || prop.getProperty("entity_name") == null || !(ReportUtil.getInstance().getAssetCMDBModuleEntityNames().contains(prop.getProperty("entity_name"))))) {
                        helpdeskQuery = ReportStabilityUtil.getInstance().applyReportStabilityRestriction(this.userId, ReportStabilityUtil.Operation.GENERATE_QUERY_REPORT, req == null, isPaginationRequired);
                    }

                    // Two scans guard reserved and internal tables. The first parses query with
                    // SwisSQL and compares its FROM tables case-insensitively. The second searches
                    // the raw text of query and of the schema-replaced query with a regular
                    // expression.
                    if (!isInternalQuery && !is_from_flexi_export) {
                        List<String> tableList = new ArrayList<>(ReportUtil.getInstance().initReservedTableList());
                        tableList.addAll(new ArrayList(ReportUtil.getInstance().getInternalReservedTables()));

                        statement = new SwisSQLAPI(query).parse();
                        // The FROM table list is cleared before the new FromTableFetcher is built,
                        // so tables from an earlier parse are not counted again.
                        FromTableFetcher.clearFromTables();
                        fromTableFetcher = new FromTableFetcher(statement);
                        Set<Object> fromtableSet = fromTableFetcher.getFromTablesList();
                        Set<String> common = new HashSet<>();
                        for (Object fromTable : fromtableSet) {
                            for (Object reservedTable : tableList) {
                                if (fromTable instanceof String && ((String)fromTable).equalsIgnoreCase((String)reservedTable)) {
                                    common.add(((String) fromTable));
                                }
                            }
                        }
                        List<String> checkedQueries = new ArrayList<>();
                        checkedQueries.add(query);
                        if (updatedQuery != null) {
                            checkedQueries.add(updatedQuery);
                        }
                        for (String reservedTable : tableList) {
                            // The pattern matches the table name as a whole word only where no
                            // later word in the text begins with that name. Example: reserved
                            // "Foo" in "select * from foo" matches and adds "foo". Table names go
                            // into the regex unquoted.
                            Pattern pattern = Pattern.compile("\\b"+ reservedTable + "\\b(?!.*\\b" + reservedTable + "\\w*\\b)", Pattern.CASE_INSENSITIVE);
                            for (String checkedQuery : checkedQueries) {
                                Matcher queryMatcher = pattern.matcher(checkedQuery);
                                if (queryMatcher.find()) {
                                    common.add(reservedTable.toLowerCase());
                                }
                            }
                        }
                        // Any hit from either scan aborts with every offending name joined by
                        // commas.
                        if (!common.isEmpty()) {
                            logger.log(Level.SEVERE, "Report :: Restricted table(s) ''{0}'' found in the query", String.join(",", common));
                            throw new Exception("Restricted table(s) found in query: "+String.join(",", common));
                        }
                    }
                    if(!("").equals(mssqlPaginationClause)){
                        helpdeskQuery =helpdeskQuery+mssqlPaginationClause;

                    }
                    // API callers get the final query here. The finally blocks still close the
                    // connection and end the stability operation.
                    if(isApi){
                        return helpdeskQuery;
                    }
                    try
                    {
                        // On "permission denied", the read-only user is reconfigured and the query
                        // retried once on the same statement. Any other error is rethrown.
                        rs = ReportUtil.executeReportQuery(helpdeskQuery, stmt);
                    }
                    catch(Exception exception){
                        if (exception.getMessage() != null && exception.getMessage().contains("permission denied")) {
                            ReportUtil.getInstance().configureReadOnlyUser();
                            rs = ReportUtil.executeReportQuery(helpdeskQuery, stmt);
                        } else {
                            throw exception;
                        }
                    }
                    if (req != null && helpdeskQuery != null) {
                        ReportUtil.getInstance().populateUserAuditLog("Execute_Report_Query", helpdeskQuery, "qtabular_reports", req,null);
                    }

                    // The column count is stored under userId+"_columnCount" for later use.
                    if (rs != null && rs.getMetaData() != null) {
                        ReportUtil.getInstance().setUserReportProperties(userId+"_columnCount", rs.getMetaData().getColumnCount());
                    }

                    try {
                        // Builds a map from the 1-based select position to [table, column], only
                        // for items that are a single bare column. i counts every item, so
                        // positions line up with result columns. Example: "SELECT w.title,
                        // COUNT(*) FROM WorkOrder w" gives {1: [WorkOrder, title]} when aliasMap
                        // maps w to WorkOrder, and no entry for 2. For internal and flexi-export
                        // queries fromTableFetcher stays null, so this ends in the catch and the
                        // map stays null.
                        SelectQueryStatement parsed = new SwisSQLAPI(helpdeskQuery).parse();
                        Vector selectColumns = parsed.getSelectStatement().getSelectItemList();
                        int i=1;
                        for (Object object : selectColumns) {
                            if (object instanceof SelectColumn) {
                                SelectColumn selectColumn = (SelectColumn) object;
                                Vector selectColumnExpression = selectColumn.getColumnExpression();
                                if (selectColumnExpression.size() == 1 && selectColumnExpression.get(0) != null && selectColumnExpression.get(0) instanceof com.adventnet.swissqlapi.sql.statement.select.TableColumn) {
                                    com.adventnet.swissqlapi.sql.statement.select.TableColumn selectTableColumn = (com.adventnet.swissqlapi.sql.statement.select.TableColumn) selectColumnExpression.get(0);
                                    ArrayList<String> tc = new ArrayList<>();
                                    String tableAliasName = selectTableColumn.getTableName();
                                    // Strip enclosing brackets or double quotes from the table and column names
                                    if (tableAliasName != null && tableAliasName.startsWith("[") && tableAliasName.endsWith("]")) {
                                        tableAliasName = tableAliasName.substring(1, tableAliasName.length() - 1);
                                    }
                                    if (tableAliasName != null && tableAliasName.startsWith("\"") && tableAliasName.endsWith("\"")) {
                                        tableAliasName = tableAliasName.substring(1, tableAliasName.length() - 1);
                                    }
                                    tableAliasName = fromTableFetcher.aliasMap.get(tableAliasName)!=null ? fromTableFetcher.aliasMap.get(tableAliasName) : tableAliasName; //To get original table name from alias
                                    String columnName = selectTableColumn.getColumnName();
                                    if (columnName.startsWith("[") && columnName.endsWith("]")) {
                                        columnName = columnName.substring(1, columnName.length() - 1);
                                    }
                                    if (columnName.startsWith("\"") && columnName.endsWith("\"")) {
                                        columnName = columnName.substring(1, columnName.length() - 1);
                                    }
                                    tc.add(tableAliasName);
                                    tc.add(columnName);
                                    if(selectTableColumnMap == null) {
                                        selectTableColumnMap = new HashMap<>();
                                    }
                                    selectTableColumnMap.put(i, tc);
                                }
                            }
                            i++;
                        }

                    } catch(Exception e) {
                        logger.log(Level.INFO, "Report :: Exception while fetching select columns for href query reports");
                    }
                    // Schema-replaced queries that ran are recorded as successes, keyed by report
                    // id.
                    if(reportId != null && isQueryChanged) {
                        addInFile(true, reportId, reportTitle, oldQuery, updatedQuery, helpdeskQuery, sprop);
                    }
                } catch (Exception e) {
                    logger.log(Level.INFO, "Query Report :: ", e);
                    if((e.getMessage() != null) && e.getMessage().contains("ERROR: canceling statement due to user request"))
                    {
                        throw new ReportException(bnd.getString("sdp.reports.reportGenerationTimedOut"), 70004L);
                    }
                    else{
                        logger.log(Level.INFO, "Report :: Exception occurred for the query: {0}", helpdeskQuery);
                        if(reportId != null) {
                            addInFile(false, reportId, reportTitle, oldQuery, updatedQuery, helpdeskQuery, sprop);
                        }
                        if(req != null) {
                            req.setAttribute("error", e.getMessage());
                        }
                    }
                    throw e;
                }

                // Probes for a first row and rewinds, so the data source starts reading at row
                // one.
                if (rs.next()) {
                    rs.beforeFirst();
                }
                map.put("title", reportTitle);
                logBuffer.append("Report Title : ").append(this.getReportTitle());
                logBuffer.append("\n");
                report_type = prop.getProperty("report_type");
                // JasperReports' built-in IS_IGNORE_PAGINATION parameter renders export-all output
                // as one continuous page. PDF is excluded from this.
                if (prop.getProperty("EXPORT_ALL_PAGES") != null && !"PDF".equals(report_type)) {
                    map.put("IS_IGNORE_PAGINATION", new Boolean(true));
                }
                SetupReportPage srp = null;

                try {
                    // The design is rebuilt only on recreate or when the file is missing.
                    // Otherwise the previously compiled .jasper is refilled with the new rows, and
                    // its layout is kept.
                    if (recreate || !(new File(jasper_file)).isFile()) {

                        if (rendererClass == null) {
                            rendererClass = new DefaultReportCustomizer();
                        }

                        srp = new SetupReportPage(rendererClass);
                        srp.setServerURL(ServiceDeskUtil.getInstance().getScheme() + "://" + ServiceDeskUtil.getInstance().getSDWebUrl());

                        // All five sizes must parse. A missing or non-numeric setting jumps to the
                        // catch, which skips the labels, null text and date formats below, while
                        // the design is still built.
                        Hashtable fld = ReportUtil.getInstance().getReportSettingVariables();
                        try {
                            int stext = Integer.parseInt(fld.get("stext_field_size").toString());
                            int text = Integer.parseInt(fld.get("text_field_size").toString());
                            int date = Integer.parseInt(fld.get("date_field_size").toString());
                            int time = Integer.parseInt(fld.get("time_field_size").toString());
                            int number = Integer.parseInt(fld.get("number_field_size").toString());
                            fld.get("date_format").toString();
                            String replace_null_as = prop.getProperty("replace_null_as");
                            if (replace_null_as == null) {
                                replace_null_as = fld.get("replace_null_as").toString();
                            }

                            String created_on_msg = "Created on";
                            String count = "Count";
                            String sum = "Sum";
                            String avg = "Avg";
                            String min = "Min";
                            String max = "Max";
                            String report_summary = "Report Summary";

                            // Labels start as English defaults. If one key lookup throws, that key
                            // and the keys after it keep their defaults.
                            try {
                                created_on_msg = bnd.getString("sdp.reports.default.createdonmsg");
                                count = bnd.getString("sdp.reports.default.summary_count");
                                sum = bnd.getString("sdp.reports.default.summary_sum");
                                avg = bnd.getString("sdp.reports.default.summary_avg");
                                min = bnd.getString("sdp.reports.default.summary_min");
                                max = bnd.getString("sdp.reports.default.summary_max");
                                report_summary = bnd.getString("sdp.reports.default.summary_rs");
                            } catch (Exception e) {
                                ;
                            }
                            srp.setCreatedOni18nMessage(created_on_msg);
                            srp.setCounti18nMessage(count);
                            srp.setAvgi18nMessage(avg);
                            srp.setSumi18nMessage(sum);
                            srp.setMini18nMessage(min);
                            srp.setMaxi18nMessage(max);

                            // replace_null_as is first tried as a resource key; if the lookup
                            // fails, its raw text is shown for nulls.
                            try {
                                replace_null_as = bnd.getString(replace_null_as);
                            } catch (Exception e) {
                                ;
                            }
                            srp.replaceNullValueAs(replace_null_as);

                            String total_rec = "Total records";

                            try {
                                total_rec = bnd.getString("sdp.reports.default.totalrecordsmsg");
                            } catch (Exception e) {
                            }
                            srp.setTotalRecordsi18nMessage(total_rec);

                            srp.setFieldSize(stext, text, date, time, number);

                            srp.setDateFormat(ServiceDeskUtil.getInstance().getTimeFormatForUser(userId));       //For specific date formats
                            srp.setGroupDateFormat(ServiceDeskUtil.getInstance().getDateFormatForUser(userId));  //For date only

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        if (prop.getProperty("logo") != null) {
                            srp.setLogo(prop.getProperty("logo"));
                        }

                        // Every later setup step reads column details from this wrapped metadata
                        // rather than the raw ResultSetMetaData.
                        ResultSetMetaData rsm = new SDMetaDataWrapper(rs.getMetaData(), fromListViewExport);

                        Locale locale = null;
                        if (req == null) {
                            locale = ReportUtil.getInstance().getLocale(userId);
                        } else {
                            locale = ResourcesUtil.getInstance().getLocale(req);
                        }

                        if (sprop != null) {
                            srp.setDateColumnIndexes((Vector) sprop.get("DATE_FUNCTION_CI"));
                            Hashtable date_formats = (Hashtable) sprop.get("DATE_FORMAT");
                            if (date_formats != null) {
                                srp.setDateColumnFormat(date_formats);
                            }

                        } else if (isInternalQuery) {
                            srp.setDateColumnIndexes((Vector) prop.get("date_column_indexes"));
                        }
                        ColumnData group_column = null;
                        ArrayList cnt = null;
                        ArrayList sum = null;
                        ArrayList avg = null;
                        ArrayList min = null;
                        ArrayList max = null;

                        if (prop.getProperty("SQL_QUERY") == null) {
                            //Grouping is applied only when the query is not passed in as SQL_QUERY
                            group_column = ReportUtil.getGroupColumn(oldQuery, rsm);
                        }

                        // Summary columns come only from request parameters, so scheduled runs
                        // without a request get no summaries.
                        if (req != null) {
                            cnt = getSummaryColumn(req, "qcount", rsm);
                            sum = getSummaryColumn(req, "qsum", rsm);
                            avg = getSummaryColumn(req, "qavg", rsm);
                            min = getSummaryColumn(req, "qmin", rsm);
                            max = getSummaryColumn(req, "qmax", rsm);
                        }

                        // Any requested summary keeps columns that are empty, because
                        // removeEmptyColumn is turned off.
                        if (cnt != null || sum != null || avg != null || min != null || max != null) {
                            srp.removeEmptyColumn(false);
                        }

                        srp.addFields(rsm, group_column, locale.getLanguage());

                        String address = bnd.getString("sdp.reports.customreport.generatedby") + " ";
                        address = address + ReportUtil.getInstance().getUserName(userId);

                        // Custom-schedule reports omit the organization address and the "generated
                        // by" line.
                        if (!fromCustomSchedule) {
                            srp.addOrganization(ReportUtil.getInstance().getOrganizationAddress(), address, false, locale, false);
                        }

                        // A grouped report gets group bands with the summaries and a grouped
                        // header. Otherwise a flat header is added.
                        if (group_column != null) {
                            srp.addGroupColumn(group_column, ReportUtil.getInstance().getSQLColumnDetails(rsm, group_column), cnt, sum, avg, min, max);
                            srp.addPageHeader(rsm, group_column, false);
                        } else {
                            srp.addPageHeader(rsm, null, true);
                        }

                        srp.addDetails(rsm, group_column, selectTableColumnMap);

                        String noDataMessage = ReportUtil.getInstance().getNoDataMessage();
                        srp.addNoDataMessage(noDataMessage);
                        JasperDesign jd = srp.getDesign();
                        // The compiled design is written to jasper_file, which the fill step below
                        // reads back.
                        CompiledReportCache.compileReportToFile(jd, jasper_file);
                    }

                    // The virtualizer is bound to this thread for the fill. The outer finally
                    // cleans it up and unbinds it.
                    virtualizer = getVirtualizer();

                    JRVirtualizationHelper.setThreadVirtualizer(virtualizer);
                    CustomDataSource cs = null;
                    // The transforming data source is used only under an MSP license, with
                    // customSource, in a list-view export, and when a non-empty
                    // "column_transformer" map is given.
                    if (ServiceDeskUtil.isMSPLicense() && customSource && fromListViewExport) {
                        Map transformerMap = prop.containsKey("column_transformer") ? (Map)prop.get("column_transformer") : null;
                        if(transformerMap != null && transformerMap.size()>0) {
                          cs = new SDCustomDataSource(rs, transformerMap);
                        } else {
                          cs = new CustomDataSource(rs);
                        }
                    } else {
                        cs = new CustomDataSource(rs);
                    }
                    print = ReportStabilityUtil.getInstance().fillReport(this.userId, jasper_file, map, null, cs);
                    
                } catch (Exception e) {
                    e.printStackTrace();
                    if(req != null) {
                        req.setAttribute("error", e.getMessage());
                    }
                    throw e;
                }
            } finally {
                // Result set, statement and connection are closed before export. The filled
                // JasperPrint no longer needs them.
                DBUtilities.closeQuietly(rs);
                DBUtilities.closeQuietly(stmt);
                DBUtilities.closeQuietly(conn);
            }
            // The page count is stored so later page requests know the total.
            noOfPagesForQ = print.getPages().size();
            ReportUtil.getInstance().setUserReportProperties(userId+"_noOfPagesForQ", new Long(noOfPagesForQ));
            if (print == null) {
                throw new Exception("Unable to generate html file!!!");
            }

            Exporter exporter = ReportUtil.getInstance().getReportExporter(report_type, byteArrayOutputStream, print);
            boolean noHeader = prop.containsKey("no_header") ? ((Boolean) prop.get("no_header")).booleanValue() : false;

            // Headers are removed when no_header is true, or when removeTitle contains the
            // lowercased type followed by a comma and the module is export, schedule_export or a
            // list-view export. Example: removeTitle "csv,xls," with type "CSV" contains "csv,".
            if (noHeader || ((ReportUtil.getInstance().getReportSettingVariables().get("removeTitle").toString())).contains(report_type.toLowerCase() + ",") && ("export".equals(prop.getProperty("module")) || "schedule_export".equals(prop.getProperty("module")) || fromListViewExport)) {
                exporter.setConfiguration(ReportUtil.getInstance().getHeaderRemovedExportConfiguration(report_type));
            }

            // Interactive runs that are not export-all export only the first page (index 0).
            if (prop.getProperty("EXPORT_ALL_PAGES") == null && req != null && noOfPagesForQ > 0) {
                exporter.setConfiguration(ReportUtil.getInstance().getHtmlPageReportConfiguration(0));
            }
            exporter.exportReport();
            // For interactive, non-preview runs, the parameter map and the filled print are saved
            // so other pages can be exported later without refilling.
            if (req != null && prop.getProperty("EXPORT_ALL_PAGES") == null && !"print_preview".equals(req.getParameter("module"))) {
                ReportUtil.getInstance().setUserReportProperties(userId+"_previewmap", map);
                ReportUtil.getInstance().writeJasperPrintIntoFile(print, this.userId);
            }

        } catch (Exception e) {
            e.printStackTrace();
            if(req != null) {
                req.setAttribute("error", e.getMessage());
            }
            throw e;
        } finally
        {
            if (virtualizer != null) {
                virtualizer.cleanup();
            }
            JRVirtualizationHelper.clearThreadVirtualizer();
            ReportStabilityUtil.getInstance().endReportOperation(this.userId);
            // Closing a ByteArrayOutputStream has no effect on its contents, so the stream
            // returned below still holds the export.
            IOUtils.closeQuietly(byteArrayOutputStream);
        }

        long endTime = System.currentTimeMillis();
        logBuffer.append("Report finished at  ").append(ReportUtil.getInstance().getCurrentTimeStamp());
        logBuffer.append("\n");
        // Integer division gives whole seconds: 2500 ms is logged as 2.
        logBuffer.append("Time Taken (in secs)  : ").append((endTime - startTime) / 1000);
        logBuffer.append("\n");
        logBuffer.append("No of pages : ").append(noOfPagesForQ);
        logBuffer.append("\n");
        logBuffer.append("Report Type: ").append("Query Report");
        logBuffer.append("\n");
        logBuffer.append("Report Format: ").append(prop.getProperty("report_type"));
        logger.log(Level.INFO, "Report :: Report Details are {0}", logBuffer);
        String log_query = ReportUtil.getInstance().fillDate(query);
        log_query = ReportUtil.getInstance().replaceEncryptionMethods(query);
        logger.log(Level.FINE, "Report :: Report Query: {0}", log_query);
        //To populate the system log with report details
        try {
            // A failure to write the system log is only logged, so the report is still returned.
            ServiceDeskUtil.getInstance().populateSystemLog("Reports", "", ReportUtil.getInstance().getTrimmedLogMessage(logBuffer), "", 2, 4);
        } catch (Exception ex) {
            logger.log(Level.INFO, "Report :: Exception occurred on populating System logs");
        }
        return byteArrayOutputStream;
    }
    

	/*
	 * Records the outcome of report query conversions in two HTML log files and re-reads them, and
	 * builds chart and widget output for custom reports. addInFile keeps per-instance lists of
	 * succeeded and failed report IDs, writes each query back when conversion succeeded, and adds a
	 * table row to the matching file. loadSuccessAndFailedReportIds fills those same lists from the
	 * files when they are still null, so it must run before the lists are consulted.
	 * generateChartForWidget uses the userId field and the class's query and chart settings to run the
	 * chart query. It then hands the rows to the chart data builder.
	 */


	public void addInFile(boolean isSucceed, Long reportId, String reportTitle, String oldQuery, String updatedQuery, String helpdeskQuery) throws Exception
	{
		// Passes null properties, so no LONGTODATE wrapping is reapplied before the query is
		// stored.
		addInFile(isSucceed, reportId, reportTitle, oldQuery, updatedQuery, helpdeskQuery, null);
	}

	public void addInFile(boolean isSucceed, Long reportId, String reportTitle, String oldQuery, String updatedQuery, String helpdeskQuery, Properties sprop) throws Exception
	{

		// The file size is rounded down to whole megabytes, so a 6,291,456-byte file gives 6 and
		// is deleted, while a 5.9 MB file gives 5 and is kept. After a deletion, fileExists below
		// is false and a fresh file with headers is started.
		String fileName = isSucceed ? "SucceedQuery.html" : "FailedQuery.html";
		File file = new File(logFolderPath + File.separator + fileName);
		int fileLength = (int) (file.length() / (1024 * 1024));
		if (fileLength > 5)// file will be deleted if it cross 5MB
		{
			file.delete();
		}
		/* If a success query means then update the report query with updated query */
		if (isSucceed) {
			if (succeedQueryReportId == null) {
				succeedQueryReportId = new LinkedList<Long>();
			}
			// The ID is recorded in memory even if the HTML write below fails, because write
			// errors are only logged.
			succeedQueryReportId.add(reportId);
			/* Update only if it is converted */
			if (updatedQuery != null) {
				String queryToUpdate = reapplyLongToDateFunction(updatedQuery, sprop);
				// The stored query is rewritten only on success and only when a converted query
				// exists; a database error here propagates before anything is logged to the file.
				updateReportQuery(reportId, queryToUpdate);
			}
		} else {
			if (failedQueryReportId == null) {
				failedQueryReportId = new LinkedList<Long>();
			}
			failedQueryReportId.add(reportId);
		}
		boolean fileExists = file.exists();
		FileWriter writer = null;
		try {
			// Portal name for the current thread's helpdesk, shown in its own column.
			String helpdeskName = (String) MDHSettings.getInstance().getHelpdeskDetails().get(MDHThreadLocal.getHelpdesk());
			if (!fileExists) {
				writer = new FileWriter(file);
				String title = isSucceed ? "Succeeded Queries" : "Failed Queries";
				// A new file gets the page, headings and first row in one write, with "</table>"
				// alone on its line so that later appends can find it.
				String html = "<html><head><title>" + file.getName() + "</title></head>" + "<body><center><h2>" + title + "</h2></center>\n" + "<table border ='1'>\n"
						+ "<tr><th>\nReport ID</th><th>Report Title</th><th>Portal Name</th><th>Old Query</th><th>Updated Query</th>" + "<th>Helpdesk Query</th><th>Time</th></tr>\n"
						+ getHTMLEntry(reportId, reportTitle, oldQuery, updatedQuery, helpdeskQuery, helpdeskName) + "</table>\n" + "</body>\n" + "</html>";
				writer.write(html);
			} else {
				BufferedReader reader = new BufferedReader(new FileReader(file));
				StringBuilder builder = new StringBuilder();
				String line = null;
				// Rebuilds the file in memory and inserts the new row just before the "</table>"
				// line, so rows stay inside the table in the order added. If that line is missing,
				// nothing is inserted.
				while ((line = reader.readLine()) != null) {
					if ("</table>".equals(line)) {
						builder.append(getHTMLEntry(reportId, reportTitle, oldQuery, updatedQuery, helpdeskQuery, helpdeskName));
					}
					builder.append(line).append("\n");
				}
				// The old content was fully read into the builder before this truncating writer
				// opens the same file.
				writer = new FileWriter(file, false); // Overwrite
				// the old file
				writer.write(builder.toString());
				reader.close();
			}
		} catch (Exception ex) {
			logger.log(Level.INFO, "Report :: Exception occured while adding HTML entry", ex);
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (Exception e) {
					logger.log(Level.INFO, "Report :: Exception occured while closing file", e);
				}
			}
		}
	}

	/**
	 * Reapplies LongToDate handler function to date columns that were originally converted.
	 * This ensures date columns continue to use the LongToDate() function even after SwisSQL conversion.
	 * 
	 * @param updatedQuery The query after SwisSQL conversion
	 * @param sprop Properties containing DATE_FUNCTION_CI and DATE_FORMAT from original query processing
	 * @return The updatedQuery with LongToDate functions reapplied to date columns
	 */
	private String reapplyLongToDateFunction(String updatedQuery, Properties sprop)
	{
		// With no properties or no query there is nothing to wrap, so the input is returned
		// unchanged.
		if (sprop == null || updatedQuery == null)
		{
			return updatedQuery;
		}

		try
		{
			// DATE_FUNCTION_CI holds 1-based select positions of date columns, and DATE_FORMAT
			// maps those positions to format strings.
			Vector dateColumnIndexes = (Vector) sprop.get("DATE_FUNCTION_CI");
			Hashtable dateFormats = (Hashtable) sprop.get("DATE_FORMAT");

			if (dateColumnIndexes == null || dateColumnIndexes.isEmpty())
			{
				return updatedQuery;
			}

			SwisSQLAPI conversionAPI = new SwisSQLAPI(updatedQuery);
			SelectQueryStatement queryStatement = (SelectQueryStatement) (Object) conversionAPI.parse();
			SelectStatement selectStatement = queryStatement.getSelectStatement();
			Vector selectItemList = selectStatement.getSelectItemList();

			for (Object indexObj : dateColumnIndexes)
			{
				int columnIndex = (Integer) indexObj;
				// Converts to the parsed select list's 0-based position, so index 3 refers to
				// element 2; positions outside the list are skipped silently.
				int vectorIndex = columnIndex - 1; // Vector indexes are 0-based

				if (vectorIndex >= 0 && vectorIndex < selectItemList.size())
				{
					Object item = selectItemList.get(vectorIndex);
					if (item instanceof SelectColumn)
					{
						SelectColumn selectColumn = (SelectColumn) item;
						Vector currentExpression = selectColumn.getColumnExpression();

						// Create LONGTODATE function call
						FunctionCalls longToDateFunction = new FunctionCalls();
						com.adventnet.swissqlapi.sql.statement.select.TableColumn functionName = new com.adventnet.swissqlapi.sql.statement.select.TableColumn();
						functionName.setColumnName("LONGTODATE");
						longToDateFunction.setFunctionName(functionName);

						// Create new vector for function arguments
						Vector functionArgs = new Vector();
						// The column's existing expression tokens become the first argument(s) of
						// the new call, so an expression X becomes LONGTODATE(X) or LONGTODATE(X,
						// 'fmt').
						for (int i = 0; i < currentExpression.size(); i++)
						{
							functionArgs.add(currentExpression.get(i));
						}

						// Add date format as second argument if available
						if (dateFormats != null && dateFormats.containsKey(columnIndex))
						{
							String format = (String) dateFormats.get(columnIndex);
							// Quoted format string wrapped in its own SelectColumn
							SelectColumn formatColumn = new SelectColumn();
							Vector formatExpression = new Vector();
							// The format is wrapped in single quotes as given, with no escaping of
							// quotes inside it.
							formatExpression.add("'" + format + "'");
							formatColumn.setColumnExpression(formatExpression);
							functionArgs.add(formatColumn);
						}

						longToDateFunction.setFunctionArguments(functionArgs);

						// Replace the column expression with LongToDate function
						Vector newExpression = new Vector();
						newExpression.add(longToDateFunction);
						selectColumn.setColumnExpression(newExpression);
					}
				}
			}

			// The query is regenerated from the changed parse tree; any parse or cast failure
			// above falls through to the catch and returns the unwrapped query.
			String modifiedQuery = queryStatement.toString();
			logger.log(Level.FINE, "Report :: Successfully reapplied LongToDate function to updated query");
			return modifiedQuery;
		}
		catch (Exception e)
		{
			logger.log(Level.WARNING, "Report :: Exception occurred while reapplying LongToDate function. Returning original updatedQuery.", e);
			return updatedQuery; // Return original if error occurs
		}
	}

	private String getHTMLEntry(Long reportId, String reportTitle, String oldQuery, String updatedQuery, String helpdeskQuery, String helpdeskName)
	{
		// This formatter is not used; the time cell comes from ReportUtil.
		// Each value is HTML-encoded, and the report ID sits alone on the line after "<tr>", which
		// is the layout loadFromHTMLFile relies on.
		String entry = "<tr>\n<td>" + IAMEncoder.encodeHTML(String.valueOf(reportId)) + "</td>\n" + "<td>" + IAMEncoder.encodeHTML(reportTitle) + "</td>\n" + "<td>" + IAMEncoder.encodeHTML(helpdeskName)
				+ "</td>\n" + "<td>" + IAMEncoder.encodeHTML(oldQuery) + "</td>\n" + "<td>" + IAMEncoder.encodeHTML(updatedQuery) + "</td>\n" + "<td>" + IAMEncoder.encodeHTML(helpdeskQuery) + "</td>\n"
				+ "<td>" + ReportUtil.getInstance().getCurrentTimeStamp() + "</td>\n</tr>\n";
		return entry;
	}

	public void loadSuccessAndFailedReportIds() throws Exception
	{

		try
		{
			// Only null lists are loaded, so IDs already collected by addInFile in this instance
			// are not replaced.
			if (succeedQueryReportId == null)
			{
				succeedQueryReportId = loadFromHTMLFile(new File(logFolderPath + File.separator + "SucceedQuery.html"));
			}
			if (failedQueryReportId == null)
			{
				failedQueryReportId = loadFromHTMLFile(new File(logFolderPath + File.separator + "FailedQuery.html"));
			}
		}
		catch (Exception ex)
		{
			logger.log(Level.INFO, "Report :: Exception occured while loading IDs from HTML file", ex);
			try
			{
				// On a read or parse failure both logs are renamed with the thread ID and current
				// millis so the next load starts from empty files, and the original exception is
				// still rethrown to the caller.
				renameFileIfExists("SucceedQuery.html", "SucceedQuery_backup_" + Thread.currentThread().getId() + "_" + System.currentTimeMillis() + ".html");
				renameFileIfExists("FailedQuery.html", "FailedQuery_backup_" + Thread.currentThread().getId() + "_" + System.currentTimeMillis() + ".html");
			}
			catch (Exception e)
			{
				logger.log(Level.SEVERE, "Report :: Exception occurred while renaming the files", e);
			}
			throw ex;
		}
	}

	private void renameFileIfExists(String fileName, String backupFileName)
	{
		File file = new File(logFolderPath + File.separator + fileName);
		if (file.exists())
		{
			File backupFile = new File(logFolderPath + File.separator + backupFileName);
			// renameTo reports failure by returning false rather than by throwing, so only a
			// warning is logged and the file stays in place.
			if (!file.renameTo(backupFile))
			{
				logger.log(Level.WARNING, "Report :: Failed to rename the file: " + fileName);
			}
		}
	}

	@SuppressWarnings("resource")
	private LinkedList<Long> loadFromHTMLFile(File file) throws Exception
	{
		LinkedList<Long> reportIdList = new LinkedList<>();
		// A missing file counts as no recorded IDs, not as an error.
		if (!file.exists())
		{
			return reportIdList;
		}
		BufferedReader reader = new BufferedReader(new FileReader(file));
		try
		{
			String line = reader.readLine();
			while (line != null)
			{
				// After a "<tr>" line, the next line "<td>123</td>" gives substring(4, length - 5)
				// = "123". That line is then checked again by the loop and, not being "<tr>",
				// advances it. A non-numeric cell throws NumberFormatException, which the caller
				// handles by renaming the files; the reader is closed on every path.
				if ("<tr>".equals(line))
				{
					line = reader.readLine();
					if (line.startsWith("<td>"))
					{
						String id = line.substring(4, line.length() - 5);
						reportIdList.add(Long.parseLong(id));

					}

				}
				else
				{
					line = reader.readLine();
				}
			}
		}
		finally
		{
			reader.close();
		}
		return reportIdList;
	}

	private void updateReportQuery(Long reportId, String query) throws Exception
	{
		// Selects the CustomReportQuery row for this report across all helpdesks.
		Criteria criteria = new Criteria(Column.getColumn("CustomReportQuery", "REPORTID"), reportId, QueryConstants.EQUAL);
		DataObject dataObject = MDHSettings.getInstance().getAllHelpdeskData("CustomReportQuery", criteria);
		Row row = dataObject.getRow("CustomReportQuery", (Criteria) null);
		if (row != null)
		{
			// Only query columns that already hold a value are overwritten, so a column left null
			// for a database stays null.
			String[] columnNames = {"REPORT_QUERY", "REPORT_QUERY_MSSQL", "REPORT_QUERY_POSTGRESQL"};
			for (int rowIter = 0; rowIter < columnNames.length; rowIter++)
			{
				if (row.get(columnNames[rowIter]) != null)
				{
					row.set(columnNames[rowIter], query);
				}
			}
			dataObject.updateRow(row);
		}
		// Runs even when no row was found, so the data object is written back in either case.
		MDHSettings.getInstance().updateAllHelpdeskData(dataObject);
	}


	public String getSiteCriteria(String query) throws Exception
	{
		String criteria = "";
		try
		{
			// Users without the site restriction role get an empty string, meaning no extra filter
			// is added.
			if (ServiceDeskUtil.getInstance().isUserContainsRole("Restrict site access", userId))
			{
				ArrayList<Long> siteDetails = new ArrayList(TechSiteMappingUtil.getInstance().getAssociatedSites(userId));
				List restrictedSites = new ArrayList();
				for (Long id : siteDetails)
				{
					restrictedSites.add(id.toString());
				}
				criteria = " WHERE ";
				// Detects an existing WHERE clause by a case-insensitive search for " where " with
				// spaces, and appends with AND instead.
				if (query.toLowerCase().indexOf(" where ") >= 0)
				{
					criteria = " AND ";
				}
				// The list's toString "[1, 2]" has its brackets cut off to give "1, 2" for the IN
				// list; a user with no site gets IN (NULL), which matches no site.
				String siteList = restrictedSites.isEmpty() ? "NULL" : restrictedSites.toString().substring(1, restrictedSites.toString().length() - 1);
				if (ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site", userId))
				{
					criteria = criteria + " (Resources.SITEID IS NULL";
					criteria = criteria + " OR Resources.SITEID IN (" + siteList + "))";
				}
				else
				{
					criteria = criteria + " Resources.SITEID IN (" + siteList + ")";
				}

			}
		}
		catch (Exception exp)
		{
			// Errors are printed and swallowed, and whatever clause was built up to that point is
			// returned.
			exp.printStackTrace();
		}
		return criteria;
	}

	private int getJoinType(String joinType) throws Exception
	{
		// LEFT maps to LEFT_JOIN and INNER to INNER_JOIN; any other value, including null, throws,
		// so the initial INNER_JOIN is never returned unchanged.
		int type = Join.INNER_JOIN;

		if (joinType != null && "LEFT".equals(joinType.trim()))
		{
			type = Join.LEFT_JOIN;
		}
		else if (joinType != null && "INNER".equals(joinType.trim()))
		{
			type = Join.INNER_JOIN;
		}
		else
		{
			throw new Exception("Specified join not applicable !!!");
		}

		return type;
	}

	private ArrayList getCriteriaColumnIds()
	{
		// Collects columnID from each CriteriaDetails in order, giving an empty list when
		// getCriteriaDetails returns null.
		ArrayList v = new ArrayList();
		CriteriaDetails cd = null;
		ArrayList criteriaDetails = getCriteriaDetails();
		if (criteriaDetails != null)
		{
			for (int i = 0; i < criteriaDetails.size(); i++)
			{
				cd = (CriteriaDetails) criteriaDetails.get(i);
				v.add(cd.columnID);
			}

		}
		return v;
	}

	public ArrayList append(ArrayList v, ArrayList it)
	{
		// Adds to v in place and returns that same list, so the caller's argument is modified.
		for (int i = 0; i < it.size(); i++)
		{
			v.add(it.get(i));
		}

		return v;
	}
	
	protected String getSelectedModuleName() throws Exception {
		// Reads the Report_Modules row whose MODULE_ID matches getModuleID and returns its
		// MODULE_NAME from the first row, or null when none matches.
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Report_Modules"));
		sql.addSelectColumn(Column.getColumn("Report_Modules", "MODULE_ID"));
		sql.addSelectColumn(Column.getColumn("Report_Modules", "MODULE_NAME"));
		Column column = Column.getColumn("Report_Modules", "MODULE_ID");
		Criteria cri = new Criteria(column, getModuleID(), QueryConstants.EQUAL);
		sql.setCriteria(cri);
		DataObject dObject = DataAccessUtil.getInstance().get(sql);
		if (dObject.containsTable("Report_Modules")) {
			Iterator it = dObject.getRows("Report_Modules");
			if (it.hasNext()) {
				Row userRow = (Row) it.next();
				return (String)userRow.get("MODULE_NAME");
			}
		}
		return null;
	}

	public String generateChartForWidget(HttpServletRequest request, Properties prop) throws Exception
	{
		Locale locale = null;
		// A null request falls back to the stored user's locale, which needs userId to be set.
		if(request != null){
			locale = ResourcesUtil.getInstance().getLocale(request);
		} else {
			locale = ResourcesUtil.getInstance().getLocale(Long.valueOf(userId.longValue()));
		}
		Connection conn = null;
		ResultSet rs = null;
		String report_query = null;
		String chart_query = null;
		long module_id = getModuleID();
		Hashtable qry = getQuery(locale, false, false, false, false, true);
		report_query = (String) qry.get("report_query");
		// Both queries are saved per user under userId-prefixed keys so that other report code can
		// read them later.
		ReportUtil.getInstance().setUserReportProperties(userId + "_query", report_query);
		chart_query = (String) qry.get("chart_query");
		if (chart_query != null)
		{
			ReportUtil.getInstance().setUserReportProperties(userId + "_chart_query", chart_query);
		}
		HashMap colDetails = ReportUtil.getInstance().getColumnDetails(new Long(module_id), locale);
		JSONObject graph_dt = null;
		Map map = new LinkedHashMap();
		map.put("title", getReportTitle());
		Long dateFilterColumn = getDateFilterColumn();
		String preDateFilterType = getPreDateFilterType();
		// For a predefined date filter, the resolved from and to dates go into the title map and
		// are also written into the chart query.
		if (dateFilterColumn != null && "predefined".equals(preDateFilterType))
		{
			String filter_type = ReportUtil.getInstance().getDateFilterTypeName(Integer.parseInt(getDateFilterType()));
			// Turns the filter type name into a key, for example "Last Week" becomes "last_week".
			filter_type = filter_type.toLowerCase().replaceAll(" ", "_");
			ArrayList  ht = ReportUtil.getInstance().getFromToDate(filter_type);
			map.put("fromdate", ht.get(0));
			map.put("todate", ht.get(1));
			if(chart_query != null) {
				chart_query = replaceDate(chart_query, ht);	
			}
		}
		String out_file = prop.getProperty("report_file");
		HashMap chartProperties = getChartProperties();

		// Without chart settings, no query runs and the report file name is returned unchanged.
		if (chartProperties == null || chartProperties.size() <= 0)
		{
			return out_file;
		}
		try {
			conn = DBUtilities.getInstance().getConnection("Generate report");
			rs=ReportUtil.executeReportQuery(chart_query,conn);

			prop.setProperty("IS_WIDGET_CHART", "true");
			// Widget sizes are parsed as longs; a non-numeric value is printed and ignored,
			// leaving the property unset.
			if (request != null && request.getParameter("widget_width") != null) {
				try {
					Long widgetWidth = new Long(request.getParameter("widget_width"));
					prop.setProperty("WIDGET_WIDTH", String.valueOf(widgetWidth));
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			if (request != null && request.getParameter("widget_height") != null) {
				try {
					Long widgetHeight = new Long(request.getParameter("widget_height"));
					prop.setProperty("WIDGET_HEIGHT", String.valueOf(widgetHeight));
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			String reportId = null;	
			if (request != null && "true".equals(request.getParameter("isWidget"))) {
				prop.setProperty("isWidget", "true");
			} else {
				// Non-widget charts are rendered to inlineimages/dashimg/<userId>/<reportId>.png
				// under the root directory; the folders are created if absent and the file is
				// marked for deletion on JVM exit.
				String chart_file = SDDataManager.getInstance().getRootDir() + "inlineimages";
				reportId = prop.getProperty("reportId");
				if(!new File(chart_file + File.separator + "dashimg").isDirectory()) {
					new File(chart_file + File.separator + "dashimg").mkdirs();
				}
				if(!new File(chart_file + File.separator + "dashimg" + File.separator + userId).isDirectory()) {
					File userDir = new File(chart_file + File.separator + "dashimg" + File.separator + userId);
					userDir.mkdirs();
					userDir.deleteOnExit();
				}
				chart_file = chart_file + File.separator + "dashimg" + File.separator + userId + File.separator + Long.parseLong(reportId) + ".png";
				File chartImage = new File(chart_file);
				chartImage.deleteOnExit();
				prop.setProperty("CHART_FILE_NAME", chart_file);
			}
			// The reportId property is parsed as a Long in both paths, so it must be numeric even
			// for widgets.
			graph_dt = DataConstructor.getInstance().constructChartData(rs,colDetails,getChartProperties(),false,true,locale,Long.valueOf(prop.getProperty("reportId")),ReportUtil.getInstance().isListViewEnabledForCharts(Long.valueOf(module_id)));
			if(graph_dt != null)
			{
				if(prop.containsKey("isWidget")) {
					// Widget requests receive the chart data as a request attribute and return
					// null instead of a file name.
					request.setAttribute("widgetData", graph_dt);
					return null;
				} else if (request != null) {
					String chart_file_name =  "/inlineimages/dashimg/" + userId + "/" + reportId + ".png";
					// The current millis appended as a query string gives each response a distinct
					// image URL.
					request.setAttribute("report_image", chart_file_name + "?" + System.currentTimeMillis());
				}
			}
		} finally {
			// Runs on every path, including the early widget return, so the result set and
			// connection are always released.
			DBUtilities.closeQuietly(rs);
			DBUtilities.closeQuietly(conn);
		}
		return out_file;
	}

	public static JRVirtualizer getVirtualizer() throws Exception {
		// Chooses the paging strategy from the Report global config: "true" keeps up to 100 pages
		// in memory with gzip compression, and any other value pages to files in the report
		// directory. An absent value would fail on the equals call.
		String useReportPerformanceFix =  GlobalConfigUtil.getInstance().getGlobalConfigValue("UseReportPerformanceFix", "Report");
		JRVirtualizer virtualizer = null;
		if(useReportPerformanceFix.equals("true")) {
			virtualizer = new JRGzipVirtualizer(VIRTUALIZER_MAX_SIZE);
		} else {
			virtualizer = new JRFileVirtualizer (VIRTUALIZER_MAX_SIZE, ReportUtil.getInstance().getReportDirectory());
		}
		return virtualizer;	 
	}
	private String getDecryptFunction(TableColumn tc) throws Exception{
		String reservedDecryptFunction = null;
		// The column is looked up by table alias and column name; if the lookup yields null, no
		// expression is built and null is returned.
		Column colName = Column.getColumn(tc.tableAlias, tc.columnName);
		String dbServer = ReportUtil.getInstance().getActiveDBServer();
		if (colName != null) {
			String decryptFunction = null;
			if ("postgres".equals(dbServer))
			{
				// For PostgreSQL, pgp_sym_decrypt is called with the key tag and cipher algorithm
				// read from the product config.
				HashMap productConfig = new BackUpRestorePasswordProvider().getProductConfig();
				String ecTag = (String) productConfig.get("ecTag");
				String cipher = (String) productConfig.get("cipher");
				decryptFunction = "pgp_sym_decrypt(" + colName + ",'" + ecTag + "','cipher-algo=" + cipher + "')";
			}
			else if ("mssql".equals(dbServer))
			{
				decryptFunction = " convert(NVARCHAR(4000),decryptbykeyautocert(cert_id('ZOHO_CERT'),NULL," +colName + "))" ;
			}
			// The decrypt expression appears twice so that a value decrypting to an empty string
			// is returned as NULL.
			reservedDecryptFunction = "CASE WHEN " +decryptFunction+ "= '' THEN NULL ELSE " +decryptFunction+ " END";
		}	
		return reservedDecryptFunction;
	}


	/*
	 * Builds pieces of report queries and report parameters: display columns that replace nulls with a
	 * default and can be aggregated, a parent module lookup, sub-report data sources placed into a
	 * parameter map, a grouping column list padded to five slots, and site restrictions added to a
	 * summary query. The userId field is shared state that only the site restriction step reads, to
	 * look up the user's roles and sites.
	 */



    /**
     * Returns a column expression of the form summary_by(COALESCE(value, def_value)), or just the
     * COALESCE when summary_by is null, aliased to tc.displayName so the report header shows the
     * display name.
     */
    private Column getCoalesceFunction(TableColumn tc, boolean isNumericColumn, String summary_by, String def_value) throws Exception {

        Column col = null;
        try {
            if (isNumericColumn) {
                // Numeric values are cast to NCHAR(30) and right-trimmed so COALESCE combines two
                // text values; for example, a NULL count becomes def_value and a count of 7
                // becomes "7".
                col = Column.createFunction("CAST", new Object[]{Column.getColumn(tc.tableAlias, tc.columnName), new Function.ReservedParameter("NCHAR(30)")});
                col = Column.createFunction("RTRIM", new Object[]{col});
                col = Column.createFunction("COALESCE", new Object[]{col, def_value});
                if (summary_by != null) {
                    col = Column.createFunction(summary_by, new Object[]{col});
                }
                col.setType(2000);
                col.setColumnAlias(tc.displayName);
            } else {
                // The data type comes from table metadata, looked up by the real table name rather
                // than tc.tableAlias.
                String columnDataType = MetaDataUtil.getTableDefinitionByName(tc.tableName).getColumnDefinitionByName(tc.columnName).getDataType();
                // SCHAR columns use the raw expression from getDecryptFunction in place of a plain
                // column reference; a null expression aborts building this column.
                if ("SCHAR".equals(columnDataType)) {
                    String param = getDecryptFunction(tc);
                    if (param == null) {
                        throw new Exception("Exception while retrieving decrypt function for encrypted values from the database");
                    }
                    col = Column.createFunction("COALESCE", new Object[]{new Function.ReservedParameter(param), def_value});
                } else {
                    col = Column.createFunction("COALESCE", new Object[]{Column.getColumn(tc.tableAlias, tc.columnName), def_value});
                }
                // The summary function wraps the COALESCE, so it works on values where nulls are
                // already replaced.
                if (summary_by != null) {
                    col = Column.createFunction(summary_by, new Object[]{col});
                }
                col.setType(2000);
                col.setColumnAlias(tc.displayName);
            }
            return col;
        } catch (Exception ex) {
            // Logged and rethrown unchanged, so the caller still receives the failure.
            logger.log(Level.INFO, "Report :: Exception is getting while constructing the coalesce function {0}", ex);
            throw ex;
        }
    }

    /**
     * Returns PARENT_ID of the Report_Modules row whose MODULE_ID equals moduleId, or null if no
     * row matches.
     */
    public Long getParentModuleId(Long moduleId) throws Exception {
        Criteria crit1 = new Criteria(new Column("Report_Modules", "MODULE_ID"), moduleId, QueryConstants.EQUAL);
        Row reportRow = DataAccessUtil.getInstance().get("Report_Modules", crit1).getRow("Report_Modules");
        Long parentId = null;
        if (reportRow != null) {
            parentId = (Long) reportRow.get("PARENT_ID");
        }
        return parentId;
    }

    /**
     * For each sub-report id, stores the data source built for the module's report under
     * "subdatasource_" plus that id; for example, sub-report 12 gives the key "subdatasource_12".
     * Null sources are not stored, a null id array does nothing, and the map must be a HashMap
     * because of the cast.
     */
    public void setDataSources(Map map, Long[] subReportIds, Long moduleID) throws Exception {
        if (subReportIds != null) {
            long reportId = this.getReportId(null, moduleID);
            for (int i = 0; i < subReportIds.length; i++) {
                // A null element in subReportIds throws NullPointerException when it is unboxed.
                long subreportId = subReportIds[i];
                JRDataSource subDataSource = ReportUtil.getInstance().getCustomDataSource(reportId, subreportId, (HashMap) map);
                if (subDataSource != null) {
                    map.put("subdatasource_" + subreportId, subDataSource);
                }
            }
        }
    }

    /**
     * Collects the report's grouping column ids in ascending GROUP_ORDER and passes them to
     * setMetricsGroupColumns. Nothing is passed when the result holds no grouping table.
     */
    private void setMetricsReportGrouping(Long reportId) throws Exception {
        SelectQueryImpl sql = APIReportData.getInstance().getBaseTableAsJoinInSQ("CustomReport_Grouping", "REPORTID");
        Column column1 = new Column("CustomReport_Grouping", "REPORTID");
        Criteria cri = new Criteria(column1, reportId, QueryConstants.EQUAL);
        sql.setCriteria(cri);
        sql.addSelectColumn(new Column("CustomReport_Grouping", "*"));
        sql.addSortColumn(new SortColumn("CustomReport_Grouping", "GROUP_ORDER", true));

        DataObject dObject = ResourcesUtil.getInstance().get(sql);
        if (dObject.containsTable("CustomReport_Grouping")) {
            ArrayList groupCols = new ArrayList(5);
            Iterator<Row> groupIter = dObject.getRows("CustomReport_Grouping");
            while (groupIter.hasNext()) {
                Row groupRow = groupIter.next();
                Long columnId = (Long) groupRow.get("COLUMN_ID");
                groupCols.add(columnId);
            }
            // With two grouping rows a and b, the list becomes [a, b, -1, -1, -1]. With more than
            // five rows, the list is passed without padding.
            for (int j = groupCols.size(); j < 5; j++) {
                //Fill the remaining grouping slots with -1.
                groupCols.add(new Long(-1));
            }
            setMetricsGroupColumns(groupCols);
        }
    }

    /**
     * Only users with the "Restrict site access" role get extra criteria. For all other users the
     * query is left unchanged.
     */
    private void appendSiteCriteriaForSummaryReports(SelectQuery sq) throws Exception {
        if (ServiceDeskUtil.getInstance().isUserContainsRole("Restrict site access",userId)) {
            Vector allowedSites = ServiceDeskUtil.getInstance().getSites(userId);
            Criteria currentCriteria = sq.getCriteria();
            Criteria siteCriteria = null;
            Boolean hasNotAssociatedToAnySite = ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site",userId);
            // Matches resource.SITEID against the allowed site ids, and only when the user has at
            // least one site.
            if(allowedSites!=null && !allowedSites.isEmpty()){
            siteCriteria = new Criteria(Column.getColumn("resource", "SITEID"), allowedSites.toArray(), QueryConstants.IN);
           }
            // Users with the "Resources not in any site" role also see resources whose SITEID is
            // null, added as an OR alternative.
            if(hasNotAssociatedToAnySite){
                Criteria noSiteCriteria = new Criteria(Column.getColumn("resource", "SITEID"), null, QueryConstants.EQUAL);
                siteCriteria = (siteCriteria==null)?noSiteCriteria:siteCriteria.or(noSiteCriteria);
            }
            if (siteCriteria != null) {
                // ANDed onto any existing criteria, so the site filter narrows the query rather
                // than replacing its conditions.
                Criteria finalCriteria = (currentCriteria == null) ? siteCriteria : currentCriteria.and(siteCriteria);
                sq.setCriteria(finalCriteria);
            }
        }
    }
}
