/*
 * After the base REST servlet initializes, starts a Timer that runs UserSessionCleanerTask with
 * the servlet context. The first run is 1 ms later, then runs repeat every 60000 ms (one minute)
 * with fixed-delay timing.
 */
package com.ibm.tklm.server.api.rest;

import com.ibm.websphere.jaxrs.server.IBMRestServlet;

import java.util.Timer;

import javax.servlet.ServletException;

/**
 * TKLMRestServlet to initialize the Rest servlet
 */
public class TKLMRestServlet extends IBMRestServlet {

	public void init() throws ServletException {
		super.init();

		Timer userSessionsTimer = new Timer();
		// The Timer is held only in a local variable, so nothing here cancels it; its thread is
		// not a daemon.
		userSessionsTimer.schedule(new UserSessionCleanerTask(getServletConfig().getServletContext()), 1L, 60000L);
	}
}
