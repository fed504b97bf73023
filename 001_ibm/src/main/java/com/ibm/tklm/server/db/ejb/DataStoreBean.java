/*
 * Exposes the key server's data store to callers as one EJB session bean. It covers keys,
 * certificates, key stores, devices, device types, groups, machines, clients, licenses, backup and
 * restore, and key-group export and import. Nearly every public method fetches a singleton
 * data-access object through its static getInstance(), forwards the arguments and returns the
 * result. Many methods catch TklmDataStoreException, mark the container transaction rollback-only
 * through the SessionContext the container stored with setSessionContext, and rethrow the same
 * exception, so setSessionContext must run before any business method. The two restore methods
 * lower and raise the static ConnectionFactory.restrictAccess flag around their work.
 * getKeyMaterial runs its own paged SQL and rebuilds decrypted symmetric keys row by row through
 * processKeyRow and getKeyFromEncodedBytes.
 */
package com.ibm.tklm.server.db.ejb;

import com.ibm.sklm.server.export.DBExportImport;
import com.ibm.sklm.server.export.ImportConflicts;
import com.ibm.sklm.server.export.SummaryManifest;
import com.ibm.sklm.server.migrate.db.backup.DBBackup;
import com.ibm.sklm.server.migrate.db.backup.IDBBackupV2V;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.exception.db.dao.TklmStoreSqlException;
import com.ibm.tklm.common.util.EncryptionException;
import com.ibm.tklm.common.util.EncryptionManager;
import com.ibm.tklm.common.vobjects.AliasHandle;
import com.ibm.tklm.common.vobjects.KLMBackupDatabaseItem;
import com.ibm.tklm.common.vobjects.KLMCertificate;
import com.ibm.tklm.common.vobjects.KLMClient;
import com.ibm.tklm.common.vobjects.KLMClientCertificate;
import com.ibm.tklm.common.vobjects.KLMDevice;
import com.ibm.tklm.common.vobjects.KLMDeviceAudit;
import com.ibm.tklm.common.vobjects.KLMDeviceType;
import com.ibm.tklm.common.vobjects.KLMGroup;
import com.ibm.tklm.common.vobjects.KLMKey;
import com.ibm.tklm.common.vobjects.KLMKeyGroup;
import com.ibm.tklm.common.vobjects.KLMKeyStore;
import com.ibm.tklm.common.vobjects.KLMLicenseInfo;
import com.ibm.tklm.common.vobjects.KLMMachineDevice;
import com.ibm.tklm.common.vobjects.KLMMachineIdentifier;
import com.ibm.tklm.common.vobjects.KLMTemplate;
import com.ibm.tklm.common.vobjects.KMTExportKeyGroup;
import com.ibm.tklm.common.vobjects.KMTKeyGroup;
import com.ibm.tklm.common.vobjects.KMTKeyGroupMember;
import com.ibm.tklm.common.vobjects.KMTObject;
import com.ibm.tklm.common.vobjects.KMTObjectToClient;
import com.ibm.tklm.common.vobjects.KMTObjectTypeEnum;
import com.ibm.tklm.common.vobjects.KeyGroupDBManifestInfo;
import com.ibm.tklm.common.vobjects.KeyState;
import com.ibm.tklm.common.vobjects.SKLMInstance;
import com.ibm.tklm.common.vobjects.TklmSearchParameters;
import com.ibm.tklm.common.vobjects.TklmStoreStatus;
import com.ibm.tklm.common.vobjects.kmip.attributes.ObjectType;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Algorithm;
import com.ibm.tklm.server.api.rest.CountHolder;
import com.ibm.tklm.server.db.dao.AliasHandleEntity;
import com.ibm.tklm.server.db.dao.CertStoreRelation;
import com.ibm.tklm.server.db.dao.CertificateMetaDataEntity;
import com.ibm.tklm.server.db.dao.ClientEntity;
import com.ibm.tklm.server.db.dao.ClientKeyCertRelation;
import com.ibm.tklm.server.db.dao.ConflictChangeEntity;
import com.ibm.tklm.server.db.dao.ConflictResolutionEntity;
import com.ibm.tklm.server.db.dao.Db2Backup;
import com.ibm.tklm.server.db.dao.DeviceAuditMetaDataEntity;
import com.ibm.tklm.server.db.dao.DeviceMetaDataEntity;
import com.ibm.tklm.server.db.dao.DeviceTypeEntity;
import com.ibm.tklm.server.db.dao.ExportKeyGroupSummaryEntity;
import com.ibm.tklm.server.db.dao.GroupEntity;
import com.ibm.tklm.server.db.dao.KMTObjectEntity;
import com.ibm.tklm.server.db.dao.KMTObjectToClientRelationEntity;
import com.ibm.tklm.server.db.dao.KeyGroupEntity;
import com.ibm.tklm.server.db.dao.KeyGroupMembersEntity;
import com.ibm.tklm.server.db.dao.KeyMetaDataEntity;
import com.ibm.tklm.server.db.dao.KeyStoreMetaDataEntity;
import com.ibm.tklm.server.db.dao.KeyStoreRelation;
import com.ibm.tklm.server.db.dao.LicenseEntity;
import com.ibm.tklm.server.db.dao.LicenseMetaDataSearch;
import com.ibm.tklm.server.db.dao.MachineDeviceFactory;
import com.ibm.tklm.server.db.dao.MachineDeviceSearch;
import com.ibm.tklm.server.db.dao.MachineDeviceUpdate;
import com.ibm.tklm.server.db.dao.MachineMetaDataEntity;
import com.ibm.tklm.server.db.dao.MachineMetaDataSearch;
import com.ibm.tklm.server.db.dao.MachineMetaDataUpdate;
import com.ibm.tklm.server.db.dao.SKLMInstanceEntity;
import com.ibm.tklm.server.db.dao.SchedulerTaskDataUpdate;
import com.ibm.tklm.server.db.dao.SystemInfoSearch;
import com.ibm.tklm.server.db.dao.TemplateMetaDataEntity;
import com.ibm.tklm.server.db.dao.jdbc.ConnectionFactory;
import com.ibm.tklm.server.db.dao.jdbc.Utils;
import com.ibm.tklm.server.db.vobjects.ConflictChange;
import com.ibm.tklm.server.db.vobjects.KLMClientKeyCertRelation;
import com.ibm.tklm.server.db.vobjects.KMTObjectToClientRelation;
import com.ibm.tklm.server.db.vobjects.TklmTemplate;
import com.ibm.websphere.scheduler.TaskStatus;

import java.lang.reflect.Method;
import java.security.Key;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.crypto.spec.SecretKeySpec;
import javax.ejb.CreateException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

/**
 * Apart from the session context and the debug helper, the bean keeps no state between calls.
 * Every data-access object is fetched fresh on each call, so the instance holds nothing that ties
 * one call to the next.
 */
public class DataStoreBean implements SessionBean {
	/**
	 * The runtime class's canonical name is passed as the class argument of every debug entry,
	 * trace and exit call. Because it comes from getClass(), a subclass would log under its own
	 * name.
	 */
	private final String CLASS_NAME = this.getClass()
			.getCanonicalName();
	/**
	 * Tracing helper used by getKeyMaterial, processKeyRow, getKeyFromEncodedBytes and the paged
	 * client-certificate search.
	 */
	private KMSDebug debug = KMSDebug.getDebug();

	private static final long serialVersionUID = -5210773340843262141L;

	/**
	 * getKeyFromEncodedBytes looks for this marker in the upper-cased key type. processKeyRow
	 * passes "SYMMETRIC_KEY", which contains it, so every row that has key data gets a key object.
	 */
	private static final String KEY_TYPE_IDENTIFER_SYMMETRIC = "SYMMETRIC";

	/**
	 * The container sets this in setSessionContext. Each catch block that calls setRollbackOnly
	 * dereferences it. If it were still null, the NullPointerException would replace the
	 * data-store exception the caller should have seen.
	 */
	private SessionContext mySessionCtx;

	/**
	 * Add group members, pre-requisite: the group entity must exist. Caller is
	 * responsible for properly setting member and if necessary member type
	 * 
	 * @param entityIds
	 *            - collection of entities that shall be added
	 * @param groupId
	 *            - this is the input top level group where members shall be
	 *            added
	 * @param memberType
	 *            - type of the members that shall be added
	 */
	public void addGroupMembers(Collection<String> entityIds, String groupId, int memberType)
			throws TklmDataStoreException {

		// The entity gets the member type unchanged. A failure marks the whole container
		// transaction for rollback, so earlier writes in the same transaction are not committed
		// either.
		try {
			GroupEntity ge = GroupEntity.getInstance();
			ge.addMembers(entityIds, groupId, memberType);
		} catch (TklmDataStoreException tdse) {
			mySessionCtx.setRollbackOnly();
			throw tdse;
		}
	}

	/**
	 * Backup KMS database.
	 */
	public String backup(String backupDirectory, String backupFileName)
			throws TklmDataStoreException {

		// DBBackup does the file-based backup and returns the String it produces. The third
		// argument is fixed at false for this entry point, and the two-argument restore passes
		// false the same way.
		DBBackup db2Backup = DBBackup.getInstance();
		try {
			return db2Backup.backupDatabase(backupDirectory, backupFileName, false);
		} catch (TklmDataStoreException tdse) {
			mySessionCtx.setRollbackOnly();
			throw tdse;
		} catch (KLMException e) {
		   // Any KLMException other than TklmDataStoreException is wrapped here without calling
		   // setRollbackOnly. Only the clause above marks the transaction.
		   throw new TklmDataStoreException(e);
		}
	}
	
	/**
	 * Uses Db2Backup, not the DBBackup class used by the two-argument form. It returns the item
	 * object that Db2Backup.backup builds for the directory. Only TklmDataStoreException is caught
	 * and marks the transaction.
	 */
	public KLMBackupDatabaseItem backup(String backupDirectory) throws TklmDataStoreException {

		KLMBackupDatabaseItem backDbItem = null;
		Db2Backup db2Backup = Db2Backup.getInstance();
		try {
			backDbItem = db2Backup.backup(backupDirectory);
			return backDbItem;
		} catch (TklmDataStoreException tdse) {
			mySessionCtx.setRollbackOnly();
			throw tdse;
		} 

	}
		
	/**
	 * Delegates the whole export to the DBExportImport singleton and returns the manifest
	 * information it builds. A TklmDataStoreException marks the transaction for rollback and is
	 * rethrown as is. Any other KLMException reaches the caller wrapped in a new
	 * TklmDataStoreException, with no rollback mark.
	 */
	public KeyGroupDBManifestInfo exportDeviceBasedKeyGroup(String exportRootDir, String exportFileName, 
			String deviceType, Key exportKey) throws TklmDataStoreException,KLMException {
		
		DBExportImport dbexport = DBExportImport.getInstance();
		try {
			return dbexport.exportDeviceBasedKeyGroup(exportRootDir, exportFileName, deviceType, exportKey);
		} catch (TklmDataStoreException tdse) {
			mySessionCtx.setRollbackOnly();
			throw tdse;
		} catch (KLMException e) {
		   throw new TklmDataStoreException(e);
		}
		
	}

	/**
	 * Restore KMS database.
	 */
	public void restore(String restoreDir, String restoreFile)
			throws TklmDataStoreException {

		// The restore goes through the same DBBackup singleton as the two-argument backup, with
		// false as the third argument. Exception handling matches backup: only
		// TklmDataStoreException marks rollback, and other KLMExceptions are wrapped.
		DBBackup db2Backup = DBBackup.getInstance();
		try {
            // restrictAccess is a static flag shared by every bean instance. It is lowered only
            // for the length of the restore and raised again when the restore ends, whether it
            // returns normally or throws.
            ConnectionFactory.restrictAccess = false;
			db2Backup.restoreDatabase(restoreDir, restoreFile, false);
		} catch (TklmDataStoreException tdse) {
			mySessionCtx.setRollbackOnly();
			throw tdse;
		} catch (KLMException e) {
		   throw new TklmDataStoreException(e);
		} finally {
            ConnectionFactory.restrictAccess = true;
		}
	}
	
	/**
	 * Loads providerClass by its fully qualified name and calls that class's public static
	 * no-argument getInstance() by reflection, returning whatever it yields as a plain Object for
	 * the caller to cast. A missing class, a missing or inaccessible method, or an exception
	 * inside getInstance all reach the caller as a KLMException whose cause is the original
	 * throwable.
	 */
	private static Object getInstance(String providerClass) throws KLMException {
      Class classObj = null;
      Object obj;
      try {
         classObj = Class.forName(providerClass);
         obj = null;
      } catch (ClassNotFoundException ex) {
         throw (KLMException) new KLMException().initCause(ex);
      }
      try {
         // getMethod only finds public methods, including inherited ones. A non-public getInstance
         // therefore lands in the catch below as NoSuchMethodException.
         Method method = classObj.getMethod("getInstance");
         // The null receiver works only because getInstance is static. An instance method would
         // make invoke throw NullPointerException, which the catch below would wrap.
         obj = method.invoke(null, (Object[]) null);
      } catch (Exception ex) {
         throw (KLMException) new KLMException().initCause(ex);
      }

      return obj;
   }

	/**
	 * Restore KMS database of the given version.
	 */
	public void restore(String restoreDir, String restoreFile, String klmVersion)
			throws TklmDataStoreException {

		// Unlike the two-argument restore, the implementing class is loaded by name at run time
		// through getInstance. Any failure to find or create it comes back as KLMException and is
		// wrapped without a rollback mark. The finally block still raises the access flag again.
		try {
		    // Same static flag handling as the two-argument restore. The flag is lowered before
		    // the provider class is loaded and raised again however the restore ends.
		    ConnectionFactory.restrictAccess = false;
		    // The provider object must implement IDBBackupV2V. If it does not, the
		    // ClassCastException is not caught here, but the finally block still runs.
		    IDBBackupV2V db2backupInterface = (IDBBackupV2V) getInstance("com.ibm.sklm.server.migrate.v2v.db.backup.DBBackupV2V");
			// klmVersion goes through unchanged, so the provider decides which source version's
			// layout to read. The last argument is fixed at false, as in the two-argument restore.
			db2backupInterface.restoreDatabase(restoreDir, restoreFile, klmVersion, false);
		} catch (TklmDataStoreException tdse) {
			mySessionCtx.setRollbackOnly();
			throw tdse;
		} catch (KLMException e) {
		   throw new TklmDataStoreException(e);
		} finally {
			ConnectionFactory.restrictAccess = true;
		}
	}

	/**
	 * The entity picks which key counts as last for the given alias pattern. This method only adds
	 * rollback marking around the call.
	 */
	public String getLastKeyAlias(String keyAliasPattern)
			throws TklmDataStoreException {
		KeyMetaDataEntity kmde = KeyMetaDataEntity.getInstance();
		String lastKeyAlias = null;
		try {
			lastKeyAlias = kmde.getLastKeyAlias(keyAliasPattern);
		} catch (TklmDataStoreException tdse) {
			mySessionCtx.setRollbackOnly();
			throw tdse;
		}
		return lastKeyAlias;
	}

	/**
	 * The value returned is the device UUID read from the same object after create returns. If
	 * create came back normally for a null device, null is returned instead of dereferencing it.
	 */
	public String createDeviceMeta(KLMDevice device)
			throws TklmDataStoreException {
		try {
			DeviceMetaDataEntity deviceMetaDataEntity = DeviceMetaDataEntity
					.getInstance();
			deviceMetaDataEntity.create(device);
		} catch (TklmDataStoreException tdse) {
			mySessionCtx.setRollbackOnly();
			throw tdse;
		}
		if (device != null) {
			return device.getDeviceUuid();
		} else {
			return null;
		}
	}

	/**
	 * Same shape as createDeviceMeta: GroupEntity.create gets the group, and the UUID read from
	 * that object afterwards is returned.
	 */
	public String createGroup(KLMGroup group) throws TklmDataStoreException {
		try {
			GroupEntity ge = GroupEntity.getInstance();
			ge.create(group);
		} catch (TklmDataStoreException tdse) {
			mySessionCtx.setRollbackOnly();
			throw tdse;
		}
		if (group != null) {
			return group.getUuid();
		} else {
			return null;
		}
	}

	/**
	 * Creates the key-store row and returns the key-store UUID read from the passed object
	 * afterwards, or null when that object is null.
	 */
	public String createKeyStoreMeta(KLMKeyStore klmKeyStore)
			throws TklmDataStoreException {
		try {
			KeyStoreMetaDataEntity keyStoreMetaDataEntity = KeyStoreMetaDataEntity
					.getInstance();
			keyStoreMetaDataEntity.create(klmKeyStore);
		} catch (TklmDataStoreException tdse) {
			mySessionCtx.setRollbackOnly();
			throw tdse;
		}
		if (klmKeyStore != null) {
			return klmKeyStore.getKeyStoreUuid();
		} else {
			return null;
		}
	}

	/**
	 * Always throws UnsupportedOperationException, after marking the transaction for roll back.
	 */
	public String createTemplateMeta(KLMTemplate klmTemplate)
			throws TklmDataStoreException {
		try {
			// The throw sits inside the try on purpose. That is the only way the exception passes
			// through the catch that sets rollback-only before it propagates.
			throw new UnsupportedOperationException("Unimplemented method");
		} catch (UnsupportedOperationException tdse) {
			mySessionCtx.setRollbackOnly();
			throw tdse;
		}
	}

