/*
 * Builds the parts of a JasperReports design for a report page: named font styles chosen per
 * locale, the report parameters, the SQL query, and one group per grouping column with a header
 * band and an optional totals footer. Every piece goes into jd, and when customizedExcel is set a
 * clone goes into excelJasperDesign, so the two designs get matching parts without sharing the
 * same objects. addStyle must run before the group methods, because their header fields use
 * boldStyle, which only addStyle creates. Each group call replaces the group field and appends a
 * new group to the designs, so the first group added is the outermost.
 */
package com.adventnet.servicedesk.reports.utils;

import com.calvodex.servicedesk.reports.utils.JasperExpressionUtil;
import com.calvodex.servicedesk.reports.utils.ReportExporterConstants;
import com.calvodex.servicedesk.setup.util.CSSUtil;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;
import net.sf.jasperreports.engine.JRParameter;
import net.sf.jasperreports.engine.JRStyle;
import net.sf.jasperreports.engine.design.JRDesignBand;
import net.sf.jasperreports.engine.design.JRDesignExpression;
import net.sf.jasperreports.engine.design.JRDesignGroup;
import net.sf.jasperreports.engine.design.JRDesignParameter;
import net.sf.jasperreports.engine.design.JRDesignQuery;
import net.sf.jasperreports.engine.design.JRDesignSection;
import net.sf.jasperreports.engine.design.JRDesignStyle;
import net.sf.jasperreports.engine.design.JRDesignTextField;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.type.HorizontalTextAlignEnum;
import net.sf.jasperreports.engine.type.ModeEnum;
import net.sf.jasperreports.engine.type.TextAdjustEnum;

public class SetupReportPage
{
	/**
	 * Main design that every method writes into; none of these methods create it, so each assumes
	 * it is already set.
	 */
	private JasperDesign jd             = null;
	/**
	 * Second design that receives clones of styles, parameters, the query and groups when
	 * customizedExcel is true.
	 */
	private JasperDesign excelJasperDesign = null;
	private boolean customizedExcel = false;
	private JRDesignStyle normalStyle = null;
	private JRDesignStyle boldStyle = null;
	private JRDesignStyle italicStyle = null;
	private JRDesignStyle titleBoldStyle = null;
	/**
	 * Group built by the most recent addGroupColumn or addGroupDetails call; each call replaces
	 * it.
	 */
	private JRDesignGroup group = null;
	/**
	 * Column indexes, as Integer, that addGroupColumn formats as dates even when DATA_TYPE is not
	 * a date type; null means there are no such columns.
	 */
	private Vector dateColIndex = null;
	/**
	 * Width given to the group header text field; it starts at 0 until set.
	 */
	private int details_column_width = 0;
	/**
	 * Substituted, after a leading space, for null fields in the text expressions, so a null shows
	 * as " NA"; it is also passed to ReportUtil for date expressions.
	 */
	private String defaultNullValue = "NA";
	/**
	 * Month-day-year pattern with a four-digit year, handed to ReportUtil whenever a date column
	 * is grouped or shown in a group header.
	 */
	private String groupDateFormat = "MM-dd-yyyy";
	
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
			expression.setValueClassName(cd.DATA_TYPE);
			// Other types also get the null fallback and leading space here, whereas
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
		}
	}
}
