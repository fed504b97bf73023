/*
 * Builds a fake 2.1 installation on disk and runs the 2.1 migration backup over it: a JCEKS key
 * store holding one AES secret key and one self-signed certificate, a drive table file, and a
 * properties file that points at both. The tests then check the resulting jar, parse drive table
 * entries directly, and restore a backup into the server. Both backUp21 overloads write into the
 * same fixed home folder under target, so each call rewrites those files before the backup runs.
 * The restore tests get the server instance and make their service calls inside runAsSystem.
 */
package com.ibm.sklm.server.migrate.ekm21.backup;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.security.KeyStore;
import java.security.PrivilegedExceptionAction;
import java.util.jar.JarFile;

import javax.crypto.KeyGenerator;

import org.junit.jupiter.api.Test;

import com.ibm.tklm.common.vobjects.KLMKeyStore;
import com.ibm.tklm.server.api.ServiceFactory;
import com.ibm.tklm.server.api.spi.impl.certclient.PkSsCertFactory;
import com.ibm.ws.security.core.ContextManagerFactory;

class BackupHandlerEKM21Test {

	/** Writes the migration backup of a 2.1 installation into dir and returns its path. */
	private String backUp21(File dir) throws Exception {
		// An empty drive table: DT.dat is written with no bytes at all.
		return backUp21(dir, new byte[0]);
	}

	/** As above, with the given content of the drive table DT.dat. */
	private String backUp21(File dir, byte[] driveTable) throws Exception {
		// The configuration root is set only when nothing set it earlier; as a system property it
		// then stays for every later test in the same JVM.
		if (System.getProperty("tklm.config.root") == null) {
			System.setProperty("tklm.config.root", new File("target/test-config").getAbsolutePath());
		}
		// The JCE provider is installed before the key store, key generator and certificate below
		// are created.
		com.ibm.crypto.provider.IBMJCE.install();
		// a 2.1 installation: its configuration, its key store with one tape key and one certificate, an empty drive table
		File home = new File("target/ekm21-home").getAbsoluteFile();
		home.mkdirs();
		File ks = new File(home, "EKMKeys.jck");
		KeyStore store = KeyStore.getInstance("JCEKS");
		// Loading with a null stream creates an empty key store instead of reading one from a
		// file.
		store.load(null, null);
		KeyGenerator kg = KeyGenerator.getInstance("AES");
		kg.init(256);
		// The entry is protected with the same password the store is saved with and the properties
		// file names, so one password opens both the store and the entry.
		store.setEntry("lto0001", new KeyStore.SecretKeyEntry(kg.generateKey()), new KeyStore.PasswordProtection("ekmpass1".toCharArray()));
		// Only the certificate of the generated pair is kept, as a trusted certificate entry under
		// the alias the restore test later searches for.
		store.setCertificateEntry("drive3592", PkSsCertFactory.newSsCert(2048, "RSA", "SHA256withRSA", "CN=drive3592", 30, null, false,
				null, null, null, null, null, false).getCertificate());
		store.store(new FileOutputStream(ks), "ekmpass1".toCharArray());
		File dt = new File(home, "DT.dat");
		// try-with-resources closes DT.dat before the properties file that names it is written.
		try (FileOutputStream out = new FileOutputStream(dt)) {
			out.write(driveTable);
		}
		FileWriter w = new FileWriter(new File(home, "KeyManagerConfig.properties"));
		// The key store, both SSL store names and the drive table all point at the files just
		// written; the drive table is given as a file URI, not as a plain path.
		w.write("config.keystore.file=" + ks.getPath() + "\nconfig.keystore.type=jceks\nconfig.keystore.password=ekmpass1\n"
				+ "TransportListener.ssl.keystore.name=" + ks.getPath() + "\nTransportListener.ssl.truststore.name=" + ks.getPath() + "\n"
				+ "config.drivetable.file.url=" + dt.toURI() + "\n");
		w.close();
		// The backup folder is created up front, and the handler is given only its path.
		dir.mkdirs();

		BackupHandlerEKM21 handler = BackupHandlerEKM21.getInstance();
		// A return of 0 counts as success; the jar's path is then asked of the same handler
		// object, so backup must run before getBackupFilePath.
		assertEquals(0, handler.backup("ekmTest", "2.1 migration", dir.getPath(), "Ekm21Backup", home.getPath(), false, true));
		return handler.getBackupFilePath();
	}

	@Test
	void installationOf21IsWrittenToAMigrationBackup() throws Exception {
		// try-with-resources closes the jar so the backup file is not held open after the checks.
		try (JarFile jar = new JarFile(backUp21(new File("target/ekm21-backup").getAbsoluteFile()))) {
			assertEquals("2.1.0.0", jar.getManifest().getMainAttributes().getValue("PRODUCT-VERSION"));
			assertNotNull(jar.getEntry("META_DATA_tklmDbArchive.jar"));
		}
	}

	@Test
	void theMigrationBackupIsNotEncryptedWithDES() throws Exception {
		try (JarFile jar = new JarFile(backUp21(new File("target/ekm21-algorithm").getAbsoluteFile()))) {
			assertEquals("PBEWithMD5AndTripleDES", jar.getManifest().getMainAttributes().getValue("PBE_ALGORITHM"));
		}
	}

