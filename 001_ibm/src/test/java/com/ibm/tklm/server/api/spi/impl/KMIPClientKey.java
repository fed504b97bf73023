/*
 * Builds, in one constructor run, a KMIP client with a key that tests can use through the two
 * public fields. It sets the config root if unset, installs the crypto provider, starts the
 * instance, makes the admin the caller and adds the default key store if none exists. It then adds
 * a client with a random name, ties it to a certificate UUID formed as CERT- plus the client UUID,
 * creates the key for it, and opens a KMIP session carrying that same certificate UUID.
 */
package com.ibm.tklm.server.api.spi.impl;

import java.io.File;
import java.util.UUID;

import javax.security.auth.Subject;

import com.ibm.tklm.common.vobjects.KLMClient;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.server.api.ClientService;
import com.ibm.tklm.server.api.KMIPUserSession;
import com.ibm.tklm.server.api.KeyStoreService;
import com.ibm.tklm.server.api.ServiceFactory;
import com.ibm.tklm.server.db.vobjects.KLMClientKeyCertRelation;
import com.ibm.ws.security.common.auth.WSPrincipalImpl;
import com.ibm.ws.security.core.ContextManagerImpl;

/** A new KMIP client, known by its certificate, with one AES-256 key in the default key store. */
public class KMIPClientKey {

	/**
	 * UUID of the first object listed for the client, which is the key created in the constructor.
	 */
	public final String keyUuid;
	/**
	 * Session whose certificate UUID matches the relation stored for the client.
	 */
	public final KMIPUserSession session;

	public KMIPClientKey(String alias, String usage) throws Exception {
		if (System.getProperty("tklm.config.root") == null) {
			System.setProperty("tklm.config.root", new File("target/test-config").getAbsolutePath());
		}
		com.ibm.crypto.provider.IBMJCE.install();
		ServiceFactory.getInstanceService().getSKLMInstance("TIMESTAMP", 5);
		Subject caller = new Subject();
		caller.getPrincipals().add(new WSPrincipalImpl("SKLMAdmin"));
		// The caller subject holds only the admin principal, and it stays set after the
		// constructor returns.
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
		// The certificate UUID is derived from the client UUID, so each client gets its own.
		relation.setKeyCertUUID("CERT-" + clientUuid);
		new ClientService().addClientKeyCertRelation(relation);
		// Creates one object (count 1) with algorithm AES and length 256, under the alias and
		// usage passed in.
		ServiceFactory.getKMTObjectService().addSymmetricKeyKMTObject(clientUuid, 1, "AES", "256", alias, usage);
		// get(0) takes the first object listed for the new client.
		keyUuid = ServiceFactory.getKMTObjectService().getAllKMTObjectsToAClient(clientUuid).getAllObjectsToAClient().get(0).getUuid();
		session = new KMIPUserSession("client", null);
		// Setting the same CERT- value links this session to the client through the relation added
		// above.
		session.setCertUUID("CERT-" + clientUuid);
	}
}
