/*
 * Serves configuration properties over REST under v1/configProperties. GET with a path name
 * returns one value, and GET with a comma-separated properties query returns several, or all of
 * them when the query is absent. PUT takes a JSON object of values to set, and DELETE takes a JSON
 * propertyName list to remove. Each annotated endpoint first calls verifyUserAuthentication and
 * returns that exception's response on failure; getConfigProperties is reached only after
 * getMultipleProperties has done this check. Reads go through the ConfigService from
 * ServiceFactory, while writes and deletes create a new ConfigurationServiceImpl per request.
 */
package com.ibm.tklm.server.api.rest.resources;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.json.java.OrderedJSONObject;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.server.api.ConfigService;
import com.ibm.tklm.server.api.ServiceFactory;
import com.ibm.tklm.server.api.rest.AuthVerificationException;
import com.ibm.tklm.server.api.rest.Util;
import com.ibm.tklm.server.api.spi.impl.ConfigurationServiceImpl;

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

@Path("v1/configProperties")
public class ConfigurationResource extends APIResource {

	/**
	 * Read-side service, fetched once in the constructor and queried with the caller's userSession
	 * by the GET paths.
	 */
	ConfigService config;
	/**
	 * Passed to every debug entry, trace and exit call as the class identifier.
	 */
	private final String CLASS_NAME = getClass().getCanonicalName();
	/**
	 * Scratch holder for an error body; each path assigns it just before handing it to
	 * Util.errorResponse, so no value in it matters across calls.
	 */
	OrderedJSONObject error;
	/**
	 * Query parameter names that getMultipleProperties accepts; the static block adds only
	 * "properties".
	 */
	private static final ArrayList<String> getValidParamNames = new ArrayList<String>();

	static {
		getValidParamNames.add("properties");
	}

	/**
	 * JSON keys that the DELETE body may hold; only "propertyName" is added.
	 */
	private static final ArrayList<String> deleteValidParamNames = new ArrayList<String>();

	static {
		deleteValidParamNames.add("propertyName");
	}
	
	public ConfigurationResource(@Context HttpHeaders headers, @Context ServletContext servletContext, @Context HttpServletRequest servletRequest)
			throws KLMException {
		super(headers, servletContext, servletRequest);
		// Obtaining the service here means a KLMException from ServiceFactory surfaces from the
		// constructor, before any endpoint method runs.
		config = ServiceFactory.getConfigService();
	}

