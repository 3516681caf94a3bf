/*
 * A user's locale and the program's localized texts: the locale comes from the user's LANGUAGE and
 * COUNTRY in SDUser, and the texts from the ServiceDeskResources bundle in the resources.
 */
package com.adventnet.servicedesk.utils;

import com.calvodex.servicedesk.utils.SDQueryExecutor;

import java.util.Locale;
import java.util.ResourceBundle;

public class ResourcesUtil {

	private static final ResourcesUtil INSTANCE = new ResourcesUtil();

	/**
	 * Base name of the bundle of localized texts.
	 */
	private static final String BUNDLE_NAME = "ServiceDeskResources";

	public static ResourcesUtil getInstance() {
		return INSTANCE;
	}

	/**
	 * The user's locale; the JVM's default locale when the id is null or names no user.
	 */
	public Locale getLocale(Long userId) throws Exception {
		if (userId == null) {
			return Locale.getDefault();
		}
		return SDQueryExecutor.execQuery("SELECT LANGUAGE, COUNTRY FROM SDUser WHERE USERID = ?",
				ds -> ds.next() ? new Locale((String) ds.getValue(1), (String) ds.getValue(2)) : Locale.getDefault(), userId);
	}

	/**
	 * The localized texts for the locale, falling back to the base texts for keys and locales
	 * that have no translation.
	 */
	public ResourceBundle getResourceBundle(Locale locale) {
		return ResourceBundle.getBundle(BUNDLE_NAME, locale);
	}
}
