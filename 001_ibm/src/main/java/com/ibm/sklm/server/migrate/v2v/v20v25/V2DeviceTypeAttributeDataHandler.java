/*
 * Builds the device type attribute data for version 2.5 from three sources: old configuration
 * properties, existing table rows and a fixed list of defaults. preTableProcessing has to run
 * before addDefaultValues, because it loads v1ConfigProps, which migrateConfigDataToDB reads
 * without a null check. addDefaultValues turns the config flags into rows for device type ids 1 to
 * 3, then adds every existing source row, and returns the SKLMDB document. processDefaultValues
 * reads the default XML files, appends their rows after the fixed defaults, and upserts the whole
 * list through addDeviceTypeAttrs. migrateData upserts only the fixed list into the target
 * connection.
 */
package com.ibm.sklm.server.migrate.v2v.v20v25;

import com.ibm.sklm.server.migrate.v2v.common.Constants;
import com.ibm.sklm.server.migrate.v2v.common.PropertyConstants;
import com.ibm.sklm.server.migrate.v2v.common.Util;
import com.ibm.sklm.server.migrate.v2v.db.backup.TableNameDetails;
import com.ibm.sklm.server.migrate.v2v.db.schema.SKLMDB;
import com.ibm.sklm.server.migrate.v2v.helper.JAXBHelper;
import com.ibm.tklm.common.exception.KLMException;

import java.io.File;
import java.io.FileInputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * This class performs insert of attribute values into the KMT_DEVICE_TYPE_ATTRIBUTES table for version 2.5
 *
 */
public class V2DeviceTypeAttributeDataHandler extends GenericTableDataHandler {
	
	// Constants for the attribute names and the attribute values
	protected static final String ENABLE_KMIP_DEL_ATTR = "enableKMIPDelete";
	/**
	 * Both the KMIP delete and machine affinity defaults store the string "false", while the
	 * auto-pending defaults store "0".
	 */
	protected static final String FALSE_VAL = "false";
	
	protected static final String ADD_NEW_CERTS_ATTR = "AddNewCertsToPending";
	
	protected static final String ENABLE_MACHINE_AFF_ATTR = "device.enableMachineAffinity";

	/**
	 * This holds the same string as ACCEPT_UNKNOWN_DRIVES_IN_DB, so defaults and config-derived
	 * rows share one attribute name, and addDeviceTypeAttrs turns a repeat into an update.
	 */
	protected static final String AUTO_PENDINg_ATTR = "device.AutoPendingAutoDiscovery";
	
	// Device TYpe NAMES ...
	protected static final String DT_UNKNOWN = "UNKNOWN";
	protected static final String DT_3592 = "3592";
	protected static final String DT_LTO = "LTO";
	protected static final String DT_DS8000 = "DS8000";
	protected static final String DT_DS5000 = "DS5000";
	protected static final String DT_GENERIC = "GENERIC";
	protected static final String DT_UNSET = "UNSET";
	protected static final String DT_SSLSERVER = "SSLSERVER";
	protected static final String DT_SSLCLIENT = "SSLCLIENT";
	protected static final String DT_IKEV2SERVER = "IKEV2SERVER";
	protected static final String DT_IKEV2CLIENT = "IKEV2CLIENT";
	protected static final String DT_CONFLICTED = "CONFLICTED";
	protected static final String DT_BRCD_ENCRYPTOR = "BRCD_ENCRYPTOR";
	protected static final String DT_ONESECURE = "ONESECURE";
	protected static final String DT_ETERNUS_DX = "ETERNUS_DX";
	protected static final String DT_IBM_SYSTEM_X_SED = "IBM_SYSTEM_X_SED";
	protected static final String DT_XIV = "XIV";
	protected static final String DT_GPFS = "GPFS";
			
	protected static final String TABLE_NAME = Constants.TGT_DB_TABLES.KMT_DEVICE_TYPE_ATTRIBUTES.name();
	/**
	 * populateDB reads these four columns by name.
	 */
	protected static final String SELECT_SQL = "SELECT UUID, ATTR_NAME, ATTR_VALUE, DEVICE_TYPE_ID FROM KMT_DEVICE_TYPE_ATTRIBUTES";
	/**
	 * Parameter order is name, value, device type id, then UUID, and the setObject calls in
	 * addDeviceTypeAttrs follow that order.
	 */
	protected static final String INSERT_SQL = "INSERT INTO KMT_DEVICE_TYPE_ATTRIBUTES (ATTR_NAME, ATTR_VALUE, DEVICE_TYPE_ID, UUID) VALUES (?, ?, ?, ?)";
	/**
	 * Existing rows are matched on device type id and attribute name, and only ATTR_VALUE changes;
	 * the stored UUID is kept.
	 */
	protected static final String UPDATE_SQL = "UPDATE KMT_DEVICE_TYPE_ATTRIBUTES  SET ATTR_VALUE=? where DEVICE_TYPE_ID=? and ATTR_NAME=?";

