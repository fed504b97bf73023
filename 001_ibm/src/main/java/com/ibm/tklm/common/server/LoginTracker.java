package com.ibm.tklm.common.server;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpSession;

/**
 * The users logged in to the console: lower-cased user name to the HTTP session of the login. The
 * console fills it; the REST filter accepts /rest/v2 calls only from users in it.
 */
public class LoginTracker {

	/**
	 * Single calls are synchronized. Iterating over the map or its views must hold the map's own
	 * lock.
	 */
	public static final Map<String, HttpSession> usersLoggedIn = Collections
			.synchronizedMap(new HashMap<String, HttpSession>());

	private LoginTracker() {
	}
}
