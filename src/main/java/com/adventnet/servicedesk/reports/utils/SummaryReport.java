/*
 * Builds a JasperReports design for a grouped summary report in code: one detail band per record
 * shows a large header value, a bordered grid of label/value pairs and optional embedded
 * subreports. The constructor fixes page height, margins, fonts and parameters. Callers then set
 * title text, logo, null text and date format, register subreport queries and the parameter
 * column, and call setSubReportIds. That call sizes the page from the subreport columns, compiles
 * each subreport to a per-user .jasper file and only then builds the title band. addFields,
 * addMainQuery and addDetails add the main fields, query and detail band, and getDesign hands back
 * the design; each step writes current values into expression text, so later changes are not
 * picked up.
 */
package com.adventnet.servicedesk.reports.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.reports.utils.CompiledReportCache;
import com.calvodex.servicedesk.reports.utils.JasperExpressionUtil;
import com.calvodex.servicedesk.setup.util.CSSUtil;

import java.awt.Color;
import java.io.File;
import java.lang.reflect.Constructor;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.base.JRBaseReport;
import net.sf.jasperreports.engine.design.JRDesignBand;
import net.sf.jasperreports.engine.design.JRDesignExpression;
import net.sf.jasperreports.engine.design.JRDesignField;
import net.sf.jasperreports.engine.design.JRDesignImage;
import net.sf.jasperreports.engine.design.JRDesignLine;
import net.sf.jasperreports.engine.design.JRDesignParameter;
import net.sf.jasperreports.engine.design.JRDesignQuery;
import net.sf.jasperreports.engine.design.JRDesignSection;
import net.sf.jasperreports.engine.design.JRDesignStyle;
import net.sf.jasperreports.engine.design.JRDesignSubreport;
import net.sf.jasperreports.engine.design.JRDesignSubreportParameter;
import net.sf.jasperreports.engine.design.JRDesignTextField;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.type.HorizontalTextAlignEnum;
import net.sf.jasperreports.engine.type.ModeEnum;
import net.sf.jasperreports.engine.type.PositionTypeEnum;
import net.sf.jasperreports.engine.type.ScaleImageEnum;
import net.sf.jasperreports.engine.type.VerticalImageAlignEnum;

/**
 * All state lives in instance fields that the setters fill and the band builders read, so one
 * instance describes exactly one report design.
 */
public class SummaryReport {
	
	/**
	 * The design every method writes into; getDesign returns this same object, so later calls keep
	 * changing what a caller already holds.
	 */
	protected JasperDesign jd = null;
	/**
	 * The five styles are created and registered once by addStyle from the constructor; the band
	 * builders reference them as objects, so they exist before any band is built.
	 */
	protected JRDesignStyle normalStyle = null;
	protected JRDesignStyle boldStyle = null;
	private JRDesignStyle italicStyle = null;
	private JRDesignStyle titleBoldStyle = null;
	protected JRDesignStyle bigBoldStyle = null;
	
	/**
	 * Printed in place of blank strings and of null or zero dates; it is copied into expression
	 * text, so it only affects addDetails calls made after replaceNullValueAs.
	 */
	protected String defaultNullValue = "Not Assigned";
	
	
	/**
	 * Maps a Long column id to its ColumnData; every lookup casts the result and reads it
	 * directly, so an id missing from the map fails with a NullPointerException.
	 */
	protected HashMap columnDetails = null;
	
	/**
	 * Per-type column widths summed by getMaxWidth; text columns count twice the text size.
	 */
	private int textfield_size = 100;
	private int datefield_size = 100;
	private int timefield_size = 100;
	private int numberfield_size = 60;
	/**
	 * max_width is the page width and column_width the usable content width; both stay 0 until
	 * setSubReportIds computes them, and the title and detail bands size their elements from
	 * column_width.
	 */
	protected int max_width = 0;
	protected int column_width = 0;
	
	/**
	 * Image location written as a string literal into the logo expression; setLogo(null) leaves
	 * the title band without an image.
	 */
	private String logo = "CompanyLogo.gif";
	
	protected Locale locale = null;
	/**
	 * Names the per-user subdirectory of the report directory where compiled subreports are
	 * written.
	 */
	protected Long userId = new Long(-1);
	protected Long moduleId = null;
	
	/**
	 * Title band text, read only when addTitle() runs inside setSubReportIds, so these must be set
	 * before that call.
	 */
	private String title = " ";
	private String orgname = "NA";
	private String generationInfo = "NA";
	private String createdOni18n = "Created on";
	
	/**
	 * subreportIds and subreport_jaspers are parallel: entry i of the second is the compiled file
	 * for entry i of the first, or null when no query was registered for that id.
	 */
	protected Long[] subreportIds = null;
	protected Long paramColumnId = null;
	protected String summary_header_icon = null;
	protected String[] subreport_jaspers = null;
	/**
	 * Keyed by Long subreport id; read by getSubReportJasper and so must be set before
	 * setSubReportIds.
	 */
	private Hashtable sub_report_query = null;
	/**
	 * One page width per subreport; entries are appended and never removed, so the maximum taken
	 * covers every setSubReportIds call on this instance.
	 */
	private Vector subreports_maxwidth = new Vector();
	/**
	 * Pattern used both for the generation timestamp and for date values in the detail grid.
	 */
	protected String dformat = "MM-dd-yyyy HH:mm";
	

	/**
	 * Page height 842 with no side margins; the width is left unset here and comes later from
	 * setSubReportIds. locale must be non-null because addStyle reads its language.
	 */
	public SummaryReport(Long moduleId, Locale locale, HashMap columnDetails, Long userId) throws Exception
	{
		this.columnDetails = columnDetails;
		this.userId = userId;
		this.locale = locale;
		this.moduleId = moduleId;
        
		this.jd = new JasperDesign();
    	this.jd.setName("SummaryReport");
    	this.jd.setPageHeight(842);
    	this.jd.setColumnSpacing(0);
    	this.jd.setLeftMargin(0);
    	this.jd.setRightMargin(0);
    	this.jd.setTopMargin(50);
    	this.jd.setBottomMargin(50);
		this.addStyle();
		this.addParameter();
	}
	
	public JasperDesign getDesign() throws Exception {
		return this.jd;
	}
	
	public void replaceNullValueAs(String defaultNullValue){
		this.defaultNullValue = defaultNullValue;
	}
	
	/**
	 * Stored only; setSubReportIds writes both strings into the title band, so call this before
	 * it.
	 */
	public void addOrganization(String orgname, String generationInfo) throws Exception {
		this.orgname = orgname;
		this.generationInfo = generationInfo;
	}
	
	public void setCreatedOni18nMessage(String msg){
		if(msg != null){
			this.createdOni18n = msg;
		}
	}
	
