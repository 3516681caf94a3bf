/*
 * Builds the summary rows of a JasperReports group footer band: a left-hand label plus one
 * right-aligned text field per summarized column, for count, sum, average, minimum and maximum in
 * that order. Every field reads a report variable named group_<identifier>_<suffix> and formats it
 * by the column's data type. Columns are walked in the order of ch, and each one moves the x
 * position by a type-based width, so values line up under their columns. Rows stack 20 units apart
 * from y 8, and the band height is set from how many aggregate lists are non-empty. isColumnExists
 * gives the index-based membership test used when columns arrive as ColumnData objects.
 */
package com.adventnet.servicedesk.reports.utils;
import com.calvodex.servicedesk.reports.utils.JasperExpressionUtil;
import java.util.ArrayList;
import java.util.HashMap;
import net.sf.jasperreports.engine.design.JRDesignBand;
import net.sf.jasperreports.engine.design.JRDesignExpression;
import net.sf.jasperreports.engine.design.JRDesignStaticText;
import net.sf.jasperreports.engine.design.JRDesignStyle;
import net.sf.jasperreports.engine.design.JRDesignTextField;
import net.sf.jasperreports.engine.type.HorizontalTextAlignEnum;

/**
 * setGroupFooterData only reads these fields, so the styles, column map, widths and label texts
 * must be in place before a footer is built.
 */
public class SetupReportPage 
{    
    /**
     * Used only for the count values; the labels and the sum, average, minimum and maximum values
     * use boldStyle.
     */
    private JRDesignStyle normalStyle = null;    
    private JRDesignStyle boldStyle = null;
   
    /**
     * Maps the entries of ch to ColumnData when fromTabularReport is true. It starts null and is
     * dereferenced on that path, so it must be filled first or the lookup throws a
     * NullPointerException. A key with no entry yields null, and that column is skipped without
     * taking up any width.
     */
    private HashMap col_details = null;
    
    /**
     * Widths in report design units, chosen per column type; this one is for java.lang.String
     * columns.
     */
    private int stextfield_size = 130;
    /**
     * For Text, Clob and Object columns, whose value class is then treated as java.lang.String.
     */
    private int textfield_size = 190;
    private int datefield_size = 100;
    private int timefield_size = 100;
    /**
     * Also used for Memory and for any type not matched, such as Long or Double. For example,
     * columns typed String, Long and Date put their fields at x 41, 171 and 231.
     */
    private int numberfield_size = 60;

    /**
     * Label texts printed at x 0 in a 40-wide box at the start of each summary row.
     */
    private String counti18n = "Count";
    private String sumi18n = "Sum";
    private String avgi18n = "Avg";
    private String mini18n = "Min";
    private String maxi18n = "Max";

