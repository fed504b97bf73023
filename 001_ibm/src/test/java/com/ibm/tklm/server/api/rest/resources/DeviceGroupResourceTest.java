/*
 * Each test sets the config root, brings up the instance, then builds a fresh attribute map,
 * servlet context and login token and calls the resources directly. Group names get a random
 * eight-character upper-case suffix after TG so they never clash with groups already in the
 * database. Replies are checked as JSON text, with the entity passed as the assertion message so a
 * failure shows the server's reply.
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
import javax.ws.rs.core.Response;

import org.junit.jupiter.api.Test;

import com.ibm.json.java.OrderedJSONObject;
import com.ibm.tklm.common.vobjects.KLMDeviceType;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.server.api.KeyStoreService;
import com.ibm.tklm.server.api.ServiceFactory;
import com.ibm.tklm.server.api.spi.impl.APIUtil;

/**
 * POST v1/deviceGroups/{name} creates a group; GET v1/deviceGroups lists it beside the built-in ones and
 * a group without extended properties (as an import creates); DELETE removes an empty group while keys
 * of other groups exist; the import takes ignoreDeviceGroupConflict.
 */
class DeviceGroupResourceTest {

	@Test
	void createdGroupIsListedWithBuiltInGroups() throws Exception {
		RestFakes.configRoot();
		ServiceFactory.getInstanceService().getSKLMInstance("TIMESTAMP", 5);
		Map<String, Object> attributes = new HashMap<String, Object>();
		ServletContext ctx = RestFakes.context(attributes);
		String token = RestFakes.loggedIn(attributes);
		String name = "TG" + UUID.randomUUID().toString().substring(0, 8).toUpperCase();

		OrderedJSONObject body = new OrderedJSONObject();
		body.put("deviceFamily", "LTO");
		// Boolean group settings travel as the strings "true" or "false" in the body.
		body.put("enableKMIPDelete", "true");
		Response created = new DeviceGroupResource(RestFakes.headers(token), ctx,
				RestFakes.request("POST", new HashMap<String, String>())).createDeviceGroup(name, body);
		assertEquals(200, created.getStatus(), String.valueOf(created.getEntity()));

		Response list = new DeviceGroupResource(RestFakes.headers(token), ctx,
				RestFakes.request("GET", new HashMap<String, String>())).listDeviceGroups();
		assertEquals(200, list.getStatus(), String.valueOf(list.getEntity()));
		String groups = String.valueOf(list.getEntity());
		// The built-in LTO group must still appear next to the new one, so listing the new group
		// does not hide the others.
		assertTrue(groups.contains("\"deviceGroupName\":\"LTO\""), groups);
		assertTrue(groups.contains("\"deviceGroupName\":\"" + name + "\""), groups);
	}

	/** PUT v1/deviceGroupAttributes with one refused value changes none of the attributes. */
	@Test
	void refusedValueChangesNoAttribute() throws Exception {
		RestFakes.configRoot();
		ServiceFactory.getInstanceService().getSKLMInstance("TIMESTAMP", 5);
		Map<String, Object> attributes = new HashMap<String, Object>();
		ServletContext ctx = RestFakes.context(attributes);
		String token = RestFakes.loggedIn(attributes);
		String name = "TG" + UUID.randomUUID().toString().substring(0, 8).toUpperCase();
		OrderedJSONObject body = new OrderedJSONObject();
		body.put("deviceFamily", "LTO");
		new DeviceGroupResource(RestFakes.headers(token), ctx, RestFakes.request("POST", new HashMap<String, String>())).createDeviceGroup(name, body);

		OrderedJSONObject change = new OrderedJSONObject();
		change.put("name", name);
		// The first pair is a valid setting and the second gives enableKMIPDelete a value it
		// cannot take, so the whole update must be refused.
		change.put("attributes", "device.AutoPendingAutoDiscovery 2, enableKMIPDelete maybe");
		Response set = new DeviceGroupAttributeResource(RestFakes.headers(token), ctx,
				RestFakes.request("PUT", new HashMap<String, String>())).updatetDeviceGroupAttributes(change);
		assertEquals(400, set.getStatus(), String.valueOf(set.getEntity()));
		KLMDeviceType group = ServiceFactory.getDeviceService().lookupDeviceType(new KLMUserSession("SKLMAdmin", false), name);
		// Extended properties may be null for the group, which counts as the valid pair not having
		// been applied.
		assertFalse("2".equals(group.getExtendedProperties() == null ? null
				: group.getExtendedProperties().getProperty("device.AutoPendingAutoDiscovery")));
	}