	/* Keys in the TKLMgrConfig.properties file */
	private static final String CONF_DSK8K_ACCEPT_UNKNOWN_DRIVES = "ds8k.acceptUnknownDrives";
	/**
	 * These keys are read from v1ConfigProps. A missing file or key yields null, which becomes "0"
	 * or leaves the attribute out.
	 */
	private static final String CONF_ACCEPT_UNKNOWN_DRIVES = "drive.acceptUnknownDrives"; 
	private static final String CONF_DRIVE_DEFAULT_ALIAS1 = "drive.default.alias1";
	private static final String CONF_DRIVE_DEFAULT_ALIAS2 = "drive.default.alias2";
	private static final String CONF_SYMMETRIC_KEYSET = "symmetricKeySet";
	
	
	/**
	 * Accept unknown drives attribute added to KMT_DEVICE_TYPE_ATTRIBUTES tbale
	 */
	public final static String ACCEPT_UNKNOWN_DRIVES_IN_DB = "device.AutoPendingAutoDiscovery";
	
	
	/**
	 * Caches device type name to id lookups. It is recreated at the start of every
	 * addDeviceTypeAttrs call.
	 */
	protected Map<String, Integer> name2IdMap;	
	
	/**
	 * Only the fixed v2.5 defaults are written here; no config values or template rows are
	 * included.
	 */
	public void migrateData(String srcTableName, String tgtTableName, Connection srcCon, Connection tgtCon) throws Exception {			
		List<DeviceTypeAttribute> attrs = getDeviceTypeAttributesForV25();
		addDeviceTypeAttrs(tgtCon, attrs);
	}

	@Override
	public void preTableProcessing(Connection conn, TableNameDetails tableNameDetails, String backupFilePath, List<String> filePaths) throws Exception {
		super.preTableProcessing(conn, tableNameDetails, backupFilePath, filePaths);
		// This assigns v1ConfigProps, which migrateConfigDataToDB needs later.
		loadV1Config();
	}
	
	@Override
	public Object addDefaultValues(TableNameDetails tableNameDetails) throws Exception {
		return migrateConfigDataToDB(srcCon, tableNameDetails);		
	}
	
