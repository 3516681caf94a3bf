/*
 * Builds the JasperReports detail band for a tabular report. There is one text field per requested
 * column, and each field carries a generated Java expression chosen by the column's data type.
 * addDetails looks up each column id in col_details and lays the fields out left to right by
 * per-type widths. It builds a matching band for the Excel design in parallel, which gets its own
 * Date expression when customizedExcel is set. Link columns get a hyperlink expression from
 * getURLString, which turns $F{...} tokens in the column's URL into field references prefixed with
 * serverUrl.
 */
package com.adventnet.servicedesk.reports.utils;

import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.reports.utils.JasperExpressionUtil;
import com.calvodex.servicedesk.reports.utils.ReportExporterConstants;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.ResourceBundle;
import net.sf.jasperreports.engine.design.JRDesignBand;
import net.sf.jasperreports.engine.design.JRDesignExpression;
import net.sf.jasperreports.engine.design.JRDesignSection;
import net.sf.jasperreports.engine.design.JRDesignStyle;
import net.sf.jasperreports.engine.design.JRDesignTextField;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.type.HorizontalTextAlignEnum;
import net.sf.jasperreports.engine.type.HyperlinkTargetEnum;
import net.sf.jasperreports.engine.type.HyperlinkTypeEnum;
import net.sf.jasperreports.engine.type.ModeEnum;
import net.sf.jasperreports.engine.type.PositionTypeEnum;
import net.sf.jasperreports.engine.type.StretchTypeEnum;
import net.sf.jasperreports.engine.type.TextAdjustEnum;

/**
 * State is set on the instance and then read by addDetails; jd, col_details and customizeObj must
 * be non-null before it runs on a non-empty list.
 */
public class SetupReportPage {
	private JasperDesign jd = null;
	/**
	 * Receives the Excel band only when customizedExcel is true, so it must be non-null in that
	 * case.
	 */
	private JasperDesign excelJasperDesign = null;
	/**
	 * When true, Date columns get an Excel expression that returns a Date value instead of
	 * formatted text, and the Excel band is added to excelJasperDesign.
	 */
	private boolean customizedExcel = false;
	private JRDesignStyle normalStyle = null;

	/**
	 * Maps column ids to ColumnData; a Long id in the requested list is looked up as a Long key.
	 */
	private HashMap col_details = null;


	//For each type of column corresponding element size is given here
	private int stextfield_size = 130;	
	/**
	 * Used for Text, Clob and Object columns; stextfield_size covers String and Timestamp, and
	 * numberfield_size covers Integer, Long, Memory, Double and Boolean.
	 */
	private int textfield_size = 190;
	private int datefield_size = 100;
	private int timefield_size = 100;
	private int numberfield_size = 60;	

	/**
	 * Inserted as a quoted literal into generated expressions and shown when a value is null or
	 * blank.
	 */
	private String defaultNullValue = "NA";
	/**
	 * Becomes the leading literal of every hyperlink expression built by getURLString.
	 */
	private String serverUrl = null;
	
	/**
	 * Passed to the time-zone based date expression for java.util.Date columns.
	 */
	private String dformat = "MM-dd-yyyy HH:mm";
	
	//When enabled, an extra blank column is added at the start of every row.
	private boolean summaryDisabled = true;
	/**
	 * When true, link columns are rendered as plain text with no hyperlink or blue colour.
	 */
	private boolean disableLink = false;
	
	/**
	 * Line width of each cell's right pen, used together with the white right line colour as a
	 * separator between cells.
	 */
	float right_border = 3f;
	/**
	 * Supplies the cell formatting expressions for Integer, Long, Memory and Boolean columns, so
	 * it must be set before those types appear.
	 */
	private DefaultReportCustomizer customizeObj = null;
	
