/*
 * Exercises key groups through the REST resources. A group is created, keys are generated into it
 * by its UUID, and the group listing is read back. Entities are handled as strings and picked
 * apart with regular expressions instead of JSON parsing, so the tests depend on the exact
 * "field":"value" layout. defaultKeyStore runs first in each test because key generation needs the
 * crypto provider, the instance and a key store; it adds the store only when none is listed, so
 * repeated runs reuse it.
 */
package com.ibm.tklm.server.api.rest.resources;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.servlet.ServletContext;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;

import org.junit.jupiter.api.Test;

import com.ibm.json.java.OrderedJSONObject;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.server.api.KeyStoreService;
import com.ibm.tklm.server.api.ServiceFactory;

/** POST v1/keygroups/{group} makes a group, POST v1/keys fills it, GET lists its keys, DELETE removes it with its keys. */
class GroupResourceTest {

	/**
	 * Checks that deleting a group takes its keys with it: afterwards the group UUID is absent
	 * from a listing by name, and the first generated key no longer shows as active.
	 */
	@Test
	void groupWithKeysIsListedAndDeleted() throws Exception {
		defaultKeyStore();
		Map<String, Object> attributes = new HashMap<String, Object>();
		ServletContext ctx = RestFakes.context(attributes);
		String token = RestFakes.loggedIn(attributes);
		// An eight-character random suffix keeps the group name unique across runs against the
		// same data.
		String name = "kg" + UUID.randomUUID().toString().substring(0, 8);

		OrderedJSONObject usage = new OrderedJSONObject();
		usage.put("usage", "LTO");
		// The group name is a separate argument, and the usage LTO goes in the body.
		Response created = new GroupResource(RestFakes.headers(token), ctx, RestFakes.request("POST", new HashMap<String, String>()))
				.createGroup(name, usage);
		assertEquals(200, created.getStatus(), String.valueOf(created.getEntity()));
		Map<String, String> byName = new HashMap<String, String>();
		byName.put("name", name);
		String listed = String.valueOf(new GroupResource(RestFakes.headers(token), ctx, RestFakes.request("GET", byName)).listGroups().getEntity());
		// Pulls the first groupUuid value out of the listing: the lazy .*? stops at the first
		// match, and (?s) lets . cross line breaks. If no groupUuid is present, replaceAll returns
		// the whole text unchanged.
		String groupUuid = listed.replaceAll("(?s).*?\"groupUuid\":\"([^\"]+)\".*", "$1");

		OrderedJSONObject keys = new OrderedJSONObject();
		keys.put("usage", "LTO");
		keys.put("alias", "kgt");
		// numOfKeys is sent as a string; two keys with alias kgt go into the group found above.
		keys.put("numOfKeys", "2");
		keys.put("keyGroupUuid", groupUuid);
		Response generated = new KeyResource(RestFakes.headers(token), ctx, RestFakes.request("POST", new HashMap<String, String>()))
				.createSecretKey(keys);
		assertEquals(200, generated.getStatus(), String.valueOf(generated.getEntity()));
		listed = String.valueOf(new GroupResource(RestFakes.headers(token), ctx, RestFakes.request("GET", byName)).listGroups().getEntity());
		// Counts keys by splitting on the "keyStoreName" field name: text with two occurrences
		// splits into three pieces, so length minus one gives 2.
		assertEquals(2, listed.split("\"keyStoreName\"").length - 1, listed);

		Response deleted = new GroupResource(RestFakes.headers(token), ctx, RestFakes.request("DELETE", new HashMap<String, String>()))
				.deleteGroup(groupUuid);
		assertEquals(200, deleted.getStatus(), String.valueOf(deleted.getEntity()));
		listed = String.valueOf(new GroupResource(RestFakes.headers(token), ctx, RestFakes.request("GET", byName)).listGroups().getEntity());
		assertFalse(listed.contains(groupUuid), listed);
		Map<String, String> byUuid = new HashMap<String, String>();
		// Takes the first alias out of the generation answer with the same pattern used for the
		// group UUID.
		String firstKey = String.valueOf(generated.getEntity()).replaceAll("(?s).*?\"alias\":\"([^\"]+)\".*", "$1");
		byUuid.put("alias", firstKey);
		String key = String.valueOf(new KeyResource(RestFakes.headers(token), ctx, RestFakes.request("GET", byUuid)).getKeyList().getEntity());
		// The assertion accepts any answer without an active keyState, including one that lists no
		// key at all.
		assertTrue(!key.contains("\"keyState\":\"active\""), key);
	}

