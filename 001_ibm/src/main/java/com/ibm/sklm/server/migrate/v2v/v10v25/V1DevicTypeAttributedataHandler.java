/*
 * Builds the KMT_DEVICE_TYPE_ATTRIBUTES rows for a v1 source from its TKLMgrConfig.properties
 * settings instead of from source table rows. preTableProcessing loads the config, and
 * addDefaultValues then calls migrateConfigDataToDB. That method turns the accept-unknown flags
 * into "1" or "0", collects attributes for device type ids 1 to 3, and lets addValues append one
 * JAXB row per attribute to a new SKLMDB. The config must be loaded before addDefaultValues,
 * because migrateConfigDataToDB reads v1ConfigProps directly.
 */
package com.ibm.sklm.server.migrate.v2v.v10v25;

import com.ibm.sklm.server.migrate.v2v.common.Constants;
import com.ibm.sklm.server.migrate.v2v.common.PropertyConstants;
import com.ibm.sklm.server.migrate.v2v.common.Util;
import com.ibm.sklm.server.migrate.v2v.db.backup.TableNameDetails;
import com.ibm.sklm.server.migrate.v2v.db.schema.SKLMDB;
import com.ibm.sklm.server.migrate.v2v.helper.JAXBHelper;
import com.ibm.sklm.server.migrate.v2v.v20v25.V2DeviceTypeAttributeDataHandler;

import java.io.File;
import java.io.FileInputStream;
import java.sql.Connection;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

