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
package com.adventnet.servicedesk.reports.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CoreReportDesigner
{
	private static Logger logger = Logger.getLogger(CoreReportDesigner.class.getName());
	private String rquery = null;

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
		Criteria parentColCriteria = new Criteria(Column.getColumn("ReportColumnDetails","COLUMN_NAME"), columnName, 0);
		parentColCriteria = parentColCriteria.and(new Criteria(Column.getColumn("ReportColumnDetails","DISPLAY_NAME"), displayName, 0));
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
		Criteria cr = new Criteria(Column.getColumn("ReportColumnDetails","COLUMN_ID"), multiValueColumnIds.toArray(), 8);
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
						String grupconcatStr =(String)columnGroupConcat.get(apidisplayName);
						grupconcatStr+=","+"\";\","+multiValueColumnHash.get(colId.toString());//No i18N
						columnGroupConcat.put(apidisplayName, grupconcatStr);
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
					Criteria subModuleCr1 = new Criteria(Column.getColumn("ReportSubModules","SUBMODULE_ID"),subModuleId,0);//No i18N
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
					Criteria subModuleCr = new Criteria(Column.getColumn("ReportSubModules","SUBMODULE_ID"),subModuleId,0);//No i18N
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
			// x=1 AND y=2". Criteria already starting with and/or are appended as they are.
			if (query.toLowerCase().indexOf("where") > 0) {
				if(customCriteria.toLowerCase().trim().indexOf("and") == 0 || customCriteria.toLowerCase().trim().indexOf("or") == 0) {
					query += customCriteria;
				}
				else {
					query += " AND " + customCriteria;
				}
			}
			else {
				// With no WHERE, criteria starting with "and" or "or" are cut at the index
				// StringUtil.getIndex gives for "and " or "or ", and the remainder follows WHERE.
				// Other criteria are wrapped in parentheses: "select a from t" with "y=2" gives
				// "select a from t WHERE (y=2)".
				if(customCriteria.toLowerCase().trim().indexOf("and") == 0)	{
					int andIndex = strUtil.getIndex(customCriteria, "and ", "first", "end");
					query += " WHERE " + customCriteria.substring(andIndex, customCriteria.length());
				}
				else if(customCriteria.toLowerCase().trim().indexOf("or") == 0) {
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
}
