/*
 * Serves device-type lists as JSON at v1/deviceTypes, with the list names given either as a
 * deviceListType query parameter or as a path segment. Each request first verifies authentication,
 * then turns each requested name (admin, step or rollover, in any case) into a DeviceTypesService
 * call through getDeviceTypes and getDeviceTypesList, and wraps the result in a success response.
 * A request with no query string returns the full set through getDeviceTypesAll. Failures arrive
 * as KLMException, and the message ID picks the status: CTGKM6002E gives 400, and any other ID
 * gives 500.
 */
package com.ibm.tklm.server.api.rest.resources;

import com.ibm.json.java.JSONObject;
import com.ibm.json.java.OrderedJSONObject;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.server.api.DeviceTypesService;
import com.ibm.tklm.server.api.rest.AuthVerificationException;
import com.ibm.tklm.server.api.rest.Util;

import java.util.ArrayList;
import java.util.StringTokenizer;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

@Path("v1/deviceTypes")
public class DeviceTypesResource extends APIResource {
	/**
	 * Built in the constructor for this resource instance, and every lookup through it is passed
	 * the caller's userSession.
	 */
	private DeviceTypesService service;
    private final String CLASS_NAME = getClass().getCanonicalName();
    /**
     * The query parameter names accepted by validateRequestParameterNames, filled once in the
     * static block below.
     */
    private static final ArrayList <String> getValidParamNames = new ArrayList <String> ();

    static {
    	getValidParamNames.add("deviceListType");
	}
	
    public DeviceTypesResource(@Context HttpHeaders httpHeaders, @Context ServletContext servletContext, @Context HttpServletRequest request) throws  KLMException {
        super(httpHeaders, servletContext, request);
        service = new DeviceTypesService();
    }
    
    @GET
    @Produces("application/json")
    public Response deviceTypes(@Context HttpHeaders hh, @QueryParam("deviceListType") String deviceListTypes) {
    	final String METHOD_NAME = "deviceTypes";
    	debug.entry("server", CLASS_NAME, METHOD_NAME);
        Response response = null;
        
        try {
            verifyUserAuthentication();
        } 
        catch (AuthVerificationException e) {
        	debug.trace("server", CLASS_NAME, METHOD_NAME, "Authentication Failed");
        	debug.exit("server", CLASS_NAME, METHOD_NAME);
            return e.getResponse();
        }
		
		try {
			validateRequestParameterNames(servletRequest, getValidParamNames);
			// Three outcomes. No parameter and an absent or blank query string returns every list.
			// A non-blank parameter returns the named lists. Anything else, such as
			// "?deviceListType=" where the value is empty and trims to length 0, is answered with
			// 400 CTGKM6002E.
			if (deviceListTypes == null && (servletRequest.getQueryString() == null || servletRequest.getQueryString().trim().length() == 0)) {
    			response = getDeviceTypesAll();
			}
			else if (deviceListTypes != null && deviceListTypes.trim().length() > 0) {
    			response = getDeviceTypes(deviceListTypes);
			}
			else {
            	debug.trace("server", CLASS_NAME, METHOD_NAME, "CTGKM6002E");
            	debug.exit("server", CLASS_NAME, METHOD_NAME);
    			return Util.errorResponse(Status.BAD_REQUEST.getStatusCode(), Util.errorMessage(new KLMException("CTGKM6002E"), locale), locale);
			}
		}
		catch (KLMException e) {
			// The ID is matched with contains rather than equality. For CTGKM3023E the original
			// exception is reported, CTGKM6002E is rebuilt as a fresh exception, and other IDs are
			// wrapped in a new KLMException.
			if (e.getMessageID().contains("CTGKM3023E")) {
	        	debug.trace("server", CLASS_NAME, METHOD_NAME, e.getMessage());
	        	debug.exit("server", CLASS_NAME, METHOD_NAME);
		        return Util.errorResponse(Status.INTERNAL_SERVER_ERROR.getStatusCode(), Util.errorMessage(e, locale), locale);			
			}
			else if (e.getMessageID().contains("CTGKM6002E")) {
	        	debug.trace("server", CLASS_NAME, METHOD_NAME, "CTGKM6002E");
	        	debug.exit("server", CLASS_NAME, METHOD_NAME);
	        	return Util.errorResponse(Status.BAD_REQUEST.getStatusCode(), Util.errorMessage(new KLMException("CTGKM6002E"), locale), locale);			
			}
			else {
	        	debug.trace("server", CLASS_NAME, METHOD_NAME, e.getLocalizedMessage());
	        	debug.exit("server", CLASS_NAME, METHOD_NAME);
		        return Util.errorResponse(Status.INTERNAL_SERVER_ERROR.getStatusCode(), Util.errorMessage(new KLMException(e), locale), locale);			
			}
		}
		return response;
    }
    
