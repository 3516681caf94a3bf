/*
 * Builds JasperReports group-level aggregate variables for report columns and registers them on
 * the report design, copying each into a separate Excel design when that option is on. Each of the
 * five column lists becomes variables of one calculation kind, and all of them reset at the
 * boundary of the one group held in the group field. A column arrives either directly as a
 * ColumnData or, for tabular reports, as a key looked up in col_details. The design fields and
 * group must be set before setGroupVariables runs, because it uses them directly.
 */
package com.adventnet.servicedesk.reports.utils;

import com.calvodex.servicedesk.reports.utils.JasperExpressionUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.design.JRDesignExpression;
import net.sf.jasperreports.engine.design.JRDesignGroup;
import net.sf.jasperreports.engine.design.JRDesignVariable;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.type.CalculationEnum;
import net.sf.jasperreports.engine.type.ResetTypeEnum;

public class SetupReportPage{

	/**
	 * Main design that receives every generated variable; it must be non-null whenever any list
	 * yields a non-null column.
	 */
	private JasperDesign jd = null;
	/**
	 * Second design that receives a clone of each variable, but only while customizedExcel is
	 * true, so each design holds its own variable object.
	 */
	private JasperDesign excelJasperDesign = null;
	private boolean customizedExcel = false;
	/**
	 * Reset group shared by every variable built here, so each aggregate restarts at this group's
	 * boundary.
	 */
	private JRDesignGroup group = null;
	/**
	 * Maps the entries of the aggregate lists to ColumnData when fromTabularReport is true; it
	 * must be non-null in that mode.
	 */
	private HashMap col_details = null;

	
	private static Logger logger = Logger
			.getLogger(SetupReportPage.CLASS_NAME);
	
	

