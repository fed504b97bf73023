// Stand-in for the host's form login and form logout processors: "j_security_check" (j_username,
// j_password checked against the user registry) and "ibm_security_logout" (logoutExitPage). They
// run as the target of the web application's filter chain, so filters mapped on them do their pre-
// and post-login work around the login. The logged-in user is kept in the HTTP session, where
// WebSecurityFilter takes it up as the request's principal. Map it on /j_security_check and
// /ibm_security_logout in web.xml.
package com.ibm.ws.security.web;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import com.ibm.ws.security.registry.FileRegistry;

public class FormLoginServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		doPost(req, resp);
	}

	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		String ctx = req.getContextPath();
		if (req.getServletPath().endsWith("ibm_security_logout")) {
			HttpSession session = req.getSession(false);
			if (session != null) {
				session.invalidate();
			}
			String exit = req.getParameter("logoutExitPage");
			resp.sendRedirect(ctx + (exit != null && exit.startsWith("/") ? exit : "/login.jsp"));
			return;
		}
		String user = req.getParameter("j_username");
		if (!FileRegistry.checkPassword(user, req.getParameter("j_password"))) {
			resp.sendRedirect(ctx + WebSecurityFilter.FORM_ERROR_PAGE);
			return;
		}
		HttpSession session = req.getSession(true);
		session.setAttribute(WebSecurityFilter.FORM_USER_ATTRIBUTE, user);
		String saved = (String) session.getAttribute(WebSecurityFilter.SAVED_URL_ATTRIBUTE);
		session.removeAttribute(WebSecurityFilter.SAVED_URL_ATTRIBUTE);
		resp.sendRedirect(saved != null ? saved : ctx + "/");
	}
}
