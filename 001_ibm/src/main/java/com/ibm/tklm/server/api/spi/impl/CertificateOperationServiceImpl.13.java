package com.ibm.tklm.server.api.spi.impl;

import com.ibm.tklm.common.config.Config;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMConfigException;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.exception.db.dao.DuplicateNameException;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.exception.kmip.InvalidFieldException;
import com.ibm.tklm.common.util.TKLMUtil;
import com.ibm.tklm.common.vobjects.KLMCertificate;
import com.ibm.tklm.common.vobjects.KLMCertificateTemplate;
import com.ibm.tklm.common.vobjects.KLMClientCertificate;
import com.ibm.tklm.common.vobjects.KLMDeviceType;
import com.ibm.tklm.common.vobjects.KLMKey;
import com.ibm.tklm.common.vobjects.KLMKeyStore;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.common.vobjects.kmip.IndexedAttributeValue;
import com.ibm.tklm.common.vobjects.kmip.attributes.Link;
import com.ibm.tklm.common.vobjects.kmip.attributes.Name;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.UsageMask;
import com.ibm.tklm.common.vobjects.kmip.enums.LinkType;
import com.ibm.tklm.server.api.AuthorizationService;
import com.ibm.tklm.server.api.KLMDeviceTypeObject;
import com.ibm.tklm.server.api.KLMOperation;
import com.ibm.tklm.server.api.ServiceFactory;
import com.ibm.tklm.server.api.TemplateService;
import com.ibm.tklm.server.api.kmip.AliasHelper;
import com.ibm.tklm.server.api.lock.KLMLock;
import com.ibm.tklm.server.api.spi.CertificateOperationServiceSpi;
import com.ibm.tklm.server.db.dao.jdbc.UUIDFactory;
import com.ibm.tklm.server.db.ejb.DataStoreLocal;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;

public class CertificateOperationServiceImpl extends CertificateOperationServiceSpi {

	private static final String CLASS_NAME = CertificateOperationServiceImpl.class.getName();
	private static KMSDebug debug = APIUtil.getDebug();

	private AuthorizationService authService;
	private Config config;

