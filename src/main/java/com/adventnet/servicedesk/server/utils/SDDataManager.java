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
	 * The logs directory under the root directory, made when absent; a failure to make it is left
	 * to the writers of files there.
	 */
	public String getLogDir() {
		File logs = new File(getRootDir() + "logs");
		logs.mkdirs();
		return logs.getPath();
	}

	/**
	 * A demo build is started with the system property sdp.demo.build=true.
	 */
	public boolean isDemoBuild() {
		return Boolean.getBoolean("sdp.demo.build");
	}
}
