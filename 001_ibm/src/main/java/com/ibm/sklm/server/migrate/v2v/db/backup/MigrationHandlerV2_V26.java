/*
 * Chooses, table by table, the data handler that backs up and restores rows when migrating from V2
 * into the 26 layout. The constructor copies the keystore path, keystore password and TIP home
 * from the MigrationConfigV2V singleton into the properties field. getDataHandler and
 * getRestoreDataHandler first ask needsCustomDataHandler. They then either build a table-specific
 * handler through getDataHandlerObject, which passes it some of those settings, or return
 * GenericIgnoreLastUpdateTimestampDataHandler. skipTable separately decides which tables are left
 * out entirely.
 */
package com.ibm.sklm.server.migrate.v2v.db.backup;

import com.ibm.sklm.server.migrate.v2v.backup.MigrationConfigV2V;
import com.ibm.sklm.server.migrate.v2v.common.Constants;
import com.ibm.sklm.server.migrate.v2v.common.ITableDataHandler;
import com.ibm.sklm.server.migrate.v2v.common.ITableRestoreDataHandler;
import com.ibm.sklm.server.migrate.v2v.common.PropertyConstants;
import com.ibm.sklm.server.migrate.v2v.v20v25.GenericIgnoreLastUpdateTimestampDataHandler;
import com.ibm.sklm.server.migrate.v2v.v20v25.KmtKmipObjecttemplateHandler;
import com.ibm.sklm.server.migrate.v2v.v20v25.V2CertDataHandler;
import com.ibm.sklm.server.migrate.v2v.v20v25.V2CertRelationDataHandler;
import com.ibm.sklm.server.migrate.v2v.v20v25.V2DevAuditDataHandler;
import com.ibm.sklm.server.migrate.v2v.v20v25.V2DeviceTypeAttributeDataHandler;
import com.ibm.sklm.server.migrate.v2v.v20v25.V2DeviceTypeDataHandler;
import com.ibm.sklm.server.migrate.v2v.v20v25.V2GroupMembersDataHandler;
import com.ibm.sklm.server.migrate.v2v.v20v25.V2KMIPAttrDigestHandler;
import com.ibm.sklm.server.migrate.v2v.v20v25.V2KMIPSecretDataHandler_Update;
import com.ibm.sklm.server.migrate.v2v.v20v25.V2KeyDataHandler;
import com.ibm.sklm.server.migrate.v2v.v20v25.V2KeyRelationDataHandler;
import com.ibm.sklm.server.migrate.v2v.v20v25.V2SchedulerTaskDataHandler;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;

import java.util.Properties;

public class MigrationHandlerV2_V26 extends MigrationHandlerV1_V26 {
	KMSDebug debug = KMSDebug.getInstance();

	/**
	 * This enum hides the parent's SKIP_TABLES. MigrationHandlerV2_V27 declares its own longer
	 * list instead of reusing this one.
	 */
	protected enum SKIP_TABLES {
		KMT_BACKUP, KMT_METADATA, KMT_TEMPL, KMT_KEYSTR, KMT_CLIENT,
		KMT_CLIENT_KEY_CERT_LIST, KMT_KMIP_ATTR_ALTERNATIVE_NAME,
		KMT_KMIP_OBJECT_TEMPLATE_BODY, KMT_NOTIFICATIONS,
		KMT_NOTIFICATION_POLICY, KMT_OBJECT, KMT_OBJECT_CLIENT_RN
	};
	
	/**
	 * The constructor fills this once, and every settings-bearing handler built in
	 * getDataHandlerObject reads it. Each of its three keys maps to a non-null string.
	 */
	protected Properties properties = new Properties();
	private static final String DB_DETAILS_DIR_PATH_V2 = "tklmV2properties";

