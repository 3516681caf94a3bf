/*
 * Builds the title band of a JasperReports design and installs it as the report's title,
 * optionally copying it into a second design used for Excel output. The method reads instance
 * state (the designs, styles, widths, logo path, column details and date format), so those fields
 * must be populated before it is called; a null jd fails at the final setTitle call. The band
 * stacks a logo and organization name, a blue rule, the report title, generation info, a record
 * count, an optional date range and an optional migration notice, then a closing rule and an
 * optional chart image. Most values are embedded as escaped Java string literals inside
 * expressions that JasperReports evaluates at fill time.
 */
package com.adventnet.servicedesk.reports.utils;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.reports.utils.JasperExpressionUtil;

import java.awt.Color;
import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;

import net.sf.jasperreports.engine.JRBand;
import net.sf.jasperreports.engine.design.JRDesignBand;
import net.sf.jasperreports.engine.design.JRDesignExpression;
import net.sf.jasperreports.engine.design.JRDesignImage;
import net.sf.jasperreports.engine.design.JRDesignLine;
import net.sf.jasperreports.engine.design.JRDesignStyle;
import net.sf.jasperreports.engine.design.JRDesignTextField;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.type.EvaluationTimeEnum;
import net.sf.jasperreports.engine.type.HorizontalImageAlignEnum;
import net.sf.jasperreports.engine.type.HorizontalTextAlignEnum;
import net.sf.jasperreports.engine.type.ModeEnum;
import net.sf.jasperreports.engine.type.OnErrorTypeEnum;
import net.sf.jasperreports.engine.type.ScaleImageEnum;
import net.sf.jasperreports.engine.type.StretchTypeEnum;

public class SetupReportPage {
	/**
	 * Main design: its title band is replaced, and its page width may grow to fit the chart.
	 */
	private JasperDesign jd = null;
	/**
	 * Second design, read only when customizedExcel is true; it receives a cloned copy of the same
	 * title band.
	 */
	private JasperDesign excelJasperDesign = null;
	private boolean customizedExcel = false;
	private JRDesignStyle normalStyle = null;
	private JRDesignStyle titleBoldStyle = null;
	/**
	 * Maps a column key to its ColumnData; when null, or when dateColumn has no entry, no
	 * date-range row is drawn.
	 */
	private HashMap col_details = null;
	/**
	 * Labels are passed through getSafeJavaStringLiteral before being spliced into expressions, so
	 * quotes in a translation cannot break the expression text.
	 */
	private String createdOni18n="Created on";
    private String totalRecordi18n="Total records";
	/**
	 * Compared against the chart width to decide whether the page must widen; also used as the
	 * width of the migration notice.
	 */
	private int max_width = 0;								//report width
	/**
	 * Default width of every header field and rule; the chart's wider width replaces it when a
	 * wider chart is attached.
	 */
	private int column_width = 0;						//column width
	/**
	 * Treated as a file path: the logo is drawn only if File.exists() is true for it.
	 */
	private String logo = "CompanyLogo.gif";
	private Object dateColumn = null;
	/**
	 * Date pattern passed into every TimeZoneUtil call that the header expressions make.
	 */
	private String dformat = "MM-dd-yyyy HH:mm";
 private int logox = 0;                   //x position of logo
	 /**
	  * The organization name starts at x = logo_width and is shortened by the same amount, so it
	  * always clears the logo area.
	  */
	 private int logo_width=0;

