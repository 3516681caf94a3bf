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
package com.adventnet.servicedesk.reports.utils;
import com.calvodex.servicedesk.reports.utils.JasperExpressionUtil;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;

import net.sf.jasperreports.engine.JRBand;
import net.sf.jasperreports.engine.design.JRDesignBand;
import net.sf.jasperreports.engine.design.JRDesignExpression;
import net.sf.jasperreports.engine.design.JRDesignLine;
import net.sf.jasperreports.engine.design.JRDesignStaticText;
import net.sf.jasperreports.engine.design.JRDesignStyle;
import net.sf.jasperreports.engine.design.JRDesignTextField;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.type.HorizontalTextAlignEnum;
import net.sf.jasperreports.engine.type.ModeEnum;

import org.json.JSONObject;

public class SetupReportPage 
{
	/** JasperDesign object*/
	private JasperDesign jd = null;
	/**
	 * Second design that receives its own clone of the summary band, and only when customizedExcel
	 * is true; otherwise it is not touched here.
	 */
	private JasperDesign excelJasperDesign = null;
	private boolean customizedExcel = false;
	/**
	 * Style applied to every label and every value in the summary band, so all summary text shares
	 * one font setting.
	 */
	private JRDesignStyle boldStyle = null;
	/**
	 * Maps each entry of ch to its ColumnData; a key with no mapping is skipped entirely,
	 * including the x advance, so later values shift left by that column's width.
	 */
	private HashMap col_details = null;
	
	/**
	 * Width given to the heading text and the rule; it starts at 0, so both are zero-width unless
	 * it is assigned before addReportFooter runs.
	 */
	private int column_width = 0;
	/**
	 * Per-type widths added to startX for every resolved column, whether or not it gets a value,
	 * so each value lands under its column: String 130, Text/Clob/Object 190, Date 100, Time 100,
	 * Memory and all other types 60.
	 */
	private int stextfield_size = 130;
	private int textfield_size = 190;
	private int datefield_size = 100;
	private int timefield_size = 100;
	private int numberfield_size = 60;
	/**
	 * Label texts written at x 0 of each aggregate row and in the heading; the values here are the
	 * defaults.
	 */
	private String counti18n = "Count";
	private String sumi18n = "Sum";
	private String avgi18n = "Avg";
	private String mini18n = "Min";
	private String maxi18n = "Max";
	private String reportSummaryi18n = "Report Summary";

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
			   						String timeFormatterClass = "com.adventnet.servicedesk.reports.utils.TimeFormat.format";
									// The method name is spliced into the expression text, so
									// TimeFormat.format is invoked at fill time on the summed
									// variable and produces a String.
									expression.setText(timeFormatterClass+"($V{report_" + JasperExpressionUtil.getColumnIdentifier(c) + "_sum})");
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
									String timeFormatterClass = "com.adventnet.servicedesk.reports.utils.TimeFormat.format";
									expression.setText(timeFormatterClass + "($V{report_" + JasperExpressionUtil.getColumnIdentifier(c) + "_avg})");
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
									String timeFormatterClass = "com.adventnet.servicedesk.reports.utils.TimeFormat.format";
		   				 			expression.setText(timeFormatterClass+"($V{report_" + JasperExpressionUtil.getColumnIdentifier(c) + "_min})");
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
									String timeFormatterClass = "com.adventnet.servicedesk.reports.utils.TimeFormat.format";
		   				 			expression.setText(timeFormatterClass+"($V{report_" + JasperExpressionUtil.getColumnIdentifier(c) + "_max})");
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
}
