/*
 * Provides REST endpoints under v1/ckms/restore that start a restore from a backup file, report
 * how far it has got, and report its outcome. Each handler checks authentication first and returns
 * the response carried by AuthVerificationException if that fails. Each then calls the shared
 * BackupService with the inherited userSession. After a status of 0, the POST handler reads
 * autoRestartAfterRestore to choose its success message and to decide whether to restart the
 * server. All three handlers reply with a JSON object holding two localized keys: a numeric status
 * and a text message.
 */
package com.ibm.tklm.server.api.rest.resources;

import com.ibm.json.java.OrderedJSONObject;
import com.ibm.tklm.common.config.Config;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.nls.PropertyResource;
import com.ibm.tklm.common.util.RestartWebSphereServer;
import com.ibm.tklm.server.api.BackupService;
import com.ibm.tklm.server.api.ServiceFactory;
import com.ibm.tklm.server.api.rest.AuthVerificationException;
import com.ibm.tklm.server.api.rest.Util;

import java.util.ArrayList;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("v1/ckms/restore")
public class BackupRestoreResource extends APIResource {
	private final String CLASS_NAME = this.getClass().getCanonicalName();
	OrderedJSONObject error;
	/**
	 * Shared by all three handlers; it is obtained from ServiceFactory when each resource instance
	 * is constructed.
	 */
	BackupService service = ServiceFactory.getBackupService();

	// message ids
	private static final String RESTORE_SUCCESSFUL_AUTO = "CTGKM0904I";
	private static final String RESTORE_SUCCESSFUL = "CTGKM0907I";
	private static final String RESTORE_UNSUCCESSFUL = "CTGKM0906I";
	private static final String RESTORE_RESULT_UNKNOWN = "CTGKM0905I";
	/**
	 * Bundle for the generic succeeded, failed and unknown labels, used only by
	 * getBackupRestoreResult.
	 */
	private PropertyResource labels = new PropertyResource();
	/**
	 * The only names accepted in the POST body; the static block below fills the list when the
	 * class loads, before any request.
	 */
	private static final ArrayList<String> RunValidParamNames;

	// static block to init the param names
	static {
		RunValidParamNames = new ArrayList<String>();
		RunValidParamNames.add("backupFilePath");
		RunValidParamNames.add("password");
	}

	
	// backup or restore progress related constants
		private enum BACKUP_RESTORE_PROGRESS {
			/**
			 * Each stage number equals the constant's ordinal, and getBackupRestoreProgress relies
			 * on this by indexing values() with the service's number, so new stages must keep that
			 * order.
			 */
			IDLE(0), INITIALIZE(1), CREATE_TEMP_DIR(2), RESTORE_CONFIG_FILES(3), RESTORE_KEYSTORES(
					4), RESTORE_DATABASES(5), CLEANUP(6), COMPLETED(7);
			/**
			 * Holds the same number as the ordinal; the progress endpoint looks stages up by
			 * position, not through this field.
			 */
			private int progress = 0;

			// Constructor
			BACKUP_RESTORE_PROGRESS(int progress) {
				this.progress = progress;
			};
		}

	public BackupRestoreResource(@Context HttpHeaders headers,
			@Context ServletContext servletContext,
			@Context HttpServletRequest httpServletRequest) throws KLMException {
		super(headers, servletContext, httpServletRequest);

	}

	/**
	 * This web method runs the restore operation. The backup file path in the request body identifies the full path of the backup file.
	 * 
	 * 
	 * @param reqBody request body with the backup file path and the password
	 * @return
	 */
	@POST
	@Produces(MediaType.APPLICATION_JSON)
	public Response backupRunRestore(OrderedJSONObject reqBody) {
		String METHOD_NAME = "backupRunRestore";
		debug.entry("server", CLASS_NAME, METHOD_NAME);

		OrderedJSONObject result = new OrderedJSONObject();
		// verify the user
		try {
			// Authentication is checked before the body is read, so an unauthenticated caller
			// never gets parameter errors.
			this.verifyUserAuthentication();
		} catch (AuthVerificationException ve1) {
			debug.trace("server", CLASS_NAME, METHOD_NAME,
					"Authentication Failed");
			debug.exit("server", CLASS_NAME, METHOD_NAME);
			return ve1.getResponse();
		}

		String backupFilePath, password;
		try {
			// verify the parameters are correct
			// backupFilePath value is required
			this.validateRequestParameterNames(reqBody, RunValidParamNames);
			backupFilePath = this.getParameterStringRequiredNonBlank(reqBody,
					"backupFilePath");
			password = this.getOrigParameterString(reqBody, "password");
		} catch (KLMException klme) {
			return Util.errorResponse(HttpServletResponse.SC_BAD_REQUEST,
					Util.errorMessage(klme, locale), locale);
		}

		try {
			
			// A null password is passed to the service unchanged; only a present one is trimmed.
			if (password != null) {
		        password = password.trim();
			}
				// The default is to restart automatically; only a configured value equal to
				// "false", ignoring case, turns it off, so "FALSE" stops the restart while "no"
				// still restarts.
				String autoStr = "true";
				Config config = null;
				config = Config.getInstance();
				config.init();
				if (config.get("autoRestartAfterRestore") != null)
					autoStr = (String) config
							.get("autoRestartAfterRestore");
			
				int status = service.restore(userSession, backupFilePath,password);

				// Status 0 means success, 1 means failure (500 with the filled result), and -1
				// means unknown (200 with the unknown message); any other value returns 200 with
				// an empty object.
				if(status == 0){
					
				if (autoStr.equalsIgnoreCase("false")) {
					result.put(resource.getString("CTGKM6008I"),
							status);
					result.put(resource.getString("CTGKM6010I"), resource
							.getFormattedString(RESTORE_SUCCESSFUL, null));
				} else {
					result.put(resource.getString("CTGKM6008I"),
							status);
					result.put(resource.getString("CTGKM6010I"), resource
							.getFormattedString(RESTORE_SUCCESSFUL_AUTO,
									null));
				
					debug.trace("server", CLASS_NAME,
							METHOD_NAME,
							"Restarting Websphere server after successful restore.");
					try {
						// The restart is requested before the response is built and returned. A
						// restart failure is only traced, so the caller still gets the
						// auto-restart success message.
						RestartWebSphereServer.restart();
						
					} catch (KLMException e) {
						debug.trace("klmcli", CLASS_NAME,
								METHOD_NAME, "Error restrating server. " + e.getMessage());
						
					}
					
				}
				}
				else if (status == 1) {

					result.put(resource.getString("CTGKM6008I"),
							status);
					result.put(resource.getString("CTGKM6010I"),
							resource.getFormattedString(RESTORE_UNSUCCESSFUL,
									null));
					// This failure response passes a null locale, unlike the other error paths
					// here.
					return Util.errorResponse(
							HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
							result, null);
				} else if (status == -1) {

					result.put(resource.getString("CTGKM6008I"),
							status);
					result.put(resource.getString("CTGKM6010I"),
							resource.getFormattedString(RESTORE_RESULT_UNKNOWN,
									null));

				}
			
		} catch (KLMException klme) {
			debug.trace("server", CLASS_NAME, METHOD_NAME,
					klme.getLocalizedMessage());
			klme.printStackTrace();
			// Errors from Config or from the restore call become a 500 built from the exception's
			// message ID and localized text.
			return Util.errorResponse(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
					Util.errorMessage(klme.getMessageID(),
							klme.getLocalizedMessage()), locale);
		}
		debug.exit("server", CLASS_NAME, METHOD_NAME);
		return Util.successResponse(result,locale);
	}

