/*
 * Applies changes to a stored certificate row in table KMT_CERT, guarded by an optimistic version
 * check. update rejects a negative version, loads the current row through
 * CertificateMetaDataSearch.lookupForUpdate and refuses requests older than the stored version. It
 * may then rewrite the certificate-store relation, and it writes only the columns that
 * detectChanges finds set, stamping the row with the stored version plus one.
 * updateCertificateMaterial uses the same checks but writes only the key data and a change
 * timestamp. Both methods go through one lazily created shared instance.
 */
package com.ibm.tklm.server.db.dao;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.ConcurrentUpdateException;
import com.ibm.tklm.common.exception.db.dao.InvalidVersionException;
import com.ibm.tklm.common.exception.db.dao.ObjectDoesNotExistException;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.util.EncryptionException;
import com.ibm.tklm.common.util.EncryptionManager;
import com.ibm.tklm.common.vobjects.KLMCertificate;
import com.ibm.tklm.common.vobjects.KLMClientCertificate;
import com.ibm.tklm.server.db.dao.jdbc.NamedParameters;
import com.ibm.tklm.server.db.dao.jdbc.Update;
import com.ibm.tklm.server.db.daokmip.KmipEntityUtils;
import com.ibm.tklm.server.db.vobjects.TklmCertStoreRelation;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.sql.Timestamp;
import java.util.Date;

class CertificateMetaDataUpdate {
	// Attributes
	private KMSDebug debug = KMSDebug.getDebug();
	public static final String className = CertificateMetaDataUpdate.class.getName();
    private static CertificateMetaDataUpdate theInstance = null;

	// Constructor
	private CertificateMetaDataUpdate() {
	}

	/**
	 * Creates the instance on the first call; every later call returns that same object.
	 */
	public static CertificateMetaDataUpdate getInstance() {
		if (theInstance == null) {
			theInstance = new CertificateMetaDataUpdate();
		}
		return theInstance;
	}

