/*
 * Construction opens the keystore and records a single keystore row, so a bad path, type or
 * password fails before migrate runs. migrate then walks every alias once. A secret key becomes
 * one key row. A private key becomes a key row, plus a certificate row pointing at that key when
 * its chain starts with an X.509 certificate. A trusted certificate entry becomes a certificate
 * row with no key. Every key and certificate row gets a matching relation row that ties its UUID
 * to the keystore UUID and the alias. Key UUIDs are also recorded by alias, the form of map that
 * KeyGroupsMigrate takes to resolve group members.
 */
package com.ibm.sklm.server.migrate.ekm21.backup.helper;

import com.ibm.keymanager.KeyManagerException;
import com.ibm.sklm.server.migrate.ekm21.backup.MigrationConfigEKM21;
import com.ibm.sklm.server.migrate.ekm21.backup.util.KLMDeviceType;
import com.ibm.sklm.server.migrate.ekm21.common.DigitalSignatureAlgorithm;
import com.ibm.sklm.server.migrate.ekm21.common.PropertyConstants;
import com.ibm.sklm.server.migrate.ekm21.common.UUIDFactory;
import com.ibm.sklm.server.migrate.ekm21.db.schema.SKLMDB;
import com.ibm.sklm.server.migrate.ekm21.debug.EKM21Debug;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.Key;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAKey;
import java.security.interfaces.ECKey;
import java.security.interfaces.RSAKey;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.crypto.SecretKey;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Reads the tape-key manager's keystore (config.keystore.file, type config.keystore.type) and
 * turns its entries into rows of the server schema: the keystore (KMT_KEYSTR), secret keys for
 * LTO drives and private keys (KMT_KEY, KMT_KEYSTR_RN), certificates for 3592 drives (KMT_CERT,
 * KMT_CERTSTR_RN). Key material and key passwords stay in clear here; the backup jar encrypts
 * them and the restore re-encrypts them with the server's master key. The keystore password is
 * KEYSTORE_PASSWORD of backup.properties, else config.keystore.password of the tape-key
 * configuration.
 */
public class KeyStoreMigrate extends MigrateComp {

	private static final String CLASS = KeyStoreMigrate.class.getName();
	public static final String DEFAULT_KEYSTORE_NAME = "defaultKeyStore";
	public static final String DEFAULT_KEYSTORE_TYPE = "JCEKS";

	// KMIP values the server stores (ObjectType, KeyFormat, StateType ordinals)
	private static final String TYPE_SYMMETRIC_KEY = "SYMMETRIC_KEY";
	private static final String TYPE_PRIVATE_KEY = "PRIVATE_KEY";
	/**
	 * Secret keys are stored raw. Private keys use the PKCS#8 value, which matches what
	 * PrivateKey.getEncoded() returns.
	 */
	private static final int FORMAT_RAW = 1;
	private static final int FORMAT_PKCS8 = 4;
	/**
	 * Every migrated key and certificate is given this active state.
	 */
	private static final int STATE_ACTIVE = 2;

	private final EKM21Debug debug = EKM21Debug.getInstance();
	private final Properties config;
	private final SKLMDB deviceData;

	private final SKLMDB keyStoreData = new SKLMDB();
	private final SKLMDB keyData = new SKLMDB();
	private final SKLMDB certificateData = new SKLMDB();
	private final SKLMDB keyRelationData = new SKLMDB();
	private final SKLMDB certRelationData = new SKLMDB();
	/**
	 * Filled only by addKey, so certificate entries never appear in it. Keystore aliases are
	 * distinct, so each alias maps to one UUID.
	 */
	private final Map<String, String> keyAliasMap = new HashMap<String, String>();

	/**
	 * Set in init and used as the KEYSTOREID of every relation row, so init must run before addKey
	 * or addCertificate.
	 */
	private String keyStoreUuid;
	private KeyStore keyStore;
	/**
	 * The keystore password. It also unlocks every key entry and is stored as each key's
	 * KEYPASSWORD.
	 */
	private char[] password;