public class V1DevicTypeAttributedataHandler extends
		V2DeviceTypeAttributeDataHandler {

	private static final String CONF_DSK8K_ACCEPT_UNKNOWN_DRIVES = "ds8k.acceptUnknownDrives";
	/** Drives */
	private static final String CONF_ACCEPT_UNKNOWN_DRIVES = "drive.acceptUnknownDrives";
	private static final String CONF_DRIVE_DEFAULT_ALIAS1 = "drive.default.alias1";
	private static final String CONF_DRIVE_DEFAULT_ALIAS2 = "drive.default.alias2";
	private static final String CONF_SYMMETRIC_KEYSET = "symmetricKeySet";
	
	/**
	 * Attribute name stored in the target for the accept-unknown flag of each device type id.
	 */
	public static final String ACCEPT_UNKNOWN_DRIVES_IN_DB = "device.AutoPendingAutoDiscovery";

	protected static final String TABLE_NAME = Constants.TGT_DB_TABLES.KMT_DEVICE_TYPE_ATTRIBUTES.name();

	protected static final String INSERT_SQL = "INSERT INTO "
			+ TABLE_NAME
			+ " (ATTR_NAME, ATTR_VALUE, DEVICE_TYPE_ID, UUID) VALUES (?, ?, ?, ?)";

	private Properties v1ConfigProps;

	public V1DevicTypeAttributedataHandler() {}

	@Override
	public void preTableProcessing(Connection conn,
			TableNameDetails tableNameDetails, String backupFilePath, List<String> filePaths)
			throws Exception {
		super.preTableProcessing(conn, tableNameDetails, backupFilePath, filePaths);
		loadV1Config();
	}

	private SKLMDB migrateConfigDataToDB(Connection con, TableNameDetails tableNameDetails) throws Exception {
		// Absent keys give null; a missing config file leaves all five values null.
		String acceptUnknownDrivesStr = v1ConfigProps
				.getProperty(V1DevicTypeAttributedataHandler.CONF_ACCEPT_UNKNOWN_DRIVES);
		String acceptUnknownDs8kStr = v1ConfigProps
				.getProperty(V1DevicTypeAttributedataHandler.CONF_DSK8K_ACCEPT_UNKNOWN_DRIVES);
		String symmetricKeySet = v1ConfigProps
				.getProperty(V1DevicTypeAttributedataHandler.CONF_SYMMETRIC_KEYSET);
		String defaultAlias1 = v1ConfigProps
				.getProperty(V1DevicTypeAttributedataHandler.CONF_DRIVE_DEFAULT_ALIAS1);
		String defaultAlias2 = v1ConfigProps
				.getProperty(V1DevicTypeAttributedataHandler.CONF_DRIVE_DEFAULT_ALIAS2);

		log("Accept unknown drive configuration settings " + acceptUnknownDrivesStr + " " + acceptUnknownDs8kStr);
		String acceptUnknownDrives = null;
		String acceptUnknownDs8kDrives = null;

		// Only a value equal to "true", ignoring case, gives "1"; an absent value or any other
		// text gives "0".
		if (acceptUnknownDrivesStr != null
				&& acceptUnknownDrivesStr.equalsIgnoreCase("true")) {
			acceptUnknownDrives = "1";
		} else {
			acceptUnknownDrives = "0";
		}
		log("Accept unknown drive configuration setting " + acceptUnknownDrives);

		if (acceptUnknownDs8kStr != null
				&& acceptUnknownDs8kStr.equalsIgnoreCase("true")) {
			acceptUnknownDs8kDrives = "1";
		} else {
			acceptUnknownDs8kDrives = "0";
		}
		log("Accept unknown DS8K drive configuration setting " + acceptUnknownDs8kDrives);
		
		int deviceTypeId = -1;
		
		// Create the Jaxb template object for the table
		SKLMDB sklmdb = new SKLMDB();
		Object table = tableNameDetails.getTableClass().newInstance();
		JAXBHelper.setField(sklmdb, tableNameDetails.getJavaFieldName(), table);
		
		// Ids 1 and 2 share the drive flag, and id 3 uses the DS8K flag. Id 1 also carries the two
		// default aliases and id 2 the symmetric key set, each only when present in the config.
		for (deviceTypeId = 1; deviceTypeId < 4; deviceTypeId++) {
			Properties extendedProperties = new Properties();
			if (deviceTypeId == 1) {
				extendedProperties.put(ACCEPT_UNKNOWN_DRIVES_IN_DB,
						acceptUnknownDrives);
				if (defaultAlias1 != null) {
					extendedProperties.put(CONF_DRIVE_DEFAULT_ALIAS1,
							defaultAlias1);
				}
				if (defaultAlias2 != null) {
					extendedProperties.put(CONF_DRIVE_DEFAULT_ALIAS2,
							defaultAlias2);
				}
			} else if (deviceTypeId == 2) {
				extendedProperties.put(ACCEPT_UNKNOWN_DRIVES_IN_DB,
						acceptUnknownDrives);
				if (symmetricKeySet != null) {
					extendedProperties.put(CONF_SYMMETRIC_KEYSET,
							symmetricKeySet);
				}
			} else if (deviceTypeId == 3) {
				extendedProperties.put(ACCEPT_UNKNOWN_DRIVES_IN_DB,
						acceptUnknownDs8kDrives);
			} else {
				log("device type id = " + deviceTypeId + " is outside the range. Do not set update the KMT_DEVICE_TYPE_ATTRIBUTES TABLE");
			}
			
			// Each id gets at least the accept-unknown attribute, so at least three rows are
			// produced even with no optional settings.
			addValues(con, deviceTypeId, extendedProperties, tableNameDetails, table);
		}
		return sklmdb;
	}
	
	
	@Override
	public boolean processRows() {
		return false;
	}

	@Override
	public Object addDefaultValues(TableNameDetails tableNameDetails) throws Exception {
		// Returns the SKLMDB built from config values, with one table filled by addValues.
		return migrateConfigDataToDB(srcCon, tableNameDetails);
	}

	private void addValues(Connection con, 
			int deviceTypeId, Properties attrs,
			TableNameDetails tableNameDetails, Object table) throws Exception {
		
		// UUIDs take the form DTATTR-<id>-<n>, with n counting from 1 for each id; for example, id
		// 1 with three attributes gives DTATTR-1-1 to DTATTR-1-3. Properties enumeration order is
		// not insertion order, so which attribute gets which n is not fixed.
		String uuidPfx = "DTATTR-" + deviceTypeId + "-";
		int attrCnt = 1;
		
		if (deviceTypeId != -1) {
			Enumeration<String> propNames = (Enumeration<String>) attrs.propertyNames();
			
			String tableName = tableNameDetails.getTableName();
			while (propNames.hasMoreElements()) {
				String propName = propNames.nextElement();
				
				SKLMDB.KMTDEVICETYPEATTRIBUTES.Row row = (SKLMDB.KMTDEVICETYPEATTRIBUTES.Row) tableNameDetails.getRowClass().newInstance();
				JAXBHelper.addRow(table, row);
				log("===============================Processing Row for Table="
						+ tableName + "======================");
				
				row.setATTRNAME(propName);
				row.setATTRVALUE(attrs.getProperty(propName));
				row.setDEVICETYPEID((short)deviceTypeId);
				row.setUUID(uuidPfx + attrCnt++);
			}			
		}
	}
	
	/**
	 * Loads TKLMgrConfig.properties from under the TKLM_TIP_HOME custom property; when the
	 * property is unset or the file is absent, the properties stay empty and every lookup returns
	 * null.
	 */
	private void loadV1Config() {
		try {
		v1ConfigProps = new Properties();
		String key = PropertyConstants.TKLM_TIP_HOME.name();
		if (containsCustomProperty(key)) {
			String tipHome = (String) getCustomProperty(key);
			File tklmCfgFile = new File(Util.formatPath(tipHome) + "/products/tklm/config/TKLMgrConfig.properties");
			if (tklmCfgFile.isFile()) {
				FileInputStream fis = new FileInputStream(tklmCfgFile);
				v1ConfigProps.load(fis);
				fis.close();
			}
		}
		} catch (Exception e) {
			// Errors are only logged, leaving v1ConfigProps non-null so that migrateConfigDataToDB
			// can still read it.
			logException(e);
		}
	}
}
