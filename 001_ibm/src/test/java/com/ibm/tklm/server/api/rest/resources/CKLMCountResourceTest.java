package com.ibm.tklm.server.api.rest.resources;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.ws.rs.core.Response;

import org.junit.jupiter.api.Test;

import com.ibm.json.java.JSONObject;

/** GET v1/ckms/counts: the five home-page counters, read from the database for a logged-in user. */
class CKLMCountResourceTest {

	@Test
	void countsAllTypes() throws Exception {
		RestFakes.configRoot();
		Map<String, Object> attributes = new HashMap<String, Object>();
		ServletContext ctx = RestFakes.context(attributes);
		String token = RestFakes.loggedIn(attributes);

		Response r = new CKLMCountResource(RestFakes.headers(token), ctx, RestFakes.request("GET", Collections.emptyMap()))
				.counts(null, null);
		assertEquals(200, r.getStatus(), String.valueOf(r.getEntity()));
		JSONObject counts = (JSONObject) r.getEntity();
		assertEquals(5, counts.size(), counts.toString());
		assertEquals("0", counts.get("PendingDeviceCount"));
	}
}
