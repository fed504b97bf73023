package com.ibm.tklm.server.api.rest.resources;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MultivaluedHashMap;

import com.ibm.tklm.server.api.rest.UserContext;

/** What the REST resources take from the container: servlet context attributes, the request and its headers. */
class RestFakes {

	/**
	 * Sets the configuration root to target/test-config only when no value is set yet, so a root
	 * given on the command line is kept.
	 */
	static void configRoot() {
		if (System.getProperty("tklm.config.root") == null) {
			System.setProperty("tklm.config.root", new File("target/test-config").getAbsolutePath());
		}
	}

	/** Puts a logged-in REST user into the attributes as the login does; returns the token. */
	static String loggedIn(Map<String, Object> attributes) {
		// The user is stored twice: under its user ID holding the user object, and under its auth
		// token holding the user ID. A lookup can therefore go from token to ID to user.
		UserContext user = new UserContext();
		user.userID = "SKLMAdmin";
		user.userAuthID = java.util.UUID.randomUUID().toString();
		user.userLoginTime = user.userLastAccessTime = new java.util.Date();
		attributes.put(user.userID, user);
		attributes.put(user.userAuthID, user.userID);
		return user.userAuthID;
	}

	static ServletContext context(Map<String, Object> attributes) {
		// Reads and writes go straight to the caller's map, so attributes a resource sets are
		// visible to the test and to later resources built on the same map.
		return (ServletContext) Proxy.newProxyInstance(RestFakes.class.getClassLoader(), new Class[] { ServletContext.class },
				(p, m, a) -> {
					switch (m.getName()) {
					case "getAttribute": return attributes.get(java.util.Objects.requireNonNull(a[0])); // as Jetty: no null name
					case "setAttribute": attributes.put((String) a[0], a[1]); return null;
					case "removeAttribute": attributes.remove(a[0]); return null;
					// Enumerates a copy of the key set, so a caller that removes attributes while
					// enumerating does not disturb the iteration.
					case "getAttributeNames": return Collections.enumeration(new HashMap<String, Object>(attributes).keySet());
					default: return null;
					}
				});
	}

	/** A request from 127.0.0.1 with the given query parameters and no container login. */
	static HttpServletRequest request(String method, Map<String, String> params) {
		return (HttpServletRequest) Proxy.newProxyInstance(RestFakes.class.getClassLoader(), new Class[] { HttpServletRequest.class },
				(p, m, a) -> {
					switch (m.getName()) {
					case "getRemoteAddr": return "127.0.0.1";
					case "getMethod": return method;
					case "getRequestURI": return "/SKLM/rest/v1";
					case "getParameter": return params.get(a[0]);
					case "getParameterNames": return Collections.enumeration(params.keySet());
					case "getParameterMap": {
						// Each parameter becomes a one-element array, the shape a servlet
						// parameter map has.
						Map<String, String[]> map = new HashMap<String, String[]>();
						params.forEach((k, v) -> map.put(k, new String[] { v }));
						return map;
					}
					case "getQueryString": {
						StringBuilder q = new StringBuilder();
						// Joins the pairs as k=v with & between them, in the map's iteration order
						// and without URL encoding. An empty map gives null, as a request without
						// a query string does.
						params.forEach((k, v) -> q.append(q.length() == 0 ? "" : "&").append(k).append('=').append(v));
						return q.length() == 0 ? null : q.toString();
					}
					default: return null;
					}
				});
	}

	/** Headers carrying "SKLMAuth userAuthId=<token>" when a token is given. */
	static HttpHeaders headers(String token) {
		MultivaluedHashMap<String, String> h = new MultivaluedHashMap<String, String>();
		// With a null token no Authorization header is added, which gives an unauthenticated
		// request.
		if (token != null) {
			h.putSingle(HttpHeaders.AUTHORIZATION, "SKLMAuth userAuthId=" + token);
		}
		return (HttpHeaders) Proxy.newProxyInstance(RestFakes.class.getClassLoader(), new Class[] { HttpHeaders.class },
				(p, m, a) -> {
					switch (m.getName()) {
					case "getRequestHeaders": return h;
					// An empty list is returned rather than null, so callers that iterate the
					// languages simply get no elements.
					case "getAcceptableLanguages": return Collections.emptyList();
					default: return null;
					}
				});
	}
}
