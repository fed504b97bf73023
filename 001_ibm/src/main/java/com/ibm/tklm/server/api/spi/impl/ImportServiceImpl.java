/*
 * Exposes the key server's import (restore) operations. Every public method checks the caller's
 * Restore permission, delegates the work to the ImportHandler singleton and records a
 * resource-management audit event on success. The two methods with a try block also audit a
 * failure and rethrow. exportImportConflictsToCSVFile and importKeyGroupWithNewDeviceGroupName
 * audit only success, so a handler exception from them leaves no audit record.
 */
package com.ibm.tklm.server.api.spi.impl;

import com.ibm.sklm.server.export.ImportConflicts;
import com.ibm.sklm.server.export.ImportHandler;
import com.ibm.tklm.common.audit.Audit;
import com.ibm.tklm.common.audit.ResourceMgmt_Event;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.nls.PropertyResource;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.server.api.AuthorizationService;
import com.ibm.tklm.server.api.KLMOperation;
import com.ibm.tklm.server.api.ServiceFactory;
import com.ibm.tklm.server.api.spi.ImportServiceSpi;

import java.util.Locale;

public class ImportServiceImpl implements ImportServiceSpi {

	private static final String CLASS_NAME =  com.ibm.tklm.server.api.spi.impl.ImportServiceImpl.class.getName();
	/**
	 * When null, the audit helpers record nothing.
	 */
	private static Audit audit = APIUtil.getAudit();

	private static KMSDebug debug = KMSDebug.getDebug();
	private PropertyResource resource = null;
	private com.ibm.tklm.server.api.AuthorizationService authService;

	/**
	 * Loads the US English message bundle and looks up the authorization service; a lookup failure
	 * is traced and rethrown.
	 */
	public ImportServiceImpl() throws KLMException {

		resource = new PropertyResource("com.ibm.tklm.messages.");
		resource.setLocale(java.util.Locale.US);

		try {
			authService = ServiceFactory.getAuthorizationService();
		} catch (KLMException ex) {
			debug.trace("klmapi", CLASS_NAME, "ExportServiceImpl()", ex);
			throw ex;
		}

	}

	/**
	 * Records a successful event when auditing exists and is on for successes, with the method
	 * label as the audit message; a KLMException while recording is only traced, so it does not
	 * change the operation's result.
	 */
	private void auditSuccess(String action, String method,
			String filePath) {

		if (audit == null) {
			return;
		}

		try {
			if (audit.isOn("resource_management", "success")) {
				ResourceMgmt_Event event = new ResourceMgmt_Event(this,
						action, filePath, APIUtil.getCallerId(), true);
				event.setAuditMsg(method);
				audit.record(event);
			}
		} catch (KLMException e) {
			debug.trace("klmapi", CLASS_NAME, "auditSuccess", "Error logging Audit Event: \n"
					+ e.getMessage(), e);
		}
	}

	/**
	 * Records a failed event carrying the exception's message, or null when no exception is given;
	 * the method argument is not used.
	 */
	private void auditFailure(String action, String method,
			String filePath, Exception excpt) {
		if (audit == null) {
			return;
		}
		try {
			if (audit.isOn("resource_management", "failure")) {
				ResourceMgmt_Event event = new ResourceMgmt_Event(this,
						action, filePath, APIUtil.getCallerId(), false);
				String msg = (excpt != null) ? excpt.getMessage() : null;
				event.setAuditMsg(msg);
				audit.record(event);
			}
		} catch (KLMException e) {
			debug.trace("klmapi", CLASS_NAME, "auditFailure", "Error logging Audit Event: \n"
					+ e.getMessage(), e);
		}
	}

	@Override
	public int importKeyGroup(KLMUserSession user,
			String importFilePath, String password,
			boolean ignoreDeviceGroupConflict) throws KLMException {
		debug.entry("klmapi", CLASS_NAME, "importKeyGroup");
		authService.checkPermission(user, KLMOperation.Restore, null);
		try {
			int status = ImportHandler.getInstance().importKeyGroup(
					importFilePath, password, ignoreDeviceGroupConflict);
			// The resource text carries both the path and the status, for example "Imported File -
			// /tmp/a.exp status=1" for status 1.
			auditSuccess("create", "importKeyGroup", "Imported File - "+importFilePath+" status="+status);
			debug.exit("klmapi", CLASS_NAME, "importKeyGroup status="+status);
			return status;
		} catch (KLMException e) {
			auditFailure("create", "importKeyGroup", "Failed to import file - "+importFilePath, e);
			throw e;
		}
	}
	
	@Override
	public ImportConflicts getImportKeyGroupConflicts(KLMUserSession user, String importFilePath, String password) throws KLMException {
		debug.entry("klmapi", CLASS_NAME, "importKeyGroup");
		authService.checkPermission(user, KLMOperation.Restore, null);
		try {
			ImportConflicts importConflicst = ImportHandler.getInstance().getImportKeyGroupConflicts(
					importFilePath, password );
			auditSuccess("create", "importKeyGroup", "Imported File - "+importFilePath +
					" importConflicst="+importConflicst);
			debug.exit("klmapi", CLASS_NAME, "importKeyGroup status="+importConflicst);
			return importConflicst;
		} catch (KLMException e) {
			auditFailure("create", "getImportKeyGroupConflicts", "Failed to get the conflicts - "+importFilePath, e);
			throw e;
		}		
	}
	
	@Override
	public int exportImportConflictsToCSVFile(KLMUserSession user, String importConflictReportPath,String password) throws KLMException {
		final String METHOD_NAME = "exportImportConflictsToCSVFile(user, importConflictReportPath, fileName)";
		debug.entry("klmapi", CLASS_NAME, METHOD_NAME);
		authService.checkPermission(user, KLMOperation.Restore, null);
		// Writes the conflict report through the handler and returns its status; a handler failure
		// propagates without an audit record.
		int status = ImportHandler.getInstance().exportImportConflictReport(importConflictReportPath, password);
		auditSuccess("create", METHOD_NAME, "Import conflicts saved to - "+importConflictReportPath + " with status = "+status);
		debug.exit("klmapi", CLASS_NAME, METHOD_NAME, "status = "+status);
		return status;
	}
	
	@Override
	public int importKeyGroupWithNewDeviceGroupName(KLMUserSession user,
			String importFilePath, String password, String newDeviceGroupName)
			throws KLMException {

		final String METHOD_NAME = "importKeyGroupWithNewDeviceGroupName(user, importFilePath, password, newDeviceGroupName)";
		debug.entry("klmapi", CLASS_NAME, METHOD_NAME);
		authService.checkPermission(user, KLMOperation.Restore, null);
		int status = ImportHandler.getInstance().importKeyGroupWithNewDeviceGroupName(importFilePath, password, newDeviceGroupName);
		auditSuccess("create", METHOD_NAME, "Imported File - "+importFilePath +" status="+status);
		debug.exit("klmapi", CLASS_NAME, "importKeyGroup status="+status);
		return status;
	}

}
