/*
 * The user of the current thread in the helpdesk context.
 */
package com.calvodex.mdh;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;

public class MDHUsers {

	private static final MDHUsers INSTANCE = new MDHUsers();

	public static MDHUsers getInstance() {
		return INSTANCE;
	}

	/**
	 * The user the thread's helpdesk context names, else the signed-in user; null when there is
	 * neither.
	 */
	public Long getUserId() {
		Long userId = MDHThreadLocal.getUserId();
		return userId != null ? userId : ServiceDeskUtil.getInstance().getUserId();
	}
}