	/**
	 * Shared counter used by addValues and populateDB. It is reset to 1 at the start of
	 * migrateConfigDataToDB and is separate from the local counter in addDeviceTypeAttrs.
	 */
	int attrCnt = 1;
	/**
	 * Migrate the v1 configuration properties and the existing table rows into the table data
	 * @param con
	 * @param tableNameDetails
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	private SKLMDB migrateConfigDataToDB(Connection con, TableNameDetails tableNameDetails) throws Exception {
		
		String acceptUnknownDrivesStr = v1ConfigProps.getProperty(CONF_ACCEPT_UNKNOWN_DRIVES);
		String acceptUnknownDs8kStr = v1ConfigProps.getProperty(CONF_DSK8K_ACCEPT_UNKNOWN_DRIVES);
		String symmetricKeySet = v1ConfigProps.getProperty(CONF_SYMMETRIC_KEYSET);
		String defaultAlias1 = v1ConfigProps.getProperty(CONF_DRIVE_DEFAULT_ALIAS1);
		String defaultAlias2 = v1ConfigProps.getProperty(CONF_DRIVE_DEFAULT_ALIAS2);
				
		log("Accept unknown drive configuration settings " + acceptUnknownDrivesStr + " " + acceptUnknownDs8kStr);
		String acceptUnknownDrives = null;
		String acceptUnknownDs8kDrives = null;		
		// Only a case-insensitive "true" gives "1"; null, "yes" or any other value gives "0".
		if(acceptUnknownDrivesStr != null && acceptUnknownDrivesStr.equalsIgnoreCase("true")){
			acceptUnknownDrives = "1";
		}else{
			acceptUnknownDrives = "0";
		}
		log("Accept unknown drive configuration setting " + acceptUnknownDrives);
		
		if(acceptUnknownDs8kStr != null && acceptUnknownDs8kStr.equalsIgnoreCase("true")){
			acceptUnknownDs8kDrives = "1";
		}else{
			acceptUnknownDs8kDrives = "0";
		}
		log("Accept unknown DS8K drive configuration setting " + acceptUnknownDs8kDrives);
		
		
		int deviceTypeId = -1;
		attrCnt = 1;		
		SKLMDB sklmdb = new SKLMDB();
		Object table = tableNameDetails.getTableClass().newInstance();
		JAXBHelper.setField(sklmdb, tableNameDetails.getJavaFieldName(), table);
		// Each id gets its own Properties, so an id's rows contain only the keys put in its
		// branch.
		for(deviceTypeId=1; deviceTypeId<4; deviceTypeId++){			
			
			Properties extendedProperties = new Properties();
			// Example: with drive.acceptUnknownDrives=true and no DS8K key, ids 1 and 2 get "1"
			// and id 3 gets "0" for the same attribute name.
			if(deviceTypeId == 1){// TKLM drive
				extendedProperties.put(ACCEPT_UNKNOWN_DRIVES_IN_DB, acceptUnknownDrives);
				
				if(defaultAlias1 != null) extendedProperties.put(CONF_DRIVE_DEFAULT_ALIAS1, defaultAlias1);
				if(defaultAlias2 != null) extendedProperties.put(CONF_DRIVE_DEFAULT_ALIAS2, defaultAlias2);
				
			}else if(deviceTypeId == 2){//tklm ds8k
				
				extendedProperties.put(ACCEPT_UNKNOWN_DRIVES_IN_DB, acceptUnknownDrives);
				
				if(symmetricKeySet != null)	extendedProperties.put(CONF_SYMMETRIC_KEYSET, symmetricKeySet);
			
			}else if(deviceTypeId==3){	//drive ds8k
				
				extendedProperties.put(ACCEPT_UNKNOWN_DRIVES_IN_DB, acceptUnknownDs8kDrives);
			}else{
				log("device type id = " + deviceTypeId + " is outside the range. Do not set update the KMT_DEVICE_TYPE_ATTRIBUTES TABLE");
			}
			
			// The properties for each id become rows whose UUIDs continue the shared attrCnt
			// sequence.
			addValues(con, deviceTypeId, extendedProperties, tableNameDetails, table);							
		}
		
		//Read the values from the original table and add them to the file as rows
		PreparedStatement selSt = srcCon.prepareStatement(SELECT_SQL);
		ResultSet rs1 = selSt.executeQuery();
		while(rs1.next()){			
			populateDB(tableNameDetails.getTableName(), rs1, tableNameDetails, table);
		}
		rs1.close();
		selSt.close();		
		return sklmdb;		
	}
	
	private void populateDB(String tgtTableName, ResultSet devsRS, TableNameDetails tableNameDetails, Object table) throws Exception {		
		String tableName = tableNameDetails.getTableName();
		log("===============================Processing Row= for Table=" + tableName + "======================");
		
		SKLMDB.KMTDEVICETYPEATTRIBUTES.Row row = (SKLMDB.KMTDEVICETYPEATTRIBUTES.Row) tableNameDetails.getRowClass().newInstance();
		JAXBHelper.addRow(table, row);
		
		//UUID,ATTR_NAME,ATTR_VALUE,DEVICE_TYPE_ID
		short deviceTypeId = ((Integer)devsRS.getObject("DEVICE_TYPE_ID")).shortValue();
		// attrCnt is not incremented here, so every source row gets the same suffix. For example,
		// after four config rows attrCnt is 5, and UUID "X" becomes "X5".
		String uuid = (String)devsRS.getObject("UUID") + attrCnt;
		
		row.setUUID(uuid);
		row.setATTRNAME((String)devsRS.getObject("ATTR_NAME"));
		row.setATTRVALUE((String)devsRS.getObject("ATTR_VALUE"));
		row.setDEVICETYPEID(deviceTypeId);
		
	}

	/**
	 * Add the attribute values 
	 * @param con
	 * @param deviceTypeId
	 * @param attrs
	 * @param tableNameDetails
	 * @param table
	 * @throws Exception
	 */
    private void addValues(Connection con, int deviceTypeId, Properties attrs, TableNameDetails tableNameDetails, Object table) throws Exception
    {    	
        // For example, device type 2 gives the prefix "DTATTR-2-".
        String uuidPfx = "DTATTR-" + deviceTypeId + "-";        
        if(deviceTypeId != -1){
        	// Properties enumerates keys in an unspecified order, so which property receives which
        	// UUID number is not fixed.
        	Enumeration<String> propNames = (Enumeration<String>)attrs.propertyNames();
        	String tableName = tableNameDetails.getTableName();
        	while (propNames.hasMoreElements()) {
        		String propName = propNames.nextElement();        		
        		SKLMDB.KMTDEVICETYPEATTRIBUTES.Row row = (SKLMDB.KMTDEVICETYPEATTRIBUTES.Row) tableNameDetails.getRowClass().newInstance();
    			JAXBHelper.addRow(table, row);
    			log("===============================Processing Row for Table=" + tableName + "======================");
    			    			
    			row.setATTRNAME(propName);
    			row.setATTRVALUE(attrs.getProperty(propName));
    			row.setDEVICETYPEID((short)deviceTypeId);
    			// The counter carries across device types. If id 1 has three properties they get
    			// DTATTR-1-1 to DTATTR-1-3, and id 2 then starts at DTATTR-2-4.
    			row.setUUID(uuidPfx + attrCnt);
    			attrCnt++;
            }
        }
    }

