/*
 * Migrates certificate rows, filling columns the source table lacks from the certificate itself,
 * which is loaded from a keystore by its alias in KMT_CERTSTR_RN. preTableProcessing must run
 * first: it reads the keystore name from a config file found through the TKLM_TIP_HOME property,
 * looks up the keystore type in KMT_KEYSTR, and loads the file named by the KEYSTORE_FILE_PATH and
 * KEYSTORE_PASSWORD properties into ks. For each row, preGetObjectofColumns then sets cert, and
 * getObjectForColumn derives values such as encrypted certificate bytes, length, subject key
 * identifiers and a signature algorithm code. migrateData builds its own keystore and walks a
 * joined query, reading and printing each column value.
 */
package com.ibm.sklm.server.migrate.v2v.v20v25;

import com.ibm.security.keystoreski.SKIDefinition;
import com.ibm.security.keystoreski.SKIDefinitionFactory;
import com.ibm.sklm.server.migrate.v2v.common.Constants;
import com.ibm.sklm.server.migrate.v2v.common.PropertyConstants;
import com.ibm.sklm.server.migrate.v2v.common.Util;
import com.ibm.sklm.server.migrate.v2v.db.backup.TableNameDetails;
import com.ibm.tklm.common.util.EncryptionManager;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;
import java.util.Properties;

public class V2CertDataHandler extends GenericTableDataHandler {
	
    /**
     * The ordinal of each constant is the value returned for DIGITAL_SIGNATURE_ALGORITHM, so
     * reordering changes stored codes: UNUSED is 0, SHA256_WITH_RSA_ENCRYPTION 5, RSASSA_PSS 8,
     * ECDSA_WITH_SHA256 14, EXTENDED 17.
     */
    private enum DSA_TYPE {
        UNUSED,
        MD2_WITH_RSA_ENCRYPTION,
        MD5_WITH_RSA_ENCRYPTION,
        SHA1_WITH_RSA_ENCRYPTION,
        SHA224_WITH_RSA_ENCRYPTION,
        SHA256_WITH_RSA_ENCRYPTION,
        SHA384_WITH_RSA_ENCRYPTION,
        SHA512_WITH_RSA_ENCRYPTION,
        RSASSA_PSS,
        DSA_WITH_SHA1,
        DSA_WITH_SHA224,
        DSA_WITH_SHA256,
        ECDSA_WITH_SHA1,
        ECDSA_WITH_SHA224,
        ECDSA_WITH_SHA256,
        ECDSA_WITH_SHA384,
        ECDSA_WITH_SHA512,
        EXTENDED,
    }
    
	/**
	 * Column order walked by populateDBFromCert; a column that is neither obsolete nor new is read
	 * from the source result set by this exact name.
	 */
	public enum COLS {
		UUID,
		DESCRIPTION,
		ISSUERNAME,
		SERIALNUMBER,
		SUBJECTNAME,
		TARGETUUID,
		CREATIONDATE,
		ACTIVATIONDATE,
		EXPIRATIONDATE,
		DESTROYDATE,
		COMPROMISEDATE,
		RETIREDATE,
		AUTOSTATECHANGE,
		STATE,
		PREVSTATE,
		OWNER,
		ARCHIVETIME,
		HASHVALUE,
		VERSION,
		NOTIFY,
		TRUSTED,
		LEASE_TIME,
		CONTACT_INFO,
		LAST_CHANGED_DATE,
		COMPROMISE_OCCURRENCE_DATE,
		OPERATIONAL_POLICY,
		CERTIFICATE_TYPE,
		PROCESS_START_DATE,
		PROTECT_STOP_DATE,
		REVOKE_REASON_CODE,
		REVOKE_REASON_MESSAGE,
		USAGE_VALUE,
		USAGE_TOTAL,
		USAGE_LIMIT_TYPE,
		KEY_DATA,
		PENDING_TRUST,
		PENDING_TRUST_DATE,
		DIGITAL_SIGNATURE_ALGORITHM,
		CERTIFICATE_LENGTH,
		X509EXT_SKI, 
		SHA1PUBKEY_SKI,
		CRYPTO_USAGE
	}

