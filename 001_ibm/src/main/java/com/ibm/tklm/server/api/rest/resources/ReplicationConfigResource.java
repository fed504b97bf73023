/*
 * Serves replication configuration properties over REST under v1/replicationConfigProperties:
 * reading one property, several, or the full listing, plus updating and deleting. Each annotated
 * handler first calls verifyUserAuthentication and, if that fails, returns the exception's own
 * response. The handlers then use userSession, locale, resource and debug inherited from
 * APIResource. Reads go through the ReplicationConfigService looked up in the constructor, while
 * updates and deletes build a ReplicationConfigServiceImpl per request. Batch operations return a
 * JSON array with one object per property, holding its name and a localized status under the
 * CTGKM6010I text. One failing property does not stop the rest unless the service reports
 * CTGKM3023E.
 */
package com.ibm.tklm.server.api.rest.resources;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.json.java.OrderedJSONObject;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.server.api.ReplicationConfigService;
import com.ibm.tklm.server.api.ServiceFactory;
import com.ibm.tklm.server.api.rest.AuthVerificationException;
import com.ibm.tklm.server.api.rest.Util;
import com.ibm.tklm.server.api.spi.impl.ReplicationConfigServiceImpl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path(value = "v1/replicationConfigProperties")
public class ReplicationConfigResource extends APIResource {
	/**
	 * Service used by every read path; set once in the constructor from ServiceFactory.
	 */
	ReplicationConfigService config; 
	private final String CLASS_NAME = getClass().getCanonicalName();
	/**
	 * Holds the error body just built before an error response is returned; its value carries no
	 * meaning between calls.
	 */
	OrderedJSONObject error;
	
	/**
	 * Allowed query parameter names for getMultipleProperties, checked by
	 * validateRequestParameterNames.
	 */
	private final static ArrayList<String> getValidParamNames;
	static{
		getValidParamNames = new ArrayList<String>();
		getValidParamNames.add("properties");
	}
	
	/**
	 * Allowed body keys for deleteConfigProperty; propertyName is the only one.
	 */
	private final static ArrayList<String> deleteValidParamNames;
	static{
		deleteValidParamNames = new ArrayList<String>();
		deleteValidParamNames.add("propertyName");
	}
	
	/**
	 * Passes the injected request context to APIResource and then looks up the service; a
	 * KLMException from either step propagates out of construction.
	 */
	public ReplicationConfigResource(@Context HttpHeaders httpHeaders, @Context ServletContext servletContext, @Context HttpServletRequest request) throws KLMException {
		super(httpHeaders, servletContext, request);
		config = ServiceFactory.getReplicationConfigService();
	}
	