	/**
	 * Null or blank input keeps the current pattern; otherwise the pattern goes through
	 * ReportUtil.sanitizeDateFormat with the default pattern as its fallback argument.
	 */
	public void setDateFormat(String dformat){
		if(dformat != null && !dformat.trim().equals("")){
			this.dformat = ReportUtil.sanitizeDateFormat(dformat, "MM-dd-yyyy HH:mm");
		}
	}
	
	/**
	 * Lays out a 125-high title band: logo at (1,11) sized 120x40, organization name right-aligned
	 * in the right half, a rule at y 55, the title at y 57, generation info at y 80 and a second
	 * rule at y 97. All widths derive from column_width, so this runs from setSubReportIds once
	 * the width is final; in MSP/SCP mode each element also gets a key such as ORG_LOGO or
	 * REPORT_TITLE.
	 */
	protected void addTitle() throws Exception {
    	// Title
    	JRDesignBand band = new JRDesignBand();
		band.setHeight(125);
		JRDesignImage jimage = new JRDesignImage(new JRBaseReport()) ;
		// The returned instance is discarded; the mode test is the static isMSPOrSCP call.
		ServiceDeskUtil.getInstance();
		if(ServiceDeskUtil.isMSPOrSCP()){
			jimage.setKey("ORG_LOGO");
		}
		jimage.setX(1);
		jimage.setY(11);
		jimage.setWidth(120);
		jimage.setHeight(40);
		JRDesignExpression expression = null;
		// Any failure while building the image expression is printed and the band is built without
		// the logo.
		if(logo != null){
        	try {
				expression = new JRDesignExpression();
		        expression.setValueClass(String.class);
            	// Expression text is Java source compiled by Jasper, so every value embedded in it
            	// goes through a string-literal escaping helper before being wrapped in quotes.
            	expression.setText("\""+JasperExpressionUtil.getSafeJavaStringLiteral(logo)+"\"");
		        jimage.setExpression(expression);
		        band.addElement(jimage);
			} catch (Exception e) { 
				e.printStackTrace();
			}
        }
		
		JRDesignTextField textField=new JRDesignTextField();
		ServiceDeskUtil.getInstance();
		if(ServiceDeskUtil.isMSPOrSCP()){
			textField.setKey("ORG_NAME");
		}
		textField.setStretchWithOverflow(true);
		textField.setBlankWhenNull(true);
		// The organization cell covers the right half: with column_width 700 it starts at x 350
		// and is 350 wide.
		textField.setX(this.column_width/2);
		textField.setY(11);
		textField.setWidth(this.column_width/2);
		textField.setHeight(40);
		textField.setHorizontalTextAlign(HorizontalTextAlignEnum.RIGHT);
		textField.setStyle(boldStyle);
		expression = new JRDesignExpression();
        expression.setValueClass(String.class);
        expression.setText("\""+JasperExpressionUtil.getSafeJavaStringLiteral(this.orgname)+"\" + \"  \"");
        textField.setExpression(expression);
        band.addElement(textField);
        
		JRDesignLine line = new JRDesignLine();
		ServiceDeskUtil.getInstance();
        if(ServiceDeskUtil.isMSPOrSCP()){
			line.setKey("HZ_LINE1");
		}
        line.setX(0);
        line.setY(55);
        line.setWidth(this.column_width);
        line.setHeight(1);
        line.setMode(ModeEnum.OPAQUE);
        line.setPositionType(PositionTypeEnum.FLOAT);
        band.addElement(line);
        
		textField=new JRDesignTextField();
		ServiceDeskUtil.getInstance();
		if(ServiceDeskUtil.isMSPOrSCP()){
			textField.setKey("REPORT_TITLE");
		}
		textField.setStretchWithOverflow(true);
		textField.setBlankWhenNull(true);
		textField.setX(0);
		textField.setY(57);
		textField.setWidth(this.column_width);
		textField.setHeight(20);
		textField.setHorizontalTextAlign(HorizontalTextAlignEnum.LEFT);
		textField.setStyle(titleBoldStyle);
		// Title text is drawn in a fixed blue rather than the style's color.
		textField.setForecolor(new Color(19, 86, 202));
		expression = new JRDesignExpression();
        expression.setValueClass(String.class);
        expression.setText("\"  \" + \""+ReportUtil.getInstance().getSafeJavaStringLiteral(this.title)+"\"");
        textField.setExpression(expression);
        band.addElement(textField);
        
        textField=new JRDesignTextField();
        ServiceDeskUtil.getInstance();
		if(ServiceDeskUtil.isMSPOrSCP()){
			textField.setKey("GEN_INFO");
		}
		textField.setStretchWithOverflow(true);
		textField.setBlankWhenNull(true);
		textField.setX(0);
		textField.setY(80);
		textField.setWidth(this.column_width);
		textField.setHeight(15);
		textField.setHorizontalTextAlign(HorizontalTextAlignEnum.LEFT);
		textField.setStyle(normalStyle);
		expression = new JRDesignExpression();
        expression.setValueClass(String.class);
        // The timestamp is computed when the report is filled, not when the design is built, by
        // calling TimeFormat.getStandardDateFormat on the current time with dformat. With defaults
        // the text reads "  NA  Created on : " followed by that formatted time.
        expression.setText("\"  \" + \""+JasperExpressionUtil.getSafeJavaStringLiteral(this.generationInfo)+"  \" + \""+ReportUtil.getInstance().getSafeJavaStringLiteral(this.createdOni18n)+" : \" + com.adventnet.servicedesk.reports.utils.TimeFormat.getStandardDateFormat(new java.util.Date().getTime(), \""+JasperExpressionUtil.getSafeJavaStringLiteral(this.dformat)+"\")");
        textField.setExpression(expression);
        band.addElement(textField);
        
        line = new JRDesignLine();
        ServiceDeskUtil.getInstance();
        if(ServiceDeskUtil.isMSPOrSCP()){
			line.setKey("HZ_LINE2");
		}
        line.setX(0);
        line.setY(97);
        line.setWidth(this.column_width);
        line.setHeight(1);
        line.setMode(ModeEnum.OPAQUE);
        line.setPositionType(PositionTypeEnum.FLOAT);
        band.addElement(line);
        
        // setTitle replaces any earlier title band, so each setSubReportIds call rebuilds the
        // title from the current fields.
        jd.setTitle(band);
	}
	