	public MigrationHandlerV2_V26() throws KLMException {
		MigrationConfigV2V migrationConfig = MigrationConfigV2V.getInstance();
		String keyStoreFilePath = migrationConfig.getProperty(PropertyConstants.KEYSTORE_FILE_PATH.name());
		// Properties is a Hashtable, which rejects null values, so a missing setting becomes an
		// empty string before the put calls below.
		if (keyStoreFilePath == null)
			keyStoreFilePath = "";

		String keyStorePassword = migrationConfig.getProperty(PropertyConstants.KEYSTORE_PASSWORD.name());
		if (keyStorePassword == null)
			keyStorePassword = "";

		String tipHome = migrationConfig.getProperty(PropertyConstants.TKLM_TIP_HOME.name());
		if (tipHome == null)
			tipHome = "";

		properties.put(PropertyConstants.KEYSTORE_FILE_PATH.name(), keyStoreFilePath);
		properties.put(PropertyConstants.KEYSTORE_PASSWORD.name(), keyStorePassword);
		properties.put(PropertyConstants.TKLM_TIP_HOME.name(), tipHome);
	}

	/**
	 * The properties argument is not read here; getDataHandlerObject uses the field the
	 * constructor filled. The cast succeeds only if the chosen handler implements
	 * ITableDataHandler; otherwise a ClassCastException is thrown.
	 */
	@Override
	protected ITableDataHandler getCustomDataHandler(String tableName, Properties properties) {
		return (ITableDataHandler) getDataHandlerObject(tableName);
	}

	@Override
	protected ITableRestoreDataHandler getCustomRestoreDataHandler(
			String tableName, Properties properties) {
		return (ITableRestoreDataHandler) getDataHandlerObject(tableName);
	}

	/**
	 * Builds a new handler on every call and takes the first matching branch. The first three
	 * names are compared ignoring case, the rest exactly. Cert and key handlers get all three
	 * settings, secret data gets the keystore path and password, and device-type attributes get
	 * only the TIP home. A name that matches no branch, say KMT_FOO, gets
	 * GenericIgnoreLastUpdateTimestampDataHandler.
	 */
	private Object getDataHandlerObject(String tableName)  {
		if (tableName.equalsIgnoreCase(Constants.V10TOV25_CUSTOM_DATA_TABLES.KMT_CERT.name())) {
			V2CertDataHandler handler = new V2CertDataHandler();
			handler.addCustomProperty(PropertyConstants.KEYSTORE_FILE_PATH.name(), properties.get(PropertyConstants.KEYSTORE_FILE_PATH.name()));
			handler.addCustomProperty(PropertyConstants.KEYSTORE_PASSWORD.name(), properties.get(PropertyConstants.KEYSTORE_PASSWORD.name()));
			handler.addCustomProperty(PropertyConstants.TKLM_TIP_HOME.name(), properties.get(PropertyConstants.TKLM_TIP_HOME.name()));
			return handler;
		} else if (tableName.equalsIgnoreCase(Constants.V10TOV25_CUSTOM_DATA_TABLES.KMT_KEY.name())) {
			V2KeyDataHandler handler = new V2KeyDataHandler();
			handler.addCustomProperty(PropertyConstants.KEYSTORE_FILE_PATH.name(),
					properties.get(PropertyConstants.KEYSTORE_FILE_PATH.name()));
			handler.addCustomProperty(PropertyConstants.KEYSTORE_PASSWORD.name(),
					properties.get(PropertyConstants.KEYSTORE_PASSWORD.name()));
			handler.addCustomProperty(PropertyConstants.TKLM_TIP_HOME.name(),
					properties.get(PropertyConstants.TKLM_TIP_HOME.name()));
			return handler;
		} else if (tableName.equalsIgnoreCase(Constants.V10TOV25_CUSTOM_DATA_TABLES.KMT_KMIP_OBJECT_TEMPLATE
				.name())) {
			return new KmtKmipObjecttemplateHandler();
		} else if (Constants.TGT_DB_TABLES.KMT_GROUP_MEMBERS.name().equals(tableName)) {
			return new V2GroupMembersDataHandler();
		} else if (Constants.TGT_DB_TABLES.KMT_DEVICE_TYPE.name().equals(tableName)){
			return new V2DeviceTypeDataHandler();
		} else if (Constants.TGT_DB_TABLES.KMT_DEVICE_TYPE_ATTRIBUTES.name().equals(tableName)){
			V2DeviceTypeAttributeDataHandler handler = new V2DeviceTypeAttributeDataHandler();
			handler.addCustomProperty(PropertyConstants.TKLM_TIP_HOME.name(),
					properties.get(PropertyConstants.TKLM_TIP_HOME.name()));
			return handler;
		} else if (Constants.TGT_DB_TABLES.KMT_KMIP_ATTR_DIGEST.name().equals(tableName)) {
			return new V2KMIPAttrDigestHandler();
		} else if (Constants.TGT_DB_TABLES.KMT_KEYSTR_RN.name().equals(tableName)) {
			return new V2KeyRelationDataHandler();
		} else if (Constants.TGT_DB_TABLES.KMT_CERTSTR_RN.name().equals(tableName)) {
			return new V2CertRelationDataHandler();
		} else if (Constants.TGT_DB_TABLES.KMT_KMIP_OBJECT_SECRET_DATA.name().equals(tableName)) {
			V2KMIPSecretDataHandler_Update handler = new V2KMIPSecretDataHandler_Update();
			handler.addCustomProperty(PropertyConstants.KEYSTORE_FILE_PATH.name(),
					properties.get(PropertyConstants.KEYSTORE_FILE_PATH.name()));
			handler.addCustomProperty(PropertyConstants.KEYSTORE_PASSWORD.name(),
					properties.get(PropertyConstants.KEYSTORE_PASSWORD.name()));
			return handler;
		} else if (Constants.TGT_DB_TABLES.KMT_SCH_TASK.name().equals(tableName)) {
			return new V2SchedulerTaskDataHandler();
		} else if (Constants.TGT_DB_TABLES.KMT_DEVAUDIT.name().equals(tableName)) {
			return new V2DevAuditDataHandler();
		}
		return new GenericIgnoreLastUpdateTimestampDataHandler();
	}

