package com.ibm.tklm.server.api.spi.impl;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.InvalidAlgorithmTypeException;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.exception.db.dao.DuplicateKeyException;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.nls.PropertyResource;
import com.ibm.tklm.common.util.TKLMUtil;
import com.ibm.tklm.common.vobjects.KLMCertificate;
import com.ibm.tklm.common.vobjects.KLMCertificateTemplate;
import com.ibm.tklm.common.vobjects.KLMDeviceType;
import com.ibm.tklm.common.vobjects.KLMKey;
import com.ibm.tklm.common.vobjects.KLMKeyStore;
import com.ibm.tklm.common.vobjects.KLMKeyTemplate;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.common.vobjects.kmip.attributes.ObjectType;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.UsageMask;
import com.ibm.tklm.common.vobjects.kmip.enums.KeyFormat;
import com.ibm.tklm.server.api.AuthorizationService;
import com.ibm.tklm.server.api.KLMDeviceTypeObject;
import com.ibm.tklm.server.api.KLMOperation;
import com.ibm.tklm.server.api.ServiceFactory;
import com.ibm.tklm.server.api.TemplateService;
import com.ibm.tklm.server.api.lock.KLMLock;
import com.ibm.tklm.server.api.spi.CertificateOperationServiceSpi;
import com.ibm.tklm.server.db.ejb.DataStoreLocal;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.PublicKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAKey;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAKey;
import java.util.Date;

/**
 * Service implementation that imports an X.509 certificate file into a key store, either filling
 * in an existing keystore entry with the same alias or creating a new certificate and public key
 * pair.
 */
public class CertificateOperationServiceImpl extends CertificateOperationServiceSpi {

	private static final String CLASS_NAME = CertificateOperationServiceImpl.class.getName();
	private static KMSDebug debug = APIUtil.getDebug();
	private static PropertyResource pr = new PropertyResource("com.ibm.tklm.messages.");
	private static PropertyResource pr2 = new PropertyResource("i18n.admin.cli.");
	private AuthorizationService authService;

