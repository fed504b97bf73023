/*
 * Migrates KMIP secret-data rows by reading each row's key from a keystore file, encrypting it,
 * and patching the backup XML before restore. preTableProcessing opens the keystore: its type
 * comes from the KMT_KEYSTR row named in TKLMgrConfig.properties, with JCEKS as fallback, and its
 * file and password come from custom properties. For each source row, preGetObjectofColumns must
 * run before getObjectForExistingColumn, because it stores the result set and ALIAS that the
 * latter reads. Before restore, each numbered table XML file gets a creation date where missing
 * and the default keystore's UUID, and is then rewritten in place.
 */
package com.ibm.sklm.server.migrate.v2v.v20v25;

import com.ibm.sklm.server.migrate.v2v.common.Constants;
import com.ibm.sklm.server.migrate.v2v.common.PropertyConstants;
import com.ibm.sklm.server.migrate.v2v.common.Util;
import com.ibm.sklm.server.migrate.v2v.db.backup.TableNameDetails;
import com.ibm.sklm.server.migrate.v2v.db.schema.SKLMDB;
import com.ibm.sklm.server.migrate.v2v.helper.JAXBHelper;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.util.EncryptionException;
import com.ibm.tklm.common.util.EncryptionManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.Key;
import java.security.KeyStore;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

public class V2KMIPSecretDataHandler_Update extends GenericTableDataHandler {
	/**
	 * The order of these constants fixes the column and placeholder order in getInsertSQL.
	 */
	private enum COLS {
		ACTIVATIONDATE, ALIAS, ARCHIVE_DATE, COMPROMISEDATE, COMPROMISE_OCCURRENCE_DATE, CONTACT_INFO, CRYPTO_LENGTH, DEACTIVATION_DATE, DESTROYDATE, FORMAT, INITIAL_DATE, KEYPASSWORD, KEYSTORE_UUID, LAST_CHANGED_DATE, LEASE_TIME, OPERATIONAL_POLICY, OWNER, PREVSTATE, REVOKE_REASON_CODE, REVOKE_REASON_MESSAGE, TYPE, UUID, VERSION
	}

	private static final String TABLE_NAME = Constants.TGT_DB_TABLES.KMT_KMIP_OBJECT_SECRET_DATA
			.name();

	/**
	 * Keystore name looked up by getKeystoreId; DEFAULT_KEYSTR_UUID is its fallback result.
	 */
	protected static final String DEFAULT_KESTR_NAME = "defaultKeyStore";
	protected static final String DEFAULT_KEYSTR_UUID = "DUMMY-KEYSTORE-1";
	private static final String DEFAULT_KEYSTORE_TYPE = "JCEKS";

	/**
	 * rowAlias and rs hold the current row, and kStore and password the opened keystore, so they
	 * carry state from one call to the next.
	 */
	private String rowAlias = null;
	private ResultSet rs = null;
	private KeyStore kStore = null;
	private char[] password = null;

	@Override
	public void preTableProcessing(Connection conn,
			TableNameDetails tableNameDetails, String backpFilePath,
			List<String> filePaths) throws Exception {
		super.preTableProcessing(conn, tableNameDetails, backpFilePath,
				filePaths);

		Properties cfgProps = getConfigProperties();
		// Null when the config file or this key is missing; getKeystoreType then reads the type
		// without a name filter.
		String keystoreName = cfgProps
				.getProperty("config.keystore.name");
		String keystoreType = getKeystoreType(srcCon, keystoreName);

		// A null or blank type such as "  " falls back to JCEKS before KeyStore.getInstance, which
		// throws KeyStoreException for a type no provider supports.
		if ((keystoreType == null) || (keystoreType.trim().length() == 0)) {
			keystoreType = DEFAULT_KEYSTORE_TYPE;
		}
		kStore = KeyStore.getInstance(keystoreType);

		Object obj = getCustomProperty(PropertyConstants.KEYSTORE_FILE_PATH
				.name());
		String ksFile = "";

		if (obj != null) {
			ksFile = obj.toString();

		} else {
			// A missing path fails before the password is checked.
			throw new Exception("Could not get the keystore file path");
		}

		password = new char[0];
		obj = getCustomProperty(PropertyConstants.KEYSTORE_PASSWORD.name());

		if (obj != null) {
			password = obj.toString().toCharArray();

			// The same password unlocks the keystore here and each key in
			// getObjectForExistingColumn.
			kStore.load(new FileInputStream(ksFile), password);
		} else {
			throw new Exception("Could not get the keystore password");
		}

		return;
	}