	/**
	 * Adds a detail band with one text field per column in cd to the report design,
	 * and to the Excel design when it is customized.
	 * @param cd
	 * @throws Exception 
	 */
	@SuppressWarnings("deprecation")
	public void addDetails(ArrayList cd) throws Exception{
		// A null list adds no band at all, while an empty list still adds an empty detail band.
		if(cd==null){
			return;
		}
		byte border = 1;
		
		JRDesignBand band = new JRDesignBand();
		JRDesignBand excelBand = new JRDesignBand();
		
		// The band is only 3 units high; fields have height 0 and stretch to their content through
		// STRETCH_HEIGHT.
		band.setHeight(3);
		excelBand.setHeight(3);
		
		int startX = 0;
		int startY=1;
		int width = 0;
		int height= 0;
		startX=startX+width;
		
		// width holds the previous field's width, so x advances by it before each new field; with
		// the summary enabled the first column starts at x=40, otherwise at x=0.
		if(!summaryDisabled) width = 40;
		else 
		width = 0;
		
		JRDesignTextField textField = null;
		JRDesignTextField excelTextField = null;
		JRDesignExpression expression = null;
		JRDesignExpression excelExpression = null;
		
		if(!summaryDisabled){

			//Start adding summary text field at the begining of every row
			textField = new JRDesignTextField();
			textField.setKey("SummaryTextField");
			textField.setBlankWhenNull(true);
			textField.setTextAdjust(TextAdjustEnum.STRETCH_HEIGHT);
			textField.setPositionType(PositionTypeEnum.FLOAT);
			textField.setStretchType(StretchTypeEnum.CONTAINER_HEIGHT);
			textField.setPrintWhenDetailOverflows(ReportUtil.getInstance().isPrintOverFlowEnabled());
			textField.getLineBox().setTopPadding(2);
			textField.getLineBox().setBottomPadding(2);
			textField.getLineBox().getRightPen().setLineWidth(right_border);
			textField.setX( startX );
			textField.setY( startY );
			textField.setWidth(width);
			textField.setHeight(height);
			textField.setHorizontalTextAlign(HorizontalTextAlignEnum.CENTER);
			textField.setStyle(normalStyle);
			textField.setMode(ModeEnum.OPAQUE);
			textField.setBackcolor(new Color(0xEEEEEE));
			textField.getLineBox().getRightPen().setLineColor(new Color(0xFFFFFF));		

			excelTextField = textField;
			// The summary cell always shows a single blank space.
			expression = new JRDesignExpression();
			expression.setValueClass(String.class);
			expression.setText("\" \"");

			//Add text field expression
			excelExpression = (JRDesignExpression)expression.clone();

			// The clone gives the Excel band its own element, so the same object is never added to
			// both bands.
			excelTextField = (JRDesignTextField)textField.clone();
			textField.setExpression(expression);
			excelTextField.setExpression(excelExpression);

			band.addElement(textField);
			excelBand.addElement(excelTextField);
		}

		String element = null;
		String type = null;
		String excelType = null;
		ColumnData c = null;
		HorizontalTextAlignEnum alignment = HorizontalTextAlignEnum.RIGHT;

		for(int i=0;i<cd.size();i++)
		{
			alignment = HorizontalTextAlignEnum.LEFT;
			
			// Ids that resolve to no ColumnData are skipped and take no horizontal space.
			if(cd.get(i) instanceof java.lang.Long){
				c = (ColumnData)col_details.get(Long.parseLong(cd.get(i).toString()));
			}else{
				c = (ColumnData)col_details.get(cd.get(i));
			}
			String columnName = c != null ? c.COLUMN_NAME : null;
			String submoduleID = c != null ? c.SMID : null;
			if(c!=null){
				expression = new JRDesignExpression();
				excelExpression = new JRDesignExpression();

				// Example: summary disabled, then an Integer column (width 60) and a String column
				// gives x=0 for the first and x=60 for the second, which is 130 wide.
				startX=startX+width;
				
				// element is the field reference string that every branch below embeds in its
				// expression text.
				element = "$F{"+JasperExpressionUtil.getColumnIdentifier(c)+"}";
				type = c.DATA_TYPE;
				
				ReportUtil rUtil = ReportUtil.getInstance();
				boolean isExpressionSet = false;
				// Each branch sets width, alignment and expression text, and may rewrite type to
				// String when the expression yields text; the final type becomes the expression's
				// value class.
				if("java.lang.Integer".equals(type))
				{
					width = numberfield_size;

					expression.setText(customizeObj.formatLongCell(element, defaultNullValue));
					alignment = HorizontalTextAlignEnum.RIGHT;
				}
			
				else if("java.lang.Long".equals(type)){
					width = numberfield_size;
					alignment = HorizontalTextAlignEnum.RIGHT;
					// For these three column names, -1 is shown as "Unlimited"; for ALLOWEDVMS,
					// null is shown as "Not Assigned".
					if("PURCHASED".equals(c.COLUMN_NAME) || "TOTALSITELICENSES".equals(c.COLUMN_NAME) || "CALCOUNT".equals(c.COLUMN_NAME)){	
						type = "java.lang.String";
						expression.setText(element+".longValue() != -1 ? "+element+".toString() : \"Unlimited\"");
					}
					else if ("ALLOWEDVMS".equals(c.COLUMN_NAME))
					{
						type = "java.lang.String";
						expression.setText(element+" != null ? "+element+".toString() : \"Not Assigned\"");
					}
					else{
						expression.setText(customizeObj.formatLongCell(element, defaultNullValue));
					}
				}
				
				else if("javax.lang.Memory".equals(type)){
					type = "java.lang.String";
					width = numberfield_size;
					alignment = HorizontalTextAlignEnum.RIGHT;
					expression.setText(customizeObj.formatMemoryCell(element, defaultNullValue));
				}

				else if("java.lang.String".equals(type))
				{
					width = stextfield_size;
					Boolean isTextAreaColumn = rUtil.isTextAreaColumn(columnName,submoduleID);
					// The MODULE column of submodule "301" is translated when the report fills,
					// through the static getTaskAssociationI18N.
					if("301".equals(c.SMID) && ("MODULE".equals(c.COLUMN_NAME))){
						expression.setText(element+" == null || "+element+".trim().equals(\"\") ? \""+JasperExpressionUtil.getSafeJavaStringLiteral(defaultNullValue)+"\" : com.adventnet.servicedesk.reports.utils.SetupReportPage.getTaskAssociationI18N(com.adventnet.servicedesk.common.StringUtil.getInstance().replaceVulnarableChar("+element+".toString()))");
					
					}else if(isTextAreaColumn)
					{
						// Text-area values are stripped of HTML and their special characters
						// reverted; a non-zero limit further trims them to maxChars.
						int maxChars = ReportStabilityUtil.getInstance().getDescCharactersSizeLimit();
						if(maxChars!=0)
							expression.setText(element+" == null || "+element+".trim().equals(\"\") ? \""+JasperExpressionUtil.getSafeJavaStringLiteral(defaultNullValue)+"\" : com.adventnet.servicedesk.common.StringUtil.getInstance().getTrimmedString((com.adventnet.servicedesk.reports.utils.ReportUtil.getInstance().revertSpecialCharacters(com.adventnet.servicedesk.common.StringUtil.getInstance().getUnHTMLTrimmedString("+element+".toString(),-1,\"Reports\")))," + maxChars + ")");
						else
							expression.setText(element+" == null || "+element+".trim().equals(\"\") ? \""+JasperExpressionUtil.getSafeJavaStringLiteral(defaultNullValue)+"\" : com.adventnet.servicedesk.reports.utils.ReportUtil.getInstance().revertSpecialCharacters(com.adventnet.servicedesk.common.StringUtil.getInstance().getUnHTMLTrimmedString("+element+".toString(),-1,\"Reports\"))");
					}
					else
					{
						expression.setText(element+" == null || "+element+".trim().equals(\"\") ? \""+JasperExpressionUtil.getSafeJavaStringLiteral(defaultNullValue)+"\" : com.adventnet.servicedesk.common.StringUtil.getInstance().replaceVulnarableChar("+element+".toString())");
												
					}
				}
				
				else if("javax.lang.Text".equals(type) || "java.sql.Clob".equals(type) || "java.lang.Object".equals(type))
				{
					width = textfield_size;

					type = "java.lang.String";
					
					Boolean isTextAreaColumn = rUtil.isTextAreaColumn(columnName,submoduleID);
				
					// Same handling as String text areas, but columns whose client meta type is
					// "html" are treated as text areas too.
					if(isTextAreaColumn || "html".equals(c.client_meta_info_type))
					{
						int maxChars = ReportStabilityUtil.getInstance().getDescCharactersSizeLimit();
						if(maxChars!=0)
							expression.setText(element+" == null || "+element+".trim().equals(\"\") ? \""+JasperExpressionUtil.getSafeJavaStringLiteral(defaultNullValue)+"\" : com.adventnet.servicedesk.common.StringUtil.getInstance().getTrimmedString((com.adventnet.servicedesk.reports.utils.ReportUtil.getInstance().revertSpecialCharacters(com.adventnet.servicedesk.common.StringUtil.getInstance().getUnHTMLTrimmedString("+element+".toString(),-1,\"Reports\")))," + maxChars + ")");
						else
							expression.setText(element+" == null || "+element+".trim().equals(\"\") ? \""+JasperExpressionUtil.getSafeJavaStringLiteral(defaultNullValue)+"\" : com.adventnet.servicedesk.reports.utils.ReportUtil.getInstance().revertSpecialCharacters(com.adventnet.servicedesk.common.StringUtil.getInstance().getUnHTMLTrimmedString("+element+".toString(),-1, \"Reports\"))");
					
					}else
					{						
						expression.setText(element+" == null || "+element+".trim().equals(\"\") ? \""+JasperExpressionUtil.getSafeJavaStringLiteral(defaultNullValue)+"\" : com.adventnet.servicedesk.common.StringUtil.getInstance().replaceVulnarableChar("+element+".toString())");						
					}
				}
				
				else if("java.lang.Double".equals(type))
				{
					type = "java.lang.String";
					String df = DefaultReportCustomizer.formatDoubleCell(element, 0);
					width = numberfield_size;
					Boolean isAPIBasedAssetCostColumn = c.COLUMN_NAME.equalsIgnoreCase("total_cost") || c.COLUMN_NAME.equals("operational_cost") || c.COLUMN_NAME.equals("purchase_cost") || c.COLUMN_NAME.equals("current_cost");
					
					// Cost columns get the default currency as a quoted prefix and show "-" for
					// null or zero; other Double columns use the plain formatted value.
					if(isAPIBasedAssetCostColumn || c.COLUMN_NAME.equalsIgnoreCase("TOTALCOST") || c.COLUMN_NAME.equals("TOTAL_COST") || c.COLUMN_NAME.equals("OPERATIONALCOST") || c.COLUMN_NAME.equals("PURCHASECOST") || c.COLUMN_NAME.equals("CURRENTCOST")){ //No I18N
					
					String currency = ServiceDeskUtil.getInstance().getDefaultCurrency();
					df = "\" "+JasperExpressionUtil.getSafeJavaStringLiteral(currency)+"\" + "+df;
					expression.setText(element+" != null && "+element+" != 0 ? ( "+df+") : \"-\"");
					}
					else
					{
						expression.setText(df);
					}
					alignment = HorizontalTextAlignEnum.RIGHT;
				}

				else if("java.sql.Time".equals(type))
				{
					width = timefield_size;
					expression.setText("com.adventnet.servicedesk.reports.utils.TimeFormat.format("+ element+")");
					type = "java.lang.String";
					alignment = HorizontalTextAlignEnum.RIGHT;
					Long userId = ServiceDeskUtil.getInstance().getUserId();
					String moduleName = ReportUtil.getInstance().getModuleName((Long)ReportUtil.getInstance().getUserReportProperties(userId+"_"+"moduleID"));
					// In the tasks module, ESTIMATEDEFFORT reads the precomputed "Estimated Effort
					// Str" field instead of formatting the time value.
					if(c.COLUMN_NAME.equals("ESTIMATEDEFFORT") &&  moduleName.equals("sdp.reports.tasks")){
						expression.setText("$F{Estimated Effort Str}");
				}
				}
				
				else if("java.util.Date".equals(type)){
					width = datefield_size;
					expression.setText(ReportUtil.getInstance().getExpressionTextTimeZoneBased(element, defaultNullValue, dformat));
					type = "java.lang.String";

					// Excel keeps a java.util.Date value built from the field's epoch time, while
					// the main design keeps the formatted string.
					if(customizedExcel)
					{
						excelExpression = (JRDesignExpression)expression.clone();
						excelExpression.setText("com.adventnet.servicedesk.reports.utils.TimeFormat.getTime("+element+".getTime())");
						excelType = java.util.Date.class.getName();
						isExpressionSet = true;
					}
				}
				
				else if("java.lang.Boolean".equals(type))
				{
					width = numberfield_size;
					expression.setText(customizeObj.formatBooleanCell(element, defaultNullValue));
				}
				
				else if("java.sql.Timestamp".equals(type)){
					width = stextfield_size;
					// The field is treated as text and every <...> tag is removed with a
					// non-greedy regex.
					expression.setText(element+" == null || "+element+".trim().equals(\"\") ? \""+JasperExpressionUtil.getSafeJavaStringLiteral(defaultNullValue)+"\" : "+element+".replaceAll(\"\\\\<.*?\\\\>\",\"\")");
					type="java.lang.String";
				}

				// Types that match no branch reach here with an empty expression and their
				// original DATA_TYPE as value class.
				textField = new JRDesignTextField();
				textField.setKey(ReportExporterConstants.getKey("ReportColumnDetails", c.DISPLAY_NAME));
				textField.setTextAdjust(TextAdjustEnum.STRETCH_HEIGHT);
				textField.setPositionType(PositionTypeEnum.FLOAT);
				textField.setStretchType(StretchTypeEnum.CONTAINER_HEIGHT);
				textField.setPrintWhenDetailOverflows(ReportUtil.getInstance().isPrintOverFlowEnabled());
				textField.getLineBox().setTopPadding(2);	
				textField.getLineBox().setBottomPadding(2);
				textField.getLineBox().setLeftPadding(2);
				textField.getLineBox().setRightPadding(2);
				textField.setBlankWhenNull(true);
				textField.getLineBox().getRightPen().setLineWidth(right_border);				
				textField.setX( startX );
				textField.setY( startY );
				textField.setWidth(width);
				textField.setHeight(height);
				textField.setHorizontalTextAlign(alignment);
				textField.setStyle(normalStyle);
				textField.setMode(ModeEnum.OPAQUE);
				textField.setBackcolor(new Color(0xEEEEEE));
				textField.getLineBox().getRightPen().setLineColor(new Color(0xFFFFFF));
				expression.setValueClassName(type);
				// Cloned before the hyperlink is set, so the Excel cell never gets a link or the
				// blue colour.
				excelTextField = (JRDesignTextField)textField.clone();
				
				// Only Date columns under customizedExcel set this flag; all others share one
				// expression object between both fields.
				if(isExpressionSet)
				{
					excelExpression.setValueClassName(excelType);
					excelTextField.setExpression(excelExpression);
				}
				else
					excelTextField.setExpression(expression);
				
				textField.setExpression(expression);
				
				// The URL template is converted with columnName null, so $F tokens are resolved
				// from the template itself.
				if(c.URL != null && !disableLink)
				{
					textField.setForecolor(new Color(0x0000FF)); //For displaying link in blue color;
					textField.setHyperlinkType(HyperlinkTypeEnum.REFERENCE);
					textField.setHyperlinkTarget(HyperlinkTargetEnum.BLANK);
					JRDesignExpression exp = new JRDesignExpression();
					exp.setValueClassName("java.lang.String");
					exp.setText(getURLString(c.URL,null));
					textField.setHyperlinkReferenceExpression(exp);
				}

				band.addElement(textField);
				excelBand.addElement(excelTextField);
			}
		}
		((JRDesignSection)jd.getDetailSection()).addBand(band);
		// The Excel band is always built but attached only here, so a non-customized Excel design
		// gets no detail rows from this method.
		if(customizedExcel)
			((JRDesignSection)excelJasperDesign.getDetailSection()).addBand(excelBand);
	}