	/**
	 * Matched case-insensitively by isNewColumn; ALGORITHM, LENGTH and ORIGINAL_CREATION_DATE are
	 * not in COLS, so populateDBFromCert never reaches them.
	 */
	private enum NEW_COLS {
		CERTIFICATE_LENGTH,
		DIGITAL_SIGNATURE_ALGORITHM,
		SHA1PUBKEY_SKI,
		KEY_DATA,
		X509EXT_SKI,
		CRYPTO_USAGE,
		ALGORITHM, 
		LENGTH, 
		ORIGINAL_CREATION_DATE
	}
	
	/**
	 * Columns that populateDBFromCert skips entirely; matched case-sensitively, unlike NEW_COLS.
	 */
	private enum OBSOLETE_COLS {TARGETUUID,RETIREDATE,STATE}

	/**
	 * Created once per class load and shared by every instance; used for X509EXT_SKI and
	 * SHA1PUBKEY_SKI respectively.
	 */
	private static final SKIDefinition aSKIDefX509 = SKIDefinitionFactory.newX509ExtensionSKIDefinition();
	private static final SKIDefinition aSKIDefSHA1 = SKIDefinitionFactory.newSHA1PublicKeySKIDefinition();
	
	private static final String TABLE_NAME = Constants.TGT_DB_TABLES.KMT_CERT.name();
	protected static final String ALIAS = "ALIAS";
	private static final String DEFAULT_KEYSTORE_TYPE="JCEKS";
	/**
	 * Inner join, so a certificate with no KMT_CERTSTR_RN row is left out and one with several
	 * aliases appears once per alias.
	 */
	private String sql = "Select KMT_CERT.*, KMT_CERTSTR_RN.ALIAS from KMT_CERT, KMT_CERTSTR_RN where KMT_CERT.UUID=KMT_CERTSTR_RN.UUID";
    /**
     * Loaded by preTableProcessing; if preGetObjectofColumns finds an alias before this is set,
     * ks.getCertificate throws NullPointerException.
     */
    protected KeyStore ks;
	/**
	 * Certificate for the current row; null when the row has no alias or the keystore holds no
	 * certificate under it.
	 */
	protected X509Certificate cert;
    /**
     * The superclass call must come first because getKeystoreType queries srcCon; without a
     * configured keystore name the type lookup is unfiltered, and a missing file path or password
     * property makes this throw.
     */
    public void preTableProcessing(Connection conn, TableNameDetails tableNameDetails, String backpFilePath, List<String> filePaths) throws Exception {
    	super.preTableProcessing(conn, tableNameDetails, backpFilePath, filePaths);
    	Properties cfgProps = getConfigProperties();
    	String keystoreName = cfgProps.getProperty("config.keystore.name");
    	String keystoreType = getKeystoreType(srcCon, keystoreName);
    	// getKeystoreType already yields JCEKS when no row matches or an error occurs; this covers
    	// a stored type that is null or blank.
    	if(keystoreType==null || keystoreType.trim().length()==0){
    		keystoreType=DEFAULT_KEYSTORE_TYPE;
    	}
    	ks = KeyStore.getInstance(keystoreType);	
    	
    	Object obj = getCustomProperty(PropertyConstants.KEYSTORE_FILE_PATH.name());
    	String ksFile = "";
    	if(obj!=null){
    		ksFile = obj.toString();
    	}
    	else{
    		throw new Exception("Could not get the keystore file path");
    	}
    	char[] password = new char[0];
    	obj = getCustomProperty(PropertyConstants.KEYSTORE_PASSWORD.name());
    	if(obj!=null){
    		password = obj.toString().toCharArray();
    	}
    	else{
    		throw new Exception("Could not get the keystore password");
    	}
    	ks.load(new FileInputStream(ksFile), password);
    }

