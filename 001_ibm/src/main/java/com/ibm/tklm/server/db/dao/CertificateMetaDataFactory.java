/*
 * Stores a new certificate: create lowercases its alias, resolves its key store, builds the column
 * values, inserts the KMT_CERT row and then, when a key store was named, writes the
 * certificate-to-store relation. The parameter map is the hand-off between these steps:
 * getNamedParametersMap fills UUID and VERSION, and create copies them back onto the certificate
 * after the insert, so the relation row carries the stored UUID. createCertAsKMTObject runs create
 * and then adds a KMT_OBJECT row under the same UUID.
 */
package com.ibm.tklm.server.db.dao;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.exception.db.dao.ObjectDoesNotExistException;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.util.EncryptionException;
import com.ibm.tklm.common.util.EncryptionManager;
import com.ibm.tklm.common.vobjects.KLMCertificate;
import com.ibm.tklm.common.vobjects.KLMClientCertificate;
import com.ibm.tklm.common.vobjects.KLMKeyStore;
import com.ibm.tklm.server.db.dao.jdbc.Insert;
import com.ibm.tklm.server.db.dao.jdbc.NamedParameters;
import com.ibm.tklm.server.db.dao.jdbc.UUIDFactory;
import com.ibm.tklm.server.db.daokmip.KmipEntityUtils;
import com.ibm.tklm.server.db.vobjects.TklmCertStoreRelation;

import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.sql.Timestamp;
import java.util.Date;

/**
 * Inserts certificates into KMT_CERT and relates them to their key store in KMT_CERTSTR_RN, as
 * KeyMetaDataFactory does for keys.
 */
class CertificateMetaDataFactory {

	private static CertificateMetaDataFactory factory = null;

	private static final String className = CertificateMetaDataFactory.class.getName();
	private final KMSDebug debug = KMSDebug.getDebug();

	public static CertificateMetaDataFactory getInstance() {
		if (factory == null) {
			factory = new CertificateMetaDataFactory();
		}
		return factory;
	}

	/**
	 * Returns null for a null certificate without touching the store. Otherwise the certificate is
	 * changed in place (alias, key store UUID and name, UUID, version) and that same object is
	 * returned.
	 */
	KLMCertificate create(KLMCertificate cert) throws TklmDataStoreException {
		String methodName = "create(KLMCertificate)";
		if (cert == null) {
			return null;
		}
		this.debug.entry("klmstoreapi", className, methodName, new Object[] {cert.toString()});

		// Aliases are stored lower case, as for keys.
		if (cert.getAlias() != null) {
			cert.setAlias(cert.getAlias().toLowerCase());
		}

		// Resolved before the insert, so a key store that is named but missing throws before any
		// KMT_CERT row is written, and the key store UUID the relation needs is already set on the
		// certificate.
		KLMKeyStore klmKeyStore = lookupKeyStore(cert);

		Insert insert = new Insert();
		NamedParameters params = getNamedParametersMap(cert);
		insert.execute(CertificateMetaDataEntity.TABLE_NAME, "", params);
		// The UUID may have been generated while the parameters were built; copying it back gives
		// the caller and addCertStoreRelation the stored identifier.
		cert.setUUID((String) params.getParamValue("UUID"));
		cert.setVersion((Integer) params.getParamValue("VERSION"));

		// Only a certificate that names a key store gets a KMT_CERTSTR_RN row; any other exists in
		// KMT_CERT alone.
		if (klmKeyStore != null) {
			addCertStoreRelation(cert);
		}

		this.debug.exit("klmstoreapi", className, methodName, cert.toString());
		return cert;
	}

	/**
	 * The certificate of a KMIP client's object: stored as create does, plus its KMT_OBJECT row
	 * (the client relation and the multi-valued attributes are written by the callers).
	 */
	KLMCertificate createCertAsKMTObject(KLMCertificate cert) throws TklmDataStoreException {
		// Runs first so the KMT_OBJECT row reuses the UUID that create stored; if create throws,
		// no KMT_OBJECT row is written.
		KLMCertificate created = create(cert);
		com.ibm.tklm.common.vobjects.KMTObject object = new com.ibm.tklm.common.vobjects.KMTObject();
		object.setUuid(created.getUUID());
		object.setType(com.ibm.tklm.common.vobjects.KMTObjectTypeEnum.CERTIFICATE.getType());
		object.setTypeTable("KMT_CERT");
		KMTObjectEntity.getInstance().create(object);
		return created;
	}

	/**
	 * The certificate's key store, found by UUID or name, with both set on the certificate; null
	 * when the certificate names no key store.
	 */
	private KLMKeyStore lookupKeyStore(KLMCertificate cert) throws TklmDataStoreException {
		String keyStoreUuid = cert.getKeyStoreUuid();
		String keyStoreName = cert.getKeyStoreName();
		if (keyStoreUuid == null && keyStoreName == null) {
			return null;
		}
		KeyStoreMetaDataEntity keyStoreMetaDataEntity = KeyStoreMetaDataEntity.getInstance();
		// The UUID wins when both are given; the name is searched only when there is no UUID.
		KLMKeyStore klmKeyStore = keyStoreUuid != null ? keyStoreMetaDataEntity.lookup(keyStoreUuid)
				: keyStoreMetaDataEntity.searchByName(keyStoreName);
		if (klmKeyStore == null) {
			ObjectDoesNotExistException odnee = new ObjectDoesNotExistException();
			odnee.setObjectType(TklmDataStoreException.OBJECT_TYPE.KEYSTORE);
			// Only the name goes into the exception, so it is null when the failed lookup was by
			// UUID.
			odnee.setObjectName(keyStoreName);
			throw odnee;
		}
		// Copies the stored values back, so a certificate given only a key store name also carries
		// the UUID that the relation row needs.
		cert.setKeyStoreUuid(klmKeyStore.getKeyStoreUuid());
		cert.setKeyStoreName(klmKeyStore.getKeyStoreName());
		return klmKeyStore;
	}

