/*
 * Exposes the key server's export (backup) operations to API callers. Each public method first
 * checks the caller's Backup permission through the authorization service, then delegates to the
 * ExportHandler or ImportHandler singletons or to the data store. Methods that read export
 * records, read a file's summary or delete a file first ask ExportHandler whether an operation is
 * running, and refuse with CTGKM2902W if so. The export call records a success or failure audit
 * event through two private helpers, which trace rather than throw a KLMException raised while
 * recording.
 */
package com.ibm.tklm.server.api.spi.impl;

import com.ibm.json.java.JSONObject;
import com.ibm.sklm.server.export.Export;
import com.ibm.sklm.server.export.ExportHandler;
import com.ibm.sklm.server.export.ImportHandler;
import com.ibm.tklm.common.audit.Audit;
import com.ibm.tklm.common.audit.ResourceMgmt_Event;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.nls.PropertyResource;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.common.vobjects.KMTExportKeyGroup;
import com.ibm.tklm.server.api.AuthorizationService;
import com.ibm.tklm.server.api.KLMOperation;
import com.ibm.tklm.server.api.ServiceFactory;
import com.ibm.tklm.server.api.spi.ExportServiceSpi;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;

public class ExportServiceImpl implements ExportServiceSpi {

	private static final String CLASS_NAME = com.ibm.tklm.server.api.spi.impl.ExportServiceImpl.class
			.getName();
	/**
	 * Shared audit sink; when it is null, both audit helpers return without recording anything.
	 */
	private static Audit audit = APIUtil.getAudit();

	private static KMSDebug debug = KMSDebug.getDebug();
	/**
	 * Message bundle fixed to US English in the constructor, used only to turn error ids and their
	 * arguments into trace text.
	 */
	private PropertyResource resource = null;

	/**
	 * Error id thrown for an unusable path: a null or missing directory, a null file path, or a
	 * file name that fails the export-name check.
	 */
	private static final String CTGKM0901E = "CTGKM0901E";
	private static final String CTGKM0902E = "CTGKM0902E";
	/**
	 * Warning id thrown when ExportHandler reports that an operation is already running.
	 */
	private static final String CTGKM2902W = "CTGKM2902W";

	private com.ibm.tklm.server.api.AuthorizationService authService;

	/**
	 * Loads the message bundle and looks up the authorization service; a failed lookup is traced
	 * and rethrown, so no instance exists without an authorization service.
	 */
	public ExportServiceImpl() throws KLMException {

		resource = new PropertyResource("com.ibm.tklm.messages.");
		resource.setLocale(java.util.Locale.US);

		try {
			authService = ServiceFactory.getAuthorizationService();
		} catch (KLMException ex) {
			debug.trace("klmapi", CLASS_NAME, "ExportServiceImpl()", ex);
			throw ex;
		}

	}

	@Override
	public int export(KLMUserSession user, String keyGroupName,
			String exportDir, String password, String description)
			throws KLMException {
		debug.entry("klmapi", CLASS_NAME, "export");
		// Permission is checked before the try block, so a refused caller gets the exception with
		// no audit record.
		authService.checkPermission(user, KLMOperation.Backup, null);

		try {
			int result = com.ibm.sklm.server.export.ExportHandler.getInstance()
					.export(keyGroupName, exportDir, password, description);
			// The audited resource is the handler's current export file path, fetched through
			// getExportFileName, which checks Backup permission a second time.
			auditSuccess("create", "export", getExportFileName(user));
			debug.exit("klmapi", CLASS_NAME, "export");
			return result;
		} catch (KLMException e) {
			// The failure is audited with the exception's message, then the same exception is
			// rethrown.
			auditFailure("create", "export", getExportFileName(user), e);
			throw e;
		}
	}

	@Override
	public String getExportFileName(KLMUserSession user) throws KLMException {
		authService.checkPermission(user, KLMOperation.Backup, null);
		return com.ibm.sklm.server.export.ExportHandler.getInstance()
				.getExportFilePath();
	}

