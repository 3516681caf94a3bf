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
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.reports.form.SummaryReportHandlerForm;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.servicedesk.reports.apifw.data.APIMatrixReportData;
import com.calvodex.servicedesk.reports.apifw.data.APIReportData;
import com.calvodex.servicedesk.reports.apifw.data.APITabularReportData;
import com.calvodex.servicedesk.reports.data.ReportData;
import com.calvodex.servicedesk.reports.utils.ReportType;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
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
	private JSONObject uerAdditionalfields = null;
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
				// Each id is rebuilt from its string form, so the result is a Long whatever
				// numeric type the list holds.
				tmp[i] = new Long((dc.get(i)).toString());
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
			Long obj = (Long) tReportData.getGroupColumn(reportId, false);
			// Converts through a string and back. This gives the same value as obj and stays null
			// when no group column is stored, in which case the grouping setter is not called.
			Long groupColumnId = (obj == null)? null: Long.valueOf(Long.parseLong(obj.toString()));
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
			
			Long obj = (Long) tReportData.getGroupColumn(reportId, false);
			
			
			Long groupColumnId = (obj == null)? null: Long.valueOf(Long.parseLong(obj.toString()));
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
	
}
