/*
 * Hands out one lazily created key store service, loaded by class name through reflection on the
 * first getInstance call. Each operation names the key store by keystoreId and most name an entry
 * by alias; keys and certificates travel as KLMKey and KLMCertificate values. Writing a key store
 * has its own calls, store and flush, apart from the entry setters and deleters.
 */
package com.ibm.tklm.common.ksinterface;

import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMCertificate;
import com.ibm.tklm.common.vobjects.KLMKey;
import com.ibm.tklm.common.vobjects.KLMKeyStore;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * The key server's access to the key stores (entries, aliases, passwords) that the services use. The implementation is com.ibm.tklm.keyserver.api.KSKeyStoreInterfaceImpl, loaded by name once per JVM.
 */
public abstract class KSKeyStoreInterface {

	private static final String IMPL_CLASS = "com.ibm.tklm.keyserver.api.KSKeyStoreInterfaceImpl";

	private static KSKeyStoreInterface instance = null;

	protected KSKeyStoreInterface() {
	}

	/**
	 * The one instance of the implementation.
	 */
	public static synchronized KSKeyStoreInterface getInstance() throws KLMException {
		if (instance == null) {
			try {
				instance = (KSKeyStoreInterface) Class.forName(IMPL_CLASS).getDeclaredConstructor().newInstance();
			} catch (java.lang.reflect.InvocationTargetException e) {
				// The implementation constructor's own KLMException passes through with its
				// message; other causes are wrapped.
				if (e.getCause() instanceof KLMException) {
					throw (KLMException) e.getCause();
				}
				throw new KLMException(e.getCause());
			} catch (ReflectiveOperationException e) {
				// A missing class, absent no-argument constructor or denied access also becomes a
				// KLMException; instance stays null, so the next call tries again.
				throw new KLMException(e);
			}
		}
		return instance;
	}

	public abstract boolean containsEntry(String keystoreId, String alias) throws KLMException;

	public abstract void deleteEntry(String keystoreId, String alias, char[] password, boolean isKeyServer) throws KLMException;

	/**
	 * Takes a Vector of aliases in one call, with the same password and isKeyServer flag as
	 * deleteEntry.
	 */
	public abstract void deleteEntries(String keystoreId, Vector<String> aliases, char[] password, boolean isKeyServer)
			throws KLMException;

	public abstract KLMKey getKeyEntry(String keystoreId, String alias, char[] password) throws KLMException;

	public abstract KLMCertificate getCertEntry(String keystoreId, String alias) throws KLMException;

	/**
	 * A key entry is set together with its KLMCertificate chain and a password.
	 */
	public abstract void setKeyEntry(String keystoreId, KLMKey klmKey, char[] password, KLMCertificate[] klmCerts,
			boolean isKeyServer) throws IOException, KLMException;

	public abstract void setCertEntry(String keystoreId, KLMCertificate klmCert, char[] password, boolean isKeyServer)
			throws IOException, KLMException;

	public abstract void store(String keystoreId, char[] password) throws IOException, KLMException;

	public abstract boolean isCertificateEntry(String keystoreId, String alias) throws KLMException;

	public abstract boolean isKeyEntry(String keystoreId, String alias) throws KLMException;

	public abstract Enumeration<String> getAliases(String keystoreId) throws KLMException;

	public abstract KLMCertificate[] getCertificateChain(String keystoreId, String alias) throws KLMException;

	public abstract void changePassword(String keystoreId, char[] oldPassword, char[] newPassword) throws KLMException;

	public abstract KLMKeyStore getKLMKeyStore(String keystoreId) throws KLMException;

	/**
	 * flush takes only the keystoreId, unlike store, which also takes a password.
	 */
	public abstract void flush(String keystoreId) throws KLMException;

	/**
	 * Tells the key server that the key store changed outside this interface.
	 */
	public abstract void keystoreChanged() throws KLMException;
}
