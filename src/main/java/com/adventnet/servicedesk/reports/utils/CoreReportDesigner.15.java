/*
 * Builds pieces of report queries and report parameters: display columns that replace nulls with a
 * default and can be aggregated, a parent module lookup, sub-report data sources placed into a
 * parameter map, a grouping column list padded to five slots, and site restrictions added to a
 * summary query. The userId field is shared state that only the site restriction step reads, to
 * look up the user's roles and sites.
 */
package com.adventnet.servicedesk.reports.utils;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Function;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.reports.apifw.data.APIReportData;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.sf.jasperreports.engine.JRDataSource;

public class CoreReportDesigner {

    private static Logger logger = Logger.getLogger(CoreReportDesigner.class.getName());

    private Long userId = null;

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
        Criteria crit1 = new Criteria(new Column("Report_Modules", "MODULE_ID"), moduleId, 0);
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
        Criteria cri = new Criteria(column1, reportId, 0);
        sql.setCriteria(cri);
        sql.addSelectColumn(new Column("CustomReport_Grouping", "*"));
        sql.addSortColumn(new SortColumn("CustomReport_Grouping", "GROUP_ORDER", true));

        DataObject dObject = ResourcesUtil.getInstance().get(sql);
        if (dObject.containsTable("CustomReport_Grouping")) {
            ArrayList groupCols = new ArrayList(5);
            Iterator<Row> groupIter = dObject.getRows("CustomReport_Grouping");
            int i = 0;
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
            siteCriteria = new Criteria(Column.getColumn("resource", "SITEID"), allowedSites.toArray(), 8);
           }
            // Users with the "Resources not in any site" role also see resources whose SITEID is
            // null, added as an OR alternative.
            if(hasNotAssociatedToAnySite){
                Criteria noSiteCriteria = new Criteria(Column.getColumn("resource", "SITEID"), null, 0);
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
