// Stand-in for the host's web security collaborator: for each request, makes the Subject of the
// user the container authenticated (form login, or a REST auth id issued by the login resource) the
// thread's caller Subject (WSSubject.getCallerSubject()), and keeps the form-login Subject in the
// HTTP session attribute "javax.security.auth.subject". Map it on /* in web.xml.
// With the init parameter "protected" (comma-separated URL patterns, "/x" or "/x/*") it also does the
// host's form login in place of the container's: the user FormLoginServlet logged in is the
// request's principal, and a protected URL without one is sent to the login page.
package com.ibm.ws.security.web;

import java.io.IOException;
import java.security.Principal;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.security.auth.Subject;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import com.ibm.ws.security.common.auth.WSPrincipalImpl;
import com.ibm.ws.security.core.ContextManagerImpl;
import com.ibm.ws.security.registry.FileRegistry;

public class WebSecurityFilter implements Filter {

	static final String SUBJECT_ATTRIBUTE = "javax.security.auth.subject";

	/** The REST Authorization header carries the auth id after this many characters. */
	private static final int AUTH_ID_OFFSET = 20;

	static final String FORM_USER_ATTRIBUTE = "com.ibm.ws.security.web.user";
	static final String SAVED_URL_ATTRIBUTE = "com.ibm.ws.security.web.savedURL";
	static final String FORM_LOGIN_PAGE = "/login.jsp";
	static final String FORM_ERROR_PAGE = "/login_error.jsp";

	private final Map<String, Subject> restSubjects = new ConcurrentHashMap<String, Subject>();

	private String[] protectedPatterns;

	public void init(FilterConfig config) {
		String p = config.getInitParameter("protected");
		if (p != null) {
			protectedPatterns = p.split(",");
		}
	}

	public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain) throws IOException, ServletException {
		if (protectedPatterns != null) {
			HttpServletRequest hreq = (HttpServletRequest) req;
			HttpSession session = hreq.getSession(false);
			final String user = session == null ? null : (String) session.getAttribute(FORM_USER_ATTRIBUTE);
			if (user != null) {
				req = new HttpServletRequestWrapper(hreq) {
					public Principal getUserPrincipal() {
						return new WSPrincipalImpl(user);
					}

					public String getRemoteUser() {
						return user;
					}

					public String getAuthType() {
						return HttpServletRequest.FORM_AUTH;
					}
				};
			} else if (isProtected(hreq.getServletPath() + (hreq.getPathInfo() == null ? "" : hreq.getPathInfo()))) {
				String q = hreq.getQueryString();
				hreq.getSession(true).setAttribute(SAVED_URL_ATTRIBUTE, hreq.getRequestURI() + (q == null ? "" : "?" + q));
				((HttpServletResponse) resp).sendRedirect(hreq.getContextPath() + FORM_LOGIN_PAGE);
				return;
			}
		}
		ContextManagerImpl.setCallerSubject(callerOf((HttpServletRequest) req));
		try {
			chain.doFilter(req, resp);
		} finally {
			ContextManagerImpl.setCallerSubject(null);
		}
	}

	private Subject callerOf(HttpServletRequest req) {
		Principal p = req.getUserPrincipal();
		if (p != null) {
			HttpSession session = req.getSession(true);
			Object s = session.getAttribute(SUBJECT_ATTRIBUTE);
			if (s instanceof Subject && isSubjectOf((Subject) s, p.getName())) {
				return (Subject) s;
			}
			Subject subject = FileRegistry.createSubject(p.getName());
			session.setAttribute(SUBJECT_ATTRIBUTE, subject);
			return subject;
		}
		String auth = req.getHeader("Authorization");
		if (auth != null && auth.length() > AUTH_ID_OFFSET) {
			String authId = auth.substring(AUTH_ID_OFFSET);
			Object user = req.getServletContext().getAttribute(authId);
			if (user instanceof String) {
				Subject s = restSubjects.get(authId);
				if (s == null || !isSubjectOf(s, (String) user)) {
					s = FileRegistry.createSubject((String) user);
					restSubjects.put(authId, s);
				}
				return s;
			}
			restSubjects.remove(authId);
		}
		return ContextManagerImpl.getUnauthenticatedSubject();
	}

	private boolean isProtected(String path) {
		for (String p : protectedPatterns) {
			p = p.trim();
			if (p.endsWith("/*") ? path.startsWith(p.substring(0, p.length() - 1)) || path.equals(p.substring(0, p.length() - 2))
					: path.equals(p)) {
				return true;
			}
		}
		return false;
	}

	private static boolean isSubjectOf(Subject s, String user) {
		return !s.getPrincipals().isEmpty() && user.equals(s.getPrincipals().iterator().next().getName());
	}
}
