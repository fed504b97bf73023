/*
 * Migrates the certificate-to-keystore relation table from a v1 source into the newer schema, in
 * three phases. preTableProcessing reads every source row and writes a _TEMPLATE.xml file. Each
 * template row holds the alias and UUID, a placeholder keystore id, and a device type guessed from
 * the SSL and drive default aliases in the v1 TKLMgrConfig.properties file. handleTemplateData
 * later rewrites each template row with the real default keystore UUID and a device type looked up
 * in KMT_DEVICE. After restore, postRestoreTableProcessing gives every extra alias that shares a
 * certificate UUID its own copied KMT_CERT row, using statements prepared in
 * preTableRestoreProcessing, so that method must run first.
 */
package com.ibm.sklm.server.migrate.v2v.v10v25;

import com.ibm.sklm.server.migrate.v2v.common.PropertyConstants;
import com.ibm.sklm.server.migrate.v2v.common.UUIDFactory;
import com.ibm.sklm.server.migrate.v2v.common.Util;
import com.ibm.sklm.server.migrate.v2v.db.backup.TableNameDetails;
import com.ibm.sklm.server.migrate.v2v.db.schema.SKLMDB;
import com.ibm.sklm.server.migrate.v2v.helper.JAXBHelper;
import com.ibm.sklm.server.migrate.v2v.v20v25.GenericTableDataHandler;
import com.ibm.tklm.common.exception.KLMException;

import java.io.File;
import java.io.FileInputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.List;
import java.util.Properties;

public class V1CertRelationHandler extends GenericTableDataHandler {

	/**
	 * Keys read from the v1 config file; their values are compared against each row's alias in
	 * identifyDeviceType.
	 */
	public static final  String CONF_KEYSTORE_SSL_CERTALIAS = "config.keystore.ssl.certalias";
	public static final  String CONF_DRIVE_DEFAULT_ALIAS1 = "drive.default.alias1";
	public static final  String CONF_DRIVE_DEFAULT_ALIAS2 = "drive.default.alias2";
	
	/**
	 * Keystore name looked up in KMT_KEYSTR by getKeystoreId; DEFAULT_KEYSTR_UUID is the fallback
	 * when that lookup finds nothing usable or fails.
	 */
	protected static final String DEFAULT_KESTR_NAME = "defaultKeyStore";
	protected static final String DEFAULT_KEYSTR_UUID = "DUMMY-KEYSTORE-1";
	
	public enum COLS {
		ALIAS, DEVICE_TYPE_ID, KEYSTOREID, LAST_UPDATE_TIMESTAMP, UUID
	}
	/**
	 * Columns kept in the target; isObsolete reports every other column, LAST_UPDATE_TIMESTAMP
	 * included, as obsolete.
	 */
	private enum INSERT_COLS {
		ALIAS, DEVICE_TYPE_ID, KEYSTOREID, UUID
	}
	
	private enum NEW_COLS {
		KEYSTOREID, DEVICE_TYPE_ID
	}
	
	/**
	 * Only the ordinals of these constants are stored as DEVICE_TYPE_ID and compared with
	 * KMT_DEVICE.DEVICETYPE (UNKNOWN 0, TS3592 1, SSL 7, CONFLICTED 11), so reordering or
	 * inserting constants changes the migrated values.
	 */
	private enum DEVICE_TYPES {
		UNKNOWN, TS3592, LTO, DS8K, DS5K, GENERIC, UNSET, SSL, SSLClient, SPIKE, SPIKEClient, CONFLICTED
	}

	/**
	 * Built lazily by prepareStatement from the KMT_CERT column list on the first certificate
	 * copy; colCnt and versionColIdx are set at the same time and reused for later copies.
	 */
	private PreparedStatement certInsPS = null;
	private PreparedStatement relnDelPS = null;
	private PreparedStatement relnInsPS = null;
	private PreparedStatement devSelPSAlias1 = null;
	private PreparedStatement devSelPSAlias2 = null;
	private static final String SEL_DEVTYPE_ALIAS1 = "SELECT DEVICETYPE FROM KMT_DEVICE WHERE KEYALIAS1 = ?";
	private static final String SEL_DEVTYPE_ALIAS2 = "SELECT DEVICETYPE FROM KMT_DEVICE WHERE KEYALIAS2 = ?";
	
