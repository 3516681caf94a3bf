/*
 * Builds a JasperReports design in memory for a tabular summary sub-report whose columns are
 * described by ColumnData entries looked up by id in col_details. The constructor fixes page
 * margins and registers five font styles. Callers then add the parameters and query, optionally
 * set a group column, header text, icon, null label and date format, and finally call addDetails.
 * addDetails drives the rest in a fixed order: addFields sets the page width and declares fields,
 * addGroup adds the group band, and addPageHeader works out the per-column extra width stored in
 * excess_width. The detail loop then reuses that width so header and detail cells line up, and
 * getDesign hands back the finished design.
 */
package com.adventnet.servicedesk.reports.utils;

import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.reports.utils.JasperExpressionUtil;
import com.calvodex.servicedesk.setup.util.CSSUtil;

import java.awt.Color;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import net.sf.jasperreports.engine.base.JRBaseReport;
import net.sf.jasperreports.engine.design.JRDesignBand;
import net.sf.jasperreports.engine.design.JRDesignExpression;
import net.sf.jasperreports.engine.design.JRDesignField;
import net.sf.jasperreports.engine.design.JRDesignGroup;
import net.sf.jasperreports.engine.design.JRDesignImage;
import net.sf.jasperreports.engine.design.JRDesignParameter;
import net.sf.jasperreports.engine.design.JRDesignQuery;
import net.sf.jasperreports.engine.design.JRDesignSection;
import net.sf.jasperreports.engine.design.JRDesignStyle;
import net.sf.jasperreports.engine.design.JRDesignTextField;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.type.HorizontalTextAlignEnum;
import net.sf.jasperreports.engine.type.ModeEnum;
import net.sf.jasperreports.engine.type.PositionTypeEnum;
import net.sf.jasperreports.engine.type.ScaleImageEnum;
import net.sf.jasperreports.engine.type.SplitTypeEnum;
import net.sf.jasperreports.engine.type.StretchTypeEnum;
import net.sf.jasperreports.engine.type.VerticalImageAlignEnum;
import net.sf.jasperreports.engine.type.VerticalTextAlignEnum;

/**
 * Holds one mutable JasperDesign per instance; every adder writes into it, so one instance builds
 * one report.
 */
public class SummarySubReport {
	
	private JasperDesign jd = null;
	
	private JRDesignStyle normalStyle = null,boldStyle = null;
	
	private JRDesignStyle italicStyle = null,titleBoldStyle = null,bigBoldStyle=null;
	
	/**
	 * Label shown for blank string and text values, null group values and missing or zero dates;
	 * replaceNullValueAs must run before addDetails, because the text is built into the
	 * expressions at that point.
	 */
	private String default_null_value = "Not Assigned";
	
	/**
	 * Bare file name; addPageHeader prefixes it with the root dir's custom/customimages folder and
	 * stores the full path back here.
	 */
	private String summaryHeaderIcon = "sample_icon.gif";
	
	/**
	 * Maps a column id to its ColumnData; every id list passed in is resolved through it, so an id
	 * missing from the map gives a null lookup and the DATA_TYPE access that follows throws.
	 */
	private HashMap col_details = null; 
	
	/**
	 * Base widths per value kind. column_width is max_width minus 40 once setMaxWidth runs, and
	 * excess_width is the spare width per column that addPageHeader works out and the detail cells
	 * reuse.
	 */
	private int textfield_size = 100,datefield_size = 100,timefield_size = 100,numberfield_size = 100,max_width =0,column_width = 0,excess_width=0; 
	
	private String locale = "en";
	
	/**
	 * A single space by default, which trims to empty, so no title box is drawn and the header
	 * band stays 2 high until setHeaderText supplies real text.
	 */
	private String header_text = " ";
	
	private ColumnData group_column = null; //Stores the group column
	/**
	 * Pattern for date cells; the detail expression formats with it in Locale.US.
	 */
	private String dformat = "MM-dd-yyyy HH:mm";
	
