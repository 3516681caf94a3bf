/*
 * The program's localized texts, from ServiceDeskResources*.properties on the class path, in a
 * locale or a user's language.
 */
package com.adventnet.servicedesk.utils;

import java.util.Locale;
import java.util.ResourceBundle;

public class SDResourceBundle {

	private final ResourceBundle bundle;

	public SDResourceBundle(Locale locale) {
		bundle = ResourceBundle.getBundle("ServiceDeskResources", locale);
	}

	public SDResourceBundle(Long userId) throws Exception {
		this(ResourcesUtil.getInstance().getLocale(userId));
	}

	/**
	 * Throws MissingResourceException for an unknown key.
	 */
	public String getString(String key) {
		return bundle.getString(key);
	}
}
