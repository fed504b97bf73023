/*
 * Checks that the key store loader can load a trust store it has never loaded before. Inside
 * runAsSystem the test sets the configuration root, gets the server instance and registers a JCEKS
 * key store. It then rewrites that store's recorded location to its file URL, points the loader's
 * configuration at the store, and asks the loader for the trust store.
 */
package com.ibm.tklm.keyserver.ekm.keystore;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.File;
import java.security.PrivilegedExceptionAction;

import org.junit.jupiter.api.Test;

import com.ibm.tklm.common.util.TKLMUtil;
import com.ibm.tklm.common.vobjects.KLMKeyStore;
import com.ibm.tklm.server.api.ServiceFactory;
import com.ibm.tklm.server.api.spi.impl.APIUtil;
import com.ibm.ws.security.core.ContextManagerFactory;

class KeyStoreLoaderTest {

	@Test
	void trustStoreNeverLoadedBeforeIsLoaded() throws Exception {
		ContextManagerFactory.getInstance().runAsSystem((PrivilegedExceptionAction<Object>) () -> {
			if (System.getProperty("tklm.config.root") == null) {
				System.setProperty("tklm.config.root", new File("target/test-config").getAbsolutePath());
			}
			com.ibm.crypto.provider.IBMJCE.install();
			ServiceFactory.getInstanceService().getSKLMInstance("TIMESTAMP", 5);
			File ks = new File(System.getProperty("tklm.config.root"), "defaultKeyStore.jceks");
			ServiceFactory.getKeyStoreService().addKeyStore(null, ks.getAbsolutePath(), "jceks", "passw0rd".toCharArray(), "defaultKeyStore", null);
			// recorded at its file URL, which the loader opens as given
			KLMKeyStore record = APIUtil.getDataStore().getKeyStoreMeta("defaultKeyStore");
			// The change object holds only the version that was read back and the new location;
			// all its other fields stay unset.
			KLMKeyStore location = new KLMKeyStore();
			location.setVersion(record.getVersion());
			location.setKeyStoreLocation(ks.toURI().toString());
			APIUtil.getDataStore().updateKeyStoreMeta(record.getKeyStoreUuid(), location);
			// the loader's trust store name and its property are both the empty string
			TKLMUtil.getConfig().replace("", "defaultKeyStore");
			// The loader is built from the configuration after it has been changed, so it sees the
			// key store's name.
			KeyStoreLoader loader = KeyStoreLoader.getInstance(TKLMUtil.getConfig(), TKLMUtil.getDebug());
			assertNotNull(loader.loadTrustStore(""));
			return null;
		});
	}
}
