package com.ibm.sklm.server.migrate.v2v.db.backup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.security.KeyStore;
import java.security.PrivilegedExceptionAction;
import java.util.Properties;
import java.util.jar.JarFile;

import org.junit.jupiter.api.Test;

import com.ibm.sklm.server.migrate.v2v.backup.BackupStatus;
import com.ibm.sklm.server.migrate.v2v.backup.MigrationConfigV2V;
import com.ibm.tklm.server.api.KeyStoreService;
import com.ibm.tklm.server.api.ServiceFactory;
import com.ibm.tklm.server.db.dao.jdbc.ConnectionFactory;
import com.ibm.ws.security.core.ContextManagerFactory;

class DBBackupV2VTest {

	/** The dump folder, with the older side's key store, which its key table refers to. */
	private File setUp() throws Exception {
		if (System.getProperty("tklm.config.root") == null) {
			System.setProperty("tklm.config.root", new File("target/test-config").getAbsolutePath());
		}
		com.ibm.crypto.provider.IBMJCE.install();
		File dir = new File(System.getProperty("tklm.config.root"), "v2vDump");
		dir.mkdirs();
		File ks = new File(dir, "old.jceks");
		KeyStore store = KeyStore.getInstance("JCEKS");
		store.load(null, "oldpass1".toCharArray());
		store.store(new java.io.FileOutputStream(ks), "oldpass1".toCharArray());
		Properties props = new Properties();
		props.setProperty("KEYSTORE_FILE_PATH", ks.getAbsolutePath());
		props.setProperty("KEYSTORE_PASSWORD", "oldpass1");
		props.setProperty("BACKUP_DIR", dir.getAbsolutePath());
		props.setProperty("DB_SCHEMA", "SKLMDB");
		MigrationConfigV2V.getInstance().addAdditonalProperties(props);
		return dir;
	}

	@Test
	void databaseIsDumpedIntoAnArchiveOfTableFiles() throws Exception {
		File dir = setUp();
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

	@Test
	void theDumpToolRecordsEachTableInItsBackupStatus() throws Exception {
		setUp();
		try {
			DBBackupV2V.main(new String[0]);
			assertTrue(BackupStatus.getInstance().getTablesBackup().contains("KMT_DEVICE_TYPE"));
		} finally {
			ConnectionFactory.restrictAccess = false;
		}
	}

	@Test
	void restoreOfAnOlderVersionKeepsTheServersKeyStore() throws Exception {
		File dir = setUp();
		ContextManagerFactory.getInstance().runAsSystem((PrivilegedExceptionAction<Object>) () -> {
			ServiceFactory.getInstanceService().getSKLMInstance("TIMESTAMP", 5);
			KeyStoreService kss = ServiceFactory.getKeyStoreService();
			File ks = new File(System.getProperty("tklm.config.root"), "defaultKeyStore.jceks");
			kss.addKeyStore(null, ks.getAbsolutePath(), "jceks", "passw0rd".toCharArray(), "defaultKeyStore", null);
			try {
				String archive = DBBackupV2V.getInstance().backupDatabase(dir.getAbsolutePath(), "dump", false);
				DBBackupV2V.getInstance().restoreDatabase(dir.getAbsolutePath(), archive, "2.0.0.0", false);
			} finally {
				ConnectionFactory.restrictAccess = false;
			}
			assertEquals(1, kss.listKeyStores(null).size());
			return null;
		});
	}
}