	/** GET v2/keygroups sorted by number of keys: each Range page is a slice of the whole sorted list. */
	@Test
	void keyCountSortHoldsAcrossPages() throws Exception {
		defaultKeyStore();
		Map<String, Object> attributes = new HashMap<String, Object>();
		ServletContext ctx = RestFakes.context(attributes);
		String token = RestFakes.loggedIn(attributes);
		// The random prefix lets the key_group filter below match only the three groups made in
		// this run.
		String prefix = "ks" + UUID.randomUUID().toString().substring(0, 8);
		// made in this order: 3, 1 and 2 keys
		for (int keys : new int[] { 3, 1, 2 }) {
			OrderedJSONObject usage = new OrderedJSONObject();
			usage.put("usage", "LTO");
			new GroupResource(RestFakes.headers(token), ctx, RestFakes.request("POST", new HashMap<String, String>()))
					.createGroup(prefix + keys, usage);
			Map<String, String> byName = new HashMap<String, String>();
			byName.put("name", prefix + keys);
			String listed = String.valueOf(new GroupResource(RestFakes.headers(token), ctx, RestFakes.request("GET", byName)).listGroups().getEntity());
			OrderedJSONObject body = new OrderedJSONObject();
			body.put("usage", "LTO");
			// The alias is ks plus a letter offset by the key count: 3 gives ksd, 1 gives ksb and
			// 2 gives ksc, so each group's keys get a distinct alias.
			body.put("alias", "ks" + (char) ('a' + keys));
			body.put("numOfKeys", String.valueOf(keys));
			// The group UUID is taken from the by-name listing, as in the test above.
			body.put("keyGroupUuid", listed.replaceAll("(?s).*?\"groupUuid\":\"([^\"]+)\".*", "$1"));
			Response generated = new KeyResource(RestFakes.headers(token), ctx, RestFakes.request("POST", new HashMap<String, String>()))
					.createSecretKey(body);
			assertEquals(200, generated.getStatus(), String.valueOf(generated.getEntity()));
		}
		Map<String, String> query = new HashMap<String, String>();
		query.put("deviceType", "LTO");
		query.put("key_group", prefix + "*");
		// The sort goes in as a query key of the form sort(+number_keys) with an empty value,
		// ascending by key count.
		query.put("sort(+number_keys)", "");
		String pages = "";
		// Two pages of two items each: items=0-1 covers the first two groups, and items=2-3 the
		// rest, of which there is one.
		for (String range : new String[] { "items=0-1", "items=2-3" }) {
			HttpHeaders headers = RestFakes.headers("SKLMAdmin");
			// Range is a request header; putSingle replaces any earlier value on these fresh
			// headers.
			headers.getRequestHeaders().putSingle("Range", range);
			String page = String.valueOf(new GUIKeyGroupResource(headers, ctx, RestFakes.request("GET", query)).listKeygroups().getEntity());
			// Keeps only the digits of each number_keys field. The alternation matches either a
			// whole number_keys pair, which is replaced by its digits, or any single character,
			// whose unmatched group adds nothing. Page one with counts 1 and 2 yields "12", and
			// page two yields "3".
			pages += page.replaceAll("\"number_keys\":(\\d+)|.", "$1");
		}
		// Together the pages read "123", the ascending counts, so the second page continues the
		// sorted order of the first.
		assertEquals("123", pages);
	}

	/**
	 * Prepares the services in the order that key work uses: config root, crypto provider,
	 * instance, then a default JCEKS key store under the config root if none exists yet.
	 */
	private static void defaultKeyStore() throws Exception {
		RestFakes.configRoot();
		com.ibm.crypto.provider.IBMJCE.install();
		ServiceFactory.getInstanceService().getSKLMInstance("TIMESTAMP", 5);
		KeyStoreService kss = ServiceFactory.getKeyStoreService();
		KLMUserSession admin = new KLMUserSession("SKLMAdmin", false);
		if (kss.listKeyStores(admin).isEmpty()) {
			File ks = new File(System.getProperty("tklm.config.root"), "defaultKeyStore.jceks");
			kss.addKeyStore(admin, ks.getAbsolutePath(), "jceks", "passw0rd".toCharArray(), "defaultKeyStore", null);
		}
	}
}
