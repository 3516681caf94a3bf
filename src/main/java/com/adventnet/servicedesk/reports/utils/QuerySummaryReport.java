/*
 * Builds a JasperReports design in code for a summary report whose detail band shows one header
 * value per row, followed by one embedded subreport per configured sub-query. The constructor
 * fixes page height, margins, styles and parameters. Callers then supply column metadata,
 * sub-query texts, sub-report details, the parameter column and title data before calling
 * setSubReportIds. That call sizes and compiles each subreport to a .jasper file under a per-user
 * folder and then builds the title band. addFields, addMainQuery and addDetails complete the main
 * design, and addDetails must follow setSubReportIds because it reads the compiled file paths and
 * the computed column width.
 */
package com.adventnet.servicedesk.reports.utils;

import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.reports.utils.CompiledReportCache;
import com.calvodex.servicedesk.reports.utils.JasperExpressionUtil;
import com.calvodex.servicedesk.setup.util.CSSUtil;

import java.awt.Color;
import java.io.File;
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

public class QuerySummaryReport 
{
	/**
	 * The single design that every method adds to; getDesign hands out this same object.
	 */
	private JasperDesign jd=null;
	
	private JRDesignStyle normalStyle=null;
	private JRDesignStyle boldStyle=null;
	private JRDesignStyle italicStyle=null;
	private JRDesignStyle titleBoldStyle=null;
	private JRDesignStyle bigBoldStyle=null;
	private String default_null_value="Not Assigned";
	private HashMap columnDetails=null;
	/**
	 * Per-column widths in pixels that getMaxWidth sums by data type; Text and Object columns
	 * count double the text width.
	 */
	private int textfield_size=100;
	private int datefield_size=100;
	private int timefield_size=100;
	private int numberfield_size=60;
	/**
	 * Page width in pixels; each getMaxWidth call overwrites it, and setSubReportIds then resets
	 * it to the largest width seen across all subreports.
	 */
	private int max_width=0;
	/**
	 * Width used by the title, header and subreport elements; after setSubReportIds it equals
	 * max_width, padding included.
	 */
	private int column_width=0;
	private String logo="CompanyLogo.gif";
	private Locale locale=null;
	private Long userId=new Long(-1);
	private String title=" ";
	private String orgname="NA";
	private String generation_info = "NA";
	private String created_oni18n="Created on";
	/**
	 * Kept in the same order as subreport_jaspers, so index j of one matches index j of the other
	 * in addDetails.
	 */
	private String[] subreportIds = null;
	private String param_colid=null;
	private String summary_header_icon=null;
	private String[] subreport_jaspers=null;
	private Hashtable sub_report_query=null;
	/**
	 * Page width each subreport needs, appended in setSubReportIds in subreport order; nothing in
	 * this class ever clears it.
	 */
	private Vector subreports_maxwidth=new Vector();
	private HashMap sub_report_coldetails=null;	
	private ArrayList subReportDetails=null;
	private String dformat="MM-dd-yyyy HH:mm";
	private SDResourceBundle bnd=null;
	
	/**
	 * Locale must be non-null, since addStyle reads its language; page width and column width stay
	 * unset until setSubReportIds computes them from the subreport columns.
	 */
	public QuerySummaryReport(Locale locale, HashMap columnDetails,  Long userId) throws Exception{
		this.columnDetails=columnDetails;
		this.userId = userId;
		this.locale=locale;	
		bnd=new SDResourceBundle(locale);
		jd=new JasperDesign();
		jd.setName("QuerySummaryReport");
		jd.setPageHeight(842);
		jd.setColumnSpacing(0);
		jd.setLeftMargin(0);
		jd.setRightMargin(0);
		jd.setTopMargin(50);
		jd.setBottomMargin(50);
		addStyle();
		addParameter();
	}
	
	public JasperDesign getDesign() throws Exception{
		return jd;
	}
	
	public void replaceNullValueAs(String default_null_value){
		this.default_null_value=default_null_value;
	}
	
	public void addOrganization( String orgname, String generation_info) throws Exception{
		this.orgname = orgname;
		this.generation_info = generation_info;
	}
	
	
	public void setSubReportColDetails(HashMap sub_report_coldetails){
		this.sub_report_coldetails=sub_report_coldetails;
	}
	
