/*
 * Moves backup and export items between files on disk and jar entries. On writing, writeJar passes
 * each item through encryptIfNecessary, which may first call compressBackupItem, then copies the
 * resulting temporary file into the entry and deletes it. On reading, extractEntry copies the raw
 * entry to the destination, then decryptIfNecessary overwrites it, unpacking database items
 * through decompressBackupItem. A key takes precedence over a password; with neither, items are
 * stored unchanged. Writing and reading must therefore be given the same key or password, item
 * types and backup types. The database archive helpers are independent and use plain, unencrypted
 * jars.
 */
package com.ibm.sklm.server.migrate.backup;

import com.ibm.sklm.server.migrate.ekm21.backup.util.FileUtil;
import com.ibm.sklm.server.migrate.manifest.schema.Backup;
import com.ibm.sklm.server.migrate.manifest.schema.FileType;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.util.EncryptionManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.Deflater;

/**
 * Writes and reads the backup jar (and the export jar, which has the same layout). Each item of
 * the manifest model is one jar entry, named by FileType.getName() and read from / written to
 * FileType.getPath(). Keystores are stored as they are (they protect themselves); every other
 * item is encrypted, with the backup key when there is one (AES), otherwise with the password
 * (PBE, algorithm from the manifest). Database items are first packed into a one-entry jar
 * (compressed_<name>.jar). The jar checks each entry's CRC when it is read back.
 * Also packs and unpacks the database archive (tklmDbArchive.jar) of XML table pages.
 */
public class JarFileUtils {

	private static KMSDebug debug = KMSDebug.getInstance();
	private static final String CLASS_NAME = JarFileUtils.class.getName();

	/**
	 * CTGKM0910E covers writing the jar, CTGKM0912E reading an entry, and CTGKM0913E decrypting or
	 * unpacking one.
	 */
	private static final String CTGKM0910E = "CTGKM0910E";
	private static final String CTGKM0912E = "CTGKM0912E";
	private static final String CTGKM0913E = "CTGKM0913E";

	public static final String DB_ARCHIVE_NAME = "tklmDbArchive.jar";
	/**
	 * pbeAlgorithm uses this when no algorithm, an empty one or "AES" is given.
	 */
	public static final String DEFAULT_PBE_ALGORITHM = "PBEWithMD5AndDES";
	private static final String KEYSTORE_ITEM = "KEYSTORE";
	private static final String DATABASE_ITEM = "DATABASE";

	/**
	 * Writes the jar named by the backup's info path with the given manifest and one entry per
	 * item of the backup.
	 */
	public static void write(Backup backup, Manifest man, char[] password, Key key, File tempDirFile) throws KLMException {
		// Each item is built in the four-field order writeJar reads: entry name, path, backup
		// type, item type.
		List<String[]> items = new ArrayList<String[]>();
		for (FileType fileItem : backup.getFiles()) {
			items.add(new String[] { fileItem.getName(), fileItem.getPath(), fileItem.getBackupType(), fileItem.getType() });
		}
		writeJar(backup.getInfo().getPath(), man, items, password, key, tempDirFile, backup.getInfo().getAlgorithm());
	}

	/**
	 * items: {jar entry name, local file path, backup type, item type} each.
	 */
	public static void writeJar(String jarFileName, Manifest man, List<String[]> items, char[] password, Key key,
			File tempDirFile, String algorithm) throws KLMException {
		JarOutputStream jos = null;
		byte[] buffer = new byte[8192];
		try {
			// JarOutputStream writes the manifest as the jar's first entry, before any item.
			jos = new JarOutputStream(new FileOutputStream(jarFileName), man);
			for (String[] item : items) {
				// f is either the original file or a temporary encrypted copy; the finally block
				// deletes it only in the second case.
				File f = encryptIfNecessary(item[1], item[2], item[3], password, tempDirFile, algorithm, key);
				JarEntry entry = new JarEntry(item[0]);
				jos.putNextEntry(entry);
				FileInputStream fis = new FileInputStream(f);
				try {
					int bytesRead;
					while ((bytesRead = fis.read(buffer)) >= 0) {
						jos.write(buffer, 0, bytesRead);
					}
					jos.closeEntry();
				} finally {
					fis.close();
					// Comparing absolute paths makes sure the original is never deleted, for
					// example a keystore item that is returned unchanged.
					if (!f.getAbsolutePath().equals(new File(item[1]).getAbsolutePath())) {
						f.delete();
					}
				}
			}
		} catch (IOException e) {
			String errorMsg = "I/O error while creating backup jar file {0}\nError message: {1}";
			Object[] args = new Object[] { jarFileName, e.getLocalizedMessage() };
			debug.trace("klmapi", CLASS_NAME, "write", MessageFormat.format(errorMsg, args), e);
			// Only IOExceptions are mapped to CTGKM0910E; KLMExceptions from encryption pass
			// through. Any partially written jar is left on disk.
			throw new KLMException(CTGKM0910E, args);
		} finally {
			if (jos != null) {
				try {
					jos.close();
				} catch (IOException e) {
					e.printStackTrace();
					throw new KLMException(CTGKM0910E, new Object[] { jarFileName, e.getLocalizedMessage() });
				}
			}
		}
	}

