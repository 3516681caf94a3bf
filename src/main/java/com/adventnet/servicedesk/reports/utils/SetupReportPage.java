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

import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.reports.data.ReportDataUtil;
import com.calvodex.servicedesk.reports.utils.JasperExpressionUtil;
import com.calvodex.servicedesk.reports.utils.ReportExporterConstants;
import com.calvodex.servicedesk.setup.util.CSSUtil;

import java.awt.Color;
import java.io.File;
import java.io.InputStream;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.sf.jasperreports.engine.JRBand;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;
import net.sf.jasperreports.engine.JRGroup;
import net.sf.jasperreports.engine.JRParameter;
import net.sf.jasperreports.engine.JRStyle;
import net.sf.jasperreports.engine.JRVariable;
import net.sf.jasperreports.engine.design.JRDesignBand;
import net.sf.jasperreports.engine.design.JRDesignExpression;
import net.sf.jasperreports.engine.design.JRDesignField;
import net.sf.jasperreports.engine.design.JRDesignGroup;
import net.sf.jasperreports.engine.design.JRDesignImage;
import net.sf.jasperreports.engine.design.JRDesignLine;
import net.sf.jasperreports.engine.design.JRDesignParameter;
import net.sf.jasperreports.engine.design.JRDesignQuery;
import net.sf.jasperreports.engine.design.JRDesignSection;
import net.sf.jasperreports.engine.design.JRDesignStaticText;
import net.sf.jasperreports.engine.design.JRDesignStyle;
import net.sf.jasperreports.engine.design.JRDesignTextField;
import net.sf.jasperreports.engine.design.JRDesignVariable;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.type.CalculationEnum;
import net.sf.jasperreports.engine.type.EvaluationTimeEnum;
import net.sf.jasperreports.engine.type.HorizontalImageAlignEnum;
import net.sf.jasperreports.engine.type.HorizontalTextAlignEnum;
import net.sf.jasperreports.engine.type.HyperlinkTargetEnum;
import net.sf.jasperreports.engine.type.HyperlinkTypeEnum;
import net.sf.jasperreports.engine.type.ModeEnum;
import net.sf.jasperreports.engine.type.OnErrorTypeEnum;
import net.sf.jasperreports.engine.type.OrientationEnum;
import net.sf.jasperreports.engine.type.PositionTypeEnum;
import net.sf.jasperreports.engine.type.ResetTypeEnum;
import net.sf.jasperreports.engine.type.ScaleImageEnum;
import net.sf.jasperreports.engine.type.StretchTypeEnum;
import net.sf.jasperreports.engine.type.TextAdjustEnum;
import net.sf.jasperreports.engine.type.WhenNoDataTypeEnum;