	@Override
	public void processDefaultValues(TableNameDetails tableNameDetails, String databaseSchema, Connection conn, List<String> defaultFiles) throws Exception{
    	super.processDefaultValues(tableNameDetails, databaseSchema, conn, defaultFiles);
    	// The fixed defaults come first in the list and the file rows are appended after them.
    	List<DeviceTypeAttribute> attrs = getDeviceTypeAttributesForV25();		
		String tableName = tableNameDetails.getTableName();
		for (String filePath : defaultFiles) {
			SKLMDB readSklmdb = JAXBHelper.readXML(filePath);
			log("readSklmdb=" + readSklmdb);	            
            processTablerows(tableName,  databaseSchema,  conn,  tableNameDetails, readSklmdb, attrs);
        }    	
    	// Because entries are upserted in list order, a file row for the same name and device type
    	// replaces the default value inserted just before it.
    	addDeviceTypeAttrs(srcCon, attrs);
    }

	private void processTablerows(String tableName, String databaseSchema, Connection conn, TableNameDetails tableNameDetails, SKLMDB readSklmdb, List<DeviceTypeAttribute> attrs) throws KLMException, SQLException {
	    Object table = JAXBHelper.getField(readSklmdb, tableNameDetails.getJavaFieldName());
	    // An empty or missing row list adds nothing to attrs.
	    List rows = JAXBHelper.getRows(table);
	    if (rows != null && rows.size() > 0)
	    {
	    	for(int currentRow=0; currentRow<rows.size(); currentRow++){
	    		SKLMDB.KMTDEVICETYPEATTRIBUTES.Row row = (SKLMDB.KMTDEVICETYPEATTRIBUTES.Row) rows.get(currentRow);
	    		 log("===============================Processing Row=" + currentRow + " for Table=" + tableName + "======================");
	    		 // Each stored row keeps its numeric device type id from the file, so it can be
	    		 // applied without a name lookup.
	    		 attrs.add(new DeviceTypeAttribute(null, row.getATTRNAME(),
		    			row.getATTRVALUE(),
		    			row.getDEVICETYPEID()));
	    	}
	    }
    }

