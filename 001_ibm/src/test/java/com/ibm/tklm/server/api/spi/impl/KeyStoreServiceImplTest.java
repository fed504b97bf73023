/*
 * Checks that the four-argument addKeyStore names the key store it adds defaultKeyStore. The test
 * sets a configuration root if none is given and installs the IBMJCE provider. Inside a system
 * security context it creates the SKLM instance before the key store service is used.
 */
package com.ibm.tklm.server.api.spi.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.security.PrivilegedExceptionAction;

import org.junit.jupiter.api.Test;

import com.ibm.tklm.server.api.ServiceFactory;
import com.ibm.ws.security.core.ContextManagerFactory;

class KeyStoreServiceImplTest {

	/** The four-argument addKeyStore adds the server's key store under the name defaultKeyStore. */
	@Test
	void shortAddKeyStoreNamesItDefaultKeyStore() throws Exception {
		// target/test-config is used only when no configuration root was supplied, so an outer
		// setting stays in force.
		if (System.getProperty("tklm.config.root") == null) {
			System.setProperty("tklm.config.root", new File("target/test-config").getAbsolutePath());
		}
		com.ibm.crypto.provider.IBMJCE.install();
		ContextManagerFactory.getInstance().runAsSystem((PrivilegedExceptionAction<Object>) () -> {
			// The SKLM instance is set up before the service call, since other server code in
			// these tests depends on an instance id existing.
			ServiceFactory.getInstanceService().getSKLMInstance("TIMESTAMP", 5);
			File ks = new File(System.getProperty("tklm.config.root"), "defaultKeyStore.jceks");
			assertEquals("defaultKeyStore", ServiceFactory.getKeyStoreService()
					.addKeyStore(null, ks.getAbsolutePath(), "jceks", "passw0rd".toCharArray()).getKeyStoreName());
			return null;
		});
	}
}
