/*
 * Implements the KMIP Encrypt and Decrypt operations for an object named by unique identifier.
 * Symmetric keys are checked by validateKeyAttributes, then passed to kmipEncrypt or kmipDecrypt.
 * Those pick the mode and padding (CBC and no padding by default) and call cipherProcess.
 * cipherProcess builds a JCE Cipher through getCipher and pads or unpads by hand with pad and
 * unPad when the provider rejects the padding name. Secret data objects take a one-time-pad path
 * instead: it XORs the data with the key material and allows an encrypt only when the last-usage
 * attribute reads NONE, and a decrypt only when it reads ENCRYPT. Encrypt stores a client
 * operation record saying whether an IV was involved, and decrypt reads that record back to demand
 * an IV. On success, both symmetric paths lower a configured usage limit by the data length.
 */
package com.ibm.tklm.server.api.spi.impl;

import com.ibm.crypto.fips.provider.IBMJCEFIPS;
import com.ibm.security.certclient.base.PkNLSConstants;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMKey;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.common.vobjects.KMIPClientEncryptDecrypt;
import com.ibm.tklm.common.vobjects.kmip.DecryptResponse;
import com.ibm.tklm.common.vobjects.kmip.EncryptResponse;
import com.ibm.tklm.common.vobjects.kmip.KMIPObject;
import com.ibm.tklm.common.vobjects.kmip.SecretData;
import com.ibm.tklm.common.vobjects.kmip.UsageSet;
import com.ibm.tklm.common.vobjects.kmip.attributes.Custom;
import com.ibm.tklm.common.vobjects.kmip.attributes.CustomServer;
import com.ibm.tklm.common.vobjects.kmip.attributes.ObjectType;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Parameters;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.UsageLimits;
import com.ibm.tklm.common.vobjects.kmip.base.Attribute;
import com.ibm.tklm.server.api.KMIPService;
import com.ibm.tklm.server.api.KMIPUserSession;
import com.ibm.tklm.server.api.ServiceFactory;
import com.ibm.tklm.server.api.kmip.KMIP;
import com.ibm.tklm.server.api.kmip.Utilities;
import com.ibm.tklm.server.api.spi.KMIPEncryptDecryptSpi;
import com.ibm.tklm.server.db.ejb.DataStoreLocal;
import com.ibm.tklm.server.db.ejb.KMIPDataStoreLocal;
import com.ibm.tklm.server.db.vobjects.KLMClientKeyCertRelation;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.spec.InvalidKeySpecException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Random;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Instance methods rely on the store and service handles set by the constructor. The static
 * helpers share only the Random used for padding filler.
 */
public class KMIPEncryptDecryptImpl extends KMIPEncryptDecryptSpi {

	/**
	 * Used by both operations to fetch the KMIPObject for the unique identifier under the caller's
	 * session.
	 */
	protected KMIPService kmipService;

	private static String CLASS_NAME = KMIPEncryptDecryptImpl.class.getName();

	/**
	 * Receives the client operation records, answers the IV status lookup in decrypt, and takes
	 * the attribute updates for usage limits and one-time-pad state.
	 */
	private KMIPDataStoreLocal kmipStore = null;
	/**
	 * Used only in encrypt, to map the session's certificate UUID to a client UUID.
	 */
	private DataStoreLocal dataStore = null;
	private static KMSDebug debug = APIUtil.getDebug();

	/**
	 * Resolves all three collaborators up front. A KLMException from any lookup propagates out of
	 * the constructor.
	 */
	public KMIPEncryptDecryptImpl() throws KLMException {
		kmipStore = APIUtil.getKMIPDataStore();
		dataStore = APIUtil.getDataStore();
		kmipService = ServiceFactory.getKMIPService();
	}

	@Override
	public EncryptResponse encrypt(String uniqueIdentifier,
			Parameters cryptographicParameters, byte[] data,
			byte[] ivCounterNonce, KLMUserSession userSession)
					throws KLMException {
		// Passes no correlation value and false indicators. The long form never reads the
		// indicators, so this acts as a single-shot encrypt.
		return encrypt(uniqueIdentifier, cryptographicParameters, data,
				ivCounterNonce, null, false, false, userSession);
	}

