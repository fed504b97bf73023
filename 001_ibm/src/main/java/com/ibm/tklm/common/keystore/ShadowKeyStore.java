package com.ibm.tklm.common.keystore;

import com.ibm.tklm.common.debug.KMSDebug;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;

/**
 * The key server's view of a key store: entries are read and changed in the in-memory key store,
 * and writing it to its file can be batched. With a batch size of 0 nothing is batched and
 * store() leaves the writing to the caller; otherwise the file is written once batchSize changes
 * are pending or updateTimer milliseconds have passed since the last write, and at flush().
 */
public class ShadowKeyStore {

	private static final String CLASS_NAME = ShadowKeyStore.class.getName();

	private final KMSDebug debug = KMSDebug.getDebug();

	private final int batchSize;
	private final long updateTimer;
	private final String location;
	private KeyStore keyStore;
	private char[] password;
	private int pendingWrites = 0;
	/**
	 * The clock starts at construction, so a timer-driven write happens no sooner than updateTimer
	 * ms after the shadow is made.
	 */
	private long lastWrite = System.currentTimeMillis();
	private boolean updatePending = false;

	ShadowKeyStore(int batchSize, long updateTimer, String location, KeyStore keyStore, char[] password) {
		this.batchSize = batchSize;
		this.updateTimer = updateTimer;
		this.location = location;
		this.keyStore = keyStore;
		this.password = password;
	}

	/**
	 * Takes over the key store as it now is; pending writes are written first.
	 */
	public synchronized void update(KeyStore keyStore) throws IOException, GeneralSecurityException {
		// Flushing before the swap writes the pending changes of the old key store. With the same
		// object nothing is written; only the pending mark is cleared.
		if (this.keyStore != keyStore) {
			flush();
			this.keyStore = keyStore;
		}
		this.updatePending = false;
	}

	/**
	 * Notes that the key store changed outside; the next update() takes it over.
	 */
	public synchronized void updatePending() {
		this.updatePending = true;
	}

	public synchronized boolean containsAlias(String alias) throws KeyStoreException {
		return this.keyStore.containsAlias(alias);
	}

	public synchronized Enumeration<String> aliases() throws KeyStoreException {
		// The aliases are copied under the lock, so a caller can walk them while other threads add
		// or delete entries.
		return Collections.enumeration(new ArrayList<String>(Collections.list(this.keyStore.aliases())));
	}

	public synchronized boolean isKeyEntry(String alias) throws KeyStoreException {
		return this.keyStore.isKeyEntry(alias);
	}

	public synchronized boolean isCertificateEntry(String alias) throws KeyStoreException {
		return this.keyStore.isCertificateEntry(alias);
	}

	public synchronized Key getKey(String alias, char[] password) throws GeneralSecurityException {
		return this.keyStore.getKey(alias, password);
	}

	public synchronized Certificate getCertificate(String alias) throws KeyStoreException {
		return this.keyStore.getCertificate(alias);
	}

	public synchronized Certificate[] getCertificateChain(String alias) throws KeyStoreException {
		return this.keyStore.getCertificateChain(alias);
	}

	public synchronized void setKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
		this.keyStore.setKeyEntry(alias, key, password, chain);
	}

	public synchronized void setCertificateEntry(String alias, X509Certificate cert) throws KeyStoreException {
		this.keyStore.setCertificateEntry(alias, cert);
	}

	public synchronized void deleteEntry(String alias) throws KeyStoreException {
		this.keyStore.deleteEntry(alias);
	}

	/**
	 * Protects every key entry with the new password, which from now on also protects the file.
	 */
	public synchronized void changePassword(char[] oldPassword, char[] newPassword) throws GeneralSecurityException {
		// Only key entries carry a password; certificate entries are left as they are. Nothing is
		// written here: the file gets the new password at the next flush().
		for (String alias : Collections.list(this.keyStore.aliases())) {
			if (this.keyStore.isKeyEntry(alias)) {
				Key key = this.keyStore.getKey(alias, oldPassword);
				this.keyStore.setKeyEntry(alias, key, newPassword, this.keyStore.getCertificateChain(alias));
			}
		}
		this.password = newPassword.clone();
	}

	/**
	 * Records a change to be written. Returns false when writing is not batched, so the caller
	 * writes the key store itself; true when this shadow writes it (now or later).
	 */
	public synchronized boolean store(String keystoreId, char[] password) throws IOException, GeneralSecurityException {
		// With batching off, or no file to write, nothing is counted and the caller must write the
		// key store itself.
		if (this.batchSize <= 0 || this.location == null) {
			return false;
		}
		// A null password keeps the one the file is already written with.
		if (password != null) {
			this.password = password.clone();
		}
		this.pendingWrites++;
		// The timer is checked only here and nothing writes on its own. Example: batchSize 5,
		// updateTimer 60000: the fifth store() writes, or an earlier one once 60 s have passed
		// since the last write. An updateTimer of 0 writes on every call.
		if (this.pendingWrites >= this.batchSize || System.currentTimeMillis() - this.lastWrite >= this.updateTimer) {
			flush();
		}
		return true;
	}

	/**
	 * Writes pending changes to the key store file.
	 */
	public synchronized void flush() throws IOException, GeneralSecurityException {
		if (this.pendingWrites == 0) {
			return;
		}
		debug.trace("keystore", CLASS_NAME, "flush()", "writing " + this.pendingWrites + " change(s) to " + this.location);
		// FileOutputStream empties the file before the new content is written.
		OutputStream out = new FileOutputStream(this.location);
		try {
			this.keyStore.store(out, this.password);
		} finally {
			out.close();
		}
		// The count is reset only after a successful write, so after a failure the changes stay
		// pending and the next store() or flush() tries again.
		this.pendingWrites = 0;
		this.lastWrite = System.currentTimeMillis();
	}
}
