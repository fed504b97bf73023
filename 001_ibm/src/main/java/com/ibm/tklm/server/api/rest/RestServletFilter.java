/*
 * Servlet filter that puts security and no-cache headers on every response, then gates REST calls
 * by URI. A call under "/rest/v2" passes only when validateSession ties the container user to the
 * Authorization header and to a logged-in entry. In read-only mode it also passes only when its
 * method-path key is absent from TKLMRestApp.readableResources. A call under "/rest/v1" skips the
 * session check, but in read-only mode it is refused on an exact key match or a regex match
 * against parametricReadableResources. Refusals get status 401, and a ServletException from later
 * filters becomes a 500 with a JSON message.
 */
package com.ibm.tklm.server.api.rest;

import com.ibm.json.java.OrderedJSONObject;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.nls.PropertyResource;
import com.ibm.tklm.common.server.LoginTracker;
import com.ibm.tklm.common.util.PropertyChecker;

import java.io.IOException;
import java.util.Iterator;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * RestServletFilter is to filter the authorization header when REST API is invoked
 */
public class RestServletFilter implements Filter
{
    @Override
    public void init(FilterConfig filterConfig) throws ServletException
    {
    }

    @Override
    public void destroy()
    {
    }

    @Override
    public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException 
    {
    	String method_name = "doFilter";

        HttpServletRequest request = (HttpServletRequest) req;
        HttpServletResponse response = (HttpServletResponse) res;

        // An HSTS max-age of 31536000 seconds is 365 days. These headers are set before any
        // branch, so both refused and passed requests carry them.
        response.setHeader("Strict-Transport-Security", "max-age=31536000");
        response.setHeader("X-Frame-Options", "SAMEORIGIN");
        response.setHeader("Cache-Control", "no-store");
        response.setHeader("Pragma", "no-cache");
        response.setHeader("X-XSS-Protection", "1");
        response.setHeader("X-Content-Type-Options", "nosniff");
        response.setHeader("X-Powered-By", null);
        // Expires at epoch time 0 marks the response as already stale, alongside no-store and
        // no-cache above.
        response.setDateHeader("Expires", 0);   
        String uri = request.getRequestURI();
        try {
        // e.g. uri = /SKLM/rest/v2/notLocked/messages/ApiErrors
        
        if (uri.contains ("/rest/v2"))
        {
            // This is the full header value; getUserAuthId later strips its first 20 characters to
            // get the user id.
            String authId = request.getHeader("Authorization");            
            boolean allowedRequest = validateSession(request,authId);

            if (allowedRequest) {
            	
            	if (PropertyChecker.isSystemReadOnly())  //is rest app readonly cfg. set?
                 {
                     // Builds the key that TKLMRestApp stores: the lower-cased HTTP method, a
                     // dash, then the URI after its first 11 characters (the length of
                     // "/SKLM/rest/"). For the sample URI above, a GET gives
                     // "get-v2/notLocked/messages/ApiErrors". Only the method is lower-cased here,
                     // while the stored keys are lower case throughout.
                     String relativeURL = request.getMethod().toLowerCase() + "-" + uri.substring("/SKLM/rest/".length());
                     // The second lookup appends "/" so that a stored entry ending in a slash
                     // still matches a request URI without one.
                     if (TKLMRestApp.readableResources.contains(relativeURL) || TKLMRestApp.readableResources.contains(relativeURL+"/")) {
                    	 // block the resources collected for read-only mode
                    	 KLMException ke = new KLMException("CTGKM2935E");
                         OrderedJSONObject error = Util.errorMessage(ke, request.getLocale());
                         // The error JSON is written straight to the output stream and the chain
                         // is not called, so the resource never runs.
                         response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
                         error.serialize(response.getOutputStream());
                         return;
                         
                     } else {
                         chain.doFilter(req, res);
                    	}
                 }
                else	
                 chain.doFilter(req, res);
            } else {
                // Authentication refused. The exception is thrown and caught locally only to print
                // its stack trace, and the response it wraps is not sent. The client gets status
                // 401 with no body, and the chain does not run.
                KLMException ke = new KLMException("CTGKM6004E");
                OrderedJSONObject error = Util.errorMessage(ke,request.getLocale());
                try {
                     throw new AuthVerificationException(Util.errorResponse(HttpServletResponse.SC_UNAUTHORIZED, error,request.getLocale()));
                } catch (AuthVerificationException e) {
                	e.printStackTrace();
                }
                response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
            }
        } else {
        	
        	// Without braces, the read-only check below applies only to v1 URIs. The
        	// chain.doFilter at the end runs for every non-v2 request that is not refused.
        	if (uri.contains("/rest/v1"))
        		if (PropertyChecker.isSystemReadOnly())  //is rest app readonly cfg. set?
                 {
                     // Unlike the v2 branch, the whole key, path included, is lower-cased, so the
                     // case of the path in the URI does not matter.
                     String relativeURL = request.getMethod() + "-" + uri.substring("/SKLM/rest/".length());
                     relativeURL = relativeURL.toLowerCase();                     
                     if (TKLMRestApp.readableResources.contains(relativeURL)) {
                  	    
                         KLMException ke = new KLMException("CTGKM2935E");
                         OrderedJSONObject error = Util.errorMessage(ke, request.getLocale());
                         response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
                         error.serialize(response.getOutputStream());
                         return;
                       }
                 
                     // Only v1 requests are checked against the parametric patterns.
                     // Pattern.matches needs the whole key to match, so "get-v1/x/(.*)" covers
                     // "get-v1/x/42" but not "get-v1/y/42".
                     Iterator<String> parametricReadableResourcesIterator = TKLMRestApp.parametricReadableResources.iterator();
                     while (parametricReadableResourcesIterator.hasNext()) {
                         String regx=parametricReadableResourcesIterator.next();
                       if (Pattern.matches (regx,relativeURL)) {
                    	    KLMException ke = new KLMException("CTGKM2935E");
                            OrderedJSONObject error = Util.errorMessage(ke, request.getLocale());
                            response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
                            error.serialize(response.getOutputStream());
                            return;
                       }
                     }

        		}
        	chain.doFilter(req, res);
        	
        }    
        } catch (ServletException se) {
        	PropertyResource pr = new PropertyResource("com.ibm.tklm.messages.");
            // The body printed is the Result message JSON with MessageId CTGKM2928E and the text
            // looked up for it in the message bundle.
            Result result = new Result(Result.RESULT_CODE_FAILURE, "", "CTGKM2928E", pr.getString("CTGKM2928E"));
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            response.getOutputStream().print(result.getResultMessage());                
        }
        
    }
    
