/*
 * Handles backup, restore, listing and deletion of backup files for callers holding a
 * KLMUserSession. Every public method that takes a session first calls authService.checkPermission
 * with a KLMOperation. It then hands the work to the singleton BackupHandler or
 * RestoreHandlerAdapter, or queries the data stores. backup and restore record a
 * resource-management audit event for success or for a KLMException failure. listBackups and
 * delete only act on paths that TKLMUtil reports as inside the server data folder, and throw
 * CTGKM0901E otherwise.
 */
package com.ibm.tklm.server.api.spi.impl;

import com.ibm.sklm.server.migrate.backup.BackupHandler;
import com.ibm.sklm.server.migrate.backup.RestoreCompatibilityResolver;
import com.ibm.sklm.server.migrate.backup.RestoreHandlerAdapter;
import com.ibm.sklm.server.migrate.manifest.schema.Backup;
import com.ibm.tklm.common.audit.Audit;
import com.ibm.tklm.common.audit.ResourceMgmt_Event;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.nls.PropertyResource;
import com.ibm.tklm.common.util.TKLMUtil;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.server.api.AuthorizationService;
import com.ibm.tklm.server.api.KLMOperation;
import com.ibm.tklm.server.api.ServiceFactory;
import com.ibm.tklm.server.api.spi.BackupServiceSpi;
import com.ibm.tklm.server.backup.BackupRestoreUtils;
import com.ibm.tklm.server.db.ejb.DataStoreLocal;
import com.ibm.tklm.server.db.ejb.KMIPDataStoreLocal;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;

public class BackupServiceImpl implements BackupServiceSpi {

	private static final String CLASS_NAME = BackupServiceImpl.class.getName();
	private static Audit audit = APIUtil.getAudit();
	private static KMSDebug debug = KMSDebug.getDebug();
	/**
	 * Message bundle used to format the trace text of the errors thrown below; the constructor
	 * fixes it to Locale.US.
	 */
	private PropertyResource resource = null;
	
	/**
	 * CTGKM0901E covers a missing directory and a path outside the data folder; CTGKM0902E covers
	 * an existing path that is not a directory.
	 */
	private static final String CTGKM0901E = "CTGKM0901E";
	private static final String CTGKM0902E = "CTGKM0902E";
	private AuthorizationService authService; 
	
	/**
	 * Construction needs the authorization service: if it cannot be obtained, the exception is
	 * traced and rethrown, so no instance is returned.
	 */
	public BackupServiceImpl() throws KLMException
	{
		resource = new PropertyResource("com.ibm.tklm.messages.");
		resource.setLocale(Locale.US);
		
		try {
			authService = ServiceFactory.getAuthorizationService();
		} catch (KLMException ex) {
			debug.trace("klmapi", CLASS_NAME, "BackupServiceImpl()", ex);
			throw ex;
		}
	}
	
	@Override
	public int backup(KLMUserSession user, String description, String backupDir, String databaseBackupDirectory, String encryptionPassword, Boolean replica) throws KLMException {
		debug.entry("klmapi", CLASS_NAME, "backup");
		authService.checkPermission(user, KLMOperation.Backup, null);
		
		try {
			int result = BackupHandler.getInstance().backup(null, description, backupDir, databaseBackupDirectory, encryptionPassword, replica);
			// A handler result of 2 is audited with the CTGKM0916W message text in place of the
			// plain "backup" label; any other returned value is audited as a plain success.
			if(result == 2)
				auditSuccess("create", resource.getString("CTGKM0916W"), getBackupFileName(user));
			else auditSuccess("create", "backup", getBackupFileName(user));
			debug.exit("klmapi", CLASS_NAME, "backup");
			return result;
		} catch (KLMException e) {
			auditFailure("create", "backup", getBackupFileName(user), e);
			throw e;
		}
	}
	
	@Override
	public int getBackupProgress(KLMUserSession user) throws KLMException {
		authService.checkPermission(user, KLMOperation.Backup, null);
		return BackupHandler.getInstance().getProgress();
	}
	
	@Override
	public int getBackupResult(KLMUserSession user, String backupId) throws KLMException {
		authService.checkPermission(user, KLMOperation.Backup, null);
		return BackupHandler.getInstance().getResult(backupId);
	}
	
	@Override
	public boolean isBackupRunning(KLMUserSession user) throws KLMException {
		// Checking whether a backup is running needs Backup_IsRunning, a separate operation from
		// the Backup permission the other backup queries use.
		authService.checkPermission(user, KLMOperation.Backup_IsRunning, null);
		return BackupHandler.getInstance().isRunning();
	}