	public void setSubReportDetails(ArrayList subReportDetails){
		this.subReportDetails= subReportDetails;
	}
	public void  setCreatedOni18nMessage(String msg){
		if(msg!=null){
			created_oni18n=msg;
		}
	}
	
	
	
	/**
	 * Reads logo, orgname, title, generation_info and created_oni18n, so their setters must run
	 * before setSubReportIds triggers this. Positions and widths derive from column_width, which
	 * is still 0 if no subreport ids were given.
	 */
	private void addTitle() throws Exception{
		JRDesignBand band=new JRDesignBand();
		band.setHeight(125);
		JRDesignImage jimage=new JRDesignImage(new JRBaseReport());
		jimage.setX(1);
		jimage.setY(11);
		jimage.setWidth(120);
		jimage.setHeight(40);
		JRDesignExpression expression=null;
		
		if(logo!=null){
			try{
				expression=new JRDesignExpression();
				expression.setValueClass(String.class);
				// Every text baked into an expression goes through getSafeJavaStringLiteral before
				// being wrapped in quotes, because Jasper compiles these expressions as Java
				// source.
				expression.setText("\""+ JasperExpressionUtil.getSafeJavaStringLiteral(logo)+"\"");
				jimage.setExpression(expression);
				band.addElement(jimage);
			}
			catch(Exception e){
				e.printStackTrace();
			}
		}
		
		
		JRDesignTextField textField=new JRDesignTextField();
		textField.setStretchWithOverflow(true);
		textField.setBlankWhenNull(true);
		// The organization name sits in the right half of the column, right aligned; with
		// column_width 740 it spans x 370 to 740.
		textField.setX(column_width/2); 
		textField.setY(11);
		textField.setWidth(column_width/2);
		textField.setHeight(40);
		textField.setHorizontalTextAlign(HorizontalTextAlignEnum.RIGHT);
		textField.setStyle(boldStyle);
		expression=new JRDesignExpression();
		expression.setValueClass(String.class);
		expression.setText("\""+ JasperExpressionUtil.getSafeJavaStringLiteral(orgname)+"\"" + " + \"  \"");
		textField.setExpression(expression);
		band.addElement(textField);
		JRDesignLine line=null ;
		
		line=new JRDesignLine();

		textField=new JRDesignTextField();
		textField.setStretchWithOverflow(true);
		textField.setBlankWhenNull(true);
		textField.setX(0);
		textField.setY(57);
		textField.setWidth(column_width);
		textField.setHeight(20);
		textField.setHorizontalTextAlign(HorizontalTextAlignEnum.LEFT);
		textField.setStyle(titleBoldStyle);
		textField.setForecolor(new Color(19, 86, 202));
		expression=new JRDesignExpression();
		expression.setValueClass(String.class);
		// The title sits below the logo at y 57 and spans the full column width.
		expression.setText("\"  \" + \"" + ReportUtil.getInstance().getSafeJavaStringLiteral(title)+"\"");
		textField.setExpression(expression);
		band.addElement(textField);
		
		textField=new JRDesignTextField();
		textField.setStretchWithOverflow(true);
		textField.setBlankWhenNull(true);
		textField.setX(0);
		textField.setY(80);
		textField.setWidth(column_width);
		textField.setHeight(15);
		textField.setHorizontalTextAlign(HorizontalTextAlignEnum.LEFT);
		textField.setStyle(normalStyle);
		expression=new JRDesignExpression();
		expression.setValueClass(String.class);
		// userId is spliced into the expression below as a number literal inside Long.valueOf, so
		// the fill-time date call receives the same user id this object was built with.
		String safeTimeFormat = ReportUtil.sanitizeDateFormat(ServiceDeskUtil.getInstance().getTimeFormatForUser(userId), "MM-dd-yyyy HH:mm");
		
		// generation info followed by the creation time, formatted for the user at fill time
		expression.setText("\"  \" + \"" + JasperExpressionUtil.getSafeJavaStringLiteral(generation_info) + "  \" + " +
				"\"" + ReportUtil.getInstance().getSafeJavaStringLiteral(created_oni18n) + " : \" + " +
				"com.adventnet.servicedesk.util.TimeZoneUtil.getDatePersonalized(new java.util.Date().getTime(), " +
				"\"" + ReportUtil.getInstance().getSafeJavaStringLiteral(safeTimeFormat) + "\", " +
				" Long.valueOf(" + userId + "))");
						
		textField.setExpression(expression);
		band.addElement(textField);
		
		// Rule under the generation line at y 97; floating lets it move down when the text fields
		// above stretch.
		line=new JRDesignLine();
		line.setX(0); 
		line.setY(97);
		line.setWidth(column_width);
		line.setHeight(1);
		line.setMode(ModeEnum.OPAQUE);
		
		line.setPositionType(PositionTypeEnum.FLOAT);
		band.addElement(line);
		
		jd.setTitle(band);
		
	}
	/**
	 * Declares one report field per column id, in order; each id's toString must be a key of
	 * columnDetails, otherwise c is null and the type check throws. Date, Memory and Time columns
	 * are declared as Long, Text and Object columns as String, and any other type keeps its
	 * DATA_TYPE class name. A null or empty vector adds nothing.
	 */
	public void addFields(Vector col_ids) throws Exception{
		if(col_ids!=null && col_ids.size()>0){
			JRDesignField field=null;
			ColumnData c=null;
			int size=col_ids.size();
			for(int i=0;i<size;i++){
				field=new JRDesignField();
				c=(ColumnData)columnDetails.get(col_ids.get(i).toString());
				if("java.util.Date".equals(c.DATA_TYPE) || "javax.lang.Memory".equals(c.DATA_TYPE)){
					field.setValueClassName("java.lang.Long");
				}else {
					if("javax.lang.Text".equals(c.DATA_TYPE) || "java.lang.Object".equals(c.DATA_TYPE)){
						field.setValueClassName("java.lang.String");
						
					}else if("java.sql.Time".equals(c.DATA_TYPE)){
						field.setValueClassName("java.lang.Long");
					}else if("java.lang.String".equals(c.DATA_TYPE)){
						field.setValueClassName("java.lang.String");
					}else{
						field.setValueClassName(c.DATA_TYPE);
					}
				}
				JasperExpressionUtil.configureColumn(field,c,false);
				jd.addField(field);
				
			}
			
		}
	}
	
	
	
