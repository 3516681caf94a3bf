/*
 * Builds a JasperReports design for a matrix report in which one column's values form the rows, a
 * second column's values form the columns, and a third column is summarised into each cell.
 * Callers adjust text, formats, logo and cell width through the setters and then call
 * getJasperDesign. That call runs a fixed chain of private steps that all add to the single
 * JasperDesign held in jd. The styles made by addStyle are shared by every later step that sets a
 * style. The sub-dataset "subDatasetName" declared in addDatasetFields is the one the crosstab's
 * dataset run in addDetails names, and its fromdate and todate parameters are fed from the main
 * report's fromdate1 and todate1.
 */
package com.adventnet.servicedesk.reports.utils;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.reports.utils.JasperExpressionUtil;
import com.calvodex.servicedesk.setup.util.CSSUtil;

import java.awt.Color;
import java.io.File;
import java.util.HashMap;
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
import net.sf.jasperreports.engine.type.HorizontalTextAlignEnum;
import net.sf.jasperreports.engine.type.ModeEnum;
import net.sf.jasperreports.engine.type.OrientationEnum;
import net.sf.jasperreports.engine.type.PositionTypeEnum;
import net.sf.jasperreports.engine.type.StretchTypeEnum;
import net.sf.jasperreports.engine.type.WhenNoDataTypeEnum;

/**
 * Each instance owns one JasperDesign, made in the constructor, and every step of getJasperDesign
 * adds to it, so one instance serves a single getJasperDesign call; a second call would add the
 * same styles, parameters and dataset to that design again.
 */
public class SetupMatrixReportPage
{
	/**
	 * The four styles are null until addStyle runs, and every text field built later points at one
	 * of them, so addStyle has to come first.
	 */
	private JRDesignStyle normalStyle = null;
	private JRDesignStyle boldStyle = null;
	private JRDesignStyle italicStyle = null;
	private JRDesignStyle titleBoldStyle = null;
	private JasperDesign jd = null;
	/**
	 * addTitle reads this as a file path and embeds it only when it names an existing regular
	 * file; null skips the logo.
	 */
	private String logo = "report.gif";//No I18N
	/**
	 * Drives the row header width, the data cell width, every text field width (one less than
	 * this, placed at x = 1) and the logo width computed in addTitle.
	 */
	private int matrix_cell_width = 90;
	/**
	 * Text shown in place of null or blank bucket values, and also handed to TimeFormat.getDay for
	 * date buckets.
	 */
	private String default_null_value = "NA";//default null value//No I18N
	/**
	 * Prefixes the creation timestamp line in the title band.
	 */
	private String created_oni18n = "Created on";//No I18N
	/**
	 * Used as the total header label when the summary type is "Sum"; any other summary type is
	 * printed as its own label instead.
	 */
	private String totali18n = "Total";//No I18N
   
	/**
	 * Stays null unless addNoDataMessage is called; addNoDataBand then falls back to a fixed
	 * English message.
	 */
	private String noDataMessage = null;	
	/**
	 * Printed right-aligned at the top of the title band; addOrganization turns null into an empty
	 * string, so it is never null here.
	 */
	private String address = "";//No I18N
	/**
	 * When set, addTitle adds a from/to line built from fromdate1 and todate1, and pushes the
	 * later title rows 20 units down.
	 */
	private ColumnData date_column = null;
	private String creator_info = "";//No I18N

	/**
	 * groupDateFormat truncates date values into buckets and is the header pattern, while dformat
	 * formats the creation time and the from/to dates in the title.
	 */
	private String groupDateFormat = "MM-dd-yyyy";//No I18N
	private String dformat = "MM-dd-yyyy HH:mm";//No I18N

	public SetupMatrixReportPage()
	{
		jd = new JasperDesign();
	}

	
	/**
	 * A null message is ignored and the default "Created on" is kept.
	 */
	public void setCreatedOni18nMessage(String msg)
	{
		if(msg != null)
		{
			created_oni18n = msg;
		}
	}
        /**
         * Null or blank input keeps the current format; any other value goes through
         * ReportUtil.sanitizeDateFormat with "MM-dd-yyyy" as its fallback before it is stored.
         */
        public void setGroupDateFormat(String groupDateFormat) {
        if(groupDateFormat != null && !groupDateFormat.trim().equals("")){
            this.groupDateFormat = ReportUtil.sanitizeDateFormat(groupDateFormat,"MM-dd-yyyy");//No I18N
        }
    }

	/**
	 * A null message is ignored and the default "Total" is kept.
	 */
	public void setTotali18nMessage(String msg)
	{
		if(msg != null)
		{
			totali18n = msg;
		}
	}

	/**
	 * Unlike the other text setters there is no null check here, so whatever is passed is stored
	 * and later written into bucket and header expressions.
	 */
	public void replaceNullValueAs(String default_null_value)
	{
		this.default_null_value = default_null_value;
	}

	/**
	 * The value must be positive: addTitle widens the logo by adding this value in a loop until it
	 * reaches 160, and that loop only ends if each pass makes the width grow.
	 */
	public void setCellWidth(int matrix_cell_width)
	{
		this.matrix_cell_width =  matrix_cell_width;
	}

	public void setCellHeight(int matrix_cell_height)
	{
	}

	/**
	 * Fixed page layout: no column spacing, 10-unit margins on every side and landscape
	 * orientation.
	 */
	private void pageSetup()
	{
		jd.setName("CalvoDex Report Framework");//No I18N
		jd.setColumnSpacing(0);
          
		jd.setLeftMargin(10);
		jd.setRightMargin(10);
		jd.setTopMargin(10);
		jd.setBottomMargin(10);
		jd.setOrientation(OrientationEnum.LANDSCAPE);
	}

	public void setLogo(String logo)
	{
		this.logo = logo;
	}

	/**
	 * Assembles the whole design in a fixed order and returns the same jd each time. locale must
	 * be non-null because its language code selects the PDF fonts and its bundle supplies title
	 * labels. A null report_query leaves the main report without a query, which makes addDetails
	 * feed the crosstab from the CUSTOM_DATA_SOURCE parameter. isWidget drops both the title band
	 * and the no-data band.
	 */
	public JasperDesign  getJasperDesign(ColumnData top,ColumnData left,ColumnData measure_col,String summary_type,String report_query,java.util.Locale locale,boolean isWidget) throws Exception
	{
		// javax.lang.Text and javax.lang.Memory name no class: text columns are held as String, and
		// sizes on an axis as Long, while a Memory measure keeps its type for its own formatting.
		for(ColumnData column : new ColumnData[]{top, left, measure_col})
		{
			if("javax.lang.Text".equals(column.DATA_TYPE) || ("javax.lang.Memory".equals(column.DATA_TYPE) && (column == top || column == left)))
			{
				column.DATA_TYPE = "javax.lang.Text".equals(column.DATA_TYPE) ? "java.lang.String" : "java.lang.Long";//No I18N
			}
		}
		// addStyle must run before addTitle, addDetails and addNoDataBand, because they all assign
		// the style fields it creates.
		pageSetup();
		addStyle(locale.getLanguage());
		addParameter();	
		addDatasetFields(top,left,measure_col,report_query);
		// The placeholder main query exists only when a report query is given; addDetails tests
		// jd.getQuery() to choose between the sub-dataset's own query and the custom data source.
		if(report_query != null)
		{
			addDatasetQuery();
		}
		if(!isWidget)
		{
		addTitle(locale);
		}
		// addNoDataBand clones the title band, so it has to follow addTitle; both are skipped
		// together for widgets.
		addDetails(top,left,measure_col,summary_type,isWidget);
		if(!isWidget)
		{
		addNoDataBand();
		}
		// When the main dataset yields no rows, JasperReports prints the noData band; for widgets
		// none was set.
		jd.setWhenNoDataType(WhenNoDataTypeEnum.NO_DATA_SECTION);  
		
		return jd;
	}