	/**
	 * Removes certificate metadata by UUID. The overload below removes it by alias within a named
	 * key store.
	 */
	public void deleteCertificateMeta(String uuid)
			throws TklmDataStoreException {
		try {
			CertificateMetaDataEntity certMetaDataEntity = CertificateMetaDataEntity
					.getInstance();
			certMetaDataEntity.delete(uuid);
		} catch (TklmDataStoreException tdse) {
			mySessionCtx.setRollbackOnly();
			throw tdse;
		}
	}

	/**
	 * This overload identifies the certificate by its alias within a key store, not by UUID.
	 */
	public void deleteCertificateMeta(String certAlias, String keyStoreName)
			throws TklmDataStoreException {
		try {
			CertificateMetaDataEntity certMetaDataEntity = CertificateMetaDataEntity
					.getInstance();
			certMetaDataEntity.delete(certAlias, keyStoreName);
		} catch (TklmDataStoreException tdse) {
			mySessionCtx.setRollbackOnly();
			throw tdse;
		}
	}

	/**
	 * Deletes the device row with this UUID through DeviceMetaDataEntity.
	 */
	public void deleteDevice(String uuid) throws TklmDataStoreException {
		try {
			DeviceMetaDataEntity deviceMetaDataEntity = DeviceMetaDataEntity
					.getInstance();
			deviceMetaDataEntity.delete(uuid);
		} catch (TklmDataStoreException tdse) {
			mySessionCtx.setRollbackOnly();
			throw tdse;
		}
	}

	/**
	 * Returns exactly the collection that GroupEntity.delete gives back for the removed group, or
	 * null if the entity returns null.
	 */
	public Collection<Object> deleteGroup(String uuid)
			throws TklmDataStoreException {
		Collection<Object> members = null;
		try {
			GroupEntity groupEntity = GroupEntity.getInstance();
			members = groupEntity.delete(uuid);
		} catch (TklmDataStoreException tdse) {
			mySessionCtx.setRollbackOnly();
			throw tdse;
		}
		return members;
	}

	/**
	 * Deletes key metadata by UUID without a soft flag. The overload below passes one.
	 */
	public void deleteKeyMeta(String uuid) throws TklmDataStoreException {
		try {
			KeyMetaDataEntity keyMetaDataEntity = KeyMetaDataEntity
					.getInstance();
			keyMetaDataEntity.delete(uuid);
		} catch (TklmDataStoreException tdse) {
			mySessionCtx.setRollbackOnly();
			throw tdse;
		}
	}

	/**
	 * The soft flag goes to the entity unchanged. The entity decides what a soft delete keeps.
	 */
	public void deleteKeyMeta(String uuid, boolean soft)
			throws TklmDataStoreException {
		try {
			KeyMetaDataEntity keyMetaDataEntity = KeyMetaDataEntity
					.getInstance();
			keyMetaDataEntity.delete(uuid, soft);
		} catch (TklmDataStoreException tdse) {
			mySessionCtx.setRollbackOnly();
			throw tdse;
		}
	}

	/**
	 * This overload locates the key by alias and key-store name instead of UUID.
	 */
	public void deleteKeyMeta(String keyAlias, String keyStoreName)
			throws TklmDataStoreException {
		try {
			KeyMetaDataEntity keyMetaDataEntity = KeyMetaDataEntity
					.getInstance();
			keyMetaDataEntity.delete(keyAlias, keyStoreName);
		} catch (TklmDataStoreException tdse) {
			mySessionCtx.setRollbackOnly();
			throw tdse;
		}
	}

	/**
	 * Key stores are deleted by name here, while updateKeyStoreMeta identifies them by UUID.
	 */
	public void deleteKeyStoreMeta(String keyStoreName)
			throws TklmDataStoreException {
		try {
			KeyStoreMetaDataEntity keyStoreMetaDataEntity = KeyStoreMetaDataEntity
					.getInstance();
			keyStoreMetaDataEntity.delete(keyStoreName);
		} catch (TklmDataStoreException tdse) {
			mySessionCtx.setRollbackOnly();
			throw tdse;
		}
	}

	/**
	 * Container lifecycle callback. The bean holds no per-activation resources, so there is
	 * nothing to restore.
	 */
	public void ejbActivate() {

	}

	/**
	 * Nothing to set up, because every data-access singleton is fetched inside the business
	 * methods when needed.
	 */
	public void ejbCreate() throws CreateException, TklmDataStoreException {

	}

	/**
	 * No resources are held across calls, so passivation releases nothing.
	 */
	public void ejbPassivate() {

	}

	/**
	 * No cleanup is needed, for the same reason as ejbPassivate.
	 */
	public void ejbRemove() {

	}

	/**
	 * Looks the key store up by name through searchByName. lookupKeyStore below uses the key-store
	 * ID instead.
	 */
	public KLMKeyStore getKeyStoreMeta(String keyStoreName)
			throws TklmDataStoreException {
		KLMKeyStore klmKeyStore = null;
		try {
			KeyStoreMetaDataEntity keyStoreMetaDataEntity = KeyStoreMetaDataEntity
					.getInstance();
			klmKeyStore = keyStoreMetaDataEntity.searchByName(keyStoreName);
		} catch (TklmDataStoreException tdse) {
			mySessionCtx.setRollbackOnly();
			throw tdse;
		}
		return klmKeyStore;
	}

	/**
	 * Returns the context the container supplied, or null before setSessionContext has run.
	 */
	public SessionContext getSessionContext() {
		return mySessionCtx;
	}

	/**
	 * Certificate lookup is scoped to one key store. The same alias in another key store is not
	 * considered.
	 */
	public KLMCertificate lookupCertificateByAlias(String certAlias,
			String keyStoreName) throws TklmDataStoreException {
		KLMCertificate klmCert = null;
		try {
			CertificateMetaDataEntity certMetaDataEntity = CertificateMetaDataEntity
					.getInstance();
			klmCert = certMetaDataEntity.lookupCertificateByAlias(certAlias,
					keyStoreName);
		} catch (TklmDataStoreException tdse) {
			mySessionCtx.setRollbackOnly();
			throw tdse;
		}
		return klmCert;
	}

		/**
		 * includePending goes to the entity unchanged, and the entity decides whether devices
		 * still marked pending may match.
		 */
		public KLMDevice lookupDevice(String deviceId, boolean includePending)
			throws TklmDataStoreException {

		KLMDevice klmDevice = null;
		try {
			DeviceMetaDataEntity deviceMetaDataEntity = DeviceMetaDataEntity
					.getInstance();
			klmDevice = deviceMetaDataEntity.lookup(deviceId, includePending);
		} catch (TklmDataStoreException tdse) {
			mySessionCtx.setRollbackOnly();
			throw tdse;
		}
		return klmDevice;
	}

	/**
	 * The result is whatever array the entity builds for the alias in that key store, or null if
	 * the entity returns null.
	 */
	public KLMKey[] lookupKeyByAlias(String keyAlias, String keyStoreName)
			throws TklmDataStoreException {

		KLMKey[] klmKey = null;
		try {
			KeyMetaDataEntity keyMetaDataEntity = KeyMetaDataEntity
					.getInstance();
			klmKey = keyMetaDataEntity.lookupKeyByAlias(keyAlias, keyStoreName);
		} catch (TklmDataStoreException tdse) {
			mySessionCtx.setRollbackOnly();
			throw tdse;
		}
		return klmKey;
	}

	/**
	 * Looks up by key-store ID, unlike getKeyStoreMeta, which searches by name.
	 */
	public KLMKeyStore lookupKeyStore(String keyStoreId)
			throws TklmDataStoreException {
		KLMKeyStore klmKeyStore = null;
		try {
			KeyStoreMetaDataEntity keyStoreMetaDataEntity = KeyStoreMetaDataEntity
					.getInstance();
			klmKeyStore = keyStoreMetaDataEntity.lookup(keyStoreId);
		} catch (TklmDataStoreException tdse) {
			mySessionCtx.setRollbackOnly();
			throw tdse;
		}
		return klmKeyStore;
	}

	/**
	 * Remove group members, pre-requisite: the group entity must exist. Caller
	 * is responsible for properly setting member and if necessary member type
	 * 
	 * @param entityIds
	 *            - collection of entities that shall be deleted
	 * @param groupId
	 *            - this is the input top level group where members shall be
	 *            deleted
	 * @param memberType
	 *            - type of the members that shall be deleted
	 */
	public void removeGroupMembers(Collection<String> entityIds, String groupId, int memberType)
			throws TklmDataStoreException {

		// Mirror of addGroupMembers: the same three arguments go to GroupEntity.deleteMembers,
		// with the same rollback handling.
		try {
			GroupEntity ge = GroupEntity.getInstance();
			ge.deleteMembers(entityIds, groupId, memberType);
		} catch (TklmDataStoreException tdse) {
			mySessionCtx.setRollbackOnly();
			throw tdse;
		}
	}

	/**
	 * Returns every key store as an array, exactly as KeyStoreMetaDataEntity.searchAll gives it
	 * back.
	 */
	public KLMKeyStore[] searchAllKeyStoreMeta() throws TklmDataStoreException {
		KLMKeyStore[] klmKeyStore = null;
		try {
			KeyStoreMetaDataEntity keyStoreMetaDataEntity = KeyStoreMetaDataEntity
					.getInstance();
			klmKeyStore = keyStoreMetaDataEntity.searchAll();
		} catch (TklmDataStoreException tdse) {
			mySessionCtx.setRollbackOnly();
			throw tdse;
		}
		return klmKeyStore;
	}

	/**
	 * Returns all devices with no template or device-type filter.
	 */
	public Collection<KLMDevice> searchAllDevices()
			throws TklmDataStoreException {
		Collection<KLMDevice> devices = null;
		try {
			DeviceMetaDataEntity deviceMetaDataEntity = DeviceMetaDataEntity
					.getInstance();
			devices = deviceMetaDataEntity.searchAll();
		} catch (TklmDataStoreException tdse) {
			mySessionCtx.setRollbackOnly();
			throw tdse;
		}
		return devices;
	}

	public Collection<KLMDevice> searchDevicesMeta(KLMDevice searchTemplate)
			throws TklmDataStoreException {
		Collection<KLMDevice> result = null;
		try {
			// Delegates to the two-argument overload with null device-type names. That overload
			// marks rollback too, so a failure calls setRollbackOnly twice, which only sets the
			// same flag again.
			result = searchDevicesMeta(searchTemplate, null);
		} catch (TklmDataStoreException tdse) {
			mySessionCtx.setRollbackOnly();
			throw tdse;
		}
		return result;
	}

	public KLMCertificate[] searchCertChainMeta(KLMKey privateKey)
			throws TklmDataStoreException {
		// Throws directly without marking the transaction, unlike createTemplateMeta. The same
		// holds for the other methods that only throw UnsupportedOperationException.
		throw new UnsupportedOperationException("Unimplemented method");
	}

	public KLMCertificate[] searchCertChainMeta(String privateKeyAlias)
			throws TklmDataStoreException {
		throw new UnsupportedOperationException("Unimplemented method");
	}

	public KLMCertificate searchCertificateMeta(String certificateAlias,
			KLMKeyStore keyStore) throws TklmDataStoreException {
		throw new UnsupportedOperationException("Unimplemented method");
	}

	public KLMCertificate[] searchCertificates(String certificateAlias)
			throws TklmDataStoreException {
		throw new UnsupportedOperationException("Unimplemented method");
	}

	public Collection<KLMCertificate> searchCertificatesMeta(
			KLMCertificate certificateTemplate) throws TklmDataStoreException {
		Collection<KLMCertificate> result = null;
		try {
			// Forwards with null device-type names. The two-argument overload does the entity call
			// and its own rollback marking.
			result = searchCertificatesMeta(certificateTemplate, null);
		} catch (TklmDataStoreException tdse) {
			mySessionCtx.setRollbackOnly();
			throw tdse;
		}
		return result;
	}
	
	public Collection<KLMClientCertificate> searchClientCertificatesMeta(
			KLMClientCertificate clientCertTemplate) throws TklmDataStoreException {
		Collection<KLMClientCertificate> result = null;
		try {
			// Forwards with null device-type names to the overload that calls
			// searchClientCertificateByTemplate.
			result = searchClientCertificatesMeta(clientCertTemplate, null);
		} catch (TklmDataStoreException tdse) {
			mySessionCtx.setRollbackOnly();
			throw tdse;
		}
		return result;
	}

	public Collection<KLMClientCertificate> searchClientCertificatesMeta(
			KLMClientCertificate clientCertTemplate, int offset, int count, String sortCol,
			Map<String, String> filters, boolean needCount, 
            CountHolder cntHolder) throws TklmDataStoreException {
		Collection<KLMClientCertificate> result = null;
		try {
			// Adds null device-type names and forwards paging, sort column, filters and the count
			// request. cntHolder goes through untouched, so any count the entity records reaches
			// the caller through that same object.
			result = searchClientCertificatesMeta(clientCertTemplate, null, offset, 
			        count, sortCol, filters, needCount, cntHolder);
		} catch (TklmDataStoreException tdse) {
			mySessionCtx.setRollbackOnly();
			throw tdse;
		}
		return result;
	}
	
	public KLMCertificate[] searchCertificatesMeta(String certificateAlias)
			throws TklmDataStoreException {
		throw new UnsupportedOperationException("Unimplemented method");
	}

	/**
	 * This overload takes a single key state. The array form below also filters by key type and
	 * caps the number of keys.
	 */
	public Collection<KLMKey> searchKeysInKeyStore(String keyStoreName,
			String keyAlias, int keyState) throws TklmDataStoreException {
		Collection<KLMKey> klmKeys = null;
		try {
			KeyMetaDataEntity keyMetaDataEntity = KeyMetaDataEntity
					.getInstance();
			klmKeys = keyMetaDataEntity.searchKeysInKeyStore(keyStoreName,
					keyAlias, keyState);
		} catch (TklmDataStoreException tdse) {
			mySessionCtx.setRollbackOnly();
			throw tdse;
		}
		return klmKeys;
	}

	public List<KLMKey> searchKeysInKeyStore(String keyStoreName, String keyAlias,
			int[] keyState, String[] keyType, int numOfKeys)
			throws TklmDataStoreException {
		List<KLMKey> klmKeys = null;
		try {
			KeyMetaDataEntity keyMetaDataEntity = KeyMetaDataEntity
					.getInstance();
			// Passes null device-type names and false as the last flag. The UsingAliasPattern
			// variants call the same entity method with true, and that flag is the only difference
			// between them.
			klmKeys = keyMetaDataEntity.searchKeysInKeyStore(keyStoreName, keyAlias,
					keyState, keyType, numOfKeys, null, false);
		} catch (TklmDataStoreException tdse) {
			mySessionCtx.setRollbackOnly();
			throw tdse;
		}
		return klmKeys;
	}

	public Collection<KLMCertificate> searchCertsInKeyStore(String keyStoreName,
			String certAlias, int certState) throws TklmDataStoreException {
		Collection<KLMCertificate> result = null;
		try {
			// Forwards with null device-type names to the four-argument overload at the end of
			// this group.
			result = searchCertsInKeyStore(keyStoreName, certAlias,
					certState, null);
		} catch (TklmDataStoreException tdse) {
			mySessionCtx.setRollbackOnly();
			throw tdse;
		}
		return result;
	}

	public Collection<KLMKey> searchKeysMeta(KLMKey keyTemplate)
			throws TklmDataStoreException {
		Collection<KLMKey> result = null;
		try {
			// Passes null device-type names to the overload that calls searchKeyByTemplate.
			result = searchKeysMeta(keyTemplate, null);
		} catch (TklmDataStoreException tdse) {
			mySessionCtx.setRollbackOnly();
			throw tdse;
		}
		return result;
	}

	public Collection<KLMKey> searchKeysMeta(KLMKey keyTemplate, int offset, int count) throws TklmDataStoreException {
		Collection<KLMKey> result = null;
		try {
			// Adds null device-type names and forwards offset and count to the overload below.
			result = searchKeysMeta(keyTemplate, null, offset, count);
		} catch (TklmDataStoreException tdse) {
			mySessionCtx.setRollbackOnly();
			throw tdse;
		}
		return result;
	}
	
	public Collection<KLMKey> searchKeysMeta(KLMKey keyTemplate, String[] deviceTypeNames, int offset, int count)
			throws TklmDataStoreException {
		Collection<KLMKey> klmKeys = null;
		try {
			KeyMetaDataEntity keyMetaDataEntity = KeyMetaDataEntity
					.getInstance();
			// The template, device-type filter and paging values go straight to
			// searchKeyByTemplate.
			klmKeys = keyMetaDataEntity.searchKeyByTemplate(keyTemplate, deviceTypeNames, offset, count);
		} catch (TklmDataStoreException tdse) {
			mySessionCtx.setRollbackOnly();
			throw tdse;
		}
		return klmKeys;
	}

	public Collection<KLMGroup> searchGroups(KLMGroup groupTemplate, boolean populateMembers)
			throws TklmDataStoreException {
		Collection<KLMGroup> klmGroup = null;
		try {
			GroupEntity groupEntity = GroupEntity.getInstance();
			// Passes null device-type names to searchByTemplate. populateMembers asks the entity
			// whether to fill in group members.
			klmGroup = groupEntity.searchByTemplate(groupTemplate, populateMembers, null);
		} catch (TklmDataStoreException tdse) {
			mySessionCtx.setRollbackOnly();
			throw tdse;
		}
		return klmGroup;
	}