	/**
	 * Picks the PDF font and encoding by language: fixed fonts for Japanese and Chinese, otherwise
	 * the FontName, Encoding and Embedded entries of the map from applyOtherLanguageStyle. All
	 * five styles then share the CSSUtil font family and differ only in size and boldness, with
	 * normalStyle as the design default.
	 */
	private void addStyle() throws Exception{
		normalStyle=new JRDesignStyle();
		boldStyle=new JRDesignStyle();
		italicStyle=new JRDesignStyle();
		titleBoldStyle=new JRDesignStyle();
		bigBoldStyle=new JRDesignStyle();
		
		
		if("ja".equals(locale.getLanguage())){
			normalStyle.setPdfFontName("HeiseiKakuGo-W5");
			normalStyle.setPdfEncoding("UniJIS-UCS2-H");
			normalStyle.setPdfEmbedded(true);
			normalStyle.setItalic(false);
			
			boldStyle.setPdfFontName("HeiseiKakuGo-W5");
			boldStyle.setPdfEncoding("UniJIS-UCS2-H");
			boldStyle.setPdfEmbedded(true);
			boldStyle.setItalic(false);
			
			italicStyle.setPdfFontName("HeiseiKakuGo-W5");
			italicStyle.setPdfEncoding("UniJIS-UCS2-H");
			italicStyle.setPdfEmbedded(true);
			italicStyle.setItalic(false);
			
			titleBoldStyle.setPdfFontName("HeiseiKakuGo-W5");
			titleBoldStyle.setPdfEncoding("UniJIS-UCS2-H");
			titleBoldStyle.setPdfEmbedded(true);
			titleBoldStyle.setItalic(false);
			
			bigBoldStyle.setPdfFontName("HeiseiKakuGo-W5");
			bigBoldStyle.setPdfEncoding("UniJIS-UCS2-H");
			bigBoldStyle.setPdfEmbedded(true);
			bigBoldStyle.setItalic(false);
			
		}else if("zh".equals(locale.getLanguage())){
			normalStyle.setPdfFontName("STSong-Light");
			normalStyle.setPdfEncoding("UniGB-UCS2-H");
			normalStyle.setPdfEmbedded(true);
			normalStyle.setItalic(false);
			
			boldStyle.setPdfFontName("STSong-Light");
			boldStyle.setPdfEncoding("UniGB-UCS2-H");
			boldStyle.setPdfEmbedded(true);
			boldStyle.setItalic(false);
			
			italicStyle.setPdfFontName("STSong-Light");
			italicStyle.setPdfEncoding("UniGB-UCS2-H");
			italicStyle.setPdfEmbedded(true);
			italicStyle.setItalic(false);
			
			titleBoldStyle.setPdfFontName("STSong-Light");
			titleBoldStyle.setPdfEncoding("UniGB-UCS2-H");
			titleBoldStyle.setPdfEmbedded(true);
			titleBoldStyle.setItalic(false);
			
			bigBoldStyle.setPdfFontName("STSong-Light");
			bigBoldStyle.setPdfEncoding("UniGB-UCS2-H");
			bigBoldStyle.setPdfEmbedded(true);
			bigBoldStyle.setItalic(false);
			
		}
		else
		{
			HashMap fontStyle = ReportUtil.getInstance().applyOtherLanguageStyle(locale.getLanguage());
						
			normalStyle.setPdfFontName((String)fontStyle.get("FontName"));
			normalStyle.setPdfEncoding((String)fontStyle.get("Encoding"));
			normalStyle.setPdfEmbedded((Boolean)fontStyle.get("Embedded"));
			normalStyle.setItalic(false);
			
			boldStyle.setPdfFontName((String)fontStyle.get("FontName"));
			boldStyle.setPdfEncoding((String)fontStyle.get("Encoding"));
			boldStyle.setPdfEmbedded((Boolean)fontStyle.get("Embedded"));
			boldStyle.setItalic(false);
			
			italicStyle.setPdfFontName((String)fontStyle.get("FontName"));
			italicStyle.setPdfEncoding((String)fontStyle.get("Encoding"));
			italicStyle.setPdfEmbedded((Boolean)fontStyle.get("Embedded"));
			italicStyle.setItalic(false);
			
			titleBoldStyle.setPdfFontName((String)fontStyle.get("FontName"));
			titleBoldStyle.setPdfEncoding((String)fontStyle.get("Encoding"));
			titleBoldStyle.setPdfEmbedded((Boolean)fontStyle.get("Embedded"));
			titleBoldStyle.setItalic(false);
			
			bigBoldStyle.setPdfFontName((String)fontStyle.get("FontName"));
			bigBoldStyle.setPdfEncoding((String)fontStyle.get("Encoding"));
			bigBoldStyle.setPdfEmbedded((Boolean)fontStyle.get("Embedded"));
			bigBoldStyle.setItalic(false);
		}
		
		String fontFamily = CSSUtil.getInstance().getFontFamily();
		
		normalStyle.setName("Arial_Normal");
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
		italicStyle.setItalic(false);
		jd.addStyle(italicStyle);
		
		titleBoldStyle.setName("Arial_Bold_title");
		titleBoldStyle.setFontName(fontFamily);
		titleBoldStyle.setFontSize(14f);
		titleBoldStyle.setBold(true);
		jd.addStyle(titleBoldStyle);
		
		
		bigBoldStyle.setName("Arial_bigBold");
		bigBoldStyle.setFontName(fontFamily);
		bigBoldStyle.setFontSize(16f);
		bigBoldStyle.setBold(true);
		jd.addStyle(bigBoldStyle);
		
		
	}
	
	
	/**
	 * fromdate and todate are declared here so addDetails can forward them to every subreport as
	 * $P{fromdate} and $P{todate}.
	 */
	private void addParameter()throws Exception{
		JRDesignParameter parameter=null;
		
		parameter=new JRDesignParameter();
		parameter.setName("fromdate");
		parameter.setValueClass(Long.class);
		jd.addParameter(parameter);
		
		parameter=new JRDesignParameter();
		parameter.setName("todate");
		parameter.setValueClass(Long.class);
		jd.addParameter(parameter);
		
		parameter=new JRDesignParameter();
		parameter.setName("title");
		parameter.setValueClass(String.class);
		jd.addParameter(parameter);
		
		parameter=new JRDesignParameter();
		parameter.setName("ProductsSubreport");
		parameter.setValueClass(JasperReport.class);
		jd.addParameter(parameter);
		
		
	}
	