	/**
	 * Records a successful resource-management event for filePath when auditing exists and is
	 * enabled for successes, using the method label as the audit message. A KLMException from the
	 * audit layer is only traced, so auditing does not change the caller's result.
	 */
	private void auditSuccess(String action, String method, String filePath) {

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
			debug.trace("klmapi", CLASS_NAME, "auditSuccess",
					"Error logging Audit Event: \n" + e.getMessage(), e);
		}
	}

	/**
	 * Counterpart of auditSuccess for failures: the event is flagged unsuccessful and carries the
	 * exception's message, or null when no exception is given; the method argument is not used.
	 */
	private void auditFailure(String action, String method, String filePath,
			Exception excpt) {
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
			debug.trace("klmapi", CLASS_NAME, "auditFailure",
					"Error logging Audit Event: \n" + e.getMessage(), e);
		}
	}

	@Override
	public Collection<com.ibm.sklm.server.export.Export> getExportFilesInADirectory(
			KLMUserSession user, String exportDir) throws KLMException {

		String methodName = "getExportFilesInADirectory";

		authService.checkPermission(user, KLMOperation.Backup, null);

		Export export = null;
		String messageId = null;
		Object[] args = null;

		if (exportDir == null) {
			messageId = CTGKM0901E;
			args = new Object[] { exportDir };
			throw new KLMException(messageId, args);
		}

		File f = new File(exportDir);

		// Does the directory exist?
		if (f.exists() && f.isDirectory()) {

			Collection<Export> exportList = new ArrayList<Export>();
			// Keeps only names accepted by isExportFileName, so other files in the directory are
			// never parsed.
			FilenameFilter filter = new FilenameFilter() {
				@Override
				public boolean accept(File dir, String name) {

					boolean retVal = false;
					if (isExportFileName(name)) {
						retVal = true;
					}
					return retVal;
				}
			};

			File[] files = f.listFiles(filter);

			for (File exportFile : files) {
				// A file whose descriptor cannot be read is traced and skipped, so one damaged
				// file leaves the rest of the listing intact.
				try {
					export = ImportHandler.readExportDescriptor(exportFile);
					String exportFilePath = exportFile.getAbsolutePath();
					// Overwrites the descriptor's path with the file's actual absolute location,
					// which callers can pass back to the delete or summary calls.
					export.getInfo().setPath(exportFilePath);
					exportList.add(export);
				} catch (Exception e) {
					debug.trace("klmapi", CLASS_NAME,
							"getExportFilesInADirectory", e.getMessage(), e);
				}
			}

			return exportList;

		}
		// directory does not exist
		else {
			messageId = CTGKM0901E;
			args = new Object[] { exportDir };
			debug.trace("klmapi", CLASS_NAME, "getExportFilesInADirectory",
					resource.getFormattedString(messageId, args));
			throw new KLMException(messageId, args);
		}

	}

	@Override
	public int deleteExportFile(KLMUserSession user, String exportFilePath)
			throws KLMException {

		String methodName = "deleteExportFile";
		debug.entry("klmapi", CLASS_NAME, "deleteExportFile");
		debug.trace("server", CLASS_NAME, "deleteExportFile", "exportFilePath : " + exportFilePath);

		String messageId;
		Object[] args;
		int retVal = 0;

		authService.checkPermission(user, KLMOperation.Backup, null);
		debug.trace("server", CLASS_NAME, "deleteExportFile", "authService passed");

		// For any case that exportFilePath value is null
		if (exportFilePath == null) {
			messageId = CTGKM0901E;
			args = new Object[] { exportFilePath };
			throw new KLMException(messageId, args);
		}

		// For any case that is running any other operation in the background
		if (com.ibm.sklm.server.export.ExportHandler.getInstance().isRunning()) {
			messageId = CTGKM2902W;
			args = null;
			debug.trace("klmapi", CLASS_NAME, "deleteExportFile",
					resource.getFormattedString(messageId, args));
			throw new KLMException(messageId, args);
		}

		File f = new File(exportFilePath);

		// Only export files can be deleted
		if (!isExportFileName(f.getName())) {
			messageId = CTGKM0901E;
			args = new Object[] { exportFilePath };
			debug.trace("klmapi", CLASS_NAME, "deleteExportFile",
					resource.getFormattedString(messageId, args));
			throw new KLMException(messageId, args);
		}

		// Does the file exist?
		if (f.exists() && f.isFile()) {
			debug.trace("klmapi", CLASS_NAME, "deleteExportFile", "Deleting export File = " + f.getName());

			// Successfully delete or not
			if (f.delete()) {
				retVal = 1;
			}
		}
		debug.exit("klmapi", CLASS_NAME, "deleteExportFile");

		return retVal;
	}

	/**
	 * Accepts names that contain "sklm_v" anywhere and end in "_export.exp"; for example
	 * "a_sklm_vX_export.exp" passes, while "sklm_vX_export.bak" and null do not.
	 */
	private static boolean isExportFileName(String name) {
		return name != null && name.indexOf("sklm_v") > -1
				&& name.endsWith("_export.exp");
	}

	@Override
	public Collection<KMTExportKeyGroup> getAllExportKeyGroupOperationEntries(
			KLMUserSession user) throws KLMException {
		String methodName = "getAllExportKeyGroupOperationEntries";
		debug.entry("klmapi", CLASS_NAME, "getAllExportKeyGroupOperationEntries");

		String messageId;
		Object[] args;

		authService.checkPermission(user, KLMOperation.Backup, null);

		// For any case that is running any other operation in the background
		if (com.ibm.sklm.server.export.ExportHandler.getInstance().isRunning() ) {
			messageId = CTGKM2902W;
			args = null;
			debug.trace("klmapi", CLASS_NAME, "getAllExportKeyGroupOperationEntries", resource.getFormattedString(messageId, args));
			throw new KLMException(messageId, args);
		}

		debug.exit("klmapi", CLASS_NAME, "getAllExportKeyGroupOperationEntries");

		return APIUtil.getDataStore().getAllExportKeyGroupOperationEntry();

	}

	@Override
	public KMTExportKeyGroup getSummary(KLMUserSession user, String exportUUID)
			throws KLMException {

		String methodName = "getSummary";
		debug.entry("klmapi", CLASS_NAME, "getSummary");

		String messageId = null;
		Object[] args = null;

		authService.checkPermission(user, KLMOperation.Backup, null);

		// For any case that is running any other operation in the background
		if (com.ibm.sklm.server.export.ExportHandler.getInstance().isRunning()) {
			messageId = CTGKM2902W;
			args = null;
			debug.trace("klmapi", CLASS_NAME, "getSummary",
					resource.getFormattedString(messageId, args));
			throw new KLMException(messageId, args);
		}

		debug.exit("klmapi", CLASS_NAME, "getSummary");

		return APIUtil.getDataStore().getSummary(exportUUID);

	}

	@Override
	public JSONObject getSummaryOfAnExportFile(KLMUserSession user,
			String exportFilePath, String password) throws KLMException,
			IOException {
		String methodName = "getSummaryOfAnExportFile";
		debug.entry("klmapi", CLASS_NAME, "getSummaryOfAnExportFile");

		String messageId = null;
		Object[] args = null;

		authService.checkPermission(user, KLMOperation.Backup, null);

		// For any case that is running any other operation in the background
		if (com.ibm.sklm.server.export.ExportHandler.getInstance().isRunning()) {
			messageId = CTGKM2902W;
			args = null;
			debug.trace("klmapi", CLASS_NAME, "getSummaryOfAnExportFile",
					resource.getFormattedString(messageId, args));
			throw new KLMException(messageId, args);
		}

		debug.exit("klmapi", CLASS_NAME, "getSummaryOfAnExportFile");

		return ImportHandler.getInstance().getSummaryOfAnExportFile(
				exportFilePath, password);

	}

}
