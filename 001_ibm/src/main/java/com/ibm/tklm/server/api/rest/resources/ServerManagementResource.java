/*
 * Exposes three authenticated POST operations under v1/ckms/servermanagement: restarting the
 * application server, and starting or stopping the DB2 resources and schedulers through
 * ResourceHandler. Each handler runs the same sequence: log entry, verify the caller, run the
 * backend action, then report the outcome as an ordered JSON object. If authentication fails, the
 * handler returns the response carried by AuthVerificationException before any action runs. A
 * KLMException from the action does not become an HTTP error; the JSON goes out through
 * Util.successResponse with code "1" and message CTGKM2937E, so clients must read the code field
 * rather than the HTTP status.
 */
package com.ibm.tklm.server.api.rest.resources;

import com.ibm.json.java.OrderedJSONObject;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.util.RestartWebSphereServer;
import com.ibm.tklm.server.api.rest.AuthVerificationException;
import com.ibm.tklm.server.api.rest.Util;
import com.ibm.tklm.server.backup.ResourceHandler;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;

@Path("v1/ckms/servermanagement")
public class ServerManagementResource extends APIResource {
	/**
	 * Fully qualified class name passed to every debug entry, trace and exit call in this class as
	 * the component identifier.
	 */
	private final String CLASS_NAME = ServerManagementResource.class
			.getCanonicalName();

	/**
	 * JAX-RS injects these context objects for each request and hands them to APIResource, which
	 * provides the inherited debug, resource, locale and verifyUserAuthentication members used
	 * below.
	 */
	public ServerManagementResource(@Context HttpHeaders httpHeaders,
			@Context ServletContext servletContext,
			@Context HttpServletRequest servletRequest) throws KLMException {

		super(httpHeaders, servletContext, servletRequest);
	}

	@POST
	@Path("restartServer")
	@Produces("application/json")
	public Response restart() {
		String METHOD_NAME = "restart()";
		debug.entry("server", CLASS_NAME, METHOD_NAME);

		try {
			// Must run before the restart call, so a caller who fails authentication never
			// triggers the action.
			this.verifyUserAuthentication();
		} catch (AuthVerificationException e) {

			debug.trace("server", CLASS_NAME, METHOD_NAME,
					"Authentication Failed");

			debug.exit("server", CLASS_NAME, METHOD_NAME);

			return e.getResponse();

		}

		OrderedJSONObject restartStatus = new OrderedJSONObject();

		try {

			// Any KLMException jumps to the catch below; a normal return is reported as code "0"
			// with message CTGKM2936I.
			RestartWebSphereServer.restart();

			restartStatus.put("code", "0");
			restartStatus.put("messageId", "CTGKM2936I");
			restartStatus.put("status", resource.getString("CTGKM2936I"));
		} catch (KLMException e) {

			restartStatus.put("code", "1");
			restartStatus.put("messageId", "CTGKM2937E");
			restartStatus.put("status", resource.getString("CTGKM2937E"));

			debug.trace("server", CLASS_NAME, METHOD_NAME, e);

			debug.exit("server", CLASS_NAME, METHOD_NAME);

			// Failure still goes through successResponse, so the "1" in code is the only failure
			// signal in the body.
			return Util.successResponse(restartStatus, locale);
		}

		debug.exit("server", CLASS_NAME, METHOD_NAME);

		return Util.successResponse(restartStatus, locale);
	}

	@POST
	@Path("startDB2andSchedulers")
	@Produces("application/json")
	public Response startDB2andSchedulers() {
		String METHOD_NAME = "startDB2andSchedulers()";
		debug.entry("server", CLASS_NAME, METHOD_NAME);

		try {
			this.verifyUserAuthentication();
		} catch (AuthVerificationException e) {

			debug.trace("server", CLASS_NAME, METHOD_NAME,
					"Authentication Failed");

			debug.exit("server", CLASS_NAME, METHOD_NAME);

			return e.getResponse();
		}

		OrderedJSONObject restartStatus = new OrderedJSONObject();

		try {
			// Success reports code "0" and the CTGKM6026I text, but unlike restart it adds no
			// messageId field.
			ResourceHandler.getInstance().startDB2andSchedulers();

			restartStatus.put("code", "0");
			restartStatus.put("status", resource.getString("CTGKM6026I"));

		} catch (KLMException e) {

			restartStatus.put("code", "1");
			restartStatus.put("messageId", "CTGKM2937E");
			restartStatus.put("status", resource.getString("CTGKM2937E"));

			debug.trace("server", CLASS_NAME, METHOD_NAME, e);

			debug.exit("server", CLASS_NAME, METHOD_NAME);

			return Util.successResponse(restartStatus, locale);
		}

		debug.exit("server", CLASS_NAME, METHOD_NAME);

		return Util.successResponse(restartStatus, locale);
	}

	@POST
	@Path("stopDB2ResourcesAndScheduler")
	@Produces("application/json")
	public Response stopDB2ResourcesAndScheduler() {
		String METHOD_NAME = "stopDB2ResourcesAndScheduler()";
		debug.entry("server", CLASS_NAME, METHOD_NAME);

		try {
			this.verifyUserAuthentication();
		} catch (AuthVerificationException e) {

			debug.trace("server", CLASS_NAME, METHOD_NAME,
					"Authentication Failed");

			debug.exit("server", CLASS_NAME, METHOD_NAME);

			return e.getResponse();
		}

		OrderedJSONObject restartStatus = new OrderedJSONObject();

		try {
			// Uses the same success text CTGKM6026I and failure message CTGKM2937E as the start
			// operation, so the response body alone does not show which of the two ran.
			ResourceHandler.getInstance().stopDB2ResourcesAndScheduler();

			restartStatus.put("code", "0");
			restartStatus.put("status", resource.getString("CTGKM6026I"));

		} catch (KLMException e) {

			restartStatus.put("code", "1");
			restartStatus.put("messageId", "CTGKM2937E");
			restartStatus.put("status", resource.getString("CTGKM2937E"));

			debug.trace("server", CLASS_NAME, METHOD_NAME, e);

			debug.exit("server", CLASS_NAME, METHOD_NAME);

			return Util.successResponse(restartStatus, locale);
		}

		debug.exit("server", CLASS_NAME, METHOD_NAME);

		return Util.successResponse(restartStatus, locale);
	}
}
