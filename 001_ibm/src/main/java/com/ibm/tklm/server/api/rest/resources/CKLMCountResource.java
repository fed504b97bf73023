/*
 * Serves named counts from CountService under v1/ckms/counts, either through a countType query
 * parameter or as a path segment. With no query string at all, counts returns every count the
 * service supplies through getCountsAll. Otherwise a comma-separated name list goes through
 * getCounts, which resolves each name with getCount and builds a map from "<name>Count" to the
 * count as a string. An unrecognised name raises CTGKM6002E, which both handlers turn into a 400.
 * Other failures become a 500.
 */
package com.ibm.tklm.server.api.rest.resources;

import com.ibm.json.java.OrderedJSONObject;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.server.api.CountService;
import com.ibm.tklm.server.api.rest.AuthVerificationException;
import com.ibm.tklm.server.api.rest.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("v1/ckms/counts")
public class CKLMCountResource extends APIResource {

	/**
	 * A new CountService is made for each resource instance; every count call passes the inherited
	 * userSession.
	 */
	private CountService service = new CountService();
	private final String CLASS_NAME = this.getClass().getCanonicalName();
	/**
	 * Allowed query parameter names, filled by the static block at the end of the class when the
	 * class loads.
	 */
	private static final ArrayList<String> getValidParamNames;

	public CKLMCountResource(@Context HttpHeaders headers,
			@Context ServletContext servletContext,
			@Context HttpServletRequest httpServletRequest) throws KLMException {
		super(headers, servletContext, httpServletRequest);
	}

	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response counts(@Context HttpHeaders hh,@QueryParam("countType") String countTypes) {

		String METHOD_NAME = "counts";
		String debugLevel = "server";

		debug.entry(debugLevel, CLASS_NAME, METHOD_NAME);
		Response response = null;
	    //verify the user
		try {
			this.verifyUserAuthentication();
		} catch (AuthVerificationException ve1) {
			debug.trace("server", CLASS_NAME, METHOD_NAME,
					"Authentication Failed");
			debug.exit("server", CLASS_NAME, METHOD_NAME);
			return ve1.getResponse();
		}
		try {
		//check parameter name is correct
		this.validateRequestParameterNames(servletRequest, getValidParamNames);
		// check if request contains any parameters
		if (countTypes != null
				|| (servletRequest.getQueryString() != null && servletRequest
						.getQueryString().trim().length() > 0)) {
			// Parameter exists but its value is missing
			if (countTypes ==null
					|| countTypes.trim().length()<=0) {
				debug.trace(debugLevel, CLASS_NAME, METHOD_NAME, "CTGKM6002E");
				debug.exit(debugLevel, CLASS_NAME, METHOD_NAME);
				return Util.errorResponse(HttpServletResponse.SC_BAD_REQUEST,
								Util.errorMessage(new KLMException(
										"CTGKM6002E"), locale), locale);
			}
			// Parameter exists and name is correct

			else{

				 response= this.getCounts(countTypes);

				} 
		}
		else{
			response= this.getCountsAll();
		}
		
		
		
		
	} catch (KLMException ke) {
		// Message IDs are matched with contains, so any ID that includes the code takes that
		// branch; CTGKM3023E is kept as a 500 with its own message.
		if (ke.getMessageID().contains("CTGKM3023E")) {
			debug.trace(debugLevel, CLASS_NAME, METHOD_NAME,
					ke.getMessage());
			debug.exit(debugLevel, CLASS_NAME, METHOD_NAME);
			return Util.errorResponse(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
							Util.errorMessage(ke, locale), locale);
		}
		if (ke.getMessageID().contains("CTGKM6002E")){
			debug.trace(debugLevel, CLASS_NAME, METHOD_NAME, "CTGKM6002E");
			debug.exit(debugLevel, CLASS_NAME, METHOD_NAME);
			return Util.errorResponse(HttpServletResponse.SC_BAD_REQUEST,
							Util.errorMessage(new KLMException(
									"CTGKM6002E"),locale), locale);
}
		debug.trace(debugLevel, CLASS_NAME, METHOD_NAME, ke.getLocalizedMessage());
		debug.exit(debugLevel, CLASS_NAME, METHOD_NAME);
		// Any other KLMException is wrapped in a new KLMException before it becomes a 500.
		return Util.errorResponse(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
						Util.errorMessage(new KLMException(ke), locale), locale);
}
	debug.exit(debugLevel, CLASS_NAME, METHOD_NAME);
	return response;
	
	
	}


	
	@GET
	@Path("{countType}")
	@Produces(MediaType.APPLICATION_JSON)
	public Response count( @Context HttpHeaders hh,@PathParam("countType") String countType){
		String METHOD_NAME = "count";
		String debugLevel = "server";

		debug.entry(debugLevel, CLASS_NAME, METHOD_NAME);
		Response response=null;
	    //verify the user
		try {
			this.verifyUserAuthentication();
		} catch (AuthVerificationException ve1) {
			debug.trace("server", CLASS_NAME, METHOD_NAME,
					"Authentication Failed");
			debug.exit("server", CLASS_NAME, METHOD_NAME);
			return ve1.getResponse();
		}

		try {
			
			// The path segment goes straight to getCounts, so a path such as
			// "PendingDevice,ExpiringCertificates" returns both counts as well.
			response = this.getCounts(countType);
		
		} catch (KLMException ke) {
			if (ke.getMessageID().contains("CTGKM3023E")) {
				debug.trace(debugLevel, CLASS_NAME, METHOD_NAME,
						ke.getMessage());
				debug.exit(debugLevel, CLASS_NAME, METHOD_NAME);
				return Util.errorResponse(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
								Util.errorMessage(ke, locale), locale);
			}
			if (ke.getMessageID().contains("CTGKM6002E")){
				debug.trace(debugLevel, CLASS_NAME, METHOD_NAME, "CTGKM6002E");
				debug.exit(debugLevel, CLASS_NAME, METHOD_NAME);
				return Util.errorResponse(HttpServletResponse.SC_BAD_REQUEST,
								Util.errorMessage(new KLMException(
										"CTGKM6002E"),locale), locale);
	}
			debug.trace(debugLevel, CLASS_NAME, METHOD_NAME, ke.getLocalizedMessage());
			debug.exit(debugLevel, CLASS_NAME, METHOD_NAME);
			return Util.errorResponse(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
							Util.errorMessage(new KLMException(ke), locale), locale);
	}
		debug.exit(debugLevel, CLASS_NAME, METHOD_NAME);
		return response;
	} 
	
	
	
