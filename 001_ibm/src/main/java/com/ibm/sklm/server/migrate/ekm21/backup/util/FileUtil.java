package com.ibm.sklm.server.migrate.ekm21.backup.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.zip.CRC32;

public class FileUtil {

	/**
	 * Copies a directory or file to a target directory or file. If the source is a directory copies
	 * all files within the directory;otherwise, copies a single file. If the target is a directory
	 * copies the source into the target directory; otherwise, creates a file with the target's name.
	 * The source and target directories and files are assumed to exist.
	 */
	public static void copy(File src, File dest) throws IOException {
		if (src.isDirectory()) {
			// A directory source needs an existing directory target; no directories are created
			// here.
			if (!dest.isDirectory()) {
				throw new IllegalArgumentException("Target '" + dest.getName() + "' is not directory.");
			}
			copyDirectory(src, dest);
		}
		else {
			if (dest.isDirectory()) {
				// Copying a file into a directory keeps the source file name.
				dest = new File(dest, src.getName());
			}
			copyFile(src, dest);
		}
	}

	/**
	 * Copies a directory into a target directory. If the target already exists, previous files may
	 * be overwritten.
	 */
	private static void copyDirectory(File src, File dest) throws IOException {
		// listFiles returns null on an I/O error or a non-directory, which would throw here.
		File[] files = src.listFiles();
		for (int i = 0; i < files.length; i++) {
			String fileName = files[i].getName();
			File outFile = new File(dest, fileName);
			if (files[i].isDirectory()) {
				// The mkdir result is not checked; if it fails, the copies into the subdirectory
				// fail with an IOException.
				outFile.mkdir();
				copyDirectory(files[i], outFile);
			}
			else {
				copyFile(files[i], outFile);
			}
		}
	}

	/**
	 * Copies a single file. If the target exists, the source will overwrite. If the parent file(s)
	 * of the target do not exist, an exception will be thrown.
	 */
	private static void copyFile(File src, File dest) throws IOException {
		FileInputStream fis = null;
		FileOutputStream fos = null;

		try {
			fis = new FileInputStream(src);
			fos = new FileOutputStream(dest);
			byte[] buf = new byte[2048];
			int i = 0;
			while ((i = fis.read(buf)) != -1) {
				fos.write(buf, 0, i);
			}
		}
		finally {
			// Each stream is closed in its own try block, so a failure closing one still lets the
			// other close; close errors are ignored.
			try {
				if (fis != null) {
					fis.close();
				}
			}
			catch (Exception e) {
			}
			try {
				if (fos != null) {
					fos.close();
				}
			}
			catch (Exception e) {
			}
		}
	}

	public static boolean deleteDirectory(File dir) {
		if (dir.exists()) {
			File[] files = dir.listFiles();
			// Recursive deletion empties a directory first, because File.delete fails on a
			// non-empty directory.
			for (int i = 0; i < files.length; i++) {
				if (files[i].isDirectory()) {
					deleteDirectory(files[i]);
				}
				else {
					files[i].delete();
				}
			}
		}
		// Only the top-level result is reported; failures on children show up as this delete
		// returning false.
		return (dir.delete());
	}

	/**
	 * Generates the CRC(cyclic redundancy check) 32 bit checksum for a given File object
	 * 
	 * 
	 * @param aFile
	 *            File object that corresponds to a file in the file system
	 * @return String CRC32 checksum
	 */
	public static String createCRC32Checksum(File aFile) throws IOException {

		// The stream is not closed if reading throws.
		InputStream inputStream = new FileInputStream(aFile);
		final int CHECKSUM_BUFFER_SIZE = 1024;

		/**
		 * In order to increase the performance of I/O it is best to read and
		 * write large number of bytes at time because the operating system
		 * provides APIs to do so which have been optimized for the platform and
		 * hardware
		 */
		CRC32 crc32 = new CRC32();
		crc32.reset();
		byte[] buffer = new byte[CHECKSUM_BUFFER_SIZE];
		int numBytesRead;
		/**
		 * While bytes are being read do the update for all the bytes. At 
		 * the End of the file this will be -1 
		 */
		while ((numBytesRead = inputStream.read(buffer)) >= 0) {

			crc32.update(buffer, 0, numBytesRead);

		}
		inputStream.close();
		
		// Decimal text of the unsigned 32-bit value, not hex.
		return String.valueOf(crc32.getValue());

	}

	/**
	 * Generates the MD5 algorithm checksum for a given File object
	 * 
	 * @param aFile
	 *            File object that corresponds to a file in the file system
	 * @return String MD5 checksum
	 */
	public static String createMD5Checksum(File aFile) throws IOException {
		InputStream inputStream = new FileInputStream(aFile);
		final int CHECKSUM_BUFFER_SIZE = 1024;
	
		MessageDigest messageDigest = null;
		try {
			// The provider comes from the FIPS setting, so in FIPS mode MD5 must be available from
			// IBMJCEFIPS.
			messageDigest = MessageDigest.getInstance("MD5", FipsOption.ProviderDefault());
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}catch (NoSuchProviderException e){
			e.printStackTrace();
		}
		// If provider lookup failed, messageDigest is still null here, and this line throws
		// NullPointerException.
		messageDigest.reset();

		/**
		 * In order to increase the performance of I/O it is best to read and
		 * write large number of bytes at time because the operating system
		 * provides APIs to do so which have been optimized for the platform and
		 * hardware
		 */

		byte[] buffer = new byte[CHECKSUM_BUFFER_SIZE];
		int numRead;
		/**
		 * While bytes are being read do the update for all the bytes. At 
		 * the End of the file this will be -1 
		 */
		while ((numRead = inputStream.read(buffer)) >= 0) {
			messageDigest.update(buffer, 0, numRead);

		}
		inputStream.close();

		return (getHexString(messageDigest.digest()));
	}

	private final static byte[] HEX_CHAR_TABLE = { (byte) '0', (byte) '1',
			(byte) '2', (byte) '3', (byte) '4', (byte) '5', (byte) '6'
			, (byte) '7', (byte) '8', (byte) '9', (byte) 'a', (byte) 'b',
			(byte) 'c', (byte) 'd', (byte) 'e', (byte) 'f' };

	public static String getHexString(byte[] raw) {
		byte[] hex = new byte[2 * raw.length];
		int index = 0;

		for (byte b : raw) {
			int v = b & 0xFF;
			// High nibble first, with lower-case digits, e.g. 0xAB gives "ab".
			hex[index++] = HEX_CHAR_TABLE[v >>> 4];
			hex[index++] = HEX_CHAR_TABLE[v & 0xF];
		}

		return new String(hex);
	}
}
