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
package com.adventnet.servicedesk.reports.utils;
import com.calvodex.servicedesk.reports.utils.OrderDetails;
import java.util.ArrayList;
import java.util.HashMap;

// Report settings are kept per user through ReportUtil, keyed by the user id and a property suffix.
public class CoreReportDesigner {

	/**
	 * The key is userId concatenated with "_reportType", and getReportType must use the same
	 * suffix to read it back; all other setters declare throws Exception the same way, while the
	 * getters declare nothing.
	 */
	public void setReportType(String reportType) throws Exception
	{
		ReportUtil.getInstance().setUserReportProperties(userId+"_reportType",reportType);
	}
	/**
	 * Prefix for every property key; instances whose userId is equal read and write the same slots
	 * in the store, so two designers with the same value overwrite each other's settings.
	 */
	private Long userId=null;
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
	 
	/**
	 * Held only on this instance and never put into the store, so other designers with the same
	 * userId do not see it.
	 */
	private boolean pageSummary = false;
	 /**
	  * Changed only by showSummaryDetails; like pageSummary it is not part of the per-user store.
	  */
	 private boolean summaryOnly = false;
    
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
   	
}
