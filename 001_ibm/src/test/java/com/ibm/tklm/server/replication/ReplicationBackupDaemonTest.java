/*
 * Runs one backup replication as master with a config whose clone port has a trailing space, and
 * checks that the run returns 0 and leaves no replication in progress. The config file is written
 * before the instance starts, and reload makes ReplicationConfig read it. The file is deleted in
 * finally whatever the outcome.
 */
package com.ibm.tklm.server.replication;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.nio.file.Files;
import java.security.PrivilegedExceptionAction;

import org.junit.jupiter.api.Test;

import com.ibm.tklm.common.config.ReplicationConfig;
import com.ibm.tklm.common.util.TKLMUtil;
import com.ibm.tklm.server.api.KeyStoreService;
import com.ibm.tklm.server.api.ServiceFactory;
import com.ibm.ws.security.core.ContextManagerFactory;

class ReplicationBackupDaemonTest {

	@Test
	void aClonePortThatIsNotANumberIsSkipped() throws Exception {
		if (System.getProperty("tklm.config.root") == null) {
			System.setProperty("tklm.config.root", new File("target/test-config").getAbsolutePath());
		}
		com.ibm.crypto.provider.IBMJCE.install();
		File dir = new File(System.getProperty("tklm.config.root"), "data/replicationTest");
		dir.mkdirs();
		// The config sits at the config location under the fixed replication file name;
		// writeString truncates any file already there.
		File file = new File(TKLMUtil.getConfigLocation() + TKLMUtil.REPLICATION_CONFIG_FILE);
		// the validator trims the port, the backup run reads it as it stands
		Files.writeString(file.toPath(), "replication.role=master\nbackup.ClientIP1=127.0.0.1\nbackup.ClientPort1=5749 \n"
				+ "backup.ObfuscatedEncryptionPassword=Replic2026pw\nreplication.BackupDestDir=" + dir.getAbsolutePath() + "\n");
		try {
			ContextManagerFactory.getInstance().runAsSystem((PrivilegedExceptionAction<Object>) () -> {
				ServiceFactory.getInstanceService().getSKLMInstance("TIMESTAMP", 5);
				KeyStoreService kss = ServiceFactory.getKeyStoreService();
				if (kss.listKeyStores(null).isEmpty()) {
					File ks = new File(System.getProperty("tklm.config.root"), "defaultKeyStore.jceks");
					kss.addKeyStore(null, ks.getAbsolutePath(), "jceks", "passw0rd".toCharArray(), "defaultKeyStore", null);
				}
				ReplicationConfig.getInstance().reload();
				ReplicationStatus rstat = ReplicationStatus.getInstance();
				rstat.setReplicationRunningTrue();
				// A return of 0 with an unparsable port means the clone entry is skipped rather
				// than failing the whole run.
				assertEquals(0, ReplicationBackupDaemon.getInstance().replicationNow(true));
				// No replication may be left in progress once the call returns.
				assertFalse(rstat.getReplicatingNow());
				return null;
			});
		} finally {
			// Removing the written config keeps later tests from reading this master setup.
			file.delete();
		}
	}
}