	/**
	 * Styles are registered here, before any band exists, because every text field built later
	 * refers to normalStyle or boldStyle.
	 */
	public SummarySubReport(String locale,HashMap col_details)throws Exception {
		
		this.col_details = col_details; //[Internal_Col_id]-> ColumnData obj (Has all the definition for columns in this Report)
		this.locale = locale;
		jd = new JasperDesign();
		
		// Page and column width are left unset here; addFields sets them through setMaxWidth.
		jd.setName("SummarySubReport");
		jd.setPageHeight(842);
		jd.setColumnSpacing(0);
		jd.setLeftMargin(4);
		jd.setRightMargin(4);
		jd.setTopMargin(5);
		jd.setBottomMargin(0);
		//Add the styles used by the report elements.
		addStyle();
		
	}
	/**
	 * Returns the design held in the field, which is complete only after the parameter, query and
	 * addDetails calls.
	 */
	public JasperDesign getDesign() throws Exception{
		
		return jd;
	}
	
	public void replaceNullValueAs(String default_null_value){
		this.default_null_value = default_null_value;
	}
	
	public void setHeaderText(String header_text){
		this.header_text = header_text; 
	}
	
	/**
	 * Sums the base width of each listed column without any excess. Text and object columns count
	 * double, strings, dates and times their own size, and every other type the number size. With
	 * the default 100s, a String, a Text and a Date column give 100 + 200 + 100 = 400.
	 */
	private int getSubReportWidth(ArrayList ch)throws Exception{
		
		int total_width = 0,width =0;
		ColumnData c = null;
		for(int i=0;i<ch.size();i++){
    		
    		c = (ColumnData)this.col_details.get(ch.get(i));
    		
    		if("java.lang.String".equals(c.DATA_TYPE)){
    			width = textfield_size;
    		}else if ("javax.lang.Text".equals(c.DATA_TYPE)||"java.lang.Object".equals(c.DATA_TYPE)){
    			width = textfield_size;
    			width = width*2;
    		}else if ("java.util.Date".equals(c.DATA_TYPE)){
    			width = datefield_size;
    		}else if ("java.sql.Time".equals(c.DATA_TYPE)){
    			width = timefield_size;    			
    		}else{
    			width = numberfield_size; 
    		}
    		total_width = total_width + width;
    	}
		
		return total_width; 
	}
	
	/**
	 * Null or blank input keeps the current pattern; anything else goes through
	 * ReportUtil.sanitizeDateFormat with the default pattern as fallback.
	 */
	public void setDateFormat(String dformat){
	   if(dformat != null && !dformat.trim().equals("")){
		   this.dformat = ReportUtil.sanitizeDateFormat(dformat, "MM-dd-yyyy HH:mm");
	   }
	}
	
