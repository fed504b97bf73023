package com.ibm.tklm.server.api.spi.impl;
import com.ibm.tklm.common.config.Config;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.exception.db.dao.DuplicateKeyException;
import com.ibm.tklm.common.nls.PropertyResource;
import com.ibm.tklm.common.util.TKLMUtil;
import com.ibm.tklm.common.vobjects.KLMCertificate;
import com.ibm.tklm.common.vobjects.KLMDeviceType;
import com.ibm.tklm.common.vobjects.KLMKey;
import com.ibm.tklm.common.vobjects.KLMKeyGroup;
import com.ibm.tklm.common.vobjects.KLMKeyStore;
import com.ibm.tklm.common.vobjects.KLMKeyTemplate;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.common.vobjects.kmip.attributes.ObjectType;
import com.ibm.tklm.common.vobjects.kmip.enums.KeyFormat;
import com.ibm.tklm.server.api.AuthorizationService;
import com.ibm.tklm.server.api.KLMDeviceTypeObject;
import com.ibm.tklm.server.api.KLMOperation;
import com.ibm.tklm.server.api.ServiceFactory;
import com.ibm.tklm.server.api.TemplateService;
import com.ibm.tklm.server.api.lock.KLMLock;
import com.ibm.tklm.server.api.spi.CertificateOperationServiceSpi;
import com.ibm.tklm.server.db.ejb.DataStoreLocal;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;

