/*
 * Builds report-wide JasperReports aggregate variables (count, sum, average, lowest, highest) for
 * chosen columns and adds them to the main design and, when enabled, to a separate Excel design.
 * Each column key in the caller's lists is looked up in col_details to get its ColumnData. The
 * column's DATA_TYPE, and for most aggregates its client_meta_info_type, decide the variable's
 * value class and the field expression it reads. setReportVariables reads jd and col_details, so
 * both must be assigned before it runs, and excelJasperDesign must be too when customizedExcel is
 * true.
 */
package com.adventnet.servicedesk.reports.utils;

import com.calvodex.servicedesk.reports.utils.JasperExpressionUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.design.JRDesignExpression;
import net.sf.jasperreports.engine.design.JRDesignVariable;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.type.CalculationEnum;

public class SetupReportPage
{
	/**
	 * Main report design; every aggregate variable is added here first.
	 */
	private JasperDesign jd = null;
	
	/**
	 * Second design that receives a clone of each variable, used only when customizedExcel is
	 * true.
	 */
	private JasperDesign excelJasperDesign = null;
	
	private boolean customizedExcel = false;

	/**
	 * Maps the entries of the aggregate lists to ColumnData; keys with no entry are skipped
	 * silently.
	 */
	private HashMap col_details = null;

	private String logo="CompanyLogo.gif";
	/**
	 * Stored as given, with no type check; nothing in this class reads it back.
	 */
	private Object dateColumn = null;
	
	private static Logger logger = Logger.getLogger(SetupReportPage.CLASS_NAME);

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
						// Text-like types are held as String; a count needs no numeric type.
						data_type = "java.lang.String";
					}
					else if("javax.lang.Memory".equals(data_type))
					{
						data_type = "java.lang.Long";
					}
					else
					{
						expression.setText("$F{"+JasperExpressionUtil.getColumnIdentifier(c)+"}");
					}
					variable = new JRDesignVariable();
					// Names follow report_<column identifier>_<suffix>, so one column may carry
					// all five aggregates without a name clash.
					variable.setName("report_"+JasperExpressionUtil.getColumnIdentifier(c)+"_cnt");
					variable.setValueClassName(data_type);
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
				// The min and max loops repeat the sum loop's type mapping exactly; a change to
				// one branch usually has to be copied to all of them.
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
}
