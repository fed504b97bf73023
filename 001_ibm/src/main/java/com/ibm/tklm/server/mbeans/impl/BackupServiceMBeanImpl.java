/*
 * Exposes backup and restore operations as an MBean by forwarding calls to the BackupService
 * obtained once in the constructor, passing a null user session on every service call. Backup and
 * restore each have running, progress and result methods that callers can poll. listBackups is the
 * method that reshapes data: it converts each manifest Backup into a KLMBackup, using three
 * private helpers that scan the backup's file list by type string to build keystore, config and
 * database metadata items. The key and certificate backup setting is read from Config instead of
 * the service.
 */
package com.ibm.tklm.server.mbeans.impl;

import com.ibm.sklm.server.migrate.backup.BackupType;
import com.ibm.sklm.server.migrate.manifest.schema.Backup;
import com.ibm.sklm.server.migrate.manifest.schema.FileType;
import com.ibm.tklm.common.config.Config;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.KLMBackup;
import com.ibm.tklm.common.vobjects.KLMBackupDatabaseItem;
import com.ibm.tklm.common.vobjects.KLMBackupFileItem;
import com.ibm.tklm.common.vobjects.KLMBackupItem;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.server.api.BackupService;
import com.ibm.tklm.server.api.ServiceFactory;
import com.ibm.tklm.server.db.dao.jdbc.DataBaseMetaData;
import com.ibm.tklm.server.mbeans.BackupServiceMBean;
import com.ibm.websphere.management.RuntimeCollaborator;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class BackupServiceMBeanImpl extends RuntimeCollaborator implements BackupServiceMBean {

    private BackupService backupService = null;

    public BackupServiceMBeanImpl() throws KLMException {
        super();
        backupService = ServiceFactory.getBackupService();
    }

    public int backup(String description, String backupDirectory, String databaseBackupDirectory, String password, Boolean replica) throws KLMException {
        return backupService.backup((KLMUserSession)null, description, backupDirectory, databaseBackupDirectory, password, replica);
    }

    public boolean isBackupRunning() throws KLMException {
        return backupService.isBackupRunning((KLMUserSession)null);
    }

    public int getBackupProgress() throws KLMException {
        return backupService.getBackupProgress((KLMUserSession)null);
    }

    public int getBackupResult(String backupTaskId) throws KLMException {
        return backupService.getBackupResult((KLMUserSession)null, backupTaskId);
    }

    public int restore(String backupFilePath, String password) throws KLMException {
        return backupService.restore((KLMUserSession)null, backupFilePath, password);
    }

    public boolean isRestoreRunning() throws KLMException {
        return backupService.isRestoreRunning((KLMUserSession)null);
    }

    public int getRestoreProgress() throws KLMException {
        return backupService.getRestoreProgress((KLMUserSession)null);
    }

    public int getRestoreResult(String restoreTaskId) throws KLMException {
        return backupService.getRestoreResult((KLMUserSession)null, restoreTaskId);
    }

    /**
     * Builds a new list instead of returning the service's collection; the order follows the
     * service's iterator, and an empty service result gives an empty list.
     */
    public Collection<KLMBackup> listBackups(String backupDirectory) throws KLMException {
        Collection<Backup> backups = backupService.listBackups((KLMUserSession)null, backupDirectory);
        Collection<KLMBackup> returnBackups = new ArrayList();

        Iterator<Backup> itObj = backups.iterator();
        while (itObj.hasNext()) {
            Backup backup = itObj.next();
            KLMBackup klmBackup = new KLMBackup();
            klmBackup.setAlgorithm(backup.getInfo().getAlgorithm());
            klmBackup.setBackupFilePath(backup.getInfo().getPath());
            klmBackup.setBackupVersion(backup.getInfo().getVersion());
            klmBackup.setCreatedBy(backup.getInfo().getCreatedBy());
            klmBackup.setDescription(backup.getInfo().getDescription());
            klmBackup.setPBEAlgorithm(backup.getInfo().getAlgorithm());
            klmBackup.setProductHomeDir(backup.getKLMInfo().getProductHome());
            klmBackup.setProductVersion(backup.getInfo().getVersion());
            klmBackup.setSourceOSDescription(backup.getSourceOS().getDescription());
            klmBackup.setSourceOSType(backup.getSourceOS().getType());
            klmBackup.setBackupProcessType(backup.getInfo().getBackupProcessType());
            
            // A fresh formatter is made for each backup because SimpleDateFormat is not
            // thread-safe, and sharing one across concurrent MBean calls would need locking. The
            // pattern produces a four-digit year, month and day separated by dots, then the time,
            // then the zone offset in +hhmm form.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd HH:mm:ssZ");
            // The manifest time is turned into a GregorianCalendar and then a Date, and formatted
            // in the JVM's default time zone.
            klmBackup.setTimestamp(dateFormat.format(backup.getInfo().getTime().toGregorianCalendar().getTime()));

            // Each helper walks the whole file list again, so a backup with n files is scanned
            // three times, once per item type.
            Collection<KLMBackupItem> keyStoreSet = getKeystoreItems(backup);
            klmBackup.setKeystoreItems(keyStoreSet);

            Collection<KLMBackupFileItem> configSet = getConfigFileItems(backup);
            klmBackup.setConfigFileItems(configSet);

            KLMBackupDatabaseItem dbSet = getDatabaseMetaDataItem(backup);
            klmBackup.setDatabaseMetaDataItem(dbSet);

            returnBackups.add(klmBackup);
        }

        return returnBackups;
    }

    /**
     * Returns the first file entry whose type equals the META_DATA name, or null when there is
     * none or the list is null; any later metadata entries are ignored.
     */
    private KLMBackupDatabaseItem getDatabaseMetaDataItem(Backup backup) {
        List<FileType> files = backup.getFiles();
        String dbVersion = null;
        try {
            // The version comes from the live database metadata, not from the backup. It is
            // fetched even when no metadata entry exists, and a datastore failure leaves it as an
            // empty string.
            dbVersion = DataBaseMetaData.getInstance().getProductVersion();
        } catch (TklmDataStoreException e) {
            e.printStackTrace();
            dbVersion = "";
        }

	    if (files != null) {
            Iterator<FileType> itObj = files.iterator();
            while (itObj.hasNext()) {
                FileType fileType = itObj.next();
                if (fileType.getType().equals(BackupType.ITEM_TYPE.META_DATA.name())) {
                    KLMBackupDatabaseItem backupDataItem = new KLMBackupDatabaseItem();
                    // The database type is set to DB2 for every metadata entry, whatever the entry
                    // holds.
                    backupDataItem.setDatabaseType(KLMBackupDatabaseItem.DB_TYPE.DB2);
                    backupDataItem.setDBVersion(dbVersion);
                    backupDataItem.setBackupFilePath(fileType.getPath());
                    backupDataItem.setJarEntryName(fileType.getName());
                    backupDataItem.setItemType(KLMBackupItem.ITEM_TYPE.META_DATA);
                    return backupDataItem;
                }
            }
        }

        return null;
    }

    /**
     * Collects every CONFIG entry in list order. It returns an empty list, never null, when there
     * are none or the file list is null.
     */
    private Collection<KLMBackupFileItem> getConfigFileItems(Backup backup) {
        List<FileType> files = backup.getFiles();
        Collection<KLMBackupFileItem> configItems = new ArrayList();

	    if (files != null) {
            Iterator<FileType> itObj = files.iterator();
            while (itObj.hasNext()) {
                FileType fileType = itObj.next();
                if (fileType.getType().equals(BackupType.ITEM_TYPE.CONFIG.name())) {
                    KLMBackupFileItem configItem = new KLMBackupFileItem();
                    configItem.setOriginalFilePath(fileType.getPath());
                    configItem.setJarEntryName(fileType.getName());
                    configItem.setItemType(KLMBackupItem.ITEM_TYPE.CONFIG);
                    configItems.add(configItem);
                }
            }
        }

        return configItems;
    }

    /**
     * Same scan as the config helper but for KEYSTORE entries. The items are built as file items
     * and returned under the wider KLMBackupItem type.
     */
    private Collection<KLMBackupItem> getKeystoreItems(Backup backup) {
        List<FileType> files = backup.getFiles();
        Collection<KLMBackupItem> keystoreItems = new ArrayList();

	    if (files != null) {
            Iterator<FileType> itObj = files.iterator();
            while (itObj.hasNext()) {
                FileType fileType = itObj.next();
                if (fileType.getType().equals(BackupType.ITEM_TYPE.KEYSTORE.name())) {
                    KLMBackupFileItem backupKeystoreItem = new KLMBackupFileItem();
                    backupKeystoreItem.setOriginalFilePath(fileType.getPath());
                    backupKeystoreItem.setJarEntryName(fileType.getName());
                    backupKeystoreItem.setItemType(KLMBackupItem.ITEM_TYPE.KEYSTORE);
                    keystoreItems.add(backupKeystoreItem);
                }
            }
        }

        return keystoreItems;
    }

    public String getBackupFileName() throws KLMException {
        return backupService.getBackupFileName((KLMUserSession)null);
    }

    public String getRestoreFileName() throws KLMException {
        return backupService.getRestoreFileName((KLMUserSession)null);
    }

    public void delete(String backupFilePath) throws KLMException {
        backupService.delete((KLMUserSession)null, backupFilePath);
    }

	public boolean existKeyCertWithNoBackup() throws KLMException {
		return backupService.existKeyCertWithNoBackup((KLMUserSession) null);
	}

	@Override
	public boolean getBackupKeyCertBeforeServing() throws KLMException {
		// The cast throws ClassCastException if the stored value is not a String.
		String propName = "backup.keycert.before.serving";
		String propValue = (String) Config.getInstance().get(propName);
		// Defaults to true, and only a value equal to false, ignoring case, turns the setting off.
		// For example, a missing value gives true, FALSE gives false, and yes or an empty string
		// give true.
		return propValue == null || !propValue.equalsIgnoreCase("false");
	}

	@Override
	public Date getLastBackupDate() throws KLMException {
		// Returns the service's date as is; this method does not handle a null result.
		return backupService.getLastBackupDate((KLMUserSession) null);
	}
}