	/**
	 * This web method gets the progress of a restore operation
	 * 
	 * 
	 * @return
	 */
	@GET
	@Path("progress")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getBackupRestoreProgress() {
		String METHOD_NAME = "getBackupRestoreProgress";
		debug.entry("server", CLASS_NAME, METHOD_NAME);
		int progress = 0;
		try {
			// verify the user
			this.verifyUserAuthentication();

		} catch (AuthVerificationException ve1) {
			debug.trace("server", CLASS_NAME, METHOD_NAME,
					"Authentication Failed");
			debug.exit("server", CLASS_NAME, METHOD_NAME);
			return ve1.getResponse();
		}

		try {
			// The service reports the current stage as a number from the enum's range.
			progress = service.getRestoreProgress(userSession);

		} catch (KLMException klme) {
			debug.trace("server", CLASS_NAME, METHOD_NAME,
					klme.getLocalizedMessage());
			klme.printStackTrace();
			return Util.errorResponse(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
					Util.errorMessage(klme, locale), locale);
		}
		OrderedJSONObject result = new OrderedJSONObject();
		result.put(resource.getString("CTGKM6008I"), progress);
		// The number is used directly as an array index, so it must lie from 0 to 7; for example,
		// 3 reports RESTORE_CONFIG_FILES.
		result.put(resource.getString("CTGKM6010I"), BACKUP_RESTORE_PROGRESS
				.values()[progress].name());

		debug.exit("server", CLASS_NAME, METHOD_NAME);
		
		return Util.successResponse(result,locale);
	}

	
	

	/**
	 * This web method gets the result of a restore operation
	 * 
	 * 
	 * @return
	 */
	@GET
	@Path("result")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getBackupRestoreResult() {
		String METHOD_NAME = "getBackupRestoreResult";
		debug.entry("server", CLASS_NAME, METHOD_NAME);

		OrderedJSONObject result = new OrderedJSONObject();
		try {
			// verify the user
			this.verifyUserAuthentication();

		} catch (AuthVerificationException ve1) {
			debug.trace("server", CLASS_NAME, METHOD_NAME,
					"Authentication Failed");
			debug.exit("server", CLASS_NAME, METHOD_NAME);
			return ve1.getResponse();
		}

		try {
			// Result codes are 0 for success and 1 for failure; every other code, including -1,
			// falls to the unknown-status label.
			int restoreResult = service.getRestoreResult(userSession, null);
			switch (restoreResult) {
			case 0:
				result.put(resource.getString("CTGKM6008I"),restoreResult );
				result.put(resource.getString("CTGKM6010I"),
						labels.getFormattedString(
								"tklm.commands.operation.succeeded", null));
				break;
			case 1:
				result.put(resource.getString("CTGKM6008I"),restoreResult );
				result.put(resource.getString("CTGKM6010I"),
						labels.getFormattedString(
								"tklm.commands.operation.failed", null));
				break;
			default:
				result.put(resource.getString("CTGKM6008I"),restoreResult );
				result.put(resource.getString("CTGKM6010I"),
						labels.getFormattedString(
								"tklm.commands.operation.unknownStatus", null));
				break;

			}

		} catch (KLMException klme) {
			debug.trace("server", CLASS_NAME, METHOD_NAME,
					klme.getLocalizedMessage());
			klme.printStackTrace();
			return Util.errorResponse(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
					Util.errorMessage(klme, locale),locale);
		}
		debug.exit("server", CLASS_NAME, METHOD_NAME);
		return Util.successResponse(result,locale);
	}
	
	
}
