package com.ibm.tklm.keyserver.ekm;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.util.TKLMUtil;
import com.ibm.tklm.keyserver.ekm.keystore.KeyStoreLoader;

/**
 * The tape-drive key server's state: whether its key stores are initialized and whether its SSL
 * and TCP transports are started (1) or not (0). This build holds no transport implementation or
 * drive protocol, so the transports report not started.
 */
public class EKMServer {

	private static final String CLASS_NAME = EKMServer.class.getName();
	public static final int NOT_STARTED = 0;
	public static final int STARTED = 1;

	private static EKMServer instance = null;
	private final KMSDebug debug = KMSDebug.getDebug();

	private int ekmKeyStoresInitd = NOT_STARTED;
	private int sslTransportStarted = NOT_STARTED;
	private int tcpTransportStarted = NOT_STARTED;

	private EKMServer() {
	}

	/**
	 * The instance is assigned before initKeyStores runs. If that throws, later calls return the
	 * same object, which reports NOT_STARTED.
	 */
	public static synchronized EKMServer getInstance() throws KLMException {
		if (instance == null) {
			instance = new EKMServer();
			instance.initKeyStores();
		}
		return instance;
	}

	public int getEKMKeyStoresInitd() {
		return ekmKeyStoresInitd;
	}

	public int getSslTransportStarted() {
		return sslTransportStarted;
	}

	public int getTcpTransportStarted() {
		return tcpTransportStarted;
	}

	/**
	 * Picks up changed server parameters: re-reads the configuration and drops the key stores,
	 * key managers and trust managers held in memory, so the next use loads them from the new
	 * settings.
	 */
	public synchronized void refreshAll() throws KLMException {
		debug.entry("admin", CLASS_NAME, "refreshAll()");
		// The flag is cleared first, so a failure in any later step leaves the server reported as
		// not initialized.
		ekmKeyStoresInitd = NOT_STARTED;
		// The configuration must be reloaded before the loader is emptied and set up again, so
		// that both use the new settings.
		ServerParameters.getInstance().reloadConfig();
		KeyStoreLoader.getInstance(TKLMUtil.getConfig(), TKLMUtil.getDebug()).removeAll();
		initKeyStores();
		debug.exit("admin", CLASS_NAME, "refreshAll()");
	}

	/**
	 * The key stores count as initialized once the key store loader is set up on the server
	 * configuration.
	 */
	private void initKeyStores() throws KLMException {
		KeyStoreLoader.getInstance(TKLMUtil.getConfig(), TKLMUtil.getDebug());
		ekmKeyStoresInitd = STARTED;
	}
}