	/**
	 * Only symmetric block ciphers are accepted. The key supplies algorithm, format and raw bytes,
	 * and the first Parameters entry supplies mode and padding.
	 */
	public static byte[] kmipEncrypt(byte[] data, KLMKey encryptionKey,
			Parameters cryptoParameters, byte[] iv)
					throws NoSuchPaddingException, NoSuchAlgorithmException,
					NoSuchProviderException, IllegalArgumentException,
					InvalidKeyException, InvalidAlgorithmParameterException,
					IllegalBlockSizeException, BadPaddingException,
					IllegalStateException, KLMException {
		String keyAlgorithm = encryptionKey.getAlgorithm();
		// The key format enum's ordinal is what the switch below compares against the KMIP key
		// format constants.
		int keyFormatType = encryptionKey.getKeyFormat().ordinal();
		byte[] keyEncoded = encryptionKey.getKeyMaterial().getEncoded();
		Integer blockCipherMode = null;
		/**
		 * Mode This field, contained in the Cryptographic Parameters
		 * attribute, specifies the encryption mode to be used with the key.
		 * It is only used for Block Ciphers. Padding Method This field,
		 * contained in the Cryptographic Parameters attribute, specifies the
		 * padding method to be used when padding is required with the key.
		 * It is only used for Block Ciphers.
		 */
		Integer paddingMethod = null;
		boolean ivFlag = false;
		// Only the first entry of the Parameters list is read. Null or empty parameters leave mode
		// and padding unset, so the defaults below apply.
		if (cryptoParameters != null && cryptoParameters.size() > 0) {
		 Parameters.ParametersValue paramValue = cryptoParameters.getValueAt(0);
			if (paramValue.getMode() != null)
				blockCipherMode = paramValue.getMode().getValue();
			if (paramValue.getPadding() != null)
				paddingMethod = paramValue.getPadding().getValue();
			if (paramValue.getIvFlag() != null)
				ivFlag = paramValue.getIvFlag().getValue();
		}

		// With the defaults of CBC and no padding, the data must already fill whole blocks (for
		// AES, a multiple of 16 bytes, such as 32). Otherwise doFinal raises
		// IllegalBlockSizeException.
		if (paddingMethod == null) {
			debug.trace("kmipserver", CLASS_NAME, "kmipEncrypt", "padding method is null. setting to NONE");
			paddingMethod = KMIP.PADDING_NONE;
		}
		if (blockCipherMode == null) {
			debug.trace("kmipserver", CLASS_NAME, "kmipEncrypt", "block cipher mode is null. setting to CBC");
			blockCipherMode = KMIP.BLOCK_CIPHER_MODE_CBC;
		}

		byte[] ciphertext = null;
		// The four accepted formats share one branch, and the format does not change the cipher
		// call. Any other format ends in the default exception.
		switch (keyFormatType) {
		case KMIP.KEY_FORMAT_TYPE_RAW:
		case KMIP.KEY_FORMAT_TYPE_PKCS1:
		case KMIP.KEY_FORMAT_TYPE_PKCS8:
		case KMIP.KEY_FORMAT_TYPE_X509:{
				// The names are compared ignoring case. Since the message pattern has no
				// placeholder, MessageFormat returns the key text itself as the message.
				if ((keyAlgorithm.equalsIgnoreCase("AES"))
						|| (keyAlgorithm.equalsIgnoreCase("DES"))
						|| (keyAlgorithm.equalsIgnoreCase("3DES"))) {
					/*
					 * Block cipher modes 1-6 are supported for the
					 * algorithms AES, DES and 3DES.
					 */
					if ((blockCipherMode == KMIP.BLOCK_CIPHER_MODE_CBC)
							|| (blockCipherMode == KMIP.BLOCK_CIPHER_MODE_ECB)
							|| (blockCipherMode == KMIP.BLOCK_CIPHER_MODE_PCBC)
							|| (blockCipherMode == KMIP.BLOCK_CIPHER_MODE_CFB)
							|| (blockCipherMode == KMIP.BLOCK_CIPHER_MODE_OFB)
							|| (blockCipherMode == KMIP.BLOCK_CIPHER_MODE_CTR)) {
						ciphertext = cipherProcess(Cipher.ENCRYPT_MODE,
								keyAlgorithm, blockCipherMode, paddingMethod,
								keyEncoded, data, iv);
					} else {
						// Reached for a supported algorithm with a mode outside the six listed,
						// such as a mode value read from the client's parameters.
						throw new KLMException(MessageFormat.format(
								"KmipCryptoImpl.5",
										keyAlgorithm, Utilities
										.getBlockCipherMode(blockCipherMode)));
					}
				} else {
					// send back an exception that the algorithm is not supported.
					throw new KLMException(MessageFormat.format(
							"KmipCryptoImpl.1", keyAlgorithm));
				}
				break;
			}
		default:
			throw new KLMException(MessageFormat.format(
					"The key value type of the encryption key is not supported: {0}",
					keyFormatType));
		}
		return ciphertext;
	}

	/**
	 * Gives the block length for manual padding: 16 bytes for AES and 8 for anything else, which
	 * covers DES and 3DES.
	 */
	public static int getPaddingBlockSize(String algorithm) {
		return algorithm.equalsIgnoreCase("AES") ? 16 : 8;
	}
	

	/**
	 * Runs one complete encrypt or decrypt. If the provider has no transformation for the
	 * requested padding, it switches to no padding and handles the padding itself. For example,
	 * ANSI X9.23 has no name in getPaddingMethod, which then throws NoSuchPaddingException.
	 * AES/CBC then runs with NoPadding, and pad adds the X9.23 bytes before encryption, or unPad
	 * strips them after decryption.
	 */
	public static byte[] cipherProcess(int mode, String algorithm,
			Integer blockCipherMode, Integer paddingMethod, byte[] key,
			byte[] data, byte[] initializationVector)
					throws NoSuchAlgorithmException, KLMException,
					NoSuchPaddingException, InvalidKeyException,
					InvalidAlgorithmParameterException,
					IllegalBlockSizeException, BadPaddingException,
					NoSuchProviderException {

		Cipher cipher;

		String sKeyAlgorithmString = algorithm;
		byte[] bytesIn = data;

		boolean manualPadding = false;
		/*
		 * If the provider does not support the requested padding, fall back
		 * to no padding and pad the data manually.
		 */
		try {
			// Turning null into PADDING_NONE here keeps getCipher's AES check from rejecting a
			// missing padding.
			if (paddingMethod == null)
		    	paddingMethod = KMIP.PADDING_NONE;
			cipher = getCipher(mode, algorithm, blockCipherMode, paddingMethod);
		} catch (NoSuchPaddingException e) {
			if (paddingMethod == null) {
				throw new KLMException("No Padding Method specified and algorithm requires a padding method");
			}
			// The retry asks for NoPadding with the same algorithm and mode. If this also fails,
			// the exception leaves the method.
			cipher = getCipher(mode, algorithm, blockCipherMode, KMIP.PADDING_NONE);
			manualPadding = true;
			// Only encryption pads up front. On decrypt the input is already-padded ciphertext,
			// and the padding is removed after doFinal.
			if (mode == Cipher.ENCRYPT_MODE) {
				int blockSize = getPaddingBlockSize(algorithm);
				bytesIn = pad(data, paddingMethod, blockSize);
			}
		}

		debug.trace("kmipserver", CLASS_NAME, "cipherProcess",
				MessageFormat.format("Using Cipher Provider: {0}",
						cipher.getProvider().toString()));
		debug.trace("kmipserver", CLASS_NAME, "cipherProcess",
				MessageFormat.format("Using Cipher algorithm: {0}",
						cipher.getAlgorithm()));

		// Get a key from the key material in the structure.
		SecretKeySpec keySpec = new SecretKeySpec(key, sKeyAlgorithmString);
		// Initialization Vector implements AlgorithmParameterSpec
		IvParameterSpec ivSpec = null;
		// An IV from the caller always wins. Otherwise every mode except ECB gets an all-zero IV
		// sized by getZeroIVParameterSpec. For example, a 24-byte 3DES key gives 192 bits and an
		// 8-byte IV. ECB with no IV leaves ivSpec null.
		if (initializationVector != null) {
			ivSpec = new IvParameterSpec(initializationVector);
		} else if (blockCipherMode == null || blockCipherMode != KMIP.BLOCK_CIPHER_MODE_ECB) { // ECB takes no IV
			ivSpec = getZeroIVParameterSpec(algorithm, key.length * 8); // Convert
			// key.length bytes to key.length bits
		}

		// Tracing only. The reported limit comes from the JCE policy and does not affect the call.
		debug.trace("kmipserver", CLASS_NAME, "cipherProcess",
				MessageFormat.format("Max allowed key length: {0}", Cipher
						.getMaxAllowedKeyLength(algorithm)));
		// A null ivSpec is what init receives for ECB, and for algorithm names that
		// getZeroIVParameterSpec does not match.
		cipher.init(mode, keySpec, ivSpec);
		byte[] bytesOut = cipher.doFinal(bytesIn);
		
		// Manual unpadding uses the same padding method that was requested, so it reverses what
		// pad did at encrypt time.
		if ((mode == Cipher.DECRYPT_MODE) && manualPadding) {
			bytesOut = unPad(bytesOut, paddingMethod);
		}
		
		return bytesOut;
	}

