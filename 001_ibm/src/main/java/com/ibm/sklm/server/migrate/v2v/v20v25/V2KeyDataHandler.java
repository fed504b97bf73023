/*
 * Migrates rows of the key table and fills the columns that the older schema lacks from a keystore
 * file on disk. preTableProcessing must run first. It reads the configured keystore name from the
 * product config file, looks up that keystore's type in KMT_KEYSTR, and loads the keystore from
 * the path and password custom properties. For each row, preGetObjectofColumns finds the row's
 * alias in KMT_KEYSTR_RN and its certificate. getObjectForColumn then uses that alias, certificate
 * and keystore to supply KEY_DATA and the two SKI values, while isNewColumn and isObsolete tell
 * the inherited row processing which columns are added and which are dropped.
 */
package com.ibm.sklm.server.migrate.v2v.v20v25;

import com.ibm.security.keystoreski.SKIDefinition;
import com.ibm.security.keystoreski.SKIDefinitionFactory;
import com.ibm.sklm.server.migrate.v2v.common.PropertyConstants;
import com.ibm.sklm.server.migrate.v2v.common.Util;
import com.ibm.sklm.server.migrate.v2v.db.backup.TableNameDetails;
import com.ibm.tklm.common.util.EncryptionManager;

import java.io.File;
import java.io.FileInputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;
import java.util.Properties;

public class V2KeyDataHandler extends GenericTableDataHandler {

	/**
	 * Only rows whose TYPE equals this string exactly, with matching case, get SKI values.
	 */
	private static final String TYPE_PVT_KEY = "PRIVATE_KEY";
	protected static final String ALIAS = "ALIAS";
	
	private static final String DEFAULT_KEYSTORE_TYPE = "JCEKS";
	
	public  enum COLS {UUID, TYPE, DESCRIPTION, ALGORITHM, LENGTH,
		CREATIONDATE, EXPIRATIONDATE, RETIREDATE, DESTROYDATE,
		AUTOSTATECHANGE, ACTIVATIONDATE,
		COMPROMISEDATE, ARCHIVETIME, STATE, PREVSTATE, 
		OWNER, HASHVALUE, VERSION, PENDING, FORMAT, LEASE_TIME, CONTACT_INFO, LAST_CHANGED_DATE, OPERATIONAL_POLICY,
		COMPROMISE_OCCURRENCE_DATE, PROCESS_START_DATE, PROTECT_STOP_DATE, REVOKE_REASON_CODE, REVOKE_REASON_MESSAGE,
		USAGE_VALUE, USAGE_TOTAL, USAGE_LIMIT_TYPE, CRYPTO_USAGE,
		KEY_DATA, X509EXT_SKI, SHA1PUBKEY_SKI};
	/**
	 * Columns filled here rather than copied: getObjectForColumn returns values for the first
	 * three and null for ORIGINAL_CREATION_DATE.
	 */
	private static enum NEW_COLS {KEY_DATA, SHA1PUBKEY_SKI, X509EXT_SKI, ORIGINAL_CREATION_DATE};	
	private static enum OBSOLETE_COLS {RETIREDATE, STATE};
	
	private static final SKIDefinition skiDefX509 = SKIDefinitionFactory.newX509ExtensionSKIDefinition();
	private static final SKIDefinition skiDefSHA1 = SKIDefinitionFactory.newSHA1PublicKeySKIDefinition();
	
	/**
	 * Set once by preTableProcessing and kept for the whole table; the same password unlocks the
	 * store and each key entry read in getObjectForColumn.
	 */
	protected KeyStore ks;
	protected char[] password;
	protected X509Certificate cert;
	
	
	public void preTableProcessing(Connection conn, TableNameDetails tableNameDetails, String backupFilePath, List<String> filePaths)
			throws Exception {
		super.preTableProcessing(conn, tableNameDetails, backupFilePath, filePaths);
		// get the keystore name for keys from configuration and then
		// get the type of the configured keystore
		Properties cfgProps = getConfigProperties();
		String keystoreName = cfgProps.getProperty("config.keystore.name");
		
		// getKeystoreType already falls back to JCEKS when it finds no row or fails, but it can
		// return a null or blank column value, which this check replaces. If the config file is
		// absent, keystoreName is null and the query takes the first KMT_KEYSTR row.
		String keystoreType = getKeystoreType(srcCon, keystoreName);
		if (keystoreType == null || keystoreType.trim().length() == 0) {
			keystoreType = DEFAULT_KEYSTORE_TYPE;
		}
		ks = KeyStore.getInstance(keystoreType);
		
		// Get the password and the keystore file path from the properties	
		Object obj = getCustomProperty(PropertyConstants.KEYSTORE_FILE_PATH.name());
		// Both properties are required: a missing path or password aborts the table with an
		// exception before anything is loaded.
		String ksFile = "";
		if (obj != null) {
			ksFile = obj.toString();
		}
		else
			throw new Exception("Could not get the keystore file path");
		password = new char[0];
		obj = getCustomProperty(PropertyConstants.KEYSTORE_PASSWORD.name());
		if (obj != null) {
			password = obj.toString().toCharArray();
		}
		else
			throw new Exception("Could not get the keystore password");

		// load the keystore
		ks.load(new FileInputStream(ksFile), password);

	}
	
	
	/**
	 * certAlias is reset for each row, so a UUID with no KMT_KEYSTR_RN entry has no alias
	 * and no certificate.
	 */
	protected String certAlias=null;
	public void preGetObjectofColumns(ResultSet rs) throws Exception {
		super.preGetObjectofColumns(rs);
		// get the uuid from the result set and the alias name from kmt_keystr_rn table
		String uuid = rs.getString(COLS.UUID.name());
		// get the keystore alias for this key
		String selSQL = "Select KMT_KEYSTR_RN.ALIAS from KMT_KEYSTR_RN where KMT_KEYSTR_RN.UUID = ? order by KMT_KEYSTR_RN.ALIAS";
		// If several aliases map to the UUID, ORDER BY ALIAS makes the smallest one win, so
		// aliases "b" and "a" give "a".
		PreparedStatement selSt = srcCon.prepareStatement(selSQL);
		selSt.setString(1, uuid);
		ResultSet rs1 = selSt.executeQuery();
		certAlias = null;
		cert = null;
		if (rs1.next()) {
			certAlias = rs1.getString(1);
		}
		rs1.close();
		selSt.close();
		// The alias is logged even when null. The certificate lookup below runs only for a found
		// alias and leaves cert null when the keystore has no certificate under it, which later
		// turns off both SKI columns.
		log("Alias "+certAlias+ " retrieved for UUID "+uuid);
		// Now get the certificate for the alias from the keystore
		if (certAlias != null)
			cert = (X509Certificate)ks.getCertificate(certAlias);

	}
	