	/**
	 * Each row this SQL returns fills the detail band, so the columns it reads must be declared
	 * through addFields.
	 */
	public void addMainQuery(String qry) throws Exception{
		JRDesignQuery query=new JRDesignQuery();
		query.setText(qry);
		jd.setQuery(query);
		
	}
	
	public void addTitle(String title){
		if(title!=null){
			this.title=title;
		}
	}
	
	public void setLogo(String logo){
		this.logo=logo;
	}
	
	
	/**
	 * Expects sub_report_coldetails, sub_report_query, subReportDetails and param_colid to be set
	 * already. It sums each subreport's column widths, sizes the design to the largest, compiles
	 * every subreport at that width, then builds the title band; a null array skips straight to
	 * the title.
	 */
	public void setSubReportIds(String[] subreportIds) throws Exception
	{
		this.subreportIds = subreportIds;
		if(subreportIds!=null){
			subreport_jaspers=new String[subreportIds.length];
			// A missing parameter column falls back to an empty ColumnData, whose name and type
			// are passed on to getSubReportJasper as they are.
			ColumnData c=(ColumnData)columnDetails.get(param_colid);
			if(c==null){
				c=new ColumnData();
			}
			int length=subreportIds.length;
			
			// Compiled subreports go under the report directory in a folder named after userId;
			// mkdir creates only that last folder level.
			String parentFolder=ReportUtil.getInstance().getReportDirectory()+File.separator+userId;
			if(!new File(parentFolder).isDirectory()){
				new File(parentFolder).mkdir();				
			}
			Vector cids=null;
			Vector tmp_subreport_cids=new Vector(length);
			for(int i=0;i<length;i++){
				cids=(Vector)sub_report_coldetails.get(subreportIds[i]);
				tmp_subreport_cids.add(cids);
				subreports_maxwidth.add(getMaxWidth(cids));
			}
			
			length=subreports_maxwidth.size();
			if(length>0){
				// Example: two subreports needing 740 and 1160 give max_width 1160, which then
				// becomes both the column and the page width.
				max_width=Integer.parseInt(subreports_maxwidth.get(0).toString());
				int tmp=0;
				for(int i=1;i<length;i++){
					tmp=Integer.parseInt(subreports_maxwidth.get(i).toString());
					if(tmp>max_width){
						max_width=tmp;
					}
				}
			}else{
				// Without subreports the design takes the minimum width.
				max_width=getMaxWidth(new Vector());
			}
			
			// getMaxWidth left column_width at the last subreport's value; this overwrite makes it
			// the overall width, the 40 pixel padding included.
			column_width=max_width;
			jd.setColumnWidth(column_width);
			jd.setPageWidth(max_width);
			for(int i=0;i<length;i++){
				cids=(Vector)tmp_subreport_cids.get(i);
				subreport_jaspers[i]=getSubReportJasper(parentFolder, subreportIds[i], c.COLUMN_NAME, c.DATA_TYPE, cids);
			}
			
		}
		
		addTitle();
	}
	/**
	 * Sums per-type widths, adds 40 padding and enforces a minimum. Three String columns and one
	 * Date column give 400, so 440, raised to page 740 with column 700; five Text and two number
	 * columns give 1120, so page 1160 with column 1120. Both values are also written into jd and
	 * max_width, which the caller later overrides.
	 */
	private int getMaxWidth(Vector col_ids) throws Exception{
		int startX=0;
		int width=0;
		int size=col_ids.size();
		
		startX+=width;
		width=35;
		ColumnData c=null;
		for(int i=0;i<size;i++){
			// Ids are looked up as they are here, not through toString as in addFields, so the
			// vector must hold values equal to the keys of columnDetails.
			c=(ColumnData)columnDetails.get(col_ids.get(i));
			
			if("java.util.Date".equals(c.DATA_TYPE) || "javax.lang.Memory".equals(c.DATA_TYPE)){
				width=datefield_size;
			}else {
				if("javax.lang.Text".equals(c.DATA_TYPE) || "java.lang.Object".equals(c.DATA_TYPE)){
					width=textfield_size;
					width=width*2;
				}else if("java.sql.Time".equals(c.DATA_TYPE)){
					width=timefield_size;
				}else {
					if("java.lang.String".equals(c.DATA_TYPE)){
						width=textfield_size;
					}else{
						width=numberfield_size;
					}
				}
			}
			
			startX=startX+width;
		}
		
		max_width=startX+40;
		
		// narrow reports are widened to a minimum page width
		if(max_width<700){
			max_width=740;
			column_width=700;
		}else{
			this.column_width=startX;
		}
		jd.setColumnWidth(column_width);
		jd.setPageWidth(max_width);
		
		return max_width;
	}
	public void addSubReportQuery(Hashtable sub_report_query){
		
		this.sub_report_query=sub_report_query;
	}
	public void setParamColumn(String param_colid){
		this.param_colid=param_colid;
	}
	
