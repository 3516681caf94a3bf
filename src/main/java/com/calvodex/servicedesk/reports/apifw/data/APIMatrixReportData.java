/*
 * Reads the layout of a stored matrix report definition back into the report designer: the
 * simple matrix (MatrixReportDetails) or the advanced one (AdvMatrixReportDetails).
 */
package com.calvodex.servicedesk.reports.apifw.data;

import com.adventnet.servicedesk.reports.utils.CoreReportDesigner;
import com.calvodex.servicedesk.utils.SDQueryExecutor;

public class APIMatrixReportData extends APIReportData {

	private static final APIMatrixReportData INSTANCE = new APIMatrixReportData();

	private APIMatrixReportData() {
	}

	public static APIMatrixReportData getInstance() {
		return INSTANCE;
	}

	/**
	 * Sets the simple matrix on the designer: left, top and summary columns and the summary type,
	 * and the matrix type "simple". Throws when the report has no simple matrix.
	 */
	public void updateReportForm(Long reportId, CoreReportDesigner designer) throws Exception {
		Object[] matrix = SDQueryExecutor.execQuery("SELECT GROUP_LEFT_COLUMN, GROUP_TOP_COLUMN, SUMMARY_COLUMN, SUMMARY_TYPE FROM MatrixReportDetails WHERE REPORTID = ?",
				ds -> ds.next() ? new Object[] { ds.getValue(1), ds.getValue(2), ds.getValue(3), ds.getValue(4) } : null, reportId);
		if (matrix == null) {
			throw new Exception("No matrix details for report " + reportId);
		}
		designer.setMatrixReportType("simple");
		designer.setSimpleLeftColumn(toLong(matrix[0]));
		designer.setSimpleTopColumn(toLong(matrix[1]));
		designer.setSimpleMatrixCountColumn(toLong(matrix[2]));
		designer.setSimpleMatrixSummaryType((String) matrix[3]);
	}

	/**
	 * Sets the advanced matrix on the designer: row groups 1 to 5, column groups 1 to 5 with their
	 * date grouping, the summary column and type, and the matrix type "advanced". Throws when the
	 * report has no advanced matrix.
	 */
	public void updateAdvancedReportForm(Long reportId, CoreReportDesigner designer) throws Exception {
		Object[] matrix = SDQueryExecutor.execQuery("SELECT ROW_GROUP1, ROW_GROUP2, ROW_GROUP3, ROW_GROUP4, ROW_GROUP5,"
				+ " COLUMN_GROUP, COLUMN_GROUP2, COLUMN_GROUP3, COLUMN_GROUP4, COLUMN_GROUP5,"
				+ " COLUMN_GROUP_BY, COLUMN_GROUP_BY2, COLUMN_GROUP_BY3, COLUMN_GROUP_BY4, COLUMN_GROUP_BY5, SUMMARY_COLUMN, SUMMARY_TYPE"
				+ " FROM AdvMatrixReportDetails WHERE REPORTID = ?", ds -> {
					if (!ds.next()) {
						return null;
					}
					Object[] values = new Object[17];
					for (int i = 0; i < values.length; i++) {
						values[i] = ds.getValue(i + 1);
					}
					return values;
				}, reportId);
		if (matrix == null) {
			throw new Exception("No matrix details for report " + reportId);
		}
		designer.setMatrixReportType("advanced");
		designer.setMatrixGroup1(toLong(matrix[0]));
		designer.setMatrixGroup2(toLong(matrix[1]));
		designer.setMatrixGroup3(toLong(matrix[2]));
		designer.setMatrixGroup4(toLong(matrix[3]));
		designer.setMatrixGroup5(toLong(matrix[4]));
		designer.setMatrixGroupColumn1(toLong(matrix[5]));
		designer.setMatrixGroupColumn2(toLong(matrix[6]));
		designer.setMatrixGroupColumn3(toLong(matrix[7]));
		designer.setMatrixGroupColumn4(toLong(matrix[8]));
		designer.setMatrixGroupColumn5(toLong(matrix[9]));
		designer.setMatrixColumnGroupBy1((String) matrix[10]);
		designer.setMatrixColumnGroupBy2((String) matrix[11]);
		designer.setMatrixColumnGroupBy3((String) matrix[12]);
		designer.setMatrixColumnGroupBy4((String) matrix[13]);
		designer.setMatrixColumnGroupBy5((String) matrix[14]);
		designer.setMatrixCountColumn(toLong(matrix[15]));
		designer.setMatrixSummaryType((String) matrix[16]);
	}
}