	/**
	 * Builds the page header: one bold, light blue cell per column laid left to right, plus an
	 * optional icon and title box above them. It also sets excess_width, which the detail loop in
	 * addDetails reads afterwards, so it must run before the detail cells are built.
	 */
	public void addPageHeader(ArrayList ch)throws Exception{
		
		JRDesignBand band = new JRDesignBand();
		if (!header_text.trim().equals("")) {
			band.setHeight(25);
		}
		else {
			band.setHeight(2);
		}
		
		JRDesignTextField textField = null;
		JRDesignExpression expression = null;
		ColumnData c = null;
		
		int startX = 0;
		int width = 0;
		
		int subreport_width = getSubReportWidth(ch);
		excess_width =0;
		// column_width is cut by 10 only while the spare width is worked out, and it is restored
		// at the end. Example: tmpMaxWidth 600 gives column_width 560, here 550. Three String
		// columns sum to 300, so excess_width = (550 - 300 + 36) / 3 = 95 and each column becomes
		// 195 wide.
		this.column_width = this.column_width - 10;
		// No spare width is shared when the columns already fill the page or the list is empty;
		// the size check also keeps the division away from zero.
		if(column_width>subreport_width && ch.size()>0){
			excess_width = (column_width - subreport_width + 36)/ch.size();
		}
		
		float border = 1f;
		int size = ch.size();
		for (int i = 0; i < size; i++) {

			c = (ColumnData) this.col_details.get(ch.get(i));

			if ("java.lang.String".equals(c.DATA_TYPE)) {

				width = textfield_size + excess_width;
			} else if ("javax.lang.Text".equals(c.DATA_TYPE) || "java.lang.Object".equals(c.DATA_TYPE)) {
				width = textfield_size ;
				width = width * 2;
				width = width+excess_width;
			} else if ("java.util.Date".equals(c.DATA_TYPE)) {

				width = datefield_size + excess_width;
			} else if ("java.sql.Time".equals(c.DATA_TYPE)) {

				width = timefield_size + excess_width;
			} else {
				width = numberfield_size + excess_width;
			}

			textField = new JRDesignTextField();

			textField.setStretchWithOverflow(true);
			textField.setPositionType(PositionTypeEnum.FLOAT);
			textField.setStretchType(StretchTypeEnum.NO_STRETCH);
			textField.getLineBox().setTopPadding(2);
			textField.getLineBox().setBottomPadding(2);
			textField.getLineBox().setLeftPadding(2);
			textField.getLineBox().setRightPadding(2);
			
			
			// Adjacent cells are split by white lines: every cell after the first gets a left pen,
			// and the first cell gets a right pen unless it is the only one.
			if (i != 0) 
			{
				textField.getLineBox().getLeftPen().setLineWidth(border);
				textField.getLineBox().getLeftPen().setLineColor(new Color(255,255,255));	
			} else if(i != (size-1)) 
			{
				textField.getLineBox().getRightPen().setLineWidth(border);
				textField.getLineBox().getRightPen().setLineColor(new Color(255,255,255));
			

			}
			textField.setBlankWhenNull(true);
			textField.setX(startX);
			
			// With a title, the column cells sit at y 23, below the 20 high icon and title box;
			// without one they sit at y 1 in the 2 high band.
			if (!header_text.trim().equals("")) {
				textField.setY(23);
			}
			else {
				textField.setY(1);
			}
			
			
			textField.setWidth(width);
			// Height 0 with stretch-with-overflow lets the cell grow to fit its header text.
			textField.setHeight(0);
			textField.setStyle(boldStyle);
			textField.setMode(ModeEnum.OPAQUE);
			textField.setHorizontalTextAlign(HorizontalTextAlignEnum.CENTER);
			textField.setBackcolor(new Color(210, 229, 246));//Light blue header background
			textField.setForecolor(new Color(0, 0, 0));
			
			expression = new JRDesignExpression();
			expression.setValueClass(String.class);
			expression.setText(JasperExpressionUtil.getHeaderExpression(jd, c.DISPLAY_NAME));

			textField.setExpression(expression);
			
			band.addElement(textField);
			// Cells are placed edge to edge, so each x is the sum of the widths before it.
			startX = startX + width;
			

		}
		//Adding Header Icon
		summaryHeaderIcon= SDDataManager.getInstance().getRootDir() + "custom" + File.separator + "customimages" + File.separator + summaryHeaderIcon;
		if(summaryHeaderIcon!= null && (new File(summaryHeaderIcon)).isFile())
		{
			try{
				// A failure while building the image is printed, and the rest of the header is
				// still built.
				JRDesignImage jimage = new JRDesignImage(new JRBaseReport());
				jimage.setX(0);
				jimage.setY(0);
				jimage.setWidth(25);
				jimage.setHeight(20);
				jimage.setMode(ModeEnum.OPAQUE);
				jimage.setPositionType(PositionTypeEnum.FLOAT);							
				jimage.setBackcolor(new Color(255,255,191));
				jimage.getLineBox().getLeftPen().setLineWidth(border);
				jimage.getLineBox().getTopPen().setLineWidth(border);
				jimage.getLineBox().getBottomPen().setLineWidth(border);
				jimage.getLineBox().getLeftPen().setLineColor(new Color(252, 199, 153));
				jimage.getLineBox().getTopPen().setLineColor(new Color(252, 199, 153));
				jimage.getLineBox().getBottomPen().setLineColor(new Color(252, 199, 153));
				jimage.getLineBox().setLeftPadding(5);
				jimage.getLineBox().setRightPadding(5);
				jimage.setVerticalImageAlign(VerticalImageAlignEnum.MIDDLE);
				jimage.setScaleImage(ScaleImageEnum.RETAIN_SHAPE);
				
				expression = new JRDesignExpression();
				expression.setValueClass(String.class);
				// The path becomes a quoted Java string literal inside the expression, escaped by
				// getSafeJavaStringLiteral.
				expression.setText("\"" + JasperExpressionUtil.getSafeJavaStringLiteral(summaryHeaderIcon) + "\"");
				
				jimage.setExpression(expression);
				band.addElement(jimage);
				
			}catch(Exception e){
				e.printStackTrace();
			}
			startX = 25;
		}
		else {
			startX = 1;
		}
		
		//If Report Header Text is provided, add the textfield and fill it with the provided text
		if (!header_text.trim().equals("")) {

			textField = new JRDesignTextField();
			textField.setStretchWithOverflow(true);
			textField.setPositionType(PositionTypeEnum.FLOAT);
			textField.getLineBox().setTopPadding(2);
			textField.getLineBox().setBottomPadding(2);
			textField.setBlankWhenNull(true);
			// x 26 places the title box just right of the 25 wide icon slot, whether or not the
			// icon was drawn.
			textField.setX(26);
			textField.setY(0);
			textField.setWidth(170);
			textField.setHeight(20);
			textField.setStyle(boldStyle);
			textField.setMode(ModeEnum.OPAQUE);
			textField.setHorizontalTextAlign(HorizontalTextAlignEnum.CENTER);
			textField.setBackcolor(new Color(255,255,191));
			textField.setForecolor(new Color(49,101,172));
			textField.getLineBox().getRightPen().setLineWidth(border);
			textField.getLineBox().getTopPen().setLineWidth(border);
			textField.getLineBox().getBottomPen().setLineWidth(border);
			textField.getLineBox().getLeftPen().setLineWidth(border);
			textField.getLineBox().getRightPen().setLineColor(new Color(252, 199, 153));
			textField.getLineBox().getTopPen().setLineColor(new Color(252, 199, 153));
			textField.getLineBox().getLeftPen().setLineColor(new Color(252, 199, 153));
			textField.getLineBox().getBottomPen().setLineColor(new Color(252, 199, 153));
			
			expression = new JRDesignExpression();
			expression.setValueClassName("java.lang.String");
			//Adding two spaces for the text
			expression.setText("\"  \" + " + JasperExpressionUtil.getHeaderExpression(jd, header_text));
			textField.setExpression(expression);

			band.addElement(textField);
		}
		
		// Undoes the earlier minus 10, so column_width again equals max_width minus 40.
		this.column_width = this.column_width + 10;
		jd.setPageHeader(band);
		
	}

