package com.ibm.tklm.ui.servlets;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.ui.util.UserConflictContext;

import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Servlet implementation class LoginServlet
 */
public class LoginServlet extends HttpServlet implements Servlet {
    private static final long serialVersionUID = 1L;
    private static final String CLASS_NAME = LoginServlet.class.getName();
    private static final KMSDebug debug = KMSDebug.getDebug();

    /**
     * Shows the main page for a fresh login, or the conflict page if the user already has a session.
     *
     *@see HttpServlet#doGet(HttpServletRequest request, HttpServletResponse response)
     */
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        String methodName = "doGet";
        try{
            HttpSession httpSession = request.getSession();
            // getUserPrincipal() is null when the request is not authenticated; the resulting
            // NullPointerException is swallowed by the catch below, so no page is sent at all.
            String userName = request.getUserPrincipal().getName();
            String page = null;
            debug.trace("console", CLASS_NAME, methodName, "User logging in : " + userName);
               
            // The registry is read from the servlet context without a null check, unlike
            // addSession; if no login has stored it yet, this call throws and the catch ends the
            // request silently.
            UserConflictContext sessionReg = (UserConflictContext) getServletContext().getAttribute("USER_SESSION_MAP");
            debug.trace("console", CLASS_NAME, methodName, userName);
            // The conflict check runs before this session is registered, so a user's first session
            // is never counted against itself.
            if (sessionReg.isUserSessionConflict(httpSession, userName)) {
                //User already logged in
                debug.trace("console", CLASS_NAME, methodName, "User already logged in");
                page = "/login_conflict.jsp";
            } else {
                //Users fresh login attempt. Show page
                debug.trace("console", CLASS_NAME, methodName, "Users fresh login attempt.");
                page = "/jsp/Main.jsp";
                // need to add session
                addSession(request, httpSession);
            }
            debug.trace("console", CLASS_NAME, methodName, "showing page " + page);
            // Both branches reach showPage, which sends a redirect to the chosen page under the
            // context path.
            showPage(request, response, page);
        } catch (Exception e) {
            // Every failure, including a missing principal or registry, is only traced; the client
            // gets whatever the container sends for an uncommitted response.
            debug.trace("console", CLASS_NAME, "doGet", e);
        }
    }

    /**
     * Add the users hhtp session to the servlet context user map
     * @param request back end request 
     * @param httpSession the user http session that needs to be added
     */
    private void addSession(HttpServletRequest request, HttpSession httpSession) {
        String methodName = "addSession";
        ServletContext context = getServletContext();
        UserConflictContext sessionReg = (UserConflictContext) getServletContext().getAttribute("USER_SESSION_MAP");
        if (sessionReg == null) {
            sessionReg = new UserConflictContext();
            System.out.println("init registory");
        }
        sessionReg.addUserSession(httpSession, request.getUserPrincipal().getName());
        context.setAttribute("USER_SESSION_MAP", sessionReg);
        debug.trace("console", CLASS_NAME, methodName, "adding session" + httpSession.getId());
    }

    /**
     * Handles the user's choice on a session conflict.
     * User can either removes all previous log ins and login or cancel.
     *@see HttpServlet#doPost(HttpServletRequest request, HttpServletResponse response)
     */
    protected void doPost(HttpServletRequest request, HttpServletResponse response) {
        String methodName ="doPost";
        try{
            String action = request.getParameter("action");
            // getSession(false) returns null when there is no session, and the next line then
            // throws; this handler only works after doGet has created a session.
            HttpSession httpSession = request.getSession(false);
            // The user name comes from the "uname" session attribute, not from the principal as in
            // doGet.
            String userName = (String) httpSession.getAttribute("uname");
            response.setBufferSize(8000);
            // Any action other than "force", including cancel, takes the logout branch; a missing
            // action parameter throws here and is only traced.
            if (action.equalsIgnoreCase("force")) {
                debug.trace("console", CLASS_NAME, methodName, "alreay logged in,  remove prevois sessions for " + userName);
                // remove previous sessions						 
                ServletContext context = getServletContext();
                UserConflictContext sessionReg = (UserConflictContext) context.getAttribute("USER_SESSION_MAP");
                // Other sessions are invalidated before this one is registered, so the newly added
                // session is the only one left for the user.
                sessionReg.inValidateOtherSessions(httpSession, userName);
                httpSession.removeAttribute("isSessionConflict");
                addSession(request, httpSession);
                showHome(request, response);
            } else {
                debug.trace("console", CLASS_NAME, methodName, "alreay logged in remove this one");
                httpSession.invalidate();
                // invalidate() has already run, so this call on the invalidated session may throw;
                // the catch then stops the logout page from being shown.
                httpSession.setMaxInactiveInterval(0);
                showPage(request, response, "/ibm_security_logout?logoutExitPage=/login.jsp");
            }
        } catch (Exception e) {
            debug.trace("console", CLASS_NAME, "doPost", e);
        }
    }

    /**
     * Redirects to the main page.
     * @param request back end request 
     * @param response the back end response
     */
    private void showHome(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        String methodName = "showHome";
        debug.trace("console", CLASS_NAME, methodName, "Showing home page : " + request.getContextPath() + "/jsp/Main.jsp");
        response.sendRedirect(request.getContextPath() + "/jsp/Main.jsp");
    }

    /**
     * Sets the common elements of the request and response and call the requiredJSP page.
     * @param request back end request 
     * @param response the back end response
     * @param value String page name 
     */
    private void showPage(HttpServletRequest request, HttpServletResponse response, String value) throws IOException, ServletException {
        request.setCharacterEncoding("UTF-8");
        response.setCharacterEncoding("UTF-8");
        response.setHeader("Cache-Control", "no-store");
        response.setHeader("Pragma", "no-cache");
        response.setDateHeader("Expires", 0);
        String urlredirect = request.getContextPath() + value;
        // sendRedirect commits the response; the forward below it then runs on a committed
        // response, which the servlet API answers with IllegalStateException, so callers get the
        // redirect plus that exception.
        response.sendRedirect(urlredirect);
        RequestDispatcher rd = request.getRequestDispatcher(value);
        rd.forward(request, response);
        response.flushBuffer();
    }

}
