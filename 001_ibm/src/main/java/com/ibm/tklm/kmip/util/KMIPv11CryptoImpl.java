package com.ibm.tklm.kmip.util;

import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.attributes.KMIPAttribute;
import com.ibm.tklm.kmip.baseobjects.KMIPKeyBlock;
import com.ibm.tklm.kmip.baseobjects.KMIPKeyValue;
import com.ibm.tklm.kmip.baseobjects.KMIPKeyWrappingData;
import com.ibm.tklm.kmip.baseobjects.KMIPv11KeyWrappingData;
import com.ibm.tklm.kmip.datastructures.KMIPDataOctetString;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.decoder.DecoderException;
import com.ibm.tklm.kmip.encoder.EncoderException;
import com.ibm.tklm.kmip.managedobjects.KMIPKey;
import com.ibm.tklm.kmip.managedobjects.KMIPManagedObject;
import com.ibm.tklm.kmip.proxy.KMIPProxyException;

import com.ibm.tklm.server.api.kmip.KMIP;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.text.MessageFormat;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.apache.log4j.Logger;

/**
 * Key wrapping for the 1.1 wrapping data, which may carry an Encoding Option; without a recognised
 * option, everything is delegated to the base implementation.
 */
public class KMIPv11CryptoImpl extends KMIPCryptoImpl {

	// Get the logger. 
	private static Logger logger = Logger
			.getLogger(KMIPv11CryptoImpl.class.getName());

	@Override
	public KMIPManagedObject wrap(KMIPManagedObject objectToWrap,
			KMIPKey encryptionKey, KMIPKey macSignatureKey,
			KMIPKeyWrappingData keyWrappingData, KMIPAttribute[] attributes)
			throws IOException, NoSuchPaddingException,
			NoSuchAlgorithmException, NoSuchProviderException,
			IllegalArgumentException, InvalidAlgorithmParameterException,
			InvalidKeyException, InvalidKeySpecException,
			IllegalStateException, IllegalBlockSizeException,
			BadPaddingException, SignatureException, KMIPException,
			EncoderException {
		
		/*
		 * Processing of the "Encoding Option" of the 1.1 key wrapping data:
		 *   0x01 - only the raw key material is wrapped here
		 *   0x02 - handled by the base implementation
		 * Any other value is rejected.
		 */
		if (keyWrappingData != null
				&& keyWrappingData instanceof KMIPv11KeyWrappingData) {
			
			KMIPv11KeyWrappingData kwd = (KMIPv11KeyWrappingData) keyWrappingData;
			// A null Encoding Option means no option was sent, so the base implementation wraps
			// the object unchanged.
			Integer encodingOption = kwd.getEncodingOption();
			
			if (encodingOption != null) {

				// Only the Key Material of the object is wrapped?
				if (encodingOption.intValue() == KMIP.NO_ENCODING) {

					// Only object types 2 to 5 have a key block whose raw material can be wrapped
					// on its own; every other type is rejected.
					int objectType = objectToWrap.getObjectType();

					byte[] plaintext = null;
					KMIPKeyBlock keyBlock = null;

					switch (objectType) {
					case KMIP.OBJECT_TYPE_SYMMETRIC_KEY:
					case KMIP.OBJECT_TYPE_PUBLIC_KEY:
					case KMIP.OBJECT_TYPE_PRIVATE_KEY:
					case KMIP.OBJECT_TYPE_SPLIT_KEY:

						// objectToWrap should be an instance of KMIPKey for
						// these object types
						KMIPKey kmipKey = (KMIPKey) objectToWrap;

						// Wrapping proceeds even when the key block is already wrapped; that case
						// is only logged.
						keyBlock = kmipKey.getKeyBlock();

						if (keyBlock.isWrapped()) {
							logger.debug("Key value already wrapped");
						}

						// Fall back to the key block's own wrapping data.
						if (keyWrappingData == null) {
							// This branch is only reached with non-null wrapping data, so the
							// fallback never takes effect here.
							keyWrappingData = keyBlock.getKeyWrappingData();
						}

						KMIPKeyValue keyValue = keyBlock.getKeyValue();

						// The field Key Material contains
						// a byte string of the actual key
						// or a structure of the actual key.
						KMIPDataTypeObject keyMaterial = keyValue
								.getkeyMaterial();

						// Only an Octet String can be wrapped without encoding.
						if (KMIPDataTypeObject.TYPE_OCTET_STRING != keyMaterial.getType()) {

							// Only Octet String key material has raw bytes to wrap; structured
							// material needs option 2 instead.
							throw new KMIPException(18,
									"Key Material not of type Octet String");
						}

						plaintext = ((KMIPDataOctetString) keyMaterial)
								.getValue();

						// Key Material is assumed to be Octet String.
						byte[] ciphertext = wrap(plaintext, encryptionKey,
								macSignatureKey, keyWrappingData);

						// Repeats the outer type check, so the default branch is unreachable for
						// the types that get here.
						switch (objectType) {
						case KMIP.OBJECT_TYPE_SYMMETRIC_KEY:
						case KMIP.OBJECT_TYPE_PUBLIC_KEY:
						case KMIP.OBJECT_TYPE_PRIVATE_KEY:
						case KMIP.OBJECT_TYPE_SPLIT_KEY:
							// The new block is built from the original one and carries the
							// ciphertext plus the wrapping data used.
							KMIPKeyBlock wrappedKeyBlock = new KMIPKeyBlock(
									keyBlock, ciphertext, keyWrappingData);
							KMIPKey wrappedKey = new KMIPKey(objectType,
									wrappedKeyBlock);

							String uniqueIdentifier = objectToWrap
									.getUniqueIdentifier();
							// The unique identifier is copied only when present, so an
							// unidentified input yields an unidentified result.
							if (uniqueIdentifier != null) {
								wrappedKey.setUniqueIdentifier(uniqueIdentifier);
							}

							return wrappedKey;
						default:
							throw new IllegalArgumentException(
									MessageFormat
											.format("Object type not supported, cannot wrap: {0}",
													Utilities
															.intToHex(objectType)));
						}

					default:
						throw new IllegalArgumentException(
								MessageFormat
										.format("Object type not supported, cannot wrap: {0}",
												Utilities.intToHex(objectType)));
					}
				}
				
				// Anything other than 0x02 is not supported.
				if (encodingOption.intValue() != KMIP.TTLV_ENCODING) {
					
					// Option 1 always returns or throws above, so only values other than 1 and 2
					// reach this point.
					throw new KMIPException(18,
							"Encoding Option not supported");
				}
			}
		}

		// Covers option 2, a missing option and wrapping data that is not 1.1.
		return super.wrap(objectToWrap, encryptionKey, macSignatureKey,
				keyWrappingData, attributes);
	}