	private NamedParameters getNamedParametersMap(KLMCertificate cert) throws TklmDataStoreException {
		String methodName = "getNamedParametersMap(KLMCertificate)";
		this.debug.entry("klmstoreapi", className, methodName);

		NamedParameters np = new NamedParameters();

		try {
			// A caller-supplied UUID is kept; otherwise UUIDFactory makes one from the argument
			// CERTIFICATE, and its KLMException is rethrown as TklmDataStoreException.
			if (cert.getUUID() != null) {
				np.addParam("UUID", cert.getUUID());
			} else {
				np.addParam("UUID", UUIDFactory.getInstance().createUUID("CERTIFICATE"));
			}
		} catch (KLMException ex) {
			throw new TklmDataStoreException(ex.getMessage());
		}

		// auto state change always turned on
		np.addParam("AUTOSTATECHANGE", 1);

		// Without a hash value, the bytes of a freshly generated UUID fill HASHVALUE, so the
		// column is always set.
		if (cert.getHashValue() == null) {
			np.addParam("HASHVALUE", UUIDFactory.getInstance().createUUID().getBytes());
		} else {
			np.addParam("HASHVALUE", cert.getHashValue());
		}

		if (cert.getDescription() != null) {
			np.addParam("DESCRIPTION", cert.getDescription());
		}

		// Certificate bytes are stored encrypted, in DER form.
		X509Certificate theCert = cert.getCertificateMaterial();
		if (theCert != null) {
			try {
				np.addParam("KEY_DATA", EncryptionManager.getInstance().encrypt(theCert.getEncoded()));
			} catch (EncryptionException e) {
				// Encryption failures are traced before being wrapped; encoding failures are
				// wrapped without a trace.
				debug.trace("klmstoreapi", className, methodName, e);
				throw new TklmDataStoreException(e);
			} catch (CertificateEncodingException e) {
				throw new TklmDataStoreException(e);
			}
		}

		// -1 stands for no previous state, and the column is then left out of the insert.
		if (cert.getPreviousState() != -1) {
			np.addParam("PREVSTATE", cert.getPreviousState());
		}
		// Expiry notices are on for a new certificate until it is marked NotToNotify.
		np.addParam("NOTIFY", cert.getNotify() != null ? cert.getNotify().intValue() : KLMCertificate.ToNotify);
		// A negative trusted value leaves TRUSTED out of the insert.
		if (cert.getTrusted() >= 0) {
			np.addParam("TRUSTED", cert.getTrusted());
		}

		// Searches for usable certificates ask for PENDING_TRUST=0, so it is always written. A client
		// certificate given a pending date (a client's certificate waiting for trust) is pending.
		if (cert instanceof KLMClientCertificate && (((KLMClientCertificate) cert).isPending()
				|| ((KLMClientCertificate) cert).getPendingDate() != null)) {
			np.addParam("PENDING_TRUST", 1);
			Date pendingDate = ((KLMClientCertificate) cert).getPendingDate();
			// A certificate marked pending but with no date gets the current time as its pending
			// date.
			np.addParam("PENDING_TRUST_DATE",
					new Timestamp(pendingDate != null ? pendingDate.getTime() : new Date().getTime()));
		} else {
			np.addParam("PENDING_TRUST", 0);
		}

		if (cert.getX509ExtSKI() != null) {
			np.addParam("X509EXT_SKI", cert.getX509ExtSKI());
		}
		if (cert.getSha1PubKeySKI() != null) {
			np.addParam("SHA1PUBKEY_SKI", cert.getSha1PubKeySKI());
		}

		KmipEntityUtils.appendSinglevaluedAttributes(np, cert);

		// Each new row starts at version 0, which create copies back onto the certificate.
		np.addParam("VERSION", 0);

		this.debug.exit("klmstoreapi", className, methodName);
		return np;
	}

	private void addCertStoreRelation(KLMCertificate cert) throws TklmDataStoreException {
		String methodName = "addCertStoreRelation(KLMCertificate)";
		this.debug.entry("klmstoreapi", className, methodName);

		// The relation links alias, key store UUID, certificate UUID and device type; it runs
		// after the insert so the UUID is already set.
		TklmCertStoreRelation relation = new TklmCertStoreRelation();
		relation.setAlias(cert.getAlias());
		relation.setKeyStoreId(cert.getKeyStoreUuid());
		relation.setUuid(cert.getUUID());
		relation.setDeviceType(cert.getDeviceType());
		this.debug.trace("klmstoreapi", className, methodName, relation.toString());
		new CertStoreRelation().create(relation);

		this.debug.exit("klmstoreapi", className, methodName);
	}
}