	/**
	 * Starts from a clone of the title band, so the logo, address and separator lines reappear
	 * above the message, which sits at y = 121 inside a band now 145 high. A title band must
	 * already exist on jd when this runs.
	 */
	private void addNoDataBand()
	{
		JRDesignBand band = (JRDesignBand)jd.getTitle().clone();
		band.setHeight(145);
		JRDesignTextField textField = new JRDesignTextField();
		textField.setX(1);
		textField.setY(121);
		textField.setWidth(100001);
		textField.setHeight(20);
		textField.setHorizontalTextAlign(HorizontalTextAlignEnum.CENTER);
		textField.setStyle(boldStyle);
		textField.setForecolor(new Color(0,0,0));

		JRDesignExpression expression = new JRDesignExpression();
		expression.setValueClass(String.class);
		// Fallback when addNoDataMessage was never called or was given null.
		if(noDataMessage == null)
		{
			noDataMessage= "No data available to generate the report...";//No I18N
		}
		// The message is passed through getSafeJavaStringLiteral and wrapped in quotes, because
		// the expression text is compiled as a Java string literal.
		expression.setText("\""+ReportUtil.getInstance().getSafeJavaStringLiteral(noDataMessage)+"\"");//No I18N
		textField.setExpression(expression);
		band.addElement(textField);
			
		JRDesignExpression exp = new JRDesignExpression(); 
		exp.setValueClass(Boolean.class);
		// The band prints only when REPORT_COUNT is zero, that is, when the main dataset produced
		// no rows.
		exp.setText("$V{REPORT_COUNT}.intValue() == 0 ? Boolean.TRUE : Boolean.FALSE");//No I18N
		band.setPrintWhenExpression(exp);
        
		
		jd.setNoData(band);
	}

	public void addNoDataMessage(String noDataMessage)
	{
		this.noDataMessage = noDataMessage;
	}

	/**
	 * Declares the sub-dataset the crosstab reads: three parameters, the caller's query text
	 * (which may be null) and one field each for the left column, the top column and, when it is
	 * distinct from both, the measure column. The dataset is registered on jd only when both top
	 * and left are non-null, and addDetails refers to it by the name "subDatasetName".
	 */
	private void addDatasetFields(ColumnData top,ColumnData left,ColumnData measure_col,String report_query) throws Exception
	{
		JRDesignDataset dsr = new JRDesignDataset(false);
		dsr.setName("subDatasetName");//No I18N
		
		// These parameter names and types must match the ones addDetails sets on the dataset run,
		// which supplies fromdate and todate from the main report's fromdate1 and todate1.
		JRDesignCrosstabParameter jdctp = new JRDesignCrosstabParameter();
		jdctp.setName("ParamName");//No I18N
		jdctp.setValueClassName("java.lang.String");//No I18N
		dsr.addParameter(jdctp);
		jdctp = new JRDesignCrosstabParameter();
		jdctp.setName("fromdate");//No I18N
		jdctp.setValueClassName("java.lang.Long");//No I18N
		dsr.addParameter(jdctp);
		jdctp = new JRDesignCrosstabParameter();
		jdctp.setName("todate");//No I18N
		jdctp.setValueClassName("java.lang.Long");//No I18N
		dsr.addParameter(jdctp);
		
		JRDesignQuery jrdq = new JRDesignQuery();
		jrdq.setText(report_query);
		dsr.setQuery(jrdq);
        JRDesignField field;
		if(top != null && left != null)
		{
			field = new JRDesignField();
			// Date and Memory columns are declared as Long. The date bucket expression in
			// addDetails compares the raw field with 0 and -1 and passes it to TimeFormat.getDay,
			// so the raw value has to be numeric.
			if("java.util.Date".equals(left.DATA_TYPE) || "javax.lang.Memory".equals(left.DATA_TYPE))//No I18N
			{
				field.setValueClassName("java.lang.Long");//No I18N
			}
			else
			{
				field.setValueClassName(left.DATA_TYPE);
			}
			
			// configureColumn sets up the field from the column data; the containsKey check skips
			// a field whose name is already declared, so two axes that resolve to the same name
			// give one field, not two.
			JasperExpressionUtil.configureColumn(field,left,true);
			if(!dsr.getFieldsMap().containsKey(field.getName())) {
				dsr.addField(field);	
			}

			field = new JRDesignField();
			if("java.util.Date".equals(top.DATA_TYPE) || "javax.lang.Memory".equals(top.DATA_TYPE))//No I18N
			{
				field.setValueClassName("java.lang.Long");//No I18N
			}
			else
			{
				field.setValueClassName(top.DATA_TYPE);
			}
			
			JasperExpressionUtil.configureColumn(field,top,true);
            if(!dsr.getFieldsMap().containsKey(field.getName())) {
					dsr.addField(field);
			}
			// The measure gets its own field only when its identifier differs from both axis
			// identifiers; otherwise the axis field already declared carries its values.
			if(!JasperExpressionUtil.getColumnIdentifier(top).equals(JasperExpressionUtil.getColumnIdentifier(measure_col)) && !JasperExpressionUtil.getColumnIdentifier(left).equals(JasperExpressionUtil.getColumnIdentifier(measure_col)))
			{
				field = new JRDesignField();
				// For the measure, Time values are also read as Long, because addDetails rounds
				// them as numbers.
				if(   "java.util.Date".equals(measure_col.DATA_TYPE)//No I18N
                    || "java.sql.Time".equals(measure_col.DATA_TYPE) //No I18N
                    || "javax.lang.Memory".equals(measure_col.DATA_TYPE))//No I18N
				{
					field.setValueClassName("java.lang.Long");//No I18N
				}
				else{
					field.setValueClassName(measure_col.DATA_TYPE);
				}

				JasperExpressionUtil.configureColumn(field,measure_col,true);
				if(!dsr.getFieldsMap().containsKey(field.getName())) {
					dsr.addField(field);
				}
			}
			// Registered only inside this branch; when either axis is null, the name the
			// crosstab's dataset run uses has no dataset behind it.
			jd.addDataset(dsr);
		}
	}