	private Response getCountsAll() throws KLMException {
		String METHOD_NAME = "getCountsAll";
		String debugLevel = "server";
		debug.entry(debugLevel, CLASS_NAME, METHOD_NAME);
		OrderedJSONObject message = new OrderedJSONObject();
		//Property is not given in uri. So fetch all the properties
			
			HashMap<String, String> map = (HashMap<String, String>) service
						.getCountsAll(userSession);
				
			// Every entry from the service is copied into the response unchanged.
			message.putAll(map);
			
		debug.exit(debugLevel, CLASS_NAME, METHOD_NAME);
		return Util.successResponse(message, locale);
	}
	
	private Response getCounts(String propertyNames) throws KLMException {
		String METHOD_NAME = "getCounts";
		String debugLevel = "server";
		debug.entry(debugLevel, CLASS_NAME, METHOD_NAME);
		OrderedJSONObject message = new OrderedJSONObject();
		// A HashMap is used, so response keys need not follow the request order. Repeated names
		// collapse into one entry; for example, "PendingDevice,pendingdevice" still yields two
		// keys because the key keeps the caller's spelling.
		HashMap<String, String> map =new HashMap<String, String>();
		StringTokenizer strs=null;
		int count=0;
		// comma separated list of count types
			
			if (propertyNames.contains(",")){
				
				strs =new StringTokenizer(propertyNames,",");
				String propName =null;
				while(strs.hasMoreElements()){
					propName=strs.nextElement().toString();
					count=this.getCount(propName);
					map.put(propName+"Count", count+"");
				}
					
					
				}
				else{
					count=this.getCount(propertyNames);
					map.put(propertyNames+"Count", count+"");
				}
				
			message.putAll(map);
			
		debug.exit(debugLevel, CLASS_NAME, METHOD_NAME);
		return Util.successResponse(message, locale);
	}

	
	private int getCount (String propertyName) throws KLMException{
		
		String METHOD_NAME = "getCount";
		String debugLevel = "server";
		debug.entry(debugLevel, CLASS_NAME, METHOD_NAME);
		int count = 0;
		
		
		// Names match without regard to case. The first unknown name throws, so the whole request
		// fails and no partial map is returned.
		if (propertyName.equalsIgnoreCase("PendingDevice")) {
			count = service.getPendingDeviceCount(userSession);
		}else if (propertyName.equalsIgnoreCase("LowKeyKeyGroups")) {
			count = service.getLowKeyKeyGroupsCount(userSession);

		}else if (propertyName.equalsIgnoreCase("PendingCertificates")) {

			count = service.getPendingCertificatesCount(userSession);
		}
		else if (propertyName.equalsIgnoreCase("ExpiringCertificates")) {

			count = service.getExpiringCertificatesCount(userSession);
		}else if(propertyName.equalsIgnoreCase("PendingClientCert")){
			
				count = service.getPendingClientCertCount(userSession);
			
		} else {
			
			debug.trace(debugLevel, CLASS_NAME, METHOD_NAME, "CTGKM6002E");
			debug.exit(debugLevel, CLASS_NAME, METHOD_NAME);
			throw new KLMException("CTGKM6002E");
		}
		
		debug.exit(debugLevel, CLASS_NAME, METHOD_NAME);
		return count;
		
		
	}
	//static block to init the param names
	static {
		getValidParamNames = new ArrayList<String>();
		getValidParamNames.add("countType");
		
	}
}
