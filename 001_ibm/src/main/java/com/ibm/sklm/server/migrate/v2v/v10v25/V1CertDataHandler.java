/*
 * Converts certificate rows from the v1 layout. HASHVALUE is recomputed as a SHA256 hash of the
 * stored bytes through a Crypto object, which is built on first use from the config keystore name
 * and the fips property. It also reports the v1-to-v25 columns as new, supplies fixed TRUSTED and
 * PENDING_TRUST values, and passes every other column to V2CertDataHandler.
 */
package com.ibm.sklm.server.migrate.v2v.v10v25;

import com.ibm.sklm.server.migrate.v2v.common.Crypto;
import com.ibm.sklm.server.migrate.v2v.v20v25.V2CertDataHandler;

import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.util.Properties;

public class V1CertDataHandler extends V2CertDataHandler {

	private static final String COL_HASHVALUE = "HASHVALUE";

	private enum V1_V25_NEW_COLS {
		CERTIFICATE_LENGTH, CERTIFICATE_TYPE, COMPROMISE_OCCURRENCE_DATE, CONTACT_INFO, DIGITAL_SIGNATURE_ALGORITHM, 
		KEY_DATA, LAST_CHANGED_DATE, LEASE_TIME, OPERATIONAL_POLICY, ORIGINAL_CREATION_DATE, PENDING_TRUST, PENDING_TRUST_DATE, 
		PROCESS_START_DATE, PROTECT_STOP_DATE, REVOKE_REASON_CODE, REVOKE_REASON_MESSAGE, SHA1PUBKEY_SKI, 
		TRUSTED, USAGE_LIMIT_TYPE, USAGE_TOTAL, USAGE_VALUE, X509EXT_SKI, CRYPTO_USAGE, ALGORITHM, LENGTH }	

	private Crypto crypto;
	
	public V1CertDataHandler(){
		super();
	}
	
	@Override
	public Object getObjectForExistingColumn(String colName) throws Exception{
		// If initCrypto fails it only logs, so crypto stays null and creation is tried again on
		// the next call.
		if(crypto == null){
			initCrypto(srcCon);
		}
		if(COL_HASHVALUE.equalsIgnoreCase(colName)){
			// The raw bytes are read from the current row of rs under the fixed column name,
			// whatever case colName used.
			byte[] certValue = (byte[]) rs.getObject(COL_HASHVALUE);
			return  crypto.calculateHashValue(certValue, "SHA256");
		}else
			return super.getObjectForExistingColumn(colName);
		
	}
	
	@Override
	protected Object getObjectForColumn(String colName, X509Certificate cert) throws Exception{
		// The match here is case-sensitive, unlike isNewColumn, so "trusted" falls through to the
		// parent.
		if(V1_V25_NEW_COLS.TRUSTED.name().equals(colName))
			return 1;
		else if(V1_V25_NEW_COLS.PENDING_TRUST.name().equals(colName))
			return 0;
		else
			return super.getObjectForColumn(colName, cert);
	}
	
	

	@Override
	public boolean isNewColumn(String colName) {

		V1_V25_NEW_COLS[] newCols = V1_V25_NEW_COLS.values();

		for (int i = 0; i < newCols.length; i++) {
			// Case-insensitive, so "trusted" and "TRUSTED" both count as new.
			if (newCols[i].name().equalsIgnoreCase(colName))
				return true;
		}

		return false;
	}
	
	private void initCrypto(Connection con) {
		try {
			Properties cfgProps = getConfigProperties();
			String ksName = cfgProps.getProperty("config.keystore.name");
			log("ksName=" + ksName);
			String ksType = getKeystoreType(con, ksName);
			String fipsStr = cfgProps.getProperty("fips");
			crypto = new Crypto(ksType, fipsStr);
		} catch (Exception e) {
			logException(e);
		}

	}

}