	/**
	 * A plain, non-cryptographic Random shared by all calls. It supplies only the filler bytes for
	 * SSL3 and ISO 10126 padding.
	 */
	protected static Random random = new Random();
	/**
	 * Pads a byte array to a multiple of blockSize in the given scheme. Only the schemes listed
	 * are built here, and any other method throws NoSuchPaddingException.
	 */
	public static byte[] pad(byte[] b, int paddingMethod, int blockSize) throws NoSuchPaddingException {
		byte[] padded;
		byte paddingLength;
		byte paddingBytes;
		switch(paddingMethod) {
		// PKCS5 always adds at least one byte, so a full extra block is added when the length is
		// already aligned. Example: 5 bytes with block 8 become 8 bytes ending in three 0x03
		// bytes. 16 bytes with block 16 become 32 bytes, the last sixteen each 0x10.
		case KMIP.PADDING_PKCS5:
			if ((b == null) || (b.length == 0)) {
				padded = new byte[blockSize];
			} else if ((b.length % blockSize) == 0) {
				padded = new byte[b.length + blockSize];
			} else {
				padded = new byte[b.length + (blockSize - (b.length % blockSize))];
			}
			Utilities.copyOfByteArray(b, padded);
			paddingBytes = (byte) (padded.length - b.length);
			for (int i = b.length; i < padded.length; i++) {
				padded[i] = paddingBytes;
			}
			break;
		// The count is blockSize minus the remainder, so it ranges from 1 to blockSize. Example:
		// 13 bytes with block 16 get 3 bytes of padding, two random bytes and then 0x03. An
		// aligned input gets a whole block.
		case KMIP.PADDING_SSL3:
		case KMIP.PADDING_ISO_10126: // random padding bytes, last byte holds the padding length
			paddingLength = (byte) (blockSize - (b.length % blockSize));
			padded = Utilities.copyOfByteArray(b, new byte[b.length + paddingLength]);
			if (paddingLength > 1) {
				// One byte fewer than the count is random, because the last byte holds the count
				// itself.
				byte[] randomBytes = new byte[paddingLength - 1];
				random.nextBytes(randomBytes);
				for (int i = 0; i < randomBytes.length; i++) {
					padded[b.length + i] = randomBytes[i];
				}
			}
			padded[padded.length - 1] = paddingLength;
			break;
		// New Java arrays start zeroed, so only the count byte needs writing. Example: 5 bytes
		// with block 8 get 00 00 03.
		case KMIP.PADDING_ANSI_X9_23: // zero padding bytes, last byte holds the padding length
			paddingLength = (byte) (blockSize - (b.length % blockSize));
			padded = Utilities.copyOfByteArray(b, new byte[b.length + paddingLength]);
			padded[padded.length - 1] = paddingLength;
			break;
		// Zero padding adds nothing when the input is empty or already aligned, and then returns
		// the input array itself. Example: 10 bytes with block 8 become 16, with six trailing
		// zeros.
		case KMIP.PADDING_ZEROS: // fill up to the block size with zeros
			if ((b == null) || (b.length == 0) || ((b.length % blockSize) == 0)) {
				padded = b;
			} else {
				padded = Utilities.copyOfByteArray(b, new byte[b.length + (blockSize - (b.length % blockSize))]);
			}
			break;
		// NONE and PKCS1 also land here. cipherProcess calls pad only after the provider has
		// refused the requested padding.
		default:
			throw new NoSuchPaddingException(MessageFormat.format("Padding scheme not supported: {0}",
					paddingMethod));
		}
		return padded;
	}

