/*
 * Builds a JasperReports design for a matrix (crosstab) report. The row groups, column groups and
 * single measure are ColumnData entries in a Hashtable under the keys group-1..5,
 * column-group-1..5 and count_column. Callers first set the display options on the instance (cell
 * size, null text, date formats, logo, organization, date filter column) and then call
 * getJasperDesign once; those options are read while the design is built and are written into the
 * generated expression text. getJasperDesign runs page setup, styles, report parameters, the
 * subdataset that holds the SQL and fields, an optional placeholder main query, the title band and
 * finally the crosstab detail band. The crosstab reads its rows through a dataset run on the
 * subdataset, which receives the report's date range and Details map. When no main query was set,
 * the run reads from the CUSTOM_DATA_SOURCE parameter instead.
 */
package com.adventnet.servicedesk.reports.utils;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.reports.utils.JasperExpressionUtil;
import com.calvodex.servicedesk.setup.util.CSSUtil;

import java.awt.Color;
import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

import net.sf.jasperreports.crosstabs.design.JRDesignCellContents;
import net.sf.jasperreports.crosstabs.design.JRDesignCrosstab;
import net.sf.jasperreports.crosstabs.design.JRDesignCrosstabBucket;
import net.sf.jasperreports.crosstabs.design.JRDesignCrosstabCell;
import net.sf.jasperreports.crosstabs.design.JRDesignCrosstabColumnGroup;
import net.sf.jasperreports.crosstabs.design.JRDesignCrosstabDataset;
import net.sf.jasperreports.crosstabs.design.JRDesignCrosstabMeasure;
import net.sf.jasperreports.crosstabs.design.JRDesignCrosstabParameter;
import net.sf.jasperreports.crosstabs.design.JRDesignCrosstabRowGroup;
import net.sf.jasperreports.crosstabs.fill.JRPercentageCalculatorFactory;
import net.sf.jasperreports.crosstabs.type.CrosstabPercentageEnum;
import net.sf.jasperreports.crosstabs.type.CrosstabTotalPositionEnum;
import net.sf.jasperreports.engine.base.JRBaseReport;
import net.sf.jasperreports.engine.design.JRDesignBand;
import net.sf.jasperreports.engine.design.JRDesignDataset;
import net.sf.jasperreports.engine.design.JRDesignDatasetRun;
import net.sf.jasperreports.engine.design.JRDesignExpression;
import net.sf.jasperreports.engine.design.JRDesignField;
import net.sf.jasperreports.engine.design.JRDesignImage;
import net.sf.jasperreports.engine.design.JRDesignLine;
import net.sf.jasperreports.engine.design.JRDesignParameter;
import net.sf.jasperreports.engine.design.JRDesignQuery;
import net.sf.jasperreports.engine.design.JRDesignSection;
import net.sf.jasperreports.engine.design.JRDesignStyle;
import net.sf.jasperreports.engine.design.JRDesignTextField;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.type.CalculationEnum;
import net.sf.jasperreports.engine.type.HorizontalPosition;
import net.sf.jasperreports.engine.type.HorizontalTextAlignEnum;
import net.sf.jasperreports.engine.type.ModeEnum;
import net.sf.jasperreports.engine.type.PositionTypeEnum;
import net.sf.jasperreports.engine.type.TextAdjustEnum;

/**
 * Builds the Jasper design of the advanced matrix (crosstab) report.
 * All the necessary jasper xml file content is developed in this class
 */
public class SetupAdvancedMatrixReportPage
{
	//Jasper Design elements declaration
	private JRDesignStyle  normalStyle = null;
	/**
	 * These styles are created by addStyle and shared by addTitle and addDetails. They stay null
	 * until getJasperDesign runs, so the layout methods depend on addStyle having run first.
	 */
	private JRDesignStyle  boldStyle = null;
	private JRDesignStyle  italicStyle = null;
	private JRDesignStyle  titleBoldStyle = null;

	/**
	 * The single design that every build step adds to. It is created in the constructor and
	 * returned by getJasperDesign, so one instance yields one design.
	 */
	private JasperDesign jd = null;

	//configurable values for the xml file content
	private String logo = "report.gif";
	/**
	 * Width in pixels of every crosstab cell and row group. Header and data text fields use this
	 * width minus one because they start at x = 1. The logo width is also derived from it, as a
	 * multiple of this value that reaches at least 160.
	 */
	private int matrix_cell_width = 90;
	private int matrix_cell_height = 30;
	/**
	 * Text shown in place of null group values. It is written inside quoted literals in the
	 * generated expressions for string buckets, text-area headers, date headers and the date
	 * parsing helpers.
	 */
	private String default_null_value = "NA";
	private String created_oni18n = "Created on";
	/**
	 * Label for total headers when summary_type is Sum. For any other summary type, the
	 * summary_type text itself is shown instead.
	 */
	private String totali18n = "Total";
	private String address = "";
	private String creator_info = "";
	/**
	 * Column chosen for the date filter. When it is set, addTitle prints an extra line with its
	 * display name and the fromdate1 to todate1 range, which pushes the later title elements down
	 * by 20 pixels.
	 */
	private ColumnData date_column = null;
	/**
	 * Pattern for the title's creation time and filter range, and for date row-header text.
	 * setDateFormat replaces it only with a non-blank, sanitized value.
	 */
	private String dformat="MM-dd-yyyy HH:mm";
	/**
	 * Pattern for date row headers and for the Day and Time buckets of a single-part date column
	 * group.
	 */
	private String groupDateFormat="MM-dd-yyyy";

	/**
	 * A null message is ignored, so the English default stays in use.
	 */
	public void setCreatedOni18nMessage(String msg){
		if(msg != null){
			created_oni18n = msg;
		}
	}

	public void setTotali18nMessage(String msg){
		if(msg != null){
			totali18n = msg;
		}
	}

	/**
	 * API to set the date format for group by fields which have data type as date
	 * To parse the date fields as per this format and display in requried format
	 * @param groupDateFormat
	 *        Date format for group by fields
	 */
	public void setGroupDateFormat(String groupDateFormat) {
		// Null or blank input keeps the current format. Otherwise the value goes through
		// ReportUtil.sanitizeDateFormat, with the default pattern as the fallback argument.
		if(groupDateFormat != null && !groupDateFormat.trim().equals("")) {
			this.groupDateFormat = ReportUtil.sanitizeDateFormat(groupDateFormat, "MM-dd-yyyy");
		}
	}

	/**
	 * API to Set the replacement for null fields
	 * Useful in some cases when user want to differentiate the fields which are null
	 * @param default_null_value
	 *        Replacement string for all the columnar fields which are having null value
	 */
	public void replaceNullValueAs(String default_null_value){
		this.default_null_value = default_null_value;
	}

	/**
	 * API to set the cell width for matrix view
	 * @param matrix_cell_width
	 *        Value of matrix cell width
	 */
	public void setCellWidth(int matrix_cell_width){
		// Must be called before getJasperDesign, because the width is read while the layout is
		// built, not when the report fills.
		this.matrix_cell_width = matrix_cell_width;
	}

	/**
	 * API to set the cell height for matrix view
	 * @param matrix_cell_height
	 *        Value of matrix cell height
	 */
	public void setCellHeight(int matrix_cell_height){
		this.matrix_cell_height = matrix_cell_height;
	}

	/**
	 * Constructor to initialize JasperDesign object
	 */
	public SetupAdvancedMatrixReportPage(){
		jd = new JasperDesign();
	}

	/**
	 * Method to set the report name, column spacing and page margins.
	 */
	private void pageSetup() throws Exception{
		// Sets a fixed report name, no column spacing and 10-pixel margins on every side. The page
		// size is not set here.
		jd.setName("CalvoDex Report Framework");		
		jd.setColumnSpacing(0);
		jd.setLeftMargin(10);
		jd.setRightMargin(10);
		jd.setTopMargin(10);
		jd.setBottomMargin(10);
	}

	/**
	 * API to set the configurable report header date format.
	 * @param dformat
	 *        Report header date format
	 */
	public void setDateFormat(String dformat){
		if(dformat != null && !dformat.trim().equals("")) {
			// Uses the same blank check and sanitizing as setGroupDateFormat, with this format's
			// own default as the fallback.
			this.dformat = ReportUtil.sanitizeDateFormat(dformat, "MM-dd-yyyy HH:mm");
		}
	}

	/**
	 * API to configure the path of the logo image
	 * @param logo
	 *        Path of the logo image
	 */
	public void setLogo(String logo){			
		// A null logo skips the image. In addTitle, a path that does not name an existing file is
		// also skipped.
		this.logo = logo;
	}

