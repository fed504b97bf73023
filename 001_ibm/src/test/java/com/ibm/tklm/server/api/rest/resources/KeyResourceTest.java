package com.ibm.tklm.server.api.rest.resources;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;
import javax.ws.rs.core.Response;

import org.junit.jupiter.api.Test;

import com.ibm.json.java.OrderedJSONObject;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.server.api.KeyStoreService;
import com.ibm.tklm.server.api.ServiceFactory;

/** POST v1/keys makes an alias range; GET lists a key as active, PUT compromises it, DELETE destroys it. */
class KeyResourceTest {

	@Test
	void keyOfARangeIsListedCompromisedAndDestroyed() throws Exception {
		RestFakes.configRoot();
		com.ibm.crypto.provider.IBMJCE.install();
		ServiceFactory.getInstanceService().getSKLMInstance("TIMESTAMP", 5);
		KeyStoreService kss = ServiceFactory.getKeyStoreService();
		KLMUserSession admin = new KLMUserSession("SKLMAdmin", false);
		if (kss.listKeyStores(admin).isEmpty()) {
			File ks = new File(System.getProperty("tklm.config.root"), "defaultKeyStore.jceks");
			kss.addKeyStore(admin, ks.getAbsolutePath(), "jceks", "passw0rd".toCharArray(), "defaultKeyStore", null);
		}
		Map<String, Object> attributes = new HashMap<String, Object>();
		ServletContext ctx = RestFakes.context(attributes);
		String token = RestFakes.loggedIn(attributes);

		OrderedJSONObject body = new OrderedJSONObject();
		body.put("usage", "LTO");
		java.util.Random r = new java.util.Random();
		String prefix = "" + (char) ('a' + r.nextInt(26)) + (char) ('a' + r.nextInt(26)) + (char) ('a' + r.nextInt(26));
		body.put("aliasRange", prefix + "000-" + prefix + "001");
		Response created = new KeyResource(RestFakes.headers(token), ctx, RestFakes.request("POST", new HashMap<String, String>()))
				.createSecretKey(body);
		String reply = String.valueOf(created.getEntity());
		assertEquals(200, created.getStatus(), reply);
		Matcher m = Pattern.compile("\"keysCreated\":\\[\\{\"alias\":\"([^\"]+)\"").matcher(reply);
		assertTrue(m.find(), reply);
		String alias = m.group(1);

		Map<String, String> byAlias = new HashMap<String, String>();
		byAlias.put("alias", alias);
		String listed = String.valueOf(new KeyResource(RestFakes.headers(token), ctx, RestFakes.request("GET", byAlias)).getKeyList().getEntity());
		assertTrue(listed.contains("\"keyState\":\"active\""), listed);
		String uuid = listed.replaceAll("(?s).*?\"uuid\":\"([^\"]+)\".*", "$1");

		OrderedJSONObject change = new OrderedJSONObject();
		change.put("uuid", uuid);
		change.put("attributes", "compromised y");
		Response updated = new KeyResource(RestFakes.headers(token), ctx, RestFakes.request("PUT", new HashMap<String, String>())).updateKey(change);
		assertEquals(200, updated.getStatus(), String.valueOf(updated.getEntity()));
		listed = String.valueOf(new KeyResource(RestFakes.headers(token), ctx, RestFakes.request("GET", byAlias)).getKeyList().getEntity());
		assertTrue(listed.contains("\"keyState\":\"compromised\""), listed);

		Response deleted = new KeyResource(RestFakes.headers(token), ctx, RestFakes.request("DELETE", new HashMap<String, String>())).deleteKey(alias);
		assertEquals(200, deleted.getStatus(), String.valueOf(deleted.getEntity()));
		listed = String.valueOf(new KeyResource(RestFakes.headers(token), ctx, RestFakes.request("GET", byAlias)).getKeyList().getEntity());
		assertFalse(listed.contains(alias), listed);
	}
}
