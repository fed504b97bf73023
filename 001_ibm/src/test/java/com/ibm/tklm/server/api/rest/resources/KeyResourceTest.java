/*
 * Tests share the ctx and token fields set by start(), which registers the default keystore when
 * none exists and logs in, so every test calls start() first. Replies are handled as JSON text:
 * regular expressions pull aliases and uuids out of them, always taking the first match. group()
 * lists one key group by name, and groupWithKey() creates an LTO group, adds one key to it and
 * returns the listing.
 */
package com.ibm.tklm.server.api.rest.resources;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;
import javax.ws.rs.core.Response;

import org.junit.jupiter.api.Test;

import com.ibm.json.java.OrderedJSONObject;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.server.api.KeyStoreService;
import com.ibm.tklm.server.api.ServiceFactory;

/**
 * POST v1/keys makes an alias range; GET lists a key as active, PUT compromises it, DELETE destroys it.
 * PUT moves a key to another key group; a destroyed key leaves its key group.
 */
class KeyResourceTest {

	@Test
	void keyOfARangeIsListedCompromisedAndDestroyed() throws Exception {
		start();
		OrderedJSONObject body = new OrderedJSONObject();
		body.put("usage", "LTO");
		java.util.Random r = new java.util.Random();
		// Three random lowercase letters, e.g. "qzk", give the range "qzk000-qzk001", unlikely to
		// meet aliases left by other runs.
		String prefix = "" + (char) ('a' + r.nextInt(26)) + (char) ('a' + r.nextInt(26)) + (char) ('a' + r.nextInt(26));
		body.put("aliasRange", prefix + "000-" + prefix + "001");
		Response created = new KeyResource(RestFakes.headers(token), ctx, RestFakes.request("POST", new HashMap<String, String>()))
				.createSecretKey(body);
		String reply = String.valueOf(created.getEntity());
		assertEquals(200, created.getStatus(), reply);
		// Captures only the first alias in keysCreated; the rest of the range is not used.
		Matcher m = Pattern.compile("\"keysCreated\":\\[\\{\"alias\":\"([^\"]+)\"").matcher(reply);
		assertTrue(m.find(), reply);
		String alias = m.group(1);

		Map<String, String> byAlias = new HashMap<String, String>();
		byAlias.put("alias", alias);
		String listed = String.valueOf(new KeyResource(RestFakes.headers(token), ctx, RestFakes.request("GET", byAlias)).getKeyList().getEntity());
		assertTrue(listed.contains("\"keyState\":\"active\""), listed);
		// With (?s) and the lazy prefix, the first uuid in the listing replaces the whole text; if
		// there is none, the reply comes back unchanged.
		String uuid = listed.replaceAll("(?s).*?\"uuid\":\"([^\"]+)\".*", "$1");

		OrderedJSONObject change = new OrderedJSONObject();
		change.put("uuid", uuid);
		// Attributes use the "name value" form; "compromised y" marks the key compromised.
		change.put("attributes", "compromised y");
		Response updated = new KeyResource(RestFakes.headers(token), ctx, RestFakes.request("PUT", new HashMap<String, String>())).updateKey(change);
		assertEquals(200, updated.getStatus(), String.valueOf(updated.getEntity()));
		listed = String.valueOf(new KeyResource(RestFakes.headers(token), ctx, RestFakes.request("GET", byAlias)).getKeyList().getEntity());
		assertTrue(listed.contains("\"keyState\":\"compromised\""), listed);

		Response deleted = new KeyResource(RestFakes.headers(token), ctx, RestFakes.request("DELETE", new HashMap<String, String>())).deleteKey(alias);
		assertEquals(200, deleted.getStatus(), String.valueOf(deleted.getEntity()));
		listed = String.valueOf(new KeyResource(RestFakes.headers(token), ctx, RestFakes.request("GET", byAlias)).getKeyList().getEntity());
		// The destroyed key no longer appears in a listing by its alias at all.
		assertFalse(listed.contains(alias), listed);
	}

	/**
	 * Set by start(); both are null until it runs.
	 */
	private ServletContext ctx;
	private String token;

	private void start() throws Exception {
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
		ctx = RestFakes.context(attributes);
		// The token lives in the attribute map behind ctx, so both must come from the same start()
		// call.
		token = RestFakes.loggedIn(attributes);
	}

	/** GET v1/keygroups?name=name. */
	private String group(String name) throws Exception {
		Map<String, String> byName = new HashMap<String, String>();
		byName.put("name", name);
		// The listing entity is returned as text for the callers to search.
		return String.valueOf(new GroupResource(RestFakes.headers(token), ctx, RestFakes.request("GET", byName)).listGroups().getEntity());
	}

	/** A new LTO key group holding one new key, as GET v1/keygroups lists it. */
	private String groupWithKey(String name) throws Exception {
		OrderedJSONObject usage = new OrderedJSONObject();
		usage.put("usage", "LTO");
		// The group must exist before its uuid can be read from the listing below.
		new GroupResource(RestFakes.headers(token), ctx, RestFakes.request("POST", new HashMap<String, String>())).createGroup(name, usage);
		OrderedJSONObject keys = new OrderedJSONObject();
		keys.put("usage", "LTO");
		keys.put("alias", "kgt");
		keys.put("numOfKeys", "1");
		// The new group's uuid comes from its own listing, so the key is created inside that
		// group.
		keys.put("keyGroupUuid", group(name).replaceAll("(?s).*?\"groupUuid\":\"([^\"]+)\".*", "$1"));
		new KeyResource(RestFakes.headers(token), ctx, RestFakes.request("POST", new HashMap<String, String>())).createSecretKey(keys);
		return group(name);
	}

	@Test
	void keyMovesToAnotherGroup() throws Exception {
		start();
		String a = "kg" + UUID.randomUUID().toString().substring(0, 8);
		String b = "kg" + UUID.randomUUID().toString().substring(0, 8);
		// The first uuid after "keys":[{ is the one key group a holds.
		String uuid = groupWithKey(a).replaceAll("(?s).*?\"keys\":\\[\\{\"uuid\":\"([^\"]+)\".*", "$1");
		// Group b gets a key too, so the key is moved into a group that already holds one.
		groupWithKey(b);

		OrderedJSONObject change = new OrderedJSONObject();
		change.put("uuid", uuid);
		// Moving a key is an attribute update naming the target group.
		change.put("attributes", "groupName " + b);
		Response updated = new KeyResource(RestFakes.headers(token), ctx, RestFakes.request("PUT", new HashMap<String, String>())).updateKey(change);
		assertEquals(200, updated.getStatus(), String.valueOf(updated.getEntity()));
		assertFalse(group(a).contains(uuid), group(a));
		assertTrue(group(b).contains(uuid), group(b));
	}

	@Test
	void destroyedKeyLeavesItsGroup() throws Exception {
		start();
		String name = "kg" + UUID.randomUUID().toString().substring(0, 8);
		// The class excludes both quote and space, so when the aliases field lists several aliases
		// separated by spaces only the first is taken.
		String alias = groupWithKey(name).replaceAll("(?s).*?\"aliases\":\"([^\" ]+).*", "$1");

		Response deleted = new KeyResource(RestFakes.headers(token), ctx, RestFakes.request("DELETE", new HashMap<String, String>())).deleteKey(alias);
		assertEquals(200, deleted.getStatus(), String.valueOf(deleted.getEntity()));
		// A group left with no keys is listed without any "keys" field.
		assertFalse(group(name).contains("\"keys\""), group(name));
	}
}