	@Override
    public String addPendingClientCert(KLMUserSession user, KLMClientCertificate clientCertTemplate) throws KLMException {

		final String method = "addPendingClientCert";
		debug.entry("klmapi", CLASS_NAME, method);
		KLMDeviceType dType = APIUtil.validateCertUsage(KLMDeviceType.DefaultDeviceType.SSLClient.getDeviceTypeName());
		KLMDeviceTypeObject dtypeObj = new KLMDeviceTypeObject(dType);
		authService.checkPermission(user, KLMOperation.Config, dtypeObj);

		try {
			if (clientCertTemplate == null) {
				throw new KLMException("CTGKM0522E");
			}

			X509Certificate cert = null;
			KLMCertificate klmCert = null;
			// This object first serves as the search filter for the pending-count and duplicate
			// checks. It is replaced by a fresh template before the certificate is created.
			KLMClientCertificate klmNewCertTemplate = new KLMClientCertificate();
			KLMCertificateTemplate certTemplate = null;
			TemplateService templateService = ServiceFactory.getTemplateService();

			cert = clientCertTemplate.getCertificate();

			String keyStoreName = null;
			String certPushEnable = "False";
			// This stays 0 only if reading the configuration fails, and that failure already
			// throws.
			int maxPendingClientCerts = 0;
			Config config = null;
			try {

				// Every call loads the configuration again, so the settings are read as they stand
				// now.
				config = com.ibm.tklm.common.config.Config.getInstance("com.ibm.tklm.common.config.ConfigImpl");
				config.init();

				keyStoreName = (String) config.get("config.keystore.name");


				certPushEnable = (String) config.get("enableClientCertPush");

				String maxCertsConfig = (String) config.get("maxPendingClientCerts");
				// If maxPendingClientCerts is not configured, the limit is 100. A non-numeric
				// value throws inside this try block and is reported as a configuration error.
				if (maxCertsConfig != null) {
	    				maxPendingClientCerts =  Integer.parseInt(maxCertsConfig);
				} else {
					maxPendingClientCerts = 100;
				}
			}
			catch (Exception e) {
				// Every failure in this block, including a bad maxPendingClientCerts value, is
				// reported with the keystore-name token.
				throw new KLMConfigException("CTGKM0602E", new Object[] {"config.keystore.name"}, e);
			}

			// A missing enableClientCertPush setting counts as disabled. Only a case-insensitive
			// "true" allows pending certificates to be added.
			if (certPushEnable == null || !certPushEnable.equalsIgnoreCase("true")) {
				throw new KLMException("CTGKM2300E", new Object[] {});
			}

			// reject a configured limit outside the allowed range
			if (maxPendingClientCerts <= 0 || maxPendingClientCerts > 999) {
				throw new KLMException("CTGKM2311E", new Object[] {maxPendingClientCerts});
			}

			DataStoreLocal dataStore = APIUtil.getDataStore();

			// if we've hit the max number of pending certificates, throw exception
			klmNewCertTemplate.setClientPending(true);
			Collection<KLMClientCertificate> pendingList = dataStore.searchClientCertificatesMeta(klmNewCertTemplate);

			if (pendingList != null && !pendingList.isEmpty()) {
				if (pendingList.size() >= maxPendingClientCerts) {
					throw new KLMException("CTGKM2301E", new Object[] {});
				}
			}

			KLMKeyStore klmStore = null;
			// A missing keystore name is not an error. The certificate is then stored without
			// keystore fields.
			if (keyStoreName != null) {
				klmStore = APIUtil.getDataStore().getKeyStoreMeta(keyStoreName);
			} else {
				debug.trace("klmapi",CLASS_NAME,method,"Keystore is null");
			}

			if (cert == null) {
				throw new KLMException("CTGKM2302E", new Object[] {});
			}

			Date startDate = cert.getNotBefore();
			Date expirationDate = cert.getNotAfter();
			Date currentTime = new Date();

			klmNewCertTemplate.setSubjectName(cert.getSubjectX500Principal().getName());
			klmNewCertTemplate.setIssuerName(cert.getIssuerX500Principal().getName());
			klmNewCertTemplate.setSerialNumber(cert.getSerialNumber());

			// The hash covers only the signature bytes, not the whole encoded certificate. The
			// duplicate search below matches on this value.
			byte[] hashData = new Crypto().calculateHashValue(cert.getSignature(), "SHA256");
			klmNewCertTemplate.setHashValue(hashData);
			klmNewCertTemplate.setTrusted(KLMCertificate.NOT_TRUSTED);


			KLMDeviceType devType = null;
			// A negative device type from the caller means the default SSLClient type.
			if (clientCertTemplate.getDeviceType() < 0) {
				devType = dataStore.lookupDeviceType(KLMDeviceType.DefaultDeviceType.SSLClient.getDeviceTypeName());
			} else {
				devType = dataStore.lookupDeviceType(clientCertTemplate.getDeviceType());
			}

			if (devType == null) {
				if (clientCertTemplate.getDeviceType() < 0) {
					throw new KLMException("CTGKM0520E", new Object[] {KLMDeviceType.DefaultDeviceType.SSLClient.getDeviceTypeName()});
				} else {
					throw new KLMException("CTGKM0520E", new Object[] {clientCertTemplate.getDeviceType()});
				}
			}

			int devTypeInt = devType.getInstanceId();
			klmNewCertTemplate.setDeviceType(devTypeInt);

			try {
				// The filter still has the pending flag set. This check therefore rejects a
				// certificate only when a pending entry has the same subject, issuer, serial
				// number, signature hash and device type.
				Collection<KLMClientCertificate> result = dataStore.searchClientCertificatesMeta(klmNewCertTemplate);
				if (result == null || result.isEmpty()) {
					// this is what we want...no matching certs for this cert that we are trying to add
					// do nothing
				}
				else {
					throw new KLMException("CTGKM2303E", new Object[] {});
				}
			}
            catch (TklmDataStoreException ex) {
            	debug.trace("klmapi", CLASS_NAME, method, ex);
                throw ex;
			}

			certTemplate = (KLMCertificateTemplate) templateService.getTemplate("KLM_CERTIFICATE_METADATA_DEFAULTS");
			// This replaces the search filter, so the device type, names, serial number and hash
			// must be set again below. The activation and creation times passed here are both the
			// current time. Later, the activation date is overwritten with the certificate's
			// notBefore.
			klmNewCertTemplate = APIUtil.fillInWithClientCertTemplate(certTemplate, currentTime, currentTime, expirationDate);

			if (devType == null) {
				throw new KLMException("CTGKM0520E", new Object[] {KLMDeviceType.DefaultDeviceType.SSLClient.getDeviceTypeName()});
			}

			int devTypeInt1 = devType.getInstanceId();
			klmNewCertTemplate.setDeviceType(devTypeInt1);

			klmNewCertTemplate.setSubjectName(cert.getSubjectX500Principal().getName());
			klmNewCertTemplate.setIssuerName(cert.getIssuerX500Principal().getName());
			klmNewCertTemplate.setSerialNumber(cert.getSerialNumber());

			hashData = new Crypto().calculateHashValue(cert.getSignature(), "SHA256");
			klmNewCertTemplate.setHashValue(hashData);
			klmNewCertTemplate.setTrusted(KLMCertificate.NOT_TRUSTED);
			if (klmStore != null) {
				klmNewCertTemplate.setKeyStoreUuid(klmStore.getKeyStoreUuid());
				klmNewCertTemplate.setKeyStoreName(klmStore.getKeyStoreName());
			}
			debug.trace("klmapi", CLASS_NAME, method, "Client Certificate to add pending: " + "\n" + cert.toString());

			klmNewCertTemplate.setActivationDate(startDate);
			klmNewCertTemplate.setDeactivationDate(expirationDate);
			klmNewCertTemplate.setCertificateMaterial(cert);
			klmNewCertTemplate.setPendingDate(currentTime);
			klmNewCertTemplate.setDigitalSignatureAlgorithm(cert.getSigAlgName());
			UsageMask um = TKLMUtil.computeUsageMask(cert);
			if (um != null) {
				klmNewCertTemplate.setUsageMask(um);
			}

			byte[] encodedCert = null;
			try {
				encodedCert = cert.getEncoded();
				// The stored length is the size of the DER encoding.
				klmNewCertTemplate.setCertificateLength(Integer.valueOf(encodedCert.length));
			} catch (CertificateEncodingException e) {
				debug.trace("klmapi", CLASS_NAME, method, e);
				throw new KLMException(e);
			}

			debug.trace("KLMLOCKS", CLASS_NAME, method, "acquire locks");

			// The backup/restore read lock is taken before the key/cert write lock. The finally
			// block releases them in reverse order.
			KLMLock.tryLocks(new KLMLock[] {KLMLock.backupRestoreReadLock, KLMLock.keyCertWriteLock});

			try {
				debug.trace("klmapi",CLASS_NAME,method,"klmcert (incomplete) ="+klmNewCertTemplate.getSubjectName());

				klmCert = APIUtil.getKMIPDataStore().createCertificate(klmNewCertTemplate);
				auditSuccess("createCertificateMetaData", cert.getSubjectX500Principal().getName(), null);
			} catch (KLMException e) {
				debug.trace("klmapi", CLASS_NAME, method, e);
				auditFailure("createCertificateMetaData", cert.getSubjectX500Principal().getName(), null, e);
				throw e;
			}
			debug.trace("klmapi", CLASS_NAME, method, "create certificate entry in database: " + klmCert);

			// A null result from the data store is returned to the caller as a null UUID, not
			// raised as an error.
			if (klmCert == null) {
				return null;
			}
			debug.trace("klmapi", CLASS_NAME, method, "successfully imported certificate, uuid="
			        + klmCert.getUUID());
			return klmCert.getUUID();
		}
		catch (KLMException e) {
			debug.trace("klmapi", CLASS_NAME, method, "Exception: " + e.getMessage(), e);
			auditFailure("createCertificateMetaData", null, null, e);
			throw e;
		}
		finally {
			debug.exit("klmapi",CLASS_NAME,method);
			KLMLock.unlock(new KLMLock[] {KLMLock.keyCertWriteLock, KLMLock.backupRestoreReadLock});
		}
	}

