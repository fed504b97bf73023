/*
 * Keeps the shared USER_SESSION_MAP registry in step with the container's session lifecycle: a new
 * session that already carries uname is registered, and each destroyed session is removed. Both
 * callbacks lock on the listener instance and also adjust a running count of sessions.
 */
package com.ibm.tklm.ui.servlets;

import com.ibm.tklm.ui.util.UserConflictContext;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

public class SessionListener implements HttpSessionListener {

	private int sessionCount;

	public void sessionCreated(HttpSessionEvent event) {
		synchronized (this) {
			sessionCount++;
			
			HttpSession httpSession = event.getSession();
			// A session without uname is not registered, but the call still makes sure the
			// registry attribute exists.
			String userName = (String) httpSession.getAttribute("uname");
			addSession(httpSession,userName);
		}
	}

	public void sessionDestroyed(HttpSessionEvent event) {
		synchronized (this) {
			sessionCount--;
			HttpSession httpSession = event.getSession();
			removeSession(httpSession);

		}
	}


	private void addSession(HttpSession httpSession, String userName) {
		ServletContext context = httpSession.getServletContext();
		UserConflictContext sessionReg = (UserConflictContext) context.getAttribute("USER_SESSION_MAP");

		if (sessionReg == null) {
			sessionReg = new UserConflictContext();
		}
		if(userName != null) {
			sessionReg.addUserSession(httpSession, userName);
		}
		context.setAttribute("USER_SESSION_MAP", sessionReg);
	}

	/**
	 * Does nothing when no registry was ever created.
	 */
	private void removeSession(HttpSession httpSession) {
		ServletContext context = httpSession.getServletContext();
		UserConflictContext sessionReg = (UserConflictContext) context.getAttribute("USER_SESSION_MAP");

		if (sessionReg != null) {
			sessionReg.removeUserSession(httpSession);
		}

	}
}
