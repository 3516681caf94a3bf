/*
 * Stand-in for the persistence framework's database adapter: facts about the database server in
 * use.
 */
package com.adventnet.db.adapter;

import java.net.URI;

public class DBAdapter {

	private final String url;

	public DBAdapter(String url) {
		this.url = url;
	}

	/**
	 * True when the database runs on this machine beside the server, as the bundled one does.
	 */
	public boolean isBundledDB() {
		String host = URI.create(url.substring("jdbc:".length())).getHost();
		return "localhost".equals(host) || "127.0.0.1".equals(host);
	}
}