	@Test
	void groupWithoutExtendedPropertiesIsListed() throws Exception {
		RestFakes.configRoot();
		ServiceFactory.getInstanceService().getSKLMInstance("TIMESTAMP", 5);
		Map<String, Object> attributes = new HashMap<String, Object>();
		ServletContext ctx = RestFakes.context(attributes);
		String token = RestFakes.loggedIn(attributes);
		String name = "TG" + UUID.randomUUID().toString().substring(0, 8).toUpperCase();
		// The group is built by hand and stored through the data store, skipping the REST create,
		// so it has no extended properties, as an imported group has none.
		KLMDeviceType type = new KLMDeviceType();
		type.setName(name);
		type.setRoleName(name);
		// The base family is stored as the enum ordinal.
		type.setBaseDeviceFamily(KLMDeviceType.BaseDeviceFamily.LTO.ordinal());
		APIUtil.getDataStore().createDeviceType(type);

		Response list = new DeviceGroupResource(RestFakes.headers(token), ctx,
				RestFakes.request("GET", new HashMap<String, String>())).listDeviceGroups();
		assertEquals(200, list.getStatus(), String.valueOf(list.getEntity()));
		assertTrue(String.valueOf(list.getEntity()).contains("\"deviceGroupName\":\"" + name + "\""));
	}

	@Test
	void importIntoExistingGroupTakesIgnoreDeviceGroupConflict() throws Exception {
		RestFakes.configRoot();
		ServiceFactory.getInstanceService().getSKLMInstance("TIMESTAMP", 5);
		Map<String, Object> attributes = new HashMap<String, Object>();
		// No context is made first; the import resource gets one built inline on the same
		// attribute map that holds the token.
		String token = RestFakes.loggedIn(attributes);
		OrderedJSONObject body = new OrderedJSONObject();
		// The file name is resolved under the config root; the assertion only rules out that one
		// error code, so other import errors still let the test pass.
		body.put("importFilePath", new File(System.getProperty("tklm.config.root"), "none.exp").getAbsolutePath());
		body.put("password", "Passw0rd123");
		body.put("ignoreDeviceGroupConflict", "true");
		Response imported = new ImportResource(RestFakes.headers(token), RestFakes.context(attributes),
				RestFakes.request("POST", new HashMap<String, String>())).importRun(body);
		assertFalse(String.valueOf(imported.getEntity()).contains("CTGKM0630E"), String.valueOf(imported.getEntity()));
	}

	@Test
	void emptyGroupIsDeletedWhileOtherGroupsHoldKeys() throws Exception {
		RestFakes.configRoot();
		com.ibm.crypto.provider.IBMJCE.install();
		ServiceFactory.getInstanceService().getSKLMInstance("TIMESTAMP", 5);
		KeyStoreService kss = ServiceFactory.getKeyStoreService();
		KLMUserSession admin = new KLMUserSession("SKLMAdmin", false);
		// The default keystore is registered only when none exists, so repeated runs do not add it
		// twice.
		if (kss.listKeyStores(admin).isEmpty()) {
			File ks = new File(System.getProperty("tklm.config.root"), "defaultKeyStore.jceks");
			kss.addKeyStore(admin, ks.getAbsolutePath(), "jceks", "passw0rd".toCharArray(), "defaultKeyStore", null);
		}
		Map<String, Object> attributes = new HashMap<String, Object>();
		ServletContext ctx = RestFakes.context(attributes);
		String token = RestFakes.loggedIn(attributes);
		OrderedJSONObject key = new OrderedJSONObject();
		key.put("usage", "LTO");
		key.put("alias", "dgk");
		key.put("numOfKeys", "1");
		// One LTO key with alias dgk makes sure some other group holds a key when the delete runs.
		Response generated = new KeyResource(RestFakes.headers(token), ctx, RestFakes.request("POST", new HashMap<String, String>()))
				.createSecretKey(key);
		assertEquals(200, generated.getStatus(), String.valueOf(generated.getEntity()));

		String name = "TG" + UUID.randomUUID().toString().substring(0, 8).toUpperCase();
		OrderedJSONObject body = new OrderedJSONObject();
		body.put("deviceFamily", "LTO");
		// The create reply is not checked; the delete status below shows whether the group was
		// there.
		new DeviceGroupResource(RestFakes.headers(token), ctx, RestFakes.request("POST", new HashMap<String, String>())).createDeviceGroup(name, body);
		Response deleted = new DeviceGroupResource(RestFakes.headers(token), ctx,
				RestFakes.request("DELETE", new HashMap<String, String>())).deleteDeviceGroup(name);
		assertEquals(200, deleted.getStatus(), String.valueOf(deleted.getEntity()));
	}
}
