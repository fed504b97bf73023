/*
 * Schedules a key-group rollover whose effective date has already passed and waits for the server
 * to apply it. Running as system, it sets up the config root, the JCE provider, the server
 * instance and, if needed, a jceks key store. It then generates a key group and registers the
 * rollover for it. Finally it polls the symmetricKeySet config entry for the device type until
 * that entry names the new group.
 */
package com.ibm.tklm.server.api.spi.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.security.PrivilegedExceptionAction;
import java.util.Collection;
import java.util.Date;

import org.junit.jupiter.api.Test;

import com.ibm.tklm.common.vobjects.KLMKeyGroup;
import com.ibm.tklm.common.vobjects.KLMKeyRollOver;
import com.ibm.tklm.common.vobjects.KLMKeyStore;
import com.ibm.tklm.server.api.ConfigService;
import com.ibm.tklm.server.api.KeyStoreService;
import com.ibm.tklm.server.api.ServiceFactory;
import com.ibm.ws.security.core.ContextManagerFactory;

class ConfigServiceImplRollOverTest {

	@Test
	void dueKeyGroupRollOverFiresAndBecomesLTODefault() throws Exception {
		if (System.getProperty("tklm.config.root") == null) {
			System.setProperty("tklm.config.root", new File("target/test-config").getAbsolutePath());
		}
		com.ibm.crypto.provider.IBMJCE.install();
		ContextManagerFactory.getInstance().runAsSystem((PrivilegedExceptionAction<Object>) () -> {
			ServiceFactory.getInstanceService().getSKLMInstance("TIMESTAMP", 5);
			KeyStoreService kss = ServiceFactory.getKeyStoreService();
			Collection<KLMKeyStore> stores = kss.listKeyStores(null);
			// Both null and empty mean no key store is registered yet, so either case adds one.
			if (stores == null || stores.isEmpty()) {
				File ks = new File(System.getProperty("tklm.config.root"), "defaultKeyStore.jceks");
				kss.addKeyStore(null, ks.getAbsolutePath(), "jceks", "passw0rd".toCharArray(), "defaultKeyStore", null);
			}
			String groupName = "roll" + System.currentTimeMillis();
			KLMKeyGroup group = ServiceFactory.getKeyOperationService()
					.generateKeyGroup(null, "LTO", groupName, "rol", 1, "defaultKeyStore").getKeyGroup();

			// as AutoDefaultRolloverServlet createKeyGroupRollover, with an effective date already due
			KLMKeyRollOver rollOver = new KLMKeyRollOver();
			rollOver.setTargetUuid(group.getUuid());
			// Sixty seconds in the past, so the rollover is already due when it is added.
			rollOver.setEffectiveDate(new Date(System.currentTimeMillis() - 60000));
			rollOver.setType("LTO_DEFAULT_SYSTEM_ROLLOVER");
			rollOver.setDeviceTypeName("LTO");
			ConfigService configService = ServiceFactory.getConfigService();
			configService.addRollOver(null, rollOver);

			Object current = null;
			// Polls up to 100 times with a 100 ms sleep each, giving the rollover about ten
			// seconds; the loop stops early once the entry equals the group name.
			for (int i = 0; i < 100 && !groupName.equals(current); i++) {
				Thread.sleep(100);
				current = configService.getConfigEntry(null, "symmetricKeySet", "LTO");
			}
			assertEquals(groupName, current);
			return null;
		});
	}
}