	/**
	 * Does not depend on preTableProcessing: it loads its own local keystore, which shadows the
	 * field, and passes it on explicitly. A table-name mismatch only prints a message and
	 * processing continues.
	 */
	public void migrateData(String srcTableName, String tgtTableName,
    		Connection srcCon, Connection tgtCon) throws Exception{

		if(!srcTableName.equals(TABLE_NAME) || !tgtTableName.equals(TABLE_NAME)){
			System.out.println("Invalid source/target table name");
		}

    	Statement selectSt = srcCon.createStatement();
    	ResultSet certsRS = selectSt.executeQuery(sql);

    	Properties cfgProps = getConfigProperties();
    	String keystoreName = cfgProps.getProperty("config.keystore.name");
    	String keystoreType = getKeystoreType(srcCon, keystoreName);
    	if(keystoreType==null || keystoreType.trim().length()==0){
    		keystoreType=DEFAULT_KEYSTORE_TYPE;
    	}
    	KeyStore ks = KeyStore.getInstance(keystoreType);

    	Object obj = getCustomProperty(PropertyConstants.KEYSTORE_FILE_PATH.name());
    	String ksFile = "";
    	if(obj!=null){
    		ksFile = obj.toString();
    	}
    	else{
    		throw new Exception("Could not get the keystore file path");
    	}
    	char[] password = new char[0];
    	obj = getCustomProperty(PropertyConstants.KEYSTORE_PASSWORD.name());
    	if(obj!=null){
    		password = obj.toString().toCharArray();
    	}
    	else{
    		throw new Exception("Could not get the keystore password");
    	}
    	ks.load(new FileInputStream(ksFile), password);
		System.out.println("V2CertDataHandler insertPS=");
    	// Each joined row carries its ALIAS, which populateDBFromCert uses to fetch the
    	// certificate; null is passed for the statement argument.
    	while(certsRS.next()){
        	populateDBFromCert(tgtTableName,tgtCon,certsRS,null,ks);
    	}
    	certsRS.close();
    	selectSt.close();
    }
    
    /**
     * With a name, filters KMT_KEYSTR by KEYSTORENAME; with null, takes the first row of the whole
     * table, whose order SQL does not fix. Returns JCEKS when nothing matches or any exception is
     * thrown, after logging it; a stored null type is returned as null.
     */
    protected String getKeystoreType(Connection con, String ksName){
    	try{
    		String whrClause = "";
    		if(ksName!=null){
    			whrClause = " WHERE KEYSTORENAME = ?";
    		}
    		String selSQL = "SELECT KEYSTORETYPE FROM KMT_KEYSTR"+whrClause;
    		PreparedStatement selSt = con.prepareStatement(selSQL);
    		if(ksName!=null){
    			selSt.setString(1, ksName);
    		}
    		ResultSet rs = selSt.executeQuery();
    		if(rs.next()){
    			return rs.getString(1);
    		}
    		else{
    			return DEFAULT_KEYSTORE_TYPE;
    		}
    	}
    	catch (Exception e){
    		logException(e);
    	}
    	return DEFAULT_KEYSTORE_TYPE;
    }
    
    /**
     * Returns an empty Properties unless TKLM_TIP_HOME is set and
     * <home>/products/tklm/config/TKLMgrConfig.properties is a regular file; errors, including a
     * non-String property value, are logged, and whatever was loaded is returned.
     */
    protected Properties getConfigProperties(){
    	Properties cfgProps = new Properties();
    	try{
        	String key = PropertyConstants.TKLM_TIP_HOME.name();
        	if(containsCustomProperty(key)){
        		String tipHome = (String) getCustomProperty(key);
        		File tklmCfgFile = new File(Util.formatPath(tipHome)+"/products/tklm/config/TKLMgrConfig.properties");
        		if(tklmCfgFile.isFile()){
            		FileInputStream fis= new FileInputStream(tklmCfgFile);
            		cfgProps.load(fis);
            		fis.close();
        		}
        	}
    	}
    	catch (Exception e){
    		logException(e);
    	}
    	return cfgProps;
    }

	/**
	 * Exact, case-sensitive match against OBSOLETE_COLS, so "STATE" is obsolete but "state" is
	 * not.
	 */
	@Override
	public boolean isObsolete(String colName){
		OBSOLETE_COLS[] obsCols = OBSOLETE_COLS.values();
		for(int i=0;i<obsCols.length;i++){
			if(obsCols[i].name().equals(colName)){
				return true;
			}
		}
		return false;
	}