	private int colCnt = 0;
	private static final String VERSION = "VERSION";
	private int versionColIdx = -1;
	private Properties v1ConfigProps;

	private String sslAlias;
	private String jagAlias1;
	private String jagAlias2;
	/**
	 * Holds a placeholder while the template is built and is replaced with the real keystore UUID
	 * in handleTemplateData.
	 */
	private String v25KeystrId = "";

	public V1CertRelationHandler() {
	}

	@Override
	public void preTableProcessing(Connection conn,
			TableNameDetails tableNameDetails, String backupFilePath, List<String> filePaths)
			throws Exception {
		super.preTableProcessing(conn, tableNameDetails, backupFilePath, filePaths);
		String tableName = tableNameDetails.getTableName();

		// If TKLM_TIP_HOME is not set or the file is missing, the properties are empty and all
		// three aliases stay null, so every row's device type becomes UNKNOWN.
		loadV1Config();
		sslAlias = (String) (v1ConfigProps.get(CONF_KEYSTORE_SSL_CERTALIAS));
		jagAlias1 = (String) (v1ConfigProps.get(CONF_DRIVE_DEFAULT_ALIAS1));
		jagAlias2 = (String) (v1ConfigProps.get(CONF_DRIVE_DEFAULT_ALIAS2));
		log("sslAlias = " + sslAlias + "\njagAlias1 = " + jagAlias1
				+ "\njagAlias2 = " + jagAlias2);
		// fetch the filtered records and make a template xml
		Statement selectSt = srcCon.createStatement();
		// Reads through srcCon, not the conn argument, and takes every row with no filter.
		ResultSet devsRS = selectSt.executeQuery("Select * from " + tableName);
		// placeholder keystore id; the real one is set in handleTemplateData
		v25KeystrId = "?DEFAULTKEYSTORE?";
		// Create the Jaxb template object for the table
		SKLMDB sklmdb = new SKLMDB();
		Object table = tableNameDetails.getTableClass().newInstance();
		JAXBHelper.setField(sklmdb, tableNameDetails.getJavaFieldName(), table);
		// Each source row becomes one template row appended to the same table object.
		while (devsRS.next()) {
			populateDBFromGroup(tableName, devsRS, tableNameDetails, table);
		}

		devsRS.close();
		selectSt.close();
		// The template is written to the backup directory as the table name plus _TEMPLATE.xml,
		// and its path is added to filePaths.
		String fileName = backupFilePath + java.io.File.separator + tableName + "_TEMPLATE.xml";
		JAXBHelper.createBackupFile(fileName, sklmdb);
		filePaths.add(fileName);
	}

	@Override
	public void preTableRestoreProcessing(Connection conn,
			TableNameDetails tableNameDetails, String backpFilePath) throws Exception {
		super.preTableRestoreProcessing(conn, tableNameDetails, backpFilePath);
		// Both statements are used only by split during postRestoreTableProcessing, so this method
		// must have run on the same handler instance first.
		relnDelPS = conn.prepareStatement("DELETE FROM "
				+ tableNameDetails.getTableName() + " WHERE ALIAS = ? AND UUID = ?");
		relnInsPS = conn.prepareStatement("INSERT INTO "
				+ tableNameDetails.getTableName()
				+ " (UUID, KEYSTOREID, ALIAS, DEVICE_TYPE_ID) VALUES (?, ?, ?, ?)");
	}

