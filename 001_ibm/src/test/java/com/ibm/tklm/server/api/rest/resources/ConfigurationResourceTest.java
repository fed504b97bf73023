/*
 * Drives the configuration REST resources directly, without a server, and checks status codes and
 * stored values. Each test calls RestFakes.configRoot first, then passes one attributes map to
 * both RestFakes.context and RestFakes.loggedIn, and uses the returned token as the header of
 * every resource built on that context. Plain properties go through ConfigurationResource.
 * Replication properties go through ReplicationConfigResource and the console's
 * GUIReplicationConfigResource, and their results are read back from the ReplicationConfig
 * singleton.
 */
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

	/**
	 * Round trip in a fixed order: the update must succeed before the read can return "abc", and
	 * the delete must run before the second read, which then answers 404.
	 */
	@Test
	void changeReadDelete() throws Exception {
		RestFakes.configRoot();
		Map<String, Object> attributes = new HashMap<String, Object>();
		ServletContext ctx = RestFakes.context(attributes);
		String token = RestFakes.loggedIn(attributes);

		// Each key of the body names a property and its value is the new value; here one property
		// is set to "abc".
		assertEquals(200, resource(ctx, token).updateConfiguration((OrderedJSONObject) OrderedJSONObject.parse("{\"test.rest.property\":\"abc\"}")).getStatus());
		// The entity of getPropertyValue is a JSONObject whose "value" field holds the stored
		// string.
		JSONObject read = (JSONObject) resource(ctx, token).getPropertyValue("test.rest.property").getEntity();
		assertEquals("abc", read.get("value"));
		assertEquals(200, resource(ctx, token).deleteConfigProperty((OrderedJSONObject) OrderedJSONObject.parse("{\"propertyName\":\"test.rest.property\"}")).getStatus());
		// After the delete, the same lookup reports 404 rather than an empty value.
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
		// A null query asks for the whole listing, which comes back as a JSONObject keyed by
		// property name.
		Response all = resource(ctx, token).getMultipleProperties(null);
		assertEquals(200, all.getStatus());
		// The key must be present with the empty string; if it were dropped, get would return null
		// and the assertion would fail.
		assertEquals("", ((JSONObject) all.getEntity()).get("test.rest.empty"));
	}

	/** The full listing keeps a value that holds "=" whole. */
	@Test
	void listingKeepsValueWithEquals() throws Exception {
		RestFakes.configRoot();
		Map<String, Object> attributes = new HashMap<String, Object>();
		ServletContext ctx = RestFakes.context(attributes);
		String token = RestFakes.loggedIn(attributes);

		resource(ctx, token).updateConfiguration((OrderedJSONObject) OrderedJSONObject.parse("{\"test.rest.query\":\"a=b\"}"));
		Response all = resource(ctx, token).getMultipleProperties(null);
		assertEquals(200, all.getStatus());
		// If the value were cut at its "=", get would return "a" instead of "a=b" and the
		// assertion would fail.
		assertEquals("a=b", ((JSONObject) all.getEntity()).get("test.rest.query"));
	}

	/** The console's replication update answers an error for a value the service refuses. */
	@Test
	void consoleUpdateReportsRefusedValue() throws Exception {
		RestFakes.configRoot();
		// Role MASTER and a MaxBackupNum of 50 are sent together in one console update.
		Response updated = console().updateConfiguration((OrderedJSONObject) OrderedJSONObject.parse(
				"{\"replication_role\":\"MASTER\",\"replication_MaxBackupNum\":\"50\"}"));
		// 500 is expected; the entity is the failure message, so a wrong status shows what the
		// resource answered.
		assertEquals(500, updated.getStatus(), String.valueOf(updated.getEntity()));
	}

	/** The console removes a clone that was never replicated to (it has no status entry). */
	@Test
	void consoleRemovesCloneNeverReplicatedTo() throws Exception {
		RestFakes.configRoot();
		// The same body adds and then removes clone slot 3, named by the suffix 3 on
		// backup_ClientIP3 and backup_ClientPort3.
		String clone = "{\"backup_ClientIP3\":\"127.0.0.3\",\"backup_ClientPort3\":\"2233\"}";
		assertEquals(200, console().addClone((OrderedJSONObject) OrderedJSONObject.parse(clone)).getStatus());
		Response removed = console().removeClone((OrderedJSONObject) OrderedJSONObject.parse(clone));
		assertEquals(200, removed.getStatus(), String.valueOf(removed.getEntity()));
		// Removal is checked in the ReplicationConfig singleton under the dotted key
		// backup.ClientIP3, although the request used the underscore form.
		assertEquals(null, ReplicationConfig.getInstance().get("backup.ClientIP3"));
	}

	/**
	 * Builds a console replication resource for the admin user on a fresh context with its own
	 * empty attributes map, using an empty PUT request.
	 */
	private static GUIReplicationConfigResource console() throws Exception {
		return new GUIReplicationConfigResource(RestFakes.headers("SKLMAdmin"), RestFakes.context(new HashMap<String, Object>()),
				RestFakes.request("PUT", Collections.emptyMap()));
	}

	@Test
	void replicationPasswordStoredAsTheBackupDaemonReadsIt() throws Exception {
		RestFakes.configRoot();
		Map<String, Object> attributes = new HashMap<String, Object>();
		ServletContext ctx = RestFakes.context(attributes);
		String token = RestFakes.loggedIn(attributes);

		assertEquals(200, new ReplicationConfigResource(RestFakes.headers(token), ctx, RestFakes.request("PUT", Collections.emptyMap()))
				.updateConfiguration((OrderedJSONObject) OrderedJSONObject.parse("{\"backup.EncryptionPassword\":\"passw0rd1\"}")).getStatus());
		// The expected value is built the same way: the password's default-charset bytes go
		// through SmudgedBytes, and its contents are hex-encoded by TKLMUtil.
		assertEquals(TKLMUtil.byteArrayToHexString(new SmudgedBytes("passw0rd1".getBytes()).contents),
				ReplicationConfig.getInstance().get("backup.ObfuscatedEncryptionPassword"));
	}

	/** A number in the v1/replicationConfigProperties body is stored in its string form. */
	@Test
	void replicationNumberValueStored() throws Exception {
		RestFakes.configRoot();
		Map<String, Object> attributes = new HashMap<String, Object>();
		ServletContext ctx = RestFakes.context(attributes);
		String token = RestFakes.loggedIn(attributes);

		// MasterListenPort is sent as a JSON number, not a string.
		Response updated = new ReplicationConfigResource(RestFakes.headers(token), ctx, RestFakes.request("PUT", Collections.emptyMap()))
				.updateConfiguration((OrderedJSONObject) OrderedJSONObject.parse("{\"replication.MasterListenPort\":2224}"));
		assertEquals(200, updated.getStatus(), String.valueOf(updated.getEntity()));
		// The stored value is the string "2224", so the number is converted to text before it is
		// stored.
		assertEquals("2224", ReplicationConfig.getInstance().get("replication.MasterListenPort"));
	}

	/**
	 * Each call gets a new ConfigurationResource built with a GET request, whatever operation is
	 * then invoked on it.
	 */
	private static ConfigurationResource resource(ServletContext ctx, String token) throws Exception {
		return new ConfigurationResource(RestFakes.headers(token), ctx, RestFakes.request("GET", Collections.emptyMap()));
	}
}
