/*
 * Runs the key group manager against a live server instance. One test checks a generated group by
 * name and records which member was served last. The other looks keys and certificates up by alias
 * after their device type has been changed to UNKNOWN. Each test runs inside runAsSystem and first
 * calls defaultKeyStore, which sets the configuration root if it is unset, gets the server
 * instance, and registers a JCEKS key store only when none is listed. Group names carry the
 * current time in milliseconds, so repeated runs against one configuration do not collide.
 */
package com.ibm.tklm.keyserver.ekm.keygroups;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.security.PrivilegedExceptionAction;
import java.util.Collection;

import org.junit.jupiter.api.Test;

import com.ibm.tklm.common.util.TKLMUtil;
import com.ibm.tklm.common.vobjects.KLMCertificate;
import com.ibm.tklm.common.vobjects.KLMDeviceType;
import com.ibm.tklm.common.vobjects.KLMKey;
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
		ContextManagerFactory.getInstance().runAsSystem((PrivilegedExceptionAction<Object>) () -> {
			defaultKeyStore();
			String groupName = "tape" + System.currentTimeMillis();
			// The 2 asked for here is what lets getKeyIDs().get(1) further down find a second key
			// in the group.
			ServiceFactory.getKeyOperationService().generateKeyGroup(null, "LTO", groupName, "tap", 2, "defaultKeyStore");

			// validateGroup must be true for the new name and false for the same name with an
			// extra character; the two null arguments are passed as given.
			KeyGroupManager manager = KeyGroupManager.getInstance(TKLMUtil.getConfig(), APIUtil.getAudit(), ServerParameters.getInstance());
			assertTrue(manager.validateGroup(groupName, null, null));
			assertFalse(manager.validateGroup(groupName + "x", null, null));

			// Index 1 counts from zero, so the stored group must afterwards name its second key ID
			// as the last active member.
			manager.updateLastKeyServed(groupName, "drive", 1);
			KLMKeyGroup template = new KLMKeyGroup();
			template.setGroupName(groupName);
			// The group is looked up by a template that holds only its name; the cast is needed
			// because getGroup returns a wider type.
			KLMKeyGroup group = (KLMKeyGroup) ServiceFactory.getGroupService().getGroup(null, template);
			assertEquals(group.getKeyIDs().get(1), group.getLastActiveMember());
			return null;
		});
	}

	@Test
	void keyFoundByAliasIsLookedUpForAClientOfNoDeviceType() throws Exception {
		ContextManagerFactory.getInstance().runAsSystem((PrivilegedExceptionAction<Object>) () -> {
			defaultKeyStore();
			String groupName = "tape" + System.currentTimeMillis();
			ServiceFactory.getKeyOperationService().generateKeyGroup(null, "LTO", groupName, "tcl", 1, "defaultKeyStore");
			KLMKeyGroup template = new KLMKeyGroup();
			template.setGroupName(groupName);
			KLMKeyGroup group = (KLMKeyGroup) ServiceFactory.getGroupService().getGroup(null, template);

			// This is the alias of the group's only key, and it is what getKey is asked for below.
			String alias = ServiceFactory.getKeyOperationService().searchKey(null, group.getKeyIDs().get(0)).getAlias();
			KeyGroupManager manager = KeyGroupManager.getInstance(TKLMUtil.getConfig(), APIUtil.getAudit(), ServerParameters.getInstance());
			assertDoesNotThrow(() -> manager.getKey(alias, null, "192.0.2.1"));

			// This key object holds only the UNKNOWN device type ordinal and is passed to
			// updateKey as the change to apply to the first key.
			KLMKey unknown = new KLMKey();
			unknown.setDeviceType(KLMDeviceType.DefaultDeviceType.UNKNOWN.ordinal());
			ServiceFactory.getKeyOperationService().updateKey(null, group.getKeyIDs().get(0), unknown);
			// The same lookup must still not throw once the key's device type is UNKNOWN.
			assertDoesNotThrow(() -> manager.getKey(alias, null, "192.0.2.1"));

			KLMKeyStore keyStore = new KLMKeyStore();
			keyStore.setKeyStoreName("defaultKeyStore");
			String certAlias = "c" + System.currentTimeMillis();
			// A self-signed certificate is generated in the same store, and its device type is
			// then set to UNKNOWN in the same way as the key's.
			ServiceFactory.getCertOperationService().generateSelfSignedCertificate(null, "3592", certAlias, "drive cert", null, "Acme", null, null, null, null, 30, keyStore, "RSA");
			KLMCertificate unknownCert = new KLMCertificate();
			unknownCert.setDeviceType(KLMDeviceType.DefaultDeviceType.UNKNOWN.ordinal());
			// updateCertificate takes the certificate's UUID, not its alias, so the UUID is found
			// by searching for the alias first.
			String certUuid = ServiceFactory.getCertOperationService().searchCertificate(null, certAlias, keyStore).getUUID();
			ServiceFactory.getCertOperationService().updateCertificate(null, certUuid, unknownCert);
			assertDoesNotThrow(() -> manager.getKey(certAlias, null, "192.0.2.1"));
			return null;
		});
	}

	private static void defaultKeyStore() throws Exception {
		if (System.getProperty("tklm.config.root") == null) {
			System.setProperty("tklm.config.root", new File("target/test-config").getAbsolutePath());
		}
		com.ibm.crypto.provider.IBMJCE.install();
		ServiceFactory.getInstanceService().getSKLMInstance("TIMESTAMP", 5);
		KeyStoreService kss = ServiceFactory.getKeyStoreService();
		Collection<KLMKeyStore> stores = kss.listKeyStores(null);
		// A null list and an empty list both count as no key store, so the store is added once and
		// later tests reuse it.
		if (stores == null || stores.isEmpty()) {
			File ks = new File(System.getProperty("tklm.config.root"), "defaultKeyStore.jceks");
			kss.addKeyStore(null, ks.getAbsolutePath(), "jceks", "passw0rd".toCharArray(), "defaultKeyStore", null);
		}
	}
}
