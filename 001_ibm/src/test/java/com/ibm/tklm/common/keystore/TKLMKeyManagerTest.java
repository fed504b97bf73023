/*
 * Checks that a key manager built over the server keystore picks, unlocks and presents a freshly
 * generated self-signed server certificate. The test method sets the config root and crypto
 * provider, brings up the instance, then runs check() as the system identity. check() registers
 * the default keystore when none is listed, generates a certificate under a time-stamped alias and
 * questions the key manager about that alias.
 */
package com.ibm.tklm.common.keystore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.File;
import java.util.Collection;

import org.junit.jupiter.api.Test;

import com.ibm.tklm.common.vobjects.KLMDeviceType;
import com.ibm.tklm.common.vobjects.KLMKeyStore;
import com.ibm.tklm.server.api.KeyStoreService;
import com.ibm.tklm.server.api.ServiceFactory;
import com.ibm.ws.security.core.ContextManagerFactory;

class TKLMKeyManagerTest {

	@Test
	void presentsTheServerCertificateFromTheKeyStore() throws Exception {
		// The root is set only when absent, so a value given on the command line wins.
		if (System.getProperty("tklm.config.root") == null) {
			System.setProperty("tklm.config.root", new File("target/test-config").getAbsolutePath());
		}
		com.ibm.crypto.provider.IBMJCE.install();
		ServiceFactory.getInstanceService().getSKLMInstance("TIMESTAMP", 5);
		// The callback returns null only because the test needs no result from it.
		ContextManagerFactory.getInstance().runAsSystem(() -> {
			check();
			return null;
		});
	}

	private void check() throws Exception {
		KeyStoreService kss = ServiceFactory.getKeyStoreService();
		Collection<KLMKeyStore> stores = kss.listKeyStores(null);
		if (stores == null || stores.isEmpty()) {
			File ks = new File(System.getProperty("tklm.config.root"), "defaultKeyStore.jceks");
			kss.addKeyStore(null, ks.getAbsolutePath(), "jceks", "passw0rd".toCharArray(), "defaultKeyStore", null);
		}
		KLMKeyStore store = kss.getKeyStoreByName(null, "defaultKeyStore");
		// The current time in the alias keeps each run from meeting a certificate left by an
		// earlier one.
		String alias = "tlssrv" + System.currentTimeMillis();
		ServiceFactory.getCertOperationService().generateSelfSignedCertificate(null,
				KLMDeviceType.DefaultDeviceType.SSL.getDeviceTypeName(), alias, "localhost", null, "Test", null, null,
				null, "US", 365, store, "RSA");

		TKLMKeyManager km = new TKLMKeyManager(null, store.getKeyStorePwd(), alias);
		assertEquals(alias, km.chooseServerAlias("RSA", null, null));
		assertNotNull(km.getPrivateKey(alias));
		// The expected subject is built from the localhost, Test and US arguments passed above, in
		// the comma-joined form getName() returns.
		assertEquals("CN=localhost,O=Test,C=US", km.getCertificateChain(alias)[0].getSubjectX500Principal().getName());
	}
}