	private static boolean isKeystore(String itemType) {
		return KEYSTORE_ITEM.equals(itemType);
	}

	private static boolean isDatabase(String backupType) {
		// Prefix match, so both DATABASE and DATABASE_DEPENDENT count; a null backup type does
		// not.
		return backupType != null && backupType.startsWith(DATABASE_ITEM);
	}

	private static String pbeAlgorithm(String algorithm) {
		// For example, "AES" maps to PBEWithMD5AndDES, while any other non-empty name is passed
		// through unchanged.
		if (algorithm == null || algorithm.length() == 0 || algorithm.equals("AES")) {
			return DEFAULT_PBE_ALGORITHM;
		}
		return algorithm;
	}

	private static File encryptIfNecessary(String originalFilePath, String backupType, String itemType,
			char[] password, File tempDirFile, String algorithm, Key key) throws IOException, KLMException {
		File f = new File(originalFilePath);
		// With neither a key nor a password, every item is stored as is.
		if ((key == null) && (password == null)) {
			return f;
		}
		// Keystore items are never encrypted, even when a key or password is given.
		if (isKeystore(itemType)) {
			return f;
		}
		// Database items are zipped first; the finally block below deletes that compressed copy
		// once encryption is done.
		File fileToEncrypt = isDatabase(backupType) ? compressBackupItem(f, tempDirFile) : f;
		// A file of its own, so an item that already lives in the temporary directory is never
		// read and written at once.
		File encryptedFile = File.createTempFile("encrypted_", "_" + f.getName(), tempDirFile);
		FileInputStream fis = new FileInputStream(fileToEncrypt);
		FileOutputStream fos = new FileOutputStream(encryptedFile);
		try {
			// A key takes precedence: the password and algorithm are used only when no key is
			// given.
			if (key == null) {
				EncryptionManager.encrypt(fis, fos, password, pbeAlgorithm(algorithm));
			} else {
				EncryptionManager.encrypt(fis, fos, key);
			}
		} finally {
			fos.close();
			fis.close();
			if (fileToEncrypt != f) {
				fileToEncrypt.delete();
			}
		}
		return encryptedFile;
	}

	private static File compressBackupItem(File file, File tempDirFile) throws IOException {
		// The entry name inside the one-entry jar is informational, because decompressBackupItem
		// reads the first entry whatever it is called.
		String entryName = "compressed_" + file.getName() + ".jar";
		File compressedFile = File.createTempFile("compressed_", "_" + file.getName() + ".jar", tempDirFile);
		JarOutputStream jos = new JarOutputStream(new FileOutputStream(compressedFile));
		FileInputStream fis = new FileInputStream(file);
		try {
			jos.setLevel(Deflater.DEFAULT_COMPRESSION);
			jos.putNextEntry(new JarEntry(entryName));
			copy(fis, jos);
			jos.closeEntry();
		} finally {
			fis.close();
			jos.close();
		}
		return compressedFile;
	}

	/**
	 * Extracts one item to destinationPath (the item's path when null), then decrypts and unpacks
	 * it. A wrong password or key fails the decryption (CTGKM0913E); a damaged entry fails the
	 * read (CTGKM0912E).
	 */
	public static void extract(JarFile jarFile, FileType item, String destinationPath, char[] password,
			File tempDirFile, String algorithm, Key key) throws KLMException {
		// A null destination restores the item to the path it was written from.
		if (destinationPath == null) {
			destinationPath = item.getPath();
		}
		extractEntry(jarFile, item.getName(), item.getBackupType(), item.getType(), destinationPath, password,
				tempDirFile, algorithm, key);
	}

