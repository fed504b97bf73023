/*
 * Authenticates a user ID and password posted as JSON and returns an authentication ID for later
 * requests. A successful login stores two servlet-context attributes: the user ID maps to a
 * UserContext, and the auth ID maps back to the user ID. A lock on the class serialises every
 * check and update of those attributes across users. A repeat login from the same host keeps the
 * existing auth ID and refreshes its last-access time. A login from a different host drops the old
 * entries and issues a new ID. New logins and failed attempts are audited, and failures return
 * 401.
 */
package com.ibm.tklm.server.api.rest.resources;

import com.ibm.json.java.JSONObject;
import com.ibm.json.java.OrderedJSONObject;
import com.ibm.tklm.common.audit.Audit;
import com.ibm.tklm.common.audit.Authn_Event;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.server.api.LoginService;
import com.ibm.tklm.server.api.rest.UserContext;
import com.ibm.tklm.server.api.rest.Util;
import com.ibm.tklm.server.api.spi.impl.APIUtil;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.UUID;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("v1/ckms/login")
public class CKMSLoginResource extends APIResource {
	
	/**
	 * Only these two body names are accepted; the static block below fills the list when the class
	 * loads.
	 */
	private static final ArrayList<String> validParamNames;
	private final String CLASS_NAME = this.getClass().getCanonicalName();
	
	//static block to init the param names
	static {
		validParamNames = new ArrayList<String>();
		validParamNames.add("userid");
		validParamNames.add("password");
	}
	
	public CKMSLoginResource(@Context HttpHeaders headers,
			@Context ServletContext servletContext,
			@Context HttpServletRequest httpServletRequest) throws KLMException {
		super(headers, servletContext, httpServletRequest);
	}
	
	
	@POST
	@Produces(MediaType.APPLICATION_JSON)
	public Response login(JSONObject userCredential){
		
		String userid, password;
		try {
			// Both values must be present and non-blank; otherwise a 400 is returned before any
			// authentication is attempted.
			this.validateRequestParameterNames(userCredential, validParamNames);
			userid = getParameterStringRequiredNonBlank(userCredential, "userid");    //get the username from the request
			password = getParameterStringRequiredNonBlank(userCredential, "password");    //get the password from the request
		} catch (KLMException ke) {
			return Util.errorResponse(HttpServletResponse.SC_BAD_REQUEST,
						Util.errorMessage(ke, locale), locale);
		}
		boolean authenticated = new LoginService().authenticateUser(userid, password);
		UserContext userCtx = new UserContext();
		// authentication passed
		if(authenticated){
			// The session is tied to the client's remote address, which decides below whether an
			// existing login is reused or replaced.
			String userRequestHost = servletRequest.getRemoteAddr();
			// Holding one class-wide lock means two concurrent logins for the same user cannot
			// both see no entry and create two auth IDs.
			synchronized (CKMSLoginResource.class) {
			if(this.servletContext.getAttribute(userid) == null){			// login first time or logged out before
				userCtx.userID = userid;
				userCtx.userLoginTime = GregorianCalendar.getInstance().getTime();
				// A random UUID serves as the auth ID that clients present on later calls.
				userCtx.userAuthID = UUID.randomUUID().toString(); 		// universal unique identifier
				userCtx.userLastAccessTime = userCtx.userLoginTime;		// initially it is the time of login
																		// then, update it on every access
				userCtx.userHost = userRequestHost;
																		// third level of hierarchy retrieval
				servletContext.setAttribute(userid, userCtx);
				// The reverse entry lets a request carrying only the auth ID find the user ID, and
				// from that the UserContext.
				servletContext.setAttribute(userCtx.userAuthID, userid); //second level of hierarchy retrieval
				
				debug.trace("server", CLASS_NAME,"login", "[" + this.getApiName() + "] " + 
						"User " + userid + " successfully logged in from host - " + userCtx.userHost);
				Audit audit = APIUtil.getAudit();
  				Authn_Event authnEvent = new Authn_Event (this, "REST Serivce Authentication", (userid+"from host - "+userCtx.userHost), true);
  				try {
					// An audit failure is only printed; the login still succeeds.
					audit.record(authnEvent);
				} catch (KLMException e) {
					e.printStackTrace();
				}
			}
			else{																//already logged in once
				userCtx = (UserContext)this.servletContext.getAttribute(userid);		// go to third level of hierarchy and retrieve user context
				// Same host: the stored context and its auth ID are returned unchanged, apart from
				// the access time, and no audit event is recorded.
				if(userRequestHost.equals(userCtx.userHost)){					// if both are previously and currently logged from same host
					debug.trace("server", CLASS_NAME,"login", "[" + this.getApiName() + "] " +
							"User  - " + userid + "already logged in from host - " + userCtx.userHost);
					userCtx.userLastAccessTime = GregorianCalendar.getInstance().getTime();
					servletContext.setAttribute(userid, userCtx);
				}
				else{															// previously logged in from different host
					debug.trace("server", CLASS_NAME,"login", "[" + this.getApiName() + "] " + 
							"User - " + userid + " is attempting to login from another host - " + userRequestHost);
					String authId = userCtx.userAuthID;
					// The old auth ID is removed first so it no longer resolves; the session on
					// the previous host ends before the new one is stored.
					servletContext.removeAttribute(authId);
					servletContext.removeAttribute(userid);
					debug.trace("server", CLASS_NAME,"login", "[" + this.getApiName() + "] " + 
							"Logged out user - " + userid + "  from host - " + userCtx.userHost);
					userCtx = new UserContext();
					userCtx.userID = userid;
					userCtx.userLoginTime = GregorianCalendar.getInstance().getTime();
					userCtx.userAuthID = UUID.randomUUID().toString();
					userCtx.userLastAccessTime = userCtx.userLoginTime;
					userCtx.userHost = userRequestHost;
					servletContext.setAttribute(userid, userCtx);
					servletContext.setAttribute(userCtx.userAuthID, userid);
					debug.trace("server", CLASS_NAME,"login", "[" + this.getApiName() + "] " + 
							"User " + userid + " successfully logged in from host - " + userCtx.userHost);
					Audit audit = APIUtil.getAudit();
	  				Authn_Event authnEvent = new Authn_Event (this, "REST Serivce Authentication", (userid+" from host - "+userCtx.userHost), true);
	  				try {
						audit.record(authnEvent);
					} catch (KLMException e) {
						e.printStackTrace();
					}
				}
			}
			}
			OrderedJSONObject authID = new OrderedJSONObject();
			// userCtx now refers to whichever context the branches above stored, so the returned
			// ID is the one currently registered.
			authID.put(resource.getString("CTGKM6021I"),userCtx.userAuthID);
			return Util.successResponse(authID, locale);
		}
		else{																//authentication failure
			debug.trace("server", CLASS_NAME,"login", "[" + this.getApiName() + "] " +
				"Authentication Failure: Incorrect userid/password combination for user - " + userid);
			Audit audit = APIUtil.getAudit();
				Authn_Event authnEvent = new Authn_Event (this, "REST Serivce Authentication", userid, false);
				authnEvent.setAuditMsg("Authentication Failure: Incorrect userid/password combination for user - "+ userid);
				try {
					audit.record(authnEvent);
				} catch (KLMException e) {
					e.printStackTrace();
				}
			// Failed credentials always get CTGKM6003E with a 401, after the attempt has been
			// audited with the user ID.
			OrderedJSONObject error = Util.errorMessage(new KLMException("CTGKM6003E"), locale);
			return Util.errorResponse(HttpServletResponse.SC_UNAUTHORIZED, error, locale);
		}
	}
	
}