	/**
	 * The column width is kept 40 below the page width, so 600 gives a page 600 wide with columns
	 * 560 wide.
	 */
	private void setMaxWidth(int tmpMaxWidth) throws Exception{
		this.max_width = tmpMaxWidth;
		this.column_width = tmpMaxWidth-40;
		jd.setColumnWidth(this.column_width);
		jd.setPageWidth(max_width);
	}
	
	
	/**
	 * Only records the column; addDetails builds the group from it, so this must be called before
	 * addDetails.
	 */
	public void addGroupColumn(ColumnData cd) throws Exception{
		
		this.group_column = cd;
	}
		
	/**
	 * Adds a group that starts a new section whenever the column's value changes, with an 18 high
	 * grey header band showing that value. Date columns are grouped by TimeFormat.getYearMonthDay
	 * of the field, so rows from the same day share one group and the header prints with pattern
	 * yyyy-MM-dd.
	 */
	private void addGroup(ColumnData cd)throws Exception{
		
		JRDesignGroup group = new JRDesignGroup();
		
		group.setName("By" + JasperExpressionUtil.getColumnIdentifier(cd));
		group.setMinHeightToStartNewPage(-1);
		
		JRDesignExpression expression = new JRDesignExpression();
		if("java.util.Date".equals(cd.DATA_TYPE)){
			expression.setValueClassName("java.util.Date");
			expression.setText("com.adventnet.servicedesk.reports.utils.TimeFormat.getYearMonthDay($F{"+ JasperExpressionUtil.getColumnIdentifier(cd) +"})");
		} else {
			expression.setValueClassName(cd.DATA_TYPE);
			expression.setText("$F{"+ JasperExpressionUtil.getColumnIdentifier(cd) +"}");
		}
		group.setExpression(expression);
		
		JRDesignBand band = new JRDesignBand();
		band.setHeight(18);
		
		JRDesignTextField textField = new JRDesignTextField();
		
		textField.setBlankWhenNull(true);
		textField.setX(0);
		textField.setY(0);
		// The group header spans the page width less 14, so max_width must already be set by
		// addFields.
		textField.setWidth(max_width-14);
		textField.setHeight(17);
		textField.setMode(ModeEnum.OPAQUE);
		textField.setBackcolor(new Color(218, 215, 215));
		textField.setForecolor(new Color(45, 87, 147));
		textField.setHorizontalTextAlign(HorizontalTextAlignEnum.LEFT);
		textField.setStyle(this.boldStyle);
		
		float border = 1f;
		textField.getLineBox().getLeftPen().setLineWidth(border);
		textField.getLineBox().getLeftPen().setLineColor(new Color(172, 213, 238));
		textField.getLineBox().getRightPen().setLineWidth(border);
		textField.getLineBox().getRightPen().setLineColor(new Color(172, 213, 238));
		
		expression = new JRDesignExpression();
		if("java.util.Date".equals(cd.DATA_TYPE)){
			expression.setValueClassName("java.util.Date");
			expression.setText("com.adventnet.servicedesk.reports.utils.TimeFormat.getYearMonthDay($F{"+ JasperExpressionUtil.getColumnIdentifier(cd) +"})");
			textField.setPattern("yyyy-MM-dd");
		}else if ("java.lang.String".equals(cd.DATA_TYPE)){
			expression.setValueClassName(cd.DATA_TYPE);
			expression.setText("$F{"+ JasperExpressionUtil.getColumnIdentifier(cd) +"} == null ? \" "+ JasperExpressionUtil.getSafeJavaStringLiteral(this.default_null_value)+"\" : \" \" + $F{"+ JasperExpressionUtil.getColumnIdentifier(cd) +"}");
		}else if ("javax.lang.Text".equals(cd.DATA_TYPE)||"java.lang.Object".equals(cd.DATA_TYPE)){
			expression.setValueClassName("java.lang.String");
			expression.setText("$F{"+ JasperExpressionUtil.getColumnIdentifier(cd) +"} == null ? \" "+ JasperExpressionUtil.getSafeJavaStringLiteral(this.default_null_value)+"\" : \" \" + $F{"+ JasperExpressionUtil.getColumnIdentifier(cd) +"}");
		}else {
			expression.setValueClassName(cd.DATA_TYPE);//Column data type as a class property
			expression.setText("$F{"+ JasperExpressionUtil.getColumnIdentifier(cd) +"}");		
		}
		
		textField.setExpression(expression);
		band.addElement(textField);
		JRDesignSection d_section = (JRDesignSection)group.getGroupHeaderSection();
		d_section.addBand(band);
		
		this.jd.addGroup(group);
	}
	