	/**
	 * Fields to fetch from the Result set
	 * @param columnIds
	 * @throws Exception
	 */
	public void addFields(ArrayList columnIds) throws Exception {
		// Null or empty input adds nothing. Date, Memory and Time columns are declared as Long
		// fields and Text as String, so the result set must deliver those types; any other
		// DATA_TYPE is used directly as the field's class name.
		if(columnIds != null && columnIds.size() > 0) {
	        JRDesignField field = null;
	        ColumnData c = null;
	        int size = columnIds.size();
	        for(int i=0; i<size; i++){
	        	field = new JRDesignField(); 
	        	// Ids must be Long keys of columnDetails; a missing id gives a null c and a
	        	// NullPointerException on the next line.
	        	c = (ColumnData)columnDetails.get((Long)columnIds.get(i));
		        if("java.util.Date".equals(c.DATA_TYPE) ||"javax.lang.Memory".equals(c.DATA_TYPE)) {
		        	field.setValueClassName("java.lang.Long");
				}
		        else if("javax.lang.Text".equals(c.DATA_TYPE)) {
				    field.setValueClassName("java.lang.String");
				}
		        else if("java.sql.Time".equals(c.DATA_TYPE)) {
				    field.setValueClassName("java.lang.Long");
				}
				else if("java.lang.String".equals(c.DATA_TYPE)){
					field.setValueClassName("java.lang.String");
				}
				else{
					field.setValueClassName(c.DATA_TYPE);
				}
				// No name is set elsewhere in this loop, so configureColumn must supply it before
				// addField, which indexes fields by name.
				JasperExpressionUtil.configureColumn(field, c, true);
				try {
					this.jd.addField(field);
				} catch (Exception e) {
					e.printStackTrace();
				}
	        }
		}	
	}
	
	/**
	 * Chooses PDF font and encoding by locale language: Japanese and Chinese get fixed embedded
	 * CJK fonts, and every other language takes FontName, Encoding and Embedded from
	 * ReportUtil.applyOtherLanguageStyle. All five styles then share the CSSUtil font family and
	 * differ only in size, bold and italic.
	 */
	private void addStyle() throws Exception {
		this.normalStyle = new JRDesignStyle();
		this.boldStyle = new JRDesignStyle();
		this.italicStyle = new JRDesignStyle();
		this.titleBoldStyle = new JRDesignStyle();
		this.bigBoldStyle = new JRDesignStyle();
		
		if("ja".equals(this.locale.getLanguage())){
			this.normalStyle.setPdfFontName("HeiseiKakuGo-W5");
			this.normalStyle.setPdfEncoding("UniJIS-UCS2-H");
			this.normalStyle.setPdfEmbedded(true);
			this.boldStyle.setPdfFontName("HeiseiKakuGo-W5");
			this.boldStyle.setPdfEncoding("UniJIS-UCS2-H");
			this.boldStyle.setPdfEmbedded(true);
			this.italicStyle.setPdfFontName("HeiseiKakuGo-W5");
			this.italicStyle.setPdfEncoding("UniJIS-UCS2-H");
			this.italicStyle.setPdfEmbedded(true);
			this.titleBoldStyle.setPdfFontName("HeiseiKakuGo-W5");
			this.titleBoldStyle.setPdfEncoding("UniJIS-UCS2-H");
			this.titleBoldStyle.setPdfEmbedded(true);
			this.bigBoldStyle.setPdfFontName("HeiseiKakuGo-W5");
			this.bigBoldStyle.setPdfEncoding("UniJIS-UCS2-H");
			this.bigBoldStyle.setPdfEmbedded(true);
		}
		else if("zh".equals(this.locale.getLanguage())){
			this.normalStyle.setPdfFontName("STSong-Light");
			this.normalStyle.setPdfEncoding("UniGB-UCS2-H");
			this.normalStyle.setPdfEmbedded(true);
			this.boldStyle.setPdfFontName("STSong-Light");
			this.boldStyle.setPdfEncoding("UniGB-UCS2-H");
			this.boldStyle.setPdfEmbedded(true);
			this.italicStyle.setPdfFontName("STSong-Light");
			this.italicStyle.setPdfEncoding("UniGB-UCS2-H");
			this.italicStyle.setPdfEmbedded(true);
			this.titleBoldStyle.setPdfFontName("STSong-Light");
			this.titleBoldStyle.setPdfEncoding("UniGB-UCS2-H");
			this.titleBoldStyle.setPdfEmbedded(true);
			this.bigBoldStyle.setPdfFontName("STSong-Light");
			this.bigBoldStyle.setPdfEncoding("UniGB-UCS2-H");
			this.bigBoldStyle.setPdfEmbedded(true);
		}
		else{
			// The map must hold Strings under FontName and Encoding and a Boolean under Embedded,
			// or the casts fail.
			HashMap fontStyle=ReportUtil.getInstance().applyOtherLanguageStyle(this.locale.getLanguage());
			this.normalStyle.setPdfFontName((String)fontStyle.get("FontName"));
			this.normalStyle.setPdfEncoding((String)fontStyle.get("Encoding"));
			this.normalStyle.setPdfEmbedded((Boolean)fontStyle.get("Embedded"));
			this.boldStyle.setPdfFontName((String)fontStyle.get("FontName"));
			this.boldStyle.setPdfEncoding((String)fontStyle.get("Encoding"));
			this.boldStyle.setPdfEmbedded((Boolean)fontStyle.get("Embedded"));
			this.italicStyle.setPdfFontName((String)fontStyle.get("FontName"));
			this.italicStyle.setPdfEncoding((String)fontStyle.get("Encoding"));
			this.italicStyle.setPdfEmbedded((Boolean)fontStyle.get("Embedded"));
			this.titleBoldStyle.setPdfFontName((String)fontStyle.get("FontName"));
			this.titleBoldStyle.setPdfEncoding((String)fontStyle.get("Encoding"));
			this.titleBoldStyle.setPdfEmbedded((Boolean)fontStyle.get("Embedded"));
			this.bigBoldStyle.setPdfFontName((String)fontStyle.get("FontName"));
			this.bigBoldStyle.setPdfEncoding((String)fontStyle.get("Encoding"));
			this.bigBoldStyle.setPdfEmbedded((Boolean)fontStyle.get("Embedded"));
		}
		
		// The style names are identifiers only; the font drawn is fontFamily for all five styles,
		// whatever their names say.
		String fontFamily = CSSUtil.getInstance().getFontFamily();
		this.normalStyle.setName("Arial_Normal");
		// As the default style it applies to any element without an explicit style.
		this.normalStyle.setDefault(true);
		this.normalStyle.setFontName(fontFamily);
		this.normalStyle.setFontSize(10.0F);
		// JasperDesign rejects a second style with the same name, so addStyle may only run once
		// per design, as it does from the constructor.
		this.jd.addStyle(this.normalStyle);
		
		this.boldStyle.setName("Arial_Bold");
		this.boldStyle.setFontName(fontFamily);
		this.boldStyle.setFontSize(11.0F);
		this.boldStyle.setBold(true);
		this.jd.addStyle(this.boldStyle);
		
		this.italicStyle.setName("Arial_Italic");
		this.italicStyle.setFontName(fontFamily);
		this.italicStyle.setFontSize(10.0F);
		this.italicStyle.setItalic(true);
		this.jd.addStyle(this.italicStyle);
		
		this.titleBoldStyle.setName("Arial_Bold_title");
		this.titleBoldStyle.setFontName(fontFamily);
		this.titleBoldStyle.setFontSize(14.0F);
		this.titleBoldStyle.setBold(true);
		this.jd.addStyle(this.titleBoldStyle);
		
		this.bigBoldStyle.setName("Arial_bigBold");
		this.bigBoldStyle.setFontName(fontFamily);
		this.bigBoldStyle.setFontSize(20.0F);
		this.bigBoldStyle.setBold(true);
		this.jd.addStyle(this.bigBoldStyle);
	}
	