	@Override
	public int restore(KLMUserSession user, String backupFilePath, String password) throws KLMException {
		authService.checkPermission(user, KLMOperation.Restore, null);
		try {
			int result = RestoreHandlerAdapter.getInstance().restore(null, backupFilePath, password);
			auditSuccess("restore", "restore", backupFilePath);
			return result;
		} catch(KLMException e) {
			auditFailure("restore", "restore", backupFilePath, e);
			throw e;
		}
	}
	
	@Override
	public int getRestoreProgress(KLMUserSession user) throws KLMException {
		authService.checkPermission(user, KLMOperation.Restore, null);
		return RestoreHandlerAdapter.getInstance().getProgress();
	}
	
	@Override
	public int getRestoreResult(KLMUserSession user, String restoreId) throws KLMException {
		authService.checkPermission(user, KLMOperation.Restore, null);
		return RestoreHandlerAdapter.getInstance().getResult(restoreId);
	}
	
	@Override
	public boolean isRestoreRunning(KLMUserSession user) throws KLMException {
		authService.checkPermission(user, KLMOperation.Restore_IsRunning, null);
		return RestoreHandlerAdapter.getInstance().isRunning();
	}
	
	@Override
	public Collection<Backup> listBackups(KLMUserSession user, String backupDir) throws KLMException {
		authService.checkPermission(user, KLMOperation.Backup_List, null);
		
		// if backup directory is null, then get default backup directory
		if(backupDir == null) {
			try {
				backupDir = BackupRestoreUtils.getBackupDirectory();
			} catch (IOException e) {
				debug.trace("klmapi", CLASS_NAME, "listBackups", e.getMessage());
			}
		}

		// check the path is an valid existing directory on the server
		File f = new File(backupDir, ".");
		if(!f.exists()) {
			String messageId = CTGKM0901E;
			Object[] args = new Object[] {backupDir};
			debug.trace("klmapi", CLASS_NAME, "listBackups", resource.getFormattedString(messageId, args));
			throw new KLMException(messageId, args);
		}

		if(!f.isDirectory()) {
			String messageId = CTGKM0902E;
			Object[] args = new Object[] {backupDir};
			debug.trace("klmapi", CLASS_NAME, "getDefaultBackupDir", resource.getFormattedString(messageId, args));
			throw new KLMException(messageId, args);
		}
		
		boolean isPathInDataFolder = false;
		try {
			
			// Any exception from the containment check is treated as "outside the data folder", so
			// the listing fails rather than going on.
			isPathInDataFolder = com.ibm.tklm.common.util.TKLMUtil.isFileWithinDataFolderPath(f);
			
		} catch (Exception ioe) {
			ioe.printStackTrace();
			debug.trace("console", CLASS_NAME, "listBackups", ioe.getMessage(), ioe);
			isPathInDataFolder = false;
		}
		
		if(!isPathInDataFolder) {
			String messageId = CTGKM0901E;
			Object[] args = new Object[] {backupDir};
			debug.trace("klmapi", CLASS_NAME, "listBackups", resource.getFormattedString(messageId, args));
			throw new KLMException(messageId, args);
		}
		// end of checking backup directory
			
		Collection<Backup> backupList = new ArrayList<Backup>();
		FilenameFilter filter = new TklmBackupFileNameFilter();
		// Only names that RestoreCompatibilityResolver accepts are read. A file whose descriptor
		// cannot be read is traced and skipped, so one bad file leaves the rest of the listing
		// intact.
		File[] files = f.listFiles(filter);
		for (File backupFile : files) {
			try {
				Backup backup = RestoreHandlerAdapter.readBackupDescriptor(backupFile);
				String backupFilePath = backupFile.getAbsolutePath();
				// Each returned Backup carries the absolute path of its file, even when backupDir
				// was given as a relative path.
				backup.getInfo().setPath(backupFilePath);
				backupList.add(backup);
			} catch (Exception e) {
				debug.trace("klmapi", CLASS_NAME, "listBackups", e.getMessage());
			}
		}
		
		return backupList;
	}
	
	
	/**
	 * Delegates the decision about which file names count as backups entirely to
	 * RestoreCompatibilityResolver.checkBackupFileFilter.
	 */
	private static final class TklmBackupFileNameFilter implements FilenameFilter {
		@Override
		public boolean accept(File dir, String name) {
			return RestoreCompatibilityResolver.checkBackupFileFilter(dir, name);
		}
	}
	
	/**
	 * Does nothing when no audit service is available or resource_management success auditing is
	 * off. A KLMException while recording is traced and swallowed, so auditing never changes the
	 * outcome of backup or restore.
	 */
	private void auditSuccess(String action, String method, String filePath) {

		if (audit == null)
			return;

		try {
			if (audit.isOn("resource_management", "success")) {
				ResourceMgmt_Event event = new ResourceMgmt_Event(this, action, filePath, APIUtil.getCallerId(), true);
				event.setAuditMsg(method);
				audit.record(event);
			}
		} catch (KLMException e) {
			debug.trace("klmapi", CLASS_NAME, "auditSuccess", "Error logging Audit Event: \n" + e.getMessage(), e);
		}
	}