	// public methods
	public void update(String uuid, KLMCertificate changes)
	throws TklmDataStoreException {
		String methodName = "update(String, KLMCertificate)";

		// Check for null parameters
		if (changes == null || uuid == null) {
			// A null uuid or null changes ends the call quietly, with no store access and no
			// exception.
			debug.entry("klmstoreapi", className, methodName, new Object[] {"Null parameters"});
			debug.exit("klmstoreapi", className, methodName);
			return;
		}
		debug.entry("klmstoreapi", className, methodName, new Object[] {uuid, changes.toString()});

		// Validate version
		int versionInUpdateRequest = changes.getVersion();
		// Negative versions are rejected before any lookup; version 0 passes.
		if (versionInUpdateRequest < 0) {
			InvalidVersionException ive = new InvalidVersionException();
			ive.setVersion(versionInUpdateRequest);
			throw ive;
		}

		// Verify certificate exists
		KLMCertificate currentCert = lookupCertificateForUpdate(uuid);
		// A null lookup result means no row has this UUID; the exception reports the alias taken
		// from the request, not from the store.
		if (currentCert == null) {
			ObjectDoesNotExistException odnee = new ObjectDoesNotExistException();
			odnee.setObjectType(TklmDataStoreException.OBJECT_TYPE.CERTIFICATE);
			odnee.setObjectName(changes.getAlias());
			odnee.setObjectUUID(uuid);
			throw odnee;
		}

		// Check for concurrent updates.
		int versionInStore = currentCert.getVersion();
		// The request must carry at least the stored version: stored 5 with request 4 throws,
		// while request 5 or 6 passes and both lead to stored version 6.
		if (versionInStore > versionInUpdateRequest) {
			ConcurrentUpdateException cue = new ConcurrentUpdateException();
			cue.setVersionInStore(versionInStore);
			cue.setVersionInUpdateRequest(versionInUpdateRequest);
			throw cue;
		}
		
		// Update the certificate store relation when a device type is given
		// or the certificate is a client certificate.
		int newDeviceType = changes.getDeviceType();
		// The relation step is skipped only for a non-client certificate with a negative device
		// type; a client certificate with device type -1 still updates the relation and passes -1
		// along.
		if (newDeviceType < 0 && !(changes instanceof KLMClientCertificate) ) {
			// no certificate relation change so we can skip that step.
		} else {
			// A fresh lookup supplies the current alias and key store for whichever of them the
			// request leaves null.
			KLMCertificate cert = CertificateMetaDataSearch.getInstance().lookup(uuid);
			
			String certAlias = null;
			if (cert.getAlias() != null)
				certAlias = cert.getAlias().toLowerCase();
			String keyStoreId = cert.getKeyStoreUuid();
			TklmCertStoreRelation csr = new TklmCertStoreRelation();
			

			// The alias is lowercased in both branches, so the relation always receives a
			// lowercase alias.
			if (changes.getAlias() != null)
				csr.setAlias(changes.getAlias().toLowerCase());
			else
				csr.setAlias(certAlias);
			if (changes.getKeyStoreUuid() != null)
				csr.setKeyStoreId(changes.getKeyStoreUuid());
			else
				csr.setKeyStoreId(keyStoreId);
			csr.setUuid(uuid);
			csr.setDeviceType(newDeviceType);
			CertStoreRelationUpdate.getInstance().update(csr);
		}

        // The changes object would be used to update the cache object
		changes.setUUID(uuid);
		
		// detect what needs updating
		NamedParameters updateParams = detectChanges(changes);

		// An empty map means nothing changed, so the row is not written and the version in changes
		// stays as the caller sent it.
		if (updateParams != null && updateParams.size() > 0) {	// we found changes so update the store
			// Increment version and add to parameter list
			int newVersion = versionInStore + 1;
			// The new version comes from the store, not the request: stored 3 with request 7
			// writes 4.
			updateParams.addParam("VERSION", newVersion);

			// Generate filter
			NamedParameters filterParams = new NamedParameters();
			filterParams.addParam("UUID", uuid);

			// Do the update
			Update update = new Update();
			// The row is matched on UUID alone; the version check was done earlier by the lookup.
			update.execute("KMT_CERT", "", updateParams, filterParams);

			// Leaves changes carrying the version now stored, so later updates built from it pass
			// the concurrency check.
			changes.setVersion(newVersion); // once the change is made, we need to have the new version.
		}
		
		// Multivalued attributes are updated even when no single-valued column changed.
		KmipEntityUtils.updateMultivaluedAttributes(changes);
		

		debug.exit("klmstoreapi", className, methodName);
	}

	/**
	 * Writes certMaterial to KEY_DATA unchanged, without the encryption step that detectChanges
	 * applies to certificate material.
	 */
	public void updateCertificateMaterial(String uuid, byte[] certMaterial, int version) 
	throws TklmDataStoreException {
		String methodName = "updateCertificateMaterial(uuid,certMaterial,version)";
		debug.entry("klmstoreapi", className, methodName);

		// Validate version
		if (version < 0) {
			InvalidVersionException ive = new InvalidVersionException();
			ive.setVersion(version);
			throw ive;
		}

		// Verify certificate exists
		KLMCertificate currentCert = lookupCertificateForUpdate(uuid);
		if (currentCert == null) {
			ObjectDoesNotExistException odnee = new ObjectDoesNotExistException();
			odnee.setObjectUUID(uuid);
			odnee.setObjectType(TklmDataStoreException.OBJECT_TYPE.CERTIFICATE);
			throw odnee;
		}

		// Check for concurrent updates.
		int versionInStore = currentCert.getVersion();
		// Same rule as in update: stored 2 with version 1 throws, and version 2 leads to stored
		// version 3.
		if (versionInStore > version) {
			ConcurrentUpdateException cue = new ConcurrentUpdateException();
			cue.setVersionInStore(versionInStore);
			cue.setVersionInUpdateRequest(version);
			throw cue;
		}

		NamedParameters updateParams = new NamedParameters();
		updateParams.addParam("KEY_DATA", certMaterial);
		// The change date is the current server time at the moment the parameters are built.
		updateParams.addParam("LAST_CHANGED_DATE", new Timestamp((new Date()).getTime()));

		// Increment version and add to parameter list
		int newVersion = versionInStore + 1;
		updateParams.addParam("VERSION", newVersion);

		// Generate filter
		NamedParameters filterParams = new NamedParameters();
		filterParams.addParam("UUID", uuid);

		// Do the update
		Update update = new Update();
		update.execute("KMT_CERT", "", updateParams, filterParams);

		debug.exit("klmstoreapi", className, "updateCertificateMaterial(uuid,certMaterial,version)");
	}