	/*
	 * REST GET Api to get individual property from the configuration file.
	 */
	@GET
	@Path("{propertyName}")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getPropertyValue(@PathParam("propertyName") String propertyName) {
		final String METHOD_NAME = "getPropertyValue";
		debug.entry("server", CLASS_NAME, METHOD_NAME);

		OrderedJSONObject obj = new OrderedJSONObject();
		String value = null;
		try {
			// Authentication runs before any lookup; on failure the exception already carries the
			// response to send.
			verifyUserAuthentication();
		} catch (AuthVerificationException e) {
			debug.trace("server", CLASS_NAME, METHOD_NAME, "Authentication Failed");
			debug.exit("server", CLASS_NAME, METHOD_NAME);
			return e.getResponse();
		}

		try {
			// A null result is answered with 404 and message CTGKM0556E naming the property, while
			// a KLMException from the lookup becomes 500.
			value = (String) config.getConfigEntry(userSession, propertyName, null);

			if (value == null) {
				error = Util.errorMessage(new KLMException("CTGKM0556E", new Object[] { propertyName }), locale);
				debug.exit("server", CLASS_NAME, METHOD_NAME);
				return Util.errorResponse(Response.Status.NOT_FOUND.getStatusCode(), error, locale);
			}
			// Success body example: for name "a" holding "1" the result is
			// {"property":"a","value":"1"}.
			obj.put("property", propertyName);
			obj.put("value", value);
		} catch (KLMException e) {

			debug.trace("server", CLASS_NAME, METHOD_NAME, e.getLocalizedMessage());
			e.printStackTrace();
			return Util.errorResponse(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), Util.errorMessage(e, locale), locale);
		}
		debug.trace("server", CLASS_NAME, METHOD_NAME, obj.toString());
		debug.exit("server", CLASS_NAME, METHOD_NAME);
		return Util.successResponse(obj, locale);
	}
	
	/*
	 * REST GET Api to get multiple properties from the configuration file.
	 */
	@GET
	@QueryParam("properties")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getMultipleProperties(@QueryParam("properties") String properties) {
		final String METHOD_NAME = "getMultipleProperties";
		debug.entry("server", CLASS_NAME, METHOD_NAME);

		String propertyName = null;
		String propertyValue = null;
		
		JSONArray arrObj = new JSONArray();
		try {
			verifyUserAuthentication();
		} catch (AuthVerificationException e) {
			debug.trace("server", CLASS_NAME, METHOD_NAME, "Authentication Failed");
			debug.exit("server", CLASS_NAME, METHOD_NAME);
			return e.getResponse();
		}
		try {
			// User input validation
			validateRequestParameterNames(servletRequest, getValidParamNames);
			// With no properties query the full list is returned instead, without repeating the
			// authentication check already passed above.
			if (properties == null) {
				return getConfigProperties();
			}
		
			 // Query parameter in proper format
			String[] propertyNames = properties.trim().split(",");
			// The outer string is trimmed but each name is not, so "a, b" looks up "a" and " b".
			// Zero names result only from input made of nothing but commas, such as ",,"; an empty
			// string instead yields one empty name.
			if (propertyNames.length == 0) {
				debug.trace("server", CLASS_NAME, METHOD_NAME, "Query parameter not in proper format");
				return Util.errorResponse(Response.Status.BAD_REQUEST.getStatusCode(), Util.errorMessage(new KLMException("CTGKM6002E"), locale), locale);
			}
			
			// Results keep the order of the names in the query, one JSON object per name,
			// duplicates included.
			for (int i = 0; i < propertyNames.length; i++) {
				OrderedJSONObject json = new OrderedJSONObject();
				propertyName = propertyNames[i];
				json.put("property", propertyName);
				propertyValue = (String) config.getConfigEntry(userSession, propertyName, null);

				// A missing name does not fail the request: its entry holds the not-found text
				// under the localized CTGKM6010I key instead of "value", so "a,x" with only a set
				// returns two entries, the second without a value.
				if (propertyValue == null) {
					json.put(resource.getString("CTGKM6010I"), resource.getFormattedString("CTGKM0556E", new Object[] { propertyName }));
				} else {
				json.put("value",propertyValue);
				}
				arrObj.add(json);
			}
		} catch (KLMException e) {
			debug.trace("server", CLASS_NAME, METHOD_NAME, e.getLocalizedMessage());
			e.printStackTrace();
			return Util.errorResponse(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), Util.errorMessage(e, locale), locale);
		}
		debug.exit("server", CLASS_NAME, METHOD_NAME);
		return Util.successResponse(arrObj, locale);

	}
	
	/**
	 * REST API to display all Configurable properties
	 * 
	 * @return the response for the request
	 * 
	 **/
	public Response getConfigProperties() {
		final String METHOD_NAME = "getConfigProperties";
		debug.entry("server", CLASS_NAME, METHOD_NAME);

		OrderedJSONObject obj = new OrderedJSONObject();
		String propertyList = null;

		try {
			// listConfig supplies every property as newline-separated text; a null result is
			// answered with 400 CTGKM6002E.
			propertyList = config.listConfig(userSession);
			if (propertyList == null) {
				error = Util.errorMessage(new KLMException("CTGKM6002E"), locale);
				debug.exit("server", CLASS_NAME, METHOD_NAME);
				return Util.errorResponse(Response.Status.BAD_REQUEST.getStatusCode(), error, locale);
			}

			// Each line must hold "name=value" (the value may be empty); a line with no "=" makes parts[1] throw
			// ArrayIndexOutOfBoundsException, which becomes the BAD_REQUEST below. Everything
			// after the first "=" is kept as the value, so "a=b=c" stores "b=c".
			String[] list = propertyList.split("\n");
			for (int i = 0; i < list.length; i++) {
				String[] parts = list[i].split("=", 2);
				// Example: the lines "a=1" and "b=" give {"a":"1","b":""} in the response.
				obj.put(parts[0], parts[1]);

			}

		} catch (KLMException e) {
			debug.trace("server", CLASS_NAME, METHOD_NAME, e.getLocalizedMessage());
			e.printStackTrace();
			return Util.errorResponse(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), Util.errorMessage(e, locale), locale);

		} catch (ArrayIndexOutOfBoundsException e) {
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
	 * This is the REST Api used to update config properties.
	 * configProperties will have set of property and it's value.
	 * updateConfiguration method used configuration Impl to pass to update
	 * configuration file.
	 * 
	 * @return the response for the request
	 */
	@PUT
	@Produces(MediaType.APPLICATION_JSON)
	public Response updateConfiguration(OrderedJSONObject properties) {
		final String METHOD_NAME = "updateConfiguration";
		debug.entry("server", CLASS_NAME, METHOD_NAME);

		// Holds only the flag of the property processed last; each iteration uses it at once to
		// pick its message.
		boolean restartRequired = false;
		OrderedJSONObject status;
		JSONArray arrobj = new JSONArray();
		String value = null;
		String name = null;

		try {
			verifyUserAuthentication();
		} catch (AuthVerificationException e) {
			debug.trace("server", CLASS_NAME, METHOD_NAME, "Authentication Failed");
			debug.exit("server", CLASS_NAME, METHOD_NAME);
			return e.getResponse();
		}

		try {
			// A body that fails this check gets 400 CTGKM6002E before any property is touched.
			if (!JSONObject.isValidObject(properties) || properties == null) {
				debug.exit("server", CLASS_NAME, METHOD_NAME);
				error = Util.errorMessage(new KLMException("CTGKM6002E"), locale);
				return Util.errorResponse(Response.Status.BAD_REQUEST.getStatusCode(), error, locale);
			}

			// Writes go through this implementation instance rather than the config field used by
			// the GET paths.
			ConfigurationServiceImpl conf = new ConfigurationServiceImpl();
			@SuppressWarnings("rawtypes")
			Set propertyNames = properties.keySet();
			if (propertyNames == null) {
				debug.exit("server", CLASS_NAME, METHOD_NAME);
				error = Util.errorMessage(new KLMException("CTGKM6002E"), locale);
				return Util.errorResponse(Response.Status.BAD_REQUEST.getStatusCode(), error, locale);
			}
			@SuppressWarnings("rawtypes")
			Iterator itr = propertyNames.iterator();

			// Each key of the body is updated independently and gets its own status entry, in key
			// order.
			while (itr.hasNext()) {
				status = new OrderedJSONObject();
				name = (String) itr.next();
				// Non-string JSON values such as numbers or booleans are passed on in their
				// string form.
				value = properties.get(name) == null ? null : properties.get(name).toString();
				status.put("property", name);
				try {

					// The returned flag selects the status message, CTGKM0607I when true and
					// CTGKM0606I when false, under the localized CTGKM6010I key.
					restartRequired = conf.updateConfig(userSession, name, value, null);
					if (restartRequired) {
						status.put(resource.getString("CTGKM6010I"), resource.getFormattedString("CTGKM0607I", null));
					} else {
						status.put(resource.getString("CTGKM6010I"), resource.getFormattedString("CTGKM0606I", null));
					}
				} catch (KLMException e) {
				    // Other KLMExceptions are stored as this property's status text and the loop
				    // goes on, so one failing name does not stop the rest. CTGKM3023E instead
				    // returns 500 and drops the statuses already gathered; updates made earlier in
				    // the loop are not undone here.
				    if (e.getMessageID().equals("CTGKM3023E")) {
				    	// This error aborts the whole request.
				        return Util.errorResponse(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), Util.errorMessage(e, locale), locale);
				    }
					status.put(resource.getString("CTGKM6010I"), e.getLocalizedMessage());
				}
				arrobj.add(status);

			}
		} catch (KLMException e) {
			debug.trace("server", CLASS_NAME, METHOD_NAME, e.getLocalizedMessage());
			e.printStackTrace();
			return Util.errorResponse(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), Util.errorMessage(e, locale), locale);
		}
		// An empty object {} produces no statuses and is answered with 400 rather than an empty
		// success array.
		if (arrobj.isEmpty()) {
			error = Util.errorMessage(new KLMException("CTGKM6002E"), locale);
			return Util.errorResponse(Response.Status.BAD_REQUEST.getStatusCode(), error, locale);

		}
		debug.exit("server", CLASS_NAME, METHOD_NAME);
		return Util.successResponse(arrobj, locale);

	}

	/**
	 * REST API to delete the given configuration properties
	 * 
	 * @return the response for the request
	 **/
	@DELETE
	@Produces(MediaType.APPLICATION_JSON)
	public Response deleteConfigProperty(OrderedJSONObject properties) {
		final String METHOD_NAME = "deleteConfiguration";
		debug.entry("server", CLASS_NAME, METHOD_NAME);
		OrderedJSONObject status;
		JSONArray arrobj = new JSONArray();
		boolean restartRequired = false;
		String name = null;
		
		try {
			verifyUserAuthentication();
		} catch (AuthVerificationException e) {
			debug.trace("server", CLASS_NAME, METHOD_NAME, "Authentication Failed");
			debug.exit("server", CLASS_NAME, METHOD_NAME);
			return e.getResponse();
		}

		try {
			// Any JSON key other than propertyName makes this call throw, and the request is
			// rejected with 400 before anything is deleted.
			validateRequestParameterNames(properties, deleteValidParamNames);
		} catch (KLMException e) {
			// The request contains JSON properties outside the valid set.
			debug.exit("server", CLASS_NAME, METHOD_NAME);
			return Util.errorResponse(Response.Status.BAD_REQUEST.getStatusCode(), Util.errorMessage(e, locale), locale);
		}

		String propertyList;
		try {
			// propertyName must be present and non-blank; it holds names joined by commas, so
			// {"propertyName":"a,b"} deletes a, then b.
			propertyList = getParameterStringRequiredNonBlank(properties, "propertyName");
		} catch (KLMException e) {
			// The propertyName is required.
			debug.exit("server", CLASS_NAME, METHOD_NAME);
			return Util.errorResponse(Response.Status.BAD_REQUEST.getStatusCode(), Util.errorMessage(e, locale), locale);
		}

		try {
			ConfigurationServiceImpl conf = new ConfigurationServiceImpl();
			// Names are not trimmed, so "a, b" deletes "a" and " b"; a value made only of commas
			// splits to zero names and gets 400.
			String[] propertyNames = propertyList.split(",");
			if (propertyNames != null) {
				if (propertyNames.length == 0) {
					error = Util.errorMessage(new KLMException("CTGKM6002E"), locale);
					return Util.errorResponse(Response.Status.BAD_REQUEST.getStatusCode(), error, locale);
				}
				for (int i = 0; i < propertyNames.length; i++) {
					status = new OrderedJSONObject();
					try {
						name = propertyNames[i];
						status.put("property", name);
						// Uses the same restart flag and per-name error handling as
						// updateConfiguration, so each name gets its own status in input order.
						restartRequired = conf.deleteConfigEntry(userSession, name, null);
						if (restartRequired) {
							status.put(resource.getString("CTGKM6010I"), resource.getFormattedString("CTGKM0607I", null));
						} else {
							status.put(resource.getString("CTGKM6010I"), resource.getFormattedString("CTGKM0606I", null));
						}
					} catch (KLMException e) {
					    if (e.getMessageID().equals("CTGKM3023E")) {
					    	// This error aborts the whole request.
					        return Util.errorResponse(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), Util.errorMessage(e, locale), locale);
					    }
						status.put(resource.getString("CTGKM6010I"), e.getLocalizedMessage());
					}
					arrobj.add(status);
				}

			}
		} catch (KLMException e) {
			// Errors raised outside the per-name try, such as from creating the service, end the
			// whole request with 500.
			debug.trace("server", CLASS_NAME, METHOD_NAME, e.getLocalizedMessage());
			e.printStackTrace();
			return Util.errorResponse(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), Util.errorMessage(e, locale), locale);
		}
		if (arrobj.isEmpty()) {
			error = Util.errorMessage(new KLMException("CTGKM6002E"), locale);
			return Util.errorResponse(Response.Status.BAD_REQUEST.getStatusCode(), error, locale);
		}
		// The success body is the array of per-name statuses, one for each name given.
		debug.exit("server", CLASS_NAME, METHOD_NAME);
		return Util.successResponse(arrobj, locale);

	}

}
