package com.ibm.tklm.server.api.spi.impl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.util.UUID;

import javax.crypto.Mac;
import javax.security.auth.Subject;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.ibm.tklm.common.vobjects.KLMClient;
import com.ibm.tklm.common.vobjects.KLMKey;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.common.vobjects.kmip.UsageSet;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Parameters;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.UsageLimits;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.UsageMask;
import com.ibm.tklm.common.vobjects.kmip.attributes.ObjectType.ObjectTypes;
import com.ibm.tklm.server.api.ClientService;
import com.ibm.tklm.server.api.KMIPUserSession;
import com.ibm.tklm.server.api.KeyStoreService;
import com.ibm.tklm.server.api.ServiceFactory;
import com.ibm.tklm.server.api.kmip.KMIP;
import com.ibm.tklm.server.db.vobjects.KLMClientKeyCertRelation;
import com.ibm.ws.security.common.auth.WSPrincipalImpl;
import com.ibm.ws.security.core.ContextManagerImpl;

class KMIPMACImplTest {

	private static String keyUuid;
	private static KMIPUserSession session;
	private static final Parameters HMAC_SHA256 = new Parameters(new Parameters.ParametersValue(null, null, null, null, null,
			new Parameters.Crypto(KMIP.ALGORITHM_HMAC_SHA256)));

	/** A key of a KMIP client that may generate MACs. */
	@BeforeAll
	static void macKey() throws Exception {
		if (System.getProperty("tklm.config.root") == null) {
			System.setProperty("tklm.config.root", new File("target/test-config").getAbsolutePath());
		}
		com.ibm.crypto.provider.IBMJCE.install();
		ServiceFactory.getInstanceService().getSKLMInstance("TIMESTAMP", 5);
		Subject caller = new Subject();
		caller.getPrincipals().add(new WSPrincipalImpl("SKLMAdmin"));
		ContextManagerImpl.setCallerSubject(caller);
		KLMUserSession admin = new KLMUserSession("SKLMAdmin", false);
		KeyStoreService kss = ServiceFactory.getKeyStoreService();
		if (kss.listKeyStores(admin).isEmpty()) {
			File ks = new File(System.getProperty("tklm.config.root"), "defaultKeyStore.jceks");
			kss.addKeyStore(admin, ks.getAbsolutePath(), "jceks", "passw0rd".toCharArray(), "defaultKeyStore", null);
		}
		KLMClient client = new KLMClient();
		client.setName("c" + UUID.randomUUID().toString().substring(0, 8));
		client.setType(KLMClient.TYPE_CLIENT);
		String clientUuid = new ClientService().addClient(client).getUuid();
		KLMClientKeyCertRelation relation = new KLMClientKeyCertRelation();
		relation.setClientUUID(clientUuid);
		relation.setKeyCertUUID("CERT-" + clientUuid);
		new ClientService().addClientKeyCertRelation(relation);
		ServiceFactory.getKMTObjectService().addSymmetricKeyKMTObject(clientUuid, 1, "AES", "256", "mac", "Encrypt");
		keyUuid = ServiceFactory.getKMTObjectService().getAllKMTObjectsToAClient(clientUuid).getAllObjectsToAClient().get(0).getUuid();
		APIUtil.getKMIPDataStore().modifyAttribute(ObjectTypes.SYMMETRIC_KEY, keyUuid, new UsageMask(UsageSet.CRYPTO_USAGE_MAC_GENERATE));
		session = new KMIPUserSession("client", null);
		session.setCertUUID("CERT-" + clientUuid);
	}

	/** A MAC asked for with HMAC-SHA256 is that HMAC of the data under the key. */
	@Test
	void macWithHmacSha256() throws Exception {
		byte[] data = "some data".getBytes("UTF-8");
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(((KLMKey) ServiceFactory.getKMIPService().get(keyUuid, session)).getKeyMaterial());

		assertArrayEquals(mac.doFinal(data), new KMIPMACImpl().mac(keyUuid, HMAC_SHA256, data, session).getData());
	}

	/** Each MAC takes its share from the key's usage limits. */
	@Test
	void macReducesUsageLimits() throws Exception {
		APIUtil.getKMIPDataStore().addAttribute(ObjectTypes.SYMMETRIC_KEY, keyUuid, new UsageLimits(UsageLimits.Type.BYTE, 100L, 100L));

		new KMIPMACImpl().mac(keyUuid, HMAC_SHA256, new byte[40], session);

		assertEquals(80L, ((KLMKey) ServiceFactory.getKMIPService().get(keyUuid, session)).getUsageLimits().getValue().getCurrent());
	}
}
