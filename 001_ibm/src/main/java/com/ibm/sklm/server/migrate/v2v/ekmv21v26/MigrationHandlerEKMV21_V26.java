/*
 * Supplies the per-table and configuration choices for a restore: which tables are skipped, which
 * restore handler each table gets, and how properties from tklmFile are merged into sklmFile.
 * migrateSKLMConfigData loads both files with loadProperties and merges the keys listed in
 * sklmPropKeys plus the SSL cert alias. It then writes the result back over sklmFile through
 * writePropertiesToFile. Most other interface getters return null, and the restore getters return
 * fixed names or a value read from MigrationConfigV2V.
 */
package com.ibm.sklm.server.migrate.v2v.ekmv21v26;

import com.ibm.sklm.server.migrate.v2v.backup.MigrationConfigV2V;
import com.ibm.sklm.server.migrate.v2v.common.Constants;
import com.ibm.sklm.server.migrate.v2v.common.ITableDataHandler;
import com.ibm.sklm.server.migrate.v2v.common.ITableRestoreDataHandler;
import com.ibm.sklm.server.migrate.v2v.db.backup.IMigrationHandler;
import com.ibm.sklm.server.migrate.v2v.v20v25.GenericTableDataHandler;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

public class MigrationHandlerEKMV21_V26 implements IMigrationHandler {
	KMSDebug debug = KMSDebug.getInstance();
	
	/**
	 * Each entry is a key and its default value joined by one "=". An entry with an empty value
	 * would split into a single element, and keyStr[1] would then throw.
	 */
	private String[] sklmPropKeys = {
			"KMIPListener.ssl.port=5696",
			"TransportListener.ssl.timeout=120",
			"Audit.handler.file.size=10000", 
			"user.gui.init.config=true",  
			"config.keystore.name=defaultKeyStore", "TransportListener.ssl.clientauthentication=0",
			"Audit.event.types=all",  "enableKeyRelease=false", "TransportListener.tcp.port=3801",
			"Audit.eventQueue.max=0", "config.keystore.batchUpdateTimer=60000",
			"Audit.handler.file.name=logs/audit/sklm_audit.log", 
			"debug=all", "TransportListener.ssl.ciphersuites=JSSE_ALL",
			"TransportListener.tcp.timeout=120",	"backup.keycert.before.serving=false",
			"TransportListener.ssl.protocols=SSL_TLS", "cert.valiDATE=false",
			"config.keystore.batchUpdateSize=10000",
			"useSKIDefaultLabels=true", "maximum.keycert.expiration.period.in.years=50",
			"TransportListener.ssl.port=441", 
			"zOSCompatibility=false", "fips=off",
			"Audit.event.outcome=success,failure"			
	};
	
	public static final String BACKUP_FILENAME_PREFFIX = "ekm_v";

	/**
	 * Tables whose exact names appear here are reported by skipTable.
	 */
	protected enum SKIP_TABLES {
		KMT_BACKUP,
		KMT_CLIENT,
		KMT_KEYSTR,
		KMT_CLIENT_KEY_CERT_LIST,
		KMT_DEVAUDIT,
		KMT_TEMPL,
		
		KMT_METADATA,
		KMT_DEVICE_TYPE,
		KMT_KMIP_ATTR_APPINFO,
		KMT_KMIP_ATTR_CERTISSUER,
		KMT_KMIP_ATTR_CERTSUBJECT,
		KMT_KMIP_ATTR_CRYPTOPARAMS,
		KMT_KMIP_ATTR_CUSTOM,
		KMT_KMIP_ATTR_DIGEST,
		KMT_KMIP_ATTR_LINK,
		KMT_KMIP_ATTR_NAME,
		KMT_KMIP_ATTR_ALTERNATIVE_NAME,
		KMT_KMIP_ATTR_OBJECTGROUP,
		KMT_KMIP_GLOBAL_NAMES,
		KMT_KMIP_OBJECT_OPAQUE,
		KMT_KMIP_OBJECT_SECRET_DATA,
		KMT_KMIP_OBJECT_TEMPLATE,
		KMT_KMIP_OBJECT_TEMPLATE_BODY,
		
		KMT_LICENSE, 
		KMT_MACHINE, 
		KMT_MACHINE_DEVICE, 
		KMT_NOTIFICATIONS,
		KMT_NOTIFICATION_POLICY, 
		KMT_SCH_LMGR,  
		KMT_SCH_LMPR, 
		KMT_SCH_TASK, 
		KMT_SCH_TREG, 
		KMT_POLICY,
		KMT_KEYPOLICY_RN,
		KMT_CERPOLICY_RN,
		KMT_OBJECT,
		KMT_OBJECT_CLIENT_RN
	};
	/**
	 * The comparison is exact and case-sensitive: "KMT_CLIENT" is skipped, but "kmt_client" is
	 * not.
	 */
	public boolean skipTable(String tableName) {
		SKIP_TABLES[] tbls = SKIP_TABLES.values();
		for (int i = 0; i < tbls.length; i++) {
			if (tbls[i].name().equals(tableName))
				return true;
		}
		return false;
	}

	@Override
	public ITableDataHandler getDataHandler(String tableName) {
		// No backup-side handler is supplied for any table.
		return null;
	}

