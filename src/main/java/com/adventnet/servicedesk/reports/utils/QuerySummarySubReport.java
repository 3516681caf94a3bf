/*
 * Builds a JasperReports design for a summary subreport, kept in one JasperDesign that every
 * method changes in place and getDesign returns. The constructor sets margins and registers five
 * locale-dependent styles. addParameter declares the parameters, and addQuery sets the query text.
 * addDetails is the main step: it declares fields and sizes the page, optionally adds one group,
 * builds the page header, then lays the detail cells out left to right. replaceNullValueAs and
 * addGroupColumn must come before addDetails, because their values are baked into expression text
 * and layout at that point.
 */
package com.adventnet.servicedesk.reports.utils;

import com.calvodex.servicedesk.reports.utils.JasperExpressionUtil;
import com.calvodex.servicedesk.setup.util.CSSUtil;

import java.awt.Color;
import java.util.HashMap;
import java.util.Vector;

import net.sf.jasperreports.engine.design.JRDesignBand;
import net.sf.jasperreports.engine.design.JRDesignExpression;
import net.sf.jasperreports.engine.design.JRDesignField;
import net.sf.jasperreports.engine.design.JRDesignGroup;
import net.sf.jasperreports.engine.design.JRDesignParameter;
import net.sf.jasperreports.engine.design.JRDesignQuery;
import net.sf.jasperreports.engine.design.JRDesignSection;
import net.sf.jasperreports.engine.design.JRDesignStyle;
import net.sf.jasperreports.engine.design.JRDesignTextField;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.type.HorizontalTextAlignEnum;
import net.sf.jasperreports.engine.type.PositionTypeEnum;
import net.sf.jasperreports.engine.type.StretchTypeEnum;

public class QuerySummarySubReport {

	/**
	 * The single design that every add method registers its styles, parameters, fields, groups and
	 * bands into.
	 */
	private JasperDesign jd = null;

	private JRDesignStyle normalStyle = null;
	private JRDesignStyle boldStyle = null;
	private JRDesignStyle italicStyle = null;
	private JRDesignStyle titleBoldStyle = null;
	private JRDesignStyle bigBoldStyle = null;

	/**
	 * Written into generated expressions at build time through getSafeJavaStringLiteral, so
	 * changing it after addDetails has no effect on the design.
	 */
	private String default_null_value = "Not Assigned";
	private String summary_header_icon = "sample_icon.gif";
	/**
	 * Maps the ids held in the callers' vectors to ColumnData; an id with no entry gives null, and
	 * the next DATA_TYPE read throws NullPointerException.
	 */
	private HashMap col_details = null;

	/**
	 * Base cell widths per kind of value; every detail cell adds excess_width on top of its base
	 * width.
	 */
	private int textfield_size = 100;
	private int datefield_size = 100;
	private int timefield_size = 100;
	private int numberfield_size = 100;
	
	/**
	 * max_width is the page width and column_width is that width minus 35, both set in
	 * setMaxWidth. excess_width is recomputed in addPageHeader from column_width, and again for
	 * the detail cells in addDetails.
	 */
	private int max_width	= 0;
	private int column_width = 0;
	private int excess_width = 0;
	
	private String locale = "en";
	private String header_text = " ";
	
	private ColumnData group_column = null; 
	
	/**
	 * The locale is assigned before addStyle runs, because addStyle picks the PDF fonts from it.
	 */
	public QuerySummarySubReport(String locale, HashMap col_details) throws Exception
	{
			this.col_details = col_details;
			this.locale = locale;

			// creating jasper design to be used across the all API's
			jd = new JasperDesign();
			jd.setName("QuerySummarySubReport");
			// initializing design properties
			jd.setPageHeight(842);
			jd.setColumnSpacing(0);
			jd.setLeftMargin(4); 
			jd.setRightMargin(4);
			jd.setTopMargin(0);
			jd.setBottomMargin(5);
			
			addStyle();					
	}

	public JasperDesign getDesign() throws Exception
	{
		return jd;
	}
	
	public void replaceNullValueAs(String default_null_value) { this.default_null_value = default_null_value; }
	public void setHeaderText(String header_text) { this.header_text = header_text; }
	