	public void setSummaryHeaderIcon(String summary_header_icon){
		this.summary_header_icon=summary_header_icon;
	}
	
	/**
	 * Appends one detail band per call. The band height is only the subreport count plus 1, plus
	 * 17 with an icon, because every element has height 0 and stretches and floats, so content
	 * sets the real row height; three subreports give 4, or 21 with an icon.
	 */
	public void addDetails( Vector cd, String header_colid) throws Exception{
		if(cd==null){
			return;
		}
		
		JRDesignBand band=new JRDesignBand();
		int band_height=1;
		byte border=1;
		if(subreport_jaspers!=null){
			band_height=subreport_jaspers.length+1;
		}
		JRDesignExpression expression=null;
		
		// The icon is drawn only when the path names an existing file; its 16 pixel width at x 5
		// is why the header text then starts at x 26 instead of 5.
		if(summary_header_icon!=null && new File(summary_header_icon).isFile()){
			band.setHeight(band_height+17);
			try{
				JRDesignImage jimage=new JRDesignImage(new JRBaseReport());
				jimage.setX(5);
				jimage.setY(1);
				jimage.setWidth(16);
				jimage.setHeight(17);
				jimage.setBackcolor(new Color(255,255,255));
				border=2;
				border=1;

				jimage.setMode(ModeEnum.OPAQUE);
				jimage.setPositionType(PositionTypeEnum.FLOAT); 
				jimage.setPrintWhenDetailOverflows(true); 
				jimage.setVerticalImageAlign(VerticalImageAlignEnum.MIDDLE);
				jimage.setScaleImage(ScaleImageEnum.RETAIN_SHAPE);
				
				expression=new JRDesignExpression();
				expression.setValueClass(String.class);
				expression.setText("\""+ JasperExpressionUtil.getSafeJavaStringLiteral(summary_header_icon) + "\"");
				jimage.setExpression(expression);
				band.addElement(jimage);
			}
			catch(Exception e){
				e.printStackTrace();
			}
		}
		else{
			band.setHeight(band_height);
		}
		int startX=5;
		if(summary_header_icon!=null && new File(summary_header_icon).isFile()){
			startX=26;
		}
		int startY=1;
		
		JRDesignTextField textField=null;
		
		startY=0;
		ColumnData c=null;
		c=(ColumnData)columnDetails.get(header_colid);
		textField=new JRDesignTextField();
		textField.setStretchWithOverflow(true);
		textField.setBlankWhenNull(true);
		textField.setPrintWhenDetailOverflows(true);
		textField.setPositionType(PositionTypeEnum.FLOAT);
		
		
		textField.setX(startX);
		textField.setY(startY);
		textField.setWidth(column_width-28);
		textField.setHeight(0);
		textField.setHorizontalTextAlign(HorizontalTextAlignEnum.LEFT);
		textField.setStyle(bigBoldStyle);
		textField.setForecolor(new Color(81, 81, 81));
		expression=new JRDesignExpression();
		expression.setValueClassName("java.lang.String");
				
		String safeHeaderFieldName = JasperExpressionUtil.getColumnIdentifier(c);
		// A null header value prints " -", any other value gets a leading space.
		expression.setText("$F{"+ safeHeaderFieldName+"} == null ? \" -\" : \" \" + $F{"+ safeHeaderFieldName+"}");
		textField.setExpression(expression);
		band.addElement(textField);
		
		// Subreports start below the header at y 12 with the icon, else at y 1; each next one is
		// placed one pixel lower and, as it floats, is pushed below its predecessor when that one
		// stretches.
		if(summary_header_icon!=null && new File(summary_header_icon).isFile()){
			startY=12;
		}
		else{
			startY=1;
		}
		
		if(subreport_jaspers!=null){
			JRDesignSubreport subrpt=null;
			JRDesignSubreportParameter subp=null; 
			
			c=(ColumnData)columnDetails.get(param_colid);
			ColumnData header=(ColumnData)columnDetails.get(header_colid);
						
			
			int length=subreport_jaspers.length;
			String parentFolder=ReportUtil.getInstance().getReportDirectory()+File.separator+userId;
			if(!new File(parentFolder).isDirectory()){
				new File(parentFolder).mkdir();
				
			}
			
			for(int j=0;j<length;j++){
				subrpt=new JRDesignSubreport(jd);
				subrpt.setX(0);
				subrpt.setY(startY);
				subrpt.setWidth(column_width);
				subrpt.setHeight(0);
				subrpt.setForecolor(new Color(225, 5, 2));
				
				subrpt.setPositionType(PositionTypeEnum.FLOAT);
								
				subp = new JRDesignSubreportParameter();
				if(c!=null){
					// The name comes from getFieldIdentifier of the column name, the same $P{...}
					// name getSubReportJasper writes into each sub-query, so the row's value
					// filters each subreport.
					subp.setName(JasperExpressionUtil.getFieldIdentifier(c.COLUMN_NAME));
					expression=new JRDesignExpression();
					expression.setValueClassName(c.DATA_TYPE);
					String safeColumnName = JasperExpressionUtil.getColumnIdentifier(c);
					expression.setText("$F{"+safeColumnName+"}");
					subp.setExpression(expression);
					subrpt.addParameter(subp);
				}
								
				//header
				subp = new JRDesignSubreportParameter();
				subp.setName("HEADER");
				expression=new JRDesignExpression();
				expression.setValueClassName("java.lang.String");
				if(header!=null){
					// sqr.TITLE is treated as a resource key; if the bundle lookup throws, the raw
					// title is kept, and the translated text replaces TITLE on the shared
					// SubQueryReport object.
					SubQueryReport sqr=getSubQueryReport(subreportIds[j]);
					if(sqr!=null && sqr.TITLE!=null){
						try{
							sqr.TITLE=bnd.getString(sqr.TITLE);
						}catch(Exception e){
							
						}
						expression.setText(JasperExpressionUtil.getHeaderExpression(jd, sqr.TITLE)); //No I18N
					}else{
						expression.setText("\"\"");
					}
				}else{
					expression.setText("\"\"");
				}
				subp.setExpression(expression);
				subrpt.addParameter(subp);
								
				subp = new JRDesignSubreportParameter();
				subp.setName("fromdate");
				expression=new JRDesignExpression();
				expression.setValueClassName("java.lang.Long");
				expression.setText("$P{fromdate}");
				subp.setExpression(expression);
				subrpt.addParameter(subp);
								
				subp = new JRDesignSubreportParameter();
				subp.setName("todate");
				expression=new JRDesignExpression();
				expression.setValueClassName("java.lang.Long");
				expression.setText("$P{todate}");
				subp.setExpression(expression);
				subrpt.addParameter(subp);				
				
				// Subreports run on the same connection the main report is filled with.
				expression=new JRDesignExpression();
				expression.setValueClass(Connection.class);
				expression.setText("$P{REPORT_CONNECTION}"); 
				subrpt.setConnectionExpression(expression);
				// The j-th compiled file is registered under SD_SUBREPORT_TEMPLATE_j, and the
				// element reads the parameter with that same name, so index j ties each element to
				// its file.
				CompiledReportCache.addSubreportParameter(jd, "SD_SUBREPORT_TEMPLATE_"+j, subreport_jaspers[j]);
				expression=new JRDesignExpression();
				expression.setValueClass(JasperReport.class);
				expression.setText("$P{SD_SUBREPORT_TEMPLATE_" + j + "}");
				subrpt.setExpression(expression);
				
				band.addElement(subrpt);
				startY++;
			}
			
		}
		((JRDesignSection)jd.getDetailSection()).addBand(band); 
		
		
    }
	