	/**
	 * Declares fromdate and todate as Long, title as String and ProductsSubreport as a
	 * JasperReport; whoever fills the report supplies their values, and the main query may refer
	 * to them as $P{...}.
	 */
	private void addParameter() throws Exception {
		JRDesignParameter parameter = new JRDesignParameter();
        parameter.setName("fromdate");
        parameter.setValueClass(java.lang.Long.class);
        this.jd.addParameter(parameter);
        parameter = new JRDesignParameter();
        parameter.setName("todate");
        parameter.setValueClass(java.lang.Long.class);
        this.jd.addParameter(parameter);
        parameter = new JRDesignParameter();
        parameter.setName("title");
        parameter.setValueClass(java.lang.String.class);
        this.jd.addParameter(parameter);
        parameter = new JRDesignParameter();
        parameter.setName("ProductsSubreport");
        parameter.setValueClass(JasperReport.class);
        this.jd.addParameter(parameter);
	}
	
	/**
	 * Add main query to generate the report
	 * @param qry
	 * @throws Exception
	 */
	public void addMainQuery(String qry) throws Exception {
		// The query text is stored unchanged; any $P{...} references in it are resolved against
		// the declared parameters when the report is filled.
		JRDesignQuery query = new JRDesignQuery();
        query.setText(qry);
        this.jd.setQuery(query);
	}
	
	/**
	 * Stores the title only; a null title keeps the current one. The band itself is built by
	 * addTitle() during setSubReportIds.
	 */
	public void addTitle(String title) {
		if(title != null) {
			this.title = title;
		}
	}
	
	/**
	 * The map argument is not read.
	 */
	public void addTitle(String title, HashMap map) throws Exception {
		
		this.addTitle(title);
	}
	
	public void setLogo(String logo) {
		this.logo = logo;
	}
	
	/**
	 * Must be preceded by setParamColumn and addSubReportQuery: without a parameter column no
	 * subreports are set up, and without a query table getSubReportJasper fails. It sizes the page
	 * to the widest subreport, compiles each subreport, and finally builds the title band, which
	 * happens even when the ids or the parameter column are null; the widths then stay as they
	 * were, 0 on a fresh instance.
	 */
	public void setSubReportIds(Long[] subreportIds) throws Exception {
		this.subreportIds = subreportIds;
		if(subreportIds != null && this.paramColumnId != null) {
			this.subreport_jaspers = new String[subreportIds.length];
			ColumnData c = (ColumnData)this.columnDetails.get(this.paramColumnId);
			int length = subreportIds.length;
			// File.mkdir creates only the last directory level, so the report directory itself
			// must already exist.
			String reportDir = ReportUtil.getInstance().getReportDirectory()+File.separator+this.userId;
			if (!new File(reportDir).isDirectory()) {
                new File(reportDir).mkdir();
            }
			ArrayList cids = null;
			ArrayList tmp_subreport_cids = new ArrayList(length);
			for(int i=0; i<length; i++){
				// Column ids are fetched once per subreport and kept so the compile loop below can
				// reuse them after the final width is known.
				cids = ReportUtil.getInstance().getSubReportColumnIds(new Long[]{subreportIds[i]});
				tmp_subreport_cids.add(cids);
				// getMaxWidth also overwrites max_width, column_width and the design widths on
				// every call; the loop below takes the real maximum.
				this.subreports_maxwidth.add(getMaxWidth(cids));
			}
			length = this.subreports_maxwidth.size();
			if(length > 0){
				// Example: subreport widths 740, 880 and 760 give max_width 880.
				this.max_width = Integer.parseInt(this.subreports_maxwidth.get(0).toString());
				int tmp = 0;
				for(int i=1; i<length; i++){
					tmp = Integer.parseInt(this.subreports_maxwidth.get(i).toString());
					if(tmp > this.max_width){
						this.max_width = tmp;
					}
				}
			}
			// Here the content width equals the page width, replacing the 40-unit difference
			// getMaxWidth left; 880 gives both column and page width 880.
			this.column_width = this.max_width;
			this.jd.setColumnWidth(this.column_width);
			this.jd.setPageWidth(this.max_width);
			// Compiling happens only after the width is final because getSubReportJasper lays each
			// subreport out against max_width.
			for(int i=0; i<length; i++){
				cids = (ArrayList)tmp_subreport_cids.get(i);
				// The parameter column's name and type become the subreport's parameter, and its
				// filter links subreport rows to the current main row.
				this.subreport_jaspers[i] = getSubReportJasper(reportDir, subreportIds[i], c.COLUMN_NAME, c.DATA_TYPE, cids);
			}
		}
		this.addTitle();
	}
	
	/**
	 * Sums one width per column: Date and Memory 100, Text 200, Time 100, String 100, anything
	 * else 60. The page is that sum plus 40, raised to a 740 page with 700 content width when
	 * below 700; both widths are written into the design and the page width is returned. Example:
	 * String, Date and Integer sum to 260, page 300, raised to 740/700; an empty list also yields
	 * 740.
	 */
	private int getMaxWidth(ArrayList columnIds) throws Exception{
		int startX = 0;
		int width = 0;
		int size  = columnIds.size();
		startX = startX+width;
		width = 35;
		ColumnData c = null;
		for(int i=0; i<size; i++){
			c = (ColumnData)this.columnDetails.get((Long)columnIds.get(i));
			if("java.util.Date".equals(c.DATA_TYPE) || "javax.lang.Memory".equals(c.DATA_TYPE)) {
		        width = this.datefield_size;
			}
			else if("javax.lang.Text".equals(c.DATA_TYPE)) {
		        width = this.textfield_size;
		        width = width*2;
			}
			else if("java.sql.Time".equals(c.DATA_TYPE)) {
				width = this.timefield_size;
			}
			else if("java.lang.String".equals(c.DATA_TYPE)) {
				width = this.textfield_size;
			}
			else {
				width = this.numberfield_size;
			}
			startX = startX+width;
		}
		this.max_width = startX+40;
		// The floor compares the sum plus 40 against 700: a sum of 659 gives 699 and the 740/700
		// floor, while a sum of 660 gives page 700 with column width 660.
		if(this.max_width < 700){
			this.max_width = 740;
			this.column_width = 700;
		}
		else{
			// Above the floor the content width is the bare sum, e.g. eight String columns give
			// 800 with a page of 840.
			this.column_width = startX;
		}
		this.jd.setColumnWidth(this.column_width);
		this.jd.setPageWidth(this.max_width);
		return this.max_width;
	}
	
