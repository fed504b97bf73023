/*
 * Answers GET requests for server status details after verifying the caller, returning either
 * every detail or only the named detail types. The query form takes systemDetailType as a
 * comma-separated list, and the path form takes the name or list from the URL. Both forms feed
 * getSystemDetails(String), which splits the list and resolves each name through getSystemDetail
 * against SystemDetailsService. Most lookups pass both the inherited userSession and the HTTP
 * session captured in the constructor. Unknown names raise KLMException CTGKM6002E, which the
 * handlers map to 400; CTGKM3023E and other failures map to 500.
 */
package com.ibm.tklm.server.api.rest.resources;

import com.ibm.json.java.JSONObject;
import com.ibm.json.java.OrderedJSONObject;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.server.api.SystemDetailsService;
import com.ibm.tklm.server.api.rest.AuthVerificationException;
import com.ibm.tklm.server.api.rest.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;

@Path("v1/systemDetails")
public class SystemDetailsResource extends APIResource {


	/**
	 * Created new for each resource instance in the constructor; every detail lookup goes through
	 * it.
	 */
	private SystemDetailsService service;

	private final String CLASS_NAME = this.getClass().getCanonicalName();

    OrderedJSONObject error;
	/**
	 * Taken once at construction; servlet getSession() creates a session if the request has none,
	 * and this session is passed to the service on each lookup.
	 */
	HttpSession session;

	/**
	 * Sole query parameter name accepted by validateRequestParameterNames for the collection GET.
	 */
	private static final ArrayList<String> getValidParamNames = new ArrayList<String>();
	static {
		getValidParamNames.add("systemDetailType");
	}

	public SystemDetailsResource(@Context HttpHeaders httpHeaders, @Context ServletContext servletContext, @Context HttpServletRequest servletRequest) throws KLMException {
		super(httpHeaders, servletContext, servletRequest);
		service = new SystemDetailsService();
		session = servletRequest.getSession();
	}