    /**
     * Fills band with summary rows and returns true, or returns false with the band untouched when
     * every aggregate list is null or empty. ch gives the report columns in display order. Each
     * aggregate list names the columns to summarize, either as column ids whose class (Long or
     * String) is taken from its first element, or, outside tabular mode, as ColumnData matched by
     * index. A NumberFormatException from parsing a column id propagates to the caller.
     */
    private boolean setGroupFooterData( JRDesignBand band, ArrayList ch, ArrayList cnt, ArrayList sum, ArrayList avg, ArrayList min, ArrayList max, boolean fromTabularReport ) throws Exception
    {        
        JRDesignStaticText staticText = null;
        JRDesignTextField textField = null;        
        JRDesignExpression expression = null;
          
        int summary_count = 0;
        // Fields start at 41, just right of the 40-wide label at x 0.
        int startX = 41;
        // Top margin of the first row; each row that places a field moves down by 20 while fields
        // are 15 high, leaving 5 between rows.
        int startY = 8;
        int width = 0;
        int height = 15;
                       
        // Set once the current row places at least one field; only then does the next row move
        // down and restart at x 41.
        boolean reset = false;
        
        // Only the number of non-empty lists matters here, not the order they are checked in.
        if(cnt != null && cnt.size() > 0){
            summary_count += 1;
        }
        
        if(sum != null && sum.size() > 0){
            summary_count += 1;
        }
              
        if(min != null && min.size() > 0){
            summary_count += 1;
        }
        
        if(max != null && max.size() > 0){
            summary_count += 1;
        }
                
        if(avg != null && avg.size() > 0){ 
            summary_count += 1;
        }
        
        // 20 per row plus 25 for margins; count and sum alone give 2 * 20 + 25 = 65, with rows at
        // y 8 and 28. Returning before any element is added leaves the band's existing height as
        // it was.
        if(summary_count > 0){
            band.setHeight(((summary_count * 20) + 25));    
        }else{
            return false;    
        }
                                    
        // Count row, placed first. The rows below repeat the same layout loop and differ only in
        // the list they test, the variable suffix and how the value is formatted.
        if(cnt != null && cnt.size() > 0){
            staticText = new JRDesignStaticText();
            staticText.setX(0);
            staticText.setY(startY);
            staticText.setWidth(40);
            staticText.setHeight(15);
            staticText.setHorizontalTextAlign(HorizontalTextAlignEnum.LEFT);
            staticText.setStyle(boldStyle);
            staticText.setText(counti18n);
            band.addElement(staticText);
        
            ColumnData c = null;
            String type = null;
            // Every non-null column moves startX on, so a field sits under its own column whether
            // or not earlier columns are summarized.
            for(int ci = 0; ci < ch.size(); ci++){
                // In tabular mode ch holds keys into col_details; otherwise it already holds the
                // ColumnData objects.
                if(fromTabularReport){
                    c = (ColumnData) col_details.get(ch.get(ci));
                }else{
                    c = (ColumnData) ch.get(ci);            
                }

                if(c != null){
                    // JasperReports resolves $V{...} against declared variables by name, so this
                    // identifier must match the name the group variables were declared with.
                    // Tabular reports get it from JasperExpressionUtil; others use SDFIELD_ plus
                    // the column index.
                    String fieldIdentifier = (fromTabularReport) ? JasperExpressionUtil.getColumnIdentifier(c) : "SDFIELD_"+c.COLUMN_INDEX;
                    type = c.DATA_TYPE;
                    // Strings get 130, Text, Clob and Object get 190 and have their type rewritten
                    // to java.lang.String, Date and Time get 100, and Memory and every other type
                    // get 60.
                    if ("java.lang.String".equals(type))
                    {
                        width = stextfield_size;
                    }
                    else if ("javax.lang.Text".equals(type) || "java.sql.Clob".equals(type) || "java.lang.Object".equals(type)) 
                    {
                        width = textfield_size;
                        type = "java.lang.String";
                    }
                    else if ("javax.lang.Memory".equals(type)) 
                    {
                        width = numberfield_size;
                    }
                    else if ("java.util.Date".equals(type)) 
                    {
                        width = datefield_size;
                    }
                    else if ("java.sql.Time".equals(type)) 
                    {
                        width = timefield_size;                    
                    }
                    else
                    {
                        width = numberfield_size;
                    }
                    
                    // The first list element decides the comparison: if it is a Long the column id
                    // is parsed to a Long, otherwise the string id is looked up as is. Outside
                    // tabular mode a miss falls back to matching COLUMN_INDEX against ColumnData
                    // elements.
                    if(cnt.contains((cnt.get(0) instanceof Long) ? new Long(Long.parseLong(c.COLUMN_ID)) : c.COLUMN_ID) ||
                       (!fromTabularReport && isColumnExists(cnt, c.COLUMN_INDEX)))
                    {
                        textField = new JRDesignTextField();
                        // Prints an empty cell instead of the text null when the variable
                        // evaluates to null.
                        textField.setBlankWhenNull(true);
                        textField.setX(startX);
                        textField.setY(startY);
                        textField.setWidth(width);
                        textField.setHeight(height);
                        textField.setHorizontalTextAlign(HorizontalTextAlignEnum.RIGHT);
                        textField.setStyle(normalStyle);

                        expression = new JRDesignExpression(); 
                        // Time and Memory columns get java.lang.Long as the value class for their
                        // count; other columns reuse the column's own type.
                        if ("java.sql.Time".equals(type) || "javax.lang.Memory".equals(type))
                        {
                           expression.setValueClassName("java.lang.Long");
                        }
                        else
                        {
                           expression.setValueClassName(type);
                        }
                        // For a non-tabular column with index 3 this reads
                        // $V{group_SDFIELD_3_cnt}.
                        expression.setText("$V{group_"+ fieldIdentifier +"_cnt}");
                        textField.setExpression(expression);
                        band.addElement(textField); 

                        reset = true;
                    }
            
                    // Advances even when this column got no field, keeping later fields aligned
                    // with their columns.
                    startX += width;
                }
            }
            
            // Only a row that placed a field moves the cursor to the next line. After a row with
            // no fields, startY and startX carry over unchanged into the next list.
            if(reset){    
                startY += 20;
                startX = 41;
                reset = false;                            
            }       
        }
        
        // Sum row; from here on the values use boldStyle.
        if(sum != null && sum.size() > 0){
            staticText = new JRDesignStaticText();
            staticText.setX(0);
            staticText.setY(startY);
            staticText.setWidth(40);
            staticText.setHeight(15);
            staticText.setHorizontalTextAlign(HorizontalTextAlignEnum.LEFT);
            staticText.setStyle(boldStyle);
            staticText.setText(sumi18n);
            band.addElement(staticText);
                        
            ColumnData c = null;
            String type = null;
            for(int ci = 0; ci < ch.size(); ci++){  
                if(fromTabularReport){
                    c = (ColumnData) col_details.get(ch.get(ci));
                }else{
                    c = (ColumnData) ch.get(ci);  
                } 

                if(c != null){
                    String fieldIdentifier = (fromTabularReport) ? JasperExpressionUtil.getColumnIdentifier(c) : "SDFIELD_"+c.COLUMN_INDEX;
                    type = c.DATA_TYPE;
                    if ("java.lang.String".equals(type))
                    {
                        width = stextfield_size;
                    }
                    else if ("javax.lang.Text".equals(type) || "java.sql.Clob".equals(type) || "java.lang.Object".equals(type)) 
                    {
                        width = textfield_size;
                        type = "java.lang.String";
                    }
                    else if ("javax.lang.Memory".equals(type)) 
                    {
                        width = numberfield_size;
                    }
                    else if ("java.util.Date".equals(type)) 
                    {
                        width = datefield_size;
                    }
                    else if ("java.sql.Time".equals(type)) 
                    {
                        width = timefield_size;                    
                    }
                    else
                    {
                        width = numberfield_size;
                    }
                    
                    // Same membership test as the count row, against the sum list.
                    if(sum.contains((sum.get(0) instanceof Long) ? new Long(Long.parseLong(c.COLUMN_ID)) : c.COLUMN_ID) ||
                       (!fromTabularReport && isColumnExists(sum, c.COLUMN_INDEX)))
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
                        // Time sums are passed through TimeFormat.format, so the field holds a
                        // String.
                        if ("java.sql.Time".equals(type))
                        {
                           expression.setText("com.adventnet.servicedesk.reports.utils.TimeFormat.format($V{group_"+ fieldIdentifier +"_sum})");
                           expression.setValueClassName("java.lang.String");
                        }
                        else if ("javax.lang.Memory".equals(type))
                        {
                           expression.setValueClassName("java.lang.String"); 
                           // A null sum shows "0 b"; otherwise the long value is passed to
                           // ReportUtil.convert and the field holds a String.
                           expression.setText("$V{group_"+ fieldIdentifier +"_sum} == null ? new Long(0) + \" b\": com.adventnet.servicedesk.reports.utils.ReportUtil.convert($V{group_"+ fieldIdentifier +"_sum}.longValue())");
                        }
                        else if ("java.lang.Double".equals(type))
                        {
                           expression.setValueClassName("java.lang.String");
                           // Double sums go through DefaultReportCustomizer.formatDoubleCell with
                           // a second argument of 0, and the field holds a String.
                           expression.setText(DefaultReportCustomizer.formatDoubleCell("$V{group_"+ fieldIdentifier +"_sum}", 0));
                        }
                        else
                        {
                           // Other types print the variable directly, using the column's type, or
                           // String after the Text, Clob and Object rewrite.
                           expression.setText("$V{group_"+ fieldIdentifier +"_sum}");
                           expression.setValueClassName(type); 
                        }
                        textField.setExpression(expression);
                        band.addElement(textField); 

                        reset = true;
                    }
                
                    startX += width;
                }
            }
            
            if(reset){    
                startY += 20;
                startX = 41;
                reset = false;                            
            } 
        }
        