	/**
	 * Loads TKLMgrConfig.properties from under the TKLM_TIP_HOME custom property; when the
	 * property is unset or the file is absent, the properties stay empty.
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
			// Errors are only logged; v1ConfigProps is still non-null, though it may be empty or
			// partly loaded.
			logException(e);
		}
	}

	@Override
	public void postRestoreTableProcessing(Connection conn, String tableName)
			throws Exception {
		splitCertsWithMultiAlias(conn, tableName);
	}
	
	private void splitCertsWithMultiAlias(Connection con, final String tblName) throws Exception {
		// select the groups that have more than 1 record with same uuid
		String uuidSQL = "SELECT UUID FROM " + tblName + " GROUP BY UUID HAVING COUNT(UUID) > 1";
		Statement st = con.createStatement();
		ResultSet uuidRS = st.executeQuery(uuidSQL);
		while (uuidRS.next()) {
			split(con, tblName, uuidRS.getString(1));
		}
		uuidRS.close();
		st.close();
	}
	
	private void split(Connection con, final String tblName, String uuid) throws Exception {
		// Rows are ordered by alias so that the row kept as the original is the same on every run.
		String aliasSelSQL = "SELECT " + COLS.ALIAS.name() + ", " + COLS.KEYSTOREID.name() + ", " + COLS.DEVICE_TYPE_ID.name() + " FROM " + tblName + " WHERE UUID = ? ORDER BY " + COLS.ALIAS.name();
		PreparedStatement aliasSt = con.prepareStatement(aliasSelSQL);
		aliasSt.setString(1, uuid);
		ResultSet aliasRS = aliasSt.executeQuery();
		// The first row of each group keeps the original certificate; rows come in alias order,
		// the order in which the certificate was taken from its first alias (V2CertDataHandler).
		aliasRS.next(); // first in the group stays unchanged
		while (aliasRS.next()) {
			String alias = aliasRS.getString(COLS.ALIAS.name());
			String keystoreId = aliasRS.getString(COLS.KEYSTOREID.name());
			int devTypeId = aliasRS.getInt(COLS.DEVICE_TYPE_ID.name());
			// first delete relation
			deleteFromRelationTable(alias, uuid);
			// Insert a cert record with another UUID
			alias = alias.toLowerCase(); //the 2nd and 3rd ... in a group are converted to lower case
			// The relation row was deleted using the stored alias; only the re-inserted row gets
			// the lower-cased alias. When no copy is made (null KEYSTOREID or no KMT_CERT row),
			// the deleted relation row is not replaced.
			String newUUID = createNewCertWithAlias(con, uuid, alias, keystoreId);
			// insert into relation table
			if (newUUID != null) { //didn't have issue with KEYSTOREID
				insertIntoRelationTable(newUUID, keystoreId, alias, devTypeId);
			}
		}
		aliasRS.close();
		aliasSt.close();		
	}
	
	private void insertIntoRelationTable(String uuid, String keystoreId, String alias, int devTypeId) throws Exception {
		relnInsPS.setObject(1, uuid);
		relnInsPS.setObject(2, keystoreId);
		relnInsPS.setObject(3, alias);
		relnInsPS.setObject(4, devTypeId);
		relnInsPS.execute();
	}
	
	private void deleteFromRelationTable(String alias, String uuid) throws Exception {
		relnDelPS.setObject(1, alias);
		relnDelPS.setObject(2, uuid);
		relnDelPS.execute();
	}
	
	/**
	 * Copies the KMT_CERT row with the given UUID into a new row with a fresh CERTIFICATE UUID and
	 * VERSION 0, and returns the new UUID. Returns null when keystoreId is null or no such
	 * certificate exists; the alias is used only in the log message.
	 */
	private String createNewCertWithAlias(Connection con, final String uuid, String alias, String keystoreId) throws Exception {
		if (keystoreId == null) {
			log("keystoreId is null for alias " + alias + ". so not creating a cert for this entry");
			return null;
		}
		
		String certSelSQL = "Select *  from KMT_CERT where UUID = ?";
		PreparedStatement certSt = con.prepareStatement(certSelSQL);
		certSt.setString(1, uuid);
		ResultSet certRS = certSt.executeQuery();
		// The insert statement is built once from this result set's metadata, so later copies rely
		// on KMT_CERT keeping the same column order.
		if (certInsPS == null) {
			prepareStatement(con, certRS.getMetaData());
		}
		if (certRS.next()) {
			String newUUID = getNewUUID();
			certInsPS.setObject(1, newUUID); // first column is the uuid
			// Columns are copied by position, which lines up because the insert column list came
			// from the same select * metadata. Example: with 10 columns and VERSION at 6,
			// positions 2-5 and 7-10 are copied and position 6 becomes 0.
			for (int i = 2; i <= colCnt; i++ ) {
				if (versionColIdx == i) {
					certInsPS.setObject(i, 0);
				} else {
					certInsPS.setObject(i, certRS.getObject(i));
				}
			}
			certInsPS.execute();
			certRS.close();
			certSt.close();
			return newUUID;
		}
		certRS.close();
		certSt.close();
		
		return null;
	}

