/*
 * Look-and-feel settings that the report layouts share: the font family of their text, set by the
 * global config value FONT_FAMILY of category CSS. The family must be one that JasperReports can
 * find when it fills a report; the default, DejaVu Sans, comes with the JasperReports fonts.
 */
package com.calvodex.servicedesk.setup.util;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;

public class CSSUtil {

	private static final CSSUtil INSTANCE = new CSSUtil();

	private static final String DEFAULT_FONT_FAMILY = "DejaVu Sans";

	public static CSSUtil getInstance() {
		return INSTANCE;
	}

	public String getFontFamily() throws Exception {
		return GlobalConfigUtil.getInstance().getGlobalConfigValue("FONT_FAMILY", "CSS", DEFAULT_FONT_FAMILY);
	}
}