    @GET
    @Path("{deviceListType}")
    @Produces("application/json")
    public Response deviceTypes2(@Context HttpHeaders hh, @PathParam("deviceListType") String deviceListType) {
    	final String METHOD_NAME = "deviceTypes2";
    	debug.entry("server", CLASS_NAME, METHOD_NAME);
        Response response = null;
        
        try {
            verifyUserAuthentication();
        } 
        catch (AuthVerificationException e) {
        	debug.trace("server", CLASS_NAME, METHOD_NAME, "Authentication Failed");
        	debug.exit("server", CLASS_NAME, METHOD_NAME);
            return e.getResponse();
        }
		try {
			// The path segment is not trimmed or checked for blanks here, so an unknown or padded
			// name reaches getDeviceTypesList and comes back as 400 CTGKM6002E.
			response = getDeviceTypes(deviceListType);
		}
		catch (KLMException e) {
			if (e.getMessageID().contains("CTGKM3023E")) {
	        	debug.trace("server", CLASS_NAME, METHOD_NAME, e.getMessage());
	        	debug.exit("server", CLASS_NAME, METHOD_NAME);
		        return Util.errorResponse(Status.INTERNAL_SERVER_ERROR.getStatusCode(), Util.errorMessage(e, locale), locale);			
			}
			else if (e.getMessageID().contains("CTGKM6002E")) {
	        	debug.trace("server", CLASS_NAME, METHOD_NAME, "CTGKM6002E");
	        	debug.exit("server", CLASS_NAME, METHOD_NAME);
	        	return Util.errorResponse(Status.BAD_REQUEST.getStatusCode(), Util.errorMessage(new KLMException("CTGKM6002E"), locale), locale);			
			}
			else {
	        	debug.trace("server", CLASS_NAME, METHOD_NAME, e.getLocalizedMessage());
	        	debug.exit("server", CLASS_NAME, METHOD_NAME);
		        return Util.errorResponse(Status.INTERNAL_SERVER_ERROR.getStatusCode(), Util.errorMessage(new KLMException(e), locale), locale);			
			}
		}
		return response;
    }
    
    private Response getDeviceTypesAll() throws KLMException {
    	final String METHOD_NAME = "getDeviceTypesAll";
    	debug.entry("server", CLASS_NAME, METHOD_NAME);
        OrderedJSONObject message = new OrderedJSONObject();
        // The empty object created above is replaced by the service result, so the response holds
        // exactly what the service returns.
        message = this.service.getDeviceTypesAll(userSession);
        return Util.successResponse(message, locale);
    }

    private Response getDeviceTypes(String deviceTypes) throws KLMException {
    	final String METHOD_NAME = "getDeviceTypes";
    	debug.entry("server", CLASS_NAME, METHOD_NAME);
        OrderedJSONObject message = new OrderedJSONObject();
		JSONObject deviceTypeList = new JSONObject();
        
        // A comma-separated list yields one entry per requested type
        if (deviceTypes.contains(",")) {
            // StringTokenizer drops empty tokens, so "admin,,step" gives two lookups. Tokens are
            // not trimmed, so in "admin, step" the token " step" matches no name, and the
            // exception fails the whole request.
            StringTokenizer strs = new StringTokenizer(deviceTypes, ",");
        	String type = null;
    	    while (strs.hasMoreElements()) {
    	    	type = strs.nextElement().toString();
    	    	deviceTypeList = getDeviceTypesList(type);
    	    	// The key keeps the caller's spelling, so "Admin" stays the key "Admin" even
    	    	// though matching ignores case. A repeated name writes to the same key again.
    	    	message.put(type, deviceTypeList);
    	    }
        }
        else {
        	// A single name without commas is looked up as given, including any surrounding
        	// spaces.
        	deviceTypeList = getDeviceTypesList(deviceTypes);
        	message.put(deviceTypes, deviceTypeList);
        }
        return Util.successResponse(message, locale);
    }
    
    private JSONObject getDeviceTypesList(String deviceType) throws KLMException {
    	final String METHOD_NAME = "getDeviceTypesList";
    	debug.entry("server", CLASS_NAME, METHOD_NAME);
		JSONObject deviceTypeList = null;
		// The comparison ignores case, so "ADMIN" and "admin" select the same service list.
		if (deviceType.equalsIgnoreCase("admin")) {
		    deviceTypeList = this.service.getAdminDeviceTypeList(userSession);
		}
		else if (deviceType.equalsIgnoreCase("step")) {
		    deviceTypeList = this.service.getStepDeviceTypeList(userSession);				    
		}
		else if (deviceType.equalsIgnoreCase("rollover")) {
		    deviceTypeList = this.service.getRolloverDeviceTypeList(userSession);				    
		}
		else {
        	debug.exit("server", CLASS_NAME, METHOD_NAME);
			// Any name outside the three known ones throws CTGKM6002E, which both endpoints turn
			// into a 400 response.
			throw new KLMException("CTGKM6002E");
		}
		return deviceTypeList;
    }
}