	/**
	 * Reverses pad by reading the padding length, where the scheme stores one, from the last byte.
	 * Null or empty input is returned unchanged.
	 */
	public static byte[] unPad(byte[] b, int paddingMethod) throws BadPaddingException, NoSuchPaddingException {

		byte[] unPadded;
		int paddingBytes;
		if ((b == null) || (b.length == 0)) {
			unPadded = b;
		} else {
			switch(paddingMethod) {
			case KMIP.PADDING_PKCS5:
				// The last byte is read as a signed Java byte, and only a count above the array
				// length is rejected.
				paddingBytes = b[b.length - 1];
				if (paddingBytes > b.length) {
					throw new BadPaddingException("Bad PKCS5, the number of padding bytes indicated was more than the length of the padded text");
				}
				// Every padding byte before the final count byte must equal the count. For
				// example, in ...03 03 03 the two bytes before the last are checked.
				for (int i = (b.length - paddingBytes); i < (b.length - 1); i++) {
					if (b[i] != (byte) paddingBytes) {
						throw new BadPaddingException("Bad PKCS5 padding, not all padding bytes were the same");
					}
				}
				// The length passed is the array length minus the count. For a 16-byte block
				// ending in 0x04, that is 12.
				unPadded = Utilities.mostSignificantBytes(b, null, b.length - paddingBytes);
				break;
			case KMIP.PADDING_SSL3:
			case KMIP.PADDING_ISO_10126:
				// SSL3 and ISO 10126 padding bytes are random filler, so only the count is checked
				// and the filler content is not validated.
				paddingBytes = b[b.length - 1];
				if (paddingBytes > b.length) {
					throw new BadPaddingException("Bad ISO10126, the number of padding bytes indicated was more than the length of the padded text");
				}
				// Check to see if the padding bytes are all the same (they shouldn't be)
				if (paddingBytes > 2 && (paddingMethod == KMIP.PADDING_ISO_10126)) {
					boolean allEqual = true;
					// Compares each filler byte with the one just before the count byte. For a
					// count of 4 it checks b[len-3] and b[len-4] against b[len-2]. Equal filler is
					// only traced and never rejected.
					for (int i = 1; (i < (paddingBytes - 1)) && allEqual; i++) {
						if (b[b.length - 2 - i] != b[b.length - 2]) {
							allEqual = false;
						}
					}
					if (allEqual) {
						debug.trace("kmipserver", CLASS_NAME, "unpad", "All paddingbytes are equal (should be random in ISO10126)");
					}
				}
				unPadded = Utilities.mostSignificantBytes(b, null, b.length - paddingBytes);
				break;
			case KMIP.PADDING_ANSI_X9_23:
				paddingBytes = b[b.length - 1];
				if (paddingBytes > b.length) {
					throw new BadPaddingException("Bad ANSI X9.23 padding, the number of padding bytes indicated was more than the length of the padded text");
				}
				// X9.23 requires every padding byte except the count to be zero, matching what pad
				// writes.
				for (int i = (b.length - paddingBytes); i < (b.length - 1); i++) {
					if (b[i] != 0) {
						throw new BadPaddingException("Bad ANSI X9.23 padding, not all padding bytes (except for the last) were the zeros");
					}
				}
				unPadded = Utilities.mostSignificantBytes(b, null, b.length - paddingBytes);
				break;
			// Strips all trailing zeros, so real zero bytes at the end of the data are removed
			// too. Example: {1,2,0,0} becomes {1,2}, and an all-zero array becomes empty. When the
			// last byte is non-zero the input is returned as is.
			case KMIP.PADDING_ZEROS:
				if (b[b.length - 1] != 0) {
					unPadded = b;
				} else {
					for (int i = b.length - 2; i >= 0; i--) {
						if (b[i] != 0) {
							unPadded = Utilities.mostSignificantBytes(b, null, i+1);
							return unPadded;
						}
					}
					unPadded = new byte[0]; // All zeroes
				}
				break;
			default:
				throw new NoSuchPaddingException(MessageFormat.format("Padding scheme not supported: {0}",
						paddingMethod));

			}
		}
		return unPadded;
	}

	/**
	 * Builds a JCE transformation of the form algorithm/mode/padding and gets it from the provider
	 * named by Crypto.getStaticProviderName(). For example, AES with CBC and PKCS5 gives
	 * "AES/CBC/PKCS5Padding". AES must have both mode and padding. For unmapped padding values,
	 * getPaddingMethod throws NoSuchPaddingException, which cipherProcess catches to switch to
	 * manual padding.
	 */
	public static Cipher getCipher(int mode, String algorithm,
			Integer blockCipherMode, Integer paddingMethod)
					throws NoSuchAlgorithmException, NoSuchPaddingException,
					KLMException, NoSuchProviderException {
		Cipher cipher;

		if (algorithm.equalsIgnoreCase("AES")) {
			if ((blockCipherMode == null) || (paddingMethod == null)) {
				throw new KLMException(
						"Block Cipher Mode and Padding Method must both be specified for AES");
			}
		}
		String sKeyAlgorithmString = algorithm;
		String algorithmName = sKeyAlgorithmString;
		// Without a mode, only the bare algorithm name is requested and the provider's default
		// mode and padding apply.
		if (blockCipherMode != null) {
			algorithmName += "/" + Utilities.getBlockCipherMode(blockCipherMode);
			// Both branches request the same name. Without padding, the string is only
			// algorithm/mode.
			if (paddingMethod != null) {
				algorithmName += "/" + getPaddingMethod(paddingMethod);
				cipher = Cipher.getInstance(algorithmName, Crypto
						.getStaticProviderName());
			} else {
				cipher = Cipher.getInstance(algorithmName, Crypto
						.getStaticProviderName());
			}
		} else {
			cipher = Cipher.getInstance(algorithmName, Crypto
					.getStaticProviderName());
		}
		return cipher;
	}

	/**
	 * Maps KMIP padding values to JCE padding names. Values with no mapping, such as zeros or ANSI
	 * X9.23, throw NoSuchPaddingException, which is what sends cipherProcess into manual padding.
	 */
	public static String getPaddingMethod(Integer paddingMethod) throws NoSuchPaddingException {
		if (paddingMethod == null) {
			return null;
		}
		switch (paddingMethod) {
		case KMIP.PADDING_NONE:
			return "NoPadding";
		case KMIP.PADDING_PKCS5:
			return "PKCS5Padding";
		case KMIP.PADDING_SSL3:
			return "SSL3Padding";
		case KMIP.PADDING_ISO_10126:
			return "ISO10126Padding";
		case KMIP.PADDING_PKCS1_V1_5:
			return "PKCS1Padding";
		default:
			throw new NoSuchPaddingException(
					"The padding method is not supported: "
							+ Utilities.getPaddingMethodAsString(paddingMethod.intValue()));
		}
	}