	@Override
	public ITableRestoreDataHandler getRestoreDataHandler(String tableName) {
		// Names are upper-cased and compared whole. KMT_KEYSTR_RN and KMT_CERTSTR_RN share one
		// handler.
		if (tableName.toUpperCase().equals("KMT_CERT"))
			return new CertRestoreDataHandler();
		else if (tableName.toUpperCase().equals("KMT_KEY"))
			return new KeyRestoreDataHandler();
		else if (tableName.toUpperCase().equals("KMT_KEYSTR_RN") || tableName.toUpperCase().equals("KMT_CERTSTR_RN"))
			return new KeyRelationRestoreDataHandler();
		// Every other table, including skipped ones if asked, gets a new GenericTableDataHandler.
		return new GenericTableDataHandler();
	}

	@Override
	public void migrateTruststore(String sklmFile, String tklmFile) throws Exception {
		
	}
	protected Properties properties = new Properties();

	private Properties loadProperties(String file) throws KLMException{
		File propFile = new File(file);
		Properties retProp = new Properties();
		FileInputStream fin = null;
		
		try{
			if (propFile.exists()){
				fin = new FileInputStream(propFile);
				retProp.load(fin);
			}else{
				// This exception is itself caught just below and wrapped again, so the caller sees
				// a KLMException whose cause carries the message.
				throw new KLMException("Property File "+file+" does not exists.");
			}
		}catch (Exception e){
			throw new KLMException(e);
		}finally{
			try{
				if (fin!=null) fin.close();
			}catch (Exception e){
				// Close errors are only printed and never replace the result or the exception.
				e.printStackTrace();
			}
		}
		return retProp;
	}
	private static final String KLMProfile="KLMProfile";
	
	@Override
	public void migrateSKLMConfigData(String sklmFile, String tklmFile) throws KLMException {
		Properties sklmProps = loadProperties(sklmFile);
		Properties ekmProps = loadProperties(tklmFile);
		
		String propKey = null;
		String propDefVal = null;
		String tklmVal=null, sklmVal=null;
		String keyStr[]=null;
		// The tklm value wins, an existing sklm value is kept, and otherwise the default is used.
		// For TransportListener.tcp.port: tklm 3802 gives 3802; tklm missing with sklm 3900 keeps
		// 3900; both missing gives 3801.
		for (int i = 0; i < sklmPropKeys.length; i++) {
			keyStr = sklmPropKeys[i].split("=");
			propKey = keyStr[0].trim();
			propDefVal = keyStr[1];	
			
			tklmVal = ekmProps.getProperty(propKey);
			sklmVal = sklmProps.getProperty(propKey);
			
			if (tklmVal!=null){
				sklmProps.put(propKey, tklmVal);
			}else if (tklmVal==null && sklmVal==null){
				sklmProps.put(propKey, propDefVal);
			}

		}
		// Not in sklmPropKeys, so it is copied only when present and has no default.
		String sslCertVal = ekmProps.getProperty("config.keystore.ssl.certalias");
		if (sslCertVal!=null)
			sklmProps.put("config.keystore.ssl.certalias", sslCertVal);
		
		// Replaces the whole sklmFile. Properties.store writes the entries plus a header, so
		// comments and line order from the loaded file are lost.
		writePropertiesToFile(sklmProps, sklmFile);
	}

	private void writePropertiesToFile(Properties props, String file) throws KLMException{
		FileOutputStream fout = null;
		try {
	       fout = new FileOutputStream(file);
	       props.store(fout, "");
	       fout.close();
	       // Nulling after close means the finally block closes only a stream whose store or close
	       // threw.
	       fout = null;
		} catch (Exception e){
			throw new KLMException(e);
		} finally{
			if (fout!=null)
				try {
					fout.close();
				}catch (Exception ex){
					ex.printStackTrace();
				}
		}
	}

	@Override
	public void migrateSKLMReplicationConfigData(String sklmFile, String tklmFile)
			throws KLMException {
		
	}

	@Override
	public void migrateUserRoles(String userDir, String userGroupFilePath) throws Exception {
		
	}

	@Override
	public String getDB2DetailsDir() {
		return null;
	}

	@Override
	public String getDefaultAppServerHome() {
		return null;
	}

	@Override
	public String getAppServerPropertyValue() {
		return null;
	}

	@Override
	public String getAppServerProperty() {
		return null;
	}

	@Override
	public String getProfilename() {
		return null;
	}

	@Override
	public String getAdminUserPropertyValue() {
		return null;
	}

	@Override
	public String getAdminUserProperty() {
		return null;
	}

	@Override
	public String getDefaultAdminUser() {
		return null;
	}

	@Override
	public String getAdminUserPwdPropertyValue() {
		return null;
	}

	@Override
	public String getAdminUserPwdProperty() {
		return null;
	}

	@Override
	public String getBackupFileNamePrefix() {
		return null;
	}

	@Override
	public String getInstallWASUserIdProperty() {
		return "WASUserID";
	}

	@Override
	public String getCellname() {
		return null;
	}

	@Override
	public String getInstallWASUserIdValue() {
		return null;
	}

	@Override
	public String getRestoreProfilename() {
		return KLMProfile;
	}

	@Override
	public String getRestoreCellname() {
		return "SKLMCell";
	}

	@Override
	public String getRestoreAdminUserPwdProperty() {
		return "WAS_USER_PWD";
	}

	@Override
	public String getRestoreAdminUserPwdPropertyValue() {
		// Read from MigrationConfigV2V under the same name that getRestoreAdminUserPwdProperty
		// returns.
		return MigrationConfigV2V.getInstance().getProperty("WAS_USER_PWD");
	}

	@Override
	public String[] getVersionSpecificRestoreTablesOrder() {
		return null;
	}
	
	public String[] getMasterTableDetails() {
		return Constants.masterDataTablesFor26;
	}

}
