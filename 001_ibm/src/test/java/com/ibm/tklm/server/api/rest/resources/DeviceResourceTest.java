/*
 * Follows a DS5000 device from creation through listing to deletion, after making sure a keystore
 * exists. The device is posted with an attributes string of comma-separated name-value pairs,
 * listed by type and found by serial, then deleted twice. The listing also needs a caller subject
 * on the security context in addition to the REST token. The second test calls the device service
 * directly with a key-group filter and only checks that a result comes back.
 */
package com.ibm.tklm.server.api.rest.resources;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.servlet.ServletContext;
import javax.ws.rs.core.Response;

import org.junit.jupiter.api.Test;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.json.java.OrderedJSONObject;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.server.api.KeyStoreService;
import com.ibm.tklm.server.api.ServiceFactory;
import com.ibm.tklm.server.api.rest.CountHolder;
import com.ibm.ws.security.core.ContextManagerImpl;
import com.ibm.ws.security.registry.FileRegistry;

/**
 * A DS5000 device added with POST v1/devices gets its own key group, is listed by GET v1/devices
 * (never served: no current key) and deleted by DELETE v1/devices/{uuid}; a second delete finds no device.
 */
class DeviceResourceTest {

	@Test
	void ds5000DeviceIsAddedListedAndDeleted() throws Exception {
		RestFakes.configRoot();
		ServiceFactory.getInstanceService().getSKLMInstance("TIMESTAMP", 5);
		com.ibm.crypto.provider.IBMJCE.install();
		KLMUserSession admin = new KLMUserSession("SKLMAdmin", false);
		KeyStoreService kss = ServiceFactory.getKeyStoreService();
		if (kss.listKeyStores(admin).isEmpty()) {
			File ks = new File(System.getProperty("tklm.config.root"), "defaultKeyStore.jceks");
			kss.addKeyStore(admin, ks.getAbsolutePath(), "jceks", "passw0rd".toCharArray(), "defaultKeyStore", null);
		}
		Map<String, Object> attributes = new HashMap<String, Object>();
		ServletContext ctx = RestFakes.context(attributes);
		String token = RestFakes.loggedIn(attributes);
		// "T" plus eight random characters makes the serial unique to this run.
		String serial = "T" + UUID.randomUUID().toString().substring(0, 8);

		OrderedJSONObject body = new OrderedJSONObject();
		body.put("serialNumber", serial);
		body.put("type", "DS5000");
		// For serial Tab12cd34 this reads "deviceText Tab12cd34,keyPrefix tst,numberOfKeys 1".
		body.put("attributes", "deviceText " + serial + ",keyPrefix tst,numberOfKeys 1");
		Response added = new DeviceResource(RestFakes.headers(token), ctx,
				RestFakes.request("POST", new HashMap<String, String>())).createDevice(body);
		assertEquals(200, added.getStatus(), String.valueOf(added.getEntity()));

		// the listing looks the group's current key up as the caller the container authenticated
		ContextManagerImpl.setCallerSubject(FileRegistry.createSubject("SKLMAdmin"));
		Map<String, String> query = new HashMap<String, String>();
		query.put("type", "DS5000");
		Response list = new DeviceResource(RestFakes.headers(token), ctx, RestFakes.request("GET", query)).getDeviceList();
		assertEquals(200, list.getStatus(), String.valueOf(list.getEntity()));
		JSONObject device = null;
		// The loop keeps the matching entry; when none matches, device stays null and the next
		// assertion fails with a NullPointerException.
		for (Object o : (JSONArray) list.getEntity()) {
			if (serial.equals(((JSONObject) o).get("serialNumber"))) {
				device = (JSONObject) o;
			}
		}
		// The key alias is the serial with DS5K- in front, e.g. DS5K-Tab12cd34.
		assertEquals("DS5K-" + serial, device.get("symmetricKeyAlias"), String.valueOf(list.getEntity()));
		assertEquals(null, device.get("currentKey"));

		String uuid = (String) device.get("deviceUuid");
		Response deleted = new DeviceResource(RestFakes.headers(token), ctx,
				RestFakes.request("DELETE", new HashMap<String, String>())).deleteDevice(uuid);
		assertEquals(200, deleted.getStatus(), String.valueOf(deleted.getEntity()));
		Response again = new DeviceResource(RestFakes.headers(token), ctx,
				RestFakes.request("DELETE", new HashMap<String, String>())).deleteDevice(uuid);
		// The reply to the repeated delete carries its error code in the code field of the JSON
		// body.
		assertEquals("CTGKM0569E", ((JSONObject) again.getEntity()).get("code"), String.valueOf(again.getEntity()));
	}

	/** The console's device grid filtered by key group "?SYSTEM?" (v2/devices keyGroup) runs. */
	@Test
	void deviceListFilteredByKeyGroupWithSingleCharWildcardsRuns() throws Exception {
		RestFakes.configRoot();
		ServiceFactory.getInstanceService().getSKLMInstance("TIMESTAMP", 5);
		ContextManagerImpl.setCallerSubject(FileRegistry.createSubject("SKLMAdmin"));
		Map<String, String> filters = new HashMap<String, String>();
		// The filter value has _ in the places where the console's pattern has ?.
		filters.put("SYMALIAS", "_SYSTEM_");
		assertNotNull(ServiceFactory.getDeviceService().listDevices(new KLMUserSession("SKLMAdmin", false), "LTO", 0, 50,
				null, filters, true, new CountHolder()));
	}
}
