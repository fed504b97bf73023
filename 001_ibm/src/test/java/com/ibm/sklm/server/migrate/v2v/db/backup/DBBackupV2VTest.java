package com.ibm.sklm.server.migrate.v2v.db.backup;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.security.KeyStore;
import java.util.Properties;
import java.util.jar.JarFile;

import org.junit.jupiter.api.Test;

import com.ibm.sklm.server.migrate.v2v.backup.MigrationConfigV2V;
import com.ibm.tklm.server.db.dao.jdbc.ConnectionFactory;

class DBBackupV2VTest {

	@Test
	void databaseIsDumpedIntoAnArchiveOfTableFiles() throws Exception {
		if (System.getProperty("tklm.config.root") == null) {
			System.setProperty("tklm.config.root", new File("target/test-config").getAbsolutePath());
		}
		com.ibm.crypto.provider.IBMJCE.install();
		File dir = new File(System.getProperty("tklm.config.root"), "v2vDump");
		dir.mkdirs();
		// the older side's key store, which its key table refers to
		File ks = new File(dir, "old.jceks");
		KeyStore store = KeyStore.getInstance("JCEKS");
		store.load(null, "oldpass1".toCharArray());
		store.store(new java.io.FileOutputStream(ks), "oldpass1".toCharArray());
		Properties props = new Properties();
		props.setProperty("KEYSTORE_FILE_PATH", ks.getAbsolutePath());
		props.setProperty("KEYSTORE_PASSWORD", "oldpass1");
		MigrationConfigV2V.getInstance().addAdditonalProperties(props);
		try {
			String archive = DBBackupV2V.getInstance().backupDatabase(dir.getAbsolutePath(), "dump", false);
			assertNotNull(archive);
			try (JarFile jar = new JarFile(archive)) {
				assertTrue(jar.stream().anyMatch(e -> e.getName().startsWith("KMT_DEVICE_TYPE")), archive);
			}
		} finally {
			ConnectionFactory.restrictAccess = false;
		}
	}
}
