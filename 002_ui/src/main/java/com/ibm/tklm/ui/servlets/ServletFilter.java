/*
 * Screens each request this filter receives for the web UI. It sets security and no-cache response
 * headers, then rejects requests whose Referer host differs from the server name. It issues a
 * per-session anti-forgery token and checks it on ConfigFileServlet calls, then routes by request
 * URI to session-conflict, logout, session-validity or form-login handling. Login posts to
 * j_security_check are bracketed by a lockout check before the chain and by outcome handling after
 * it. Two servlet-context attributes are shared across requests: USER_LOCKOUT_MAP holds per-user
 * lockout state, and USER_SESSION_MAP holds the user-to-session registry that SessionListener also
 * maintains.
 */
package com.ibm.tklm.ui.servlets;

import com.ibm.tklm.common.config.Config;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.util.EncryptionManager;
import com.ibm.tklm.common.util.TKLMUtil;
import com.ibm.tklm.ui.util.UserConflictContext;
import com.ibm.tklm.ui.util.UserLockoutContext;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class ServletFilter implements Filter {

    /**
     * Serves as the response header that hands the token out, as the session attribute that stores
     * it, and as the request header or parameter name it is checked against.
     */
    public static final String XSRF_TOKEN_NAME = "XSRF_TOKEN";
    private static final String CLASS_NAME = ServletFilter.class.getName();
    private static final KMSDebug debug = KMSDebug.getDebug();
    
	/**
	 * The filter holds no resources of its own, so there is nothing to release.
	 */
	public void destroy() {
		
	}

    /**
     * Accepts a request only when the Referer host equals the server name, ignoring case; scheme
     * and port are not compared. A missing or blank Referer is allowed only when the URI contains
     * "login" in any case, so a direct hit on /login.jsp passes but one on /Main.jsp fails.
     * Referers not starting with "http" and ones that cannot be parsed as a URL give false.
     */
    private boolean isValidReferer(HttpServletRequest request) {
        String method_name = "isValidReferer";
        debug.entry("server", CLASS_NAME, method_name);
        boolean isValidRef = false;
        // Header lookup in the Servlet API ignores case, so "referer" matches the standard Referer
        // header.
        String referrer = request.getHeader("referer");
        debug.trace("server", CLASS_NAME, method_name, "referer : " + referrer);
        String file = request.getRequestURI();
        debug.trace("server", CLASS_NAME, method_name, "file : " + file);
        URL refURL = null;
        String hostName = null;
        String reqHost = null;
        if(referrer == null || referrer.trim().length() == 0) {
            if (file.toLowerCase().contains("login")) {
                isValidRef = true;
            } else {
                isValidRef = false;                
            }
            debug.trace("server", CLASS_NAME, method_name, "isValidRef : " + isValidRef);
            return isValidRef;   
        } 
        
        // Referrer must be an http(s) URL
        if (!referrer.startsWith("http")) {
            debug.trace("server", CLASS_NAME, method_name, "Referrer is not Http. ");
            return isValidRef;
        }        
        try {
            // Check referrer
            refURL = new URL(referrer);
            hostName = refURL.getHost();
            debug.trace("server", CLASS_NAME, method_name, "Referrer hostName : " + hostName);
    
            // Request
            reqHost = request.getServerName();
            debug.trace("server", CLASS_NAME, method_name, "Request reqHost : " + reqHost);
            // For example, a Referer whose host is KMS01 matches a server name of kms01.
            if (reqHost.equalsIgnoreCase(hostName)) {
                debug.trace("server", CLASS_NAME, method_name, "Valid host , Setting flag  isValidRef: true ");
                isValidRef = true;
            }
        } catch (MalformedURLException e) {
            debug.trace("server", CLASS_NAME, method_name, "Valid host , Setting flag  isValidRef: true ");
            e.printStackTrace();
        }
        return isValidRef;
    }

    /**
     * The headers are set before any branch, so rejections and redirects carry them too. The steps
     * run in a fixed order: the Referer check runs first and ends the request with a redirect to
     * /login.jsp. The token step comes next, and then exactly one URI branch runs. Only the
     * ConfigFileServlet branch demands a valid token; other pages just receive one.
     */
    public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException,ServletException {        
        String method_name = "doFilter";
        req.getServletContext();
        try {
            HttpServletRequest request = (HttpServletRequest) req;
            HttpServletResponse response = (HttpServletResponse) res;
            // One year in seconds: 365 × 86400 = 31536000.
            response.setHeader("Strict-Transport-Security", "max-age=31536000");
            response.setHeader("X-Frame-Options", "SAMEORIGIN");
            response.setHeader("Cache-Control", "no-store");
            response.setHeader("Pragma", "no-cache");
            response.setHeader("X-XSS-Protection", "1");
            response.setHeader("X-Content-Type-Options", "nosniff");
            response.setHeader("X-Powered-By", null);

            // An Expires of 0 marks the response as already stale.
            response.setDateHeader("Expires", 0);
            String file = request.getRequestURI();            
            
            
            boolean isValidReferrer = isValidReferer(request);   
            
            debug.trace("server", CLASS_NAME, method_name, "isValidReferrer : " + isValidReferrer);
            if (!isValidReferrer) {
                debug.trace("server", CLASS_NAME, method_name, "Redirecting to login page");
                response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
                if (request.getUserPrincipal() != null) {
                    // An authorization-failure audit is written only when the container already
                    // knows who the user is.
                    TKLMUtil.writeAuditAuthzFailEvent(this, "UI Authorization failed for user " + request.getUserPrincipal().getName(), null);
                }
                showPage(request, response, "/login.jsp");
                return;
            }

            boolean isValidToken = true;

            // Here the check runs before the token is issued. A successful check removes the
            // session token, so addXSRFToken then makes a fresh one. A failed check leaves the
            // existing token in place, and it is sent again with the 403.
            if (file.contains("ConfigFileServlet")) {	
    	        debug.trace("server", CLASS_NAME, method_name, "in ConfigFileServlet");
				System.out.println("in ConfigFileServlet");
            	isValidToken = isXSRFTokenValid(request,response);
            	addXSRFToken(request, response);
            	if (!isValidToken) {
                			response.setStatus(HttpServletResponse.SC_FORBIDDEN);
                			return;
            	}
            } else if(file != null && !file.contains("login.jsp") && !file.contains("errorhandler.jsp")) {
                // Every other page except the login and error pages gets the session's current
                // token, creating a session if needed, so the client can echo it on a later
                // ConfigFileServlet call.
                addXSRFToken(request, response);
            }
            
            // The principal's name seeds uname only when no session exists yet. The conflict check
            // then uses the uname stored in the session, and a user with another registered
            // session is sent to login_conflict.jsp instead of the page.
            if (file != null && file.contains("Main.jsp")) {
                debug.trace("server", CLASS_NAME, method_name, "Accessing Main.jsp");
                
                // check for Session Conflict
                HttpSession httpSession = request.getSession(false);
                String userName = "";
                userName = request.getUserPrincipal().getName();
                debug.trace("server", CLASS_NAME, method_name, "username : " + userName);
                if (null == httpSession && userName != null && userName != "") {
                    httpSession = request.getSession();
                    httpSession.setAttribute("uname", userName);
                }
                userName = (String) httpSession.getAttribute("uname");
                UserConflictContext sessionReg = getRegistory(httpSession.getServletContext());
                if (sessionReg.isUserSessionConflict(httpSession, userName)) {
                        debug.trace("server", CLASS_NAME, method_name, "conflict session found for username : " + userName);
                    showPage(request, response, "/login_conflict.jsp");
                } else {
                        debug.trace("server", CLASS_NAME, method_name, "No conflict for username : " + userName);
                    chain.doFilter(req, res);
                }
            } else if (file != null && file.contains("ibm_security_logout")) {
                debug.trace("server", CLASS_NAME, method_name, "In Filter File : ibm_security_logout ");
                String pageUrl = null;
                String exitPageparam = request.getParameter("logoutExitPage");
                String sessionStatus = request.getParameter("invalid");
                debug.trace("server", CLASS_NAME, method_name, "Exit page :  " + exitPageparam + " , sessionStatus : " + sessionStatus);
                if (exitPageparam == null || (!(exitPageparam.startsWith("/login.jsp")) && !exitPageparam.equals("/"))) {
                    debug.trace("server", CLASS_NAME, method_name, "Not a login page");
                    exitPageparam = "/login.jsp";
                    pageUrl = "/ibm_security_logout?logoutExitPage=" + exitPageparam;
                    if (sessionStatus != null) {
                        pageUrl += "?invalid=" + sessionStatus;
                    }
                    debug.trace("server", CLASS_NAME, method_name, "ShowPage : " + pageUrl);
                    showPage(request, response, pageUrl);
                } else {
                    chain.doFilter(request, response);
                }
            } else if (file != null && (file.contains("Servlet")) && !file.contains("login")) {
                // check for session. if session not valid, redirect to login page
                if (!request.isRequestedSessionIdValid() && !file.contains("login.jsp"))
                {
                    // Servlet URIs other than login ones need the requested session id to still be
                    // valid; otherwise the user is sent to /login.jsp.
                    response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
                    if (request.getUserPrincipal() != null) {
                        TKLMUtil.writeAuditAuthzFailEvent(this, "UI Authorization failed for user " + request.getUserPrincipal().getName(), null);
                    }
                    showPage(request, response, "/login.jsp");
                } else {
                    chain.doFilter(req, res);
                }
            } else {
                // All remaining URIs pass through the chain. For j_security_check, the container's
                // form-login target, the lockout check runs before the chain and the outcome
                // handling after it, so handleAfterAuthentication sees the response the container
                // produced.
                debug.trace("server", CLASS_NAME, method_name, "In Filter File : " + file);
                boolean isLoginResponse = false;
                if (file.contains("j_security_check")) {
                    isLoginResponse = true;
                    // A locked account makes this throw IOException, which the catch below
                    // absorbs, so neither the chain nor the after-login handling runs.
                    handleBeforeAuthentication(request, response);
                }
                chain.doFilter(req, res);
                if (isLoginResponse) {
                    handleAfterAuthentication(request, response);
                    isLoginResponse = false;
                }
            }
        } 
        catch (IOException ioe) {
        		// IOExceptions from any branch are traced and not rethrown; ServletExceptions
        		// still propagate to the container.
        		debug.trace("console", CLASS_NAME, "doFilter", ioe);
		}
    }
    
    /**
     * Reuses the token already in the session or generates one, then writes it to the response
     * header and back to the session. The same token therefore stays in force across pages until a
     * successful check consumes it.
     */
    private void addXSRFToken(HttpServletRequest request, HttpServletResponse response) {
        String method_name = "addXSRFToken";
        HttpSession session = request.getSession();
        String token = null;
        if (session != null) {
            token = (String) session.getAttribute(XSRF_TOKEN_NAME);
            debug.trace("server", CLASS_NAME, method_name, "Session xsrf token present : " + (token != null));
            log(method_name, "Session xsrf token present : " + (token != null));
            if (token == null) {
                token = generateToken();
            }
            debug.trace("server", CLASS_NAME, method_name, "adding xsrf token");
            log(method_name, "adding xsrf token");
            response.setHeader(XSRF_TOKEN_NAME, token);
            session.setAttribute(XSRF_TOKEN_NAME, token);
        }
    }
    /**
     * Passes only when the session holds a token and the request carries an equal one. The request
     * token is read from the XSRF_TOKEN header or, when that header is absent, from the parameter
     * of the same name. A match removes the session token, so each token survives one successful
     * check; a mismatch leaves it untouched.
     */
    private boolean isXSRFTokenValid(HttpServletRequest request, HttpServletResponse response) {
        String methodName = "isXSRFTokenValid";
        boolean retVal = false;
        HttpSession session = request.getSession();
        String reqToken = null;
        String sesToken = null;
        debug.trace("server", CLASS_NAME, methodName, "Page : " + request.getRequestURI());
        log(methodName,"Page : " + request.getRequestURI());
        if (session != null) {
            sesToken = (String) session.getAttribute(XSRF_TOKEN_NAME);
        }
        debug.trace("server", CLASS_NAME, methodName, "Session token present : " + (sesToken != null));
        log(methodName,"Session token present : " + (sesToken != null));
	    reqToken = request.getHeader(XSRF_TOKEN_NAME);
        debug.trace("server", CLASS_NAME, methodName, "request header token present : " + (reqToken != null));
        if (reqToken == null) {
            reqToken = request.getParameter(XSRF_TOKEN_NAME);
            debug.trace("server", CLASS_NAME, methodName, "request param token present : " + (reqToken != null));
            log(methodName,"request param token present : " + (reqToken != null));
        }
        debug.trace("server", CLASS_NAME, methodName, "Session Token present : " + (sesToken != null) + " , Request Token present : " + (reqToken != null));
        if (sesToken == null || reqToken == null || !reqToken.equals(sesToken)) {
            debug.trace("server", CLASS_NAME, methodName, "Token invalid : send false");
        } else {
            debug.trace("server", CLASS_NAME, methodName, "Token valid : send true");
            log(methodName, "Token valid : process chain");
            retVal = true;
        	session.removeAttribute(XSRF_TOKEN_NAME);
        }
        return retVal;
    }
    /**
     * Writes to standard output as Class:method:message, alongside the debug trace.
     */
    private void log(String methodName, String message) {
        System.out.println(CLASS_NAME + ":" + methodName + ":" + message);
    }
    
    /**
     * Builds 128 bits (16 bytes) from SecureRandom and returns them as Base64 text.
     */
    private String generateToken() {
		byte[] tokBytes = new byte[16];
		SecureRandom ran = new SecureRandom();
		ran.nextBytes(tokBytes);
		return EncryptionManager.base64Encode(tokBytes);
	}
    /**
     * Runs before the container checks credentials. The submitted name is lowercased so lockout
     * entries match regardless of case, stored in the session as username, and the effective
     * lockout settings are published to application scope. When the user already has a locked
     * entry, the method redirects to login_error.jsp, audits the event and throws so the login
     * never reaches the chain.
     */
    private void handleBeforeAuthentication(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String method_name = "handleBeforeAuthentication";
        String user = request.getParameter("j_username");
        ServletContext appScope = request.getServletContext();
        if (user != null) {
            user = user.toLowerCase();
        }
        debug.trace("server", CLASS_NAME, method_name, "In Filter USER : " + user);
        
        // set user in session
        request.getSession(true).setAttribute("username", user);
        
        // Check for lockout feature
        boolean isLockoutEnable = true;
        // Defaults are lockout on and 3 attempts, and config values override them. A read or parse
        // error keeps whatever was already set; for example, tklm.lockout.attempts set to "five"
        // leaves 3.
        int maxAttempt = 3;
        try {
            Config config = Config.getInstance();
            if (config.get("tklm.lockout.enable") != null) {
                isLockoutEnable = Boolean.parseBoolean((String) config.get("tklm.lockout.enable"));
            } else {
                isLockoutEnable = true;
            } 
            if (config.get("tklm.lockout.attempts") != null) {
                maxAttempt = Integer.parseInt((String) config.get("tklm.lockout.attempts"));
            }
        } catch (Exception e) {
            debug.trace("server", CLASS_NAME, method_name, "Unable to read config file : " + e.getMessage());
        }
        appScope.setAttribute("tklm.lockout.enable", Boolean.valueOf(isLockoutEnable));
        appScope.setAttribute("tklm.lockout.attempts", Integer.valueOf(maxAttempt));
        debug.trace("server", CLASS_NAME, method_name, "In Filter isLockoutEnable : " + isLockoutEnable);
        debug.trace("server", CLASS_NAME, method_name, "In Filter maxAttempt : " + maxAttempt);
        if (isLockoutEnable) {
            UserLockoutContext ulc = null;
            @SuppressWarnings("unchecked")
            Map<String, UserLockoutContext> ulMap = (Map<String, UserLockoutContext>) appScope.getAttribute("USER_LOCKOUT_MAP");
            // The map appears only after the first recorded failure, so before that nobody can be
            // locked.
            if (ulMap != null) {
                ulc = ulMap.get(user);
                if (ulc != null && ulc.isLocked()) {
                    // 423 is the Locked status from WebDAV.
                    response.setStatus(423);
                    response.sendRedirect("login_error.jsp");
                    TKLMUtil.writeAuditRuntimeSuccessEvent(this, "UI account Locked for user : " + user);
                    throw new IOException("User locked.");
                }
            }
        }
    }
    
    /**
     * Reads the login outcome from the Location header the container set. A redirect containing
     * login_error.jsp counts as a failed attempt; anything else, including no Location at all, is
     * treated as success and goes to conflict handling.
     */
    private void handleAfterAuthentication(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        response.getStatus();
        response.getHeaderNames().iterator();
        String respLocation = response.getHeader("Location");
        System.out.println("Location : " + respLocation);
        if (respLocation != null && respLocation.indexOf("login_error.jsp") >= 0) {
            TKLMUtil.writeAuditAuthnFailEvent(this, "Authentication Failure: Incorrect userid/password combination for user - " + request.getParameter("j_username"), null);
            handleFailedAuthAttempt(request, response);
        } else {
            handleLoginConflict(request, response);
        }        
    }
    // Handle Login After successful Authentication

    private void handleLoginConflict(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        // After a successful login, a user with no other registered session is audited and added
        // to the registry. A user who already has one gets uname and isSessionConflict set to
        // "true" on the session instead of being registered. Unlike the lockout key, the raw
        // j_username is used here, not its lowercased form.
        request.getServletContext();
        HttpSession httpSession = request.getSession();
        String userName = request.getParameter("j_username");
        UserConflictContext sessionReg = getRegistory(httpSession.getServletContext());
        if (userName != null) {
            if (!sessionReg.isUserSessionConflict(httpSession, userName)) {
                TKLMUtil.writeAuditAuthnSuccessEvent(this, "UI authetication for " + userName + " from host " + request.getServerName());
                addRegistory(httpSession.getServletContext(), httpSession, userName);
            } else {
                TKLMUtil.writeAuditAuthnSuccessEvent(this, "UI User already logged in :" + userName);
                httpSession.setAttribute("uname", userName);
                httpSession.setAttribute("isSessionConflict", "true");
            }
        }
    }
    // Handle Failed Authentication

    private void handleFailedAuthAttempt(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Records one failure against the lowercased user name. The shared lockout map and the
        // user's entry are created on first use. The attempt limit is fixed when the entry is
        // created, so later config changes do not alter existing entries. When the entry reports
        // locked, the method audits the event and sets status 423.
        String method_name = "handleFailedAuthAttempt";
        String userName = request.getParameter("j_username");
        ServletContext application = request.getServletContext();
        if (userName != null) {
            userName = userName.toLowerCase();
        }
        debug.trace("server", CLASS_NAME, method_name, "In Filter USER : " + userName);
        
        // Check for lockout feature
        boolean isLockoutEnable = true;
        int maxAttempt = 3;
        try {
            Config config = Config.getInstance();
            if (config.get("tklm.lockout.enable") != null) {
                isLockoutEnable = Boolean.parseBoolean((String) config.get("tklm.lockout.enable"));
            } else {
                isLockoutEnable = true;
            } 
            if (config.get("tklm.lockout.attempts") != null) {
                maxAttempt = Integer.parseInt((String) config.get("tklm.lockout.attempts"));
            }
        } catch (Exception e) {
            debug.trace("server", CLASS_NAME, method_name, "Unable to read config file : " + e.getMessage());
        }
        System.out.println("isLockoutEnable : " + isLockoutEnable);
        System.out.println("maxAttempt : " + maxAttempt);
        
        // Blank or missing names are not tracked.
        if (isLockoutEnable && userName != null && userName.trim().length() > 0) {
            UserLockoutContext ulc = null;
            System.out.println("Username : " + userName);
            @SuppressWarnings("unchecked")
            Map<String, UserLockoutContext> ulMap = (Map<String, UserLockoutContext>) application.getAttribute("USER_LOCKOUT_MAP");
            if (ulMap == null) {
                System.out.println("Map is null."); 
                ulMap = new HashMap<String, UserLockoutContext>();
                application.setAttribute("USER_LOCKOUT_MAP", ulMap);
            }
            ulc = ulMap.get(userName);
            if (ulc == null) {
                System.out.println("ULC is null.");
                ulc = new UserLockoutContext(userName, maxAttempt);
                ulMap.put(userName, ulc);
            }
            System.out.println("Adding failed attempt.");
            ulc.addFailedAttempt();
            if (ulc.isLocked()) {
                System.out.println("User is locked.");
                TKLMUtil.writeAuditRuntimeSuccessEvent(this, "Maximum Failed Attempt Reached. UI account Locked : " + userName);
                response.setStatus(423);
            }
        }
    }

    /**
     * Returns null when there is no registry, and otherwise the registry's session list for the
     * user.
     */
    private List<HttpSession> isUserSessionPresent(UserConflictContext sessionReg, String userName) {
        if (sessionReg == null) {
            return null;
        }
        return sessionReg.getSessionListByUser(userName);
    }

    /**
     * Creates the shared user-to-session registry on first use under USER_SESSION_MAP;
     * SessionListener reads and writes the same attribute.
     */
    private UserConflictContext getRegistory(ServletContext context) {
        UserConflictContext sessionReg = (UserConflictContext) context.getAttribute("USER_SESSION_MAP");
        if (sessionReg == null) {
            sessionReg = new UserConflictContext();
            context.setAttribute("USER_SESSION_MAP", sessionReg);
        }
        return sessionReg;
    }
    /**
     * The session is tagged with uname before it is registered, so later Main.jsp checks read that
     * name back from the session.
     */
    private void addRegistory(ServletContext context, HttpSession httpSession, String userName) {
        UserConflictContext reg = getRegistory(context);
        httpSession.setAttribute("uname", userName);
        reg.addUserSession(httpSession, userName);
    }
    
	/**
	 * Takes no init parameters; lockout settings are read from Config on each login.
	 */
	public void init(FilterConfig filterConfig) throws ServletException {		
	}
	
	/**
	 * Redirects to a path under the context root, so /login.jsp with context /ui becomes
	 * /ui/login.jsp, and marks the redirect as uncacheable.
	 */
	private void showPage(HttpServletRequest request, HttpServletResponse response, String page) throws IOException, ServletException {
		request.setCharacterEncoding("UTF-8");
        response.setCharacterEncoding("UTF-8");
        response.setHeader("Cache-Control", "no-store");
        response.setHeader("Pragma", "no-cache");
        response.setDateHeader("Expires", 0);
        String urlredirect = request.getContextPath() + page;
        response.sendRedirect(urlredirect);
	}	
}