	@GET
	@Produces("application/json")
	public Response systemDetails(@Context HttpHeaders hh, @QueryParam(value="systemDetailType") String systemDetailTypes) {
		String METHOD_NAME = "systemDetails";
		debug.entry("server", CLASS_NAME, METHOD_NAME);

		Response response = null;
		try {
			this.verifyUserAuthentication();
		} catch (AuthVerificationException e) {

			debug.trace("server", CLASS_NAME, METHOD_NAME,
					"Authentication Failed");

			debug.exit("server", CLASS_NAME, METHOD_NAME);

			return e.getResponse();
		}

		try {
			validateRequestParameterNames(servletRequest, getValidParamNames);
			// No parameter plus an empty or blank query string means the full detail set. Any
			// other query string goes to the else branch, where a missing or blank value, such as
			// "?systemDetailType=" trimming to length 0, gives a 400 with CTGKM6002E.
			if (systemDetailTypes == null && (servletRequest.getQueryString() == null || servletRequest.getQueryString().trim().length() == 0)) {
				response = getSystemDetails();
			} 
			else {

				if (systemDetailTypes == null || systemDetailTypes.trim().length() <= 0) {
					debug.trace("server", CLASS_NAME, METHOD_NAME, "CTGKM6002E");
	    			debug.exit("server", CLASS_NAME, METHOD_NAME);
	    			return Util.errorResponse(Response.Status.BAD_REQUEST.getStatusCode(), Util.errorMessage(new KLMException("CTGKM6002E"), locale), locale);
				}

				response = getSystemDetails(systemDetailTypes);
			}
		} catch (KLMException e) {
			// Exceptions are sorted by substring of the message ID. CTGKM3023E is passed through
			// as a 500 with its own text, CTGKM6002E (unknown or blank detail type) becomes a new
			// 400, and anything else is wrapped in a new KLMException and reported as a 500.
			if (e.getMessageID().contains("CTGKM3023E")) {
				debug.trace("server", CLASS_NAME, METHOD_NAME, e.getMessage());
	    		debug.exit("server", CLASS_NAME, METHOD_NAME);
	    		return Util.errorResponse(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), Util.errorMessage(e, locale), locale);
			} else if (e.getMessageID().contains("CTGKM6002E")) {
				debug.trace("server", CLASS_NAME, METHOD_NAME, "CTGKM6002E");
	    		debug.exit("server", CLASS_NAME, METHOD_NAME);
	    		return Util.errorResponse(Response.Status.BAD_REQUEST.getStatusCode(), Util.errorMessage(new KLMException("CTGKM6002E"), locale), locale);
			} else {
				debug.trace("server", CLASS_NAME, METHOD_NAME, e.getLocalizedMessage());
	    		debug.exit("server", CLASS_NAME, METHOD_NAME);
	        	return Util.errorResponse(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), Util.errorMessage(new KLMException(e), locale), locale);
			}
		}
		debug.exit("server", CLASS_NAME, METHOD_NAME);
		return response;
	}

	@GET
	@Path("{systemDetailType}")
	@Produces("application/json")
	public Response systemDetailType(@Context HttpHeaders hh, @PathParam("systemDetailType") String systemDetailType) {
		String METHOD_NAME = "systemDetailType";
		debug.entry("server", CLASS_NAME, METHOD_NAME);

		Response response = null;
		try {
			this.verifyUserAuthentication();
		} catch (AuthVerificationException e) {

			debug.trace("server", CLASS_NAME, METHOD_NAME,
					"Authentication Failed");

			debug.exit("server", CLASS_NAME, METHOD_NAME);

			return e.getResponse();
		}

		try {
			// Skips the parameter-name validation and blank check done by the query form; the path
			// segment goes straight to the name lookup, so an unknown name surfaces as CTGKM6002E
			// below.
			response = getSystemDetails(systemDetailType);
		} catch (KLMException e) {
			if (e.getMessageID().contains("CTGKM3023E")) {
				debug.trace("server", CLASS_NAME, METHOD_NAME, e.getMessage());
	    		debug.exit("server", CLASS_NAME, METHOD_NAME);
	    		return Util.errorResponse(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), Util.errorMessage(e, locale), locale);
			} else if (e.getMessageID().contains("CTGKM6002E")) {
				debug.trace("server", CLASS_NAME, METHOD_NAME, "CTGKM6002E");
	    		debug.exit("server", CLASS_NAME, METHOD_NAME);
	    		return Util.errorResponse(Response.Status.BAD_REQUEST.getStatusCode(), Util.errorMessage(new KLMException("CTGKM6002E"), locale), locale);
			} else {
				debug.trace("server", CLASS_NAME, METHOD_NAME, e.getLocalizedMessage());
	    		debug.exit("server", CLASS_NAME, METHOD_NAME);
	        	return Util.errorResponse(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), Util.errorMessage(new KLMException(e), locale), locale);
			}
		}
		debug.exit("server", CLASS_NAME, METHOD_NAME);
		return response;
	}

	/**
	 * Delegates the full detail set to SystemDetailsService in one call and wraps the returned
	 * JSON in a success response.
	 */
	private Response getSystemDetails() throws KLMException {
		String METHOD_NAME = "getSystemDetails";
		debug.entry("server", CLASS_NAME, METHOD_NAME);

		JSONObject message = new OrderedJSONObject();
		message = service.getSystemDetails(userSession, session);

		debug.exit("server", CLASS_NAME, METHOD_NAME);
		return Util.successResponse(message, locale);
	}

	/**
	 * Builds one JSON entry per requested name, keyed by the name exactly as the client wrote it.
	 * For "IPAddr,TCPport" the tokenizer yields IPAddr and TCPport, each is resolved through
	 * getSystemDetail, and the result is {IPAddr: ..., TCPport: ...}. Values pass through a
	 * HashMap first, so key order in the response need not follow the request, and a repeated name
	 * keeps only its last value. The first unknown name throws and discards everything gathered so
	 * far.
	 */
	private Response getSystemDetails(String systemDetailTypes) throws KLMException {
		String METHOD_NAME = "getSystemDetails";
		debug.entry("server", CLASS_NAME, METHOD_NAME);

		OrderedJSONObject message = new OrderedJSONObject();
		HashMap<String, String> map = new HashMap<String, String>();

		String systemDetail = "";
		if (systemDetailTypes.contains(",")) {

			// StringTokenizer drops empty tokens, so "IPAddr,,TCPport" gives two names and ","
			// gives none, which yields an empty object. Spaces are kept, so "IPAddr, TCPport"
			// sends " TCPport" to the lookup, which does not match and throws.
			StringTokenizer tokenizer = new StringTokenizer(systemDetailTypes, ",");

			String propName = null;
			while (tokenizer.hasMoreElements()) {
				propName = tokenizer.nextElement().toString();

				systemDetail = getSystemDetail(propName);
				// Concatenating with an empty string turns a null detail into the text "null"
				// rather than storing null.
				map.put(propName, systemDetail + "");
			}
		} else {
			systemDetail = getSystemDetail(systemDetailTypes);
			map.put(systemDetailTypes, systemDetail+"");
		}
		message.putAll(map);

		debug.exit("server", CLASS_NAME, METHOD_NAME);
		return Util.successResponse(message, locale);
	}

	/**
	 * Maps a detail name, compared without regard to case, to one service call and returns the
	 * value as text; results of other types are converted with toString. Any name outside the
	 * twelve listed throws CTGKM6002E.
	 */
	private String getSystemDetail(String systemDetailType) throws KLMException {
		String METHOD_NAME = "getSystemDetail";
		debug.entry("server", CLASS_NAME, METHOD_NAME);

		String systemDetail = "";

		// IPAddr is the only lookup that takes neither session.
		if (systemDetailType.equalsIgnoreCase("IPAddr")) {
			systemDetail = service.getIPAddr();
		} else  if (systemDetailType.equalsIgnoreCase("keyStoreInitialized")) {
			systemDetail = service.getKeyStoreInitialized(userSession, session).toString();
		} else if (systemDetailType.equalsIgnoreCase("TCPTransportsInitialized")) {
			systemDetail = service.getTCPTransportsInitialized(userSession, session).toString();
		} else if (systemDetailType.equalsIgnoreCase("SSLTransportsInitialized")) {
			systemDetail = service.getSSLTransportsInitialized(userSession, session).toString();
		} else if (systemDetailType.equalsIgnoreCase("TCPport")) {
			systemDetail = service.getTCPport(userSession, session);
		} else if (systemDetailType.equalsIgnoreCase("SSLConfigured")) {
			systemDetail = service.getSSLConfigured(userSession, session).toString();
		} else if (systemDetailType.equalsIgnoreCase("SSLport")) {
			systemDetail = service.getSSLport(userSession, session);

		} else if (systemDetailType.equalsIgnoreCase("SPIKEConfigured")) {
			systemDetail = service.getSPIKEConfigured(userSession, session).toString();

		} else if (systemDetailType.equalsIgnoreCase("SPIKECert")) {
			systemDetail = service.getSPIKECert(userSession, session);

		} else if (systemDetailType.equalsIgnoreCase("KMIPConfigured")) {
			systemDetail = service.getKMIPConfigured(userSession, session).toString();
		} else if (systemDetailType.equalsIgnoreCase("KMIPSSLport")) {
			systemDetail = service.getKMIPSSLport(userSession, session);

		} else if (systemDetailType.equalsIgnoreCase("KMIPStatus")) {
			systemDetail = service.getKMIPStatus(userSession, session).toString();
		} else {
			// Thrown before the debug exit; both public handlers translate this ID into a 400
			// response.
			throw new KLMException("CTGKM6002E");
		}
		debug.exit("server", CLASS_NAME, METHOD_NAME);
		return systemDetail;
	}
}