	public KeyStoreMigrate(Properties prop, SKLMDB deviceData) throws KeyManagerException {
		this.config = prop;
		this.deviceData = deviceData;
		keyStoreData.setKMTKEYSTR(new SKLMDB.KMTKEYSTR());
		keyData.setKMTKEY(new SKLMDB.KMTKEY());
		certificateData.setKMTCERT(new SKLMDB.KMTCERT());
		keyRelationData.setKMTKEYSTRRN(new SKLMDB.KMTKEYSTRRN());
		certRelationData.setKMTCERTSTRRN(new SKLMDB.KMTCERTSTRRN());
		init();
	}

	@Override
	public void init() throws KeyManagerException {
		String methodName = "init";
		debug.entry("all", CLASS, methodName);
		String file = trim(config.getProperty("config.keystore.file"));
		if (file == null) {
			throw new KeyManagerException("config.keystore.file is not set");
		}
		String type = trim(config.getProperty("config.keystore.type"));
		if (type == null) {
			type = DEFAULT_KEYSTORE_TYPE;
		}
		// backup.properties takes precedence over the tape-key configuration. A KEYSTORE_PASSWORD
		// that is present but empty is non-null here, so it is used as the password and
		// config.keystore.password is not consulted.
		String pwd = MigrationConfigEKM21.getInstance().getProperty(PropertyConstants.KEYSTORE_PASSWORD.name());
		if (pwd == null) {
			pwd = trim(config.getProperty("config.keystore.password"));
		}
		if (pwd == null) {
			throw new KeyManagerException("The keystore password is not set (" + PropertyConstants.KEYSTORE_PASSWORD.name() + ")");
		}
		password = pwd.toCharArray();
		InputStream in = null;
		try {
			// Any failure while loading (unknown type, missing file or wrong password) is rethrown
			// with the file path in the message.
			keyStore = KeyStore.getInstance(type);
			in = new FileInputStream(new File(file));
			keyStore.load(in, password);
			in.close();
		} catch (Exception e) {
			debug.trace("all", CLASS, methodName, e);
			throw new KeyManagerException("Cannot open keystore " + file + ": " + e.getMessage(), e);
		}

		// There is one keystore row per run, and every key and certificate relation row points at
		// this UUID.
		keyStoreUuid = UUIDFactory.getInstance().createUUID(UUIDFactory.PREFIX_KEYSTORE);
		SKLMDB.KMTKEYSTR.Row ks = new SKLMDB.KMTKEYSTR.Row();
		ks.setUUID(keyStoreUuid);
		ks.setKEYSTORENAME(DEFAULT_KEYSTORE_NAME);
		ks.setKEYSTORELOCATION(file);
		ks.setKEYSTORETYPE(type);
		ks.setVERSION(0);
		keyStoreData.getKMTKEYSTR().getRow().add(ks);
		debug.exit("all", CLASS, methodName);
	}

	@Override
	public void migrate() throws KeyManagerException {
		String methodName = "migrate";
		debug.entry("all", CLASS, methodName);
		int keys = 0;
		int certs = 0;
		try {
			Enumeration<String> aliases = keyStore.aliases();
			while (aliases.hasMoreElements()) {
				String alias = aliases.nextElement();
				// A null date is replaced by the current time in toXml.
				Date created = keyStore.getCreationDate(alias);
				if (keyStore.isKeyEntry(alias)) {
					// Each key is unlocked with the keystore password. An entry protected by a
					// different password makes getKey throw, which aborts the whole migrate.
					Key key = keyStore.getKey(alias, password);
					// Secret keys are tied to LTO drives and private keys to TS3592. Key entries
					// of any other class are skipped and not counted.
					if (key instanceof SecretKey) {
						addKey(alias, key, TYPE_SYMMETRIC_KEY, FORMAT_RAW, created,
								(short) KLMDeviceType.DefaultDeviceType.LTO.ordinal());
						keys++;
					} else if (key instanceof PrivateKey) {
						String keyUuid = addKey(alias, key, TYPE_PRIVATE_KEY, FORMAT_PKCS8, created,
								(short) KLMDeviceType.DefaultDeviceType.TS3592.ordinal());
						keys++;
						Certificate[] chain = keyStore.getCertificateChain(alias);
						// Only the first certificate of the chain is stored, with trusted flag 0
						// and TARGETUUID set to the private key's UUID. The rest of the chain is
						// not migrated.
						if (chain != null && chain.length > 0 && chain[0] instanceof X509Certificate) {
							addCertificate(alias, (X509Certificate) chain[0], created, 0, keyUuid);
							certs++;
						}
					}
				} else if (keyStore.isCertificateEntry(alias)) {
					// A trusted certificate entry gets trusted flag 1 and no target key.
					Certificate cert = keyStore.getCertificate(alias);
					if (cert instanceof X509Certificate) {
						addCertificate(alias, (X509Certificate) cert, created, 1, null);
						certs++;
					}
				}
			}
		} catch (KeyManagerException e) {
			throw e;
		} catch (Exception e) {
			debug.trace("all", CLASS, methodName, e);
			throw new KeyManagerException(e);
		}
		// These counts cover this call only; dumpStat instead reports the sizes of the accumulated
		// row lists.
		System.out.println("Keys migrated : " + keys + ", certificates migrated : " + certs);
		debug.exit("all", CLASS, methodName);
	}