	/**
	 * This picks an alias that is free in the given keystore. The first KMIP Name is tried first,
	 * then generated aliases until one is unused. Every collision is audited as a failure.
	 */
	private String chooseAnCertAlias(Name kmipName, KLMUserSession context, KLMKeyStore kks) throws KLMException {
		final String METHOD_NAME = "chooseAnCertAlias";

		String alias = null;
		DuplicateNameException firstDne = null; // just in case kmipName conflicts
		boolean inUseAlready = true;

		if (kmipName != null) {
			Iterator<IndexedAttributeValue> iter = kmipName.getIterator();
			// Only the first value of the Name attribute is considered.
			Name.NameValue nv = (Name.NameValue) iter.next().getAVI();

			alias = nv.getName();
			inUseAlready = (APIUtil.getDataStore().lookupCertificateByAlias(alias, kks.getKeyStoreName()) != null);

			if (inUseAlready) {
				debug.trace("klmapi", CLASS_NAME, METHOD_NAME, "alias from Name " + alias + " in use already");
				// The first collision is kept so that any error raised later reports the caller's
				// requested name rather than a generated one.
				firstDne = createDNEAndAudit(alias, kks);
				alias = null;
			}
		}

		// keep generating aliases until one is free
		while (alias == null) {
			alias = AliasHelper.klmUserSessionToKeyAlias(context,null);

			inUseAlready = (APIUtil.getDataStore().lookupCertificateByAlias(alias, kks.getKeyStoreName())) != null;
			if (!inUseAlready) {
				break;
			}
			debug.trace("klmapi", CLASS_NAME, METHOD_NAME, "random alias " + alias + " in use already");
			DuplicateNameException thisDne = createDNEAndAudit(alias, kks);
			if (firstDne == null) {
				firstDne = thisDne;
			}
			alias = null;
		}

		if (alias == null) {
			throw new InvalidFieldException(firstDne.getMessageID(), firstDne.getTokens());
		}

		return alias;
	}

