/*
 * Wraps a JCEKS trust store file kept in the key store directory. The constructor loads it from
 * disk with the shared trust store password, and the getters read certificate entries from the
 * in-memory KeyStore. setCertificate and deleteCertificate change that KeyStore, then call save to
 * rewrite the whole file. Library exceptions are traced and rethrown as KLMException.
 */
package com.ibm.tklm.server.api;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.nls.PropertyResource;
import com.ibm.tklm.common.util.EncryptionManager;
import com.ibm.tklm.server.api.spi.impl.APIUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchProviderException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Map;
import java.util.TreeMap;

public class TrustStore implements KLMResource {

	static final long serialVersionUID = 1L;
	
	/**
	 * Default TKLM truststore file <tt>tklmTruststore.jceks</tt> located in
	 * the keystore directory.
	 */
	public static final String DEFAULT_TKLM_TRUSTSTORENAME = "tklmTruststore.jceks";
	
	/**
	 * Default TKLM truststore java cryptography extension keystore type
	 * <tt>JCEKS</tt>.
	 */
	public static final String DEFAULT_TKLM_TRUSTSTORETYPE = "JCEKS";
	
	/**
	 * Default java cryptography provider name <tt>IBMJCE</tt>.
	 */
	public static final String DEFAULT_PROVIDER            = "IBMJCE";
	
	private static final String CLASS_NAME =
		com.ibm.tklm.server.api.TrustStore.class.getName();
	
	/**
	 * Bundle used to extract NLS messages.
	 */
	private static final PropertyResource nlsMessages =
		new PropertyResource("com.ibm.tklm.messages.");
	
	/**
	 * Tracing facility.
	 */
	private final static KMSDebug debug = APIUtil.getDebug();
	
	/**
	 * Path to truststore.
	 */
	private String                trustStorePath =
		EncryptionManager.getKeystoreDir() + File.separator + DEFAULT_TKLM_TRUSTSTORENAME;
	
	/**
	 * {@link java.security.KeyStore KeyStore} managing access to stored trusted
	 * certificates.
	 */
	private KeyStore              trustStore;
	
	/**
	 * Creates an instance of {@link com.ibm.tklm.server.api.TrustStore}.
	 */
	public TrustStore() throws KLMException {
		
		/*
		 * create an instance for the default truststore file type (JCEKS).
		 */
		try {
			
			// Type and provider are fixed, so a runtime without the IBMJCE provider fails here
			// with NoSuchProviderException.
			trustStore = KeyStore.getInstance(DEFAULT_TKLM_TRUSTSTORETYPE, DEFAULT_PROVIDER);
			
			/*
			 * load this keystore entity with the truststore password.
			 */
			FileInputStream trustStoreFileStream = new FileInputStream(trustStorePath);
			// The file must already exist, because a missing file raises FileNotFoundException,
			// which the IOException branch reports. The password comes from the common keystore
			// TrustStore class, not from this one.
			trustStore.load(trustStoreFileStream, com.ibm.tklm.common.keystore.TrustStore.getPassword());
			trustStoreFileStream.close();
			
		} catch (KeyStoreException ksex) {
			debug.trace("klmapi", CLASS_NAME, "TrustStore",
				"Could not create truststore instance for type: " + DEFAULT_TKLM_TRUSTSTORETYPE);
			throw new KLMException(ksex);
		} catch (NoSuchProviderException nspex) {
			debug.trace("klmapi", CLASS_NAME, "TrustStore",
				"Could not create truststore instance with provider: " + DEFAULT_PROVIDER);
			throw new KLMException(nspex);
		} catch (IOException ioex) {
			debug.trace("klmapi", CLASS_NAME, "TrustStore",
				"Could not open truststore file: " + trustStorePath);
			throw new KLMException(ioex);
		} catch (GeneralSecurityException gsex) {
			// KeyStoreException and NoSuchProviderException extend GeneralSecurityException, so
			// their handlers must stay above this one. This branch catches the rest, such as a
			// NoSuchAlgorithmException or CertificateException from load.
			debug.trace("klmapi", CLASS_NAME, "TrustStore",
				"Key security constraints violated.");
			throw new KLMException(gsex);
		}
		
		if (trustStore == null) {
			throw new KLMException(nlsMessages.getString("CTGKM0518E"));
		}
	}
	