    /**
     * Resolves the row's certificate by UUID through KMT_CERTSTR_RN. When no alias is found, the
     * certificate is null for this row.
     */
    @Override
	public void preGetObjectofColumns(ResultSet rs)throws Exception{
    	// Stores rs so that inherited column reads use this row.
    	super.preGetObjectofColumns(rs);
    	// Reset before the lookup so a row without an alias never keeps the previous row's
    	// certificate.
    	cert = null;
    	String certAlias = null;
    	// Ordering by ALIAS makes the pick repeatable when a UUID has several aliases: only the
    	// first alias in sort order is used.
    	String selSQL = "Select KMT_CERTSTR_RN.ALIAS from KMT_CERTSTR_RN where KMT_CERTSTR_RN.UUID = ? order by KMT_CERTSTR_RN.ALIAS";
    	PreparedStatement selSt = srcCon.prepareStatement(selSQL);
    	selSt.setString(1,rs.getString("UUID"));
    	ResultSet rs1 = selSt.executeQuery();
    	if(rs1.next()){
    		certAlias = rs1.getString(1);
    	}
    	if(certAlias!=null){
    		cert = (X509Certificate)ks.getCertificate(certAlias);
    	}
    	rs1.close();
    	selSt.close();
    }
    
    /**
     * Uses the cert resolved for the current row by preGetObjectofColumns.
     */
    @Override
	public Object getObjectForColumn(String colName)throws Exception {
    	return getObjectForColumn(colName, cert);
	}

    /**
     * For each COLS entry, skips obsolete columns, derives new ones from the certificate and reads
     * the rest from certsRS by name, printing each value to standard output. certsRS must carry an
     * ALIAS column, as the joined query does. colIdx counts non-obsolete columns: 42 entries minus
     * 3 obsolete leaves it at 39.
     */
    protected void populateDBFromCert(String tgtTableName,Connection tgtCon,ResultSet certsRS, PreparedStatement ps, KeyStore ks) throws Exception{
    	COLS[] cols = COLS.values();
    	String certAlias = certsRS.getString(ALIAS);
    	int colIdx = 0;
    	X509Certificate cert = (X509Certificate)ks.getCertificate(certAlias);
    	for(int i=0;i<cols.length;i++){
    		System.out.println("V2CertDataHandler cols[i].name()="+cols[i].name());
    		System.out.println("V2CertDataHandler colIdx="+colIdx);
            // Checked before colIdx is advanced, so skipped columns take no index.
            if(isObsolete(cols[i].name()))
            {
            	System.out.println("V2CertDataHandler isObsolete");
            	continue;
            }
            colIdx++;
    		// KEY_DATA, DIGITAL_SIGNATURE_ALGORITHM, CERTIFICATE_LENGTH, X509EXT_SKI,
    		// SHA1PUBKEY_SKI and CRYPTO_USAGE take this branch; every other column must exist in
    		// certsRS or getObject throws.
    		if(isNewColumn(cols[i].name())){
    			System.out.println("V2CertDataHandler isNewColumn");
    			Object object = getObjectForColumn(cols[i].name(),cert);
    			System.out.println("V2CertDataHandler value="+object);
    			continue;
    		}
    		else{
    			System.out.println("V2CertDataHandler isNewColumn else");
    			Object object = certsRS.getObject(cols[i].name());
    			System.out.println("V2CertDataHandler value="+object);
    			continue;
    		}
    	}
    }
    
    /**
     * Dispatches on the column name without regard to case; a null name or a name with no value
     * branch returns null.
     */
    protected Object getObjectForColumn(String colName, X509Certificate cert)throws Exception{    	
    	if(colName==null){
    		return null;
    	}
    	
        // Encrypts the certificate's DER encoding through EncryptionManager; with no certificate
        // the result is null.
        if(NEW_COLS.KEY_DATA.name().equalsIgnoreCase(colName)){

			if(cert!=null && cert.getEncoded()!=null)
				return EncryptionManager.getInstance().encrypt(cert.getEncoded());
			else
				return null;        	
        }
        // Byte length of the encoded certificate, so a 1,000-byte encoding gives 1000; with no
        // certificate this gives 0, not null.
        if(NEW_COLS.CERTIFICATE_LENGTH.name().equalsIgnoreCase(colName)){

			if(cert!=null && cert.getEncoded()!=null)
				return cert.getEncoded().length;
			else
				return 0;
        }
        
        if(NEW_COLS.SHA1PUBKEY_SKI.name().equalsIgnoreCase(colName)){
        	if(cert==null){
        		return null;
        	}else{
        		return aSKIDefSHA1.getSubjectKeyIdentifier(cert);
        	}
        }
        if(NEW_COLS.X509EXT_SKI.name().equalsIgnoreCase(colName)){
        	if(cert==null){
        		return null;
        	}else{
        		return aSKIDefX509.getSubjectKeyIdentifier(cert);
        	}
        }
        
        // With no certificate this gives -1, the same code returned for an unrecognised algorithm
        // name.
        if(NEW_COLS.DIGITAL_SIGNATURE_ALGORITHM.name().equalsIgnoreCase(colName)){
        	if(cert==null){
        		return -1;
        	}else{
        		return getDigitalSignatureAlgorithmValue(cert.getSigAlgName());
        	}
        }
        
        if(NEW_COLS.CRYPTO_USAGE.name().equalsIgnoreCase(colName)){
        	
        }

        if(NEW_COLS.ALGORITHM.name().equalsIgnoreCase(colName)){
        	
        }
         
        if(NEW_COLS.LENGTH.name().equalsIgnoreCase(colName)){
        	
        }
        
        return null;
    }

