/*
 * Builds the source text of Java expressions, keyed by a column expression, that a report engine
 * evaluates per cell to replace null values with defaults and to format dates, numbers, memory
 * sizes, times and HTML text. It also supplies fixed styling values and per-column widths.
 * Caller-supplied default strings always pass through
 * JasperExpressionUtil.getSafeJavaStringLiteral before being embedded between quotes. The result
 * set metadata is only stored and handed back.
 */
package com.adventnet.servicedesk.reports.utils;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.reports.utils.JasperExpressionUtil;

import java.awt.Color;
import java.sql.ResultSetMetaData;

public class DefaultReportCustomizer {
	
	private ResultSetMetaData metaData=null;
	/**
	 * Passed as the last argument of every generated DoubleFormat call.
	 */
	private static final int MIN_PRECISION = 2;
    
	public static int getMinPrecision() {
		return MIN_PRECISION;
	}

    protected void setResultSetMetaData(ResultSetMetaData metaData) throws Exception
    {
    	this.metaData = metaData;
    }
    
	public ResultSetMetaData getResultSetMetaData() throws Exception
    {
    	return metaData;
    }
    
    /**
     * Delegates entirely to ReportUtil, which chooses the time-zone-aware expression for the given
     * JDBC type.
     */
    public String formatDateCell(String columnName, String defaultNullValue, String jdbcType, int index) throws Exception
    {
    	return ReportUtil.getInstance().getExpressionTextTimeZoneBased(columnName, defaultNullValue,jdbcType);
    }

	public String formatIntegerCell(String columnName, int index) throws Exception
	{
		// Both branches yield an Integer, so the expression keeps a numeric type; for "$F{n}" it
		// reads "$F{n} == null ? new Integer(0) : $F{n}".
		return columnName+ " == null ? new Integer(0) : " + 
					columnName;
	}

   public String formatBigDecimalCell(String columnName, int index) throws Exception
   {
   		// Unlike the Integer case, this yields a String, with "0" for null.
   		return columnName + " == null ? \"0\" : (" +
   					columnName + ".toString() + \"\")";  
   }	
   
   public String formatLongCell(String columnName, int index) throws Exception
   {
   		return columnName + " == null ? \"0\" : " + 
   					columnName+".toString()";
   }	   
   
   // Builds an expression that strips style blocks, Office conditional comments and HTML comments from the value
   public String formatStringCell(String columnName, String defaultNullValue, int index) throws Exception 
   {

    // The (?ims) flags make matching case-insensitive and let . cross line breaks, so style blocks
    // spanning several lines are removed. The conditional-comment patterns use greedy .*, so one
    // match runs from the first opening marker to the last endif marker. Blank or whitespace-only
    // values also get the default.
    return columnName + " == null || "+columnName+".trim().equals(\"\") ? \""+JasperExpressionUtil.getSafeJavaStringLiteral(defaultNullValue)+"\" : "+columnName+".replaceAll(\"(?ims)(<style(.*?)\\\\</style>)\",\" \").replaceAll(\"((?ims)<!--\\\\[if !mso)(.*)\\\\[endif\\\\]-->\", \" \").replaceAll(\"(?ims)(<!--\\\\[if gte mso)(.*)\\\\[endif\\\\]-->\", \" \").replaceAll(\"(?ims)\\\\&lt;!--(.*)--\\\\&gt;\" ,\"\").replaceAll(\"&quot;\",\"\\\"\").replaceAll(\"&nbsp;\",\"\")";

   }

   public String formatLongCell(String columnName, String defaultNullValue)
   {
   		// A non-null value is returned as is, not converted to a String.
   		return columnName + " == null ? \""+JasperExpressionUtil.getSafeJavaStringLiteral(defaultNullValue)+"\" : " + 
   					columnName;    
   }
   public String formatMemoryCell(String columnName, String defaultNullValue)
   {
   		// A null value shows the default followed by " b"; otherwise the column must offer
   		// longValue() for ReportUtil.convert.
   		return columnName + " == null ? \""+JasperExpressionUtil.getSafeJavaStringLiteral(defaultNullValue)+"\" + \" b\": com.adventnet.servicedesk.reports.utils.ReportUtil.convert(" + 
   					columnName + ".longValue())";  
   }
   
   
   public static String formatDoubleCell(String columnName, int index) throws Exception
   {
   	// The overload with an index calls DoubleFormat.format, while the one without calls formatD.
   	return getDoubleFormatString("format",columnName);
   }
   
