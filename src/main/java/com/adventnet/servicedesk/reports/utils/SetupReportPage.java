/*
 * Builds a JasperReports design, and when customizedExcel is true a parallel design for Excel
 * export, from either JDBC result-set metadata or a list of column ids looked up in col_details.
 * Each addFields variant registers one field per column, then computes page and column widths from
 * per-type default sizes, applies page setup, and adds styles and parameters, in that order. The
 * widths stored by setMaxWidth are shared state read later by pageSetup and by the no-data band.
 * Setters for sizes, formats and flags only affect layout if called before addFields, and
 * getDesign or getExcelJasperDesignDesign should come last because they attach a no-data band
 * cloned from the title.
 */
package com.adventnet.servicedesk.reports.utils;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.reports.utils.JasperExpressionUtil;

import java.awt.Color;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;
import java.util.logging.Logger;

import net.sf.jasperreports.engine.JRBand;
import net.sf.jasperreports.engine.JRField;
import net.sf.jasperreports.engine.design.JRDesignBand;
import net.sf.jasperreports.engine.design.JRDesignExpression;
import net.sf.jasperreports.engine.design.JRDesignField;
import net.sf.jasperreports.engine.design.JRDesignGroup;
import net.sf.jasperreports.engine.design.JRDesignStyle;
import net.sf.jasperreports.engine.design.JRDesignTextField;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.type.HorizontalTextAlignEnum;
import net.sf.jasperreports.engine.type.OrientationEnum;
import net.sf.jasperreports.engine.type.WhenNoDataTypeEnum;

public class SetupReportPage {

	private JasperDesign jd = null;
	/**
	 * Populated only when customizedExcel is true; every field and page setting added to jd is
	 * mirrored here as a clone so the two designs stay independent.
	 */
	private JasperDesign excelJasperDesign = null;
	private boolean customizedExcel = false;

	private JRDesignStyle normalStyle = null;
	private JRDesignStyle boldStyle = null;
	private JRDesignStyle italicStyle = null;
	private JRDesignStyle titleBoldStyle = null;
	private JRDesignGroup group = null;

	/**
	 * Maps column ids to ColumnData; only the HashMap constructor sets it, and the list-based
	 * addFields and setMaxWidth read it for every id.
	 */
	private HashMap col_details = null;
	private Vector dateColIndex = null;
	private Hashtable dateColformats = null;
	private String createdOni18n = "Created on";
	private String totalRecordi18n = "Total records";

	/**
	 * Page width of the design: content width plus 25, never below 615.
	 */
	private int max_width = 0;
	/**
	 * Column width of the design: content width, or 591 when the page is widened to the 615
	 * minimum.
	 */
	private int column_width = 0;
	private int details_column_width = 0;
	/**
	 * Default widths in design units per column kind; setFieldSize replaces them, and both
	 * setMaxWidth variants pick one per column by data type.
	 */
	private int stextfield_size = 130;
	private int textfield_size = 190;
	private int datefield_size = 100;
	private int timefield_size = 100;
	private int numberfield_size = 60;

	private String defaultNullValue = "NA";
	private String logo = "CompanyLogo.gif";

	private DefaultReportCustomizer customizeObj = null;

	private String counti18n = "Count";
	private String sumi18n = "Sum";
	private String avgi18n = "Avg";
	private String mini18n = "Min";
	private String maxi18n = "Max";
	private String reportSummaryi18n = "Report Summary";

	private Object dateColumn = null;
	private String dformat = "MM-dd-yyyy HH:mm";
	private String groupDateFormat = "MM-dd-yyyy";

	private String noDataMessage = null;

	private static final String CLASS_NAME = SetupReportPage.class.getName();
	private static Logger logger = Logger.getLogger(CLASS_NAME);

	private boolean isGroupEnebled = false;
	private boolean summaryDisabled = true;
	private boolean disableLink = false;
	private int logox = 0;
	/**
	 * Grows by each column width until it reaches at least 120 and is then raised to 120 if still
	 * smaller; unlike logox it is not reset between setMaxWidth calls.
	 */
	private int logo_width = 0;

	private ArrayList hrefids = null;

	float right_border = 3.0F;