	/**
	 * Writes every entry currently held in memory, so any earlier unsaved change on this instance
	 * is persisted too.
	 */
	public void save() throws KLMException {
		
		/*
		 * write the file with the truststore password.
		 */
		try {
			
			// Opening the output stream truncates the existing file before the store is written.
			FileOutputStream trustStoreFileStream = new FileOutputStream(trustStorePath);
			trustStore.store(trustStoreFileStream, com.ibm.tklm.common.keystore.TrustStore.getPassword());
			trustStoreFileStream.close();
			
		} catch (KeyStoreException ksex) {
			debug.trace("klmapi", CLASS_NAME, "TrustStore",
				"Could not write truststore file of type: " + DEFAULT_TKLM_TRUSTSTORETYPE);
			throw new KLMException(ksex);
		} catch (IOException ioex) {
			debug.trace("klmapi", CLASS_NAME, "TrustStore",
				"Could not open truststore file: " + trustStorePath);
			throw new KLMException(ioex);
		} catch (GeneralSecurityException gsex) {
			debug.trace("klmapi", CLASS_NAME, "TrustStore",
				"Key security constraints violated.");
			throw new KLMException(gsex);
		}
		
		if (trustStore == null) {
			throw new KLMException(nlsMessages.getString("CTGKM0518E"));
		}
	}
	

	@Override
	public String toString() {
		return trustStore.toString();
	}

	/** {@inheritDoc} */
	@Override
	public String getResourceName() {
		return "TKLM internal trust store";
	}
	
	public X509Certificate getCertificate(String alias) throws KLMException {
		try {
			// KeyStore returns null for an unknown alias, so the caller receives null instead of
			// an exception.
			return (X509Certificate) trustStore.getCertificate(alias);
		} catch (KeyStoreException ex) {
			debug.trace("keystore", CLASS_NAME, "getCertificate", ex);
			throw new KLMException(ex);
		}
	}
	
	public Map<String, X509Certificate> getCertificates() throws KLMException {
		// A TreeMap keeps the result sorted by alias.
		Map<String, X509Certificate> map = new TreeMap<String, X509Certificate>();
		
		try {
			for (Enumeration<String> aliases = trustStore.aliases(); aliases.hasMoreElements();) {
				String alias = aliases.nextElement();
				// Only trusted certificate entries are collected; aliases holding key entries are
				// skipped.
				if ( (alias != null) && trustStore.isCertificateEntry(alias) ) {
					map.put(alias, getCertificate(alias));
				}
			}
			return map;
			
		} catch (KeyStoreException ex) {
			debug.trace("keystore", CLASS_NAME, "getCertificates", ex);
			throw new KLMException(ex);
		}
	}
	
	/**
	 * Adds or replaces a trusted certificate under the alias, then persists the store.
	 */
	public void setCertificate(String alias, X509Certificate cert) throws KLMException {
		
		final String METHOD_NAME = "setCertificate";
		boolean existed = false;
		
		try {
			// The entry is set before saving. If the set or save fails, the alias is deleted again
			// so memory does not keep a half-applied entry. An entry that already existed under
			// this alias is left in place.
			existed = trustStore.containsAlias(alias);
			// If the alias already names a key entry, setCertificateEntry throws
			// KeyStoreException; existed is then true, so the handler leaves that entry alone.
			trustStore.setCertificateEntry(alias, cert);
			// save reports its failures as KLMException, which is not a KeyStoreException, so such
			// a failure leaves this method without passing through the handler below.
			save();
		} catch (KeyStoreException ex) {
			debug.trace("keystore", CLASS_NAME, METHOD_NAME, ex);
			try {
				if (!existed) {
					trustStore.deleteEntry(alias);
				}
			} catch (KeyStoreException ex2) {
				debug.trace("keystore", CLASS_NAME, METHOD_NAME, ex2);
			}
			// The caller receives message CTGKM0592E with the alias; the original cause is only
			// traced.
			throw new KLMException("CTGKM0592E", new Object[] {alias});
		}
		
	}
	
	public void deleteCertificate(String alias) throws KLMException {
		
		try {
			// Rejects aliases that are absent or that hold a key entry. This KLMException is not
			// caught by the handler below and reaches the caller directly.
			if ( !trustStore.isCertificateEntry(alias) ) {
				throw new KLMException("CTGKS0536E", new Object[] {alias});
			}
			trustStore.deleteEntry(alias);
			// The entry is removed from memory first, and then the whole file is rewritten.
			save();
		} catch (KeyStoreException ex) {
			debug.trace("keystore", CLASS_NAME, "deleteCertificate",
				"Failed to delete trusted certificate=" + alias);
			throw new KLMException(ex);
		}
	}

}
