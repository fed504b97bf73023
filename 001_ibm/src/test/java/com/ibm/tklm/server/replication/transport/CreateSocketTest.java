/*
 * Sets up TLS material for replication, then sends one encoded backup message from a master-side
 * socket to a clone-side server socket on the loopback address. A self-signed certificate is
 * generated into the default key store as the server subject. It is named in Config as the SSL
 * alias and written into the trust store file, and these steps come before either socket opens.
 * The clone side reads on another thread through a CompletableFuture while the transport sends.
 * The received bytes are then decoded back to the identifier and payload.
 */
package com.ibm.tklm.server.replication.transport;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyStore;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import org.junit.jupiter.api.Test;

import com.ibm.tklm.common.config.Config;
import com.ibm.tklm.common.config.ReplicationConfig;
import com.ibm.tklm.common.util.EncryptionManager;
import com.ibm.tklm.common.vobjects.KLMKeyStore;
import com.ibm.tklm.server.api.KeyStoreService;
import com.ibm.tklm.server.api.ServiceFactory;
import com.ibm.tklm.server.api.spi.impl.APIUtil;
import com.ibm.tklm.server.replication.ReplicationProtocol;
import com.ibm.ws.security.core.ContextManagerFactory;

/**
 * A master ships a backup message to a clone over the replication TLS sockets, both presenting the
 * server certificate named by config.keystore.ssl.certalias and trusting it through the trust store.
 */
class CreateSocketTest {

	@Test
	void backupMessageTravelsOverReplicationTls() throws Exception {
		if (System.getProperty("tklm.config.root") == null) {
			System.setProperty("tklm.config.root", new File("target/test-config").getAbsolutePath());
		}
		com.ibm.crypto.provider.IBMJCE.install();
		// A time-based alias, so each run adds a fresh certificate instead of meeting one from an
		// earlier run.
		String alias = "repl" + System.currentTimeMillis();
		ContextManagerFactory.getInstance().runAsSystem(() -> {
			ServiceFactory.getInstanceService().getSKLMInstance("TIMESTAMP", 5);
			KeyStoreService kss = ServiceFactory.getKeyStoreService();
			if (kss.listKeyStores(null).isEmpty()) {
				File ks = new File(System.getProperty("tklm.config.root"), "defaultKeyStore.jceks");
				kss.addKeyStore(null, ks.getAbsolutePath(), "jceks", "passw0rd".toCharArray(), "defaultKeyStore", null);
			}
			KLMKeyStore keyStore = new KLMKeyStore();
			keyStore.setKeyStoreName("defaultKeyStore");
			ServiceFactory.getCertOperationService().generateSelfSignedCertificate(null, "SSLSERVER", alias, "localhost",
					null, "Acme", null, null, null, "US", 30, keyStore, "RSA");
			return null;
		});
		// Points the SSL alias setting at the new certificate in the same Config instance that the
		// transport is later given.
		Config.getInstance().replace("config.keystore.ssl.certalias", alias);
		// the install step: the server trust store, here trusting the server's own certificate
		File trustFile = new File(EncryptionManager.getKeystoreDir(), "tklmTruststore.jceks");
		KeyStore trust = KeyStore.getInstance("JCEKS");
		// An existing trust store is loaded and extended rather than replaced, so its entries
		// stay; with no file, an empty store is started.
		if (trustFile.exists()) {
			try (InputStream in = new FileInputStream(trustFile)) {
				trust.load(in, com.ibm.tklm.common.keystore.TrustStore.getPassword());
			}
		} else {
			trust.load(null, null);
		}
		// The certificate is read back from the data store by alias and trusted under that same
		// alias.
		trust.setCertificateEntry(alias, APIUtil.getDataStore().getCertificateMaterialByAlias(alias).getCertificateMaterial());
		// Creates the key store directory if missing, since FileOutputStream fails when the parent
		// directory does not exist.
		trustFile.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(trustFile)) {
			trust.store(out, com.ibm.tklm.common.keystore.TrustStore.getPassword());
		}

		// Port 0 lets the system pick a free port, which is read back through getLocalPort below.
		SSLServerSocket server = new CreateServerSocket().openSocket(0, null);
		assertNotNull(server);
		byte[] backup = "backup jar bytes".getBytes("UTF-8");
		// The same protocol class later checks this message's header and decodes its identifier
		// and data.
		byte[] message = new ReplicationProtocol().encodeBackupMessage(backup, "20261212120000_sklm_v2.7.0.3", "pw", true);
		// The accept runs on the common pool, and readFully blocks until exactly message.length
		// bytes arrive. Checked exceptions are wrapped so that the future completes exceptionally
		// and get rethrows them.
		CompletableFuture<byte[]> received = CompletableFuture.supplyAsync(() -> {
			try (Socket s = server.accept()) {
				byte[] in = new byte[message.length];
				new DataInputStream(s.getInputStream()).readFully(in);
				return in;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});

		SSLSocket client = new CreateSocket().openSocket(server.getLocalPort(), InetAddress.getLoopbackAddress());
		assertNotNull(client, "replication socket to the clone");
		// The transport wraps the connected client socket and is driven in this order: init with
		// both config objects, then open, then send.
		ReplicationSSLTransport transport = new ReplicationSSLTransport(client);
		transport.init(ReplicationConfig.getInstance(), Config.getInstance());
		transport.open();
		transport.send(new ReplicationTransportMessage(message));
		// Waits at most 60 seconds for the clone side; a timeout or a read failure on that side
		// fails the test here.
		byte[] in = received.get(60, TimeUnit.SECONDS);
		// Both sockets are closed only after the bytes are in hand.
		transport.close();
		server.close();

		ReplicationProtocol protocol = new ReplicationProtocol();
		// The received bytes must pass the master header check and decode to the same identifier
		// and payload that were encoded.
		assertTrue(protocol.validateHeaderFromReplicationMaster(in));
		assertEquals("20261212120000_sklm_v2.7.0.3", protocol.decodeBackupIdentifierFromMessage(in));
		assertArrayEquals(backup, protocol.decodeBackupDataFromMessage(in));
	}
}