    /**
     * Returns true only when all of these hold: the request has a user principal, that principal's
     * name lower-cased is a key of LoginTracker.usersLoggedIn, and the header user id equals the
     * principal name ignoring case. Any failed step returns false at once.
     */
    private boolean validateSession(HttpServletRequest request, String authString)
    {
    	// getSession() returns the current session or creates a new one.
    	HttpSession httpSession = request.getSession();
        boolean validated = false;
        if (httpSession != null) {
        	
             if (request.getUserPrincipal()==null) {
                     return validated;
             }
        	
            String reqUser = request.getUserPrincipal().toString();
            String headerUserName = getUserAuthId(authString);
            if (!LoginTracker.usersLoggedIn.containsKey(reqUser.toLowerCase()) )
            {
                return validated;
            }           
            if (headerUserName==null) 
			{
				return validated;
			}
			else if (!headerUserName.equalsIgnoreCase(reqUser)) 
			{
                return validated;
            }
            validated = true;            
        }
        return validated;
    }
    
    /**
     * Returns the user auth id
     * @param  	authString	Authorization header from the request
     * @return		the userAuthId
     */    
    protected String getUserAuthId(String authString)
    {
        String authId = null;
        // A null, empty or blank header yields null. A 25-character header yields its last 5
        // characters; a header of 20 characters or fewer yields null, as does a tail of only
        // whitespace. The returned id is not trimmed.
        if (authString!=null && !authString.trim().isEmpty()) {            
            // the auth id follows a 20 character prefix
            if (authString.length() <= 20)
               return null;
            authId = authString.substring(20);
            if (authId.trim().isEmpty()) 
               return null;
            else
               return authId;
        } else 
           return null;
    }
}