    /**
     * Tests substrings in order and the first match wins, returning the DSA_TYPE ordinal or -1; a
     * null name throws NullPointerException. Example: "SHA256withRSA" fails the MD2, MD5, SHA1 and
     * SHA224 tests and matches SHA256 with RSA, giving 5; "SHA256withECDSA" contains no "RSA" and
     * contains "EC", so it reaches the ECDSA SHA256 test and gives 14.
     */
    protected int getDigitalSignatureAlgorithmValue(String algName){

        DSA_TYPE type = null;
        if(algName.contains("MD2") && algName.contains("RSA"))
            type = DSA_TYPE.MD2_WITH_RSA_ENCRYPTION;
        else if(algName.contains("MD5") && algName.contains("RSA"))
            type = DSA_TYPE.MD5_WITH_RSA_ENCRYPTION;        
        else if(algName.contains("SHA1") && algName.contains("RSA"))
            type = DSA_TYPE.SHA1_WITH_RSA_ENCRYPTION;      
        else if(algName.contains("SHA224") && algName.contains("RSA"))
            type = DSA_TYPE.SHA224_WITH_RSA_ENCRYPTION;  
        else if(algName.contains("SHA256") && algName.contains("RSA"))
            type = DSA_TYPE.SHA256_WITH_RSA_ENCRYPTION;
        else if(algName.contains("SHA384") && algName.contains("RSA"))
            type = DSA_TYPE.SHA384_WITH_RSA_ENCRYPTION;   
        else if(algName.contains("SHA512") && algName.contains("RSA"))
            type = DSA_TYPE.SHA512_WITH_RSA_ENCRYPTION;
        // ECDSA names also contain "DSA", so they are excluded here
        else if(algName.contains("DSA") && !algName.contains("EC") && algName.contains("SHA1"))
            type = DSA_TYPE.DSA_WITH_SHA1; 
        else if(algName.contains("DSA") && !algName.contains("EC") && algName.contains("SHA224"))
            type = DSA_TYPE.DSA_WITH_SHA224;
        else if(algName.contains("DSA") && !algName.contains("EC") && algName.contains("SHA256"))
            type = DSA_TYPE.DSA_WITH_SHA256; 
        else if(algName.contains("EC") && algName.contains("SHA1"))
            type = DSA_TYPE.ECDSA_WITH_SHA1;
        else if(algName.contains("EC") && algName.contains("SHA224"))
            type = DSA_TYPE.ECDSA_WITH_SHA224;
        else if(algName.contains("EC") && algName.contains("SHA256"))
            type = DSA_TYPE.ECDSA_WITH_SHA256;
        else  if(algName.contains("EC") && algName.contains("SHA384"))
            type = DSA_TYPE.ECDSA_WITH_SHA384;
        else  if(algName.contains("EC") && algName.contains("SHA512"))
            type = DSA_TYPE.ECDSA_WITH_SHA512;
        else  if(algName.contains("PSS") && algName.contains("RSA"))
            type = DSA_TYPE.RSASSA_PSS;
        else {    	
        	// No branch sets UNUSED or EXTENDED, so neither ordinal is ever returned.
        	return -1;
        }
        
        return type.ordinal();
    }

    /**
     * Case-insensitive, unlike isObsolete, so "key_data" counts as new.
     */
    @Override
	public boolean isNewColumn(String colName){
		NEW_COLS[] newCols = NEW_COLS.values();
		for(int i=0;i<newCols.length;i++){
			if(newCols[i].name().equalsIgnoreCase(colName)){
				return true;
			}
		}
		return false;
	}
}