	public Object getObjectForColumn(String colName) throws Exception {
		// Passes the per-row alias and certificate set by preGetObjectofColumns and the inherited
		// rs cursor, so that method must run first for the same row.
		return getObjectForColumn(colName, certAlias, cert, rs, ks, password);
	}
	
	
	protected Object getObjectForColumn(String colName, String aliasName, X509Certificate cert,
			ResultSet keysRS, KeyStore ks, char[] password)
	throws Exception {
		// Reads the key entry with the keystore password and stores its encoded bytes encrypted by
		// EncryptionManager. If the alias is null or absent or holds no key, it only logs, and the
		// column ends up null because the later checks don't match this name.
		if (NEW_COLS.KEY_DATA.name().equalsIgnoreCase(colName)) {
			
			Key key = null;
			if (aliasName != null
					&& ks.containsAlias(aliasName)) {
				key = ks.getKey(aliasName, password);
			}
			if (key != null) {
				return EncryptionManager.getInstance().encrypt(key.getEncoded());
			} 
			else {
				log("Key not found in the keystore for alias "+aliasName);
			}
		} 
		// Both SKI columns are filled only when a certificate was found and TYPE is PRIVATE_KEY;
		// every other case returns null.
		if (NEW_COLS.SHA1PUBKEY_SKI.name().equalsIgnoreCase(colName)
				&& cert != null && isPrivateKey(keysRS.getString(COLS.TYPE.name()))) {
				return skiDefSHA1.getSubjectKeyIdentifier(cert);
			}
		if (NEW_COLS.X509EXT_SKI.name().equalsIgnoreCase(colName)
				&& cert != null && isPrivateKey(keysRS.getString(COLS.TYPE.name()))) {
			return skiDefX509.getSubjectKeyIdentifier(cert);
		} 
		return null;
	}
	protected boolean isPrivateKey(String keyType) {
		if (keyType != null
				&& (keyType.equals(TYPE_PVT_KEY))) {
			return true;
		}
		return false;
	}
	
	/**
	 * Matches case-insensitively, so "key_data" counts as new, whereas isObsolete compares exactly
	 * and only accepts upper-case "RETIREDATE" and "STATE".
	 */
	public boolean isNewColumn (String colName) {
		NEW_COLS[] newCols = NEW_COLS.values();
		for (int i=0; i<newCols.length; i++) {
			if (newCols[i].name().equalsIgnoreCase(colName)) {
				return true;
			}
		}
		return false;
	}
	public boolean isObsolete (String colName) {
		OBSOLETE_COLS[] obsCols = OBSOLETE_COLS.values();
		for (int i=0; i<obsCols.length; i++) {
			if (obsCols[i].name().equals(colName)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Filters by name only when ksName is given and returns the first KEYSTORETYPE found, or JCEKS
	 * when no row matches or an error is logged.
	 */
	protected String getKeystoreType(Connection con, String ksName) {
		try {
			String whrClause = "";
			if (ksName != null) {
				whrClause = " WHERE KEYSTORENAME = ?";
			}
			
			String selSQL = "SELECT KEYSTORETYPE FROM KMT_KEYSTR"
				+ whrClause;
			PreparedStatement selSt = con.prepareStatement(selSQL);
			if (ksName != null) {
				selSt.setString(1, ksName);
			}
			ResultSet rs = selSt.executeQuery();
			if (rs.next()) {
				return rs.getString(1);
			}
			rs.close();
			selSt.close();
		} catch(Exception e) {
			logException(e);
		}
		return DEFAULT_KEYSTORE_TYPE;
	}
	
	/**
	 * Returns an empty Properties when TKLM_TIP_HOME is not set, the file is not there, or loading
	 * fails, so every lookup on it then yields null.
	 */
	protected Properties getConfigProperties() {
		Properties cfgProps = new Properties();
		try {
			String key = PropertyConstants.TKLM_TIP_HOME.name();
			if (containsCustomProperty(key)) {
				String tipHome = (String)getCustomProperty(key);
				// assuming the config file path
			    File tklmCfgFile = new File(Util.formatPath(tipHome)+"/products/tklm/config/TKLMgrConfig.properties");
				if (tklmCfgFile.isFile()) {
					FileInputStream fis = new FileInputStream(tklmCfgFile);
					cfgProps.load(fis);
					fis.close();
				}
			}
		} catch (Exception e) {
			logException(e);
		}
		return cfgProps;
	}
}
