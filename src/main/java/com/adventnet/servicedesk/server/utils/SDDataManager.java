/*
 * Locations of the server's files: the root directory holds the custom images and the compiled
 * reports. It is the directory named by the system property servicedesk.home, or else the working
 * directory.
 */
package com.adventnet.servicedesk.server.utils;

import java.io.File;

public class SDDataManager {

	private static final SDDataManager INSTANCE = new SDDataManager();

	public static SDDataManager getInstance() {
		return INSTANCE;
	}

	/**
	 * The root directory as an absolute path ending with a separator, so that names can be
	 * appended directly.
	 */
	public String getRootDir() {
		String root = new File(System.getProperty("servicedesk.home", System.getProperty("user.dir"))).getAbsolutePath();
		return root.endsWith(File.separator) ? root : root + File.separator;
	}
}
