package com.ibm.tklm.server.api.rest.resources;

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
import com.ibm.tklm.common.vobjects.KLMDevice;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.server.api.DeviceService;
import com.ibm.tklm.server.api.KeyStoreService;
import com.ibm.tklm.server.api.ServiceFactory;

/**
 * POST v1/machines adds a machine identity, POST v1/machines/device links a DS5000 device to it,
 * GET v1/machines/device lists that device, and after DELETE of the link the machine is deleted.
 */
class MachineDeviceResourceTest {

	@Test
	void deviceIsLinkedToMachineAndUnlinked() throws Exception {
		RestFakes.configRoot();
		ServiceFactory.getInstanceService().getSKLMInstance("TIMESTAMP", 5);
		com.ibm.crypto.provider.IBMJCE.install();
		KLMUserSession admin = new KLMUserSession("SKLMAdmin", false);
		KeyStoreService kss = ServiceFactory.getKeyStoreService();
		if (kss.listKeyStores(admin).isEmpty()) {
			File ks = new File(System.getProperty("tklm.config.root"), "defaultKeyStore.jceks");
			kss.addKeyStore(admin, ks.getAbsolutePath(), "jceks", "passw0rd".toCharArray(), "defaultKeyStore", null);
		}
		String serial = "M" + UUID.randomUUID().toString().substring(0, 8);
		DeviceService devices = ServiceFactory.getDeviceService();
		// The device is added through the device service, not REST. Attribute names and values are
		// parallel arrays, paired by index.
		devices.addDevice(admin, serial, "DS5000", new String[] { "keyPrefix", "numberOfKeys" }, new Object[] { "tst", "1" });
		KLMDevice device = (KLMDevice) devices.getDeviceEntry(admin, serial);
		// The ID is 32 upper-case hex characters: a random UUID without its four dashes.
		String machineID = UUID.randomUUID().toString().replace("-", "").toUpperCase();

		Map<String, Object> attributes = new HashMap<String, Object>();
		ServletContext ctx = RestFakes.context(attributes);
		String token = RestFakes.loggedIn(attributes);
		OrderedJSONObject machine = new OrderedJSONObject();
		machine.put("machineID", machineID);
		Response added = new MachineIdentityResource(RestFakes.headers(token), ctx,
				RestFakes.request("POST", new HashMap<String, String>())).addMachineIdentity(machine);
		assertEquals(200, added.getStatus(), String.valueOf(added.getEntity()));

		OrderedJSONObject link = new OrderedJSONObject();
		// The link names the device by the uuid the service assigned, not by its serial.
		link.put("deviceUUID", device.getDeviceUuid());
		link.put("machineID", machineID);
		Response linked = new MachineDeviceResource(RestFakes.headers(token), ctx,
				RestFakes.request("POST", new HashMap<String, String>())).addMachineDevice(link);
		assertEquals(200, linked.getStatus(), String.valueOf(linked.getEntity()));

		Map<String, String> query = new HashMap<String, String>();
		query.put("machineID", machineID);
		Response list = new MachineDeviceResource(RestFakes.headers(token), ctx, RestFakes.request("GET", query)).getMachineDeviceList();
		assertEquals(200, list.getStatus(), String.valueOf(list.getEntity()));
		// This only checks that the serial appears somewhere in the reply text.
		assertTrue(String.valueOf(list.getEntity()).contains(serial), String.valueOf(list.getEntity()));

		Response unlinked = new MachineDeviceResource(RestFakes.headers(token), ctx,
				RestFakes.request("DELETE", new HashMap<String, String>())).deleteMachineDevice(link);
		assertEquals(200, unlinked.getStatus(), String.valueOf(unlinked.getEntity()));
		// The machine is deleted only once its device link is gone.
		Response deleted = new MachineIdentityResource(RestFakes.headers(token), ctx,
				RestFakes.request("DELETE", new HashMap<String, String>())).deleteMachineIdentity(machine);
		assertEquals(200, deleted.getStatus(), String.valueOf(deleted.getEntity()));
	}
}
