/*
 * Builds SQL text for summary reports. The main query joins the module's report, criteria and
 * date-filter columns, applies filters and grouping, and is rendered and then adjusted as text.
 * The subreport queries produce one select per subreport, keyed by subreport id. Both start from
 * the designer's module id and pass the column ids to CustomReportDBParser. Its first join row
 * becomes the base table and every later row becomes a join. userId is shared with the helpers
 * that adjust the query for the current user.
 */
package com.adventnet.servicedesk.reports.utils;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.reports.utils.JasperExpressionUtil;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

public class CoreReportDesigner {

    /**
     * Passed to alterCustomReportSQL when the main query is built, so set it before getQuery is
     * called.
     */
    private Long userId = null;

    /**
     * Only written here, through setRetainDateFormat.
     */
    private boolean retainDateFormat = false;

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
        HashMap hpid = getParamHeaderColumnID();
        String param_id = (String) hpid.get("PARAM_COLUMN");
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
        // its child modules, using criteria operator 8. The restriction is ANDed with any existing
        // criteria or becomes the only criteria.
        if(module_id.longValue()==21L){
            Long workstationEntityId=SDModuleUtil.getEntityID("asset_workstation");
            List<Long> productTypeIds=SDModuleUtil.getChildModules(workstationEntityId);
            productTypeIds.add(workstationEntityId);
            productTypeSpecificCriteria=new Criteria(Column.getColumn("resource", "ENTITY_ID"), productTypeIds.toArray(), 8);

        }else if(module_id.longValue()==22L){
            Long serverEntityId=SDModuleUtil.getEntityID("asset_server");
            List<Long> productTypeIds=SDModuleUtil.getChildModules(serverEntityId);
            productTypeIds.add(serverEntityId);
            productTypeSpecificCriteria=new Criteria(Column.getColumn("resource", "ENTITY_ID"), productTypeIds.toArray(), 8);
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

}