	@Override
	protected boolean needsCustomDataHandler(String tableName) {
		// A null or blank name counts as needing a custom handler. It is therefore passed on to
		// getDataHandlerObject instead of getting the generic handler here.
		if (null == tableName || tableName.trim().length() == 0) {
			return true;
		}
		tableName = tableName.trim();

		// Membership is checked against V20TOV25_CUSTOM_DATA_TABLES, after trimming and ignoring
		// case. For example, " kmt_cert " would match an entry named KMT_CERT.
		Constants.V20TOV25_CUSTOM_DATA_TABLES[] tbls = Constants.V20TOV25_CUSTOM_DATA_TABLES.values();

		for (int i = 0; i < tbls.length; i++) {
			if (tbls[i].name().equalsIgnoreCase(tableName)) {
				return true;
			}
		}
		return false;
	}
	
	@Override
	public boolean skipTable(String tableName) {
		// Uses an exact, case-sensitive match against this class's own SKIP_TABLES; a null name
		// returns false.
		MigrationHandlerV2_V26.SKIP_TABLES[] tbls = SKIP_TABLES.values() ;
		for (int i = 0; i < tbls.length; i++) {
			if(tbls[i].name().equals(tableName)){
				return true;
			}
		}
		return false;
	}
	
	@Override
	public ITableDataHandler getDataHandler(String tableName) {
		// A table outside the custom list gets GenericIgnoreLastUpdateTimestampDataHandler here.
		// So does a listed table that no branch of getDataHandlerObject names, which falls through
		// to its final return.
		if (needsCustomDataHandler(tableName)) {
			return getCustomDataHandler(tableName, properties);
		}
		return new GenericIgnoreLastUpdateTimestampDataHandler();
	}

	@Override
    public ITableRestoreDataHandler getRestoreDataHandler(String tableName){
    	if (needsCustomDataHandler(tableName)) {
            return getCustomRestoreDataHandler(tableName, properties);
        }
    	return new GenericIgnoreLastUpdateTimestampDataHandler();
    }
	
	@Override
	public String getDB2DetailsDir() {
    	return DB_DETAILS_DIR_PATH_V2;
    }

}
