/*
 * Converts V1 key rows for the V25 schema: the V1 TYPE value decides both the ALGORITHM and the
 * TYPE values, a set of V25-only columns get fixed defaults or null, and every other column is
 * read straight from the result set.
 */
package com.ibm.sklm.server.migrate.v2v.v10v25;

import com.ibm.sklm.server.migrate.v2v.v20v25.V2KeyDataHandler;

public class V1KeyDataHandler extends V2KeyDataHandler {
	private static final String AESKEY="AESKey";
	private static final String RSA_PVT_KEY="RSAPrivateKey";
	private static final String RSA_PUB_KEY="RSAPublicKey";
	private static final String ALG_AES="AES";
	private static final String ALG_RSA="RSA";
	private static final String TYPE_SYMMETRIC="SYMMETRIC_KEY";
	private static final String TYPE_PUB_KEY="PUBLIC_KEY";
	private static final String TYPE_PVT_KEY="PRIVATE_KEY";

	/*
	* returns the object based on the value in V1 database.
	* Columns that are new in V25 get a default value, and columns whose
	* data format differs in V25 are derived from the existing V1 key type.
	*/
	@Override
	public Object getObjectForExistingColumn(String colName) throws Exception {
		if (colName.equals(COLS.ALGORITHM.name()))
		{
			// ALGORITHM is derived from the V1 TYPE column, for example "AESKey" gives "AES" and
			// "RSAPublicKey" gives "RSA".
			return getAlgorithmName(rs.getString(COLS.TYPE.name()));
		}
		else if (colName.equals(COLS.TYPE.name()))
		{
	    	return getTypeName(rs.getString(COLS.TYPE.name()));
		}
		else if (colName.equals(COLS.PENDING.name()))
		{
			// PENDING defaults to 0 and FORMAT to 1 for every migrated key.
			return 0;
		}
		else if (colName.equals(COLS.FORMAT.name()))
		{
			return 1;
		}
		else if (colName.equals(COLS.LEASE_TIME.name()))
		{
			// These V25-only columns have no V1 source and are left null.
			return null;
		}
		else if (colName.equals(COLS.CONTACT_INFO.name()))
		{
			return null;
		}
		else if (colName.equals(COLS.LAST_CHANGED_DATE.name()))
		{
			return null;
		}
		else if (colName.equals(COLS.OPERATIONAL_POLICY.name()))
		{
			return null;
		}
		else if (colName.equals(COLS.COMPROMISE_OCCURRENCE_DATE.name()))
		{
			return null;
		}
		else if (colName.equals(COLS.PROCESS_START_DATE.name()))
		{
			return null;
		}
		else if (colName.equals(COLS.PROTECT_STOP_DATE.name()))
		{
			return null;
		}
		else if (colName.equals(COLS.REVOKE_REASON_CODE.name()))
		{
			return null;
		}
		else if (colName.equals(COLS.REVOKE_REASON_MESSAGE.name()))
		{
			return null;
		}
		else if (colName.equals(COLS.USAGE_VALUE.name()))
		{
			return null;
		}
		else if (colName.equals(COLS.USAGE_TOTAL.name()))
		{
			return null;
		}
		else if (colName.equals(COLS.USAGE_LIMIT_TYPE.name()))
		{
			return null;
		}
		else if (colName.equals(COLS.CRYPTO_USAGE.name()))
		{
			return null;
		}
		else
		{
			// The fallback reads the column by name, so it must exist in the V1 result set.
			return(rs.getObject(colName));
		}
	}
	
	/**
	 * The mapping ignores case; any unrecognised or null type, as well as "RSAPrivateKey", becomes
	 * PRIVATE_KEY.
	 */
	private String getTypeName(String v1Type){
		if (AESKEY.equalsIgnoreCase(v1Type)){
			return TYPE_SYMMETRIC;
		} else if (RSA_PUB_KEY.equalsIgnoreCase(v1Type)){
			return TYPE_PUB_KEY;
		} else if (RSA_PVT_KEY.equalsIgnoreCase(v1Type)){
			return TYPE_PVT_KEY;
		} else {
			return TYPE_PVT_KEY;
		}
	}
	
	/**
	 * Unmatched or null types fall back to RSA, so only "AESKey", in any case, yields AES.
	 */
	private String getAlgorithmName(String type){		
		if (AESKEY.equalsIgnoreCase(type)){
			return ALG_AES;
		} else if (RSA_PVT_KEY.equalsIgnoreCase(type) || RSA_PUB_KEY.equalsIgnoreCase(type)) {
			return ALG_RSA;
		} else {
			return ALG_RSA;
		}
	}

	@Override
	protected boolean isPrivateKey(String keyType) {
		// Accepts both the V25 name PRIVATE_KEY and the V1 name RSAPrivateKey, compared
		// case-sensitively.
		if (keyType != null &&
				(keyType.equals(TYPE_PVT_KEY) || keyType.equals(RSA_PVT_KEY))){
			return true;
		}
		return false;		
	}
}
