package com.ibm.tklm.server.api.spi.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.security.auth.Subject;

import org.junit.jupiter.api.Test;

import com.ibm.tklm.common.vobjects.KLMClient;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.common.vobjects.KMTObject;
import com.ibm.tklm.common.vobjects.KMTObjectTypeEnum;
import com.ibm.tklm.server.api.ClientService;
import com.ibm.tklm.server.api.KMTObjectOperationService;
import com.ibm.tklm.server.api.KeyStoreService;
import com.ibm.tklm.server.api.ServiceFactory;
import com.ibm.ws.security.common.auth.WSPrincipalImpl;
import com.ibm.ws.security.core.ContextManagerImpl;

/** The KMIP console's object generation: symmetric keys and a key pair for a client, counted and listed per client. */
class KMTObjectServiceImplTest {

	@Test
	void keysGeneratedForAClientAreCountedAndListedByType() throws Exception {
		if (System.getProperty("tklm.config.root") == null) {
			System.setProperty("tklm.config.root", new File("target/test-config").getAbsolutePath());
		}
		com.ibm.crypto.provider.IBMJCE.install();
		ServiceFactory.getInstanceService().getSKLMInstance("TIMESTAMP", 5);
		Subject caller = new Subject();
		caller.getPrincipals().add(new WSPrincipalImpl("SKLMAdmin")); // the console user, as the web login sets it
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

		KMTObjectOperationService kmt = ServiceFactory.getKMTObjectService();
		kmt.addSymmetricKeyKMTObject(clientUuid, 2, "AES", "256", "kmt", "Encrypt_Decrypt");
		kmt.addKeyPairKMTObject(admin, clientUuid, 1, "RSA", "kmp", "Sign_Verify");

		assertEquals(2, kmt.getObjectCountsToAClient(clientUuid, KMTObjectTypeEnum.SYMMETRICKEY).intValue());
		assertEquals(1, kmt.getObjectCountsToAClient(clientUuid, KMTObjectTypeEnum.PRIVATEKEY).intValue());
		List<String> types = new ArrayList<String>();
		for (KMTObject o : kmt.getAllKMTObjectsToAClient(clientUuid).getAllObjectsToAClient()) {
			types.add(o.getTypeName());
		}
		assertEquals(4, types.size(), types.toString());
		assertTrue(types.contains("SYMMETRIC_KEY") && types.contains("PUBLIC_KEY") && types.contains("PRIVATE_KEY"), types.toString());
	}
}
