/*
 * Builds the detail band of a JasperReports design from a result set's metadata. Each column
 * except the group column becomes one opaque text field, placed left to right, whose expression,
 * width and alignment follow the column's Java class. Long columns named in the href maps also get
 * a hyperlink. The cell expressions, widths, paddings and colours come from customizeObj. The band
 * is added to jd's detail section, and a clone goes to excelJasperDesign when customizedExcel is
 * set, so setCustomizedExcel must be called before addDetails.
 */
package com.adventnet.servicedesk.reports.utils;
import com.calvodex.servicedesk.reports.data.ReportDataUtil;
import com.calvodex.servicedesk.reports.utils.JasperExpressionUtil;
import com.calvodex.servicedesk.reports.utils.ReportExporterConstants;

import java.awt.Color;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

import net.sf.jasperreports.engine.JRBand;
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

/**
 * Holds the layout state read by addDetails: the target designs, the shared style, date-column
 * settings and the default column widths.
 */
public class SetupReportPage {

    private JasperDesign jd = null;
    /**
     * Second design that receives its own clone of the detail band; it is only touched when
     * customizedExcel is true.
     */
    private JasperDesign excelJasperDesign = null;
    private boolean customizedExcel = false;

    private JRDesignStyle normalStyle = null;

    /**
     * 1-based column indexes (as Integer) whose cells are formatted as dates whatever their SQL
     * class, because this check runs before the class-based branches.
     */
    private Vector dateColIndex = null;
    /**
     * Maps an Integer column index to a date pattern that overrides dformat for that column.
     */
    private Hashtable dateColformats = null;
    /**
     * Default widths, passed as the fallback argument to customizeObj.getWidth. Date columns
     * listed in dateColIndex use datefield_size directly.
     */
    private int stextfield_size = 130;
    private int textfield_size = 190;
    private int datefield_size = 100;
    private int timefield_size = 100;
    private int numberfield_size = 60;

    /**
     * Text shown in place of null values in the date, string, boolean, text and other cells, and
     * for null or zero hyperlinked Long cells.
     */
    private String defaultNullValue = "NA";
    private String dformat = "MM-dd-yyyy HH:mm";
    /**
     * While true, no leading summary cell is drawn and the first column starts at x = 0.
     */
    private boolean summaryDisabled = true;

    private boolean disableLink = false;
    /**
     * Width of each cell's right pen. It is set on the right pen itself, so the later box-wide
     * setLineWidth leaves it in place.
     */
    float right_border = 3f;

    private DefaultReportCustomizer customizeObj = null;