	/**
	 * Decrypts with a symmetric key in RAW or transparent symmetric format, and rejects other
	 * object types or formats.
	 */
	public static byte[] kmipDecrypt(byte[] ciphertext,
			KLMKey decryptionKey,
			Parameters cryptoParameters, byte[] iv)
					throws NoSuchAlgorithmException, NoSuchProviderException,
					NoSuchPaddingException, InvalidKeyException,
					BadPaddingException, InvalidAlgorithmParameterException,
					IllegalBlockSizeException, KLMException,
					InvalidKeySpecException {
		// Unlike kmipEncrypt, this path also checks the object type, through its KMIP numeric
		// value.
		int keyType = decryptionKey.getObjectType().getValue().getKmipValue();
		Integer blockCipherMode = null;
		Integer paddingMethod = null;
		if (cryptoParameters != null && cryptoParameters.size() > 0) {
				Parameters.ParametersValue paramValue = cryptoParameters.getValueAt(0);
				if (paramValue.getMode() != null)
					blockCipherMode = paramValue.getMode().getValue();
				if (paramValue.getPadding() != null)
					paddingMethod = paramValue.getPadding().getValue();
			}
		// Uses the same defaults as kmipEncrypt, so both sides agree on CBC with no padding when
		// the parameters carry neither.
		if (paddingMethod == null) {
			debug.trace("kmipserver", CLASS_NAME, "kmipEncrypt", "padding method is null. setting to NONE");
			paddingMethod = KMIP.PADDING_NONE;
		}
		if (blockCipherMode == null) {
			debug.trace("kmipserver", CLASS_NAME, "kmipEncrypt", "block cipher mode is null. setting to CBC");
			blockCipherMode = KMIP.BLOCK_CIPHER_MODE_CBC;
		}

		String wrappingAlgorithm = decryptionKey.getAlgorithm();
		int keyFormatType = decryptionKey.getKeyFormat().ordinal();
		// Raw symmetric key bytes, passed straight to SecretKeySpec inside cipherProcess.
		byte[] kekEncoded = decryptionKey.getKeyMaterial().getEncoded();
		byte[] plaintext = null;
		switch (keyType) {

		case KMIP.OBJECT_TYPE_SYMMETRIC_KEY:
			switch (keyFormatType) {

			case KMIP.KEY_FORMAT_TYPE_RAW:
			case KMIP.KEY_FORMAT_TYPE_TRANSPARENT_SYMMETRIC_KEY:

				// Any failure here, including bad padding or a wrong IV, is traced and rethrown as
				// an unsupported algorithm/mode message without the original exception as cause.
				try {
					plaintext = cipherProcess(Cipher.DECRYPT_MODE,
							wrappingAlgorithm, blockCipherMode, paddingMethod,
							kekEncoded, ciphertext, iv);
				} catch (Exception e) {
					debug.trace("kmipserver", CLASS_NAME, "kmipDecrypt", e);
					throw new KLMException(
							MessageFormat
							.format(
									"The Wrapping Algorithm and/or Block Cipher Mode is not supported: {0}, {1}",
									wrappingAlgorithm, Utilities
									.getBlockCipherMode(blockCipherMode)));
				}
				break;

			default:
				throw new KLMException(
						MessageFormat
						.format(
								"The key value type of the decryption key is not supported: {0}",
								keyFormatType));
			}
			break;

		default:
			throw new KLMException(MessageFormat.format(
					"The key type of the decryption key is not supported: {0}",
					keyType));
		}

		return plaintext;
	}

	/**
	 * Returns a fresh random IV of the block size. keySize is in bytes here: encrypt passes the
	 * encoded key length, so a 24-byte 3DES key gives 24 / 3 = 8 bytes. Names are matched
	 * case-sensitively, and any other name returns null.
	 */
	public static byte[] getRandomIV(String algorithm, int keySize) {
		SecureRandom random = new SecureRandom();
		if (algorithm.equals("AES")) {
			byte[] iv = new byte[16]; // AES block size in bytes
			random.nextBytes(iv);
			return iv;
		} else if (algorithm.equals("DES")) {
			byte[] iv = new byte[8]; // DES block size in bytes
			random.nextBytes(iv);
			return iv;
		} else if (algorithm.equals("3DES")) { // AKA Triple DES
			byte[] iv = new byte[keySize / 3]; // length in bytes = key length in bytes / 3
			random.nextBytes(iv);
			return iv;
		} else {
			return null;
		}
	}

	/**
	 * Like getRandomIV, except keySize is in bits. For 3DES, 192 / 24 gives 8 zero bytes. Other
	 * names return null, which leaves cipherProcess with no IV spec.
	 */
	public static IvParameterSpec getZeroIVParameterSpec(String algorithm,
			int keySize) {
		if (algorithm.equals("AES")) {
			byte[] zeroIv = new byte[16]; // AES block size in bytes
			for (int i = 0; i < zeroIv.length; i++) {
				zeroIv[i] = 0;
			}
			return new IvParameterSpec(zeroIv);
		} else if (algorithm.equals("DES")) {
			return new IvParameterSpec(new byte[8]);
		} else if (algorithm.equals("3DES")) { // AKA Triple DES
			byte[] zeroIv = new byte[keySize / 24]; // keylength is in bits, IV size is in bytes.  keylength in bytes divided by three
			for (int i = 0; i < zeroIv.length; i++) {
				zeroIv[i] = 0;
			}
			return new IvParameterSpec(zeroIv);
		} else {
			return null;
		}
	}