	/**
	 * Keeps the current source row and its alias for reading the column
	 * values of this record.
	 *
	 *
	 * @param rs
	 * @throws Exception
	 * @see
	 * com.ibm.sklm.server.migrate.v2v.v20v25.GenericTableDataHandler#preGetObjectofColumns
	 * (java.sql.ResultSet)
	 */
	@Override
	public void preGetObjectofColumns(ResultSet rs) throws Exception {
		log(" preGetObjectofColumns(ResultSet rs) - Entry ");
		this.rs = rs;
		// ALIAS is read once per row so each KEYPASSWORD lookup finds its key under that alias.
		rowAlias = rs.getString(COLS.ALIAS.name());
		log("ALIAS from source table - " + rowAlias);
		log(" preGetObjectofColumns(ResultSet rs) - Exit ");
	}

	@Override
	public Object getObjectForExistingColumn(String colName) throws Exception {
		Key rowKey = null;
		String encryptedKey = null;
		byte[] rowData = null;
		byte[] encrypted = null;

		// Column names are upper-cased first, so "keypassword" also matches; columns other than
		// the three named ones are copied unchanged from the current source row.
		if (colName.toUpperCase().equals(COLS.KEYPASSWORD.name())) {

			// read the key for this alias from the keystore and return it
			// in encrypted form
			if (!kStore.containsAlias(rowAlias)) {
				// An alias absent from the keystore yields a null KEYPASSWORD instead of an error.
				return null;
			}

			rowKey = kStore.getKey(rowAlias, password);
			if (rowKey == null) {
				// The keystore holds no key for this alias
				return null;
			}

			rowData = rowKey.getEncoded();

			encrypted = EncryptionManager.getInstance().encrypt(rowData);

			// Stored as Base64 text, as the server stores secret data.
			encryptedKey = EncryptionManager.base64Encode(encrypted);

			// CRYPTO_USAGE and ORIGINAL_CREATION_DATE get null; preTableRestoreProcessing later
			// fills null creation dates with the restore time.
			return encryptedKey;
		} else if (colName.toUpperCase().equals("CRYPTO_USAGE"))
			return null;
		else if (colName.toUpperCase().equals("ORIGINAL_CREATION_DATE"))
			return null;
		else
			return rs.getObject(colName);
	}

	@Override
	public boolean handleTemplateData(SKLMDB readSklmdb) throws KLMException {
		return super.handleTemplateData(readSklmdb);
	}

	private List<String> getFilesForTable(String tableName, File[] allFiles) {
		// Matches paths ending in separator, table name, digits and any character plus "xml"; the
		// backslash makes a Windows "\" separator literal. "/bk/KMT_KMIP_OBJECT_SECRET_DATA3.xml"
		// matches with group 1 "3", while the _TEMPLATE.xml name does not.
		Pattern pattern = Pattern.compile(".*\\" + File.separator + tableName
				+ "(\\d+).xml");
		List<String> files = new ArrayList<String>();
		String filePath = null;

		Matcher matcher = null;

		for (File file : allFiles) {
			filePath = file.getAbsolutePath();
			matcher = pattern.matcher(filePath);
			if (matcher.matches()) {
				log(matcher.group(0));
				log(matcher.group(1));
				files.add(filePath);
			}
		}

		return files;
	}

