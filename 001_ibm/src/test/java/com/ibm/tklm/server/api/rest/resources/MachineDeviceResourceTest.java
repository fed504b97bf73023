/*
 * Covers the link between machine identities and devices, both through the REST resources and
 * directly through the device and machine identity services. The first test runs the full life
 * cycle of add machine, link device, list, unlink and delete machine; each step asserts 200 and
 * passes the entity as the failure message. The second seeds two devices of a new machine-affinity
 * device type, each linked to its own machine, and reads one console page to check that the
 * machine is filled in. defaultKeyStore prepares the config root, instance, crypto provider and
 * key store, and returns the admin session used by the direct service calls.
 */
package com.ibm.tklm.server.api.rest.resources;

import static org.junit.jupiter.api.Assertions.assertEquals;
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
import com.ibm.tklm.common.vobjects.KLMDevice;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.server.api.DeviceService;
import com.ibm.tklm.server.api.KeyStoreService;
import com.ibm.tklm.server.api.MachineIdentityService;
import com.ibm.tklm.server.api.ServiceFactory;
import com.ibm.ws.security.core.ContextManagerImpl;
import com.ibm.ws.security.registry.FileRegistry;

/**
 * POST v1/machines adds a machine identity, POST v1/machines/device links a DS5000 device to it,
 * GET v1/machines/device lists that device, and after DELETE of the link the machine is deleted.
 */
class MachineDeviceResourceTest {

	@Test
	void deviceIsLinkedToMachineAndUnlinked() throws Exception {
		// The device is added through DeviceService, not REST, and its UUID is read back from the
		// entry for the link body.
		KLMUserSession admin = defaultKeyStore();
		String serial = "M" + UUID.randomUUID().toString().substring(0, 8);
		DeviceService devices = ServiceFactory.getDeviceService();
		// Device attributes come as parallel arrays, paired by index: keyPrefix with tst and
		// numberOfKeys with "1".
		devices.addDevice(admin, serial, "DS5000", new String[] { "keyPrefix", "numberOfKeys" }, new Object[] { "tst", "1" });
		KLMDevice device = (KLMDevice) devices.getDeviceEntry(admin, serial);
		// The machine ID is a random UUID with the hyphens removed, upper-cased, which gives 32
		// hex characters.
		String machineID = UUID.randomUUID().toString().replace("-", "").toUpperCase();

		Map<String, Object> attributes = new HashMap<String, Object>();
		ServletContext ctx = RestFakes.context(attributes);
		String token = RestFakes.loggedIn(attributes);
		OrderedJSONObject machine = new OrderedJSONObject();
		machine.put("machineID", machineID);
		Response added = new MachineIdentityResource(RestFakes.headers(token), ctx,
				RestFakes.request("POST", new HashMap<String, String>())).addMachineIdentity(machine);
		assertEquals(200, added.getStatus(), String.valueOf(added.getEntity()));

		// The link body names both sides: the device UUID and the machine ID just added.
		OrderedJSONObject link = new OrderedJSONObject();
		link.put("deviceUUID", device.getDeviceUuid());
		link.put("machineID", machineID);
		Response linked = new MachineDeviceResource(RestFakes.headers(token), ctx,
				RestFakes.request("POST", new HashMap<String, String>())).addMachineDevice(link);
		assertEquals(200, linked.getStatus(), String.valueOf(linked.getEntity()));

		Map<String, String> query = new HashMap<String, String>();
		query.put("machineID", machineID);
		Response list = new MachineDeviceResource(RestFakes.headers(token), ctx, RestFakes.request("GET", query)).getMachineDeviceList();
		assertEquals(200, list.getStatus(), String.valueOf(list.getEntity()));
		// The listing is checked only for the device's serial number appearing in the text.
		assertTrue(String.valueOf(list.getEntity()).contains(serial), String.valueOf(list.getEntity()));

		// The unlink reuses the link body, and it runs before the machine identity is deleted.
		Response unlinked = new MachineDeviceResource(RestFakes.headers(token), ctx,
				RestFakes.request("DELETE", new HashMap<String, String>())).deleteMachineDevice(link);
		assertEquals(200, unlinked.getStatus(), String.valueOf(unlinked.getEntity()));
		// The delete takes the same body that added the machine.
		Response deleted = new MachineIdentityResource(RestFakes.headers(token), ctx,
				RestFakes.request("DELETE", new HashMap<String, String>())).deleteMachineIdentity(machine);
		assertEquals(200, deleted.getStatus(), String.valueOf(deleted.getEntity()));
	}