	/**
	 * Add the device type attributes to the KMT_DEVICE_TYPE_ATTRIBUTES table
	 * @param tgtCon
	 * @param attrs
	 * @throws Exception
	 */
	private void addDeviceTypeAttrs(Connection tgtCon, List<DeviceTypeAttribute> attrs) throws Exception {
		name2IdMap = new HashMap<String, Integer>();
		PreparedStatement pStmt = tgtCon.prepareStatement(INSERT_SQL);
		PreparedStatement upStmt = tgtCon.prepareStatement(UPDATE_SQL);
		String uuidPfx = "DTATTR-";
		// This local counter starts at 1 on each call and hides the attrCnt field, so inserted
		// UUIDs are DTATTR-1, DTATTR-2 and so on.
		int attrCnt = 1;
		for(Iterator<DeviceTypeAttribute> iterator = attrs.iterator(); iterator.hasNext();){			
			DeviceTypeAttribute dta = iterator.next();
			int devTypeId = dta.getDeviceTypeId();
			// An id of -1 triggers a lookup by device type name. If the lookup also returns -1,
			// the attribute is skipped without any message.
			if(devTypeId == -1){
				devTypeId = getDeviceTypeId(dta.getDeviceTypeName(), tgtCon);
			}
			
			if(devTypeId != -1){
				// select the UUID for the device type id and attribute name,if exists perfom update
				// otherwise insert the row
				PreparedStatement st1 = tgtCon.prepareStatement("Select UUID from " + TABLE_NAME + " where ATTR_NAME = ? AND DEVICE_TYPE_ID = ?");
				st1.setString(1, dta.getAttributeName());
				st1.setInt(2, devTypeId);
				ResultSet rs1 = st1.executeQuery();
				// A matching row turns the insert into an update, so running this again does not
				// add duplicates for the same name and device type.
				if (rs1.next()) {

					upStmt.setObject(1,dta.getAttributeValue());
					upStmt.setObject(2,devTypeId);				
					upStmt.setObject(3,dta.getAttributeName());
					upStmt.executeUpdate();
				} else {

					pStmt.setObject(1,dta.getAttributeName());
					pStmt.setObject(2,dta.getAttributeValue());
					pStmt.setObject(3,devTypeId);
					pStmt.setObject(4, uuidPfx + attrCnt);
					pStmt.execute();
					// The counter advances only on inserts, so updates leave gaps in nothing.
					attrCnt++;
				}
				rs1.close();
				st1.close();
			}
		}
		pStmt.close();
		upStmt.close();
	}
	
	/**
	 * Get the device type id from the device type table given the name
	 * @param deviceTypeName
	 * @param tgtCon
	 * @return
	 * @throws Exception
	 */
	private int getDeviceTypeId(String deviceTypeName, Connection tgtCon)
			throws Exception {
		// Only names that are found get cached, so an unknown name is queried again each time it
		// appears.
		if(name2IdMap.containsKey(deviceTypeName)){
			return name2IdMap.get(deviceTypeName);
		}else{
			String selectSQL = "Select UUID from KMT_DEVICE_TYPE Where NAME = ?";
			PreparedStatement st = tgtCon.prepareStatement(selectSQL);
			st.setString(1, deviceTypeName);
			ResultSet rs = st.executeQuery();			
			if(rs.next()){
				// The UUID column of the device type table is read as an int and used as
				// DEVICE_TYPE_ID.
				int id = rs.getInt(1);
				name2IdMap.put(deviceTypeName, id);
				rs.close();
				st.close();
				return id;
			}
			rs.close();
			st.close();
		}
		return -1;
	}