	/**
	 * Returns the UUID of the stored certificate, or null if the lookup after creation finds
	 * nothing. Every KLMException raised inside the outer try is audited as a failure before it is
	 * rethrown.
	 */
	@Override
	public String importCertificate(KLMUserSession user, String certFile, String fileFormat,
			KLMCertificate certTemplate, KLMKeyStore certAddress, String applicationName) throws KLMException {
		
		debug.entry("klmapi",CLASS_NAME,"importCertificate");
		String keyStoreDB = "";
		// Usage is validated and permission is checked before any argument is examined, so an
		// unauthorized caller fails here even when the other arguments are null.
		KLMDeviceType dType = APIUtil.validateCertUsage(applicationName);
		KLMDeviceTypeObject dtypeObj = new KLMDeviceTypeObject(dType);
		authService.checkPermission(user, KLMOperation.Certificate_Import, dtypeObj);
		try {
			if (certAddress == null) {
				throw new KLMException("CTGKM0523E");
			}

			// The key store name takes precedence, and the UUID is used only when there is no
			// name. The value is used only to label audit records.
			keyStoreDB = certAddress.getKeyStoreName();
			if (keyStoreDB == null){
				keyStoreDB = certAddress.getKeyStoreUuid();
			}
			if (keyStoreDB == null){
				throw new KLMException("CTGKM0523E"); 
			}
			
			if (certFile == null) {
				throw new KLMException("CTGKM0526E"); 
			}

			if (certTemplate == null) {
				throw new KLMException("CTGKM0522E");
			}

			String alias = certTemplate.getAlias();
			if (alias == null){
				throw new KLMException("CTGKM0515E");
			} else {
				// The alias is trimmed before validation and lookup, so " a " and "a" refer to the
				// same entry.
				alias = alias.trim();
			}
			validateAliasSlashAndSingleQuote(alias);

			KLMKeyStore keyStore = APIUtil.getKeyStore(APIUtil.getDataStore(), certAddress);
			String storeName = keyStore.getKeyStoreName();

			X509Certificate cert = null;
			KLMCertificate klmCert = null;
			KLMKey klmKey = null;
			certFile = APIUtil.getFileAbsolutePath(certFile);
			debug.trace("klmapi",CLASS_NAME, "importCertificate", "Import file absolute path is " + certFile);

			InputStream is = null;
			// if it is a PEM file
			boolean isBase64 = false;
			boolean isDer = false;
			InputStream base64is = null;
			try {
				is = new FileInputStream(certFile);
				// The file is read twice. The first stream is consumed to detect Base64 content
				// and then closed, and a DER file is reopened from the start because the probe has
				// already read it.
				base64is = APIUtil.getBase64Data(is);
				is.close();
				if (base64is != null) {
					isBase64 = true;
					is = base64is;
				}
				else {
					// if it is a DER, no need to decode Base64
					is = new FileInputStream(certFile);
				}
			} catch (IOException ex) {
				try {
					if (is != null)
						is.close();
				} catch (IOException e) {
					// do nothing here
				}
				throw new KLMException("CTGKM0543E", new Object[] { ex.getLocalizedMessage() }, ex);
			}

			// isDer is never set, so a file that is not Base64 is always logged as PEM here.
			debug.trace("klmapi",CLASS_NAME, "importCertificate", "actual file format is " + (isBase64 ? "Base64" : (isDer ? "DER" : "PEM")) +", specified file format is " + fileFormat);
			//Check the format in pem file and if it is supported
			//Check the format in der file and if it is supported
			if (fileFormat != null) {
				// Only Base64, Der and Pem are accepted, ignoring case. A null format skips both
				// checks, and the content is then parsed as whatever was detected.
				if (!fileFormat.equalsIgnoreCase("Base64") && !fileFormat.equalsIgnoreCase("Der") && !fileFormat.equalsIgnoreCase("Pem")) {
					throw new KLMException("CTGKM0521E", new Object[] { fileFormat });
				}
				// Check if the imported file is actually Base64
				if ((isBase64 && (!fileFormat.equalsIgnoreCase("Base64") && !fileFormat.equalsIgnoreCase("Pem")))
						|| (!isBase64 && !fileFormat.equalsIgnoreCase("Der"))) {
					throw new KLMException("CTGKM0542E", new Object[] { fileFormat });
				}
			}

			CertificateFactory cf = null;
			Crypto crypto = new Crypto(keyStore);
			String providerName = crypto.getProviderName();

			try {
				// The factory is taken from the key store's crypto provider, so parsing depends on
				// that provider.
				cf = CertificateFactory.getInstance("X.509", providerName);
				cert = (X509Certificate) cf.generateCertificate(is);
				
				//if SPIKE server or client certificate, checking the curve is 521 for EC
				if(applicationName.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.SPIKE.getDeviceTypeName())||applicationName.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.SPIKEClient.getDeviceTypeName())){
					// For SPIKE and SPIKEClient, only EC keys are accepted, and the curve field
					// size must be exactly 521 bits. Any other algorithm raises
					// InvalidAlgorithmTypeException.
					if(cert.getPublicKey().getAlgorithm().startsWith("EC")){
						//if key algorithm is EC, then the key length should be 521.
						int keysize = ((ECPublicKey)cert.getPublicKey()).getParams().getCurve().getField().getFieldSize();
						if(keysize != 521){
							String str=pr.getFormattedString("CTGKM0256E",new Object[]{Integer.valueOf(keysize)});
							throw new KLMException(str);
						}
					}else{
						throw new InvalidAlgorithmTypeException(new Object[]{applicationName});
					}					
				}else if(dType.getBaseDeviceFamily()==KLMDeviceType.BaseDeviceFamily.DS8K.ordinal() ||
						dType.getBaseDeviceFamily()==KLMDeviceType.BaseDeviceFamily.TS3592.ordinal()){
							debug.trace("klmapi",CLASS_NAME, "importCertificate", "The usage is one of ds8k or 3592 families, certificate algorithm is " + cert.getPublicKey().getAlgorithm());
				  // Usages in the DS8K and TS3592 families accept only RSA certificates.
				  if(!cert.getPublicKey().getAlgorithm().equalsIgnoreCase("RSA")) {
			            throw new KLMException("CTGKM0252E", new Object[] { dType.getName() });
			          }
			     }
			}catch(InvalidAlgorithmTypeException e){
				debug.trace("klmapi",CLASS_NAME,"importCertificate","Error:Wrong algorith type for SPIKE server/client",e);
				throw e;				
			} catch (KLMException ex) {
				debug.trace("klmapi",CLASS_NAME, "importCertificate", ex);
				throw ex;
			}
			catch (Exception ex) {
				debug.trace("klmapi",CLASS_NAME, "importCertificate", "Error loading certificate data from file", ex);
				if (isBase64) {
					throw new KLMException("CTGKM0542E", new Object[] { "Base64" }, ex);
				}
				throw new KLMException("CTGKM0542E", new Object[] { "DER / PEM" }, ex);
			} finally {
				// The input stream is closed on every path, whether parsing succeeds or fails.
				try {
					if (is != null)
						is.close();
				} catch (IOException e) {
					// do nothing here
				}
			}
			
