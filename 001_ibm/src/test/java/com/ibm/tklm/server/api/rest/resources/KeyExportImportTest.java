/*
 * Exports a freshly generated LTO key, wrapped for a new self-signed certificate, to a file under
 * the config root. It then imports that file under a new alias and compares the encoded key
 * material of the two keys. One random eight-character tag is shared by the certificate alias
 * (wrap), the source key (exp), the imported key (imp) and the file name, so runs do not collide.
 * The KLMKeyStore handed to the services carries only its name, which is how the default keystore
 * is addressed.
 */
package com.ibm.tklm.server.api.rest.resources;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.servlet.ServletContext;
import javax.ws.rs.core.Response;

import org.junit.jupiter.api.Test;

import com.ibm.json.java.OrderedJSONObject;
import com.ibm.tklm.common.vobjects.KLMKey;
import com.ibm.tklm.common.vobjects.KLMKeyStore;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.server.api.KeyOperationService;
import com.ibm.tklm.server.api.KeyStoreService;
import com.ibm.tklm.server.api.ServiceFactory;

/** PUT v1/keys/export writes a key wrapped for a certificate; POST v1/keys/import brings it back under a new alias. */
class KeyExportImportTest {

	@Test
	void exportedKeyIsImportedUnderNewAliasWithSameMaterial() throws Exception {
		RestFakes.configRoot();
		com.ibm.crypto.provider.IBMJCE.install();
		ServiceFactory.getInstanceService().getSKLMInstance("TIMESTAMP", 5);
		KeyStoreService kss = ServiceFactory.getKeyStoreService();
		KLMUserSession admin = new KLMUserSession("SKLMAdmin", false);
		if (kss.listKeyStores(admin).isEmpty()) {
			File ks = new File(System.getProperty("tklm.config.root"), "defaultKeyStore.jceks");
			kss.addKeyStore(admin, ks.getAbsolutePath(), "jceks", "passw0rd".toCharArray(), "defaultKeyStore", null);
		}
		KLMKeyStore store = new KLMKeyStore();
		store.setKeyStoreName("defaultKeyStore");
		String tag = UUID.randomUUID().toString().substring(0, 8);
		// The certificate made here is the wrapping certificate that the export names in keyAlias.
		ServiceFactory.getCertOperationService().generateSelfSignedCertificate(admin, "3592", "wrap" + tag, "partner", null, null,
				null, null, null, null, 365, store, "RSA");
		KeyOperationService keys = ServiceFactory.getKeyOperationService();
		// The source key is generated through the service, not through REST, so only the export
		// and import go through the resource.
		keys.generateKey(admin, "LTO", null, "exp" + tag, store);
		Map<String, Object> attributes = new HashMap<String, Object>();
		ServletContext ctx = RestFakes.context(attributes);
		String token = RestFakes.loggedIn(attributes);
		File file = new File(System.getProperty("tklm.config.root"), "keys" + tag + ".exp");

		OrderedJSONObject export = new OrderedJSONObject();
		export.put("type", "secretkey");
		export.put("alias", "exp" + tag);
		export.put("keyAlias", "wrap" + tag);
		export.put("fileName", file.getAbsolutePath());
		Response exported = new KeyResource(RestFakes.headers(token), ctx, RestFakes.request("PUT", new HashMap<String, String>())).exportKey(export);
		assertEquals(200, exported.getStatus(), String.valueOf(exported.getEntity()));
		// A non-empty file shows the export wrote something; its content is checked only by the
		// round trip below.
		assertTrue(file.length() > 0);

		OrderedJSONObject imp = new OrderedJSONObject();
		imp.put("type", "secretkey");
		imp.put("fileName", file.getAbsolutePath());
		imp.put("keyAlias", "wrap" + tag);
		// alias picks the key inside the file and newAlias is the name it is stored under, so the
		// import does not meet the source key's alias.
		imp.put("alias", "exp" + tag);
		imp.put("newAlias", "imp" + tag);
		imp.put("usage", "LTO");
		Response imported = new KeyResource(RestFakes.headers(token), ctx, RestFakes.request("POST", new HashMap<String, String>())).importKey(imp);
		assertEquals(200, imported.getStatus(), String.valueOf(imported.getEntity()));
		assertTrue(String.valueOf(imported.getEntity()).contains("\"keysImported\":[{\"alias\":\"imp" + tag + "\"}]"),
				String.valueOf(imported.getEntity()));

		// The first match is taken; an empty search throws NoSuchElementException instead of
		// failing an assertion.
		KLMKey original = (KLMKey) keys.searchKeys(admin, "exp" + tag, store).iterator().next();
		KLMKey copy = (KLMKey) keys.searchKeys(admin, "imp" + tag, store).iterator().next();
		// Equal encoded bytes show the import unwrapped exactly the material that was exported.
		assertArrayEquals(keys.getKeyWithKeyMaterial(admin, original.getUUID()).getKeyMaterial().getEncoded(),
				keys.getKeyWithKeyMaterial(admin, copy.getUUID()).getKeyMaterial().getEncoded());
	}
}
