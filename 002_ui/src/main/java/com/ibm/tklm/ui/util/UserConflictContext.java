package com.ibm.tklm.ui.util;

import com.ibm.tklm.common.debug.KMSDebug;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpSession;

/**
 * This class checks whether the same user has logged in any other machine or
 * not.
 * 
 */
public class UserConflictContext implements Serializable {

	private static final String CLASS_NAME = UserConflictContext.class.getName();

	private static final KMSDebug debug = KMSDebug.getDebug();

	private static final long serialVersionUID = 1L;

	public static final String USER_CONFLICT_ATTRIBUTE_NAME = "USER_SESSION_MAP";

	/**
	 * Maps each session to its user name; it is a plain HashMap, so callers sharing one instance
	 * across requests must provide their own locking.
	 */
	private Map<HttpSession, String> userSessionMap = new HashMap<HttpSession, String>();

	/**
	 * This method adds a session to the map of all user sessions.
	 * 
	 * @param session
	 * @param uName
	 */
	public void addUserSession(HttpSession session, String uName) {
		userSessionMap.put(session, uName);
	}

	/**
	 * This method check if the given user is already logged in another machine.
	 * 
	 * @param ses
	 * @return - true if another user is logged in with same username and false
	 *         otherwise.
	 */
	public boolean isUserSessionConflict(HttpSession ses, String uName) {

		String methodName = "isUserSessionConflict";
		int otherSesCount = 0;

		HttpSession itSes = null;
		Iterator<HttpSession> it = null;

		debug.trace("console", CLASS_NAME, methodName, "Getting sessions for user : " + uName);
		debug.trace("console", CLASS_NAME, methodName, "Current session id : " + ses.getId());
		List<HttpSession> lst = getSessionListByUser(uName);
		debug.trace("console", CLASS_NAME, methodName, "Sessions count : " + lst.size());

		for (it = lst.iterator(); it.hasNext();) {
			itSes = it.next();
			debug.trace("console", CLASS_NAME, methodName, "CurrentSession Id : " + ses.getId()
					+ " -  Other session Id " + itSes.getId());
			if (!ses.getId().equals(itSes.getId())) {
				debug.trace("console", CLASS_NAME, methodName, "Other session found");
				otherSesCount++;
			}
		}

		debug.trace("console", CLASS_NAME, methodName, "isConflict : " + (otherSesCount != 0));
		return otherSesCount != 0;
	}

	/**
	 * This method returns all the sessions for which the current logged in user
	 * had logged in earlier.
	 * 
	 * @param uName
	 * @return
	 */
	public List<HttpSession> getSessionListByUser(String uName) {

		String methodName = "getSessionListByUser";
		List<HttpSession> lstSession = new ArrayList<HttpSession>();

		Set<Map.Entry<HttpSession, String>> stSes = userSessionMap.entrySet();
		Map.Entry<HttpSession, String> entRow = null;
		Iterator<Map.Entry<HttpSession, String>> it = null;

		// A null user name gives an empty list rather than an exception.
		if (uName != null && stSes != null) {
			for (it = stSes.iterator(); it.hasNext();) {
				entRow = it.next();
				debug.trace("console", CLASS_NAME, methodName, "Session Id : "
						+ entRow.getKey().getId() + " - " + entRow.getValue());
				// User names are matched ignoring case, so "Admin" and "admin" count as the same
				// user.
				if (uName.equalsIgnoreCase(entRow.getValue())) {
					debug.trace("console", CLASS_NAME, methodName, "Session added for user");
					lstSession.add(entRow.getKey());
				}
			}
			return lstSession;
		} else {
			return lstSession;
		}
	}

	/**
	 * This method removes the session which is passed.
	 * 
	 * @param ses
	 */
	public void removeUserSession(HttpSession ses) {
		if (userSessionMap.containsKey(ses)) {
			userSessionMap.remove(ses);
		}
	}

	/**
	 * This method invalidates the sessions of the user in all other browsers
	 * except for the current session.
	 * 
	 * @param ses
	 * @param uName
	 */
	public void inValidateOtherSessions(HttpSession ses, String uName) {
		String methodName = "inValidateOtherSessions";

		debug.trace("console", CLASS_NAME, methodName, "Invalidate sessions for user : " + uName);

		// The list is a copy, so entries can be removed from the map while this loop runs.
		List<HttpSession> lst = getSessionListByUser(uName);
		int sesSize = lst.size();
		HttpSession eachSession = null;
		for (int cnt = 0; cnt < sesSize; cnt++) {
			eachSession = lst.get(cnt);

			debug.trace("console", CLASS_NAME, methodName, "sessions id  : " + eachSession.getId());
			if (!eachSession.getId().equals(ses.getId())) {
				debug.trace("console", CLASS_NAME, methodName,
						"Invalidating sessions id  : " + eachSession.getId());
				// The session is removed from the map before it is invalidated, so a failed
				// invalidate still leaves it out of later conflict checks.
				removeUserSession(eachSession);
				try {
					eachSession.invalidate();
				} catch (Exception e) {
					debug.trace("console", CLASS_NAME, methodName,
							"Error while invalidating session : ", e);
				}
			}
		}
	}
}