public class CertificateOperationServiceImpl extends
		CertificateOperationServiceSpi {
	private static final String CLASS_NAME = CertificateOperationServiceImpl.class
			.getName();

	private static KMSDebug debug = APIUtil.getDebug();

	private static PropertyResource pr2 = new PropertyResource(
	        "i18n.admin.cli.");

	private AuthorizationService authService;

	/**
	 * Returns true as soon as one private-key entry pairs with the certificate's public key. A
	 * failure to load a key throws CTGKM0585E, while a failure during the pair check is ignored
	 * and the loop moves on to the next key. Only the first key returned for the alias is checked.
	 */
	private boolean verifyKeyCert(KLMKey[] keys, X509Certificate cert)
			throws KLMException {
		debug.entry("klmapi", CLASS_NAME, "verifyKeyCert");
		PublicKey pubKey = cert.getPublicKey();
		boolean verified = false;
		Crypto crypto = null;
		for (int i = 0; i < keys.length; i++) {
			String keyType = keys[i].getType();
			debug.trace("klmapi", CLASS_NAME,
					"verifyKeyCert", "keys[" + i + "]:" + keys[i]);
			// The match is a substring test, so any type name that contains the private-key type
			// name counts.
			if (keyType.contains(ObjectType.ObjectTypes.PRIVATE_KEY.name())) {
				PrivateKey privKey = null;
				try {
					KLMKeyStore klmStore = APIUtil.getDataStore()
							.getKeyStoreMeta(keys[i].getKeyStoreName());
					debug.trace("klmapi",
							CLASS_NAME, "verifyKeyCert",
							"Get the keystore meta: " + klmStore);
					crypto = new Crypto(klmStore);
					KLMKey[] privKeys = APIUtil.getDataStore()
							.getKeyMaterialByAlias(keys[i].getAlias(),
									ObjectType.ObjectTypes.PRIVATE_KEY);
					privKey = (PrivateKey) privKeys[0].getKeyMaterial();
					debug.trace("klmapi",
							CLASS_NAME, "verifyKeyCert",
							"Get the private key material from keystore");
				} catch (Exception ex) {
					debug.trace("klmapi",
							CLASS_NAME, "verifyKeyCert",
							ex);
					throw new KLMException("CTGKM0585E", ex);
				}
				try {
					if (crypto.verifyKeyPair(privKey, pubKey)) {
						verified = true;
						break;
					}
				} catch (Exception ex) {
				}
			}
		}
		debug.exit("klmapi", CLASS_NAME, "verifyKeyCert");
		return verified;
	}

	private void deleteKeyGroupEntry(KLMCertificate klmCert)
			throws KLMException {
		// remove the certificate from each of its key groups
		GroupServiceImpl groupService = new GroupServiceImpl();

		Collection<String> groups = klmCert.getCertGroupIDs();
		debug.trace("klmapi", CLASS_NAME,
				"deleteKeyGroupEntry", "get cert group ids");
		if (groups != null) {

			// A null group collection means the certificate is in no group. Each group is removed
			// by uuid alone through a new KLMKeyGroup.
			for (Iterator it = groups.iterator(); it.hasNext();) {
				String groupId = (String) it.next();
				debug.trace("klmapi", CLASS_NAME,
						"deleteKeyGroupEntry", "get cert group id" + groupId);
				KLMKeyGroup keyGroup = new KLMKeyGroup();
				keyGroup.setUuid(groupId);

				groupService.deleteGroupEntry(klmCert, keyGroup);
			}
		} else {
			debug.trace("klmapi", CLASS_NAME,
					"deleteKeyGrouspEntry",
					"this cert does not belong to any key group");
		}
	}

	/**
	 * A missing flag means false, and only the text "true" in any case turns it on. Every call
	 * reads the configuration file again.
	 */
	private boolean checkCCAFlag() throws KLMException {

		debug.entry("klmapi", CLASS_NAME, "checkCCAFlag");
		String configRoot = null;
		try {
			configRoot = TKLMUtil.getConfigLocation();
		} catch (Exception e) {
			throw new KLMException(e.getMessage(), e);
		}
		String configFile = TKLMUtil.CONFIG_FILE;
		String configName = configRoot + configFile;

		Config config = Config.getInstance("com.ibm.tklm.common.config.ConfigImpl");
		debug.trace("klmapi", CLASS_NAME, "checkCCAFlag",
				"Initializing configuration file: " + configName);
		config.init(configName);

		Object flagObj = config.get("requireHardwareProtectionForSymmetricKeys");

		if (flagObj == null) {
			debug.exit("klmapi", CLASS_NAME, "checkCCAFlag", false);
			return false;
		}

		String flag = flagObj.toString();
		if (flag.equalsIgnoreCase("true")) {
			debug.exit("klmapi", CLASS_NAME, "checkCCAFlag", true);
			return true;
		}
		debug.exit("klmapi", CLASS_NAME, "checkCCAFlag", false);
		return false;
	}

	private boolean getUseSHA2Flag() throws KLMException {

		debug.entry("klmapi", CLASS_NAME, "getUseSHA2Flag");
		String configRoot = null;
		try {
			configRoot = TKLMUtil.getConfigLocation();
		} catch (Exception e) {
			throw new KLMException(e.getMessage(), e);
		}
		String configFile = TKLMUtil.CONFIG_FILE;
		String configName = configRoot + configFile;

		Config config = Config.getInstance("com.ibm.tklm.common.config.ConfigImpl");
		debug.trace("klmapi", CLASS_NAME, "getUseSHA2Flag",
				"Initializing configuration file: " + configName);
		config.init(configName);

		Object flagObj = config.get("requireSHA2Signatures");

		// Unlike the CCA flag, a missing SHA-2 flag means true. Only an explicit value other than
		// "true" turns it off.
		if (flagObj == null) {
			debug.exit("klmapi", CLASS_NAME, "getUseSHA2Flag", true);
			return true;
		}

		String flag = flagObj.toString();
		if (flag.equalsIgnoreCase("true")) {
			debug.exit("klmapi", CLASS_NAME, "getUseSHA2Flag", true);
			return true;
		}
		debug.exit("klmapi", CLASS_NAME, "getUseSHA2Flag", false);
		return false;
	}

	private void modifyKeyTemplateForZOS(KLMKeyStore keystore,
			KLMKeyTemplate template, boolean useCCA) throws KLMException {
		/*
		 * On z/OS, a JCERACFKS keystore, or a JCECCARACFKS keystore used
		 * without CCA, is limited to a key size of 1024.
		 */
		debug.entry("klmapi", CLASS_NAME, "modifyKeyTemplateForZOS");
		String OSVersion = System.getProperty("os.version");
		String OSName = System.getProperty("os.name");
		debug.trace("klmapi", CLASS_NAME, "modifyKeyTemplateForZOS",
				"OS Version: " + OSVersion);
		debug.trace("klmapi", CLASS_NAME, "modifyKeyTemplateForZOS",
				"OS Name: " + OSName);

		// A null template or keystore leaves the key size as it is.
		if (OSName == null || OSVersion == null || template == null
				|| keystore == null) {
			debug.trace("klmapi", CLASS_NAME, "modifyKeyTemplateForZOS",
					"Using default key size.");
			debug.exit("klmapi", CLASS_NAME, "modifyKeyTemplateForZOS");
			return;
		}

		// The 1024-bit limit applies only when the OS name and version match exactly.
		if (OSVersion.equalsIgnoreCase("01.09.00")
				&& OSName.equalsIgnoreCase("z/OS")) {
			DataStoreLocal store = APIUtil.getDataStore();

			String keyStoreType = null;

			if (keystore != null) {
				debug.trace(
						"klmapi",
						CLASS_NAME,
						"modifyKeyTemplateForZOS",
						"Searching for metadata for keystore: "
								+ keystore.getKeyStoreName());
				KLMKeyStore klms = store.getKeyStoreMeta(keystore
						.getKeyStoreName());
				if (klms != null)
					keyStoreType = klms.getKeyStoreType();
				else
					debug.trace(
							"klmapi",
							CLASS_NAME,
							"modifyKeyTemplateForZOS",
							"Keystore metadata is null");
			} else {
				debug.trace("klmapi",
						CLASS_NAME,
						"modifyKeyTemplateForZOS", 
						"Keystore is null");
			}

			debug.trace("klmapi", CLASS_NAME,
					"modifyKeyTemplateForZOS", "useCCA: " + useCCA);
			debug.trace("klmapi", CLASS_NAME,
					"modifyKeyTemplateForZOS", "Keystore type: " + keyStoreType);

			// On z/OS 01.09.00 this throws a NullPointerException if the keystore metadata lookup
			// returned null.
			if (keyStoreType.equalsIgnoreCase("JCERACFKS")) {
				debug.trace("klmapi", CLASS_NAME,
						"modifyKeyTemplateForZOS",
						"Using key size of 1024 scenerio 1");
				template.setKeysize(1024);
			} else if (keyStoreType.equalsIgnoreCase("JCECCARACFKS")
					&& !useCCA) {
				// useCCA comes from the configuration flag read by checkCCAFlag
				debug.trace("klmapi", CLASS_NAME,
						"modifyKeyTemplateForZOS",
						"Using key size of 1024 scenerio 2");
				template.setKeysize(1024);
			} else {
				debug.trace("klmapi", CLASS_NAME,
						"modifyKeyTemplateForZOS",
						"Using default key size of " + template.getKeysize());
			}
			debug.exit("klmapi", CLASS_NAME, "modifyKeyTemplateForZOS");
		} else {
			debug.trace("klmapi", CLASS_NAME,
					"modifyKeyTemplateForZOS",
					"Using default key size of " + template.getKeysize());
			debug.exit("klmapi", CLASS_NAME, "modifyKeyTemplateForZOS");
		}
	}

	@Override
	public byte[] generateCertRequest(KLMUserSession user, String appUsage,
			String alias, String keyStoreName, String commonName, String ou,
			String organization, String locality, String state, String zipcode,
			String country, int validity, KLMKeyStore keystore, String algorithm)
			throws KLMException {
		String auditAction = "addKeyStoreEntry";
		try {
			KLMDeviceType dType = APIUtil.validateCertUsage(appUsage);
			KLMDeviceTypeObject dtypeObj = new KLMDeviceTypeObject(dType);

			authService.checkPermission(user,
					KLMOperation.CertRequest_Create, dtypeObj);

			if (commonName == null || commonName.trim().length() == 0) {
				throw new KLMException("CTGKM0516E");
			}
			
			// The length check is made on the untrimmed common name, so surrounding spaces count
			// toward the 256-character limit.
			if (commonName.length() > 256) {
				throw new KLMException("CTGKM0940E");
			}
			
			if (alias == null || alias.trim().length() == 0) {
				throw new KLMException("CTGKM0515E");
			}

			if (appUsage == null) {
				throw new KLMException("CTGKM0514E");
			}

			// alias with slash and single quote char is not allowed.
			validateAliasSlashAndSingleQuote(alias);

			DataStoreLocal dataStore = APIUtil.getDataStore();
			KLMDeviceType result = dataStore.lookupDeviceType(appUsage);
			int devTypeInt;
			// Devices whose base family is 3 all use device type 3; every other device uses its
			// own instance id. An id of -1 leaves the device type unset on the key and certificate
			// objects below.
			if (result.getBaseDeviceFamily() == 3) {
				devTypeInt = 3;
			} else {
				devTypeInt = result.getInstanceId();
			}

			/* verify certificate validity */
			if (validity < 1) {
				throw new KLMException("CTGKM0527E",
						new Object[] { validity });
			}

			// delete the leading and trailing spaces if necessary
			alias = alias.trim();

			TemplateService templateService = ServiceFactory
					.getTemplateService();
			KLMKeyTemplate keyTemplate = null;
			// The algorithm must not be null because it is compared first. ECDSA takes priority
			// over the SPIKE template for the same usage.
			if (algorithm.equalsIgnoreCase("ECDSA"))
				keyTemplate = (KLMKeyTemplate) templateService
						.getTemplate("KLM_EC_KEY_METADATA_DEFAULTS");
			else if (appUsage
					.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.SPIKE
							.getDeviceTypeName())
					|| appUsage
							.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.SPIKEClient
									.getDeviceTypeName()))
				keyTemplate = (KLMKeyTemplate) templateService
						.getTemplate("KLM_KEY_METADATA_SPIKE");
			else
				keyTemplate = (KLMKeyTemplate) templateService
						.getTemplate("KLM_KEY_METADATA_DEFAULTS");
			// The CCA flag is read before the z/OS check because a JCECCARACFKS keystore is
			// limited to 1024 bits only when CCA is off.
			boolean useCCA = checkCCAFlag();
			modifyKeyTemplateForZOS(keystore, keyTemplate, useCCA);
			boolean useRSA = getUseRSA(keyTemplate);
			String keyType = keyTemplate.getKeyType();
			Date currentDate = new Date();
			// The public and private key share one currentDate, and the certificate below uses it
			// too, so all three objects get the same start and expiration dates.
			KLMKey klmPubKey = setUpKeyValues(appUsage, keystore, currentDate,
					keyType, false, validity, useCCA, algorithm);

			KLMKey klmPrivKey = setUpKeyValues(appUsage, keystore, currentDate,
					keyType, true, validity, useCCA, algorithm);

			KLMCertificate klmCert = setUpCertificateValues(appUsage,
					currentDate, commonName, ou, organization, locality, state,
					zipcode, country, validity);

			// Validity is in days and is widened to long by the 24L factor, so the millisecond
			// product cannot overflow int. For example, 365 days adds 31,536,000,000 ms to the
			// current time.
			Date expirationDate = new Date(currentDate.getTime()
					+ (validity * 24L * 60 * 60 * 1000));
			klmCert.setDeactivationDate(expirationDate);
			klmPubKey.setDeactivationDate(expirationDate);
			klmPrivKey.setDeactivationDate(expirationDate);

			if (devTypeInt != -1) {
				klmPubKey.setDeviceType(devTypeInt);
				klmPrivKey.setDeviceType(devTypeInt);
				klmCert.setDeviceType(devTypeInt);
			}

			KLMKeyStore klmStore = APIUtil.getKeyStore(APIUtil.getDataStore(),
					keystore);

			Crypto crypto = new Crypto(klmStore);

			char[] pwd;
			pwd = klmStore.getKeyStorePwd();
			// The private key gets its own copy of the keystore password, so any change made
			// through the key leaves the array held by klmStore untouched.
			pwd = pwd.clone();

			klmPubKey.setAlias(alias);
			klmPubKey.setKeyStoreUuid(klmStore.getKeyStoreUuid());
			klmPubKey.setKeyStoreName(klmStore.getKeyStoreName());

			klmPrivKey.setAlias(alias);
			klmPrivKey.setKeyStoreUuid(klmStore.getKeyStoreUuid());
			klmPrivKey.setKeyStoreName(klmStore.getKeyStoreName());
			klmPrivKey.setPassword(pwd);
			klmCert.setAlias(alias);
			klmCert.setKeyStoreUuid(klmStore.getKeyStoreUuid());
			klmCert.setKeyStoreName(klmStore.getKeyStoreName());

			if (klmCert.getDescription() == null)
				klmCert.setDescription("TKLM generateCertificateRequest");

			KeyPair keyPair = null;
			if (useCCA) {
				// A hardware key pair is generated only when the CCA flag is on. Otherwise keyPair
				// stays null and is passed on as null.
				keyPair = crypto.generateIBMJCECCAKeyPair(klmPubKey.getLength());
			}

			byte[] csr = generateCertRequestData(klmCert, klmPubKey,
					klmPrivKey, currentDate, useRSA, useCCA, keyPair);

			// The hash values and formats are set after generateCertRequestData, which is the step
			// that fills in the key material they are computed from.
			klmPubKey.setHashValue(crypto.calculateHashValue(klmPubKey
					.getKeyMaterial()));
			klmPrivKey.setHashValue(crypto.calculateHashValue(klmPrivKey
					.getKeyMaterial()));
			
			klmPubKey.setKeyFormat(KeyFormat.X509);
			klmPrivKey.setKeyFormat(KeyFormat.PKCS8);
			
			
			APIUtil.recordDigest(klmPubKey.getKeyMaterial(), null, klmPubKey,
					null, klmStore);
			APIUtil.recordDigest(klmPrivKey.getKeyMaterial(), null, klmPrivKey,
					null, klmStore);
			

			linkObjects(klmCert, klmPrivKey, klmPubKey);

			// set dummy hash value
			byte[] hashData = crypto.calculateHashValue(klmCert
					.getCertificateMaterial().getSignature(), "SHA256");
			klmCert.setHashValue(hashData);

			// SPIKE and SPIKEClient certificates are marked not trusted before the locks are
			// taken, and SSLClient certificates under the locks. SPIKEClient is set twice.
			if (appUsage
					.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.SPIKE
							.getDeviceTypeName())
					|| appUsage
							.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.SPIKEClient
									.getDeviceTypeName())) {
				klmCert.setTrusted(KLMCertificate.NOT_TRUSTED);
			}
			debug.trace("KLMLOCKS", CLASS_NAME,
					"generateCertRequest", "acquire locks");
			// Every lock taken here is released in the finally block below in reverse order, write
			// lock first, so a store failure still frees them. Only the store call and the trust
			// flag run under the locks.
			KLMLock.tryLocks(new KLMLock[]{
					KLMLock.backupRestoreReadLock,
					KLMLock.keyCertWriteLock});
			
			try {			
				if (appUsage
						.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.SSLClient
								.getDeviceTypeName())
						|| appUsage
								.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.SPIKEClient
										.getDeviceTypeName())) {
					klmCert.setTrusted(KLMCertificate.NOT_TRUSTED);
				}
				try {
					debug.trace(
							"klmapi",
							CLASS_NAME,
							"generateCertRequest",
							"klmcert (incomplete) ="
									+ klmCert.toString()
									+ "\n klm private key ="
									+ klmPrivKey.toString()
									+ "\n klm public key ="
									+ klmPubKey.toString());
		
					APIUtil.getKMIPDataStore().createCertificate(klmCert,
							klmPrivKey, klmPubKey);
					auditSuccess(auditAction, alias, keyStoreName);
					auditSuccess("createCertificateMetaData", alias, keyStoreName);
				} catch (DuplicateKeyException ex) {
					debug.trace("klmapi", CLASS_NAME,
							"generateCertRequest", ex);
					String storeName = klmStore.getKeyStoreLocation();
					if (storeName == null) {
						storeName = klmStore.getKeyStoreName();
					}
					auditFailure(auditAction, pr2.getString("alias") + ":"
							+ alias, storeName, ex.getLocalizedMessage());
					// A duplicate alias is audited with the keystore location, or the keystore
					// name when no location is set, and is then rethrown as CTGKM0592E. The outer
					// catch audits it a second time with the plain keystore name.
					throw new KLMException("CTGKM0592E", new Object[] { alias });
				} catch (KLMException e) {
					debug.trace("klmapi", CLASS_NAME,
							"generateCertRequest", e);
					// This changes the action name that the outer catch writes to the failure
					// audit, so store errors are recorded under createCertificateMetaData and not
					// under addKeyStoreEntry.
					auditAction = "createCertificateMetaData";
					throw e;
				}
			}
			finally {
				debug.trace("KLMLOCKS", CLASS_NAME,
						"generateCertRequest", "release locks");
				KLMLock.unlock(new KLMLock[]{
						KLMLock.keyCertWriteLock,
						KLMLock.backupRestoreReadLock});			}
			return csr;
		} catch (KLMException e) {
			Throwable excpt = e;
			// For CTGKM0506E the failure audit records the wrapped cause and not the wrapper, but
			// the original exception is still the one rethrown.
			if ("CTGKM0506E".equals(e.getMessageID())) {
				excpt = e.getCause();
			}
			debug.trace("klmapi", CLASS_NAME, "generateCertRequest",
					"exit with error: Audit Failure: action=" + auditAction
							+ ", alias=" + alias + ", keyStoreName="
							+ keyStoreName + ", Exception: "
							+ excpt.toString());
			auditFailure(auditAction, alias, keyStoreName, excpt);
			throw e;
		}
	}
	
	// alias with slash and single quote char is not allowed.
	private void validateAliasSlashAndSingleQuote(String alias) throws KLMException 
	{	
		// A backslash, a forward slash or a single quote each gives the same error, CTGKM0928E.
		// The caller passes the alias before trimming, so an alias that is null or blank must
		// already have been rejected.
		if(alias.indexOf("\\") != -1)
		{
			throw new KLMException("CTGKM0928E");
		}
		
		if(alias.indexOf('/') != -1)
		{
			throw new KLMException("CTGKM0928E");
		}
		
		if(alias.indexOf("'") != -1)
		{
			throw new KLMException("CTGKM0928E");
		}
	}
}
