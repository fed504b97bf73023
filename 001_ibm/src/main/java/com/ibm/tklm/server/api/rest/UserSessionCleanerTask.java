/*
 * Periodically logs off idle REST users. The constructor reads the inactivity limit in minutes
 * from configuration. Each run scans every servlet context attribute for UserContext values whose
 * last access is at least that old. For each such user it removes the context attributes named by
 * the user ID and auth ID, logs the logoff, and records an idle-timeout authentication-termination
 * audit event. The ServletContext is shared with whatever code stores and refreshes these
 * UserContext objects.
 */
package com.ibm.tklm.server.api.rest;

import com.ibm.tklm.common.audit.Audit;
import com.ibm.tklm.common.audit.AuthnTerminate_Event;
import com.ibm.tklm.common.config.Config;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.server.api.spi.impl.APIUtil;

import java.util.Enumeration;
import java.util.TimerTask;

import javax.servlet.ServletContext;

public class UserSessionCleanerTask extends TimerTask {

	KMSDebug debug = KMSDebug.getDebug();
	private String className = getClass().getCanonicalName();
	Config config = null;
	final static String REST_USER_INACTIVE_TIME = "rest.user.inactive_time";
	ServletContext servletContext = null;
	/**
	 * Inactivity limit in minutes; stays 15 when the property is missing or not a whole number, or
	 * when Config cannot be obtained.
	 */
	int userInactiveTime = 15;

	public UserSessionCleanerTask(ServletContext sc) {
		super();
		servletContext = sc;
		// read properties
		try {
			config = Config.getInstance();
			try {
				// A missing property hands parseInt a null, which also throws
				// NumberFormatException, so the default is kept.
				userInactiveTime = Integer.parseInt((String)config.get(REST_USER_INACTIVE_TIME));
			} catch (NumberFormatException e) {
				// keep the default inactive time
			}
		} catch (KLMException kme) {
			debug.trace("server", className, "UserSessionCleanerTask()", "Error creating/using an instance of Config", kme);
		}
	}

	@Override
	public void run() {
		UserContext userContext = null;
		Object att = null;
		String userId = null;
		String userAuthId = null;
		for (Enumeration<String> attributes=servletContext.getAttributeNames(); attributes.hasMoreElements();)
		{
			String attrName = attributes.nextElement();
			att = servletContext.getAttribute(attrName);
			if (att instanceof UserContext) {
				userContext = (UserContext)att;
				userId = userContext.userID;
				userAuthId = userContext.userAuthID;
				// The limit is converted to milliseconds, e.g. 15 minutes gives 15*60*1000 =
				// 900000 ms; an age exactly equal to the limit already counts as expired.
				if ((System.currentTimeMillis() - userContext.userLastAccessTime.getTime()) >= userInactiveTime*60*1000) {
					servletContext.removeAttribute(userId);
					servletContext.removeAttribute(userAuthId);
					debug.trace("server", className, "run", "Logged off user - " + userContext.userID + " due to inactivity...");
					System.out.println("Logged off user - " + userContext.userID + " due to inactivity...");
					Audit audit = APIUtil.getAudit();
					AuthnTerminate_Event authnTermEvent = new AuthnTerminate_Event(
							this,
							"idleTimeout",
							userContext.userID,
							"REST Service User Logoff due to inactivity",
							true);
					// An audit failure is only printed, so the logoff still stands and the scan
					// goes on to the next attribute.
					try {
						audit.record(authnTermEvent);
					} catch (KLMException kme) {
						kme.printStackTrace();
					}
				}
			}
		}
	}

}