	public List<KLMKey> searchKeysInGroup(String groupId, String aliasPrefix, int numOfKeys)
			throws TklmDataStoreException {
		List<KLMKey> members = null;
		try {
			KeyMetaDataEntity kmde = KeyMetaDataEntity.getInstance();
			// numOfKeys is passed on to the entity as the key limit.
			members = kmde.searchKeysInGroup(groupId, aliasPrefix, numOfKeys);
		} catch (TklmDataStoreException tdse) {
			mySessionCtx.setRollbackOnly();
			throw tdse;
		}
		return members;
	}

	public List<KLMKey> searchKeysInGroup(String groupId, String aliasPrefix, 
            int offset, int numOfKeys, boolean needCount, 
            CountHolder cntHolder) throws TklmDataStoreException {
		List<KLMKey> members = null;
		try {
			KeyMetaDataEntity kmde = KeyMetaDataEntity.getInstance();
			// Paged form: offset, limit, needCount and cntHolder all go to the entity unchanged.
			members = kmde.searchKeysInGroup(groupId, aliasPrefix, 
			        offset, numOfKeys, needCount, cntHolder);
		} catch (TklmDataStoreException tdse) {
			mySessionCtx.setRollbackOnly();
			throw tdse;
		}
		return members;
	}

	public Boolean isOneKeyInNonCompromisedState(String groupId, int numOfKeys)
			throws TklmDataStoreException {
		// The false starting value is always replaced, because the call below either returns a
		// value or throws.
		Boolean isOneKeyInNonCompromisedState = Boolean.valueOf(false);
		try {
			KeyMetaDataEntity kmde = KeyMetaDataEntity.getInstance();
			isOneKeyInNonCompromisedState = kmde.isOneKeyInNonCompromisedState(groupId,numOfKeys);
	
		} catch (TklmDataStoreException tdse) {
			mySessionCtx.setRollbackOnly();
			throw tdse;
		}
		return isOneKeyInNonCompromisedState;
	}

	public Collection<String> findGroupMembers(String groupId)
			throws TklmDataStoreException {
		Collection<String> members = null;
		try {
			GroupEntity groupEntity = GroupEntity.getInstance();
			// Returns the member IDs that GroupEntity.findAllMembers finds for the group.
			members = groupEntity.findAllMembers(groupId);
		} catch (TklmDataStoreException tdse) {
			mySessionCtx.setRollbackOnly();
			throw tdse;
		}
		return members;
	}

	public int getKeyCountInGroup(String groupId, String aliasPrefix)
			throws TklmDataStoreException {
		int count = 0;
		try {
			GroupEntity groupEntity = GroupEntity.getInstance();
			// The count is the member count of the group as reported by
			// GroupEntity.getMemberCountInGroup.
			count = groupEntity.getMemberCountInGroup(groupId);
		} catch (TklmDataStoreException tdse) {
			mySessionCtx.setRollbackOnly();
			throw tdse;
		}
		return count;
	}

	public KLMGroup lookupGroup(String groupId) throws TklmDataStoreException {
		KLMGroup group = null;
		try {
			GroupEntity groupEntity = GroupEntity.getInstance();
			// Single group fetched by its ID.
			group = groupEntity.lookup(groupId);
		} catch (TklmDataStoreException tdse) {
			mySessionCtx.setRollbackOnly();
			throw tdse;
		}
		return group;
	}

	public void updateGroup(String uuid, KLMGroup groupChanges)
			throws TklmDataStoreException {
		try {
			GroupEntity ge = GroupEntity.getInstance();
			// The change object and UUID go to GroupEntity.update. Any version checking is up to
			// the entity.
			ge.update(uuid, groupChanges);
		} catch (TklmDataStoreException tdse) {
			mySessionCtx.setRollbackOnly();
			throw tdse;
		}
	}

	public KLMTemplate[] searchTemplateMeta(String parameterName,
			String parameterType) throws TklmDataStoreException {
		throw new UnsupportedOperationException("Unimplemented method");
	}

	public TklmTemplate searchTemplateMetaByName(String tempName)
			throws TklmDataStoreException {
		TklmTemplate klmTemplate = null;
		try {
			TemplateMetaDataEntity templateMetaDataEntity = TemplateMetaDataEntity
					.getInstance();
			// Returns the server-side TklmTemplate type, not the KLMTemplate type taken by the
			// unimplemented template methods.
			klmTemplate = templateMetaDataEntity.searchByName(tempName);
		} catch (TklmDataStoreException tdse) {
			mySessionCtx.setRollbackOnly();
			throw tdse;
		}
		return klmTemplate;
	}

	public void setSessionContext(SessionContext ctx) {
		// Called by the container before any business method. The rollback handling in the other
		// methods depends on it.
		mySessionCtx = ctx;
	}

	public String testA(String msg) {
		// Touches no data store. It returns the prefix, the current time from Date.toString() and
		// the message. For example, a call with "hi" returns "testA: " followed by the time and ",
		// message: hi".
		return "testA: " + (new Date()).toString() + ", message: " + msg;
	}

	public String testB(String msg) {
		// Same as testA, with the prefix "testB: ".
		return "testB: " + (new Date()).toString() + ", message: " + msg;
	}

	public void updateCertificateMeta(String uuid,
			KLMCertificate certificateChanges) throws TklmDataStoreException {
		try {
			CertificateMetaDataEntity cmde = CertificateMetaDataEntity
					.getInstance();
			// The change object and UUID go to CertificateMetaDataEntity.update.
			// removeCertificateMaterial relies on this path.
			cmde.update(uuid, certificateChanges);
		} catch (TklmDataStoreException tdse) {
			mySessionCtx.setRollbackOnly();
			throw tdse;
		}
	}

	public TklmStoreStatus[] updateCertificatesMeta(
			KLMCertificate certificateTemplate,
			KLMCertificate certificateModifiedAttrs) {
		throw new UnsupportedOperationException("Unimplemented method");
	}

	public void updateKeyMeta(String uuid, KLMKey keyChanges)
			throws TklmDataStoreException {
		try {
			KeyMetaDataEntity cmde = KeyMetaDataEntity.getInstance();
			// removeKeyMaterial calls this with a change object that carries only the stored
			// version and the empty-key-data flag.
			cmde.update(uuid, keyChanges);
		} catch (TklmDataStoreException tdse) {
			mySessionCtx.setRollbackOnly();
			throw tdse;
		}
	}

	public void updateKeyStoreMeta(String uuid, KLMKeyStore keyStoreChanges)
			throws TklmDataStoreException {
		try {
			KeyStoreMetaDataEntity cmde = KeyStoreMetaDataEntity.getInstance();
			// The key store is identified by UUID here, although deleteKeyStoreMeta and
			// getKeyStoreMeta use its name.
			cmde.update(uuid, keyStoreChanges);
		} catch (TklmDataStoreException tdse) {
			mySessionCtx.setRollbackOnly();
			throw tdse;
		}
	}

	public void updateDeviceMeta(String uuid, KLMDevice deviceChanges)
			throws TklmDataStoreException {
		try {
			DeviceMetaDataEntity cmde = DeviceMetaDataEntity.getInstance();
			// Device updates are forwarded by UUID with the change object unchanged.
			cmde.update(uuid, deviceChanges);
		} catch (TklmDataStoreException tdse) {
			mySessionCtx.setRollbackOnly();
			throw tdse;
		}
	}

	public void updateTemplateMeta(KLMTemplate kLMTemplate)
			throws TklmDataStoreException {
		throw new UnsupportedOperationException("Unimplemented method");
	}

	/**
	 * Returns the audit record's UUID read after create, or null when the argument is null.
	 */
	public String createDeviceAuditMeta(KLMDeviceAudit deviceAudit)
			throws TklmDataStoreException {
		try {
			DeviceAuditMetaDataEntity deviceAuditMetaDataEntity = DeviceAuditMetaDataEntity
					.getInstance();
			deviceAuditMetaDataEntity.create(deviceAudit);
		} catch (TklmDataStoreException tdse) {
			mySessionCtx.setRollbackOnly();
			throw tdse;
		}
		if (deviceAudit != null) {
			return deviceAudit.getUuid();
		} else {
			return null;
		}
	}

	public KLMDeviceAudit lookupDeviceAuditMeta(String deviceAuditId)
			throws TklmDataStoreException {
		KLMDeviceAudit klmDeviceAudit = null;
		try {
			DeviceAuditMetaDataEntity deviceAuditMetaDataEntity = DeviceAuditMetaDataEntity
					.getInstance();
			// Single audit record fetched by its ID.
			klmDeviceAudit = deviceAuditMetaDataEntity
					.lookup(deviceAuditId);
		} catch (TklmDataStoreException tdse) {
			mySessionCtx.setRollbackOnly();
			throw tdse;
		}
		return klmDeviceAudit;
	}

	public Collection<KLMDeviceAudit> searchDeviceAuditMeta(
			KLMDeviceAudit searchTemplate) throws TklmDataStoreException {
		// Caps the result at 2000 records by calling the two-argument overload with
		// Integer.valueOf(2000).
		return searchDeviceAuditMeta(searchTemplate, Integer.valueOf(2000));
	}

	public Collection<KLMDeviceAudit> searchDeviceAuditMeta(
			KLMDeviceAudit searchTemplate, Integer outputCount)
			throws TklmDataStoreException {
		Collection<KLMDeviceAudit> deviceAudits = null;
		try {
			DeviceAuditMetaDataEntity deviceAuditMetaDataEntity = DeviceAuditMetaDataEntity
					.getInstance();
			// outputCount is unboxed with intValue(), so a null Integer throws
			// NullPointerException before the entity is reached.
			deviceAudits = deviceAuditMetaDataEntity.searchByTemplate(
					searchTemplate, outputCount.intValue());
		} catch (TklmDataStoreException tdse) {
			mySessionCtx.setRollbackOnly();
			throw tdse;
		}
		return deviceAudits;
	}

	public Collection<KLMDeviceAudit> searchDeviceAuditMeta(
			KLMDeviceAudit searchTemplate, int offset, int count)
			throws TklmDataStoreException {
		Collection<KLMDeviceAudit> deviceAudits = null;
		try {
			DeviceAuditMetaDataEntity deviceAuditMetaDataEntity = DeviceAuditMetaDataEntity
					.getInstance();
			// Paged form: the entity receives offset and count instead of an output cap.
			deviceAudits = deviceAuditMetaDataEntity.searchByTemplate(
					searchTemplate, offset, count);
		} catch (TklmDataStoreException tdse) {
			mySessionCtx.setRollbackOnly();
			throw tdse;
		}
		return deviceAudits;
	}

	public void deleteDeviceAuditMeta(String uuid)
			throws TklmDataStoreException {
		try {
			DeviceAuditMetaDataEntity deviceAuditMetaDataEntity = DeviceAuditMetaDataEntity
					.getInstance();
			// Deletes one audit record by UUID.
			deviceAuditMetaDataEntity.delete(uuid);
		} catch (TklmDataStoreException tdse) {
			mySessionCtx.setRollbackOnly();
			throw tdse;
		}
	}

	public Collection<KLMDeviceAudit> searchLatestDeviceAuditMetaForDevice(
			String deviceSerialNumber) throws TklmDataStoreException {
		Collection<KLMDeviceAudit> result = null;
		try {
			DeviceAuditMetaDataEntity deviceAuditMetaDataEntity = DeviceAuditMetaDataEntity
					.getInstance();
			// The entity looks up the latest audit entries by device serial number.
			result = deviceAuditMetaDataEntity
					.getLatestKeyForDevice(deviceSerialNumber);
		} catch (TklmDataStoreException tdse) {
			mySessionCtx.setRollbackOnly();
			throw tdse;
		}
		return result;
	}

	public int getKeyCountInKeyStore(String keystoreName,
			String keyAliasPattern, int[] keyState, String[] keyType)
			throws TklmDataStoreException {

		int count = -1;
		try {
			// Forwards with null device-type names to the five-argument overload. The -1 default
			// is never returned, because that call either returns or throws.
			count = getKeyCountInKeyStore(keystoreName, keyAliasPattern,
					keyState, keyType, null);
		} catch (TklmDataStoreException tdse) {
			mySessionCtx.setRollbackOnly();
			throw tdse;
		}
		return count;
	}

	public List<KLMCertificate> searchToBeExpiredCertificates(Date startDate,
			Date endDate, String owner, Integer notify, int numOfCerts,
			String deviceTypeName) throws TklmDataStoreException {
		List<KLMCertificate> certList = null;
		try {
			CertificateMetaDataEntity cmde = CertificateMetaDataEntity
					.getInstance();
			// This overload filters by one device-type name. The overload further down takes an
			// array of names.
			certList = cmde.searchToBeExpiredCertificate(startDate, endDate,
					owner, notify, numOfCerts, deviceTypeName);
		} catch (TklmDataStoreException tdse) {
			mySessionCtx.setRollbackOnly();
			throw tdse;
		}
		return certList;
	}

	public List<KLMKeyGroup> searchKeyGroups(int percentage)
			throws TklmDataStoreException {
		// Passes null device-type IDs to the two-argument overload.
		return searchKeyGroups(percentage, null);
	}

	public int addDeviceTypeAttribute(int deviceTypeId, String attributeName,
			String attributeValue) throws TklmDataStoreException {
		int result = -1;
		try {
			// The -1 default is only a placeholder. The entity's return value or its exception
			// always replaces it.
			result = DeviceTypeEntity.getInstance().addDeviceTypeAttribute(
					deviceTypeId, attributeName, attributeValue);
		} catch (TklmDataStoreException tdse) {
			mySessionCtx.setRollbackOnly();
			throw tdse;
		}
		return result;
	}

	public int addDeviceTypeAttribute(int deviceTypeId, int version,
			String attributeName, String attributeValue)
			throws TklmDataStoreException {
		int result = -1;
		try {
			// Same as the overload above, with a version number passed to the entity as well.
			result = DeviceTypeEntity.getInstance().addDeviceTypeAttribute(
					deviceTypeId, version, attributeName, attributeValue);
		} catch (TklmDataStoreException tdse) {
			mySessionCtx.setRollbackOnly();
			throw tdse;
		}
		return result;
	}

	public void updateDeviceTypeAttribute(int deviceTypeId,
			String attributeName, String newAttributeValue)
			throws TklmDataStoreException {
		try {
			// Changes the value of an existing device-type attribute through DeviceTypeEntity.
			DeviceTypeEntity.getInstance().updateDeviceTypeAttribute(
					deviceTypeId, attributeName, newAttributeValue);
		} catch (TklmDataStoreException tdse) {
			mySessionCtx.setRollbackOnly();
			throw tdse;
		}
	}

	public int removeDeviceTypeAttribute(int deviceTypeId, String attributeName)
			throws TklmDataStoreException {
		int result = -1;
		try {
			// Returns the entity's result for the removal. The -1 starting value never reaches the
			// caller.
			result = DeviceTypeEntity.getInstance().removeDeviceTypeAttribute(
					deviceTypeId, attributeName);
		} catch (TklmDataStoreException tdse) {
			mySessionCtx.setRollbackOnly();
			throw tdse;
		}
		return result;
	}

	public int removeDeviceTypeAttribute(int deviceTypeId, int version,
			String attributeName) throws TklmDataStoreException {
		int result = -1;
		try {
			// Versioned form of attribute removal.
			result = DeviceTypeEntity.getInstance().removeDeviceTypeAttribute(
					deviceTypeId, version, attributeName);
		} catch (TklmDataStoreException tdse) {
			mySessionCtx.setRollbackOnly();
			throw tdse;
		}
		return result;
	}

	public Properties getDeviceTypeAttributes(int deviceTypeId)
			throws TklmDataStoreException {
		Properties result = null;
		try {
			// Returns all attributes of the device type as a Properties object built by the
			// entity.
			result = DeviceTypeEntity.getInstance().getDeviceTypeAttributes(
					deviceTypeId);
		} catch (TklmDataStoreException tdse) {
			mySessionCtx.setRollbackOnly();
			throw tdse;
		}
		return result;
	}

	public KLMDeviceType createDeviceType(KLMDeviceType deviceType)
			throws TklmDataStoreException {
		KLMDeviceType result = null;
		try {
			// Returns the object that DeviceTypeEntity.create gives back, which may differ from
			// the argument.
			result = DeviceTypeEntity.getInstance().create(deviceType);
		} catch (TklmDataStoreException tdse) {
			mySessionCtx.setRollbackOnly();
			throw tdse;
		}
		return result;
	}

	public void deleteDeviceType(int deviceTypeId)
			throws TklmDataStoreException {
		try {
			// Deletes the device type by its numeric ID.
			DeviceTypeEntity.getInstance().delete(deviceTypeId);
		} catch (TklmDataStoreException tdse) {
			mySessionCtx.setRollbackOnly();
			throw tdse;
		}
	}

	public KLMDeviceType lookupDeviceType(int deviceTypeId)
			throws TklmDataStoreException {
		KLMDeviceType result = null;
		try {
			// Looks up by numeric ID. The overload below takes the type's name.
			result = DeviceTypeEntity.getInstance().lookup(deviceTypeId);
		} catch (TklmDataStoreException tdse) {
			mySessionCtx.setRollbackOnly();
			throw tdse;
		}
		return result;
	}