	/**
	 * Linear search of subReportDetails by SUBQUERYID, returning null when nothing matches;
	 * subReportDetails must be set before this runs.
	 */
	private SubQueryReport getSubQueryReport(String subreportId){
		int size=subReportDetails.size();
		for(int i=0;i<size;i++){
			SubQueryReport sqr=(SubQueryReport)subReportDetails.get(i);
			if((sqr.SUBQUERYID.equals(subreportId))){
				return sqr;
			}
		}
		return null;
	}

	/**
	 * Builds one subreport and compiles it to reportDirectory/sub<id>.jasper, returning that path.
	 * It expects both a query in sub_report_query and an entry in subReportDetails for the id.
	 */
	private String getSubReportJasper(String reportDirectory, String subreportId, String paramName, String paramType, Vector cids) throws Exception{
		String jasper=reportDirectory + File.separator + "sub"+subreportId + ".jasper"; //No I18N
		String query=(String)sub_report_query.get(subreportId);
		
		 if(query!=null && paramName!=null){
			// Renames the parameter placeholder to the field-identifier form that addDetails uses
			// as the subreport parameter name.
			query=query.replace("$P{"+paramName+"}", "$P{"+  JasperExpressionUtil.getFieldIdentifier(paramName) +"}");
		}	
		SubQueryReport sqr=getSubQueryReport(subreportId);
		
		StringBuilder map2Criteria=new StringBuilder();
		StringBuilder queryString = new StringBuilder(query);
				
		// the mapping criterion goes before any trailing "order by"
		int lastIndex = query.toLowerCase().lastIndexOf("order by");
		// Both the "order by" search and the "where" check lowercase the query; "where" must
		// come past position 0. Example: "select a from t where x=1 order by a" with
		// MAP2 column C becomes "select a from t where x=1  and C = $P{id} order by a", where id
		// is the field identifier of the parameter.
		if(sqr.MAP2!=null){
			
			ColumnData cd=(ColumnData)columnDetails.get(sqr.MAP2);
			
				if(query.toLowerCase().indexOf("where")>0){
					map2Criteria.append(" and ").append(cd.COLUMN_NAME).append(" "+"=").append(" $P{").append( JasperExpressionUtil.getFieldIdentifier(paramName) ).append("} ");
					
					if(lastIndex>=0){
						queryString.insert(lastIndex	, map2Criteria);
					}else{
						queryString.append(map2Criteria);
					}
					
					
				}else{
					map2Criteria.append(" WHERE ").append(cd.COLUMN_NAME).append(" "+"=").append(" $P{").append( JasperExpressionUtil.getFieldIdentifier(paramName)).append("} ");
					if(lastIndex>=0){
						queryString.insert(lastIndex	, map2Criteria);
					}else{
						queryString.append(map2Criteria);
					}
				}
				query=String.valueOf(queryString);
		}
		
		// GROUPBY is appended after the MAP2 step, at the very end: text starting with "order by"
		// in any case goes on as it is, anything else gets "group by" in front.
		if(sqr.GROUPBY!=null){
			
			if(sqr.GROUPBY.toLowerCase().indexOf("order by")==0){
				query=query+" "+sqr.GROUPBY;
			}else{
				query=query+" "+"group by"+" "+sqr.GROUPBY;
			}
			
		}
		
		
		
		QuerySummarySubReport ssr=new QuerySummarySubReport(locale.getLanguage(),columnDetails);
		ssr.addQuery(query);
		ssr.addParameter(paramName, paramType);
		
		// The MAP2 column is removed after getMaxWidth has already counted it, so it filters the
		// rows but is not shown; this changes the vector held in sub_report_coldetails.
		if(sqr.MAP2!=null){
			cids.remove(sqr.MAP2);
		}
		
		ColumnData gcd=null;
		if(sqr.ORDERBY!=null){
			gcd=(ColumnData)columnDetails.get(sqr.ORDERBY);
			ssr.addGroupColumn(gcd);
		}
		
		// max_width is by now the widest of all subreports, so every subreport is laid out to the
		// same width.
		ssr.addDetails(cids, max_width);
		JasperDesign subjd=ssr.getDesign();
		CompiledReportCache.compileReportToFile(subjd,jasper);
		return jasper;
	}
	
}