	/**
	 * API to construct the jrxml file (subdataset, parameters,title, details layout).
	 * It will pass the xml generated object to the caller method.
	 * @param hash
	 *        Columns and report properties are parsed to this API in Hashtable format
	 * @param report_query
	 *        SQL query to be executed to the database and to obtain the Resultset. 
	 * @return jd
	 *         Jasper xml object containing full contents of the report layout.
	 */
	public JasperDesign getJasperDesign(Hashtable hash, String report_query, Locale locale, boolean isWidget) throws Exception{
		// Order matters here. Styles must exist before addTitle and addDetails use them.
		// addDatasetQuery must run before addDetails, because the crosstab switches to
		// CUSTOM_DATA_SOURCE only when the design still has no main query. A second call on the
		// same instance would add the same named styles and parameters to the same design again.
		// javax.lang.Text and javax.lang.Memory name no class: text columns are held as String, and
		// sizes in a group as Long, while a Memory measure keeps its type for its own formatting.
		for(Object key : hash.keySet()){
			Object column = hash.get(key);
			if(column instanceof ColumnData && ("javax.lang.Text".equals(((ColumnData)column).DATA_TYPE) || ("javax.lang.Memory".equals(((ColumnData)column).DATA_TYPE) && !"count_column".equals(key)))){
				((ColumnData)column).DATA_TYPE = "javax.lang.Text".equals(((ColumnData)column).DATA_TYPE) ? "java.lang.String" : "java.lang.Long";
			}
		}
		pageSetup();
		addStyle(locale.getLanguage());
		addParameter();
		addDatasetFields(hash,report_query);
		// With a null report_query the main report gets no query, and the crosstab's dataset run
		// is then fed by the CUSTOM_DATA_SOURCE parameter.
		if(report_query != null){
			addDatasetQuery();
		}
		// Widgets get no title band, only the crosstab.
		if(!isWidget){
			addTitle(locale);
		}
		addDetails(hash,isWidget);
		return jd;
	}

	/**
	 * Method to construct subdataset content.
	 * All the parameters and column data are passed in Hashtable format.
	 * @param hash
	 *        Columns and report properties can be parsed list of values in Hashtable format
	 *        <p> group-i (OR) column-group-i - KEY => column data object 
	 * @param report_query
	 *        SQL query to be executed to the database and to obtain the Resultset. 
	 */
	private void addDatasetFields(Hashtable hash,String report_query) throws Exception {

		// The name subDatasetName is what the crosstab's dataset run in addDetails refers to, so
		// the two names must match. This dataset is only added to the design further down, and
		// only when the hash is non-empty.
		JRDesignDataset dsr = new JRDesignDataset(false);
		dsr.setName("subDatasetName");
		JRDesignCrosstabParameter jdctp = new JRDesignCrosstabParameter();
		jdctp.setName("ParamName");
		jdctp.setValueClassName("java.lang.String");
		dsr.addParameter(jdctp);

		//parameters
		jdctp = new JRDesignCrosstabParameter();
		// fromdate and todate are filled from the report parameters fromdate1 and todate1 by the
		// dataset run built in addDetails.
		jdctp.setName("fromdate");
		jdctp.setValueClassName("java.lang.Long");
		dsr.addParameter(jdctp);

		jdctp = new JRDesignCrosstabParameter();
		jdctp.setName("todate");
		jdctp.setValueClassName("java.lang.Long");
		dsr.addParameter(jdctp);
		//end

		/**main sql query**/
		JRDesignQuery jrdq= new JRDesignQuery();

		// The caller's SQL becomes the subdataset query. It may be null, in which case the rows
		// come from the custom data source.
		jrdq.setText(report_query);
		dsr.setQuery(jrdq);

		// Fields, and the dataset itself, are added only for a non-empty hash. addDetails reads
		// the same hash and refers to subDatasetName, so it expects the hash to be filled.
		if(hash != null && hash.size() > 0){
			/** Parent Columns **/
			JRDesignField field = new JRDesignField();
			// Each row group column becomes a subdataset field. Date columns are declared as Long
			// because the bucket expressions in addDetails build the Date from the stored number.
			ColumnData grp = (ColumnData)hash.get("group-1");
			if(grp != null){
				if("java.util.Date".equals(grp.DATA_TYPE)) {
					field.setValueClassName("java.lang.Long");
				} else {
					field.setValueClassName(grp.DATA_TYPE);
				}
				JasperExpressionUtil.configureColumn(field, grp, true);
				// The containsKey check stops a column that appears in several slots from being
				// declared twice. The field name is whatever configureColumn assigned.
				if(!dsr.getFieldsMap().containsKey(field.getName())){
					dsr.addField(field);
				}
			}

			// group-2 to group-5 repeat the group-1 steps. Missing keys are skipped, so a gap such
			// as group-1 and group-3 without group-2 still declares the fields that exist.
			field = new JRDesignField();
			grp = (ColumnData)hash.get("group-2");
			if(grp != null){
				if("java.util.Date".equals(grp.DATA_TYPE)) {
					field.setValueClassName("java.lang.Long");
				} else {
					field.setValueClassName(grp.DATA_TYPE);
				}
				JasperExpressionUtil.configureColumn(field, grp, true);
				if(!dsr.getFieldsMap().containsKey(field.getName())){
					dsr.addField(field);
				}
			}

			field = new JRDesignField();
			grp = (ColumnData)hash.get("group-3");
			if(grp != null){
				if("java.util.Date".equals(grp.DATA_TYPE)) {
					field.setValueClassName("java.lang.Long");
				} else {
					field.setValueClassName(grp.DATA_TYPE);
				}
				JasperExpressionUtil.configureColumn(field, grp, true);
				if(!dsr.getFieldsMap().containsKey(field.getName())){
					dsr.addField(field);
				}
			}
			field = new JRDesignField();
			grp = (ColumnData)hash.get("group-4");
			if(grp != null){
				if("java.util.Date".equals(grp.DATA_TYPE)) {
					field.setValueClassName("java.lang.Long");
				} else {
					field.setValueClassName(grp.DATA_TYPE);
				}
				JasperExpressionUtil.configureColumn(field, grp, true);
				if(!dsr.getFieldsMap().containsKey(field.getName())){
					dsr.addField(field);
				}
			}

			field = new JRDesignField();
			grp = (ColumnData)hash.get("group-5");
			if(grp != null){
				if("java.util.Date".equals(grp.DATA_TYPE)) {
					field.setValueClassName("java.lang.Long");
				} else {
					field.setValueClassName(grp.DATA_TYPE);
				}
				JasperExpressionUtil.configureColumn(field, grp, true);
				if(!dsr.getFieldsMap().containsKey(field.getName())){
					dsr.addField(field);
				}
			}
			/**End Parent Columns**/

			/** Top Columns **/
			field = new JRDesignField();
			// Column groups follow the same steps; each slot takes a column of any type.
			ColumnData columnGroup1 = (ColumnData)hash.get("column-group-1");
			if(columnGroup1 != null){
				if("java.util.Date".equals(columnGroup1.DATA_TYPE)) {
					field.setValueClassName("java.lang.Long");
				} else {
					field.setValueClassName(columnGroup1.DATA_TYPE);
				}
				JasperExpressionUtil.configureColumn(field, columnGroup1, true);
				if(!dsr.getFieldsMap().containsKey(field.getName())){
					dsr.addField(field);
				}
			}
			field = new JRDesignField();
			ColumnData columnGroup2 = (ColumnData)hash.get("column-group-2");
			if(columnGroup2 != null){
				if("java.util.Date".equals(columnGroup2.DATA_TYPE)) {
					field.setValueClassName("java.lang.Long");
				} else {
					field.setValueClassName(columnGroup2.DATA_TYPE);
				}
				JasperExpressionUtil.configureColumn(field, columnGroup2, true);
				if(!dsr.getFieldsMap().containsKey(field.getName())){
					dsr.addField(field);
				}
			}
			field = new JRDesignField();
			ColumnData columnGroup3 = (ColumnData)hash.get("column-group-3");
			if(columnGroup3 != null){
				if("java.util.Date".equals(columnGroup3.DATA_TYPE)) {
					field.setValueClassName("java.lang.Long");
				} else {
					field.setValueClassName(columnGroup3.DATA_TYPE);
				}
				JasperExpressionUtil.configureColumn(field, columnGroup3, true);
				if(!dsr.getFieldsMap().containsKey(field.getName())){
					dsr.addField(field);
				}
			}
			field = new JRDesignField();
			ColumnData columnGroup4 = (ColumnData)hash.get("column-group-4");
			if(columnGroup4 != null){
				if("java.util.Date".equals(columnGroup4.DATA_TYPE)) {
					field.setValueClassName("java.lang.Long");
				} else {
					field.setValueClassName(columnGroup4.DATA_TYPE);
				}
				JasperExpressionUtil.configureColumn(field, columnGroup4, true);
				if(!dsr.getFieldsMap().containsKey(field.getName())){
					dsr.addField(field);
				}
			}
			field = new JRDesignField();
			ColumnData columnGroup5 = (ColumnData)hash.get("column-group-5");
			if(columnGroup5 != null){
				if("java.util.Date".equals(columnGroup5.DATA_TYPE)) {
					field.setValueClassName("java.lang.Long");
				} else {
					field.setValueClassName(columnGroup5.DATA_TYPE);
				}
				JasperExpressionUtil.configureColumn(field, columnGroup5, true);
				if(!dsr.getFieldsMap().containsKey(field.getName())){
					dsr.addField(field);
				}
			}
			/**End Top Columns**/

			/** summary column **/

			if(!isDuplicate(hash)) {
				field = new JRDesignField();
				ColumnData measure_col = (ColumnData)hash.get("count_column");
				if(measure_col != null){
					// Time and Memory measures are declared as Long here as well as Date, matching
					// the Long measure expression that addDetails builds for these types.
					if ("java.util.Date".equals(measure_col.DATA_TYPE) || "java.sql.Time".equals(measure_col.DATA_TYPE) || "javax.lang.Memory".equals(measure_col.DATA_TYPE)) {
						field.setValueClassName("java.lang.Long");
					} else {
						field.setValueClassName(measure_col.DATA_TYPE);
					}
					JasperExpressionUtil.configureColumn(field, measure_col, true);
					if(!dsr.getFieldsMap().containsKey(field.getName())){
						dsr.addField(field);
					}
				}
			}
			/** summary column **/
			jd.addDataset(dsr);
		}

	}