	public KLMDeviceType lookupDeviceType(String deviceType)
			throws TklmDataStoreException {
		KLMDeviceType result = null;
		try {
			// Lookup by name. The machine and license methods use this to turn a family name into
			// an instance ID.
			result = DeviceTypeEntity.getInstance().lookup(deviceType);
		} catch (TklmDataStoreException tdse) {
			mySessionCtx.setRollbackOnly();
			throw tdse;
		}
		return result;
	}

	public Collection<KLMDeviceType> searchDeviceTypeByTemplate(
			KLMDeviceType searchTemplate) throws TklmDataStoreException {
		Collection<KLMDeviceType> result = null;
		try {
			// Unpaged template search over device types.
			result = DeviceTypeEntity.getInstance().searchByTemplate(
					searchTemplate);
		} catch (TklmDataStoreException tdse) {
			mySessionCtx.setRollbackOnly();
			throw tdse;
		}
		return result;
	}

	public Collection<KLMDeviceType> searchDeviceTypeByTemplate(
			KLMDeviceType searchTemplate, int offset, int count) throws TklmDataStoreException {
		Collection<KLMDeviceType> result = null;
		try {
			// Paged form: offset and count go to the entity.
			result = DeviceTypeEntity.getInstance().searchByTemplate(
					searchTemplate, offset, count);
		} catch (TklmDataStoreException tdse) {
			mySessionCtx.setRollbackOnly();
			throw tdse;
		}
		return result;
	}
	
	public Collection<KLMDeviceType> searchDeviceTypeByTemplate(
			KLMDeviceType searchTemplate, int offset, int count, String sortCol,
			Map<String, String> filters, boolean needCount, 
            com.ibm.tklm.server.api.rest.CountHolder cntHolder) throws TklmDataStoreException {
		Collection<KLMDeviceType> result = null;
		try {
			// The sort column, filters, count request and cntHolder all pass straight through.
			result = DeviceTypeEntity.getInstance().searchByTemplate(
					searchTemplate, offset, count, sortCol, filters, needCount, cntHolder);
		} catch (TklmDataStoreException tdse) {
			mySessionCtx.setRollbackOnly();
			throw tdse;
		}
		return result;
	}
	
	public Collection<KLMCertificate> searchCertificatesMetaWithPrivateKey(
			KLMCertificate certificateTemplate) throws TklmDataStoreException {
		Collection<KLMCertificate> klmCert = null;
		try {
			CertificateMetaDataEntity certMetaDataEntity = CertificateMetaDataEntity
					.getInstance();
			// Passes null device-type names. The overloads further down take a name array and
			// paging.
			klmCert = certMetaDataEntity
					.searchCertificateWithPrivateKeyByTemplate(
							certificateTemplate, null);
		} catch (TklmDataStoreException tdse) {
			mySessionCtx.setRollbackOnly();
			throw tdse;
		}
		return klmCert;
	}

	public int countDevicesReferencingCertificate(String certAlias,
			int deviceTypeId) throws TklmDataStoreException {
		int result = -1;
		try {
			// Counts are computed by DeviceTypeEntity for the given certificate alias and device
			// type. The -1 default is never returned.
			result = DeviceTypeEntity.getInstance()
					.countDevicesReferencingCertificate(certAlias, deviceTypeId);
		} catch (TklmDataStoreException tdse) {
			mySessionCtx.setRollbackOnly();
			throw tdse;
		}
		return result;
	}

	public int countDevicesReferencingKey(String keyAlias, int deviceTypeId)
			throws TklmDataStoreException {
		int result = -1;
		try {
			// The same counting pattern, for a key alias.
			result = DeviceTypeEntity.getInstance().countDevicesReferencingKey(
					keyAlias, deviceTypeId);
		} catch (TklmDataStoreException tdse) {
			mySessionCtx.setRollbackOnly();
			throw tdse;
		}
		return result;
	}

	public int countDevicesReferencingKeyGroup(String keyGroupName,
			int deviceTypeId) throws TklmDataStoreException {
		int deviceCount = -1;
		try {
			// The same counting pattern, for a key group name.
			deviceCount = DeviceTypeEntity.getInstance()
					.countDevicesReferencingKeyGroup(keyGroupName, deviceTypeId);
		} catch (TklmDataStoreException tdse) {
			mySessionCtx.setRollbackOnly();
			throw tdse;
		}
		return deviceCount;
	}

	public Collection<KLMCertificate> searchCertificatesByFilter(
			TklmSearchParameters searchParams) throws TklmDataStoreException {
		Collection<KLMCertificate> result = null;
		try {
			// The search parameters go to CertificateMetaDataEntity.searchByFilter unchanged.
			result = CertificateMetaDataEntity.getInstance().searchByFilter(
					searchParams);
		} catch (TklmDataStoreException tdse) {
			mySessionCtx.setRollbackOnly();
			throw tdse;
		}
		return result;
	}

	public Collection<KLMCertificate> searchCertsInKeyStore(String keyStoreName,
			String certAlias, int certState, String[] deviceTypeNames)
			throws TklmDataStoreException {
		Collection<KLMCertificate> result = null;
		try {
			CertificateMetaDataEntity certificateMetaDataEntity = CertificateMetaDataEntity
					.getInstance();
			// This is the overload that the three-argument searchCertsInKeyStore calls with null
			// names.
			result = certificateMetaDataEntity.searchCertsInKeyStore(
					keyStoreName, certAlias, certState, deviceTypeNames);
		} catch (TklmDataStoreException tdse) {
			mySessionCtx.setRollbackOnly();
			throw tdse;
		}
		return result;
	}

	public Collection<KLMCertificate> searchCertificatesMeta(
			KLMCertificate certificateTemplate, String[] deviceTypeNames)
			throws TklmDataStoreException {
		Collection<KLMCertificate> result = null;
		try {
			CertificateMetaDataEntity certMetaDataEntity = CertificateMetaDataEntity
					.getInstance();
			// The overloads that take no device-type names end up here with null.
			result = certMetaDataEntity.searchCertificateByTemplate(
					certificateTemplate, deviceTypeNames);
		} catch (TklmDataStoreException tdse) {
			mySessionCtx.setRollbackOnly();
			throw tdse;
		}
		return result;
	}

    public Collection<KLMClientCertificate> searchClientCertificatesMeta(
            KLMClientCertificate clientCertTemplate, String[] deviceTypeNames)
            throws TklmDataStoreException {
        Collection<KLMClientCertificate> result = null;
        try {
            CertificateMetaDataEntity certMetaDataEntity = CertificateMetaDataEntity
                    .getInstance();
            // The two-argument client-certificate search that the template-only overload calls.
            result = certMetaDataEntity.searchClientCertificateByTemplate(
                    clientCertTemplate, deviceTypeNames);
        } catch (TklmDataStoreException tdse) {
            mySessionCtx.setRollbackOnly();
            throw tdse;
        }
        return result;
    }
	
	public Collection<KLMClientCertificate> searchClientCertificatesMeta(
            KLMClientCertificate clientCertTemplate, String[] deviceTypeNames, int offset, int count,
            String sortCol, Map<String, String> filters, boolean needCount, 
            com.ibm.tklm.server.api.rest.CountHolder cntHolder) throws TklmDataStoreException {
	    String METHOD_NAME =  "searchClientCertificatesMeta";
	    // Records entry with the paging and filter arguments. The template itself is not part of
	    // the logged array.
	    debug.entry("klmapi", CLASS_NAME, METHOD_NAME,
                new Object[]{deviceTypeNames, offset, count, sortCol, filters});
        Collection<KLMClientCertificate> result = null;
        try {
            CertificateMetaDataEntity certMetaDataEntity = CertificateMetaDataEntity
                    .getInstance();
            result = certMetaDataEntity.searchClientCertificateByTemplate(
                    clientCertTemplate, deviceTypeNames, offset, count, sortCol, filters, needCount, cntHolder);
        } catch (TklmDataStoreException tdse) {
            mySessionCtx.setRollbackOnly();
            throw tdse;
        }
        return result;
    }

    public Collection<KLMCertificate> searchCertificatesMetaWithPrivateKey(
            KLMCertificate certificateTemplate, String[] deviceTypeNames)
            throws TklmDataStoreException {
        Collection<KLMCertificate> result = null;
        try {
            CertificateMetaDataEntity certMetaDataEntity = CertificateMetaDataEntity
                    .getInstance();
            // The three-parameter search with device-type names, without paging.
            result = certMetaDataEntity
                    .searchCertificateWithPrivateKeyByTemplate(
                            certificateTemplate, deviceTypeNames);
        } catch (TklmDataStoreException tdse) {
            mySessionCtx.setRollbackOnly();
            throw tdse;
        }
        return result;
    }

    public Collection<KLMCertificate> searchCertificatesMetaWithPrivateKey(
			KLMCertificate certificateTemplate, String[] deviceTypeNames, int offSet, int numRecords)
			throws TklmDataStoreException {
		Collection<KLMCertificate> result = null;
		try {
			CertificateMetaDataEntity certMetaDataEntity = CertificateMetaDataEntity
					.getInstance();
			// Adds offset and record count to the private-key certificate search.
			result = certMetaDataEntity
					.searchCertificateWithPrivateKeyByTemplate(
							certificateTemplate, deviceTypeNames, offSet, numRecords);
		} catch (TklmDataStoreException tdse) {
			mySessionCtx.setRollbackOnly();
			throw tdse;
		}
		return result;
	}
    
    public Collection<KLMCertificate> searchCertificatesMetaWithPrivateKey(
            KLMCertificate certificateTemplate, String[] deviceTypeNames, int offSet, 
            int numRecords, String sortCol,
            Map<String, String> filters, boolean needCount, 
            com.ibm.tklm.server.api.rest.CountHolder cntHolder) 
            throws TklmDataStoreException {
        Collection<KLMCertificate> result = null;
        try {
            CertificateMetaDataEntity certMetaDataEntity = CertificateMetaDataEntity
                    .getInstance();
            // The fully parameterised private-key certificate search.
            result = certMetaDataEntity
                    .searchCertificateWithPrivateKeyByTemplate(
                            certificateTemplate, deviceTypeNames, offSet, numRecords, 
                            sortCol, filters, needCount, cntHolder);
        } catch (TklmDataStoreException tdse) {
            mySessionCtx.setRollbackOnly();
            throw tdse;
        }
        return result;
    }

    public List<KLMCertificate> searchToBeExpiredCertificates(Date startDate,
			Date endDate, String owner, Integer notify, int numOfCerts,
			String[] deviceTypeNames) throws TklmDataStoreException {
		List<KLMCertificate> result = null;
		try {
			CertificateMetaDataEntity cmde = CertificateMetaDataEntity
					.getInstance();
			// Same search as the single-name overload, but filtered by an array of device-type
			// names.
			result = cmde.searchToBeExpiredCertificate(startDate, endDate,
					owner, notify, numOfCerts, deviceTypeNames);
		} catch (TklmDataStoreException tdse) {
			mySessionCtx.setRollbackOnly();
			throw tdse;
		}
		return result;
	}
	
	public List<KLMCertificate> searchToBeExpiredCertificates(Date startDate,
            Date endDate, String owner, Integer notify, int numOfCerts,
            String[] deviceTypeNames, int offset, String sortCol, 
            Map<String, String> filters, boolean needCount, 
            com.ibm.tklm.server.api.rest.CountHolder cntHolder) throws TklmDataStoreException {
        List<KLMCertificate> result = null;
        try {
            CertificateMetaDataEntity cmde = CertificateMetaDataEntity
                    .getInstance();
            // Paged, sorted and filtered variant. numOfCerts and offset both go to the entity.
            result = cmde.searchToBeExpiredCertificate(startDate, endDate,
                    owner, notify, numOfCerts, deviceTypeNames, offset, sortCol, 
                    filters, needCount, cntHolder);
        } catch (TklmDataStoreException tdse) {
            mySessionCtx.setRollbackOnly();
            throw tdse;
        }
        return result;
    }

	public List<KLMKey> searchKeysInKeyStore(String keyStoreName, String keyAlias,
			int[] keyState, String[] keyType, int numOfKeys,
			String[] deviceTypeNames) throws TklmDataStoreException {
		List<KLMKey> klmKeys = null;
		try {
			KeyMetaDataEntity keyMetaDataEntity = KeyMetaDataEntity
					.getInstance();
			// Same as the five-argument key search, with device-type names, and false as the last
			// flag.
			klmKeys = keyMetaDataEntity.searchKeysInKeyStore(keyStoreName, keyAlias,
					keyState, keyType, numOfKeys, deviceTypeNames,false);
		} catch (TklmDataStoreException tdse) {
			mySessionCtx.setRollbackOnly();
			throw tdse;
		}
		return klmKeys;		
	}
	
	public List<KLMKey> searchKeysInKeyStoreUsingAliasPattern(String keyStoreName, String keyAliasPattern,
			int[] keyState, String[] keyType, int numOfKeys,
			String[] deviceTypeNames) throws TklmDataStoreException {
		List<KLMKey> klmKeys = null;
		try {
			KeyMetaDataEntity keyMetaDataEntity = KeyMetaDataEntity
					.getInstance();
			// Identical to the overload above except for true as the last flag, which the
			// UsingAliasPattern name ties to pattern matching on the alias.
			klmKeys = keyMetaDataEntity.searchKeysInKeyStore(keyStoreName, keyAliasPattern,
					keyState, keyType, numOfKeys, deviceTypeNames,true);
		} catch (TklmDataStoreException tdse) {
			mySessionCtx.setRollbackOnly();
			throw tdse;
		}
		return klmKeys;
	}
	
	public List<KLMKey> searchKeysInKeyStoreUsingAliasPattern(String keyStoreName, String keyAliasPattern,
			int[] keyState, String[] keyType, int offSet, int numOfKeys,
			String[] deviceTypeNames) throws TklmDataStoreException {
		List<KLMKey> klmKeys = null;
		try {
			KeyMetaDataEntity keyMetaDataEntity = KeyMetaDataEntity
					.getInstance();
			// This entity overload takes offSet before numOfKeys, and the flag comes last.
			klmKeys = keyMetaDataEntity.searchKeysInKeyStore(keyStoreName, keyAliasPattern,
					keyState, keyType, offSet, numOfKeys, deviceTypeNames, true);
		} catch (TklmDataStoreException tdse) {
			mySessionCtx.setRollbackOnly();
			throw tdse;
		}
		return klmKeys;
	}
	
	public List<KLMKey> searchKeysInKeyStoreUsingAliasPattern(String keyStoreName, String keyAliasPattern,
            int[] keyState, String[] keyType, int offSet, int numOfKeys,
            String[] deviceTypeNames, String sortCol, boolean needCount, 
            com.ibm.tklm.server.api.rest.CountHolder cntHolder) throws TklmDataStoreException {
        List<KLMKey> klmKeys = null;
        try {
            KeyMetaDataEntity keyMetaDataEntity = KeyMetaDataEntity
                    .getInstance();
            // Adds sortCol, needCount and cntHolder after the pattern flag.
            klmKeys = keyMetaDataEntity.searchKeysInKeyStore(keyStoreName, keyAliasPattern,
                    keyState, keyType, offSet, numOfKeys, deviceTypeNames, 
                    true, sortCol, needCount, cntHolder);
        } catch (TklmDataStoreException tdse) {
            mySessionCtx.setRollbackOnly();
            throw tdse;
        }
        return klmKeys;
    }

	public Collection<KLMKey> searchKeysMeta(KLMKey keyTemplate,
			String[] deviceTypeNames) throws TklmDataStoreException {
		Collection<KLMKey> klmKeys = null;
		try {
			KeyMetaDataEntity keyMetaDataEntity = KeyMetaDataEntity
					.getInstance();
			// Unpaged key template search with a device-type name filter.
			klmKeys = keyMetaDataEntity.searchKeyByTemplate(keyTemplate,
					deviceTypeNames);
		} catch (TklmDataStoreException tdse) {
			mySessionCtx.setRollbackOnly();
			throw tdse;
		}
		return klmKeys;
	}

	public List<KLMKeyGroup> searchKeyGroups(int percentage, int[] deviceTypeIds)
			throws TklmDataStoreException {
		List<KLMKeyGroup> result = null;

		try {
			GroupEntity ge = GroupEntity.getInstance();
			// Key groups are looked up by percentage and device-type IDs in GroupEntity.
			result = ge.searchKeyGroups(percentage, deviceTypeIds);
		} catch (TklmDataStoreException tdse) {
			mySessionCtx.setRollbackOnly();
			throw tdse;
		}
		return result;
	}
	
	public List<KLMKeyGroup> searchKeyGroups(int percentage, int[] deviceTypeIds, 
			int offset, int count, String sortCol, 
			Map<String, String> filters, boolean needCount, 
			com.ibm.tklm.server.api.rest.CountHolder cntHolder) throws TklmDataStoreException {
		List<KLMKeyGroup> result = null;

		try {
			GroupEntity ge = GroupEntity.getInstance();
			// Paged, sorted and filtered key-group search with an optional count holder.
			result = ge.searchKeyGroups(percentage, deviceTypeIds, 
					offset, count, sortCol, filters, needCount, cntHolder);
		} catch (TklmDataStoreException tdse) {
			mySessionCtx.setRollbackOnly();
			throw tdse;
		}
		return result;
	}