	/**
	 * This builds the duplicate-name exception for a colliding alias and audits it as a failed
	 * addKeyStoreEntry. The exception is returned, not thrown.
	 */
	private DuplicateNameException createDNEAndAudit(String collisionAlias, KLMKeyStore kks) {
		DuplicateNameException dne = new DuplicateNameException();

		dne.setObjectName(collisionAlias);
		dne.setObjectType(new KLMException("CTGKM0733I").getLocalizedMessage());
		APIUtil.auditKeyMgmtEventFailure(this, "addKeyStoreEntry", collisionAlias, kks.getKeyStoreName(), dne);
		return dne;
	}

	/**
	 * This links a certificate, its public key and an optional private key in both directions. The
	 * certificate and public key must be non-null.
	 */
	protected void linkObjects(KLMCertificate klmCert, KLMKey klmPrivKey, KLMKey klmPubKey) throws KLMException {
		String klmCertUuid = null;
		String klmPrivKeyUuid = null;
		String klmPubKeyUuid = null;

		// UUIDs are assigned before any link is built, because each link stores the UUID of the
		// object it points to.
		UUIDFactory fact = UUIDFactory.getInstance();
		klmCertUuid = klmCert.getUUID();
		if (klmCertUuid == null) {
			klmCertUuid = fact.createUUID("CERTIFICATE");
			klmCert.setUUID(klmCertUuid);
		}
		klmPubKeyUuid = klmPubKey.getUUID();
		if (klmPubKeyUuid == null) {
			klmPubKeyUuid = fact.createUUID("KEY");
			klmPubKey.setUUID(klmPubKeyUuid);
		}
		// Without a private key, only the certificate and public key are linked.
		if (klmPrivKey != null) {
			klmPrivKeyUuid = klmPrivKey.getUUID();
			if (klmPrivKeyUuid == null) {
				klmPrivKeyUuid = fact.createUUID("KEY");
				klmPrivKey.setUUID(klmPrivKeyUuid);
			}

			klmPubKey.addLink(new Link((Integer) null, new Link.LinkValue(LinkType.PRIVATE_KEY.toString(), klmPrivKeyUuid)));
			klmPrivKey.addLink(new Link((Integer) null, new Link.LinkValue(LinkType.PUBLIC_KEY.toString(), klmPubKeyUuid)));
		}

		// The certificate link is added even when there is no private key.
		klmPubKey.addLink(new Link((Integer) null, new Link.LinkValue(LinkType.CERTIFICATE.toString(), klmCertUuid)));
		klmCert.addLink(new Link((Integer) null, new Link.LinkValue(LinkType.PUBLIC_KEY.toString(), klmPubKeyUuid)));
	}

}