	private String getNewUUID() {
		return UUIDFactory.getInstance().createUUID("CERTIFICATE");
	}

	/**
	 * Builds INSERT INTO KMT_CERT (c1, ..., cN) VALUES (?, ..., ?) with N placeholders. It also
	 * records the VERSION column position, matched ignoring case; if that column is absent,
	 * versionColIdx stays -1 and no column is reset.
	 */
	private void prepareStatement(Connection con, ResultSetMetaData metaData) throws Exception {
		colCnt = metaData.getColumnCount();
		StringBuffer sb = new StringBuffer("INSERT INTO KMT_CERT (");
		for (int i = 1; i <= colCnt; i++) {
			String colName = metaData.getColumnName(i);
			sb.append(colName);
			if (colName.equalsIgnoreCase(VERSION)) {
				versionColIdx = i;
			}
			if (i < colCnt) {
				sb.append(", ");
			}
		}
		sb.append(") VALUES (");
		for (int i = 1; i<= colCnt; i++) {
			sb.append('?');
			if (i < colCnt) {
				sb.append(", ");
			}
		}
		sb.append(')');
		certInsPS = con.prepareStatement(sb.toString());
	}

	
	private void populateDBFromGroup(String tgtTableName, ResultSet devsRS,
			TableNameDetails tableNameDetails, Object table) throws Exception {
		String tableName = tableNameDetails.getTableName();
		log("===============================Processing Row= for Table="
				+ tableName + "======================");
		
		// The row is cast to the relation row type, so the table's row class must be
		// SKLMDB.KMTCERTSTRRN.Row.
		SKLMDB.KMTCERTSTRRN.Row row = (SKLMDB.KMTCERTSTRRN.Row)tableNameDetails.getRowClass().newInstance();
		JAXBHelper.addRow(table, row);
		String uuid = devsRS.getString(COLS.UUID.name());
		String alias = devsRS.getString(COLS.ALIAS.name());
		row.setALIAS(alias);
		row.setUUID(uuid);
		// Gets the placeholder set in preTableProcessing.
		row.setKEYSTOREID(v25KeystrId);
		int devType = identifyDeviceType(uuid, alias);
		log("Device Type for " + alias + " & " + uuid + " = " + devType);
		row.setDEVICETYPEID((short)devType);
	}
	
	@Override
	public boolean processRows() {
		return false;
	}
	
	/**
	 * Matching only the SSL alias gives SSL, matching only a drive alias gives TS3592, and
	 * matching both gives CONFLICTED. Example: an alias equal to both sslAlias and jagAlias1
	 * becomes SSL, then CONFLICTED. The jagAlias2 check is case-sensitive, while the other two
	 * ignore case.
	 */
	private int identifyDeviceType(String uuid, String alias) {
		int deviceType = DEVICE_TYPES.UNKNOWN.ordinal();
		if (sslAlias != null && sslAlias.equalsIgnoreCase(alias)) {
			deviceType = DEVICE_TYPES.SSL.ordinal();
		}
		if (jagAlias1 != null && jagAlias1.equalsIgnoreCase(alias)) {
			if (deviceType == DEVICE_TYPES.UNKNOWN.ordinal()) {
				deviceType = DEVICE_TYPES.TS3592.ordinal();
			} else if (deviceType == DEVICE_TYPES.SSL.ordinal()) {
				deviceType = DEVICE_TYPES.CONFLICTED.ordinal();
			}
		}
		if (jagAlias2 != null && jagAlias2.equals(alias)) {
			if (deviceType == DEVICE_TYPES.UNKNOWN.ordinal() || deviceType == DEVICE_TYPES.TS3592.ordinal()) {
				deviceType = DEVICE_TYPES.TS3592.ordinal();
			} else {
				deviceType = DEVICE_TYPES.CONFLICTED.ordinal();
			}
		}
		if (deviceType == DEVICE_TYPES.CONFLICTED.ordinal()) {
			return deviceType;
		}
		return deviceType;
	}

