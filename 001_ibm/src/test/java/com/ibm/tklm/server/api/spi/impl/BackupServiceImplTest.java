/*
 * Exercises the backup service inside runAsSystem; each test first fixes the configuration root
 * and installs the JCE provider. One test writes a password-protected backup, finds it by file
 * name and in the listing with its description, and deletes it again. Another expects an empty
 * password to be refused with no file written. The third seeds ten old replication backups and an
 * unrelated file, then checks that a new replication backup removes the oldest one but leaves the
 * other file. Each test uses its own directory under data, so listings do not see each other's
 * files.
 */
package com.ibm.tklm.server.api.spi.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.security.PrivilegedExceptionAction;
import java.util.Collection;

import org.junit.jupiter.api.Test;

import com.ibm.sklm.server.migrate.manifest.schema.Backup;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.server.api.BackupService;
import com.ibm.tklm.server.api.ServiceFactory;
import com.ibm.ws.security.core.ContextManagerFactory;

class BackupServiceImplTest {

	@Test
	void backupIsWrittenListedAndDeleted() throws Exception {
		if (System.getProperty("tklm.config.root") == null) {
			System.setProperty("tklm.config.root", new File("target/test-config").getAbsolutePath());
		}
		com.ibm.crypto.provider.IBMJCE.install();
		ContextManagerFactory.getInstance().runAsSystem((PrivilegedExceptionAction<Object>) () -> {
			ServiceFactory.getInstanceService().getSKLMInstance("TIMESTAMP", 5);
			File dir = new File(System.getProperty("tklm.config.root"), "data/backupServiceTest");
			dir.mkdirs();
			BackupService service = ServiceFactory.getBackupService();
			// A return value of 0 is success; the last argument is false here and true in the
			// replication test below.
			assertEquals(0, service.backup(null, "unit test backup", dir.getAbsolutePath(), null, "Backup2026pw", false));
			// The name returned is the path of the file just written, which is then checked,
			// listed and deleted.
			String file = service.getBackupFileName(null);
			assertTrue(new File(file).isFile(), file);
			assertNotNull(service.getLastBackupDate(null));

			Collection<Backup> backups = service.listBackups(null, dir.getAbsolutePath());
			// Exactly one backup is expected because this directory is used only by this test.
			assertEquals(1, backups.size());
			assertEquals("unit test backup", backups.iterator().next().getInfo().getDescription());

			service.delete(null, file);
			assertEquals(0, service.listBackups(null, dir.getAbsolutePath()).size());
			return null;
		});
	}

	@Test
	void anEmptyPasswordIsRefused() throws Exception {
		if (System.getProperty("tklm.config.root") == null) {
			System.setProperty("tklm.config.root", new File("target/test-config").getAbsolutePath());
		}
		com.ibm.crypto.provider.IBMJCE.install();
		ContextManagerFactory.getInstance().runAsSystem((PrivilegedExceptionAction<Object>) () -> {
			File dir = new File(System.getProperty("tklm.config.root"), "data/emptyPasswordTest");
			dir.mkdirs();
			BackupService service = ServiceFactory.getBackupService();
			KLMException e = assertThrows(KLMException.class, () -> service.backup(null, "no password", dir.getAbsolutePath(), null, "", false));
			assertEquals("CTGKM0944E", e.getMessageID());
			// The directory must still be empty, showing that the refusal came before any file was
			// written.
			assertEquals(0, dir.list().length);
			return null;
		});
	}

	@Test
	void aReplicationBackupBesideAnotherFileDropsTheOldestReplicationBackup() throws Exception {
		if (System.getProperty("tklm.config.root") == null) {
			System.setProperty("tklm.config.root", new File("target/test-config").getAbsolutePath());
		}
		com.ibm.crypto.provider.IBMJCE.install();
		ContextManagerFactory.getInstance().runAsSystem((PrivilegedExceptionAction<Object>) () -> {
			ServiceFactory.getInstanceService().getSKLMInstance("TIMESTAMP", 5);
			File dir = new File(System.getProperty("tklm.config.root"), "data/replicationBackupTest");
			dir.mkdirs();
			// ten earlier replication backups (the default MaxBackupNum) and a short-named file
			for (int i = 0; i < 10; i++) {
				// The names differ only in the last timestamp digit, 0 through 9, so the file
				// ending in digit 0 is the oldest.
				new File(dir, "replicationBackup_2020010100000" + i + "_sklm_v2.7.0.3.jar").createNewFile();
			}
			new File(dir, "notes.txt").createNewFile();
			assertEquals(0, ServiceFactory.getBackupService().backup(null, "replica", dir.getAbsolutePath(), null, "Backup2026pw", true));
			// With ten replication backups already present, adding one removes the oldest, the one
			// whose timestamp ends in 0.
			assertFalse(new File(dir, "replicationBackup_20200101000000_sklm_v2.7.0.3.jar").exists());
			// notes.txt does not match the replication backup name pattern, so pruning must leave
			// it in place.
			assertTrue(new File(dir, "notes.txt").exists());
			return null;
		});
	}
}
