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
package com.adventnet.servicedesk.reports.utils;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.reports.apifw.data.APIReportData;
import com.calvodex.servicedesk.reports.config.ReportConfig;
import com.calvodex.servicedesk.reports.data.ReportDataUtil;
import com.calvodex.servicedesk.reports.utils.OrderDetails;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

/**
 * Holds the per-user state that addNew reads; userId is also the prefix of every key looked up
 * through ReportUtil.getUserReportProperties, such as userId + "_reportId".
 */
public class CoreReportDesigner {

    /**
     * While this is null, string concatenation builds keys such as "null_reportId", so the lookups
     * below only find the right entries once the user id has been set.
     */
    private Long userId=null;
    /**
     * These two flags, together with the group and report summary getters, decide whether a
     * CustomReport_Summary row is written; they only matter for type ids 1 and 8, which reach the
     * final branch.
     */
    private boolean pageSummary=false;
    private boolean summaryOnly=false;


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
                                cd.value =cd.value;
                              }
                        } else if("java.sql.Time".equals(colType)) {
                        	try {
								cd.value = reportUtil.convertToMS(cd.value).toString();
							} catch(Exception e) {
								cd.value = cd.value;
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


			HashMap summary = null;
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

    }