	/**
	 * Adds a key row and its relation row and records the alias-to-UUID pair. It returns the new
	 * UUID so that a certificate row can point at the key.
	 */
	private String addKey(String alias, Key key, String type, int format, Date created, short deviceType)
			throws Exception {
		String uuid = UUIDFactory.getInstance().createUUID(UUIDFactory.PREFIX_KEY);
		SKLMDB.KMTKEY.Row row = new SKLMDB.KMTKEY.Row();
		row.setUUID(uuid);
		row.setTYPE(type);
		row.setALGORITHM(key.getAlgorithm());
		row.setLENGTH(keySize(key));
		row.setKEYDATA(key.getEncoded());
		row.setFORMAT(format);
		row.setSTATE(STATE_ACTIVE);
		row.setAUTOSTATECHANGE(1);
		// This is the SHA-1 of the same encoded bytes stored as KEYDATA, always 20 bytes.
		row.setHASHVALUE(sha1(key.getEncoded()));
		row.setOWNER("");
		row.setVERSION(0);
		// One timestamp serves as the creation, activation, last-changed and original-creation
		// date.
		XMLGregorianCalendar cal = toXml(created);
		row.setCREATIONDATE(cal);
		row.setACTIVATIONDATE(cal);
		row.setLASTCHANGEDDATE(cal);
		row.setORIGINALCREATIONDATE(cal);
		keyData.getKMTKEY().getRow().add(row);

		SKLMDB.KMTKEYSTRRN.Row rn = new SKLMDB.KMTKEYSTRRN.Row();
		rn.setUUID(uuid);
		rn.setKEYSTOREID(keyStoreUuid);
		rn.setALIAS(alias);
		rn.setDEVICETYPEID(deviceType);
		// Each key carries the keystore password as its key password, the same password getKey
		// used to unlock it.
		rn.setKEYPASSWORD(new String(password));
		keyRelationData.getKMTKEYSTRRN().getRow().add(rn);

		keyAliasMap.put(alias, uuid);
		return uuid;
	}

