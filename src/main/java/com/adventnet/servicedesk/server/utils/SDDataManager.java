/*
 * Where the server's files live: the root directory (the system property server.home, else the
 * working directory), which holds the conf directory, the custom images and the compiled reports.
 */
package com.adventnet.servicedesk.server.utils;

import java.io.File;

public class SDDataManager {

	private static final SDDataManager INSTANCE = new SDDataManager();

	public static SDDataManager getInstance() {
		return INSTANCE;
	}

	/**
	 * Ends with a separator.
	 */
	public String getRootDir() {
		String root = new File(System.getProperty("server.home", System.getProperty("user.dir"))).getAbsolutePath();
		return root.endsWith(File.separator) ? root : root + File.separator;
	}

	public String getConfDir() {
		return getRootDir() + "conf";
	}

	/**
	 * A demo build is started with the system property sdp.demo.build=true.
	 */
	public boolean isDemoBuild() {
		return Boolean.getBoolean("sdp.demo.build");
	}
}
