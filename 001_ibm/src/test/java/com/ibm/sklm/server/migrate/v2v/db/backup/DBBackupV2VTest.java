/*
 * Exercises the DBBackupV2V database dump and restore against the test database. Each test first
 * calls setUp, which creates a v2vDump folder holding an empty JCEKS store. setUp also registers
 * that store's path and password, the folder and the SKLMDB schema with MigrationConfigV2V. The
 * tests then check the dump archive, the backup status or the key stores left after a restore.
 */
package com.ibm.sklm.server.migrate.v2v.db.backup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.security.KeyStore;
import java.security.PrivilegedExceptionAction;
import java.sql.Connection;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.jar.JarFile;

import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

import com.ibm.sklm.server.migrate.v2v.backup.BackupStatus;
import com.ibm.sklm.server.migrate.v2v.backup.JarFileUtilsV2V;
import com.ibm.sklm.server.migrate.v2v.backup.MigrationConfigV2V;
import com.ibm.sklm.server.migrate.v2v.db.schema.SKLMDB;
import com.ibm.sklm.server.migrate.v2v.helper.JAXBHelper;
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
		// Writes an empty store so KEYSTORE_FILE_PATH names a real file that opens with the
		// configured password.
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
				// An entry whose name begins with KMT_DEVICE_TYPE shows that table was dumped; the
				// archive path serves as the failure message.
				assertTrue(jar.stream().anyMatch(e -> e.getName().startsWith("KMT_DEVICE_TYPE")), archive);
			}
		} finally {
			// restrictAccess is static, so clearing it here, even on failure, keeps its value from
			// carrying into the next test in the same JVM.
			ConnectionFactory.restrictAccess = false;
		}
	}

	@Test
	void theDumpToolRecordsEachTableInItsBackupStatus() throws Exception {
		setUp();
		try {
			// Runs the command-line entry point with no arguments; the result is read from the
			// BackupStatus singleton rather than from an archive.
			DBBackupV2V.main(new String[0]);
			assertTrue(BackupStatus.getInstance().getTablesBackup().contains("KMT_DEVICE_TYPE"));
		} finally {
			ConnectionFactory.restrictAccess = false;
		}
	}

	@Test
	void aKeyWithoutAKeyStoreEntryGetsNoKeyDataOfTheKeyBeforeIt() throws Exception {
		// Key A has alias k1 in KMT_KEYSTR_RN matching an AES entry in the rewritten store, while
		// key B has no relation row. B must come out with a null KEYDATA rather than A's data,
		// which containsKey plus assertNull check.
		File dir = setUp();
		KeyStore store = KeyStore.getInstance("JCEKS");
		store.load(null, null);
		store.setEntry("k1", new KeyStore.SecretKeyEntry(new SecretKeySpec(new byte[32], "AES")), new KeyStore.PasswordProtection("oldpass1".toCharArray()));
		// Overwrites the store setUp wrote at the same path, so the configured file now holds k1,
		// protected by oldpass1 like the store itself.
		store.store(new FileOutputStream(new File(dir, "old.jceks")), "oldpass1".toCharArray());
		try (Connection c = ConnectionFactory.getInstance().getConnection(); Statement st = c.createStatement()) {
			st.executeUpdate("INSERT INTO KMT_KEY (UUID, TYPE) VALUES ('V2V-KEY-A', 'SECRET_KEY')");
			st.executeUpdate("INSERT INTO KMT_KEYSTR_RN (UUID, ALIAS) VALUES ('V2V-KEY-A', 'k1')");
			st.executeUpdate("INSERT INTO KMT_KEY (UUID, TYPE) VALUES ('V2V-KEY-B', 'SECRET_KEY')");
		}
		try {
			String archive = DBBackupV2V.getInstance().backupDatabase(dir.getAbsolutePath(), "dump", false);
			File out = new File(dir, "keys");
			out.mkdirs();
			Map<String, byte[]> keyData = new HashMap<String, byte[]>();
			for (String f : JarFileUtilsV2V.readDBArchive(out.getAbsolutePath(), archive)) {
				// KMT_KEY1.xml matches while KMT_KEYSTR_RN1.xml does not, since only digits may
				// follow KMT_KEY.
				if (new File(f).getName().matches("KMT_KEY\\d+\\.xml")) {
					for (SKLMDB.KMTKEY.Row row : JAXBHelper.readXML(f).getKMTKEY().getRow())
						keyData.put(row.getUUID(), row.getKEYDATA());
				}
			}
			assertNotNull(keyData.get("V2V-KEY-A"));
			assertTrue(keyData.containsKey("V2V-KEY-B"));
			assertNull(keyData.get("V2V-KEY-B"));
		} finally {
			ConnectionFactory.restrictAccess = false;
			// Removes the relation row before the key rows, even after a failed assertion, so the
			// shared database keeps neither V2V-KEY-A nor V2V-KEY-B.
			try (Connection c = ConnectionFactory.getInstance().getConnection(); Statement st = c.createStatement()) {
				st.executeUpdate("DELETE FROM KMT_KEYSTR_RN WHERE UUID = 'V2V-KEY-A'");
				st.executeUpdate("DELETE FROM KMT_KEY WHERE UUID IN ('V2V-KEY-A', 'V2V-KEY-B')");
			}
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
