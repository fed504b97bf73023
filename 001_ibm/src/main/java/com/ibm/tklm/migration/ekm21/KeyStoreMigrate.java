/*
 * Migrates the entries of a configuration keystore, and of an optional separate listener keystore
 * and truststore, into certificate and key metadata records created through
 * CertificateMetaDataEntity and KeyMetaDataEntity. The constructor runs init to read and check the
 * configuration, loads the three keystores into static fields and builds a shared Crypto helper.
 * migrate then runs the type check, the configuration keystore pass, the transport keystore pass
 * (which also picks an SSL certificate alias) and the truststore pass, in that order, and traces
 * the counts. Most state is static, so keystores, passwords, the chosen SSL alias and counters are
 * shared by every instance and by static helpers such as addKeysForMultipleGroups. Afterwards
 * migrateDeviceTypes recomputes device types for the stored records from configured aliases, the
 * SSL alias and stored device records.
 */
package com.ibm.tklm.migration.ekm21;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.exception.migration.MigrateConfigException;
import com.ibm.tklm.common.exception.migration.MigrateHWKeystoreException;
import com.ibm.tklm.common.nls.PropertyResource;
import com.ibm.tklm.common.util.EncryptionManager;
import com.ibm.tklm.common.util.SmudgedBytes;
import com.ibm.tklm.common.util.TKLMUtil;
import com.ibm.tklm.common.vobjects.KLMCertificate;
import com.ibm.tklm.common.vobjects.KLMDevice;
import com.ibm.tklm.common.vobjects.KLMDeviceType;
import com.ibm.tklm.common.vobjects.KLMDeviceType.DefaultDeviceType;
import com.ibm.tklm.common.vobjects.KLMKey;
import com.ibm.tklm.common.vobjects.KLMKeyStore;
import com.ibm.tklm.common.vobjects.kmip.attributes.ObjectType.ObjectTypes;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Digest;
import com.ibm.tklm.common.vobjects.kmip.attributes.dates.LastChanged;
import com.ibm.tklm.common.vobjects.kmip.enums.HashAlgorithmType;
import com.ibm.tklm.common.vobjects.kmip.enums.KeyFormat;
import com.ibm.tklm.keyserver.ekm.logic.KeyIdCodec;
import com.ibm.tklm.server.db.dao.CertificateMetaDataEntity;
import com.ibm.tklm.server.db.dao.DeviceMetaDataEntity;
import com.ibm.tklm.server.db.dao.KeyMetaDataEntity;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.AccessController;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.SecretKey;

/**
 * One migration step; callers must construct it before using the static helpers, because those
 * read configKs, configPwd and crypto set up by the constructor.
 */
public class KeyStoreMigrate extends MigrateComp {
	
	/**
	 * Properties given to the constructor; every keystore path, type, password and device alias is
	 * read from here by key.
	 */
	private Properties config;

	/**
	 * Starts null and is not assigned in this class.
	 */
	private Connection conn = null;	
	
	/**
	 * Working certificate object, replaced by a fresh template from MigrateUtil before each record
	 * is filled in, so values never carry over from one entry to the next.
	 */
	KLMCertificate klmCert = null;
	
	/**
	 * Working private key object, replaced by a fresh template before each private key record is
	 * built.
	 */
	KLMKey klmPrivateKey = null;
	
	/**
	 * Working public key object, replaced by a fresh template before each public key record is
	 * built.
	 */
	KLMKey klmPublicKey = null;
	
	/**
	 * Static so that the static addKeysForMultipleGroups can build its record with it as well.
	 */
	static KLMKey klmSecretKey = null;
	
	/**
	 * Assigned by the constructor; static code that hashes keys depends on at least one instance
	 * having been built first.
	 */
	static Crypto crypto=null; 		

	/**
	 * Instance initializer runs after the static block, so the string table is already filled when
	 * this lookup runs.
	 */
	private Logger traceLogger = Logger.getLogger(strings[149]);

	private static final String CLASS = KeyStoreMigrate.class.getName();
	
	/**
	 * Used as the trace category by most methods, and also as the method name in migrate.
	 */
	private static final String category;
	
	private static KMSDebug debug = KMSDebug.getInstance();
	
	/**
	 * Type of keystore
	 */
	private static String ks_type;

	/**
	 * location of the existing keystore
	 */
	private static String ksLocn;

	/**
	 * password of the existing keystore
	 */
	private static char[] configPwd;
	
	/**
	 * configuration keystore
	 */
	private static KeyStore configKs;
		
	/**
	 * Alias chosen as the SSL certificate by migrateTransportKeystore and later read by
	 * IdentifyDeviceType; null means no candidate was found, and being static it keeps its value
	 * across instances.
	 */
	private static String sslCertAlias=null;
	
	/**
	 * Number of certificates
	 */
	static int countCerts=0;
	
	/**
	 * number of private keys migrated
	 */
	static int countPrivKeys=0;

	/**
	 * number of secret keys migrated
	 */
	static int countSecKeys=0;

	/**
	 * number of trusted certificates
	 */
	static int countTrustCerts=0;
	
	/**
	 * Null when no separate truststore applies; migrateTransportTruststore then does nothing.
	 */
	private static  KeyStore transportTs;
	
	/**
	 * Null when no listener keystore file is configured or it is the configuration keystore file
	 * itself.
	 */
	private static  KeyStore transportKs;

	/**
	 * Set by loadKeyStore for the listener keystore and used to read its private keys.
	 */
	private static char[] transportPwd;
	
	/**
	 * Current alias suffix used by addKeysForMultipleGroups; regenerated from suffix_long whenever
	 * a candidate alias is taken.
	 */
	static String suffix = decode(toChars(""));
	/**
	 * Numeric counter behind suffix; it only grows, in steps of COUNT_INC.
	 */
	static long suffix_long = 0;
		
	static final String NEW_KEYS_PREFIX;
	
	/**
	 * Step added to suffix_long per collision, e.g. 0 becomes 100 after the first taken alias and
	 * 200 after the second.
	 */
	static final long COUNT_INC = 100;

	public static final String LISTENER_KEYSTORE;

	public static final String LISTENER_TRUSTSTORE;

	public static final String TAPEDRIVE_KEYSTORE;

	static final String SSL_CERT_ALIAS;

	static final String TKLM_CONFIG_KEYSTORE_NAME;

	static final String TYPE_JCEKS;

	static final String RACF_USER;

	static final String RACF_KRING;

	private static PropertyResource pr;

	/**
	 * Shared collection that reportStatus merges into; values with the same key from later reports
	 * replace earlier ones.
	 */
	static Properties statusProps = new Properties();

	static final String KEYSTORE_UUID;

	static final String KEYSTORE_NAME;

	/**
	 * decoded string table
	 */
	private static final String[] strings;

	static {
		// Each constant is produced by running toChars and then decode over its own table entry.
		NEW_KEYS_PREFIX = decode(toChars(""));
		TYPE_JCEKS = decode(toChars(""));
		TAPEDRIVE_KEYSTORE = decode(toChars(""));
		RACF_KRING = decode(toChars(""));
		RACF_USER = decode(toChars(""));
		KEYSTORE_NAME = decode(toChars(""));
		category = decode(toChars(""));
		SSL_CERT_ALIAS = decode(toChars(""));
		TKLM_CONFIG_KEYSTORE_NAME = decode(toChars(""));
		LISTENER_TRUSTSTORE = decode(toChars(""));
		LISTENER_KEYSTORE = decode(toChars(""));
		KEYSTORE_UUID = decode(toChars(""));
		// The table holds 162 entries, so valid indexes are 0 to 161; the last one names the
		// resource bundle used for messages.
		String[] table = new String[162];
		for (int i = 0; i < table.length; i++) {
			table[i] = decode(toChars(""));
		}
		// Assigned only after every entry is decoded, so nothing reads a partly built table.
		strings = table;
		// Message lookups through pr depend on this running during class initialization, before
		// any method can format a message.
		pr = new PropertyResource(strings[161]);
	}
	
	/**
	 * init must run before the loads, because loadKeyStore reads CURRENT_OS, which init sets, when
	 * recovering encoded passwords.
	 */
	public KeyStoreMigrate(Connection conn, Properties config) throws Exception {
		this.config = config;
		init();
		// Loading the configuration keystore also sets configPwd, which later passes use as the
		// password for every stored key.
		configKs = loadKeyStore(TAPEDRIVE_KEYSTORE);
		transportKs=loadKeyStore(LISTENER_KEYSTORE);
		transportTs = loadKeyStore(LISTENER_TRUSTSTORE);		
		// The helper is built with no keystore and is used here only for hash calculation.
		crypto = new Crypto((KLMKeyStore) null,this.config);
	}
	
    void checkKeyStore() throws Exception {
    	// This local Properties hides the static statusProps; reportStatus merges it into the
    	// static one.
    	Properties statusProps = new Properties();
    	// A type is rejected if it equals strings[114] ignoring case, or contains strings[147] or
    	// strings[146] at an index above 0; a match at index 0 does not count.
    	String mname = strings[145];
    	/* check is the type of the keystore is valid (not a HSM) */
		if (ks_type.equalsIgnoreCase(strings[114])
				|| ks_type.indexOf(strings[147]) > 0
				|| ks_type.indexOf(strings[146]) > 0) {
			throw new MigrateHWKeystoreException(pr.getFormattedString(strings[113], new Object[]{ks_type}));
		}
		// Status is reported only after the type check passes, because the throw leaves the method
		// first.
		statusProps.setProperty(strings[144], strings[148]);
		reportStatus(statusProps);
	}
    
