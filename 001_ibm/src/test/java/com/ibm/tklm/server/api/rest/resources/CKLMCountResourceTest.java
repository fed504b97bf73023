/*
 * Calls the count resource directly with fake headers, servlet context and request from RestFakes.
 * One attribute map backs the context, so the login token written by loggedIn is visible to the
 * resource. The first test checks the shape of the reply. The second creates a group whose
 * auto-pending setting is 2, reports an unknown drive of that group through the key-serving check,
 * and expects the pending counter to grow by one. Counters come back as strings, so they are
 * compared as string values.
 */
package com.ibm.tklm.server.api.rest.resources;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.servlet.ServletContext;
import javax.ws.rs.core.Response;

import org.junit.jupiter.api.Test;

import com.ibm.json.java.JSONObject;
import com.ibm.json.java.OrderedJSONObject;
import com.ibm.tklm.common.vobjects.KLMDevice;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.common.vobjects.kmip.DeviceMetadata;
import com.ibm.tklm.server.api.KMIPUserSession;
import com.ibm.tklm.server.api.ServiceFactory;
import com.ibm.tklm.server.api.spi.impl.APIUtil;

/** GET v1/ckms/counts: the five home-page counters, read from the database for a logged-in user. */
class CKLMCountResourceTest {

	@Test
	void countsAllTypes() throws Exception {
		RestFakes.configRoot();
		Map<String, Object> attributes = new HashMap<String, Object>();
		ServletContext ctx = RestFakes.context(attributes);
		// The token returned here goes into the headers, and the same map lets the resource
		// resolve it to the logged-in user.
		String token = RestFakes.loggedIn(attributes);

		Response r = new CKLMCountResource(RestFakes.headers(token), ctx, RestFakes.request("GET", Collections.emptyMap()))
				.counts(null, null);
		assertEquals(200, r.getStatus(), String.valueOf(r.getEntity()));
		JSONObject counts = (JSONObject) r.getEntity();
		assertEquals(5, counts.size(), counts.toString());
		// The counter is a string, so the expected value is "0", not the number 0.
		assertEquals("0", counts.get("PendingDeviceCount"));
	}

	/** A drive put on the pending list (no machine) is counted. */
	@Test
	void pendingDriveIsCounted() throws Exception {
		RestFakes.configRoot();
		ServiceFactory.getInstanceService().getSKLMInstance("TIMESTAMP", 5);
		Map<String, Object> attributes = new HashMap<String, Object>();
		ServletContext ctx = RestFakes.context(attributes);
		String token = RestFakes.loggedIn(attributes);
		// A random eight-character upper-case suffix after TC gives each run a group no earlier
		// run created.
		String group = "TC" + UUID.randomUUID().toString().substring(0, 8).toUpperCase();
		OrderedJSONObject family = new OrderedJSONObject();
		family.put("deviceFamily", "3592");
		new DeviceGroupResource(RestFakes.headers(token), ctx, RestFakes.request("POST", new HashMap<String, String>()))
				.createDeviceGroup(group, family);
		OrderedJSONObject autoPending = new OrderedJSONObject();
		autoPending.put("name", group);
		// Attributes are sent as a "name value" string; this one sets the group's auto-pending
		// discovery to 2.
		autoPending.put("attributes", "device.AutoPendingAutoDiscovery 2");
		new DeviceGroupAttributeResource(RestFakes.headers(token), ctx, RestFakes.request("PUT", new HashMap<String, String>()))
				.updatetDeviceGroupAttributes(autoPending);
		// Reading the counter first keeps the test valid when earlier runs or other groups left
		// pending drives behind.
		int before = Integer.parseInt((String) ((JSONObject) new CKLMCountResource(RestFakes.headers(token), ctx,
				RestFakes.request("GET", Collections.emptyMap())).counts(null, null).getEntity()).get("PendingDeviceCount"));

		DeviceMetadata drive = new DeviceMetadata();
		drive.setDeviceGroup(group);
		// A fresh serial makes the drive unknown to the server, so the serving check has to treat
		// it as new.
		drive.setDeviceSerialNumber("00" + UUID.randomUUID().toString().replace("-", "").substring(0, 10).toUpperCase());
		KMIPUserSession session = new KMIPUserSession();
		session.setCreds(drive);
		APIUtil.getKeyServingStatus(session, this, group, drive.getDeviceSerialNumber(), null, null, null, null);

		JSONObject counts = (JSONObject) new CKLMCountResource(RestFakes.headers(token), ctx,
				RestFakes.request("GET", Collections.emptyMap())).counts(null, null).getEntity();
		KLMUserSession admin = new KLMUserSession("SKLMAdmin", false);
		// Cleanup runs before the assertion, so a failed assertion still leaves no pending drives
		// in this group.
		for (KLMDevice d : ServiceFactory.getPendingAutoService().listPendingDevices(admin, group)) {
			ServiceFactory.getPendingAutoService().rejectPendingDevice(admin, d.getDeviceUuid());
		}
		// For example, a before value of 3 makes the expected counter "4".
		assertEquals(String.valueOf(before + 1), counts.get("PendingDeviceCount"), counts.toString());
	}
}