	private void addCertificate(String alias, X509Certificate cert, Date created, int trusted, String keyUuid)
			throws Exception {
		String uuid = UUIDFactory.getInstance().createUUID(UUIDFactory.PREFIX_CERTIFICATE);
		SKLMDB.KMTCERT.Row row = new SKLMDB.KMTCERT.Row();
		row.setUUID(uuid);
		row.setISSUERNAME(cert.getIssuerX500Principal().getName());
		row.setSUBJECTNAME(cert.getSubjectX500Principal().getName());
		row.setSERIALNUMBER(cert.getSerialNumber().toString());
		// Null for trusted certificate entries, which have no key of their own.
		row.setTARGETUUID(keyUuid);
		XMLGregorianCalendar cal = toXml(created);
		row.setCREATIONDATE(cal);
		// Activation and expiration come from the certificate's validity period, not from the
		// keystore entry date.
		row.setACTIVATIONDATE(toXml(cert.getNotBefore()));
		row.setEXPIRATIONDATE(toXml(cert.getNotAfter()));
		row.setLASTCHANGEDDATE(cal);
		row.setORIGINALCREATIONDATE(cal);
		row.setAUTOSTATECHANGE(1);
		row.setSTATE(STATE_ACTIVE);
		row.setTRUSTED(trusted);
		row.setPENDINGTRUST(0);
		row.setOWNER("");
		row.setVERSION(0);
		row.setKEYDATA(cert.getEncoded());
		row.setHASHVALUE(sha1(cert.getEncoded()));
		row.setALGORITHM(cert.getPublicKey().getAlgorithm());
		row.setLENGTH(keySize(cert.getPublicKey()));
		row.setCERTIFICATELENGTH(cert.getEncoded().length);
		// If converting the signature algorithm name throws a RuntimeException, only this column
		// stays empty; the certificate is still added.
		try {
			row.setDIGITALSIGNATUREALGORITHM(String.valueOf(
					new DigitalSignatureAlgorithm.DigitalSignatureAlgorithmValue(cert.getSigAlgName()).getIntValue()));
		} catch (RuntimeException e) {
			debug.trace("all", CLASS, "addCertificate", "unknown signature algorithm " + cert.getSigAlgName());
		}
		certificateData.getKMTCERT().getRow().add(row);

		SKLMDB.KMTCERTSTRRN.Row rn = new SKLMDB.KMTCERTSTRRN.Row();
		rn.setUUID(uuid);
		rn.setKEYSTOREID(keyStoreUuid);
		rn.setALIAS(alias);
		// Certificates are always tied to TS3592 drives, including trusted certificate entries.
		rn.setDEVICETYPEID((short) KLMDeviceType.DefaultDeviceType.TS3592.ordinal());
		certRelationData.getKMTCERTSTRRN().getRow().add(rn);
	}

	/**
	 * Returns a bit length. A 2048-bit RSA modulus gives 2048, DSA gives the size of p, and EC
	 * gives the bit length of the curve order (256 for P-256). Any other key uses its encoded
	 * length, so a 32-byte AES key gives 256, and a key with no encoding gives 0.
	 */
	private static int keySize(Key key) {
		if (key instanceof RSAKey) {
			return ((RSAKey) key).getModulus().bitLength();
		}
		if (key instanceof DSAKey) {
			return ((DSAKey) key).getParams().getP().bitLength();
		}
		if (key instanceof ECKey) {
			return ((ECKey) key).getParams().getOrder().bitLength();
		}
		byte[] encoded = key.getEncoded();
		return encoded == null ? 0 : encoded.length * 8;
	}

	private static byte[] sha1(byte[] data) throws Exception {
		return MessageDigest.getInstance("SHA-1").digest(data);
	}

	/**
	 * A null date becomes the current time, so every date column is filled.
	 */
	private static XMLGregorianCalendar toXml(Date date) throws Exception {
		GregorianCalendar cal = new GregorianCalendar();
		cal.setTime(date == null ? new Date() : date);
		return DatatypeFactory.newInstance().newXMLGregorianCalendar(cal);
	}

	/**
	 * Null and blank both become null, so an unset setting and an empty one are treated alike.
	 */
	private static String trim(String value) {
		if (value == null) {
			return null;
		}
		value = value.trim();
		return value.length() == 0 ? null : value;
	}

	@Override
	public void dumpStat() {
		// Counts the rows added so far, including certificates that belong to private keys.
		System.out.println("Keystore " + keyStoreUuid + ": keys=" + keyData.getKMTKEY().getRow().size()
				+ " certificates=" + certificateData.getKMTCERT().getRow().size());
	}

	@Override
	public void rollback() throws Exception {
		// nothing is written to the tape-key manager's files
	}

	/** Alias of each migrated key to its new UUID. */
	public Map<String, String> getKeyAliasMap() {
		// Returns the map that addKey fills, not a copy.
		return keyAliasMap;
	}

	public SKLMDB getKeyStoreData() {
		return keyStoreData;
	}

	public SKLMDB getKeyData() {
		return keyData;
	}

	public SKLMDB getCertificateData() {
		return certificateData;
	}

	public SKLMDB getKeyRelationData() {
		return keyRelationData;
	}

	public SKLMDB getCertRelationData() {
		return certRelationData;
	}

	public SKLMDB getDeviceData() {
		return deviceData;
	}
}
