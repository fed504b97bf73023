package com.ibm.sklm.server.migrate.v2v.db.backup;

import com.ibm.sklm.server.migrate.v2v.common.ITableDataHandler;
import com.ibm.sklm.server.migrate.v2v.common.ITableRestoreDataHandler;
import com.ibm.tklm.common.exception.KLMException;

/**
 * Migration handler interface for version 2, release specific migration logic
 */
public interface IMigrationHandler {

	/**
	 * Tables are restored in this order, so that tables referenced by foreign keys are filled
	 * before the tables that point to them. Moving a name may break referential constraints during
	 * restore. The array is public and mutable, so callers must not change its contents.
	 */
	public static final String sequenceOfRestorev27 [] = {
															"KMT_TEMPL",
															"KMT_SCH_LMGR",
															"KMT_SCH_LMPR",
															"KMT_SCH_TASK",
															"KMT_SCH_TREG",
															"KMT_METADATA",
															"KMT_NOTIFICATION_POLICY",
															"KMT_POLICY",
															"KMT_LICENSE",
															"KMT_BACKUP",
															"KMT_DEVAUDIT",
															"KMT_MACHINE",
															"KMT_DEVICE",
															"KMT_KEYPOLICY_RN",
															"KMT_CERPOLICY_RN",
															"KMT_KMIP_OBJECT_OPAQUE",
															"KMT_KMIP_ATTR_OBJECTGROUP",
															"KMT_KMIP_ATTR_CRYPTOPARAMS",
															"KMT_KMIP_ATTR_CUSTOM",
															"KMT_KMIP_ATTR_DIGEST",
															"KMT_KMIP_ATTR_LINK",
															"KMT_KMIP_ATTR_ALTERNATIVE_NAME",
															"KMT_KMIP_ATTR_APPINFO",
															"KMT_KMIP_OBJECT_TEMPLATE",
															"KMT_KMIP_GLOBAL_NAMES",
															"KMT_CERT",
															"KMT_KEY",
															"KMT_DEVICE_TYPE",
															"KMT_KEY_GROUPS",
															"KMT_KEYSTR",
															"KMT_MACHINE_DEVICE",
															"KMT_KMIP_OBJECT_TEMPLATE_BODY",
															"KMT_KMIP_ATTR_NAME",
															"KMT_KMIP_ATTR_CERTISSUER",
															"KMT_KMIP_ATTR_CERTSUBJECT",
															"KMT_KEYSTR_RN",
															"KMT_CLIENT",
															"KMT_DEVICE_TYPE_ATTRIBUTES",
															"KMT_KEY_GROUP_MEMBERS",
															"KMT_CERTSTR_RN",
															"KMT_GROUP",
															"KMT_KMIP_OBJECT_SECRET_DATA",
															"KMT_OBJECT",
															"KMT_OBJECT_CLIENT_RN",
															"KMT_NOTIFICATIONS",
															"KMT_CLIENT_KEY_CERT_LIST",
															"KMT_GROUP_MEMBERS"
															};

	/**
	 * Returns true for tables the migration should leave out entirely.
	 */
	public boolean skipTable(String tableName);
	/**
	 * Gives the table specific handler used while backing up or migrating the rows of the named
	 * table.
	 */
	public ITableDataHandler getDataHandler(String tableName);
	/**
	 * Gives the table specific handler used while restoring the rows of the named table.
	 */
	public ITableRestoreDataHandler getRestoreDataHandler(String tableName);

	
	/**
	 * Performs migration of Truststore
	 */
	public void migrateTruststore(String srcKeystorePath, String tgtKeystorePath)
			throws Exception;

	/**
	 * Migrates SKLM configuration data 
	 */
	public void migrateSKLMConfigData(String pathFromRepository,
			String pathFromBackup) throws KLMException;

	/**
	 * Migrates SKLM replication configuration data 
	 */
	public void migrateSKLMReplicationConfigData(String pathFromRepository,
			String pathFromBackup) throws KLMException;
	
	/**
	 * Migrates user<->role relationship
	 * @param tgtFilePath - file path to source file which contains information about user and its role
	 * @param ldapCfgFilePath - file path to file which contains LDAP configuration information
	 */
	public void migrateUserRoles(String tgtFilePath, String ldapCfgFilePath)
			throws Exception;

	/**
	 * Returns path to directory in backup archive, where the DB2 specific 
	 * details are saved during backup.
	 * Part of the path would vary with each version of the system.
	 */
	public String getDB2DetailsDir();
	
	/**
	 * Returns default App server home (TIP HOME or WAS HOME)
	 */
	public String getDefaultAppServerHome();

	/**
	 * Returns value of the property, which holds App server home (TIP HOME or WAS HOME)
	 */
	public String getAppServerPropertyValue(); 

	/**
	 * Returns name for the property, which holds App server home (TIP HOME or WAS HOME)
	 */
	public String getAppServerProperty(); 
	
	/**
	 * Returns profile name, mentioned in source file in Websphere HOME
	 */
	public String getProfilename(); 
	
	/**
	 * Returns profile name used during the restore operation
	 */
	public String getRestoreProfilename(); 
	
	/**
	 * Returns cell name, mentioned in source file in Websphere HOME
	 */
	public String getCellname(); 

	/**
	 * Returns cell name used during the restore operation
	 */
	public String getRestoreCellname(); 
	
	/**
	 * Returns value of the property, which holds Admin user name for Websphere Profile
	 */
	public String getAdminUserPropertyValue();
	
	/**
	 * Returns name for the property, which holds Admin user name for Websphere Profile
	 */
	public String getAdminUserProperty();
	
	/**
	 * Returns default Admin user name for Websphere Profile
	 */
	public String getDefaultAdminUser();
	
	/**
	 * Returns value of the property, which holds Admin user password for Websphere Profile
	 */
	public String getAdminUserPwdPropertyValue();
	
	/**
	 * Returns name for the property, which holds Admin user password for Websphere Profile
	 */
	public String getAdminUserPwdProperty();
	
	/**
	 * Returns name for the property, which holds Admin user password for Websphere Profile during the restore operation
	 */
	public String getRestoreAdminUserPwdProperty();
	
	/**
	 * Returns the prefix of the backup zip file name
	 */
	public String getBackupFileNamePrefix();
	
	/**
	 * Returns name for the property, which holds User Id used to install Websphere
	 */
	public String getInstallWASUserIdProperty();
	
	/**
	 * Returns value for the property, which holds User Id used to install Websphere
	 */
	public String getInstallWASUserIdValue();
	
	/**
	 * Returns value of the property, which holds Admin user password for Websphere Profile during the restore operation
	 */
	public String getRestoreAdminUserPwdPropertyValue(); 
	
	/**
	 * Returns the order of restore for given version specific tables 
	 */
	public String[] getVersionSpecificRestoreTablesOrder();
	
	/**
	 * Returns the details of master table that has referential integrity constraints
	 */
	public String[] getMasterTableDetails();
}