	/**
	 * Builds and returns a new key object
	 * 
	 * @param objectType the object type
	 * @param keyBlock the key block (wrapped key)
	 * @param plaintext the plain key
	 * @return the reconstructed key
	 * @throws KMIPException
	 * @throws com.ibm.tklm.kmip.decoder.DecoderException 
	 * @throws KMIPProxyException 
	 */
	@Override
	protected KMIPKey reconstructKey(int objectType, KMIPKeyBlock keyBlock,
			byte[] plaintext) throws KMIPException, IOException,
			DecoderException, KMIPProxyException {

		KMIPKeyValue keyValue = null;
		
		logger.debug("Entering KMIPv11CryptoImpl.reconstructKey");

		switch (objectType) {

		case KMIP.OBJECT_TYPE_SYMMETRIC_KEY:
		case KMIP.OBJECT_TYPE_PUBLIC_KEY:
		case KMIP.OBJECT_TYPE_PRIVATE_KEY:
		case KMIP.OBJECT_TYPE_SPLIT_KEY:

			// Defaults to TTLV encoding
			int expectedFormat = KMIP.TTLV_ENCODING;
			// A block without 1.1 wrapping data, or with no Encoding Option, is decoded as TTLV
			// (option 2).
			KMIPKeyWrappingData kwd = keyBlock.getKeyWrappingData();
			
			logger.debug("KeyWrappingData = " + kwd);
			
			if (kwd instanceof KMIPv11KeyWrappingData) {
				Integer encodingOption = ((KMIPv11KeyWrappingData) kwd).getEncodingOption();
				if (encodingOption != null) {
					// Auto-unboxing; the null check above guarantees a value.
					expectedFormat = encodingOption;
				}
			}			

			if ((expectedFormat != KMIP.NO_ENCODING)
					&& (expectedFormat != KMIP.TTLV_ENCODING)) {
				
				// Rejected before any decoding, so an unknown option never reaches the base class.
				throw new KMIPException(18,
						"Encoding Option not supported");
			}
			if (expectedFormat == KMIP.TTLV_ENCODING) {
				logger.debug("Input specifies or defaulted to TTLV encoding");
				return super.reconstructKey(objectType, keyBlock, plaintext);
			}
			else {				
				// Option 1: the plaintext is the raw key material and is not parsed.
				logger.debug("Input specifies no encoding");
			
			// The unwrapped key material becomes an Octet String.
			KMIPDataOctetString kdos = new KMIPDataOctetString(
					KMIP.TAG_KEY_MATERIAL, plaintext);
			
			// Build all KeyValue(s)
			keyValue = new KMIPKeyValue(kdos);
			
			KMIPKeyBlock unwrappedKeyBlock = new KMIPKeyBlock(keyBlock,
					keyValue);
			// The rebuilt key takes its object type from the caller and its metadata from the
			// wrapped block, but has no unique identifier set.
			return new KMIPKey(objectType, unwrappedKeyBlock);
		}

		default:
			throw new IllegalArgumentException(
					"Object type not supported, cannot unwrap: "
							+ Utilities.intToHex(objectType));
		}
	}
}