	/**
	 * Takes a language code, not a Locale. Each listed language sets the same PDF font, encoding
	 * and embedding flag on all four styles. Any other language takes the font, encoding and
	 * embedding flag from the map that applyOtherLanguageStyle returns, under the keys FontName,
	 * Encoding and Embedded. After the branch, every style gets the same font family, its name and
	 * its size.
	 */
	private void addStyle(String locale) throws Exception
	{
		normalStyle = new JRDesignStyle();
		boldStyle = new JRDesignStyle();
		italicStyle = new JRDesignStyle();
		titleBoldStyle = new JRDesignStyle();

		if ("ja".equals(locale)) {

			normalStyle.setPdfFontName("HeiseiKakuGo-W5");//No I18N
			normalStyle.setPdfEncoding("UniJIS-UCS2-H");//No I18N
			normalStyle.setPdfEmbedded(true);

			boldStyle.setPdfFontName("HeiseiKakuGo-W5");//No I18N
			boldStyle.setPdfEncoding("UniJIS-UCS2-H");//No I18N
			boldStyle.setPdfEmbedded(true);

			italicStyle.setPdfFontName("HeiseiKakuGo-W5");//No I18N
			italicStyle.setPdfEncoding("UniJIS-UCS2-H");//No I18N
			italicStyle.setPdfEmbedded(true);

			titleBoldStyle.setPdfFontName("HeiseiKakuGo-W5");//No I18N
			titleBoldStyle.setPdfEncoding("UniJIS-UCS2-H");//No I18N
			titleBoldStyle.setPdfEmbedded(true);


		} else if ("zh".equals(locale)) {

			normalStyle.setPdfFontName("STSong-Light");//No I18N
			normalStyle.setPdfEncoding("UniGB-UCS2-H");//No I18N
			normalStyle.setPdfEmbedded(true);

			boldStyle.setPdfFontName("STSong-Light");//No I18N
			boldStyle.setPdfEncoding("UniGB-UCS2-H");//No I18N
			boldStyle.setPdfEmbedded(true);

			italicStyle.setPdfFontName("STSong-Light");//No I18N
			italicStyle.setPdfEncoding("UniGB-UCS2-H");//No I18N
			italicStyle.setPdfEmbedded(true);
			
			titleBoldStyle.setPdfFontName("STSong-Light");//No I18N
			titleBoldStyle.setPdfEncoding("UniGB-UCS2-H");//No I18N
			titleBoldStyle.setPdfEmbedded(true);

		} else if ("pl".equals(locale)) {

			normalStyle.setPdfFontName("Helvetica-Oblique");//No I18N
			normalStyle.setPdfEncoding("Cp1250");//No I18N
			normalStyle.setPdfEmbedded(false);

			boldStyle.setPdfFontName("Helvetica-Oblique");//No I18N
			boldStyle.setPdfEncoding("Cp1250");//No I18N
			boldStyle.setPdfEmbedded(false);

			italicStyle.setPdfFontName("Helvetica-Oblique");//No I18N
			italicStyle.setPdfEncoding("Cp1250");//No I18N
			italicStyle.setPdfEmbedded(false);
			
			titleBoldStyle.setPdfFontName("Helvetica-Oblique");//No I18N
			titleBoldStyle.setPdfEncoding("Cp1250");//No I18N
			titleBoldStyle.setPdfEmbedded(false);

		
		} else if ("tr".equals(locale)) {

			normalStyle.setPdfFontName("Helvetica-Oblique");//No I18N
			normalStyle.setPdfEncoding("Cp1254");//No I18N
			normalStyle.setPdfEmbedded(false);

			boldStyle.setPdfFontName("Helvetica-Oblique");//No I18N
			boldStyle.setPdfEncoding("Cp1254");//No I18N
			boldStyle.setPdfEmbedded(false);

			italicStyle.setPdfFontName("Helvetica-Oblique");//No I18N
			italicStyle.setPdfEncoding("Cp1254");//No I18N
			italicStyle.setPdfEmbedded(false);
			
			titleBoldStyle.setPdfFontName("Helvetica-Oblique");//No I18N
			titleBoldStyle.setPdfEncoding("Cp1254");//No I18N
			titleBoldStyle.setPdfEmbedded(false);

		} else if ("ko".equals(locale)) {

			normalStyle.setPdfFontName("HYGoThic-Medium");//No I18N
			normalStyle.setPdfEncoding("UniKS-UCS2-H");//No I18N
			normalStyle.setPdfEmbedded(false);

			boldStyle.setPdfFontName("HYGoThic-Medium");//No I18N
			boldStyle.setPdfEncoding("UniKS-UCS2-H");//No I18N
			boldStyle.setPdfEmbedded(false);

			italicStyle.setPdfFontName("HYGoThic-Medium");//No I18N
			italicStyle.setPdfEncoding("UniKS-UCS2-H");//No I18N
			italicStyle.setPdfEmbedded(false);
			
			titleBoldStyle.setPdfFontName("HYGoThic-Medium");//No I18N
			titleBoldStyle.setPdfEncoding("UniKS-UCS2-H");//No I18N
			titleBoldStyle.setPdfEmbedded(false);
        }
        else
        {
            // The values are cast directly, so the map must hold a String under FontName and
            // Encoding and a Boolean under Embedded.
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
		
		 // One font family from CSSUtil is used by all four styles, whatever family their "Arial_"
		 // names suggest.
		 String fontFamily = CSSUtil.getInstance().getFontFamily();
		
		 // normalStyle is the design's default style at size 10; the bold style is 11, the italic
		 // style 10 and the title style 14.
		 normalStyle.setName("Arial_Normal");//No I18N
		 normalStyle.setDefault(true);
		 normalStyle.setFontName(fontFamily);
		 normalStyle.setFontSize(10f);
		 jd.addStyle(normalStyle);

		 boldStyle.setName("Arial_Bold");//No I18N
		 boldStyle.setFontName(fontFamily);
		 boldStyle.setFontSize(11f);
		 boldStyle.setBold(true);
		 jd.addStyle(boldStyle);
		
		 italicStyle.setName("Arial_Italic");//No I18N
		 italicStyle.setFontName(fontFamily);
		 italicStyle.setFontSize(10f);
		 italicStyle.setItalic(true);
		 jd.addStyle(italicStyle);

		 titleBoldStyle.setName("Arial_Bold_title");//No I18N
		 titleBoldStyle.setFontName(fontFamily);
		 titleBoldStyle.setFontSize(14f);
		 titleBoldStyle.setBold(true);
		 jd.addStyle(titleBoldStyle);
	}

	/**
	 * Declares the main report's parameters. Details is handed to the crosstab's dataset run as
	 * its parameter map. fromdate1 and todate1 feed both the sub-dataset and the title's date
	 * range line. title fills the title band, and CUSTOM_DATA_SOURCE serves as the crosstab's data
	 * source when no main query exists.
	 */
	private void addParameter() throws Exception
	{
		JRDesignParameter parameter = new JRDesignParameter();
		parameter.setName("Details");//No I18N
		parameter.setValueClass(Map.class);
		jd.addParameter(parameter);

		parameter = new JRDesignParameter();
		parameter.setName("query");//No I18N
		parameter.setValueClass(String.class);
		jd.addParameter(parameter);
        parameter = new JRDesignParameter();
		parameter.setName("fromdate1");//No I18N
		parameter.setValueClass(Long.class);
		jd.addParameter(parameter);
		parameter = new JRDesignParameter();
		parameter.setName("todate1");//No I18N
		parameter.setValueClass(Long.class);
		jd.addParameter(parameter);

		parameter = new JRDesignParameter();
		parameter.setName("title");//No I18N
		parameter.setValueClass(String.class);
		jd.addParameter(parameter);
		
		parameter = new JRDesignParameter();
        parameter.setName("CUSTOM_DATA_SOURCE");//No I18N
        parameter.setValueClassName("com.calvodex.servicedesk.reports.apifw.utils.APIReportCustomDataSource");//No I18N
        jd.addParameter(parameter);
        
	}

	/**
	 * Sets a one-row constant query on the main report, so the detail band holding the crosstab
	 * prints exactly once, while the crosstab reads its real rows through the sub-dataset.
	 */
	private void addDatasetQuery() throws Exception
	{
		JRDesignQuery query= new JRDesignQuery();
		query.setText("select 'temp' as time");//No I18N
		jd.setQuery(query);
	}

	/**
	 * Null or blank input keeps the current format; any other value goes through
	 * ReportUtil.sanitizeDateFormat with "MM-dd-yyyy HH:mm" as its fallback.
	 */
	public void setDateFormat(String dformat)
	{
		if(dformat != null && !dformat.trim().equals("")){
			this.dformat = ReportUtil.sanitizeDateFormat(dformat,"MM-dd-yyyy HH:mm");//NO I18N
		}
		
	}

	/**
	 * Pass null to leave the from/to line out of the title.
	 */
	public void setDateFilterColumn(ColumnData date_column)
	{
		this.date_column = date_column;
	}

	/**
	 * A null address is stored as an empty string; creator_info is kept as given and appears ahead
	 * of the creation timestamp.
	 */
	public void addOrganization(String address, String creator_info) throws Exception
	{
		if(address == null)
		{
			address = "";
		}
		this.address = address;
		this.creator_info = creator_info;
	}

	/**
	 * Lays out the title band from top to bottom: a separator line at 52, the address at the right
	 * from x = 645, the report title at 54, the creation line at 76, an optional date range at 98,
	 * an optional migration notice at 98 or 118, a second separator and the logo at the top left.
	 * Every literal text goes through getSafeJavaStringLiteral before it is quoted into an
	 * expression.
	 */
	private void addTitle(java.util.Locale locale) throws Exception
	{
		SDResourceBundle bnd = new SDResourceBundle(locale);
		JRDesignBand band = new JRDesignBand();
		band.setHeight(122);
	
		JRDesignLine line = new JRDesignLine();
		line.setX(0);
		line.setY(52);
		line.setWidth(100001);
		line.setHeight(1);
		line.setMode(ModeEnum.OPAQUE);
		line.setForecolor(new Color(115,157,213));
		band.addElement(line);

		JRDesignExpression expression = new JRDesignExpression();
		JRDesignTextField textField = new JRDesignTextField();
		
		textField.setBlankWhenNull(true);
		textField.setX(645);
		textField.setY(0);
		textField.setWidth(100002);
		textField.setHeight(50);
		textField.setHorizontalTextAlign(HorizontalTextAlignEnum.RIGHT);
		textField.setStyle(titleBoldStyle);
	
		expression.setValueClass(String.class);
		expression.setText("\""+ReportUtil.getInstance().getSafeJavaStringLiteral(address)+"\"");//No I18N
		textField.setExpression(expression);
		band.addElement(textField);

		JRDesignTextField textField1 = new JRDesignTextField();
		
		textField1.setBlankWhenNull(true);
		textField1.setX(0);
		textField1.setY(54);
		textField1.setWidth(600);
		textField1.setHeight(20);
		textField1.setHorizontalTextAlign(HorizontalTextAlignEnum.LEFT);
		textField1.setStyle(titleBoldStyle);
		textField1.setForecolor(new Color(41,89,148));

		expression = new JRDesignExpression();
		expression.setValueClass(String.class);
		// Filled at run time from the title parameter that addParameter declared.
		expression.setText("$P{title}");//No I18N
		textField1.setExpression(expression);
		band.addElement(textField1);

		textField = new JRDesignTextField();
		
		textField.setBlankWhenNull(true);
		textField.setX(0);
		textField.setY(76);
		textField.setWidth(600);
		textField.setHeight(20);
		textField.setHorizontalTextAlign(HorizontalTextAlignEnum.LEFT);
		textField.setStyle(normalStyle);
		textField.setForecolor(new Color(41,89,148));

		expression = new JRDesignExpression();
		expression.setValueClass(String.class);
                // The user id is written into the expression as a literal inside
                // Long.valueOf(...), so the date is formatted for the user who built the design,
                // not looked up again at fill time.
                Long userID = ServiceDeskUtil.getInstance().getUserId();
		// Yields creator_info, a space, the created-on label, " : " and then the current time at
		// fill time formatted with dformat; with creator "Admin" and the default label, the text
		// starts "Admin Created on : ".
		expression.setText("\""+ReportUtil.getInstance().getSafeJavaStringLiteral(creator_info)+" \" + \""+ReportUtil.getInstance().getSafeJavaStringLiteral(created_oni18n)+" : \" + com.adventnet.servicedesk.util.TimeZoneUtil.getDatePersonalized( new java.util.Date().getTime(),\""+ReportUtil.getInstance().getSafeJavaStringLiteral(dformat)+"\",Long.valueOf("+userID+") )");//No I18N
		textField.setExpression(expression);
		band.addElement(textField);


		// Shows "<display name> : <from label> <from date> <to label> <to date>". It calls
		// longValue() on fromdate1 and todate1, so both parameters must be supplied whenever a
		// date column is set.
		if(date_column!=null)
                {
				textField = new JRDesignTextField();
				
				textField.setBlankWhenNull(true);
				textField.setX(0);
				textField.setY(98);
				textField.setWidth(600);
				textField.setHeight(20);
				textField.setHorizontalTextAlign(HorizontalTextAlignEnum.LEFT);
				textField.setStyle(normalStyle);
				textField.setForecolor(new Color(41,89,148));

				expression = new JRDesignExpression();
				
				expression.setValueClass(String.class);
								
				expression.setText(JasperExpressionUtil.getHeaderExpression(jd,date_column.DISPLAY_NAME+" : "+bnd.getString("sdp.common.date.from")+" "+"")+" + com.adventnet.servicedesk.util.TimeZoneUtil.getDatePersonalized($P{fromdate1}.longValue(),\""+ReportUtil.getInstance().getSafeJavaStringLiteral(dformat)+"\",Long.valueOf("+userID+")) + "+JasperExpressionUtil.getHeaderExpression(jd," "+bnd.getString("sdp.common.date.to")+" ")+" + com.adventnet.servicedesk.util.TimeZoneUtil.getDatePersonalized($P{todate1}.longValue(),\""+ReportUtil.getInstance().getSafeJavaStringLiteral(dformat)+"\",Long.valueOf("+userID+"))");//No I18N
				
				textField.setExpression(expression);
				band.addElement(textField);
		}

       String requestUDFMigrationInProgressMsg = null;
        // The notice appears only when the global config value is exactly "false" and the user's
        // stored module id is absent or is one of the request report module ids; it takes the
        // first free row, 98 without a date range and 118 with one.
        String isRequestUDFMigrationCompleted = GlobalConfigUtil.getInstance().getGlobalConfigValue("IS_COMPLETED_FOR_PORTAL", "RequestUDFMigration", "true");//No I18N
                    Long userId = ServiceDeskUtil.getInstance().getUserId();
                    Long moduleId = (Long) ReportUtil.getInstance().getUserReportProperties(userId + "_moduleID");//No I18N
                    if ("false".equals(isRequestUDFMigrationCompleted) && (moduleId == null || ReportUtil.getInstance().getRequestReportModuleIds().contains(moduleId))) {//No I18N
                        requestUDFMigrationInProgressMsg = bnd.getString("report.requestudfmigration.notcompleted.msg");//No I18N
                        JRDesignTextField udfMigrationMsgTxtField = new JRDesignTextField();
                        udfMigrationMsgTxtField.setX(0);
                        if(date_column == null)
                        {
                        udfMigrationMsgTxtField.setY(98);
                        }
                        else
                        {
                        udfMigrationMsgTxtField.setY(118);
                        }
                        udfMigrationMsgTxtField.setWidth(1200);
                        udfMigrationMsgTxtField.setHeight(20);
                        udfMigrationMsgTxtField.setHorizontalTextAlign(HorizontalTextAlignEnum.LEFT);
                        
                        JRDesignExpression udfMigrationMsgExpression = new JRDesignExpression();
                        udfMigrationMsgExpression.setValueClass(String.class);
                        udfMigrationMsgExpression.setText("\"" + ReportUtil.getInstance().getSafeJavaStringLiteral(requestUDFMigrationInProgressMsg) + "\"");//No I18N
                        udfMigrationMsgTxtField.setExpression(udfMigrationMsgExpression);
                        band.addElement(udfMigrationMsgTxtField);
                    }
                
		
		line = new JRDesignLine();
		line.setX(0);
		// The closing separator moves down 20 for each optional row present: 98 with neither row,
		// 118 with one and 138 with both, for which the band grows.
		if (date_column == null && requestUDFMigrationInProgressMsg == null) {
		line.setY(98);
		} else if (date_column != null && requestUDFMigrationInProgressMsg != null) {
		line.setY(138);
		band.setHeight(142);
		} else {
		line.setY(118);
		}
		line.setWidth(100001);
		line.setHeight(1);
		line.setMode(ModeEnum.OPAQUE);
		line.setForecolor(new Color(115,157,213));
		band.addElement(line);

		// A missing or non-regular logo file silently leaves the title without an image; an error
		// while building the image is printed and the rest of the title still gets set.
		if(logo != null)
		{
			java.io.File f = new File(logo);
                	if(f.isFile())
			{
				try{
					JRDesignImage jimage = new JRDesignImage(new JRBaseReport());
		
					jimage.setX(1);
					jimage.setY(1);
			
					// widen the logo in whole cell widths until it is at least 160
					int image_width = matrix_cell_width;
					while(image_width < 160){
						image_width += matrix_cell_width;
					}
					// With the default cell width of 90 the loop gives 180, two whole cells; a
					// width of 200 stays 200 because the loop body never runs.
					jimage.setWidth(image_width);
					jimage.setHeight(50);

					expression = new JRDesignExpression();
					expression.setValueClass(String.class);
					expression.setText("\""+ReportUtil.getInstance().getSafeJavaStringLiteral(logo)+"\"");//No I18N
					jimage.setExpression(expression);
					band.addElement(jimage);
				}
       			        catch(Exception e)
              			{
       				        e.printStackTrace();
       			        }
     			}
		}
		
		jd.setTitle(band);
	}

	/**
	 * Builds one detail band, 200 high, that holds a crosstab 710 by 180. The left column supplies
	 * the row group "leftColumnGroup", the top column supplies the column group "topColumnGroup",
	 * and measure_col supplies the measure "summary_column". Both groups put their totals at the
	 * end, and a no-data cell covers an empty sub-dataset. The group and measure names are
	 * referred to as $V{...} in the header and cell expressions, so they must stay in step.
	 */
	private void addDetails(ColumnData top,ColumnData left,ColumnData measure_col,String summary_type, boolean isWidget) throws Exception
	{
		JRDesignBand band = new JRDesignBand();
		band.setHeight(200);

		JRDesignCrosstab jdct = new JRDesignCrosstab();
		jdct.setX(0);
		jdct.setY(1);
		jdct.setWidth(710);
		jdct.setHeight(180);
		
		
		JRDesignCrosstabDataset dst =  new JRDesignCrosstabDataset();
		
		JRDesignDatasetRun jrun = new JRDesignDatasetRun();
		jrun.setDatasetName("subDatasetName");//No I18N
		// With no main query, the sub-dataset's rows come from the CUSTOM_DATA_SOURCE parameter;
		// with one, no data source expression is set on the run.
		if(jd.getQuery() == null)
		{
            JRDesignExpression dataSourceExpression = new JRDesignExpression();
            dataSourceExpression.setText("$P{CUSTOM_DATA_SOURCE}");//No I18N
            jrun.setDataSourceExpression(dataSourceExpression); 
		}
		
		JRDesignCrosstabParameter jdctp = new JRDesignCrosstabParameter();
		jdctp.setName("ParamName");//No I18N
		jdctp.setValueClassName("java.lang.String");//No I18N
		jrun.addParameter(jdctp);

		
		jdctp = new JRDesignCrosstabParameter();
		jdctp.setName("fromdate");//No I18N
		jdctp.setValueClassName("java.lang.Long");//No I18N
		JRDesignExpression ex = new JRDesignExpression();
		ex.setValueClass(Long.class);
		// The run's fromdate and todate are bound to the main report's fromdate1 and todate1,
		// which is how the date filter reaches the sub-dataset.
		ex.setText("$P{fromdate1}");//No I18N
		jdctp.setExpression(ex);
		jrun.addParameter(jdctp);

		jdctp = new JRDesignCrosstabParameter();
		jdctp.setName("todate");//No I18N
		jdctp.setValueClassName("java.lang.Long");//No I18N
		ex = new JRDesignExpression();
		ex.setValueClass(Long.class);
		ex.setText("$P{todate1}");//No I18N
		jdctp.setExpression(ex);
		jrun.addParameter(jdctp);
		
		JRDesignExpression expression= new JRDesignExpression();
		expression.setValueClass(Map.class);
		expression.setText("$P{Details}");//No I18N
		// The Details map becomes the sub-dataset's parameter map, so any parameter it names can
		// be supplied through it.
		jrun.setParametersMapExpression(expression);
		dst.setDatasetRun(jrun);
		jdct.setDataset(dst);
		
		JRDesignCrosstabRowGroup group = new JRDesignCrosstabRowGroup();
		group.setTotalPosition(CrosstabTotalPositionEnum.END);
		group.setName("leftColumnGroup");//No I18N
		group.setWidth(matrix_cell_width);
		JRDesignCrosstabBucket bucket = new JRDesignCrosstabBucket();
		// This changes DATA_TYPE on the caller's left object itself, and it happens after
		// addDatasetFields has already declared the field, so only the bucket and header built
		// below see String.
		if("memory".equals(left.client_meta_info_type))
		{
			left.DATA_TYPE = "java.lang.String"; //No I18N
		}
		String leftFieldName = JasperExpressionUtil.getColumnIdentifier(left);
		bucket.setValueClassName(left.DATA_TYPE);
		expression= new JRDesignExpression();
		// Date buckets take the Long field: 0 or -1 become a null bucket, and any other value is
		// formatted to text by TimeFormat.getDay with groupDateFormat and parsed back into a Date.
		// This drops anything finer than the format; under "MM-dd-yyyy", two times on the same day
		// fall into one bucket.
		if("java.util.Date".equals(left.DATA_TYPE))
		{
			expression.setValueClassName("java.util.Date");//No I18N
			bucket.setValueClassName("java.util.Date");//No I18N
			expression.setText("$F{"+leftFieldName+"} == 0 || $F{"+leftFieldName+"} == -1 ? null : new SimpleDateFormat(\""+ReportUtil.getInstance().getSafeJavaStringLiteral(groupDateFormat)+"\").parse(com.adventnet.servicedesk.reports.utils.TimeFormat.getDay($F{"+leftFieldName+"}, \""+ReportUtil.getInstance().getSafeJavaStringLiteral(groupDateFormat)+"\",\""+ReportUtil.getInstance().getSafeJavaStringLiteral(default_null_value)+"\"))");//No I18N
		}
		else
		{
                    expression.setValueClassName(left.DATA_TYPE);
                    // A null String value becomes default_null_value, so rows with no value are
                    // grouped under that label; other types go into the bucket unchanged.
                    if(String.class.getName().equals(left.DATA_TYPE)){
                        expression.setText("$F{"+leftFieldName+"} == null ? \""+ReportUtil.getInstance().getSafeJavaStringLiteral(default_null_value)+"\" : $F{"+leftFieldName+"}");//No I18N
                    }
                    else{
                        expression.setText("$F{"+leftFieldName+"}");
                    }
			
		}
		bucket.setExpression(expression);
		group.setBucket(bucket);
		
		// Row header cell: opaque light-blue fill, 1-unit borders, light on the top and left and
		// darker on the right and bottom.
		JRDesignCellContents cellhd = new JRDesignCellContents();
		cellhd.setMode(ModeEnum.OPAQUE);
		cellhd.setBackcolor(new Color(180,202,230));
        float b = 1;
		cellhd.getLineBox().getLeftPen().setLineWidth(b);
		cellhd.getLineBox().getTopPen().setLineWidth(b);
		cellhd.getLineBox().getRightPen().setLineWidth(b);
		cellhd.getLineBox().getBottomPen().setLineWidth(b);
		cellhd.getLineBox().getLeftPen().setLineColor(new Color(230,230,230));
		cellhd.getLineBox().getTopPen().setLineColor(new Color(230,230,230));
		cellhd.getLineBox().getRightPen().setLineColor(new Color(84,101,100));
		cellhd.getLineBox().getBottomPen().setLineColor(new Color(84,101,100));

		// The height is 0 and the field stretches with overflow, so each header grows to fit its
		// text, with 5 units of padding above and below.
		JRDesignTextField textField = new JRDesignTextField();
		textField.setBlankWhenNull(true);
		textField.setStretchWithOverflow(true);
		textField.setPositionType(PositionTypeEnum.FLOAT);
		textField.setPrintWhenDetailOverflows(true);
		textField.getLineBox().setTopPadding(5);
		textField.getLineBox().setBottomPadding(5);
		textField.setX(1);
		textField.setY(1);
		textField.setWidth(matrix_cell_width- 1);
		textField.setHeight(0);
		textField.setHorizontalTextAlign(HorizontalTextAlignEnum.CENTER);
		textField.setStyle(normalStyle);
		expression= new JRDesignExpression();

		// Date headers use groupDateFormat as the display pattern, while the expression text comes
		// from getExpressionTextTimeZoneBased with dformat and the null label.
		if ("java.util.Date".equals(left.DATA_TYPE))
		{
			expression.setValueClassName("java.util.Date");//No I18N
			textField.setPattern(groupDateFormat);
			expression.setText(ReportUtil.getInstance().getExpressionTextTimeZoneBased("$V{leftColumnGroup}",default_null_value,dformat,true));
		}
		else
		{
			expression.setValueClassName(left.DATA_TYPE);
			
			String columnName = left.COLUMN_NAME;
			String submoduleID = left.SMID;
			String type = left.DATA_TYPE;
			Boolean isTextAreaColumn = false;

			// Only text-like types are checked for text-area columns; if the lookup throws, the
			// error is printed and the value is shown as a plain string.
			if("javax.lang.Text".equals(type) || "java.sql.Clob".equals(type) || "java.lang.Object".equals(type) || "java.lang.String".equals(type)){//No I18N
				try {
					isTextAreaColumn = ReportUtil.getInstance().isTextAreaColumn(columnName, submoduleID);
				}catch(Exception e) {
					e.printStackTrace();
				}
			}

			if(isTextAreaColumn) {
				// A null or blank text-area value shows default_null_value; any other value goes
				// through getUnHTMLTrimmedString, then revertSpecialCharacters, then
				// replaceVulnarableChar, innermost call first.
				expression.setText("$V{leftColumnGroup}==null || $V{leftColumnGroup}.trim().equals(\"\") ? \""+ReportUtil.getInstance().getSafeJavaStringLiteral(default_null_value)+"\" :  com.adventnet.servicedesk.common.StringUtil.getInstance().replaceVulnarableChar(com.adventnet.servicedesk.reports.utils.ReportUtil.getInstance().revertSpecialCharacters(com.adventnet.servicedesk.common.StringUtil.getInstance().getUnHTMLTrimmedString($V{leftColumnGroup}.toString(), -1)))");//No I18N
			}
			else {
				// Plain values show default_null_value when null and otherwise pass their
				// toString() through replaceVulnarableChar.
				expression.setText("$V{leftColumnGroup} == null ? \""+ReportUtil.getInstance().getSafeJavaStringLiteral(default_null_value)+"\" : com.adventnet.servicedesk.common.StringUtil.getInstance().replaceVulnarableChar($V{leftColumnGroup}.toString())");//NO I18N
			}
		}
		textField.setForecolor(new Color(0,0,0));
		textField.setExpression(expression);
		
		cellhd.addElement(textField);
		group.setHeader(cellhd);

		// Row total header cell, styled like the row header but in bold, with an opaque field
		// filled in the same blue.
		JRDesignCellContents cellhdt = new JRDesignCellContents();
		cellhdt.setBackcolor(new Color(180,202,230));
                        b = 1;
		cellhdt.getLineBox().getLeftPen().setLineWidth(b);
		cellhdt.getLineBox().getTopPen().setLineWidth(b);
		cellhdt.getLineBox().getRightPen().setLineWidth(b);
		cellhdt.getLineBox().getBottomPen().setLineWidth(b);
		cellhdt.getLineBox().getLeftPen().setLineColor(new Color(230,230,230));
		cellhdt.getLineBox().getTopPen().setLineColor(new Color(230,230,230));
		cellhdt.getLineBox().getRightPen().setLineColor(new Color(84,101,100));
		cellhdt.getLineBox().getBottomPen().setLineColor(new Color(84,101,100));

		textField = new JRDesignTextField();
		textField.setStretchWithOverflow(true);
		textField.setPositionType(PositionTypeEnum.FLOAT);
		textField.setPrintWhenDetailOverflows(true);
		textField.getLineBox().setTopPadding(5);
		textField.getLineBox().setBottomPadding(5);

		textField.setBlankWhenNull(true);
		textField.setX(1);
		textField.setY(1);
		textField.setWidth(matrix_cell_width- 1);
		textField.setHeight(0);
		textField.setStyle(boldStyle);
		textField.setMode(ModeEnum.OPAQUE);
		textField.setHorizontalTextAlign(HorizontalTextAlignEnum.CENTER);
		
		textField.setBackcolor(new Color(180,202,230));
		textField.setForecolor(new Color(0,0,0));

		expression=new JRDesignExpression();
		expression.setValueClassName("java.lang.String");//No I18N
		// The label is totali18n for "Sum" and the raw summary_type for anything else. It is built
		// before the measure code can switch summary_type to "Count", so a String or Date measure
		// still shows the caller's original summary word here.
		if("Sum".equals(summary_type))
		{
			expression.setText(JasperExpressionUtil.getHeaderExpression(jd,jdct,totali18n)+" + \" \"");
		}
		else
		{
			expression.setText(JasperExpressionUtil.getHeaderExpression(jd,jdct,summary_type)+" + \" \"");
		
		}
	
		textField.setExpression(expression);
		cellhdt.addElement(textField);
		group.setTotalHeader(cellhdt);
		
		jdct.addRowGroup(group);
		
		
		// The height of 2 is a minimum; the header fields below stretch, so real rows grow to fit
		// their text.
		JRDesignCrosstabColumnGroup cgroup = new JRDesignCrosstabColumnGroup();
		cgroup.setTotalPosition(CrosstabTotalPositionEnum.END);
		cgroup.setName("topColumnGroup");//No I18N
		cgroup.setHeight(2);
		bucket = new JRDesignCrosstabBucket();
		bucket.setValueClassName(top.DATA_TYPE);
		expression= new JRDesignExpression();
		String topFieldName = JasperExpressionUtil.getColumnIdentifier(top);
		// Same day-bucketing rule as the row group. The top column has no memory-to-String
		// override, so its declared type is used as given.
		if ("java.util.Date".equals(top.DATA_TYPE))
		{
			expression.setValueClassName("java.util.Date");//No I18N
			bucket.setValueClassName("java.util.Date");//No I18N
			expression.setText("$F{"+topFieldName+"} == 0 || $F{"+topFieldName+"} == -1 ? null : new SimpleDateFormat(\""+ReportUtil.getInstance().getSafeJavaStringLiteral(groupDateFormat)+"\").parse(com.adventnet.servicedesk.reports.utils.TimeFormat.getDay($F{"+topFieldName+"}, \""+ReportUtil.getInstance().getSafeJavaStringLiteral(groupDateFormat)+"\",\""+ReportUtil.getInstance().getSafeJavaStringLiteral(default_null_value)+"\"))");//No I18N
		}
		else
		{
                    expression.setValueClassName(top.DATA_TYPE);
                    if(String.class.getName().equals(top.DATA_TYPE)){
                        expression.setText("$F{"+topFieldName+"} == null ? \""+ReportUtil.getInstance().getSafeJavaStringLiteral(default_null_value)+"\" : $F{"+topFieldName+"}");//No I18N
                    }
                    else{
                        expression.setText("$F{"+topFieldName+"}");
                    }		
             }
		bucket.setExpression(expression);
		cgroup.setBucket(bucket);
		
		cellhd = new JRDesignCellContents();
		cellhd.setMode(ModeEnum.OPAQUE);
		cellhd.setBackcolor(new Color(180,202,230));
			b = 1;
		cellhd.getLineBox().getLeftPen().setLineWidth(b);
		cellhd.getLineBox().getTopPen().setLineWidth(b);
		cellhd.getLineBox().getRightPen().setLineWidth(b);
		cellhd.getLineBox().getBottomPen().setLineWidth(b);
		cellhd.getLineBox().getLeftPen().setLineColor(new Color(230,230,230));
		cellhd.getLineBox().getTopPen().setLineColor(new Color(230,230,230));
		cellhd.getLineBox().getRightPen().setLineColor(new Color(84,101,100));
		cellhd.getLineBox().getBottomPen().setLineColor(new Color(84,101,100));


		
		textField = new JRDesignTextField();
		textField.setStretchWithOverflow(true);
		textField.setPositionType(PositionTypeEnum.FLOAT);
		textField.setPrintWhenDetailOverflows(true);
		textField.getLineBox().setTopPadding(5);
		textField.getLineBox().setBottomPadding(5);

		textField.setBlankWhenNull(true);
		textField.setX(1);
		textField.setY(1);
		textField.setWidth(matrix_cell_width- 1);
		textField.setHeight(0);
		textField.setStyle(boldStyle);
		textField.setMode(ModeEnum.OPAQUE);
		textField.setBackcolor(new Color(180,202,230));
		textField.setHorizontalTextAlign(HorizontalTextAlignEnum.CENTER);
		textField.setForecolor(new Color(0,0,0));

		expression=new JRDesignExpression();
		expression.setValueClassName("java.lang.String");//No I18N
		// Same label rule as the row total header: totali18n for "Sum", otherwise the summary type
		// itself, with a trailing space.
		expression.setText(JasperExpressionUtil.getHeaderExpression(jd,jdct,"Sum".equals(summary_type)?totali18n:summary_type)+" + \" \"");
		textField.setExpression(expression);
		cellhd.addElement(textField);
		cgroup.setTotalHeader(cellhd);
		
		cellhd = new JRDesignCellContents();
		cellhd.setMode(ModeEnum.OPAQUE);
		cellhd.setBackcolor(new Color(180,202,230));
			b = 1;
		cellhd.getLineBox().getLeftPen().setLineWidth(b);
		cellhd.getLineBox().getTopPen().setLineWidth(b);
		cellhd.getLineBox().getRightPen().setLineWidth(b);
		cellhd.getLineBox().getBottomPen().setLineWidth(b);
		cellhd.getLineBox().getLeftPen().setLineColor(new Color(230,230,230));
		cellhd.getLineBox().getTopPen().setLineColor(new Color(230,230,230));
		cellhd.getLineBox().getRightPen().setLineColor(new Color(84,101,100));
		cellhd.getLineBox().getBottomPen().setLineColor(new Color(84,101,100));
		


		textField = new JRDesignTextField();
		textField.setBlankWhenNull(true);
		textField.setStretchWithOverflow(true);
		textField.setPositionType(PositionTypeEnum.FLOAT);
		textField.setPrintWhenDetailOverflows(true);
		textField.getLineBox().setTopPadding(5);
		textField.getLineBox().setBottomPadding(5);

		textField.setX(1);
		textField.setY(1);
		textField.setWidth(matrix_cell_width- 1);
		textField.setHeight(0);
		textField.setHorizontalTextAlign(HorizontalTextAlignEnum.CENTER);
		textField.setStyle(normalStyle);
		expression = new JRDesignExpression();

		if ("java.util.Date".equals(top.DATA_TYPE))
		{
			expression.setValueClassName("java.util.Date");//No I18N
			textField.setPattern(groupDateFormat);
			
			expression.setText(ReportUtil.getInstance().getExpressionTextTimeZoneBased("$V{topColumnGroup}",default_null_value,dformat,true));
		}
		else
		{
			expression.setValueClassName(top.DATA_TYPE);
			Boolean isTextAreaColumn = false;	
			String columnName = top.COLUMN_NAME;
			String submoduleID = top.SMID;
			String type = top.DATA_TYPE;
			if("javax.lang.Text".equals(type) || "java.sql.Clob".equals(type) || "java.lang.Object".equals(type) || "java.lang.String".equals(type)){//No I18N
                            try {
					isTextAreaColumn = ReportUtil.getInstance().isTextAreaColumn(columnName, submoduleID);
		        }catch(Exception e) {
                            e.printStackTrace();
                        }
			}
			// Blank or null text-area values show default_null_value; others are stripped and
			// cleaned through the same three helpers, nested in the order written.
			if(isTextAreaColumn) {
				expression.setText("$V{topColumnGroup}==null || $V{topColumnGroup}.trim().equals(\"\") ? \""+ReportUtil.getInstance().getSafeJavaStringLiteral(default_null_value)+"\" :  com.adventnet.servicedesk.common.StringUtil.getInstance().replaceVulnarableChar(com.adventnet.servicedesk.reports.utils.ReportUtil.getInstance().revertSpecialCharacters(com.adventnet.servicedesk.common.StringUtil.getInstance().getUnHTMLTrimmedString($V{topColumnGroup}.toString(), -1)))");//No I18N
			}
			else {
				expression.setText("$V{topColumnGroup} == null ? \""+ReportUtil.getInstance().getSafeJavaStringLiteral(default_null_value)+"\" :  com.adventnet.servicedesk.common.StringUtil.getInstance().replaceVulnarableChar($V{topColumnGroup}.toString())");//NO I18N
			}
		}
		
		textField.setForecolor(new Color(0,0,0));
		textField.setExpression(expression);
		cellhd.addElement(textField);
		cgroup.setHeader(cellhd);
		jdct.addColumnGroup(cgroup);

		// The measure's value class and calculation come from measure_col's type and summary_type.
		// isDouble records when a Long measure is widened to Double, so the cell expression later
		// applies double formatting.
		JRDesignCrosstabMeasure mes = new JRDesignCrosstabMeasure();
		mes.setName("summary_column");//No I18N
        boolean isDouble = false;

		// Time and Memory are summarised as Long. String and Date values can only be counted, so
		// summary_type is forced to "Count" for them, whatever the caller asked for.
		if("java.sql.Time".equals(measure_col.DATA_TYPE)){
			mes.setValueClassName("java.lang.Long");
		}
		else if("javax.lang.Memory".equals(measure_col.DATA_TYPE)){
			mes.setValueClassName("java.lang.Long");//No I18N
		}
		else if("java.lang.String".equals(measure_col.DATA_TYPE) || "java.util.Date".equals(measure_col.DATA_TYPE))
		{
			mes.setValueClassName("java.lang.Long");//No I18N
			summary_type = "Count";
		}
		else
		{
			mes.setValueClassName(measure_col.DATA_TYPE);
		}

		// Sum, Avg, Min and Max map to SUM, AVERAGE, LOWEST and HIGHEST. "Percentage" sets a
		// percentage of the grand total with the double calculator and no calculation of its own,
		// and any other word, including "Count", gives COUNT.
		if("Sum".equals(summary_type))
		{
			mes.setCalculation(CalculationEnum.SUM); 
		}
		else if("Avg".equals(summary_type))
		{
			mes.setCalculation(CalculationEnum.AVERAGE); 
		}
		else if("Min".equals(summary_type))
		{
			mes.setCalculation(CalculationEnum.LOWEST); 
		}
		else if("Max".equals(summary_type))
		{
			mes.setCalculation(CalculationEnum.HIGHEST); 
		}
		else if("Percentage".equals(summary_type))//No I18N
                {
                            mes.setPercentageType(CrosstabPercentageEnum.GRAND_TOTAL);
                            mes.setPercentageCalculatorClassName(JRPercentageCalculatorFactory.DoublePercentageCalculator.class.getName());//No I18N
                }
		else
		{ 
			mes.setCalculation(CalculationEnum.COUNT); 
		}

		expression= new JRDesignExpression();
		// The division is on longs before Math.round, so values are cut down to whole seconds:
		// 12999 ms becomes 12999/1000 = 12, giving 12000.
		if("java.sql.Time".equals(measure_col.DATA_TYPE) || "java.util.Date".equals(measure_col.DATA_TYPE)  )
		{
			expression.setValueClassName("java.lang.Long");//No I18N
			expression.setText("new Long(Math.round($F{"+JasperExpressionUtil.getColumnIdentifier(measure_col)+"}.longValue()/1000l) * 1000l)");
		}
		else if("javax.lang.Memory".equals(measure_col.DATA_TYPE))
		{
			// A null memory value counts as 0 so that sums and averages still work.
			expression.setValueClassName("java.lang.Long");//No I18N
			expression.setText("$F{"+JasperExpressionUtil.getColumnIdentifier(measure_col)+"} == null ? new Long(0) : $F{"+JasperExpressionUtil.getColumnIdentifier(measure_col)+"}");
		}
		else if("java.lang.Boolean".equals(measure_col.DATA_TYPE))
		{
		        // Booleans become 1 for true and 0 for false or null, so a Sum counts the true
		        // rows; for Percentage the values are Doubles, otherwise Longs.
		        if ("Percentage".equals(summary_type)) {
		            mes.setValueClassName("java.lang.Double");
		            expression.setValueClassName("java.lang.Double");
		        } else {
		            mes.setValueClassName("java.lang.Long");
		            expression.setValueClassName("java.lang.Long");
            	}
			expression.setText ("$F{"+JasperExpressionUtil.getColumnIdentifier(measure_col)+"} != null && $F{"+JasperExpressionUtil.getColumnIdentifier(measure_col)+"} ? 1 : 0");
		}
		else
		{
			expression.setValueClassName(measure_col.DATA_TYPE);
			if("java.lang.Integer".equals(measure_col.DATA_TYPE))
			{
				// A null Integer counts as 0.
				expression.setText("$F{"+JasperExpressionUtil.getColumnIdentifier(measure_col)+"} == null ? new Integer(0) : $F{"+JasperExpressionUtil.getColumnIdentifier(measure_col)+"}");
			}
			else if("java.lang.Long".equals(measure_col.DATA_TYPE))
			{
			    // By Java precedence this reads (AVERAGE and averaging as double not disabled) or
			    // Percentage. In either case the Long measure is widened to Double so that an
			    // average or percentage keeps its fraction.
			    if (CalculationEnum.AVERAGE == mes.getCalculationValue() && !ReportUtil.getInstance().isReportAverageAsDoubleDisabled() || "Percentage".equals(summary_type)) { //No I18N
                    isDouble = true;
			        expression.setValueClassName("java.lang.Double");
                    mes.setValueClassName("java.lang.Double");
                    expression.setText("$F{"+JasperExpressionUtil.getColumnIdentifier(measure_col)+"} == null ? new Double(0.0) : " + DefaultReportCustomizer.formatDoubleCell("new Double($F{"+JasperExpressionUtil.getColumnIdentifier(measure_col)+"})"));
			    } else {
			        expression.setText("$F{"+JasperExpressionUtil.getColumnIdentifier(measure_col)+"} == null ? new Long(0) : $F{"+JasperExpressionUtil.getColumnIdentifier(measure_col)+"}");
			    }
			}
			else if("java.lang.Double".equals(measure_col.DATA_TYPE))
			{
				// A null Double counts as 0.0; other values go through
				// DefaultReportCustomizer.formatDoubleCell.
				String dbltext = "$F{"+JasperExpressionUtil.getColumnIdentifier(measure_col)+"} == null ? new Double(0.0) : ";
				dbltext = dbltext + DefaultReportCustomizer.formatDoubleCell("$F{"+JasperExpressionUtil.getColumnIdentifier(measure_col)+"}");
				expression.setText(dbltext);
			}
			else
			{
				expression.setText("$F{"+JasperExpressionUtil.getColumnIdentifier(measure_col)+"}");
			}
		}
		mes.setValueExpression(expression);

		jdct.addMeasure(mes);


		// The single data cell, matrix_cell_width wide with a minimum height of 2, white with blue
		// right and bottom borders; b is still 1 from the header code above.
		JRDesignCrosstabCell cell = new JRDesignCrosstabCell();
		cell.setWidth(matrix_cell_width);
		cell.setHeight(2);
		JRDesignCellContents cellcont = new JRDesignCellContents();
		
		cellcont.setBackcolor(new Color(255,255,255));

		cellcont.getLineBox().getBottomPen().setLineWidth(b);
		cellcont.getLineBox().getRightPen().setLineWidth(b);
		cellcont.getLineBox().getRightPen().setLineColor(new Color(74,117,164));
                        cellcont.getLineBox().getBottomPen().setLineColor(new Color(74,117,164));

		textField = new JRDesignTextField();
		textField.setBlankWhenNull(true);
		textField.setStretchWithOverflow(true);
 		textField.setPositionType(PositionTypeEnum.FLOAT);
		textField.setPrintWhenDetailOverflows(true);
		textField.getLineBox().setTopPadding(5);
		textField.getLineBox().setBottomPadding(5);
                // ELEMENT_GROUP_HEIGHT lets the value field stretch to the height of the cell's
                // element group.
                textField.setStretchType(StretchTypeEnum.ELEMENT_GROUP_HEIGHT);
		textField.setX(1);
		textField.setY(1);
		textField.setWidth(matrix_cell_width- 1);
		textField.setHeight(0);
		
		textField.setHorizontalTextAlign(HorizontalTextAlignEnum.CENTER);
		textField.setStyle(normalStyle);
		expression = new JRDesignExpression();
		// A Time measure that is not counted is shown through TimeFormat.format after rounding to
		// seconds. A counted Time measure fails both this test and the next, so it falls to the
		// plain Long branch at the end.
		if("java.sql.Time".equals(measure_col.DATA_TYPE) && !"Count".equals(summary_type)){
				expression.setValueClassName("java.lang.String");//No I18N
				expression.setText("com.adventnet.servicedesk.reports.utils.TimeFormat.format(new Long(Math.round($V{summary_column}.longValue()/1000L) * 1000L))");
		}
		else if(!"java.sql.Time".equals(measure_col.DATA_TYPE) && !"java.lang.String".equals(measure_col.DATA_TYPE) && !"java.util.Date".equals(measure_col.DATA_TYPE))
		{
			// Memory totals are shown as text through ReportUtil.convert, and a null total shows
			// as "0 b".
			if("javax.lang.Memory".equals(measure_col.DATA_TYPE))
			{
				expression.setValueClass(String.class);
				expression.setText("$V{summary_column} == null ? new Long(0) + \" b\": com.adventnet.servicedesk.reports.utils.ReportUtil.convert($V{summary_column}.longValue())");//No I18N
			}
			else
			{
				expression.setValueClassName(measure_col.DATA_TYPE);
                        // Double measures, and Long measures widened by the average or percentage
                        // rule, are formatted through formatDoubleCell; every other type is shown
                        // as computed.
                        if ("java.lang.Double".equals(measure_col.DATA_TYPE) || isDouble) {
                            expression.setText(DefaultReportCustomizer.formatDoubleCell("$V{summary_column}"));
                        } else {
                            expression.setText("$V{summary_column}");
                        }
			}
		}
		else
		{
				// Reached by String and Date measures, which were forced to Count, and by counted
				// Time measures, so the value is always a Long count.
				expression.setValueClass(Long.class);
				expression.setText("$V{summary_column}");
		}
		textField.setExpression(expression);
		cellcont.addElement(textField);
		cell.setContents(cellcont);
		jdct.addCell(cell);
		
		JRDesignCellContents cellcont1 = new JRDesignCellContents();
		JRDesignTextField cellTextField = new JRDesignTextField();
		textField.setHorizontalTextAlign(HorizontalTextAlignEnum.CENTER);
		expression = new JRDesignExpression();
		// Printed in place of the crosstab when the sub-dataset has no rows. The text comes from
		// getNoDataMessage for the widget or full-report case, bold only outside widgets, size 14
		// and grey.
		String cellMessage = ReportUtil.getInstance().getNoDataMessage(isWidget);
		expression.setText("\""+ReportUtil.getInstance().getSafeJavaStringLiteral(cellMessage)+"\"");//No I18N
		cellTextField.setExpression(expression);
		cellTextField.setX(0);
		cellTextField.setY(50);
		cellTextField.setWidth(700);
		cellTextField.setHeight(25);
		cellTextField.setHorizontalTextAlign(HorizontalTextAlignEnum.CENTER);
		if(!isWidget) {
		cellTextField.setStyle(boldStyle);
		}
		cellTextField.setForecolor(new Color(102,102,102));
		cellTextField.setFontSize(14.0f);
		cellcont1.addElement(cellTextField);
		jdct.setWhenNoDataCell(cellcont1);

		
		// The crosstab is the band's only element, and the band is appended to the detail section,
		// which the one-row placeholder query prints once.
		band.addElement(jdct);
		
		((JRDesignSection)jd.getDetailSection()).addBand(band);
	}

}
