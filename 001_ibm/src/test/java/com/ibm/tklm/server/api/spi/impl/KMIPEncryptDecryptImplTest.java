package com.ibm.tklm.server.api.spi.impl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.File;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.security.auth.Subject;

import org.junit.jupiter.api.Test;

import com.ibm.tklm.common.vobjects.KLMClient;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.common.vobjects.kmip.EncryptResponse;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Parameters;
import com.ibm.tklm.server.api.ClientService;
import com.ibm.tklm.server.api.KMIPUserSession;
import com.ibm.tklm.server.api.KeyStoreService;
import com.ibm.tklm.server.api.ServiceFactory;
import com.ibm.tklm.server.db.vobjects.KLMClientKeyCertRelation;
import com.ibm.ws.security.common.auth.WSPrincipalImpl;
import com.ibm.ws.security.core.ContextManagerImpl;

class KMIPEncryptDecryptImplTest {

	@Test
	void aes256CbcWithoutIvDecryptsWhatItEncrypts() throws Exception {
		com.ibm.crypto.provider.IBMJCE.install();
		byte[] key = new byte[32];
		for (int i = 0; i < key.length; i++) {
			key[i] = (byte) i;
		}
		byte[] data = "sixteen byte msg".getBytes("UTF-8");
		// mode 1 = CBC, padding 1 = none, no IV given
		byte[] encrypted = KMIPEncryptDecryptImpl.cipherProcess(Cipher.ENCRYPT_MODE, "AES", 1, 1, key, data, null);
		byte[] decrypted = KMIPEncryptDecryptImpl.cipherProcess(Cipher.DECRYPT_MODE, "AES", 1, 1, key, encrypted, null);
		assertArrayEquals(data, decrypted);
	}

	/** Each CBC Encrypt without an IV gets a random one, returned with the data, instead of an all-zero IV. */
	@Test
	void cbcEncryptWithoutIvReturnsTheRandomIvItUsed() throws Exception {
		KLMUserSession admin = consoleUser();
		KLMClient client = new KLMClient();
		client.setName("c" + UUID.randomUUID().toString().substring(0, 8));
		client.setType(KLMClient.TYPE_CLIENT);
		String clientUuid = new ClientService().addClient(client).getUuid();
		KLMClientKeyCertRelation relation = new KLMClientKeyCertRelation();
		relation.setClientUUID(clientUuid);
		relation.setKeyCertUUID("CERT-" + clientUuid);
		new ClientService().addClientKeyCertRelation(relation);
		ServiceFactory.getKMTObjectService().addSymmetricKeyKMTObject(clientUuid, 1, "AES", "256", "enc", "Encrypt_Decrypt");
		String keyUuid = ServiceFactory.getKMTObjectService().getAllKMTObjectsToAClient(clientUuid).getAllObjectsToAClient().get(0).getUuid();
		KMIPUserSession session = new KMIPUserSession("client", null);
		session.setCertUUID("CERT-" + clientUuid);
		byte[] data = "sixteen byte msg".getBytes("UTF-8");
		Parameters cbc = new Parameters(new Parameters.ParametersValue(new Parameters.Mode(1), null, new Parameters.Padding(1), null, null, null));

		EncryptResponse res = new KMIPEncryptDecryptImpl().encrypt(keyUuid, cbc, data, null, session);

		assertNotNull(res.getIvCounterNonce());
		assertEquals(16, res.getIvCounterNonce().length);
		assertFalse(java.util.Arrays.equals(new byte[16], res.getIvCounterNonce()));
		assertArrayEquals(data, new KMIPEncryptDecryptImpl().decrypt(keyUuid, cbc, res.getData(), res.getIvCounterNonce(), session).getData());
		// Each Encrypt with the key gets its own IV
		assertFalse(java.util.Arrays.equals(res.getIvCounterNonce(), new KMIPEncryptDecryptImpl().encrypt(keyUuid, cbc, data, null, session).getIvCounterNonce()));
	}

	private static KLMUserSession consoleUser() throws Exception {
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
		return admin;
	}
}
