/*
 * Merges the certificates of an older trust store file into a target trust store file through a
 * single shared instance. migrateTruststore returns after a trace message unless both paths name
 * existing regular files, then calls copyCertsFromTKLMToSKLM, which loads both stores as JCEKS
 * with the same server trust store password and snapshots the target's certificates with
 * loadAllSKLMCerts. Each source certificate that sklmCertPresent does not find in that snapshot is
 * added to the target, which is written back to its file after every addition.
 */
package com.ibm.sklm.server.export;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

public final class TrustStoreMigrationHandler {
	private static String CLASS_NAME ="TrustStoreMigrationHandler";
	KMSDebug debug = KMSDebug.getInstance();
	private static TrustStoreMigrationHandler trustStoreMigrationHandler = new TrustStoreMigrationHandler();

	public static TrustStoreMigrationHandler getInstance() {
		return trustStoreMigrationHandler;
	}

	// the server trust store password (the placeholder here stood for it)
	private static final String TRUST_STORE_PWD = new String(com.ibm.tklm.common.keystore.TrustStore.getPassword());
	private static final String DEFAULT_KEYSTORE_TYPE = "JCEKS";

	public void migrateTruststore(String targetSklmFile, String originalTklmFile) throws KLMException {

		File tklmTSFile = new File(originalTklmFile);
		if (!tklmTSFile.isFile()) {
			debug.trace("all",CLASS_NAME,"migrateTruststore","The path " + originalTklmFile + " is not present or invalid.");
			return;
		}
		
		File sklmTSFile= new File(targetSklmFile);		
		if (!sklmTSFile.isFile()) {
			debug.trace("all",CLASS_NAME,"migrateTruststore","The path " + targetSklmFile + " is not present or invalid.");
			return;
		}

		// copy cert from TKLM TS store to SKLM TS store
		copyCertsFromTKLMToSKLM(tklmTSFile, sklmTSFile);

	}

	private String keystoreType = DEFAULT_KEYSTORE_TYPE;

	private void copyCertsFromTKLMToSKLM(File tklmTSFile, File sklmTSFile) throws KLMException {

		FileInputStream tklmFis = null;
		FileInputStream sklmFis = null;
		
		try {
			KeyStore tklmKS = KeyStore.getInstance(keystoreType);
			tklmFis = new FileInputStream(tklmTSFile);
			tklmKS.load(tklmFis, TRUST_STORE_PWD.toCharArray());

			KeyStore sklmKS = KeyStore.getInstance(keystoreType);
			sklmFis = new FileInputStream(sklmTSFile);
			sklmKS.load(sklmFis, TRUST_STORE_PWD.toCharArray());

			// The snapshot is taken once, before the loop, so certificates added below are not
			// part of it.
			X509Certificate[] sklmCerts = loadAllSKLMCerts(sklmKS);

			// scan through all the tklm certs and add them to SKLM TS keystore if not
			// present already
			Enumeration<String> aliases = tklmKS.aliases();
			while (aliases.hasMoreElements()) {

				String alias = aliases.nextElement();
				X509Certificate cert = (X509Certificate) tklmKS.getCertificate(alias);

				if (!sklmCertPresent(cert, sklmCerts)) {

					// An alias already taken in the target gets "_1" appended, e.g. "ca" becomes
					// "ca_1", so the entry under the original alias is not overwritten.
					if (sklmKS.containsAlias(alias)) {
						alias += "_1";
					}

					sklmKS.setCertificateEntry(alias, cert);

					// Store back the jceks keystore 
					FileOutputStream sklmFos = new FileOutputStream(sklmTSFile);
					try {
						sklmKS.store(sklmFos, TRUST_STORE_PWD.toCharArray());
					} finally {
						sklmFos.close();
					}
				} else {
					debug.trace("all",CLASS_NAME,"copyCertsFromTKLMToSKLM","Certificate no. " + cert.getSerialNumber() + " issued by "
							+ cert.getIssuerX500Principal().getName() + " is already present in the store");
				}
			}

		} catch (Exception e) {
			throw new KLMException(e);
		}
		finally {
			// Errors while closing are wrapped in KLMException just like load and store errors.
			try {
				if (tklmFis != null) {
					tklmFis.close();
				}
				
				if (sklmFis != null) {
					sklmFis.close();
				}
			}
			catch (Exception e) {
				throw new KLMException(e);
			}
		}
	}

	/**
	 * A certificate counts as present only when both its serial number and its issuer
	 * distinguished name string match a single entry; equal serials from different issuers are
	 * treated as different certificates.
	 */
	private boolean sklmCertPresent(X509Certificate cert, X509Certificate[] sklmCerts) {
		for (int i = 0; i < sklmCerts.length; i++) {
			X509Certificate existingCert = sklmCerts[i];
			if (existingCert.getSerialNumber().compareTo(cert.getSerialNumber()) == 0) {
				if (existingCert.getIssuerX500Principal().getName()
						.equals(cert.getIssuerX500Principal().getName())) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Key entries also yield a certificate here, the first of their chain, as
	 * KeyStore.getCertificate does; each is cast to X509Certificate, so any other certificate type
	 * fails the whole copy.
	 */
	private X509Certificate[] loadAllSKLMCerts(KeyStore ks) throws Exception {

		List<X509Certificate> certs = new ArrayList<X509Certificate>();
		Enumeration<String> aliases = ks.aliases();
		while (aliases.hasMoreElements()) {

			String alias = aliases.nextElement();
			Certificate cert = ks.getCertificate(alias);

			certs.add((X509Certificate) cert);
		}

		return certs.toArray(new X509Certificate[0]);
	}

}