	public Collection<KLMGroup> searchGroups(KLMGroup groupTemplate,
			boolean populateMembers, String[] deviceTypeNames)
			throws TklmDataStoreException {
		Collection<KLMGroup> result = null;
		try {
			GroupEntity groupEntity = GroupEntity.getInstance();
			// Group search with an explicit device-type name filter.
			result = groupEntity.searchByTemplate(groupTemplate,
					populateMembers, deviceTypeNames);
		} catch (TklmDataStoreException tdse) {
			mySessionCtx.setRollbackOnly();
			throw tdse;
		}
		return result;
	}
	
	public Collection<KLMGroup> searchGroups(KLMGroup groupTemplate,
			boolean populateMembers, String[] deviceTypeNames, 
			int offset, int count)
			throws TklmDataStoreException {
		Collection<KLMGroup> result = null;
		try {
			GroupEntity groupEntity = GroupEntity.getInstance();
			// The same group search with offset and count.
			result = groupEntity.searchByTemplate(groupTemplate,
					populateMembers, deviceTypeNames, offset, count);
		} catch (TklmDataStoreException tdse) {
			mySessionCtx.setRollbackOnly();
			throw tdse;
		}
		return result;
	}
	
	public Collection<KLMGroup> searchGroups(KLMGroup groupTemplate,
			boolean populateMembers, String[] deviceTypeNames, 
			int offset, int count, String sortCol, 
			Map<String, String> filters, boolean needCount, 
			com.ibm.tklm.server.api.rest.CountHolder cntHolder) throws TklmDataStoreException {
		Collection<KLMGroup> result = null;
		try {
			GroupEntity groupEntity = GroupEntity.getInstance();
			// The fully parameterised group search.
			result = groupEntity.searchByTemplate(groupTemplate,
					populateMembers, deviceTypeNames, offset, count, sortCol, 
					filters, needCount, cntHolder);
		} catch (TklmDataStoreException tdse) {
			mySessionCtx.setRollbackOnly();
			throw tdse;
		}
		return result;
	}

	public Collection<KLMDevice> searchDevicesMeta(KLMDevice searchTemplate,
			String[] deviceTypeNames) throws TklmDataStoreException {
		Collection<KLMDevice> devices = null;
		try {
			DeviceMetaDataEntity deviceMetaDataEntity = DeviceMetaDataEntity
					.getInstance();
			// The template-only searchDevicesMeta ends up here with null device-type names.
			devices = deviceMetaDataEntity.searchByTemplate(searchTemplate,
					deviceTypeNames);
		} catch (TklmDataStoreException tdse) {
			mySessionCtx.setRollbackOnly();
			throw tdse;
		}
		return devices;
	}

	public Collection<KLMDevice> searchDevicesMeta(KLMDevice searchTemplate,
			String[] deviceTypeNames, int offSet, int numRecords)
			throws TklmDataStoreException {
		Collection<KLMDevice> devices = null;
		try {
			DeviceMetaDataEntity deviceMetaDataEntity = DeviceMetaDataEntity
					.getInstance();
			// Paged device search.
			devices = deviceMetaDataEntity.searchByTemplate(searchTemplate,
					deviceTypeNames, offSet, numRecords);
		} catch (TklmDataStoreException tdse) {
			mySessionCtx.setRollbackOnly();
			throw tdse;
		}
		return devices;
	}

	public Collection<KLMDevice> searchDevicesMeta(KLMDevice searchTemplate,
			String[] deviceTypeNames, int offset, int count, String sortCol,
			Map filters, boolean needCount, CountHolder cntHolder) throws TklmDataStoreException {
		Collection<KLMDevice> devices = null;
		try {
			DeviceMetaDataEntity deviceMetaDataEntity = DeviceMetaDataEntity
					.getInstance();
			// Sorted and filtered device search. filters is a raw Map here, unlike the typed Map
			// in the other paged methods.
			devices = deviceMetaDataEntity.searchByTemplate(searchTemplate,
					deviceTypeNames, offset, count, sortCol, filters, needCount, cntHolder);
		} catch (TklmDataStoreException tdse) {
			mySessionCtx.setRollbackOnly();
			throw tdse;
		}
		return devices;
	}

	public Collection<KLMDevice> searchDevicesMeta(KLMDevice searchTemplate,
			String[] deviceTypeNames, int offset, int count, String sortCol,
			Map filters, boolean needCount, CountHolder cntHolder, boolean caller) throws TklmDataStoreException {
		Collection<KLMDevice> devices = null;
		try {
			DeviceMetaDataEntity deviceMetaDataEntity = DeviceMetaDataEntity
					.getInstance();
			// The entity always receives true as its last argument from this overload.
			devices = deviceMetaDataEntity.searchByTemplate(searchTemplate,
					deviceTypeNames, offset, count, sortCol, filters, needCount, cntHolder, true);
		} catch (TklmDataStoreException tdse) {
			mySessionCtx.setRollbackOnly();
			throw tdse;
		}
		return devices;
	}

	public int getKeyCountInKeyStore(String keystoreName,
			String keyAliasPattern, int[] keyState, String[] keyType,
			String[] deviceTypeNames) throws TklmDataStoreException {
		int count = -1;
		try {
			KeyMetaDataEntity kmde = KeyMetaDataEntity.getInstance();
			// The four-argument getKeyCountInKeyStore ends up here with null device-type names.
			count = kmde.getKeyCountInKeyStore(keystoreName, keyAliasPattern,
					keyState, keyType, deviceTypeNames);
		} catch (TklmDataStoreException tdse) {
			mySessionCtx.setRollbackOnly();
			throw tdse;
		}
		return count;
	}
	/**
	 * Builds a machine identifier from the ID and text and stores it through
	 * MachineMetaDataEntity.
	 */
	public void addMachine(String machineID, String machineText, String familyType)
			throws TklmDataStoreException {
		
		KLMMachineIdentifier mi = new KLMMachineIdentifier();
		mi.setMachineID(machineID);
		mi.setMachineText(machineText);
		// The family type written for a new machine is the fixed value 4.
		int familyTypeInt = 4;
		mi.setFamilyType(familyTypeInt);
		try {
			MachineMetaDataEntity mmde = MachineMetaDataEntity.getInstance();
			mmde.create(mi);
		} catch (TklmDataStoreException tdse) {
			mySessionCtx.setRollbackOnly();
			throw tdse;
		}
	}

	/**
	 * Deletes by UUID when one is given. Otherwise it looks the machine up by its text.
	 */
	public void deleteMachine(String machineUuid, String machineText) throws TklmDataStoreException {

		MachineMetaDataEntity mmde = MachineMetaDataEntity.getInstance();
		
		try {

			if (machineUuid == null) {
				KLMMachineIdentifier mi = new KLMMachineIdentifier();
				mi.setMachineText(machineText);
				MachineMetaDataSearch mmds = MachineMetaDataSearch.getInstance();
				// The template carries only the machine text, so the search matches on that field.
				Collection<KLMMachineIdentifier> mir = mmds.searchByTemplate(mi);
				// Only the first match is deleted. When nothing matches, the method returns
				// without error and deletes nothing.
				if (mir!=null && !mir.isEmpty()) {
					Iterator miriter = mir.iterator();
					KLMMachineIdentifier mirout = (KLMMachineIdentifier) miriter.next();
					mmde.delete(mirout.getUuid());
				}
			} else {
				mmde.delete(machineUuid);
			}
			
		} catch (TklmDataStoreException tdse) {
			mySessionCtx.setRollbackOnly();
			throw tdse;
		}
	}
	
	/**
	 * Builds a change object with only the fields supplied. A null text or family type leaves that
	 * field unset, so the entity receives no value for it.
	 */
	public void updateMachine(String machineUuid, String machineText, String familyType) throws TklmDataStoreException {

		MachineMetaDataUpdate mmdu = MachineMetaDataUpdate.getInstance();
		KLMMachineIdentifier machID = new KLMMachineIdentifier();
		machID.setUuid(machineUuid);
		if (machineText != null) {
			machID.setMachineText(machineText);
		}
		if (familyType != null) {
			// The family type arrives as a device-type name and is stored as that type's instance
			// ID. An unknown name leaves the family type unset.
			KLMDeviceType type = DeviceTypeEntity.getInstance().lookup(familyType);
			if (type != null ) { 
               machID.setFamilyType(type.getInstanceId());
			}
		}
		MachineMetaDataSearch mds = MachineMetaDataSearch.getInstance();
		// These lookups run outside the try below. A data-store failure from them propagates
		// without setRollbackOnly.
		KLMMachineIdentifier test = mds.lookup(machineUuid);
		try {
		// Copies the stored record's version into the change object before the update. If no
		// machine has this UUID, nothing is updated and no error is raised.
		if (test != null) {		
		int version = test.getVersion();
		machID.setVersion(version);
		mmdu.update(machineUuid, machID);
		}
		
		} catch (TklmDataStoreException tdse) {
			mySessionCtx.setRollbackOnly();
			throw tdse;
		}
	}

	/**
	 * Links a device to a machine found by machine ID or, when the ID is null, by machine text.
	 * Only the first match is used.
	 */
	@SuppressWarnings("unchecked")
	public void addDevice(String deviceUuid, String machineID, String machineText, boolean pendingAuto)
			throws TklmDataStoreException {
		MachineDeviceFactory mdf = MachineDeviceFactory.getInstance();
		MachineMetaDataSearch mds = MachineMetaDataSearch.getInstance();
		String machUUID = null;

		// The machine ID takes precedence. The text is used only when the ID is null, even if the
		// ID search finds nothing.
		if (machineID != null ) {
			KLMMachineIdentifier mid = new KLMMachineIdentifier();
			mid.setMachineID(machineID);
			Collection<KLMMachineIdentifier> midCol = mds.searchByTemplate(mid);
			if (midCol != null && !midCol.isEmpty()) {
				Iterator miriter = midCol.iterator();
				KLMMachineIdentifier mirout = (KLMMachineIdentifier) miriter
						.next();
				machUUID = mirout.getUuid();
			}
		} else if (machineText != null ) {
			KLMMachineIdentifier mid = new KLMMachineIdentifier();
			mid.setMachineText(machineText);
			Collection<KLMMachineIdentifier> midCol = mds.searchByTemplate(mid);
			if (midCol != null && !midCol.isEmpty()) {
				Iterator miriter = midCol.iterator();
				KLMMachineIdentifier mirout = (KLMMachineIdentifier) miriter.next();
				machUUID = mirout.getUuid();
			}
		}
		

		// The relation is built even when no machine was found. In that case machUUID is still
		// null when the relation is created.
		KLMMachineDevice kmd = new KLMMachineDevice();
		KLMDevice dev = new KLMDevice();
		KLMMachineIdentifier mach = new KLMMachineIdentifier();
		dev.setDeviceUuid(deviceUuid);
		mach.setUuid(machUUID);
		kmd.setMachineID(mach);
		kmd.setDevice(dev);
		// An automatically added pending relation gets the pending flag and the current time as
		// its pending date.
		if (pendingAuto) {
			kmd.setPending(true);
			kmd.setPendingDate(new Date());
		}
		if (pendingAuto) kmd.setPendingDate(new Date()); 
		
		try {
			// Only the create call is inside the rollback-marking try. The machine lookups above
			// run before it.
			mdf.create(kmd);
		} catch (TklmDataStoreException tdse) {
			mySessionCtx.setRollbackOnly();
			throw tdse;
		}
	}
	
	/**
	 * Uses the same machine resolution as addDevice: by ID first, then by text.
	 */
	@SuppressWarnings("unchecked")
	public void removeDevice(String deviceUuid, String machineID, String machineText) throws TklmDataStoreException {
		MachineDeviceFactory mdf = MachineDeviceFactory.getInstance();
		MachineMetaDataSearch mds = MachineMetaDataSearch.getInstance();
		String machUUID = null;

		if (machineID != null) {
			KLMMachineIdentifier mid = new KLMMachineIdentifier();
			mid.setMachineID(machineID);
			Collection<KLMMachineIdentifier> midCol = mds.searchByTemplate(mid);
			if (midCol != null && !midCol.isEmpty()) {
				Iterator miriter = midCol.iterator();
				KLMMachineIdentifier mirout = (KLMMachineIdentifier) miriter
						.next();
				machUUID = mirout.getUuid();
			}
		} else if (machineText != null) {
			KLMMachineIdentifier mid = new KLMMachineIdentifier();
			mid.setMachineText(machineText);
			Collection<KLMMachineIdentifier> midCol = mds.searchByTemplate(mid);
			if (midCol != null && !midCol.isEmpty()) {
				Iterator miriter = midCol.iterator();
				KLMMachineIdentifier mirout = (KLMMachineIdentifier) miriter
						.next();
				machUUID = mirout.getUuid();
			}
		}

		try {
			// The relation is deleted only when a machine was resolved. Otherwise the call does
			// nothing.
			if (machUUID != null) {
				KLMMachineDevice kmd = new KLMMachineDevice();
				KLMDevice dev = new KLMDevice();
				KLMMachineIdentifier mach = new KLMMachineIdentifier();
				dev.setDeviceUuid(deviceUuid);
				mach.setUuid(machUUID);
				kmd.setMachineID(mach);
				kmd.setDevice(dev);
				mdf.delete(kmd);
			}
		} catch (TklmDataStoreException tdse) {
			mySessionCtx.setRollbackOnly();
			throw tdse;
		}
	}

	/**
	 * Clears the pending flag on a machine-device relation. The machine is found the same way as
	 * in addDevice.
	 */
	public void acceptDevice(String deviceUuid, String machineID, String machineText) throws TklmDataStoreException {
		MachineDeviceUpdate mdu = MachineDeviceUpdate.getInstance();
		MachineMetaDataSearch mds = MachineMetaDataSearch.getInstance();
		String machUUID = null;
		KLMMachineIdentifier mirout  = null;

		if (machineID != null) {
			KLMMachineIdentifier mid = new KLMMachineIdentifier();
			mid.setMachineID(machineID);
			Collection<KLMMachineIdentifier> midCol = mds.searchByTemplate(mid);
			if (midCol != null && !midCol.isEmpty()) {
				Iterator miriter = midCol.iterator();
				mirout = (KLMMachineIdentifier) miriter
						.next();
				machUUID = mirout.getUuid();
			}
		} else if (machineText != null) {
			KLMMachineIdentifier mid = new KLMMachineIdentifier();
			mid.setMachineText(machineText);
			Collection<KLMMachineIdentifier> midCol = mds.searchByTemplate(mid);
			if (midCol != null && !midCol.isEmpty()) {
				Iterator miriter = midCol.iterator();
				mirout = (KLMMachineIdentifier) miriter.next();
				machUUID = mirout.getUuid();
			}
		}

		try {
			if (machUUID != null) {
				// mirout is non-null here, because machUUID is set only together with it. The
				// relation update gets the machine record's version plus one.
				int version = mirout.getVersion();
				KLMMachineDevice kmd = new KLMMachineDevice();
				kmd.setPending(false);
				kmd.setVersion(version+1);
				// The update is addressed by machine UUID and device UUID together.
				mdu.update(machUUID, deviceUuid, kmd);
			}
		} catch (TklmDataStoreException tdse) {
			mySessionCtx.setRollbackOnly();
			throw tdse;
		}
	}
	
	
	/**
	 * Reports whether a machine-device relation exists. The machine is found by ID first and by
	 * text second.
	 */
	public boolean isMachineAffinity (String deviceUuid, String machineID, String machineText) throws TklmDataStoreException {
		MachineDeviceSearch mdevs = MachineDeviceSearch.getInstance();
		MachineMetaDataSearch mds = MachineMetaDataSearch.getInstance();
		String machUUID = null;
		if (machineID != null ) {
			KLMMachineIdentifier mid = new KLMMachineIdentifier();
			mid.setMachineID(machineID);
			Collection<KLMMachineIdentifier> midCol = mds.searchByTemplate(mid);
			if (midCol != null && !midCol.isEmpty()) {
				Iterator miriter = midCol.iterator();
				KLMMachineIdentifier mirout = (KLMMachineIdentifier) miriter
						.next();
				machUUID = mirout.getUuid();
			}
		} else if (machineText != null ) {
			KLMMachineIdentifier mid = new KLMMachineIdentifier();
			mid.setMachineText(machineText);
			Collection<KLMMachineIdentifier> midCol = mds.searchByTemplate(mid);
			if (midCol != null && !midCol.isEmpty()) {
				Iterator miriter = midCol.iterator();
				KLMMachineIdentifier mirout = (KLMMachineIdentifier) miriter
						.next();
				machUUID = mirout.getUuid();
			}
		}
		// Runs even when no machine was resolved, in which case machUUID is null. The result is
		// true only if the lookup returns a relation.
		KLMMachineDevice kmd = mdevs.lookup(machUUID, deviceUuid);
		if (kmd != null) {
			return true;
		} else {
			return false;
		}
	}
	
	public Collection<KLMMachineDevice> listPendingMachineDevices () throws TklmDataStoreException {
		MachineDeviceSearch mdevs = MachineDeviceSearch.getInstance();
		// Returns every machine-device relation still marked pending.
		return mdevs.searchByPending(true);
	}
	