	@Test
	void driveWithoutACertificateIsMigrated() throws Exception {
		// The table is a four-byte big-endian length, as DataOutputStream.writeInt writes it,
		// followed by the entry; the 26-byte entry gives a 30-byte table.
		byte[] entry = driveWithoutACertificate();
		ByteArrayOutputStream table = new ByteArrayOutputStream();
		// DataOutputStream does no buffering here, so the length is already in table when the
		// entry bytes are appended after it.
		new DataOutputStream(table).writeInt(entry.length);
		table.write(entry);
		try (JarFile jar = new JarFile(backUp21(new File("target/ekm21-drive").getAbsoluteFile(), table.toByteArray()))) {
			assertNotNull(jar.getEntry("META_DATA_tklmDbArchive.jar"));
		}
	}

	@Test
	void driveWithoutACertificateIsReadByTheOlderMigration() throws Exception {
		// The same entry is parsed with the older migration package's DriveTableEntry directly,
		// with no backup involved.
		com.ibm.tklm.migration.ekm21.DriveTableEntry drive = new com.ibm.tklm.migration.ekm21.DriveTableEntry();
		drive.init(driveWithoutACertificate());
		// getSN must return the twelve serial number characters as ISO-8859-1 bytes, even though
		// the entry holds no drive certificate.
		assertArrayEquals("000001234567".getBytes("ISO-8859-1"), drive.getSN());
	}

	@Test
	void storedTimeAndFlagOfADriveWithASymbolicNameAreKept() throws Exception {
		// SEQUENCE { [0] serial number, [6] NULL, [18] time, [19] not updated, [21] symbolic name, [22] NULL }
		ByteArrayOutputStream entry = new ByteArrayOutputStream();
		entry.write(new byte[] { 0x30, 0x35, (byte) 0xA0, 0x0E, 0x04, 0x0C });
		entry.write("000001234567".getBytes("ISO-8859-1"));
		entry.write(new byte[] { (byte) 0xA6, 0x02, 0x05, 0x00, (byte) 0xB2, 0x0F, 0x17, 0x0D });
		entry.write("260101120000Z".getBytes("ISO-8859-1"));
		entry.write(new byte[] { (byte) 0xB3, 0x03, 0x01, 0x01, 0x00, (byte) 0xB5, 0x05, 0x1B, 0x03, 's', 'y', 'm',
				(byte) 0xB6, 0x02, 0x05, 0x00 });
		com.ibm.tklm.migration.ekm21.DriveTableEntry drive = new com.ibm.tklm.migration.ekm21.DriveTableEntry();
		drive.init(entry.toByteArray());
		// The stored time is compared in epoch milliseconds against an instant parsed by java.time
		// in UTC, so the local time zone plays no part in the check.
		assertEquals(java.time.Instant.parse("2026-01-01T12:00:00Z").toEpochMilli(), drive.TimeStamp.getTime());
		assertFalse(drive.updated);
	}

	@Test
	void restoredMigrationKeysAndCertificatesAreInTheServersKeyStore() throws Exception {
		// Unlike the other tests, this backup is written below the configured root instead of
		// under target.
		String backup = backUp21(new File(System.getProperty("tklm.config.root"), "data/ekm21Restore"));
		// The lambda returns null only because PrivilegedExceptionAction has to return a value.
		ContextManagerFactory.getInstance().runAsSystem((PrivilegedExceptionAction<Object>) () -> {
			ServiceFactory.getInstanceService().getSKLMInstance("TIMESTAMP", 5);
			File ks = new File(System.getProperty("tklm.config.root"), "defaultKeyStore.jceks");
			// A JCEKS key store named defaultKeyStore is registered before the restore; the key
			// and certificate searches below look in it by that name.
			ServiceFactory.getKeyStoreService().addKeyStore(null, ks.getAbsolutePath(), "jceks", "passw0rd".toCharArray(), "defaultKeyStore", null);
			assertEquals(0, ServiceFactory.getBackupService().restore(null, backup, "Ekm21Backup"));
			KLMKeyStore keyStore = new KLMKeyStore();
			keyStore.setKeyStoreName("defaultKeyStore");
			// Exactly one key must carry the alias that was stored in the 2.1 key store.
			assertEquals(1, ServiceFactory.getKeyOperationService().searchKeys(null, "lto0001", keyStore).size());
			assertNotNull(ServiceFactory.getCertOperationService().searchCertificate(null, "drive3592", keyStore));
			return null;
		});
	}

	@Test
	void restoreOfTheMigrationKeepsTheTablesItDoesNotRestore() throws Exception {
		String backup = backUp21(new File(System.getProperty("tklm.config.root"), "data/ekm21Templates"));
		ContextManagerFactory.getInstance().runAsSystem((PrivilegedExceptionAction<Object>) () -> {
			ServiceFactory.getInstanceService().getSKLMInstance("TIMESTAMP", 5);
			// Here no key store is registered before the restore, and 0 is again the success
			// return.
			assertEquals(0, ServiceFactory.getBackupService().restore(null, backup, "Ekm21Backup"));
			// KMT_TEMPL is on the handler's skip list: the server's templates stay
			assertNotNull(ServiceFactory.getTemplateService().getTemplate("KLM_CERTIFICATE_METADATA_DEFAULTS"));
			return null;
		});
	}

	/** One drive table entry: SEQUENCE { [0] serial number, [6] NULL (no drive certificate), [22] NULL }. */
	private static byte[] driveWithoutACertificate() throws IOException {
		// A fresh array is built on each call, so the two tests that use it never share one.
		ByteArrayOutputStream entry = new ByteArrayOutputStream();
		entry.write(new byte[] { 0x30, 0x18, (byte) 0xA0, 0x0E, 0x04, 0x0C });
		entry.write("000001234567".getBytes("ISO-8859-1"));
		entry.write(new byte[] { (byte) 0xA6, 0x02, 0x05, 0x00, (byte) 0xB6, 0x02, 0x05, 0x00 });
		return entry.toByteArray();
	}
}
