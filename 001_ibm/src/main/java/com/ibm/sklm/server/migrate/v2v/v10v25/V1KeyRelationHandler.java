/*
 * Migrates the keystore-relation table and splits keys that are shared by several aliases. During
 * backup, preTableProcessing reads every source row into an XML template whose rows carry a
 * placeholder keystore id and device type 2. handleTemplateData then sets every template row's
 * keystore id to the UUID of the keystore named defaultKeyStore, or to the dummy id when there is
 * none. After restore, or in migrateData, the code prepares statements on the target connection
 * and loads group names. It then gives each extra alias of a multi-alias key its own copy of the
 * KMT_KEY row, that key's group memberships and a relation row. The prepared-statement fields and
 * groupNames must be set before splitKeysWithMultiAlias runs, because split and its helpers read
 * them.
 */
package com.ibm.sklm.server.migrate.v2v.v10v25;

import com.ibm.sklm.server.migrate.v2v.common.Constants;
import com.ibm.sklm.server.migrate.v2v.common.UUIDFactory;
import com.ibm.sklm.server.migrate.v2v.db.backup.TableNameDetails;
import com.ibm.sklm.server.migrate.v2v.db.schema.SKLMDB;
import com.ibm.sklm.server.migrate.v2v.helper.JAXBHelper;
import com.ibm.sklm.server.migrate.v2v.v20v25.GenericTableDataHandler;
import com.ibm.tklm.common.exception.KLMException;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class V1KeyRelationHandler extends GenericTableDataHandler {
    protected static final String DEFAULT_KESTR_NAME = "defaultKeyStore";
    protected static final String DEFAULT_KEYSTR_UUID = "DUMMY-KEYSTORE-1";//ID of the dummy keystore used when no default keystore exists

    /**
     * Relation-table columns that split and populateDBFromGroup read by name.
     */
    private static enum COLS {
	ALIAS,
	DEVICE_TYPE_ID,
	KEYPASSWORD,
	KEYSTOREID,
	LAST_UPDATE_TIMESTAMP,
	UUID
    }

    /**
     * Columns the target relation table keeps; isObsolete treats any other column as obsolete, and
     * getSQLForPreparedStatement lists these in declaration order.
     */
    private static enum INSERT_COLS {
	ALIAS,
	DEVICE_TYPE_ID,
	KEYPASSWORD,
	KEYSTOREID,
	UUID
    }

    /**
     * Built on first use from the metadata of a KMT_KEY query, so its column list follows whatever
     * that SELECT * returns; later calls reuse it.
     */
    private PreparedStatement keyInsPS = null;
    private PreparedStatement relnDelPS = null;
    private PreparedStatement relnInsPS = null;
    private PreparedStatement pwdSelPS = null;
    private PreparedStatement grpSelPS = null;
    private PreparedStatement grpInsPS = null;
    /**
     * Lower-cased group names; while null, isAGroupName answers false for every alias.
     */
    private Set<String> groupNames = null;
    /**
     * 1-based index of the KMT_KEY VERSION column, found by prepareStatement; stays -1 when there
     * is no such column or no insert has been built yet.
     */
    private int versionColIdx = -1;
    private int colCnt ;
    /**
     * Columns absent from the source rows; getObjectForColumn supplies their values.
     */
    private static enum NEW_COLS {
	KEYSTOREID,
	DEVICE_TYPE_ID
    }

    private final static String TABLE_NAME = Constants.TGT_DB_TABLES.KMT_KEYSTR_RN.name();
    private final static String NO_KEY_MATERIAL = "NO_KEY_MATERIAL";
    private final static String PWD_SELECT_SQL = "SELECT KEYSTOREPWD FROM KMT_KEYSTR WHERE UUID = ?";
    private final static String GRP_SELECT_SQL = "SELECT GROUPID, MEMBERTYPE FROM KMT_GROUP_MEMBERS WHERE MEMBERID = ?";
    private final static String VERSION = "VERSION";
    /**
     * Keystore id written into relation rows; preTableProcessing, migrateData and
     * handleTemplateData each reset it.
     */
    private String v25KeystrId = "";

    @Override
    public void preTableProcessing(Connection conn, TableNameDetails tableNameDetails, String backupFilePath,  List<String> filePaths) throws Exception {
	super.preTableProcessing(conn, tableNameDetails, backupFilePath, filePaths);
	String tableName = tableNameDetails.getTableName();
	Statement selectSt = this.srcCon.createStatement();
	ResultSet devsRS = selectSt.executeQuery("Select * from " + tableName);
	// Set before the row loop so that every template row written below gets this value;
	// handleTemplateData replaces it later.
	v25KeystrId = "?DEFAULTKEYSTORE?";
	SKLMDB sklmdb = new SKLMDB();
	// An empty table object is attached to sklmdb under the table's field, so rows that
	// populateDBFromGroup adds to it go into the backup file.
	Object table = tableNameDetails.getTableClass().newInstance();
	JAXBHelper.setField(sklmdb, tableNameDetails.getJavaFieldName(), table);
	while (devsRS.next()) { // process each row from source Table.
	    populateDBFromGroup(tableName, devsRS, tableNameDetails, table);
	}
	devsRS.close();
	selectSt.close();
	// For example, backup path /b and table KMT_KEYSTR_RN give /b/KMT_KEYSTR_RN_TEMPLATE.xml, with
	// the platform's separator.
	String fileName = backupFilePath + File.separator + tableName +"_TEMPLATE.xml";
	JAXBHelper.createBackupFile(fileName, sklmdb);
	filePaths.add(fileName);
    }

    @Override
    public boolean processRows() {
	return false;
    }

    @Override
    public void postTableProcessing() {
    }


    @Override
    public void postRestoreTableProcessing(Connection conn, String tableName) throws Exception {
	// These statements must exist before splitKeysWithMultiAlias, because split and its helpers
	// use them directly.
	relnDelPS = conn.prepareStatement("DELETE FROM " + tableName + " WHERE ALIAS = ? AND UUID = ?");
	relnInsPS = conn.prepareStatement("INSERT INTO " + tableName + " (UUID, KEYSTOREID, KEYPASSWORD, ALIAS, DEVICE_TYPE_ID) VALUES (?, ?, ?, ?, ?)");
	pwdSelPS = conn.prepareStatement(PWD_SELECT_SQL);
	grpSelPS = conn.prepareStatement(GRP_SELECT_SQL);
	grpInsPS = conn.prepareStatement("INSERT INTO KMT_GROUP_MEMBERS (GROUPID, MEMBERID, MEMBERTYPE) VALUES (?, ?, ?)");
	// Group names must be loaded before splitting, so that an alias matching a group name gets no
	// new key.
	loadGroupNames(conn);//load the group names into memory. But this is the target DB conn.
	splitKeysWithMultiAlias(conn, tableName);
    }

    public void migrateData(String srcTableName, String tgtTableName, Connection srcCon, Connection tgtCon) throws Exception {
	// A mismatch only prints a message; processing continues with the given names.
	if (!srcTableName.equals(TABLE_NAME) || !tgtTableName.equals(TABLE_NAME)) {
	    System.out.println("Invalid source/target table name");
	}
	Statement selectSt = srcCon.createStatement();
	ResultSet devsRS = selectSt.executeQuery("Select * from " + srcTableName);
	tgtCon.prepareStatement(this.getSQLForPreparedStatement(tgtTableName));
	// The default keystore id is looked up on the target connection.
	v25KeystrId = getKeystoreId(tgtCon);
	while (devsRS.next()) { // source rows are only read through, not copied
	}
	relnDelPS = tgtCon.prepareStatement("DELETE FROM " + tgtTableName + " WHERE ALIAS = ? AND UUID = ?");
	relnInsPS = tgtCon.prepareStatement("INSERT INTO " + tgtTableName + " (UUID, KEYSTOREID, KEYPASSWORD, ALIAS, DEVICE_TYPE_ID) VALUES (?, ?, ?, ?, ?)");
	pwdSelPS = tgtCon.prepareStatement(PWD_SELECT_SQL);
	grpSelPS = tgtCon.prepareStatement(GRP_SELECT_SQL);
	grpInsPS = tgtCon.prepareStatement("INSERT INTO KMT_GROUP_MEMBERS (GROUPID, MEMBERID, MEMBERTYPE) VALUES (?, ?, ?)");
	loadGroupNames(tgtCon);//load the group names into memory. But this is the target DB conn.
	splitKeysWithMultiAlias(tgtCon, tgtTableName);
    }

    private  void loadGroupNames(Connection con) throws Exception {
	Statement grpSt = con.createStatement();
	String grpNameSQL = "SELECT GROUPNAME FROM KMT_GROUP";
	ResultSet grpNameRS = grpSt.executeQuery(grpNameSQL);
	this.groupNames = new TreeSet<String>();

	while (grpNameRS.next()) {
	    // Lower-cased so that lookups match split, which lower-cases each alias before
	    // isAGroupName sees it.
	    this.groupNames.add(grpNameRS.getString(1).toLowerCase());
	}
	grpNameRS.close();
	grpSt.close();
    }

    private  void splitKeysWithMultiAlias(Connection con, String tblName) throws Exception {
	// Selects only keys that appear in more than one relation row. For example, UUID K1 with
	// aliases a, b and c gives one split call for K1.
	String uuidSQL = "SELECT UUID FROM " + tblName + " GROUP BY UUID HAVING COUNT(UUID) > 1";
	Statement st = con.createStatement();
	ResultSet uuidRS = st.executeQuery(uuidSQL);
	while (uuidRS.next()) {
	    split(con, tblName, uuidRS.getString(1));
	}
	uuidRS.close();
	st.close();
    }

    private  void split(Connection con, String tblName, String uuid) throws Exception {

	// ORDER BY ALIAS decides which alias keeps the original key. With aliases b, a and c, a stays,
	// and b and c each get a new key.
	String aliasSelSQL = "SELECT ALIAS, KEYSTOREID, DEVICE_TYPE_ID, KEYPASSWORD FROM " + tblName + " WHERE UUID = ? ORDER BY ALIAS";
	PreparedStatement aliasSt = con.prepareStatement(aliasSelSQL);
	aliasSt.setObject(1, uuid);
	ResultSet aliasRS = aliasSt.executeQuery();
	// The first row is left as it is, since the original key already owns that alias; only the
	// second and later aliases get a new key. Rows come in alias order, the order in which the
	// key's data was taken from its first alias (V2KeyDataHandler).
	aliasRS.next(); // the first alias-last_upd_ts pair would be for the same alias as the one in KMT_KEY table, So no need to create
	// a new key for that.
	while (aliasRS.next()) {
	    String alias = aliasRS.getString(COLS.ALIAS.name());
	    String keystoreId = aliasRS.getString(COLS.KEYSTOREID.name());
	    int devTypeId = aliasRS.getInt(COLS.DEVICE_TYPE_ID.name());
	    String keyPwd = aliasRS.getString(COLS.KEYPASSWORD.name());
	    // The row is deleted before a new key is attempted. When createNewKeyWithAlias returns
	    // null (group name, null keystore id, or no KMT_KEY row), the alias is left with no
	    // relation row.
	    deleteFromRelationTable(alias, uuid);
	    // Lower-cased only after the delete, because the delete must match the alias as stored;
	    // the group check and the new row use lower case.
	    alias = alias.toLowerCase();
	    String newUUID = createNewKeyWithAlias(con, uuid, alias, keystoreId);
	    if (newUUID != null) {
		addNewKeyToGroups(con, uuid, newUUID);
		// No relation row is written for keystore id NO_KEY_MATERIAL, in any case. A null id never
		// reaches here, because createNewKeyWithAlias returns null for it.
		if (keystoreId == null || !NO_KEY_MATERIAL.equalsIgnoreCase(keystoreId)) {
		    //insert into the table, only if new key created.
		    String keystorePwd = getKeystorePassword(keystoreId);
		    // A key password equal to its keystore's password is stored as null. With keystore
		    // password p, key password p is inserted as null and q as q. A failed lookup yields
		    // "", which matches only an empty key password.
		    if((keystorePwd != null) && keystorePwd.equals(keyPwd)){
			keyPwd = null;//no need to insert
		    }
		    insertIntoRelationTable(newUUID, keystoreId, keyPwd, alias, devTypeId);
		}
	    }
	}
	aliasRS.close();
	aliasSt.close();
    }

    private  void addNewKeyToGroups(Connection con, String oldUUID, String newUUID) throws Exception {
	// Find which groups the key belongs
	grpSelPS.setObject(1, oldUUID);
	ResultSet grpRS = grpSelPS.executeQuery();
	while (grpRS.next()) {
	    addKeyToGroup(grpRS.getString(1), grpRS.getInt(2), newUUID);
	}
	grpRS.close();
    }

    private  void addKeyToGroup(String grpId, int memType, String memId) throws Exception {
	this.grpInsPS.setObject(1, grpId);
	this.grpInsPS.setObject(2, memId);
	this.grpInsPS.setObject(3, memType);
	this.grpInsPS.execute();
    }

    private String getKeystorePassword(String keystoreId) {
	try {
	    pwdSelPS.setObject(1, keystoreId);
	    ResultSet pwdRS = pwdSelPS.executeQuery();
	    // Both a missing keystore row and any error yield "", so the caller's equality check fails
	    // for any non-empty key password.
	    if(!pwdRS.next())return "";
	    return pwdRS.getString(1);
	} catch (Exception e) {
	    return "";
	}
    }
	
    private void insertIntoRelationTable(String uuid, String keystoreId, String keyPwd, String alias, int devTypeId) throws Exception {
	this.relnInsPS.setObject(1, uuid);
	this.relnInsPS.setObject(2, keystoreId);
	this.relnInsPS.setObject(3, keyPwd);
	this.relnInsPS.setObject(4, alias);
	this.relnInsPS.setObject(5, devTypeId);
	this.relnInsPS.execute();

    }

    private  String createNewKeyWithAlias(Connection con, String uuid, String alias, String keystoreId) throws Exception {
	if (isAGroupName(alias)) {
	    log(alias + " is the name of a group. so not creating a key for this entry");
	    return null;
	}
	if (keystoreId == null) {
	    log("keystoreId is null for alias " + alias + ". so not creating a key for this entry");
	    return null;
	}
	String certSelSQL = "Select *  from KMT_KEY where UUID = ?";
	PreparedStatement certSt = con.prepareStatement(certSelSQL);
	certSt.setObject(1, uuid);
	ResultSet certRS = certSt.executeQuery();
	// The first call builds the KMT_KEY insert from this result's metadata; later calls assume the
	// same column layout.
	if (keyInsPS == null) {
	    prepareStatement(con, certRS.getMetaData());
	}
	if (certRS.next()) {
	    String newUUID = this.getNewUUID();
	    int cols = certRS.getMetaData().getColumnCount();
	    // Column 1 is treated as the key UUID and gets the new id; the loop below copies the other
	    // columns in order.
	    keyInsPS.setObject(1, newUUID);
	    for (int i = 2; i <= cols; i++) {
		if(versionColIdx == i){
		    keyInsPS.setObject(i, Integer.valueOf(0));  
		}
		keyInsPS.setObject(i, certRS.getObject(i));
	    }
	    keyInsPS.execute();
	    certRS.close();
	    certSt.close();
	    return newUUID;
	} else {
	    certRS.close();
	    certSt.close();
	    return null;
	}
    }

    private  boolean isAGroupName(String alias) {
	// Before loadGroupNames has run, every alias counts as a non-group.
	if (this.groupNames != null) {
	    if (groupNames.contains(alias)) {
		return true;
	    } else {
		return false;
	    }
	}
	return false;
    }

    private  void prepareStatement(Connection con, ResultSetMetaData metaData) throws Exception {
	colCnt = metaData.getColumnCount();
	StringBuffer sb = new StringBuffer("INSERT INTO KMT_KEY (");
	for (int i = 1; i <= colCnt; i++) {
	    String colName = metaData.getColumnName(i);
	    sb.append(colName);
	    // VERSION is matched case-insensitively, and its position is kept for
	    // createNewKeyWithAlias.
	    if(colName.equalsIgnoreCase(VERSION)){
		versionColIdx = i;
	    }
	    if (i < colCnt) {
		sb.append(", ");
	    }
	}
	sb.append(") VALUES (");
	// For columns A, B and C this gives INSERT INTO KMT_KEY (A, B, C) VALUES (?, ?, ?).
	for (int i = 1; i <= colCnt; i++) {
	    sb.append('?');
	    if (i < colCnt) {
		sb.append(", ");
	    }
	}
	sb.append(')');
	keyInsPS = con.prepareStatement(sb.toString());
    }

    private  String getNewUUID() {
	return   UUIDFactory.getInstance().createUUID("KEY");
    }

    private  void deleteFromRelationTable(String alias, String uuid) throws Exception{
	// Bound with the alias as stored; split lower-cases it only after this call.
	this.relnDelPS.setObject(1, alias);
	this.relnDelPS.setObject(2, uuid);
	this.relnDelPS.execute();
    }


    /**
     * Each source row becomes one template row: UUID, ALIAS and KEYPASSWORD are copied, the
     * keystore id is the current v25KeystrId, and the device type is fixed at 2.
     */
    private void populateDBFromGroup(String tgtTableName, ResultSet devsRS, TableNameDetails tableNameDetails, Object table) throws Exception {
	String tableName = tableNameDetails.getTableName();
	log("===============================Processing Row= for Table="+ tableName + "======================");
	SKLMDB.KMTKEYSTRRN.Row row =   (SKLMDB.KMTKEYSTRRN.Row) tableNameDetails.getRowClass().newInstance();
	JAXBHelper.addRow(table, row);
	row.setUUID((String)devsRS.getObject(COLS.UUID.name()));
	row.setALIAS((String)devsRS.getObject(COLS.ALIAS.name()));
	row.setKEYPASSWORD((String)devsRS.getObject(COLS.KEYPASSWORD.name()));
	row.setKEYSTOREID(v25KeystrId);
	row.setDEVICETYPEID((short)2);
    }

    @Override
    public boolean handleTemplateData(SKLMDB readSklmdb)  throws KLMException{
	// The id is looked up on the source connection, with the same dummy-id fallback as
	// getKeystoreId.
	v25KeystrId = getKeystoreId(this.srcCon);
	//for each row in template db, replace the keystoreId with v25 id.
	List<SKLMDB.KMTKEYSTRRN.Row> rows = readSklmdb.getKMTKEYSTRRN().getRow();
	// Every template row gets the same keystore id, whatever it held before.
	for(int i=0; i < rows.size(); i++){
	    SKLMDB.KMTKEYSTRRN.Row row = rows.get(i);
	    row.setKEYSTOREID(v25KeystrId);
	}
	return false;
    }

    @Override
    public Object getObjectForColumn(String colName) throws Exception {
	return getObjectForColumn(colName, this.rs);
    }

    private Object getObjectForColumn(String colName, ResultSet rs) throws Exception {
	// Matched with exact case here, while isNewColumn ignores case.
	if(NEW_COLS.DEVICE_TYPE_ID.name().equals(colName)){
	    //default value of 2 for DEVICE_TYPE_ID column. 
	    return 2;
	}else if(NEW_COLS.KEYSTOREID.name().equals(colName)){
	    return v25KeystrId;	    
	}
	// Any column other than the two new ones gets null.
	return null;
    }

	@Override
	public boolean isNewColumn(String colName) {
		// Case-insensitive, so keystoreid and KEYSTOREID both count as new.
		NEW_COLS[] cols = NEW_COLS.values();
		for (int i = 0; i < cols.length; i++)
			if (cols[i].name().equalsIgnoreCase(colName))
				return true;
		return false;
	}

	@Override
	public boolean isObsolete(String colName){
		// For example, LAST_UPDATE_TIMESTAMP is not in INSERT_COLS and so counts as obsolete.
		INSERT_COLS[] cols = INSERT_COLS.values();
		for (int i = 0; i < cols.length; i++)
			if (cols[i].name().equalsIgnoreCase(colName))
				return false;
		return true;
	}

	private  String getSQLForPreparedStatement(String tgtTableName) {
		// Produces INSERT INTO T(ALIAS, DEVICE_TYPE_ID, KEYPASSWORD, KEYSTOREID, UUID) VALUES (?,
		// ?, ?, ?, ?) for table T.
		StringBuffer insertSQL = new StringBuffer("INSERT INTO ").append(tgtTableName).append("(");
		INSERT_COLS[] cols = INSERT_COLS.values();
		for (int i = 0; i < cols.length; i++) {
			insertSQL.append(cols[i]);
			if (i < cols.length - 1) {
				insertSQL.append(", ");
			}
		}
		insertSQL.append(") VALUES (");
		for (int i = 0; i < cols.length; i++) {
			insertSQL.append('?');
			if (i < cols.length - 1) {
				insertSQL.append(", ");
			}
		}
		insertSQL.append(')');
		return insertSQL.toString();
	}

	protected  String getKeystoreId(Connection con) {
		String keystrId = DEFAULT_KEYSTR_UUID;
		try {
			String sql = "SELECT UUID FROM KMT_KEYSTR WHERE KEYSTORENAME = '" + DEFAULT_KESTR_NAME + "'";
			Statement uuidSt = con.createStatement();
			ResultSet uuidRS = uuidSt.executeQuery(sql);
			if (uuidRS.next()) {// if there is a default keystore
				keystrId = uuidRS.getString(1);
			}
			// No matching row, a null UUID or a blank UUID all fall back to the dummy keystore id.
			if (keystrId == null || keystrId.trim().length() == 0) {
				keystrId = DEFAULT_KEYSTR_UUID;
			}
			uuidRS.close();
			uuidSt.close();
		} catch (Exception e) {
			// Any database error also yields the dummy id, so callers always get a non-empty
			// value.
			keystrId = DEFAULT_KEYSTR_UUID;
		}
		return keystrId;
	}
}
