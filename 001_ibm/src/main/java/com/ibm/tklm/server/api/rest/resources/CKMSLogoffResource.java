/*
 * Ends a REST client session through an HTTP DELETE call. The servlet context holds two linked
 * attributes: the auth ID maps to a user ID, and that user ID maps to a UserContext. Logout
 * follows that chain to find the user and host, removes both entries, records a successful audit
 * event and returns a JSON status. An unknown auth ID is audited as a failed logout and answered
 * with an error.
 */
package com.ibm.tklm.server.api.rest.resources;

import com.ibm.json.java.JSONObject;
import com.ibm.json.java.OrderedJSONObject;
import com.ibm.tklm.common.audit.Audit;
import com.ibm.tklm.common.audit.AuthnTerminate_Event;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.server.api.rest.UserContext;
import com.ibm.tklm.server.api.rest.Util;
import com.ibm.tklm.server.api.spi.impl.APIUtil;

import java.util.ArrayList;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.DELETE;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("v1/ckms/logout")
public class CKMSLogoffResource extends APIResource {

	/**
	 * The request body may name only "userAuthId"; this list is passed to the parameter-name
	 * check.
	 */
	private static final ArrayList<String> validParamNames = new ArrayList<String>();

	static {
		validParamNames.add("userAuthId");
	}

	private final String CLASS_NAME = CKMSLogoffResource.class.getCanonicalName();

	public CKMSLogoffResource(@Context HttpHeaders httpHeaders,
			@Context ServletContext servletContext,
			@Context HttpServletRequest request) throws KLMException {
		super(httpHeaders, servletContext, request);
	}

	/**
	 * Ends a client-based session
	 *
	 * @param userAuthId request body holding the "userAuthId" of the session
	 * @return the logout status, or an error response
	 */
	@DELETE
	@Produces(MediaType.APPLICATION_JSON)
	public Response logout(JSONObject userAuthId) {

		String authId;
		// Stays empty when the auth ID is unknown, so the failure trace and audit event carry a
		// blank user.
		String userId = "";
		try {
			validateRequestParameterNames(userAuthId, validParamNames);
			authId = getParameterStringRequiredNonBlank(userAuthId, "userAuthId");
		} catch (KLMException e) {
			// A bad parameter name or a blank or missing auth ID ends the call here with 400,
			// before the servlet context is touched.
			return Util.errorResponse(HttpServletResponse.SC_BAD_REQUEST, Util.errorMessage(e, locale), locale);
		}
		String loggedOut = "true";
		if (servletContext.getAttribute(authId) != null) {
			userId = (String) servletContext.getAttribute(authId);
			UserContext userCtx = (UserContext) servletContext.getAttribute(userId);
			// The host is read before the UserContext attribute is removed below, because it is
			// needed for the trace and audit text.
			String userHost = userCtx.userHost;
			// Both mappings are removed, so a repeated logout with the same auth ID takes the else
			// branch.
			servletContext.removeAttribute(authId);
			servletContext.removeAttribute(userId);
			debug.trace("server", CLASS_NAME, "logout", "["+this.getApiName()+"] "
					+ "User " + userId + " logged out from host - " + userHost);
			Audit audit = APIUtil.getAudit();
			AuthnTerminate_Event authnTermEvent = new AuthnTerminate_Event(this, "REST Serivce User Logout",  userId + " from host - " + userHost, "REST Service User initiated logout", true);
			// A failed audit write is only printed; the logout still succeeds.
			try {
				audit.record(authnTermEvent);
			} catch (KLMException e) {
				e.printStackTrace();
			}
			OrderedJSONObject logoutStatus = new OrderedJSONObject();
			logoutStatus.put(resource.getString("CTGKM6022I"), userId);
			logoutStatus.put(resource.getString("CTGKM6023I"), loggedOut);
			return Util.successResponse(logoutStatus, locale);
		}  else {
			debug.trace("server", CLASS_NAME, "logout", "["+this.getApiName()+"] "
					+ "User - " +userId+ " not authenticated or has already logged out");
			Audit audit = APIUtil.getAudit();
			AuthnTerminate_Event authnTermEvent = new AuthnTerminate_Event(this, "REST Serivce User Logout",  userId, "REST Service User initiated logout", false);
			authnTermEvent.setAuditMsg("Unauthenticated or logged out REST User attempting to logout");
			try {
				audit.record(authnTermEvent);
			} catch (KLMException e) {
				e.printStackTrace();
			}
			OrderedJSONObject error = Util.errorMessage(new KLMException("CTGKM6004E"), locale);

			// An unknown or already-ended session yields 500 rather than a client error code.
			return Util.errorResponse(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, error, locale);
		}
	}
}