	public static void extractEntry(JarFile jarFile, String jarEntryName, String backupType, String itemType,
			String destinationPath, char[] password, File tempDirFile, String algorithm, Key key) throws KLMException {
		JarEntry jarEntry = jarFile.getJarEntry(jarEntryName);
		InputStream fis = null;
		OutputStream fos = null;
		try {
			// A missing entry is raised as an IOException, so it is reported as CTGKM0912E just
			// like a damaged one.
			if (jarEntry == null) {
				throw new IOException("No entry " + jarEntryName);
			}
			fis = jarFile.getInputStream(jarEntry);
			fos = new FileOutputStream(destinationPath);
			// The raw, possibly encrypted bytes land at the destination first; decryption rewrites
			// that same file afterwards.
			copy(fis, fos);
		} catch (IOException e) {
			String errorMsg = "I/O error while extracting jar file entry.\nJar file: {0}\nEntry name: {1}\nDestination: {2}";
			Object[] args = new Object[] { jarFile.getName(), jarEntryName, destinationPath };
			debug.trace("klmapi", CLASS_NAME, "extract", MessageFormat.format(errorMsg, args), e);
			throw new KLMException(CTGKM0912E, args);
		} finally {
			close(fis);
			close(fos);
		}
		try {
			decryptIfNecessary(backupType, itemType, destinationPath, password, tempDirFile, algorithm, key);
		} catch (IOException | KLMException e) {
			String errorMsg = "I/O error while decrypting and/or decompressing jar file entry.\nJar file: {0}\nEntry name: {1}\nDestination: {2}\nError: {3}";
			Object[] args = new Object[] { jarFile.getName(), jarEntryName, destinationPath, e.getLocalizedMessage() };
			debug.trace("klmapi", CLASS_NAME, "extract", MessageFormat.format(errorMsg, args), e);
			throw new KLMException(CTGKM0913E, args);
		}
	}

	private static void decryptIfNecessary(String backupType, String itemType, String destinationPath,
			char[] password, File tempDirFile, String algorithm, Key key) throws IOException, KLMException {
		// These checks mirror encryptIfNecessary, so a plain or keystore item is left exactly as
		// extracted.
		if ((key == null) && (password == null)) {
			return;
		}
		if (isKeystore(itemType)) {
			return;
		}
		File encryptedFile = new File(destinationPath);
		// The result goes to a temporary file and is copied back afterwards, because the
		// destination is being read as the input.
		File decryptedFile = File.createTempFile("decrypted_", "_" + encryptedFile.getName(), tempDirFile);
		FileInputStream fis = new FileInputStream(encryptedFile);
		FileOutputStream fos = new FileOutputStream(decryptedFile);
		try {
			if (key == null) {
				EncryptionManager.decrypt(fis, fos, password, pbeAlgorithm(algorithm));
			} else {
				EncryptionManager.decrypt(fis, fos, key);
			}
		} finally {
			fos.close();
			fis.close();
		}
		// For a database item, the decrypted temporary file is the one-entry jar, which is
		// unpacked onto the destination; any other item is copied over it.
		if (isDatabase(backupType)) {
			decompressBackupItem(destinationPath, decryptedFile);
		} else {
			FileUtil.copy(decryptedFile, new File(destinationPath));
		}
		decryptedFile.delete();
	}

	private static void decompressBackupItem(String destinationPath, File compressedFile) throws IOException {
		JarFile jarFile = new JarFile(compressedFile);
		try {
			// Only the first entry is read. An empty jar makes nextElement throw
			// NoSuchElementException.
			JarEntry jarEntry = jarFile.entries().nextElement();
			InputStream fis = jarFile.getInputStream(jarEntry);
			FileOutputStream fos = new FileOutputStream(destinationPath);
			try {
				copy(fis, fos);
			} finally {
				fis.close();
				fos.close();
			}
		} finally {
			jarFile.close();
		}
	}