	public SetupReportPage(DefaultReportCustomizer customizeObj) {

		this.jd = new JasperDesign();
		this.excelJasperDesign = new JasperDesign();
		if (customizeObj == null) {
			this.customizeObj = new DefaultReportCustomizer();
		} else {
			this.customizeObj = customizeObj;
		}
	}

	/**
	 * The customizeObj field is still null when this constructor runs, so this form always gets a
	 * DefaultReportCustomizer.
	 */
	public SetupReportPage(HashMap col_details) {

		this.jd = new JasperDesign();
		this.excelJasperDesign = new JasperDesign();
		this.col_details = col_details;
		if (customizeObj == null) {
			customizeObj = new DefaultReportCustomizer();
		}
	}

	public void setGroupDateFormat(String groupDateFormat) {

		// Null or blank input keeps the current format; other input goes through
		// ReportUtil.sanitizeDateFormat, with "MM-dd-yyyy" as its fallback.
		if (groupDateFormat != null && !groupDateFormat.trim().equals("")) {
			this.groupDateFormat = ReportUtil.sanitizeDateFormat(
					groupDateFormat, "MM-dd-yyyy");
		}
	}

	/**
	 * Sets summaryDisabled; false makes setMaxWidth start with a 40-unit offset, so the first data
	 * column begins at x = 40 instead of 0.
	 */
	public void removeEmptyColumn(boolean summaryDisabled) {

		this.summaryDisabled = summaryDisabled;
	}

	public void displayHyperLink(boolean disableLink) {

		this.disableLink = disableLink;
	}

	public void setHREFColumns(ArrayList hrefids) {

		this.hrefids = hrefids;
	}

	private String serverUrl = null;

	public void setServerURL(String url) {

		this.serverUrl = url;
	}

	public void setCreatedOni18nMessage(String msg) {
		if (msg != null) {
			createdOni18n = msg;
		}
	}

	public void setCounti18nMessage(String msg) {
		if (msg != null) {
			counti18n = msg;
		}
	}

	public void setSumi18nMessage(String msg) {
		if (msg != null) {
			sumi18n = msg;
		}
	}

	public void setAvgi18nMessage(String msg) {
		if (msg != null) {
			avgi18n = msg;
		}
	}

	public void setMini18nMessage(String msg) {
		if (msg != null) {
			mini18n = msg;
		}
	}

	public void setMaxi18nMessage(String msg) {
		if (msg != null) {
			maxi18n = msg;
		}
	}

	public void setReportSummaryi18nMessage(String msg) {
		if (msg != null) {
			reportSummaryi18n = msg;
		}
	}

	public void setTotalRecordsi18nMessage(String msg) {
		if (msg != null) {
			totalRecordi18n = msg;
		}
	}

	public void addNoDataMessage(String noDataMessage) {

		this.noDataMessage = noDataMessage;
	}

	/**
	 * Does nothing when the design has no title band, so the no-data section only exists after a
	 * title has been set.
	 */
	private void addNoDataBand() {

		if (this.jd.getTitle() != null) {

			// The no-data band reuses the title band and adds a centred message to it
			JRDesignBand band = (JRDesignBand) this.jd.getTitle().clone();
			JRDesignTextField textField = new JRDesignTextField();
			textField.setX(1);
			textField.setY(145);
			// Width follows column_width, so setMaxWidth must have run first; with the 591 minimum
			// the message is 589 wide starting at x = 1.
			textField.setWidth(this.column_width - 2);
			textField.setHeight(20);
			textField
					.setHorizontalTextAlign(HorizontalTextAlignEnum.CENTER);
			textField.setStyle(boldStyle);
			textField.setForecolor(new Color(102, 102, 102));
			textField.setFontSize(14.0F);

			JRDesignExpression expression = new JRDesignExpression();
			expression.setValueClass(String.class);
			// The message comes from ReportUtil and replaces whatever noDataMessage held,
			// including a value set through addNoDataMessage.
			noDataMessage = ReportUtil.getInstance().getNoDataMessage();
			// The expression text is compiled as Java, so the message is escaped as a string
			// literal and wrapped in quotes.
			expression.setText("\"" + ReportUtil.getInstance().getSafeJavaStringLiteral(noDataMessage) + "\"");
			textField.setExpression(expression);
			band.addElement(textField);

			JRDesignExpression exp = new JRDesignExpression();
			exp.setValueClass(Boolean.class);
			// Prints the band only when no record was reported, matching the NO_DATA_SECTION mode
			// set by the getters.
			exp.setText("$V{REPORT_COUNT}.intValue() == 0 ? Boolean.TRUE : Boolean.FALSE");
			band.setPrintWhenExpression(exp);
			this.jd.setNoData(band);
			if (customizedExcel) {
				this.excelJasperDesign.setNoData((JRBand)band.clone());
			}
		}
	}

