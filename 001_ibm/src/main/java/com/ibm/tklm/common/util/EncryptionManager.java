package com.ibm.tklm.common.util;

import com.ibm.tklm.common.config.Config;
import com.ibm.tklm.common.debug.KMSDebug;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts what the server stores: key material and passwords in the database with the master
 * key, backup files with a backup key or a password.
 * <p>
 * The master key is an AES key of tklm.encryption.keysize bits (default 128), created on first
 * use in the file masterKey.dat of the key store folder. Data encrypted with a key is
 * IV (16 bytes) + AES/CBC/PKCS5Padding cipher text; with a password it is salt (8 bytes) + IV length
 * (1 byte) + IV + cipher text of the named PBE algorithm.
 */
public class EncryptionManager {

	public static final String DEFAULT_ENCRYPTION_PROVIDER = "SunJCE";

	public static final String KEYSTORE_FOLDER = "keystore";
	/** The server's internal key store, which the backup carries and the restore puts back. */
	public static final String MASTER_KEY_FILE = "tklmKeystore.jceks";
	private static final String MASTER_KEY_ALIAS = "tklmMasterKey";
	private static final char[] MASTER_KEY_STORE_PWD = "tklmInternalKeystore".toCharArray();
	/**
	 * lastModified of the key store file when the key was last read or written; getInstance
	 * compares the file against it.
	 */
	private static long loadedFrom;
	public static final String KEY_SIZE = "tklm.encryption.keysize";

	private static final String CLASS_NAME = EncryptionManager.class.getName();
	private static final String KEY_ALGORITHM = "AES";
	private static final String CIPHER = "AES/CBC/PKCS5Padding";
	private static final int IV_LENGTH = 16;
	private static final int SALT_LENGTH = 8;
	private static final int PBE_ITERATIONS = 1000;
	private static final SecureRandom random = new SecureRandom();

	private static EncryptionManager theInstance = null;

	private final Key masterKey;

	private EncryptionManager(Key masterKey) {
		this.masterKey = masterKey;
	}

	/**
	 * The instance holding the server's master key; the key is created when it does not exist yet.
	 */
	public static synchronized EncryptionManager getInstance() throws EncryptionException {
		// a restore replaces the internal key store file: the key is read again when it changed
		if (theInstance == null || new File(getKeystoreDir(), MASTER_KEY_FILE).lastModified() != loadedFrom) {
			// A missing file reports lastModified 0, which differs from any stored time, so the
			// next call reaches loadMasterKey and creates a new key.
			theInstance = new EncryptionManager(loadMasterKey());
		}
		return theInstance;
	}

	private static Key loadMasterKey() throws EncryptionException {
		File file = new File(getKeystoreDir(), MASTER_KEY_FILE);
		try {
			if (!file.exists()) {
				// An unset or unparsable tklm.encryption.keysize leaves 128 bits; a parse error is
				// only traced.
				int size = 128;
				try {
					Object s = Config.getInstance().get(KEY_SIZE);
					if (s != null) {
						size = Integer.parseInt(s.toString().trim());
					}
				} catch (Exception e) {
					KMSDebug.getInstance().trace(KMSDebug.KEYSTORE, CLASS_NAME, "loadMasterKey", e);
				}
				KeyGenerator kg = KeyGenerator.getInstance(KEY_ALGORITHM);
				kg.init(size, random);
				SecretKey key = kg.generateKey();
				// Creates the folder on first run. Its result is not checked, so a failure shows
				// up as an IOException when the file is opened.
				file.getParentFile().mkdirs();
				KeyStore ks = KeyStore.getInstance("JCEKS");
				ks.load(null, null);
				ks.setEntry(MASTER_KEY_ALIAS, new KeyStore.SecretKeyEntry(key), new KeyStore.PasswordProtection(MASTER_KEY_STORE_PWD));
				OutputStream os = new FileOutputStream(file);
				try {
					ks.store(os, MASTER_KEY_STORE_PWD);
				} finally {
					os.close();
				}
				// Clearing read access for everyone and then granting it to the owner leaves the
				// file readable by the owner only, where the file system allows that.
				file.setReadable(false, false);
				file.setReadable(true, true);
				// Taken after the stream is closed, so the time matches the written file and
				// getInstance does not reload at once.
				loadedFrom = file.lastModified();
				return key;
			}
			KeyStore ks = KeyStore.getInstance("JCEKS");
			InputStream in = Files.newInputStream(file.toPath());
			try {
				ks.load(in, MASTER_KEY_STORE_PWD);
			} finally {
				in.close();
			}
			loadedFrom = file.lastModified();
			return ks.getKey(MASTER_KEY_ALIAS, MASTER_KEY_STORE_PWD);
		} catch (IOException e) {
			throw new EncryptionException(e);
		} catch (GeneralSecurityException e) {
			throw new EncryptionException(e);
		}
	}

