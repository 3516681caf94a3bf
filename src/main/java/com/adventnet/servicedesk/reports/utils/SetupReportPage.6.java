/*
 * Builds the page-header band of a JasperReports design, with one bold, opaque header text field
 * per report column placed left to right. One overload reads the columns from JDBC result-set
 * metadata and the other from a list of keys looked up in col_details. Both share the size fields,
 * style and customizer held on the instance, so jd, boldStyle, customizeObj or col_details must be
 * set before either is called. The finished band replaces the page header of jd. When
 * customizedExcel is true, a clone of the band also becomes the page header of excelJasperDesign.
 */
package com.adventnet.servicedesk.reports.utils;

import com.adventnet.servicedesk.common.StringUtil;
import com.calvodex.servicedesk.reports.utils.JasperExpressionUtil;
import com.calvodex.servicedesk.reports.utils.ReportExporterConstants;

import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

import net.sf.jasperreports.engine.JRBand;
import net.sf.jasperreports.engine.design.JRDesignBand;
import net.sf.jasperreports.engine.design.JRDesignExpression;
import net.sf.jasperreports.engine.design.JRDesignStyle;
import net.sf.jasperreports.engine.design.JRDesignTextField;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.type.HorizontalTextAlignEnum;
import net.sf.jasperreports.engine.type.ModeEnum;
import net.sf.jasperreports.engine.type.PositionTypeEnum;
import net.sf.jasperreports.engine.type.StretchTypeEnum;

public class SetupReportPage
{
	/**
	 * Default width for CLOB, BLOB and plain Object columns; stextfield_size is the narrower
	 * default used for ordinary strings and timestamps.
	 */
	private int textfield_size = 190;
	/**
	 * While true, no leading summary cell is drawn and the first column header starts at x = 0.
	 */
	private boolean summaryDisabled = true;
	private DefaultReportCustomizer customizeObj = null;
	private JasperDesign jd = null,excelJasperDesign =null;
	private boolean customizedExcel=false;
	private int datefield_size = 100;
    private int timefield_size = 100;
	private int numberfield_size = 60;
	private int stextfield_size = 130;
	private JRDesignStyle boldStyle = null;
	/**
	 * Maps each entry of the list passed to the second overload to its ColumnData; keys without an
	 * entry produce no header cell.
	 */
	private HashMap col_details = null;
	/**
	 * A 3-unit right border, drawn in white on every header cell, gives a visible gap between
	 * neighbouring cells on the coloured background.
	 */
	float right_border= 3f;
	/**
	 * Holds 1-based JDBC column indexes as Integer objects; columns listed here get the date width
	 * when their class matches none of the named types.
	 */
	private Vector dateColIndex=null;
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
    public void addPageHeader(ArrayList mhr,boolean comment) throws Exception{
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
	    for(int i=0;i<mhr.size();i++){
	    	HorizontalTextAlignEnum aligntype=  HorizontalTextAlignEnum.LEFT;
	    	// A null lookup skips the item completely, and startX is not advanced, so missing
	    	// entries leave no empty slot.
	    	c = (ColumnData)col_details.get(mhr.get(i));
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
    
        
}