        // Average row, formatted like the sum row plus an extra branch for Long columns.
        if(avg != null && avg.size() > 0){
            staticText = new JRDesignStaticText();
            staticText.setX(0);
            staticText.setY(startY);
            staticText.setWidth(40);
            staticText.setHeight(15);
            staticText.setHorizontalTextAlign(HorizontalTextAlignEnum.LEFT);
            staticText.setStyle(boldStyle);
            staticText.setText(avgi18n);
            band.addElement(staticText);
                   
            ColumnData c = null;
            String type = null;
            for(int ci = 0; ci < ch.size(); ci++){
                if(fromTabularReport){
                    c = (ColumnData) col_details.get(ch.get(ci));
                }else{
                    c = (ColumnData) ch.get(ci);
                }
               
                if(c != null){         
                    String fieldIdentifier = (fromTabularReport) ? JasperExpressionUtil.getColumnIdentifier(c) : "SDFIELD_"+c.COLUMN_INDEX;
                    type = c.DATA_TYPE;
                    if ("java.lang.String".equals(type))
                    {
                        width = stextfield_size;
                    }
                    else if ("javax.lang.Text".equals(type) || "java.sql.Clob".equals(type) || "java.lang.Object".equals(type)) 
                    {
                        width = textfield_size;
                        type = "java.lang.String";
                    }
                    else if ("javax.lang.Memory".equals(type)) 
                    {
                        width = numberfield_size;
                    }
                    else if ("java.util.Date".equals(type)) 
                    {
                        width = datefield_size;
                    }
                    else if ("java.sql.Time".equals(type)) 
                    {
                        width = timefield_size;                    
                    }
                    else
                    {
                        width = numberfield_size;
                    }
                    
                    // Same membership test, against the average list.
                    if(avg.contains((avg.get(0) instanceof Long) ? new Long(Long.parseLong(c.COLUMN_ID)) : c.COLUMN_ID) ||
                       (!fromTabularReport && isColumnExists(avg, c.COLUMN_INDEX)))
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
                        if ("java.sql.Time".equals(type))
                        {
                           expression.setText("com.adventnet.servicedesk.reports.utils.TimeFormat.format($V{group_"+ fieldIdentifier +"_avg})");
                           expression.setValueClassName("java.lang.String");
                        }
                        else if ("javax.lang.Memory".equals(type))
                        {
                           expression.setValueClassName("java.lang.String"); 
                           expression.setText("$V{group_"+ fieldIdentifier +"_avg} == null ? new Long(0) + \" b\": com.adventnet.servicedesk.reports.utils.ReportUtil.convert($V{group_"+ fieldIdentifier +"_avg}.longValue())");
                        }
                        else if ("java.lang.Double".equals(type))
                        {
                           expression.setValueClassName("java.lang.String");
                           expression.setText(DefaultReportCustomizer.formatDoubleCell("$V{group_"+ fieldIdentifier +"_avg}", 0));
                        }
                        // Averages of Long columns are shown as doubles unless that is disabled
                        else if(!ReportUtil.getInstance().isReportAverageAsDoubleDisabled() && "java.lang.Long".equals(type))
                        {
                           expression.setValueClassName("java.lang.Double");
                           // This branch calls the one-argument formatDoubleCell and declares the
                           // value class as Double, whereas the Double branch above passes 0 and
                           // declares String.
                           expression.setText(DefaultReportCustomizer.formatDoubleCell("$V{group_"+ fieldIdentifier +"_avg}"));
                        }    
                        else
                        {
                           // Reached when the Long branch is disabled by ReportUtil or the type is
                           // not Long; the average variable is printed with the column's own type.
                           expression.setValueClassName(type);
                           expression.setText("$V{group_"+ fieldIdentifier +"_avg}");
                        }
                        textField.setExpression(expression);
                        band.addElement(textField); 

                        reset = true;
                    }
                
                    startX += width;
                }
            }
            