	/**
	 * True only when the relation exists and is still pending. A missing relation and an accepted
	 * one both give false.
	 */
	public boolean isRelationshipPending (String deviceUuid, String machineID, String machineText) throws TklmDataStoreException {
		MachineDeviceSearch mdevs = MachineDeviceSearch.getInstance();
		MachineMetaDataSearch mds = MachineMetaDataSearch.getInstance();
		String machUUID = null;
		if (machineID != null ) {
			KLMMachineIdentifier mid = new KLMMachineIdentifier();
			mid.setMachineID(machineID);
			Collection<KLMMachineIdentifier> midCol = mds.searchByTemplate(mid);
			if (midCol != null && !midCol.isEmpty()) {
				Iterator miriter = midCol.iterator();
				KLMMachineIdentifier mirout = (KLMMachineIdentifier) miriter
						.next();
				machUUID = mirout.getUuid();
			}
		} else if (machineText != null ) {
			KLMMachineIdentifier mid = new KLMMachineIdentifier();
			mid.setMachineText(machineText);
			Collection<KLMMachineIdentifier> midCol = mds.searchByTemplate(mid);
			if (midCol != null && !midCol.isEmpty()) {
				Iterator miriter = midCol.iterator();
				KLMMachineIdentifier mirout = (KLMMachineIdentifier) miriter
						.next();
				machUUID = mirout.getUuid();
			}
		}
		KLMMachineDevice kmd = mdevs.lookup(machUUID, deviceUuid);
		if (kmd != null) {
			if (kmd.isPending()) return true;
			else return false;
		} else {
			return false;
		}
	}
	
	/**
	 * Builds a search template from whichever filters are set. A negative familyType means no
	 * family filter, and null or empty strings leave that field out. For example, (null, "rack1",
	 * -1) searches on the text alone.
	 */
	public Collection<KLMMachineIdentifier> lookupMachines (String machineID, String machineText, int familyType ) throws TklmDataStoreException {
		MachineMetaDataSearch mds = MachineMetaDataSearch.getInstance();
		KLMMachineIdentifier machine = new KLMMachineIdentifier();
		if (familyType >=0) {
			machine.setFamilyType(familyType);
		}
		if (machineID != null && !"".equals(machineID)){
			machine.setMachineID(machineID);
		}
		if (machineText != null && !"".equals(machineText)){
			machine.setMachineText(machineText);
		}
		return mds.searchByTemplate(machine);
	}

	/**
	 * Has three outcomes. A null or empty family name lists all machines. An unknown family name
	 * returns null rather than an empty collection. A known name searches by that type's instance
	 * ID.
	 */
	public Collection<KLMMachineIdentifier> listMachines(String familyType)
			throws TklmDataStoreException {
		MachineMetaDataSearch mds = MachineMetaDataSearch.getInstance();
		if (familyType != null && !"".equals(familyType)) {
			KLMDeviceType type = DeviceTypeEntity.getInstance().lookup(familyType);
			if (type != null ) {
				KLMMachineIdentifier machID = new KLMMachineIdentifier();
				machID.setFamilyType(type.getInstanceId());
				return mds.searchByTemplate(machID);
			} else {
				return null;
			}
		} else {
			return mds.searchAll();
		}
	}
	
	public KLMMachineIdentifier lookupMachine (String machineUUID) throws TklmDataStoreException {
		// Single machine fetched by its UUID.
		MachineMetaDataSearch mds = MachineMetaDataSearch.getInstance();
		return mds.lookup(machineUUID);
	}
	
	public Collection<KLMMachineIdentifier> listMachinesAffinities(String deviceUuid) throws TklmDataStoreException {
		MachineDeviceSearch mds = MachineDeviceSearch.getInstance();
		// All machines linked to the device, through MachineDeviceSearch.findAllMachines.
		return mds.findAllMachines(deviceUuid);
	}

    public Collection<KLMMachineIdentifier> listMachinesAffinities(String deviceUuid, int offset, int count, String sortCol,
            Map<String, String> filters, boolean needCount, CountHolder cntHolder) throws TklmDataStoreException {
        MachineDeviceSearch mds = MachineDeviceSearch.getInstance();
        // Paged, sorted and filtered form of the affinity list.
        return mds.findAllMachines(deviceUuid, offset, count, sortCol, filters, needCount, cntHolder);
    }

	/**
	 * Returns null when both machine ID and text are null. When a filter is given but no machine
	 * matches, findAllDevices is called with a null UUID.
	 */
	public Collection<KLMDevice> listDevices (String machineID, String machineText) throws TklmDataStoreException {
		MachineDeviceSearch mdevs = MachineDeviceSearch.getInstance();
		MachineMetaDataSearch mds = MachineMetaDataSearch.getInstance();
		String machUUID = null;
		if (machineID != null) {
			KLMMachineIdentifier mid = new KLMMachineIdentifier();
			mid.setMachineID(machineID);
			Collection<KLMMachineIdentifier> midCol = mds.searchByTemplate(mid);
			if (midCol != null && !midCol.isEmpty()) {
				Iterator miriter = midCol.iterator();
				KLMMachineIdentifier mirout = (KLMMachineIdentifier) miriter
						.next();
				machUUID = mirout.getUuid();
			}
		} else if (machineText != null ) {
			KLMMachineIdentifier mid = new KLMMachineIdentifier();
			mid.setMachineText(machineText);
			Collection<KLMMachineIdentifier> midCol = mds.searchByTemplate(mid);
			if (midCol != null && !midCol.isEmpty()) {
				Iterator miriter = midCol.iterator();
				KLMMachineIdentifier mirout = (KLMMachineIdentifier) miriter
						.next();
				machUUID = mirout.getUuid();
			}
		} else {
			return null;
		}
		return mdevs.findAllDevices(machUUID);
	}
	
	public List<KLMDeviceType> getDeviceFamilyList(Integer deviceFamilyType) 
	        throws TklmDataStoreException {
		ArrayList<KLMDeviceType> result = new ArrayList<KLMDeviceType>();
		DeviceTypeEntity dte = DeviceTypeEntity.getInstance();
		try {
			// The cast requires the entity to return an ArrayList. Any other List implementation
			// would throw ClassCastException, which this catch does not handle.
			result = (ArrayList<KLMDeviceType>) dte.getDeviceFamilyList(deviceFamilyType);
		} catch (TklmDataStoreException tdse) {
			mySessionCtx.setRollbackOnly();
			throw tdse;
		}
		
		return result;
	}

    public List<KLMDeviceType> getDeviceFamilyList(Integer deviceFamilyType,
            int offset, int count, String sortCol,
            Map<String, String> filters, boolean needCount,
            com.ibm.tklm.server.api.rest.CountHolder cntHolder,
            String type, Collection excludedFamilies, Collection permissions) throws TklmDataStoreException {
        ArrayList<KLMDeviceType> result = new ArrayList<KLMDeviceType>();
        DeviceTypeEntity dte = DeviceTypeEntity.getInstance();
        try {
            // The same ArrayList cast applies to this fully parameterised family list.
            result = (ArrayList<KLMDeviceType>) dte.getDeviceFamilyList(
                    deviceFamilyType, offset, count, sortCol, filters, needCount, 
                    cntHolder, type, excludedFamilies, permissions);
        } catch (TklmDataStoreException tdse) {
            mySessionCtx.setRollbackOnly();
            throw tdse;
        }
        
        return result;
    }
	
	
	public void importLicense (KLMLicenseInfo licenseInfo) throws TklmDataStoreException{
		LicenseEntity licenseEntity = LicenseEntity.getInstance();
		try {
	      // Importing a license is done as an update of the license entity with the supplied
	      // information.
	      licenseEntity.update(licenseInfo);
		} catch (TklmDataStoreException ex ) {
			mySessionCtx.setRollbackOnly();
		    throw ex;
		}
	}
	
	public Collection<KLMLicenseInfo> countLicense (String deviceGroup) throws TklmDataStoreException{
		LicenseMetaDataSearch licenseSearch = LicenseMetaDataSearch.getInstance();
		try {
			// With a group name, the result holds at most one license. Without one, it holds every
			// license.
			if (deviceGroup != null) {
				DeviceTypeEntity devTypeEntity = DeviceTypeEntity.getInstance();
			  KLMDeviceType type = devTypeEntity.lookup(deviceGroup);
			  // An unknown device group gives null rather than an empty collection.
			  if (type == null) {
	            return null;
			  }
			  // Licenses are keyed by the device type's instance ID, not by its name. A type with
			  // no license also gives null.
			  KLMLicenseInfo singleLicense = licenseSearch.lookup(type.getInstanceId());
			  if (singleLicense != null) {
			    Collection<KLMLicenseInfo> klmLicenses = new ArrayList<KLMLicenseInfo>();
			    klmLicenses.add(singleLicense);
			    return klmLicenses;
			  } else {
			    return null;
			  }
			} else {
				return licenseSearch.searchAll();
			}
		} catch (TklmDataStoreException ex ) {
			mySessionCtx.setRollbackOnly();
		  throw ex;
		}
	}

	public boolean existKeysWithNoBackup() throws TklmDataStoreException{
	  KeyMetaDataEntity keyEntity = KeyMetaDataEntity.getInstance();
	  try {
		return keyEntity.existKeysWithNoBackup();
	  } catch (TklmDataStoreException ex ) {
		mySessionCtx.setRollbackOnly();
		throw ex;
	  }
	}
	
	public boolean existCertificatesWithNoBackup() throws TklmDataStoreException{
	  CertificateMetaDataEntity certEntity = CertificateMetaDataEntity.getInstance();
	  try {
		return certEntity.existCertificatesWithNoBackup();
	  } catch (TklmDataStoreException ex ) {
		mySessionCtx.setRollbackOnly();
		throw ex;
	  }
	}
	
	public boolean existObjectsWithNoBackup() throws TklmDataStoreException{
	  try {
	    // The checks run in order and stop at the first true. Later entities are not queried once
	    // an earlier one reports an object without backup.
	    return ( DeviceMetaDataEntity.getInstance().existsDeviceWithNoBackup() ||
	    		           DeviceTypeEntity.getInstance().existsDeviceTypeWithNoBackup() ||
	    		           ClientEntity.getInstance().existsClientWithNoBackup() ||
	    		           MachineMetaDataEntity.getInstance().existsMachinesWithNoBackup() );
	  } catch (TklmDataStoreException ex ) {
		mySessionCtx.setRollbackOnly();
		throw ex;
	  }
	}
	
	public Date getLastBackupDate() throws TklmDataStoreException {
		Db2Backup backup = Db2Backup.getInstance();
		try {
			// Db2Backup keeps the last backup date. This reads it and updateLastBackupDate writes
			// it.
			return backup.getLastBackupDate();
		} catch (TklmDataStoreException ex) {
			 mySessionCtx.setRollbackOnly();
			 throw ex;
		 }
	}
	
	public void updateLastBackupDate(Date lastBackupDate) throws TklmDataStoreException {
		Db2Backup backup = Db2Backup.getInstance();
		try {
			// Stores the given date as the last backup date.
			backup.updateLastBackupDate(lastBackupDate);
		 } catch (TklmDataStoreException ex) {
			 mySessionCtx.setRollbackOnly();
			 throw ex;
		 }
	}
	
	public void updateSchedulerTask(TaskStatus taskStatus) throws TklmDataStoreException {
		// Only the task ID from the status object is used. A failure here propagates without a
		// rollback mark.
		SchedulerTaskDataUpdate.getInstance().update(taskStatus.getTaskId());		
	}
	
	public String lookupDBVersion() throws TklmDataStoreException {
	    // Reads the database version through SystemInfoSearch, without rollback handling.
	    return SystemInfoSearch.getInstance().lookupDBVersion();
	}
	
	public KLMCertificate getCertificateMaterialByAlias(String alias) throws TklmDataStoreException{
	    CertificateMetaDataEntity certEntity = CertificateMetaDataEntity.getInstance();
		try {
			// Returns certificate material for the alias as the entity builds it.
			return certEntity.getCertificateMaterialByAlias(alias);
		 } catch (TklmDataStoreException ex) {
			 mySessionCtx.setRollbackOnly();
			 throw ex;
		 }
	}
	
	public KLMKey[] getKeyMaterialByAlias(String alias, ObjectType.ObjectTypes keyType) throws TklmDataStoreException{
	    KeyMetaDataEntity keyEntity = KeyMetaDataEntity.getInstance();
		try {
			// keyType narrows the alias lookup to one object type.
			return keyEntity.getKeyMaterialByAlias(alias, keyType);
		 } catch (TklmDataStoreException ex) {
			 mySessionCtx.setRollbackOnly();
			 throw ex;
		 }
	}
	
	/**
	 * Clears the stored material of a key in DESTROYED state, or in LIMITED_ACTIVE if there is no
	 * destroyed one. Keys in other states are left alone.
	 */
	public void removeKeyMaterial(String uuid) throws TklmDataStoreException {
		// Search for the key matching given uuid
		KLMKey keyTemplate = new KLMKey();
		keyTemplate.setUUID(uuid);
		keyTemplate.setState(KeyState.DESTROYED);
		// This is a direct call on this bean, not through the container. It runs in the same
		// transaction, and its own catch marks rollback on failure.
		Collection<KLMKey> thisKeys = searchKeysMeta(keyTemplate);

		KLMKey thisKey = null;
		// Relies on the search returning a non-null collection. Only the first match is used.
		if (!thisKeys.isEmpty()) {
			thisKey = thisKeys.iterator().next();
		} else {
			// Fallback search: the same UUID, but in LIMITED_ACTIVE state.
			keyTemplate.setState(KeyState.LIMITED_ACTIVE);
			thisKeys = searchKeysMeta(keyTemplate);
			if (!thisKeys.isEmpty()) {
				thisKey = thisKeys.iterator().next();
			}
		}

		if (thisKey != null) {
			// Now delete the associated key data
			KLMKey keyChanges = new KLMKey();
			// The change object carries only the stored version and the empty-data flag. The
			// version passes to updateKeyMeta along with the flag.
			keyChanges.setVersion(thisKey.getVersion());
			keyChanges.setEmptyKeyData(true);
			updateKeyMeta(uuid, keyChanges);
		}
	}

	/**
	 * Unlike removeKeyMaterial, only certificates in DESTROYED state are handled. There is no
	 * second state to fall back to.
	 */
	public void removeCertificateMaterial(String uuid) throws TklmDataStoreException {
		// Search for the certificate matching given uuid
		KLMCertificate certTemplate = new KLMCertificate();
		certTemplate.setUUID(uuid);
		certTemplate.setState(KeyState.DESTROYED);
		Collection<KLMCertificate> thisCerts = searchCertificatesMeta(certTemplate);

		KLMCertificate thisCert = null;
		// Like removeKeyMaterial, this assumes a non-null result and takes the first match.
		if (!thisCerts.isEmpty()) {
			thisCert = thisCerts.iterator().next();
		}

		if (thisCert != null) {
			// Now delete the associated certificate data
			KLMCertificate certChanges = new KLMCertificate();
			// Same change-object shape as for keys: the stored version plus the empty-data flag,
			// sent through updateCertificateMeta.
			certChanges.setVersion(thisCert.getVersion());
			certChanges.setEmptyKeyData(true);
			updateCertificateMeta(uuid, certChanges);
		}
	}

	/**
	 * Paged form of listDevices, with the same machine resolution and the same null result when
	 * neither filter is given.
	 */
	@SuppressWarnings("unchecked")
	public Collection<KLMDevice> listDevices(String machineID, String machineText, int offset, int count)
			throws TklmDataStoreException {
		MachineDeviceSearch mdevs = MachineDeviceSearch.getInstance();
		MachineMetaDataSearch mds = MachineMetaDataSearch.getInstance();
		String machUUID = null;
		if (machineID != null) {
			KLMMachineIdentifier mid = new KLMMachineIdentifier();
			mid.setMachineID(machineID);
			Collection<KLMMachineIdentifier> midCol = mds.searchByTemplate(mid);
			if (midCol != null && !midCol.isEmpty()) {
				Iterator miriter = midCol.iterator();
				KLMMachineIdentifier mirout = (KLMMachineIdentifier) miriter
						.next();
				machUUID = mirout.getUuid();
			}
		} else if (machineText != null) {
			KLMMachineIdentifier mid = new KLMMachineIdentifier();
			mid.setMachineText(machineText);
			Collection<KLMMachineIdentifier> midCol = mds.searchByTemplate(mid);
			if (midCol != null && !midCol.isEmpty()) {
				Iterator miriter = midCol.iterator();
				KLMMachineIdentifier mirout = (KLMMachineIdentifier) miriter
						.next();
				machUUID = mirout.getUuid();
			}
		} else {
			return null;
		}
		return mdevs.findAllDevices(machUUID, offset, count);
	}

	public KLMKey getKeyMaterialBySKI(KLMKey keyWithSki) throws TklmDataStoreException{
	    KeyMetaDataEntity keyEntity = KeyMetaDataEntity.getInstance();
		try {
			// Finds key material through the subject key identifier carried by the passed key
			// object.
			return keyEntity.getKeyMaterialBySKI(keyWithSki);
		 } catch (TklmDataStoreException ex) {
			 mySessionCtx.setRollbackOnly();
			 throw ex;
		 }
	}
	
	public String getAliasBySKI(KLMKey keyWithSki) throws TklmDataStoreException{
	    KeyMetaDataEntity keyEntity = KeyMetaDataEntity.getInstance();
		try {
			// Returns the alias for the key matching that identifier.
			return keyEntity.getAliasBySKI(keyWithSki);
		 } catch (TklmDataStoreException ex) {
			 mySessionCtx.setRollbackOnly();
			 throw ex;
		 }
	}
	
