/*
 * Calls the stop and then the start operation of the server-management resource. After each call
 * it checks that the response code is "0" and that the static ConnectionFactory.restrictAccess
 * flag switched to true and then back to false. The start must follow the stop in the same test,
 * so the shared flag is open again for anything that runs later in the same JVM.
 */
package com.ibm.tklm.server.api.rest.resources;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;

import org.junit.jupiter.api.Test;

import com.ibm.json.java.JSONObject;
import com.ibm.tklm.server.db.dao.jdbc.ConnectionFactory;

/** v1/ckms/servermanagement: stopping the data sources and scheduler closes the database to the services; starting opens it again. */
class ServerManagementResourceTest {

	@Test
	void stopThenStartDataSourcesAndScheduler() throws Exception {
		RestFakes.configRoot();
		Map<String, Object> attributes = new HashMap<String, Object>();
		ServletContext ctx = RestFakes.context(attributes);
		String token = RestFakes.loggedIn(attributes);

		JSONObject stopped = (JSONObject) resource(ctx, token).stopDB2ResourcesAndScheduler().getEntity();
		assertEquals("0", stopped.get("code"), stopped.toString());
		assertTrue(ConnectionFactory.restrictAccess);
		JSONObject started = (JSONObject) resource(ctx, token).startDB2andSchedulers().getEntity();
		assertEquals("0", started.get("code"), started.toString());
		assertFalse(ConnectionFactory.restrictAccess);
	}

	/**
	 * Builds a fresh resource for each call from the shared context and token, as a container does
	 * for each request.
	 */
	private static ServerManagementResource resource(ServletContext ctx, String token) throws Exception {
		return new ServerManagementResource(RestFakes.headers(token), ctx, RestFakes.request("POST", Collections.emptyMap()));
	}
}
