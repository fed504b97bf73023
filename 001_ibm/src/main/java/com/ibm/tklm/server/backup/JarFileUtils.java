/*
 * Packs a backup's items into one jar file and restores single items from it, optionally
 * encrypting each item with a key or with a password-based algorithm. write collects the backup's
 * file items, adds the database meta-data item unless the disableDatabaseBackup property is true,
 * runs each through encryptIfNecessary (which first deflates database items into a temporary jar),
 * and streams the result into the backup jar while computing a CRC32. extract reverses this for
 * one item: it copies the entry to its destination, checks the CRC32 against the item's stored
 * checksum, then decryptIfNecessary decrypts in place and, for database items, unpacks the inner
 * jar. tempDirFile holds every intermediate file, and a non-null key always takes precedence over
 * the password.
 */
package com.ibm.tklm.server.backup;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.util.EncryptionManager;
import com.ibm.sklm.server.migrate.ekm21.backup.util.FileUtil;
import com.ibm.tklm.common.vobjects.KLMBackup;
import com.ibm.tklm.common.vobjects.KLMBackupDatabaseItem;
import com.ibm.tklm.common.vobjects.KLMBackupFileItem;
import com.ibm.tklm.common.vobjects.KLMBackupItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public class JarFileUtils {

	// Read from the disableDatabaseBackup property; when true the database
	// backup is not added to the jar.
	private static boolean disableDatabaseBackup = false;

	private static KMSDebug debug = KMSDebug.getDebug();
	private static String CLASS_NAME = BackupRestoreUtils.class.getName();

	/**
	 * Message IDs for KLMException: 0910 for I/O failure while writing the jar, 0911 for a
	 * checksum mismatch, 0912 for I/O failure while extracting, and 0913 for failure while
	 * decrypting or decompressing.
	 */
	private static final String CTGKM0910E="CTGKM0910E";
	private static final String CTGKM0911E="CTGKM0911E";
	static final String CTGKM0912E="CTGKM0912E";
	private static final String CTGKM0913E="CTGKM0913E";

  /**
   * Creates or overwrites the jar at the backup's file path, starting with the given manifest.
   * When key or password is non-null, tempDirFile must be an existing writable directory, because
   * encrypted and compressed copies are written there.
   */
  public static void write(KLMBackup backup, Manifest man, char[] password,
      Key key, File tempDirFile) throws KLMException {

    // Re-read from configuration on every call, so a property change applies to the next backup.
    disableDatabaseBackup = BackupRestoreUtils.isDatabaseBackupDisabled();

		JarOutputStream jos = null;

		String jarFileName = backup.getBackupFilePath();
    Collection<KLMBackupFileItem> fileItems = backup.getAllFileItems();

    // Adding the database item to this new list leaves the collection returned by getAllFileItems
    // unchanged; the extra capacity slot is for that item.
    Collection<KLMBackupFileItem> allFileItems = new ArrayList<KLMBackupFileItem>(
        fileItems.size() + 1);
    allFileItems.addAll(fileItems);

    if (disableDatabaseBackup == false)
    {
      KLMBackupDatabaseItem databaseItem = backup.getDatabaseMetaDataItem();
      // If the database backup file cannot be reached locally, the jar simply has no database
      // entry.
      if (databaseItem.isLocalBackupFilePathAccessible())
      {
        String backupFilePath = databaseItem.getBackupFilePath();
        // Wrapping the database item as a file item lets the loop below treat it like any other
        // file; its DATABASE backup type makes encryptIfNecessary compress it before encrypting.
        KLMBackupFileItem databaseFileItem = new KLMBackupFileItem();
        databaseFileItem.setOriginalFilePath(backupFilePath);
        databaseFileItem.setJarEntryName(databaseItem.getJarEntryName());
        databaseFileItem.setItemType(KLMBackupItem.ITEM_TYPE.META_DATA);
        databaseFileItem.setBackupType(KLMBackupItem.BACKUP_TYPE.DATABASE);
        allFileItems.add(databaseFileItem);
      }
    } else {
      debug.trace("klmapi", CLASS_NAME, "write", "-> Database write was disabled");
    }
    // A single 1 KiB buffer is reused for every entry.
    byte[] buffer = new byte[1024];
    try {
      jos = new JarOutputStream(new FileOutputStream(jarFileName), man);

      for (KLMBackupFileItem fileItem : allFileItems) {
        // Returns either the original file or a processed copy inside tempDirFile.
        File f = encryptIfNecessary(fileItem, password, tempDirFile,
            backup.getPBEAlgorithm(), key);

        FileInputStream fis = new FileInputStream(f);

        JarEntry entry = new JarEntry(fileItem.getJarEntryName());
        jos.putNextEntry(entry);

        // The checksum covers the bytes actually stored, so for encrypted items it is the CRC of
        // the ciphertext; extract recomputes it over the same stored bytes.
        CRC32 crc32 = new CRC32();
        crc32.reset();
        try {
          int bytesRead;
          while ((bytesRead = fis.read(buffer)) >= 0) {
            jos.write(buffer, 0, bytesRead);

						// update the checksum value
						crc32.update(buffer, 0, bytesRead);

          }

          entry.setCrc(crc32.getValue());
          jos.closeEntry();
        } finally {
          try {
            fis.close();
          } catch (IOException e) {
            e.printStackTrace();
          }
        }
      }
      jos.close();
      // Nulling jos tells the finally block that the stream is already closed.
      jos = null;
    } catch (IOException e) {
      String errorMsgId = CTGKM0910E;
      String errorMsg = "I/O error while creating backup jar file {0}\nError message: {1}";
      Object[] args = new Object[] { jarFileName, e.getLocalizedMessage() };
			debug.trace("klmapi", CLASS_NAME, "extract", MessageFormat.format(
					errorMsg, args), e);
			// The IOException is traced but not chained, so callers receive only the message ID
			// and its arguments.
			throw new KLMException(errorMsgId, args);
		} finally {
			if (jos != null) {
				try {
					jos.flush();
					jos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return;
	}

  /**
   * Returns the file to store: the original when neither key nor password is given or the item is
   * a keystore; otherwise an encrypted copy, compressed first for database items. The copy is
   * named after the original file, so two items with the same file name share one temp path. This
   * works in write only because each copy is fully read into the jar before the next item is
   * encrypted.
   */
  private static File encryptIfNecessary(KLMBackupFileItem fileItem,
      char[] password, File tempDirFile, String pbeAlgorithm, Key key)
      throws IOException, KLMException {
    String originalFilePath = fileItem.getOriginalFilePath();
    File f = new File(originalFilePath);

		// check if write should be encrypted
		if ((key == null) && (password == null)) {
			return f;
		}
		// check if file is keystore/truststore which require no encryption
    if (fileItem.getItemType().ordinal() == KLMBackupItem.ITEM_TYPE.KEYSTORE.ordinal()) {
        return f;
    }
		// perform and encryption of this file
    File fileToEncrypt = null;
    // For database items the compressed jar, not the raw file, is what gets encrypted;
    // decryptIfNecessary therefore unpacks it after decrypting.
    if ((fileItem.getBackupType().ordinal() == KLMBackupItem.BACKUP_TYPE.DATABASE.ordinal())) {
			fileToEncrypt = compressBackupItem(f, tempDirFile);
		} else {
			fileToEncrypt = f;
		}
    FileInputStream fis = new FileInputStream(fileToEncrypt);

		String tempFileName = tempDirFile.getAbsoluteFile() + File.separator
				+ f.getName();
		File encryptedFile = new File(tempFileName);
		FileOutputStream fos = new FileOutputStream(encryptedFile);

    // The password and pbeAlgorithm are used only when key is null.
    if (key == null) {
      EncryptionManager.encrypt(fis, fos, password, pbeAlgorithm);
    } else {
      EncryptionManager.encrypt(fis, fos, key);
    }

    try {
      if (fos != null) {
        fos.flush();
        fos.close();
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
    try {
      if (fis != null) {
        fis.close();
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
    return encryptedFile;
  }

  /**
   * Deflates one file into a single-entry jar in tempDirFile. For example, db2.bak becomes
   * compressed_db2.bak.jar, holding one entry with that same name.
   */
  private static File compressBackupItem(File file, File tempDirFile)
      throws IOException {
    byte[] buffer = new byte[1024];
    int bytesRead = 0;
    JarOutputStream jos = null;
    String entryName = "compressed_" + file.getName() + ".jar";
    String jarFileName = tempDirFile.getAbsolutePath() + File.separator
        + entryName;
    FileInputStream fis = new FileInputStream(file);

    try {
      jos = new JarOutputStream(new FileOutputStream(jarFileName));
      jos.setLevel(Deflater.DEFAULT_COMPRESSION);
      JarEntry entry = new JarEntry(entryName);
      jos.putNextEntry(entry);
      while ((bytesRead = fis.read(buffer)) >= 0) {
        jos.write(buffer, 0, bytesRead);
      }
      jos.closeEntry();
		} finally {
			try {
				fis.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (jos != null) {
				try {
					jos.flush();
					jos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
    return new File(jarFileName);
	}

  /**
   * Restores one item. With a null destinationPath it writes back to the item's original path. The
   * stored, possibly encrypted, bytes go to the destination first, and decryptIfNecessary then
   * replaces them in place. The key or password must match what write used, because the same skip
   * rules decide whether decryption happens.
   */
  public static void extract(JarFile jarFile, KLMBackupFileItem backupItemToExtract,
      String destinationPath, char[] password, File tempDirFile,
      String pbeAlgorithm, Key key) throws KLMException {

		InputStream fis = null;
		OutputStream fos = null;
		// used to update and check crc32 checksum of JarEntry being processed
		CRC32 crc32 = new CRC32();

    String jarEntryName = backupItemToExtract.getJarEntryName();

		JarEntry jarEntry = jarFile.getJarEntry(jarEntryName);

		if (destinationPath == null) {
			destinationPath = backupItemToExtract.getOriginalFilePath();
		}
		// A null checksum turns off verification for this item.
		String checkSum = backupItemToExtract.getChecksum();

		try {
			fis = jarFile.getInputStream(jarEntry);
			fos = new FileOutputStream(destinationPath);
			byte[] buffer = new byte[1024];
			int bytesRead;

			//		 Reseting CRC32 class for the next entry
			crc32.reset();

			while ((bytesRead = fis.read(buffer)) != -1) {
				fos.write(buffer, 0, bytesRead);
				if (checkSum != null) {
					crc32.update(buffer, 0, bytesRead);
				}
			}

			//compare entry checksum with calculated checksum
			if (checkSum != null) {

				long destCheckSum = crc32.getValue();

				// The checksum is held as a decimal string; Long.valueOf throws
				// NumberFormatException on non-numeric text, and that exception is not caught
				// here.
				long srcCheckSum = Long.valueOf(checkSum);

				// On a mismatch the destination file has already been written and is left in
				// place.
				if (destCheckSum != srcCheckSum) {

          String errorMsgId = CTGKM0911E;

          String errorMsg = "Entry in the jar has been modified since the backup time: \nJar file: {0}<n/>Entry name: {1}\nDestination: {2}\nSource checksum:{3}\nDestination checksum:{4}";

          Object[] args = new Object[] { jarFile.getName(), jarEntryName,
              destinationPath, checkSum, destCheckSum };
					debug.trace("klmapi", CLASS_NAME, "extract", MessageFormat
							.format(errorMsg, args));
					throw new KLMException(errorMsgId, args);

				}
			}

		} catch (IOException e) {
			String errorMsg = "I/O error while extracting jar file entry.\nJar file: {0}\nEntry name: {1}\nDestination: {2}";
      String errorMsgId = CTGKM0912E;
			Object[] args = new Object[] { jarFile.getName(), jarEntryName,
					destinationPath };
			debug.trace("klmapi", CLASS_NAME, "extract", MessageFormat.format(
					errorMsg, args), e);
			throw new KLMException(errorMsgId, args);
		} finally {
			try {
				if (fis != null) {
					fis.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				if (fos != null) {
					fos.flush();
					fos.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		//extract was successful, now decrypt if necessary

		try {
			// Called only after the finally block has closed both streams, so decryption reads the
			// complete extracted file.
			decryptIfNecessary(backupItemToExtract, destinationPath, password,
					tempDirFile, pbeAlgorithm, key);

		} catch (IOException e) {
			String errorMsgId = CTGKM0913E;
			String errorMsg = "I/O error while decrypting and/or decompressing jar file entry.\nJar file: {0}\nEntry name: {1}\nDestination: {2}\nError: {3}";
			Object[] args = new Object[] { jarFile.getName(), jarEntryName,
					destinationPath, e.getLocalizedMessage() };
			debug.trace("klmapi", CLASS_NAME, "extract", MessageFormat.format(
					errorMsg, args), e);
			throw new KLMException(errorMsgId, args);
		}

		return;
	}

  /**
   * Uses the same skip rules as encryptIfNecessary: no key and no password, or a keystore item,
   * means the extracted file is already plain. Otherwise it decrypts into decrypted_<name> in
   * tempDirFile and then writes the result back over destinationPath.
   */
  private static void decryptIfNecessary(KLMBackupFileItem fileItem,
      String destinationPath, char[] password, File tempDirFile,
      String pbeAlgorithm, Key key) throws IOException, KLMException {
		File encryptedFile;

		// check if the backup was written without encryption
		if ((key == null) && (password == null)) {
			return;
		}
		// keystore/truststore files are not encrypted, so no decryption is needed
    if (fileItem.getItemType().ordinal() == KLMBackupItem.ITEM_TYPE.KEYSTORE.ordinal()) {
        return;
    }

    encryptedFile = new File(destinationPath);

		File decryptedFile = null;

		FileInputStream fis = new FileInputStream(encryptedFile);
		String tempFileName = tempDirFile.getAbsoluteFile() + File.separator
				+ "decrypted_" + encryptedFile.getName();
		decryptedFile = new File(tempFileName);
		FileOutputStream fos = new FileOutputStream(decryptedFile);

    if (key == null) {
      EncryptionManager.decrypt(fis, fos, password, pbeAlgorithm);
    } else {
      EncryptionManager.decrypt(fis, fos, key);
    }

    try {
      if (fos != null) {
        fos.flush();
        fos.close();
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
    try {
      if (fis != null) {
        fis.close();
      }
    } catch (IOException e) {
      e.printStackTrace();
    }

    File decompressedFile = null;
    // For database items the decrypted data is the compressed jar, so its entry is unpacked onto
    // destinationPath; other items are copied back unchanged.
    if (fileItem.getBackupType().ordinal() == KLMBackupItem.BACKUP_TYPE.DATABASE.ordinal()) {
      decompressedFile = decompressBackupItem(destinationPath,
					decryptedFile, tempDirFile);
		} else {

			// copy the decrypted file back to the destination path
			decompressedFile = new File(destinationPath);
			FileUtil.copy(decryptedFile, decompressedFile);
		}

		return;
	}

  /**
   * Reads only the first entry, matching the single-entry jar that compressBackupItem creates. A
   * jar with no entries makes nextElement throw NoSuchElementException.
   */
  private static File decompressBackupItem(String destinationPath,
      File compressedFile, File tempDirFile) throws IOException {
    byte[] buffer = new byte[1024];
    int bytesRead = 0;
    JarFile jarFile = new JarFile(compressedFile);
    JarEntry jarEntry = jarFile.entries().nextElement();
    InputStream fis = null;
    FileOutputStream fos = null;

    try {
      fis = jarFile.getInputStream(jarEntry);
      fos = new FileOutputStream(destinationPath);
      while ((bytesRead = fis.read(buffer)) != -1) {
        fos.write(buffer, 0, bytesRead);
      }

		} finally {
			try {
				if (fis != null) {
					fis.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				if (fos != null) {
					fos.flush();
					fos.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				if (jarFile != null) {
					jarFile.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
    // The returned File only points at destinationPath; decryptIfNecessary does not use the value.
    File decompressedFile = new File(destinationPath);

		return decompressedFile;
	}
}
