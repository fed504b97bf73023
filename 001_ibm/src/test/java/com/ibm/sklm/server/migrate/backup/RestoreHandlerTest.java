/*
 * Runs backup-and-restore round trips against a real server setup: each test points
 * tklm.config.root at target/test-config unless already set, installs the IBMJCE provider and runs
 * its body as the system user after starting the server instance. Each writes a backup into its
 * own directory under data, reads the file path from the BackupHandler singleton right after the
 * backup call and restores from it. The tests share that singleton and the Config instance, so the
 * setting the third test deletes is removed from the same Config the others read.
 */
package com.ibm.sklm.server.migrate.backup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.security.PrivilegedExceptionAction;
import java.util.Collection;
import java.util.jar.JarFile;

import org.junit.jupiter.api.Test;

import com.ibm.tklm.common.config.Config;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMKeyStore;
import com.ibm.tklm.server.api.KeyOperationService;
import com.ibm.tklm.server.api.KeyStoreService;
import com.ibm.tklm.server.api.ServiceFactory;
import com.ibm.ws.security.core.ContextManagerFactory;

class RestoreHandlerTest {

	@Test
	void restoreBringsBackTheBackedUpDatabase() throws Exception {
		// A value set from outside the run wins; otherwise every test falls back to the same
		// directory and so shares one configuration.
		if (System.getProperty("tklm.config.root") == null) {
			System.setProperty("tklm.config.root", new File("target/test-config").getAbsolutePath());
		}
		com.ibm.crypto.provider.IBMJCE.install();
		// The service calls run under the system context; the action's null result is not used.
		ContextManagerFactory.getInstance().runAsSystem((PrivilegedExceptionAction<Object>) () -> {
			ServiceFactory.getInstanceService().getSKLMInstance("TIMESTAMP", 5);
			KeyStoreService kss = ServiceFactory.getKeyStoreService();
			Collection<KLMKeyStore> stores = kss.listKeyStores(null);
			// Creates the default keystore only when none is listed, so the test also runs on a
			// fresh configuration; generateKeys below names it as the target store.
			if (stores == null || stores.isEmpty()) {
				File ks = new File(System.getProperty("tklm.config.root"), "defaultKeyStore.jceks");
				kss.addKeyStore(null, ks.getAbsolutePath(), "jceks", "passw0rd".toCharArray(), "defaultKeyStore", null);
			}
			File dir = new File(System.getProperty("tklm.config.root"), "data/restoreTest");
			dir.mkdirs();
			// 0 from backup means success here; getBackupFilePath is read right after because the
			// handler is a shared singleton.
			assertEquals(0, BackupHandler.getInstance().backup(null, "before key", dir.getAbsolutePath(), null, "Restore2026pw", false));
			String backupFile = BackupHandler.getInstance().getBackupFilePath();

			// a key made after the backup is gone once the backup is restored
			KLMKeyStore keyStore = new KLMKeyStore();
			keyStore.setKeyStoreName("defaultKeyStore");
			KeyOperationService keys = ServiceFactory.getKeyOperationService();
			// One key is generated after the backup, and the search confirms it exists before the
			// restore.
			String alias = keys.generateKeys(null, "LTO", null, "rst", 1, keyStore).getSuccessfulAliasList().get(0);
			assertEquals(1, keys.searchKeys(null, alias, keyStore).size());

			assertEquals(0, ServiceFactory.getBackupService().restore(null, backupFile, "Restore2026pw"));
			// After restoring the earlier backup the same alias finds nothing, showing that the
			// restore replaced the key data rather than merging into it.
			assertEquals(0, keys.searchKeys(null, alias, keyStore).size());
			return null;
		});
	}

	@Test
	void aRestoreWithoutPasswordDoesNotUseTheLastRestoresPassword() throws Exception {
		if (System.getProperty("tklm.config.root") == null) {
			System.setProperty("tklm.config.root", new File("target/test-config").getAbsolutePath());
		}
		com.ibm.crypto.provider.IBMJCE.install();
		ContextManagerFactory.getInstance().runAsSystem((PrivilegedExceptionAction<Object>) () -> {
			ServiceFactory.getInstanceService().getSKLMInstance("TIMESTAMP", 5);
			File dir = new File(System.getProperty("tklm.config.root"), "data/restoreNoPasswordTest");
			dir.mkdirs();
			assertEquals(0, BackupHandler.getInstance().backup(null, "no password", dir.getAbsolutePath(), null, "Restore2026pw", false));
			String backupFile = BackupHandler.getInstance().getBackupFilePath();
			assertEquals(0, ServiceFactory.getBackupService().restore(null, backupFile, "Restore2026pw"));

			// A restore with a null password, right after a successful one with the password, must
			// fail with this message ID instead of reusing the earlier password.
			KLMException e = assertThrows(KLMException.class, () -> ServiceFactory.getBackupService().restore(null, backupFile, null));
			assertEquals("CTGKM0944E", e.getMessageID());
			return null;
		});
	}

	@Test
	void aBackupWithoutTheAlgorithmSettingIsNotEncryptedWithDESAndRestores() throws Exception {
		if (System.getProperty("tklm.config.root") == null) {
			System.setProperty("tklm.config.root", new File("target/test-config").getAbsolutePath());
		}
		com.ibm.crypto.provider.IBMJCE.install();
		ContextManagerFactory.getInstance().runAsSystem((PrivilegedExceptionAction<Object>) () -> {
			ServiceFactory.getInstanceService().getSKLMInstance("TIMESTAMP", 5);
			// Removes the PBE algorithm setting so the backup uses whatever the handler falls back
			// to when it is absent.
			Config.getInstance().delete("tklm.encryption.pbe.algorithm");
			File dir = new File(System.getProperty("tklm.config.root"), "data/restoreDefaultAlgorithmTest");
			dir.mkdirs();
			assertEquals(0, BackupHandler.getInstance().backup(null, "default algorithm", dir.getAbsolutePath(), null, "Restore2026pw", false));
			String backupFile = BackupHandler.getInstance().getBackupFilePath();
			try (JarFile jar = new JarFile(backupFile)) {
				// The backup is a JAR whose manifest records the PBE algorithm; with the setting
				// removed it must name PBEWithMD5AndTripleDES, and the restore below must still
				// succeed.
				assertEquals("PBEWithMD5AndTripleDES", jar.getManifest().getMainAttributes().getValue("PBE_ALGORITHM"));
			}
			assertEquals(0, ServiceFactory.getBackupService().restore(null, backupFile, "Restore2026pw"));
			return null;
		});
	}
}
