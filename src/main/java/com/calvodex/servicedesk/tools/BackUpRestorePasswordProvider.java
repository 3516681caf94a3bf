/*
 * The product's encryption settings, shared by backup, restore and the reports that decrypt
 * encrypted (SCHAR) columns with pgp_sym_decrypt: the key tag (setting encryption.tag) and the
 * cipher (setting encryption.cipher, aes128, the pgcrypto default, when unset).
 */
package com.calvodex.servicedesk.tools;

import com.adventnet.servicedesk.server.ServiceDeskServer;

import java.util.HashMap;

public class BackUpRestorePasswordProvider {

	/**
	 * ecTag and cipher; throws when no key tag is set, since nothing encrypted can then be read.
	 */
	public HashMap getProductConfig() throws Exception {
		String ecTag = ServiceDeskServer.getSettings().getProperty("encryption.tag");
		if (ecTag == null || ecTag.isEmpty()) {
			throw new Exception("The setting encryption.tag is not set");
		}
		HashMap<String, String> config = new HashMap<>();
		config.put("ecTag", ecTag);
		config.put("cipher", ServiceDeskServer.getSettings().getProperty("encryption.cipher", "aes128"));
		return config;
	}
}
