/*
 * Checks that the replication config poller starts a clone's listener only once the SSL
 * certificate named in the configuration exists. The test makes sure a default key store exists
 * and points config.keystore.ssl.certalias at a new alias that has no certificate. It writes a
 * replication file with the clone role and a free port, starts the poller, and waits until the
 * poller sleeps after its first pass. It then creates a self-signed certificate under that alias
 * and interrupts the poller to start the next pass. The replication file is deleted in finally.
 */
package com.ibm.tklm.server.replication;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import com.ibm.tklm.common.config.Config;
import com.ibm.tklm.common.util.TKLMUtil;
import com.ibm.tklm.common.vobjects.KLMKeyStore;
import com.ibm.tklm.server.api.KeyStoreService;
import com.ibm.tklm.server.api.ServiceFactory;
import com.ibm.ws.security.core.ContextManagerFactory;

/**
 * A clone whose server certificate does not exist yet gets no listener; once the certificate is
 * there, the next pass of the poller starts it.
 */
class ReplicationConfigPollerTest {

	@Test
	void listenerIsStartedOnlyOnceItsInitSucceeds() throws Exception {
		if (System.getProperty("tklm.config.root") == null) {
			System.setProperty("tklm.config.root", new File("target/test-config").getAbsolutePath());
		}
		com.ibm.crypto.provider.IBMJCE.install();
		// The time-based alias is new on each run, so no certificate can exist for it yet.
		String alias = "poll" + System.currentTimeMillis();
		ContextManagerFactory.getInstance().runAsSystem(() -> {
			ServiceFactory.getInstanceService().getSKLMInstance("TIMESTAMP", 5);
			KeyStoreService kss = ServiceFactory.getKeyStoreService();
			// A key store is added only when none is listed, using the six-argument form with the
			// explicit name defaultKeyStore.
			if (kss.listKeyStores(null).isEmpty()) {
				File ks = new File(System.getProperty("tklm.config.root"), "defaultKeyStore.jceks");
				kss.addKeyStore(null, ks.getAbsolutePath(), "jceks", "passw0rd".toCharArray(), "defaultKeyStore", null);
			}
			return null;
		});
		Config.getInstance().replace("config.keystore.ssl.certalias", alias);
		int port;
		// Port 0 lets the system choose a free port; the socket is closed right away so the
		// listener can bind to that port.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		File file = new File(TKLMUtil.getConfigLocation() + TKLMUtil.REPLICATION_CONFIG_FILE);
		Files.writeString(file.toPath(), "replication.role=clone\nrestore.ListenPort=" + port + "\n");
		try {
			ReplicationStatus rstat = ReplicationStatus.getInstance();
			// replaceExistingInstance gives a fresh poller for this test, and it runs as a daemon
			// so it cannot keep the JVM alive.
			ReplicationConfigPoller poller = ReplicationConfigPoller.replaceExistingInstance();
			poller.setDaemon(true);
			poller.start();
			waitForTheSleepAfterAPass(poller);
			assertFalse(rstat.getListenerRunning(), "listener without its certificate");

			ContextManagerFactory.getInstance().runAsSystem(() -> {
				KLMKeyStore keyStore = new KLMKeyStore();
				keyStore.setKeyStoreName("defaultKeyStore");
				ServiceFactory.getCertOperationService().generateSelfSignedCertificate(null, "SSLSERVER", alias, "localhost",
						null, "Acme", null, null, null, "US", 30, keyStore, "RSA");
				return null;
			});
			// Interrupting cuts the poller's sleep short, so the next pass runs without waiting
			// out its interval.
			poller.interrupt();
			// The loop checks up to 600 times at 100 ms each, about 60 seconds, for the listener
			// to come up.
			for (int i = 0; i < 600 && !rstat.getListenerRunning(); i++) {
				Thread.sleep(100);
			}
			assertTrue(rstat.getListenerRunning(), "listener on the next pass");
			// Replication is stopped so the listener does not outlive the test.
			rstat.stopReplication();
		} finally {
			file.delete();
		}
	}

	/**
	 * TIMED_WAITING is taken to mean the poller has finished a pass and is sleeping. After 600
	 * checks, about 60 seconds, the helper gives up without failing.
	 */
	private static void waitForTheSleepAfterAPass(Thread poller) throws InterruptedException {
		for (int i = 0; i < 600 && poller.getState() != Thread.State.TIMED_WAITING; i++) {
			Thread.sleep(100);
		}
	}
}