	/**
	 * Computes excess_width from column_width, so it needs addFields to have set the widths first.
	 * Example: a max width of 600 gives a column_width of 565, reduced to 555 here; 555 > 100, so
	 * excess = 555 - 100 + 36 = 491 and the header is 591 wide.
	 */
	public void addPageHeader() throws Exception
	{
		// setting page header
		JRDesignBand band = new JRDesignBand();
		band.setHeight(18);
		
		JRDesignTextField textField = null;        
        JRDesignExpression expression = null;
		ColumnData c = null;
		
		int startX = 0;
		int width = 0;
		
		// Reset on every call, so a column_width of 110 or less leaves no excess at all.
		excess_width = 0;
		column_width -= 10;
		if (column_width > textfield_size)
        	 excess_width = column_width - textfield_size + 36;

		byte border = 1;
		width = textfield_size + excess_width;
		
		// adding header level fields
		textField = new JRDesignTextField();
        textField.getLineBox().setLeftPadding(5);
        textField.setStretchWithOverflow(true); 
        textField.setPositionType(PositionTypeEnum.FLOAT);
		textField.setStretchType(StretchTypeEnum.NO_STRETCH);
		textField.getLineBox().setTopPadding(2);
		textField.getLineBox().setBottomPadding(2);
		textField.setBlankWhenNull(true);
		textField.setX(startX); 
		textField.setY(0); 
		textField.setWidth(width); 
	
		textField.setHeight(17);	
		textField.setStyle(boldStyle);
		textField.setHorizontalTextAlign(HorizontalTextAlignEnum.LEFT); 
		textField.setForecolor(new Color(0, 0, 0));
			
		expression = new JRDesignExpression();
        expression.setValueClassName("java.lang.String");	        
	    // Reads the HEADER parameter, which only addParameter declares, so that call must also be
	    // made on this design.
	    expression.setText("\" \" + $P{HEADER}");
		textField.setExpression(expression);
		band.addElement(textField);
		
		// Restores the 10 taken off above, so repeated calls do not shrink column_width.
		column_width += 10;
		jd.setPageHeader(band);
		
	}

	/**
	 * Example: 600 gives a page width of 600 and a column width of 565, both stored on the design
	 * and in the fields.
	 */
	private void setMaxWidth(int tmp_max_width) throws Exception
	{
		max_width = tmp_max_width;
		column_width = tmp_max_width - 35;
		jd.setColumnWidth(column_width);
		jd.setPageWidth(max_width);
	}
	
  	/**
  	 * Only records the column; the group and its header band are built later inside addDetails.
  	 */
  	public void addGroupColumn(ColumnData cd) throws Exception
	{
		group_column = cd;
	}