	/**
	 * Return the list Device type attributes that needs to be moved from the properties file into the database
	 * @return
	 */
	private List<DeviceTypeAttribute> getDeviceTypeAttributesForV25() {
		// List order matters: for a repeated name and device type, the later entry becomes an
		// update of the earlier one.
		List<DeviceTypeAttribute> attrs = new ArrayList<DeviceTypeAttribute>();
		// All 
		attrs.add(new DeviceTypeAttribute(DT_UNKNOWN, ENABLE_KMIP_DEL_ATTR, FALSE_VAL));
		attrs.add(new DeviceTypeAttribute(DT_3592, ENABLE_KMIP_DEL_ATTR, FALSE_VAL));
		attrs.add(new DeviceTypeAttribute(DT_LTO, ENABLE_KMIP_DEL_ATTR, FALSE_VAL));
		attrs.add(new DeviceTypeAttribute(DT_DS8000, ENABLE_KMIP_DEL_ATTR, FALSE_VAL));
		attrs.add(new DeviceTypeAttribute(DT_DS5000, ENABLE_KMIP_DEL_ATTR, FALSE_VAL));
		attrs.add(new DeviceTypeAttribute(DT_GENERIC, ENABLE_KMIP_DEL_ATTR, FALSE_VAL));
		attrs.add(new DeviceTypeAttribute(DT_UNSET, ENABLE_KMIP_DEL_ATTR, FALSE_VAL));
		attrs.add(new DeviceTypeAttribute(DT_SSLSERVER, ENABLE_KMIP_DEL_ATTR, FALSE_VAL));
		attrs.add(new DeviceTypeAttribute(DT_SSLCLIENT, ENABLE_KMIP_DEL_ATTR, FALSE_VAL));
		attrs.add(new DeviceTypeAttribute(DT_IKEV2SERVER, ENABLE_KMIP_DEL_ATTR, FALSE_VAL));
		attrs.add(new DeviceTypeAttribute(DT_IKEV2CLIENT, ENABLE_KMIP_DEL_ATTR, FALSE_VAL));
		attrs.add(new DeviceTypeAttribute(DT_CONFLICTED, ENABLE_KMIP_DEL_ATTR, FALSE_VAL));
		attrs.add(new DeviceTypeAttribute(DT_BRCD_ENCRYPTOR, ENABLE_KMIP_DEL_ATTR, FALSE_VAL));
		attrs.add(new DeviceTypeAttribute(DT_ONESECURE, ENABLE_KMIP_DEL_ATTR, FALSE_VAL));
		attrs.add(new DeviceTypeAttribute(DT_ETERNUS_DX, ENABLE_KMIP_DEL_ATTR, FALSE_VAL));
		attrs.add(new DeviceTypeAttribute(DT_XIV, ENABLE_KMIP_DEL_ATTR, FALSE_VAL));
		
		attrs.add(new DeviceTypeAttribute(DT_GPFS, ADD_NEW_CERTS_ATTR, FALSE_VAL));

		attrs.add(new DeviceTypeAttribute(DT_DS5000, ENABLE_MACHINE_AFF_ATTR, FALSE_VAL));
		attrs.add(new DeviceTypeAttribute(DT_ONESECURE, ENABLE_MACHINE_AFF_ATTR, FALSE_VAL));
		attrs.add(new DeviceTypeAttribute(DT_ETERNUS_DX, ENABLE_MACHINE_AFF_ATTR, FALSE_VAL));
		attrs.add(new DeviceTypeAttribute(DT_XIV, ENABLE_MACHINE_AFF_ATTR, FALSE_VAL));

		// These entries use the same attribute name as the config-derived accept-unknown rows.
		attrs.add(new DeviceTypeAttribute(DT_3592, AUTO_PENDINg_ATTR, "0"));
		attrs.add(new DeviceTypeAttribute(DT_LTO, AUTO_PENDINg_ATTR, "0"));
		attrs.add(new DeviceTypeAttribute(DT_DS8000, AUTO_PENDINg_ATTR, "0"));
		attrs.add(new DeviceTypeAttribute(DT_DS5000, AUTO_PENDINg_ATTR, "0"));
		attrs.add(new DeviceTypeAttribute(DT_BRCD_ENCRYPTOR, AUTO_PENDINg_ATTR, "0"));
		attrs.add(new DeviceTypeAttribute(DT_ONESECURE, AUTO_PENDINg_ATTR, "0"));
		attrs.add(new DeviceTypeAttribute(DT_ETERNUS_DX, AUTO_PENDINg_ATTR, "0"));
		attrs.add(new DeviceTypeAttribute(DT_XIV, AUTO_PENDINg_ATTR, "0"));
		
		attrs.add(new DeviceTypeAttribute(DT_GPFS, AUTO_PENDINg_ATTR, "0"));
		

		return attrs;
	}
	
	@Override
    public boolean processRows() {
	    return false;
    }
	
	/*---------------------------------v1 config file - property file handling starts-------------------*/
	private Properties v1ConfigProps;
	
	/**
	 * Load the v1 properties file from the TKLM configuration directory
	 */
	private void loadV1Config(){		
		// Any failure is logged and left unhandled; v1ConfigProps stays as it was built, usually
		// empty.
		try{
			v1ConfigProps = new Properties();
			String key = PropertyConstants.TKLM_TIP_HOME.name();
			if(containsCustomProperty(key)){
				String tipHome = (String) getCustomProperty(key);							
				// The file is looked up at products/tklm/config/TKLMgrConfig.properties under the
				// formatted TKLM_TIP_HOME path.
				File tklmCfgFile = new File(Util.formatPath(tipHome) + "/products/tklm/config/TKLMgrConfig.properties");				
				// If the file is missing or is not a regular file, v1ConfigProps stays empty, and
				// every config-derived flag becomes "0".
				if(tklmCfgFile.isFile()){
					FileInputStream fis = new FileInputStream(tklmCfgFile);
					v1ConfigProps.load(fis);
					fis.close();				
				}
			}
		}catch(Exception e){
			logException(e);
		}
	}	
	/*---------------------------------v1 config file - property file handling ends-------------------*/
}