	/** Encrypts with the master key. */
	public byte[] encrypt(byte[] data) throws EncryptionException {
		return encrypt(data, masterKey);
	}

	/** Decrypts what encrypt(data) gave. */
	public byte[] decrypt(byte[] data) throws EncryptionException {
		return decrypt(data, masterKey);
	}

	/** Encrypts a password with the master key; the result is Base64 text. */
	public String encrypt(String data) throws EncryptionException {
		if (data == null) {
			return null;
		}
		// For example, a 5-byte password pads to 16 bytes of cipher text; with the 16-byte IV that
		// is 32 bytes, or 44 Base64 characters.
		return base64Encode(encrypt(data.getBytes(StandardCharsets.UTF_8)));
	}

	/** Decrypts what encrypt(String) gave. */
	public String decrypt(String data) throws EncryptionException {
		if (data == null) {
			return null;
		}
		try {
			// Text that is not Base64 also surfaces as an EncryptionException, like a wrong key or
			// bad padding.
			return new String(decrypt(Base64.getDecoder().decode(data)), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			throw new EncryptionException(e);
		}
	}

	public static byte[] encrypt(byte[] data, Key key) throws EncryptionException {
		if (data == null) {
			return null;
		}
		try {
			byte[] iv = new byte[IV_LENGTH];
			// A fresh random IV per call, so equal plaintexts encrypt differently. It sits in
			// front of the cipher text, where decrypt reads it.
			random.nextBytes(iv);
			Cipher cipher = Cipher.getInstance(CIPHER);
			cipher.init(Cipher.ENCRYPT_MODE, toAESKey(key), new IvParameterSpec(iv));
			byte[] ct = cipher.doFinal(data);
			byte[] out = new byte[IV_LENGTH + ct.length];
			System.arraycopy(iv, 0, out, 0, IV_LENGTH);
			System.arraycopy(ct, 0, out, IV_LENGTH, ct.length);
			return out;
		} catch (GeneralSecurityException e) {
			throw new EncryptionException(e);
		}
	}

	public static byte[] decrypt(byte[] data, Key key) throws EncryptionException {
		if (data == null) {
			return null;
		}
		// Fewer than 16 bytes cannot hold the IV, so such input is refused before the cipher is
		// set up.
		if (data.length < IV_LENGTH) {
			throw new EncryptionException(new IllegalArgumentException("data too short"));
		}
		try {
			Cipher cipher = Cipher.getInstance(CIPHER);
			cipher.init(Cipher.DECRYPT_MODE, toAESKey(key), new IvParameterSpec(data, 0, IV_LENGTH));
			return cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
		} catch (GeneralSecurityException e) {
			throw new EncryptionException(e);
		}
	}

	private static Key toAESKey(Key key) {
		// A key with another algorithm name is used by its raw bytes, which must be 16, 24 or 32
		// bytes long for AES.
		if (KEY_ALGORITHM.equalsIgnoreCase(key.getAlgorithm())) {
			return key;
		}
		return new SecretKeySpec(key.getEncoded(), KEY_ALGORITHM);
	}

	/** Encrypts the stream with the key into out. */
	public static void encrypt(InputStream in, OutputStream out, Key key) throws EncryptionException {
		try {
			byte[] iv = new byte[IV_LENGTH];
			random.nextBytes(iv);
			Cipher cipher = Cipher.getInstance(CIPHER);
			cipher.init(Cipher.ENCRYPT_MODE, toAESKey(key), new IvParameterSpec(iv));
			// The IV is written unencrypted ahead of the cipher text; the matching stream decrypt
			// reads exactly these 16 bytes first.
			out.write(iv);
			copy(in, new CipherOutputStream(out, cipher));
		} catch (GeneralSecurityException e) {
			throw new EncryptionException(e);
		} catch (IOException e) {
			throw new EncryptionException(e);
		}
	}

	public static void decrypt(InputStream in, OutputStream out, Key key) throws EncryptionException {
		try {
			byte[] iv = new byte[IV_LENGTH];
			// Input shorter than 16 bytes ends in an EOFException, which is reported as an
			// EncryptionException.
			new DataInputStream(in).readFully(iv);
			Cipher cipher = Cipher.getInstance(CIPHER);
			cipher.init(Cipher.DECRYPT_MODE, toAESKey(key), new IvParameterSpec(iv));
			copy(in, new CipherOutputStream(out, cipher));
		} catch (GeneralSecurityException e) {
			throw new EncryptionException(e);
		} catch (IOException e) {
			throw new EncryptionException(e);
		}
	}

	/** Encrypts the stream with a key made from the password by the PBE algorithm. */
	public static void encrypt(InputStream in, OutputStream out, char[] password, String pbeAlgorithm)
			throws EncryptionException {
		try {
			byte[] salt = new byte[SALT_LENGTH];
			random.nextBytes(salt);
			Cipher cipher = Cipher.getInstance(pbeAlgorithm);
			cipher.init(Cipher.ENCRYPT_MODE, pbeKey(password, pbeAlgorithm), new PBEParameterSpec(salt, PBE_ITERATIONS));
			// Read after init, when the PBE cipher has fixed its IV; it is null when the algorithm
			// uses none.
			byte[] iv = cipher.getIV();
			out.write(salt);
			// Writes only the low byte, so the IV length must stay below 256. The header is 8 + 1
			// + 16 = 25 bytes for a 16-byte IV, or 9 bytes with no IV.
			out.write(iv == null ? 0 : iv.length);
			if (iv != null) {
				out.write(iv);
			}
			copy(in, new CipherOutputStream(out, cipher));
		} catch (GeneralSecurityException e) {
			throw new EncryptionException(e);
		} catch (IOException e) {
			throw new EncryptionException(e);
		}
	}

	public static void decrypt(InputStream in, OutputStream out, char[] password, String pbeAlgorithm)
			throws EncryptionException {
		try {
			DataInputStream din = new DataInputStream(in);
			byte[] salt = new byte[SALT_LENGTH];
			din.readFully(salt);
			// Read unsigned, so lengths from 128 to 255 are not taken as negative. A length of 0
			// means no IV is passed, as on the encrypting side.
			int ivLength = din.readUnsignedByte();
			PBEParameterSpec spec;
			if (ivLength > 0) {
				byte[] iv = new byte[ivLength];
				din.readFully(iv);
				spec = new PBEParameterSpec(salt, PBE_ITERATIONS, new IvParameterSpec(iv));
			} else {
				spec = new PBEParameterSpec(salt, PBE_ITERATIONS);
			}
			Cipher cipher = Cipher.getInstance(pbeAlgorithm);
			cipher.init(Cipher.DECRYPT_MODE, pbeKey(password, pbeAlgorithm), spec);
			copy(in, new CipherOutputStream(out, cipher));
		} catch (GeneralSecurityException e) {
			throw new EncryptionException(e);
		} catch (IOException e) {
			throw new EncryptionException(e);
		}
	}

	private static SecretKey pbeKey(char[] password, String pbeAlgorithm) throws GeneralSecurityException {
		// Only the password goes into the key; salt and PBE_ITERATIONS reach Cipher.init, and both
		// directions must use the same count.
		return SecretKeyFactory.getInstance(pbeAlgorithm).generateSecret(new PBEKeySpec(password));
	}

	/** Copies in to the cipher stream and closes the cipher stream, which finishes the cipher. */
	private static void copy(InputStream in, CipherOutputStream cos) throws IOException {
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) != -1) {
			cos.write(buf, 0, n);
		}
		// Closing the cipher stream writes the final padded block and also closes out; the input
		// stream in is left open.
		cos.close();
	}

	/** True when this JVM allows AES keys of 256 bits. */
	public static boolean isAES256BitSupported() {
		try {
			// Throws only for an unknown algorithm, which counts as no 256-bit support.
			return Cipher.getMaxAllowedKeyLength(KEY_ALGORITHM) >= 256;
		} catch (GeneralSecurityException e) {
			return false;
		}
	}

	/** The folder of the server's key stores: keystore under the config location. */
	public static String getKeystoreDir() {
		return TKLMUtil.getConfigLocation() + File.separator + KEYSTORE_FOLDER;
	}

	public static String base64Encode(byte[] data) {
		return Base64.getEncoder().encodeToString(data);
	}
}
