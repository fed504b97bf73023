package com.ibm.tklm.server.api.rest.resources;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.ws.rs.core.Response;

import org.junit.jupiter.api.Test;

import com.ibm.json.java.JSONObject;
import com.ibm.json.java.OrderedJSONObject;
import com.ibm.tklm.common.config.ReplicationConfig;
import com.ibm.tklm.common.util.SmudgedBytes;
import com.ibm.tklm.common.util.TKLMUtil;

/** v1/configProperties: a property is changed, read back and deleted; v1/replicationConfigProperties. */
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

	/** The full listing (no query) keeps a property whose value is empty. */
	@Test
	void listingKeepsEmptyValue() throws Exception {
		RestFakes.configRoot();
		Map<String, Object> attributes = new HashMap<String, Object>();
		ServletContext ctx = RestFakes.context(attributes);
		String token = RestFakes.loggedIn(attributes);

		resource(ctx, token).updateConfiguration((OrderedJSONObject) OrderedJSONObject.parse("{\"test.rest.empty\":\"\"}"));
		Response all = resource(ctx, token).getMultipleProperties(null);
		assertEquals(200, all.getStatus());
		assertEquals("", ((JSONObject) all.getEntity()).get("test.rest.empty"));
	}

	@Test
	void replicationPasswordStoredAsTheBackupDaemonReadsIt() throws Exception {
		RestFakes.configRoot();
		Map<String, Object> attributes = new HashMap<String, Object>();
		ServletContext ctx = RestFakes.context(attributes);
		String token = RestFakes.loggedIn(attributes);

		assertEquals(200, new ReplicationConfigResource(RestFakes.headers(token), ctx, RestFakes.request("PUT", Collections.emptyMap()))
				.updateConfiguration((OrderedJSONObject) OrderedJSONObject.parse("{\"backup.EncryptionPassword\":\"passw0rd1\"}")).getStatus());
		assertEquals(TKLMUtil.byteArrayToHexString(new SmudgedBytes("passw0rd1".getBytes()).contents),
				ReplicationConfig.getInstance().get("backup.ObfuscatedEncryptionPassword"));
	}

	private static ConfigurationResource resource(ServletContext ctx, String token) throws Exception {
		return new ConfigurationResource(RestFakes.headers(token), ctx, RestFakes.request("GET", Collections.emptyMap()));
	}
}