	/*
	 * Adds group-level count, sum, average, minimum and maximum variables. Duplicate
	 * variables are logged and skipped.
	 */
	private void setGroupVariables( ArrayList cnt, ArrayList sum, ArrayList avg, ArrayList min , ArrayList max ,boolean fromTabularReport ) throws Exception{
		ColumnData c=null;
		JRDesignExpression expression;
		JRDesignVariable variable=null;

		// Starts as the column's declared class name and may be remapped below. The variable and
		// its expression are both typed with the remapped value.
		String data_type =null;
		int i =0;
		// A null list is skipped, and an empty list adds nothing; the same holds for the other
		// four lists.
		if(cnt!=null){
			for(i=0;i<cnt.size();i++){
				// A fresh expression is built for each column because each variable keeps its own
				// expression object.
				expression = new JRDesignExpression();
				if(fromTabularReport){
					// A key with no entry in col_details gives null, and that column is skipped by
					// the check below.
					c=(ColumnData)col_details.get(cnt.get(i));
				}else{
					c=(ColumnData)cnt.get(i);
				}
				if(c != null){
					// Non-tabular columns are addressed by index. For example, COLUMN_INDEX 3
					// gives SDFIELD_3, which must match a field name declared in the design.
					String fieldIdentifier = fromTabularReport ? JasperExpressionUtil.getColumnIdentifier(c) : "SDFIELD_"+c.COLUMN_INDEX;
					data_type=c.DATA_TYPE;
					// Time values are typed as Long and cut to whole thousands. For example, 12345
					// becomes 12345/1000 = 12, and 12 * 1000 = 12000.
					if("java.sql.Time".equals(data_type)){
						data_type="java.lang.Long";
						expression.setText("new Long(Math.round($F{"+fieldIdentifier+"}.longValue()/1000l) * 1000l)");
					}
					else if("javax.lang.Text".equals(data_type)||"java.sql.Clob".equals(data_type)||"java.lang.Object".equals(data_type)){
						data_type="java.lang.String";
						expression.setText("$F{"+fieldIdentifier+"}");
					}else if("javax.lang.Memory".equals(data_type)){
						expression.setText("$F{"+fieldIdentifier+"}");
						data_type="java.lang.Long";
					}else{
						expression.setText("$F{"+fieldIdentifier+"}");
					}
					variable = new JRDesignVariable();
					// The name joins the identifier and the calculation suffix, for example
					// group_SDFIELD_3_cnt. The same column can appear in several lists without a
					// name clash, but listing it twice in one list gives a duplicate name.
					variable.setName("group_" + fieldIdentifier + "_cnt");
					variable.setValueClassName(data_type);
					variable.setResetType(ResetTypeEnum.GROUP);
					variable.setResetGroup(group);
					variable.setCalculation(CalculationEnum.COUNT);
					// The expression's value class is set to the same remapped type as the
					// variable's.
					expression.setValueClassName(data_type);
					variable.setExpression(expression);
					try
					{
						jd.addVariable(variable);
						if(customizedExcel) {
							// The clone is added only after the main design accepted the variable,
							// so a rejected variable reaches neither design.
							excelJasperDesign.addVariable((JRDesignVariable)variable.clone());
						}
					}
					catch(JRException e){	
						logger.log(Level.INFO,"Report :: Caught duplicate variable exception");
					}
				}
			}
		}
		if(sum != null){
			for(i = 0; i < sum.size(); i++){
				if(fromTabularReport){
					c=(ColumnData)col_details.get(sum.get(i));
				}else{
					c=(ColumnData)sum.get(i);
				}
				if(c != null){
					String fieldIdentifier = fromTabularReport ? JasperExpressionUtil.getColumnIdentifier(c) : "SDFIELD_"+c.COLUMN_INDEX;
					data_type=c.DATA_TYPE;
					expression = new JRDesignExpression();
					if("java.sql.Time".equals(data_type)){
						data_type="java.lang.Long";
						expression.setText("new Long(Math.round($F{"+fieldIdentifier+"}.longValue()/1000l) * 1000l)");
					}
					else if("javax.lang.Text".equals(data_type)||"java.sql.Clob".equals(data_type)||"java.lang.Object".equals(data_type)){
						data_type="java.lang.String";
						expression.setText("$F{"+fieldIdentifier+"}");
					}else if("javax.lang.Memory".equals(data_type)){
						expression.setText("$F{"+fieldIdentifier+"}");
						data_type="java.lang.Long";
					}else{
						expression.setText("$F{"+fieldIdentifier+"}");
					}
					variable = new JRDesignVariable();
					// Same mapping as the count block, but with a _sum suffix and a SUM
					// calculation.
					variable.setName("group_" + fieldIdentifier + "_sum");
					variable.setValueClassName(data_type);
					variable.setResetType(ResetTypeEnum.GROUP);
					variable.setResetGroup(group);
					variable.setCalculation(CalculationEnum.SUM);
					expression.setValueClassName(data_type);
					variable.setExpression(expression);
					try
					{
						jd.addVariable(variable);
						if(customizedExcel) {
							excelJasperDesign.addVariable((JRDesignVariable)variable.clone());
						}
					}
					catch(JRException e){	
						logger.log(Level.INFO,"Report :: Caught duplicate variable exception");
					}
				}
			}
		}
		if(avg != null){
			for(i = 0; i < avg.size(); i++){
				if(fromTabularReport){
					c=(ColumnData)col_details.get(avg.get(i));
				}else{
					c=(ColumnData)avg.get(i);
				}
				if(c != null){
					String fieldIdentifier = fromTabularReport ? JasperExpressionUtil.getColumnIdentifier(c) : "SDFIELD_"+c.COLUMN_INDEX;
					data_type=c.DATA_TYPE;
					expression = new JRDesignExpression();
					if("java.sql.Time".equals(data_type)){
						data_type="java.lang.Long";
						expression.setText("new Long(Math.round($F{"+fieldIdentifier+"}.longValue()/1000l) * 1000l)");
					}
					else if("javax.lang.Text".equals(data_type)||"java.sql.Clob".equals(data_type)||"java.lang.Object".equals(data_type)){
						data_type="java.lang.String";
						expression.setText("$F{"+fieldIdentifier+"}");
					}else if("javax.lang.Memory".equals(data_type)){
						expression.setText("$F{"+fieldIdentifier+"}");
						data_type="java.lang.Long";
					}else if(!ReportUtil.getInstance().isReportAverageAsDoubleDisabled() && "java.lang.Long".equals(data_type) ){
						expression.setText("new Double($F{"+fieldIdentifier+"}.doubleValue())");
						data_type="java.lang.Double";
					}else{
						expression.setText("$F{"+fieldIdentifier+"}");
					}
					variable = new JRDesignVariable();
					variable.setName("group_" + fieldIdentifier + "_avg");
					variable.setValueClassName(data_type);
					variable.setResetType(ResetTypeEnum.GROUP);
					variable.setResetGroup(group);
					// Only the average block has the extra Long-to-Double branch above; the other
					// four blocks share the same four-way type mapping.
					variable.setCalculation(CalculationEnum.AVERAGE);
					expression.setValueClassName(data_type);
					variable.setExpression(expression);
					try
					{
						jd.addVariable(variable);
						if(customizedExcel) {
							excelJasperDesign.addVariable((JRDesignVariable)variable.clone());
						}
					}
					catch(JRException e){	
						logger.log(Level.INFO,"Report :: Caught duplicate variable exception");
					}
				}
			}
		}
		if(min != null){
			for(i = 0; i < min.size(); i++){
				if(fromTabularReport){
					c=(ColumnData)col_details.get(min.get(i));
				}else{
					c=(ColumnData)min.get(i);
				}
				if(c != null){
					String fieldIdentifier = fromTabularReport ? JasperExpressionUtil.getColumnIdentifier(c) : "SDFIELD_"+c.COLUMN_INDEX;
					data_type=c.DATA_TYPE;
					expression = new JRDesignExpression();
					if("java.sql.Time".equals(data_type)){
						data_type="java.lang.Long";
						expression.setText("new Long(Math.round($F{"+fieldIdentifier+"}.longValue()/1000l) * 1000l)");
					}
					else if("javax.lang.Text".equals(data_type)||"java.sql.Clob".equals(data_type)||"java.lang.Object".equals(data_type)){
						data_type="java.lang.String";
						expression.setText("$F{"+fieldIdentifier+"}");
					}else if("javax.lang.Memory".equals(data_type)){
						expression.setText("$F{"+fieldIdentifier+"}");
						data_type="java.lang.Long";
					}else{
						expression.setText("$F{"+fieldIdentifier+"}");
					}
					variable = new JRDesignVariable();
					variable.setName("group_" + fieldIdentifier + "_min");
					variable.setValueClassName(data_type);
					variable.setResetType(ResetTypeEnum.GROUP);
					variable.setResetGroup(group);
					// LOWEST keeps the smallest value seen since the group last reset. It is named
					// with a _min suffix.
					variable.setCalculation(CalculationEnum.LOWEST);
					expression.setValueClassName(data_type);
					variable.setExpression(expression);
					try
					{
						jd.addVariable(variable);
						if(customizedExcel) {
							excelJasperDesign.addVariable((JRDesignVariable)variable.clone());
						}
					}
					catch(JRException e){	
						logger.log(Level.INFO,"Report :: Caught duplicate variable exception");
					}
				}
			}
		}
		if(max!=null){ 
			for(i=0;i<max.size();i++){
				if(fromTabularReport){
					c=(ColumnData)col_details.get(max.get(i));
				}else{
					c=(ColumnData)max.get(i);
				}
				if(c!=null){
					String fieldIdentifier = fromTabularReport ? JasperExpressionUtil.getColumnIdentifier(c) : "SDFIELD_"+c.COLUMN_INDEX;
					data_type=c.DATA_TYPE;
					expression = new JRDesignExpression();
					if("java.sql.Time".equals(data_type)){
						data_type="java.lang.Long";
						expression.setText("new Long(Math.round($F{"+fieldIdentifier+"}.longValue()/1000l) * 1000l)");
					}
					else if("javax.lang.Text".equals(data_type)||"java.sql.Clob".equals(data_type)||"java.lang.Object".equals(data_type)){
						data_type="java.lang.String";
						expression.setText("$F{"+fieldIdentifier+"}");
					}else if("javax.lang.Memory".equals(data_type)){
						expression.setText("$F{"+fieldIdentifier+"}");
						data_type="java.lang.Long";
					}else{
						expression.setText("$F{"+fieldIdentifier+"}");
					}
					variable = new JRDesignVariable();
					variable.setName("group_" + fieldIdentifier + "_max");
					variable.setValueClassName(data_type);
					variable.setResetType(ResetTypeEnum.GROUP);
					variable.setResetGroup(group);
					// HIGHEST keeps the largest value seen since the group last reset. It is named
					// with a _max suffix, and failures are logged and skipped as in the other
					// blocks.
					variable.setCalculation(CalculationEnum.HIGHEST);
					expression.setValueClassName(data_type);
					variable.setExpression(expression);
					try
					{
						jd.addVariable(variable);
						if(customizedExcel) {
							excelJasperDesign.addVariable((JRDesignVariable)variable.clone());
						}
					}
					catch(JRException e){	
						logger.log(Level.INFO,"Report :: Caught duplicate variable exception");
					}
				}
			}
		}
	}
}