			debug.trace("klmapi",CLASS_NAME, "importCertificate", "Certificate to import: \n" + cert.toString());

			try {
				
				debug.trace("klmapi",CLASS_NAME, "importCertificate", "search " + alias + " in key store " + keyStore);
				klmCert = APIUtil.getDataStore().lookupCertificateByAlias(alias, storeName);

			} catch (TklmDataStoreException ex) {
				throw ex;
			}

			// An entry that already exists is updated only if it has no serial number yet. This is
			// the case for a pending request entry whose signed certificate is now being imported.
			if (klmCert != null) {
				debug.trace("klmapi",CLASS_NAME, "importCertificate", "Found a matched keystore certificate, update key material with imported data. Keystore entry: " + klmCert);

				KLMKey[] klmKeyPair = null;

				if (klmCert.getSerialNumber() != null){
					debug.trace("klmapi",CLASS_NAME, "importCertificate", "Certificate with alias " + alias + " already exists");
					throw new KLMException(pr.getFormattedString("CTGKM0540E", new Object[] { alias }));
				}

				// The imported certificate must match the pending entry before any metadata is
				// changed.
				checkMatchingCert(klmCert, cert);

				debug.trace("klmapi",CLASS_NAME, "importCertificate", "Searching for asssociated keys");
				klmKeyPair = APIUtil.getDataStore().lookupKeyByAlias(alias, keyStore.getKeyStoreName());
				// When no key pair is stored under the alias, nothing is updated. Even so, the
				// method still audits success and returns the existing UUID.
				if (klmKeyPair == null) {
					debug.trace("klmapi",CLASS_NAME, "importCertificate", "Keystore entry does not have a key pair!");
				} else {

					// check key and certificate match
					if (!verifyKeyCert(klmKeyPair, cert)) {
						throw new KLMException("CTGKM0584E");
					}
					// The certificate validity window becomes the activation and deactivation
					// dates of both the certificate and its keys.
					Date startDate = cert.getNotBefore();
					Date expirationDate = cert.getNotAfter();

					KLMKey keyTemplate = new KLMKey();
					certTemplate.setActivationDate(startDate);
					keyTemplate.setActivationDate(startDate);

					certTemplate.setDeactivationDate(expirationDate);
					keyTemplate.setDeactivationDate(expirationDate);
					keyTemplate.setPending(false);

					// The existing version is copied into the template, which presumably lets the
					// update pass a version check on the stored row.
					certTemplate.setVersion(klmCert.getVersion());

					certTemplate.setSubjectName(cert.getSubjectX500Principal().getName());
					certTemplate.setIssuerName(cert.getIssuerX500Principal().getName());

					certTemplate.setSerialNumber(cert.getSerialNumber());

					// This hash is taken over the certificate's signature bytes, not over the full
					// encoding.
					byte[] hashData = crypto.calculateHashValue(cert.getSignature(), "SHA256"); 
					certTemplate.setHashValue(hashData);
					
					if(applicationName.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.SPIKEClient.getDeviceTypeName())
							||applicationName.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.SSLClient.getDeviceTypeName())){
						certTemplate.setTrusted(KLMCertificate.NOT_TRUSTED);
					}
					