	/** The console's second device page of a machine-affinity type shows the machine of its device. */
	@Test
	void secondDevicePageShowsItsMachine() throws Exception {
		KLMUserSession admin = defaultKeyStore();
		Map<String, Object> attributes = new HashMap<String, Object>();
		ServletContext ctx = RestFakes.context(attributes);
		// Creates a device type named MAPAGE in the DS5000 family, with
		// device.enableMachineAffinity set to true.
		Response type = new DeviceGroupResource(RestFakes.headers(RestFakes.loggedIn(attributes)), ctx, RestFakes.request("POST", new HashMap<String, String>()))
				.createDeviceGroup("MAPAGE", (OrderedJSONObject) OrderedJSONObject.parse("{\"deviceFamily\":\"DS5000\",\"device.enableMachineAffinity\":\"true\"}"));
		assertEquals(200, type.getStatus(), String.valueOf(type.getEntity()));
		DeviceService devices = ServiceFactory.getDeviceService();
		MachineIdentityService machines = ServiceFactory.getMachineIdentityService();
		// Two devices, MP1 and MP2, with key prefixes mpb and mpc, are each linked to their own
		// machine, whose ID is a fixed run of zeros ending in the loop index.
		for (int i = 1; i <= 2; i++) {
			devices.addDevice(admin, "MP" + i, "MAPAGE", new String[] { "keyPrefix", "numberOfKeys" }, new Object[] { "mp" + (char) ('a' + i), "1" });
			machines.addMachine(admin, "0000000000000000000000000000000" + i, null, "DS5000");
			machines.addDevice(admin, ((KLMDevice) devices.getDeviceEntry(admin, "MP" + i)).getDeviceUuid(), "0000000000000000000000000000000" + i, null, false);
		}

		// The admin subject is set as the caller before the console resource runs.
		ContextManagerImpl.setCallerSubject(FileRegistry.createSubject("SKLMAdmin"));
		HttpHeaders headers = RestFakes.headers("SKLMAdmin");
		// items=1-1 asks for the second row alone, so the page holds one of the two devices.
		headers.getRequestHeaders().putSingle("Range", "items=1-1");
		Response page = new GUIDeviceResource(headers, ctx, RestFakes.request("GET", new HashMap<String, String>()))
				.getDeviceList("MAPAGE", null, new HashMap<String, String>());
		String rows = String.valueOf(page.getEntity());
		// Passes only if the row is an MP device and no machineId field in it is empty.
		assertTrue(rows.contains("\"serialNumber\":\"MP") && !rows.contains("\"machineId\":\"\""), rows);
	}

	/**
	 * The key store is added only if none exists, so reruns keep the one already there.
	 */
	private static KLMUserSession defaultKeyStore() throws Exception {
		RestFakes.configRoot();
		ServiceFactory.getInstanceService().getSKLMInstance("TIMESTAMP", 5);
		com.ibm.crypto.provider.IBMJCE.install();
		KLMUserSession admin = new KLMUserSession("SKLMAdmin", false);
		KeyStoreService kss = ServiceFactory.getKeyStoreService();
		if (kss.listKeyStores(admin).isEmpty()) {
			File ks = new File(System.getProperty("tklm.config.root"), "defaultKeyStore.jceks");
			kss.addKeyStore(admin, ks.getAbsolutePath(), "jceks", "passw0rd".toCharArray(), "defaultKeyStore", null);
		}
		return admin;
	}
}
