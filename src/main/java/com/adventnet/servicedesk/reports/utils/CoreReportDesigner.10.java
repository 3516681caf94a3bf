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
package com.adventnet.servicedesk.reports.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.CaseExpression;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Function;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Operation;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.TimeZoneUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.servicedesk.reports.apifw.utils.APIReportUtil;
import com.calvodex.servicedesk.reports.utils.JasperExpressionUtil;
import com.calvodex.servicedesk.reports.utils.OrderDetails;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CoreReportDesigner {

    private static Logger logger = Logger.getLogger(CoreReportDesigner.class.getName());

    /**
     * Passed to TimeZoneUtil for the predefined date bounds and to alterCustomReportSQL and
     * alterFinalReportSQL. It stays null unless set elsewhere in the class.
     */
    private Long userId = null;

    /**
     * Replaced on every getQuery call with the href column IDs for the current column set. Those
     * IDs are joined in and also selected alongside the display columns.
     */
    private ArrayList<Long> hrefids = new ArrayList<Long>();
    /**
     * When true, date columns selected for the report are wrapped in longtodate(...) in the final
     * report and show-query text.
     */
    private boolean retainDateFormat = false;
    /**
     * Holds the report query text produced by the latest getQuery call. It is also returned under
     * "report_query".
     */
    private String rquery = null;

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
        long start_time = System.currentTimeMillis();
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
                if (display_cols[1] != null && (display_cols[2] == null || display_cols[1] == display_cols[2])) {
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
                Criteria requireJoincr = new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_ID"), criteriaColumnIds.toArray(), 8);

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
                Criteria requireJoincr = new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_ID"), apiSortCols, 8);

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
            Criteria colIDCriteria = new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_ID"), col, 0);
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
                baseCrit = new Criteria(column, childList.toArray(), 8);
            }
            //criteria handling for child entity ends
            cri = baseCrit.and(cri);
        }

        sql.setCriteria(cri);
        if(reportType.equals("Request Metrics Report")){
                // Request Metrics rows are limited by DUEBYTIME or FR_DUETIME compared against 0.
                // When the status column was found, they are also limited to statuses whose
                // ISPENDING is false.
                Criteria requestMetricsBasicCriteria =  new Criteria(Column.getColumn(base_table.getTableAlias(),"DUEBYTIME"), 0, 5);
                requestMetricsBasicCriteria =requestMetricsBasicCriteria.or(new Criteria(Column.getColumn(base_table.getTableAlias(),"FR_DUETIME"), 0, 5));

                if(statusColumnId != null){
                    HashMap colDetails = ReportUtil.getInstance().getColumnTableDetails(module_id, new Long[]{statusColumnId}, locale);
                    TableColumn tableInfo = (TableColumn) colDetails.get(statusColumnId);
                    Criteria completedCriteria = new Criteria(Column.getColumn(tableInfo.tableAlias, "ISPENDING"), false, 0);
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
                                Criteria joinCriteria =  new Criteria(Column.getColumn(base_table.getTableAlias(),"WORKORDERID"), Column.getColumn(newTableAlias, "WORKORDERID"), 0);
                                if(colAlias.startsWith("Percentage_"))
                                    joinCriteria = joinCriteria.and(new Criteria(Column.getColumn(tc.tableAlias, tc.columnName), true, 0));
                                else
                                    joinCriteria = joinCriteria.and(new Criteria(Column.getColumn(tc.tableAlias, tc.columnName), false, 0));
                                Join newJoin = new Join(base_table.getTableName(), base_table.getTableAlias(), tc.tableName, newTableAlias, joinCriteria, 1);
                                sql.addJoin(newJoin);
                                // The value is joined count times 100 divided by the total count,
                                // as BIGINT. For example, 3 matching rows out of 4 gives 300/4 =
                                // 75. The CASE falls back to 0 when the total count does not pass
                                // its check against 0.
                                Column c1 = Column.createOperation(Operation.operationType.MULTIPLY, Column.getColumn(newTableAlias, tc.columnName).count(), 100);
                                c1.setDataType("BIGINT");
                                Column c3 = Column.getColumn(tc.tableAlias, tc.columnName);
                                c3 = c3.count();
                                c3.setDataType("BIGINT");
                                Column c2 = Column.createOperation(Operation.operationType.DIVIDE, c1, c3);
                                c2.setDataType("BIGINT");
                                CaseExpression ce = new CaseExpression(reportFieldAlias);
                                ce.addWhen(new Criteria(c3, 0, 1), c2);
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
                // other summary selects SUM of it with no extra grouping.
                if ("count".equals(summary_by)) {
                    sql_chart.addSelectColumn(getCoalesceFunction(tc, isNumericColumn, "COUNT", def_value));
                    sql_chart.addGroupByColumn(getCoalesceFunction(tc, isNumericColumn, null, def_value));
                } else {
                    sql_chart.addSelectColumn(getCoalesceFunction(tc, isNumericColumn, "SUM", def_value));
                }

                // The order text is appended to the SQL string. Position 1 is the aggregate, so by
                // default the largest slices come first; a date group column is ordered ascending
                // by position 2 instead.
                String order_by = " order by 1 desc";
                isNumericColumn = false;
                tc = (TableColumn) ct.get(group_column);
                if ("java.util.Date".equals(tc.dataType) || "java.lang.Boolean".equals(tc.dataType) || "java.lang.Integer".equals(tc.dataType) || "java.lang.Long".equals(tc.dataType) || "java.lang.Double".equals(tc.dataType)) {
                    def_value = "0";
                    isNumericColumn = true;
                    if ("java.util.Date".equals(tc.dataType)) {
                        order_by = " order by 2 asc";
                    }
                }
                sql_chart.addSelectColumn(getCoalesceFunction(tc, isNumericColumn, null, def_value));
                sql_chart.addGroupByColumn(getCoalesceFunction(tc, isNumericColumn, null, def_value));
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
                if ("java.util.Date".equals(tc1.dataType) || "java.lang.Boolean".equals(tc1.dataType) || "java.lang.Long".equals(tc1.dataType) || "java.lang.Double".equals(tc1.dataType)) {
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
                    sql_chart.addGroupByColumn(getCoalesceFunction(tc2, isNumericColumn2, null, "1"));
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
        Join j1 = new Join("EntityReportModule", "EntityDefinition", new String[]{"ENTITY_ID"}, new String[]{"ENTITY_ID"}, 1);
        sqlQuery.addJoin(j1);
        Join j2 = new Join("EntityDefinition", "EntityCategories", new String[]{"CATEGORY_ID"}, new String[]{"CATEGORY_ID"}, 1);
        sqlQuery.addJoin(j2);
        Criteria c = new Criteria(Column.getColumn("EntityReportModule", "REPORT_ID"), currentModuleId, 0);
        c = c.and(new Criteria(Column.getColumn("EntityCategories", "NAME"), "asset", 0));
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

}