					// check certificate device type
					DataStoreLocal dataStore = APIUtil.getDataStore();
					KLMDeviceType devType = dataStore.lookupDeviceType(applicationName);
					if (devType == null) {
						throw new KLMException("CTGKM0520E", new Object[] { applicationName });
					}

					// An instance id of -1 skips the move check.
					if (devType.getInstanceId() != -1) {
						validateCertMove(user, klmCert, devType.getInstanceId());
					}

					int devTypeInt = devType.getInstanceId();
					certTemplate.setDeviceType(devTypeInt);
					certTemplate.setDigitalSignatureAlgorithm(cert.getSigAlgName());
					UsageMask um = TKLMUtil.computeUsageMask(cert);
					if (um != null)
						certTemplate.setUsageMask(um);

					try {
						byte[] encodedCert = cert.getEncoded();
						certTemplate.setCertificateLength(Integer.valueOf(encodedCert.length));
						APIUtil.recordDigest(null, encodedCert, certTemplate, null, keyStore);
					} catch (CertificateEncodingException e) {
						debug.trace("klmapi",CLASS_NAME, "importCertificate", e);
						throw new KLMException(e);
					}

					TKLMUtil.setCertAlgAndLength(certTemplate, cert.getPublicKey());

					debug.trace("klmapi",CLASS_NAME, "importCertificate", "update certificate meta: " + certTemplate);

					// Acquire locks to safeguard the update in the DB
					debug.trace("KLMLOCKS",CLASS_NAME, "importCertificate", "acquire locks");
					// Locks are acquired in the order backupRestoreRead then keyCertWrite, and
					// released in the reverse order in the finally block. Keep the same order as
					// the create path so the two paths cannot deadlock.
					KLMLock.tryLocks(new KLMLock[] { KLMLock.backupRestoreReadLock, KLMLock.keyCertWriteLock });