	/**
	 * Each call rebuilds the no-data band; setNoData replaces the previous band, so repeated calls
	 * do not stack bands.
	 */
	public JasperDesign getDesign() throws Exception {

		addNoDataBand();
		this.jd.setWhenNoDataType(WhenNoDataTypeEnum.NO_DATA_SECTION);
		return this.jd;
	}

	/**
	 * Returns the Excel design only when customizedExcel is true, after copying jd's header
	 * parameters into it; otherwise it returns jd itself.
	 */
	public JasperDesign getExcelJasperDesignDesign() throws Exception {

		addNoDataBand();
		if (customizedExcel) {
			JasperExpressionUtil.copyHeaderParameters(this.jd, this.excelJasperDesign);
			this.excelJasperDesign.setWhenNoDataType(WhenNoDataTypeEnum.NO_DATA_SECTION);
		}
		return customizedExcel ? this.excelJasperDesign : this.jd;
	}

	public void replaceNullValueAs(String defaultNullValue) {

		this.defaultNullValue = defaultNullValue;
	}

	public void setDateFormat(String dformat) {

		if (dformat != null && !dformat.trim().equals("")) {
			this.dformat = ReportUtil.sanitizeDateFormat(dformat,
					"MM-dd-yyyy HH:mm");
		}
	}

	public void setFieldSize(int stextfield_size, int textfield_size,
			int datefield_size, int timefield_size, int numberfield_size) {

		this.stextfield_size = stextfield_size;
		this.textfield_size = textfield_size;
		this.datefield_size = datefield_size;
		this.timefield_size = timefield_size;
		this.numberfield_size = numberfield_size;
	}

	public void setDateColumnIndexes(Vector dateColIndex) {

		this.dateColIndex = dateColIndex;
	}

	public void setDateColumnFormat(Hashtable dateColformats) {

		this.dateColformats = dateColformats;
	}

	/**
	 * Columns are numbered from 1 as in JDBC, and each becomes a field named SDFIELD_ plus its
	 * index with the column label as description; for example, a third column labelled Subject
	 * becomes SDFIELD_3.
	 */
	public void addFields(ResultSetMetaData rsm, ColumnData groupColumn, String locale)
			throws Exception {

		customizeObj.setResultSetMetaData(rsm);
		int count = rsm.getColumnCount();
		JRDesignField field = null;
		for (int i = 1; i <= count; i++) {
			field = new JRDesignField();
			// Clob, BLOB and Object columns, SQL dates and timestamps, and byte arrays ("[B" is
			// the JVM name for byte[]) are all declared as String fields; every other class name
			// is used as reported.
			if ((("java.sql.Clob").equals(rsm.getColumnClassName(i))) || ("BLOB").equals(rsm.getColumnTypeName(i)) || ("java.lang.Object").equals(rsm.getColumnClassName(i))) {
				field.setValueClassName("java.lang.String");
			} 
	        else if ("java.sql.Timestamp".equals(rsm.getColumnClassName(i)) || 
	          ("java.sql.Date").equals(rsm.getColumnClassName(i))) {
	          field.setValueClassName("java.lang.String");
	        } else if ("[B".equals(rsm.getColumnClassName(i))){
				field.setValueClassName("java.lang.String");
			} else {
				field.setValueClassName(rsm.getColumnClassName(i));
			}
			final String safeFieldName = "SDFIELD_" + i;
			field.setName(safeFieldName);
			field.setDescription(rsm.getColumnLabel(i));
			this.jd.addField(field);
			
			if (customizedExcel) {
				excelJasperDesign.addField(((JRField)field.clone()));
			}	          
		}
		// Widths are computed before pageSetup because pageSetup reads max_width and column_width.
		setMaxWidth(rsm, groupColumn);
		pageSetup();
		
		addStyle(locale);
        addParameter();
	}

