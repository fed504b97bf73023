/*
 * Logs in through the REST resource with a fake context whose attribute map holds token-to-user
 * entries and a UserContext per user. After login the token must map to the user and pass the
 * authentication check; logout must remove it. A second login is then aged by a day and the
 * cleaner task is run, which must drop both the token and the user's context.
 */
package com.ibm.tklm.server.api.rest.resources;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.ws.rs.core.Response;

import org.junit.jupiter.api.Test;

import com.ibm.json.java.JSONObject;
import com.ibm.tklm.server.api.rest.UserContext;
import com.ibm.tklm.server.api.rest.UserSessionCleanerTask;

/** REST log in gives a token that authenticates the next call; log out and the idle sweep both drop it. */
class CKMSLoginResourceTest {

	/**
	 * No token goes in the headers, since the login call is what creates one.
	 */
	private static Response login(ServletContext ctx) throws Exception {
		JSONObject credentials = JSONObject.parse("{\"userid\":\"SKLMAdmin\",\"password\":\"SklmAdmin2026\"}");
		return new CKMSLoginResource(RestFakes.headers(null), ctx, RestFakes.request("POST", Collections.emptyMap())).login(credentials);
	}

	@Test
	void tokenWorksUntilLogoutOrIdleTimeout() throws Exception {
		RestFakes.configRoot();
		Map<String, Object> attributes = new HashMap<String, Object>();
		ServletContext ctx = RestFakes.context(attributes);

		Response r = login(ctx);
		assertEquals(200, r.getStatus());
		String token = (String) ((JSONObject) r.getEntity()).get("userAuthId");
		// The context stores the user id under the token itself, which is how later calls resolve
		// a token.
		assertEquals("SKLMAdmin", attributes.get(token));
		new CKMSLogoffResource(RestFakes.headers(token), ctx, RestFakes.request("GET", Collections.emptyMap())).verifyUserAuthentication();

		r = new CKMSLogoffResource(RestFakes.headers(token), ctx, RestFakes.request("DELETE", Collections.emptyMap()))
				.logout(JSONObject.parse("{\"userAuthId\":\"" + token + "\"}"));
		assertEquals(200, r.getStatus());
		assertNull(attributes.get(token));

		token = (String) ((JSONObject) login(ctx).getEntity()).get("userAuthId");
		((UserContext) attributes.get("SKLMAdmin")).userLastAccessTime = new Date(System.currentTimeMillis() - 24 * 60 * 60 * 1000L);
		// run() is called directly on the calling thread, so its effect can be checked immediately
		// afterwards.
		new UserSessionCleanerTask(ctx).run();
		assertNull(attributes.get(token));
		assertNull(attributes.get("SKLMAdmin"));
	}
}