	@Override
	public void init() throws Exception {
		// Reads and checks the configuration in a fixed order: platform, keystore type and
		// location, object templates, then the combination of the three store types.
		final String mname = strings[102];
		/**
		 * find out current platform --> OS
		 */
		CURRENT_OS = System.getProperty(strings[101]);
		
		debug.trace(category, CLASS, mname, strings[100]+CURRENT_OS);
	
		/**
		* read keystoretype type
		*/
		ks_type = (String) config.get(strings[99]);
		// A missing type setting means TYPE_JCEKS.
		if(ks_type == null) {
			ks_type = TYPE_JCEKS;
		}
		
		ksLocn = (String) config.get(strings[98]);


		// The existence check is skipped for the types strings[97], strings[96] and strings[95],
		// which are opened through a reflectively built stream instead of a file.
		if (!ks_type.equalsIgnoreCase(strings[97])
				&& (!ks_type.equalsIgnoreCase(strings[96])
						&& !ks_type.equalsIgnoreCase(strings[95]))) {
			File ksFile = new File(ksLocn);
			// A relative path is retried against the directory in system property strings[94], and
			// ksLocn is updated so later traces show the resolved path.
			if (!ksFile.exists()) { // try relative to the config directory
				String configDir = System.getProperty(strings[94]);
				if (configDir != null) {
					ksLocn = configDir + File.separator + ksLocn;
					ksFile = new File(ksLocn);
				}
			}
			// If neither the given path nor the config-relative path exists, init fails before any
			// keystore is loaded.
			if (!ksFile.exists()) {
				throw new KLMException(strings[93] + ksLocn);
			}
		}
		
		debug.trace(category, CLASS, mname, strings[92]+ksLocn);
		
		// read the pools of objects
		klmCert = MigrateUtil.readTemplates();
		klmPrivateKey = MigrateUtil.readKeyTemplates();
		klmPublicKey = MigrateUtil.readKeyTemplates();
		klmSecretKey = MigrateUtil.readSecretKeyTemplate();

		// The same type key as ks_type is read again, defaulting to TYPE_JCEKS, for the
		// combination check below.
		String tapedrive_type = (String) config.get(strings[99]);
		String listener_type = (String) config
				.get(strings[91]);
		String listener_trust_type = (String) config
				.get(strings[90]);
		if(tapedrive_type == null)
			tapedrive_type = TYPE_JCEKS;
		if(listener_type == null)
			listener_type = TYPE_JCEKS;
		if(listener_trust_type == null)
			listener_trust_type = TYPE_JCEKS;

		// When the tape drive type is strings[89] or strings[95], both listener types must also be
		// one of those two; for example a tape drive type of strings[95] with the listener left at
		// the default TYPE_JCEKS throws here.
		if ((tapedrive_type.equalsIgnoreCase(strings[89]) || tapedrive_type
				.equalsIgnoreCase(strings[95]))
				&& !((listener_type.equalsIgnoreCase(strings[89]) || listener_type
						.equalsIgnoreCase(strings[95])) && (listener_trust_type
						.equalsIgnoreCase(strings[89]) || listener_trust_type
						.equalsIgnoreCase(strings[95])))) {
			throw new Exception(pr.getString(strings[88]));
		} else
			if ((tapedrive_type.equalsIgnoreCase(strings[89])
					|| (tapedrive_type.equalsIgnoreCase(strings[87]) || tapedrive_type
							.equalsIgnoreCase(strings[86])))
					&& (listener_type.equalsIgnoreCase(strings[95])
							|| listener_trust_type
									.equalsIgnoreCase(strings[95])
							|| listener_type.equalsIgnoreCase(strings[97])
							|| listener_trust_type
									.equalsIgnoreCase(strings[97])
							|| listener_type.equalsIgnoreCase(strings[96]) || listener_trust_type
							.equalsIgnoreCase(strings[96]))) {
				System.out.println(pr.getString(strings[85]));
			}
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ibm.tklm.migration.ekm21.MigrateComp#migrate()
	 */
    @Override
    public void migrate() throws Exception {
    	// The trace category string doubles as the method name in this method's trace entries.
    	String methodName = category;
    	debug.entry(category,CLASS,methodName);
    	
		// keystore's default name 
		DEFAULT_KS_NAME = MigrateUtil.readDefaultKeyStoreName();
		try {	
		    /*
		     * check is the type of the keystore is valid (not a HSM)
		     */
			checkKeyStore();
			
			/* migrate the configuration keystore */
			migrateConfigKeyStore();
			
			/* migrate the transport keystore */
			migrateTransportKeystore();
			
			/* migrate the transport truststore */
			migrateTransportTruststore();

			// report final statistics
			dumpStat();
		} catch (Exception e) {
			// Rethrowing skips debug.exit, so a failed migration leaves no exit trace.
			throw e;
		}
		debug.exit(category,CLASS,methodName);
    }

    /**
     * migrate single certificate only
     * @param alias
     * @param cert
     * @param ts
     * @throws Exception
     */
    private void migrateCert(String alias,X509Certificate cert,KeyStore ts) throws Exception {
    	// Stores one truststore certificate as a certificate record plus a public key record, and
    	// counts it in countTrustCerts; a null alias or certificate returns without storing
    	// anything.
    	String  methodName = strings[58];
    	/* sanity check */
    	if( alias == null || cert == null) return;
    	// debug
    	debug.trace(category,CLASS,methodName, strings[49]+alias);
    	
    	try {
    		// A fresh template per call keeps fields from the previous certificate out of this
    		// record.
    		klmCert = MigrateUtil.readTemplates();
			klmCert.setAlias(alias);
			klmCert.setKeyStoreUuid(KEYSTORE_UUID);
			klmCert.setActivationDate(cert.getNotBefore());
			klmCert.setDeactivationDate(cert.getNotAfter());
			klmCert.setIssuerName(cert.getIssuerDN().getName().toString());
			klmCert.setSubjectName(cert.getSubjectDN().getName().toString());
			klmCert.setKeyStoreName(KEYSTORE_NAME);
			klmCert.setSerialNumber(cert.getSerialNumber());
			klmCert.setCertificateMaterial(cert);
			
			// set keystore name
			klmCert.setKeyStoreName(KEYSTORE_NAME);
			
			//set keystore uuid
			klmCert.setKeyStoreUuid(KEYSTORE_UUID);
			
			// The hash is computed over the certificate's signature bytes with the algorithm named
			// by strings[15], not over the whole encoding.
			klmCert.setHashValue(crypto.calculateHashValue(cert.getSignature(), strings[15]));
			
			// The truststore entry's creation date becomes the initial date, and LastChanged is
			// then set from that same date.
			klmCert.setInitialDate(ts.getCreationDate(alias));
			LastChanged lastChange = new LastChanged(klmCert.getInitialDate());
			klmCert.setLastChanged(lastChange );
			
			// set its device type to UNKNOWN
			klmCert.setDeviceType(KLMDeviceType.DefaultDeviceType.UNKNOWN
					.ordinal());
			
			// set it to notify by default
			klmCert.setNotify(KLMCertificate.ToNotify);
			
			klmCert.setDigitalSignatureAlgorithm(cert.getSigAlgName());
						
			// Length is the byte count of the DER encoding, e.g. a 1,200-byte certificate gives
			// 1200.
			klmCert.setCertificateLength(cert.getEncoded().length);
			

			CertificateMetaDataEntity certMetaData = CertificateMetaDataEntity.getInstance();
			// debug
			debug.trace(category,CLASS,methodName,strings[14]+klmCert.toString());
			// The certificate is persisted before its public key, so a failure in the key part
			// leaves the certificate record already created.
			certMetaData.create(klmCert);
			
			// end certificate processing
			debug.trace(category,CLASS,methodName,strings[54]+alias);
			
			// now store its public key
			debug.trace(category,CLASS,methodName,strings[56]+alias);
				
			PublicKey puk = cert.getPublicKey();
			klmPublicKey = MigrateUtil.readKeyTemplates();
			klmPublicKey.setType(ObjectTypes.PUBLIC_KEY.name());
			klmPublicKey.setAlgorithm(MigrateUtil.KeyToKMIPAlgorithm(puk
					.getAlgorithm()));
			klmPublicKey.setAlias(alias);
			klmPublicKey.setKeyMaterial(puk);
			klmPublicKey.setKeyStoreName(KEYSTORE_NAME);
			
			//set keystore uuid
			klmPublicKey.setKeyStoreUuid(KEYSTORE_UUID);
			
			// The public key is hashed over its encoded bytes with the same algorithm as the
			// certificate.
			klmPublicKey.setHashValue(crypto.calculateHashValue(puk.getEncoded(), strings[15]));
			
			klmPublicKey.setDeviceType(KLMDeviceType.DefaultDeviceType.UNKNOWN.ordinal());
			klmPublicKey.setLength(Crypto.keySize(puk));
			// No initial date is set on the key in this method, so LastChanged takes whatever the
			// template holds.
			LastChanged lastChange1 = new LastChanged(klmPublicKey.getInitialDate());
			klmPublicKey.setLastChanged(lastChange1 );
			
			klmPublicKey.setKeyFormat(KeyFormat.X509);
			
			klmPublicKey.setKeyMaterial(puk);
			
			KeyMetaDataEntity keyMetaData = KeyMetaDataEntity.getInstance();
			debug.trace(category,CLASS,methodName,strings[13]+klmPublicKey.toString());
			keyMetaData.create(klmPublicKey);
			
			// Counted only after both records are created; an exception before this leaves the
			// count unchanged.
			countTrustCerts++;
			// debug
			debug.trace(category,CLASS,methodName, strings[47]+alias);
		}
		catch(Exception e) {
			throw e;
		}
    }
    
    /**
     * Migrates provided keyntore into TKLM using provided password.
     * @param ks
     * @param pwd
     * @throws KLMException
     */
	private void migrateKeyStore(KeyStore ks, char[] pwd)
			throws KLMException {
		// Walks every alias once: certificate entries become certificate plus public key records,
		// private keys and secret keys become key records; afterwards the first chain certificate
		// of each private key is stored too, unless an identical certificate was already stored as
		// a trusted entry.
		String mname = strings[48];

		try {
			// add to hash table pairs {XC,XK} where XC is certificate
			// associated with private key XK
			Hashtable hashListCerts = new Hashtable();
			// Maps each trusted certificate to its alias; used later to skip chain certificates
			// already stored.
			Hashtable hashTable = new Hashtable();
			// read all certificates stored in the keystore
			Enumeration aliases = ks.aliases();
			while (aliases.hasMoreElements()) {
				String al = (String) aliases.nextElement();
				// three cases: trusted certificate, private key, or
				// secret key
				// are we processing trusted certificate ?
				if (ks.isCertificateEntry(al)) {
					// debug
					debug.trace(category, CLASS, mname, strings[49]
							+ al);
					// The cast assumes X.509 certificates; any other kind raises an exception that
					// the catch turns into a KLMException.
					X509Certificate cert = (X509Certificate) ks.getCertificate(al);
						// store it as single trusted certificate
						klmCert = MigrateUtil.readTemplates();
						klmCert.setAlias(al);
						klmCert.setKeyStoreUuid(KEYSTORE_UUID);
						klmCert.setIssuerName(cert.getIssuerDN().getName().toString());
						klmCert.setSubjectName(cert.getSubjectDN().getName().toString());
						klmCert.setKeyStoreName(KEYSTORE_NAME);
						klmCert.setSerialNumber(cert.getSerialNumber());
						klmCert.setCertificateMaterial(cert);
						
						// set keystore name
						klmCert.setKeyStoreName(KEYSTORE_NAME);
						
						//set keystore uuid
						klmCert.setKeyStoreUuid(KEYSTORE_UUID);
						
						klmCert.setActivationDate(cert.getNotBefore());
            			klmCert.setDeactivationDate(cert.getNotAfter());	
            			
            			klmCert.setInitialDate(ks.getCreationDate(al));
            			
            			klmCert.setHashValue(crypto.calculateHashValue(cert.getSignature(), strings[15]));
            			
            			klmCert.setDeviceType(KLMDeviceType.DefaultDeviceType.UNKNOWN.ordinal());
            			
            			LastChanged lastChange = new LastChanged(klmCert.getInitialDate());
            			klmCert.setLastChanged(lastChange);
            			
            			// set it to notify by default
            			klmCert.setNotify(KLMCertificate.ToNotify);
            			
            			klmCert.setDigitalSignatureAlgorithm(cert.getSigAlgName());
            			
            			klmCert.setCertificateLength(cert.getEncoded().length);
            			
                		CertificateMetaDataEntity certMetaData = CertificateMetaDataEntity.getInstance();
                		// debug
                		debug.trace(category,CLASS,mname,strings[14]+klmCert.toString());
                		certMetaData.create(klmCert);
                		
                		// end certificate processing
                		debug.trace(category,CLASS,mname,strings[54]+al);
                		
                		// now store its public key
                		debug.trace(category,CLASS,mname,strings[56]+al);
                			
                		PublicKey puk = cert.getPublicKey();
                		klmPublicKey = MigrateUtil.readKeyTemplates();
                		klmPublicKey.setType(ObjectTypes.PUBLIC_KEY.name());
                		klmPublicKey.setAlgorithm(MigrateUtil.KeyToKMIPAlgorithm(puk.getAlgorithm()));
                		klmPublicKey.setAlias(al);
                		// The public key record carries configPwd, the configuration keystore
                		// password.
                		klmPublicKey.setPassword(configPwd);
                		klmPublicKey.setKeyMaterial(puk);
                		klmPublicKey.setKeyStoreName(KEYSTORE_NAME);
                		
                		//set keystore uuid
                		klmPublicKey.setKeyStoreUuid(KEYSTORE_UUID);
                		
                		klmPublicKey.setLength(Crypto.keySize(puk));
                		klmPublicKey.setActivationDate(cert.getNotBefore());
                		klmPublicKey.setInitialDate(ks.getCreationDate(al));
                		klmPublicKey.setDeactivationDate(cert.getNotAfter());
                		klmPublicKey.setHashValue(crypto.calculateHashValue(puk.getEncoded(), strings[15]));
                		
                		klmPublicKey.setDeviceType(KLMDeviceType.DefaultDeviceType.UNKNOWN.ordinal());
                		LastChanged lastChange1 = new LastChanged(klmPublicKey.getInitialDate());
                		klmPublicKey.setLastChanged(lastChange1 );
                		
                		KeyMetaDataEntity keyMetaData = KeyMetaDataEntity.getInstance();
                		// debug
                		debug.trace(category,CLASS,mname,strings[13]+klmPublicKey.toString());
                		klmPublicKey.setKeyMaterial(puk);
                		klmPublicKey.setKeyFormat(KeyFormat.X509);
                		keyMetaData.create(klmPublicKey);
        				// Keyed by certificate, and X509Certificate equality compares encodings,
        				// so a chain certificate identical to this one is found later even under
        				// another alias.
        				hashTable.put(cert, al); // add alias
                		countCerts++;
                		// debug
                		debug.trace(category,CLASS,mname, strings[47]+al);
				} else {
					// private key -> then convert to proper object
					// get private key
					Key k = ks.getKey(al, pwd);
					if (k instanceof PrivateKey) {				
						
						// debug
						debug.trace(category,CLASS,mname,strings[50]+al);
						
						Certificate certCh[] = ks.getCertificateChain(al);
						if (certCh != null && certCh.length > 0) {
							// The bound of 1 records only the first chain element, the certificate
							// that goes with the private key.
							for (int i = 0; i < 1; i++) {
								hashListCerts.put((X509Certificate) certCh[i], al); // add
																					// alias
							}
						}
						
						//store private key as KMIP object
						klmPrivateKey = MigrateUtil.readKeyTemplates();
						klmPrivateKey.setType(ObjectTypes.PRIVATE_KEY.name());
						klmPrivateKey.setAlgorithm(MigrateUtil.KeyToKMIPAlgorithm(k.getAlgorithm()));
						klmPrivateKey.setAlias(al);
						klmPrivateKey.setKeyMaterial(k);
						klmPrivateKey.setKeyStoreName(KEYSTORE_NAME);
						
						//set keystore uuid
						klmPrivateKey.setKeyStoreUuid(KEYSTORE_UUID);
						
						klmPrivateKey.setLength(Crypto.keySize(k));
						
						// Validity and creation dates are set only when the chain has at least one
						// certificate.
						if (certCh.length != 0){
							klmPrivateKey.setActivationDate(((X509Certificate) certCh[0]).getNotBefore());
							klmPrivateKey.setInitialDate(ks.getCreationDate(al));
							klmPrivateKey.setDeactivationDate(((X509Certificate) certCh[0]).getNotAfter());	
						}
						
						klmPrivateKey.setHashValue(crypto.calculateHashValue(k.getEncoded(), strings[15]));
										
						klmPrivateKey.setDeviceType(KLMDeviceType.DefaultDeviceType.UNKNOWN.ordinal());
						
						// Private key records also carry configPwd, as the other records from this
						// keystore do.
						klmPrivateKey.setPassword(configPwd);
						
						LastChanged lastChange1 = new LastChanged(klmPrivateKey.getInitialDate());
						klmPrivateKey.setLastChanged(lastChange1 );
						
						// Private keys are recorded in PKCS8 format, public keys in X509 format
						// and secret keys in RAW format.
						klmPrivateKey.setKeyFormat(KeyFormat.PKCS8);
						
						KeyMetaDataEntity keyMetaData = KeyMetaDataEntity.getInstance();
						debug.trace(category,CLASS,mname,strings[12]+klmPrivateKey.toString());
						keyMetaData.create(klmPrivateKey);
						countPrivKeys++;						
						// so, we stored in KMIP format --> so, we're done with this private key
						// now for the certchain handling
						// debug
						debug.trace(category,CLASS,mname,strings[11]+al);
					} else if (k instanceof SecretKey) {
						debug.trace(category,CLASS,mname,strings[52]+al);
						//store secret key as KMIP object
						klmSecretKey = MigrateUtil.readSecretKeyTemplate();
						klmSecretKey.setAlgorithm(MigrateUtil.KeyToKMIPAlgorithm(k.getAlgorithm()));
						klmSecretKey.setAlias(al);
						klmSecretKey.setKeyMaterial(k);
						klmSecretKey.setPassword(configPwd);
						klmSecretKey.setKeyStoreName(KEYSTORE_NAME);
						
						//set keystore uuid
						klmSecretKey.setKeyStoreUuid(KEYSTORE_UUID);
						
						// Length in bits is the encoded byte count times 8, e.g. a 32-byte key
						// gives 256.
						klmSecretKey.setLength(k.getEncoded().length*8);
						klmSecretKey.setType(ObjectTypes.SYMMETRIC_KEY.name());
						klmSecretKey
								.setInitialDate(ks
										.getCreationDate(al));
						
						klmSecretKey.setHashValue(crypto.calculateHashValue(k.getEncoded(), strings[15]));
                		// A SHA256-named digest of the raw key bytes is attached in addition to
                		// the hash value.
                		Digest digitest = new Digest(HashAlgorithmType.SHA256.name(), k.getEncoded(), KeyFormat.RAW.ordinal());
                		klmSecretKey.addDigest(digitest);
                		
                		// Secret keys get the LTO device type here, while certificates and
                		// asymmetric keys start as UNKNOWN.
                		klmSecretKey.setDeviceType(DefaultDeviceType.LTO.ordinal());
                		LastChanged lastChange1 = new LastChanged(klmSecretKey.getInitialDate());
                		klmSecretKey.setLastChanged(lastChange1);
                		
						klmSecretKey.setKeyFormat(KeyFormat.RAW);
						KeyMetaDataEntity keyMetaData = KeyMetaDataEntity.getInstance();
						debug.trace(category,CLASS,mname, strings[53]+klmSecretKey.toString());
						keyMetaData.create(klmSecretKey);
						countSecKeys++;
						
						debug.trace(category,CLASS,mname, strings[55]+al);
					}
				}
				// debug
				debug.trace(category,CLASS,mname, strings[57]);
			}

			// now do the chain join for all certificates for which we
			// can find matching trusted certificates (trusted
			// certificate in place)
			for (Iterator kpci = hashListCerts.keySet().iterator(); kpci
					.hasNext();) {
				// Second phase: runs only after all aliases are read, so every trusted certificate
				// is already in hashTable when the chain certificates are checked.
				X509Certificate up_cert = (X509Certificate) kpci.next();
				String userKey_alias = (String) hashListCerts.get(up_cert);
				// An identical certificate already stored as a trusted entry is not stored a
				// second time.
				if (hashTable.containsKey(up_cert)) {
					// debug
					debug.trace(category,CLASS,mname, strings[10]+userKey_alias);
				} else { // if there is no certificate store it
					// debug
					debug.trace(category,CLASS,mname, strings[9]+userKey_alias);
					
					klmCert = MigrateUtil.readTemplates();
					// The chain certificate is stored under the private key's alias, linking the
					// certificate record to that key.
					klmCert.setAlias(userKey_alias);
					klmCert.setKeyStoreUuid(KEYSTORE_UUID);
					klmCert.setDeactivationDate(up_cert.getNotAfter());
					klmCert.setIssuerName(up_cert.getIssuerDN().getName().toString());
					klmCert.setSubjectName(up_cert.getSubjectDN().getName().toString());
					klmCert.setKeyStoreName(KEYSTORE_NAME);
					klmCert.setSerialNumber(up_cert.getSerialNumber());
					klmCert.setCertificateMaterial(up_cert);
					
					// set keystore name
					klmCert.setKeyStoreName(KEYSTORE_NAME);
					
					//set keystore uuid
					klmCert.setKeyStoreUuid(KEYSTORE_UUID);
					
					klmCert.setActivationDate(up_cert.getNotBefore());
					// The initial date comes from the private key entry's creation date.
					klmCert.setInitialDate(ks.getCreationDate(userKey_alias));
					klmCert.setHashValue(crypto.calculateHashValue(up_cert.getSignature(), strings[15]));
					
					// set it to notify by default
					klmCert.setNotify(KLMCertificate.ToNotify);
					
					klmCert.setDigitalSignatureAlgorithm(up_cert.getSigAlgName());
					
					klmCert.setCertificateLength(up_cert.getEncoded().length);
					
					LastChanged lastChange1 = new LastChanged(klmCert.getInitialDate());
					klmCert.setLastChanged(lastChange1);
					
					CertificateMetaDataEntity certMetaData = CertificateMetaDataEntity.getInstance();
					// debug
					debug.trace(category,CLASS,mname,strings[14]+klmCert.toString());
					certMetaData.create(klmCert);
					
					// end certificate processing
					// debug
					debug.trace(category,CLASS,mname, strings[8]+userKey_alias);
					
					// now store its public key
					// debug
					debug.trace(category,CLASS,mname, strings[7]+userKey_alias);
					
					// now store its public key
					PublicKey puk = up_cert.getPublicKey();
					klmPublicKey = MigrateUtil.readKeyTemplates();
					klmPublicKey.setType(ObjectTypes.PUBLIC_KEY.name());
					klmPublicKey.setAlgorithm(MigrateUtil.KeyToKMIPAlgorithm(puk.getAlgorithm()));
					klmPublicKey.setAlias(userKey_alias);
					klmPublicKey.setKeyMaterial(puk);
					klmPublicKey.setKeyStoreName(KEYSTORE_NAME);
					
					//set keystore uuid
					klmPublicKey.setKeyStoreUuid(KEYSTORE_UUID);
					
					klmPublicKey.setActivationDate(up_cert.getNotBefore());
					klmPublicKey.setDeactivationDate(up_cert.getNotAfter());
					klmPublicKey.setInitialDate(ks.getCreationDate(userKey_alias));
					// This path uses the single-argument calculateHashValue overload on the key
					// object, while the other paths hash encoded bytes with strings[15].
					klmPublicKey.setHashValue(crypto.calculateHashValue(puk)); 
					klmPublicKey.setLength(Crypto.keySize(puk));
					klmPublicKey.setKeyFormat(KeyFormat.X509);
					LastChanged lastChange2 = new LastChanged(klmPublicKey.getInitialDate());
					klmPublicKey.setLastChanged(lastChange2);
					
					KeyMetaDataEntity keyMetaData = KeyMetaDataEntity.getInstance();
					debug.trace(category,CLASS,mname, strings[13]+klmPublicKey.toString());
					keyMetaData.create(klmPublicKey);
					// Chain certificates stored here count toward countCerts, like trusted
					// entries.
					countCerts++;					
					// debug
					debug.trace(category,CLASS,mname, strings[51]+userKey_alias);
				}
			}
		} catch (Exception e) {
			debug.trace(category,CLASS,mname,e);
			// Only the message is carried into the KLMException; the original exception is written
			// to the trace just before.
			throw new KLMException(e.getMessage());
		}
	}

	/**
	 * Add private key and its certificate chain from the transport keystore
	 * @throws KLMException
	 */
	private boolean migratePrivateKeyFromTransportKeystore(String alias, char [] pwd)
			throws KLMException {
		// Migrates one private key from the listener keystore and returns false if the entry is
		// not a private key, or if the configuration keystore holds the same alias with something
		// other than a private key under the listener password; it returns true at once when that
		// alias already holds a private key whose first chain certificate passes validateCert.
		final String methodName = strings[6];
		debug.entry(category,CLASS,methodName,new Object[]{alias});
		Key key = null;
		
		try {
			// add to hash table pairs {XC,XK} where XC is certificate
			// associated with private key XK
			Hashtable hashListCerts = new Hashtable();
			
			// The key is read with the caller's password, which migrateTransportKeystore passes as
			// transportPwd.
			key = transportKs.getKey(alias, pwd);
			// so, we have a private key
			if(!(key instanceof PrivateKey)) {
				debug.exit(category,CLASS,methodName,strings[5]);
				return false;
			}

			// skip key if private key with same password and alias is inside the keystore
			// validate certificate 
			if(configKs.containsAlias(alias)) {
				
				// The configuration keystore entry is read with the listener password here, not
				// configPwd.
				if(!(configKs.getKey(alias, pwd) instanceof PrivateKey)) {
					return false;
				}
					
				if(MigrateUtil.validateCert((X509Certificate) configKs.getCertificateChain(alias)[0]))
					return true;
			} 
			

			// As in migrateKeyStore, only the first chain certificate goes into the map, so the
			// loop below runs at most once.
			Certificate certCh[] = transportKs.getCertificateChain(alias);
			if (certCh != null && certCh.length > 0) {
				for (int i = 0; i < 1; i++) {
					hashListCerts.put((X509Certificate) certCh[i], alias); // add
																		// alias
				}
			}
			
			//store private key as KMIP object
			klmPrivateKey = MigrateUtil.readKeyTemplates();
			klmPrivateKey.setType(ObjectTypes.PRIVATE_KEY.name());
			klmPrivateKey.setAlgorithm(MigrateUtil.KeyToKMIPAlgorithm(key.getAlgorithm()));
			klmPrivateKey.setAlias(alias);
			klmPrivateKey.setKeyMaterial(key);
			klmPrivateKey.setKeyStoreName(KEYSTORE_NAME);
			
			//set keystore uuid
			klmPrivateKey.setKeyStoreUuid(KEYSTORE_UUID);
			klmPrivateKey.setHashValue(crypto.calculateHashValue(key.getEncoded(), strings[15]));
			klmPrivateKey.setLength(Crypto.keySize(key));
			// Validity dates come from the first chain certificate.
			klmPrivateKey.setActivationDate(((X509Certificate) certCh[0]).getNotBefore());
			klmPrivateKey.setDeactivationDate(((X509Certificate) certCh[0]).getNotAfter());	
			klmPrivateKey.setInitialDate(transportKs.getCreationDate(alias));
			LastChanged lastChange1 = new LastChanged(klmPrivateKey.getInitialDate());
			klmPrivateKey.setLastChanged(lastChange1);
			klmPrivateKey.setKeyFormat(KeyFormat.PKCS8);
			// The record gets configPwd because the key entry is copied into the configuration
			// keystore under that password further down.
			klmPrivateKey.setPassword(configPwd);
			KeyMetaDataEntity keyMetaData = KeyMetaDataEntity.getInstance();
			debug.trace(category,CLASS,methodName,strings[12]+klmPrivateKey.toString());
			keyMetaData.create(klmPrivateKey);

			// so, we stored in KMIP format --> so, we're done with this private key
			// now for the certchain handling
			// debug
			debug.trace(category,CLASS,methodName,strings[11]+alias);
						// now do the chain join for all certificates for which we
			// can find matching trusted certificates (trusted
			// certificate in place)
			for (Iterator kpci = hashListCerts.keySet().iterator(); kpci
					.hasNext();) {
				X509Certificate up_cert = (X509Certificate) kpci.next();
				String userKey_alias = (String) hashListCerts.get(up_cert);
				
				// A chain certificate whose alias already exists in the configuration keystore is
				// not stored again.
				if (configKs.containsAlias(userKey_alias)) {
					// debug
					debug.trace(category,CLASS,methodName,strings[10]+userKey_alias);
				} else { // if there is no certificate store it
					// debug
					debug.trace(category,CLASS,methodName,strings[9]+userKey_alias);
					
					klmCert = MigrateUtil.readTemplates();
					klmCert.setAlias(userKey_alias);
					klmCert.setKeyStoreUuid(KEYSTORE_UUID);
					klmCert.setActivationDate(up_cert.getNotBefore());
					klmCert.setDeactivationDate(up_cert.getNotAfter());
					klmCert.setIssuerName(up_cert.getIssuerDN().getName().toString());
					klmCert.setSubjectName(up_cert.getSubjectDN().getName().toString());
					klmCert.setKeyStoreName(KEYSTORE_NAME);
					klmCert.setSerialNumber(up_cert.getSerialNumber());
					klmCert.setCertificateMaterial(up_cert);
					
					// set keystore name
					klmCert.setKeyStoreName(KEYSTORE_NAME);
					
					//set keystore uuid
					klmCert.setKeyStoreUuid(KEYSTORE_UUID);
					
					// Dates for the certificate and its public key come from the listener
					// keystore's creation date for the alias.
					klmCert.setInitialDate(transportKs.getCreationDate(userKey_alias));
					LastChanged lastChange = new LastChanged(klmCert.getInitialDate());
					klmCert.setLastChanged(lastChange );
					
					// set hash
					klmCert.setHashValue(crypto.calculateHashValue(up_cert.getSignature(), strings[15]));
					
					// set it to notify by default
					klmCert.setNotify(KLMCertificate.ToNotify);
					
					klmCert.setDigitalSignatureAlgorithm(up_cert.getSigAlgName());
					
					klmCert.setCertificateLength(up_cert.getEncoded().length);
					// persist it
					CertificateMetaDataEntity certMetaData = CertificateMetaDataEntity.getInstance();
					// debug
					debug.trace(category,CLASS,methodName,strings[14]+klmCert.toString());
					certMetaData.create(klmCert);
					
					// end certificate processing
					// debug
					debug.trace(category,CLASS,methodName, strings[8]+userKey_alias);
					// debug
					debug.trace(category,CLASS,methodName, strings[7]+userKey_alias);
					
					PublicKey puk = up_cert.getPublicKey();
					
					klmPublicKey = MigrateUtil.readKeyTemplates();
					klmPublicKey.setType(ObjectTypes.PUBLIC_KEY.name());
					klmPublicKey.setActivationDate(up_cert.getNotBefore());
					klmPublicKey.setDeactivationDate(up_cert.getNotAfter());
					klmPublicKey.setInitialDate(transportKs.getCreationDate(userKey_alias));
					klmPublicKey.setAlgorithm(MigrateUtil.KeyToKMIPAlgorithm(puk.getAlgorithm()));
					klmPublicKey.setAlias(userKey_alias);
					klmPublicKey.setKeyMaterial(puk);
					klmPublicKey.setKeyStoreName(KEYSTORE_NAME);
					
					//set keystore uuid
					klmPublicKey.setKeyStoreUuid(KEYSTORE_UUID);
					
					klmPublicKey.setHashValue(crypto.calculateHashValue(puk.getEncoded(), strings[15]));
					klmPublicKey.setPassword(configPwd);
					
					klmPublicKey.setLength(Crypto.keySize(puk));
					
					LastChanged lastChange2 = new LastChanged(klmPublicKey.getInitialDate());
            		klmPublicKey.setLastChanged(lastChange2 );
            		
					klmPublicKey.setKeyFormat(KeyFormat.X509);
					
					// persist public key object
					KeyMetaDataEntity keyMetaData1 = KeyMetaDataEntity.getInstance();
					// debug
					debug.trace(category,CLASS,methodName,strings[13]+klmPublicKey.toString());
					keyMetaData1.create(klmPublicKey);
					// debug
					debug.trace(category,CLASS,methodName, strings[4]+userKey_alias);
					// Copies the key and the whole chain into the in-memory configuration keystore
					// under configPwd, so later containsAlias checks in this run see the alias.
					configKs.setKeyEntry(userKey_alias, key, configPwd, certCh);					
					debug.trace(category,CLASS,methodName, strings[3]+userKey_alias);
				}
			}
		} catch (Exception e) {
			debug.trace(category,CLASS,methodName, e);
		}
		return true;
	}

	/**
	 * Relies on configPwd having been set when the constructor loaded the configuration keystore.
	 */
	private void migrateConfigKeyStore() throws Exception {
		migrateKeyStore(configKs, configPwd);
	}
	
    /**
     * 
     * @throws KLMException
     */
	private void migrateTransportKeystore() throws KLMException {
		// Picks the SSL certificate alias in two passes and writes it to the configuration file
		// through MigrateUtil.
		String methodName = strings[70];
		Properties properties = new Properties();
		debug.entry(category,CLASS,methodName);
		// A missing listener keystore is only traced; the fallback search below still runs.
		if(transportKs == null) {
			// debug
			debug.trace(category,CLASS,methodName, strings[68]);
		}
		try {
			if(transportKs != null) {
				Enumeration aliases = transportKs.aliases();
				while(aliases.hasMoreElements()) {
					String alias = (String) aliases.nextElement();
					// Only key entries absent from the configuration keystore are considered, and
					// only if they hold a private key whose first chain certificate passes
					// validateCert.
					if(transportKs.isKeyEntry(alias)) {
						// private key not already in the main keystore --> migrate
						if (!configKs.containsAlias(alias)) {
							/*
							 * validate the cert; only the non expired ones will
							 * be migrated
							 */
							if (transportKs.getKey(alias, transportPwd) instanceof PrivateKey) {
								// debug
								debug.trace(category, CLASS, methodName,strings[67] + alias);
								if (MigrateUtil.validateCert((X509Certificate) transportKs
										.getCertificateChain(alias)[0])) {
									// set this alias to be an SSL candidate
									sslCertAlias = alias;
									// migrate it
									migratePrivateKeyFromTransportKeystore(alias,transportPwd);
									// The break means at most one key is migrated from the
									// listener keystore, the first valid one in alias order.
									break;
								}
							}
						}
					}
				}
			}
			
			/*
			 * if there is no ssl candidate yet, it would do to find a key alias in the 
			 * configuration keystore and/or TS keystore that is private key with unexpired certificate
			 */
			if(sslCertAlias == null) {
				// Fallback: the names to try come from the listener keystore if there is one,
				// otherwise from the configuration keystore, but each name is checked in the
				// configuration keystore.
				Enumeration aliases = null;
				if(transportKs != null)
					aliases = transportKs.aliases();
				else
					aliases = configKs.aliases();
				
				while(aliases.hasMoreElements()) {
					String alias = (String) aliases.nextElement();
					// A name with no entry in the configuration keystore is not a key entry, so
					// names found only in the listener keystore are skipped here.
					if(configKs.isKeyEntry(alias)) {
						if(configKs.getKey(alias, configPwd) instanceof PrivateKey) {
							// The first chain certificate decides; the first alias with a valid
							// one is chosen.
							X509Certificate cert = (X509Certificate) configKs.getCertificateChain(alias)[0];
							if(MigrateUtil.validateCert(cert)) {
								sslCertAlias = alias;
								break;
							}
						}
					}
				}
			}
			
			if(sslCertAlias != null) {
				// debug
				debug.trace(category,CLASS,methodName, strings[66]+sslCertAlias);
				// Only the SSL alias property is written; when no alias is found nothing is
				// written and only a trace records it.
				properties.put(SSL_CERT_ALIAS, sslCertAlias);
				MigrateUtil.writeToTKLMConfigFile(properties);
			} else
				// debug
				debug.trace(category,CLASS,methodName,strings[69]);
			debug.exit(category,CLASS,methodName);
		} catch (Exception e) {
			// debug
			debug.trace(category,CLASS,methodName,e);
			// Any failure, including a failed write, is rethrown as a KLMException with only the
			// localized message.
			throw new KLMException(e.getLocalizedMessage()); 
		}
	}
	
    /**
     * 
     * @throws KLMException
     */
	private void migrateTransportTruststore() throws KLMException {
		// Copies trusted certificates from the listener truststore that the configuration keystore
		// does not already hold under the same alias.
		String methodName = strings[82];
		debug.entry(category,CLASS,methodName);
		/* if there is no transport truststore, then there is nothing to do */
		if(transportTs == null) {
			debug.trace(category,CLASS,methodName,strings[80]);
			// No truststore means no work and no exception.
			return;
		}
		
		try {
			Enumeration aliases = transportTs.aliases();
			debug.trace(category,CLASS,methodName ,strings[79]);			
			while(aliases.hasMoreElements()) {
				String alias = (String) aliases.nextElement();
				if(transportTs.isCertificateEntry(alias)) {
					X509Certificate cert = (X509Certificate) transportTs.getCertificate(alias);
					// A certificate already present under the same alias in the configuration
					// keystore is skipped, whatever its content.
					if (configKs.getCertificate(alias) != null)
							debug.exit(category, CLASS, methodName,strings[84]+ alias+ strings[83]);
					else {
						migrateCert(alias, cert, transportTs);
						// Added to the in-memory configuration keystore after its records are
						// created, so a repeated alias later in this run is skipped.
						configKs.setCertificateEntry(alias, cert);
						// debug
						debug.trace(category, CLASS, methodName,strings[81] + alias);
					}
				}
			}
			debug.exit(category,CLASS,methodName);	
		} catch (Exception e) {
			// debug
			debug.trace(category,CLASS,methodName,e);
			// Failures from migrateCert or the keystore calls surface as a KLMException carrying
			// only the message.
			throw new KLMException(e.getLocalizedMessage());
		}		
	}
	
	
	/**
	 * Load keystore. Valid keystore identifiers are configuration keystore
	 * where private key entry information is stored,keystore used by tape drive
	 * during SSL authentication and trustore used by tape drive during SSL
	 * authentication
	 * <p>
	 * The method returns null if there is not keystore specified in the
	 * configuration and it does not throw an exception in that case. However,
	 * for invalid keystore specification method throws exception
	 * 
	 * @return KeyStore loaded keystore
	 * @throws KLMException
	 */
	public KeyStore loadKeyStore(String id) throws KLMException {
		// Resolves one of three identifiers to a loaded keystore; any other identifier throws a
		// KLMException.
		final String mname = strings[129];
		// Only this identifier is matched ignoring case; the listener identifiers must match
		// exactly.
		if (id.equalsIgnoreCase(TAPEDRIVE_KEYSTORE)) {
			// These locals hide the static ks_type, so the value set by init is left unchanged.
			String ksfile = null, ks_type = null;
			ksfile = (String) config.get(strings[98]);
			ks_type = (String) config
					.get(strings[99]);
			// Password lookup order: encoded value in config, then the same key in alternateProps,
			// then a clear-text value under strings[141]; if none is present a
			// MigrateConfigException is thrown.
			String pwd = (String) config.get(strings[132]);

			debug.trace(strings[45], CLASS, mname, 
				strings[137] + ksfile 
					+strings[139] + ks_type);
			if(pwd == null) {
				pwd = alternateProps.getProperty(strings[132]);
			}
			if (pwd == null) {
				String pwd_clear = (String) config.get(strings[141]);
				if(pwd_clear == null) {
					throw new MigrateConfigException(pr.getFormattedString(strings[143],new Object[]{strings[132]}));					
				}
				// password is provided as a cleartext
				configPwd = pwd_clear.toCharArray();
			} else {
				// The encoded password is a hex string, turned into bytes and then into clear text
				// through SmudgedBytes.
				String pwd_string = SmudgedBytes
						.getClearTextPWstring(TKLMUtil
								.hexStringToByteArray(pwd));
				// On the two platforms named by strings[124] and strings[126], the text is
				// re-encoded in the charset from system property strings[128] and decoded as
				// strings[131]; if that property is unset, getBytes throws and the catch keeps the
				// text unchanged.
				if (CURRENT_OS.equalsIgnoreCase(strings[124])
						|| CURRENT_OS.equalsIgnoreCase(strings[126])) {
					String encoding = null;
					try {
						encoding = System.getProperty(strings[128]);
						configPwd = (new String(pwd_string.getBytes(encoding),
								strings[131])).toCharArray();
					} catch (Exception e) {
						configPwd = pwd_string.toCharArray();
					}
				} else
					configPwd = pwd_string.toCharArray();
			}
			// A missing type defaults to TYPE_JCEKS before the hardware check.
			if (ks_type == null) {
				ks_type = TYPE_JCEKS;
			}
			// load keystore from the tape drive (configuration) file
			if (ks_type.equals(strings[114])) {
				throw new MigrateHWKeystoreException(pr.getFormattedString(strings[113], new Object[]{strings[114]}));
			} else {
				// The configuration keystore must have a file setting; the listener stores may
				// omit theirs.
				if(ksfile == null) 
					// the keystore file is mandatory here
					throw new KLMException(pr.getFormattedString(strings[143],new Object[]{strings[98]}));					
				
	            // configPwd is also kept in the static field, since later passes use it to read
	            // keys and protect copied entries.
	            return loadKeyStoreByName(ksfile, ks_type, configPwd);
			}

		} else if (id.equals(LISTENER_KEYSTORE)) {
			String ksfile = (String) config.get(strings[134]);
			String ks_type = (String) config
					.get(strings[91]);
			debug.trace(strings[45], CLASS, mname, strings[136] + ksfile 
					+ strings[138] + ks_type);

			if (ks_type == null)
				ks_type = TYPE_JCEKS;
			// No listener keystore file means null, which makes the transport keystore pass skip
			// its first step.
			if (ksfile == null)
				return null;

			// cannot handle hardware keystores
			if (ks_type.equals(strings[114])) {
				throw new MigrateHWKeystoreException(pr.getFormattedString(strings[113], new Object[]{strings[114]}));	
			} else {
				// When the listener keystore is the configuration keystore file, null is returned
				// so its entries are not migrated twice.
				if(ksfile.equals(config.get(strings[98]))) {
					// no separate keystore file --> no separate keystore processing						
					debug.trace(strings[45], CLASS, mname,strings[140]);
					return null;
				}
					
				// Same lookup order as for the configuration keystore, with the clear-text value
				// under strings[123].
				String pwd = (String) config
						.get(strings[142]);
				if (pwd == null) {
					pwd = alternateProps.getProperty(strings[142]);
				}
				if (pwd == null) {
					String pwd_clear = (String) config
							.get(strings[123]);
					
					if(pwd_clear == null) {
						/* tape drive password(s) is mandatory */
						throw new MigrateConfigException(pr.getFormattedString(strings[143],new Object[]{strings[132]}));						
					}
					// password is provided as a cleartext
					transportPwd = pwd_clear.toCharArray();
				} else {
					String pwd_string = SmudgedBytes
							.getClearTextPWstring(TKLMUtil
									.hexStringToByteArray(pwd));
					if (CURRENT_OS.equalsIgnoreCase(strings[124])
							|| CURRENT_OS.equalsIgnoreCase(strings[126])) {
						String encoding = null;
						try {
							encoding = System.getProperty(strings[128]);
							transportPwd = (new String(pwd_string.getBytes(encoding),
							strings[131])).toCharArray();
						} catch (Exception e) {
							transportPwd = pwd_string.toCharArray();
						}
					} else
						transportPwd = pwd_string.toCharArray();
				}
				// The listener password is kept in transportPwd for later key reads.
				return loadKeyStoreByName(ksfile, ks_type, transportPwd);
			}
		} else if (id.equals(LISTENER_TRUSTSTORE)) {
			String tsfile = (String) config
					.get(strings[125]);
			String ks_type = (String) config
					.get(strings[90]);

			debug.trace(strings[45], CLASS, mname, strings[127] + tsfile
					+ strings[130] + ks_type);
			
			if (ks_type == null) {
				ks_type = TYPE_JCEKS;
			}
			
			// For the hardware type the truststore is skipped by returning null rather than
			// throwing.
			if (ks_type.equals(strings[114]))
				return null; // trust store not necessary
			else {

				// if no tsfile specified --> everything in the keystore file
				if(tsfile == null) {
					return null;
				}
				// A truststore that is the configuration keystore file is skipped to avoid
				// migrating it twice.
				if(tsfile.equals(config.get(strings[98]))) {
					// no separate truststore file --> no separate truststore processing
					debug.trace(strings[45], CLASS, mname, strings[133]);
					return null;						
				}
					
			}
			// Truststores are loaded without a password.
			return loadTrustStore(tsfile, ks_type);
		} else
			throw new KLMException(strings[135]);
	}
	
    /**
	 * This method tries to load File-based truststore 
	 * @param ksLocn
	 * @param ksType
	 * @return
	 * @throws KLMException 
	 */
	private KeyStore loadTrustStore(String ksLocn, String ksType) throws KLMException {
		// Loads a truststore either through a reflectively built stream for three special types or
		// from a file; every failure, including the hardware-type rejection, is rethrown as the
		// same KLMException message.
		final String methodName = strings[122];
		debug.entry(strings[45], CLASS, methodName, new Object[]{ksLocn, ksType});
		
		InputStream is = null;
		KeyStore ks = null;
		
		try {
	        // Get the keystore specified by the user.
	        
	        if (ksType.equalsIgnoreCase(strings[114])) {
	        	throw new MigrateHWKeystoreException(pr.getFormattedString(strings[113], new Object[]{strings[114]}));
	        } else if (ksType.equalsIgnoreCase(strings[97]) || ksType.equalsIgnoreCase(strings[96]) || ksType.equalsIgnoreCase(strings[95])) {
 				// strings[112] is used for types strings[97] and strings[96], strings[111] for
 				// strings[95]; each must offer a constructor taking two Strings and a char array
 				// and produce an InputStream.
 				String className1 = strings[111];
				String className2 = strings[112];
				Class cls = null;
				if (ksType.equalsIgnoreCase(strings[97])
						|| ksType.equalsIgnoreCase(strings[96]))
					cls = Class.forName(className2);
				else
					cls = Class.forName(className1);
				// The resource may be an RACF URI or a file
				String racf_user_id = parseRacfFileName(RACF_USER, ksLocn);
				String keyring_name = parseRacfFileName(RACF_KRING, ksLocn);
				Object[] initargs = { racf_user_id, keyring_name, null }; // keystore
																			// password
																			// is
																			// null
				Constructor ctr = cls.getConstructor(String.class,
						String.class, char[].class);

				is = (InputStream) ctr.newInstance(initargs);
				ks = KeyStore.getInstance(ksType);
				// Loading with a null password skips the keystore integrity check, so no password
				// is needed to read certificates.
				ks.load(is, null); 
	        } else {
			ks = KeyStore.getInstance(ksType);
			File file = new File(ksLocn);
			// if not exists --> try to get config directory
			if (!file.exists()) {
				String config = System.getProperty(strings[94]);
				debug.trace(strings[45], CLASS, methodName,strings[121] + config);
				if(config != null) {
					String rfile = config + File.separator + ksLocn;
					file = new File(rfile);
					debug.trace(strings[45], CLASS, methodName,strings[120] + rfile);
				}
				if (!file.exists()) {
					throw new KLMException(pr.getFormattedString(strings[110],new Object[]{ksLocn}));
				}
			}
			
			is = new FileInputStream(file);
			ks.load(is, null);
	        }
			debug.exit(strings[45], CLASS, methodName);
			return ks;
		} catch (Exception e) {
			debug.trace(strings[45], CLASS, methodName, e);
			// The caller gets only the strings[43] message; the original exception is only in the
			// trace.
			throw new KLMException(pr.getString(strings[43]));
		}
   }

	/**
	 * Load keystore file
	 * 
	 * @param ksLocn
	 *            keystore file
	 * @param kstype
	 *            keystore type
	 * @return KeyStore keystore object
	 * @throws KLMException
	 */
	private KeyStore loadKeyStoreByName(String ksLocn, String kstype, char[] pwd) 
	throws KLMException 
	{
		// Loads a keystore with a password, either through the reflective stream for three special
		// types or from a URL or file path.
		final String methodName = strings[109];
		KeyStore keystore = null;
		InputStream is = null;

		debug.trace(strings[45], CLASS, methodName, strings[108] + ksLocn);

		try {
			// Hardware types are rejected before anything is opened.
			if (kstype.equalsIgnoreCase(strings[114])) { // this is a Hardware keystore --> not migrated automatically
				throw new MigrateHWKeystoreException(pr.getFormattedString(strings[113], new Object[]{strings[114]}));
			}
			if (kstype.equalsIgnoreCase(strings[97])
					|| kstype.equalsIgnoreCase(strings[96])
					|| kstype.equalsIgnoreCase(strings[95])) {
				String className1 = strings[111];
				String className2 = strings[112];
				Class cls = null;
				if (kstype.equalsIgnoreCase(strings[97])
						|| kstype.equalsIgnoreCase(strings[96]))
					cls = Class.forName(className2);
				else
					cls = Class.forName(className1);
				// The resource may be an RACF URI or a file
				String racf_user_id = parseRacfFileName(RACF_USER, ksLocn);
				String keyring_name = parseRacfFileName(RACF_KRING, ksLocn);
				// Unlike the truststore path, the password is passed both to the stream
				// constructor and to load.
				Object[] initargs = { racf_user_id, keyring_name, pwd };
				Constructor ctr = cls.getConstructor(String.class,
						String.class, char[].class);

				is = (InputStream) ctr.newInstance(initargs);
				keystore = KeyStore.getInstance(kstype);
				keystore.load(is, pwd); 
			} else { 
				keystore = KeyStore.getInstance(kstype);
				// parse first if url
				URL url = null;
				try {
					// A location that already parses as a URL is opened as given; a
					// MalformedURLException sends it down the file path route.
					url = new URL(ksLocn);
				}
				catch(MalformedURLException mue) {
					File file = new File(ksLocn);
					// A missing relative file is retried under the directory in system property
					// strings[94] before failing.
					if (!file.exists()) {
						String config = System.getProperty(strings[94]);
						if(config != null) {
							String rfile = config + File.separator + ksLocn;
							file = new File(rfile);
						}
						if (!file.exists()) {
							throw new KLMException(pr.getFormattedString(strings[110],new Object[]{ksLocn}));
						}
					}
					// The resolved file becomes a URL by adding the strings[107] prefix to its
					// canonical path.
					url = new URL(strings[107] + getCanonicalPath(file));
				}
				is = openStream(url);
				keystore.load(is, pwd);
			}
			return keystore;
		} catch (Exception e) {
			traceLogger.logp(Level.SEVERE, CLASS, methodName,
					strings[106], e);
			// The cause is attached, so the original exception stays available to the caller, and
			// it is also logged as SEVERE.
			KLMException ke = new KLMException(e.getLocalizedMessage());
			ke.initCause(e);
			throw ke;
		}
	}
	
	/**
	 * Parses keystore URI and extracts racf user/key ring/location
	 * @param type either user or keyring
	 * @param filename keystore URI
	 * @return
	 * @throws KLMException
	 */
	static String parseRacfFileName(String type, String filename) throws KLMException {
		// Returns one part of a location: the text after the strings[46] match up to the next
		// separator for the user, or everything after that separator for the key ring.
		String mname = strings[42];
		debug.entry(strings[45], CLASS, mname);
        try {
	        String userinfo = null;
	        int startIndex = filename.indexOf(strings[46]);
	        // A location without the strings[46] marker is rejected with strings[44] and reported
	        // as a KLMException.
	        if (startIndex == -1)
	        	throw new Exception(strings[44]);
	        
	        //check for userinfo
            int endIndex = filename.indexOf("", startIndex+2);
            if (endIndex == -1)
              throw new Exception(strings[44]);
            // The user text starts two characters after the start of the marker and ends just
            // before endIndex.
            char[] userinfoCA = new char[endIndex-startIndex-2];
            filename.getChars(startIndex+2, endIndex, userinfoCA, 0);
            userinfo = String.valueOf(userinfoCA);

	        String str = null;
	        // Compared by reference; callers pass the RACF_USER constant itself, and any other
	        // type value selects the key ring part.
	        if (type == RACF_USER) {
	            //read user id
	        	str = userinfo;
	        } else {
	            //read keyring
                char[] path = new char[(filename.length()-endIndex-1)];
                // The key ring part runs from one past endIndex to the end of the location.
                filename.getChars((endIndex+1), filename.length(), path, 0);
	        	str = String.valueOf(path);
	        }
	        return str;
        } catch (Exception e) {
	        debug.trace(strings[45], CLASS, mname,
	                e);
						// Every parse failure gives the caller the same strings[43] message; the
						// detail is only traced.
						throw new KLMException(pr.getString(strings[43]));
				}
			}	
	
	/**
	 * Adds properties to global collection
	 * @param props
	 */
	static void reportStatus(Properties props) {
		// Keys already present in statusProps are overwritten by the new values.
		statusProps.putAll(props);
	}
	
	static String getCanonicalPath(final File file) throws Exception {
		// Runs the closure through AccessController.doPrivileged and casts its result to String.
		return (String) AccessController.doPrivileged(new KeyStoreMigrateClosure(file));
	}
	
	static InputStream openStream(final URL url) throws Exception {
		// Runs the closure through AccessController.doPrivileged and casts its result to an
		// InputStream.
		return (InputStream) AccessController.doPrivileged(new KeyStoreMigrateClosure2(url));
	}	
	
	/**
	 * Check of file exists.
	 * @param file
	 * @return true if file exists
	 */
	static boolean fileExists(final File file) {
		// Runs the closure through AccessController.doPrivileged and unboxes its Boolean result.
		return ((Boolean) AccessController.doPrivileged(new KeyStoreMigrateClosure3(file))).booleanValue();
		
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ibm.tklm.migration.ekm21.MigrateComp#dumpStat()
	 */
	@Override
	public void dumpStat() {
		// Builds a summary of the four counters framed by the value of system property
		// strings[64]; it is only traced, never printed or returned.
		final String mname = strings[59];
		String propValue = System.getProperty(strings[64]);
		StringBuffer stat = new StringBuffer();
		stat.append(propValue + strings[62]); 
		stat.append(propValue + strings[61] + countCerts + propValue);
		stat.append(propValue + strings[60] + countPrivKeys + propValue);
		stat.append(propValue + strings[65] + countSecKeys + propValue);
		stat.append(propValue + strings[63] + countTrustCerts + propValue);
		stat.append(strings[62]+propValue);
		//debug
    	debug.trace(category,CLASS,mname,stat.toString());
	}
	
	@Override
	public void rollback() throws Exception {
		// Undoing the migration means deleting the encryption keystore file; records already
		// created in the metadata store are not touched here.
		deleteTKLMEncryptionKeystore();
	}

	static void deleteTKLMEncryptionKeystore() throws KLMException {
		String method = strings[117];
		debug.entry(category, CLASS, method);
		
		try {
			// delete the encryption keystore file
			String configDir = EncryptionManager.getKeystoreDir();
			// The file name strings[116] is joined to the keystore directory reported by
			// EncryptionManager.
			String tklmKSFile = configDir + File.separator
					+ strings[116];
			File tklmKS = new File(tklmKSFile);
			// Check if file exist
			if (tklmKS.exists()) {
				// debug
				debug.trace(category, CLASS, method,
						strings[115]);
				// the ks exists, so we delete it
				tklmKS.delete();
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure is printed and rethrown as a KLMException with a formatted message.
			throw new KLMException(pr.getFormattedString(strings[119],new Object[]{strings[118]}));
		}
	}
	
	/**
	 * Method used to add a secret to keystore with different alias and group from  
	 * the one provided.
	 * 
	 * @param alias original alias
	 * @param group group of the original alias
	 * @return KLMKey new secret key owned by group provided
	 * @throws KLMException
	 */
	static KLMKey addKeysForMultipleGroups(String alias, String group) throws Exception {	
		// Copies the key stored under alias to a new, unused alias in the configuration keystore
		// and creates a secret key record for the copy, returning that created record or null when
		// no free alias is found.
		final String methodName = strings[160];
		
		debug.entry(strings[45], CLASS, methodName, new Object[]{alias});
		try {
			// get the key stored in first group
			java.security.Key key = configKs.getKey(alias, configPwd);
			// certificate chain is read but not used
			configKs.getCertificateChain(alias);

            // create a new alias for each grouop
			String newAlias = NEW_KEYS_PREFIX+suffix;
			// The first candidate uses the suffix left by the previous call; since that alias was
			// filled by the previous call, the loop moves past it.
			boolean aliasNotUsed = false;
			
			// get also counter used to generate the alias
			long sx = suffix_long;
			
	   		//generate new non existing alias for the second group
    		debug.trace(strings[45], CLASS, methodName, strings[159] + aliasNotUsed + strings[158] + sx);
    		
    		// sx is a local copy of the counter that stops the loop before it could pass
    		// Long.MAX_VALUE.
    		while (aliasNotUsed == false && sx < Long.MAX_VALUE) {
    			debug.trace(strings[45], CLASS, methodName, strings[157] + newAlias);
    			// Each collision adds COUNT_INC to suffix_long and rebuilds the suffix through
    			// KeyIdCodec, e.g. counter 0 becomes 100, then 200 after another collision.
    			if (configKs.containsAlias(newAlias) == true) {
    				// already used --> try again
    				suffix_long+=COUNT_INC;
    				suffix = KeyIdCodec
							.toAliasSuffix(KeyIdCodec.toSuffixBytes(suffix_long));
    				newAlias = NEW_KEYS_PREFIX+suffix;
    				sx+=COUNT_INC;				
    			} else {
    				// alias is unused
    				aliasNotUsed = true;
    			}
    		}
    		
    		debug.trace(strings[45], CLASS, methodName, strings[156] + newAlias);

    		// The copy is stored under configPwd with no chain, then read back so the record is
    		// built from the stored entry.
    		if (aliasNotUsed) {
    			// re-read from keystore and convert to key object
    			configKs.setKeyEntry(newAlias, key, configPwd, null);
    			java.security.Key bcKey = configKs.getKey(newAlias, configPwd);

				debug.trace(category, CLASS, methodName, strings[155] + alias);
				klmSecretKey = MigrateUtil.readSecretKeyTemplate();
				klmSecretKey.setAlgorithm(MigrateUtil.KeyToKMIPAlgorithm(bcKey.getAlgorithm()));
				klmSecretKey.setAlias(newAlias);
				klmSecretKey.setKeyMaterial(bcKey);
				klmSecretKey.setPassword(configPwd);
				klmSecretKey.setKeyStoreName(KEYSTORE_NAME);
				
				//set keystore uuid
				klmSecretKey.setKeyStoreUuid(KEYSTORE_UUID);
				
				klmSecretKey.setType(ObjectTypes.SYMMETRIC_KEY.name());
           		// This path hashes the key object with the single-argument overload, and attaches
           		// a SHA256-named digest of the raw bytes as in migrateKeyStore.
           		klmSecretKey.setHashValue(crypto.calculateHashValue(bcKey));
           		LastChanged lastChange = new LastChanged(klmSecretKey.getInitialDate());
           		klmSecretKey.setLastChanged(lastChange );
           		Digest digitest = new Digest(HashAlgorithmType.SHA256.name(), bcKey.getEncoded(), KeyFormat.RAW.ordinal());
           		klmSecretKey.addDigest(digitest);
           		
           		klmSecretKey.setKeyFormat(KeyFormat.RAW);
           		
				// Length in bits is the encoded byte count times 8, e.g. a 16-byte key gives 128.
				klmSecretKey.setLength(bcKey.getEncoded().length * 8);
       			KeyMetaDataEntity keyMetaData = KeyMetaDataEntity.getInstance();
				debug.trace(category, CLASS, methodName, strings[53]+ klmSecretKey.toString());					
				// The object returned by create is returned to the caller, so its UUID identifies
				// the new record.
				KLMKey klmKey = keyMetaData.create(klmSecretKey);
				debug.trace(strings[45], CLASS, methodName,strings[154] + group + strings[153] + alias + strings[152] + newAlias + strings[151] + klmKey.getUUID());
				
				return klmKey;
    		}
    		else {
		       debug.trace(strings[45],CLASS,methodName, strings[150]+alias);

		       // Null tells the caller no copy was made.
		       return null;
		    }
		} catch (Exception e) {
			debug.trace(strings[45],CLASS,methodName,e);
			// Failures are traced and rethrown unchanged, so callers see the original exception
			// type.
			throw e;
		}
	}
	
	/**
	 * Recomputes the device type of every key and certificate stored under KEYSTORE_NAME and
	 * writes back an update object carrying only the version and the new device type.
	 */
	public void migrateDeviceTypes() throws Exception {
		String mname = strings[76];
		debug.entry(category, CLASS, mname);		
		KeyMetaDataEntity key_meta_data_dao = KeyMetaDataEntity.getInstance();
		debug.trace(category, CLASS, mname, strings[75]);
		Collection ckeys = key_meta_data_dao.searchKeysInKeyStore(KEYSTORE_NAME, null, -1);
		if(ckeys != null)
			debug.trace(category, CLASS, mname, strings[74]+ckeys.size());
		else
			debug.trace(category, CLASS, mname, strings[73]);
		KLMKey toupd = null;
		// A null search result means nothing is updated for keys; certificates are still
		// processed.
		if (ckeys != null) {
			for (Iterator ki = ckeys.iterator(); ki.hasNext();) {
				KLMKey stored = (KLMKey) ki.next();
				IdentifyDeviceType(stored, config);
				// A new update object per record, so only version and device type are sent, not
				// the rest of the stored record.
				toupd = new KLMKey();
				toupd.setVersion(stored.getVersion());
				toupd.setDeviceType(stored.getDeviceType());
				debug.trace(category, CLASS, mname, strings[72]+toupd.toString());
				key_meta_data_dao.update(stored.getUUID(), toupd);
			}
		}
		// now do the same for certificates
		CertificateMetaDataEntity cert_meta_data_dao = CertificateMetaDataEntity.getInstance();
		// Certificates go through the same decision, without the symmetric key shortcut.
		Collection ccerts = cert_meta_data_dao.searchCertsInKeyStore(KEYSTORE_NAME, null, -1);
		if(ccerts != null)
			debug.trace(category, CLASS, mname, strings[71]+ccerts.size());
		else
			debug.trace(category, CLASS, mname, strings[78]);
		
		KLMCertificate tocu = null;
		if (ccerts != null) {
			for (Iterator ki = ccerts.iterator(); ki.hasNext();) {
				KLMCertificate stored = (KLMCertificate) ki.next();
				IdentifyDeviceType(stored, config);
				tocu = new KLMCertificate();
				tocu.setVersion(stored.getVersion());
				tocu.setDeviceType(stored.getDeviceType());
				debug.trace(category, CLASS, mname, strings[77]+tocu.toString());
				cert_meta_data_dao.update(stored.getUUID(), tocu);
			}
		}
	}
	
	/**
	 * Symmetric keys are always set to LTO and return early; all other keys go through the alias
	 * and device record rules.
	 */
	public void IdentifyDeviceType(KLMKey key, Properties config)
			throws KLMException {
		final String mname = strings[2];
		debug.entry(category, CLASS, mname, new Object[] { key.getAlias() });
		
		// secret keys
		if (key != null && key.getType().equals(ObjectTypes.SYMMETRIC_KEY.name())) {
			key.setDeviceType(DefaultDeviceType.LTO.ordinal());
			// debug
			debug.exit(category, CLASS, mname,strings[1]);
			return;
		}

		// Other key types start from their stored device type, and the result is written back onto
		// the same object.
		int dev = IdentifyDeviceType(key.getDeviceType(), key.getAlias(),
				key.getUUID(), config);
		key.setDeviceType(dev);
		debug.exit(category, CLASS, mname,strings[0] + dev);
	}
	
	public void IdentifyDeviceType(KLMCertificate cert, Properties config)
	throws KLMException {
		// Certificates always go through the full rules, starting from their stored type.
		int dev = IdentifyDeviceType(cert.getDeviceType(), cert.getAlias(),
			cert.getUUID(), config);
		cert.setDeviceType(dev);
	}
	
	/**
	 * Starts from the current type; an SSL alias match sets SSL, a devAlias1 match turns UNKNOWN
	 * into TS3592 and SSL into CONFLICTED, and a devAlias2 match keeps or sets TS3592 unless
	 * another type is already set.
	 */
	private int IdentifyDeviceType(int dev, String alias, String uuid, Properties config)
			throws KLMException {
		final String mname = strings[2];
		
		debug.entry(category, CLASS, mname, new Object[] {strings[26], alias, strings[29], uuid});
	
		int newtype = dev;
		String devAlias1 = (String) config.get(strings[32]);
		String devAlias2 = (String) config.get(strings[35]);

		// debug
		debug.trace(category,CLASS ,mname,strings[38]+devAlias1);
		debug.trace(category, CLASS, mname,strings[41]+devAlias2);
		debug.trace(category,CLASS,mname,strings[18]+sslCertAlias);
		
		String[] devices = new String[] { devAlias1, devAlias2 };
		// debug
		debug.trace(category, CLASS, mname,strings[21],devices);

		/*
		 * Check if alias is the ssl certificate
		 */
		if (sslCertAlias != null && sslCertAlias.equalsIgnoreCase(alias)) {
			newtype = DefaultDeviceType.SSL.ordinal();
			// debug
			debug.trace(category, CLASS, mname,strings[23]);
		}

		/*
		 * Search the parsed list of devices/drives copied from the config file
		 * to compare if the alias provided by method argument
		 */
		if (devAlias1 != null && devAlias1.equalsIgnoreCase(alias)) {
			if (newtype == DefaultDeviceType.UNKNOWN.ordinal()) {
				newtype = DefaultDeviceType.TS3592.ordinal();
				// debug
				debug.trace(category, CLASS, mname,strings[25]);
			} else if (newtype == DefaultDeviceType.SSL.ordinal()) {
				// ssl in conflict with tape/lib type
				// probably this is conflict
				// debug
				debug.trace(category, CLASS, mname,strings[28] + alias
						+ strings[31]);
				newtype = DefaultDeviceType.CONFLICTED.ordinal();
			}

		}
		// Example: a key already marked SSL whose alias equals devAlias2 becomes CONFLICTED, while
		// UNKNOWN or TS3592 becomes TS3592.
		if (devAlias2 != null && devAlias2.equals(alias)) {
			if (newtype == DefaultDeviceType.UNKNOWN.ordinal()
					|| newtype == DefaultDeviceType.TS3592
							.ordinal()) {
				// 	debug
				debug.trace(category, CLASS, mname,strings[25]);
				newtype = DefaultDeviceType.TS3592.ordinal();
			} else {
				// debug
				debug.trace(category, CLASS, mname,strings[28] + alias
						+ strings[31]);
				newtype = DefaultDeviceType.CONFLICTED.ordinal();
			}
		}
		// A conflict from the configured aliases is final; device records are not consulted.
		if (newtype == DefaultDeviceType.CONFLICTED.ordinal()) {
			// debug
			debug.exit(category,
					CLASS, mname,strings[34] + alias);
			return newtype;
		}

		/* try get a device (tape drive) from metadata store */
		debug.trace(category, CLASS, mname,strings[28] + alias + strings[37]);
		DeviceMetaDataEntity device_meta_data_dao = DeviceMetaDataEntity
		    .getInstance();
		// First search: devices whose keyAlias1 equals this alias.
		KLMDevice dev_template = new KLMDevice();
		dev_template.setKeyAlias1(alias);
		// debug
		debug.trace(category, CLASS, mname,strings[40]+ dev_template.toString());
		Collection cdevs = device_meta_data_dao
				.searchByTemplate(dev_template);
		
		if (cdevs != null) {
			for (Iterator nit = cdevs.iterator(); nit.hasNext();) {
				KLMDevice dev1 = (KLMDevice) nit.next();
				// A differing device type is adopted only while the type is still UNKNOWN;
				// otherwise the result is CONFLICTED at once, e.g. UNKNOWN then devices of types A
				// and B gives A after the first and CONFLICTED at the second.
				if (dev1.getDeviceType() != newtype) {
					if (newtype != DefaultDeviceType.UNKNOWN
							.ordinal()) {
						debug.trace(category, CLASS, mname,
								strings[22]
										+ newtype
										+ strings[24] + dev1.getDeviceType());
						newtype = DefaultDeviceType.CONFLICTED
								.ordinal();
						// debug
						debug.trace(category, CLASS, mname,strings[17]
								+ alias
								+ strings[20]
								+ strings[27]);
						debug.exit(category, CLASS, mname,strings[30]
								+ uuid + strings[33]
										+ newtype);
						return newtype;
					}

					newtype = dev1.getDeviceType();
					// debug
					debug.trace(category, CLASS, mname,strings[17]
							+ alias
							+ strings[20] + newtype);
				}
			}
		} else {
			// debug
			debug.trace(category, CLASS, mname,strings[36]);
		}

		// The same template is reused, so keyAlias1 must be cleared or the second search would
		// require both aliases to match.
		dev_template.setKeyAlias1(null);
		dev_template.setKeyAlias2(alias);
		// debug
		debug.trace(category, CLASS, mname,strings[40]+ dev_template.toString()); 
		
		cdevs = device_meta_data_dao.searchByTemplate(dev_template);
		if (cdevs != null) {
			for (Iterator nit = cdevs.iterator(); nit.hasNext();) {
				KLMDevice dev1 = (KLMDevice) nit.next();
				// Second search, with keyAlias2: a differing type is adopted only if the type is
				// still UNKNOWN, otherwise CONFLICTED is returned.
				if (dev1.getDeviceType() != newtype) {
					if (newtype == DefaultDeviceType.UNKNOWN
							.ordinal()) {
						// debug
						debug.trace(category, CLASS, mname,strings[39]
										+ newtype
										+ strings[24] + dev1.getDeviceType());
						newtype = dev1.getDeviceType();
						debug.trace(category, CLASS, mname,strings[17]
								+ alias
								+ strings[20] + newtype);
					} else {
						// debug
						debug.trace(category, CLASS, mname,strings[16]
										+ newtype
										+ strings[24] + dev1.getDeviceType());
						newtype = DefaultDeviceType.CONFLICTED
								.ordinal();
						// debug
						debug.trace(category, CLASS, mname, strings[17]+ alias+ strings[20]+ strings[27]);
						debug.exit(category, CLASS, mname, strings[30]+ uuid+ strings[33]+ newtype);

						return newtype;
					}
				}
			}
		} else {
			// debug
			debug.trace(category, CLASS, mname,strings[19]);
		}

		// debug
		debug.trace(category, CLASS, mname,strings[30]+ uuid+strings[33]+ newtype);

		// Without conflicts the result is the type left by the rules above, which may still be
		// UNKNOWN.
		return newtype;
	}
	
	// generate list of errors
	public void listUnknownDevices() throws KLMException {
		// Writes one migration log line, carrying the serial number, for each stored device whose
		// type is UNKNOWN; a null search result writes nothing.
		KLMDevice template = new KLMDevice();
		template.setDeviceType(DefaultDeviceType.UNKNOWN.ordinal());
		Collection devs = DeviceMetaDataEntity.getInstance()
				.searchByTemplate(template);
		if (devs == null) {
			return;
		}

		Iterator iter = devs.iterator();
		while (iter.hasNext()) {
			KLMDevice dv = (KLMDevice) iter.next();
			MigrateUtil.writeMigrateLog(pr.getFormattedString(strings[103],new Object[]{dv.getSerialNumber()}));
		}
	}
	
	public void listCerts(int selectedtype) throws KLMException {
		// The same object first serves as the search template, then is reused as the loop
		// variable.
		KLMCertificate crt = new KLMCertificate();
		crt.setDeviceType(selectedtype);
		Collection certs = CertificateMetaDataEntity.getInstance()
				.searchCertificateByTemplate(crt);
		if (certs == null)
			return;

		Iterator iter = certs.iterator();
		while (iter.hasNext()) {
			crt = (KLMCertificate) iter.next();
			// Messages exist only for CONFLICTED and UNKNOWN; for any other selected type the
			// matching certificates are read but nothing is written.
			if (selectedtype == DefaultDeviceType.CONFLICTED
					.ordinal()) {
				MigrateUtil.writeMigrateLog(pr.getFormattedString(strings[105],
						new Object[] { crt.getAlias() }));
			} else if (selectedtype == DefaultDeviceType.UNKNOWN
					.ordinal()) {
				MigrateUtil.writeMigrateLog(pr.getFormattedString(strings[104],new Object[] { crt.getAlias() }));
			}
		}
	}

	/**
	 * First step of decoding a table entry: a single character gets its own mask.
	 */
	private static char[] toChars(String s) {
		char[] chars = s.toCharArray();
		// Only one-character input gets this extra XOR; combined with decode's position 0 mask the
		// character ends up XORed with 29 ^ 96 = 125.
		if (chars.length == 1) {
			chars[0] ^= 0x1d;
		}
		return chars;
	}

	/**
	 * Second step of decoding a table entry: XOR with a repeating five-value mask.
	 */
	private static String decode(char[] chars) {
		// The mask depends on position modulo 5, e.g. index 7 gives 7 % 5 = 2 and mask 84; XOR is
		// its own inverse, so applying the same masks again restores the input.
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 5) {
				case 0:
					mask = 96;
					break;
				case 1:
					mask = 120;
					break;
				case 2:
					mask = 84;
					break;
				case 3:
					mask = 27;
					break;
				default:
					mask = 29;
					break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		// Interned, so equal results from different table entries are the same String object.
		return new String(chars).intern();
	}
}
