/*
 * Writes a replication config for a master with two clones on ports 1 and 2 of the loopback
 * address, reloads ReplicationConfig from that file, and asks the REST resource to replicate now
 * to the configured targets. The instance, the crypto provider, a default key store and a backup
 * destination directory are set up first. The test expects 200 and a JSON array with one entry per
 * clone, so clones that cannot be reached still produce entries instead of an error status.
 */
package com.ibm.tklm.server.api.rest.resources;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.ws.rs.core.Response;

import org.junit.jupiter.api.Test;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.OrderedJSONObject;
import com.ibm.tklm.common.config.ReplicationConfig;
import com.ibm.tklm.common.util.TKLMUtil;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.server.api.KeyStoreService;
import com.ibm.tklm.server.api.ServiceFactory;

/** POST v1/replicate/now on a master answers one entry for each of its clones. */
class ReplicationResourceTest {

	@Test
	void replicateNowAnswersEveryClone() throws Exception {
		RestFakes.configRoot();
		ServiceFactory.getInstanceService().getSKLMInstance("TIMESTAMP", 5);
		com.ibm.crypto.provider.IBMJCE.install();
		KeyStoreService kss = ServiceFactory.getKeyStoreService();
		if (kss.listKeyStores(new KLMUserSession("SKLMAdmin", false)).isEmpty()) {
			File ks = new File(System.getProperty("tklm.config.root"), "defaultKeyStore.jceks");
			kss.addKeyStore(new KLMUserSession("SKLMAdmin", false), ks.getAbsolutePath(), "jceks", "passw0rd".toCharArray(), "defaultKeyStore", null);
		}
		// The backup destination sits under the config root; mkdirs creates it and leaves an
		// existing directory as it is.
		File dir = new File(System.getProperty("tklm.config.root"), "data/replicationNow");
		dir.mkdirs();
		// two clones on ports where nothing listens
		Files.writeString(new File(TKLMUtil.getConfigLocation() + TKLMUtil.REPLICATION_CONFIG_FILE).toPath(),
				"replication.role=master\nbackup.ClientIP1=127.0.0.1\nbackup.ClientPort1=1\nbackup.ClientIP2=127.0.0.1\n"
				+ "backup.ClientPort2=2\nbackup.ObfuscatedEncryptionPassword=Replic2026pw\nreplication.BackupDestDir=" + dir.getAbsolutePath() + "\n");
		// The file was written directly, so the singleton must reload before the resource can see
		// the new role and clients.
		ReplicationConfig.getInstance().reload();
		Map<String, Object> attributes = new HashMap<String, Object>();
		ServletContext ctx = RestFakes.context(attributes);
		String token = RestFakes.loggedIn(attributes);

		Response now = new ReplicationResource(RestFakes.headers(token), ctx, RestFakes.request("POST", Collections.emptyMap()))
				.replicationNow((OrderedJSONObject) OrderedJSONObject.parse("{\"replicationTargetFromConfig\":\"yes\"}"));
		assertEquals(200, now.getStatus(), String.valueOf(now.getEntity()));
		// Two entries, one for each of the two clients in the file.
		assertEquals(2, ((JSONArray) now.getEntity()).size(), String.valueOf(now.getEntity()));
	}
}