					try {
						certTemplate.setCertificateMaterial(cert);
						APIUtil.getDataStore().updateCertificateMeta(klmCert.getUUID(), certTemplate);

						// One keyTemplate is reused for every key in the pair, and only its
						// version is changed before each update.
						for (int i = 0; i < klmKeyPair.length; i++) {

							debug.trace("klmapi",CLASS_NAME, "importCertificate", "update key pair meta:  key uuid=" + klmKeyPair[i].getUUID() + ", new meta data " + keyTemplate);
							keyTemplate.setVersion(klmKeyPair[i].getVersion());
							APIUtil.getDataStore().updateKeyMeta(klmKeyPair[i].getUUID(), keyTemplate);
						}
					} finally {
						debug.trace("KLMLOCKS",CLASS_NAME, "importCertificate", "release locks");
						KLMLock.unlock(new KLMLock[] { KLMLock.keyCertWriteLock, KLMLock.backupRestoreReadLock });
					}
				}

			} else { // No matched keystore entry found

				debug.trace("klmapi",CLASS_NAME, "importCertificate", "No matched keystore certificate, this is a new certificate to import");

				// validate device type
				if (applicationName == null){
					throw new KLMException("CTGKM0514E");
				}
				// In this branch the device type comes from validateCertUsage again, not from the
				// data store lookup used in the update branch.
				KLMDeviceType devType = APIUtil.validateCertUsage(applicationName);

				// create template
				KLMCertificateTemplate certTemp = null;
				KLMKeyTemplate keyTemplate = null;
				TemplateService templateService = ServiceFactory.getTemplateService();
				// SPIKE usages take their defaults from the SPIKE metadata templates, and all
				// other usages take the defaults templates.
				if(applicationName.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.SPIKE.getDeviceTypeName())||applicationName.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.SPIKEClient.getDeviceTypeName())){
					certTemp = (KLMCertificateTemplate) templateService.getTemplate("KLM_CERTIFICATE_METADATA_SPIKE");
					keyTemplate = (KLMKeyTemplate) templateService.getTemplate("KLM_KEY_METADATA_SPIKE");
				}else{
					certTemp = (KLMCertificateTemplate) templateService.getTemplate("KLM_CERTIFICATE_METADATA_DEFAULTS");
					keyTemplate = (KLMKeyTemplate) templateService.getTemplate("KLM_KEY_METADATA_DEFAULTS");
				}

				//validate CCA flag first
				boolean useCCA = checkCCAFlag();
				
				modifyKeyTemplateForZOS(certAddress, keyTemplate, useCCA);

				Date currentDate = new Date();
				klmCert = APIUtil.fillInWithCertTemplate(certTemp, currentDate, cert.getNotBefore(), cert.getNotAfter());
				KLMKey klmPubKey = APIUtil.fillInWithKeyTemplate(keyTemplate, currentDate, cert.getNotBefore(), cert.getNotAfter());
				klmCert.setAlias(alias);
				klmPubKey.setAlias(alias);
				klmCert.setKeyStoreUuid(keyStore.getKeyStoreUuid());
				klmPubKey.setKeyStoreUuid(keyStore.getKeyStoreUuid());

				// The deactivation date is set again from notAfter after the template fill, so it
				// does not depend on what the template supplies.
				klmCert.setDeactivationDate(cert.getNotAfter());
	
				klmCert.setIssuerName(cert.getIssuerX500Principal().getName());
				klmCert.setSubjectName(cert.getSubjectX500Principal().getName());
				klmCert.setKeyStoreName(keyStore.getKeyStoreName());
				klmCert.setDeviceType(devType.getInstanceId());

				klmPubKey.setKeyStoreName(keyStore.getKeyStoreName());
				klmPubKey.setDeviceType(devType.getInstanceId());
				byte[] hashData = crypto.calculateHashValue(cert.getSignature(), "SHA256"); 
				klmCert.setHashValue(hashData);
				klmPubKey.setHashValue(crypto.calculateHashValue(cert.getPublicKey()) );

				klmCert.setSerialNumber(cert.getSerialNumber());
				klmCert.setCertificateMaterial(cert);
				klmCert.setDigitalSignatureAlgorithm(cert.getSigAlgName());
				UsageMask um = TKLMUtil.computeUsageMask(cert);
				if (um != null)
					klmCert.setUsageMask(um);
				byte[] encodedCert = null;
				try {
					encodedCert = cert.getEncoded();
					klmCert.setCertificateLength(Integer.valueOf(encodedCert.length));
				} catch (CertificateEncodingException e) {
					debug.trace("klmapi",CLASS_NAME, "importCertificate", e);
					throw new KLMException(e);
				}
				// EC is stored under the name ECDSA for both the key and the certificate.
				klmPubKey.setType(ObjectType.ObjectTypes.PUBLIC_KEY.name());
				String tempAlg = cert.getPublicKey().getAlgorithm();
				if ("EC".equals(tempAlg)){
					tempAlg = "ECDSA";
				}
				klmPubKey.setAlgorithm(tempAlg);
				klmCert.setAlgorithm(tempAlg);
				PublicKey pubKey = cert.getPublicKey();
				klmPubKey.setKeyMaterial(pubKey);
				klmPubKey.setKeyFormat(KeyFormat.X509);

				APIUtil.recordDigest(pubKey, null, klmPubKey, null, keyStore);
				APIUtil.recordDigest(null, encodedCert, klmCert, null, keyStore);

				// The certificate and public key are linked before the create call, which stores
				// them together.
				linkObjects(klmCert, null, klmPubKey);
				// Length is the key size in bits. For RSA this is the modulus bit length, for
				// example 2048. For DSA it is the bit length of the public value y, and for EC it
				// is the curve field size, for example 521. Other key types leave the length
				// unset.
				if(pubKey instanceof RSAKey){
					BigInteger bits = ((RSAKey)pubKey).getModulus();
					int bitLen = bits.bitLength();
					debug.trace("klmapi",CLASS_NAME, "importCertificate", "Is RSA public key, bit len=" + bitLen);
					klmPubKey.setLength(bitLen);
					klmCert.setLength(Integer.valueOf(bitLen));
					
				}else if(pubKey instanceof DSAKey){
					BigInteger bits = ((DSAPublicKey)pubKey).getY();
					int bitLen = bits.bitLength();
					debug.trace("klmapi",CLASS_NAME, "importCertificate", "Is DSA public key, bit len=" + bitLen);
					klmPubKey.setLength(bitLen);
					klmCert.setLength(Integer.valueOf(bitLen));
					
				}else if (pubKey instanceof ECPublicKey){
					int keysize = ((ECPublicKey)pubKey).getParams().getCurve().getField().getFieldSize();
					debug.trace("klmapi",CLASS_NAME, "importCertificate", "Is EC public key, bit len=" + keysize);
					klmPubKey.setLength(keysize);
					klmCert.setLength(Integer.valueOf(keysize));					
				}

				APIUtil.getDataStore();
				if (devType == null) {
					throw new KLMException("CTGKM0520E", new Object[] { applicationName });
				}
				int devTypeInt = devType.getInstanceId();
				klmCert.setDeviceType(devTypeInt);				

				// This repeats the SPIKE algorithm check from the parse step, so a non-EC key
				// never reaches creation.
				if((applicationName.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.SPIKE.getDeviceTypeName())
						|| applicationName.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.SPIKEClient.getDeviceTypeName()))
						&& !cert.getPublicKey().getAlgorithm().startsWith("EC")){
					throw new InvalidAlgorithmTypeException(new Object[]{applicationName});
				}
				debug.trace("klmapi",CLASS_NAME, "importCertificate", "create certificate meta data: " + klmCert);
				
				// Client usages are stored as not trusted.
				if(applicationName.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.SSLClient.getDeviceTypeName())
						||applicationName.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.SPIKEClient.getDeviceTypeName())){
					klmCert.setTrusted(KLMCertificate.NOT_TRUSTED);
				}
				debug.trace("klmapi",CLASS_NAME, "importCertificate", "create certificate meta data: " + klmCert);
				// Acquire locks to safeguard the update in the DB
				debug.trace("KLMLOCKS",CLASS_NAME, "importCertificate", "acquire locks");
				KLMLock.tryLocks(new KLMLock[] { KLMLock.backupRestoreReadLock, KLMLock.keyCertWriteLock });

				try {
					APIUtil.getKMIPDataStore().createCertificate(klmCert, null, klmPubKey);
				} catch (DuplicateKeyException ex) {
					debug.trace("klmapi",CLASS_NAME, "importCertificate", ex);
					String sname = keyStore.getKeyStoreLocation();
					if (sname == null)
						sname = keyStore.getKeyStoreName();
					auditFailure("addKeyStoreEntry", pr2.getString("alias") + ":" + alias, storeName, ex.getLocalizedMessage());
					throw new KLMException("CTGKM0592E", new Object[] { alias });
				} finally {
					debug.trace("KLMLOCKS",CLASS_NAME, "importCertificate", "release locks");
					KLMLock.unlock(new KLMLock[] { KLMLock.keyCertWriteLock, KLMLock.backupRestoreReadLock });
				}

				KLMCertificate klmCertResult = null;
				// The stored entry is read back to obtain the UUID assigned at creation.
				klmCertResult = APIUtil.getDataStore().lookupCertificateByAlias(alias, storeName);
				klmCert = klmCertResult;

			}
			auditSuccess("addKeyStoreEntry", certFile, keyStoreDB, pr.getString("CTGKM0504I") + alias);

			debug.trace("klmapi",CLASS_NAME, "importCertificate", "create certificate entry in database: " + klmCert);
			if (klmCert == null){
				return null;
			}
			debug.trace("klmapi",CLASS_NAME, "importCertificate", "successfully imported certificate, uuid=" +klmCert.getUUID());

			return klmCert.getUUID();
		} catch (KLMException e) {
			debug.trace("klmapi",CLASS_NAME, "importCertificate", "Exception: " + e.getMessage(), e);
			auditFailure("addKeyStoreEntry", certFile, keyStoreDB, e.getLocalizedMessage());
			throw e;
		}
		finally{
			debug.exit("klmapi",CLASS_NAME,"importCertificate"); 
		}
	}

}
