/*
 * Exercises the KMIP console object services in two ways: by direct calls on the KMT object
 * service, and by a REST resource call driven with proxy-built headers and request. Each test
 * first runs consoleUser. It sets the config root, starts the instance, puts the administrator
 * into the caller subject and adds the default key store on a fresh config. Each test then calls
 * newClient for a client of its own to own the objects. The two tests share nothing but the
 * server's data.
 */
package com.ibm.tklm.server.api.spi.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import javax.security.auth.Subject;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.Response;

import org.junit.jupiter.api.Test;

import com.ibm.tklm.common.vobjects.KLMClient;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.common.vobjects.KMTObject;
import com.ibm.tklm.common.vobjects.KMTObjectTypeEnum;
import com.ibm.tklm.server.api.ClientService;
import com.ibm.tklm.server.api.KMTObjectOperationService;
import com.ibm.tklm.server.api.KeyStoreService;
import com.ibm.tklm.server.api.ServiceFactory;
import com.ibm.tklm.server.api.rest.resources.GUIKMTObjectResource;
import com.ibm.ws.security.common.auth.WSPrincipalImpl;
import com.ibm.ws.security.core.ContextManagerImpl;

/** The KMIP console's object generation: symmetric keys and a key pair for a client, counted and listed per client; the count of all objects. */
class KMTObjectServiceImplTest {

	@Test
	void keysGeneratedForAClientAreCountedAndListedByType() throws Exception {
		KLMUserSession admin = consoleUser();
		String clientUuid = newClient();

		KMTObjectOperationService kmt = ServiceFactory.getKMTObjectService();
		// Two AES-256 symmetric keys are added without a session argument, while the key pair call
		// takes the admin session.
		kmt.addSymmetricKeyKMTObject(clientUuid, 2, "AES", "256", "kmt", "Encrypt_Decrypt");
		kmt.addKeyPairKMTObject(admin, clientUuid, 1, "RSA", "kmp", "Sign_Verify");

		// The counts are per type: two symmetric keys, and the single pair counted once through
		// its private half.
		assertEquals(2, kmt.getObjectCountsToAClient(clientUuid, KMTObjectTypeEnum.SYMMETRICKEY).intValue());
		assertEquals(1, kmt.getObjectCountsToAClient(clientUuid, KMTObjectTypeEnum.PRIVATEKEY).intValue());
		List<String> types = new ArrayList<String>();
		for (KMTObject o : kmt.getAllKMTObjectsToAClient(clientUuid).getAllObjectsToAClient()) {
			types.add(o.getTypeName());
		}
		// Listing every object gives four: two symmetric keys plus the public and private halves
		// of the one pair, so a pair shows up here as two objects.
		assertEquals(4, types.size(), types.toString());
		// Type names come back in upper-case underscore form, unlike the display text that the
		// REST reply carries.
		assertTrue(types.contains("SYMMETRIC_KEY") && types.contains("PUBLIC_KEY") && types.contains("PRIVATE_KEY"), types.toString());
	}

	/** GET v2/kmipconsole/listAllKMIPObjects counts the keys when a certificate is among the objects. */
	@Test
	void allObjectsAreCountedWithACertificateAmongThem() throws Exception {
		KLMUserSession admin = consoleUser();
		String clientUuid = newClient();
		ServiceFactory.getKMTObjectService().addSymmetricKeyKMTObject(clientUuid, 1, "AES", "256", "kms", "Encrypt_Decrypt");
		ServiceFactory.getKMTObjectService().addCertificateKMTObject(admin, clientUuid, 1, "RSA", "kmc", "Sign_Verify");

		MultivaluedHashMap<String, String> h = new MultivaluedHashMap<String, String>();
		h.putSingle(HttpHeaders.AUTHORIZATION, "SKLMAuth userAuthId=SKLMAdmin"); // as the console sends it
		// The proxy answers getAcceptableLanguages with an empty list and every other HttpHeaders
		// method with the map h itself.
		HttpHeaders headers = (HttpHeaders) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { HttpHeaders.class },
				(p, m, a) -> m.getName().equals("getAcceptableLanguages") ? Collections.emptyList() : h);
		// The request proxy answers every call with null, so only object-returning methods can be
		// called on it without an exception.
		HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] { HttpServletRequest.class }, (p, m, a) -> null);
		// The resource is built by hand and called directly, with null as its second argument,
		// rather than through a JAX-RS container.
		Response r = new GUIKMTObjectResource(headers, null, request).listAllKMIPObjects();
		assertEquals(200, r.getStatus());
		// The entity is checked only for the display text of a symmetric key; String.valueOf turns
		// a null entity into the text null instead of throwing.
		assertTrue(String.valueOf(r.getEntity()).contains("Symmetric Key"), String.valueOf(r.getEntity()));
	}

	/**
	 * Shared setup: makes sure the config root, crypto provider, server instance and default key
	 * store exist, sets the administrator as caller subject, and returns a session for that user.
	 */
	private static KLMUserSession consoleUser() throws Exception {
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
		// Here listKeyStores is called with the admin session rather than null.
		if (kss.listKeyStores(admin).isEmpty()) {
			File ks = new File(System.getProperty("tklm.config.root"), "defaultKeyStore.jceks");
			kss.addKeyStore(admin, ks.getAbsolutePath(), "jceks", "passw0rd".toCharArray(), "defaultKeyStore", null);
		}
		return admin;
	}

	/**
	 * Makes a client named c plus the first eight characters of a random UUID, so names differ
	 * between calls, and returns the UUID the service gives it.
	 */
	private static String newClient() throws Exception {
		KLMClient client = new KLMClient();
		client.setName("c" + UUID.randomUUID().toString().substring(0, 8));
		client.setType(KLMClient.TYPE_CLIENT);
		return new ClientService().addClient(client).getUuid();
	}
}
