/*
 * Runs the first-run configuration through ConfigFileServlet, then asks HomeServlet for the home
 * page actions and expects the first-run flag to read true.
 */
package com.ibm.tklm.ui.servlets;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.ibm.json.java.JSONObject;

class HomeServletTest {

	@Test
	void homePageShowsTheFirstRunDoneOnceConfigured() throws Exception {
		ServletFakes.startServer();
		Map<String, String> params = new HashMap<String, String>();
		params.put("actionRequest", "userInitConfig");
		assertEquals("Success", ServletFakes.call(new ConfigFileServlet(), false, params).get("USER_INIT_CONFIG_STATUS"));

		params.put("actionRequest", "getHomePageActions");
		JSONObject reply = ServletFakes.call(new HomeServlet(), false, params);
		assertEquals(0L, reply.get("ResultCode"), reply.toString());
		// ResultContent is itself a JSON string inside the reply, so it is parsed a second time
		// before the flag is read.
		assertEquals(Boolean.TRUE, JSONObject.parse((String) reply.get("ResultContent")).get("userInitConfig"));
	}
}