	/**
	 * The Decrypt Operation
	 * Decrypt takes data in the form of cipher text and a decryption key and
	 * produces plain text, by performing a decryption operation on the cipher
	 * text passed in the Data field. The Decrypt operation is the reverse of
	 * the Encrypt operation.
	 */
	@Override
	public DecryptResponse decrypt(String uniqueIdentifier,
			Parameters cryptographicParameters, byte[] data,
			byte[] ivCounterNonce, KLMUserSession userSession)
					throws KLMException {

		// Same delegation as the short encrypt. The correlation value is null and the indicators
		// are unused.
		return decrypt(uniqueIdentifier, cryptographicParameters, data, ivCounterNonce, null, false,false, userSession);
	}
	/*
	 * The Encrypt Operation
	 * The Encrypt operation performs an encryption operation on the data
	 * provided, using the key identified by the Unique Identifier.
	 */
	@Override
	public EncryptResponse encrypt(String uniqueIdentifier,
			Parameters cryptographicParameters, byte[] data,
			byte[] ivCounterNonce, byte[] correlationValue,
			Boolean initIndicator, Boolean finalIndicator,
			KLMUserSession userSession) throws KLMException {

		// The IV used is returned only when the server generated it. Each successful call writes a
		// client operation record and may lower the key's usage limit.
		String METHOD_NAME = "encrypt";

		byte[] encryptedData = null;
		// A null or empty identifier is rejected before any lookup.
		if ((uniqueIdentifier != null) && (!uniqueIdentifier.isEmpty())) {

			// Verify we have a key with that UUID
			KMIPObject key = kmipService.get(uniqueIdentifier, userSession);
			debug.trace("kmipserver", CLASS_NAME,METHOD_NAME, "key="+ key);

			// Secret data goes straight to the one-time-pad path, which skips usage mask, date and
			// usage limit validation, parameters and IV handling.
			if (key.getObjectType().getObjectType() == ObjectType.ObjectTypes.SECRET_DATA) {

				return encryptWithSecretData(key, data);
			}

			if (!(key instanceof KLMKey)) {
				throw new KLMException(
						"Unique Identifier specified is not for a Key");
			}
			KLMKey klmKey = (KLMKey) key;

			// validate the key attributes
			validateKeyAttributes(data, klmKey, UsageSet.CRYPTO_USAGE_ENCRYPT);
			
			// When the caller sends no parameters, the key's stored Parameters are used, and their
			// IV flag can ask for a server-generated IV.
			boolean randomIV = false;
			if (cryptographicParameters == null) {
				Parameters cryptoParam = klmKey.getParameters();
				cryptographicParameters = cryptoParam;
				// if ivFlag is true
				randomIV = false;
				if(cryptoParam!=null && cryptoParam.size()>0 && cryptoParam.getValueAt(0).getIvFlag()!=null){
					randomIV = cryptoParam.getValueAt(0).getIvFlag().getValue();
				}
			}
			// Without an IV from the client the server makes a random one and returns it; ECB takes none
			Parameters.Mode mode = (cryptographicParameters != null && cryptographicParameters.size() > 0) ? cryptographicParameters.getValueAt(0).getMode() : null;
			// Any call without a client IV and with a mode other than ECB also gets a random IV.
			// This includes an unset mode, which defaults to CBC. A client-supplied IV leaves
			// randomIV as set above and is used unchanged.
			if ((ivCounterNonce == null) && ((mode == null) || (mode.getValue() != KMIP.BLOCK_CIPHER_MODE_ECB))) {
				randomIV = true;
			}
			if(randomIV){
				// The IV length comes from getRandomIV, using the key's encoded length in bytes.
				ivCounterNonce = getRandomIV(klmKey.getAlgorithm(), klmKey.getKeyMaterial().getEncoded().length);
				debug.trace("kmipserver", CLASS_NAME,METHOD_NAME, "randomIV = true, IV = " + ivCounterNonce);
			}

			try {
				encryptedData = KMIPEncryptDecryptImpl.kmipEncrypt(data, klmKey,
						cryptographicParameters, ivCounterNonce);


				// The session must be a KMIPUserSession, or the cast fails and surfaces as
				// "encryption of data failed".
				String certUUID = ((KMIPUserSession) userSession).getCertUUID();


				String clientUUID = null;

				if (certUUID != null) {
					ArrayList<KLMClientKeyCertRelation> client = (ArrayList<KLMClientKeyCertRelation>) dataStore
							.searchClientKeyCertRelationByKeyCert(certUUID);

					// When a certificate maps to several relations, the last one in the list gives
					// the client UUID. With none, it stays null.
					for (KLMClientKeyCertRelation clientCertRel : client) {
						clientUUID = clientCertRel.getClientUUID();
					}
				}

				debug.trace("kmipserver", CLASS_NAME, METHOD_NAME, ", clientUUID = "+ clientUUID);

				KMIPClientEncryptDecrypt clientOperation = new KMIPClientEncryptDecrypt();
				clientOperation.setClientUuid(clientUUID);
				clientOperation.setKeyUuid(uniqueIdentifier);
				// The flag is 0 only when no IV was used at all, as in ECB with no client IV, and
				// 1 otherwise. decrypt later reads this flag through getIVStatus.
				if((!randomIV) && (ivCounterNonce==null)){
					clientOperation.setIvFlag(0);
				} else{
					clientOperation.setIvFlag(1);
				}
				clientOperation.setOperation(1); // encrypt

				KMIPClientEncryptDecrypt addedClientOperation = kmipStore
						.addClientOperation(clientOperation);

				debug.trace("kmipserver", CLASS_NAME, METHOD_NAME, "Added " + addedClientOperation.getClientUuid() + " : " + addedClientOperation.getKeyUuid() + " : " + addedClientOperation.getIvFlag()+ " for Encrypt operation in "+ "KMT_KMIP_CLIENT_ENCRYPT_DECRYPT");
			} catch (Exception e) {
				throw new KLMException("encryption of data failed", e);
			}

			// decrement usage limit, if configured
			if (klmKey.getUsageLimits() != null) {
				UsageLimits ul = klmKey.getUsageLimits();
				UsageLimits.UsageLimitsValue ulvOriginal = null;
				if (ul != null) {
					ulvOriginal = ul.getValue();
					kmipStore
					.modifyAttribute(
							klmKey.getObjectType().getObjectType(),
							klmKey.getUUID(),
							new UsageLimits(
									new UsageLimits.UsageLimitsValue(
											ulvOriginal
											.getType(),
											ulvOriginal
											.getTotal(),
											Long
											.valueOf(ulvOriginal
													.getCurrent() - data.length))));
				}
			}
			// A client-supplied IV is not echoed back. Only a server-generated one appears in the
			// response.
			if(!randomIV){
				ivCounterNonce = null;
			}
		} else {
			throw new KLMException("Unique Identifier is missing");
		}
		return new EncryptResponse(uniqueIdentifier, encryptedData, ivCounterNonce, correlationValue);
		
	}