	/**
	 * Returns true only for KEYSTOREID and DEVICE_TYPE_ID, compared ignoring case.
	 */
	@Override
	public boolean isNewColumn(String colName) {
		NEW_COLS[] cols = NEW_COLS.values();
		for (int i = 0; i < cols.length; i++ ) {
			if (cols[i].name().equalsIgnoreCase(colName)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns false only for the four INSERT_COLS names, compared ignoring case.
	 */
	@Override
	public boolean isObsolete(String colName) {
		INSERT_COLS[] cols = INSERT_COLS.values();
		for (int i = 0; i < cols.length; i++ ) {
			if (cols[i].name().equalsIgnoreCase(colName)) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Returns the UUID of the keystore named defaultKeyStore, or DUMMY-KEYSTORE-1 when no row
	 * exists, the UUID is null or blank, or the query throws.
	 */
	protected String getKeystoreId(Connection con) {
		String keystrId = DEFAULT_KEYSTR_UUID; 
		
		try {
			String sql = "SELECT UUID FROM KMT_KEYSTR WHERE KEYSTORENAME = '" + DEFAULT_KESTR_NAME + "'";
			Statement uuidSt = con.createStatement();
			ResultSet uuidRS = uuidSt.executeQuery(sql);
			if (uuidRS.next()) {
				keystrId = uuidRS.getString(1);
			}
			if (keystrId == null || keystrId.trim().length() == 0) {
				keystrId = DEFAULT_KEYSTR_UUID;
			}
			uuidRS.close();
			uuidSt.close();
		} catch (Exception e) {
			keystrId = DEFAULT_KEYSTR_UUID;
		}

		return keystrId;
	}

	@Override
	public boolean handleTemplateData(SKLMDB readSklmdb) throws KLMException {
		// Every template row gets this same keystore id.
		v25KeystrId = getKeystoreId(srcCon);
		
		List<SKLMDB.KMTCERTSTRRN.Row> rows = readSklmdb.getKMTCERTSTRRN().getRow();
		for (int i = 0; i < rows.size(); i++) {
			SKLMDB.KMTCERTSTRRN.Row row = rows.get(i);
			// The device type chosen in preTableProcessing is discarded and recomputed from
			// KMT_DEVICE.
			int devicetype = identifyDeviceTypeonLatest(row.getUUID(), row.getALIAS());
			row.setDEVICETYPEID((short)devicetype);
			row.setKEYSTOREID(v25KeystrId);
		}
		
		return false;
	}

	/**
	 * Scans KMT_DEVICE rows whose KEYALIAS1, then KEYALIAS2, equals the alias. The first type
	 * other than UNKNOWN is adopted, and any later different type returns CONFLICTED at once.
	 * Example: types 1, 1, 1 give 1; types 1 then 3 give 11. No match leaves UNKNOWN (0), and a
	 * failure is logged and returns the type found so far.
	 */
	private int identifyDeviceTypeonLatest(String uuid, String alias) {
		int deviceType = DEVICE_TYPES.UNKNOWN.ordinal();
		ResultSet rs;
		try {
			devSelPSAlias1 = srcCon.prepareStatement(SEL_DEVTYPE_ALIAS1);
			devSelPSAlias2 = srcCon.prepareStatement(SEL_DEVTYPE_ALIAS2);
			
			devSelPSAlias1.setObject(1, alias);
			rs = devSelPSAlias1.executeQuery();
			while (rs.next()) {
				int devtype = rs.getInt(1);
				if (devtype != deviceType) {
					if (deviceType == DEVICE_TYPES.UNKNOWN.ordinal()) {
						deviceType = devtype;
					} else {
						deviceType = DEVICE_TYPES.CONFLICTED.ordinal();
						return deviceType;
					}
				}
			}
			rs.close();
			devSelPSAlias2.setObject(1, alias);
			rs = devSelPSAlias2.executeQuery();
			while (rs.next()) {
				int devtype = rs.getInt(1);
				if (devtype != deviceType) {
					if (deviceType == DEVICE_TYPES.UNKNOWN.ordinal()) {
						deviceType = devtype;
					} else {
						deviceType = DEVICE_TYPES.CONFLICTED.ordinal();
						return deviceType;
					}
				}
			}
			rs.close();
		} catch (Throwable e) {
			logException(e);
		}
		return deviceType;
	}
}
