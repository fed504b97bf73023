/*
 * Checks that one key generated for the LTO device type into the default key store can be found by
 * its alias and then fetched with its key material by UUID. The whole test runs as the server
 * subject, and a key store is added only when the config has none.
 */
package com.ibm.tklm.server.api.spi.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.File;
import java.security.PrivilegedExceptionAction;
import java.util.Collection;

import org.junit.jupiter.api.Test;

import com.ibm.tklm.common.vobjects.KLMKey;
import com.ibm.tklm.common.vobjects.KLMKeyStore;
import com.ibm.tklm.common.vobjects.KeyOpStatus;
import com.ibm.tklm.server.api.KeyOperationService;
import com.ibm.tklm.server.api.KeyStoreService;
import com.ibm.tklm.server.api.ServiceFactory;
import com.ibm.ws.security.core.ContextManagerFactory;

class KeyOperationServiceImplTest {

	@Test
	void generatedKeyIsStoredAndFound() throws Exception {
		if (System.getProperty("tklm.config.root") == null) {
			System.setProperty("tklm.config.root", new File("target/test-config").getAbsolutePath());
		}
		com.ibm.crypto.provider.IBMJCE.install();
		// as the server's own jobs do: run as the server subject
		ContextManagerFactory.getInstance().runAsSystem((PrivilegedExceptionAction<Object>) () -> {
			ServiceFactory.getInstanceService().getSKLMInstance("TIMESTAMP", 5);
			KeyStoreService kss = ServiceFactory.getKeyStoreService();
			Collection<KLMKeyStore> stores = kss.listKeyStores(null);
			if (stores == null || stores.isEmpty()) {
				File ks = new File(System.getProperty("tklm.config.root"), "defaultKeyStore.jceks");
				kss.addKeyStore(null, ks.getAbsolutePath(), "jceks", "passw0rd".toCharArray(), "defaultKeyStore", null);
			}
			KLMKeyStore keyStore = new KLMKeyStore();
			keyStore.setKeyStoreName("defaultKeyStore");

			KeyOperationService keyService = ServiceFactory.getKeyOperationService();
			// Asks for one key with the alias prefix tst; the status text goes into the failure
			// message so a wrong count shows what the service reported.
			KeyOpStatus status = keyService.generateKeys(null, "LTO", null, "tst", 1, keyStore);
			assertEquals(1, status.getSuccessfulAliasList().size(), status.toString());
			String alias = status.getSuccessfulAliasList().get(0);

			// A search by the exact alias must match this one key only.
			Collection found = keyService.searchKeys(null, alias, keyStore);
			assertEquals(1, found.size());
			KLMKey key = (KLMKey) found.iterator().next();
			assertEquals(alias, key.getAlias());
			// The material comes from a separate call by UUID, and that copy must carry the same
			// alias.
			KLMKey withMaterial = keyService.getKeyWithKeyMaterial(null, key.getUUID());
			assertEquals(alias, withMaterial.getAlias());
			assertNotNull(withMaterial.getKeyMaterial());
			// 32 encoded bytes make a 256-bit key.
			assertEquals(32, withMaterial.getKeyMaterial().getEncoded().length);
			return null;
		});
	}
}
