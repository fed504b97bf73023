package com.ibm.tklm.keyserver.ekm.keygroups;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.security.PrivilegedExceptionAction;
import java.util.Collection;

import org.junit.jupiter.api.Test;

import com.ibm.tklm.common.util.TKLMUtil;
import com.ibm.tklm.common.vobjects.KLMKeyGroup;
import com.ibm.tklm.common.vobjects.KLMKeyStore;
import com.ibm.tklm.keyserver.ekm.ServerParameters;
import com.ibm.tklm.server.api.KeyStoreService;
import com.ibm.tklm.server.api.ServiceFactory;
import com.ibm.tklm.server.api.spi.impl.APIUtil;
import com.ibm.ws.security.core.ContextManagerFactory;

class KeyGroupManagerTest {

	@Test
	void keyGroupIsValidAndLastKeyServedIsRecorded() throws Exception {
		// This falls back to the unpacked test config when the build has not set the property.
		if (System.getProperty("tklm.config.root") == null) {
			System.setProperty("tklm.config.root", new File("target/test-config").getAbsolutePath());
		}
		com.ibm.crypto.provider.IBMJCE.install();
		// The cast makes the lambda a PrivilegedExceptionAction, so the service calls inside may
		// throw checked exceptions.
		ContextManagerFactory.getInstance().runAsSystem((PrivilegedExceptionAction<Object>) () -> {
			ServiceFactory.getInstanceService().getSKLMInstance("TIMESTAMP", 5);
			KeyStoreService kss = ServiceFactory.getKeyStoreService();
			Collection<KLMKeyStore> stores = kss.listKeyStores(null);
			// A fresh database has no keystore, so the default one is registered for the group's
			// keys.
			if (stores == null || stores.isEmpty()) {
				File ks = new File(System.getProperty("tklm.config.root"), "defaultKeyStore.jceks");
				kss.addKeyStore(null, ks.getAbsolutePath(), "jceks", "passw0rd".toCharArray(), "defaultKeyStore", null);
			}
			// Groups persist in the database, so the time keeps the name new on every run.
			String groupName = "tape" + System.currentTimeMillis();
			// The group gets two keys; index 1 below is the second one.
			ServiceFactory.getKeyOperationService().generateKeyGroup(null, "LTO", groupName, "tap", 2, "defaultKeyStore");

			KeyGroupManager manager = KeyGroupManager.getInstance(TKLMUtil.getConfig(), APIUtil.getAudit(), ServerParameters.getInstance());
			assertTrue(manager.validateGroup(groupName, null, null));
			// A name one character longer must not match, so validation is by exact name.
			assertFalse(manager.validateGroup(groupName + "x", null, null));

			// Serving index 1 must record the second key ID as the last active member.
			manager.updateLastKeyServed(groupName, "drive", 1);
			KLMKeyGroup template = new KLMKeyGroup();
			template.setGroupName(groupName);
			KLMKeyGroup group = (KLMKeyGroup) ServiceFactory.getGroupService().getGroup(null, template);
			assertEquals(group.getKeyIDs().get(1), group.getLastActiveMember());
			return null;
		});
	}
}