	public KLMCertificate geCertificateMaterialBySKI(KLMCertificate certWithSki) throws TklmDataStoreException{
	    CertificateMetaDataEntity certEntity = CertificateMetaDataEntity.getInstance();
		try {
			// Certificate counterpart of getKeyMaterialBySKI.
			return certEntity.getCertificateMaterialBySKI(certWithSki);
		 } catch (TklmDataStoreException ex) {
			 mySessionCtx.setRollbackOnly();
			 throw ex;
		 }
	}
	
	/**
	 * With no family name, this returns searchAll without applying offset or count. Only the
	 * family-filtered branch is paged.
	 */
	public Collection<KLMMachineIdentifier> listMachines(String familyType, int offset, int count) throws TklmDataStoreException {
		MachineMetaDataSearch mds = MachineMetaDataSearch.getInstance();
		if (familyType != null && !"".equals(familyType)) {
			KLMDeviceType type = DeviceTypeEntity.getInstance().lookup(familyType);
			if (type != null ) {
				KLMMachineIdentifier machID = new KLMMachineIdentifier();
				machID.setFamilyType(type.getInstanceId());
				return mds.searchByTemplate(machID, offset, count);
			} else {
				return null;
			}
		} else {
			return mds.searchAll();
		}
	}
	
    /**
     * Same branches as the paged listMachines. Sort, filters and cntHolder are applied only when a
     * known family name is given.
     */
    public Collection<KLMMachineIdentifier> listMachines(String familyType, 
            int offset, int count, String sortCol, 
            Map<String, String> filters, boolean needCount, 
            com.ibm.tklm.server.api.rest.CountHolder cntHolder) 
            throws TklmDataStoreException {
        MachineMetaDataSearch mds = MachineMetaDataSearch.getInstance();
        if (familyType != null && !"".equals(familyType)) {
            KLMDeviceType type = DeviceTypeEntity.getInstance().lookup(familyType);
            if (type != null ) {
                KLMMachineIdentifier machID = new KLMMachineIdentifier();
                machID.setFamilyType(type.getInstanceId());
                return mds.searchByTemplate(machID, offset, count, sortCol, filters, needCount, cntHolder);
            } else {
                return null;
            }
        } else {
            return mds.searchAll();
        }
    }

    public Collection<KLMCertificate> searchCertificatesMeta(
            KLMCertificate certificateTemplate, 
            int offset, int count) throws TklmDataStoreException {
        Collection<KLMCertificate> result = null;
        try {
            // Adds null device-type names and forwards offset and count.
            result = searchCertificatesMeta(certificateTemplate, null, 
                    offset, count);
        } catch (TklmDataStoreException tdse) {
            mySessionCtx.setRollbackOnly();
            throw tdse;
        }
        return result;
    }
    
    public Collection<KLMCertificate> searchCertificatesMeta(
            KLMCertificate certificateTemplate, 
            String[] deviceTypeNames, int offset, int count) throws TklmDataStoreException {

        Collection<KLMCertificate> result = null;
        try {
            CertificateMetaDataEntity certMetaDataEntity = 
                    CertificateMetaDataEntity.getInstance();
            // Paged certificate template search with device-type names.
            result = certMetaDataEntity
                    .searchCertificateByTemplate(certificateTemplate, deviceTypeNames, 
                            offset, count);
        } catch (TklmDataStoreException tdse) {
            mySessionCtx.setRollbackOnly();
            throw tdse;
        }
        return result;
    }


    public Collection<KLMCertificate> searchCertificatesMeta(
            KLMCertificate certificateTemplate, 
            String[] deviceTypeNames, int offset, int count, 
            String sortCol, Map<String, String> filters, boolean needCount, 
            CountHolder cntHolder) 
            throws TklmDataStoreException {

        Collection<KLMCertificate> result = null;
        try {
            CertificateMetaDataEntity certMetaDataEntity = 
                    CertificateMetaDataEntity.getInstance();
            // The fully parameterised certificate template search.
            result = certMetaDataEntity
                    .searchCertificateByTemplate(certificateTemplate, deviceTypeNames, 
                            offset, count, sortCol, filters, needCount, cntHolder);
        } catch (TklmDataStoreException tdse) {
            mySessionCtx.setRollbackOnly();
            throw tdse;
        }
        return result;
    }

    public KLMClient getClient(String host, int port) throws TklmDataStoreException {
        // Looks up a client by host and port. None of the client read methods mark rollback on
        // failure.
        return ClientEntity.getInstance().lookup(host, port);
    }

    public Collection<KLMClient> getClientList() throws TklmDataStoreException {
        // Returns all clients, unpaged.
        return ClientEntity.getInstance().getAll();
    }

    public Collection<KLMClient> getClientList(int offset, int count) throws TklmDataStoreException {
        // The same list, with offset and count.
        return ClientEntity.getInstance().getAll(offset, count);
    }

    public Collection<KLMClient> searchClient(KLMClient client) throws TklmDataStoreException {
        // Template search over clients.
        return ClientEntity.getInstance().searchClient(client);
    }

    public KLMClient addClient(KLMClient client) throws TklmDataStoreException {
        try {
	    // Returns the object ClientEntity.create gives back.
	    return ClientEntity.getInstance().create(client);
        } catch (TklmDataStoreException e) {
        	mySessionCtx.setRollbackOnly();
        	throw e;
        }
    }

	public void deleteClient(String uuid) throws TklmDataStoreException {
        try {
			// Removes the client with this UUID through ClientEntity, with rollback marking on
			// failure.
			ClientEntity.getInstance().delete(uuid);
        } catch (TklmDataStoreException e) {
    		mySessionCtx.setRollbackOnly();
    		throw e;
        }
	}
    
    public KLMClientKeyCertRelation addClientKeyCertRelation(
            KLMClientKeyCertRelation clientKeyCertRelation) 
            throws TklmDataStoreException {
    	try {
    		// Stores a client-to-key-or-certificate relation and returns the stored form.
    		return ClientKeyCertRelation.getInstance().create(clientKeyCertRelation);
		} catch (TklmDataStoreException e) {
			mySessionCtx.setRollbackOnly();
			throw e;
		}
    }
    
    public int getClientCount(String keyCertUUID) throws TklmDataStoreException {
    	// Counts clients related to one key or certificate UUID.
    	return ClientKeyCertRelation.getInstance().getClientCount(keyCertUUID);
    }
    
    public Collection<KLMClientKeyCertRelation> searchClientKeyCertRelationByClient(
    		String clientUUID) throws TklmDataStoreException {
        // Returns every relation that belongs to one client.
        return ClientKeyCertRelation.getInstance().searchByClient(clientUUID);
    }
    
    public Collection<KLMClientKeyCertRelation> searchClientKeyCertRelationByKeyCert(
    		String keyCertUUID) throws TklmDataStoreException {
            // The reverse direction: every relation that points at one key or certificate.
            return ClientKeyCertRelation.getInstance().searchByKeyCert(keyCertUUID);
    }
    
    public Collection<KLMClientKeyCertRelation> searchClientKeyCertRelation(
    		KLMClientKeyCertRelation clientKeyCertRelation) throws TklmDataStoreException {
            // Template-based relation search.
            return ClientKeyCertRelation.getInstance().searchClientKeyCertRelation(clientKeyCertRelation);
    }

	public boolean memberExists(String memberId, String groupId) throws TklmDataStoreException{
		// The member type is fixed at 1 for this check, so only members stored with that type can
		// match.
		return GroupEntity.getInstance().memberExists(memberId, groupId, 1);
	}

	/**
	 * Runs two queries. The first turns the usage-set name into a device-type UUID. The second
	 * fetches one page of keys of that device type. Each row is turned into a KLMKey with
	 * decrypted symmetric material. offsetInt is a 1-based page number and countInt the page size.
	 * Both are unboxed, so null values throw NullPointerException.
	 */
	public List<KLMKey> getKeyMaterial(String usageSet, Integer offsetInt,
			Integer countInt) throws TklmDataStoreException, TklmStoreSqlException {
		final String METHOD_NAME = "getKeyMaterial";
		Statement st = null;
		ResultSet rs = null;

        Statement st1 = null;
		ResultSet rs1 = null;
		String uuid = null;
		// Quotes are doubled so the name stays inside the SQL string literal
		String sql1 = "SELECT UUID FROM KMT_DEVICE_TYPE WHERE NAME ='"
				+ (usageSet == null ? null : usageSet.replace("'", "''")) + "'";
		// Stays empty when no row is returned.
		List<KLMKey> klmKeyList = new ArrayList<KLMKey>();
		
		// The outer try owns the finally block that closes both result sets. The inner tries
		// handle failures of statement creation and query execution.
		try {
		try {
			st = Utils.createStatement();
			debug.trace("klmstoreapi", CLASS_NAME, METHOD_NAME, "selectCmd=" + sql1);
			rs = st.executeQuery(sql1);
		} catch (SQLException sqlException) {
			Utils.defaultSqlExceptionHandler(CLASS_NAME, METHOD_NAME, sqlException);
			if (st != null) {
				try {
					st.close();
				} catch (SQLException sql1Exception) {
					Utils.defaultSqlExceptionHandler(CLASS_NAME, METHOD_NAME,sql1Exception);

				}
			}
		}

			// Every returned row overwrites uuid, so the UUID of the last row is the one used.
			while (rs.next()){
				uuid = rs.getString("UUID");
			}
		
		try {
		// The UUID is appended without quotes, so it is compared as a bare value in the join
		// condition.
		String sql2 = "SELECT t1.UUID, t1.ALGORITHM, t1.LENGTH, t1.KEY_DATA FROM KMT_KEY t1, KMT_KEYSTR_RN t2 "
				+ " WHERE t1.UUID = t2.UUID AND t2.DEVICE_TYPE_ID=" + uuid;

		// Turns the page number into row bounds. For example, offsetInt 3 and countInt 10 give
		// startRowNum 20 and endRowNum 30, so rows 21 to 30 are returned.
		int startRowNum = (offsetInt -1) * countInt ;
		int endRowNum =  offsetInt * countInt ;

		// DB2 ROWNUMBER() OVER() numbers the inner rows so that the outer query can skip the
		// earlier pages.
		String pagingSQL = "SELECT * FROM (" +
				"SELECT ROWNUMBER() OVER() AS ROW_NUM, INNER_TABLE.* " +
				"FROM(" + sql2;


		// The inner query stops after endRowNum rows. The outer filter keeps only rows numbered
		// above startRowNum.
		pagingSQL = pagingSQL + "  FETCH FIRST " + String.valueOf(endRowNum) + " ROWS ONLY" + ") AS INNER_TABLE" +
					") AS OUTER_TABLE WHERE OUTER_TABLE.ROW_NUM > " + String.valueOf(startRowNum);
		st1 = Utils.createStatement();
		// The trace shows sql2 without its paging wrapper, although pagingSQL is what runs.
		debug.trace("klmstoreapi", CLASS_NAME, METHOD_NAME, "selectCmd=" + sql2);
		rs1 = st1.executeQuery(pagingSQL);

    } catch (SQLException sqlException) {
        Utils.defaultSqlExceptionHandler(CLASS_NAME, METHOD_NAME, sqlException);
        if (st1 != null) {
            try {
                st1.close();
            } catch (SQLException sql1Exception) {
                Utils.defaultSqlExceptionHandler(CLASS_NAME, METHOD_NAME,sql1Exception);

            }
        }
    }

        // processKeyRow turns each paged row into a KLMKey, in the order the database returns
        // them.
        while (rs1.next()){
        KLMKey key = null;
        key = processKeyRow(rs1);
            klmKeyList.add(key);
        }
    } catch (SQLException sqlException) {
		Utils.defaultSqlExceptionHandler(CLASS_NAME, METHOD_NAME,
					sqlException);
	    } finally {
		// Each statement is closed through its result set, so st and st1 are released only when
		// their result set exists.
		try {
			if (rs != null) {
				rs.getStatement().close();
				rs.close();
				rs = null;
			}
            if (rs1 != null) {
                rs1.getStatement().close();
                rs1.close();
                rs1 = null;
            }
		} catch (SQLException sqlException) {
			Utils.defaultSqlExceptionHandler(CLASS_NAME, METHOD_NAME,
					sqlException);
		}
	    }
	    return klmKeyList;
	}

	/**
	 * Builds a KLMKey from a row with UUID, ALGORITHM, LENGTH and KEY_DATA columns. Rows with key
	 * data get decrypted material and a rebuilt Key. Rows without it get metadata only.
	 */
	private KLMKey processKeyRow(ResultSet rs) throws TklmDataStoreException,
	SQLException {
		final String METHOD_NAME = "processKeyRow(ResultSet)";
		debug.entry("klmstoreapi", CLASS_NAME, METHOD_NAME);
		
		KLMKey klmKey = new KLMKey();	
	
		try {
	
			// A null KEY_DATA column chooses the metadata-only branch below.
			byte[] arrKeyEnc = rs.getBytes("KEY_DATA");	
			
			if (arrKeyEnc != null) {
				
				byte[] decrypted = null;
				
				// Decrypt the key data before putting it into the KLMKey object
				try {
					// Stored key data is encrypted. EncryptionManager decrypts it, and an
					// EncryptionException is traced and rethrown as TklmDataStoreException.
					decrypted = EncryptionManager.getInstance().decrypt(
							arrKeyEnc);
				} catch (EncryptionException e) {
					debug.trace("klmstoreapi", CLASS_NAME, METHOD_NAME, e);
					throw new TklmDataStoreException(e);
				}
	
				String strKeyAlg = rs
				.getString("ALGORITHM");
		int length = rs.getInt("LENGTH");
		String uuid = rs.getString("UUID");
		// This fixed type contains the SYMMETRIC marker, so getKeyFromEncodedBytes always builds a
		// SecretKeySpec here.
		String keyType = "SYMMETRIC_KEY";
		// SecretKeySpec throws IllegalArgumentException for a null algorithm or empty key bytes. A
		// row with data but no ALGORITHM fails here.
		Key key = getKeyFromEncodedBytes(keyType, strKeyAlg, decrypted);
		klmKey.setKeyMaterial(key);
		klmKey.setLength(length);
			klmKey.setUUID(uuid);
			// This branch sets the algorithm as a plain string. The branch without data wraps it
			// in an Algorithm object.
			klmKey.setAlgorithm(strKeyAlg);
		} else {
		String strKeyAlg = rs
		.getString("ALGORITHM");
		// An Algorithm object is created only when the column is not null, so a null algorithm
		// simply leaves the field unset.
		if (strKeyAlg != null) {
		Algorithm algorithm = new Algorithm(strKeyAlg);
			klmKey.setAlgorithm(algorithm);
					}
			int length = rs.getInt("LENGTH");
		klmKey.setLength(length);
			String uuid = rs.getString("UUID");
		klmKey.setUUID(uuid);
			}
	
		} catch (SQLException sqle) {
			Utils.defaultSqlExceptionHandler(CLASS_NAME, METHOD_NAME,
					sqle);
	
		}
			
		// The exit trace records the key's toString().
		debug.exit("klmstoreapi", CLASS_NAME, METHOD_NAME, klmKey.toString());
		return klmKey;
	}

	/**
	 * Rebuilds a Key from raw bytes when the type names a symmetric key, matched
	 * case-insensitively after toUpperCase. For example, "symmetric_key" matches. Any other type
	 * returns null.
	 */
	private Key getKeyFromEncodedBytes(String keyType, String algorithm,
			byte[] encodedBytes) throws TklmDataStoreException {
		final String methodName = "getKeyFromEncodedBytes";
		debug.entry("klmstoreapi", CLASS_NAME, methodName);
		// Reconstruct the key out of byte array.
		Key key = null;
		// Only symmetric keys are rebuilt
		if (keyType.toUpperCase().contains(KEY_TYPE_IDENTIFER_SYMMETRIC)) {
			// The bytes are used as they are and tagged with the algorithm name from the row.
			key = new SecretKeySpec(encodedBytes, algorithm);
		}

		debug.exit("klmstoreapi", CLASS_NAME, methodName);
		return key;

	}

	/**
	 * Returns the last used date recorded in the device audit data for the given alias and uuid.
	 * @param alias - alias of the key
	 * @param uuid - uuid of the key
	 * @throws TklmDataStoreException
	 */
	public Timestamp getLastUsedDate(String alias,String uuid) throws TklmDataStoreException {
		DeviceAuditMetaDataEntity deviceAuditMetaDataEntity = DeviceAuditMetaDataEntity.getInstance();

		// The lookup uses the alias and UUID together. A failure propagates without a rollback
		// mark.
		Timestamp date = deviceAuditMetaDataEntity.getLastUsedDate(alias,uuid);

		return date;
	}

    public Map<String, byte[]> getAllKeysWithKeyMaterial() throws TklmDataStoreException {
        // Returns the entity's map of keys with their material as it stands, without rollback
        // handling.
        return KeyMetaDataEntity.getInstance().getAllWithKeyMaterial();
    }
    
    /**
     * Update key material on the server.
     * 
     * @param uuid          unique key identifier
     * @param keyMaterial   new key material
     * @param version       version of the entry
     * @throws TklmDataStoreException
     */
    public void updateKeyMaterial(String uuid, byte[] keyMaterial, int version)
            throws TklmDataStoreException {
        // The version goes to the entity together with the new material.
        KeyMetaDataEntity.getInstance().updateKeyMaterial(uuid, keyMaterial, version);
    }
    