            if(reset){    
                startY += 20;
                startX = 41;
                reset = false;                            
            }
        }   
        
        // Minimum row, formatted exactly like the sum row but reading the _min variable.
        if(min != null && min.size() > 0){
            staticText = new JRDesignStaticText();
            staticText.setX(0);
            staticText.setY(startY);
            staticText.setWidth(40);
            staticText.setHeight(15);
            staticText.setHorizontalTextAlign(HorizontalTextAlignEnum.LEFT);
            staticText.setStyle(boldStyle);
            staticText.setText(mini18n);
            band.addElement(staticText);
            
            ColumnData c = null;
            String type = null;
            for(int ci = 0; ci < ch.size(); ci++){
                if(fromTabularReport){
                    c = (ColumnData) col_details.get(ch.get(ci));
                }else{
                    c = (ColumnData) ch.get(ci);
                }
                
                if(c != null){ 
                    String fieldIdentifier = (fromTabularReport) ? JasperExpressionUtil.getColumnIdentifier(c) : "SDFIELD_"+c.COLUMN_INDEX;
                    type = c.DATA_TYPE;
                    if ("java.lang.String".equals(type))
                    {
                        width = stextfield_size;
                    }
                    else if ("javax.lang.Text".equals(type) || "java.sql.Clob".equals(type) || "java.lang.Object".equals(type)) 
                    {
                        width = textfield_size;
                        type = "java.lang.String";
                    }
                    else if ("javax.lang.Memory".equals(type)) 
                    {
                        width = numberfield_size;
                    }
                    else if ("java.util.Date".equals(type)) 
                    {
                        width = datefield_size;
                    }
                    else if ("java.sql.Time".equals(type)) 
                    {
                        width = timefield_size;                    
                    }
                    else
                    {
                        width = numberfield_size;
                    }
                    
                    // Same membership test, against the minimum list.
                    if(min.contains((min.get(0) instanceof Long) ? new Long(Long.parseLong(c.COLUMN_ID)) : c.COLUMN_ID) ||
                       (!fromTabularReport && isColumnExists(min, c.COLUMN_INDEX)))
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
                        if ("java.sql.Time".equals(type))
                        {
                           expression.setText("com.adventnet.servicedesk.reports.utils.TimeFormat.format($V{group_"+ fieldIdentifier +"_min})");
                           expression.setValueClassName("java.lang.String");
                        }
                        else if ("javax.lang.Memory".equals(type))
                        {
                           expression.setValueClassName("java.lang.String");
                           // A null minimum shows "0 b"; otherwise the value is converted by
                           // ReportUtil.convert.
                           expression.setText("$V{group_"+ fieldIdentifier +"_min} == null ? new Long(0) + \" b\": com.adventnet.servicedesk.reports.utils.ReportUtil.convert($V{group_"+ fieldIdentifier +"_min}.longValue())");
                        }
                        else if ("java.lang.Double".equals(type))
                        {
                           expression.setValueClassName("java.lang.String");
                           expression.setText(DefaultReportCustomizer.formatDoubleCell("$V{group_"+ fieldIdentifier +"_min}", 0));
                        }
                        else
                        {
                           expression.setText("$V{group_"+ fieldIdentifier +"_min}");
                           expression.setValueClassName(type); 
                        }
                        textField.setExpression(expression);
                        band.addElement(textField); 

                        reset = true;
                    }
                
                    startX += width;
                }
            }
                    
            if(reset){    
                startY += 20;
                startX = 41;
                reset = false;                            
            } 
        }   
        
        // Maximum row, the last one; it reads the _max variable and formats like the sum row.
        if(max != null && max.size() > 0){
            staticText = new JRDesignStaticText();
            staticText.setX(0);
            staticText.setY(startY);
            staticText.setWidth(40);
            staticText.setHeight(15);
            staticText.setHorizontalTextAlign(HorizontalTextAlignEnum.LEFT);
            staticText.setStyle(boldStyle);
            staticText.setText(maxi18n);
            band.addElement(staticText);
                       
            ColumnData c = null;
            String type = null;
            for(int ci = 0; ci < ch.size(); ci++){
                if(fromTabularReport){
                    c = (ColumnData) col_details.get(ch.get(ci));
                }else{
                    c = (ColumnData) ch.get(ci);
                }
               
                if(c != null){
                    String fieldIdentifier = (fromTabularReport) ? JasperExpressionUtil.getColumnIdentifier(c) : "SDFIELD_"+c.COLUMN_INDEX;
                    type = c.DATA_TYPE;
                    if ("java.lang.String".equals(type))
                    {
                        width = stextfield_size;
                    }
                    else if ("javax.lang.Text".equals(type) || "java.sql.Clob".equals(type) || "java.lang.Object".equals(type)) 
                    {
                        width = textfield_size;
                        type = "java.lang.String";
                    }
                    else if ("javax.lang.Memory".equals(type)) 
                    {
                        width = numberfield_size;
                    }
                    else if ("java.util.Date".equals(type)) 
                    {
                        width = datefield_size;
                    }
                    else if ("java.sql.Time".equals(type)) 
                    {
                        width = timefield_size;                    
                    }
                    else
                    {
                        width = numberfield_size;
                    }
                    
                    // Same membership test, against the maximum list.
                    if(max.contains((max.get(0) instanceof Long) ? new Long(Long.parseLong(c.COLUMN_ID)) : c.COLUMN_ID) ||
                       (!fromTabularReport && isColumnExists(max, c.COLUMN_INDEX)))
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
                        if ("java.sql.Time".equals(type))
                        {
                           expression.setText("com.adventnet.servicedesk.reports.utils.TimeFormat.format($V{group_"+ fieldIdentifier +"_max})");
                           expression.setValueClassName("java.lang.String");
                        }
                        else if ("javax.lang.Memory".equals(type))
                        {
                           expression.setValueClassName("java.lang.String");
                           // A null maximum shows "0 b"; otherwise the value is converted by
                           // ReportUtil.convert.
                           expression.setText("$V{group_"+ fieldIdentifier +"_max} == null ? new Long(0) + \" b\": com.adventnet.servicedesk.reports.utils.ReportUtil.convert($V{group_"+ fieldIdentifier +"_max}.longValue())");
                        }
                        else if ("java.lang.Double".equals(type))
                        {
                           expression.setValueClassName("java.lang.String");
                           expression.setText(DefaultReportCustomizer.formatDoubleCell("$V{group_"+ fieldIdentifier +"_max}", 0));
                        }
                        else
                        {
                           expression.setText("$V{group_"+ fieldIdentifier +"_max}");
                           expression.setValueClassName(type); 
                        }
                        textField.setExpression(expression);
                        band.addElement(textField); 

                        reset = true;
                    }
                
                    startX += width;
                }
            }             
            
            if(reset){    
                startY += 20;
                startX = 41;
                reset = false;                            
            }       
        }
        
        // True tells the caller that the band's height was set for at least one summary row.
        return true;        
    }
    
    /**
     * Returns true when some ColumnData in cols has the given COLUMN_INDEX; a null list or null
     * entries give no match. Every element is cast to ColumnData, so the list must hold ColumnData
     * objects. setGroupFooterData calls it only outside tabular mode, and only after contains has
     * missed.
     */
    private boolean isColumnExists(ArrayList cols, int columnIndex) throws Exception
    {
        if (cols != null)
        {
            int size = cols.size();
            for (int i = 0 ; i < size ; i++)
            {
                ColumnData c = (ColumnData) cols.get(i);
                // Matching is by index alone, so any ColumnData with the same index counts as the
                // column, whatever its id.
                if (c != null && c.COLUMN_INDEX == columnIndex)
                {
                    return true;
                }
            }
        }
        return false;
    }
}
