/*
 * Where the server's files live: the root directory (the system property server.home, else the
 * working directory) and its conf directory.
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
		return new File(System.getProperty("server.home", System.getProperty("user.dir"))).getAbsolutePath() + File.separator;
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
