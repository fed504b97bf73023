package com.ibm.tklm.kmip.stub;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class TKLMSSLServerTest {

	@Test
	void startWithoutServerCertificateLeavesListenerDown() throws Exception {
		// This falls back to the unpacked test config when the build has not set the property.
		if (System.getProperty("tklm.config.root") == null) {
			System.setProperty("tklm.config.root", new File("target/test-config").getAbsolutePath());
		}
		com.ibm.crypto.provider.IBMJCE.install();
		// a new install: the start must go on, the listener stays down until a server certificate exists
		new TKLMSSLServer().init(new Properties());
		// getStatus is static, so it reports the listener state for the class, not for this one
		// instance.
		assertFalse(TKLMSSLServer.getStatus());
	}
}