  	/**
  	 * The group breaks whenever its expression value changes between rows. Date columns are
  	 * declared as Long in addFields, so their value is first passed through
  	 * TimeFormat.getYearMonthDay.
  	 */
  	private void addGroup(ColumnData cd) throws Exception
	{
		
		JRDesignGroup group = new JRDesignGroup();
		group.setName("By"+JasperExpressionUtil.getColumnIdentifier(cd));
		group.setMinHeightToStartNewPage(-1);
        JRDesignExpression expression = new JRDesignExpression();
        String safeGroupFieldName = JasperExpressionUtil.getColumnIdentifier(cd);
        
        // setting the group expression
  	 	if ("java.util.Date".equals(cd.DATA_TYPE))
  	 	{
  	 		expression.setValueClassName("java.util.Date");
  	 		expression.setText("com.adventnet.servicedesk.reports.utils.TimeFormat.getYearMonthDay($F{"+safeGroupFieldName+"})");
  	 	}
  	 	else
  	 	{
  	 		// Typed as addFields declared the field.
  	 		expression.setValueClassName(jd.getFieldsMap().get(safeGroupFieldName).getValueClassName());
  	 		expression.setText("$F{"+safeGroupFieldName+"}");
  	 	}

  	 	group.setExpression(expression);
		
		// setting group header band
		JRDesignBand band = new JRDesignBand();
	
		band.setHeight(15);
		
		JRDesignTextField txt = new JRDesignTextField(); 
		 
		txt.getLineBox().setLeftPadding(5);
		txt.setBlankWhenNull(true);
		txt.setX(0);
		txt.setY(0);	
		// The group header spans the page width less 9, independent of the column count.
		txt.setWidth(max_width - 9);
		txt.setHeight(15);
		
		txt.setBackcolor(new Color(255,255,255));
		txt.setForecolor(new Color(45,87,147));
		
		txt.setHorizontalTextAlign(HorizontalTextAlignEnum.LEFT);
		txt.setStyle(boldStyle);
		
		byte border = 1;
	
		expression = new JRDesignExpression();            
		// 	set the design expression        
		if ("java.util.Date".equals(cd.DATA_TYPE))
		{
			expression.setValueClassName("java.util.Date");
  	 		expression.setText("com.adventnet.servicedesk.reports.utils.TimeFormat.getYearMonthDay($F{"+safeGroupFieldName+"})");
  	 		txt.setPattern("yyyy-MM-dd");
	   }
		else if ("java.lang.String".equals(cd.DATA_TYPE))
		{
			
			expression.setValueClassName(cd.DATA_TYPE);
			// A null string shows default_null_value; both branches prepend one space, so grouped
			// values share the same indent.
			expression.setText("$F{"+safeGroupFieldName+"} == null ? \" "+JasperExpressionUtil.getSafeJavaStringLiteral(default_null_value)+"\" : \" \" + $F{"+safeGroupFieldName+"}");	               			
			
		}
		else if ("javax.lang.Text".equals(cd.DATA_TYPE) || "java.lang.Object".equals(cd.DATA_TYPE))
		{
			// Text and Object columns are declared as String fields in addFields, so the header is
			// typed String too.
			expression.setValueClassName("java.lang.String");	       	
			expression.setText("$F{"+safeGroupFieldName+"} == null ? \" "+JasperExpressionUtil.getSafeJavaStringLiteral(default_null_value)+"\" : \" \" + $F{"+safeGroupFieldName+"}");	               			
		}
    	else
    	{

    		// Other types are shown as they are, typed as addFields declared the field; a null
    		// value stays blank through setBlankWhenNull.
    		expression.setValueClassName(jd.getFieldsMap().get(safeGroupFieldName).getValueClassName());
    		expression.setText("$F{"+safeGroupFieldName+"}");
		}
    	
	     txt.setExpression(expression);
	    
	     band.addElement(txt);
	     
		 ((JRDesignSection)group.getGroupHeaderSection()).addBand(band);
	     jd.addGroup(group);
	}	

	/**
	 * With a null or empty vector it returns before any width is set, so max_width and
	 * column_width keep their previous values.
	 */
	public void addFields(Vector col_ids, int tmp_max_width) throws Exception
	{	
	
	      int startX = 0;
		  int startY = 20;
		  int width = 0; 
		  int height = 15;
		
	      startX += width; 
		  width = 35; 	  
		  
		  // Adding fields according to the columns they have been selected
		  if (col_ids == null || col_ids.size() <= 0)
		  		return;

		  JRDesignField field = null;
		  ColumnData c = null;
		  
		  int size = col_ids.size();
		  max_width = tmp_max_width;
		  
		  setMaxWidth(max_width);
		  			
	      for (int i = 0; i < size; i++)
		  {
		  		field = new JRDesignField();
				c = (ColumnData)col_details.get(col_ids.get(i));

		  		// Date and Memory columns are declared as Long because the detail expressions call
		  		// longValue() on them; Time is Long too and is formatted by TimeFormat.format.
		  		if ("java.util.Date".equals(c.DATA_TYPE) || "javax.lang.Memory".equals(c.DATA_TYPE))
		  			field.setValueClassName("java.lang.Long");
		  		else if ("javax.lang.Text".equals(c.DATA_TYPE) || "java.lang.Object".equals(c.DATA_TYPE))
		  		{
		  			field.setValueClassName("java.lang.String");
		  		}
		  		else if ("java.sql.Time".equals(c.DATA_TYPE))
		  			field.setValueClassName("java.lang.Long");
		  		else if ("java.lang.String".equals(c.DATA_TYPE))
		  			field.setValueClassName("java.lang.String");
	  		else
	  			field.setValueClassName(c.DATA_TYPE);
					  		
	  		// The field is registered once configureColumn has filled it. Expressions elsewhere
	  		// refer to fields through getColumnIdentifier.
	  		JasperExpressionUtil.configureColumn(field, c, false);
	  		jd.addField(field);
		  }

	}
	