	/*
	 * One Time Pad encryption: XORs the data with the key material of a secret
	 * data object. A custom attribute keeps track of the last usage of the
	 * secret data object, so it can be used for a single encrypt operation only.
	 */
	private EncryptResponse encryptWithSecretData(KMIPObject key, byte[] data) throws KLMException {
		// Rejects data longer than the pad before touching its state. A pad in NONE is then marked
		// ENCRYPT, and the data is XORed with the pad bytes.
		SecretData sd = (SecretData) key;
		byte[] result = null;
		byte[] keyMaterial = sd.getKeyMaterial().getEncoded();
		if (data != null && keyMaterial != null && data.length > keyMaterial.length) {
			throw new KLMException("Data is longer than the One time Pad key material");
		}
		// The state is written to the store before the XOR runs.
		String lastUsage = getOTPLastUsage(key);
		if(lastUsage.equalsIgnoreCase("NONE")){
			Attribute customAttr = new CustomServer(Attribute.Types.SECRET_DATA_CUSTOM_ATTRIBUTE.getName(), "ENCRYPT");
			kmipStore.modifyAttribute(key.getObjectType().getObjectType(), key.getUUID(), customAttr);
		} else {
			throw new KLMException("Server does not support multiple encrypt operation with One time Pad");
		}
		
		if ((data == null) || (keyMaterial == null)) {
			throw new KLMException("Data or Key Material can't be null");
		}
		result = otpXorOperation(data, keyMaterial);
		// The response has no IV and no correlation value, since a one-time pad needs neither.
		return new EncryptResponse(key.getUUID(), result, null, null);
		
	}
	
	/*
	 * One Time Pad decryption: XORs the cipher text with the key material of a
	 * secret data object. The secret data object must have been used for an
	 * encrypt operation before, and can be used for a single decrypt only.
	 */
	private DecryptResponse decryptWithSecretData(KMIPObject key, byte[] data) throws KLMException {
		// Accepts only a pad whose last usage is ENCRYPT, moves it to DECRYPT and XORs the
		// ciphertext with it. NONE and every other value are rejected.
		SecretData sd = (SecretData) key;
		byte[] result = null;
		byte[] keyMaterial = sd.getKeyMaterial().getEncoded();
		String lastUsage = getOTPLastUsage(key);
		
		if(lastUsage.equalsIgnoreCase("ENCRYPT")){
			Attribute customAttr = new CustomServer(Attribute.Types.SECRET_DATA_CUSTOM_ATTRIBUTE.getName(), "DECRYPT");
			kmipStore.modifyAttribute(key.getObjectType().getObjectType(), key.getUUID(), customAttr);
		} else if(lastUsage.equalsIgnoreCase("NONE")){
			throw new KLMException("One time Pad is not used earlier for encrypt operation");
		} else {
			throw new KLMException("Server does not support multiple decrypt operation with One time Pad");
		}
		if ((data == null) || (keyMaterial == null)) {
			throw new KLMException("Data or Key Material can't be null");
		}
		// There is no length check on this path. Bytes past the end of the pad pass through
		// unchanged, as otpXorOperation describes.
		result = otpXorOperation(data, keyMaterial);
		return new DecryptResponse(key.getUUID(), result, null);
	}


	
	/*
	 * Do the XOR operation between two byte arrays. 
	 * If the length of the keyMaterial is lower than length of data, then send the remaining data as it is. 
	 */
	private byte[] otpXorOperation(byte[] data,byte[] keyMaterial){
		// XOR is its own inverse, so one routine serves both directions. Example: data {0x0F,
		// 0xF0} with key {0xFF} gives {0xF0, 0xF0}, and the second byte is copied unchanged.
		byte[] result = new byte[data.length];
		int keyMaterialLength = keyMaterial.length;
		for(int i=0; i<data.length;i++){
			if(i <= keyMaterialLength-1){
				result[i] = (byte)(data[i] ^ keyMaterial[i]);
			} else {
				result[i] = data[i];
			}
			
		}
		return result;
	}
	
	/**
	 * Returns length random bytes from the HASHDRBG generator of the FIPS provider named in the
	 * code, adding that provider to the JVM if it is not yet registered. A missing algorithm or
	 * provider becomes a RuntimeException with an NLS message prefix.
	 */
	public static byte[] getRandomID(int length) {
		byte[] b = new byte[length];
		try {
			Provider fipsProvider = Security.getProvider("IBMJCEFIPS");
			if (fipsProvider == null) {
				Security.addProvider(new IBMJCEFIPS());
			}
			SecureRandom random = SecureRandom.getInstance("HASHDRBG", "IBMJCEFIPS");
			// The SecureRandom is created fresh on each call, so this lock guards only a local
			// instance.
			synchronized (random) {
				random.nextBytes(b);				
			}		
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(
					PkNLSConstants.NO_SUCH_ALGORITHM_EXCEPTION + e.getMessage());
		} catch (NoSuchProviderException e) {
			throw new RuntimeException(
					PkNLSConstants.INVALID_PROVIDER + e.getMessage());
		} 

		return b;
	}
	
