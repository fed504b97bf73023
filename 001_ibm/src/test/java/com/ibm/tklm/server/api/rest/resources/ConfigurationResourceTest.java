package com.ibm.tklm.server.api.rest.resources;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;

import org.junit.jupiter.api.Test;

import com.ibm.json.java.JSONObject;
import com.ibm.json.java.OrderedJSONObject;

/** v1/configProperties: a property is changed, read back and deleted. */
class ConfigurationResourceTest {

	@Test
	void changeReadDelete() throws Exception {
		RestFakes.configRoot();
		Map<String, Object> attributes = new HashMap<String, Object>();
		ServletContext ctx = RestFakes.context(attributes);
		String token = RestFakes.loggedIn(attributes);

		assertEquals(200, resource(ctx, token).updateConfiguration((OrderedJSONObject) OrderedJSONObject.parse("{\"test.rest.property\":\"abc\"}")).getStatus());
		JSONObject read = (JSONObject) resource(ctx, token).getPropertyValue("test.rest.property").getEntity();
		assertEquals("abc", read.get("value"));
		assertEquals(200, resource(ctx, token).deleteConfigProperty((OrderedJSONObject) OrderedJSONObject.parse("{\"propertyName\":\"test.rest.property\"}")).getStatus());
		assertEquals(404, resource(ctx, token).getPropertyValue("test.rest.property").getStatus());
	}

	private static ConfigurationResource resource(ServletContext ctx, String token) throws Exception {
		return new ConfigurationResource(RestFakes.headers(token), ctx, RestFakes.request("GET", Collections.emptyMap()));
	}
}