	// private methods
	private NamedParameters detectChanges(KLMCertificate changes)
	throws TklmDataStoreException {
		String methodName = "detectChanges(KLMCertificate)";
		debug.entry("klmstoreapi", className, methodName, new Object[] {changes.toString()});

		NamedParameters np = new NamedParameters();
		// Each field is written only when set: null, a negative trust value or previous state -1
		// means leave that column alone, so trust 0 is a real value.
		if (changes.getHashValue() != null) {
			np.addParam("HASHVALUE", changes.getHashValue());
		}
		if (changes.getNotify() != null) {
			np.addParam("NOTIFY", changes.getNotify().intValue());
		}
		if (changes.getTrusted() >= 0) {
			np.addParam("TRUSTED", changes.getTrusted());
		}
		if (changes.getDescription() != null) {
			np.addParam("DESCRIPTION", changes.getDescription());
		}
		// The empty-key-data flag wins over certificate material; KEY_DATA is set to SQL NULL even
		// if material is present.
		if (changes.getEmptyKeyData()) {
			// Clear the data
			np.addNullParam("KEY_DATA");
		} else {
			X509Certificate theCert = changes.getCertificateMaterial();
			if (theCert != null) {
				try {
					byte[] encrypted = null;
					try {
						// The DER encoding is encrypted before storage; an encryption failure is
						// traced and wrapped, and a CertificateException from getEncoded is
						// wrapped by the outer catch.
						encrypted = EncryptionManager.getInstance().encrypt(theCert.getEncoded());
					} catch (EncryptionException e) {
						debug.trace("klmstoreapi",className, methodName, e);
						throw new TklmDataStoreException(e);
					}
					np.addParam("KEY_DATA", encrypted);
				} catch (CertificateException e) {
					throw new TklmDataStoreException(e);
				}
			}
		}
		if (changes.getPreviousState() != -1) {
			np.addParam("PREVSTATE", changes.getPreviousState());
		}
		// Client certificates carry a pending trust flag.
		if (changes instanceof KLMClientCertificate) {
			// Client certificates always add PENDING_TRUST, so for them the map is never empty and
			// every update raises the version.
			if ( ((KLMClientCertificate) changes).isPending() == true ) {
				np.addParam("PENDING_TRUST", 1);
			} else {
				np.addParam("PENDING_TRUST", 0);
			}
		}
		
		// KMIP single-valued attributes go into the same map and are written in the same row
		// update.
		KmipEntityUtils.appendSinglevaluedAttributes(np, changes);
		
		debug.exit("klmstoreapi", className, methodName);
		
		return np;
	}

	private KLMCertificate lookupCertificateForUpdate(String uuid)
	throws TklmDataStoreException {
		String methodName = "lookupCertificateForUpdate(String)";
		debug.entry("klmstoreapi", className, methodName, new Object[] {uuid});

		CertificateMetaDataSearch search = CertificateMetaDataSearch.getInstance();
		KLMCertificate cert = search.lookupForUpdate(uuid);

		debug.exit("klmstoreapi", className, methodName,
				(cert==null) ? null:  "Certificate = " + cert.toString());
		return cert;
	}
  
}
