/*
 * The localized texts of one locale, either given or taken from a user's settings. An unknown key
 * throws MissingResourceException, so callers that can do without a text catch it.
 */
package com.adventnet.servicedesk.utils;

import java.util.Locale;
import java.util.ResourceBundle;

public class SDResourceBundle {

	private final ResourceBundle bundle;

	/**
	 * A null locale means the JVM's default locale.
	 */
	public SDResourceBundle(Locale locale) {
		this.bundle = ResourcesUtil.getInstance().getResourceBundle(locale != null ? locale : Locale.getDefault());
	}

	/**
	 * The texts in the locale of the user, read from SDUser.
	 */
	public SDResourceBundle(Long userId) throws Exception {
		this(ResourcesUtil.getInstance().getLocale(userId));
	}

	/**
	 * Throws MissingResourceException when the key has no text.
	 */
	public String getString(String key) {
		return bundle.getString(key);
	}
}