	/**
	 * Keys must be Long subreport ids matching those passed to setSubReportIds, and each value is
	 * that subreport's SQL.
	 */
	public void addSubReportQuery(Hashtable sub_report_query) {
		this.sub_report_query = sub_report_query;
	}
	
	/**
	 * Non-numeric text throws NumberFormatException; null clears the column, which makes
	 * setSubReportIds skip all subreports.
	 */
	public void setParamColumn(String paramColumnId) {
		if(paramColumnId != null) {
			this.paramColumnId = new Long(paramColumnId);
		}
		else {
			this.paramColumnId = null;
		}
	}
	
	/**
	 * Used by addDetails only when the path names an existing file at that moment.
	 */
	public void setSummaryHeaderIcon(String summary_header_icon) {
		this.summary_header_icon = summary_header_icon;
	}
	
	/**
	 * The map is only read in MSP/SCP mode, where it is passed on for subreport data sources.
	 */
	public void addDetails(ArrayList cd, String headerColumnId) throws Exception {
		this.addDetails(cd, headerColumnId, null);
	}
	
	/**
	 * Adds one detail band printed per record: optional icon and big-bold header value, a bordered
	 * grid of label/value cells two columns per row, one subreport element per compiled subreport,
	 * and a closing rule. A null list adds no band. Every referenced column must also have been
	 * added with addFields, since the expressions name them as $F{...} fields.
	 */
	public void addDetails(ArrayList cd, String headerColumnId, HashMap map) throws Exception {
		if(cd == null){
			return;
		}
		JRDesignBand band = new JRDesignBand();
		int band_height = 41;
		float border = 1;
		if(this.subreport_jaspers != null){
			// The band height is a minimum, since cells stretch and float: 41 without subreports,
			// or 44 plus the subreport count, e.g. 47 for three.
			band_height = 12+this.subreport_jaspers.length+32;
		}
		band.setHeight(band_height);
		
		JRDesignExpression expression = null;
		
		// The icon path is checked on disk while the design is built and then embedded as a string
		// literal.
		if(this.summary_header_icon != null && new File(this.summary_header_icon).isFile()){
			try {
				JRDesignImage jimage = new JRDesignImage(new JRBaseReport()) ;
				jimage.setX(10);
		        jimage.setY(1);
		        jimage.setWidth(30);
		        jimage.setHeight(25);
		        jimage.setBackcolor(new Color(255, 255, 255));
		        border = 1;
		        jimage.setMode(ModeEnum.OPAQUE);
		        jimage.setPositionType(PositionTypeEnum.FLOAT);
		        jimage.setPrintWhenDetailOverflows(true);
		        jimage.setVerticalImageAlign(VerticalImageAlignEnum.MIDDLE);
		        jimage.setScaleImage(ScaleImageEnum.RETAIN_SHAPE);
		        
		        expression = new JRDesignExpression();
		        expression.setValueClass(String.class);
		        expression.setText("\""+JasperExpressionUtil.getSafeJavaStringLiteral(this.summary_header_icon)+"\"");
				jimage.setExpression(expression);
				band.addElement(jimage);
			} catch (Exception e) { 
				e.printStackTrace();
			}
		}
		
		int size = cd.size();
		JRDesignTextField textField=null;
        ColumnData c = null;
        int startX = 40;
        int startY = 1;
        
        // A 10-wide cell holding two spaces at the left of the header row.
        textField=new JRDesignTextField();
		textField.setStretchWithOverflow(true);
		textField.setBlankWhenNull(true);
		textField.setPositionType(PositionTypeEnum.FLOAT);
		textField.setX(0);
		textField.setY(startY);
		textField.setWidth(10);
		textField.setHeight(25);
		textField.setHorizontalTextAlign(HorizontalTextAlignEnum.LEFT);
		textField.setStyle(this.bigBoldStyle);
		textField.setForecolor(new Color(0, 0, 0));
		textField.setBackcolor(new Color(255, 255, 255));
		expression = new JRDesignExpression();
        expression.setValueClassName("java.lang.String");
        expression.setText("\"  \"");
        textField.setExpression(expression);
        band.addElement(textField);
        
        // headerColumnId must be numeric text and a key of columnDetails.
        c = (ColumnData)this.columnDetails.get(new Long(headerColumnId));
		textField = new JRDesignTextField();
		textField.setStretchWithOverflow(true);
		textField.setBlankWhenNull(true);
		textField.setPrintWhenDetailOverflows(true);
		textField.setPositionType(PositionTypeEnum.FLOAT);
		textField.setX(startX);
		textField.setY(startY);
		textField.setWidth(this.column_width-40);
		textField.setHeight(25);
		textField.setHorizontalTextAlign(HorizontalTextAlignEnum.LEFT);
		textField.setStyle(bigBoldStyle);
		textField.setForecolor(new Color(0, 0, 0));
		textField.setBackcolor(new Color(255, 255, 255));
		expression = new JRDesignExpression();
        expression.setValueClassName("java.lang.String");
        String safeHeaderFieldName = JasperExpressionUtil.getColumnIdentifier(c);
        // A null header value prints "  -"; otherwise the value's toString after two spaces.
        expression.setText("$F{"+safeHeaderFieldName+"} == null ? \"  -\" : \"  \" + $F{"+safeHeaderFieldName+"}.toString()");
        textField.setExpression(expression);
        band.addElement(textField);
        
        startY = 35;
		startX = 5;
		startY = 36;
		// Grid geometry, e.g. column_width 700: midX 350, fieldX 106; left label x 5 width 105,
		// left value x 111 width 239, right label x 351 width 105, right value x 457 width 233.
		int midX = this.column_width/2;
		int fieldX = (midX/3)-10;
		
		String type = null;
		String element = null;
		// two columns per row: label and value on the left half, label and value on the right half
		for(int i=0; i<size; i++){
			// Entries of cd may be any objects whose toString is a numeric column id.
			c = (ColumnData)this.columnDetails.get(new Long(cd.get(i).toString()));
			type = c.DATA_TYPE;
			
			textField = new JRDesignTextField();
			textField.getLineBox().setTopPadding(4);
			textField.getLineBox().setBottomPadding(4);
			
			// Only the left label gets a left pen and only the right value a right pen, so
			// together they frame the row edges.
			textField.getLineBox().getLeftPen().setLineWidth(border);
			textField.getLineBox().getLeftPen().setLineColor(new Color(172, 213, 238));
			
			// The top pen marks the first row and the bottom pen the last; with four columns i 0
			// gets top and i 2 gets bottom. Because of the else, a single row of two columns gets
			// only top pens.
			if(i == 0){
				textField.getLineBox().getTopPen().setLineWidth(border);
				textField.getLineBox().getTopPen().setLineColor(new Color(172, 213, 238));
			}
			else if((i+2) == size){
				textField.getLineBox().getBottomPen().setLineWidth(border);
				textField.getLineBox().getBottomPen().setLineColor(new Color(172, 213, 238));
			}
			textField.setStretchWithOverflow(true);
			textField.setPositionType(PositionTypeEnum.FLOAT);
			textField.setBlankWhenNull(true);
			textField.setMode(ModeEnum.OPAQUE);
			textField.setX(startX);
			textField.setY(startY);
			textField.setWidth(fieldX-1);
			// Height 0 with stretch-with-overflow lets each cell grow to its text.
			textField.setHeight(0);
			textField.setHorizontalTextAlign(HorizontalTextAlignEnum.LEFT);
			textField.setStyle(this.normalStyle);
			textField.setForecolor(new Color(0, 0, 0));
			textField.setBackcolor(new Color(242, 251, 255));
			expression = new JRDesignExpression();
	        expression.setValueClassName("java.lang.String");
	        // The label comes from JasperExpressionUtil.getHeaderExpression for the column's
	        // DISPLAY_NAME, after two spaces.
	        expression.setText("\"  \" + "+JasperExpressionUtil.getHeaderExpression(jd, c.DISPLAY_NAME));
	        textField.setExpression(expression);
	        band.addElement(textField);
			
			
			textField = new JRDesignTextField();
			textField.getLineBox().setTopPadding(4);
			textField.getLineBox().setBottomPadding(4);
			textField.setStretchWithOverflow(true);
			if(i == 0){
				textField.getLineBox().getTopPen().setLineWidth(border);
				textField.getLineBox().getTopPen().setLineColor(new Color(172, 213, 238));
			}
			else if((i+2) == size){
				textField.getLineBox().getBottomPen().setLineWidth(border);
				textField.getLineBox().getBottomPen().setLineColor(new Color(172, 213, 238));
			}
			textField.setBlankWhenNull(true);
			textField.setPositionType(PositionTypeEnum.FLOAT);
			textField.setMode(ModeEnum.OPAQUE);
			textField.setX(startX+fieldX);
			textField.setY(startY);
			textField.setWidth(midX-(startX+fieldX));
			textField.setHeight(0);
			textField.setHorizontalTextAlign(HorizontalTextAlignEnum.LEFT);
			textField.setStyle(this.normalStyle);
			textField.setForecolor(new Color(0, 0, 0));
			textField.setBackcolor(new Color(242, 251, 255));
			expression = new JRDesignExpression();
			// Each type gets a null-tolerant expression: numbers default to 0, Memory prints
			// ReportUtil.convert of the long value or "0 b", Time goes through TimeFormat.format
			// (a null time prints the null text, so that the grid's floating cells stay aligned),
			// and types whose expression yields text are switched to java.lang.String so the
			// declared value class matches.
			element = "$F{"+JasperExpressionUtil.getColumnIdentifier(c)+"}";
			if("java.lang.Integer".equals(type)){
				expression.setText(element+" == null ? new Integer(0) : "+element);
			}
			else if("java.lang.Long".equals(type)){
				expression.setText(element+" == null ? new Long(0) : "+element);
			}
			else if("javax.lang.Memory".equals(type)){
				type = "java.lang.String";
				expression.setText(element+" == null ? new Long(0) + \" b\": com.adventnet.servicedesk.reports.utils.ReportUtil.convert("+element+".longValue())");
			}
			else if("java.lang.String".equals(type)){
				// Blank or null text prints the null text; otherwise tags matched by <.*?> are
				// removed, e.g. "<b>Open</b>" prints "  Open".
				expression.setText(element+" == null || "+element+".trim().equals(\"\") ? \"  \" + \""+JasperExpressionUtil.getSafeJavaStringLiteral(this.defaultNullValue)+"\" : \"  \" + "+element+".replaceAll(\"\\\\<.*?\\\\>\",\"\")");
			}
			else if("javax.lang.Text".equals(type)){
				type = "java.lang.String";
				expression.setText(element+" == null || "+element+".trim().equals(\"\") ? \"  \" + \""+JasperExpressionUtil.getSafeJavaStringLiteral(this.defaultNullValue)+"\" : \"  \" + "+element+".replaceAll(\"\\\\<.*?\\\\>\",\"\")");
			}
			else if("java.lang.Double".equals(type)){
				expression.setText(element+" == null ? new Double(0.0) : "+element);
			}
			else if("java.sql.Time".equals(type)){
				expression.setText(element+" == null ? \""+JasperExpressionUtil.getSafeJavaStringLiteral(this.defaultNullValue)+"\" : com.adventnet.servicedesk.reports.utils.TimeFormat.format("+element+")");
				type = "java.lang.String";
			}
			else if("java.util.Date".equals(type)){
				// A null value or 0 prints the null text; other values are milliseconds since the
				// epoch, formatted with dformat in Locale.US.
				expression.setText(element+" != null ? ( "+element+".longValue() == 0 ? \""+JasperExpressionUtil.getSafeJavaStringLiteral(this.defaultNullValue)+"\" : new SimpleDateFormat(\""+JasperExpressionUtil.getSafeJavaStringLiteral(this.dformat)+"\", Locale.US).format(new java.util.Date("+element+".longValue())) ) : \""+JasperExpressionUtil.getSafeJavaStringLiteral(this.defaultNullValue)+"\"");
				type = "java.lang.String";
			}
			else if("java.lang.Boolean".equals(type)){
				expression.setText("Boolean.FALSE.equals("+element+") ? new Boolean(false):new Boolean(true)");
			}
			// The value class must match what the expression returns, which is why the branches
			// above rewrite type.
			expression.setValueClassName(type);
			textField.setExpression(expression);
			band.addElement(textField);
			
			// The second increment moves to the right-hand column of the same row; the loop's own
			// increment then starts the next row.
			i++;
			// With an odd column count the last row has only its left pair.
			if( i < size){
				
				c = (ColumnData)this.columnDetails.get(new Long(cd.get(i).toString()));
				type = c.DATA_TYPE;
				
				textField = new JRDesignTextField();
				textField.getLineBox().setTopPadding(4);
				textField.getLineBox().setBottomPadding(4);
				
				// i now points at the right column, so i-1 == 0 identifies the first row and i+1
				// == size the last.
				if((i-1) == 0){
					textField.getLineBox().getTopPen().setLineWidth(border);
					textField.getLineBox().getTopPen().setLineColor(new Color(172, 213, 238));
				}
				else if((i+1) == size){
					textField.getLineBox().getBottomPen().setLineWidth(border);
					textField.getLineBox().getBottomPen().setLineColor(new Color(172, 213, 238));
				}
				textField.setStretchWithOverflow(true);
				textField.setBlankWhenNull(true);
				textField.setPositionType(PositionTypeEnum.FLOAT);
				textField.setMode(ModeEnum.OPAQUE);
				textField.setX(midX+1);
				textField.setY(startY);
				textField.setWidth(fieldX-1);
				textField.setHeight(0);
				textField.setHorizontalTextAlign(HorizontalTextAlignEnum.LEFT);
				textField.setStyle(this.normalStyle);
				textField.setForecolor(new Color(0, 0, 0));
				textField.setBackcolor(new Color(242, 251, 255));
				expression = new JRDesignExpression();
		        expression.setValueClassName("java.lang.String");
		        expression.setText("\"  \" + "+JasperExpressionUtil.getHeaderExpression(jd, c.DISPLAY_NAME));
		        textField.setExpression(expression);
		        band.addElement(textField);
				
				
				textField = new JRDesignTextField();
				textField.getLineBox().setTopPadding(4);
				textField.getLineBox().setBottomPadding(4);
				// The right pen closes the row's right edge.
				textField.getLineBox().getRightPen().setLineWidth(border);
				textField.getLineBox().getRightPen().setLineColor(new Color(172, 213, 238));
				if((i-1) == 0){
					textField.getLineBox().getTopPen().setLineWidth(border);
					textField.getLineBox().getTopPen().setLineColor(new Color(172, 213, 238));
				}
				else if((i+1) == size){
					textField.getLineBox().getBottomPen().setLineWidth(border);
					textField.getLineBox().getBottomPen().setLineColor(new Color(172, 213, 238));
				}
				textField.setStretchWithOverflow(true);
				textField.setBlankWhenNull(true);
				textField.setPositionType(PositionTypeEnum.FLOAT);
				textField.setMode(ModeEnum.OPAQUE);
				textField.setX(midX+fieldX+1);
				textField.setY(startY);
				// Ends 10 units before column_width, e.g. 457 + 233 = 690 for width 700.
				textField.setWidth(midX-fieldX-11);
				textField.setHeight(0);
				textField.setHorizontalTextAlign(HorizontalTextAlignEnum.LEFT);
				textField.setStyle(this.normalStyle);
				textField.setForecolor(new Color(0, 0, 0));
				textField.setBackcolor(new Color(242, 251, 255));
				expression = new JRDesignExpression();
				element = "$F{"+JasperExpressionUtil.getColumnIdentifier(c)+"}";
				if("java.lang.Integer".equals(type)){
					expression.setText(element+" == null ? new Integer(0) : "+element);
				}
				else if("java.lang.Long".equals(type)){
					expression.setText(element+" == null ? new Long(0) : "+element);
				}
				else if("javax.lang.Memory".equals(type)){
					type = "java.lang.String";
					expression.setText(element+" == null ? new Long(0) + \" b\": com.adventnet.servicedesk.reports.utils.ReportUtil.convert("+element+".longValue())");
				}
				else if("java.lang.String".equals(type)){
					expression.setText(element+" == null || "+element+".trim().equals(\"\") ? \"  \" + \""+JasperExpressionUtil.getSafeJavaStringLiteral(this.defaultNullValue)+"\" : \"  \" + "+element+".replaceAll(\"\\\\<.*?\\\\>\",\"\")");
				}
				else if("javax.lang.Text".equals(type)){
					type = "java.lang.String";
					expression.setText(element+" == null || "+element+".trim().equals(\"\") ? \"  \" + \""+JasperExpressionUtil.getSafeJavaStringLiteral(this.defaultNullValue)+"\" : \"  \" + "+element+".replaceAll(\"\\\\<.*?\\\\>\",\"\")");
				}
				else if("java.lang.Double".equals(type)){
					expression.setText(element+" == null ? new Double(0.0) : "+element);
				}
				else if("java.sql.Time".equals(type)){
					expression.setText(element+" == null ? \""+JasperExpressionUtil.getSafeJavaStringLiteral(this.defaultNullValue)+"\" : com.adventnet.servicedesk.reports.utils.TimeFormat.format("+element+")");
					type = "java.lang.String";
				}
				else if("java.util.Date".equals(type)){
					expression.setText(element+" != null ? ( "+element+".longValue() == 0 ? \""+JasperExpressionUtil.getSafeJavaStringLiteral(this.defaultNullValue)+"\" : new SimpleDateFormat(\""+JasperExpressionUtil.getSafeJavaStringLiteral(this.dformat)+"\", Locale.US).format(new java.util.Date("+element+".longValue())) ) : \""+JasperExpressionUtil.getSafeJavaStringLiteral(this.defaultNullValue)+"\"");
					type = "java.lang.String";
				}
				else if("java.lang.Boolean".equals(type)){
					expression.setText("Boolean.FALSE.equals("+element+") ? new Boolean(false):new Boolean(true)");
				}
				expression.setValueClassName(type);
				textField.setExpression(expression);
				band.addElement(textField);
			}
		}
        
        // Adds one subreport element per compiled file; a null entry (no registered query) is
        // skipped but keeps its index j, so SD_SUBREPORT_TEMPLATE_j always matches
        // subreport_jaspers[j].
        if(this.subreport_jaspers != null ) {
			c = (ColumnData)this.columnDetails.get(this.paramColumnId);
			startY = 37;
			JRDesignSubreport subrpt = null;
			int length = this.subreport_jaspers.length;
			String reportDir = ReportUtil.getInstance().getReportDirectory()+File.separator+this.userId;
			if (!new File(reportDir).isDirectory()) {
	            new File(reportDir).mkdir();
	        }
			for(int j=0; j<length; j++){
				if(this.subreport_jaspers[j] != null) {
					ServiceDeskUtil.getInstance();
					if(ServiceDeskUtil.isMSPOrSCP()){
						// In MSP/SCP mode the module's report id, 0 when moduleId is null, is
						// resolved and passed with the subreport id and map to
						// getCustomDataSource.
						long subreportId = subreportIds[j];
						new Criteria(new Column("SummaryMainReportDetails", "module_id"), moduleId, QueryConstants.EQUAL);
						CoreReportDesigner crd = DesignerObject.getDesignerObject(userId);
						long reportId = 0;
					    if (moduleId != null) {
					    	reportId = crd.getReportId(null, moduleId);
					    }
					    ReportUtil.getInstance().getCustomDataSource(reportId, subreportId, map);
					}
					subrpt = new JRDesignSubreport(this.jd);
					subrpt.setX(0);
					subrpt.setY(startY);
					subrpt.setWidth(this.column_width);
					subrpt.setHeight(0);
					subrpt.setForecolor(new Color(225, 5, 2));
					subrpt.setPositionType(PositionTypeEnum.FLOAT);
					
					JRDesignSubreportParameter subp = new JRDesignSubreportParameter();
			        // This name matches the placeholder getSubReportJasper wrote into the
			        // subreport query, since both come from getFieldIdentifier of the parameter
			        // column name; the value is the current row's field.
			        subp.setName(JasperExpressionUtil.getFieldIdentifier(c.COLUMN_NAME));
			        expression = new JRDesignExpression();
			        expression.setValueClassName(c.DATA_TYPE);
			        expression.setText("$F{"+JasperExpressionUtil.getColumnIdentifier(c)+"}");
			        subp.setExpression(expression);
			        subrpt.addParameter(subp);
					
			        expression = new JRDesignExpression();
			        // The subreport runs its own query over the main report's connection.
			        expression.setValueClass(Connection.class);
					expression.setText("$P{REPORT_CONNECTION}");	
					subrpt.setConnectionExpression(expression);
					
					// The compiled file is registered under a per-index parameter, and the
					// element's expression reads that parameter to get the JasperReport.
					CompiledReportCache.addSubreportParameter(this.jd, "SD_SUBREPORT_TEMPLATE_"+j, this.subreport_jaspers[j]);
					
					expression = new JRDesignExpression(); 
					expression.setValueClass(JasperReport.class);
					expression.setText("$P{SD_SUBREPORT_TEMPLATE_"+j+"}");
					subrpt.setExpression(expression);
					band.addElement(subrpt);
					// Each later subreport starts one unit lower, keeping them in order within the
					// band.
					startY = startY+1;
				}
			}
		}
        
        JRDesignLine line = new JRDesignLine();
        line.setX(0);
        // The closing rule sits 2 below the last position: y 38 without subreports, y 41 after
        // two.
        line.setY(startY+2);
        line.setWidth(this.column_width);
        line.setHeight(0);
        line.setMode(ModeEnum.OPAQUE);
        line.setPositionType(PositionTypeEnum.FLOAT);
        line.setForecolor(new Color(0, 0, 255));
        band.addElement(line);
        
        ((JRDesignSection)this.jd.getDetailSection()).addBand(band);
	}
	
	
	/**
	 * Compiles the sub report design and returns the file path of the compiled jasper.
	 * @param reportDir
	 * @param subreportId
	 * @param paramName
	 * @param paramType
	 * @param cids
	 * @return null when no query is registered for the sub report
	 * @throws Exception
	 */
	protected String getSubReportJasper(String reportDir, Long subreportId, String paramName, String paramType, ArrayList cids) throws Exception{
		// The compiled subreport always goes to <reportDir>/<subreportId>.jasper, replacing any
		// earlier file for that user and id.
		String jasper = reportDir+File.separator+subreportId+".jasper";
		
		// sub_report_query must be non-null here; an id with no entry returns null and addDetails
		// skips it.
		String query = (String)this.sub_report_query.get(subreportId);
		
		if(query == null){
			return null;
		}
		
		if(paramName != null) {
			// Placeholders for the raw column name are renamed to the identifier that addDetails
			// uses for the subreport parameter.
			query = query.replace("$P{"+paramName+"}", "$P{"+JasperExpressionUtil.getFieldIdentifier(paramName)+"}");
		}
		
		// The mapping must contain MAP2, REPORT_TITLE and ICON_FILE; MAP2 is a column id whose
		// table alias and column name form the filter.
		HashMap mapping = ReportUtil.getInstance().getSubReportMappingDetails(subreportId);
		String map2 = mapping.get("MAP2").toString();
		ArrayList tmp = new ArrayList(1);
		tmp.add(map2);
		HashMap ctd = ReportUtil.getInstance().getSummaryColumnTableDetails(tmp,this.moduleId,this.locale);
		TableColumn tc = (TableColumn)ctd.get(new Long(map2));
		
		// A filter on that column equal to the parameter is appended: "SELECT ... FROM t" gains "
		// WHERE alias.col = $P{id}", while a query already containing WHERE, in any case, after
		// its first character gets " and ..." instead.
		if(query.toUpperCase().indexOf("WHERE")>0) {
			query = query+" and "+tc.tableAlias+"."+tc.columnName+" = $P{"+JasperExpressionUtil.getFieldIdentifier(paramName)+"}";
		}
		else {
			query = query+" WHERE "+tc.tableAlias+"."+tc.columnName+" = $P{"+JasperExpressionUtil.getFieldIdentifier(paramName)+"}";
		}
		
		SummarySubReport ssr = null;
		// The module name decides the builder: billing reports in MSP/SCP mode use
		// BillSummarySubReport, loaded by reflection through its (String, HashMap) constructor;
		// all others use SummarySubReport.
		String moduleName = (String)DBUtilities.getInstance().getResultObject("Report_Modules", new Criteria(Column.getColumn("Report_Modules", "MODULE_ID"), moduleId, QueryConstants.EQUAL), "MODULE_NAME");
		ServiceDeskUtil.getInstance();
		if(ServiceDeskUtil.isMSPOrSCP() && "sdp.reports.customReport.billingreports".equals(moduleName)){
			Class summarySubRepClass = Class.forName("com.adventnet.servicedesk.reports.utils.BillSummarySubReport");
			Class[] consArgType =  {String.class,HashMap.class};
			Constructor cons = summarySubRepClass.getConstructor(consArgType);
			Object[] consArgs = {locale.getLanguage(),this.columnDetails};
			ssr = (SummarySubReport)cons.newInstance(consArgs);
		}else{
			ssr = new SummarySubReport(this.locale.getLanguage(), this.columnDetails);
		}
		ssr.addQuery(query);
		ssr.addParameter(paramName, paramType);
		
		SDResourceBundle bnd = new SDResourceBundle(this.locale);
		
		// The stored title is treated as a resource key; a lookup failure is printed and the key
		// itself is used.
		String title = mapping.get("REPORT_TITLE").toString();
		try{
			title = bnd.getString(title);
		}catch(Exception ex){
			ex.printStackTrace();
		}
		
		Hashtable settings = ReportUtil.getInstance().getReportSettingVariables();
		// replace_null_as must exist in the settings; it is also tried as a resource key, and the
		// raw value is kept without any message when lookup fails.
		String replace_null_as = settings.get("replace_null_as").toString();
		try{
			replace_null_as = bnd.getString(replace_null_as);
		}catch(Exception ex){
		}
		
		ssr.replaceNullValueAs(replace_null_as);
		ssr.setHeaderText(title);
		ssr.setSummaryHeaderIcon(mapping.get("ICON_FILE").toString());
		// The subreport is laid out against the main report's max_width so both share one page
		// width.
		ssr.addDetails(cids,this.max_width);
		
		JasperDesign subjd = ssr.getDesign();
		CompiledReportCache.compileReportToFile(subjd, jasper);
		
		return jasper;
	}
}