	/**
	 * Declares one report field per column id, mapping the column's DATA_TYPE to the value class
	 * the query returns. Dates, memory sizes and times arrive as Long, and text and Object columns
	 * as String.
	 */
	public void addFields(ArrayList columnIds, int tmpMaxWidth)throws Exception{
		
		int startX = 0,startY = 20,width = 0,height = 15;
		startX = startX + width;
		width = 35;
		// A null or empty list returns before setMaxWidth, leaving the page width unset.
		if(columnIds==null || columnIds.size()<=0){
			return;
		}
		
		JRDesignField field = null;
		ColumnData c = null;
		int size = columnIds.size();
		max_width = tmpMaxWidth;
		setMaxWidth(max_width);
		for(int i=0;i<size;i++){
			
			field = new JRDesignField();
			c =(ColumnData) this.col_details.get(columnIds.get(i)); 
			if("java.util.Date".equals(c.DATA_TYPE) || "javax.lang.Memory".equals(c.DATA_TYPE)){
				field.setValueClassName("java.lang.Long");
				
			}else if ("javax.lang.Text".equals(c.DATA_TYPE)||"java.lang.Object".equals(c.DATA_TYPE)){
				field.setValueClassName("java.lang.String");
			}else if ("java.sql.Time".equals(c.DATA_TYPE)) {
				field.setValueClassName("java.lang.Long");				
			}
			else if ("java.lang.String".equals(c.DATA_TYPE)) {
				field.setValueClassName("java.lang.String");				
			}
			
			else field.setValueClassName(c.DATA_TYPE);
        
			JasperExpressionUtil.configureColumn(field, c, true);
			
			// A field the design rejects, such as one whose name is already declared, is printed
			// and skipped, so the remaining fields are still added.
			try {
				jd.addField(field);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public int getMaxWidth(){
		
		return this.max_width;
	}

	/**
	 * Creates the five named styles and picks the PDF font by locale: fixed CJK fonts and
	 * encodings for ja and zh. Any other locale uses the FontName, Encoding and Embedded entries
	 * of the map from ReportUtil.applyOtherLanguageStyle. All styles then take their font family
	 * from CSSUtil and differ only in size, bold and italic.
	 */
	private void addStyle() throws Exception{
		
		this.normalStyle = new JRDesignStyle();
		this.boldStyle = new JRDesignStyle();
		this.italicStyle = new JRDesignStyle();
		this.titleBoldStyle = new JRDesignStyle();
		this.bigBoldStyle = new JRDesignStyle();
		
		if("ja".equals(this.locale)){
			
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
			
		}else if("zh".equals(this.locale)){
			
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
		else
		{
			HashMap fontStyle=ReportUtil.getInstance().applyOtherLanguageStyle(this.locale);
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
		
		String fontFamily =  CSSUtil.getInstance().getFontFamily();
		
		this.normalStyle.setName("Arial_Normal");
		// The normal style is the design default, used by any element without a style of its own.
		this.normalStyle.setDefault(true);
		this.normalStyle.setFontName(fontFamily);
		this.normalStyle.setFontSize(10f);
		jd.addStyle(this.normalStyle);
		
		this.boldStyle.setName("Arial_Bold");
		this.boldStyle.setFontName(fontFamily);
		this.boldStyle.setFontSize(11f);
		this.boldStyle.setBold(true);
		jd.addStyle(this.boldStyle);

		this.italicStyle.setName("Arial_Italic");
		this.italicStyle.setFontName(fontFamily);
		this.italicStyle.setFontSize(10f);
		this.italicStyle.setItalic(true);
		jd.addStyle(this.italicStyle);
		
		this.titleBoldStyle.setName("Arial_Bold_title");
		this.titleBoldStyle.setFontName(fontFamily);
		this.titleBoldStyle.setFontSize(14f);
		this.titleBoldStyle.setBold(true);
		jd.addStyle(this.titleBoldStyle);
		
		this.bigBoldStyle.setName("Arial_bigBold");
		this.bigBoldStyle.setFontName(fontFamily);
		this.bigBoldStyle.setFontSize(20f);
		this.bigBoldStyle.setBold(true);
		jd.addStyle(this.bigBoldStyle);
	}
	
	/*
	 * param_type argument here should have full classname
	 * since it is passed as it is to JasperReports
	 */
	public void addParameter(String param_name,String param_type)throws Exception{
		
		// Besides the given parameter, this always declares fromdate and todate as Long and title
		// as String. A second call would declare fromdate again, which JasperDesign rejects as a
		// duplicate, so it runs once per design.
		JRDesignParameter parameter = new JRDesignParameter();
		parameter.setName("fromdate");
		parameter.setValueClass(Long.class);
		jd.addParameter(parameter);
		 
		parameter = new JRDesignParameter();
		parameter.setName("todate");
		parameter.setValueClass(Long.class);
		jd.addParameter(parameter);
		
		parameter = new JRDesignParameter();
		parameter.setName("title");
		parameter.setValueClass(String.class);
		jd.addParameter(parameter);
		
		parameter = new JRDesignParameter();
		// The name goes through JasperExpressionUtil.getFieldIdentifier, while param_type is used
		// verbatim as the class name.
		parameter.setName(JasperExpressionUtil.getFieldIdentifier(param_name));
		parameter.setValueClassName(param_type);
		
		jd.addParameter(parameter);
	}
	
	public void addQuery(String qry) throws Exception{
				
		// Replaces any earlier query; the fields declared by addFields are filled from the columns
		// this query returns.
		JRDesignQuery query = new JRDesignQuery();
		query.setText(qry);
		jd.setQuery(query);
	}
	
	public void setSummaryHeaderIcon(String summaryHeaderIcon){
		this.summaryHeaderIcon=summaryHeaderIcon;
	}
	
	public void addDetails(ArrayList cd, int tmpMaxWidth)throws Exception{
		
		// With module null, the billing exception in the Double branch never applies, so Total
		// Cost always shows its currency amount or a dash.
		addDetails(cd,tmpMaxWidth,null,null);
	}
	
	/**
	 * Builds the whole body in order: fields and page width, then the group, then the page header,
	 * which sets excess_width. It then adds one detail cell per column to a 3 high band that
	 * stretches with its cells. A null list returns without adding anything.
	 */
	public void addDetails(ArrayList cd, int tmpMaxWidth,String reportTitle,String module)throws Exception{
		
		if(cd==null)
			return;
		addFields(cd,tmpMaxWidth);
		
		if(this.group_column!=null){
			addGroup(this.group_column);
			// The group column is taken out of cd itself, so it shows only in the group header and
			// not as a header or detail column; the caller's list is changed too.
			cd.remove(this.group_column.COLUMN_ID);
		}
		
		addPageHeader(cd);
		JRDesignBand band = new JRDesignBand();
		band.setHeight(3);
		// Under MSP or SCP a detail row is kept whole instead of being split across pages.
		if (ServiceDeskUtil.getInstance().isMSPOrSCP()) {
			band.setSplitType(SplitTypeEnum.PREVENT);
		}
		
		int size = cd.size();
		JRDesignTextField textField = null;
		ColumnData c = null;
		int startX=0,startY=0,width=0;
		String type = null,element=null;
		JRDesignExpression expression = null;

		HorizontalTextAlignEnum alignment = null;
		
		for(int i=0;i<size;i++){
			//By default make all detail columns to be right aligned except text values
			alignment = HorizontalTextAlignEnum.RIGHT;
			c = (ColumnData)this.col_details.get(cd.get(i));
			
			element = "$F{" + JasperExpressionUtil.getColumnIdentifier(c) + "}";
			type = c.DATA_TYPE;
			
			expression = new JRDesignExpression();
			
			// Null numbers print as 0.
			if("java.lang.Integer".equals(type)){
				width = numberfield_size + excess_width;
				expression.setText(element+" == null ? new Integer(0) : "+element);
			} else if("java.lang.Long".equals(type)){
				width = numberfield_size + excess_width;
				expression.setText(element+" == null ? new Long(0) : "+element);
			} else if("javax.lang.Memory".equals(type)){
				type = "java.lang.String";
				width = numberfield_size + excess_width;
				expression.setText(element + " == null ? new Long(0) + \" b  \": com.adventnet.servicedesk.reports.utils.ReportUtil.convert("+ element + ".longValue())");
			} else if("java.lang.String".equals(type)){
				alignment = HorizontalTextAlignEnum.LEFT;
				width = textfield_size + excess_width;
				expression.setText(element+" == null || "+element+".trim().equals(\"\") ? \"  \" + \""+ JasperExpressionUtil.getSafeJavaStringLiteral(this.default_null_value)+"\" : \"  \" + "+element+".replaceAll(\"\\\\<.*?\\\\>\",\"\").toString()");
			}else if ("javax.lang.Text".equals(type)||"java.lang.Object".equals(type)){
				// Text and object columns get the same null and tag handling at double width; the
				// value class becomes String because the expression always yields one.
				alignment = HorizontalTextAlignEnum.LEFT;
				width = textfield_size;
				width = width*2;
				type = "java.lang.String";
				expression.setText(element+" == null || "+element+".trim().equals(\"\") ? \"  \" + \""+ JasperExpressionUtil.getSafeJavaStringLiteral(this.default_null_value)+"\" : \"  \" + "+element+".replaceAll(\"\\\\<.*?\\\\>\",\"\")");
				width = width+excess_width;
			} else if("java.lang.Double".equals(type)){
				
				width = numberfield_size + excess_width;
				String currency = ServiceDeskUtil.getInstance().getDefaultCurrency();
 				String df ="\" "+ JasperExpressionUtil.getSafeJavaStringLiteral(currency)+"\"+"+DefaultReportCustomizer.formatDoubleCell(element); 						
 				expression.setText(element+" == null ? new Double(0.0) : "+element);
 				// The && binds only to the Total Cost test. Operational Cost, Purchase Cost and
 				// Current Book Value always show the currency and formatted amount, or - for null
 				// or 0. Total Cost does the same except in the billing reports module under MSP or
 				// SCP, where it keeps the 0.0 default.
 				if((!ServiceDeskUtil.getInstance().isMSPOrSCP() || !"sdp.reports.customReport.billingreports".equals(module)) && c.DISPLAY_NAME.equals("Total Cost")|| c.DISPLAY_NAME.equals("Operational Cost") ||  c.DISPLAY_NAME.equals("Purchase Cost") || c.DISPLAY_NAME.equals("Current Book Value")) {
 					//Cost values that are missing or 0 are displayed as "-"
 					expression.setText(element+" != null && "+element+" != 0 ? ( "+ df +") : \"-\"");
 				} 
			} else if("java.sql.Time".equals(type)){
				width = timefield_size + excess_width;
				expression.setText("com.adventnet.servicedesk.reports.utils.TimeFormat.format("+element+")");
				//The formatted time is a String, so the value class is set to String
				type = "java.lang.String";
			}else if("java.util.Date".equals(type)){
				width = datefield_size + excess_width;
				// The pattern is sanitized again here, so it still falls back to the default if
				// needed. A null or 0 value prints the null label, so 0 gives Not Assigned; a date
				// is written in the user's time zone.
				expression.setText(ReportUtil.getInstance().getExpressionTextTimeZoneBased(element, this.default_null_value, ReportUtil.sanitizeDateFormat(this.dformat, "MM-dd-yyyy HH:mm")));
                                type = "java.lang.String";
			}else if("java.lang.Boolean".equals(type)){
				width = numberfield_size + excess_width;
				expression.setText("Boolean.FALSE.equals("+element+") ? new Boolean(false):new Boolean(true)");
			}
			
			textField = new JRDesignTextField();		
			
			textField.setStretchWithOverflow(true);
			textField.setPositionType(PositionTypeEnum.FLOAT);
			// Cells stretch to the band height, so every cell in a row matches the tallest one and
			// the grid lines meet.
			textField.setStretchType(StretchTypeEnum.RELATIVE_TO_BAND_HEIGHT);
			
			
			// Prints the cell again when a row's content carries over onto the next page.
			textField.setPrintWhenDetailOverflows(true);
			textField.getLineBox().setTopPadding(2);
			textField.getLineBox().setBottomPadding(2);
			
			float border = 1f;
			// Only the first cell gets a left border; every cell draws its own bottom and right
			// border, closing the grid.
			if(i == 0){
				textField.getLineBox().getLeftPen().setLineWidth(border);
				textField.getLineBox().getLeftPen().setLineColor(new Color(172, 213, 238));
			}
			textField.getLineBox().getBottomPen().setLineWidth(border);
			textField.getLineBox().getBottomPen().setLineColor(new Color(172, 213, 238));
			textField.getLineBox().getRightPen().setLineWidth(border);
			textField.getLineBox().getRightPen().setLineColor(new Color(172, 213, 238));
			
			textField.setPositionType(PositionTypeEnum.FLOAT);
			textField.setBlankWhenNull(true);
			textField.setX(startX);
			textField.setY(startY);
			textField.setWidth(width);
			// Height 0 lets each cell grow from nothing to the size of its text.
			textField.setHeight(0);
			textField.setHorizontalTextAlign(alignment);
			if(ServiceDeskUtil.getInstance().isMSPOrSCP())
			{
				textField.setVerticalTextAlign(VerticalTextAlignEnum.TOP);
			}
			textField.setStyle(normalStyle);
			textField.setForecolor(new Color(0, 0, 0));
			textField.setBackcolor(new Color(255, 255, 255));
			
			// type was switched to String in the memory, text, time and date branches, so the
			// value class matches the formatted result.
			expression.setValueClassName(type);
			textField.setExpression(expression);
			band.addElement(textField);
			
			// Uses the same per-type widths plus excess_width as addPageHeader, so each detail
			// cell sits under its header.
			startX = startX + width;
			
		}
		
		// The single detail band is added to the design's detail section.
		JRDesignSection d_section = (JRDesignSection) jd.getDetailSection();
        d_section.addBand(band);
	}
	
}