	/**
	 * Looks up the single property named in the path. A null from the service means the name is
	 * unknown and yields 404 with CTGKM0556E. Otherwise the body is an object with property and
	 * value, and a service failure becomes 500.
	 */
	@GET
	@Path("{propertyName}")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getPropertyValue(@PathParam("propertyName") String propertyName){
		String METHOD_NAME = "getPropertyValue";
		debug.entry("server", CLASS_NAME, METHOD_NAME);
		
		OrderedJSONObject obj = new OrderedJSONObject();
		String value=null;
		
		//verify user is authenticated
		try {
			verifyUserAuthentication();
		} catch (AuthVerificationException e) {
			debug.trace("server", CLASS_NAME, METHOD_NAME,"Authentication Failed");
			debug.exit("server", CLASS_NAME, METHOD_NAME); 
			return e.getResponse();
		}

		try {
			value = (String)config.getReplicationConfigEntry(userSession,propertyName, null);
		
			if (value == null){
				error = Util.errorMessage(new KLMException("CTGKM0556E", new Object[]{propertyName}), locale);
				debug.exit("server", CLASS_NAME, METHOD_NAME);
				return Util.errorResponse(Response.Status.NOT_FOUND.getStatusCode(), error, locale);
			}
			obj.put("property", propertyName);
			obj.put("value", value);
		}catch(KLMException e){
			debug.trace("server", CLASS_NAME, METHOD_NAME, e.getLocalizedMessage());
			e.printStackTrace();
			return Util.errorResponse(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), 
					Util.errorMessage(e, locale), locale);
		}		
		debug.trace("server", CLASS_NAME, METHOD_NAME, obj.toString());
		debug.exit("server", CLASS_NAME, METHOD_NAME);
		return Util.successResponse(obj, locale);
		
	}
	
	/**
	 * Without a properties query parameter this delegates to getConfigProperties and returns the
	 * full listing; otherwise it answers each comma-separated name in the order given.
	 */
	@GET
	@QueryParam("properties")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getMultipleProperties(@QueryParam("properties")String properties){
		String METHOD_NAME = "getMultipleProperties";
		String propertyName = null, propertyValue=null;
		debug.entry("server", CLASS_NAME, METHOD_NAME);
		
		JSONArray arrObj = new JSONArray();
		
		try {
			verifyUserAuthentication(); 
		} catch (AuthVerificationException e) {
			debug.trace("server", CLASS_NAME, METHOD_NAME,"Authentication Failed");
			debug.exit("server", CLASS_NAME, METHOD_NAME); 
			return e.getResponse();
		}

		try {
			// Rejects query parameters not listed in getValidParamNames; the resulting
			// KLMException lands in the catch below and is returned as 500.
			validateRequestParameterNames(servletRequest, getValidParamNames);

			if (properties == null){
				return getConfigProperties();
			}
			
			// split drops trailing empty strings, so a value made only of commas such as ",,"
			// gives zero names and the 400 below, while an empty value gives one empty name. Names
			// are not trimmed one by one: "a, b" looks up "a" and " b".
			String[] propertyNames = properties.trim().split(",");
			
			if(propertyNames.length == 0){
				debug.trace("server", CLASS_NAME,METHOD_NAME,"Query parameter not in proper format");
				return Util.errorResponse(Response.Status.BAD_REQUEST.getStatusCode(), 
						Util.errorMessage(new KLMException("CTGKM6002E"), locale), locale);
			}
			for (int i=0;i<propertyNames.length;i++){
				OrderedJSONObject propertyList = new OrderedJSONObject();
				propertyName = propertyNames[i];
				propertyList.put("property", propertyName);
				propertyValue = (String)config.getReplicationConfigEntry(userSession,propertyName, null);
				// An unknown name does not fail the request; its entry carries the CTGKM0556E text
				// under the CTGKM6010I key instead of a value.
				if (propertyValue == null){
					propertyList.put(resource.getString("CTGKM6010I"), resource.getFormattedString("CTGKM0556E", new Object[]{propertyName}));
					
				}else{
					propertyList.put("value", propertyValue);
				}
				arrObj.add(propertyList);
			}
		}catch(KLMException e){
			debug.trace("server", CLASS_NAME, METHOD_NAME, e.getLocalizedMessage());
			e.printStackTrace();
			return Util.errorResponse(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), 
					Util.errorMessage(e, locale), locale);
		}
		
		debug.exit("server", CLASS_NAME, METHOD_NAME);
		return Util.successResponse(arrObj, locale);
	}

	/**
	 * Builds one JSON object mapping each configured name to its value, parsed from the
	 * newline-separated name=value text that listReplicationConfig returns. It performs no
	 * authentication of its own; its one caller here runs it only after verifyUserAuthentication
	 * succeeds.
	 */
	public Response getConfigProperties(){
		String METHOD_NAME = "getConfigProperties", propertyList=null;
		debug.entry("server", CLASS_NAME, METHOD_NAME);
		
		OrderedJSONObject obj = new OrderedJSONObject();
		
		try {
			propertyList = config.listReplicationConfig(userSession);
			// A null listing is reported as a 400 format error, not as an empty object.
			if (propertyList == null){
				error = Util.errorMessage(new KLMException("CTGKM6002E"), locale);
				debug.exit("server", CLASS_NAME, METHOD_NAME);
				return Util.errorResponse(Response.Status.BAD_REQUEST.getStatusCode(), error, locale);
			}
			String[] list =propertyList.split("\n");
			for(int i=0; i<list.length;i++){
				// Only the first "=" separates name from value, so a value may itself contain "="
				// or be empty.
				String[] parts = list[i].split("=", 2);
				// A line without "=" leaves parts with one element, so parts[1] throws and the
				// handler below turns that into 400. An empty listing fails the same way, because
				// splitting "" on newlines yields one empty line. Example: the lines a=1 and b=x=y
				// give a mapped to 1 and b mapped to x=y.
				obj.put(parts[0], parts[1]);
			}
		}catch(KLMException e){
			debug.trace("server", CLASS_NAME, METHOD_NAME, e.getLocalizedMessage());
			e.printStackTrace();
			return Util.errorResponse(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), 
					Util.errorMessage(e, locale), locale);
		}catch(ArrayIndexOutOfBoundsException e){
			error = Util.errorMessage(new KLMException("CTGKM6002E"), locale);
			debug.exit("server", CLASS_NAME, METHOD_NAME);
			e.printStackTrace();
			return Util.errorResponse(Response.Status.BAD_REQUEST.getStatusCode(), error, locale);
		}
		debug.trace("server", CLASS_NAME, METHOD_NAME, obj.toString());
		debug.exit("server", CLASS_NAME, METHOD_NAME);
		return Util.successResponse(obj, locale);
	}
	
	/**
	 * Applies each key and value in the JSON body as a replication setting. For each key it
	 * reports whether a restart is needed (CTGKM0607I) or not (CTGKM0606I).
	 */
	@PUT
	@Produces(MediaType.APPLICATION_JSON)
	public Response updateConfiguration(OrderedJSONObject properties){
		String METHOD_NAME = "updateConfiguration";
		debug.entry("server", CLASS_NAME, METHOD_NAME);
		boolean restartRequired=false;
		OrderedJSONObject status1;
		JSONArray arrobj = new JSONArray();
		
		String value=null,name=null;
		//verify user is authenticated
		try{
			verifyUserAuthentication();
		}catch(AuthVerificationException e){
			debug.trace("server", CLASS_NAME, METHOD_NAME,"Authentication Failed");
			debug.exit("server", CLASS_NAME, METHOD_NAME);
			return e.getResponse();
		}
		try{
			if (!(JSONObject.isValidObject(properties)) || (properties == null)){
				debug.exit("server", CLASS_NAME, METHOD_NAME);
				error = Util.errorMessage(new KLMException("CTGKM6002E"), locale);
				return Util.errorResponse(Response.Status.BAD_REQUEST.getStatusCode(), error, locale);
			}
			// Writes go through a freshly constructed ReplicationConfigServiceImpl rather than the
			// config field.
			ReplicationConfigServiceImpl conf = new ReplicationConfigServiceImpl();
			Set propertyNames = properties.keySet();
			if (propertyNames==null){
				debug.exit("server", CLASS_NAME, METHOD_NAME);
				error = Util.errorMessage(new KLMException("CTGKM6002E"), locale);
				return Util.errorResponse(Response.Status.BAD_REQUEST.getStatusCode(), error, locale);
			}
				Iterator itr = propertyNames.iterator();
				while(itr.hasNext()){
					status1 = new OrderedJSONObject();
					name = (String)itr.next();
					// Non-string JSON values are passed in their toString form, so the number 5
					// becomes "5"; a JSON null is passed on as null.
					value = properties.get(name) == null ? null : properties.get(name).toString();
					status1.put("property", name);
					try{
						restartRequired = conf.updateReplicationConfig(userSession, name, value, null);
						if (restartRequired){
							status1.put(resource.getString("CTGKM6010I"), resource.getFormattedString("CTGKM0607I", null));
						}else{
							status1.put(resource.getString("CTGKM6010I"), resource.getFormattedString("CTGKM0606I", null));
						}
					}catch(KLMException e){
						// CTGKM3023E ends the whole request with 500 and drops the statuses of
						// keys already handled, even though their update calls have already been
						// made. Any other service error is recorded for this key, and the loop
						// moves on.
						if (e.getMessageID().equals("CTGKM3023E")) {
							return Util.errorResponse(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), 
									Util.errorMessage(e, locale), locale);
						}else{
							status1.put(resource.getString("CTGKM6010I"), e.getLocalizedMessage());
						}
					}
					arrobj.add(status1);
				}
		}catch(Exception e){
			debug.trace("server", CLASS_NAME, METHOD_NAME, e.getLocalizedMessage());
			e.printStackTrace();
			return Util.errorResponse(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), 
					Util.errorMessage(new KLMException(e), locale), locale);
		}
		// An empty body object yields no statuses and is rejected with 400.
		if(arrobj.isEmpty()){
			error = Util.errorMessage(new KLMException("CTGKM6002E"), locale);
			return Util.errorResponse(Response.Status.BAD_REQUEST.getStatusCode(), error, locale);
		}
		
		debug.exit("server", CLASS_NAME, METHOD_NAME);
		return Util.successResponse(arrobj, locale);
	}
	
	/**
	 * Deletes the comma-separated names given in the body's propertyName entry. It reports status
	 * per name and follows the same CTGKM3023E abort rule as updateConfiguration.
	 */
	@DELETE
	@Produces(MediaType.APPLICATION_JSON)
	public Response deleteConfigProperty(OrderedJSONObject properties){
		String METHOD_NAME = "deleteConfiguration";
		debug.entry("server", CLASS_NAME, METHOD_NAME);
		OrderedJSONObject status1;
		JSONArray arrobj = new JSONArray();
		boolean restartRequired = false;
		String propertyNames = null,name=null;
		
		//verify user is authenticated
		try{
			verifyUserAuthentication();
		}catch(AuthVerificationException e){
			debug.trace("server", CLASS_NAME, METHOD_NAME, "Authentication Failed");
			debug.exit("server", CLASS_NAME, METHOD_NAME);
			return e.getResponse();
		}
		try{
			// Unexpected body keys, or a failure to read propertyName as a required value, surface
			// as KLMException and are returned as 400.
			validateRequestParameterNames(properties, deleteValidParamNames);
			propertyNames = this.getParameterStringRequiredNonBlank(properties, "propertyName");
		}catch(KLMException e){
			debug.exit("server", CLASS_NAME, METHOD_NAME);
			return Util.errorResponse(Response.Status.BAD_REQUEST.getStatusCode(), Util.errorMessage(e, locale), locale);
		}
		
		try{
			ReplicationConfigServiceImpl conf = new ReplicationConfigServiceImpl();
			String[] propertyName = propertyNames.split(",");
			if (propertyName != null){
			// As in getMultipleProperties, a value made only of commas splits to zero names and is
			// rejected. The names are passed to the service untrimmed.
			if(propertyName.length == 0 ){
				error = Util.errorMessage(new KLMException("CTGKM6002E"), locale);
				return Util.errorResponse(Response.Status.BAD_REQUEST.getStatusCode(), error, locale);
			}
			for(int i=0; i<propertyName.length; i++){
				status1 = new OrderedJSONObject();
				try{
					name = propertyName[i];
					status1.put("property", name);
					// The service's boolean result says whether removing this entry needs a
					// restart, and it selects the status message below.
					restartRequired = conf.deleteReplicationConfigEntry(userSession, name, null);
					if (restartRequired){
						status1.put(resource.getString("CTGKM6010I"), resource.getFormattedString("CTGKM0607I", null));
					}else{
						status1.put(resource.getString("CTGKM6010I"), resource.getFormattedString("CTGKM0606I", null));
					}
				}catch(KLMException e){
					if (e.getMessageID().equals("CTGKM3023E")) {
						return Util.errorResponse(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), 
								Util.errorMessage(e, locale), locale);
					}else{
						status1.put(resource.getString("CTGKM6010I"), e.getLocalizedMessage());
					}
				}
				arrobj.add(status1);
			 }
			}
		}catch(Exception e){
			debug.trace("server", CLASS_NAME, METHOD_NAME, e.getLocalizedMessage());
			e.printStackTrace();
			return Util.errorResponse(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), 
					Util.errorMessage(new KLMException(e), locale), locale);
		}
		if(arrobj.isEmpty()){
			error = Util.errorMessage(new KLMException("CTGKM6002E"), locale);
			return Util.errorResponse(Response.Status.BAD_REQUEST.getStatusCode(), error, locale);
		}
		
		debug.exit("server", CLASS_NAME, METHOD_NAME);
		return Util.successResponse(arrobj, locale);
	}
}