    /**
     * Adds one detail band with a text field per column. selectColumns maps a 1-based column index
     * to a list holding the table name at position 0 and the column name at position 1, and is
     * used only for hyperlink lookup.
     */
    @SuppressWarnings("unchecked")
    public void addDetails(ResultSetMetaData rsm, ColumnData groupColumn,HashMap<Integer,ArrayList<String>> selectColumns ) throws Exception {

			HashMap<String,HashMap<String,Long>> hrefTableColumnMap = ReportUtil.getInstance().getHREFMap();
			HashMap<String,HashMap<String,Long>> apiModulehrefTableColumnMap = ReportDataUtil.getInstance().getApiFieldsHREFMap();
			
			// A height of 2 with fields of height 0 relies on the FLOAT and
			// RELATIVE_TO_BAND_HEIGHT settings to grow rows to their content.
			JRDesignBand band = new JRDesignBand();
            band.setHeight(2);

            int startX = 0;
            int startY = 1;
            int width = 0;
            int height = 0;
            byte border = 1;
            startX+=width;

		    // The width chosen here is the offset of the first real column, because the loop
		    // advances startX by the previous width before placing each field.
		    if(!summaryDisabled) {
		    	width=40;
		    }
		    else {
		    	 width=0;
		    }
		    JRDesignTextField textField = null;
		    JRDesignExpression expression = null;
		    // Optional leading grey cell, 40 wide, holding a single space.
		    if(!summaryDisabled){
                textField = new JRDesignTextField();
                textField.setBlankWhenNull(true);
                textField.setStretchWithOverflow(true);
                textField.setPositionType(PositionTypeEnum.FLOAT);
                textField.setStretchType(StretchTypeEnum.RELATIVE_TO_BAND_HEIGHT);
                textField.setPrintWhenDetailOverflows(ReportUtil.getInstance().isPrintOverFlowEnabled());
                textField.getLineBox().setTopPadding(2);
                textField.getLineBox().setBottomPadding(2);
                textField.setX(startX);
                textField.setY(startY);
                textField.setWidth(width);
                textField.setHeight(height);
                textField.setHorizontalTextAlign(HorizontalTextAlignEnum.CENTER);
                textField.setStyle(normalStyle);
                textField.setMode(ModeEnum.OPAQUE);
                textField.setBackcolor(new java.awt.Color(0xEE, 0xEE, 0xEE));
                expression = new JRDesignExpression();
                expression.setValueClass(String.class);
                expression.setText("\" \"");
                textField.setExpression(expression);
                band.addElement(textField);
		    }

            String element = null;
            String type = null;

            // one text field per column, except the group column
            int count = rsm.getColumnCount();
            HorizontalTextAlignEnum alignment = HorizontalTextAlignEnum.RIGHT;
            String custom_date_format = dformat;


            // Column indexes are 1-based to match ResultSetMetaData and the SDFIELD_i field names.
            for (int i = 1; i <= count;i++) {
                // The group column is skipped before startX advances, so it leaves no gap in the
                // layout.
                if (groupColumn != null && i == groupColumn.COLUMN_INDEX) {
                    continue;
                }
                alignment = HorizontalTextAlignEnum.LEFT;
                expression = new JRDesignExpression();
                boolean isHyperLinkSet = false;
                // Uses the previous column's width. With the summary cell shown and a first
                // Integer column of width 60, the first field is at x = 40 and the next at x =
                // 100.
                startX += width;
                element = new StringBuilder("$F{SDFIELD_").append(i).append("}").toString();
                type = rsm.getColumnClassName(i);
                textField = new JRDesignTextField();
		// Hyperlink lookup: the table and column names are lowercased before indexing the two href
		// maps.
		if(selectColumns != null && selectColumns.get(i) != null){
                    String fieldTableName = selectColumns.get(i).get(0);
                    String fieldColumnName = selectColumns.get(i).get(1);
                    String fieldURL = null;
                    if(hrefTableColumnMap != null && fieldTableName != null && fieldColumnName != null  && hrefTableColumnMap.get(fieldTableName.toLowerCase())!= null){
                           Long hrefID = hrefTableColumnMap.get(fieldTableName.toLowerCase()).get(fieldColumnName.toLowerCase()) ;
                           if(hrefID != null){
                              fieldURL = ReportUtil.getInstance().getLinkURL(hrefID);
                           }
                    }
                    
                    // This lookup runs after the report href map, so when both maps hold the
                    // column, the API link URL wins.
                    if(apiModulehrefTableColumnMap != null && fieldTableName != null && fieldColumnName != null  && apiModulehrefTableColumnMap.get(fieldTableName.toLowerCase())!= null){
                        Long hrefID = apiModulehrefTableColumnMap.get(fieldTableName.toLowerCase()).get(fieldColumnName.toLowerCase());
                        if (hrefID != null) {
                            fieldURL = ReportDataUtil.getInstance().getApiColumnLinkURL(hrefID);
                        }
                    	
                    }
                    
                    // Only Long-typed columns become links. disableLink suppresses the link even
                    // when a URL was found.
                    if(fieldURL!= null && !disableLink && Long.class.getName().equals(type)){
                              textField.setForecolor(new Color(0, 0, 255));
                              textField.setHyperlinkType(HyperlinkTypeEnum.REFERENCE);
                              textField.setHyperlinkTarget(HyperlinkTargetEnum.BLANK);
                              JRDesignExpression exp = new JRDesignExpression();
                              exp.setValueClassName(String.class.getName());
                              // The field is passed by bare name, without the $F{} wrapper, for
                              // getURLString to build the link expression.
                              String safeFieldName = new StringBuilder("SDFIELD_").append(i).toString();
                              exp.setText(getURLString(fieldURL, safeFieldName));
                              textField.setHyperlinkReferenceExpression(exp);
                              isHyperLinkSet = true;
                    }
                }
                // Date override branch. The value class becomes String because the date formatter
                // produces text.
                if(dateColIndex != null && dateColIndex.contains(new Integer(i))){
                    if(dateColformats != null){
                        custom_date_format = dateColformats.get(new Integer(i)) == null ? custom_date_format : (String) dateColformats.get(new Integer(i));
                    }
                    width = datefield_size;
                    expression.setText(customizeObj.formatDateCell(element,defaultNullValue, custom_date_format,i));
                    type = "java.lang.String";
                    alignment = HorizontalTextAlignEnum.RIGHT;

                }
                else if("java.lang.Integer".equals(type)){
                    width = customizeObj.getWidth(rsm.getColumnName(i),numberfield_size);
                    expression.setText(customizeObj.formatIntegerCell(element,i));
                    alignment = HorizontalTextAlignEnum.RIGHT;
                }
                else if("java.lang.Long".equals(type)){
                    // Rewritten to String because both the hyperlink expression and formatLongCell
                    // produce text. The value class set later comes from this variable.
                    type = "java.lang.String";
                    width = customizeObj.getWidth(rsm.getColumnName(i),numberfield_size);
                    if(isHyperLinkSet){
                        // A hyperlinked Long shows its raw number. A null or 0 value shows
                        // defaultNullValue, escaped to be a valid Java string literal inside the
                        // expression, so a zero ID still prints as a placeholder.
                        expression.setText(element + " == null || " + element  +" == 0 ? \""+JasperExpressionUtil.getSafeJavaStringLiteral(defaultNullValue)+"\" : " + element + ".toString()");
                    }else{
                        expression.setText(customizeObj.formatLongCell(element,i));
                    }
                    alignment = HorizontalTextAlignEnum.RIGHT;
                }
                else if("java.lang.String".equals(type)){
                    width = customizeObj.getWidth(rsm.getColumnName(i),stextfield_size);
                    expression.setText(customizeObj.formatStringCell(element, defaultNullValue, i));
                }
                else if("java.lang.Double".equals(type)){
                    String df = "com.adventnet.servicedesk.reports.utils.DoubleFormat.format";
                    type = "java.lang.String";
                    width = customizeObj.getWidth(rsm.getColumnName(i),numberfield_size);
                    // Unlike the other branches, this formatter is called statically on
                    // DefaultReportCustomizer rather than through customizeObj.
                    expression.setText(DefaultReportCustomizer.formatDoubleCell(element, i));
                    alignment = HorizontalTextAlignEnum.RIGHT;

                }
                else if("java.sql.Time".equals(type)){
                    width = customizeObj.getWidth(rsm.getColumnName(i),timefield_size);
                    expression.setText(customizeObj.formatTimeCell(element,i));
                    type = "java.lang.String";
                    alignment = HorizontalTextAlignEnum.RIGHT;
                }
                else if("java.math.BigDecimal".equals(type)){
                    width = customizeObj.getWidth(rsm.getColumnName(i),numberfield_size);
                    expression.setText(customizeObj.formatBigDecimalCell(element,i));
                    type = "java.lang.String";
                    alignment = HorizontalTextAlignEnum.RIGHT;
                }
                else if("java.util.Date".equals(type)){
                    width = customizeObj.getWidth(rsm.getColumnName(i),datefield_size);
                    expression.setText(customizeObj.formatDateCell(element,defaultNullValue, dformat,i));
                    type = "java.lang.String";
                }
                else if("java.lang.Boolean".equals(type)){
                    width = customizeObj.getWidth(rsm.getColumnName(i),numberfield_size);
                    expression.setText(customizeObj.formatBooleanCell(element,defaultNullValue));
                }
                else if("java.sql.Clob".equals(type) || "BLOB".equals(rsm.getColumnTypeName(i)) || "java.lang.Object".equals(type)){
                    width = customizeObj.getWidth(rsm.getColumnName(i),textfield_size);
                    expression.setText(customizeObj.formatTextCell(element,defaultNullValue,i));
                    type = "java.lang.String";
                }
                else if("java.sql.Timestamp".equals(type) || "java.sql.Date".equals(type) ){
                    width = customizeObj.getWidth(rsm.getColumnName(i),stextfield_size);
                    expression.setText(customizeObj.formatOtherCell(element,defaultNullValue,i));
                    type = "java.lang.String";
                }
                else if("[B".equals(type)){
                    width = customizeObj.getWidth(rsm.getColumnName(i),stextfield_size);
                }

                textField.setBlankWhenNull(true);
                // The key links the field to its column label, so later code can find the field
                // through ReportExporterConstants.getKey.
                textField.setKey(ReportExporterConstants.getKey("ReportColumnDetails",rsm.getColumnLabel(i)));
                textField.setStretchWithOverflow(true);
                textField.setPositionType(PositionTypeEnum.FLOAT);
                textField.setStretchType(StretchTypeEnum.RELATIVE_TO_BAND_HEIGHT);
                textField.setPrintWhenDetailOverflows(ReportUtil.getInstance().isPrintOverFlowEnabled());
                // Paddings and border colours come from customizeObj for every cell. The leading
                // summary cell uses a fixed padding of 2 instead.
                textField.getLineBox().setTopPadding(customizeObj.getTopPadding());
                textField.getLineBox().setBottomPadding(customizeObj.getBottomPadding());
                textField.getLineBox().setLeftPadding(customizeObj.getLeftPadding());
                textField.getLineBox().setRightPadding(customizeObj.getRightPadding());
                textField.getLineBox().getRightPen().setLineWidth(right_border);
                textField.setX(startX);
                textField.setY(startY);
                textField.setWidth(width);
                textField.setHeight(height);
                textField.setHorizontalTextAlign(alignment);
                textField.setStyle(normalStyle);
                textField.setMode(ModeEnum.OPAQUE);
                textField.setBackcolor(customizeObj.getCellBackgroundColor());
                // Sets the box-wide pen width. The right pen keeps right_border because it was set
                // explicitly above.
                textField.getLineBox().getPen().setLineWidth((float)customizeObj.getCellBorder());
                textField.getLineBox().getRightPen().setLineColor(customizeObj.getCellRightBorderColor());
                textField.getLineBox().getLeftPen().setLineColor(customizeObj.getCellLeftBorderColor());
                textField.getLineBox().getTopPen().setLineColor(customizeObj.getCellTopBorderColor());
                textField.getLineBox().getBottomPen().setLineColor(customizeObj.getCellBottomBorderColor());
                // Must match what the expression yields, which is why the branches above switch
                // type to String after wrapping a value in a formatter.
                expression.setValueClassName(type);
                textField.setExpression(expression);
                band.addElement(textField);
            }

            ((JRDesignSection)jd.getDetailSection()).addBand(band);
        // The band is cloned so the Excel design does not share the same band and element objects
        // as jd.
        if (customizedExcel) {
            ((JRDesignSection)excelJasperDesign.getDetailSection()).addBand((JRBand) band.clone());
        }
        
    }
    
    /**
     * Read only in addDetails, so it takes effect only for bands added after it is called.
     */
    public void setCustomizedExcel(boolean customizedExcel) {
        this.customizedExcel = customizedExcel;
    }

}