	/**
	 * Appends each href id not already in the list, so duplicates are skipped; the caller's list
	 * is changed in place and returned.
	 */
	private ArrayList mergeWithHrefColumns(ArrayList cd) {

		if (hrefids != null) {
			int size = hrefids.size();
			for (int i = 0; i < size; i++) {				
				if (!cd.contains(hrefids.get(i))) {
					cd.add(hrefids.get(i));
				}				
			}
		}
		return cd;
	}

	/**
	 * Columns are looked up in col_details; ids without a ColumnData, and columns whose identifier
	 * is already a field in jd, are skipped, so calling this twice adds no duplicate fields.
	 */
	public void addFields(ArrayList cd, Object groupColumnId, String locale)
			throws Exception {

		cd = mergeWithHrefColumns(cd);
		Long userId = ServiceDeskUtil.getInstance().getUserId();
		
		if (cd == null || cd.size() <= 0) {
			return;
		}

		String moduleName;

		JRDesignField field = null;
		JRDesignField excelField = null;
		ColumnData c = null;
		String type = null;

		for (int i = 0; i < cd.size(); i++) {
			field = new JRDesignField();
			c = (ColumnData) col_details.get(cd.get(i));

			if (c == null) {
				continue;
			}

			if (jd.getFieldsMap().containsKey(JasperExpressionUtil.getColumnIdentifier(c))) {
				continue;
			}

			type = c.DATA_TYPE;

			// Columns with client_meta_info_type "memory" become String whatever their DATA_TYPE;
			// dates, memory and time types are held as Long, and text, Clob, Object and timestamps
			// as String.
			if ("memory".equals(c.client_meta_info_type)) {
				field.setValueClassName("java.lang.String");
			} else if ("java.util.Date".equals(type) || "javax.lang.Memory".equals(type)) {
				field.setValueClassName("java.lang.Long");
			} else if ("javax.lang.Text".equals(type) || "java.sql.Clob".equals(type) || "java.lang.Object".equals(type)) {
				field.setValueClassName("java.lang.String");
			} else if ("java.sql.Time".equals(type)) {
				field.setValueClassName("java.lang.Long");
			} else if ("java.sql.Timestamp".equals(type)) {
				field.setValueClassName("java.lang.String");
			} else {
				field.setValueClassName(type);
			}
			
			// The module is resolved from the user's stored report properties under the key userId
			// + "_moduleID" and is read again for every column.
			moduleName = ReportUtil.getInstance().getModuleName((Long)ReportUtil.getInstance().getUserReportProperties(userId + "_moduleID"));
			// For ESTIMATEDEFFORT in the tasks report module, an extra String field "Estimated
			// Effort Str" is registered alongside the column's own field.
			if(c.COLUMN_NAME.equals("ESTIMATEDEFFORT") && moduleName.equals("sdp.reports.tasks")){
				JRDesignField estimatedEffortStr = new JRDesignField();
				estimatedEffortStr.setValueClassName("java.lang.String");
				estimatedEffortStr.setName("Estimated Effort Str");
				jd.addField(estimatedEffortStr);
				if (customizedExcel) {
					excelJasperDesign.addField(((JRField)estimatedEffortStr.clone()));
				}
			}
			
			JasperExpressionUtil.configureColumn(field, c, true);

			try {
				// A failure to add one field is printed and the loop continues, so the remaining
				// columns are still registered.
				this.jd.addField(field);

				if (customizedExcel) {

					// Excel output keeps date columns as real dates
					if (Date.class.getName().equals(type)) {
						// The Excel copy of a java.util.Date column is declared as a real Date,
						// and its description records that the source value is a Long.
						excelField = (JRDesignField) field.clone();
						excelField.setValueClassName(Date.class.getName());
						excelField.setValueClass(Date.class);
						excelField.setDescription(Long.class.getName());
						excelJasperDesign.addField(excelField);
					} else {
						excelJasperDesign.addField(((JRField) field.clone()));
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// setMaxWidth removes the group column ids from cd, which is the caller's list after
		// merging, so the caller sees them removed.
		setMaxWidth(cd, groupColumnId);
		pageSetup();
		
		addStyle(locale);
        addParameter();
	}

	/**
	 * Before each column, startX advances by the previous column's width, so after the loop startX
	 * + width is the total content width. For example, with summary disabled and two String
	 * columns of 130: startX becomes 0 then 130, width 130, total 260.
	 */
	private void setMaxWidth(ArrayList cd, Object groupColumnId)
			throws Exception {

		int startX = 0;
		int startY = 20;
		int width = 0;
		int height = 15;
		this.logox = 0;

		if (!summaryDisabled) {
			width = 40;
		} else {
			width = 0;
		}
		String type = null;
		ColumnData c = null;
		// The group id may be a single id or an ArrayList of ids; every id given is removed so
		// grouped columns take no detail width.
		if (groupColumnId instanceof ArrayList) {
			int groupColumnIds = ((ArrayList) groupColumnId).size();
			for (int i = 0; i < groupColumnIds; i++) {
				cd.remove(((ArrayList) groupColumnId).get(i));
			}
		} else {
			cd.remove(groupColumnId);
		}
		int noof_columns = cd.size();
		for (int i = 0; i < noof_columns; i++) {
			c = (ColumnData) col_details.get(cd.get(i));
			// Unknown ids are skipped without changing width, so they add nothing to the total.
			if (c == null) {
				continue;
			}
			type = c.DATA_TYPE;
			startX += width;
			if ("java.lang.String".equals(type)) {
				width = this.stextfield_size;
			} else if ("javax.lang.Text".equals(type)
					|| ("java.sql.Clob").equals(type)
					|| ("java.lang.Object").equals(type)) {
				width = this.textfield_size;
			} else if ("java.util.Date".equals(type)) {
				width = this.datefield_size;
			} else if ("java.sql.Time".equals(type)) {
				width = this.timefield_size;
			} else if ("java.sql.Timestamp".equals(type)) {
				width = this.stextfield_size;
			} else {
				width = this.numberfield_size;
			}
			if (logo_width < 120) {
				logo_width += width;
			}
		}
		if (logo_width < 120) {
			logo_width = 120;
		}
		// Continuing the example, 260 + 25 = 285 is below 615, so the page becomes 615 wide with
		// column width 591; a 700 total would give a page of 725 and a column width of 700.
		max_width = startX + width + 25;
		int orginal_width = startX + width;
		if (max_width < 615) {
			max_width = 615;
			this.column_width = 591;
		} else {
			this.column_width = startX + width;
		}
		details_column_width = startX + width;
		for (int i = 0; i < noof_columns; i++) {
			c = (ColumnData) col_details.get(cd.get(i));
			if (c == null) {
				continue;
			}
			type = c.DATA_TYPE;
			if ("java.lang.String".equals(type)) {
				width = this.stextfield_size;
			} else if ("javax.lang.Text".equals(type)
					|| ("java.sql.Clob").equals(type)
					|| ("java.lang.Object").equals(type)) {
				width = this.textfield_size;
			} else if ("java.util.Date".equals(type)) {
				width = this.datefield_size;
			} else if ("java.sql.Time".equals(type)) {
				width = this.timefield_size;
			} else if ("java.sql.Timestamp".equals(type)) {
				width = this.stextfield_size;
			} else {
				width = this.numberfield_size;
			}
		}

	}

	/**
	 * Same layout rule as the list version, but each width comes from customizeObj.getWidth with
	 * the column name and the type's default size, so the customizer can override individual
	 * columns.
	 */
	private void setMaxWidth(ResultSetMetaData rsm, ColumnData groupColumn)
			throws Exception {

		int startX = 0;
		int startY = 20;
		int width = 0;
		int height = 15;
		if (!summaryDisabled) {
			width = 40;
		} else {
			width = 0;
		}
		String type = null;
		int count = rsm.getColumnCount();
		for (int i = 1; i <= count; i++) {
			// The group column is matched by its 1-based COLUMN_INDEX and takes no detail width; a
			// null group column means every column counts.
			if (groupColumn == null || i != groupColumn.COLUMN_INDEX) {
				type = rsm.getColumnClassName(i);
				startX += width;
				if ("java.lang.String".equals(type)) {
					width = customizeObj.getWidth(rsm.getColumnName(i),
							this.stextfield_size);
				} else if ("java.math.BigDecimal".equals(type)) {
					width = customizeObj.getWidth(rsm.getColumnName(i),
							this.numberfield_size);
				} else if (("BLOB").equals(rsm.getColumnTypeName(i))
						|| ("java.sql.Clob").equals(type)
						|| ("java.lang.Object").equals(type)) {
					width = customizeObj.getWidth(rsm.getColumnName(i),
							this.textfield_size);
				} else if ("java.util.Date".equals(type)) {
					width = customizeObj.getWidth(rsm.getColumnName(i),
							this.datefield_size);
				} else if ("java.sql.Time".equals(type)) {
					width = customizeObj.getWidth(rsm.getColumnName(i),
							this.timefield_size);
				} else if ("java.sql.Timestamp".equals(type)
						|| ("java.sql.Date").equals(type)) {
					width = customizeObj.getWidth(rsm.getColumnName(i),
							this.stextfield_size);
				} else if ("[B".equals(type)) {
					width = customizeObj.getWidth(rsm.getColumnName(i),
							this.stextfield_size);
				} else if (dateColIndex != null
						&& dateColIndex.contains(new Integer(i))) {
					width = this.datefield_size;
				} else {
					width = this.numberfield_size;
				}
				if (logo_width < 120) {
					logo_width += width;
				}
			}
		}
		if (logo_width < 120) {
			logo_width = 120;
		}
		max_width = startX + width + 25;
		int orginal_width = startX + width;
		if (max_width < 615) {
			max_width = 615;
			this.column_width = 591;
		} else {
			this.column_width = startX + width;
		}
		details_column_width = startX + width;
		int graphx = 0;
		boolean graphx_value = false;
		for (int i = 1; i <= count; i++) {
			type = rsm.getColumnClassName(i);
			if ("java.lang.String".equals(type)) {
				width = customizeObj.getWidth(rsm.getColumnName(i),
						this.stextfield_size);
			} else if ("java.math.BigDecimal".equals(type)) {
				width = customizeObj.getWidth(rsm.getColumnName(i),
						this.numberfield_size);
			} else if (("BLOB").equals(rsm.getColumnTypeName(i))
					|| ("java.sql.Clob").equals(type)
					|| ("java.lang.Object").equals(type)) {
				width = customizeObj.getWidth(rsm.getColumnName(i),
						this.textfield_size);
			} else if ("java.util.Date".equals(type)) {
				width = customizeObj.getWidth(rsm.getColumnName(i),
						this.datefield_size);
			} else if ("java.sql.Time".equals(type)) {
				width = customizeObj.getWidth(rsm.getColumnName(i),
						this.timefield_size);
			} else if ("java.sql.Timestamp".equals(type)) {
				width = customizeObj.getWidth(rsm.getColumnName(i),
						this.stextfield_size);
			} else if ("[B".equals(type)) {
				width = customizeObj.getWidth(rsm.getColumnName(i),
						this.stextfield_size);
			} else if (dateColIndex != null
					&& dateColIndex.contains(new Integer(i))) {
				width = this.datefield_size;
			} else {
				width = this.numberfield_size;
			}
			graphx += width; 
		}

	}

	/**
	 * The page height is the "chartHeight" report setting plus 442; that setting must hold an
	 * Integer. Margins of 12 on each side leave 615 - 24 = 591, which matches the minimum column
	 * width chosen by setMaxWidth.
	 */
	private void pageSetup() throws Exception {

		jd.setName("CalvoDex Report Framework");
		jd.setPageHeight(((Integer) ReportUtil.getInstance()
				.getReportSettingVariables().get("chartHeight")).intValue() + 442);
		jd.setColumnSpacing(0);
		jd.setLeftMargin(12);
		jd.setRightMargin(12);
		jd.setOrientation(OrientationEnum.PORTRAIT);
		jd.setTopMargin(2);
		jd.setBottomMargin(2);
		jd.setPageWidth(max_width);
		jd.setColumnWidth(column_width);

		// Repeats the page settings on the Excel design, except orientation, which is set only on
		// jd.
		if (customizedExcel) {
			excelJasperDesign.setName("CalvoDex Report Framework");
			excelJasperDesign.setPageHeight(((Integer) ReportUtil
					.getInstance().getReportSettingVariables().get("chartHeight")).intValue() + 442);
			excelJasperDesign.setColumnSpacing(0);
			excelJasperDesign.setLeftMargin(12);
			excelJasperDesign.setRightMargin(12);
			excelJasperDesign.setTopMargin(2);
			excelJasperDesign.setBottomMargin(2);
			excelJasperDesign.setPageWidth(max_width);
			excelJasperDesign.setColumnWidth(column_width);
		}
	}

}
