/*
 * Keys naming the migration settings: source and target database connection details, keystore
 * location and password, backup items, and log and status paths.
 */
package com.ibm.sklm.server.migrate.ekm21.common;

public enum PropertyConstants {

		
	SRC_DB_NAME, 
	SRC_DB_USER, 
	SRC_DB_PASSWORD, 
	SRC_DB_PORT, 
	SRC_DB_HOST, 
	SRC_DB_SCHEMA,
	TGT_DB_NAME, 
	TGT_DB_USER, 
	TGT_DB_PASSWORD, 
	TGT_DB_PORT, 
	TGT_DB_HOST, 
	TGT_DB_SCHEMA, 
	KEYSTORE_FILE_PATH, 
	KEYSTORE_PASSWORD, 
	LOG_STREAM, 
	CONFIG_BACKUP, 
	REPLICATION_BACKUP, 
	USER_ROLES_BACKUP, 
	TABLES_BACKUP, 
	MIG_STATUS_FILE_PATH,
	TKLM_TIP_HOME,
	TRUST_STR_BACKUP,
	MSTR_KEYSTR_BACKUP
}
