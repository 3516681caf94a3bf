/*
 * Customizes exported list-view reports. Long cells in purchased and available count columns
 * become a Jasper expression that prints 0 for null and a localized unlimited label for -1. Fixed
 * colors, a one-unit border and four-unit padding set the table style. The resource bundle is
 * built once per instance for the current user.
 */
package com.calvodex.flexilistview.util;

import com.adventnet.servicedesk.reports.utils.DefaultReportCustomizer;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.reports.utils.JasperExpressionUtil;

import java.awt.Color;

public class DefaultExportRenderer extends DefaultReportCustomizer {
	
	/**
	 * Stays null if bundle creation fails in the constructor, so formatLongCell falls back to the
	 * parent formatting.
	 */
	private SDResourceBundle bnd = null;
	public  DefaultExportRenderer() {
		try {
			bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
		} catch (Exception e) {}
	}

	@Override
	public String formatLongCell(String fieldName, int columnIndex) throws Exception {
		// Matches the column's display name against localized labels; e.g. for field $F{n} the
		// result reads $F{n} == null ? "0" : ($F{n}.equals(new Long(-1)) ? "<unlimited text>" :
		// $F{n}.toString()).
		String columnName = getResultSetMetaData().getColumnName(columnIndex);
		if(bnd != null && (bnd.getString("sdp.inventory.software.listView.purchased").equals(columnName) || bnd.getString("sdp.license.allocate.purchasedcal").equals(columnName))){
			return fieldName+" == null ? \"0\" : ("+fieldName+".equals(new Long(-1)) ? \""+JasperExpressionUtil.getSafeJavaStringLiteral(bnd.getString("sdp.asset.software.listview.unlimited"))+"\" : "+fieldName+".toString())";
		}else if(bnd != null && bnd.getString("sdp.inventory.software.listView.available").equals(columnName)){
			return fieldName+" == null ? \"0\" : ("+fieldName+".equals(new Long(-1)) ? \""+JasperExpressionUtil.getSafeJavaStringLiteral(bnd.getString("sdp.asset.software.listview.unlimited"))+"\" : "+fieldName+".toString())";
		}
		return super.formatLongCell(fieldName, columnIndex);
	}

	@Override
	public Color getColumnBackgroundColor() throws Exception {
		return new Color(238, 238, 238);
	}



	@Override
	public Color getCellBackgroundColor() throws Exception {
		return Color.WHITE;
	}



	@Override
	public byte getCellBorder() throws Exception {
		return 1;
	}



	@Override
	public int getTopPadding() throws Exception {
		return 4;
	}

	@Override
	public int getBottomPadding() throws Exception {
		return 4;
	}
}