import org.json.JSONObject;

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

	private boolean isGroupEnabled = false;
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
			// The message set through addNoDataMessage, else the one ReportUtil gives.
			if (noDataMessage == null) {
				noDataMessage = ReportUtil.getInstance().getNoDataMessage();
			}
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

		if (hrefids != null && cd != null) {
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
			int groupColumnCount = ((ArrayList) groupColumnId).size();
			for (int i = 0; i < groupColumnCount; i++) {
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
		int original_width = startX + width;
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
		int original_width = startX + width;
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

	/*
	 * Builds the parts of a JasperReports design for a report page: named font styles chosen per
	 * locale, the report parameters, the SQL query, and one group per grouping column with a header
	 * band and an optional totals footer. Every piece goes into jd, and when customizedExcel is set a
	 * clone goes into excelJasperDesign, so the two designs get matching parts without sharing the
	 * same objects. addStyle must run before the group methods, because their header fields use
	 * boldStyle, which only addStyle creates. Each group call replaces the group field and appends a
	 * new group to the designs, so the first group added is the outermost.
	 */
	/**
	 * Creates the four named styles, picks their PDF font name, encoding and embedding from the
	 * locale, then sets the shared font family and size and registers each style with the designs.
	 * Only "ja", "zh", "pl", "ko" and "tr" have fixed settings; any other locale, null included,
	 * takes all three values from ReportUtil.applyOtherLanguageStyle.
	 */
	private void addStyle(String locale) throws Exception
	{
		normalStyle = new JRDesignStyle();
		boldStyle   = new JRDesignStyle();
		italicStyle = new JRDesignStyle();
		titleBoldStyle = new JRDesignStyle();
		// Every branch gives all four styles the same PDF settings; only the name, size and weight
		// set further down differ between them.
		if("ja".equals(locale))
		{
			normalStyle.setPdfFontName("HeiseiKakuGo-W5");
			normalStyle.setPdfEncoding("UniJIS-UCS2-H");
			normalStyle.setPdfEmbedded(true);
			
			boldStyle.setPdfFontName("HeiseiKakuGo-W5");
			boldStyle.setPdfEncoding("UniJIS-UCS2-H");
			boldStyle.setPdfEmbedded(true);
			
			italicStyle.setPdfFontName("HeiseiKakuGo-W5");
			italicStyle.setPdfEncoding("UniJIS-UCS2-H");
			italicStyle.setPdfEmbedded(true);
			
			titleBoldStyle.setPdfFontName("HeiseiKakuGo-W5");
			titleBoldStyle.setPdfEncoding("UniJIS-UCS2-H");
			titleBoldStyle.setPdfEmbedded(true);
		}
		else if ("zh".equals(locale))
		{
			normalStyle.setPdfFontName("STSong-Light");
			normalStyle.setPdfEncoding("UniGB-UCS2-H");
			normalStyle.setPdfEmbedded(true);
			
			boldStyle.setPdfFontName("STSong-Light");
			boldStyle.setPdfEncoding("UniGB-UCS2-H");
			boldStyle.setPdfEmbedded(true);
			
			italicStyle.setPdfFontName("STSong-Light");
			italicStyle.setPdfEncoding("UniGB-UCS2-H");
			italicStyle.setPdfEmbedded(true);
			
			titleBoldStyle.setPdfFontName("STSong-Light");
			titleBoldStyle.setPdfEncoding("UniGB-UCS2-H");
			titleBoldStyle.setPdfEmbedded(true);
		}
		else if ("pl".equals(locale))
		{
			normalStyle.setPdfFontName("Helvetica-Oblique");
			normalStyle.setPdfEncoding("Cp1250");
			normalStyle.setPdfEmbedded(false);
			
			boldStyle.setPdfFontName("Helvetica-Oblique");
			boldStyle.setPdfEncoding("Cp1250");
			boldStyle.setPdfEmbedded(false);
			
			italicStyle.setPdfFontName("Helvetica-Oblique");
			italicStyle.setPdfEncoding("Cp1250");
			italicStyle.setPdfEmbedded(false);
			
			titleBoldStyle.setPdfFontName("Helvetica-Oblique");
			titleBoldStyle.setPdfEncoding("Cp1250");
			titleBoldStyle.setPdfEmbedded(false);
		}
		else if ("ko".equals(locale))
		{
			normalStyle.setPdfFontName("HYGoThic-Medium");
			normalStyle.setPdfEncoding("UniKS-UCS2-H");
			normalStyle.setPdfEmbedded(false);
			
			boldStyle.setPdfFontName("HYGoThic-Medium");
			boldStyle.setPdfEncoding("UniKS-UCS2-H");
			boldStyle.setPdfEmbedded(false);
			
			italicStyle.setPdfFontName("HYGoThic-Medium");
			italicStyle.setPdfEncoding("UniKS-UCS2-H");
			italicStyle.setPdfEmbedded(false);
			
			titleBoldStyle.setPdfFontName("HYGoThic-Medium");
			titleBoldStyle.setPdfEncoding("UniKS-UCS2-H");
			titleBoldStyle.setPdfEmbedded(false);
		}
		else if ("tr".equals(locale))
		{
			normalStyle.setPdfFontName("Helvetica-Oblique");
			normalStyle.setPdfEncoding("Cp1254");
			normalStyle.setPdfEmbedded(false);
			
			boldStyle.setPdfFontName("Helvetica-Oblique");
			boldStyle.setPdfEncoding("Cp1254");
			boldStyle.setPdfEmbedded(false);
			
			italicStyle.setPdfFontName("Helvetica-Oblique");
			italicStyle.setPdfEncoding("Cp1254");
			italicStyle.setPdfEmbedded(false);
			
			titleBoldStyle.setPdfFontName("Helvetica-Oblique");
			titleBoldStyle.setPdfEncoding("Cp1254");
			titleBoldStyle.setPdfEmbedded(false);
		}
		else
		{
			// The map is read by the keys FontName, Encoding and Embedded; the Boolean cast is
			// unboxed for setPdfEmbedded, so a missing Embedded entry throws a
			// NullPointerException.
			HashMap fontStyle = ReportUtil.getInstance().applyOtherLanguageStyle(locale);
			normalStyle.setPdfFontName((String)fontStyle.get("FontName"));
			normalStyle.setPdfEncoding((String)fontStyle.get("Encoding"));
			normalStyle.setPdfEmbedded((Boolean)fontStyle.get("Embedded"));
			
			boldStyle.setPdfFontName((String)fontStyle.get("FontName"));
			boldStyle.setPdfEncoding((String)fontStyle.get("Encoding"));
			boldStyle.setPdfEmbedded((Boolean)fontStyle.get("Embedded"));
			
			italicStyle.setPdfFontName((String)fontStyle.get("FontName"));
			italicStyle.setPdfEncoding((String)fontStyle.get("Encoding"));
			italicStyle.setPdfEmbedded((Boolean)fontStyle.get("Embedded"));
			
			titleBoldStyle.setPdfFontName((String)fontStyle.get("FontName"));
			titleBoldStyle.setPdfEncoding((String)fontStyle.get("Encoding"));
			titleBoldStyle.setPdfEmbedded((Boolean)fontStyle.get("Embedded"));
		}
		// All four styles share one font family from CSSUtil; sizes differ: 10 for normal and
		// italic, 11 for bold, 14 for the title.
		String fontFamily = CSSUtil.getInstance().getFontFamily();
		normalStyle.setName("Arial_Normal");
		// Arial_Normal becomes the design's default style, applied to elements that set no style
		// of their own.
		normalStyle.setDefault(true);
		normalStyle.setFontName(fontFamily);
		normalStyle.setFontSize((float) 10);
		jd.addStyle(normalStyle);
		if(customizedExcel)
		{
			// A clone, not the same style object, goes to the Excel design so the two designs hold
			// separate instances.
			excelJasperDesign.addStyle((JRStyle) normalStyle.clone());
		}

		boldStyle.setName("Arial_Bold");
		boldStyle.setFontName(fontFamily);
		boldStyle.setFontSize((float) 11);
		boldStyle.setBold(true);
		jd.addStyle(boldStyle);
		if(customizedExcel)
		{
			excelJasperDesign.addStyle((JRStyle) boldStyle.clone());
		}

		italicStyle.setName("Arial_Italic");
		italicStyle.setFontName(fontFamily);
		italicStyle.setFontSize((float) 10);
		italicStyle.setItalic(true);
		jd.addStyle(italicStyle);
		if(customizedExcel)
		{
			excelJasperDesign.addStyle((JRStyle) italicStyle.clone());
		}

		titleBoldStyle.setName("Arial_Bold_title");
		titleBoldStyle.setFontName(fontFamily);
		titleBoldStyle.setFontSize((float) 14);
		titleBoldStyle.setBold(true);
		jd.addStyle(titleBoldStyle);
		if(customizedExcel)
		{
			excelJasperDesign.addStyle((JRStyle) titleBoldStyle.clone());
		}
	}
  
	/**
	 * Declares the report parameters: graph, title and REMOVE_PAGE_FOOTER as String,
	 * CUSTOM_REPORT_COUNT as Integer, and eighteen date bounds as Long, each added to jd and
	 * mirrored into excelJasperDesign.
	 */
	private void addParameter() throws Exception
	{
		JRDesignParameter parameter = new JRDesignParameter();
		parameter.setName("graph");
		parameter.setValueClass(String.class);
		jd.addParameter(parameter);
		if(customizedExcel)
		{
			excelJasperDesign.addParameter((JRParameter) parameter.clone());
		}
		
		parameter = new JRDesignParameter();
		parameter.setName("title");
		parameter.setValueClass(String.class);
		jd.addParameter(parameter);
		if(customizedExcel)
		{
			excelJasperDesign.addParameter((JRParameter) parameter.clone());
		}
		
		parameter = new JRDesignParameter();
		parameter.setName("REMOVE_PAGE_FOOTER");
		parameter.setValueClass(String.class);
		jd.addParameter(parameter);
		excelJasperDesign.addParameter((JRParameter) parameter.clone());
		
		parameter = new JRDesignParameter();
		parameter.setName("CUSTOM_REPORT_COUNT");
		parameter.setValueClass(Integer.class);
		jd.addParameter(parameter);
		if(customizedExcel)
		{
			excelJasperDesign.addParameter((JRParameter) parameter.clone());
		}
		
		// Nine from/to pairs: an explicit range plus one pair for each preset period; all are
		// declared Long, so callers pass the bounds as numbers rather than Date objects.
		String[] qry_report_param=new String[] {"fromdate","todate","from_today","to_today","from_thisweek","to_thisweek","from_lastweek","to_lastweek","from_thismonth","to_thismonth","from_lastmonth","to_lastmonth","from_thisquarter","to_thisquarter","from_lastquarter","to_lastquarter","from_yesterday","to_yesterday"};
		int len=qry_report_param.length;
		for(int i=0;i<len;i++)
		{
			parameter = new JRDesignParameter();
			parameter.setName(qry_report_param[i]);
			parameter.setValueClass(Long.class);
			jd.addParameter(parameter);
			if(customizedExcel)
			{
				excelJasperDesign.addParameter((JRParameter) parameter.clone());
			}
		}
	}
	
	/**
	 * Sets the SQL text as the report query, replacing any earlier query on jd; the text is used
	 * exactly as given.
	 */
	public void addQuery(String qry) throws Exception
	{
		JRDesignQuery query = new JRDesignQuery();
		query.setText(qry);
		jd.setQuery(query);
		if(customizedExcel)
		{
			excelJasperDesign.setQuery((JRDesignQuery) query.clone());
		}
	}
	
	/**
	 * Adds a group on one column whose report field is named SDFIELD_ plus the column index, e.g.
	 * COLUMN_INDEX 3 reads $F{SDFIELD_3}. The group break expression and the header text are built
	 * separately from DATA_TYPE, then an optional footer and the page-break setting are applied
	 * and the group is appended to jd.
	 */
	public void addGroupColumn(ColumnData cd, ArrayList sqlCols,ArrayList cnt, ArrayList sum,ArrayList avg, ArrayList min, ArrayList max) throws Exception
	{
		group = new JRDesignGroup();
		// The group name comes from getColumnIdentifier while the field name comes from the index,
		// so the two need not match.
		group.setName("By"+JasperExpressionUtil.getColumnIdentifier(cd));
		group.setMinHeightToStartNewPage(-1);
		String safeFieldName = "SDFIELD_"+cd.COLUMN_INDEX;
		String element = "$F{" + safeFieldName +"}";
		JRDesignExpression expression = new JRDesignExpression();
		// Date columns, and any index listed in dateColIndex, group on date text from ReportUtil
		// formatted with groupDateFormat, so the group breaks when that text changes rather than
		// on the raw value.
		if("java.util.Date".equals(cd.DATA_TYPE))
		{
			expression.setText(ReportUtil.getInstance().getExpressionTextTimeZoneBased(element,defaultNullValue,groupDateFormat));
			expression.setValueClassName("java.lang.String");
		}
		else if("java.sql.Timestamp".equals(cd.DATA_TYPE))
		{
			expression.setValueClassName("java.lang.String");
			// Timestamps group on their string form with a leading space; a null field gives " NA"
			// with the default null value.
			expression.setText("$F{"+ safeFieldName+"} == null ? \" "+JasperExpressionUtil.getSafeJavaStringLiteral(defaultNullValue)+"\" : \" \" + $F{"+ safeFieldName +"}.toString()");
		}
		else if(dateColIndex != null && dateColIndex.contains(new Integer(cd.COLUMN_INDEX)))
		{
			expression.setText(ReportUtil.getInstance().getExpressionTextTimeZoneBased(element,defaultNullValue,groupDateFormat));
			expression.setValueClassName("java.lang.String");
		}
		else
		{
			// Other types group on the raw field, typed as the column's own DATA_TYPE.
			expression.setValueClassName(cd.DATA_TYPE);
			expression.setText("$F{"+ safeFieldName +"}");
		}
		group.setExpression(expression);

		// add header section
		JRDesignBand band =  new JRDesignBand();
		// Header band of 21 units holding one 17-unit field at y 2, as wide as
		// details_column_width, with white text on a fixed opaque background colour.
		band.setHeight(21);
		JRDesignTextField textField = new JRDesignTextField();
		textField.setKey(ReportExporterConstants.getKey("GroupHeader", cd.DISPLAY_NAME));
		textField.setTextAdjust(TextAdjustEnum.STRETCH_HEIGHT);
		// STRETCH_HEIGHT lets a long value grow the field downwards, and blankWhenNull shows an
		// empty field for a null value.
		textField.setBlankWhenNull(true);
		textField.setX(0);
		textField.setY(2);
		textField.setWidth(details_column_width);
		textField.setHeight(17);
		textField.setMode(ModeEnum.OPAQUE);
		textField.setBackcolor(new Color(0x5A,0x81,0xAC));
		textField.setForecolor(new Color(0xff ,0xff ,0xff));
		textField.setHorizontalTextAlign(HorizontalTextAlignEnum.LEFT);
		// boldStyle is only created by addStyle, which must therefore have run before this method.
		textField.setStyle(boldStyle);
		// The header expression is built apart from the group expression: String, Text, Clob and
		// Object values are prefixed with a space and have &lt; and &gt; turned back into < and >,
		// e.g. "a &lt; b" shows as " a < b".
		expression = new JRDesignExpression();
		if("java.util.Date".equals(cd.DATA_TYPE))
		{
			expression.setText(ReportUtil.getInstance().getExpressionTextTimeZoneBased(element,defaultNullValue,groupDateFormat));
			expression.setValueClassName("java.lang.String");
		}
		else if("java.lang.String".equals(cd.DATA_TYPE))
		{
			expression.setValueClassName(cd.DATA_TYPE);
			expression.setText("$F{"+ safeFieldName +"} == null ? \" "+JasperExpressionUtil.getSafeJavaStringLiteral(defaultNullValue)+"\" : \" \" + $F{"+ safeFieldName +"}.toString().replaceAll(\"&lt;\", \"<\").replaceAll(\"&gt;\", \">\")");
		}
		else if("javax.lang.Text".equals(cd.DATA_TYPE) || "java.sql.Clob".equals(cd.DATA_TYPE) || "java.lang.Object".equals(cd.DATA_TYPE))
		{
			expression.setValueClassName("java.lang.String");
			expression.setText("$F{"+ safeFieldName +"} == null ? \" "+JasperExpressionUtil.getSafeJavaStringLiteral(defaultNullValue)+"\" : \" \" + $F{"+ safeFieldName +"}.toString().replaceAll(\"&lt;\", \"<\").replaceAll(\"&gt;\", \">\")");
		}
		else if("java.sql.Timestamp".equals(cd.DATA_TYPE))
		{
			expression.setValueClassName("java.lang.String");
			expression.setText("$F{"+ safeFieldName +"} == null ? \" "+JasperExpressionUtil.getSafeJavaStringLiteral(defaultNullValue)+"\" : \" \" + $F{"+ safeFieldName +"}.toString()");
		}
		else if(dateColIndex != null && dateColIndex.contains(new Integer(cd.COLUMN_INDEX)))
		{
			expression.setText(ReportUtil.getInstance().getExpressionTextTimeZoneBased(element,defaultNullValue,groupDateFormat));
			expression.setValueClassName("java.lang.String");
		}
		else
		{
			// Remaining types show the raw field; blankWhenNull, set above, covers a null value
			// here.
			expression.setValueClassName(cd.DATA_TYPE);
			expression.setText(element);
		}
		textField.setExpression(expression);
		band.addElement(textField);
		((JRDesignSection) group.getGroupHeaderSection()).addBand(band);

		// A footer is tried only when at least one aggregate list is given; setGroupFooterData
		// fills the band, and its result decides whether the band is attached and the group
		// variables are defined, with false as the last argument here and true from
		// addGroupDetails.
		if (cnt!=null||sum!=null||avg!=null||min!=null||max!=null) {
			band = new JRDesignBand();
			if(setGroupFooterData(band, sqlCols, cnt, sum, avg, min, max,false))
			{
				((JRDesignSection) group.getGroupFooterSection()).addBand(band);
				setGroupVariables(cnt,sum,avg,min,max,false);
			}
		}

		// When the groupPerPage report setting reads "true", each new group value starts on a new
		// page.
		if( ReportUtil.getInstance().getReportSettingVariables().get("groupPerPage").toString().equals("true") ){
			group.setStartNewPage(true);
		}
		// Appended after any groups already on jd, so groups from earlier calls enclose this one.
		jd.addGroup(group);
		if(customizedExcel)
		{
			excelJasperDesign.addGroup((JRDesignGroup) group.clone());
			resetExcelVariablesToGroupClone();
		}
	}

	/**
	 * Like addGroupColumn, but the field is named by getColumnIdentifier rather than the index,
	 * dateColIndex is not consulted, a Boolean header shows false for null, and the footer is
	 * built only when needFooter is true.
	 */
	public void addGroupDetails(ColumnData cd, ArrayList ch,ArrayList cnt, ArrayList sum, ArrayList avg, ArrayList min, ArrayList max,boolean needFooter) throws Exception
	{
		group = new JRDesignGroup();
		group.setName("By"+JasperExpressionUtil.getColumnIdentifier(cd));
		group.setMinHeightToStartNewPage(-1);
		String safeFieldName = JasperExpressionUtil.getColumnIdentifier(cd);
		String element = "$F{" + safeFieldName +"}";
		JRDesignExpression expression = new JRDesignExpression();
		// Only java.util.Date groups on formatted text here; every other type, Timestamp included,
		// groups on the raw field.
		if("java.util.Date".equals(cd.DATA_TYPE))
		{
			expression.setText(ReportUtil.getInstance().getExpressionTextTimeZoneBased(element,defaultNullValue,groupDateFormat));
			expression.setValueClassName("java.lang.String");
		}
		else
		{
			expression.setValueClassName(cd.DATA_TYPE);
			expression.setText("$F{"+ safeFieldName +"}");
		}
		group.setExpression(expression);

		// add header section
		JRDesignBand band =  new JRDesignBand();
		band.setHeight(21);
		JRDesignTextField textField = new JRDesignTextField();
		textField.setKey(ReportExporterConstants.getKey("GroupHeader", cd.DISPLAY_NAME));
		textField.setTextAdjust(TextAdjustEnum.STRETCH_HEIGHT);
		textField.setBlankWhenNull(true);
		textField.setX(0);
		textField.setY(2);
		textField.setWidth(details_column_width);
		textField.setHeight(17);
		textField.setMode(ModeEnum.OPAQUE);
		textField.setBackcolor(new Color(0x5A,0x81,0xAC));
		textField.setForecolor(new Color(0xff ,0xff ,0xff));
		textField.setHorizontalTextAlign(HorizontalTextAlignEnum.LEFT);
		textField.setStyle(boldStyle);
		expression = new JRDesignExpression();
		if("java.util.Date".equals(cd.DATA_TYPE))
		{
			expression.setText(ReportUtil.getInstance().getExpressionTextTimeZoneBased(element,defaultNullValue,groupDateFormat));
			expression.setValueClassName("java.lang.String");
		}
		else if("java.lang.Boolean".equals(cd.DATA_TYPE))
		{
			expression.setValueClassName(cd.DATA_TYPE);
			// A null Boolean displays as false instead of blank.
			expression.setText("$F{"+ safeFieldName +"} == null ? new Boolean(false) : $F{"+ safeFieldName +"}");
		}
		else if("java.lang.String".equals(cd.DATA_TYPE))
		{
			expression.setValueClassName(cd.DATA_TYPE);
			expression.setText("$F{"+ safeFieldName +"} == null ? \" "+JasperExpressionUtil.getSafeJavaStringLiteral(defaultNullValue)+"\" : \" \" + $F{"+ safeFieldName +"}.toString().replaceAll(\"&lt;\", \"<\").replaceAll(\"&gt;\", \">\")");
		}
		else if("javax.lang.Text".equals(cd.DATA_TYPE) || "java.sql.Clob".equals(cd.DATA_TYPE) || "java.lang.Object".equals(cd.DATA_TYPE))
		{
			expression.setValueClassName("java.lang.String");
			// Text, Clob and Object values get the leading space but, unlike addGroupColumn, no
			// &lt; and &gt; replacement.
			expression.setText("$F{"+ safeFieldName +"} == null ? \" "+JasperExpressionUtil.getSafeJavaStringLiteral(defaultNullValue)+"\" : \" \" + $F{"+ safeFieldName +"}");
		}
		else if("java.sql.Timestamp".equals(cd.DATA_TYPE))
		{
			expression.setValueClassName("java.lang.String");
			expression.setText("$F{"+ safeFieldName +"} == null ? \" "+JasperExpressionUtil.getSafeJavaStringLiteral(defaultNullValue)+"\" : \" \" + $F{"+ safeFieldName +"}.toString()");
		}
		else
		{
			expression.setValueClassName("java.lang.String");
			// Other types also get the null fallback and leading space here, as text, whereas
			// addGroupColumn shows the raw field for them.
			expression.setText("$F{"+ safeFieldName +"} == null ? \" "+JasperExpressionUtil.getSafeJavaStringLiteral(defaultNullValue)+"\" : \" \" + $F{"+ safeFieldName +"}");
		}
		textField.setExpression(expression);
		band.addElement(textField);
		((JRDesignSection) group.getGroupHeaderSection()).addBand(band);

		// needFooter lets a caller leave out the totals footer even when aggregate lists are
		// given; ch is the column list handed to setGroupFooterData.
		if (needFooter && (cnt!=null||sum!=null||avg!=null||min!=null||max!=null)) {
			band = new JRDesignBand();
			if(setGroupFooterData(band, ch, cnt, sum, avg, min, max,true))
			{
				((JRDesignSection) group.getGroupFooterSection()).addBand(band);
				setGroupVariables(cnt,sum,avg,min,max,true);
			}
		}

		if( ReportUtil.getInstance().getReportSettingVariables().get("groupPerPage").toString().equals("true") ){
			group.setStartNewPage(true);
		}
		jd.addGroup(group);
		if(customizedExcel)
		{
			// The Excel design again receives a clone, so changes to one design's group do not
			// reach the other through a shared object.
			excelJasperDesign.addGroup((JRDesignGroup) group.clone());
			resetExcelVariablesToGroupClone();
		}
	}

	/**
	 * Points the Excel design's variables that reset with the group field at the Excel design's
	 * clone of that group, since the variables were cloned while the group was still jd's only.
	 */
	private void resetExcelVariablesToGroupClone()
	{
		for (JRVariable variable : excelJasperDesign.getVariablesList())
		{
			if (variable.getResetGroup() == group)
			{
				((JRDesignVariable) variable).setResetGroup((JRGroup) excelJasperDesign.getGroupsMap().get(group.getName()));
			}
		}
	}

	/*
	 * Builds the summary rows of a JasperReports group footer band: a left-hand label plus one
	 * right-aligned text field per summarized column, for count, sum, average, minimum and maximum in
	 * that order. Every field reads a report variable named group_<identifier>_<suffix> and formats it
	 * by the column's data type. Columns are walked in the order of ch, and each one moves the x
	 * position by a type-based width, so values line up under their columns. Rows stack 20 units apart
	 * from y 8, and the band height is set from how many aggregate lists are non-empty. isColumnExists
	 * gives the index-based membership test used when columns arrive as ColumnData objects.
	 */
	/*
	 * setGroupFooterData only reads the instance fields, so the styles, column map, widths and label
	 * texts must be in place before a footer is built.
	 */
    /**
     * Fills band with summary rows and returns true, or returns false with the band untouched when
     * every aggregate list is null or empty. ch gives the report columns in display order. Each
     * aggregate list names the columns to summarize, either as column ids whose class (Long or
     * String) is taken from its first element, or, outside tabular mode, as ColumnData matched by
     * index. A NumberFormatException from parsing a column id propagates to the caller.
     */
    private boolean setGroupFooterData( JRDesignBand band, ArrayList ch, ArrayList cnt, ArrayList sum, ArrayList avg, ArrayList min, ArrayList max, boolean fromTabularReport ) throws Exception
    {        
        JRDesignStaticText staticText = null;
        JRDesignTextField textField = null;        
        JRDesignExpression expression = null;
          
        int summary_count = 0;
        // Fields start at 41, just right of the 40-wide label at x 0.
        int startX = 41;
        // Top margin of the first row; each row that places a field moves down by 20 while fields
        // are 15 high, leaving 5 between rows.
        int startY = 8;
        int width = 0;
        int height = 15;
                       
        // Set once the current row places at least one field; only then does the next row move
        // down and restart at x 41.
        boolean reset = false;
        
        // Only the number of non-empty lists matters here, not the order they are checked in.
        if(cnt != null && cnt.size() > 0){
            summary_count += 1;
        }
        
        if(sum != null && sum.size() > 0){
            summary_count += 1;
        }
              
        if(min != null && min.size() > 0){
            summary_count += 1;
        }
        
        if(max != null && max.size() > 0){
            summary_count += 1;
        }
                
        if(avg != null && avg.size() > 0){ 
            summary_count += 1;
        }
        
        // 20 per row plus 25 for margins; count and sum alone give 2 * 20 + 25 = 65, with rows at
        // y 8 and 28. Returning before any element is added leaves the band's existing height as
        // it was.
        if(summary_count > 0){
            band.setHeight(((summary_count * 20) + 25));    
        }else{
            return false;    
        }
                                    
        // Count row, placed first. The rows below repeat the same layout loop and differ only in
        // the list they test, the variable suffix and how the value is formatted.
        if(cnt != null && cnt.size() > 0){
            staticText = new JRDesignStaticText();
            staticText.setX(0);
            staticText.setY(startY);
            staticText.setWidth(40);
            staticText.setHeight(15);
            staticText.setHorizontalTextAlign(HorizontalTextAlignEnum.LEFT);
            staticText.setStyle(boldStyle);
            staticText.setText(counti18n);
            band.addElement(staticText);
        
            ColumnData c = null;
            String type = null;
            // Every non-null column moves startX on, so a field sits under its own column whether
            // or not earlier columns are summarized.
            for(int ci = 0; ci < ch.size(); ci++){
                // In tabular mode ch holds keys into col_details; otherwise it already holds the
                // ColumnData objects.
                if(fromTabularReport){
                    c = (ColumnData) col_details.get(ch.get(ci));
                }else{
                    c = (ColumnData) ch.get(ci);            
                }

                if(c != null){
                    // JasperReports resolves $V{...} against declared variables by name, so this
                    // identifier must match the name the group variables were declared with.
                    // Tabular reports get it from JasperExpressionUtil; others use SDFIELD_ plus
                    // the column index.
                    String fieldIdentifier = (fromTabularReport) ? JasperExpressionUtil.getColumnIdentifier(c) : "SDFIELD_"+c.COLUMN_INDEX;
                    type = c.DATA_TYPE;
                    // Strings get 130, Text, Clob and Object get 190 and have their type rewritten
                    // to java.lang.String, Date and Time get 100, and Memory and every other type
                    // get 60.
                    if ("java.lang.String".equals(type))
                    {
                        width = stextfield_size;
                    }
                    else if ("javax.lang.Text".equals(type) || "java.sql.Clob".equals(type) || "java.lang.Object".equals(type)) 
                    {
                        width = textfield_size;
                        type = "java.lang.String";
                    }
                    else if ("javax.lang.Memory".equals(type)) 
                    {
                        width = numberfield_size;
                    }
                    else if ("java.util.Date".equals(type) || (dateColIndex != null && dateColIndex.contains(new Integer(c.COLUMN_INDEX))))
                    {
                        width = datefield_size;
                    }
                    else if ("java.sql.Time".equals(type)) 
                    {
                        width = timefield_size;                    
                    }
                    else if ("java.sql.Timestamp".equals(type))
                    {
                        width = stextfield_size;
                    }
                    else
                    {
                        width = numberfield_size;
                    }
                    
                    // The first list element decides the comparison: if it is a Long the column id
                    // is parsed to a Long, otherwise the string id is looked up as is. Outside
                    // tabular mode a miss falls back to matching COLUMN_INDEX against ColumnData
                    // elements.
                    if(cnt.contains((cnt.get(0) instanceof Long) ? new Long(Long.parseLong(c.COLUMN_ID)) : c.COLUMN_ID) ||
                       (!fromTabularReport && isColumnExists(cnt, c.COLUMN_INDEX)))
                    {
                        textField = new JRDesignTextField();
                        // Prints an empty cell instead of the text null when the variable
                        // evaluates to null.
                        textField.setBlankWhenNull(true);
                        textField.setX(startX);
                        textField.setY(startY);
                        textField.setWidth(width);
                        textField.setHeight(height);
                        textField.setHorizontalTextAlign(HorizontalTextAlignEnum.RIGHT);
                        textField.setStyle(normalStyle);

                        expression = new JRDesignExpression(); 
                        // Time and Memory columns get java.lang.Long as the value class for their
                        // count; other columns reuse the column's own type.
                        if ("java.sql.Time".equals(type) || "javax.lang.Memory".equals(type))
                        {
                           expression.setValueClassName("java.lang.Long");
                        }
                        else
                        {
                           expression.setValueClassName(type);
                        }
                        // For a non-tabular column with index 3 this reads
                        // $V{group_SDFIELD_3_cnt}.
                        expression.setText("$V{group_"+ fieldIdentifier +"_cnt}");
                        textField.setExpression(expression);
                        band.addElement(textField); 

                        reset = true;
                    }
            
                    // Advances even when this column got no field, keeping later fields aligned
                    // with their columns.
                    startX += width;
                }
            }
            
            // Only a row that placed a field moves the cursor to the next line. After a row with
            // no fields, startY and startX carry over unchanged into the next list.
            if(reset){    
                startY += 20;
                startX = 41;
                reset = false;                            
            }       
        }
        
        // Sum row; from here on the values use boldStyle.
        if(sum != null && sum.size() > 0){
            staticText = new JRDesignStaticText();
            staticText.setX(0);
            staticText.setY(startY);
            staticText.setWidth(40);
            staticText.setHeight(15);
            staticText.setHorizontalTextAlign(HorizontalTextAlignEnum.LEFT);
            staticText.setStyle(boldStyle);
            staticText.setText(sumi18n);
            band.addElement(staticText);
                        
            ColumnData c = null;
            String type = null;
            for(int ci = 0; ci < ch.size(); ci++){  
                if(fromTabularReport){
                    c = (ColumnData) col_details.get(ch.get(ci));
                }else{
                    c = (ColumnData) ch.get(ci);  
                } 

                if(c != null){
                    String fieldIdentifier = (fromTabularReport) ? JasperExpressionUtil.getColumnIdentifier(c) : "SDFIELD_"+c.COLUMN_INDEX;
                    type = c.DATA_TYPE;
                    if ("java.lang.String".equals(type))
                    {
                        width = stextfield_size;
                    }
                    else if ("javax.lang.Text".equals(type) || "java.sql.Clob".equals(type) || "java.lang.Object".equals(type)) 
                    {
                        width = textfield_size;
                        type = "java.lang.String";
                    }
                    else if ("javax.lang.Memory".equals(type)) 
                    {
                        width = numberfield_size;
                    }
                    else if ("java.util.Date".equals(type) || (dateColIndex != null && dateColIndex.contains(new Integer(c.COLUMN_INDEX))))
                    {
                        width = datefield_size;
                    }
                    else if ("java.sql.Time".equals(type)) 
                    {
                        width = timefield_size;                    
                    }
                    else if ("java.sql.Timestamp".equals(type))
                    {
                        width = stextfield_size;
                    }
                    else
                    {
                        width = numberfield_size;
                    }
                    
                    // Same membership test as the count row, against the sum list.
                    if(sum.contains((sum.get(0) instanceof Long) ? new Long(Long.parseLong(c.COLUMN_ID)) : c.COLUMN_ID) ||
                       (!fromTabularReport && isColumnExists(sum, c.COLUMN_INDEX)))
                    {
                        textField = new JRDesignTextField();
                        textField.setBlankWhenNull(true);
                        textField.setX(startX);
                        textField.setY(startY);
                        textField.setWidth(width);
                        textField.setHeight(height);
                        textField.setHorizontalTextAlign(HorizontalTextAlignEnum.RIGHT);
                        textField.setStyle(boldStyle);

                        expression = new JRDesignExpression();  
                        // Time sums are passed through TimeFormat.format, so the field holds a
                        // String.
                        if ("java.sql.Time".equals(type))
                        {
                           expression.setText("com.adventnet.servicedesk.reports.utils.TimeFormat.format($V{group_"+ fieldIdentifier +"_sum})");
                           expression.setValueClassName("java.lang.String");
                        }
                        else if ("javax.lang.Memory".equals(type))
                        {
                           expression.setValueClassName("java.lang.String"); 
                           // A null sum shows "0 b"; otherwise the long value is passed to
                           // ReportUtil.convert and the field holds a String.
                           expression.setText("$V{group_"+ fieldIdentifier +"_sum} == null ? new Long(0) + \" b\": com.adventnet.servicedesk.reports.utils.ReportUtil.convert($V{group_"+ fieldIdentifier +"_sum}.longValue())");
                        }
                        else if ("java.lang.Double".equals(type))
                        {
                           expression.setValueClassName("java.lang.String");
                           // Double sums go through DefaultReportCustomizer.formatDoubleCell with
                           // a second argument of 0, and the field holds a String.
                           expression.setText(DefaultReportCustomizer.formatDoubleCell("$V{group_"+ fieldIdentifier +"_sum}", 0));
                        }
                        else
                        {
                           // Other types print the variable directly, using the column's type, or
                           // String after the Text, Clob and Object rewrite.
                           expression.setText("$V{group_"+ fieldIdentifier +"_sum}");
                           expression.setValueClassName(type); 
                        }
                        textField.setExpression(expression);
                        band.addElement(textField); 

                        reset = true;
                    }
                
                    startX += width;
                }
            }
            
            if(reset){    
                startY += 20;
                startX = 41;
                reset = false;                            
            } 
        }
        
        // Average row, formatted like the sum row plus an extra branch for Long columns.
        if(avg != null && avg.size() > 0){
            staticText = new JRDesignStaticText();
            staticText.setX(0);
            staticText.setY(startY);
            staticText.setWidth(40);
            staticText.setHeight(15);
            staticText.setHorizontalTextAlign(HorizontalTextAlignEnum.LEFT);
            staticText.setStyle(boldStyle);
            staticText.setText(avgi18n);
            band.addElement(staticText);
                   
            ColumnData c = null;
            String type = null;
            for(int ci = 0; ci < ch.size(); ci++){
                if(fromTabularReport){
                    c = (ColumnData) col_details.get(ch.get(ci));
                }else{
                    c = (ColumnData) ch.get(ci);
                }
               
                if(c != null){         
                    String fieldIdentifier = (fromTabularReport) ? JasperExpressionUtil.getColumnIdentifier(c) : "SDFIELD_"+c.COLUMN_INDEX;
                    type = c.DATA_TYPE;
                    if ("java.lang.String".equals(type))
                    {
                        width = stextfield_size;
                    }
                    else if ("javax.lang.Text".equals(type) || "java.sql.Clob".equals(type) || "java.lang.Object".equals(type)) 
                    {
                        width = textfield_size;
                        type = "java.lang.String";
                    }
                    else if ("javax.lang.Memory".equals(type)) 
                    {
                        width = numberfield_size;
                    }
                    else if ("java.util.Date".equals(type) || (dateColIndex != null && dateColIndex.contains(new Integer(c.COLUMN_INDEX))))
                    {
                        width = datefield_size;
                    }
                    else if ("java.sql.Time".equals(type)) 
                    {
                        width = timefield_size;                    
                    }
                    else if ("java.sql.Timestamp".equals(type))
                    {
                        width = stextfield_size;
                    }
                    else
                    {
                        width = numberfield_size;
                    }
                    
                    // Same membership test, against the average list.
                    if(avg.contains((avg.get(0) instanceof Long) ? new Long(Long.parseLong(c.COLUMN_ID)) : c.COLUMN_ID) ||
                       (!fromTabularReport && isColumnExists(avg, c.COLUMN_INDEX)))
                    {
                        textField = new JRDesignTextField();
                        textField.setBlankWhenNull(true);
                        textField.setX(startX);
                        textField.setY(startY);
                        textField.setWidth(width);
                        textField.setHeight(height);
                        textField.setHorizontalTextAlign(HorizontalTextAlignEnum.RIGHT);
                        textField.setStyle(boldStyle);

                        expression = new JRDesignExpression();  
                        if ("java.sql.Time".equals(type))
                        {
                           expression.setText("com.adventnet.servicedesk.reports.utils.TimeFormat.format($V{group_"+ fieldIdentifier +"_avg})");
                           expression.setValueClassName("java.lang.String");
                        }
                        else if ("javax.lang.Memory".equals(type))
                        {
                           expression.setValueClassName("java.lang.String"); 
                           expression.setText("$V{group_"+ fieldIdentifier +"_avg} == null ? new Long(0) + \" b\": com.adventnet.servicedesk.reports.utils.ReportUtil.convert($V{group_"+ fieldIdentifier +"_avg}.longValue())");
                        }
                        else if ("java.lang.Double".equals(type))
                        {
                           expression.setValueClassName("java.lang.String");
                           expression.setText(DefaultReportCustomizer.formatDoubleCell("$V{group_"+ fieldIdentifier +"_avg}", 0));
                        }
                        // Averages of Long columns are shown as doubles unless that is disabled
                        else if(!ReportUtil.getInstance().isReportAverageAsDoubleDisabled() && "java.lang.Long".equals(type))
                        {
                           expression.setValueClassName("java.lang.Double");
                           // This branch calls the one-argument formatDoubleCell and declares the
                           // value class as Double, whereas the Double branch above passes 0 and
                           // declares String.
                           expression.setText(DefaultReportCustomizer.formatDoubleCell("$V{group_"+ fieldIdentifier +"_avg}"));
                        }    
                        else
                        {
                           // Reached when the Long branch is disabled by ReportUtil or the type is
                           // not Long; the average variable is printed with the column's own type.
                           expression.setValueClassName(type);
                           expression.setText("$V{group_"+ fieldIdentifier +"_avg}");
                        }
                        textField.setExpression(expression);
                        band.addElement(textField); 

                        reset = true;
                    }
                
                    startX += width;
                }
            }
            
            if(reset){    
                startY += 20;
                startX = 41;
                reset = false;                            
            }
        }   
        
        // Minimum row, formatted exactly like the sum row but reading the _min variable.
        if(min != null && min.size() > 0){
            staticText = new JRDesignStaticText();
            staticText.setX(0);
            staticText.setY(startY);
            staticText.setWidth(40);
            staticText.setHeight(15);
            staticText.setHorizontalTextAlign(HorizontalTextAlignEnum.LEFT);
            staticText.setStyle(boldStyle);
            staticText.setText(mini18n);
            band.addElement(staticText);
            
            ColumnData c = null;
            String type = null;
            for(int ci = 0; ci < ch.size(); ci++){
                if(fromTabularReport){
                    c = (ColumnData) col_details.get(ch.get(ci));
                }else{
                    c = (ColumnData) ch.get(ci);
                }
                
                if(c != null){ 
                    String fieldIdentifier = (fromTabularReport) ? JasperExpressionUtil.getColumnIdentifier(c) : "SDFIELD_"+c.COLUMN_INDEX;
                    type = c.DATA_TYPE;
                    if ("java.lang.String".equals(type))
                    {
                        width = stextfield_size;
                    }
                    else if ("javax.lang.Text".equals(type) || "java.sql.Clob".equals(type) || "java.lang.Object".equals(type)) 
                    {
                        width = textfield_size;
                        type = "java.lang.String";
                    }
                    else if ("javax.lang.Memory".equals(type)) 
                    {
                        width = numberfield_size;
                    }
                    else if ("java.util.Date".equals(type) || (dateColIndex != null && dateColIndex.contains(new Integer(c.COLUMN_INDEX))))
                    {
                        width = datefield_size;
                    }
                    else if ("java.sql.Time".equals(type)) 
                    {
                        width = timefield_size;                    
                    }
                    else if ("java.sql.Timestamp".equals(type))
                    {
                        width = stextfield_size;
                    }
                    else
                    {
                        width = numberfield_size;
                    }
                    
                    // Same membership test, against the minimum list.
                    if(min.contains((min.get(0) instanceof Long) ? new Long(Long.parseLong(c.COLUMN_ID)) : c.COLUMN_ID) ||
                       (!fromTabularReport && isColumnExists(min, c.COLUMN_INDEX)))
                    {
                        textField = new JRDesignTextField();
                        textField.setBlankWhenNull(true);
                        textField.setX(startX);
                        textField.setY(startY);
                        textField.setWidth(width);
                        textField.setHeight(height);
                        textField.setHorizontalTextAlign(HorizontalTextAlignEnum.RIGHT);
                        textField.setStyle(boldStyle);

                        expression = new JRDesignExpression();  
                        if ("java.sql.Time".equals(type))
                        {
                           expression.setText("com.adventnet.servicedesk.reports.utils.TimeFormat.format($V{group_"+ fieldIdentifier +"_min})");
                           expression.setValueClassName("java.lang.String");
                        }
                        else if ("javax.lang.Memory".equals(type))
                        {
                           expression.setValueClassName("java.lang.String");
                           // A null minimum shows "0 b"; otherwise the value is converted by
                           // ReportUtil.convert.
                           expression.setText("$V{group_"+ fieldIdentifier +"_min} == null ? new Long(0) + \" b\": com.adventnet.servicedesk.reports.utils.ReportUtil.convert($V{group_"+ fieldIdentifier +"_min}.longValue())");
                        }
                        else if ("java.lang.Double".equals(type))
                        {
                           expression.setValueClassName("java.lang.String");
                           expression.setText(DefaultReportCustomizer.formatDoubleCell("$V{group_"+ fieldIdentifier +"_min}", 0));
                        }
                        else if ("java.util.Date".equals(type))
                        {
                           expression.setValueClassName("java.lang.String");
                           expression.setText(ReportUtil.getInstance().getExpressionTextTimeZoneBased("$V{group_"+ fieldIdentifier +"_min}", defaultNullValue, dformat));
                        }
                        else
                        {
                           expression.setText("$V{group_"+ fieldIdentifier +"_min}");
                           expression.setValueClassName(type); 
                        }
                        textField.setExpression(expression);
                        band.addElement(textField); 

                        reset = true;
                    }
                
                    startX += width;
                }
            }
                    
            if(reset){    
                startY += 20;
                startX = 41;
                reset = false;                            
            } 
        }   
        
        // Maximum row, the last one; it reads the _max variable and formats like the sum row.
        if(max != null && max.size() > 0){
            staticText = new JRDesignStaticText();
            staticText.setX(0);
            staticText.setY(startY);
            staticText.setWidth(40);
            staticText.setHeight(15);
            staticText.setHorizontalTextAlign(HorizontalTextAlignEnum.LEFT);
            staticText.setStyle(boldStyle);
            staticText.setText(maxi18n);
            band.addElement(staticText);
                       
            ColumnData c = null;
            String type = null;
            for(int ci = 0; ci < ch.size(); ci++){
                if(fromTabularReport){
                    c = (ColumnData) col_details.get(ch.get(ci));
                }else{
                    c = (ColumnData) ch.get(ci);
                }
               
                if(c != null){
                    String fieldIdentifier = (fromTabularReport) ? JasperExpressionUtil.getColumnIdentifier(c) : "SDFIELD_"+c.COLUMN_INDEX;
                    type = c.DATA_TYPE;
                    if ("java.lang.String".equals(type))
                    {
                        width = stextfield_size;
                    }
                    else if ("javax.lang.Text".equals(type) || "java.sql.Clob".equals(type) || "java.lang.Object".equals(type)) 
                    {
                        width = textfield_size;
                        type = "java.lang.String";
                    }
                    else if ("javax.lang.Memory".equals(type)) 
                    {
                        width = numberfield_size;
                    }
                    else if ("java.util.Date".equals(type) || (dateColIndex != null && dateColIndex.contains(new Integer(c.COLUMN_INDEX))))
                    {
                        width = datefield_size;
                    }
                    else if ("java.sql.Time".equals(type)) 
                    {
                        width = timefield_size;                    
                    }
                    else if ("java.sql.Timestamp".equals(type))
                    {
                        width = stextfield_size;
                    }
                    else
                    {
                        width = numberfield_size;
                    }
                    
                    // Same membership test, against the maximum list.
                    if(max.contains((max.get(0) instanceof Long) ? new Long(Long.parseLong(c.COLUMN_ID)) : c.COLUMN_ID) ||
                       (!fromTabularReport && isColumnExists(max, c.COLUMN_INDEX)))
                    {
                        textField = new JRDesignTextField();
                        textField.setBlankWhenNull(true);
                        textField.setX(startX);
                        textField.setY(startY);
                        textField.setWidth(width);
                        textField.setHeight(height);
                        textField.setHorizontalTextAlign(HorizontalTextAlignEnum.RIGHT);
                        textField.setStyle(boldStyle);

                        expression = new JRDesignExpression();  
                        if ("java.sql.Time".equals(type))
                        {
                           expression.setText("com.adventnet.servicedesk.reports.utils.TimeFormat.format($V{group_"+ fieldIdentifier +"_max})");
                           expression.setValueClassName("java.lang.String");
                        }
                        else if ("javax.lang.Memory".equals(type))
                        {
                           expression.setValueClassName("java.lang.String");
                           // A null maximum shows "0 b"; otherwise the value is converted by
                           // ReportUtil.convert.
                           expression.setText("$V{group_"+ fieldIdentifier +"_max} == null ? new Long(0) + \" b\": com.adventnet.servicedesk.reports.utils.ReportUtil.convert($V{group_"+ fieldIdentifier +"_max}.longValue())");
                        }
                        else if ("java.lang.Double".equals(type))
                        {
                           expression.setValueClassName("java.lang.String");
                           expression.setText(DefaultReportCustomizer.formatDoubleCell("$V{group_"+ fieldIdentifier +"_max}", 0));
                        }
                        else if ("java.util.Date".equals(type))
                        {
                           expression.setValueClassName("java.lang.String");
                           expression.setText(ReportUtil.getInstance().getExpressionTextTimeZoneBased("$V{group_"+ fieldIdentifier +"_max}", defaultNullValue, dformat));
                        }
                        else
                        {
                           expression.setText("$V{group_"+ fieldIdentifier +"_max}");
                           expression.setValueClassName(type); 
                        }
                        textField.setExpression(expression);
                        band.addElement(textField); 

                        reset = true;
                    }
                
                    startX += width;
                }
            }             
            
            if(reset){    
                startY += 20;
                startX = 41;
                reset = false;                            
            }       
        }
        
        // True tells the caller that the band's height was set for at least one summary row.
        return true;        
    }
    
    /**
     * Returns true when some ColumnData in cols has the given COLUMN_INDEX; a null list or null
     * entries give no match. Every element is cast to ColumnData, so the list must hold ColumnData
     * objects. setGroupFooterData calls it only outside tabular mode, and only after contains has
     * missed.
     */
    private boolean isColumnExists(ArrayList cols, int columnIndex) throws Exception
    {
        if (cols != null)
        {
            int size = cols.size();
            for (int i = 0 ; i < size ; i++)
            {
                ColumnData c = (ColumnData) cols.get(i);
                // Matching is by index alone, so any ColumnData with the same index counts as the
                // column, whatever its id.
                if (c != null && c.COLUMN_INDEX == columnIndex)
                {
                    return true;
                }
            }
        }
        return false;
    }

	/*
	 * Builds JasperReports group-level aggregate variables for report columns and registers them on
	 * the report design, copying each into a separate Excel design when that option is on. Each of the
	 * five column lists becomes variables of one calculation kind, and all of them reset at the
	 * boundary of the one group held in the group field. A column arrives either directly as a
	 * ColumnData or, for tabular reports, as a key looked up in col_details. The design fields and
	 * group must be set before setGroupVariables runs, because it uses them directly.
	 */
	/*
	 * Adds group-level count, sum, average, minimum and maximum variables. Duplicate
	 * variables are logged and skipped.
	 */
	private void setGroupVariables( ArrayList cnt, ArrayList sum, ArrayList avg, ArrayList min , ArrayList max ,boolean fromTabularReport ) throws Exception{
		ColumnData c=null;
		JRDesignExpression expression;
		JRDesignVariable variable=null;

		// Starts as the column's declared class name and may be remapped below. The variable and
		// its expression are both typed with the remapped value.
		String data_type =null;
		int i =0;
		// A null list is skipped, and an empty list adds nothing; the same holds for the other
		// four lists.
		if(cnt!=null){
			for(i=0;i<cnt.size();i++){
				// A fresh expression is built for each column because each variable keeps its own
				// expression object.
				expression = new JRDesignExpression();
				if(fromTabularReport){
					// A key with no entry in col_details gives null, and that column is skipped by
					// the check below.
					c=(ColumnData)col_details.get(cnt.get(i));
				}else{
					c=(ColumnData)cnt.get(i);
				}
				if(c != null){
					// Non-tabular columns are addressed by index. For example, COLUMN_INDEX 3
					// gives SDFIELD_3, which must match a field name declared in the design.
					String fieldIdentifier = fromTabularReport ? JasperExpressionUtil.getColumnIdentifier(c) : "SDFIELD_"+c.COLUMN_INDEX;
					data_type=c.DATA_TYPE;
					// Time values are typed as Long and cut to whole thousands. For example, 12345
					// becomes 12345/1000 = 12, and 12 * 1000 = 12000.
					if("java.sql.Time".equals(data_type)){
						data_type="java.lang.Long";
						expression.setText("new Long(Math.round($F{"+fieldIdentifier+"}.longValue()/1000l) * 1000l)");
					}
					else if("javax.lang.Text".equals(data_type)||"java.sql.Clob".equals(data_type)||"java.lang.Object".equals(data_type)){
						data_type="java.lang.String";
						expression.setText("$F{"+fieldIdentifier+"}");
					}else if("javax.lang.Memory".equals(data_type)){
						expression.setText("$F{"+fieldIdentifier+"}");
						data_type="java.lang.Long";
					}else{
						expression.setText("$F{"+fieldIdentifier+"}");
					}
					variable = new JRDesignVariable();
					// The name joins the identifier and the calculation suffix, for example
					// group_SDFIELD_3_cnt. The same column can appear in several lists without a
					// name clash, but listing it twice in one list gives a duplicate name.
					variable.setName("group_" + fieldIdentifier + "_cnt");
					// A count is a number whatever the column's type.
					variable.setValueClassName("java.lang.Long");
					variable.setResetType(ResetTypeEnum.GROUP);
					variable.setResetGroup(group);
					variable.setCalculation(CalculationEnum.COUNT);
					// The expression's value class is the remapped column type.
					expression.setValueClassName(data_type);
					variable.setExpression(expression);
					try
					{
						jd.addVariable(variable);
						if(customizedExcel) {
							// The clone is added only after the main design accepted the variable,
							// so a rejected variable reaches neither design.
							excelJasperDesign.addVariable((JRDesignVariable)variable.clone());
						}
					}
					catch(JRException e){	
						logger.log(Level.INFO,"Report :: Caught duplicate variable exception");
					}
				}
			}
		}
		if(sum != null){
			for(i = 0; i < sum.size(); i++){
				if(fromTabularReport){
					c=(ColumnData)col_details.get(sum.get(i));
				}else{
					c=(ColumnData)sum.get(i);
				}
				if(c != null){
					String fieldIdentifier = fromTabularReport ? JasperExpressionUtil.getColumnIdentifier(c) : "SDFIELD_"+c.COLUMN_INDEX;
					data_type=c.DATA_TYPE;
					expression = new JRDesignExpression();
					if("java.sql.Time".equals(data_type)){
						data_type="java.lang.Long";
						expression.setText("new Long(Math.round($F{"+fieldIdentifier+"}.longValue()/1000l) * 1000l)");
					}
					else if("javax.lang.Text".equals(data_type)||"java.sql.Clob".equals(data_type)||"java.lang.Object".equals(data_type)){
						data_type="java.lang.String";
						expression.setText("$F{"+fieldIdentifier+"}");
					}else if("javax.lang.Memory".equals(data_type)){
						expression.setText("$F{"+fieldIdentifier+"}");
						data_type="java.lang.Long";
					}else{
						expression.setText("$F{"+fieldIdentifier+"}");
					}
					variable = new JRDesignVariable();
					// Same mapping as the count block, but with a _sum suffix and a SUM
					// calculation.
					variable.setName("group_" + fieldIdentifier + "_sum");
					variable.setValueClassName(data_type);
					variable.setResetType(ResetTypeEnum.GROUP);
					variable.setResetGroup(group);
					variable.setCalculation(CalculationEnum.SUM);
					expression.setValueClassName(data_type);
					variable.setExpression(expression);
					try
					{
						jd.addVariable(variable);
						if(customizedExcel) {
							excelJasperDesign.addVariable((JRDesignVariable)variable.clone());
						}
					}
					catch(JRException e){	
						logger.log(Level.INFO,"Report :: Caught duplicate variable exception");
					}
				}
			}
		}
		if(avg != null){
			for(i = 0; i < avg.size(); i++){
				if(fromTabularReport){
					c=(ColumnData)col_details.get(avg.get(i));
				}else{
					c=(ColumnData)avg.get(i);
				}
				if(c != null){
					String fieldIdentifier = fromTabularReport ? JasperExpressionUtil.getColumnIdentifier(c) : "SDFIELD_"+c.COLUMN_INDEX;
					data_type=c.DATA_TYPE;
					expression = new JRDesignExpression();
					if("java.sql.Time".equals(data_type)){
						data_type="java.lang.Long";
						expression.setText("new Long(Math.round($F{"+fieldIdentifier+"}.longValue()/1000l) * 1000l)");
					}
					else if("javax.lang.Text".equals(data_type)||"java.sql.Clob".equals(data_type)||"java.lang.Object".equals(data_type)){
						data_type="java.lang.String";
						expression.setText("$F{"+fieldIdentifier+"}");
					}else if("javax.lang.Memory".equals(data_type)){
						expression.setText("$F{"+fieldIdentifier+"}");
						data_type="java.lang.Long";
					}else if(!ReportUtil.getInstance().isReportAverageAsDoubleDisabled() && "java.lang.Long".equals(data_type) ){
						expression.setText("new Double($F{"+fieldIdentifier+"}.doubleValue())");
						data_type="java.lang.Double";
					}else{
						expression.setText("$F{"+fieldIdentifier+"}");
					}
					variable = new JRDesignVariable();
					variable.setName("group_" + fieldIdentifier + "_avg");
					variable.setValueClassName(data_type);
					variable.setResetType(ResetTypeEnum.GROUP);
					variable.setResetGroup(group);
					// Only the average block has the extra Long-to-Double branch above; the other
					// four blocks share the same four-way type mapping.
					variable.setCalculation(CalculationEnum.AVERAGE);
					expression.setValueClassName(data_type);
					variable.setExpression(expression);
					try
					{
						jd.addVariable(variable);
						if(customizedExcel) {
							excelJasperDesign.addVariable((JRDesignVariable)variable.clone());
						}
					}
					catch(JRException e){	
						logger.log(Level.INFO,"Report :: Caught duplicate variable exception");
					}
				}
			}
		}
		if(min != null){
			for(i = 0; i < min.size(); i++){
				if(fromTabularReport){
					c=(ColumnData)col_details.get(min.get(i));
				}else{
					c=(ColumnData)min.get(i);
				}
				if(c != null){
					String fieldIdentifier = fromTabularReport ? JasperExpressionUtil.getColumnIdentifier(c) : "SDFIELD_"+c.COLUMN_INDEX;
					data_type=c.DATA_TYPE;
					expression = new JRDesignExpression();
					if("java.sql.Time".equals(data_type)){
						data_type="java.lang.Long";
						expression.setText("new Long(Math.round($F{"+fieldIdentifier+"}.longValue()/1000l) * 1000l)");
					}
					else if("javax.lang.Text".equals(data_type)||"java.sql.Clob".equals(data_type)||"java.lang.Object".equals(data_type)){
						data_type="java.lang.String";
						expression.setText("$F{"+fieldIdentifier+"}");
					}else if("javax.lang.Memory".equals(data_type)){
						expression.setText("$F{"+fieldIdentifier+"}");
						data_type="java.lang.Long";
					}else if("java.util.Date".equals(data_type)||"java.sql.Timestamp".equals(data_type)){
						// Date fields hold milliseconds, or dates in the Excel design, and timestamp fields text.
						expression.setText("$F{"+fieldIdentifier+"}");
						data_type="java.util.Date".equals(data_type) ? "java.lang.Comparable" : "java.lang.String";
					}else{
						expression.setText("$F{"+fieldIdentifier+"}");
					}
					variable = new JRDesignVariable();
					variable.setName("group_" + fieldIdentifier + "_min");
					variable.setValueClassName(data_type);
					variable.setResetType(ResetTypeEnum.GROUP);
					variable.setResetGroup(group);
					// LOWEST keeps the smallest value seen since the group last reset. It is named
					// with a _min suffix.
					variable.setCalculation(CalculationEnum.LOWEST);
					expression.setValueClassName(data_type);
					variable.setExpression(expression);
					try
					{
						jd.addVariable(variable);
						if(customizedExcel) {
							excelJasperDesign.addVariable((JRDesignVariable)variable.clone());
						}
					}
					catch(JRException e){	
						logger.log(Level.INFO,"Report :: Caught duplicate variable exception");
					}
				}
			}
		}
		if(max!=null){ 
			for(i=0;i<max.size();i++){
				if(fromTabularReport){
					c=(ColumnData)col_details.get(max.get(i));
				}else{
					c=(ColumnData)max.get(i);
				}
				if(c!=null){
					String fieldIdentifier = fromTabularReport ? JasperExpressionUtil.getColumnIdentifier(c) : "SDFIELD_"+c.COLUMN_INDEX;
					data_type=c.DATA_TYPE;
					expression = new JRDesignExpression();
					if("java.sql.Time".equals(data_type)){
						data_type="java.lang.Long";
						expression.setText("new Long(Math.round($F{"+fieldIdentifier+"}.longValue()/1000l) * 1000l)");
					}
					else if("javax.lang.Text".equals(data_type)||"java.sql.Clob".equals(data_type)||"java.lang.Object".equals(data_type)){
						data_type="java.lang.String";
						expression.setText("$F{"+fieldIdentifier+"}");
					}else if("javax.lang.Memory".equals(data_type)){
						expression.setText("$F{"+fieldIdentifier+"}");
						data_type="java.lang.Long";
					}else if("java.util.Date".equals(data_type)||"java.sql.Timestamp".equals(data_type)){
						// Date fields hold milliseconds, or dates in the Excel design, and timestamp fields text.
						expression.setText("$F{"+fieldIdentifier+"}");
						data_type="java.util.Date".equals(data_type) ? "java.lang.Comparable" : "java.lang.String";
					}else{
						expression.setText("$F{"+fieldIdentifier+"}");
					}
					variable = new JRDesignVariable();
					variable.setName("group_" + fieldIdentifier + "_max");
					variable.setValueClassName(data_type);
					variable.setResetType(ResetTypeEnum.GROUP);
					variable.setResetGroup(group);
					// HIGHEST keeps the largest value seen since the group last reset. It is named
					// with a _max suffix, and failures are logged and skipped as in the other
					// blocks.
					variable.setCalculation(CalculationEnum.HIGHEST);
					expression.setValueClassName(data_type);
					variable.setExpression(expression);
					try
					{
						jd.addVariable(variable);
						if(customizedExcel) {
							excelJasperDesign.addVariable((JRDesignVariable)variable.clone());
						}
					}
					catch(JRException e){	
						logger.log(Level.INFO,"Report :: Caught duplicate variable exception");
					}
				}
			}
		}
	}

	/*
	 * Builds the JasperReports summary band that prints Count, Sum, Avg, Min and Max rows under a
	 * report's columns. addReportFooter counts which aggregate lists are non-empty and sizes one band
	 * from that count. It draws a shaded heading with a rule beneath it, then handles each aggregate
	 * in a fixed order. For each one it walks the column keys in ch, resolves them through
	 * col_details, and places a right-aligned value under every column listed for that aggregate. The
	 * band is set as the summary of jd and, when customizedExcel is set, a clone goes to
	 * excelJasperDesign before setReportVariables receives the same lists. jd, boldStyle and
	 * col_details must be populated before the call.
	 */
	/**
	 * ch holds column keys in display order; cnt, sum, avg, min and max hold the column ids to
	 * aggregate, all of one element type (Long or the raw COLUMN_ID form). When metricsJSON is
	 * non-null, values are quoted literals taken from it; when null, they are expressions over
	 * per-column report variables.
	 */
	public void addReportFooter(ArrayList ch, ArrayList cnt, ArrayList sum, ArrayList avg, ArrayList min, ArrayList max, JSONObject metricsJSON) throws Exception
	{
		// Only lists that are non-null and non-empty count; the total drives the band height and
		// whether anything is built at all.
		int summary_count = 0; // Counts the number of Summary fields to be displayed.
		if (cnt != null && cnt.size() > 0)
		{
			summary_count++;
		}
		if (sum != null && sum.size() > 0)
		{
			summary_count++;
		}
		if (min != null && min.size() > 0)
		{
			summary_count++;
		}
		if (max != null && max.size() > 0)
		{
			summary_count++;
		}
		if (avg != null && avg.size() > 0)
		{
			summary_count++;
		}
		// With every list null or empty, the method returns without setting a summary on jd and
		// without calling setReportVariables.
		if (summary_count > 0)
		{
			// startX 41 leaves room for the 40-wide row label at x 0; startY 28 places the first
			// row below the heading (y 3, height 15) and the rule at y 19.
			int startX = 41;
			int startY = 28;
			int width = 0;
			int height = 15;
			boolean reset = false;
			ColumnData c = null;
			
			JRDesignBand band = new JRDesignBand();
			// 20 points per aggregate row plus 45 for the heading area; e.g. with Count, Sum and
			// Max present the height is 105, and the third row starts at y 68 and ends at 83.
			band.setHeight(((summary_count) * 20) + 45);
			
			// One-point horizontal rule under the heading, as wide as column_width.
			JRDesignLine line = new JRDesignLine();
			line.setX(1);
			line.setY(19);
			line.setWidth(column_width);
			line.setHeight(1);
			band.addElement(line);
			
			JRDesignStaticText staticText = new JRDesignStaticText();
			staticText.setX(1);
			staticText.setY(3);
			staticText.setWidth(column_width);
			staticText.setHeight(15);
			staticText.setHorizontalTextAlign(HorizontalTextAlignEnum.LEFT);
			
			staticText.setStyle(boldStyle);
			staticText.setMode(ModeEnum.OPAQUE);
			staticText.setText(reportSummaryi18n);
			// Opaque mode above is what makes this background colour visible behind the heading
			// text.
			staticText.setBackcolor(new Color(222,226,246));
			staticText.setForecolor(new Color(0,0,0));
			band.addElement(staticText);
			
			// Count row: its label goes at the current startY even if no column ends up matching.
			if (cnt != null && cnt.size() > 0)
			{
				staticText = new JRDesignStaticText();
				staticText.setX(0);
				staticText.setY(startY);
				staticText.setWidth(40);
				staticText.setHeight(15);
				staticText.setHorizontalTextAlign(HorizontalTextAlignEnum.LEFT);
				
				staticText.setStyle(boldStyle);
				staticText.setText(counti18n);
				band.addElement(staticText);
				
				JRDesignTextField textField = null;
				JRDesignExpression expression;
				String data_type = null;
				// startX runs across columns left to right and only resets after the row, so value
				// positions depend on the order of ch.
				for (int columnIndex = 0; columnIndex < ch.size(); columnIndex++) 
				{
	   		  		c = (ColumnData) col_details.get(ch.get(columnIndex));
					if (c != null)
					{
	   					data_type = c.DATA_TYPE;
	   					// Chooses the display width from the column's data type; Text, Clob and
	   					// Object are also rewritten to String so they get a String value class
	   					// further down.
	   					if ("java.lang.String".equals(data_type))
	   		   			{
	   		   				width = stextfield_size;
	   		   			}
	   		   			else if ("javax.lang.Text".equals(data_type) || "java.sql.Clob".equals(data_type) || "java.lang.Object".equals(data_type))
	   		   			{
	   		   				width = textfield_size;
	   		   				data_type = "java.lang.String";
	   		   			}
	   		   			else if ("javax.lang.Memory".equals(data_type))
	   		   			{
	   		   				width = numberfield_size;
	   		   			}
	   		   			else if ("java.util.Date".equals(data_type))
	   		    		{
	   		    			width = datefield_size;
	   		    		}
	   		    		else if ("java.sql.Time".equals(data_type))
	   		    		{
	   		    			width = timefield_size;
	   		    		}
	   		    		else if ("java.sql.Timestamp".equals(data_type))
	   		    		{
	   		    			width = stextfield_size;
	   		    		}
	   		    		else
	   		    		{
	   		       			width = numberfield_size;
	   		    		}
	   		   		
						// The element type of the first entry picks the comparison form: for a
						// Long list COLUMN_ID is parsed, e.g. cnt [5L, 9L] with COLUMN_ID "9"
						// gives 9L and matches. Long.parseLong throws NumberFormatException for a
						// non-numeric id, which leaves the method.
						if (cnt.contains(cnt.get(0) instanceof Long?Long.parseLong(c.COLUMN_ID):c.COLUMN_ID))
						{
							textField = new JRDesignTextField();
							// Blank when null keeps an empty cell instead of the text "null" when
							// the count variable has no value.
							textField.setBlankWhenNull(true);
		   					textField.setX(startX);
		   					textField.setY(startY);
		   		    		textField.setWidth(width);
		   		    		textField.setHeight(height);
		   		    
		   		    		textField.setHorizontalTextAlign(HorizontalTextAlignEnum.RIGHT);
		   		
		   		    		textField.setStyle(boldStyle);
		   		    		expression = new JRDesignExpression();
		   		    		// Time and Memory counts are typed as Long; every other type keeps its
		   		    		// (possibly rewritten) data_type as the value class.
		   		    		if ("java.sql.Time".equals(data_type))
		   			   		{
		   		     			expression.setValueClassName("java.lang.Long");
		   			   		}
		   		    		else if ("javax.lang.Memory".equals(data_type))
		   		    		{
		   		     			expression.setValueClassName("java.lang.Long");
		   			   		}
		   			   		else
		   			   		{
		   			   			expression.setValueClassName(data_type);
		   			   		}
							// The value becomes a quoted literal of the string stored under
							// "count(<id>)", escaped by getSafeJavaStringLiteral so it compiles as
							// Java source. org.json getString throws when that key is absent,
							// unlike the Sum, Avg, Min and Max rows, which fall back to zero.
							if(metricsJSON != null) {
								expression.setValueClass(String.class);
								expression.setText("\""+JasperExpressionUtil.getSafeJavaStringLiteral(metricsJSON.getString("count("+ c.COLUMN_ID +")"))+"\"");
							} else {
	   					    		// Refers to a variable named report_<identifier>_cnt; the
	   					    		// variable itself must be declared in the design for the
	   					    		// expression to compile.
	   					    		expression.setText("$V{report_" + JasperExpressionUtil.getColumnIdentifier(c) + "_cnt}");
							}
		   		    		textField.setExpression(expression);
	   						band.addElement(textField);
	   					
	   						// Records that this row received at least one value so the row below
	   						// moves down.
	   						reset = true;
						}
		   				// Advances even for columns not in the list, keeping later values aligned
		   				// under their own columns.
		   				startX += width;
					}
	   			}
				// A row only consumes vertical space when a value was placed; then x returns to 41
				// for the next aggregate.
				if (reset)
				{
					startY +=20;
					startX = 41;
					reset = false;
				}
			}
		
			// Sum row, laid out exactly like Count but with type-specific formatting of the value.
			if (sum != null && sum.size() > 0)
			{
				staticText = new JRDesignStaticText();
				staticText.setX(0);
				staticText.setY(startY);
				staticText.setWidth(40);
				staticText.setHeight(15);
				staticText.setHorizontalTextAlign(HorizontalTextAlignEnum.LEFT);
				
				staticText.setStyle(boldStyle);
				staticText.setText(sumi18n);
				band.addElement(staticText);
				
				JRDesignTextField textField = null;
				JRDesignExpression expression;
				String data_type = null;
				for (int columnIndex = 0; columnIndex < ch.size(); columnIndex++) 
				{
	   		  		c = (ColumnData) col_details.get(ch.get(columnIndex));
					if (c != null)
					{
	   					data_type = c.DATA_TYPE;
		   	   			if ("java.lang.String".equals(data_type))
		   	   			{
		   	   				width = stextfield_size;
		   	   			}
	   		   			else if ("javax.lang.Text".equals(data_type) || "java.sql.Clob".equals(data_type) || "java.lang.Object".equals(data_type))
	   		    		{
	   		   				width = textfield_size;
	   		    			data_type = "java.lang.String";
	   		    		}
	   		   			else if ("javax.lang.Memory".equals(data_type))
	   		   			{
	   		   				width = numberfield_size;
	   		   			}
	   		   			else if ("java.util.Date".equals(data_type))
	   		   			{
	   		    			width = datefield_size;
	   		   			}
	   		   			else if ("java.sql.Time".equals(data_type))
	   		   			{
	   		    			width = timefield_size;
	   		   			}
	   		   			else if ("java.sql.Timestamp".equals(data_type))
	   		   			{
	   		   				width = stextfield_size;
	   		   			}
	   		   			else
	   		   			{
	   		       			width = numberfield_size;
	   		   			}
						
						if (sum.contains(sum.get(0) instanceof Long?Long.parseLong(c.COLUMN_ID):c.COLUMN_ID))
						{
	   						textField = new JRDesignTextField();
							textField.setBlankWhenNull(true);
		   					textField.setX(startX);
		   					textField.setY(startY);
		   		    		textField.setWidth(width);
		   		    		textField.setHeight(height);
		   		    
		   		    		textField.setHorizontalTextAlign(HorizontalTextAlignEnum.RIGHT);
		   		
		   		    		textField.setStyle(boldStyle);
		   		    		expression = new JRDesignExpression();
		   		    		
							// Pre-computed mode: the key is "sum(<id>)"; a missing or JSON-null
							// entry shows the literal "0", and the value class is always String
							// here.
							if(metricsJSON != null) {
								String key = "sum("+ c.COLUMN_ID +")";
								if(metricsJSON.has(key) && !metricsJSON.isNull(key))
								{
									// Memory display types store an object under the key whose
									// "value" member holds the already formatted text.
									if ("Memory".equals(c.display_type))
									{
		   	 							expression.setText("\"" + JasperExpressionUtil.getSafeJavaStringLiteral(metricsJSON.getJSONObject(key).getString("value")) + "\"");
									}
	   								else
		   	 						{
			   	 						expression.setText("\"" + JasperExpressionUtil.getSafeJavaStringLiteral(metricsJSON.getString(key)) + "\"");
									}
								} 
								else
								{
									expression.setText("\"0\"");
								}
								expression.setValueClassName("java.lang.String");
							}
							else
							{
								// Variable mode: formatting is chosen by data_type after the
								// Text/Clob/Object rewrite, so those columns take the final branch
								// with a String value class.
								if ("java.sql.Time".equals(data_type))
			   					{
									// The expression text names TimeFormat.format, so it is
									// invoked at fill time on the summed variable and produces a
									// String.
									expression.setText("com.adventnet.servicedesk.reports.utils.TimeFormat.format($V{report_" + JasperExpressionUtil.getColumnIdentifier(c) + "_sum})");
									expression.setValueClassName("java.lang.String");
		   			   			}
								else if ("javax.lang.Memory".equals(data_type))
			   		 			{
									expression.setValueClassName("java.lang.String");
		   		    				// At fill time a null sum prints "0 b"; otherwise the long
		   		    				// value is passed to ReportUtil.convert, hence the String
		   		    				// value class.
		   		    				expression.setText("$V{report_" + JasperExpressionUtil.getColumnIdentifier(c) + "_sum} == null ? new Long(0) + \" b\": com.adventnet.servicedesk.reports.utils.ReportUtil.convert($V{report_" + JasperExpressionUtil.getColumnIdentifier(c) + "_sum}.longValue())");
								}
								else if ("java.lang.Double".equals(data_type))
								{
									expression.setValueClassName("java.lang.String");
									// formatDoubleCell receives the variable reference as text and
									// returns the expression text to use; the second argument here
									// is 0.
									expression.setText(DefaultReportCustomizer.formatDoubleCell("$V{report_" + JasperExpressionUtil.getColumnIdentifier(c) + "_sum}",0));
								}
								else
			   		 			{
		   	 						// Any other type shows the raw variable, typed with its own
		   	 						// data_type.
		   	 						expression.setText("$V{report_" + JasperExpressionUtil.getColumnIdentifier(c) + "_sum}");
			   	 					expression.setValueClassName(data_type);
		   			   			}
								
							}
		   		    		textField.setExpression(expression);
		   		    		band.addElement(textField);
		   		    
							reset = true;
						}
		   				startX += width;
					}
	   			}
				if (reset)
				{
					startY +=20;
					startX = 41;
					reset = false;
				}
			}
		
			// Avg row, same layout; it differs from Sum in its missing-value fallback and in how
			// Long columns are handled.
			if (avg != null && avg.size() > 0)
			{
				staticText = new JRDesignStaticText();
				staticText.setX(0);
				staticText.setY(startY);
				staticText.setWidth(40);
				staticText.setHeight(15);
				staticText.setHorizontalTextAlign(HorizontalTextAlignEnum.LEFT);
				
				staticText.setStyle(boldStyle);
				staticText.setText(avgi18n);
				band.addElement(staticText);
				
				JRDesignTextField textField = null;
				JRDesignExpression expression;
				String data_type = null;
				for (int columnIndex = 0; columnIndex < ch.size(); columnIndex++) 
				{
	   		  		c = (ColumnData) col_details.get(ch.get(columnIndex));
					if (c != null)
					{
	   					data_type = c.DATA_TYPE;
		   	   			if ("java.lang.String".equals(data_type))
		   	   			{
                           	width = stextfield_size;
                       	}
	   		    		else if ("javax.lang.Text".equals(data_type) || "java.sql.Clob".equals(data_type) || "java.lang.Object".equals(data_type))
	   		    		{
	   		   				width = textfield_size;
	   		    			data_type = "java.lang.String";
	   		    		}
	   		   			else if ("javax.lang.Memory".equals(data_type))
	   		   			{
	   		   				width = numberfield_size;
	   		   			}
	   		   			else if ("java.util.Date".equals(data_type))
	   		    		{
	   		    			width = datefield_size;
	   		    		}
	   		    		else if ("java.sql.Time".equals(data_type))
	   		    		{
	   		    			width = timefield_size;
	   		    		}
	   		    		else if ("java.sql.Timestamp".equals(data_type))
	   		    		{
	   		    			width = stextfield_size;
	   		    		}
	   		    		else
	   		    		{
	   		       			width = numberfield_size;
	   		    		}						
						if (avg.contains(avg.get(0) instanceof Long?Long.parseLong(c.COLUMN_ID):c.COLUMN_ID))
						{
	   						textField = new JRDesignTextField();
							textField.setBlankWhenNull(true);
		   					textField.setX(startX);
		   					textField.setY(startY);
		   		    		textField.setWidth(width);
		   		    		textField.setHeight(height);
		   		    
		   		    		textField.setHorizontalTextAlign(HorizontalTextAlignEnum.RIGHT);
		   		
		   		    		textField.setStyle(boldStyle);
		   		    		expression = new JRDesignExpression();
		   		    		
							if(metricsJSON != null) {
								String key = "avg("+ c.COLUMN_ID +")";
								// A missing or JSON-null "avg(<id>)" entry falls back to the
								// expression text 0.0 rather than the quoted "0" used by the other
								// rows.
								if(metricsJSON.has(key) && !metricsJSON.isNull(key))
								{
									if ("Memory".equals(c.display_type))
									{
		   	 							expression.setText("\"" + JasperExpressionUtil.getSafeJavaStringLiteral(metricsJSON.getJSONObject(key).getString("value")) + "\"");
									}
	   								else
		   	 						{
			   	 						expression.setText("\"" + JasperExpressionUtil.getSafeJavaStringLiteral(metricsJSON.getString(key)) + "\"");
									}
								} 
								else
								{
									expression.setText("0.0");
								}
								expression.setValueClassName("java.lang.String");
							}
							else
							{
								if ("java.sql.Time".equals(data_type))
			   					{
									expression.setText("com.adventnet.servicedesk.reports.utils.TimeFormat.format($V{report_" + JasperExpressionUtil.getColumnIdentifier(c) + "_avg})");
									expression.setValueClassName("java.lang.String");
		   			   			}
								else if ("javax.lang.Memory".equals(data_type))
			   		 			{
									expression.setValueClassName("java.lang.String");
                                     expression.setText("$V{report_" + JasperExpressionUtil.getColumnIdentifier(c) + "_avg} == null ? new Long(0) + \" b\": com.adventnet.servicedesk.reports.utils.ReportUtil.convert($V{report_" + JasperExpressionUtil.getColumnIdentifier(c) + "_avg}.longValue())");
								}
								else if ("java.lang.Double".equals(data_type)) 
								{
									expression.setValueClassName("java.lang.String");
									expression.setText(DefaultReportCustomizer.formatDoubleCell("$V{report_" + JasperExpressionUtil.getColumnIdentifier(c) + "_avg}",0));
								}
								else if(!ReportUtil.getInstance().isReportAverageAsDoubleDisabled() && "java.lang.Long".equals(data_type)) {
								    expression.setValueClassName("java.lang.Double");
								    expression.setText(DefaultReportCustomizer.formatDoubleCell("$V{report_" + JasperExpressionUtil.getColumnIdentifier(c) + "_avg}"));
								}
		   						else
			   		 			{
									expression.setText("$V{report_" + JasperExpressionUtil.getColumnIdentifier(c) + "_avg}");
			   						expression.setValueClassName(data_type);
		   			   			}
							}
							
		   		    		textField.setExpression(expression);
		   		    		band.addElement(textField);
		   		    
							reset = true;
						}
		   				startX += width;
					}
	   			}
				if (reset)
				{
					startY +=20;
					startX = 41;
					reset = false;
				}
			}
		
			// Min row; identical handling to Sum, with the "min(<id>)" key and the
			// report_<identifier>_min variable.
			if (min != null && min.size() > 0)
			{
				staticText = new JRDesignStaticText();
				staticText.setX(0);
				staticText.setY(startY);
				staticText.setWidth(40);
				staticText.setHeight(15);
				staticText.setHorizontalTextAlign(HorizontalTextAlignEnum.LEFT);
				
				staticText.setStyle(boldStyle);
				staticText.setText(mini18n);
				band.addElement(staticText);
				
				JRDesignTextField textField = null;
				JRDesignExpression expression;
				String data_type = null;
				for (int columnIndex = 0; columnIndex < ch.size(); columnIndex++) 
				{
	   		  		c = (ColumnData) col_details.get(ch.get(columnIndex));
					if (c != null)
					{
	   					data_type = c.DATA_TYPE;
		   	   			if ("java.lang.String".equals(data_type))
		   	   			{
		   	   				width = stextfield_size;
		   	   			}
	   		   			else if ("javax.lang.Text".equals(data_type) || "java.sql.Clob".equals(data_type) || "java.lang.Object".equals(data_type))
	   		   			{
	   		   				width = textfield_size;
	   		    			data_type = "java.lang.String";
	   		    		}
	   		   			else if ("javax.lang.Memory".equals(data_type))
	   		   			{
	   		   				width = numberfield_size;
	   		   			}
	   		   			else if ("java.util.Date".equals(data_type))
	   		   			{
	   		    			width = datefield_size;
	   		   			}
	   		   			else if ("java.sql.Time".equals(data_type))
	   		   			{
	   		    			width = timefield_size;
	   		   			}
	   		   			else if ("java.sql.Timestamp".equals(data_type))
	   		   			{
	   		   				width = stextfield_size;
	   		   			}
	   		   			else
	   		   			{
	   		       			width = numberfield_size;
	   		   			}
						// Same first-element type test as the other rows, so min must also hold
						// ids of a single type.
						if (min.contains(min.get(0) instanceof Long?Long.parseLong(c.COLUMN_ID):c.COLUMN_ID))
						{
							textField = new JRDesignTextField();
							textField.setBlankWhenNull(true);
		   					textField.setX(startX);
		   					textField.setY(startY);
		   					textField.setWidth(width);
		   					textField.setHeight(height);
		   				
		   					textField.setHorizontalTextAlign(HorizontalTextAlignEnum.RIGHT);
		   			
							textField.setStyle(boldStyle);
							expression = new JRDesignExpression();
							
							if(metricsJSON != null) {
								String key = "min("+ c.COLUMN_ID +")";
								if(metricsJSON.has(key) && !metricsJSON.isNull(key))
								{
									if ("Memory".equals(c.display_type))
									{
										expression.setText("\"" + JasperExpressionUtil.getSafeJavaStringLiteral(metricsJSON.getJSONObject(key).getString("value")) + "\"");
									}
			 						else
									{
										expression.setText("\"" + JasperExpressionUtil.getSafeJavaStringLiteral(metricsJSON.getString(key)) + "\"");
									}
								} 
								else
								{
									expression.setText("\"0\"");
								}
								expression.setValueClassName("java.lang.String");
							}
							else
							{
								if ("java.sql.Time".equals(data_type))
			   					{
		   				 			expression.setText("com.adventnet.servicedesk.reports.utils.TimeFormat.format($V{report_" + JasperExpressionUtil.getColumnIdentifier(c) + "_min})");
									expression.setValueClassName("java.lang.String");
		   			   			}
								else if ("javax.lang.Memory".equals(data_type))
			   		 			{
									expression.setValueClassName("java.lang.String");
                                     expression.setText("$V{report_" + JasperExpressionUtil.getColumnIdentifier(c) + "_min} == null ? new Long(0) + \" b\": com.adventnet.servicedesk.reports.utils.ReportUtil.convert($V{report_" + JasperExpressionUtil.getColumnIdentifier(c) + "_min}.longValue())");
								}
								else if ("java.lang.Double".equals(data_type))
								{
									expression.setValueClassName("java.lang.String");
									expression.setText(DefaultReportCustomizer.formatDoubleCell("$V{report_" + JasperExpressionUtil.getColumnIdentifier(c) + "_min}",0));
								}
								else if ("java.util.Date".equals(data_type))
								{
									expression.setValueClassName("java.lang.String");
									expression.setText(ReportUtil.getInstance().getExpressionTextTimeZoneBased("$V{report_" + JasperExpressionUtil.getColumnIdentifier(c) + "_min}", defaultNullValue, dformat));
								}
		   						else
			   		 			{
			    					expression.setText("$V{report_" + JasperExpressionUtil.getColumnIdentifier(c) + "_min}");
			    					expression.setValueClassName(data_type);
		   			   			}
							}
							
	   			   			textField.setExpression(expression);
	   			   			band.addElement(textField);
	   			   
							reset = true;
						}
			   			startX += width;
					}
	   			}
				if (reset)
				{
					startY +=20;
					startX = 41;
					reset = false;
				}
			}
		
			// Max row; identical handling to Sum, with the "max(<id>)" key and the
			// report_<identifier>_max variable.
			if (max != null && max.size() > 0)
			{
				staticText = new JRDesignStaticText();
				staticText.setX(0);
				staticText.setY(startY);
				staticText.setWidth(40);
				staticText.setHeight(15);
				staticText.setHorizontalTextAlign(HorizontalTextAlignEnum.LEFT);
				
				staticText.setStyle(boldStyle);
				staticText.setText(maxi18n);
				band.addElement(staticText);
				
				JRDesignTextField textField = null;
				JRDesignExpression expression;
				String data_type = null;
				for (int columnIndex = 0; columnIndex < ch.size(); columnIndex++) 
				{
	   		  		c = (ColumnData) col_details.get(ch.get(columnIndex));
					if (c != null)
					{
	   					data_type = c.DATA_TYPE;
		   	   			if ("java.lang.String".equals(data_type))
		   	   			{
		   	   				width = stextfield_size;
		   	   			}
	   		   			else if ("javax.lang.Text".equals(data_type) || "java.sql.Clob".equals(data_type) || "java.lang.Object".equals(data_type))
	   		    		{
	   		   				width = textfield_size;
	   		    			data_type = "java.lang.String";
	   		    		}
	   		   			else if ("javax.lang.Memory".equals(data_type))
	   		   			{
	   		   				width = numberfield_size;
	   		   			}
	   		   			else if ("java.util.Date".equals(data_type))
	   		    		{
	   		    			width = datefield_size;
	   		   			}
	   		   			else if ("java.sql.Time".equals(data_type))
	   		   			{
	   		    			width = timefield_size;
	   		   			}
	   		   			else if ("java.sql.Timestamp".equals(data_type))
	   		   			{
	   		   				width = stextfield_size;
	   		   			}
	   		   			else
	   		   			{
	   		       			width = numberfield_size;
	   		   			}
						// Same first-element type test as the other rows, so max must also hold
						// ids of a single type.
						if(max.contains(max.get(0) instanceof Long?Long.parseLong(c.COLUMN_ID):c.COLUMN_ID))
						{
							textField = new JRDesignTextField();
							textField.setBlankWhenNull(true);
		   					textField.setX(startX);
		   					textField.setY(startY);
		   		    		textField.setWidth(width);
		   		    		textField.setHeight(height);
		   		    
		   		    		textField.setHorizontalTextAlign(HorizontalTextAlignEnum.RIGHT);
		   		
		   		    		textField.setStyle(boldStyle);
		   		    		expression = new JRDesignExpression();
							
							if(metricsJSON != null) {
								String key = "max("+ c.COLUMN_ID +")";
								if(metricsJSON.has(key) && !metricsJSON.isNull(key))
								{
									if ("Memory".equals(c.display_type))
									{
		   	 				              expression.setText("\"" + JasperExpressionUtil.getSafeJavaStringLiteral(metricsJSON.getJSONObject(key).getString("value")) + "\"");
									}
                                   else
									{
		   	 							expression.setText("\"" + JasperExpressionUtil.getSafeJavaStringLiteral(metricsJSON.getString(key)) + "\"");
									}
								} 
								else
								{
									expression.setText("\"0\"");
								}
								expression.setValueClassName("java.lang.String");
							}
							else
							{
								if ("java.sql.Time".equals(data_type))
			   					{
		   				 			expression.setText("com.adventnet.servicedesk.reports.utils.TimeFormat.format($V{report_" + JasperExpressionUtil.getColumnIdentifier(c) + "_max})");
									expression.setValueClassName("java.lang.String");
		   			   			}
								else if ("javax.lang.Memory".equals(data_type))
			   		 			{
									expression.setValueClassName("java.lang.String");
                                   expression.setText("$V{report_" + JasperExpressionUtil.getColumnIdentifier(c) + "_max} == null ? new Long(0) + \" b\": com.adventnet.servicedesk.reports.utils.ReportUtil.convert($V{report_" + JasperExpressionUtil.getColumnIdentifier(c) + "_max}.longValue())");
								}
								else if ("java.lang.Double".equals(data_type) )
								{
									expression.setValueClassName("java.lang.String");
									expression.setText(DefaultReportCustomizer.formatDoubleCell("$V{report_" + JasperExpressionUtil.getColumnIdentifier(c) + "_max}",0));
								}
								else if ("java.util.Date".equals(data_type))
								{
									expression.setValueClassName("java.lang.String");
									expression.setText(ReportUtil.getInstance().getExpressionTextTimeZoneBased("$V{report_" + JasperExpressionUtil.getColumnIdentifier(c) + "_max}", defaultNullValue, dformat));
								}
		   						else
			   		 			{
			    					expression.setValueClassName(data_type);
		   	 						expression.setText("$V{report_" + JasperExpressionUtil.getColumnIdentifier(c) + "_max}");
		   			   			}
							}
		   			
							textField.setExpression(expression);
							band.addElement(textField);
		   
							reset = true;
						}
		   				startX += width;
					}
	   			}
				if (reset)
				{
					startY +=20;
					startX = 41;
					reset = false;
				}
			}
							
			// Replaces whatever summary band jd had with the one built here.
			jd.setSummary(band);
			if (customizedExcel)
			{
			    // A clone is used so the Excel design holds its own band instead of sharing the
			    // element instances placed in jd's band.
			    excelJasperDesign.setSummary((JRBand)band.clone());
			}
			// Called only after the band is built and only when at least one aggregate list is
			// non-empty, with the lists passed in count, sum, avg, min, max order.
			setReportVariables(cnt,sum,avg,min,max);
		}
	}

	/*
	 * Builds the page-header band of a JasperReports design, with one bold, opaque header text field
	 * per report column placed left to right. One overload reads the columns from JDBC result-set
	 * metadata and the other from a list of keys looked up in col_details. Both share the size fields,
	 * style and customizer held on the instance, so jd, boldStyle, customizeObj or col_details must be
	 * set before either is called. The finished band replaces the page header of jd. When
	 * customizedExcel is true, a clone of the band also becomes the page header of excelJasperDesign.
	 */
    public void addPageHeader(ResultSetMetaData rsm,ColumnData grpby_column,boolean comment) throws Exception
    {
		   float border = 1;
           int startX = 0;
           int startY = 1;
		   int width = 0;
		   int height = 0;
		   startX+=width;
		   // The summary cell is 40 wide, and this width is added to startX before the first
		   // column, so every column header shifts right by 40.
		   if(!summaryDisabled){
		   	  width = 40;
		   }else{
		   	  width = 0 ;
		   }
		   JRDesignBand band = new JRDesignBand();
		   band.setHeight(5);
		   JRDesignTextField textField = null; 
		   JRDesignExpression expression = null;
		  if(!summaryDisabled){
			   textField = new JRDesignTextField();
			   // Height starts at 0; stretch-with-overflow lets the cell grow to fit its text, and
			   // RELATIVE_TO_BAND_HEIGHT stretches the cells in the row to the same height.
			   textField.setStretchWithOverflow(true);
			   textField.setPositionType(PositionTypeEnum.FLOAT);
			   textField.setPrintWhenDetailOverflows(ReportUtil.getInstance().isPrintOverFlowEnabled());
			   textField.getLineBox().setTopPadding(2);
			   textField.getLineBox().setBottomPadding(2);
			   textField.getLineBox().getBottomPen().setLineWidth(border);
			   textField.getLineBox().getRightPen().setLineWidth(right_border);
			   textField.setStretchType(StretchTypeEnum.RELATIVE_TO_BAND_HEIGHT);
			   textField.setBlankWhenNull(true);
			   textField.setX(startX);
			   textField.setY(startY);
			   textField.setWidth(width);
			   textField.setHeight(height);
			   textField.setStyle(boldStyle);
			   textField.setMode(ModeEnum.OPAQUE);
			   textField.setHorizontalTextAlign(HorizontalTextAlignEnum.CENTER);
			   textField.setBackcolor(new java.awt.Color(213,222,238));
			   textField.setForecolor(new java.awt.Color(0,0,0));
			   textField.getLineBox().getRightPen().setLineColor(new java.awt.Color(255, 255, 255));
			   
			   
			   
			   expression = new JRDesignExpression();
			   expression.setValueClassName("java.lang.String");
			   // The expression is the Java literal for a single space, so the summary cell prints
			   // as a blank coloured block.
			   expression.setText("\" \""); 
			   textField.setExpression(expression);
			   
			   band.addElement(textField);
		  }  
           
           
           int count = rsm.getColumnCount();
           String type=null;
		   for(int i=1;i<=count;i++){
			   	// The group-by column is skipped, matched by its 1-based JDBC index, and startX
			   	// does not advance for it, so the next header takes its place without leaving a
			   	// gap.
			   	if(grpby_column==null || (i!=grpby_column.COLUMN_INDEX)){
			   			HorizontalTextAlignEnum aligntype= HorizontalTextAlignEnum.LEFT;
				   		type = rsm.getColumnClassName(i);
				   		// startX moves by the width of the previous cell before this column's
				   		// width is chosen. For example, with the summary cell on, the first column
				   		// starts at 0 + 40 = 40; if that column is 130 wide, the next one starts
				   		// at 170.
				   		startX += width;
						// Each type asks customizeObj for the width of the column by name and
						// passes the type's default size; Boolean columns and the final fallback
						// use fixed sizes and skip the customizer.
						if("java.lang.String".equals(type))
						   	width =customizeObj.getWidth(rsm.getColumnName(i),stextfield_size) ;
						else if("java.math.BigDecimal".equals(type))
			       			width = customizeObj.getWidth(rsm.getColumnName(i),numberfield_size);
			       		else if("java.sql.Clob".equals(type) || "BLOB".equals(rsm.getColumnTypeName(i)) || "java.lang.Object".equals(type))
			       			width = customizeObj.getWidth(rsm.getColumnName(i),textfield_size);
			       		else if("java.sql.Timestamp".equals(type) || "java.sql.Date".equals(type)){
			   				width = customizeObj.getWidth(rsm.getColumnName(i),stextfield_size);	
			   			}else if("java.util.Date".equals(type)){
			   				aligntype=  HorizontalTextAlignEnum.LEFT;
			   				width = customizeObj.getWidth(rsm.getColumnName(i),datefield_size);
			   			}else if("java.lang.Boolean".equals(type)){
			       			width = numberfield_size;
			       			aligntype=  HorizontalTextAlignEnum.LEFT;
			   			}else if("java.sql.Time".equals(type)){
			   				width = customizeObj.getWidth(rsm.getColumnName(i),timefield_size);
			   				aligntype=  HorizontalTextAlignEnum.RIGHT;
			   			}else if ("[B".equals(type)) {
          				width = customizeObj.getWidth(rsm.getColumnName(i), stextfield_size);
			   			}else{
			       			// Any other class, such as numeric wrapper types, is right-aligned;
			       			// its width is 100 if the index is in dateColIndex and 60 otherwise.
			       			if(dateColIndex !=null && dateColIndex.contains(new Integer(i)))
                               width = datefield_size;
               		        else
                               width = numberfield_size;
                        	aligntype = HorizontalTextAlignEnum.RIGHT;
                            }
					   	textField = new JRDesignTextField();
					   	// The key is built from the column label, so each header element gets a
					   	// key tied to its column.
					   	textField.setKey(ReportExporterConstants.getKey("ReportColumnHeader",rsm.getColumnLabel(i)));
					   	textField.setTextAdjust(net.sf.jasperreports.engine.type.TextAdjustEnum.STRETCH_HEIGHT);
					   	textField.setPositionType(net.sf.jasperreports.engine.type.PositionTypeEnum.FLOAT);
					   	textField.setPrintWhenDetailOverflows(ReportUtil.getInstance().isPrintOverFlowEnabled());
					   	textField.getLineBox().setTopPadding(customizeObj.getTopPadding());
					   	textField.getLineBox().setBottomPadding(customizeObj.getBottomPadding());
					   	textField.getLineBox().getBottomPen().setLineWidth(border);
					   	textField.getLineBox().getRightPen().setLineWidth(right_border);
					   	textField.getLineBox().setLeftPadding(customizeObj.getLeftPadding());
					   	textField.getLineBox().setRightPadding(customizeObj.getRightPadding());		   
					   	textField.setStretchType(StretchTypeEnum.RELATIVE_TO_BAND_HEIGHT);
					   	textField.setBlankWhenNull(true);
					   	textField.setX(startX);
					   	textField.setY(startY);
					   	textField.setWidth(width);
					   	textField.setHeight(height);
					   	textField.setStyle(boldStyle);
					   	textField.setMode(ModeEnum.OPAQUE);
					   	textField.setHorizontalTextAlign(aligntype);
					   	textField.setBackcolor(customizeObj.getColumnBackgroundColor());
					   	textField.setForecolor(new java.awt.Color(0,0,0));
					   	textField.getLineBox().getRightPen().setLineColor(new java.awt.Color(255, 255, 255));
					   	expression = new JRDesignExpression();
					   	expression.setValueClassName("java.lang.String");
					   	// The header text is produced by JasperExpressionUtil from the column
					   	// label and the target design, not from the raw column name.
					   	expression.setText(JasperExpressionUtil.getHeaderExpression(jd,rsm.getColumnLabel(i))); 
						textField.setExpression(expression);
						band.addElement(textField);
			   	}
           }
		   jd.setPageHeader(band);
           if(customizedExcel){
	       		// The band is cloned so that the Excel design does not hold the same band object
	       		// as jd.
	       		excelJasperDesign.setPageHeader((JRBand) band.clone());
           }
	}
    
    
    /**
     * The list order sets the left-to-right order of the headers.
     */
    public void addPageHeader(ArrayList columnIds,boolean comment) throws Exception{
    	 float border = 1;
         int startX = 0;
         int startY = 1;
		 int width = 0;
		 int height = 0;
		 startX+=width;
		   if(!summaryDisabled){
		   	  width = 40;
		   }else{
		   	  width = 0 ;
		   }
		 JRDesignBand band = new JRDesignBand();
		 band.setHeight(5);
		 JRDesignTextField textField = null; 
		 JRDesignExpression expression = null;
		if(!summaryDisabled){
		   textField = new JRDesignTextField();
		   textField.setKey("HeaderSummary");
		   textField.setTextAdjust(net.sf.jasperreports.engine.type.TextAdjustEnum.STRETCH_HEIGHT);
		   textField.setPositionType(net.sf.jasperreports.engine.type.PositionTypeEnum.FLOAT);
		   textField.setPrintWhenDetailOverflows(ReportUtil.getInstance().isPrintOverFlowEnabled());
		   textField.getLineBox().setTopPadding(2);
		   textField.getLineBox().setBottomPadding(2);
		   textField.getLineBox().getBottomPen().setLineWidth(border);
		   textField.getLineBox().getRightPen().setLineWidth(right_border);
		   // Unlike the first overload, this summary cell stretches with CONTAINER_HEIGHT.
		   textField.setStretchType(StretchTypeEnum.CONTAINER_HEIGHT);
		   textField.setBlankWhenNull(true);
		   textField.setX(startX);
		   textField.setY(startY);
		   textField.setWidth(width);
		   textField.setHeight(height);
		   textField.setStyle(boldStyle);
		   textField.setMode(ModeEnum.OPAQUE);
		   textField.setBackcolor(new java.awt.Color(255,255,255));
		   textField.setHorizontalTextAlign(HorizontalTextAlignEnum.CENTER);
		   // This second setBackcolor replaces the white set just above, so the cell ends up light
		   // blue.
		   textField.setBackcolor(new java.awt.Color(213,222,238));
		   textField.setForecolor(new java.awt.Color(0,0,0));
		   textField.getLineBox().getRightPen().setLineColor(new java.awt.Color(255, 255, 255));
		   
		   expression = new JRDesignExpression();
		   expression.setValueClassName("java.lang.String");
		   expression.setText("\" \""); 
		   textField.setExpression(expression);
		   band.addElement(textField);
		}   
		ColumnData c = null;
	    for(int i=0;i<columnIds.size();i++){
	    	HorizontalTextAlignEnum aligntype=  HorizontalTextAlignEnum.LEFT;
	    	// A null lookup skips the item completely, and startX is not advanced, so missing
	    	// entries leave no empty slot.
	    	c = (ColumnData)col_details.get(columnIds.get(i));
	    	if(c !=null){
	    		startX +=width;
	    		// Widths here come straight from the size fields with no customizer call. For
	    		// example, a Timestamp column is 130 wide and left-aligned, while an unrecognised
	    		// type is 60 wide and right-aligned.
	    		if("java.lang.String".equals(c.DATA_TYPE) || "java.sql.Timestamp".equals(c.DATA_TYPE)){
	   				width = stextfield_size;
	   		    }else if("javax.lang.Text".equals(c.DATA_TYPE) || "java.sql.Clob".equals(c.DATA_TYPE) || "java.lang.Object".equals(c.DATA_TYPE)){
	   				width = textfield_size;
	   			    }else if("java.util.Date".equals(c.DATA_TYPE)){
	   				width = datefield_size;
	   				aligntype =  HorizontalTextAlignEnum.LEFT;
		   		    }else if("java.sql.Time".equals(c.DATA_TYPE)){
		   				width = timefield_size;
		   				aligntype =  HorizontalTextAlignEnum.RIGHT;
		   			}else if("java.lang.Boolean".equals(c.DATA_TYPE)){
		       			width = numberfield_size;
		       			aligntype =  HorizontalTextAlignEnum.LEFT;
		   			}else{
	   				aligntype = HorizontalTextAlignEnum.RIGHT;
                    			width = numberfield_size;
                    		}
	   			textField =	new JRDesignTextField();
	   			textField.setKey(ReportExporterConstants.getKey("ReportColumnHeader",c.DISPLAY_NAME));
	   			textField.setTextAdjust(net.sf.jasperreports.engine.type.TextAdjustEnum.STRETCH_HEIGHT);
	   			textField.setPositionType(net.sf.jasperreports.engine.type.PositionTypeEnum.FLOAT);
	   			textField.setPrintWhenDetailOverflows(ReportUtil.getInstance().isPrintOverFlowEnabled());
	   			// Paddings are fixed at 2 on all sides, whereas the first overload takes them from
	   			// customizeObj.
	   			textField.getLineBox().setTopPadding(2);
	   			textField.getLineBox().setBottomPadding(2);
	   			textField.getLineBox().getBottomPen().setLineWidth(border);
	   			textField.getLineBox().getRightPen().setLineWidth(right_border);
	   			textField.getLineBox().setLeftPadding(2);
	   			textField.getLineBox().setRightPadding(2);		   
	   			textField.setStretchType(StretchTypeEnum.RELATIVE_TO_BAND_HEIGHT);
	   			textField.setBlankWhenNull(true);
	   			textField.setX(startX);
	   			textField.setY(startY);
	   			textField.setWidth(width);
	   			textField.setHeight(height);
	   			textField.setStyle(boldStyle);
	   			textField.setMode(ModeEnum.OPAQUE);
	   			textField.setBackcolor(new java.awt.Color(255,255,255));
	   			textField.setHorizontalTextAlign(aligntype);
	   			textField.setBackcolor(new java.awt.Color(213,222,238));
	   			textField.setForecolor(new java.awt.Color(0,0,0));
	   			textField.getLineBox().getRightPen().setLineColor(new java.awt.Color(255,255,255));
	   			
	   			expression = new JRDesignExpression();
	   			expression.setValueClassName("java.lang.String");
            		// HTML-escaped angle brackets in the display name are turned back into
            		// characters. The result is then passed through StringUtil's
            		// replaceVulnarableChar before it becomes the header expression.
            		String displayName =c.DISPLAY_NAME.replaceAll("&lt;","<").replaceAll("&gt;",">");
           		displayName = StringUtil.getInstance().replaceVulnarableChar(displayName);
	   			expression.setText(JasperExpressionUtil.getHeaderExpression(jd,displayName)); 
	   			textField.setExpression(expression);
	   			band.addElement(textField);
	    	}
	    }
	    // Each call replaces any page header jd already had instead of adding to it.
	    jd.setPageHeader(band);
        if(customizedExcel){
        	excelJasperDesign.setPageHeader((JRBand)band.clone()); 
        }	   	
   }

	/*
	 * Builds report-wide JasperReports aggregate variables (count, sum, average, lowest, highest) for
	 * chosen columns and adds them to the main design and, when enabled, to a separate Excel design.
	 * Each column key in the caller's lists is looked up in col_details to get its ColumnData. The
	 * column's DATA_TYPE, and for most aggregates its client_meta_info_type, decide the variable's
	 * value class and the field expression it reads. setReportVariables reads jd and col_details, so
	 * both must be assigned before it runs, and excelJasperDesign must be too when customizedExcel is
	 * true.
	 */
	// Adds report-level count, sum, average, minimum and maximum variables for the given columns
	private void setReportVariables(ArrayList cnt,ArrayList sum,ArrayList avg,ArrayList min,ArrayList max) throws Exception
	{
		JRDesignVariable variable = null;
		ColumnData c = null;
		String data_type = null;
		// A null list skips that aggregate; an empty list adds nothing.
		if(cnt!=null)
		{
			for (int i=0;i<cnt.size(); i++)
			{
				// Each list holds keys into col_details, not ColumnData objects.
				c = (ColumnData)col_details.get(cnt.get(i));
				if(c!=null)
				{
					data_type = c.DATA_TYPE;
					JRDesignExpression expression = new JRDesignExpression();
					// Time values become Long, so the variable counts over a Long expression
					// rather than the raw field.
					if("java.sql.Time".equals(data_type))
					{
						data_type = "java.lang.Long";
						// Integer division by 1000 drops the milliseconds and the product restores
						// the unit, so 1234567 becomes 1234000.
						expression.setText("new Long(Math.round($F{"+JasperExpressionUtil.getColumnIdentifier(c)+"}.longValue()/1000l) * 1000l)");
					}
					else if("javax.lang.Text".equals(data_type) || "java.sql.Clob".equals(data_type) || "java.lang.Object".equals(data_type))
					{
						// Text-like types are held as String.
						data_type = "java.lang.String";
						expression.setText("$F{"+JasperExpressionUtil.getColumnIdentifier(c)+"}");
					}
					else if("javax.lang.Memory".equals(data_type))
					{
						data_type = "java.lang.Long";
						expression.setText("$F{"+JasperExpressionUtil.getColumnIdentifier(c)+"}");
					}
					else
					{
						expression.setText("$F{"+JasperExpressionUtil.getColumnIdentifier(c)+"}");
					}
					variable = new JRDesignVariable();
					// Names follow report_<column identifier>_<suffix>, so one column may carry
					// all five aggregates without a name clash.
					variable.setName("report_"+JasperExpressionUtil.getColumnIdentifier(c)+"_cnt");
					// A count is a number whatever the column's type.
					variable.setValueClassName("java.lang.Long");
					variable.setCalculation(CalculationEnum.COUNT);
					expression.setValueClassName(data_type);
					variable.setExpression(expression);
					// addVariable throws JRException when the name already exists, which happens
					// when a column appears twice in a list or the design already holds the
					// variable.
					try
					{
						jd.addVariable(variable);
						if(customizedExcel)
						{
							// A clone gives the Excel design its own variable object instead of
							// sharing the one added to jd.
							excelJasperDesign.addVariable((JRDesignVariable)variable.clone());
						}
					}
					catch(JRException e)
					{
						// The duplicate is skipped and the loop goes on. If jd rejected it, the
						// Excel design is never tried; if only the Excel add fails, jd keeps its
						// copy.
						logger.log(Level.INFO,"Report :: Caught duplicate variable exception");
					}
				}
			}
		}
		if(sum!=null)
		{
			for (int i=0;i<sum.size(); i++)
			{
				c = (ColumnData)col_details.get(sum.get(i));
				if(c!=null)
				{
					data_type = c.DATA_TYPE;
					JRDesignExpression expression = new JRDesignExpression();
					// The memory meta type is checked before DATA_TYPE, so such columns are always
					// aggregated as String whatever their declared type; the count loop has no
					// such check.
					if("memory".equals(c.client_meta_info_type))
					{
						data_type = "java.lang.String";
						expression.setText("$F{"+JasperExpressionUtil.getColumnIdentifier(c)+"}");
					}
					else if("java.sql.Time".equals(data_type))
					{
						data_type = "java.lang.Long";
						// Same rounding as in the count loop: milliseconds are dropped before
						// summing, so two values 1500 and 2700 sum to 3000.
						expression.setText("new Long(Math.round($F{"+JasperExpressionUtil.getColumnIdentifier(c)+"}.longValue()/1000l) * 1000l)");
					}
					else if("javax.lang.Text".equals(data_type) || "java.sql.Clob".equals(data_type) || "java.lang.Object".equals(data_type))
					{
						data_type = "java.lang.String";
						expression.setText("$F{"+JasperExpressionUtil.getColumnIdentifier(c)+"}");
					}
					else if("javax.lang.Memory".equals(data_type))
					{
						data_type = "java.lang.Long";
						expression.setText("$F{"+JasperExpressionUtil.getColumnIdentifier(c)+"}");
					}
					else
					{
						expression.setText("$F{"+JasperExpressionUtil.getColumnIdentifier(c)+"}");
					}
					variable = new JRDesignVariable();
					// The suffix _sum marks this as the sum variable for the column.
					variable.setName("report_"+JasperExpressionUtil.getColumnIdentifier(c)+"_sum");
					variable.setValueClassName(data_type);
					variable.setCalculation(CalculationEnum.SUM);
					expression.setValueClassName(data_type);
					variable.setExpression(expression);
					try
					{
						jd.addVariable(variable);
						if(customizedExcel)
						{
							excelJasperDesign.addVariable((JRDesignVariable)variable.clone());
						}
					}
					catch(JRException e)
					{
						logger.log(Level.INFO,"Report :: Caught duplicate variable exception");
					}
				}
			}
		}
		if(avg!=null)
		{
			for (int i=0;i<avg.size(); i++)
			{
				c = (ColumnData)col_details.get(avg.get(i));
				if(c!=null)
				{
					data_type = c.DATA_TYPE;					
					JRDesignExpression expression = new JRDesignExpression();
					// As in the sum loop, a memory meta type takes priority over every DATA_TYPE
					// branch.
					if("memory".equals(c.client_meta_info_type))
					{
						data_type = "java.lang.String";
						expression.setText("$F{"+JasperExpressionUtil.getColumnIdentifier(c)+"}");
					}
					else if("java.sql.Time".equals(data_type))
					{
						data_type = "java.lang.Long";
						expression.setText("new Long(Math.round($F{"+JasperExpressionUtil.getColumnIdentifier(c)+"}.longValue()/1000l) * 1000l)");
					}
					else if("javax.lang.Text".equals(data_type) || "java.sql.Clob".equals(data_type) || "java.lang.Object".equals(data_type))
					{
						data_type = "java.lang.String";
						expression.setText("$F{"+JasperExpressionUtil.getColumnIdentifier(c)+"}");
					}
					else if("javax.lang.Memory".equals(data_type))
					{
						data_type = "java.lang.Long";
						expression.setText("$F{"+JasperExpressionUtil.getColumnIdentifier(c)+"}");
					}
					else if(!ReportUtil.getInstance().isReportAverageAsDoubleDisabled() && "java.lang.Long".equals(data_type))
					{
						// Unless the setting from ReportUtil turns this off, Long columns are
						// averaged as Double, so the fractional part of the mean is kept; with
						// values 1 and 2 the average is 1.5.
						expression.setText("new Double($F{"+JasperExpressionUtil.getColumnIdentifier(c)+"}.doubleValue())");
						data_type = "java.lang.Double";
					}
					else
					{
						expression.setText("$F{"+JasperExpressionUtil.getColumnIdentifier(c)+"}");
					}
					variable = new JRDesignVariable();
					// The value class set here must match the expression's class. Both are set
					// from the same data_type a few lines below.
					variable.setName("report_"+JasperExpressionUtil.getColumnIdentifier(c)+"_avg");
					variable.setValueClassName(data_type);
					variable.setCalculation(CalculationEnum.AVERAGE);
					expression.setValueClassName(data_type);
					variable.setExpression(expression);
					try
					{
						jd.addVariable(variable);
						if(customizedExcel)
						{
							excelJasperDesign.addVariable((JRDesignVariable)variable.clone());
						}
					}
					catch(JRException e)
					{
						logger.log(Level.INFO,"Report :: Caught duplicate variable exception");
					}
				}
			}
		}
		if(min!=null)
		{
			for (int i=0;i<min.size(); i++)
			{
				// The min and max loops repeat the sum loop's type mapping and add dates and
				// timestamps; a change to one branch usually has to be copied to all of them.
				c = (ColumnData)col_details.get(min.get(i));
				if(c!=null)
				{
					data_type = c.DATA_TYPE;					
					JRDesignExpression expression = new JRDesignExpression();
					if("memory".equals(c.client_meta_info_type))
					{
						data_type = "java.lang.String";
						expression.setText("$F{"+JasperExpressionUtil.getColumnIdentifier(c)+"}");
					}
					else if("java.sql.Time".equals(data_type))
					{
						data_type = "java.lang.Long";
						expression.setText("new Long(Math.round($F{"+JasperExpressionUtil.getColumnIdentifier(c)+"}.longValue()/1000l) * 1000l)");
					}
					else if("javax.lang.Text".equals(data_type) || "java.sql.Clob".equals(data_type) || "java.lang.Object".equals(data_type))
					{
						data_type = "java.lang.String";
						expression.setText("$F{"+JasperExpressionUtil.getColumnIdentifier(c)+"}");
					}
					else if("javax.lang.Memory".equals(data_type))
					{
						data_type = "java.lang.Long";
						expression.setText("$F{"+JasperExpressionUtil.getColumnIdentifier(c)+"}");
					}
					else if("java.util.Date".equals(data_type) || "java.sql.Timestamp".equals(data_type))
					{
						// Date fields hold milliseconds, or dates in the Excel design, and timestamp fields text.
						data_type = "java.util.Date".equals(data_type) ? "java.lang.Comparable" : "java.lang.String";
						expression.setText("$F{"+JasperExpressionUtil.getColumnIdentifier(c)+"}");
					}
					else
					{
						expression.setText("$F{"+JasperExpressionUtil.getColumnIdentifier(c)+"}");
					}
					variable = new JRDesignVariable();
					variable.setName("report_"+JasperExpressionUtil.getColumnIdentifier(c)+"_min");
					variable.setValueClassName(data_type);
					// LOWEST keeps the smallest value seen over the whole report. For memory and
					// text columns the value class is String, so the values are compared as text.
					variable.setCalculation(CalculationEnum.LOWEST);
					expression.setValueClassName(data_type);
					variable.setExpression(expression);
					try
					{
						jd.addVariable(variable);
						if(customizedExcel)
						{
							excelJasperDesign.addVariable((JRDesignVariable)variable.clone());
						}
					}
					catch(JRException e)
					{
						logger.log(Level.INFO,"Report :: Caught duplicate variable exception");
					}
				}
			}
		}
		if(max!=null)
		{
			for (int i=0;i<max.size(); i++)
			{
				c = (ColumnData)col_details.get(max.get(i));
				if(c!=null)
				{
					data_type = c.DATA_TYPE;					
					JRDesignExpression expression = new JRDesignExpression();
					if("memory".equals(c.client_meta_info_type))
					{
						data_type = "java.lang.String";
						expression.setText("$F{"+JasperExpressionUtil.getColumnIdentifier(c)+"}");
					}
					else if("java.sql.Time".equals(data_type))
					{
						data_type = "java.lang.Long";
						expression.setText("new Long(Math.round($F{"+JasperExpressionUtil.getColumnIdentifier(c)+"}.longValue()/1000l) * 1000l)");
					}
					else if("javax.lang.Text".equals(data_type) || "java.sql.Clob".equals(data_type) || "java.lang.Object".equals(data_type))
					{
						data_type = "java.lang.String";
						expression.setText("$F{"+JasperExpressionUtil.getColumnIdentifier(c)+"}");
					}
					else if("javax.lang.Memory".equals(data_type))
					{
						data_type = "java.lang.Long";
						expression.setText("$F{"+JasperExpressionUtil.getColumnIdentifier(c)+"}");
					}
					else if("java.util.Date".equals(data_type) || "java.sql.Timestamp".equals(data_type))
					{
						// Date fields hold milliseconds, or dates in the Excel design, and timestamp fields text.
						data_type = "java.util.Date".equals(data_type) ? "java.lang.Comparable" : "java.lang.String";
						expression.setText("$F{"+JasperExpressionUtil.getColumnIdentifier(c)+"}");
					}
					else
					{
						expression.setText("$F{"+JasperExpressionUtil.getColumnIdentifier(c)+"}");
					}
					variable = new JRDesignVariable();
					variable.setName("report_"+JasperExpressionUtil.getColumnIdentifier(c)+"_max");
					variable.setValueClassName(data_type);
					// HIGHEST is the mirror of the min loop; the variable is named with the _max
					// suffix.
					variable.setCalculation(CalculationEnum.HIGHEST);
					expression.setValueClassName(data_type);
					variable.setExpression(expression);
					try
					{
						jd.addVariable(variable);
						if(customizedExcel)
						{
							excelJasperDesign.addVariable((JRDesignVariable)variable.clone());
						}
					}
					catch(JRException e)
					{
						logger.log(Level.INFO,"Report :: Caught duplicate variable exception");
					}
				}
			}
		}
	}

	/**
	 * Replaces the default file name held in logo; the value is stored as given.
	 */
	public void setLogo(String logo)
	{
		this.logo = logo;
	}

	/**
	 * Overwrites any earlier value.
	 */
	public void setDateFilterColumn(Object dateColumn)
	{
		this.dateColumn = dateColumn;
	}

	/*
	 * Builds the title band of a JasperReports design and installs it as the report's title,
	 * optionally copying it into a second design used for Excel output. The method reads instance
	 * state (the designs, styles, widths, logo path, column details and date format), so those fields
	 * must be populated before it is called; a null jd fails at the final setTitle call. The band
	 * stacks a logo and organization name, a blue rule, the report title, generation info, a record
	 * count, an optional date range and an optional migration notice, then a closing rule and an
	 * optional chart image. Most values are embedded as escaped Java string literals inside
	 * expressions that JasperReports evaluates at fill time.
	 */
	// Builds the title band of the report: the organization name, logo, report title,
	// generation details, record count and date range.
	public void addOrganization(String orgname, String generationInfo, boolean attachGraph, Locale locale, Boolean isAPI) throws Exception{
 
		// Chart dimensions come from the shared report settings; the casts unbox to int, so a
		// missing key throws NullPointerException here.
		ReportUtil reportUtil = ReportUtil.getInstance();
       int chartWidth = (Integer)reportUtil.getReportSettingVariables().get("chartWidth");
       int chartHeight = (Integer)reportUtil.getReportSettingVariables().get("chartHeight");
 
		SDResourceBundle bnd = new SDResourceBundle(locale);
        JRDesignBand band = new JRDesignBand();

        if(attachGraph){
           // if max width of chart is larger than report width
           if(chartWidth > max_width){
               // The page gets a 25-point margin beyond the chart, e.g. chartWidth 800 with
               // max_width 600 gives a page width of 825.
               jd.setPageWidth(chartWidth+25);
	               if(customizedExcel)
	               {
	                  excelJasperDesign.setPageWidth(chartWidth+25);
               }
           }
           // The chart starts at y 153, below the header rows, so the band reserves chartHeight
           // plus 170, e.g. a 300-high chart gives a 470 band and ends 17 points above the band's
           // bottom.
           band.setHeight(chartHeight+170);

           //image element to display the graph
		   JRDesignImage chartImage = new JRDesignImage(new JasperDesign());
           //n-w / 2
		   if(column_width > chartWidth) {
			   // Centers the chart within the column width, e.g. column_width 1000 and chartWidth
			   // 600 gives x = 500 - 300 = 200.
			   chartImage.setX(column_width/2-chartWidth/2);
		   }
		   else{
			   chartImage.setX(0);          
		   }
           chartImage.setY(153);
           chartImage.setWidth(chartWidth);
           chartImage.setHeight(chartHeight);
           chartImage.setLazy(false);
           chartImage.setHorizontalImageAlign(HorizontalImageAlignEnum.CENTER);
           chartImage.setStretchType(StretchTypeEnum.CONTAINER_HEIGHT);
           chartImage.setOnErrorType(OnErrorTypeEnum.BLANK);
           chartImage.setScaleImage(ScaleImageEnum.CLIP);
           chartImage.setKey("chart");
		   
		   JRDesignExpression expression = new JRDesignExpression();
		   expression.setValueClass(InputStream.class);		   
		   // At fill time the graph parameter is expected to be a Base64 string, which is decoded
		   // into image bytes and read as a stream.
		   expression.setText("new java.io.ByteArrayInputStream(org.apache.commons.codec.binary.Base64.decodeBase64($P{graph}.getBytes()))");
		   
		   chartImage.setExpression(expression);
           //print when expression
           JRDesignExpression printWhenExpression = new JRDesignExpression();
           printWhenExpression.setValueClass(Boolean.class);
           // Without a graph parameter the image is not printed, and its reserved area stays
           // blank.
           printWhenExpression.setText("$P{graph} != null ? Boolean.TRUE : Boolean.FALSE");
           chartImage.setPrintWhenExpression(printWhenExpression);
		   
           band.addElement(chartImage);           
	    }
	    else{
	      // Without a chart, a fixed height of 175 still clears the lowest possible rule at y 164.
	      band.setHeight(175);   
	    }
		//logo expression
		JRDesignExpression expression = new JRDesignExpression();

		if(logo!=null && new File(logo).exists()){
			try{
				JRDesignImage logoImage = new JRDesignImage(new JasperDesign());
				logoImage.setX(logox);
				logoImage.setY(11);
				logoImage.setWidth(logo_width);
				logoImage.setHeight(40);
				logoImage.setHorizontalImageAlign(HorizontalImageAlignEnum.LEFT);
				logoImage.setLazy(false);
				logoImage.setOnErrorType(OnErrorTypeEnum.BLANK);
				logoImage.setScaleImage(ScaleImageEnum.RETAIN_SHAPE);
				logoImage.setKey("OrgLogo");
				// The path is escaped into a string literal so that backslashes or quotes in it
				// remain valid inside the expression.
				expression.setText("\"" + JasperExpressionUtil.getSafeJavaStringLiteral(logo) +"\"");
				logoImage.setExpression(expression);
				band.addElement(logoImage);
			}
			catch(Exception exp){
				// If building the logo fails, the error is printed and the band is built without
				// the logo.
				exp.printStackTrace();
			}
		}
		JRDesignTextField textField = new JRDesignTextField();
		textField.setBlankWhenNull(true);
		textField.setKey("OrgName");
		textField.setX(logo_width);
		textField.setY(11);
		// Whenever an attached chart is wider than the columns, every header field and rule spans
		// the chart width so they line up with it.
		if(attachGraph && chartWidth > column_width){
			textField.setWidth(chartWidth - logo_width);
		}
		else{
			textField.setWidth(column_width-logo_width);
		}
		textField.setHeight(50);
		textField.setHorizontalTextAlign(HorizontalTextAlignEnum.RIGHT);
		textField.setStyle(titleBoldStyle);
		expression = new JRDesignExpression();
		expression.setValueClass(String.class);
		// The organization name is a constant in the compiled expression, right-aligned against
		// the end of the field.
		expression.setText("\"" + JasperExpressionUtil.getSafeJavaStringLiteral(orgname) +"\"");
		textField.setExpression(expression);
		band.addElement(textField);
		//line below report title and organization
		JRDesignLine line = new JRDesignLine();
		line.setX(0);
		line.setY(66);
		if(attachGraph && chartWidth > column_width){
			line.setWidth(chartWidth);
		}
		else{
			line.setWidth(column_width);
		}
		line.setHeight(1);
		line.setMode(ModeEnum.OPAQUE);
		line.setForecolor(new Color(115,157,213));
		band.addElement(line);
		//taking middle of column width n/2
		int centerx = column_width/2;
		//text field for report title
		textField = new JRDesignTextField();
		textField.setKey("ReportTitle");
		textField.setBlankWhenNull(true);
		textField.setX(0);
		textField.setY(68);
		if(attachGraph && chartWidth > column_width){
			textField.setWidth(chartWidth);
		}
		else{
			textField.setWidth(column_width);
		}
		textField.setHeight(20);
       textField.setHorizontalTextAlign(HorizontalTextAlignEnum.LEFT);
       textField.setForecolor(new Color(41,89,148));
       textField.setStyle(titleBoldStyle);
		expression = new JRDesignExpression();
		expression.setValueClass(String.class);
		// The title is supplied by the title parameter when the report is filled.
		expression.setText("$P{title}");
		textField.setExpression(expression);
		band.addElement(textField);		
		
		//text field for report generated info
		textField = new JRDesignTextField();
		textField.setKey("ReportGeneratedBy");
		textField.setBlankWhenNull(true);
		textField.setX(0);
		textField.setY(90);
		if(attachGraph && chartWidth > column_width){
			textField.setWidth(chartWidth);
		}
		else{
			textField.setWidth(column_width);
		}
		textField.setHeight(15);
		textField.setHorizontalTextAlign(HorizontalTextAlignEnum.LEFT);
		textField.setStyle(normalStyle);
		expression = new JRDesignExpression();
		expression.setValueClass(String.class);
		// The user id comes from ServiceDeskUtil, with MDHThreadLocal as the fallback, and is
		// written into the expression as a number so that dates are formatted for that user.
		Long userID=ServiceDeskUtil.getInstance().getUserId();
		if(userID==null){
			userID=MDHThreadLocal.getUserId();
		}
		// Produces "<generationInfo>  <Created on> : <now>", where the current time is formatted
		// at fill time with dformat.
		expression.setText("\""+JasperExpressionUtil.getSafeJavaStringLiteral(generationInfo)+"  \" + \"" + ReportUtil.getInstance().getSafeJavaStringLiteral(createdOni18n) + " : \" + com.adventnet.servicedesk.util.TimeZoneUtil.getDatePersonalized(new java.util.Date().getTime(), \""+ReportUtil.getInstance().getSafeJavaStringLiteral(dformat)+"\",Long.valueOf("+userID+") )");
		textField.setExpression(expression);
		band.addElement(textField);
		//text field for total records
		textField = new JRDesignTextField();
		textField.setKey("ReportTotalRecords");
		textField.setBlankWhenNull(true);
		// Evaluated at report end, so the count reflects every row rather than the rows seen when
		// the title printed.
		textField.setEvaluationTime(EvaluationTimeEnum.REPORT);
		textField.setX(0);
		textField.setY(107);
		if(attachGraph && chartWidth > column_width){
			textField.setWidth(chartWidth);
		}
		else{
			textField.setWidth(column_width);
		}
		textField.setHeight(15);
		textField.setHorizontalTextAlign(HorizontalTextAlignEnum.LEFT);
		textField.setStyle(normalStyle);
		textField.setForecolor(new Color(0,0,0));
		expression = new JRDesignExpression();
		expression.setValueClass(String.class);

		//$P{CUSTOM_REPORT_COUNT} is used for API reports
		if(isAPI){
			expression.setText("\""+ReportUtil.getInstance().getSafeJavaStringLiteral(totalRecordi18n) + " : \" + $P{CUSTOM_REPORT_COUNT}");
		}
		else{
			expression.setText("\""+ReportUtil.getInstance().getSafeJavaStringLiteral(totalRecordi18n) + " : \" + $V{REPORT_COUNT}");
		}
		textField.setExpression(expression);		
		band.addElement(textField);
		
		ColumnData date_col = null;
		//if time column is added to the report colum details 
		if(col_details!=null){
			date_col = (ColumnData)col_details.get(dateColumn);					 
		}
		
		//adding the date range to the report details
		if(date_col!=null){		
			textField = new JRDesignTextField();
			textField.setBlankWhenNull(true);
			textField.setEvaluationTime(EvaluationTimeEnum.REPORT);
			textField.setX(0);
			textField.setY(124);
			if(attachGraph && chartWidth > column_width){
					textField.setWidth(chartWidth);
			}
			else{
				textField.setWidth(column_width);
			}
			textField.setHeight(15);
			textField.setHorizontalTextAlign(HorizontalTextAlignEnum.LEFT);
			textField.setStyle(normalStyle);
			textField.setForecolor(new Color(0,0,0));
			expression = new JRDesignExpression();
			expression.setValueClass(String.class);
			
			// Renders "<column name> : <from> <fromdate> <to> <todate>", with both fromdate and
			// todate parameters converted via longValue and formatted with dformat for the same
			// user.
			expression.setText(JasperExpressionUtil.getHeaderExpression(jd, date_col.DISPLAY_NAME+" : " + bnd.getString("sdp.common.date.from") + " ") +" + com.adventnet.servicedesk.util.TimeZoneUtil.getDatePersonalized($P{fromdate}.longValue(),\""+ReportUtil.getInstance().getSafeJavaStringLiteral(dformat)+"\",Long.valueOf("+userID+")) + "+JasperExpressionUtil.getHeaderExpression(jd, " " + bnd.getString("sdp.common.date.to") + " ") +" + com.adventnet.servicedesk.util.TimeZoneUtil.getDatePersonalized($P{todate}.longValue(),\""+ReportUtil.getInstance().getSafeJavaStringLiteral(dformat)+"\",Long.valueOf("+userID+"))" );
			
			textField.setExpression(expression);		
			band.addElement(textField);
		}
		
		//Requested UDF Migration in progress
		String requestUDFMigrationInProgressMsg = null;
		// The configuration value defaults to "true", so the notice appears only when it is
		// explicitly "false".
		String isRequestUDFMigrationCompleted = GlobalConfigUtil.getInstance().getGlobalConfigValue("IS_COMPLETED_FOR_PORTAL", "RequestUDFMigration", "true");
		Long userId = ServiceDeskUtil.getInstance().getUserId();
		// The module is looked up under the key "<userId>_moduleID"; an unknown module (null) is
		// treated like a request-report module.
		Long moduleId = (Long) ReportUtil.getInstance().getUserReportProperties(userId + "_moduleID");
		if(("false".equals(isRequestUDFMigrationCompleted)) && (moduleId == null || ReportUtil.getInstance().getRequestReportModuleIds().contains(moduleId))){
			requestUDFMigrationInProgressMsg = bnd.getString("report.requestudfmigration.notcompleted.msg");
			
			JRDesignTextField udfMigrationMsgTxtField = new JRDesignTextField();
			udfMigrationMsgTxtField.setX(0);
			// The notice takes the row at y 124, or moves down to y 144 when the date range
			// already occupies y 124.
			if(date_col==null){
				udfMigrationMsgTxtField.setY(124);
			}
			else{
				udfMigrationMsgTxtField.setY(144);
			}
			udfMigrationMsgTxtField.setWidth(max_width);
			udfMigrationMsgTxtField.setHeight(20);
			udfMigrationMsgTxtField.setHorizontalTextAlign(HorizontalTextAlignEnum.LEFT);
			JRDesignExpression udfMigrationMsgExpression = new JRDesignExpression();
            udfMigrationMsgExpression.setValueClass(String.class);
            udfMigrationMsgExpression.setText("\""+ReportUtil.getInstance().getSafeJavaStringLiteral(requestUDFMigrationInProgressMsg)+"\"");
            udfMigrationMsgTxtField.setExpression(udfMigrationMsgExpression);
            band.addElement(udfMigrationMsgTxtField);
		}
		
        //line below date range
		line = new JRDesignLine();
		line.setX(0);
		// The closing rule sits below the last row drawn: 124 with neither optional row, 164 with
		// both, and 144 with exactly one, e.g. date range only places its row at 124–139 and the
		// rule at 144.
		if(date_col == null && requestUDFMigrationInProgressMsg == null){
			line.setY(124);
		}else if((date_col != null && requestUDFMigrationInProgressMsg != null)){
			line.setY(164);
			// An attached chart moves below the rule, and its band grows with it.
			JRDesignImage chartImage = (JRDesignImage) band.getElementByKey("chart");
			if(chartImage != null){
				chartImage.setY(173);
				band.setHeight(band.getHeight() + 20);
			}
		}else{
			line.setY(144);
		}
		
		if(attachGraph && chartWidth > column_width){
			line.setWidth(chartWidth);
		}
		else{
			line.setWidth(column_width);
		}
		line.setHeight(1);
		line.setMode(ModeEnum.OPAQUE);
		line.setForecolor(new Color(115,157,213));
		band.addElement(line);		
	
		//setting title band
        jd.setTitle(band);
		if(customizedExcel)
		{
			//setting title band for making excel report
          excelJasperDesign.setTitle((JRBand)band.clone());
		}
	}

	/*
	 * Builds the JasperReports detail band for a tabular report. There is one text field per requested
	 * column, and each field carries a generated Java expression chosen by the column's data type.
	 * addDetails looks up each column id in col_details and lays the fields out left to right by
	 * per-type widths. It builds a matching band for the Excel design in parallel, which gets its own
	 * Date expression when customizedExcel is set. Link columns get a hyperlink expression from
	 * getURLString, which turns $F{...} tokens in the column's URL into field references prefixed with
	 * serverUrl.
	 */
	/*
	 * State is set on the instance and then read by addDetails; jd, col_details and customizeObj must
	 * be non-null before it runs on a non-empty list.
	 */
	/**
	 * Adds a detail band with one text field per column in cd to the report design,
	 * and to the Excel design when it is customized.
	 * @param cd
	 * @throws Exception 
	 */
	@SuppressWarnings("deprecation")
	public void addDetails(ArrayList cd) throws Exception{
		// A null list adds no band at all, while an empty list still adds an empty detail band.
		if(cd==null){
			return;
		}
		byte border = 1;
		
		JRDesignBand band = new JRDesignBand();
		JRDesignBand excelBand = new JRDesignBand();
		
		// The band is only 3 units high; fields have height 0 and stretch to their content through
		// STRETCH_HEIGHT.
		band.setHeight(3);
		excelBand.setHeight(3);
		
		int startX = 0;
		int startY=1;
		int width = 0;
		int height= 0;
		startX=startX+width;
		
		// width holds the previous field's width, so x advances by it before each new field; with
		// the summary enabled the first column starts at x=40, otherwise at x=0.
		if(!summaryDisabled) width = 40;
		else 
		width = 0;
		
		JRDesignTextField textField = null;
		JRDesignTextField excelTextField = null;
		JRDesignExpression expression = null;
		JRDesignExpression excelExpression = null;
		
		if(!summaryDisabled){

			//Start adding summary text field at the begining of every row
			textField = new JRDesignTextField();
			textField.setKey("SummaryTextField");
			textField.setBlankWhenNull(true);
			textField.setTextAdjust(TextAdjustEnum.STRETCH_HEIGHT);
			textField.setPositionType(PositionTypeEnum.FLOAT);
			textField.setStretchType(StretchTypeEnum.CONTAINER_HEIGHT);
			textField.setPrintWhenDetailOverflows(ReportUtil.getInstance().isPrintOverFlowEnabled());
			textField.getLineBox().setTopPadding(2);
			textField.getLineBox().setBottomPadding(2);
			textField.getLineBox().getRightPen().setLineWidth(right_border);
			textField.setX( startX );
			textField.setY( startY );
			textField.setWidth(width);
			textField.setHeight(height);
			textField.setHorizontalTextAlign(HorizontalTextAlignEnum.CENTER);
			textField.setStyle(normalStyle);
			textField.setMode(ModeEnum.OPAQUE);
			textField.setBackcolor(new Color(0xEEEEEE));
			textField.getLineBox().getRightPen().setLineColor(new Color(0xFFFFFF));		

			excelTextField = textField;
			// The summary cell always shows a single blank space.
			expression = new JRDesignExpression();
			expression.setValueClass(String.class);
			expression.setText("\" \"");

			//Add text field expression
			excelExpression = (JRDesignExpression)expression.clone();

			// The clone gives the Excel band its own element, so the same object is never added to
			// both bands.
			excelTextField = (JRDesignTextField)textField.clone();
			textField.setExpression(expression);
			excelTextField.setExpression(excelExpression);

			band.addElement(textField);
			excelBand.addElement(excelTextField);
		}

		String element = null;
		String type = null;
		String excelType = null;
		ColumnData c = null;
		HorizontalTextAlignEnum alignment = HorizontalTextAlignEnum.RIGHT;

		for(int i=0;i<cd.size();i++)
		{
			alignment = HorizontalTextAlignEnum.LEFT;
			
			// Ids that resolve to no ColumnData are skipped and take no horizontal space.
			c = (ColumnData)col_details.get(cd.get(i));
			String columnName = c != null ? c.COLUMN_NAME : null;
			String submoduleID = c != null ? c.SMID : null;
			if(c!=null){
				expression = new JRDesignExpression();
				excelExpression = new JRDesignExpression();

				// Example: summary disabled, then an Integer column (width 60) and a String column
				// gives x=0 for the first and x=60 for the second, which is 130 wide.
				startX=startX+width;
				
				// element is the field reference string that every branch below embeds in its
				// expression text.
				element = "$F{"+JasperExpressionUtil.getColumnIdentifier(c)+"}";
				type = c.DATA_TYPE;
				
				ReportUtil rUtil = ReportUtil.getInstance();
				boolean isExpressionSet = false;
				// Each branch sets width, alignment and expression text, and may rewrite type to
				// String when the expression yields text; the final type becomes the expression's
				// value class.
				if("java.lang.Integer".equals(type))
				{
					width = numberfield_size;

					expression.setText(customizeObj.formatLongCell(element, defaultNullValue));
					alignment = HorizontalTextAlignEnum.RIGHT;
				}
			
				else if("java.lang.Long".equals(type)){
					width = numberfield_size;
					alignment = HorizontalTextAlignEnum.RIGHT;
					// For these three column names, -1 is shown as "Unlimited"; for ALLOWEDVMS,
					// null is shown as "Not Assigned".
					if("PURCHASED".equals(c.COLUMN_NAME) || "TOTALSITELICENSES".equals(c.COLUMN_NAME) || "CALCOUNT".equals(c.COLUMN_NAME)){	
						type = "java.lang.String";
						expression.setText(element+".longValue() != -1 ? "+element+".toString() : \"Unlimited\"");
					}
					else if ("ALLOWEDVMS".equals(c.COLUMN_NAME))
					{
						type = "java.lang.String";
						expression.setText(element+" != null ? "+element+".toString() : \"Not Assigned\"");
					}
					else{
						expression.setText(customizeObj.formatLongCell(element, defaultNullValue));
					}
				}
				
				else if("javax.lang.Memory".equals(type)){
					type = "java.lang.String";
					width = numberfield_size;
					alignment = HorizontalTextAlignEnum.RIGHT;
					expression.setText(customizeObj.formatMemoryCell(element, defaultNullValue));
				}

				else if("java.lang.String".equals(type))
				{
					width = stextfield_size;
					Boolean isTextAreaColumn = rUtil.isTextAreaColumn(columnName,submoduleID);
					// The MODULE column of submodule "301" is translated when the report fills,
					// through the static getTaskAssociationI18N.
					if("301".equals(c.SMID) && ("MODULE".equals(c.COLUMN_NAME))){
						expression.setText(element+" == null || "+element+".trim().equals(\"\") ? \""+JasperExpressionUtil.getSafeJavaStringLiteral(defaultNullValue)+"\" : com.adventnet.servicedesk.reports.utils.SetupReportPage.getTaskAssociationI18N(com.adventnet.servicedesk.common.StringUtil.getInstance().replaceVulnarableChar("+element+".toString()))");
					
					}else if(isTextAreaColumn)
					{
						// Text-area values are stripped of HTML and their special characters
						// reverted; a non-zero limit further trims them to maxChars.
						int maxChars = ReportStabilityUtil.getInstance().getDescCharactersSizeLimit();
						if(maxChars!=0)
							expression.setText(element+" == null || "+element+".trim().equals(\"\") ? \""+JasperExpressionUtil.getSafeJavaStringLiteral(defaultNullValue)+"\" : com.adventnet.servicedesk.common.StringUtil.getInstance().getTrimmedString((com.adventnet.servicedesk.reports.utils.ReportUtil.getInstance().revertSpecialCharacters(com.adventnet.servicedesk.common.StringUtil.getInstance().getUnHTMLTrimmedString("+element+".toString(),-1,\"Reports\")))," + maxChars + ")");
						else
							expression.setText(element+" == null || "+element+".trim().equals(\"\") ? \""+JasperExpressionUtil.getSafeJavaStringLiteral(defaultNullValue)+"\" : com.adventnet.servicedesk.reports.utils.ReportUtil.getInstance().revertSpecialCharacters(com.adventnet.servicedesk.common.StringUtil.getInstance().getUnHTMLTrimmedString("+element+".toString(),-1,\"Reports\"))");
					}
					else
					{
						expression.setText(element+" == null || "+element+".trim().equals(\"\") ? \""+JasperExpressionUtil.getSafeJavaStringLiteral(defaultNullValue)+"\" : com.adventnet.servicedesk.common.StringUtil.getInstance().replaceVulnarableChar("+element+".toString())");
												
					}
				}
				
				else if("javax.lang.Text".equals(type) || "java.sql.Clob".equals(type) || "java.lang.Object".equals(type))
				{
					width = textfield_size;

					type = "java.lang.String";
					
					Boolean isTextAreaColumn = rUtil.isTextAreaColumn(columnName,submoduleID);
				
					// Same handling as String text areas, but columns whose client meta type is
					// "html" are treated as text areas too.
					if(isTextAreaColumn || "html".equals(c.client_meta_info_type))
					{
						int maxChars = ReportStabilityUtil.getInstance().getDescCharactersSizeLimit();
						if(maxChars!=0)
							expression.setText(element+" == null || "+element+".trim().equals(\"\") ? \""+JasperExpressionUtil.getSafeJavaStringLiteral(defaultNullValue)+"\" : com.adventnet.servicedesk.common.StringUtil.getInstance().getTrimmedString((com.adventnet.servicedesk.reports.utils.ReportUtil.getInstance().revertSpecialCharacters(com.adventnet.servicedesk.common.StringUtil.getInstance().getUnHTMLTrimmedString("+element+".toString(),-1,\"Reports\")))," + maxChars + ")");
						else
							expression.setText(element+" == null || "+element+".trim().equals(\"\") ? \""+JasperExpressionUtil.getSafeJavaStringLiteral(defaultNullValue)+"\" : com.adventnet.servicedesk.reports.utils.ReportUtil.getInstance().revertSpecialCharacters(com.adventnet.servicedesk.common.StringUtil.getInstance().getUnHTMLTrimmedString("+element+".toString(),-1, \"Reports\"))");
					
					}else
					{						
						expression.setText(element+" == null || "+element+".trim().equals(\"\") ? \""+JasperExpressionUtil.getSafeJavaStringLiteral(defaultNullValue)+"\" : com.adventnet.servicedesk.common.StringUtil.getInstance().replaceVulnarableChar("+element+".toString())");						
					}
				}
				
				else if("java.lang.Double".equals(type))
				{
					type = "java.lang.String";
					String df = DefaultReportCustomizer.formatDoubleCell(element, 0);
					width = numberfield_size;
					Boolean isAPIBasedAssetCostColumn = c.COLUMN_NAME.equalsIgnoreCase("total_cost") || c.COLUMN_NAME.equals("operational_cost") || c.COLUMN_NAME.equals("purchase_cost") || c.COLUMN_NAME.equals("current_cost");
					
					// Cost columns get the default currency as a quoted prefix and show "-" for
					// null or zero; other Double columns use the plain formatted value.
					if(isAPIBasedAssetCostColumn || c.COLUMN_NAME.equalsIgnoreCase("TOTALCOST") || c.COLUMN_NAME.equals("TOTAL_COST") || c.COLUMN_NAME.equals("OPERATIONALCOST") || c.COLUMN_NAME.equals("PURCHASECOST") || c.COLUMN_NAME.equals("CURRENTCOST")){ //No I18N
					
					String currency = ServiceDeskUtil.getInstance().getDefaultCurrency();
					df = "\" "+JasperExpressionUtil.getSafeJavaStringLiteral(currency)+"\" + "+df;
					expression.setText(element+" != null && "+element+" != 0 ? ( "+df+") : \"-\"");
					}
					else
					{
						expression.setText(df);
					}
					alignment = HorizontalTextAlignEnum.RIGHT;
				}

				else if("java.sql.Time".equals(type))
				{
					width = timefield_size;
					expression.setText("com.adventnet.servicedesk.reports.utils.TimeFormat.format("+ element+")");
					type = "java.lang.String";
					alignment = HorizontalTextAlignEnum.RIGHT;
					Long userId = ServiceDeskUtil.getInstance().getUserId();
					String moduleName = ReportUtil.getInstance().getModuleName((Long)ReportUtil.getInstance().getUserReportProperties(userId+"_"+"moduleID"));
					// In the tasks module, ESTIMATEDEFFORT reads the precomputed "Estimated Effort
					// Str" field instead of formatting the time value.
					if(c.COLUMN_NAME.equals("ESTIMATEDEFFORT") &&  moduleName.equals("sdp.reports.tasks")){
						expression.setText("$F{Estimated Effort Str}");
				}
				}
				
				else if("java.util.Date".equals(type)){
					width = datefield_size;
					expression.setText(ReportUtil.getInstance().getExpressionTextTimeZoneBased(element, defaultNullValue, dformat));
					type = "java.lang.String";

					// Excel keeps a java.util.Date value built from the field's epoch time, while
					// the main design keeps the formatted string.
					if(customizedExcel)
					{
						excelExpression = (JRDesignExpression)expression.clone();
						excelExpression.setText("com.adventnet.servicedesk.reports.utils.TimeFormat.getTime("+element+".getTime())");
						excelType = java.util.Date.class.getName();
						isExpressionSet = true;
					}
				}
				
				else if("java.lang.Boolean".equals(type))
				{
					width = numberfield_size;
					expression.setText(customizeObj.formatBooleanCell(element, defaultNullValue));
				}
				
				else if("java.sql.Timestamp".equals(type)){
					width = stextfield_size;
					// The field is treated as text and every <...> tag is removed with a
					// non-greedy regex.
					expression.setText(element+" == null || "+element+".trim().equals(\"\") ? \""+JasperExpressionUtil.getSafeJavaStringLiteral(defaultNullValue)+"\" : "+element+".replaceAll(\"\\\\<.*?\\\\>\",\"\")");
					type="java.lang.String";
				}

				// Types that match no branch reach here with an empty expression and their
				// original DATA_TYPE as value class.
				textField = new JRDesignTextField();
				textField.setKey(ReportExporterConstants.getKey("ReportColumnDetails", c.DISPLAY_NAME));
				textField.setTextAdjust(TextAdjustEnum.STRETCH_HEIGHT);
				textField.setPositionType(PositionTypeEnum.FLOAT);
				textField.setStretchType(StretchTypeEnum.CONTAINER_HEIGHT);
				textField.setPrintWhenDetailOverflows(ReportUtil.getInstance().isPrintOverFlowEnabled());
				textField.getLineBox().setTopPadding(2);	
				textField.getLineBox().setBottomPadding(2);
				textField.getLineBox().setLeftPadding(2);
				textField.getLineBox().setRightPadding(2);
				textField.setBlankWhenNull(true);
				textField.getLineBox().getRightPen().setLineWidth(right_border);				
				textField.setX( startX );
				textField.setY( startY );
				textField.setWidth(width);
				textField.setHeight(height);
				textField.setHorizontalTextAlign(alignment);
				textField.setStyle(normalStyle);
				textField.setMode(ModeEnum.OPAQUE);
				textField.setBackcolor(new Color(0xEEEEEE));
				textField.getLineBox().getRightPen().setLineColor(new Color(0xFFFFFF));
				expression.setValueClassName(type);
				// Cloned before the hyperlink is set, so the Excel cell never gets a link or the
				// blue colour.
				excelTextField = (JRDesignTextField)textField.clone();
				
				// Only Date columns under customizedExcel set this flag; all others share one
				// expression object between both fields.
				if(isExpressionSet)
				{
					excelExpression.setValueClassName(excelType);
					excelTextField.setExpression(excelExpression);
				}
				else
					excelTextField.setExpression(expression);
				
				textField.setExpression(expression);
				
				// The URL template is converted with columnName null, so $F tokens are resolved
				// from the template itself.
				if(c.URL != null && !disableLink)
				{
					textField.setForecolor(new Color(0x0000FF)); //For displaying link in blue color;
					textField.setHyperlinkType(HyperlinkTypeEnum.REFERENCE);
					textField.setHyperlinkTarget(HyperlinkTargetEnum.BLANK);
					JRDesignExpression exp = new JRDesignExpression();
					exp.setValueClassName("java.lang.String");
					exp.setText(getURLString(c.URL,null));
					textField.setHyperlinkReferenceExpression(exp);
				}

				band.addElement(textField);
				excelBand.addElement(excelTextField);
			}
		}
		((JRDesignSection)jd.getDetailSection()).addBand(band);
		// The Excel band is always built but attached only here, so a non-customized Excel design
		// gets no detail rows from this method.
		if(customizedExcel)
			((JRDesignSection)excelJasperDesign.getDetailSection()).addBand(excelBand);
	}

	/**
	 * Maps the task module value to a resource key and looks it up in the user's locale bundle.
	 * Values outside the seven lower-case names produce the lookup key "null".
	 */
	public static String getTaskAssociationI18N(Object element) throws Exception{
		
		ResourcesUtil rsUtil = ResourcesUtil.getInstance();
		Long userId = ServiceDeskUtil.getInstance().getUserId();
		ResourceBundle bnd = rsUtil.getResourceBundle(rsUtil.getLocale(userId));

		HashMap<String,String> keys = new HashMap<String,String>();
		keys.put("request","sdp.report.task.module.request");
		keys.put("problem","sdp.report.task.module.problem");
		keys.put("change","sdp.report.task.module.change");
		keys.put("project","sdp.report.task.module.project");
		keys.put("milestone","sdp.report.task.module.milestone");
		keys.put("general","sdp.report.task.module.general");
		keys.put("release","sdp.report.task.module.release");

		return bnd.getString(""+keys.get(element));

	}

	/**
	 * Returns Java source for a string expression, not a URL itself; a null template yields the
	 * empty literal.
	 */
	private String getURLString(String urlTemplate, String columnName) throws Exception{
		if(urlTemplate==null){
			return "\"\"";
		}
		int offset=0, start, end;
		Long portalId = MDHThreadLocal.getHelpdesk();
		// Every '?' in the template is replaced, so "/a.do?x=$F{1}" with portal 5 becomes
		// "/a.do?PORTALID=5&x=$F{1}".
		if(columnName==null && portalId!=null && portalId>0){
			urlTemplate = urlTemplate.replace("?", "?PORTALID="+portalId+"&");

		}

		// Literal pieces pass through getSafeJavaStringLiteral before being wrapped in quotes, so
		// the template text cannot end the generated string early.
		StringBuilder expression = new StringBuilder("\"").append(JasperExpressionUtil.getSafeJavaStringLiteral(serverUrl)).append("\"");
		
		//Each $F{...} token is replaced by the matching field value; the text between tokens is kept literally
		while((start = urlTemplate.indexOf("$F{", offset))>=0)
		{
			// A "$F{" with no closing brace ends the scan; the rest, including the token, is
			// appended as literal text.
			end=urlTemplate.indexOf('}', start+3);
			if(end<0)
				break;
			expression.append(" + \"").append(JasperExpressionUtil.getSafeJavaStringLiteral(urlTemplate.substring(offset, start))).append("\"");
			
			String requestedColumnName = columnName;
			// Each token is resolved first as a declared field name, then as a numeric id in
			// col_details mapped to its column identifier; non-numeric unknown names are ignored.
			if(columnName==null){
				String value = urlTemplate.substring(start+3, end);
				if(jd.getFieldsMap().containsKey(value)){
					requestedColumnName = value;
				}else{
					try{
						ColumnData columnData = (ColumnData)col_details.get(Long.valueOf(value));
						if(columnData!=null){
							requestedColumnName = JasperExpressionUtil.getColumnIdentifier(columnData);
						}
					}catch(NumberFormatException e){

					}
				}
			}

			// Unresolved tokens are dropped from the output while the text around them is kept.
			if(requestedColumnName!=null && jd.getFieldsMap().containsKey(requestedColumnName)){
				expression.append(" + com.adventnet.servicedesk.reports.utils.ReportUtil.replaceNullValue($F{").append(requestedColumnName).append("})");
			}
			// Example: "/x?id=$F{ID}" becomes "\"<serverUrl>\" + \"/x?id=\" +
			// ReportUtil.replaceNullValue($F{ID}) + \"\"" when ID is a field.
			offset = end+1;
		}
		// The text after the last token is always appended, even when it is empty, so the
		// expression ends with a string literal.
		expression.append(" + \"").append(JasperExpressionUtil.getSafeJavaStringLiteral(urlTemplate.substring(offset))).append("\"");

		return expression.toString();
	}

	/*
	 * Builds the detail band of a JasperReports design from a result set's metadata. Each column
	 * except the group column becomes one opaque text field, placed left to right, whose expression,
	 * width and alignment follow the column's Java class. Long columns named in the href maps also get
	 * a hyperlink. The cell expressions, widths, paddings and colours come from customizeObj. The band
	 * is added to jd's detail section, and a clone goes to excelJasperDesign when customizedExcel is
	 * set, so setCustomizedExcel must be called before addDetails.
	 */
	/*
	 * The instance holds the layout state read by addDetails: the target designs, the shared
	 * style, date-column settings and the default column widths.
	 */
    /**
     * Adds one detail band with a text field per column. selectColumns maps a 1-based column index
     * to a list holding the table name at position 0 and the column name at position 1, and is
     * used only for hyperlink lookup.
     */
    @SuppressWarnings("unchecked")
    public void addDetails(ResultSetMetaData rsm, ColumnData groupColumn,HashMap<Integer,ArrayList<String>> selectColumns ) throws Exception {

			HashMap<String,HashMap<String,Long>> hrefTableColumnMap = ReportUtil.getInstance().getHREFMap();
			HashMap<String,HashMap<String,Long>> apiModulehrefTableColumnMap = ReportDataUtil.getInstance().getApiFieldsHREFMap();
			
			// A height of 2 with fields of height 0 relies on the FLOAT and
			// RELATIVE_TO_BAND_HEIGHT settings to grow rows to their content.
			JRDesignBand band = new JRDesignBand();
            band.setHeight(2);

            int startX = 0;
            int startY = 1;
            int width = 0;
            int height = 0;
            byte border = 1;
            startX+=width;

		    // The width chosen here is the offset of the first real column, because the loop
		    // advances startX by the previous width before placing each field.
		    if(!summaryDisabled) {
		    	width=40;
		    }
		    else {
		    	 width=0;
		    }
		    JRDesignTextField textField = null;
		    JRDesignExpression expression = null;
		    // Optional leading grey cell, 40 wide, holding a single space.
		    if(!summaryDisabled){
                textField = new JRDesignTextField();
                textField.setBlankWhenNull(true);
                textField.setStretchWithOverflow(true);
                textField.setPositionType(PositionTypeEnum.FLOAT);
                textField.setStretchType(StretchTypeEnum.RELATIVE_TO_BAND_HEIGHT);
                textField.setPrintWhenDetailOverflows(ReportUtil.getInstance().isPrintOverFlowEnabled());
                textField.getLineBox().setTopPadding(2);
                textField.getLineBox().setBottomPadding(2);
                textField.setX(startX);
                textField.setY(startY);
                textField.setWidth(width);
                textField.setHeight(height);
                textField.setHorizontalTextAlign(HorizontalTextAlignEnum.CENTER);
                textField.setStyle(normalStyle);
                textField.setMode(ModeEnum.OPAQUE);
                textField.setBackcolor(new java.awt.Color(0xEE, 0xEE, 0xEE));
                expression = new JRDesignExpression();
                expression.setValueClass(String.class);
                expression.setText("\" \"");
                textField.setExpression(expression);
                band.addElement(textField);
		    }

            String element = null;
            String type = null;

            // one text field per column, except the group column
            int count = rsm.getColumnCount();
            HorizontalTextAlignEnum alignment = HorizontalTextAlignEnum.RIGHT;
            String custom_date_format = dformat;


            // Column indexes are 1-based to match ResultSetMetaData and the SDFIELD_i field names.
            for (int i = 1; i <= count;i++) {
                // The group column is skipped before startX advances, so it leaves no gap in the
                // layout.
                if (groupColumn != null && i == groupColumn.COLUMN_INDEX) {
                    continue;
                }
                alignment = HorizontalTextAlignEnum.LEFT;
                expression = new JRDesignExpression();
                boolean isHyperLinkSet = false;
                // Uses the previous column's width. With the summary cell shown and a first
                // Integer column of width 60, the first field is at x = 40 and the next at x =
                // 100.
                startX += width;
                element = new StringBuilder("$F{SDFIELD_").append(i).append("}").toString();
                type = rsm.getColumnClassName(i);
                textField = new JRDesignTextField();
		// Hyperlink lookup: the table and column names are lowercased before indexing the two href
		// maps.
		if(selectColumns != null && selectColumns.get(i) != null){
                    String fieldTableName = selectColumns.get(i).get(0);
                    String fieldColumnName = selectColumns.get(i).get(1);
                    String fieldURL = null;
                    if(hrefTableColumnMap != null && fieldTableName != null && fieldColumnName != null  && hrefTableColumnMap.get(fieldTableName.toLowerCase())!= null){
                           Long hrefID = hrefTableColumnMap.get(fieldTableName.toLowerCase()).get(fieldColumnName.toLowerCase()) ;
                           if(hrefID != null){
                              fieldURL = ReportUtil.getInstance().getLinkURL(hrefID);
                           }
                    }
                    
                    // This lookup runs after the report href map, so when both maps hold the
                    // column, the API link URL wins.
                    if(apiModulehrefTableColumnMap != null && fieldTableName != null && fieldColumnName != null  && apiModulehrefTableColumnMap.get(fieldTableName.toLowerCase())!= null){
                        Long hrefID = apiModulehrefTableColumnMap.get(fieldTableName.toLowerCase()).get(fieldColumnName.toLowerCase());
                        if (hrefID != null) {
                            fieldURL = ReportDataUtil.getInstance().getApiColumnLinkURL(hrefID);
                        }
                    	
                    }
                    
                    // Only Long-typed columns become links. disableLink suppresses the link even
                    // when a URL was found.
                    if(fieldURL!= null && !disableLink && Long.class.getName().equals(type)){
                              textField.setForecolor(new Color(0, 0, 255));
                              textField.setHyperlinkType(HyperlinkTypeEnum.REFERENCE);
                              textField.setHyperlinkTarget(HyperlinkTargetEnum.BLANK);
                              JRDesignExpression exp = new JRDesignExpression();
                              exp.setValueClassName(String.class.getName());
                              // The field is passed by bare name, without the $F{} wrapper, for
                              // getURLString to build the link expression.
                              String safeFieldName = new StringBuilder("SDFIELD_").append(i).toString();
                              exp.setText(getURLString(fieldURL, safeFieldName));
                              textField.setHyperlinkReferenceExpression(exp);
                              isHyperLinkSet = true;
                    }
                }
                // Date override branch. The value class becomes String because the date formatter
                // produces text.
                if(dateColIndex != null && dateColIndex.contains(new Integer(i))){
                    if(dateColformats != null){
                        custom_date_format = dateColformats.get(new Integer(i)) == null ? dformat : (String) dateColformats.get(new Integer(i));
                    }
                    width = datefield_size;
                    expression.setText(customizeObj.formatDateCell(element,defaultNullValue, custom_date_format,i));
                    type = "java.lang.String";
                    alignment = HorizontalTextAlignEnum.RIGHT;

                }
                else if("java.lang.Integer".equals(type)){
                    width = customizeObj.getWidth(rsm.getColumnName(i),numberfield_size);
                    expression.setText(customizeObj.formatIntegerCell(element,i));
                    alignment = HorizontalTextAlignEnum.RIGHT;
                }
                else if("java.lang.Long".equals(type)){
                    // Rewritten to String because both the hyperlink expression and formatLongCell
                    // produce text. The value class set later comes from this variable.
                    type = "java.lang.String";
                    width = customizeObj.getWidth(rsm.getColumnName(i),numberfield_size);
                    if(isHyperLinkSet){
                        // A hyperlinked Long shows its raw number. A null or 0 value shows
                        // defaultNullValue, escaped to be a valid Java string literal inside the
                        // expression, so a zero ID still prints as a placeholder.
                        expression.setText(element + " == null || " + element  +" == 0 ? \""+JasperExpressionUtil.getSafeJavaStringLiteral(defaultNullValue)+"\" : " + element + ".toString()");
                    }else{
                        expression.setText(customizeObj.formatLongCell(element,i));
                    }
                    alignment = HorizontalTextAlignEnum.RIGHT;
                }
                else if("java.lang.String".equals(type)){
                    width = customizeObj.getWidth(rsm.getColumnName(i),stextfield_size);
                    expression.setText(customizeObj.formatStringCell(element, defaultNullValue, i));
                }
                else if("java.lang.Double".equals(type)){
                    String df = "com.adventnet.servicedesk.reports.utils.DoubleFormat.format";
                    type = "java.lang.String";
                    width = customizeObj.getWidth(rsm.getColumnName(i),numberfield_size);
                    // Unlike the other branches, this formatter is called statically on
                    // DefaultReportCustomizer rather than through customizeObj.
                    expression.setText(DefaultReportCustomizer.formatDoubleCell(element, i));
                    alignment = HorizontalTextAlignEnum.RIGHT;

                }
                else if("java.sql.Time".equals(type)){
                    width = customizeObj.getWidth(rsm.getColumnName(i),timefield_size);
                    expression.setText(customizeObj.formatTimeCell(element,i));
                    type = "java.lang.String";
                    alignment = HorizontalTextAlignEnum.RIGHT;
                }
                else if("java.math.BigDecimal".equals(type)){
                    width = customizeObj.getWidth(rsm.getColumnName(i),numberfield_size);
                    expression.setText(customizeObj.formatBigDecimalCell(element,i));
                    type = "java.lang.String";
                    alignment = HorizontalTextAlignEnum.RIGHT;
                }
                else if("java.util.Date".equals(type)){
                    width = customizeObj.getWidth(rsm.getColumnName(i),datefield_size);
                    expression.setText(customizeObj.formatDateCell(element,defaultNullValue, dformat,i));
                    type = "java.lang.String";
                }
                else if("java.lang.Boolean".equals(type)){
                    width = customizeObj.getWidth(rsm.getColumnName(i),numberfield_size);
                    expression.setText(customizeObj.formatBooleanCell(element,defaultNullValue));
                }
                else if("java.sql.Clob".equals(type) || "BLOB".equals(rsm.getColumnTypeName(i)) || "java.lang.Object".equals(type)){
                    width = customizeObj.getWidth(rsm.getColumnName(i),textfield_size);
                    expression.setText(customizeObj.formatTextCell(element,defaultNullValue,i));
                    type = "java.lang.String";
                }
                else if("java.sql.Timestamp".equals(type) || "java.sql.Date".equals(type) ){
                    width = customizeObj.getWidth(rsm.getColumnName(i),stextfield_size);
                    expression.setText(customizeObj.formatOtherCell(element,defaultNullValue,i));
                    type = "java.lang.String";
                }
                else if("[B".equals(type)){
                    width = customizeObj.getWidth(rsm.getColumnName(i),stextfield_size);
                    expression.setText(customizeObj.formatOtherCell(element,defaultNullValue,i));
                    type = "java.lang.String";
                }
                else{
                    width = customizeObj.getWidth(rsm.getColumnName(i),numberfield_size);
                    expression.setText(customizeObj.formatOtherCell(element,defaultNullValue,i));
                    type = "java.lang.String";
                }

                textField.setBlankWhenNull(true);
                // The key links the field to its column label, so later code can find the field
                // through ReportExporterConstants.getKey.
                textField.setKey(ReportExporterConstants.getKey("ReportColumnDetails",rsm.getColumnLabel(i)));
                textField.setStretchWithOverflow(true);
                textField.setPositionType(PositionTypeEnum.FLOAT);
                textField.setStretchType(StretchTypeEnum.RELATIVE_TO_BAND_HEIGHT);
                textField.setPrintWhenDetailOverflows(ReportUtil.getInstance().isPrintOverFlowEnabled());
                // Paddings and border colours come from customizeObj for every cell. The leading
                // summary cell uses a fixed padding of 2 instead.
                textField.getLineBox().setTopPadding(customizeObj.getTopPadding());
                textField.getLineBox().setBottomPadding(customizeObj.getBottomPadding());
                textField.getLineBox().setLeftPadding(customizeObj.getLeftPadding());
                textField.getLineBox().setRightPadding(customizeObj.getRightPadding());
                textField.getLineBox().getRightPen().setLineWidth(right_border);
                textField.setX(startX);
                textField.setY(startY);
                textField.setWidth(width);
                textField.setHeight(height);
                textField.setHorizontalTextAlign(alignment);
                textField.setStyle(normalStyle);
                textField.setMode(ModeEnum.OPAQUE);
                textField.setBackcolor(customizeObj.getCellBackgroundColor());
                // Sets the box-wide pen width. The right pen keeps right_border because it was set
                // explicitly above.
                textField.getLineBox().getPen().setLineWidth((float)customizeObj.getCellBorder());
                textField.getLineBox().getRightPen().setLineColor(customizeObj.getCellRightBorderColor());
                textField.getLineBox().getLeftPen().setLineColor(customizeObj.getCellLeftBorderColor());
                textField.getLineBox().getTopPen().setLineColor(customizeObj.getCellTopBorderColor());
                textField.getLineBox().getBottomPen().setLineColor(customizeObj.getCellBottomBorderColor());
                // Must match what the expression yields, which is why the branches above switch
                // type to String after wrapping a value in a formatter.
                expression.setValueClassName(type);
                textField.setExpression(expression);
                band.addElement(textField);
            }

            ((JRDesignSection)jd.getDetailSection()).addBand(band);
        // The band is cloned so the Excel design does not share the same band and element objects
        // as jd.
        if (customizedExcel) {
            ((JRDesignSection)excelJasperDesign.getDetailSection()).addBand((JRBand) band.clone());
        }
        
    }
    
    /**
     * Read only in addDetails, so it takes effect only for bands added after it is called.
     */
    public void setCustomizedExcel(boolean customizedExcel) {
        this.customizedExcel = customizedExcel;
    }
}