    public Map<String, byte[]> getAllCertsWithCertMaterial() throws TklmDataStoreException {
        // Certificate counterpart of getAllKeysWithKeyMaterial.
        return CertificateMetaDataEntity.getInstance().getAllWithCertificateMaterial();
    }
    
    /**
     * Update certificate material on the server.
     * 
     * @param uuid          unique certificate identifier
     * @param certMaterial  new certificate material
     * @param version       version of the entry
     * @throws TklmDataStoreException
     */
    public void updateCertificateMaterial(String uuid, byte[] certMaterial, int version)
            throws TklmDataStoreException {
        // The version is passed on with the new certificate material.
        CertificateMetaDataEntity.getInstance().updateCertificateMaterial(uuid, certMaterial, version);
    }

	public KMTObject addKMTObject(KMTObject kmtObject) throws TklmDataStoreException {
			try {
				// Returns the stored object from KMTObjectEntity.create.
				return KMTObjectEntity.getInstance().create(kmtObject);
			} catch (TklmDataStoreException e) {
				mySessionCtx.setRollbackOnly();
				throw e;
			}
	}

	public KMTObjectToClientRelation addKMTObjectToClientRelation(
			KMTObjectToClientRelation objectToClient)
			throws TklmDataStoreException {
		try {
			// Stores an object-to-client relation and returns the stored form.
			return KMTObjectToClientRelationEntity.getInstance().create(objectToClient);
		} catch (TklmDataStoreException e) {
			mySessionCtx.setRollbackOnly();
			throw e;
		}
	}


	public KMTObjectToClient getAllKMTObjectsToAClient(String client_uuid)
			throws TklmDataStoreException {
		// All objects linked to one client. The read methods in this group do not mark rollback.
		return KMTObjectToClientRelationEntity.getInstance().getAllKMTObjectsToAClient(client_uuid);
	}

	public KMTObjectToClient getAllKMTObjectsContainingSpecificPatternsToAClient(String client_uuid, String namePattern, String uuidPattern) throws TklmDataStoreException {
		// The same, narrowed by a name pattern and a UUID pattern.
		return KMTObjectToClientRelationEntity.getInstance().getAllKMTObjectsContainingSpecificPatternsToAClient(client_uuid,namePattern,uuidPattern);
	}

	public KLMClient getClientToAnObject(String objectUUID)
			throws TklmDataStoreException {
		// Reverse lookup from an object to its client.
		return KMTObjectToClientRelationEntity.getInstance().getClientToAnObject(objectUUID);
	}

	public Integer getObjectCountsToAClient(String clientUUID, KMTObjectTypeEnum objectType) throws TklmDataStoreException, KLMException {
		// Counts one object type for a client. This may also throw KLMException from the entity.
		return KMTObjectToClientRelationEntity.getInstance().getObjectsCountToAClient(clientUUID, objectType);
	}

	public Collection<KMTObjectToClient> searchClient(
			KMTObjectToClient objToClientParam) throws TklmDataStoreException {
		// Template search over object-to-client relations.
		return KMTObjectToClientRelationEntity.getInstance().searchClient(objToClientParam);
	}

	public Collection<KMTObject> getObjects() throws TklmDataStoreException {
		// Returns every stored object.
		return KMTObjectEntity.getInstance().getAllObjects();
	}

	public void deleteObject(String objUuid) throws TklmDataStoreException {
		try {
			// Deletes an object by UUID, with rollback marking.
			KMTObjectEntity.getInstance().delete(objUuid);
		} catch (TklmDataStoreException e) {
			mySessionCtx.setRollbackOnly();
			throw e;
		}
	}

	public void deleteClientCert(String clientUUID) throws TklmDataStoreException {
		try {
			// Removes client key-and-certificate relations through the client's UUID.
			ClientKeyCertRelation.getInstance().delete(clientUUID);
		} catch (TklmDataStoreException e) {
			mySessionCtx.setRollbackOnly();
			throw e;
		}
	}

	public KMTKeyGroup addKeyGroup(KMTKeyGroup keyGroup) throws SQLException, KLMException {
		try {
			// Declares SQLException and KLMException. Only TklmDataStoreException is caught and
			// marks rollback.
			return KeyGroupEntity.getInstance().create(keyGroup);
		} catch (TklmDataStoreException e) {
			mySessionCtx.setRollbackOnly();
			throw e;
		}
	}

	public void deleteKeyGroup(String groupId) throws TklmDataStoreException, SQLException {
		try {
			// Deletes the key group by ID with rollback marking. A SQLException passes through
			// unmarked.
			KeyGroupEntity.getInstance().delete(groupId);
		} catch (TklmDataStoreException e) {
			mySessionCtx.setRollbackOnly();
			throw e;
		}

	}

	public KMTKeyGroupMember addKeyGroupMember(
			String groupId, KMTKeyGroupMember keyGroupMember)
			throws TklmDataStoreException {
		try {
			// Adds one member to the named group and returns the stored member.
			return KeyGroupMembersEntity.getInstance().create(groupId, keyGroupMember);
		} catch (TklmDataStoreException e) {
			mySessionCtx.setRollbackOnly();
			throw e;
		}
	}

	
	public void deleteKeyGroupMembers(
			String groupId)
					throws TklmDataStoreException {
				try {
					// Removes the members of the given group through KeyGroupMembersEntity.
					KeyGroupMembersEntity.getInstance().delete(groupId);
				} catch (TklmDataStoreException e) {
					mySessionCtx.setRollbackOnly();
					throw e;
				}
	}

	public KMTKeyGroup searchKeyGroup(String keyGroupId)
			throws TklmDataStoreException {
		try {
			// Key group lookup by ID. searchKeyGroupByName below uses the name.
			return KeyGroupEntity.getInstance().lookup(keyGroupId);
		} catch (TklmDataStoreException e) {
			mySessionCtx.setRollbackOnly();
			throw e;
		}
	}

	public KMTKeyGroup searchKeyGroupByName(String keyGroupName)
			throws TklmDataStoreException {
		try {
			// Lookup by group name.
			return KeyGroupEntity.getInstance().lookupByName(keyGroupName);
		} catch (TklmDataStoreException e) {
			mySessionCtx.setRollbackOnly();
			throw e;
		}
	}

	public int getKeyGroupType(String groupUuid)
			throws TklmDataStoreException {
		try {
			// Returns the group's type value as KeyGroupEntity reports it.
			return KeyGroupEntity.getInstance().getKeyGroupType(groupUuid);
		} catch (TklmDataStoreException e) {
			mySessionCtx.setRollbackOnly();
			throw e;
		}
	}

	public List<KMTKeyGroupMember> getKeyGroupMembersForAKeyGroup(String groupUuid)
			throws TklmDataStoreException {
		try {
			// Every member of the group, as a list.
			return KeyGroupMembersEntity.getInstance().findAllMembers(groupUuid);
		} catch (TklmDataStoreException e) {
			mySessionCtx.setRollbackOnly();
			throw e;
		}
	}

	public SKLMInstance createSKLMInstance(SKLMInstance sklmInstance)
	throws TklmDataStoreException {
		try {
			// Returns the same object that was passed in, not a value read back from the entity.
			SKLMInstanceEntity.getInstance().createSKLMInstance(sklmInstance);
			return sklmInstance;
		} catch (TklmDataStoreException e) {
			mySessionCtx.setRollbackOnly();
			throw e;
		}
	}

	public SKLMInstance getSKLMInstance()
	throws TklmDataStoreException {
		SKLMInstance sklmInstance = null;
		try {
			// Reads the stored instance record.
			sklmInstance = SKLMInstanceEntity.getInstance().getSKLMInstance();
			return sklmInstance;
		} catch (TklmDataStoreException e) {
			mySessionCtx.setRollbackOnly();
			throw e;
		}
	}

	public KMTKeyGroup createKeyGroup (KMTKeyGroup keyGroup)
	throws TklmDataStoreException {
		try {
			// Unlike addKeyGroup, this declares only TklmDataStoreException and calls
			// createKeyGroup.
			return KeyGroupEntity.getInstance().createKeyGroup(keyGroup);
		} catch (TklmDataStoreException e) {
			mySessionCtx.setRollbackOnly();
			throw e;
		}
	}
	
   public KMTKeyGroup updateKeyGroup (KMTKeyGroup keyGroup) throws TklmDataStoreException {
	      return null;
	   }
   
   public void importDeviceBasedKeyGroup(String importRootDir, String importFileName, Key importKey, KLMDeviceType deviceType) 
   throws TklmDataStoreException, KLMException {
	   
		DBExportImport dbexport = DBExportImport.getInstance();
		try {
			// A TklmDataStoreException marks rollback. Any other KLMException reaches the caller
			// unwrapped and unmarked, unlike in exportDeviceBasedKeyGroup.
			dbexport.importDeviceBasedKeyGroup(importRootDir, importFileName, importKey, deviceType);
		} catch (TklmDataStoreException tdse) {
			mySessionCtx.setRollbackOnly();
			throw tdse;
		} 
   }
   
   public ImportConflicts getImportConflicts(SummaryManifest summaryManifest) 
   throws TklmDataStoreException, KLMException {
	   
		DBExportImport dbexport = DBExportImport.getInstance();
		try {
			// Asks DBExportImport which items in the manifest would conflict with existing data.
			return dbexport.getImportConflicts(summaryManifest);
		} catch (TklmDataStoreException tdse) {
			mySessionCtx.setRollbackOnly();
			throw tdse;
		} 
   }

	public AliasHandle createAliasHandle(AliasHandle aliasHandle)
	throws TklmDataStoreException {
		try {
			// Returns the object the entity gives back in place of the argument.
			aliasHandle = AliasHandleEntity.getInstance().createAliasHandle(aliasHandle);
			return aliasHandle;
		} catch (TklmDataStoreException e) {
			mySessionCtx.setRollbackOnly();
			throw e;
		}
	}
	
	public AliasHandle getAliasHandleByPrefix(String prefix)
	throws TklmDataStoreException {
		AliasHandle aliasHandle = null;
		try {
			// Looks up the alias handle by its prefix.
			aliasHandle = AliasHandleEntity.getInstance().getAliasHandleByPrefix(prefix);
			return aliasHandle;
		} catch (TklmDataStoreException e) {
			mySessionCtx.setRollbackOnly();
			throw e;
		}
	}
	
	public long updateAliasHandleCounterOffset(
			String prefix, long newCounterOffsetValue) 
	throws TklmDataStoreException {
		
		long updatedValue = -1;
		try {
			// Returns the entity's result. The -1 starting value is never returned, because the
			// call either returns or throws.
			updatedValue = AliasHandleEntity.getInstance().updateAliasHandleCounterOffset(prefix, newCounterOffsetValue);
			return updatedValue;
		} catch (TklmDataStoreException e) {
			mySessionCtx.setRollbackOnly();
			throw e;
		}
	}
	
	public long setAliasHandleCounterOffset(
			String prefix, long staticCounterOffsetValue) 
	throws TklmDataStoreException {
		
		long updatedValue = -1;
		try {
			// Same shape as updateAliasHandleCounterOffset, but calls setAliasHandleCounterOffset.
			updatedValue = AliasHandleEntity.getInstance().setAliasHandleCounterOffset(prefix, staticCounterOffsetValue);
			return updatedValue;
		} catch (TklmDataStoreException e) {
			mySessionCtx.setRollbackOnly();
			throw e;
		}
	}
   
   public void changeCertificateAlias(String oldAlias, String newAlias) throws TklmDataStoreException,KLMException
   {
	  
	   try {
		   // The conflict-resolution entity does the rename. Only TklmDataStoreException marks
		   // rollback, and any other KLMException passes through.
		   ConflictResolutionEntity.getInstance().changeCertificateAlias(oldAlias, newAlias);
	   		
	   		
	   }catch (TklmDataStoreException e) 
	   {
			mySessionCtx.setRollbackOnly();
			throw e;
	   }
		
      
   }

   public void renewUUID(String type, String oldUUID) throws TklmDataStoreException, KLMException
   {   
       try {
    	   // type names the kind of object whose UUID the entity replaces.
    	   ConflictResolutionEntity.getInstance().renewUUID(type, oldUUID);
		}catch (TklmDataStoreException e) 
		{
			mySessionCtx.setRollbackOnly();
			throw e;
		}
   }
   
   
   public void changeName(String type, String oldName, String newName) throws TklmDataStoreException, KLMException
   {
	   try {
		   // Renames an object of the given type.
		   ConflictResolutionEntity.getInstance().changeName(type, oldName, newName);
	   }catch (TklmDataStoreException e) 
		{
			mySessionCtx.setRollbackOnly();
			throw e;
		}
   }

   public void renewKeyAlias(String oldAlias, String newAlias) throws TklmDataStoreException, KLMException
   {
	   try {
		   // Key counterpart of changeCertificateAlias.
		   ConflictResolutionEntity.getInstance().renewKeyAlias(oldAlias, newAlias);
	   }catch (TklmDataStoreException e) 
		{
			mySessionCtx.setRollbackOnly();
			throw e;
		}
   }

	public Collection<ConflictChange> getConflictChanges()
			throws TklmDataStoreException {
				try {
					// Returns every recorded conflict change.
					return ConflictChangeEntity.getInstance().getAll();
		         } catch (TklmDataStoreException tdse) {
		        	 mySessionCtx.setRollbackOnly();
		        	 throw tdse;
		         }
	}

	public ConflictChange addConflictChange(ConflictChange change)
			throws TklmDataStoreException {
				try {
					// Stores one conflict change and returns the stored form.
					return ConflictChangeEntity.getInstance().create(change);
		         } catch (TklmDataStoreException tdse) {
		        	 mySessionCtx.setRollbackOnly();
		        	 throw tdse;
		         }	
	}

	public boolean checkKeyAliasExists(String alias) throws TklmDataStoreException {
		try {
			// A new KeyStoreRelation is created on each call instead of fetched as a singleton.
			KeyStoreRelation keyStoreRelation = new KeyStoreRelation();
			return keyStoreRelation.checkAliasExists(alias);
		} catch (TklmDataStoreException tdse) {
			mySessionCtx.setRollbackOnly();
			throw tdse;
		}
	}
	
	public boolean checkCertAliasExists(String alias) throws TklmDataStoreException {
		try {
			// Certificate counterpart of checkKeyAliasExists, also creating a new relation object
			// per call.
			CertStoreRelation certStoreRelation = new CertStoreRelation();
			return certStoreRelation.checkAliasExists(alias);
		} catch (TklmDataStoreException tdse) {
			mySessionCtx.setRollbackOnly();
			throw tdse;
		}
	}

	public KMTExportKeyGroup createExportKeyGroupOperationEntry (KMTExportKeyGroup exportKeyGroup)
			throws TklmDataStoreException {
				try {
					// Records an export operation and returns the stored entry.
					return ExportKeyGroupSummaryEntity.getInstance().create(exportKeyGroup);
				} catch (TklmDataStoreException e) {
					mySessionCtx.setRollbackOnly();
					throw e;
				}
			}
			
	public KMTExportKeyGroup searchExportKeyGroupOperationEntry(String exportUUID) throws TklmDataStoreException {
		try {
			// Looks an export entry up by its UUID. getSummary further down makes the same call.
			return ExportKeyGroupSummaryEntity.getInstance().lookup(exportUUID);
		} catch (TklmDataStoreException e) {
			mySessionCtx.setRollbackOnly();
			throw e;
		}
	}
	
	public void updateExportKeyGroupOperationEntry(String exportUUID,KMTExportKeyGroup exportKeyGroup) throws TklmDataStoreException {
			try {
				// Updates the export entry identified by exportUUID.
				ExportKeyGroupSummaryEntity.getInstance().update(exportUUID, exportKeyGroup);
			} catch (TklmDataStoreException e) {
				mySessionCtx.setRollbackOnly();
				throw e;
			}
		}
	
	public Collection<KMTExportKeyGroup> getAllExportKeyGroupOperationEntry() throws TklmDataStoreException {
		try {
			// Returns all export entries.
			return ExportKeyGroupSummaryEntity.getInstance().getAll();
		} catch (TklmDataStoreException e) {
			mySessionCtx.setRollbackOnly();
			throw e;
		}
	}
	
	public KMTExportKeyGroup getSummary(String exportUUID) throws TklmDataStoreException {
		try {
			// Same lookup as searchExportKeyGroupOperationEntry.
			return ExportKeyGroupSummaryEntity.getInstance().lookup(exportUUID);
		} catch (TklmDataStoreException e) {
			mySessionCtx.setRollbackOnly();
			throw e;
		}
	}   
	
	// Clears the backup table data
	public int deleteTableData() throws TklmDataStoreException {
		
		// Clears the backup table through Db2Backup.initializeBackupTable and returns the count it
		// reports. A TklmDataStoreException marks rollback, and any other KLMException is wrapped
		// without a mark.
		Db2Backup db2backup = Db2Backup.getInstance();
		try {
				return db2backup.initializeBackupTable();
		} catch (TklmDataStoreException tdse) {
			mySessionCtx.setRollbackOnly();
			throw tdse;
		} catch (KLMException e) {
		   throw new TklmDataStoreException(e);
		}
	}
}