   public static String formatDoubleCell(String columnName) throws Exception
   {
   	return getDoubleFormatString("formatD",columnName);
   }
   
   private static String getDoubleFormatString(String method,String columnName) throws Exception{
	   // The decimal count is read once, when the expression is built; with column "$F{x}" and 3
	   // decimals this yields "...DoubleFormat.format($F{x},3, 2)".
	   return "com.adventnet.servicedesk.reports.utils.DoubleFormat."+method+"("+columnName+","+ServiceDeskUtil.getInstance().getNumberOfDecimalPointsAllowed()+", "+
		   DefaultReportCustomizer.getMinPrecision()+")";
   }
   
   public String formatTimeCell(String columnName, int index) throws Exception
   {
   	  return "com.adventnet.servicedesk.reports.utils.TimeFormat.format(" + 
   					columnName + ")";  
   }
   
   public String formatOtherCell(String columnName, String defaultNullValue, int index) throws Exception
   {
   		return columnName + " == null ?"+"\""+JasperExpressionUtil.getSafeJavaStringLiteral(defaultNullValue)+"\"" + "  : " + 
   					columnName+ ".toString()";  
   }
   
   public String formatBooleanCell(String columnName, String defaultNullValue) throws Exception
   {
   		// The quoted default starts with a space, so null renders as " " followed by the default.
   		return columnName + " == null ? \" "+JasperExpressionUtil.getSafeJavaStringLiteral(defaultNullValue)+"\" : " + 
   					columnName;  
   }

   // Builds an expression that reduces HTML content to plain text and unescapes common entities
   public String formatTextCell(String columnName, String defaultNullValue, int index) throws Exception
   {    
       // <div> and <br /> are replaced before the generic tag strip, which would otherwise drop
       // them without leaving any whitespace. &amp; is unescaped last, so "&amp;lt;" becomes
       // "&lt;" rather than "<".
       return columnName + " == null || "+columnName+".trim().equals(\"\") ? \""+JasperExpressionUtil.getSafeJavaStringLiteral(defaultNullValue)+"\" : "+columnName+".replaceAll(\"((?ims)<!--\\\\[if !mso)(.*)\\\\[endif\\\\]-->\", \" \").replaceAll(\"(?ims)(<!--\\\\[if gte mso)(.*)\\\\[endif\\\\]-->\", \" \").replaceAll(\"<div>\", \" \").replaceAll(\"<br />\", \"\\n\").replaceAll(\"(?ims)\\\\&lt;!--(.*)--\\\\&gt;\" ,\"\").replaceAll(\"\\\\<.*?\\\\>\",\"\").replaceAll(\"&quot;\",\"\\\"\").replaceAll(\"&nbsp;\",\"\").replaceAll(\"&gt;\",\">\").replaceAll(\"&lt;\",\"<\").replaceAll(\"&amp;\",\"&\")";
   }
    
   public int getWidth(String columnName, int defaultWidth) throws Exception
   {
   	// A null result means no custom width is set, so the caller's default is kept.
   	Integer customWidth=ReportUtil.getInstance().getCustomSQLColumnWidth(columnName);
   	if(customWidth!=null)
   		{
   		defaultWidth=customWidth;
   		}
    return defaultWidth;		
   }	
	
	public Color getCellBackgroundColor() throws Exception
	{
		// Cells use a light grey fill, and column headers use a pale blue one.
		return new Color(238,238,238);
	}
	public Color getColumnBackgroundColor() throws Exception
	{
		return new Color(213, 222, 238);
	}
	public int getTopPadding() throws Exception
	{
		return 2;
	}
	public int getBottomPadding() throws Exception
	{
		return 2;
	}
	public int getLeftPadding() throws Exception
	{
		return 2;
	}
	public int getRightPadding() throws Exception
	{
		return 2;
	}
	public byte getCellBorder() throws Exception
	{
		// Zero is passed as the cell border value.
		return 0;
	}
	
	public Color getCellRightBorderColor() throws Exception
	{
		return new Color(255,255,255);
	}
	public Color getCellLeftBorderColor() throws Exception
	{
		return new Color(255,255,255);
	}
	public Color getCellTopBorderColor() throws Exception
	{
		return new Color(255,255,255);
	}
	public Color getCellBottomBorderColor() throws Exception
	{
		// Only the bottom border matches the grey cell fill, and the other three sides are white.
		return new Color(238,238,238);
	}
	
}