	/* sets the UUID of the default keystore */
	@Override
	public void preTableRestoreProcessing(Connection conn,
			TableNameDetails tableNameDetails, String backpFilePath)
			throws Exception {
		String METHOD = "preTableRestoreProcessing(conn, tableNameDetails, backpFilePath)";

		File backupDir = new File(backpFilePath);

		log("Entry : " + METHOD);

		String ksUUID = null;

		FileOutputStream fout = null;

		String tableName = tableNameDetails.getTableName();

		log(METHOD + " tableName=" + tableName);
		// endsWith after upper-casing lets a prefixed name such as "X.KMT_KMIP_OBJECT_SECRET_DATA"
		// through; other tables return at once.
		if (!tableName.toUpperCase().endsWith(TABLE_NAME)) {
			log("Exit : " + METHOD + ", table is not " + TABLE_NAME);
			return;
		}

		try {
			log(METHOD + ", Loading backupFile " + backpFilePath);

			SKLMDB readSklmdb;
			GregorianCalendar cal;
			XMLGregorianCalendar now;
			File[] files = backupDir.listFiles();
			List<String> fileList = getFilesForTable(tableName, files);
			int keyCnt = 0;
			for (String filePath : fileList) {
				readSklmdb = JAXBHelper.readXML(filePath);

				List<SKLMDB.KMTKMIPOBJECTSECRETDATA.Row> keyList = readSklmdb
						.getKMTKMIPOBJECTSECRETDATA().getRow();

				cal = new GregorianCalendar();
				cal.setTime(new Date());
				// One timestamp is computed per file, so all rows of a file get the same creation
				// date.
				now = DatatypeFactory.newInstance().newXMLGregorianCalendar(cal);
				ksUUID = getKeystoreId(conn);
				log(METHOD + ", Encryption Key data. ");
				for (SKLMDB.KMTKMIPOBJECTSECRETDATA.Row key : keyList) {
					// Existing creation dates are kept; only null ones are filled.
					if (key.getORIGINALCREATIONDATE() == null) {
						key.setORIGINALCREATIONDATE(now);
					}
					// Every row's KEYSTOREUUID is overwritten with the default keystore's UUID,
					// whatever it held.
					key.setKEYSTOREUUID(ksUUID);
					// Counts rows across all files for the closing log line.
					++keyCnt;
				}
				log(METHOD + ", Key data encryption complete. ");

				log(METHOD + ", Writing Key data to backup file." + filePath);

				// Rewrites the same file that was just read.
				fout = new FileOutputStream(filePath);
				JAXBHelper.toXml(readSklmdb, fout);
				fout.flush();
				fout.close();
				// Cleared so the finally block does not flush and close it a second time.
				fout = null;
				log(METHOD + ", File writing complete. ");
			}
			log(METHOD + ", Total " + keyCnt + " keys are encrypted. ");
		} catch (EncryptionException encx) {
			log("Exit : " + METHOD + ", unable to encrypt Key data,: "
					+ encx.getMessage());
			throw encx;
		} catch (FileNotFoundException fex) {
			log("Exit : " + METHOD + ",canot write to file, " + backpFilePath
					+ "not found.");
			throw fex;
		} catch (IOException ioex) {
			log("Exit : " + METHOD + ", error writing to file, "
					+ backpFilePath + ioex.getMessage());
			throw ioex;
		} catch (KLMException kex) {
			log("Exit : " + METHOD + ", Error loading file to object. "
					+ backpFilePath);
			throw kex;

		} finally {
			if (fout != null) {
				fout.flush();
				fout.close();
			}
		}// end try

		log("Exit : " + METHOD);
	}

	/**
	 * Builds a parameterized INSERT listing all 23 COLS names and as many "?" placeholders; with
	 * columns A and B the result would be "INSERT INTO T(A, B) VALUES (?, ?)", with no space
	 * before "(".
	 */
	protected String getInsertSQL() {
		StringBuffer insertSQL = new StringBuffer("INSERT INTO ").append(
				TABLE_NAME).append('(');
		COLS[] cols = COLS.values();

		for (int i = 0; i < cols.length; ++i) {
			insertSQL.append(cols[i].name());

			if (i < cols.length - 1) {
				insertSQL.append(", ");
			}
		}
		insertSQL.append(") VALUES (");

		for (int i = 0; i < cols.length; ++i) {
			insertSQL.append('?');

			if (i < cols.length - 1) {
				insertSQL.append(", ");
			}
		}

		insertSQL.append(')');
		return insertSQL.toString();
	}

	/**
	 * Returns the UUID of the first keystore row named defaultKeyStore, and DUMMY-KEYSTORE-1 when
	 * there is no row, the UUID is null or blank, or any exception occurs.
	 */
	protected String getKeystoreId(Connection con) {
		String keystrId = DEFAULT_KEYSTR_UUID;
		try {
			String sql = "SELECT UUID FROM KMT_KEYSTR WHERE KEYSTORENAME = '"
					+ DEFAULT_KESTR_NAME + "'";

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

	/**
	 * Loads TKLMgrConfig.properties under the TKLM_TIP_HOME path; returns empty properties when
	 * that property is unset or the file is missing, and also when loading fails, which is logged.
	 */
	protected Properties getConfigProperties() {
		Properties cfgProps = new Properties();
		try {
			String key = PropertyConstants.TKLM_TIP_HOME.name();
			if (containsCustomProperty(key)) {
				String tipHome = (String) getCustomProperty(key);
				File tklmCfgFile = new File(Util.formatPath(tipHome)
						+ "/products/tklm/config/TKLMgrConfig.properties");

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

	/**
	 * With ksName null the query has no WHERE clause and takes the first row's type; no row or a
	 * logged exception gives JCEKS, and a null column value is returned as null for the caller to
	 * replace.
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

			if (!rs.next()) {
				return DEFAULT_KEYSTORE_TYPE;
			}

			return rs.getString(1);
		} catch (Exception e) {
			logException(e);
		}

		return DEFAULT_KEYSTORE_TYPE;
	}

}// end of class