	// Builds the title band of the report: the organization name, logo, report title,
	// generation details, record count and date range.
	public void addOrganization(String orgname, String generationInfo, boolean attachGraph, Locale locale, Boolean isAPI) throws Exception{
 
		// Chart dimensions come from the shared report settings; the casts unbox to int, so a
		// missing key throws NullPointerException here.
		ReportUtil reportUtil = ReportUtil.getInstance();
       int chartWidth = (Integer)reportUtil.getReportSettingVariables().get("chartWidth");
       int chartHeight = (Integer)reportUtil.getReportSettingVariables().get("chartHeight");
 
		SDResourceBundle bnd = new SDResourceBundle(locale);
        JRDesignBand band = new JRDesignBand();

        if(attachGraph){
           // if max width of chart is larger than report width
           if(chartWidth > max_width){
               // The page gets a 25-point margin beyond the chart, e.g. chartWidth 800 with
               // max_width 600 gives a page width of 825.
               jd.setPageWidth(chartWidth+25);
	               if(customizedExcel)
	               {
	                  excelJasperDesign.setPageWidth(chartWidth+25);
               }
           }
           // The chart starts at y 153, below the header rows, so the band reserves chartHeight
           // plus 170, e.g. a 300-high chart gives a 470 band and ends 17 points above the band's
           // bottom.
           band.setHeight(chartHeight+170);

           //image element to display the graph
		   JRDesignImage chartImage = new JRDesignImage(new JasperDesign());
           //n-w / 2
		   if(column_width > chartWidth) {
			   // Centers the chart within the column width, e.g. column_width 1000 and chartWidth
			   // 600 gives x = 500 - 300 = 200.
			   chartImage.setX(column_width/2-chartWidth/2);
		   }
		   else{
			   chartImage.setX(0);          
		   }
           chartImage.setY(153);
           chartImage.setWidth(chartWidth);
           chartImage.setHeight(chartHeight);
           chartImage.setLazy(false);
           chartImage.setHorizontalImageAlign(HorizontalImageAlignEnum.CENTER);
           chartImage.setStretchType(StretchTypeEnum.CONTAINER_HEIGHT);
           chartImage.setOnErrorType(OnErrorTypeEnum.BLANK);
           chartImage.setScaleImage(ScaleImageEnum.CLIP);
           chartImage.setKey("chart");
		   
		   JRDesignExpression expression = new JRDesignExpression();
		   expression.setValueClass(InputStream.class);		   
		   // At fill time the graph parameter is expected to be a Base64 string, which is decoded
		   // into image bytes and read as a stream.
		   expression.setText("new java.io.ByteArrayInputStream(org.apache.commons.codec.binary.Base64.decodeBase64($P{graph}.getBytes()))");
		   
		   chartImage.setExpression(expression);
           //print when expression
           JRDesignExpression expression1 = new JRDesignExpression();
           expression1.setValueClass(Boolean.class);
           // Without a graph parameter the image is not printed, and its reserved area stays
           // blank.
           expression1.setText("$P{graph} != null ? Boolean.TRUE : Boolean.FALSE");
           chartImage.setPrintWhenExpression(expression1);
		   
           band.addElement(chartImage);           
	    }
	    else{
	      // Without a chart, a fixed height of 175 still clears the lowest possible rule at y 164.
	      band.setHeight(175);   
	    }
		//logo expression
		JRDesignExpression expression = new JRDesignExpression();

		if(logo!=null && new File(logo).exists()){
			try{
				JRDesignImage logoImage = new JRDesignImage(new JasperDesign());
				logoImage.setX(logox);
				logoImage.setY(11);
				logoImage.setWidth(logo_width);
				logoImage.setHeight(40);
				logoImage.setHorizontalImageAlign(HorizontalImageAlignEnum.LEFT);
				logoImage.setLazy(false);
				logoImage.setOnErrorType(OnErrorTypeEnum.BLANK);
				logoImage.setScaleImage(ScaleImageEnum.RETAIN_SHAPE);
				logoImage.setKey("OrgLogo");
				// The path is escaped into a string literal so that backslashes or quotes in it
				// remain valid inside the expression.
				expression.setText("\"" + JasperExpressionUtil.getSafeJavaStringLiteral(logo) +"\"");
				logoImage.setExpression(expression);
				band.addElement(logoImage);
			}
			catch(Exception exp){
				// If building the logo fails, the error is printed and the band is built without
				// the logo.
				exp.printStackTrace();
			}
		}
		JRDesignTextField textField = new JRDesignTextField();
		textField.setBlankWhenNull(true);
		textField.setKey("OrgName");
		textField.setX(logo_width);
		textField.setY(11);
		// Whenever an attached chart is wider than the columns, every header field and rule spans
		// the chart width so they line up with it.
		if(attachGraph && chartWidth > column_width){
			textField.setWidth(chartWidth - logo_width);
		}
		else{
			textField.setWidth(column_width-logo_width);
		}
		textField.setHeight(50);
		textField.setHorizontalTextAlign(HorizontalTextAlignEnum.RIGHT);
		textField.setStyle(titleBoldStyle);
		expression = new JRDesignExpression();
		expression.setValueClass(String.class);
		// The organization name is a constant in the compiled expression, right-aligned against
		// the end of the field.
		expression.setText("\"" + JasperExpressionUtil.getSafeJavaStringLiteral(orgname) +"\"");
		textField.setExpression(expression);
		band.addElement(textField);
		//line below report title and organization
		JRDesignLine line = new JRDesignLine();
		line.setX(0);
		line.setY(66);
		if(attachGraph && chartWidth > column_width){
			line.setWidth(chartWidth);
		}
		else{
			line.setWidth(column_width);
		}
		line.setHeight(1);
		line.setMode(ModeEnum.OPAQUE);
		line.setForecolor(new Color(115,157,213));
		band.addElement(line);
		//taking middle of column width n/2
		int centerx = column_width/2;
		//text field for report title
		textField = new JRDesignTextField();
		textField.setKey("ReportTitle");
		textField.setBlankWhenNull(true);
		textField.setX(0);
		textField.setY(68);
		if(attachGraph && chartWidth > column_width){
			textField.setWidth(chartWidth);
		}
		else{
			textField.setWidth(column_width);
		}
		textField.setHeight(20);
       textField.setHorizontalTextAlign(HorizontalTextAlignEnum.LEFT);
       textField.setForecolor(new Color(41,89,148));
       textField.setStyle(titleBoldStyle);
		expression = new JRDesignExpression();
		expression.setValueClass(String.class);
		// The title is supplied by the title parameter when the report is filled.
		expression.setText("$P{title}");
		textField.setExpression(expression);
		band.addElement(textField);		
		
		//text field for report generated info
		textField = new JRDesignTextField();
		textField.setKey("ReportGeneratedBy");
		textField.setBlankWhenNull(true);
		textField.setX(0);
		textField.setY(90);
		if(attachGraph && chartWidth > column_width){
			textField.setWidth(chartWidth);
		}
		else{
			textField.setWidth(column_width);
		}
		textField.setHeight(15);
		textField.setHorizontalTextAlign(HorizontalTextAlignEnum.LEFT);
		textField.setStyle(normalStyle);
		expression = new JRDesignExpression();
		expression.setValueClass(String.class);
		// The user id comes from ServiceDeskUtil, with MDHThreadLocal as the fallback, and is
		// written into the expression as a number so that dates are formatted for that user.
		Long userID=ServiceDeskUtil.getInstance().getUserId();
		if(userID==null){
			userID=MDHThreadLocal.getUserId();
		}
		// Produces "<generationInfo>  <Created on> : <now>", where the current time is formatted
		// at fill time with dformat.
		expression.setText("\""+JasperExpressionUtil.getSafeJavaStringLiteral(generationInfo)+"  \" + \"" + ReportUtil.getInstance().getSafeJavaStringLiteral(createdOni18n) + " : \" + com.adventnet.servicedesk.util.TimeZoneUtil.getDatePersonalized(new java.util.Date().getTime(), \""+ReportUtil.getInstance().getSafeJavaStringLiteral(dformat)+"\",Long.valueOf("+userID+") )");
		textField.setExpression(expression);
		band.addElement(textField);
		//text field for total records
		textField = new JRDesignTextField();
		textField.setKey("ReportTotalRecords");
		textField.setBlankWhenNull(true);
		// Evaluated at report end, so the count reflects every row rather than the rows seen when
		// the title printed.
		textField.setEvaluationTime(EvaluationTimeEnum.REPORT);
		textField.setX(0);
		textField.setY(107);
		if(attachGraph && chartWidth > column_width){
			textField.setWidth(chartWidth);
		}
		else{
			textField.setWidth(column_width);
		}
		textField.setHeight(15);
		textField.setHorizontalTextAlign(HorizontalTextAlignEnum.LEFT);
		textField.setStyle(normalStyle);
		textField.setForecolor(new Color(0,0,0));
		expression = new JRDesignExpression();
		expression.setValueClass(String.class);

		//$P{CUSTOM_REPORT_COUNT} is used for API reports
		if(isAPI){
			expression.setText("\""+ReportUtil.getInstance().getSafeJavaStringLiteral(totalRecordi18n) + " : \" + $P{CUSTOM_REPORT_COUNT}");
		}
		else{
			expression.setText("\""+ReportUtil.getInstance().getSafeJavaStringLiteral(totalRecordi18n) + " : \" + $V{REPORT_COUNT}");
		}
		textField.setExpression(expression);		
		band.addElement(textField);
		
		ColumnData date_col = null;
		//if time column is added to the report colum details 
		if(col_details!=null){
			date_col = (ColumnData)col_details.get(dateColumn);					 
		}
		
		//adding the date range to the report details
		if(date_col!=null){		
			textField = new JRDesignTextField();
			textField.setBlankWhenNull(true);
			textField.setEvaluationTime(EvaluationTimeEnum.REPORT);
			textField.setX(0);
			textField.setY(124);
			if(attachGraph && chartWidth > column_width){
					textField.setWidth(chartWidth);
			}
			else{
				textField.setWidth(column_width);
			}
			textField.setHeight(15);
			textField.setHorizontalTextAlign(HorizontalTextAlignEnum.LEFT);
			textField.setStyle(normalStyle);
			textField.setForecolor(new Color(0,0,0));
			expression = new JRDesignExpression();
			expression.setValueClass(String.class);
			
			// Renders "<column name> : <from> <fromdate> <to> <todate>", with both fromdate and
			// todate parameters converted via longValue and formatted with dformat for the same
			// user.
			expression.setText(JasperExpressionUtil.getHeaderExpression(jd, date_col.DISPLAY_NAME+" : " + bnd.getString("sdp.common.date.from") + " ") +" + com.adventnet.servicedesk.util.TimeZoneUtil.getDatePersonalized($P{fromdate}.longValue(),\""+ReportUtil.getInstance().getSafeJavaStringLiteral(dformat)+"\",Long.valueOf("+userID+")) + "+JasperExpressionUtil.getHeaderExpression(jd, " " + bnd.getString("sdp.common.date.to") + " ") +" + com.adventnet.servicedesk.util.TimeZoneUtil.getDatePersonalized($P{todate}.longValue(),\""+ReportUtil.getInstance().getSafeJavaStringLiteral(dformat)+"\",Long.valueOf("+userID+"))" );
			
			textField.setExpression(expression);		
			band.addElement(textField);
		}
		
		//Requested UDF Migration in progress
		String requestUDFMigrationInProgressMsg = null;
		// The configuration value defaults to "true", so the notice appears only when it is
		// explicitly "false".
		String isRequestUDFMigrationCompleted = GlobalConfigUtil.getInstance().getGlobalConfigValue("IS_COMPLETED_FOR_PORTAL", "RequestUDFMigration", "true");
		Long userId = ServiceDeskUtil.getInstance().getUserId();
		// The module is looked up under the key "<userId>_moduleID"; an unknown module (null) is
		// treated like a request-report module.
		Long moduleId = (Long) ReportUtil.getInstance().getUserReportProperties(userId + "_moduleID");
		if(("false".equals(isRequestUDFMigrationCompleted)) && (moduleId == null || ReportUtil.getInstance().getRequestReportModuleIds().contains(moduleId))){
			requestUDFMigrationInProgressMsg = bnd.getString("report.requestudfmigration.notcompleted.msg");
			
			JRDesignTextField udfMigrationMsgTxtField = new JRDesignTextField();
			udfMigrationMsgTxtField.setX(0);
			// The notice takes the row at y 124, or moves down to y 144 when the date range
			// already occupies y 124.
			if(date_col==null){
				udfMigrationMsgTxtField.setY(124);
			}
			else{
				udfMigrationMsgTxtField.setY(144);
			}
			udfMigrationMsgTxtField.setWidth(max_width);
			udfMigrationMsgTxtField.setHeight(20);
			udfMigrationMsgTxtField.setHorizontalTextAlign(HorizontalTextAlignEnum.LEFT);
			JRDesignExpression udfMigrationMsgExpression = new JRDesignExpression();
            udfMigrationMsgExpression.setValueClass(String.class);
            udfMigrationMsgExpression.setText("\""+ReportUtil.getInstance().getSafeJavaStringLiteral(requestUDFMigrationInProgressMsg)+"\"");
            udfMigrationMsgTxtField.setExpression(udfMigrationMsgExpression);
            band.addElement(udfMigrationMsgTxtField);
		}
		
        //line below date range
		line = new JRDesignLine();
		line.setX(0);
		// The closing rule sits below the last row drawn: 124 with neither optional row, 164 with
		// both, and 144 with exactly one, e.g. date range only places its row at 124–139 and the
		// rule at 144.
		if(date_col == null && requestUDFMigrationInProgressMsg == null){
			line.setY(124);
		}else if((date_col != null && requestUDFMigrationInProgressMsg != null)){
			line.setY(164);
		}else{
			line.setY(144);
		}
		
		if(attachGraph && chartWidth > column_width){
			line.setWidth(chartWidth);
		}
		else{
			line.setWidth(column_width);
		}
		line.setHeight(1);
		line.setMode(ModeEnum.OPAQUE);
		line.setForecolor(new Color(115,157,213));
		band.addElement(line);		
	
		//setting title band
        jd.setTitle(band);
		if(customizedExcel)
		{
			//setting title band for making excel report
          excelJasperDesign.setTitle((JRBand)band.clone());
		}
	}
}
