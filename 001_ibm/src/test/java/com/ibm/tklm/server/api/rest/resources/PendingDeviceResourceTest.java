/*
 * Drives one pending-device round trip through the REST resources. A new device group is created
 * and switched to auto-pending. A drive with a random serial is then refused key serving through a
 * direct APIUtil call. The pending list is searched for that serial, and the entry's UUID is
 * posted back to accept it. Every resource is built from the same context attributes and token
 * from RestFakes, so the user logged in once is seen by each call. The steps must run in this
 * order, because the pending entry only appears after the refused serving request.
 */
package com.ibm.tklm.server.api.rest.resources;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.servlet.ServletContext;
import javax.ws.rs.core.Response;

import org.junit.jupiter.api.Test;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.json.java.OrderedJSONObject;
import com.ibm.tklm.common.vobjects.kmip.DeviceMetadata;
import com.ibm.tklm.server.api.KMIPUserSession;
import com.ibm.tklm.server.api.ServiceFactory;
import com.ibm.tklm.server.api.spi.impl.APIUtil;

/**
 * An unknown drive of a group set to auto-pending (device.AutoPendingAutoDiscovery 2) is refused
 * and put on the pending list, as KMIPService does on its first request; GET v1/pendingDevices
 * lists it and POST v1/pendingDevices accepts it.
 */
class PendingDeviceResourceTest {

	@Test
	void unknownDriveIsPendingUntilAccepted() throws Exception {
		RestFakes.configRoot();
		// Obtains the server instance before any resource is built, so the services they call have
		// it ready.
		ServiceFactory.getInstanceService().getSKLMInstance("TIMESTAMP", 5);
		Map<String, Object> attributes = new HashMap<String, Object>();
		ServletContext ctx = RestFakes.context(attributes);
		String token = RestFakes.loggedIn(attributes);
		// An eight-character random upper-case suffix gives the group a new name on each run, so
		// the create call never meets a group left from an earlier run.
		String group = "TP" + UUID.randomUUID().toString().substring(0, 8).toUpperCase();
		OrderedJSONObject family = new OrderedJSONObject();
		family.put("deviceFamily", "3592");
		new DeviceGroupResource(RestFakes.headers(token), ctx, RestFakes.request("POST", new HashMap<String, String>()))
				.createDeviceGroup(group, family);
		OrderedJSONObject autoPending = new OrderedJSONObject();
		autoPending.put("name", group);
		autoPending.put("attributes", "device.AutoPendingAutoDiscovery 2");
		Response set = new DeviceGroupAttributeResource(RestFakes.headers(token), ctx,
				RestFakes.request("PUT", new HashMap<String, String>())).updatetDeviceGroupAttributes(autoPending);
		assertEquals(200, set.getStatus(), String.valueOf(set.getEntity()));

		// The serial is two zeros followed by ten upper-case hex digits cut from a random UUID, so
		// each run presents a drive not seen before.
		String serial = "00" + UUID.randomUUID().toString().replace("-", "").substring(0, 10).toUpperCase();
		DeviceMetadata drive = new DeviceMetadata();
		drive.setDeviceGroup(group);
		drive.setDeviceSerialNumber(serial);
		KMIPUserSession session = new KMIPUserSession();
		session.setCreds(drive);
		// A non-zero status means serving was refused, and that refusal is what places the drive
		// on the pending list read next.
		assertTrue(APIUtil.getKeyServingStatus(session, this, group, serial, null, null, null, null) != 0);

		Map<String, String> query = new HashMap<String, String>();
		Response list = new PendingDeviceResource(RestFakes.headers(token), ctx, RestFakes.request("GET", query)).listPendingDevice();
		assertEquals(200, list.getStatus(), String.valueOf(list.getEntity()));
		JSONObject pending = null;
		// The whole list is scanned because pending devices from earlier runs may also be present;
		// the last entry whose serialNumber matches is kept.
		for (Object o : (JSONArray) list.getEntity()) {
			if (serial.equals(((JSONObject) o).get("serialNumber"))) {
				pending = (JSONObject) o;
			}
		}
		assertEquals(group, pending.get("deviceType"), String.valueOf(list.getEntity()));

		OrderedJSONObject body = new OrderedJSONObject();
		// The accept body sends, under the key deviceUUID, the value the list returned under
		// deviceUuid.
		body.put("deviceUUID", pending.get("deviceUuid"));
		Response accepted = new PendingDeviceResource(RestFakes.headers(token), ctx,
				RestFakes.request("POST", new HashMap<String, String>())).acceptPendingDevice(body);
		assertEquals(200, accepted.getStatus(), String.valueOf(accepted.getEntity()));
		Response after = new PendingDeviceResource(RestFakes.headers(token), ctx, RestFakes.request("GET", query)).listPendingDevice();
		assertFalse(String.valueOf(after.getEntity()).contains(serial), String.valueOf(after.getEntity()));
	}
}
