/*
 * Stand-in for the sign-in framework's credential holder: the signed-in user of the current
 * thread, set when a request or job starts and flushed when it ends.
 */
package com.adventnet.authentication.util;

public class AuthUtil {

	private static final ThreadLocal<Long> USER_ID = new ThreadLocal<>();

	public static void setUserCredential(Long userId) {
		USER_ID.set(userId);
	}

	public static Long getUserId() {
		return USER_ID.get();
	}

	public static void flushCredentials() {
		USER_ID.remove();
	}
}