	public int getMaxWidth() {
		return max_width;
	}

	/**
	 * Japanese and Chinese get fixed, embedded PDF fonts and encodings. Every other locale reads
	 * FontName, Encoding and Embedded from ReportUtil's map, and a missing Embedded entry makes
	 * the Boolean unboxing throw NullPointerException. All five styles then share the CSSUtil font
	 * family, whatever their names say.
	 */
	private void addStyle() throws Exception
	{
		normalStyle = new JRDesignStyle();
		boldStyle = new JRDesignStyle();
		italicStyle = new JRDesignStyle();
		titleBoldStyle = new JRDesignStyle();
		bigBoldStyle = new JRDesignStyle();
		
		String fontfamily = null;
		
		if ("ja".equals(locale))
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

			bigBoldStyle.setPdfFontName("HeiseiKakuGo-W5");
			bigBoldStyle.setPdfEncoding("UniJIS-UCS2-H");
			bigBoldStyle.setPdfEmbedded(true);
		}
		else if("zh".equals(locale))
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

			bigBoldStyle.setPdfFontName("STSong-Light");
			bigBoldStyle.setPdfEncoding("UniGB-UCS2-H");
			bigBoldStyle.setPdfEmbedded(true);
		}
		else
		{
			HashMap map = ReportUtil.getInstance().applyOtherLanguageStyle(locale);					
			
			normalStyle.setPdfFontName((String)map.get("FontName"));
			normalStyle.setPdfEncoding((String)map.get("Encoding"));
			normalStyle.setPdfEmbedded((Boolean)map.get("Embedded"));

			boldStyle.setPdfFontName((String)map.get("FontName"));
			boldStyle.setPdfEncoding((String)map.get("Encoding"));
			boldStyle.setPdfEmbedded((Boolean)map.get("Embedded"));

			italicStyle.setPdfFontName((String)map.get("FontName"));
			italicStyle.setPdfEncoding((String)map.get("Encoding"));
			italicStyle.setPdfEmbedded((Boolean)map.get("Embedded"));

			titleBoldStyle.setPdfFontName((String)map.get("FontName"));
			titleBoldStyle.setPdfEncoding((String)map.get("Encoding"));
			titleBoldStyle.setPdfEmbedded((Boolean)map.get("Embedded"));

			bigBoldStyle.setPdfFontName((String)map.get("FontName"));
			bigBoldStyle.setPdfEncoding((String)map.get("Encoding"));
			bigBoldStyle.setPdfEmbedded((Boolean)map.get("Embedded"));
		}

		// Add the fontfamily according to the locale
		fontfamily = CSSUtil.getInstance().getFontFamily();
		
		String name = "Arial_Normal";
		normalStyle.setName(name);
		// Marks this style as the design's default style.
		normalStyle.setDefault(true);
		normalStyle.setFontName(fontfamily);
		normalStyle.setFontSize(10f);
		jd.addStyle(normalStyle);

		name = "Arial_Bold";
		boldStyle.setName(name);
		boldStyle.setFontName(fontfamily);
		boldStyle.setFontSize(11f);
		boldStyle.setBold(true);
		jd.addStyle(boldStyle);

		name = "Arial_Italic";
		italicStyle.setName(name);
		italicStyle.setFontName(fontfamily);
		italicStyle.setFontSize(10f);
		italicStyle.setItalic(true);
		jd.addStyle(italicStyle);	  		
		
		name = "Arial_Bold_title";
		titleBoldStyle.setName(name);
		titleBoldStyle.setFontName(fontfamily);
		titleBoldStyle.setFontSize(14f);
		titleBoldStyle.setBold(true);
		jd.addStyle(titleBoldStyle);

		name = "Arial_bigBold";
		bigBoldStyle.setName(name);
		bigBoldStyle.setFontName(fontfamily);
		bigBoldStyle.setFontSize(20f);
		bigBoldStyle.setBold(true);
		jd.addStyle(bigBoldStyle);

	}
	
	/**
	 * Its own arguments only add the optional group parameter; fromdate, todate, title and HEADER
	 * are declared on every call. Calling it twice declares the same names again, which
	 * JasperDesign rejects with an exception.
	 */
	public void addParameter(String param_name, String param_type) throws Exception
	{
		// Adding basic fields 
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

		// added for group by parameter and which needs to be passed through HashMap
		if(param_name != null && param_type != null) // local group parameter
		{
	  		parameter = new JRDesignParameter();
	  		parameter.setName(JasperExpressionUtil.getFieldIdentifier(param_name));
	  		parameter.setValueClassName(param_type);
	  		jd.addParameter(parameter);
		}

	  	parameter = new JRDesignParameter();
	  	parameter.setName("HEADER");
	  	parameter.setValueClass(String.class);
	  	jd.addParameter(parameter);         		
	
	}

	public void addQuery(String qry) throws Exception
	{
		JRDesignQuery query = new JRDesignQuery();
		query.setText(qry);
  	 	jd.setQuery(query);
	}
	
	public void setSummaryHeaderIcon(String summary_header_icon) { this.summary_header_icon = summary_header_icon; }
	
	/**
	 * Does nothing when the vector is null. The order of steps matters: fields and widths first,
	 * then the group, then the page header, and last the detail cells, which read excess_width.
	 */
	public void addDetails(Vector cd, int tmp_max_width) throws Exception
	{
		if (cd == null)
			return;

		// Every column is declared here, including the group column, so the group expression's
		// field reference resolves even though that column gets no detail cell.
		addFields(cd, tmp_max_width);

		// adding group if selected by user
		if (group_column != null)
		{
			addGroup(group_column);

			// removing the group column from the Detail band
			cd.remove(group_column.COLUMN_ID);
		}
		
		addPageHeader();
		// The detail cells share the width left beside their base widths, as in the summary
		// subreport, instead of each taking the page header's whole spare width.
		int base_width = 0;
		for (int i = 0; i < cd.size(); i++)
		{
			String column_type = ((ColumnData)col_details.get(cd.get(i))).DATA_TYPE;
			base_width += "javax.lang.Text".equals(column_type) || "java.lang.Object".equals(column_type) ? 2 * textfield_size : ("java.lang.String".equals(column_type) ? textfield_size : ("java.util.Date".equals(column_type) ? datefield_size : ("java.sql.Time".equals(column_type) ? timefield_size : numberfield_size)));
		}
		excess_width = cd.size() > 0 && column_width - 10 > base_width ? (column_width - 10 - base_width + 36) / cd.size() : 0;

		// setting the detail section
		JRDesignBand band = new JRDesignBand();
  		band.setHeight(20);

		int size = cd.size();
		JRDesignTextField textField = null;
		ColumnData c = null;
		int startX = 0;
		int startY = 0;
		int width = 0;
		byte border = 1;
		String type = null;
		String element = null;
		JRDesignExpression expression = null;
		
		for (int i = 0; i < size; i++)
		{	
			// Right alignment is the default, for numbers; only string, text and object columns
			// switch to left.
			HorizontalTextAlignEnum alignment = HorizontalTextAlignEnum.RIGHT;
			c = (ColumnData)col_details.get(cd.get(i));
			element = "$F{"+JasperExpressionUtil.getColumnIdentifier(c)+"}";
			type = c.DATA_TYPE;
			expression = new JRDesignExpression();                       

			if ("java.lang.Integer".equals(type))
			{
				width = numberfield_size + excess_width;
				// A null Integer or Long is shown as 0.
				expression.setText(element+" == null ? new Integer(0) : "+element);
			}
			else if("java.lang.Long".equals(type))
			{
				width = numberfield_size + excess_width;
				expression.setText(element+" == null ? new Long(0) : "+element);
			}
			else if("javax.lang.Memory".equals(type))
			{
				type = "java.lang.String";
				width = numberfield_size + excess_width;
				// Example: a stored 2048 shows as "2 MB  " and null as "0 MB  "; the value class
				// becomes String because the expression yields text.
				expression.setText(element+" == null ? new Long(0) + \" MB  \": ("+element+".longValue() / 1024l) + \" MB  \"");
			}
			
			else if ("java.lang.String".equals(type))
			{
				alignment = HorizontalTextAlignEnum.LEFT;
				width = textfield_size + excess_width;
				// A null or whitespace-only value shows default_null_value. Otherwise the regex
				// strips each angle-bracket tag lazily, so "<b>Hi</b>" becomes "Hi".
				expression.setText(element+" == null || "+element+".trim().equals(\"\") ? \""+JasperExpressionUtil.getSafeJavaStringLiteral(default_null_value)+"\" : "+element+".replaceAll(\"\\\\<.*?\\\\>\",\"\")");
			}	
			else if ("javax.lang.Text".equals(type) || "java.lang.Object".equals(type))
			{					
				alignment = HorizontalTextAlignEnum.LEFT;
				// Text and Object cells get double the base width before the excess: 200 + excess.
				width = textfield_size;
	  			width = (width*2);
	  			type = "java.lang.String";
	  			expression.setText(element+" == null || "+element+".trim().equals(\"\") ? \""+JasperExpressionUtil.getSafeJavaStringLiteral(default_null_value)+"\" : "+element+".replaceAll(\"\\\\<.*?\\\\>\",\"\")");	  			
	  			width += excess_width;
			}
			else if ("java.lang.Double".equals(type))
			{
				width = numberfield_size + excess_width;
				expression.setText(element+" == null ? new Double(0.0) : "+element);
			}
			else if ("java.sql.Time".equals(type))
			{
				width = timefield_size + excess_width;
				expression.setText("com.adventnet.servicedesk.reports.utils.TimeFormat.format("+element+")");
				type = "java.lang.String";
			}
			else if ("java.util.Date".equals(type))
			{
				width = datefield_size+excess_width;
				// The Long holds epoch milliseconds; null or 0 shows default_null_value, and
				// anything else is formatted as month-day-year with hours and minutes in the US
				// locale.
				expression.setText(element+" != null ? ( "+element+".longValue() == 0 ? \""+JasperExpressionUtil.getSafeJavaStringLiteral(default_null_value)+"\" : new SimpleDateFormat(\"MM-dd-yyyy HH:mm\", Locale.US).format(new java.util.Date("+element+".longValue())) ) : \""+JasperExpressionUtil.getSafeJavaStringLiteral(default_null_value)+"\"");
				type = "java.lang.String";
				
			}
			else if ("java.lang.Boolean".equals(type))
			{
				width = numberfield_size + excess_width;
				// Only an explicit FALSE shows false; null and TRUE both show true.
				expression.setText("Boolean.FALSE.equals("+element+") ? new Boolean(false):new Boolean(true)");
			}
				
			textField = new JRDesignTextField();
			textField.getLineBox().setLeftPadding(15);
			textField.getLineBox().setTopPadding(2);
			textField.getLineBox().setBottomPadding(2);
			textField.setStretchType(StretchTypeEnum.RELATIVE_TO_BAND_HEIGHT);

			// Box border
			textField.getLineBox().getBottomPen().setLineWidth((float)border);
			textField.getLineBox().getBottomPen().setLineColor(new Color(224,224,224));

			textField.setStretchWithOverflow(true); 
			textField.setPositionType(PositionTypeEnum.FLOAT);

			textField.setBlankWhenNull(true);
			textField.setX(startX); 
			textField.setY(startY); 
			textField.setWidth(width); 
			// Starting at height 0, each cell stretches to its content through
			// stretch-with-overflow, and the band height ties the row's cells together.
			textField.setHeight(0); 
			textField.setHorizontalTextAlign(alignment);	

			textField.setStyle(normalStyle);
			textField.setForecolor(new Color(0, 0, 0));
			textField.setBackcolor(new Color(255, 255, 255));
	
			// 	set the design expression        
			expression.setValueClassName(type);
			textField.setExpression(expression);
			band.addElement(textField);

			// Cells sit side by side. With two string columns of width 591, the second starts at x
			// = 591.
			startX += width;
		}

  		// setting the object in Detail Band
		((JRDesignSection)jd.getDetailSection()).addBand(band);
		// The id is appended at the end, not put back at its old index, so the caller's vector
		// order can change. An exception raised earlier leaves it removed.
		if (group_column != null)
		{
			// adding again group objects into the Detail band after all necessary calculations
			cd.add(group_column.COLUMN_ID);
		}
	}
}