	/**
	 * Unpacks a database archive into dbbackupDir (keeping sub-folders such as keys/ of an export
	 * archive) and returns the paths of the files written.
	 */
	public static List<String> readDBArchive(String dbbackupDir, String archiveFile) throws KLMException {
		List<String> files = new ArrayList<String>();
		JarFile jarFile = null;
		try {
			jarFile = new JarFile(archiveFile);
			Enumeration<JarEntry> entries = jarFile.entries();
			while (entries.hasMoreElements()) {
				JarEntry entry = entries.nextElement();
				// Directory entries and the manifest under META-INF/ are not written out.
				if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) {
					continue;
				}
				File outFile = new File(dbbackupDir, entry.getName().replace('/', File.separatorChar));
				// Comparing canonical paths rejects an entry such as "../x" that would land
				// outside dbbackupDir, and that one entry fails the whole read.
				if (!outFile.getCanonicalPath().startsWith(new File(dbbackupDir).getCanonicalPath() + File.separator)) {
					throw new IOException("Entry outside target directory: " + entry.getName());
				}
				// Creates sub-folders such as keys/ as needed.
				if (outFile.getParentFile() != null) {
					outFile.getParentFile().mkdirs();
				}
				InputStream in = jarFile.getInputStream(entry);
				OutputStream out = new FileOutputStream(outFile);
				try {
					copy(in, out);
				} finally {
					in.close();
					out.close();
				}
				files.add(outFile.getAbsolutePath());
			}
		} catch (IOException e) {
			debug.trace("klmapi", CLASS_NAME, "readDBArchive", e);
			// Files written before the failure stay in dbbackupDir.
			throw new KLMException(e);
		} finally {
			if (jarFile != null) {
				try {
					jarFile.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return files;
	}

	/**
	 * Packs the table page files, by file name, into <dbbackupDir>/tklmDbArchive.jar and returns
	 * its path.
	 */
	public static String writeDBArchive(List<String> filePaths, File dbbackupDir) throws KLMException {
		return writeArchive(filePaths, dbbackupDir, false);
	}

	/**
	 * As writeDBArchive, but each entry keeps its path below dbbackupDir (devices/, keys/,
	 * certs/, kmtgroups/).
	 */
	public static String writeExportDBArchive(List<String> filePaths, File dbexportDir) throws KLMException {
		return writeArchive(filePaths, dbexportDir, true);
	}

	private static String writeArchive(List<String> filePaths, File dir, boolean keepFolders) throws KLMException {
		// The archive is always named tklmDbArchive.jar directly in dir, and FileOutputStream
		// truncates any existing one.
		String archive = dir.getAbsolutePath() + File.separator + DB_ARCHIVE_NAME;
		String root = dir.getAbsolutePath() + File.separator;
		JarOutputStream jos = null;
		try {
			jos = new JarOutputStream(new FileOutputStream(archive));
			jos.setLevel(Deflater.DEFAULT_COMPRESSION);
			for (String filePath : filePaths) {
				File file = new File(filePath);
				String name = file.getName();
				String absolute = file.getAbsolutePath();
				// For example, with root /t/x/, the file /t/x/keys/k.xml becomes entry keys/k.xml,
				// and a file outside root keeps its bare name. Without keepFolders, two files with
				// the same name give duplicate entries, and putNextEntry throws a ZipException.
				if (keepFolders && absolute.startsWith(root)) {
					name = absolute.substring(root.length()).replace(File.separatorChar, '/');
				}
				jos.putNextEntry(new JarEntry(name));
				FileInputStream fis = new FileInputStream(file);
				try {
					copy(fis, jos);
				} finally {
					fis.close();
				}
				jos.closeEntry();
			}
		} catch (IOException e) {
			debug.trace("klmapi", CLASS_NAME, "writeDBArchive", e);
			throw new KLMException(e);
		} finally {
			if (jos != null) {
				try {
					jos.close();
				} catch (IOException e) {
					e.printStackTrace();
					throw new KLMException(e);
				}
			}
		}
		return archive;
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int bytesRead;
		// Neither stream is closed here; each caller closes its own.
		while ((bytesRead = in.read(buffer)) != -1) {
			out.write(buffer, 0, bytesRead);
		}
	}

	/**
	 * Close errors are printed, not thrown, so cleanup in extractEntry never replaces the error
	 * that is already being reported.
	 */
	private static void close(java.io.Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