	/**
	 * Maps the task module value to a resource key and looks it up in the user's locale bundle.
	 * Values outside the seven lower-case names produce the lookup key "null".
	 */
	public static String getTaskAssociationI18N(Object element) throws Exception{
		
		ResourcesUtil rsUtil = ResourcesUtil.getInstance();
		Long userId = ServiceDeskUtil.getInstance().getUserId();
		ResourceBundle bnd = rsUtil.getResourceBundle(rsUtil.getLocale(userId));

		HashMap<String,String> keys = new HashMap<String,String>();
		keys.put("request","sdp.report.task.module.request");
		keys.put("problem","sdp.report.task.module.problem");
		keys.put("change","sdp.report.task.module.change");
		keys.put("project","sdp.report.task.module.project");
		keys.put("milestone","sdp.report.task.module.milestone");
		keys.put("general","sdp.report.task.module.general");
		keys.put("release","sdp.report.task.module.release");

		String returnTo = bnd.getString(""+keys.get(element));
		return returnTo;

	}

	/**
	 * Returns Java source for a string expression, not a URL itself; a null template yields the
	 * empty literal.
	 */
	private String getURLString(String exp, String columnName) throws Exception{
		if(exp==null){
			return "\"\"";
		}
		int offset=0, start, end;
		Long portalId = MDHThreadLocal.getHelpdesk();
		// Every '?' in the template is replaced, so "/a.do?x=$F{1}" with portal 5 becomes
		// "/a.do?PORTALID=5&x=$F{1}".
		if(columnName==null && portalId!=null && portalId>0){
			exp = exp.replace("?", "?PORTALID="+portalId+"&");

		}

		// Literal pieces pass through getSafeJavaStringLiteral before being wrapped in quotes, so
		// the template text cannot end the generated string early.
		StringBuilder label = new StringBuilder("\"").append(JasperExpressionUtil.getSafeJavaStringLiteral(serverUrl)).append("\"");
		
		//Each $F{...} token is replaced by the matching field value; the text between tokens is kept literally
		while((start = exp.indexOf("$F{", offset))>=0)
		{
			// A "$F{" with no closing brace ends the scan; the rest, including the token, is
			// appended as literal text.
			end=exp.indexOf('}', start+3);
			if(end<0)
				break;
			label.append(" + \"").append(JasperExpressionUtil.getSafeJavaStringLiteral(exp.substring(offset, start))).append("\"");
			
			String requestedColumnName = columnName;
			// Each token is resolved first as a declared field name, then as a numeric id in
			// col_details mapped to its column identifier; non-numeric unknown names are ignored.
			if(columnName==null){
				String value = exp.substring(start+3, end);
				if(jd.getFieldsMap().containsKey(value)){
					requestedColumnName = value;
				}else{
					try{
						ColumnData columnData = (ColumnData)col_details.get(Long.valueOf(value));
						if(columnData!=null){
							requestedColumnName = JasperExpressionUtil.getColumnIdentifier(columnData);
						}
					}catch(NumberFormatException e){

					}
				}
			}

			// Unresolved tokens are dropped from the output while the text around them is kept.
			if(requestedColumnName!=null && jd.getFieldsMap().containsKey(requestedColumnName)){
				label.append(" + com.adventnet.servicedesk.reports.utils.ReportUtil.replaceNullValue($F{").append(requestedColumnName).append("})");
			}
			// Example: "/x?id=$F{ID}" becomes "\"<serverUrl>\" + \"/x?id=\" +
			// ReportUtil.replaceNullValue($F{ID}) + \"\"" when ID is a field.
			offset = end+1;
		}
		// The text after the last token is always appended, even when it is empty, so the
		// expression ends with a string literal.
		label.append(" + \"").append(JasperExpressionUtil.getSafeJavaStringLiteral(exp.substring(offset))).append("\"");

		return label.toString();
	}

	
}
