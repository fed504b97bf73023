/*
 * Checks that the outbound SSL server opens its socket when its key store password comes from the
 * properties passed to init. The test writes an empty key store of the server's type under the
 * server's key store file name in the working folder, refuses to run if that file already exists,
 * and deletes it afterwards.
 */
package com.ibm.tklm.kmip.stub;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class OutboundSSLServerTest {

	@Test
	void keyStorePasswordIsTakenFromTheSettings() throws Exception {
		com.ibm.crypto.provider.IBMJCE.install();
		// the receiver reads its key store from the folder it is started in
		File file = new File(OutboundSSLServer.KEY_STORE_NAME);
		// Fails with the absolute path as the message if the file is already there, so an existing
		// file is never overwritten or deleted.
		assertFalse(file.exists(), file.getAbsolutePath());
		try {
			KeyStore ks = KeyStore.getInstance(OutboundSSLServer.KEY_STORE_TYPE);
			ks.load(null, null);
			try (OutputStream out = new FileOutputStream(file)) {
				ks.store(out, "passw0rd".toCharArray());
			}
			Properties props = new Properties();
			// Port 0 is the value a server socket takes to mean any free port.
			props.setProperty("port", "0");
			props.setProperty("keyStorePassword", "passw0rd");
			OutboundSSLServer server = new OutboundSSLServer();
			server.init(props);
			assertNotNull(server.serverSocket);
			// The socket is closed here because the test never runs the server.
			server.serverSocket.close();
		} finally {
			// finally removes the key store file whether or not init succeeds.
			file.delete();
		}
	}
}