	/**
	 * Returns true when count_column has the same identifier as any of group-1..5 or
	 * column-group-1..5, and false when there is no count_column. Example: a measure on the same
	 * column used as group-2 returns true when index reaches 2.
	 */
	private boolean isDuplicate(Hashtable hash) {
		ColumnData measureColumn = (ColumnData)hash.get("count_column");
		
		if(measureColumn == null) {
			return false;
		}
		String measureIdentifier = JasperExpressionUtil.getColumnIdentifier(measureColumn);
		for(int index = 1; index <= 5; index++) {
			ColumnData rowColumn = (ColumnData)hash.get("group-" + index);
			ColumnData columnColumn = (ColumnData)hash.get("column-group-" + index);
			if((rowColumn != null && measureIdentifier.equals(JasperExpressionUtil.getColumnIdentifier(rowColumn))) || (columnColumn != null && measureIdentifier.equals(JasperExpressionUtil.getColumnIdentifier(columnColumn)))) {
				return true;
			}
		}
		
		return false;
	}

	/**
	 * Method to add styles to the report.
	 * Useful for global declaration of the font styles, sizes for the entire report.
	 */
	private void addStyle(String locale) throws Exception
	{
		//Normal Style Init
		normalStyle  = new JRDesignStyle();
		boldStyle  = new JRDesignStyle();
		italicStyle  = new JRDesignStyle();
		titleBoldStyle = new JRDesignStyle();

		//get language specific fonts
		if( "ja".equals(locale) )
		{
			// All four styles share one PDF font, encoding and embedding flag, chosen by language
			// code. Japanese, Chinese and Korean get fixed language-specific PDF fonts. Polish and
			// Turkish get fixed code-page encodings without embedding. Every other language takes
			// its settings from ReportUtil.applyOtherLanguageStyle.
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
		else if( "zh".equals(locale) )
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
		else if( "pl".equals(locale))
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
		else if( "tr".equals(locale))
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
		else if("ko".equals(locale))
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
		else{
			// The returned map must hold FontName, Encoding and an Embedded Boolean. Embedded is
			// unboxed for setPdfEmbedded, so that entry has to be present.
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

		// The font family comes from CSSUtil and is the same for all four styles, whatever PDF
		// font was chosen above. Only size, bold and italic differ: 10 normal, 11 bold, 10 italic
		// and 14 bold for titles.
		String fontFamily = CSSUtil.getInstance().getFontFamily();

		normalStyle.setName("Arial_Normal");
		// Marking the normal style as default makes it apply to any element that sets no style of
		// its own, such as the UDF migration notice in the title.
		normalStyle.setDefault(true);
		normalStyle.setFontName(fontFamily);
		normalStyle.setFontSize(10f);
		jd.addStyle(normalStyle);

		boldStyle.setName("Arial_Bold");
		boldStyle.setFontName(fontFamily);
		boldStyle.setFontSize(11f);
		boldStyle.setBold(true);
		jd.addStyle(boldStyle);

		italicStyle.setName("Arial_Italic");
		italicStyle.setFontName(fontFamily);
		italicStyle.setFontSize(10f);
		italicStyle.setItalic(true);
		jd.addStyle(italicStyle);

		titleBoldStyle.setName("Arial_Title_Bold");
		titleBoldStyle.setFontName(fontFamily);
		titleBoldStyle.setFontSize(14f);
		titleBoldStyle.setBold(true);
		jd.addStyle(titleBoldStyle);

	}

	/**
	 * Method to add parameters to the report.
	 * Useful for user defined variables to be used inside the report elements.
	 */
	private void addParameter() throws Exception{
		// Parameters
		JRDesignParameter parameter = new JRDesignParameter();
		// Details is a map that addDetails passes whole as the subdataset's parameter map.
		parameter.setName("Details");
		parameter.setValueClass(Map.class);
		jd.addParameter(parameter);

		parameter = new JRDesignParameter();
		// fromdate1 and todate1 hold the filter range as Long values. The title's date filter line
		// formats them, and the dataset run forwards them to the subdataset as fromdate and
		// todate.
		parameter.setName("fromdate1");
		parameter.setValueClass(Long.class);
		jd.addParameter(parameter);

		parameter = new JRDesignParameter();
		parameter.setName("todate1");
		parameter.setValueClass(Long.class);
		jd.addParameter(parameter);

		//Title
		parameter = new JRDesignParameter();
		parameter.setName("title");
		parameter.setValueClass(String.class);
		jd.addParameter(parameter);

		parameter= new JRDesignParameter();
		// CUSTOM_DATA_SOURCE is always declared. It is used as the dataset run's data source only
		// when the design has no main query.
		parameter.setName("CUSTOM_DATA_SOURCE");
		parameter.setValueClassName("com.calvodex.servicedesk.reports.apifw.utils.APIReportCustomDataSource");
		jd.addParameter(parameter);

	}

	/**
	 * Sets a placeholder main query on the report; the data itself is read by the subdataset.
	 */
	private void addDatasetQuery() throws Exception{
		// A query returning one row gives the main report a single record, so the detail band
		// holding the crosstab prints once. Its presence also tells addDetails to leave the
		// subdataset on its own query.
		JRDesignQuery query = new JRDesignQuery();
		query.setText("select 'temp' as time");
		jd.setQuery(query);
	}

	/**
	 * API to configure the organization name and the report creator details.
	 * @param address
	 *        Organization name.
	 * @param creator_info
	 *        Configurable value for the user who generates the report.
	 */
	public void addOrganization(String address, String creator_info) throws Exception {
		// A null organization name becomes empty text, so the title's address field always has a
		// string to put between quotes. creator_info is stored as given.
		if(address == null) {
			address = "";
		}
		this.address = address;
		this.creator_info = creator_info;
	}

	/**
	 * API to set the date filter input provided by the user for the report.
	 * @param date_column
	 *        Column data object for which date filter is selected by the user.
	 * 
	 */
	public void setDateFilterColumn(ColumnData date_column){
		this.date_column = date_column;
	}

	/**
	 * API to configure the title, logo, user information details layout.
	 */
	private void addTitle(Locale locale) throws Exception{
		//Adding banner frame
		SDResourceBundle bnd = new SDResourceBundle(locale);
		// Title layout by y position: a separator line at 52 under the 50-pixel logo and address,
		// the title at 54, creator and creation time at 76, the optional date filter at 98, the
		// optional UDF migration notice at 98 or 118, and a closing separator below the last of
		// these.
		JRDesignBand band = new JRDesignBand();
		band.setHeight(121);

		JRDesignLine line = new JRDesignLine();
		line.setX(0);
		line.setY(52);
		line.setWidth(100001);
		line.setHeight(1);
		line.setMode(ModeEnum.OPAQUE);					
		line.setForecolor(new Color(115,157,213));					
		band.addElement(line);

		JRDesignTextField textField = new JRDesignTextField();
		textField.setBlankWhenNull(true);	
		textField.setX(645);
		textField.setY(0);
		textField.setWidth(100002);
		textField.setHeight(50);
		textField.setHorizontalTextAlign(HorizontalTextAlignEnum.RIGHT);
		textField.setStyle(titleBoldStyle);

		JRDesignExpression expression = new JRDesignExpression();
		expression.setValueClass(String.class);
		// Caller-supplied text is placed between quotes in Java expression text. For that reason
		// it first goes through getSafeJavaStringLiteral, and the same is done for every other
		// literal built in this class.
		expression.setText("\"" + ReportUtil.getInstance().getSafeJavaStringLiteral(address) + "\"");
		textField.setExpression(expression);
		band.addElement(textField);


		textField = new JRDesignTextField();
		textField.setBlankWhenNull(true);	
		textField.setX(0);
		textField.setY(54);
		textField.setWidth(600);
		textField.setHeight(20);
		textField.setForecolor(new Color(41,89,148));
		textField.setHorizontalTextAlign(HorizontalTextAlignEnum.LEFT);
		textField.setStyle(titleBoldStyle);

		expression = new JRDesignExpression();
		expression.setValueClass(String.class);
		// The title text is not fixed at design time; it is read from the title parameter when the
		// report fills.
		expression.setText("$P{title}");
		textField.setExpression(expression);
		band.addElement(textField);

		// The band is set as the title here and again at the end of the method. Elements added in
		// between still appear, because both calls hand over the same band object.
		jd.setTitle(band);

		textField = new JRDesignTextField();
		textField.setBlankWhenNull(true);	
		textField.setX(0);
		textField.setY(76);
		textField.setWidth(600);
		textField.setForecolor(new Color(41,89,148));
		textField.setHeight(20);
		textField.setStyle(normalStyle);

		expression = new JRDesignExpression();
		expression.setValueClass(String.class);	
		Long userID = ServiceDeskUtil.getInstance().getUserId();	
		// The generated expression joins creator_info, a space, the Created on label, a colon, and
		// the current time formatted with dformat. The time is computed when the report fills, but
		// the user id is read now and written into the text as a number.
		expression.setText("\"" + ReportUtil.getInstance().getSafeJavaStringLiteral(creator_info) + " \" + \"" + ReportUtil.getInstance().getSafeJavaStringLiteral(created_oni18n) + " :\" + com.adventnet.servicedesk.util.TimeZoneUtil.getDatePersonalized( new java.util.Date().getTime(),\"" + ReportUtil.getInstance().getSafeJavaStringLiteral(dformat) + "\",Long.valueOf("+userID+"))");		
		textField.setExpression(expression);
		band.addElement(textField);

		if(date_column != null){
			textField = new JRDesignTextField();
			textField.setBlankWhenNull(true);	
			textField.setX(0);
			textField.setY(98);
			textField.setWidth(600);
			textField.setForecolor(new Color(41,89,148));
			textField.setHeight(20);
			textField.setHorizontalTextAlign(HorizontalTextAlignEnum.LEFT);
			textField.setStyle(normalStyle);

			expression = new JRDesignExpression();
			expression.setValueClass(String.class);
			// The localized From and To labels come from JasperExpressionUtil.getHeaderExpression.
			// The range values are fromdate1 and todate1, formatted with dformat for the same
			// user. Both are unboxed with longValue, so both parameters must be supplied whenever
			// a date filter column is set.
			expression.setText(JasperExpressionUtil.getHeaderExpression(jd,date_column.DISPLAY_NAME + " : " + bnd.getString("sdp.common.date.from")+" ")+" + com.adventnet.servicedesk.util.TimeZoneUtil.getDatePersonalized($P{fromdate1}.longValue(),\""+ReportUtil.getInstance().getSafeJavaStringLiteral(dformat)+"\",Long.valueOf("+userID+")) + " + JasperExpressionUtil.getHeaderExpression(jd," "+bnd.getString("sdp.common.date.to")+" ")+" + com.adventnet.servicedesk.util.TimeZoneUtil.getDatePersonalized($P{todate1}.longValue(),\""+ReportUtil.getInstance().getSafeJavaStringLiteral(dformat)+"\",Long.valueOf("+userID+"))");
			textField.setExpression(expression);
			band.addElement(textField);
		}
		String requestUDFMigrationInProgressMsg =null;
		// The notice is shown only when the global RequestUDFMigration flag reads false (the
		// default is true when absent) and the current user's report module is unknown or one of
		// the request report modules.
		String isRequestUDFMigrationCompleted = GlobalConfigUtil.getInstance().getGlobalConfigValue("IS_COMPLETED_FOR_PORTAL","RequestUDFMigration","true");
		Long userId = ServiceDeskUtil.getInstance().getUserId();
		Long moduleId = (Long)ReportUtil.getInstance().getUserReportProperties(userId+"_moduleID");
		if("false".equals(isRequestUDFMigrationCompleted) && (moduleId == null || ReportUtil.getInstance().getRequestReportModuleIds().contains(moduleId))) {
			requestUDFMigrationInProgressMsg = bnd.getString("report.requestudfmigration.notcompleted.msg");
			JRDesignTextField udfMigrationMsgTxtField = new JRDesignTextField();
			udfMigrationMsgTxtField.setX(0);
			// The notice takes the slot after the date filter line, or the date filter's own slot
			// when there is no filter line.
			if(date_column == null) {
				udfMigrationMsgTxtField.setY(98);
			}else {
				udfMigrationMsgTxtField.setY(118);
			}
			udfMigrationMsgTxtField.setWidth(1200);
			udfMigrationMsgTxtField.setHeight(20);
			udfMigrationMsgTxtField.setHorizontalTextAlign(HorizontalTextAlignEnum.LEFT);
			
			JRDesignExpression udfMigrationMsgExpression = new JRDesignExpression();
			udfMigrationMsgExpression.setValueClass(String.class);
			udfMigrationMsgExpression.setText("\"" + ReportUtil.getInstance().getSafeJavaStringLiteral(requestUDFMigrationInProgressMsg) + "\"");
			udfMigrationMsgTxtField.setExpression(udfMigrationMsgExpression);
			
			band.addElement(udfMigrationMsgTxtField);
		}
		line = new JRDesignLine();
		line.setX(0);
		// Placement of the closing line: neither optional line puts it at 98, both put it at 138
		// (the band grows to hold it), and exactly one puts it at 118, so it always sits just
		// below the last text line.
		if(date_column == null && requestUDFMigrationInProgressMsg==null){
			line.setY(98);
		} else if(date_column != null && requestUDFMigrationInProgressMsg != null) {
			line.setY(138);
			band.setHeight(141);
		} else {
			line.setY(118);
		}
		line.setWidth(100001);
		line.setHeight(1);
		line.setMode(ModeEnum.OPAQUE);					
		line.setForecolor(new Color(115,157,213));					
		band.addElement(line);

		if(logo != null){
			//Adding image			
			File file = new File(logo);
			// Only an existing regular file is drawn. The image expression is the path itself, so
			// the file is read when the report fills.
			if(file.isFile()){
				try
				{
					JRDesignImage jimage = new JRDesignImage(new JRBaseReport());				
					jimage.setX(1);
					jimage.setY(1);
					// smallest multiple of the cell width that is at least 160
					int image_width = matrix_cell_width;
					// With the default width of 90, the loop stops at 180. With 40, it passes 80
					// and 120 and stops at 160. All the work happens in the update clause.
					for(; image_width < 160; image_width +=matrix_cell_width){ }
					jimage.setWidth(image_width);
					jimage.setHeight(50);

					expression = new JRDesignExpression();
					expression.setValueClass(String.class);
					expression.setText("\"" + ReportUtil.getInstance().getSafeJavaStringLiteral(logo) + "\"");
					jimage.setExpression(expression);


					band.addElement(jimage);
				}catch(Exception e)
				{
					e.printStackTrace();
				}						
			}
		}		
		jd.setTitle(band);
	}

	/**
	 * API to construct the entire details part of the report.
	 * The final layout of the report should have all the necessary element object in this method call.
	 * @param hash
	 *        Data value for the parameters needs to passed in this object.
	 */
	private void addDetails(Hashtable hash,boolean isWidget) throws Exception{
		// summary_type chooses both the measure calculation and the total header label. It is
		// overwritten to Count further down for String and Date measures.
		String summary_type = (String)hash.get("summary_type");

		JRDesignBand band = new JRDesignBand();
		band.setHeight(200);		
		JRDesignCrosstab jdct = new JRDesignCrosstab();
		// Full reports centre the crosstab, while widgets keep it at x = 0.
		if(!isWidget){
			jdct.setHorizontalPosition(HorizontalPosition.CENTER);
		}
		jdct.setX(0);
		jdct.setY(1);
		jdct.setWidth(710);
		jdct.setHeight(180);

		JRDesignCrosstabDataset dst = new JRDesignCrosstabDataset();

		// The dataset run binds the crosstab to subDatasetName, the dataset added in
		// addDatasetFields.
		JRDesignDatasetRun jrun = new JRDesignDatasetRun();
		jrun.setDatasetName("subDatasetName");
		// jd.getQuery() is null only when getJasperDesign was called without report_query. This
		// check therefore relies on addDatasetQuery having already run.
		if(jd.getQuery() == null){
			JRDesignExpression dataSourceExpression = new JRDesignExpression();
			dataSourceExpression.setText("$P{CUSTOM_DATA_SOURCE}");
			jrun.setDataSourceExpression(dataSourceExpression);
		}
		JRDesignCrosstabParameter jdctp = new JRDesignCrosstabParameter();
		jdctp.setName("ParamName");
		jdctp.setValueClassName("java.lang.String");
		jrun.addParameter(jdctp);


		jdctp = new JRDesignCrosstabParameter();
		jdctp.setName("fromdate");
		jdctp.setValueClassName("java.lang.Long");
		JRDesignExpression ex = new JRDesignExpression();
		ex.setValueClass(Long.class);
		ex.setText("$P{fromdate1}");
		jdctp.setExpression(ex);
		jrun.addParameter(jdctp);

		jdctp = new JRDesignCrosstabParameter();
		jdctp.setName("todate");
		jdctp.setValueClassName("java.lang.Long");
		ex = new JRDesignExpression();
		ex.setValueClass(Long.class);
		ex.setText("$P{todate1}");
		jdctp.setExpression(ex);
		jrun.addParameter(jdctp);
							
		// The whole Details map becomes the subdataset's parameter map, alongside the explicit
		// fromdate and todate bindings above.
		JRDesignExpression expression = new JRDesignExpression();
		expression.setValueClass(Map.class);
		expression.setText("$P{Details}");			
		jrun.setParametersMapExpression(expression);

		dst.setDatasetRun(jrun);
		jdct.setDataset(dst);

		//Grid Declaration

		//Rows Coloring
		Color[] bk_color = {new Color(227,250,255) , new Color(237,244,255) , new Color(212,250,242) , new Color(255,251,234) , new Color(255,232,240)};		
		// Palette index follows the group level: level i uses entry i-1 for background, text and
		// border, so row group 2 and column group 2 share colours. Nested date parts are indexed
		// by their position instead.
		Color[] fr_color = {new Color(0,0,0) , new Color(0,0,0) , new Color(0,0,0) , new Color(0,0,0) , new Color(0,0,0)};		
		Color[] border_color = {new Color(192,224,230) , new Color(199,213,235) , new Color(170,229,216) , new Color(232,221,176) , new Color(239,205,212)};		

		//Row Fields
		ColumnData grp;
		JRDesignCrosstabRowGroup group;
		// Row groups are named Group1..Group5 after their key number, and each header reads its
		// own group variable by that name. The totals for each level are placed at the end.
		for(int i = 1; i <= 5; i++)
		{
			grp = (ColumnData)hash.get("group-" + i);
			if(grp != null)
			{					
				group = new JRDesignCrosstabRowGroup();	
				group.setTotalPosition(CrosstabTotalPositionEnum.END);
				group.setName("Group" + i);
				group.setWidth(matrix_cell_width);						


				JRDesignCrosstabBucket bucket = new JRDesignCrosstabBucket();

				expression = new JRDesignExpression();
				// The bucket's $F reference uses getColumnIdentifier, so it depends on the
				// subdataset field carrying that same name.
				String grpFieldName = JasperExpressionUtil.getColumnIdentifier(grp);
				bucket.setValueClassName(grp.DATA_TYPE);

				// The field holds a Long. As in the column groups, 0 and -1 give a null bucket, and
				// any other value becomes new Date(value).
				if("java.util.Date".equals(grp.DATA_TYPE)) {
					expression.setValueClassName("java.util.Date");
					expression.setText("$F{" + grpFieldName + "} == 0 || $F{" + grpFieldName + "} == -1  ? null : new Date($F{" + grpFieldName + "})");
				} else {
					expression.setValueClassName(grp.DATA_TYPE);
					// String buckets replace null with default_null_value, so rows without a value
					// are grouped under that text. Other types keep null as their bucket value.
					if("java.lang.String".equals(grp.DATA_TYPE))
					{
						expression.setText("$F{" + grpFieldName + "} == null ? \"" + ReportUtil.getInstance().getSafeJavaStringLiteral(default_null_value) + "\" : $F{" + grpFieldName + "}");
					}
					else
					{
						expression.setText("$F{" + grpFieldName + "}");
					}
				}
				bucket.setExpression(expression);

				group.setBucket(bucket);



				//Row Header						
				JRDesignCellContents cellhd = new JRDesignCellContents();
				cellhd.setMode(ModeEnum.OPAQUE);

				cellhd.setBackcolor(bk_color[i-1]);

				float b = (float)1;
				cellhd.getLineBox().getLeftPen().setLineWidth(b);
				cellhd.getLineBox().getTopPen().setLineWidth(b);
				cellhd.getLineBox().getRightPen().setLineWidth(b);
				cellhd.getLineBox().getBottomPen().setLineWidth(b);

				cellhd.getLineBox().getLeftPen().setLineColor(border_color[i-1]);
				cellhd.getLineBox().getTopPen().setLineColor(border_color[i-1]);
				cellhd.getLineBox().getRightPen().setLineColor(border_color[i-1]);
				cellhd.getLineBox().getBottomPen().setLineColor(border_color[i-1]);

				JRDesignTextField textField = new JRDesignTextField();
				textField.setBlankWhenNull(true);
				// Zero height combined with STRETCH_HEIGHT lets the header grow to fit wrapped
				// text instead of cutting it off.
				textField.setTextAdjust(TextAdjustEnum.STRETCH_HEIGHT);
				textField.setPositionType(PositionTypeEnum.FLOAT);
				textField.setPrintWhenDetailOverflows(true);
				textField.getLineBox().setPadding(4);
				textField.setX(1);
				textField.setY(1);
				textField.setWidth(matrix_cell_width-1);
				textField.setHeight(0);
				textField.setHorizontalTextAlign(HorizontalTextAlignEnum.CENTER);
				textField.setStyle(normalStyle);
				textField.setForecolor(fr_color[i-1]);

				expression = new JRDesignExpression();
				// Date headers use groupDateFormat as the field pattern. The text itself comes
				// from ReportUtil.getExpressionTextTimeZoneBased, given the bucket's millisecond
				// value, the null text and dformat.
				if("java.util.Date".equals(grp.DATA_TYPE)) {
					expression.setValueClassName("java.util.Date");
					textField.setPattern(groupDateFormat);
					expression.setText(ReportUtil.getInstance().getExpressionTextTimeZoneBased("new Long($V{Group"+i+"}.getTime())", default_null_value,dformat));
				} else {
					expression.setValueClassName(grp.DATA_TYPE);
					String columnName = grp.COLUMN_NAME;
					String submoduleID = grp.SMID;
					String type = grp.DATA_TYPE;
					Boolean isTextAreaColumn = false;
					// Only text-like types are checked with ReportUtil.isTextAreaColumn, using the
					// column name and SMID. If the lookup throws, the error is printed and the
					// column is treated as plain text.
					if("javax.lang.Text".equals(type) || "java.sql.Clob".equals(type) || "java.lang.Object".equals(type) || "java.lang.String".equals(type)){
						try {
							isTextAreaColumn =  ReportUtil.getInstance().isTextAreaColumn(columnName , submoduleID );	
						}catch(Exception e){
							e.printStackTrace();
						}
					}

					if(isTextAreaColumn)
					{
						// Text-area values that are null or blank show default_null_value. Other
						// values go through getUnHTMLTrimmedString, revertSpecialCharacters and
						// replaceVulnarableChar, in that order.
						expression.setText("$V{Group"+i+"}==null || $V{Group"+i+"}.toString().trim().equals(\"\") ? \""+ ReportUtil.getInstance().getSafeJavaStringLiteral(default_null_value) +"\" :  com.adventnet.servicedesk.common.StringUtil.getInstance().replaceVulnarableChar(com.adventnet.servicedesk.reports.utils.ReportUtil.getInstance().revertSpecialCharacters(com.adventnet.servicedesk.common.StringUtil.getInstance().getUnHTMLTrimmedString($V{Group"+i+"}, -1)))");
					} else {
						// Other values are shown through toString and then replaceVulnarableChar.
						expression.setText("com.adventnet.servicedesk.common.StringUtil.getInstance().replaceVulnarableChar($V{Group" + i + "}.toString())");
					}
				}
				textField.setExpression(expression);


				cellhd.addElement(textField);
				group.setHeader(cellhd);

				//Row Total Header
				JRDesignCellContents cellhdt = new JRDesignCellContents();
				cellhdt.setMode(ModeEnum.OPAQUE);

				cellhdt.setBackcolor(bk_color[i-1]);

				b = (float)1;
				cellhdt.getLineBox().getLeftPen().setLineWidth(b);
				cellhdt.getLineBox().getTopPen().setLineWidth(b);
				cellhdt.getLineBox().getRightPen().setLineWidth(b);
				cellhdt.getLineBox().getBottomPen().setLineWidth(b);

				cellhdt.getLineBox().getLeftPen().setLineColor(border_color[i-1]);
				cellhdt.getLineBox().getTopPen().setLineColor(border_color[i-1]);
				cellhdt.getLineBox().getRightPen().setLineColor(border_color[i-1]);
				cellhdt.getLineBox().getBottomPen().setLineColor(border_color[i-1]);

				JRDesignTextField textField1 = new JRDesignTextField();
				textField1.setBlankWhenNull(true);
				textField1.setTextAdjust(TextAdjustEnum.STRETCH_HEIGHT);
				textField1.setPositionType(PositionTypeEnum.FLOAT);
				textField1.setPrintWhenDetailOverflows(true);
				textField.getLineBox().setPadding(4);
				textField1.setX(1);
				textField1.setY(1);
				textField1.setWidth(matrix_cell_width-1);
				textField1.setHeight(0);
				textField1.setHorizontalTextAlign(HorizontalTextAlignEnum.CENTER);
				textField1.setStyle(boldStyle);

				expression = new JRDesignExpression();
				expression.setValueClassName("java.lang.String");

				// Total header label: a Sum summary shows totali18n, and any other summary type
				// shows its own text, for example Avg. getHeaderExpression turns that label into
				// expression text.
				expression.setText(JasperExpressionUtil.getHeaderExpression(jd,jdct,"Sum".equals(summary_type) ? totali18n : summary_type ));
				textField1.setExpression(expression);

				cellhdt.addElement(textField1);
				group.setTotalHeader(cellhdt);
				jdct.addRowGroup(group);			
			}
		}				

		//Column Fields

		ColumnData top;
		JRDesignCrosstabColumnGroup cgroup;		
		for(int i = 1; i <= 5; i++)
		{
			top = (ColumnData)hash.get("column-group-" + i);						
			if(top != null)
			{						
				String tf= "com.adventnet.servicedesk.reports.utils.TimeFormat.";
				cgroup = new JRDesignCrosstabColumnGroup();	

				// a date column can be grouped by several date parts (Year, Month, ...)
				String[] date_fields = new String[1];
				// A date column needs a column_groupby-i entry holding a comma-separated list of
				// date parts. For example, Year,Month gives two parts. Non-date columns never read
				// this key and keep a single empty slot.
				if("java.util.Date".equals(top.DATA_TYPE)){
					String rawGroupBy = hash.get("column_groupby-" + i).toString();
					String[] rawFields = rawGroupBy.split(",");
					date_fields = new String[rawFields.length];
					for(int fi=0;fi<rawFields.length;fi++){
						date_fields[fi] = rawFields[fi];
					}
				}

				cgroup.setName("topColumnGroup_" + i);

				// A non-date column, or a date column with one part, builds a single group here.
				// Several parts build one nested group per part in the loop further down.
				if(!"java.util.Date".equals(top.DATA_TYPE) || date_fields.length == 1){
					cgroup = new JRDesignCrosstabColumnGroup();
					cgroup.setTotalPosition(CrosstabTotalPositionEnum.END); 
					JRDesignCrosstabBucket bucket = new JRDesignCrosstabBucket();
					if("java.util.Date".equals(top.DATA_TYPE)){
						// Date groups are named topColumnGroup_i_ plus
						// ReportUtil.getFieldIdentifier of the part. The header expression below
						// must build its $V reference with the same suffix.
						cgroup.setName("topColumnGroup_" + i+"_"+ReportUtil.getInstance().getFieldIdentifier(date_fields[0]));
						bucket.setValueClassName("java.util.Date");	
					}
					else{
						cgroup.setName("topColumnGroup_" + i);
						bucket.setValueClassName(top.DATA_TYPE);	
					}			

					// The height is kept minimal; the header text fields stretch to fit.
					cgroup.setHeight(2);	

					expression = new JRDesignExpression();		
					JRDesignTextField textField = new JRDesignTextField();							
					if("java.util.Date".equals(top.DATA_TYPE))
					{
						expression.setValueClass(Date.class);
						// Each part turns the field into text with a TimeFormat helper and parses
						// it back with the same pattern. Every timestamp that renders to the same
						// text therefore lands in one bucket; with MMM yyyy, for example, two
						// dates in the same month share a bucket. Field values 0 and -1 give a
						// null bucket, and any part name not matched here falls through to the
						// month branch.
						if("Year".equals(date_fields[0]))
						{
							expression.setText("$F{" + JasperExpressionUtil.getColumnIdentifier(top) + "} == 0 || $F{" + JasperExpressionUtil.getColumnIdentifier(top) + "} == -1 ? null : new SimpleDateFormat(\"yyyy\").parse("+ tf +"getYear($F{" + JasperExpressionUtil.getColumnIdentifier(top) + "}, \"yyyy\",\""+ReportUtil.getInstance().getSafeJavaStringLiteral(default_null_value)+"\"))");								
							textField.setPattern("yyyy");

						}
						else if("Time".equals(date_fields[0]))
						{
							expression.setText("$F{" + JasperExpressionUtil.getColumnIdentifier(top) + "} == 0 || $F{" + JasperExpressionUtil.getColumnIdentifier(top) + "} == -1 ? null : new SimpleDateFormat(\"" + ReportUtil.getInstance().getSafeJavaStringLiteral(groupDateFormat) + " hh:mm a\").parse("+ tf +"getTime($F{" + JasperExpressionUtil.getColumnIdentifier(top) + "}, \"" + ReportUtil.getInstance().getSafeJavaStringLiteral(groupDateFormat) + " hh:mm a\",\""+ReportUtil.getInstance().getSafeJavaStringLiteral(default_null_value)+"\"))");						
							textField.setPattern(groupDateFormat + " hh:mm a");

						}
						else if("Day".equals(date_fields[0]))
						{
							expression.setText("$F{" + JasperExpressionUtil.getColumnIdentifier(top) + "} == 0 || $F{" + JasperExpressionUtil.getColumnIdentifier(top) + "} == -1 ? null : new SimpleDateFormat(\"" + ReportUtil.getInstance().getSafeJavaStringLiteral(groupDateFormat) + "\").parse("+ tf +"getDay($F{" + JasperExpressionUtil.getColumnIdentifier(top) + "}, \"" + ReportUtil.getInstance().getSafeJavaStringLiteral(groupDateFormat) + "\",\""+ReportUtil.getInstance().getSafeJavaStringLiteral(default_null_value)+"\"))");						
							textField.setPattern(groupDateFormat);
						}
						else if("Week".equals(date_fields[0]))
						{
							// Week uses the getMonth helper with a week-of-month pattern, so each
							// bucket is one week within a given month and year.
							expression.setText("$F{" + JasperExpressionUtil.getColumnIdentifier(top) + "} == 0 || $F{" + JasperExpressionUtil.getColumnIdentifier(top) + "} == -1 ? null : new SimpleDateFormat(\"'Week- 'W', 'MMM yyyy\").parse("+ tf +"getMonth($F{" + JasperExpressionUtil.getColumnIdentifier(top) + "}, \"'Week- 'W', 'MMM yyyy\",\""+ReportUtil.getInstance().getSafeJavaStringLiteral(default_null_value)+"\"))");						
							textField.setPattern("'Week- 'W', 'MMM yyyy");
						}
						else{
							expression.setText("$F{" + JasperExpressionUtil.getColumnIdentifier(top) + "} == 0 || $F{" + JasperExpressionUtil.getColumnIdentifier(top) + "} == -1 ? null : new SimpleDateFormat(\"MMM yyyy\").parse("+ tf +"getMonth($F{" + JasperExpressionUtil.getColumnIdentifier(top) + "}, \"MMM yyyy\",\""+ReportUtil.getInstance().getSafeJavaStringLiteral(default_null_value)+"\"))");	
							textField.setPattern("MMM yyyy");
						}
						bucket.setExpression(expression);
					}
					else {
						expression = new JRDesignExpression();
						expression.setValueClass(String.class);
						if("java.lang.String".equals(top.DATA_TYPE))
						{
							expression.setText("$F{" + JasperExpressionUtil.getColumnIdentifier(top) + "} == null ? \"" + ReportUtil.getInstance().getSafeJavaStringLiteral(default_null_value) + "\" : $F{" + JasperExpressionUtil.getColumnIdentifier(top) + "}");	
						}
						else
						{
							expression.setText("$F{" + JasperExpressionUtil.getColumnIdentifier(top) + "}");
						}
						bucket.setExpression(expression);
					}

					cgroup.setBucket(bucket);

					JRDesignCellContents cellhd = new JRDesignCellContents();
					cellhd.setMode(ModeEnum.OPAQUE);												

					cellhd.setBackcolor(bk_color[i-1]);

					float b = (float)1;
					cellhd.getLineBox().getLeftPen().setLineWidth(b);
					cellhd.getLineBox().getTopPen().setLineWidth(b);
					cellhd.getLineBox().getRightPen().setLineWidth(b);
					cellhd.getLineBox().getBottomPen().setLineWidth(b);

					cellhd.getLineBox().getLeftPen().setLineColor(border_color[i-1]);
					cellhd.getLineBox().getTopPen().setLineColor(border_color[i-1]);
					cellhd.getLineBox().getRightPen().setLineColor(border_color[i-1]);
					cellhd.getLineBox().getBottomPen().setLineColor(border_color[i-1]);

					JRDesignTextField textField1 = new JRDesignTextField();
					textField1.setBlankWhenNull(true);
					textField1.setTextAdjust(TextAdjustEnum.STRETCH_HEIGHT);
					textField1.setPositionType(PositionTypeEnum.FLOAT);
					textField1.setPrintWhenDetailOverflows(true);
					textField.getLineBox().setPadding(4);
					textField1.setX(1);
					textField1.setY(1);
					textField1.setWidth(matrix_cell_width-1);
					textField1.setHeight(0);
					textField1.setHorizontalTextAlign(HorizontalTextAlignEnum.CENTER);
					textField1.setStyle(boldStyle);
					textField1.setForecolor(fr_color[i-1]);

					expression = new JRDesignExpression();
					expression.setValueClassName("java.lang.String");

					expression.setText(JasperExpressionUtil.getHeaderExpression(jd,jdct,"Sum".equals(summary_type) ? totali18n : summary_type ));
					textField1.setExpression(expression);

					cellhd.addElement(textField1);
					cgroup.setTotalHeader(cellhd);	

					cellhd = new JRDesignCellContents();
					cellhd.setMode(ModeEnum.OPAQUE);

					cellhd.setBackcolor(bk_color[i-1]);

					b = (float)1;
					cellhd.getLineBox().getLeftPen().setLineWidth(b);
					cellhd.getLineBox().getTopPen().setLineWidth(b);
					cellhd.getLineBox().getRightPen().setLineWidth(b);
					cellhd.getLineBox().getBottomPen().setLineWidth(b);

					cellhd.getLineBox().getLeftPen().setLineColor(border_color[i-1]);
					cellhd.getLineBox().getTopPen().setLineColor(border_color[i-1]);
					cellhd.getLineBox().getRightPen().setLineColor(border_color[i-1]);
					cellhd.getLineBox().getBottomPen().setLineColor(border_color[i-1]);

					// The text field created together with the bucket is finished here as the
					// group header. Its pattern was already chosen above from the date part.
					textField.setBlankWhenNull(true);
					textField.setTextAdjust(TextAdjustEnum.STRETCH_HEIGHT);
					textField.setPositionType(PositionTypeEnum.FLOAT);
					textField.setPrintWhenDetailOverflows(true);
					textField.getLineBox().setPadding(4);
					textField.setX(1);
					textField.setY(1);
					textField.setWidth(matrix_cell_width-1);
					textField.setHeight(0);
					textField.setHorizontalTextAlign(HorizontalTextAlignEnum.CENTER);
					textField.setStyle(normalStyle);
					textField.setForecolor(fr_color[i-1]);

					expression = new JRDesignExpression();
					if("java.util.Date".equals(top.DATA_TYPE))
					{
						expression.setValueClass(Date.class);
						// A null date shows default_null_value. Otherwise the Date itself is shown
						// through the pattern set above.
						expression.setText("$V{topColumnGroup_" + i+"_"+ReportUtil.getInstance().getFieldIdentifier(date_fields[0]) + "} == null? \""+ ReportUtil.getInstance().getSafeJavaStringLiteral(default_null_value) +"\" : $V{topColumnGroup_" + i+"_"+ReportUtil.getInstance().getFieldIdentifier(date_fields[0]) + "} ");
					}
					else{
						expression.setValueClass(String.class);
						// Non-date headers are shown through toString and then
						// replaceVulnarableChar.
						expression.setText("com.adventnet.servicedesk.common.StringUtil.getInstance().replaceVulnarableChar($V{topColumnGroup_" + i + "}.toString())");
					}

					textField.setExpression(expression);			



					cellhd.addElement(textField);
					cgroup.setHeader(cellhd);					
					jdct.addColumnGroup(cgroup);
				}
				// Several parts, such as Year,Month, produce one group per part in list order,
				// each bucketed by its own short pattern. Groups added first enclose later ones,
				// so a month value repeats under each year.
				if("java.util.Date".equals(top.DATA_TYPE) && date_fields.length > 1) {
					for(int j=0;j<date_fields.length;j++){
						cgroup = new JRDesignCrosstabColumnGroup();
						cgroup.setTotalPosition(CrosstabTotalPositionEnum.END);
						cgroup.setName("topColumnGroup_" + i+"_"+ReportUtil.getInstance().getFieldIdentifier(date_fields[j]));
						cgroup.setHeight(2);
						JRDesignCrosstabBucket bucket = new JRDesignCrosstabBucket();
						bucket.setValueClassName("java.util.Date");
						expression = new JRDesignExpression();
						expression.setValueClass(Date.class);
						JRDesignTextField textField = new JRDesignTextField();
						textField.setTextAdjust(TextAdjustEnum.STRETCH_HEIGHT);
						textField.setPositionType(PositionTypeEnum.FLOAT);
						textField.setPrintWhenDetailOverflows(true);
						textField.getLineBox().setPadding(2);
						// Nested parts use short patterns (yyyy, dd, MMM, hh:mm a and a week-of-month
						// form) because the enclosing groups already carry the coarser parts.
						if("Year".equals(date_fields[j]))
						{
							expression.setText("$F{" + JasperExpressionUtil.getColumnIdentifier(top) + "} == 0 || $F{" + JasperExpressionUtil.getColumnIdentifier(top) + "} == -1 ? null : new SimpleDateFormat(\"yyyy\").parse("+ tf +"getYear($F{" + JasperExpressionUtil.getColumnIdentifier(top) + "}, \"yyyy\",\""+ReportUtil.getInstance().getSafeJavaStringLiteral(default_null_value)+"\"))");
							textField.setPattern("yyyy");
						}
						else if("Time".equals(date_fields[j]))
						{
							expression.setText("$F{" + JasperExpressionUtil.getColumnIdentifier(top) + "} == 0 || $F{" + JasperExpressionUtil.getColumnIdentifier(top) + "} == -1 ? null : new SimpleDateFormat(\"hh:mm a\").parse("+ tf +"getTime($F{" + JasperExpressionUtil.getColumnIdentifier(top) + "}, \"hh:mm a\",\""+ReportUtil.getInstance().getSafeJavaStringLiteral(default_null_value)+"\"))");							
							textField.setPattern("hh:mm a");
						}
						else if("Day".equals(date_fields[j]))
						{
							expression.setText("$F{" + JasperExpressionUtil.getColumnIdentifier(top) + "} == 0 || $F{" + JasperExpressionUtil.getColumnIdentifier(top) + "} == -1 ? null : new SimpleDateFormat(\"dd\").parse("+ tf +"getDay($F{" + JasperExpressionUtil.getColumnIdentifier(top) + "}, \"dd\",\""+ReportUtil.getInstance().getSafeJavaStringLiteral(default_null_value)+"\"))");
							textField.setPattern("dd");
						}
						else if("Week".equals(date_fields[j]))
						{
							expression.setText("$F{" + JasperExpressionUtil.getColumnIdentifier(top) + "} == 0 || $F{" + JasperExpressionUtil.getColumnIdentifier(top) + "} == -1 ? null : new SimpleDateFormat(\"'Week- 'W\").parse("+ tf +"getMonth($F{" + JasperExpressionUtil.getColumnIdentifier(top) + "}, \"'Week- 'W\",\""+ReportUtil.getInstance().getSafeJavaStringLiteral(default_null_value)+"\"))");
							textField.setPattern("'Week-'W");
						}
						else{
							expression.setText("$F{" + JasperExpressionUtil.getColumnIdentifier(top) + "} == 0 || $F{" + JasperExpressionUtil.getColumnIdentifier(top) + "} == -1 ? null : new SimpleDateFormat(\"MMM\").parse("+ tf +"getMonth($F{" + JasperExpressionUtil.getColumnIdentifier(top) + "}, \"MMM\",\""+ReportUtil.getInstance().getSafeJavaStringLiteral(default_null_value)+"\"))");
							textField.setPattern("MMM");
						}
						bucket.setExpression(expression);
						cgroup.setBucket(bucket);
						
						JRDesignCellContents cellhd = new JRDesignCellContents();
						cellhd.setMode(ModeEnum.OPAQUE);												

						// Nested parts take their colours by part position j rather than by group
						// level i. The palette has five entries, so at most five parts can be
						// listed.
						cellhd.setBackcolor(bk_color[j]);

						float b = (float)1;
						cellhd.getLineBox().getLeftPen().setLineWidth(b);
						cellhd.getLineBox().getTopPen().setLineWidth(b);
						cellhd.getLineBox().getRightPen().setLineWidth(b);
						cellhd.getLineBox().getBottomPen().setLineWidth(b);

						cellhd.getLineBox().getLeftPen().setLineColor(border_color[j]);
						cellhd.getLineBox().getTopPen().setLineColor(border_color[j]);
						cellhd.getLineBox().getRightPen().setLineColor(border_color[j]);
						cellhd.getLineBox().getBottomPen().setLineColor(border_color[j]);

						JRDesignTextField textField1 = new JRDesignTextField();
						textField1.setBlankWhenNull(true);
						textField1.setTextAdjust(TextAdjustEnum.STRETCH_HEIGHT);
						textField1.setPositionType(PositionTypeEnum.FLOAT);
						textField1.setPrintWhenDetailOverflows(true);
						textField1.getLineBox().setPadding(2);
						textField1.setX(1);
						textField1.setY(1);
						textField1.setWidth(matrix_cell_width-1);
						textField1.setHeight(0);
						textField1.setHorizontalTextAlign(HorizontalTextAlignEnum.CENTER);
						textField1.setStyle(boldStyle);
						textField1.setForecolor(fr_color[j]);

						expression = new JRDesignExpression();
						expression.setValueClassName("java.lang.String");

						expression.setText(JasperExpressionUtil.getHeaderExpression(jd,jdct,"Sum".equals(summary_type) ? totali18n : summary_type ));
						textField1.setExpression(expression);

						cellhd.addElement(textField1);
						cgroup.setTotalHeader(cellhd);	

						cellhd = new JRDesignCellContents();
						cellhd.setMode(ModeEnum.OPAQUE);

						cellhd.setBackcolor(bk_color[j]);

						b = (float)1;
						cellhd.getLineBox().getLeftPen().setLineWidth(b);
						cellhd.getLineBox().getTopPen().setLineWidth(b);
						cellhd.getLineBox().getRightPen().setLineWidth(b);
						cellhd.getLineBox().getBottomPen().setLineWidth(b);

						cellhd.getLineBox().getLeftPen().setLineColor(border_color[j]);
						cellhd.getLineBox().getTopPen().setLineColor(border_color[j]);
						cellhd.getLineBox().getRightPen().setLineColor(border_color[j]);
						cellhd.getLineBox().getBottomPen().setLineColor(border_color[j]);

						textField.setBlankWhenNull(true);
						textField.setX(1);
						textField.setY(1);
						textField.setWidth(matrix_cell_width-1);
						textField.setHeight(0);
						// Nested headers are left-aligned, unlike the centred single-part header.
						textField.setHorizontalTextAlign(HorizontalTextAlignEnum.LEFT);
						textField.setStyle(normalStyle);
						expression = new JRDesignExpression();
						expression.setValueClass(Date.class);
						expression.setText("$V{topColumnGroup_" + i+"_"+ReportUtil.getInstance().getFieldIdentifier(date_fields[j]) + "} == null ? \""+ ReportUtil.getInstance().getSafeJavaStringLiteral(default_null_value) +"\" : $V{topColumnGroup_" + i +"_"+ReportUtil.getInstance().getFieldIdentifier(date_fields[j]) + "} ");
						textField.setExpression(expression);
						textField.setForecolor(fr_color[j]);
						cellhd.addElement(textField);
						cgroup.setHeader(cellhd);					
						jdct.addColumnGroup(cgroup);
					}
				}
			}
		}

		//Measure Details
		JRDesignCrosstabMeasure mes = new JRDesignCrosstabMeasure();
		// The one measure is named summary_column; the data cell reads it as $V{summary_column}.
		mes.setName("summary_column");
		ColumnData measure_col = (ColumnData)hash.get("count_column");
		// addDetails requires a count_column entry in the hash, because its DATA_TYPE is read
		// directly here.
		if("java.sql.Time".equals(measure_col.DATA_TYPE))
		{
			mes.setValueClassName("java.lang.Long");
		}
		else if("javax.lang.Memory".equals(measure_col.DATA_TYPE))
		{
			mes.setValueClassName("java.lang.Long");
		}
		else if("java.lang.String".equals(measure_col.DATA_TYPE) || "java.util.Date".equals(measure_col.DATA_TYPE))
		{
			// String and Date measures are always counted. The value class becomes Long, and
			// forcing summary_type to Count also changes the total label and the data cell branch
			// used below.
			mes.setValueClassName("java.lang.Long");
			summary_type = "Count";
		}else{
			mes.setValueClassName(measure_col.DATA_TYPE);
		}

		// Sum, Avg, Min and Max map to the matching Jasper calculations. Percentage sums too and
		// shows each cell as a Double share of the grand total through
		// DoublePercentageCalculator. Any other value, including null and Count, counts rows.
		if("Sum".equals(summary_type))mes.setCalculation(CalculationEnum.SUM);
		else if("Avg".equals(summary_type))mes.setCalculation(CalculationEnum.AVERAGE);
		else if("Min".equals(summary_type))mes.setCalculation(CalculationEnum.LOWEST);
		else if("Max".equals(summary_type))mes.setCalculation(CalculationEnum.HIGHEST); 
		else if("Percentage".equals(summary_type)){
			mes.setCalculation(CalculationEnum.SUM);
			mes.setValueClassName("java.lang.Double");
			mes.setPercentageType(CrosstabPercentageEnum.GRAND_TOTAL);
			mes.setPercentageCalculatorClassName(JRPercentageCalculatorFactory.DoublePercentageCalculator.class.getName());
		}
		else mes.setCalculation(CalculationEnum.COUNT);

		expression = new JRDesignExpression();

		// Time and Date measure fields already hold Long values and are used as they are.
		if("java.sql.Time".equals(measure_col.DATA_TYPE) || "java.util.Date".equals(measure_col.DATA_TYPE))
		{
			expression.setValueClassName("java.lang.Long");
			expression.setText("$F{" + JasperExpressionUtil.getColumnIdentifier(measure_col) + "}");
		}
		else if ("javax.lang.Memory".equals(measure_col.DATA_TYPE) )
		{
			expression.setValueClassName("java.lang.Long");
			// Null memory values count as 0, so a missing value adds nothing to a sum.
			expression.setText("$F{" + JasperExpressionUtil.getColumnIdentifier(measure_col) + "} == null ? new Long(0) : $F{" + JasperExpressionUtil.getColumnIdentifier(measure_col) + "}");
		}
		else if("java.lang.Boolean".equals(measure_col.DATA_TYPE)){	//No I18N
			// Booleans become 1 when true and 0 otherwise, so a Sum counts the true rows: true,
			// true, false sums to 2. The values are Double under Percentage and Long otherwise.
			if("Percentage".equals(summary_type)){
				mes.setValueClassName("java.lang.Double");
				expression.setValueClassName("java.lang.Double");//No I18N
			}
			else{
				mes.setValueClassName("java.lang.Long");//No I18N
				expression.setValueClassName("java.lang.Long");//No I18N
			}
			expression.setText("$F{" + JasperExpressionUtil.getColumnIdentifier(measure_col) + "} != null && $F{" + JasperExpressionUtil.getColumnIdentifier(measure_col) + "} ? 1 : 0");//No I18N
		}
		else
		{
			expression.setValueClassName(measure_col.DATA_TYPE);
			if("java.lang.Integer".equals(measure_col.DATA_TYPE))
			{
				expression.setText("$F{" + JasperExpressionUtil.getColumnIdentifier(measure_col) + "} == null ? new Integer(0) : $F{" + JasperExpressionUtil.getColumnIdentifier(measure_col) + "}");	
			}
			else if ("java.lang.Long".equals(measure_col.DATA_TYPE)) {
				// Long averages become Double unless ReportUtil.isReportAverageAsDoubleDisabled
				// says otherwise, and Long percentages always do. Setting measure_col.DATA_TYPE to
				// Double changes the ColumnData object held in the caller's hash. It also sends
				// the data cell below to the Double formatting branch.
				if((CalculationEnum.AVERAGE == mes.getCalculationValue() 
						&& !ReportUtil.getInstance().isReportAverageAsDoubleDisabled()) || "Percentage".equals(summary_type)){
					measure_col.DATA_TYPE = "java.lang.Double";
					expression.setValueClassName(measure_col.DATA_TYPE);
					mes.setValueClassName("java.lang.Double");
					expression.setText("$F{" + JasperExpressionUtil.getColumnIdentifier(measure_col) + "} == null ? new Double(0.0) : "+
							DefaultReportCustomizer.formatDoubleCell("new Double($F{" + JasperExpressionUtil.getColumnIdentifier(measure_col) + "}.doubleValue())"));
				}else {
					expression.setText("$F{" + JasperExpressionUtil.getColumnIdentifier(measure_col) + "} == null ? new Long(0) : $F{" + JasperExpressionUtil.getColumnIdentifier(measure_col) + "}");
				}
			}
			else if("java.lang.Double".equals(measure_col.DATA_TYPE))
			{
				// Nulls become 0.0, and the value is wrapped by
				// DefaultReportCustomizer.formatDoubleCell.
				expression.setText("$F{" + JasperExpressionUtil.getColumnIdentifier(measure_col) + "} == null ? new Double(0.0) : "+
				DefaultReportCustomizer.formatDoubleCell("new Double($F{" + JasperExpressionUtil.getColumnIdentifier(measure_col) + "}.doubleValue())"));
			}
			else if ("java.lang.Boolean".equals(measure_col.DATA_TYPE)) { //No I18N
				expression.setText("$F{" + JasperExpressionUtil.getColumnIdentifier(measure_col) + "} == null ? Boolean.FALSE : $F{" + JasperExpressionUtil.getColumnIdentifier(measure_col) + "}");
			}
			else expression.setText("$F{" + JasperExpressionUtil.getColumnIdentifier(measure_col) + "} == null ? \"0\" : $F{" + JasperExpressionUtil.getColumnIdentifier(measure_col) + "}");
		}
		mes.setValueExpression(expression);
		jdct.addMeasure(mes);
		//Measure End
		//Data
		JRDesignCrosstabCell cell = new JRDesignCrosstabCell();
		// A single cell definition serves every row and column combination, including totals. It
		// uses the cell width and a minimal height that the stretching text field enlarges.
		cell.setWidth(matrix_cell_width);
		cell.setHeight(2);

		JRDesignCellContents cellcont = new JRDesignCellContents();	
		// The white fill with grey right and bottom borders only means neighbouring cells share a
		// single dividing line.
		cellcont.setBackcolor(new Color(255,255,255));
		float b = (float)1;
		cellcont.getLineBox().getBottomPen().setLineWidth(b);
		cellcont.getLineBox().getRightPen().setLineWidth(b);
		cellcont.getLineBox().getRightPen().setLineColor(new Color(206,206,206));
		cellcont.getLineBox().getBottomPen().setLineColor(new Color(206,206,206));

		JRDesignTextField textField = new JRDesignTextField();
		textField.setBlankWhenNull(true);
		textField.setTextAdjust(TextAdjustEnum.STRETCH_HEIGHT);
		textField.setPositionType(PositionTypeEnum.FLOAT);
		textField.setPrintWhenDetailOverflows(true);
		textField.getLineBox().setPadding(4);
		textField.setX(1);
		textField.setY(1);
		textField.setWidth(matrix_cell_width-1);
		textField.setHeight(0);
		textField.setHorizontalTextAlign(HorizontalTextAlignEnum.CENTER);
		textField.setStyle(normalStyle);

		expression = new JRDesignExpression();
		// Time measures that are not counted are shown as text through TimeFormat.format. Counted
		// Time measures and String and Date measures show the raw Long count.
		if("java.sql.Time".equals(measure_col.DATA_TYPE) && !"Count".equals(summary_type))
		{
			expression.setValueClassName("java.lang.String");
			expression.setText("com.adventnet.servicedesk.reports.utils.TimeFormat.format($V{" + "summary_column" + "})");
		}
		else if("java.sql.Time".equals(measure_col.DATA_TYPE) || "java.lang.String".equals(measure_col.DATA_TYPE) || "java.util.Date".equals(measure_col.DATA_TYPE))
		{
			expression.setValueClass(Long.class);
			expression.setText("$V{" + "summary_column" + "}");
		}
		else if("javax.lang.Memory".equals(measure_col.DATA_TYPE))
		{
			expression.setValueClass(String.class);
			// A null memory total shows 0 b. Otherwise ReportUtil.convert formats the long value.
			expression.setText("$V{summary_column} == null ? new Long(0) + \" b\": com.adventnet.servicedesk.reports.utils.ReportUtil.convert($V{" + "summary_column" + "}.longValue())");
		}
		else if ("java.lang.Double".equals(measure_col.DATA_TYPE)) {
			expression.setValueClassName(measure_col.DATA_TYPE);
			// Double measures, including Long averages and percentages converted above, are shown
			// through formatDoubleCell.
			expression.setText(DefaultReportCustomizer.formatDoubleCell("$V{summary_column}"));
		}
		else
		{
			expression.setValueClassName(measure_col.DATA_TYPE);
			expression.setText("$V{" + "summary_column" + "}");	
		}

		textField.setExpression(expression);
		cellcont.addElement(textField);
		cell.setContents(cellcont);
		jdct.addCell(cell);


		/**when No Data is present**/
		JRDesignCellContents noDataMessageCell = new JRDesignCellContents();
		// Shown in place of the crosstab when the dataset yields no rows. The text comes from
		// ReportUtil.getNoDataMessage according to the widget flag, and only full reports use the
		// bold style.
		JRDesignTextField noMessageText = new JRDesignTextField();
		textField.setHorizontalTextAlign(HorizontalTextAlignEnum.CENTER);
		JRDesignExpression noDataExpression = new JRDesignExpression();
		String noDataMessage=ReportUtil.getInstance().getNoDataMessage(isWidget);
		noDataExpression.setText("\""+ ReportUtil.getInstance().getSafeJavaStringLiteral(noDataMessage) +"\"");
		noMessageText.setExpression(noDataExpression);
		noMessageText.setX(0);
		noMessageText.setY(50);
		noMessageText.setWidth(700);
		noMessageText.setHeight(25);
		noMessageText.setHorizontalTextAlign(HorizontalTextAlignEnum.CENTER);
		if(!isWidget){
			noMessageText.setStyle(boldStyle);
		}
		noMessageText.setForecolor(new Color(102,102,102));
		noMessageText.setFontSize(14f);

		noDataMessageCell.addElement(noMessageText);
		jdct.setWhenNoDataCell(noDataMessageCell);
		/**End when no data **/

		band.addElement(jdct);
		((JRDesignSection)jd.getDetailSection()).addBand(band);

	}
}