	// Validates usage mask, dates, usage limits and key material of the key
	private void validateKeyAttributes(byte[] data, KLMKey klmKey, int encryptDecryptUsageSet) throws KLMException {


		// validate usagemask
		if (klmKey.getUsageMask() != null) {
			// The OR test passes only if every bit of the requested usage is already set in the
			// mask. Example: mask 0b1100 with usage 0b0100 passes, but with usage 0b0001 the OR
			// changes the mask and the key is rejected.
			int intUsageMask = klmKey.getUsageMask().getValue().getIntValue();
			if ((intUsageMask | encryptDecryptUsageSet) != intUsageMask) {
				throw new KLMException(
						-1,
						0,
						"Key doesn't have the correct Usage Mask set");
			}
		}

		// One timestamp is taken for all date checks, so they are judged at the same instant.
		Date now = new Date();
		
		/*
		 * Ensure Activation Date has been met
		 */
		if (klmKey.getActivationDate() != null
				&& now.before(klmKey.getActivationDate())) {
			throw new KLMException(-1, 0,
					"Key is not activated yet.");
		}

		if (klmKey.getProcessStart() != null
				&& now.before(klmKey.getProcessStart().getValue().getDate())) {
			throw new KLMException(
					-1,
					0,
					"Key cannot be processed now as process start date is of later date.");
		}

		// Protect stop blocks only encryption. Decryption stays allowed after that date.
		if (encryptDecryptUsageSet == UsageSet.CRYPTO_USAGE_ENCRYPT && klmKey.getProtectStop() != null
				&& now.after(klmKey.getProtectStop().getValue().getDate())) {
			throw new KLMException(
					-1,
					0,
					"Key cannot be processed now as protect stop date is already reached.");
		}

		if (klmKey.getUsageLimits() != null) {
			UsageLimits ul = klmKey.getUsageLimits();
			UsageLimits.UsageLimitsValue ulvOriginal = null;
			if (ul != null) {
				ulvOriginal = ul.getValue();
				// Rejects a request whose length exceeds what remains. Example: 50 remaining and
				// 64 bytes of data give -14, which throws.
				if (ulvOriginal.getCurrent() - data.length < 0) {
					throw new KLMException(-1, 0,
							"Key Usage limit not sufficient.");
				}
			}
		}

		// The key material check comes after the usage checks, so a destroyed key with a failing
		// usage mask reports the mask error first.
		if (klmKey.getKeyMaterial() == null) {
			throw new KLMException(-1, 0,
					"Material not found, key seems to be destroyed !");
		}

	}

	@Override
	public DecryptResponse decrypt(String uniqueIdentifier,
			Parameters cryptographicParameters, byte[] data,
			byte[] ivCounterNonce, byte[] correlationValue,
			Boolean initIndicator, Boolean finalIndicator,
			KLMUserSession userSession) throws KLMException {
		// Mirrors encrypt but never generates an IV. An IV demanded by the last record must come
		// from the caller.
		String METHOD_NAME = "decrypt";

		byte[] decryptedData = null;
		if (uniqueIdentifier != null && !uniqueIdentifier.isEmpty()) {

			KMIPObject key = kmipService.get(uniqueIdentifier, userSession);
			debug.trace("kmipserver", CLASS_NAME,METHOD_NAME, "key="+ key);
			
			if (key.getObjectType().getObjectType() == ObjectType.ObjectTypes.SECRET_DATA) {

				return decryptWithSecretData(key, data);
			}
			
			if (!(key instanceof KLMKey)) {
				throw new KLMException(
						"Unique Identifier specified is not for a Key");
			}
			KLMKey klmKey = (KLMKey) key;

			// validate the key attributes
			validateKeyAttributes(data, klmKey, UsageSet.CRYPTO_USAGE_DECRYPT);

			// Falls back to the key's stored Parameters, like encrypt, but the stored IV flag is
			// not read here.
			if (cryptographicParameters == null) {
				Parameters cryptoParam = klmKey.getParameters();
				cryptographicParameters = cryptoParam;

			}

			try {
					KMIPClientEncryptDecrypt clientOperation = new KMIPClientEncryptDecrypt();
					// Looks up the IV record for this key UUID. If it says an IV was used and the
					// caller sent none, "Missing-IV" is thrown and then wrapped by the catch
					// below.
					KMIPClientEncryptDecrypt addedClientOperation = kmipStore.getIVStatus(uniqueIdentifier);
					debug.trace("kmipserver", CLASS_NAME, METHOD_NAME, "Retrieved " + addedClientOperation + " for Decrypt operation from "+ "KMT_KMIP_CLIENT_ENCRYPT_DECRYPT");
				if ((addedClientOperation != null) && (addedClientOperation.getIvFlag() == 1) && (ivCounterNonce==null)){
					throw new KLMException("Missing-IV");
				}
				decryptedData = KMIPEncryptDecryptImpl.kmipDecrypt(data,
						klmKey, cryptographicParameters, ivCounterNonce);
			} catch (Exception e) {
				throw new KLMException("decryption of data failed", e);
			}

			// decrement usage limit, if configured
			if (klmKey.getUsageLimits() != null) {
				UsageLimits ul = klmKey.getUsageLimits();
				UsageLimits.UsageLimitsValue ulvOriginal = null;
				if (ul != null) {
					ulvOriginal = ul.getValue();
					kmipStore
							.modifyAttribute(
									klmKey.getObjectType()
											.getObjectType(),
									klmKey.getUUID(),
									new UsageLimits(
											new UsageLimits.UsageLimitsValue(
													ulvOriginal
															.getType(),
													ulvOriginal
															.getTotal(),
													Long
															.valueOf(ulvOriginal
																	.getCurrent()
																	- data.length))));
				}
			}

		} else {
			throw new KLMException("Unique Identifier is missing");
		}
		
		return new DecryptResponse(uniqueIdentifier,decryptedData,correlationValue);
	}
	
	/**
	 * Reads the first value of the y-LastUsage custom attribute, and keeps retVal's initial value
	 * when the key has no such attribute.
	 */
	private String getOTPLastUsage(KMIPObject key) throws KLMException{
		String retVal = "";
		/**
		 * Get the value of last usage from the secretdata object stored if any */
		
		Custom custAttr = (Custom) key.getAttribute("y-LastUsage", 0);
		if(custAttr!=null){
		Custom.CustomValue custAttrValue = custAttr
				.getValueAt(0);
		retVal = custAttrValue.getValue();
		}
		return retVal;
	}

	
}