	private void auditFailure(String action, String method, String filePath, Exception excpt) {

		if (audit == null)
			return;

		try {
			// The audit message is the exception's message, or null when no exception is given.
			// The caller id comes from APIUtil, not from the session.
			if (audit.isOn("resource_management", "failure")) {
				ResourceMgmt_Event event = new ResourceMgmt_Event(this, action, filePath, APIUtil.getCallerId(), false);
				String msg = excpt != null ? excpt.getMessage() : null;
				event.setAuditMsg(msg);
				audit.record(event);
			}
		} catch (KLMException e) {
			debug.trace("klmapi", CLASS_NAME, "auditFailure", "Error logging Audit Event: \n" + e.getMessage(), e);
		}
	}
	
	@Override
	public void delete(KLMUserSession user, String backupFilePath) throws KLMException {
		authService.checkPermission(user, KLMOperation.Backup, null);
		
		// A null path returns quietly, but only after the permission check has passed.
		if(backupFilePath == null)
			return;
		
		String restoreFileName = RestoreHandlerAdapter.getInstance().getRestoreFilePath();
		// The file of a running restore cannot be deleted. Paths are compared ignoring case, so
		// "/x/a.zip" and "/X/A.zip" match, and CTGKM0903W is thrown. Once the restore has stopped,
		// the same path can be deleted.
		if(restoreFileName != null && restoreFileName.equalsIgnoreCase(backupFilePath) && RestoreHandlerAdapter.getInstance().isRunning()) {
			String messageId = "CTGKM0903W";
			Object[] args = null;
			debug.trace("klmapi", CLASS_NAME, "delete", resource.getFormattedString(messageId, args));
			throw new KLMException(messageId, args);
		}
		
		File f = new File(backupFilePath);
		
		boolean isPathInDataFolder = false;
		try {
			isPathInDataFolder = TKLMUtil.isFileWithinDataFolderPath(f);
		} catch (Exception ioe) {
			debug.trace("klmapi", CLASS_NAME, "delete", ioe.getMessage(), ioe);
			isPathInDataFolder = false;
		}
		
		if(!isPathInDataFolder) {
			String messageId = CTGKM0901E;
			Object[] args = new Object[] {backupFilePath};
			debug.trace("klmapi", CLASS_NAME, "delete", resource.getFormattedString(messageId, args));
			throw new KLMException(messageId, args);
		}
		
		// A path that does not exist is not an error: the method returns without deleting
		// anything.
		if(f.exists()) 
			f.delete();
	}
	
	@Override
	public String getBackupFileName(KLMUserSession user) throws KLMException{
		authService.checkPermission(user, KLMOperation.Backup, null);
		// Returns whatever path BackupHandler currently holds; backup() also uses this value for
		// its audit events.
		return BackupHandler.getInstance().getBackupFilePath();
	}
	
	@Override
	public String getRestoreFileName(KLMUserSession user) throws KLMException{
		authService.checkPermission(user, KLMOperation.Restore, null);
		
		return RestoreHandlerAdapter.getInstance().getRestoreFilePath();
	}
	
	@Override
	public boolean existKeyCertWithNoBackup(KLMUserSession user) throws KLMException{
		authService.checkPermission(user, KLMOperation.Backup_IsNeeded, null);
		return replicationExistKeyCertWithNoBackup();
	}
	
	/**
	 * Takes no session and checks no permission. The stores are asked in order (certificates,
	 * keys, other objects, KMIP objects), and the || chain stops at the first that reports true.
	 */
	public boolean replicationExistKeyCertWithNoBackup() throws KLMException{
		DataStoreLocal dataStore = APIUtil.getDataStore();
		KMIPDataStoreLocal kmipStore = APIUtil.getKMIPDataStore();
		return dataStore.existCertificatesWithNoBackup() || 
				dataStore.existKeysWithNoBackup() || 
				dataStore.existObjectsWithNoBackup() || 
				kmipStore.existKMIPObjectWithNoBackup();
	}
	
	@Override
	public Date getLastBackupDate(KLMUserSession user) throws KLMException{
		authService.checkPermission(user, KLMOperation.Backup_IsNeeded, null);
		
		// The date comes straight from the data store with no BackupHandler involvement.
		DataStoreLocal dataStore = APIUtil.getDataStore();	        
        return dataStore.getLastBackupDate();
	}

}
