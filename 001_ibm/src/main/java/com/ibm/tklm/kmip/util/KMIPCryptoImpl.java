/*
 * Wraps and unwraps KMIP key values and converts RSA keys between encodings. The object-level wrap
 * encodes a key block's Key Value structure with the TTLV encoder, optionally adding attributes,
 * and hands the bytes to the byte-level wrap. That wrap encrypts, MACs or signs them, or both,
 * according to the wrapping method, and writes the MAC/signature and any cipher-generated IV back
 * into the KMIPKeyWrappingData. The object-level unwrap runs the same steps in reverse, then
 * decodes the plaintext into a new KMIPKeyValue and rebuilds the key. Symmetric encryption goes
 * through getCipher and cipherProcess, or through the RFC 3394 routines aesWrap and aesUnwrap; RSA
 * encryption goes through rsaWrap and rsaUnwrap, which parse the wrapping key's DER bytes with
 * deduceKey. The static kmipEncrypt, kmipDecrypt and cipherProcess take explicit parameters and an
 * IV, default to CBC with no padding and a zero IV, and use a throwaway instance rather than this
 * object's encoder, decoder and random fields.
 */
package com.ibm.tklm.kmip.util;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPText;
import com.ibm.tklm.kmip.attributes.CryptographicParameters;
import com.ibm.tklm.kmip.attributes.CryptographicParametersv12;
import com.ibm.tklm.kmip.attributes.KMIPAttribute;
import com.ibm.tklm.kmip.baseobjects.KMIPKeyBlock;
import com.ibm.tklm.kmip.baseobjects.KMIPKeyValue;
import com.ibm.tklm.kmip.baseobjects.KMIPKeyWrappingData;
import com.ibm.tklm.kmip.baseobjects.KMIPTransparentDHPrivateKey;
import com.ibm.tklm.kmip.baseobjects.KMIPTransparentDHPublicKey;
import com.ibm.tklm.kmip.baseobjects.KMIPTransparentDSAPrivateKey;
import com.ibm.tklm.kmip.baseobjects.KMIPTransparentDSAPublicKey;
import com.ibm.tklm.kmip.baseobjects.KMIPTransparentECDHPrivateKey;
import com.ibm.tklm.kmip.baseobjects.KMIPTransparentECDHPublicKey;
import com.ibm.tklm.kmip.baseobjects.KMIPTransparentECMQVPrivateKey;
import com.ibm.tklm.kmip.baseobjects.KMIPTransparentECMQVPublicKey;
import com.ibm.tklm.kmip.baseobjects.KMIPTransparentKeyMaterial;
import com.ibm.tklm.kmip.baseobjects.KMIPTransparentRSAPrivateKey;
import com.ibm.tklm.kmip.baseobjects.KMIPTransparentRSAPublicKey;
import com.ibm.tklm.kmip.datastructures.KMIPDataOctetString;
import com.ibm.tklm.kmip.datastructures.KMIPDataStruct;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.decoder.Decoder;
import com.ibm.tklm.kmip.decoder.DecoderException;
import com.ibm.tklm.kmip.decoder.TTLVDecoder;
import com.ibm.tklm.kmip.encoder.Encoder;
import com.ibm.tklm.kmip.encoder.EncoderException;
import com.ibm.tklm.kmip.encoder.TTLVEncoder;
import com.ibm.tklm.kmip.managedobjects.KMIPKey;
import com.ibm.tklm.kmip.managedobjects.KMIPManagedObject;
import com.ibm.tklm.kmip.parser.ParsingContext;
import com.ibm.tklm.kmip.proxy.KMIPProxyException;
import com.ibm.tklm.server.api.kmip.KMIP;
import com.ibm.tklm.server.api.spi.impl.Crypto;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAMultiPrimePrivateCrtKeySpec;
import java.security.spec.RSAOtherPrimeInfo;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Random;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.DHPublicKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.log4j.Logger;

/**
 * Holds mutable per-instance collaborators: the TTLV encoder and decoder used by the object-level
 * wrap and unwrap, the Random used to fill SSL3/ISO 10126 padding, and an optional SecureRandom
 * passed to Cipher.init.
 */
public class KMIPCryptoImpl implements KMIPCrypto
{
	private static final Logger logger = Logger.getLogger(KMIPCryptoImpl.class.getName());
	/**
	 * Default initial value for the AES key wrap, 0xA6A6A6A6A6A6A6A6.
	 */
	final public static long AES_KEYWRAP_IV = 0xA6A6A6A6A6A6A6A6L;

	private static final String CLASS_NAME = KMIPCryptoImpl.class.getName();

	/** The encoder is used to encode a KMIPDataTypeObject as a byte array */
	protected Encoder encoder = new TTLVEncoder();
	/** The decoder is used to decode a byte[] as a KMIPDataTypeObject */
	protected Decoder decoder = new TTLVDecoder();
	/**This field is the cipher SecureRandom that is used to generate symmetric keys */
	protected SecureRandom cipherSecureRandom;
	/**This field is the general purpose Random that is used to generate numbers */
	protected Random random = new Random();

	/**
	 * Return the decoder
	 */
	public Decoder getDecoder()
	{
		// The object-level unwrap depends on this decoder through reconstructKey, which turns the
		// decrypted bytes back into a Key Value structure.
		return decoder;
	}

	/**
	 * Return the encoder
	 */
	public Encoder getEncoder()
	{
		// The object-level wrap depends on this encoder to turn the key material structure into
		// the plaintext bytes that get encrypted or MACed.
		return encoder;
	}

	/**
	 * Return the random
	 */
	public Random getRandom()
	{
		// In the code shown, only pad reads this Random, to fill the filler bytes of SSL3 and ISO
		// 10126 padding.
		return random;
	}

	/**
	 * @param aDecoder The decoder to set.
	 */
	public void setDecoder(Decoder aDecoder)
	{
		// Unlike setRandom, this setter has no null check, so a null decoder surfaces only as a
		// NullPointerException in the next object-level unwrap.
		decoder = aDecoder;
	}

	/**
	 * @param aEncoder The encoder to set.
	 */
	public void setEncoder(Encoder aEncoder)
	{
		encoder = aEncoder;
	}

	/**
	 * Set the random
	 */
	@Override
	public void setRandom(Random aRandom)
	{
		// Null is refused here so that pad can call random.nextBytes without checking for null.
		if(aRandom==null)
		{
			throw new NullPointerException("Random is null");
		}
		random = aRandom;
	}

	/**
	 * Wraps the plaintext according to the wrapping method of the key wrapping data.
	 * 
	 * If a MAC/Signature is produced, it is stored in the key wrapping data.
	 */
	@Override
	public byte[] wrap(byte[] plaintext, KMIPKey encryptionKey, KMIPKey macSignatureKey, KMIPKeyWrappingData keyWrappingData) throws 
		NoSuchPaddingException, NoSuchAlgorithmException, NoSuchProviderException, 
		IllegalArgumentException, InvalidAlgorithmParameterException, InvalidKeyException, 
		InvalidKeySpecException, IllegalStateException, IllegalBlockSizeException, 
		BadPaddingException, SignatureException, KMIPException
	{
		// There are 4 supported wrapping methods
		//   1 Encrypt
		//   2 MAC/Sign
		//   3 Encrypt then MAC/Sign
		//   4 MAC/Sign then Encrypt
		
		int wrappingMethod = keyWrappingData.getWrappingMethod();
		// TR-31 is rejected before any crypto runs, so keyWrappingData is left untouched and no
		// MAC/signature is written into it.
		if(wrappingMethod == KMIP.WRAPPING_TR_31)
		{
			throw new KMIPException (
					KMIP.REASON_OPERATION_NOT_SUPPORTED, 
					MessageFormat.format( "The Wrapping Method is not supported: {0}", 
							Utilities.getWrappingMethodAsString( wrappingMethod)));
		}
		// A wrapping method value outside the four handled below matches no branch, so the method
		// returns null and does not touch keyWrappingData.
		byte[] ciphertext = null;
		//encrypt
		if( (wrappingMethod == KMIP.WRAPPING_ENCRYPT) || 
			(wrappingMethod == KMIP.WRAPPING_ENCRYPT_THEN_MAC_SIGN) )
		{
			// Encryption comes first for Encrypt and for Encrypt-then-MAC/Sign; through
			// cipherProcess it may also store a generated IV in keyWrappingData.
			ciphertext = kmipEncrypt( plaintext, encryptionKey, keyWrappingData);
		}
		
		//MAC/sign
		byte[] macSignature = null;
		if ( wrappingMethod == KMIP.WRAPPING_ENCRYPT_THEN_MAC_SIGN )
		{
			// For Encrypt-then-MAC/Sign the MAC covers the ciphertext, so unwrap must verify it
			// against the ciphertext it receives, before looking at any plaintext.
			macSignature = kmipMacSign( ciphertext, macSignatureKey, keyWrappingData);
		}
		else if ( (wrappingMethod == KMIP.WRAPPING_MAC_SIGN) ||
				  (wrappingMethod == KMIP.WRAPPING_MAC_SIGN_THEN_ENCRYPT) )
		{
			// For MAC/Sign-only and MAC/Sign-then-Encrypt the MAC covers the original plaintext;
			// unwrap recomputes it over the recovered plaintext.
			macSignature = kmipMacSign( plaintext, macSignatureKey, keyWrappingData);
			if (wrappingMethod == KMIP.WRAPPING_MAC_SIGN)
			{	// MAC/Sign only, the key value is not encrypted
				// With MAC/Sign only, the key bytes are returned unencrypted and the integrity
				// value sits only in keyWrappingData.
				ciphertext = plaintext;
			}
		}
		
		if( macSignature != null ) 
		{	// Add the MAC/Signature to the KeyWrappingData
			// The MAC/signature is stored even when it is also encrypted below, because unwrap
			// reads its length from keyWrappingData to strip it from the decrypted bytes.
			keyWrappingData.setMACSignature( macSignature);
		}
		
		//Only if MAC then Encrypt
		if (wrappingMethod == KMIP.WRAPPING_MAC_SIGN_THEN_ENCRYPT)
		{
			// The MAC is appended after the plaintext. For example, a 40-byte key value with a
			// 20-byte HMAC-SHA1 gives a 60-byte input to encrypt, and unwrap cuts the last 20
			// bytes off again.
			byte[] inputToEncrypt =  Utilities.concatBytes(plaintext, macSignature);
			ciphertext = kmipEncrypt( inputToEncrypt, encryptionKey, keyWrappingData);
		}
		
		return ciphertext;
	}
	
	/**
	 * Reverses the byte-level wrap. Bytes are decrypted first when the method involves encryption.
	 * For MAC-then-Encrypt the trailing MAC is stripped, and then the MAC/signature stored in
	 * keyWrappingData is verified over the same bytes that wrap covered. A failed check throws
	 * KMIPException with a cryptographic-failure reason. For a wrapping method outside the four
	 * handled, no branch runs and null is returned.
	 */
	@Override
	public byte[] unwrap( byte[] ciphertext, KMIPKey encryptionKey, KMIPKey macSignatureKey, KMIPKeyWrappingData keyWrappingData) 
		throws IllegalBlockSizeException, BadPaddingException, InvalidKeySpecException, 
			InvalidKeyException, InvalidAlgorithmParameterException, NoSuchAlgorithmException, 
			NoSuchProviderException, NoSuchPaddingException, SignatureException, KMIPException 
	{
		// There are 4 supported wrapping methods
		//   1 Encrypt
		//   2 MAC/Sign
		//   3 Encrypt then MAC/Sign
		//   4 MAC/Sign then Encrypt		
		int wrappingMethod = keyWrappingData.getWrappingMethod();
		byte[] plaintext  = null;
		byte[] encodedtext = null;

		// All three methods that encrypted during wrap need decryption here, and it must come
		// before the MAC can be separated or checked.
		if((wrappingMethod == KMIP.WRAPPING_ENCRYPT) ||
			(wrappingMethod == KMIP.WRAPPING_ENCRYPT_THEN_MAC_SIGN)||
			(wrappingMethod == KMIP.WRAPPING_MAC_SIGN_THEN_ENCRYPT)) {
			//determine ciphertext
			encodedtext = kmipDecrypt(ciphertext, encryptionKey, keyWrappingData);
			plaintext = encodedtext;
		}
		else if (wrappingMethod == KMIP.WRAPPING_MAC_SIGN) {
			// MAC/Sign only, the key value is not encrypted
			plaintext = ciphertext;
		}
		//Only if MAC then Encrypt
		if (wrappingMethod == KMIP.WRAPPING_MAC_SIGN_THEN_ENCRYPT) {
			//determine plaintext
			byte[] macSignature = keyWrappingData.getMACSignature();
			// The MAC length comes from keyWrappingData, so the wrapping data passed in must carry
			// the same MAC/signature produced at wrap time; with none, nothing is stripped.
			int len=0;
			if( macSignature == null) 
			{
				len = 0;
			}
			else
			{
				len = macSignature.length;
			}
			// Keeps only the leading bytes. With a 60-byte decrypted value and a stored 20-byte
			// MAC, the first 40 bytes are kept as the key value.
			plaintext = Utilities.mostSignificantBytes(plaintext, null, (plaintext.length-len));
		}
		
		//verify MAC
		if (wrappingMethod == KMIP.WRAPPING_ENCRYPT_THEN_MAC_SIGN) {
			// Verification covers the received ciphertext, which is what wrap MACed for this
			// method; decryption has already run above, but its result is returned only if this
			// check passes.
			if (!kmipVerifyMACSignature(ciphertext, macSignatureKey, keyWrappingData)) {
				throw new KMIPException(KMIP.REASON_CRYPTOGRAPHIC_FAILURE, (Messages.getString("KMIPCryptoImpl.1"))); //$NON-NLS-1$

			}
			logger.debug("MAC/Signature verification successful"); //$NON-NLS-1$
		}
		else if ((wrappingMethod == KMIP.WRAPPING_MAC_SIGN)||
			        (wrappingMethod == KMIP.WRAPPING_MAC_SIGN_THEN_ENCRYPT))  {

			// Here plaintext no longer contains the appended MAC, so it matches the exact bytes
			// that wrap MACed or signed.
			if (!kmipVerifyMACSignature(plaintext, macSignatureKey, keyWrappingData)) {
				throw new KMIPException(KMIP.REASON_CRYPTOGRAPHIC_FAILURE, "KMIPCryptoImpl.2"); //$NON-NLS-1$
			}
			logger.debug("MAC/Signature verification successful"); //$NON-NLS-1$
		}
		return plaintext;
	}
	
	@Override
	public SecureRandom getSecureRandom() 
	{
		return this.cipherSecureRandom;
	}
	
	@Override
	public void setSecureRandom( SecureRandom secureRandom) 
	{
		// When set, cipherProcess passes this SecureRandom to Cipher.init, which the cipher can
		// use to generate an IV; when null, the provider's default randomness is used.
		this.cipherSecureRandom = secureRandom;
	}
	
	
	/**
	 * Encrypts bytesToWrap with the wrapping key. The choice of path depends on the key's format
	 * type, then its algorithm and the block cipher mode in the encryption key's cryptographic
	 * parameters. DES, 3DES and AES in the six standard modes go through cipherProcess, AES with
	 * NIST key wrap goes through aesWrap, and RSA goes through rsaWrap; every other combination
	 * throws KMIPException.
	 */
	public byte[] kmipEncrypt(byte[] bytesToWrap, KMIPKey encryptionKey, 
			KMIPKeyWrappingData keyWrappingData) throws 
			NoSuchPaddingException, NoSuchAlgorithmException, NoSuchProviderException, 
			IllegalArgumentException, InvalidKeyException, InvalidAlgorithmParameterException, 
			IllegalBlockSizeException, BadPaddingException, IllegalStateException, KMIPException
	{
		int wrappingAlgorithm = encryptionKey.getKeyBlock().getCryptographicAlgorithm();
		int keyFormatType = encryptionKey.getKeyBlock().getKeyFormatType();
		switch (keyFormatType) 
		{
			case KMIP.KEY_FORMAT_TYPE_RAW :
			case KMIP.KEY_FORMAT_TYPE_PKCS1 :
			case KMIP.KEY_FORMAT_TYPE_PKCS8 :
			case KMIP.KEY_FORMAT_TYPE_X509 :
				// The key material is read below as raw octets, so a wrapping key that is itself
				// wrapped is refused with IllegalArgumentException.
				if(encryptionKey.getKeyBlock().getKeyWrappingData() != null)
				{
					throw new IllegalArgumentException("Wrapping key cannot be wrapped");
				}
				// These parameters are dereferenced without a null check in every branch below, so
				// the key wrapping data must carry encryption-key cryptographic parameters.
				CryptographicParameters cryptoParameters = 
					keyWrappingData.getEncryptionKeyCryptographicParameters();

				byte[] ciphertext = null;
				switch (wrappingAlgorithm)
				{
					case KMIP.ALGORITHM_DES:
					case KMIP.ALGORITHM_3DES:
					case KMIP.ALGORITHM_AES:
						// A null padding method is passed through. getCipher then rejects it for
						// AES, and aesWrap treats it as no padding.
						Integer paddingMethod = cryptoParameters.getPaddingMethod();
						// Only the NIST key wrap branch uses this value directly; cipherProcess
						// reads the IV from keyWrappingData on its own.
						byte[] iv = keyWrappingData.getIVCounterNonce();
						// The cast requires the key material to be a plain octet string;
						// transparent key structures fail here with ClassCastException.
						byte[] kekEncoded = ((KMIPDataOctetString)encryptionKey.getKeyBlock().getKeyValue().getkeyMaterial()).getValue();
						Integer blockCipherMode= cryptoParameters.getBlockCipherMode();					
						//checking for block cipher mode
						if (blockCipherMode == null)
							throw new KMIPException(KMIP.REASON_INVALID_FIELD,Messages.getString("KmipCryptoImpl.3")); //$NON-NLS-1$
						switch (blockCipherMode)
						{
							case KMIP.BLOCK_CIPHER_MODE_CBC:
							case KMIP.BLOCK_CIPHER_MODE_ECB:
							case KMIP.BLOCK_CIPHER_MODE_PCBC:
							case KMIP.BLOCK_CIPHER_MODE_CFB:
							case KMIP.BLOCK_CIPHER_MODE_OFB:
							case KMIP.BLOCK_CIPHER_MODE_CTR:
								// These modes map onto a JCE transformation built by getCipher. If
								// no IV was supplied, the cipher's IV is written back into
								// keyWrappingData by cipherProcess.
								ciphertext = cipherProcess(
										    Cipher.ENCRYPT_MODE, 	// encryption mode
											wrappingAlgorithm, // algorithm
											blockCipherMode, // cipherMode
											paddingMethod, 	// padding method
											kekEncoded, 	// kekEncoded
											bytesToWrap, 	// bytes
											keyWrappingData // keyWrappingData
										);
								break;
							// NIST key wrap is implemented by hand in aesWrap, so it is accepted
							// only when the wrapping key is AES.
							case KMIP.BLOCK_CIPHER_MODE_NIST_KEY_WRAP: // AES key wrap
								if(wrappingAlgorithm != KMIP.ALGORITHM_AES)
								{
									throw new KMIPException(KMIP.REASON_OPERATION_NOT_SUPPORTED, MessageFormat.format("KmipCryptoImpl.4", Utilities.getBlockCipherMode(blockCipherMode)));
								}
								ciphertext = aesWrap(bytesToWrap, kekEncoded, iv, paddingMethod);
								break;
							default :
								throw new KMIPException(KMIP.REASON_OPERATION_NOT_SUPPORTED, MessageFormat.format("KmipCryptoImpl.5", Utilities.getCryptoAlgorithm(wrappingAlgorithm), Utilities.getBlockCipherMode(blockCipherMode)));
						}
						break;
					case KMIP.ALGORITHM_RSA:
						// rsaWrap ignores the block cipher mode and needs a PKCS#1 v1.5 or OAEP
						// padding method in the parameters.
						ciphertext = rsaWrap(bytesToWrap,encryptionKey, cryptoParameters);
						break;
					default : 
						throw new KMIPException( KMIP.REASON_OPERATION_NOT_SUPPORTED, 
								MessageFormat.format("KmipCryptoImpl.1", Utilities.getCryptoAlgorithm(wrappingAlgorithm)));
				}
				return ciphertext;
			// Only raw, PKCS#1, PKCS#8 and X.509 key formats are accepted for the encryption key.
			default :
				throw new KMIPException(KMIP.REASON_FEATURE_NOT_SUPPORTED, 
					MessageFormat.format("The key value type of the encryption key is not supported: {0}", keyFormatType));
		}
	}
	
	
	
	/**
	 * Decrypts with the wrapping key, choosing the path by key object type. Symmetric keys in raw
	 * or transparent-symmetric format use aesUnwrap for AES with NIST key wrap and cipherProcess
	 * otherwise. Public or private RSA keys use rsaUnwrap. Anything else throws KMIPException with
	 * a feature-not-supported reason.
	 */
	public byte[] kmipDecrypt(byte[] ciphertext, KMIPKey decryptionKey, KMIPKeyWrappingData keyWrappingData) throws NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException, InvalidKeyException, BadPaddingException, InvalidAlgorithmParameterException, IllegalBlockSizeException, KMIPException, InvalidKeySpecException {
		int keyType = decryptionKey.getObjectType();
		CryptographicParameters cryptoParameters = keyWrappingData.getEncryptionKeyCryptographicParameters();
		Integer blockCipherMode = cryptoParameters.getBlockCipherMode();
		Integer paddingMethod = cryptoParameters.getPaddingMethod();
		int wrappingAlgorithm = decryptionKey.getKeyBlock().getCryptographicAlgorithm();
		int keyFormatType = decryptionKey.getKeyBlock().getKeyFormatType();
		// This cast runs before the key type is checked, so the decryption key material must be a
		// plain octet string for RSA keys as well as symmetric ones.
		byte[] kekEncoded = ((KMIPDataOctetString)decryptionKey.getKeyBlock().getKeyValue().getkeyMaterial()).getValue();
		
		// The key is used as raw bytes, so a wrapping key that is itself wrapped is refused with
		// IllegalArgumentException.
		if(decryptionKey.getKeyBlock().getKeyWrappingData() != null)
		{
			throw new IllegalArgumentException("The wrapping key cannot itself already be wrapped");
		}
		byte[] plaintext = null;
		switch (keyType) 
		{
			case KMIP.OBJECT_TYPE_SYMMETRIC_KEY :
				switch (keyFormatType) 
				{
					case KMIP.KEY_FORMAT_TYPE_RAW:
					case KMIP.KEY_FORMAT_TYPE_TRANSPARENT_SYMMETRIC_KEY:
						// The key wrap path needs both an AES key and an explicit NIST key wrap
						// mode; any other symmetric combination falls through to the generic
						// cipher path.
						if (wrappingAlgorithm == KMIP.ALGORITHM_AES && (blockCipherMode != null && blockCipherMode.intValue() == KMIP.BLOCK_CIPHER_MODE_NIST_KEY_WRAP))
						{
							plaintext = aesUnwrap(ciphertext, kekEncoded, keyWrappingData.getIVCounterNonce());							
						}			
						else
						{ 
							// Any failure inside cipherProcess, including a BadPaddingException
							// from a wrong key or damaged ciphertext, is printed and rethrown as
							// an unsupported-algorithm KMIPException, so the original cause is not
							// passed on.
							try
							{
								plaintext = cipherProcess(
										Cipher.DECRYPT_MODE, 	// the decryption mode
										wrappingAlgorithm, 	// the wrapping algorithm 
										blockCipherMode, 		// the block cipher mode 
										paddingMethod, 		// the padding method 
										kekEncoded, 	// the encryption key 
										ciphertext, 			// the ciphertext
										keyWrappingData 		// the keyWrappingData
									);
							}
							catch(Exception e)
							{
								e.printStackTrace();
								throw new KMIPException(KMIP.REASON_OPERATION_NOT_SUPPORTED, 
									MessageFormat.format("The Wrapping Algorithm and/or Block Cipher Mode is not supported: {0}, {1}", 
										Utilities.getCryptoAlgorithm(wrappingAlgorithm), 
										Utilities.getBlockCipherMode(blockCipherMode)));
							}
						}
						break;
					default :
						throw new KMIPException( KMIP.REASON_FEATURE_NOT_SUPPORTED, 
							MessageFormat.format( "The key value type of the decryption key is not supported: {0}", keyFormatType));
				}
				break;		
			// Both public and private key objects may act as the unwrapping key; rsaUnwrap works
			// out which from the DER bytes.
			case KMIP.OBJECT_TYPE_PUBLIC_KEY :
			case KMIP.OBJECT_TYPE_PRIVATE_KEY :
				// Asymmetric keys unwrap using RSA PKCS#1 v1.5 or RSA OAEP
				if ( wrappingAlgorithm == KMIP.ALGORITHM_RSA )
				{
					plaintext = rsaUnwrap( ciphertext, decryptionKey, cryptoParameters);
				}
				else
				{
					throw new KMIPException( KMIP.REASON_FEATURE_NOT_SUPPORTED, 
							MessageFormat.format( "The algorithm of the decryption key is not supported: {0}", 
								wrappingAlgorithm));
				}
				break;
			default :
				throw new KMIPException( KMIP.REASON_FEATURE_NOT_SUPPORTED, 
						MessageFormat.format( "The key type of the decryption key is not supported: {0}", keyType));
		}
		return plaintext;
	}
	
	/**
	 * Computes the MAC or signature over plaintext. The data is padded first if the MAC/signature
	 * key parameters name a padding method. A symmetric key then goes to mac, where its algorithm
	 * selects the HMAC variant; a private key goes to sign. Other key types throw KMIPException.
	 */
	public byte[] kmipMacSign( byte[] plaintext, KMIPKey macSignatureKey, KMIPKeyWrappingData keyWrappingData) 
		throws KMIPException, NoSuchPaddingException, NoSuchAlgorithmException, 
		InvalidKeySpecException, SignatureException, InvalidKeyException, NoSuchProviderException 
	{
		// MAC/signature key parameters are optional; when absent, no padding method applies and
		// the data is used as given.
		CryptographicParameters cryptoParameters = keyWrappingData.getMacSignatureKeyCryptographicParameters();
		Integer paddingMethod = null;
		if( cryptoParameters != null)
		{
			paddingMethod = cryptoParameters.getPaddingMethod();
		}

		int algorithm = macSignatureKey.getKeyBlock().getCryptographicAlgorithm();
		byte[] paddedData = null;
		if (paddingMethod != null) // Pad if specified
		{
			// getPaddingBlockSize returns 8 here; with PKCS5 padding, for example, 13 bytes become
			// 16 bytes ending in three 0x03 bytes.
			int blockSize = getPaddingBlockSize ( algorithm );
			paddedData = pad(plaintext, paddingMethod.intValue(), blockSize);
		}
		else
		{ // not padded, so just copy the bytes
			// A copy is used so that the unpadded branch also works on its own array, like the
			// padded branch.
			paddedData = Utilities.copyOfByteArray(plaintext, null);
		}

		int signKeyType = macSignatureKey.getObjectType();
		switch (signKeyType)
		{
			case KMIP.OBJECT_TYPE_SYMMETRIC_KEY :
				// Symmetric MAC keys are built from the raw key octets by getKey, using the
				// algorithm name from the key block.
				Key macKey = getKey( macSignatureKey.getObjectType(), algorithm, 
						((KMIPDataOctetString)macSignatureKey.getKeyBlock().getKeyValue().getkeyMaterial()).getValue());
				return mac( algorithm, paddedData, macKey);

			case KMIP.OBJECT_TYPE_PRIVATE_KEY :
				// getKey decodes private keys with PKCS8EncodedKeySpec, so a signing key must hold
				// PKCS#8 bytes in an octet string.
				PrivateKey macPrivKey = (PrivateKey)getKey( 
					macSignatureKey.getObjectType(), algorithm, 
					((KMIPDataOctetString)macSignatureKey.getKeyBlock().getKeyValue().getkeyMaterial()).getValue());
				return sign( algorithm, paddedData, macPrivKey);
			default : 
				throw new KMIPException( KMIP.REASON_CRYPTOGRAPHIC_FAILURE, 
					"MAC/Signing not supported for object type: " + Utilities.getObjectTypeAsString(signKeyType));
		}
	}
	
	/**
	 * Recomputes the integrity value over data with the same optional padding that kmipMacSign
	 * applied. Symmetric keys recompute the HMAC and compare it byte for byte with the MAC stored
	 * in keyWrappingData. Public keys verify the stored signature. Any other key type throws
	 * KMIPException rather than returning false.
	 */
	public boolean kmipVerifyMACSignature( byte[] data, 
			KMIPKey macSignatureKey, KMIPKeyWrappingData keyWrappingData) 
		throws KMIPException, BadPaddingException, NoSuchPaddingException, 
		NoSuchAlgorithmException, InvalidKeySpecException, InvalidKeyException, 
		SignatureException, NoSuchProviderException 
	{
		CryptographicParameters cryptoParameters = keyWrappingData.getMacSignatureKeyCryptographicParameters();
		Integer paddingMethod = null;
		if( cryptoParameters != null)
		{
			paddingMethod = cryptoParameters.getPaddingMethod();
		}
		
		int algorithm = macSignatureKey.getKeyBlock().getCryptographicAlgorithm();
		// The copy is the default input and is replaced by the padded form when a padding method
		// is set, matching what was MACed at wrap time.
		byte[] paddedData = Utilities.copyOfByteArray(data, null);
		if( paddingMethod != null ) // padded when signed, so pad it the same way
		{
			paddedData = pad(data, paddingMethod.intValue(), getPaddingBlockSize( algorithm ));
		}
		
		int macKeyType = macSignatureKey.getObjectType();
		switch( macKeyType)
		{
			case KMIP.OBJECT_TYPE_SYMMETRIC_KEY:
				Key symMacKey = getKey( macSignatureKey.getObjectType(), algorithm, 
						((KMIPDataOctetString)macSignatureKey.getKeyBlock().getKeyValue().getkeyMaterial()).getValue());
				byte[] macSignature = mac(  algorithm, paddedData, symMacKey);
				// A symmetric MAC is checked by recomputing it and comparing against the value
				// kept in keyWrappingData.
				return Utilities.compareByteArray( macSignature, keyWrappingData.getMACSignature());
			case KMIP.OBJECT_TYPE_PUBLIC_KEY:
				PublicKey pubMacKey = (PublicKey)getKey( macSignatureKey.getObjectType(), algorithm, ((KMIPDataOctetString)macSignatureKey.getKeyBlock().getKeyValue().getkeyMaterial()).getValue());
				// Public verification keys must be X.509-encoded, since getKey builds them with
				// X509EncodedKeySpec; verifySignature throws if no signature was stored.
				return verifySignature(algorithm, paddedData, keyWrappingData.getMACSignature(), pubMacKey);
			default: throw new KMIPException(KMIP.REASON_OPERATION_NOT_SUPPORTED, "The MAC/Signature could not be verified since the MAC key type was not supported");
		}
	}
	
	/**
	 * Runs one JCE encrypt or decrypt. The cipher is built from the KMIP algorithm, mode and
	 * padding. If getCipher reports NoSuchPaddingException, for example for zero or ANSI X9.23
	 * padding, which getPaddingMethod does not map, a NoPadding cipher is used and this class pads
	 * the input before encrypting and strips the padding after decrypting. When keyWrappingData
	 * has no IV, the cipher's IV is written back into it after doFinal.
	 */
	public byte[] cipherProcess( int mode, int algorithm, Integer blockCipherMode, Integer paddingMethod, 
			byte[] key, byte[] data, KMIPKeyWrappingData keyWrappingData) 
		throws NoSuchAlgorithmException, KMIPException, NoSuchPaddingException, 
			InvalidKeyException, InvalidAlgorithmParameterException, 
			IllegalBlockSizeException, BadPaddingException, NoSuchProviderException 
	{
		// Use the IV from the key wrapping data if present; otherwise the cipher's IV is stored back into it
		byte[] initializationVector = keyWrappingData.getIVCounterNonce();

		String sKeyAlgorithmString = Utilities.getCryptoAlgorithm(algorithm);
		byte[] bytesIn = data;
		// get the cipher instance for the data
		Cipher cipher = null;
		boolean manualPadding = false; // exception cases create contingency to apply padding manually
		try
		{
			// getCipher can throw NoSuchPaddingException either from getPaddingMethod or from the
			// provider, and both lead to the manual padding fallback below.
			cipher = getCipher( mode, algorithm, blockCipherMode, paddingMethod);
		}
		catch (NoSuchPaddingException e)
		{ 
			// A null padding method reaching this catch means the provider refused even the
			// transformation without padding, so there is nothing to fall back to.
			if(paddingMethod==null)
			{
				throw new KMIPException ( KMIP.REASON_CRYPTOGRAPHIC_FAILURE, 
					"No Padding Method specified and algorithm requires a padding method");
			}
			// Retrying with padding set to none gives a cipher that leaves the length alone, so
			// pad and unPad below control the padding bytes.
			cipher = getCipher( mode, algorithm, blockCipherMode, KMIP.PADDING_NONE);
			manualPadding = true;
			
			// pad the data manually
			if( mode == Cipher.ENCRYPT_MODE )
			{
				// The manual padding block size is 8 here, as getPaddingBlockSize returns 8; for
				// example, 13 bytes with zero padding become 16 bytes.
				int blockSize = getPaddingBlockSize( algorithm ); // pad the output length to this size
				bytesIn    = pad( data, paddingMethod.intValue(), blockSize); // pad the data
			}
		}
		logger.debug(MessageFormat.format( "Using Cipher Provider: {0}", cipher.getProvider().toString()));  //$NON-NLS-1$
		logger.debug(MessageFormat.format( "Using Cipher algorithm: {0}", cipher.getAlgorithm())); //$NON-NLS-1$
		//create key spec
		SecretKeySpec keySpec = new SecretKeySpec( key, sKeyAlgorithmString);
		IvParameterSpec ivSpec = null;
		// Without a stored IV, ivSpec stays null; in encrypt mode the cipher may then generate its
		// own IV, which is saved below.
		if (initializationVector != null)
			ivSpec = new IvParameterSpec(initializationVector);		
		logger.debug(MessageFormat.format( "Max allowed key length: {0}", Cipher.getMaxAllowedKeyLength( Utilities.getCryptoAlgorithm(algorithm)))); //$NON-NLS-1$
		
		// init cipher and do final crypto operation
		if (cipherSecureRandom != null){
		// The optional SecureRandom is used only when one has been set through setSecureRandom.
		cipher.init( mode, keySpec, ivSpec, cipherSecureRandom);
		} else {
		cipher.init( mode, keySpec, ivSpec);
		}
		byte[] bytesOut = cipher.doFinal( bytesIn);
		// Saving the cipher's IV lets the decrypting side rebuild the same cipher state from
		// keyWrappingData; for ECB, Cipher.getIV returns null.
		if(ivSpec==null) 
		{ 
			keyWrappingData.setIVCounterNonce(cipher.getIV());
		}

		// unpad if the cipher didn't know about padding but the KMIP should have the padding 
		if( ( mode == Cipher.DECRYPT_MODE) && ( manualPadding) )
		{
			// Only decryption strips manual padding; on encryption the padding was already added
			// to bytesIn before doFinal.
			bytesOut = unPad(bytesOut, paddingMethod.intValue());
		}
		
		return bytesOut;
	}
	
	
	
	
	/**
	 * This method uses the AES key wrap algorithm RFC 3394 used for wrapping on other symmetric keys.
	 */
	public byte[] aesWrap( byte[] data, byte[] kekEncoded, byte[] iv, Integer paddingMethod) 
		throws NoSuchPaddingException, NoSuchAlgorithmException, NoSuchProviderException, 
			IllegalArgumentException, InvalidKeyException, InvalidAlgorithmParameterException, 
			IllegalBlockSizeException, BadPaddingException, IllegalStateException
		{
		
		// A null plaintext is refused before padding, since pad and the length checks below would
		// dereference it.
		if( data == null )
		{
			throw new IllegalArgumentException("Plaintext is null");
		}
		byte [] plaintext = data;
		
		// pad unless no padding method or padding method None
		if ((paddingMethod != null)&&(paddingMethod.intValue() != KMIP.PADDING_NONE))
    {
			// Padding uses an 8-byte block, matching the 64-bit blocks of RFC 3394; a 20-byte key
			// with PKCS5 padding becomes 24 bytes, which is three blocks.
			int blockSize = getPaddingBlockSize(KMIP.ALGORITHM_AES);
			plaintext = pad(data, paddingMethod.intValue(), blockSize);			
		}
		
    // ciphertext is not a multiple of 64 bits 
    if (plaintext.length%8!=0)
    	throw new IllegalArgumentException("Ciphertext is not a multiple of 64 bits, padding required");
		
    logger.debug(MessageFormat.format( "plaintext length (bits): {0}", plaintext.length*8)); //$NON-NLS-1$
    logger.debug(MessageFormat.format( "kek length (bits): {0}", (kekEncoded.length*8))); //$NON-NLS-1$
	
    // The KEK octets are used directly as an AES key; their length (16, 24 or 32 bytes) selects
    // AES-128, -192 or -256.
    Key kek = new SecretKeySpec( kekEncoded, "AES"); //$NON-NLS-1$

    // The chain value starts as the integrity check value A; only an IV of exactly 8 bytes is
    // used, so a 16-byte CBC-style IV falls back to the default.
    byte[] chainValue = null;
		if (iv != null) {
			if (iv.length == 8) {
				chainValue = iv;
			} else {
				logger.debug("Invalid length of specified IV, must be 64 bits long - using default IV"); //$NON-NLS-1$
			}
		}
		if( chainValue == null ){
      chainValue = Utilities.longToByteArray(AES_KEYWRAP_IV);
		}
    IvParameterSpec ivSpec = new IvParameterSpec( chainValue);

    // n, the number of 64-bit plaintext blocks R1..Rn; 24 bytes give n = 3.
    int blockCount = plaintext.length/8;
    byte[][] blocks = new byte [blockCount][];

    // Splits the plaintext into separate 8-byte arrays so each R[i] can be replaced in place
    // during the rounds.
    for( int i = 0; i < blockCount; i++)
    {
      blocks[i] = new byte[8];
    	for( int j = 0; j < 8; j++)
    	{
    		blocks[i][j] = plaintext[ ( ( 8 * i) + j)];
    	}
    }
    // ECB with no padding encrypts one 16-byte block A|R[i] at a time, which is the raw AES call
    // RFC 3394 needs.
    Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding",  //$NON-NLS-1$
    		Crypto.getStaticProviderName());
    logger.debug(MessageFormat.format( "Max allowed key length: {0}", Cipher.getMaxAllowedKeyLength( "AES"))); //$NON-NLS-1$ //$NON-NLS-2$
    cipher.init( Cipher.ENCRYPT_MODE, kek, ivSpec);

    byte[] concatenatedBytes = null;
    // Six passes over all n blocks, with j from 0 to 5 and i from 1 to n, give 6n AES operations
    // in total.
    for( int j = 0; j < 6; j++)
    {
    	for( int i = 0; i < blockCount; i++)
    	{
        // B = AES(K, A | R[i]); the concatenation is exactly one 16-byte AES block.
        concatenatedBytes = Utilities.concatBytes(chainValue, blocks[i]);
        byte[] encrypted = cipher.doFinal( concatenatedBytes);      
        byte[] b128bits = Utilities.mostSignificantBytes(encrypted,null,128/8);

        // The step counter t = n*j + i, with i counted from 1. For n = 3 the passes use t = 1..3,
        // 4..6 and so on up to 16..18.
        long tLong = blockCount * j + (i+1);
        byte[] counterBytes = Utilities.longToByteArray( tLong);

        // Takes the upper 8 bytes of B, which become the new A after the XOR with t below.
        byte[] msbBytes = Utilities.mostSignificantBytes(b128bits, null,64/8);
        
        // A = MSB(64, B) ^ T     = this line in RFC 3394
        for(int k=0; k<8; k++)
        {
        	// A = MSB(64, B) XOR t, byte by byte with t as an 8-byte big-endian value; chainValue
        	// is overwritten in place.
        	chainValue[k] = (byte)(msbBytes[k] ^ counterBytes[k]);
        }
        
        // R2 = LSB(64, B)        = this line in RFC 3394
        Utilities.leastSignificantBytes(b128bits, blocks[i], 64/8);        
    	}
    }
    // The output is A followed by R1..Rn, one block longer than the input; for example, 24 bytes
    // in give 32 bytes out.
    byte [] wrapped = Utilities.copyOfByteArray( chainValue, new byte[(blocks.length+1)*8]);

    // concatenate the AES IV and the aesWrapped ciphertext blocks
    for( int i = 0; i < blocks.length; i++)
    {
    	for( int j = 0; j < blocks[i].length; j++)
    	{
        wrapped[8+(i*8) + j] = blocks[i][j];
    	}
    }
    
    return wrapped;
}
	
	/**
	 * This method uses the AES key unwrapping algorithm described in RFC 3394
	 */
	public byte[] aesUnwrap(byte [] ciphertext, byte[] kekEncoded, byte[] iv) 
		throws NoSuchAlgorithmException, NoSuchProviderException, 
		NoSuchPaddingException, InvalidKeyException, BadPaddingException, 
		InvalidAlgorithmParameterException, IllegalBlockSizeException
	{
		// A null ciphertext is refused before the length check, which would dereference it.
		if( ciphertext == null )
		{
			throw new IllegalArgumentException("Ciphertext is null");
		}
		// ciphertext is not a multiple of 64 bits 
		if (ciphertext.length%8!=0)
			throw new IllegalArgumentException("Ciphertext is not a multiple of 64 bits");
    logger.debug(MessageFormat.format( "plaintext length (bits): {0}", ciphertext.length*8)); //$NON-NLS-1$
    logger.debug(MessageFormat.format( "kek length (bits): {0}", (kekEncoded.length*8))); //$NON-NLS-1$
    // The KEK must be the same AES key that aesWrap used; any other key makes the final integrity
    // check fail.
    Key kek = new SecretKeySpec( kekEncoded, "AES"); //$NON-NLS-1$
    
    /*
         1) Initialize variables. 

         Inputs:  Ciphertext, (n+1) 64-bit values {C0, C1, K, C[n]}, and 
         Key, K (the KEK). 
         Outputs:  Plaintext, n 64-bit values {R1, R2, ...,Rn} 

         Let A = 64-bit register that maintains the intermediate results for 
         A.
     */
     
		if(iv == null || iv.length != 8){
          // The expected IV is chosen the same way as in aesWrap, so a missing IV or one that is
          // not 8 bytes long on either side falls back to the default.
          iv = Utilities.longToByteArray(AES_KEYWRAP_IV);
		}
		IvParameterSpec ivSpec = new IvParameterSpec( iv);
     
     // A starts as C0, the first 8 bytes of the wrapped data.
     byte[] chainValue  = Utilities.mostSignificantBytes(ciphertext, null, 64/8); //extract A from C
     logger.debug(MessageFormat.format( "A: {0}", Utilities.byteArrayToHexString(chainValue))); //$NON-NLS-1$
     /*
        2) Initialize the plaintext blocks. 
        For i = 1 to n: 
        Set R[i] = C[i]. 
    */
     int blockCount = (ciphertext.length/8)-1; // ciphertext.length has the 64bit IV included, so this gives correct size for plaintext
     // n = ciphertext length / 8 - 1, because C0 holds A rather than key data; 32 bytes give n =
     // 3.
     byte[][] blocks = new byte [blockCount][];

     for( int i = 0; i < blocks.length; i++)
     {
       blocks[i] = new byte[8];
      	for( int j = 0; j < 8; j++)
      	{
         // The offset of 8 skips C0, so R[i] is taken from the ciphertext starting at the second
         // block.
         blocks[i][j] = ciphertext[ ( ( 8 * i) + j) + 8]; // this starts at the 2nd block
      	}
     }
     
     /*
     3) Compute the intermediate values. 
        For j = 5 to 0: 
          For i = n to 1: 
          a. Let t = (n * j)+ i. 
          b. Set B = AES-1(K, (A ^ t) | R[i]) where t is represented as a 
             64-bit string. 
          c. Set A = MSB(64, B) 
          d. Set R[i] = LSB(64, B) 
  */
     Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding",  //$NON-NLS-1$
    		 Crypto.getStaticProviderName());
     logger.debug(MessageFormat.format( "Max allowed key length: {0}", Cipher.getMaxAllowedKeyLength( "AES"))); //$NON-NLS-1$ //$NON-NLS-2$
     // Decrypt mode inverts the single-block AES operations that aesWrap applied with the same
     // key.
     cipher.init( Cipher.DECRYPT_MODE, kek, ivSpec);

     byte[] concatenatedBytes = null;
     byte[] b128bits = null;
     // Runs the steps in exact reverse order, j from 5 down to 0 and i from n down to 1, so the
     // last wrap step is undone first.
     for( int j = 5; j >= 0; j--)
     {
      	for( int i = blockCount-1; i >= 0; i--)
      	{
      		// a. Let t = (n * j)+ i.  
      		long tLong = blockCount * j + (i+1);
          // t is the same counter wrap used at this step; for n = 3 the first inverse step uses t
          // = 18, the last step of the wrap.
          byte[] t = Utilities.longToByteArray( tLong);
          
      		// b. Set B = AES-1(K, (A ^ t) | R[i]) where t is represented as a 64-bit string.        
          byte[] addT = new byte[8];        
          for(int k=0; k<8; k++)
          {
          	// XORing t back out of A recreates the upper half of the block that wrap produced.
          	addT[k] = (byte)(chainValue[k] ^ t[k]);
          }
          
          concatenatedBytes = Utilities.concatBytes(addT, blocks[i]);
          // AES-1 of (A XOR t) | R[i] gives back the 16-byte block from before that wrap step.
          byte[] decrypted = cipher.doFinal( concatenatedBytes);
          b128bits = Utilities.mostSignificantBytes(decrypted, null, 128/8);
      		
          // c. Set A = MSB(64, B)
          chainValue = Utilities.mostSignificantBytes(b128bits, chainValue, 64/8);

      		// d. Set R[i] = LSB(64, B)  
          Utilities.leastSignificantBytes(b128bits, blocks[i], 64/8);        
      	}
     }
     /*
       4) Output the results. 
       If A is an appropriate initial value (see 2.2.3), 
         then  
           For i = 1 to n: 
           Plaintext[i] = R[i] 
        else 
         return an error indicating that the key data is not valid
     */
     if( !Utilities.compareByteArray(iv, chainValue) )
     {
    	 // Reached when the final A differs from the expected IV; a wrong KEK, altered data or a
    	 // different IV all end here and surface as BadPaddingException.
    	 logger.error( "IV values do not match, expected: " + 
    			 Utilities.byteArrayToHexString(iv) + ", received: " + Utilities.byteArrayToHexString(chainValue));
    	 throw new BadPaddingException( "AES key unwrap integrity check failed, the key data is not valid");
     }
     
    // The recovered plaintext is n*8 bytes; any padding that aesWrap added is still in it.
    byte[] plaintext = new byte[blocks.length*8];
    for( int i = 0; i < blocks.length; i++)
    {
    	for( int j = 0; j < blocks[i].length; j++)
    	{
        plaintext[i*8 + j] = blocks[i][j];
    	}
    }
         
    return plaintext;
	}
	
	/**
	 * This method uses the RSA key unwrapping algorithm described in PKCS1 or OAEP
	 */
	private byte[] rsaUnwrap( byte[] wrappedBytes, KMIPKey wrappingKey,
		CryptographicParameters cryptoParameters) 
			throws NoSuchAlgorithmException, NoSuchProviderException, 
		InvalidKeyException, KMIPException, NoSuchPaddingException, 
		IllegalBlockSizeException, BadPaddingException
	{
		// Decrypts wrappedBytes with an RSA key whose DER bytes deduceKey can parse. The padding
		// method must be PKCS#1 v1.5 or OAEP. For OAEP, the hashing algorithm in the parameters
		// picks the digest, with SHA-1 when none is given.
		byte[] unwrappedBytes = null;

		// Setup Cipher
		Integer paddingMethod = cryptoParameters.getPaddingMethod();
		// RSA needs an explicit padding method; a null one is rejected rather than given a
		// default.
		if(paddingMethod== null)
		{
			throw new KMIPException ( KMIP.REASON_CRYPTOGRAPHIC_FAILURE, "No Padding Method specified");
		}
		// 8 = PKCS1 v1.5, 2 = OAEP
		if( ( paddingMethod.intValue() != KMIP.PADDING_PKCS1_V1_5) && ( paddingMethod.intValue() != KMIP.PADDING_OAEP))
		{
			throw new KMIPException ( KMIP.REASON_CRYPTOGRAPHIC_FAILURE, "Unsupported Padding Method specified");
		}
		
		// Builds the JCE padding name; OAEP with HASHING_SHA256, for example, becomes
		// OAEPWithSHA256andMGF1Padding.
		String paddingS = "PKCS1Padding";
		if ( paddingMethod.intValue() == KMIP.PADDING_OAEP )
		{
			final String prefix = "OAEPWith", postfix = "andMGF1Padding";
			String algS = "SHA1";
			// A missing hashing algorithm leaves SHA1, and a hashing value outside the four listed
			// throws KMIPException.
			Integer hash = cryptoParameters.getHashingAlgorithm();
			if ( hash != null )
			{
				switch( hash)
				{
					case KMIP.HASHING_SHA1:
						break;
					case KMIP.HASHING_SHA256:
						algS = "SHA256";
						break;
					case KMIP.HASHING_SHA384:
						algS = "SHA384";
						break;
					case KMIP.HASHING_SHA512:
						algS = "SHA512";
						break;
					default:
						throw new KMIPException ( KMIP.REASON_CRYPTOGRAPHIC_FAILURE, "Unsupported OAEP Hashing Method specified");
				}
			}
			paddingS = prefix + algS + postfix; 
		}
		logger.debug("Padding is "+paddingS);
		// Unlike the symmetric paths, no provider name is passed here, so the platform's provider
		// order picks the implementation.
		Cipher unWrapC = Cipher.getInstance( "RSA/ /" + paddingS);//$NON-NLS-1$
		KMIPKeyBlock kb = wrappingKey.getKeyBlock();
		logger.debug(kb.toString());
		// The wrapping key material must be an octet string holding DER bytes for deduceKey.
		KMIPDataOctetString kdos = (KMIPDataOctetString) kb.getKeyValue().getkeyMaterial();
		logger.debug(kdos.toString());

		try 
		{
			//	get the key value
			Key wrapKey = null;
			try{
				// An InvalidKeySpecException from deduceKey is only logged; the null check below
				// then turns it into a KMIPException.
				wrapKey = deduceKey( kdos.getValue());
			}
			catch(InvalidKeySpecException ikse)
			{
				logger.debug("problem using deduceKey", ikse);
			}

			if(wrapKey == null)
			{
				throw new KMIPException ( KMIP.REASON_CRYPTOGRAPHIC_FAILURE, "Unsupported key format for wrapping key");
			}
			// doFinal in decrypt mode, rather than Cipher.unwrap, returns the raw bytes that
			// rsaWrap passed in through MySecretKey.getEncoded, so no key algorithm has to be
			// named here.
			unWrapC.init( Cipher.DECRYPT_MODE, wrapKey);
			logger.debug("Unwrapping key is\n" + wrapKey.toString());
			// The wrapped input is hex-dumped only at debug level.
			logger.debug("Key to be unwrapped is\n" + new HexDumpEncoder().encodeBuffer(wrappedBytes));
			unwrappedBytes = unWrapC.doFinal( wrappedBytes);
		} 
		catch ( InvalidKeyException e)
		{
			// InvalidKeyException is logged with its stack trace and rethrown unchanged for the
			// caller.
			logger.debug("Error trying to process KMIPKey", e);
			throw e;
		}	

		return unwrappedBytes;
	}
	
	
	private byte[] rsaWrap( byte[] unwrappedBytes, KMIPKey wrappingKey,
		CryptographicParameters cryptoParameters) 
			throws NoSuchAlgorithmException, NoSuchProviderException, 
		InvalidKeyException, KMIPException, NoSuchPaddingException, IllegalBlockSizeException
	{
		byte[] wrappedBytes = null;

		// Setup Cipher
		Integer paddingMethod = cryptoParameters.getPaddingMethod();
		// As in rsaUnwrap, a padding method must be given; the two methods build the same
		// transformation so that wrap and unwrap agree.
		if(paddingMethod== null)
		{
			throw new KMIPException ( KMIP.REASON_CRYPTOGRAPHIC_FAILURE, "No Padding Method specified");
		}
		// 8 = PKCS1 v1.5, 2 = OAEP
		if( ( paddingMethod.intValue() != KMIP.PADDING_PKCS1_V1_5) && ( paddingMethod.intValue() != KMIP.PADDING_OAEP))
		{
			throw new KMIPException ( KMIP.REASON_CRYPTOGRAPHIC_FAILURE, "Unsupported Padding Method specified");
		}
		
		// The padding name is built the same way as in rsaUnwrap; OAEP without a hashing algorithm
		// gives OAEPWithSHA1andMGF1Padding.
		String paddingS = "PKCS1Padding";
		if ( paddingMethod.intValue() == KMIP.PADDING_OAEP )
		{
			final String prefix = "OAEPWith", postfix = "andMGF1Padding";
			String algS = "SHA1";
			Integer hash = cryptoParameters.getHashingAlgorithm();
			if ( hash != null )
			{
				switch( hash)
				{
					case KMIP.HASHING_SHA1:
						break;
					case KMIP.HASHING_SHA256:
						algS = "SHA256";
						break;
					case KMIP.HASHING_SHA384:
						algS = "SHA384";
						break;
					case KMIP.HASHING_SHA512:
						algS = "SHA512";
						break;
					default:
						throw new KMIPException ( KMIP.REASON_CRYPTOGRAPHIC_FAILURE, "Unsupported OAEP Hashing Method specified");
				}
			}
			paddingS = prefix + algS + postfix; 
		}
		logger.debug("Padding is "+paddingS);
		// No provider name is given here either, so wrap and unwrap resolve RSA through the same
		// provider order.
		Cipher wrapC = Cipher.getInstance( "RSA/ /" + paddingS);//$NON-NLS-1$
		KMIPKeyBlock kb = wrappingKey.getKeyBlock();
		logger.debug(kb.toString());
		KMIPDataOctetString kdos = (KMIPDataOctetString) kb.getKeyValue().getkeyMaterial();
		logger.debug(kdos.toString());

		try 
		{
			//	get the key value
			Key wrapKey = null;
			try{
				// Any DER form deduceKey accepts can serve as the wrapping key, whether PKCS#1,
				// PKCS#8 or X.509.
				wrapKey = deduceKey( kdos.getValue());
			}
			catch(InvalidKeySpecException ikse)
			{
				logger.debug("problem using deduceKey", ikse);
			}

			if(wrapKey == null)
			{
				throw new KMIPException ( KMIP.REASON_CRYPTOGRAPHIC_FAILURE, "Unsupported key format for wrapping key");
			}
			// WRAP_MODE with Cipher.wrap encrypts the encoded bytes of a Key, so the raw plaintext
			// is passed in through MySecretKey below.
			wrapC.init( Cipher.WRAP_MODE, wrapKey);
			logger.debug("Wrapping key is\n" + wrapKey.toString());
			// only the length of the plaintext key is logged, never its bytes
			logger.debug("Key to be wrapped is " + unwrappedBytes.length + " bytes long");
			// need to use something that implements Key, but is not already a Key variant in the Java space
			wrappedBytes = wrapC.wrap(new MySecretKey(unwrappedBytes));
		} 
		catch ( InvalidKeyException e)
		{
			logger.debug("Error trying to process KMIPKey", e);
			throw e;
		}	

		return wrappedBytes;
	}
	
	/**
	 * A minimal SecretKey around arbitrary bytes, which lets Cipher.wrap encrypt plaintext that is
	 * not a real JCE key.
	 */
	private static class MySecretKey implements SecretKey
	{
		private static final long serialVersionUID = -3901428611088097726L;
		byte [] myBytes;
		MySecretKey( byte [] theseBytes)
		{
			// Cloning on construction and in getEncoded keeps the held bytes apart from the
			// caller's array.
			myBytes = theseBytes.clone();
		}

		/* (non-Javadoc)
		 * @see java.security.Key#getAlgorithm()
		 */
		@Override
		public String getAlgorithm()
		{
			return "dunno";
		}

		/* (non-Javadoc)
		 * @see java.security.Key#getEncoded()
		 */
		@Override
		public byte[] getEncoded()
		{
			return myBytes.clone();
		}

		/* (non-Javadoc)
		 * @see java.security.Key#getFormat()
		 */
		@Override
		public String getFormat()
		{
			// RAW matches getEncoded, which returns the bare bytes with no encoding structure.
			return "RAW";
		}
		
	}
	
	/**
	 * Guesses the key encoding from the DER layout, then builds a key with an RSA KeyFactory. The
	 * input must be a SEQUENCE. If it starts with INTEGER 0 followed by a SEQUENCE that opens with
	 * an OID, it is read as PKCS#8. If it starts with an INTEGER of 0 or 1, it is read as a PKCS#1
	 * RSA private key, and any other first INTEGER makes it a PKCS#1 public key of modulus and
	 * exponent. If it starts with a nested SEQUENCE, it is read as X.509 SubjectPublicKeyInfo. DER
	 * read errors become InvalidKeySpecException.
	 */
	@Override
	public Key deduceKey(byte[] derStuff) 
		throws InvalidKeySpecException, NoSuchAlgorithmException, NoSuchProviderException
	{
		KeySpec ks = null;
		// try to figure out what the derStuff might represent
		// could be PKCS1-formatted RSA, PKCS8, or X.509 SubjectPublicKeyInfo
		try
		{
			DerInputStream dis = new DerInputStream(derStuff);
			int tag = dis.peekByte();
			// Tag 0x30 is a DER SEQUENCE; every supported key encoding starts with one.
			if ( tag != 0x30)
			{
				throw new InvalidKeySpecException ( "input is not a DER sequence");
			}
			// now we need to look into the SEQUENCE for some sequence followed by an octet string,
			// or a just an integer
			DerValue val = dis.getDerValue();
			// Only the first element inside the outer SEQUENCE is peeked at, and the decision
			// depends on its tag.
			tag = val.getData().peekByte();
			switch( tag)
			{
				case 2: // integer
					BigInteger first = val.getData().getBigInteger();
					// A version number of 0 or 1 marks a private-key structure; an RSA modulus is
					// far larger, so any other first INTEGER is read as a public modulus.
					if( BigInteger.ZERO.equals( first) || BigInteger.ONE.equals( first))
					{
						if( BigInteger.ZERO.equals( first) )
						{
							// maybe its a PKCS8 Private Key?
							tag = val.getData().peekByte();
							// PKCS#8 PrivateKeyInfo is version 0 followed by an
							// AlgorithmIdentifier SEQUENCE whose first element is an OID (tag
							// 0x06).
							if( tag == 0x30) // sequence tag
							{
								// if another sequence and then an OID, then more likely PKCS8 Private Key
								val = val.getData().getDerValue();
								tag = val.getData().peekByte();
								if( tag == 0x06) // OID tag
								{
									// The whole original input is given to PKCS8EncodedKeySpec,
									// and break leaves the switch with that spec.
									ks = new PKCS8EncodedKeySpec( derStuff);
									break;
								}
							}
						}
						boolean canDoMultiPrime=false, canDoCrtPrivate=false;
						
						// might be PKCS1 RSA Private
						BigInteger coefficient = null, primeExponentQ = null, primeExponentP = null, primeQ = null, primeP = null;
						// Each other-prime entry is a prime, exponent and coefficient triple,
						// hence three slots reused for every entry.
						BigInteger [] otherPrimeInfo = new BigInteger [ 3 ];
						
						// After the version, PKCS#1 RSAPrivateKey lists modulus, public exponent
						// and private exponent in this order.
						BigInteger modulus = val.getData().getBigInteger();
						BigInteger publicExponent = val.getData().getBigInteger(); 
						BigInteger privateExponent = val.getData().getBigInteger();
						
						ArrayList<RSAOtherPrimeInfo> aropi = new ArrayList<RSAOtherPrimeInfo>();
						try
						{
							// The five CRT fields are read inside a try; an IOException from a
							// missing field leaves canDoCrtPrivate false.
							primeP = val.getData().getBigInteger();
							primeQ = val.getData().getBigInteger();
							primeExponentP = val.getData().getBigInteger();
							primeExponentQ = val.getData().getBigInteger();
							coefficient = val.getData().getBigInteger();
							canDoCrtPrivate=true;
							// look for alternating primeInfo tuples
							try
							{
								// Multi-prime keys add a further DER value after the coefficient;
								// each pass of the loop below reads one triple from it.
								DerValue val2 = val.getData().getDerValue();
								// The loop exits only through the IOException thrown when no
								// further INTEGER can be read, which the empty catch below
								// absorbs.
								for(;;)
								{
									for ( int i = 0; i < otherPrimeInfo.length; i++)
									{
										otherPrimeInfo[i] = val2.getData().getBigInteger();
									}
									// Each complete triple becomes an RSAOtherPrimeInfo; reading a
									// triple sets canDoMultiPrime, which selects the multi-prime
									// spec.
									aropi.add(new RSAOtherPrimeInfo(otherPrimeInfo[0], otherPrimeInfo[1], otherPrimeInfo[2]));
									canDoMultiPrime=true;
								}
							}
							catch( IOException ioe){}
						}
						catch( IOException ioe)
						{}
						// A multi-prime spec is built when at least one other-prime triple was
						// read, otherwise a CRT spec when all five CRT fields were read.
						ks = canDoMultiPrime?new RSAMultiPrimePrivateCrtKeySpec( modulus, publicExponent, privateExponent, primeP, primeQ, primeExponentP, primeExponentQ, coefficient, aropi.toArray( new RSAOtherPrimeInfo [ 0])):
						(canDoCrtPrivate?new RSAPrivateCrtKeySpec( modulus, publicExponent, privateExponent, primeP, primeQ, primeExponentP, primeExponentQ, coefficient):
							new RSAPrivateKeySpec( first, privateExponent));
					}
					else
					{
					// else maybe this is a PKCS1 RSA public key (modulus, exponent)
					BigInteger second = val.getData().getBigInteger();
					// A PKCS#1 RSAPublicKey is modulus then public exponent, so the first INTEGER
					// read above is the modulus.
					ks = new RSAPublicKeySpec( first, second);
					}
					break;
				case 0x30: // sequence
					// treat as X509EncodedKeySpec
					ks = new X509EncodedKeySpec( derStuff);
					break;
				default:
					break;
			}
		}
		catch( IOException ioe)
		{
			// DER parsing errors are rethrown as InvalidKeySpecException with the IOException as
			// cause; rsaWrap and rsaUnwrap catch that type.
			throw new InvalidKeySpecException( ioe.getMessage(), ioe);
		}

		// now use an RSA key Factory ( not generic) and see if the parts we have are acceptable
		System.out.println(ks.toString());
		// The factory is always RSA, so an X.509 or PKCS#8 encoding of a non-RSA key is rejected
		// by generatePublic or generatePrivate.
		KeyFactory kf = KeyFactory.getInstance( "RSA", //$NON-NLS-1$
				Crypto.getStaticProviderName());
		Key wrapKey = null;
		// Public spec types go to generatePublic; the PKCS#8 and RSA private specs built above go
		// to generatePrivate.
		if( ( ks instanceof X509EncodedKeySpec) ||
				( ks instanceof RSAPublicKeySpec) ||
				( ks instanceof ECPublicKeySpec) ||
				( ks instanceof DHPublicKeySpec) ||
				( ks instanceof DSAPublicKeySpec) )
		{
			wrapKey = kf.generatePublic(ks);
		}
		else{
			wrapKey = kf.generatePrivate(ks);
		}
		
		return wrapKey;
	}
	
	/**
	 * Only RSA transparent keys are handled; all other key types are rejected.
	 */
	@Override
	public Key deduceKey(KMIPTransparentKeyMaterial ktkm)
		throws InvalidKeyException
	{
	    // Builds a JCE key from transparent RSA key material. A public key needs its modulus and
	    // exponent. A private key becomes a CRT key only when the public exponent and all five CRT
	    // parts are present, and a modulus-plus-private-exponent key otherwise. Every other
	    // transparent type throws InvalidKeyException.
	    Key answer = null;
	    
	    try
	    {
	        if( ( ktkm instanceof KMIPTransparentRSAPrivateKey) ||
	                ( ktkm instanceof KMIPTransparentRSAPublicKey))
	        {
	            KeyFactory kf = KeyFactory.getInstance( "RSA", Crypto.getStaticProviderName());
	            if( ( ktkm instanceof KMIPTransparentRSAPublicKey))
	            {
	                // public key data is simpler, grab modulus and exponent and create RSAPublicKeySpec
	                BigInteger modulus = ((KMIPTransparentRSAPublicKey)ktkm).getModulus();
	                BigInteger exponent = ((KMIPTransparentRSAPublicKey)ktkm).getPublicExponent();
	                // Public keys need only the modulus and public exponent.
	                answer = kf.generatePublic(new RSAPublicKeySpec( modulus, exponent)); 
	            }
	            else
	            {
	                // create an RSAPrivateKeySpec
	                BigInteger modulus = ((KMIPTransparentRSAPrivateKey)ktkm).getModulus();
	                BigInteger exponent = ((KMIPTransparentRSAPrivateKey)ktkm).getPrivateExponent();
	                
	                // the portions used to make the PrivateCrtKey Spec are all optional
	                BigInteger pubExponent = ((KMIPTransparentRSAPrivateKey)ktkm).getPublicExponent();
	                BigInteger primeP = ((KMIPTransparentRSAPrivateKey)ktkm).getP();
	                BigInteger primeQ = ((KMIPTransparentRSAPrivateKey)ktkm).getQ();
	                BigInteger primeExponentP = ((KMIPTransparentRSAPrivateKey)ktkm).getPrimeExponentP();
	                BigInteger primeExponentQ = ((KMIPTransparentRSAPrivateKey)ktkm).getPrimeExponentQ();
	                BigInteger crtCoefficient = ((KMIPTransparentRSAPrivateKey)ktkm).getCRTCoefficient();
	                RSAPrivateKeySpec ks = null;
	                // The CRT spec needs all six optional values; if any one is null, only the
	                // modulus and private exponent are used.
	                if( ( pubExponent != null) && ( primeP != null) && ( primeQ != null) &&
	                        ( primeExponentP != null) && ( primeExponentQ != null) &&
	                        ( crtCoefficient != null))
	                {
	                    ks = new RSAPrivateCrtKeySpec( modulus, pubExponent, exponent, primeP, primeQ, primeExponentP, primeExponentQ, crtCoefficient);
	                }
	                else
	                {
	                    ks = new RSAPrivateKeySpec( modulus, exponent);
	                }
	                answer = kf.generatePrivate( ks);
	            }
	            return answer;
	        }
	        else if( ( ktkm instanceof KMIPTransparentDHPrivateKey) ||
	                ( ktkm instanceof KMIPTransparentDHPublicKey))
	        {
	            // DH, DSA, ECDH and ECMQV transparent keys are recognised but refused with the
	            // same message.
	            throw new InvalidKeyException( "unhandled key type");
	        }
	        else if( ( ktkm instanceof KMIPTransparentDSAPrivateKey) ||
	                ( ktkm instanceof KMIPTransparentDSAPublicKey))
	        {
	            throw new InvalidKeyException( "unhandled key type");
	        }
	        else if( ( ktkm instanceof KMIPTransparentECDHPrivateKey) ||
	                ( ktkm instanceof KMIPTransparentECDHPublicKey))
	        {
	            throw new InvalidKeyException( "unhandled key type");
	        }
	        else if( ( ktkm instanceof KMIPTransparentECMQVPrivateKey) ||
	                ( ktkm instanceof KMIPTransparentECMQVPublicKey))
	        {
	            throw new InvalidKeyException( "unhandled key type");
	        }
	        
	        // Catches transparent subtypes not named above, which would otherwise leave answer
	        // null.
	        if( answer == null)
	        {
	            throw new InvalidKeyException( "unhandled key type");
	        }
	        return answer;
	    }
	    catch (Exception e)
	    {
	        // if the exception isn't already an InvalidKeyException, 
	        // then make it one
	        if( !( e instanceof InvalidKeyException))
	        {
	            // Exceptions from KeyFactory, such as a missing provider or a bad spec, are
	            // wrapped so callers deal only with InvalidKeyException.
	            e = new InvalidKeyException( e);
	        }
            throw ( InvalidKeyException)e;
	    }
	}
	
	/**
	 * Convert the private key into PKCS1 formatted bytes
	 */
	@Override
	public byte[] producePKCS1Bytes( PrivateKey pk)
		throws InvalidKeyException
	{
		// Writes a PKCS#1 RSAPrivateKey as a DER SEQUENCE of INTEGERs, starting with version 0; a
		// non-RSA private key is refused.
		if( !(pk instanceof RSAPrivateKey))
		{
			throw new InvalidKeyException("only handle RSAPrivateKey");
		}
		DerOutputStream dos = new DerOutputStream();
		DerValue [] vals = null;
		// CRT keys give the full nine-field PKCS#1 layout, which deduceKey reads back as an
		// RSAPrivateCrtKeySpec.
		if( pk instanceof RSAPrivateCrtKey)
		{
			RSAPrivateCrtKey rpk = ( RSAPrivateCrtKey) pk;
			vals = new DerValue [ 9];
			// Tag 2 is DER INTEGER, and BigInteger.toByteArray gives the minimal two's-complement
			// bytes it needs; zero becomes the single byte 0x00.
			vals[0] = new DerValue ( ( byte)2, BigInteger.ZERO.toByteArray());
			vals[1] = new DerValue ( ( byte)2, rpk.getModulus().toByteArray());
			vals[2] = new DerValue ( ( byte)2, rpk.getPublicExponent().toByteArray());
			vals[3] = new DerValue ( ( byte)2, rpk.getPrivateExponent().toByteArray());
			vals[4] = new DerValue ( ( byte)2, rpk.getPrimeP().toByteArray());
			vals[5] = new DerValue ( ( byte)2, rpk.getPrimeQ().toByteArray());
			vals[6] = new DerValue ( ( byte)2, rpk.getPrimeExponentP().toByteArray());
			vals[7] = new DerValue ( ( byte)2, rpk.getPrimeExponentQ().toByteArray());
			vals[8] = new DerValue ( ( byte)2, rpk.getCrtCoefficient().toByteArray());
		}
		else
		{
			RSAPrivateKey rpk = ( RSAPrivateKey) pk;
			// Without CRT values only version, modulus and private exponent are written, so the
			// output is a shortened form of the nine-field structure.
			vals = new DerValue[3];
			vals[0] = new DerValue ( ( byte) 2, BigInteger.ZERO.toByteArray());
			vals[1] = new DerValue ( ( byte) 2, rpk.getModulus().toByteArray());
			vals[2] = new DerValue ( ( byte) 2, rpk.getPrivateExponent().toByteArray());
		}
		try
		{
			// putSequence wraps the INTEGERs in the outer SEQUENCE (tag 0x30) that deduceKey
			// checks for first.
			dos.putSequence( vals);
		}
		catch ( IOException ioe)
		{
			throw new InvalidKeyException( ioe);
		}
		return dos.toByteArray();
	}
	
	/**
	 * Convert the public key into PKCS1 formatted bytes
	 */
	@Override
	public byte[] producePKCS1Bytes( PublicKey pk)
		throws InvalidKeyException
	{
		// Writes a PKCS#1 RSAPublicKey, the SEQUENCE of modulus and public exponent; non-RSA
		// public keys are refused.
		if( !(pk instanceof RSAPublicKey))
		{
			throw new InvalidKeyException("only handle RSAPublicKey");
		}
		DerOutputStream dos = new DerOutputStream();
		RSAPublicKey rpk = ( RSAPublicKey) pk;
		DerValue [] vals = new DerValue[2];
		// The modulus comes first, which is how deduceKey tells this layout from a private key:
		// the modulus is never 0 or 1.
		vals[0] = new DerValue ( ( byte) 2, rpk.getModulus().toByteArray());
		vals[1] = new DerValue ( ( byte) 2, rpk.getPublicExponent().toByteArray());
		try
		{
			dos.putSequence( vals);
		}
		catch ( IOException ioe)
		{
			throw new InvalidKeyException( ioe);
		}
		return dos.toByteArray();
	}
	
	/**
	 * Convert the input bytes into an RSA key, then convert the key back
	 * into PKCS1 formatted bytes.
	 * 
	 * @param input - can be PKCS1 formatted bytes, PKCS8 formatted bytes, X509 formatted bytes
	 */
	@Override
	public byte[] producePKCS1Bytes(byte[] input)
		throws InvalidKeyException
	{
		// deduce the key .... then write out the key as
		// PKCS1 blob
		byte[] answer = null;
		try
		{
			// Parsing through deduceKey first means PKCS#1, PKCS#8 or X.509 input of an RSA key is
			// turned back into PKCS#1 bytes.
			Key inputKey = deduceKey(input);
			if( inputKey instanceof RSAPrivateKey)
			{
				answer = producePKCS1Bytes( ( PrivateKey) inputKey);
			}
			else if( inputKey instanceof RSAPublicKey)
			{
				answer = producePKCS1Bytes( ( PublicKey) inputKey);
			}
			else
			{
				throw new InvalidKeyException("not an RSA key");
			}
		}
		catch ( Exception e)
		{
			// Every failure, including the InvalidKeyException thrown just above, is wrapped
			// again, so the original message sits in the cause.
			throw new InvalidKeyException(e);
		}		
		
		return answer;
	}
	
	/**
	 * Produce the bytes consistent with a PrivateKeyInfo packet (PrivateKeyInfo is PKCS8)
	 * 
	 * @param input - a byte array that can be converted to a private key object
	 */
	@Override
	public byte[] producePKCS8Bytes( byte [] input)
		throws InvalidKeyException
	{
		byte[] answer = null;
		try
		{
			// Any encoding deduceKey accepts is parsed first; for example, PKCS#1 private bytes
			// come out here as PKCS#8.
			Key inputKey = deduceKey(input);
			if( !( inputKey instanceof PrivateKey))
			{
				throw new InvalidKeyException("not a private key");
			}
			// For an RSA private key built by a KeyFactory, getEncoded returns the PKCS#8
			// PrivateKeyInfo form.
			answer = inputKey.getEncoded();
		}
		catch ( Exception e)
		{
			throw new InvalidKeyException(e);
		}		
		
		return answer;
	}
	
	/**
	 * Using a private key, produce the bytes consistent with a PrivateKeyInfo packet (PrivateKeyInfo is PKCS8)
	 * 
	 * @param privKey - the private key to encode
	 */
	@Override
	public byte[] producePKCS8Bytes( PrivateKey privKey)
		throws InvalidKeyException
	{
		byte[] answer = null;

		try
		{
			// The result is whatever getEncoded returns for the key's own format; a null key ends
			// in the catch below as InvalidKeyException.
			answer = privKey.getEncoded();
		}
		catch ( Exception e)
		{
			throw new InvalidKeyException(e);
		}		
		
		return answer;
	}
	
	/**
	 * Produce the bytes consistent with an X509EncodedKeySpec (SubjectPublicKeyInfo is X509)
	 * 
	 * @param input - a byte array that can be converted to a public key object
	 */
	@Override
	public byte[] produceX509Bytes( byte [] input)
		throws InvalidKeyException
	{
		byte[] answer = null;
		try
		{
			// Parses first so that PKCS#1 public input, for example, comes out as X.509
			// SubjectPublicKeyInfo.
			Key inputKey = deduceKey(input);
			if( !( inputKey instanceof PublicKey))
			{
				throw new InvalidKeyException("not a public key");
			}
			// For RSA public keys from a KeyFactory, getEncoded returns the X.509 encoding.
			answer = inputKey.getEncoded();
		}
		catch ( Exception e)
		{
			throw new InvalidKeyException(e);
		}		
		
		return answer;
	}
	
	/**
	 * Produce the bytes consistent with an X509EncodedKeySpec (SubjectPublicKeyInfo is X509)
	 * 
	 * @param inputKey - the public key to encode
	 */
	@Override
	public byte[] produceX509Bytes( PublicKey inputKey)
		throws InvalidKeyException
	{
		byte[] answer = null;
		try
		{
			// Relies on the key's own encoding and wraps any failure as InvalidKeyException.
			answer = inputKey.getEncoded();
		}
		catch ( Exception e)
		{
			throw new InvalidKeyException(e);
		}		
		
		return answer;
	}
	
	/**
	 * Produces a KMIPTransparentKeyMaterial object, converting the given input bytes
	 * into a Java Key object and then into a KMIPTransparentKeyMaterial object.
	 * 
	 * For now, this is only done for RSA keys.
	 */
	@Override
	public KMIPTransparentKeyMaterial produceTransparentKey( byte[] input)
		throws InvalidKeyException
	{
		KMIPTransparentKeyMaterial answer = null;
		try
		{
			// deduceKey always uses an RSA KeyFactory, so the key read here is RSA whenever
			// parsing succeeds.
			Key inputKey = deduceKey(input);
			if( "RSA".equals(inputKey.getAlgorithm()))
			{
				if( inputKey instanceof PrivateKey)
				{
					BigInteger crtCoefficient = null, primeExpQ = null, primeExpP = null, primeQ = null, primeP = null, pubExponent=null;
					// CRT fields are filled only for CRT keys and otherwise stay null;
					// deduceKey(KMIPTransparentKeyMaterial) treats them as optional on the way
					// back.
					if( inputKey instanceof RSAPrivateCrtKey)
					{
						RSAPrivateCrtKey crtKey = ( RSAPrivateCrtKey)inputKey;
						pubExponent = crtKey.getPublicExponent();
						primeP = crtKey.getPrimeP();
						primeQ = crtKey.getPrimeQ();
						primeExpP = crtKey.getPrimeExponentP();
						primeExpQ = crtKey.getPrimeExponentQ();
						crtCoefficient = crtKey.getCrtCoefficient();
					}
					BigInteger modulus = ( ( RSAPrivateKey)inputKey).getModulus();
					BigInteger privExponent = ( ( RSAPrivateKey)inputKey).getPrivateExponent();
					
					answer = new KMIPTransparentRSAPrivateKey( modulus, privExponent, pubExponent, 
							primeP, primeQ, primeExpP, primeExpQ, crtCoefficient);
				}
				else if( inputKey instanceof PublicKey)
				{
					// A public key needs only the modulus and exponent in transparent form.
					answer = new KMIPTransparentRSAPublicKey( 
						( ( RSAPublicKey) inputKey).getModulus(), ( ( RSAPublicKey) inputKey).getPublicExponent());
				}
				else
				{
					throw new InvalidKeyException ("not a recognizable RSA key");
				}
			}
			else
			{
				throw new InvalidKeyException("not an RSA key");
			}
		}
		catch ( Exception e)
		{
			throw new InvalidKeyException(e);
		}		
		
		return answer;
	}

	/**
	 * Signs data with the JCE signature named by getSignatureAlgorithm, for example SHA256withRSA
	 * for a SHA-256 digest value and an RSA key.
	 */
	public byte[] sign( int digestAlgorithm, byte[] data, PrivateKey key) 
			throws NoSuchAlgorithmException, NoSuchProviderException, InvalidKeyException,
			SignatureException, KMIPException 
	{	
		Signature sig = Signature.getInstance( 
				getSignatureAlgorithm( digestAlgorithm, key), 
				Crypto.getStaticProviderName());	

		sig.initSign( key);
		sig.update( data);
		return sig.sign();
	}
	
	public boolean verifySignature( int digestAlgorithm, byte[] data, byte[] signature, 
			PublicKey key) 
		throws KMIPException, NoSuchAlgorithmException, NoSuchProviderException, 
		InvalidKeyException, SignatureException 
	{	
		// A missing stored signature is reported as a KMIPException rather than as a verification
		// result of false.
		if( signature == null)
		{
			throw new KMIPException(KMIP.REASON_CRYPTOGRAPHIC_FAILURE, 
					"The Key Wrapping Data does not contain the MAC/Signature");
		}
		Signature sig = Signature.getInstance( getSignatureAlgorithm( digestAlgorithm, key), Crypto.getStaticProviderName());	

		sig.initVerify( key);
		sig.update( data);
		return sig.verify( signature); 
	}
	
	

	/**
	 * Builds the JCE signature name as hash name + "with" + the key's algorithm; HASHING_SHA1 with
	 * an RSA key, for example, gives SHAwithRSA.
	 */
	public String getSignatureAlgorithm( int digestAlgorithm, Key key)
		throws KMIPException
	{
		String hashAlgorithm = null;
        switch( digestAlgorithm)
        {
	        case KMIP.HASHING_MD2:		hashAlgorithm = "MD2"; 	break;
	        case KMIP.HASHING_MD5:		hashAlgorithm = "MD5"; 	break;
	        // The JCE name for SHA-1 in signature names is SHA, without a suffix.
	        case KMIP.HASHING_SHA1:		hashAlgorithm = "SHA"; 	break;
	        case KMIP.HASHING_SHA256:		hashAlgorithm = "SHA256"; 	break;
	        case KMIP.HASHING_SHA384:		hashAlgorithm = "SHA384"; 	break;
	        case KMIP.HASHING_SHA512:		hashAlgorithm = "SHA512"; 	break;
            default:
            	throw new KMIPException( KMIP.REASON_CRYPTOGRAPHIC_FAILURE, 
            			"Hashing algorithm not supported: " + Utilities.intToHex( digestAlgorithm));
		}
		
		return hashAlgorithm + "with" + key.getAlgorithm();
	}
	
	/**
	 * Builds a JCE transformation such as AES/CBC/PKCS5Padding from KMIP values. Mode and padding
	 * are added only when given, and padding only after a mode. AES needs both, so a null mode or
	 * padding for AES throws KMIPException. Every cipher is looked up through the configured
	 * static provider.
	 */
	public Cipher getCipher( int mode, int algorithm, Integer blockCipherMode, Integer paddingMethod) 
		throws NoSuchAlgorithmException, NoSuchPaddingException, KMIPException, NoSuchProviderException 
	{
		String algorithmName = null;
		
		// AES requires both a block cipher mode and a padding method
		switch( algorithm)
		{
			case KMIP.ALGORITHM_AES:
				if( ( blockCipherMode == null) || ( paddingMethod == null))
				{
					throw new KMIPException( KMIP.REASON_INVALID_FIELD, 
						"Block Cipher Mode and Padding Method must both be specified for AES");
				}
			// The AES case falls through to this break after its check, so AES and the other
			// algorithms share the name-building code below.
			default: break;
		}
		String sKeyAlgorithmString = Utilities.getCryptoAlgorithm(algorithm);
		algorithmName = sKeyAlgorithmString;
					
		if( blockCipherMode != null)
		{
			// The mode name comes from Utilities.getBlockCipherMode and the padding name from
			// getPaddingMethod.
			algorithmName += "/" + Utilities.getBlockCipherMode( blockCipherMode);
			if( paddingMethod != null)
			{
				// getPaddingMethod can throw NoSuchPaddingException here; cipherProcess catches it
				// to switch to manual padding.
				algorithmName += "/" + getPaddingMethod( paddingMethod);
				return Cipher.getInstance( algorithmName, Crypto.getStaticProviderName());
			}
			else
			{
				// With a mode but no padding, the provider's default padding for that mode
				// applies.
				return Cipher.getInstance( algorithmName, Crypto.getStaticProviderName());
			}
		}
		else
		{
			// With neither mode nor padding, the provider's defaults for the algorithm apply.
			return Cipher.getInstance( algorithmName, Crypto.getStaticProviderName());
		}
	}

	/**
	 * Computes an HMAC over keyMaterial, which holds the data being MACed. HMAC-SHA1, -SHA256,
	 * -SHA512 and -MD5 are supported; any other algorithm value leaves mac null and throws
	 * KMIPException.
	 */
	public byte[] mac( int algorithm, byte[] keyMaterial, Key key) 
		throws NoSuchAlgorithmException, InvalidKeyException, KMIPException, 
			NoSuchProviderException 
	{
		Mac mac = null;
		switch( algorithm)
		{ 
			case KMIP.ALGORITHM_HMAC_SHA1:		mac = Mac.getInstance( "HmacSHA1", Crypto.getStaticProviderName()); break;
			case KMIP.ALGORITHM_HMAC_SHA256:		mac = Mac.getInstance( "HmacSHA256", Crypto.getStaticProviderName()); break;
			case KMIP.ALGORITHM_HMAC_SHA512:	mac = Mac.getInstance( "HmacSHA512", Crypto.getStaticProviderName()); break;
			case KMIP.ALGORITHM_HMAC_MD5:	mac = Mac.getInstance( "HmacMD5", Crypto.getStaticProviderName()); break;
			default: break;
		}
		if( mac != null)
		{
			mac.init( key);
			mac.update( keyMaterial);
			return mac.doFinal();
		}
		else
		{
			throw new KMIPException( KMIP.REASON_CRYPTOGRAPHIC_FAILURE, 
				"The requested MAC/Signature algorithm is not supported");
		}
	}

	/**
	 * Turns encoded key bytes into a JCE key by object type: symmetric keys take the raw octets,
	 * public keys must be X.509 and private keys PKCS#8, using the algorithm name from the key
	 * block; other types throw KMIPException.
	 */
	public Key getKey( int keyType, int algorithm, byte[] encoding) 
		throws NoSuchAlgorithmException, InvalidKeySpecException, KMIPException, 
			NoSuchProviderException 
	{
		String algorithmString = Utilities.getCryptoAlgorithm(algorithm); 
		switch( keyType)
		{
			case KMIP.OBJECT_TYPE_SYMMETRIC_KEY:
				return new SecretKeySpec( encoding, algorithmString);
			case KMIP.OBJECT_TYPE_PUBLIC_KEY:
				KeyFactory pubKf = KeyFactory.getInstance( algorithmString, Crypto.getStaticProviderName());
				X509EncodedKeySpec pubKeySpec = new X509EncodedKeySpec( encoding);
				return pubKf.generatePublic(pubKeySpec);
			case KMIP.OBJECT_TYPE_PRIVATE_KEY:
				KeyFactory privKf = KeyFactory.getInstance( algorithmString, Crypto.getStaticProviderName());
				PKCS8EncodedKeySpec privKeySpec = new PKCS8EncodedKeySpec( encoding);
				return privKf.generatePrivate(privKeySpec);
			default:
				throw new KMIPException( KMIP.REASON_CRYPTOGRAPHIC_FAILURE, 
					"Key type not supported: " + algorithmString);
		}
	}
	
	/**
	 * Returns the block size used for padding; currently 8 for every algorithm.
	 */
	public int getPaddingBlockSize ( int algorithm){
		// The padding block size is 8 for every algorithm, so pad extends data to multiples of 8
		// bytes.
		return 8;
		}
	
	
	
	
	/**
	 * Maps KMIP padding constants to JCE padding names, and passes null through. Values outside
	 * the five listed, such as zero or ANSI X9.23 padding, throw NoSuchPaddingException, which
	 * sends cipherProcess to its manual padding path.
	 */
	public String getPaddingMethod ( Integer paddingMethod) 
		throws NoSuchPaddingException
	{
		if( paddingMethod == null)
		{
			return null;
		}
		switch( paddingMethod)
		{
		    case KMIP.PADDING_NONE:
		    	return "NoPadding";
		    case KMIP.PADDING_PKCS5:
		    	return "PKCS5Padding";
		    case KMIP.PADDING_SSL3:
		    	return "SSL3Padding";
		    case KMIP.PADDING_ISO_10126:
		    	return "ISO10126Padding";
		    case KMIP.PADDING_PKCS1_V1_5: // PKCS1 v1.5
		    	return "PKCS1Padding";
		    default: throw new NoSuchPaddingException( "The padding method is not supported: " 
		                     + Utilities.getPaddingMethodAsString( paddingMethod.intValue()));
		}
	}
	
	/*
	 * Unwraps the key value of a wrapped key object and rebuilds the key
	 * from the decrypted key value.
	 */
	@Override
	public KMIPManagedObject unwrap( 
			KMIPManagedObject wrappedObject, 
			KMIPKey encryptionKey, 
			KMIPKey macSignatureKey, 
			KMIPKeyWrappingData keyWrappingData) 
	    throws IOException, IllegalBlockSizeException, BadPaddingException, InvalidKeySpecException, 
    		InvalidKeyException, InvalidAlgorithmParameterException, NoSuchAlgorithmException, 
    		NoSuchProviderException, NoSuchPaddingException, SignatureException, KMIPException, KMIPProxyException, DecoderException
    {
    	// Unwraps the key value of a symmetric, public, private or split key and returns a new key
    	// object. The key block must be wrapped; other object types throw
    	// IllegalArgumentException.
    	int objectType = wrappedObject.getObjectType();
    	byte[] ciphertext = null;
    	KMIPKeyBlock keyBlock = null;
    	switch (objectType)
    	{
    		case KMIP.OBJECT_TYPE_SYMMETRIC_KEY :
    		case KMIP.OBJECT_TYPE_PUBLIC_KEY :
    		case KMIP.OBJECT_TYPE_PRIVATE_KEY :
    		case KMIP.OBJECT_TYPE_SPLIT_KEY :
    		{
        	KMIPKey kmipKey = (KMIPKey) wrappedObject;
        	keyBlock = kmipKey.getKeyBlock();
        	// An unwrapped key block has no wrapped bytes to process, so it is refused with
        	// KMIPProxyException.
        	if(!keyBlock.isWrapped())
        	{
        		throw new KMIPProxyException(KMIPProxyException.INVALID_PARAMETERS, "Key value not wrapped");
        	}
        	// When the caller supplies no wrapping data, the data stored in the key block is used,
        	// including its IV and MAC/signature.
        	if(keyWrappingData == null)
        	{
        		keyWrappingData = keyBlock.getKeyWrappingData();
        	}
        	ciphertext = keyBlock.getWrappedKeyValue();
        	// The byte-level unwrap decrypts and verifies, and returns the TTLV bytes of the
        	// original Key Value structure.
        	byte[] plaintext = unwrap(ciphertext, encryptionKey, macSignatureKey, keyWrappingData);
        	// Rebuilds the key from the plaintext while keeping the format and compression
        	// settings of the old key block.
        	return reconstructKey(objectType, keyBlock, plaintext);
    		}
    		default : throw new IllegalArgumentException("Object type not supported, cannot unwrap: " + Utilities.intToHex(objectType));
    	}
    }

	/**
	 * Having decrypted the ciphertext, this method will reconstruct
	 * the key into a KMIPManagedObject. 
	 */
	protected KMIPKey reconstructKey(int objectType, KMIPKeyBlock keyBlock, byte[] plaintext) 
		throws KMIPException, IOException, DecoderException, KMIPProxyException
	{
    	// Decodes the plaintext as a TTLV Key Value structure and rebuilds the key around it. The
    	// decoded item must be a structure with the Key Value tag and at least one item. The new
    	// KMIPKeyValue takes its format and compression type from the original key block.
    	logger.debug("Entering KMIPCryptoImpl.reconstructKey"); //$NON-NLS-1$
    	switch (objectType)
    	{
    		case KMIP.OBJECT_TYPE_SYMMETRIC_KEY :
    		case KMIP.OBJECT_TYPE_PUBLIC_KEY :
    		case KMIP.OBJECT_TYPE_PRIVATE_KEY :
    		case KMIP.OBJECT_TYPE_SPLIT_KEY :
        	// Uses the instance decoder, so replacing it with setDecoder changes how wrapped
        	// plaintext is parsed.
        	KMIPDataTypeObject unwrappedKeyValue  = 
        		decoder.decode(new ByteArrayInputStream(plaintext));
        	logger.debug("Decoded object tag = " + unwrappedKeyValue.getTag()); //$NON-NLS-1$
      	// A value that decodes to anything but a structure cannot be a Key Value, so it is
      	// refused.
      	if(unwrappedKeyValue.getType() != KMIPDataTypeObject.TYPE_STRUCTURE)
        	{
        		throw new IllegalArgumentException("Unwrapped blob not a structure: " + unwrappedKeyValue.toString());
        	}
        	// The tag check ties the plaintext to the Key Value structure that the object-level
        	// wrap encoded.
        	if(unwrappedKeyValue.getTag() != KMIP.TAG_KEY_VALUE) // Key Value tag
        	{
        		throw new IllegalArgumentException("Unwrapped blob not a KMIPKeyValue: " + unwrappedKeyValue.toString());
        	}
          KMIPDataStruct unwrappedStructure = unwrappedKeyValue.getDataStruct(KMIP.TAG_KEY_VALUE);
        	ArrayList<KMIPDataTypeObject> dataItems = unwrappedStructure.getValue();
        	if(dataItems == null)
        	{
        		throw new IllegalArgumentException(KMIPText.getErrorStructureIsNull("KMIPText.FIELD_KEY_VALUE"));
        	}
        	int size = dataItems.size();
        	// An empty structure carries no key material, so it is refused before a KMIPKeyValue
        	// is built.
        	if(size == 0)
        	{
        		throw new KMIPProxyException(
        				KMIPProxyException.INVALID_PARAMETERS,  
					KMIPText.getErrorStructureIsEmpty("KMIPText.FIELD_KEY_VALUE"));
        	}
          ParsingContext context = null;
        	// All items from index 0 to size are handed to KMIPKeyValue, including any attributes
        	// that wrap placed inside the structure; no parsing context is given.
        	KMIPKeyValue keyValue = new KMIPKeyValue(context, dataItems, 0, size, keyBlock.getKeyFormatType(), keyBlock.getKeyCompressionType());
        	// The new block is built from the original one plus the decrypted key value.
        	KMIPKeyBlock newKeyBlock = new KMIPKeyBlock(keyBlock, keyValue);
        	return new KMIPKey(objectType, newKeyBlock);
        default : throw new IllegalArgumentException("Object type not supported, cannot unwrap: " + Utilities.intToHex(objectType));
		}
	}

	/**
	 * Wraps the key value of a key object, optionally including the given
	 * attributes in the wrapped key material.
	 */
	@Override
	public KMIPManagedObject wrap( KMIPManagedObject objectToWrap, KMIPKey encryptionKey, 
			KMIPKey macSignatureKey, KMIPKeyWrappingData keyWrappingData, KMIPAttribute[] attributes ) 
		throws IOException, NoSuchPaddingException, NoSuchAlgorithmException, 
			NoSuchProviderException, IllegalArgumentException, InvalidAlgorithmParameterException, 
			InvalidKeyException, InvalidKeySpecException, IllegalStateException, 
			IllegalBlockSizeException, BadPaddingException, SignatureException, KMIPException, EncoderException 
	{
    	// Wraps the key value of a symmetric, public, private or split key. Its Key Value
    	// structure, with any given attributes added, is TTLV-encoded and passed through the
    	// byte-level wrap. A new key block holding the ciphertext and the wrapping data is
    	// returned inside a new key object. Other object types throw IllegalArgumentException.
    	int objectType = objectToWrap.getObjectType();
    	byte[] 			plaintext  = null;
    	KMIPKeyBlock	keyBlock   = null;
    	
    	switch (objectType)
    	{
    		case KMIP.OBJECT_TYPE_SYMMETRIC_KEY :
    		case KMIP.OBJECT_TYPE_PUBLIC_KEY :
    		case KMIP.OBJECT_TYPE_PRIVATE_KEY :
    		case KMIP.OBJECT_TYPE_SPLIT_KEY :
	    		KMIPKey kmipKey = (KMIPKey) objectToWrap;
	    		keyBlock = kmipKey.getKeyBlock();
	    		// A key value that is already wrapped is only logged, and wrapping goes ahead.
	    		if(keyBlock.isWrapped())
	    		{
	    			logger.debug ( "Key value already wrapped" ); //$NON-NLS-1$
	    		}
	    		// Without caller-supplied wrapping data, the key block's own wrapping data decides
	    		// the method, keys and parameters.
	    		if(keyWrappingData == null)
	    		{
	    			keyWrappingData = keyBlock.getKeyWrappingData();
	    		}

	    		// The Key Value structure itself is wrapped, so the decrypted plaintext decodes
	    		// back into the tag that reconstructKey checks for.
	    		KMIPDataStruct keyMaterial = keyBlock.getKeyValue().getKMIPDataTypeObject();
	    		if( (attributes != null) && (attributes.length > 0) ) {
	    			logger.debug ( "Have some attributes to include in wrapped key");
	    		}
	    		else {
	    			logger.debug ( "Have no attributes to include in wrapped key");
	    		}
	    		if( (attributes != null) && (attributes.length > 0) )
	    		{
	    			// add the attributes to the key material
	    			for ( int i = 0; i < attributes.length; i++)
	    			{
	    				// Attributes become extra items of the Key Value structure, so they are
	    				// encrypted with the key and come back when reconstructKey builds the
	    				// KMIPKeyValue.
	    				keyMaterial.add( attributes[i].getAttributeStruct());
	    			}
	    		}
	    		
	    		if(keyMaterial == null)
	    		{
	    			throw new KMIPException(KMIP.REASON_INVALID_FIELD, KMIPText.getErrorFieldIsNull("KMIPText.FIELD_KEY_MATERIAL"));
	    		}
    		    // The TTLV encoding of the structure is the plaintext that the byte-level wrap
    		    // processes.
    		    plaintext = encoder.encode(keyMaterial);
	        	// The byte-level wrap may also write the MAC/signature and a generated IV into
	        	// keyWrappingData before it is stored in the new block.
	        	byte[] ciphertext = wrap(plaintext, encryptionKey, macSignatureKey, keyWrappingData);
  
        		switch (objectType)
        		{
        			case KMIP.OBJECT_TYPE_SYMMETRIC_KEY :
        			case KMIP.OBJECT_TYPE_PUBLIC_KEY :
        			case KMIP.OBJECT_TYPE_PRIVATE_KEY :
        			case KMIP.OBJECT_TYPE_SPLIT_KEY : 
        		     	// The wrapped block keeps the original block's settings and adds the
        		     	// ciphertext and the updated wrapping data.
        		     	KMIPKeyBlock wrappedKeyBlock = new KMIPKeyBlock(keyBlock, ciphertext, keyWrappingData);
        			    KMIPKey wrappedKey = new KMIPKey(objectType, wrappedKeyBlock);
        			    //Make sure the unique id, if set, is propagated to the returned object.
        			    //The caller may use this to set the id(s) of the stored managed object(s)
        			    String uniqueIdentifier = objectToWrap.getUniqueIdentifier();
        			    // The unique identifier is copied only when one is set on the source
        			    // object.
        			    if(uniqueIdentifier != null)
        			    {
        			    	wrappedKey.setUniqueIdentifier(uniqueIdentifier);
        			    }
        			    return wrappedKey;
        			default : throw new IllegalArgumentException(MessageFormat.format("Object type not supported, cannot wrap: {0}", Utilities.intToHex(objectType)));
    		    }
    		default : throw new IllegalArgumentException(MessageFormat.format("Object type not supported, cannot wrap: {0}", Utilities.intToHex(objectType)));
    	}
	}

	@Override
	public byte[] pad(byte[] b, int paddingMethod, int blockSize) 
		throws NoSuchPaddingException
	{
		byte[] padded;
		byte paddingLength;
		switch( paddingMethod)
		{
			// PKCS5 always adds between 1 and blockSize bytes, each holding the pad length. With a
			// block of 8, 13 bytes get three 0x03 bytes and 16 bytes get eight 0x08 bytes.
			case KMIP.PADDING_PKCS5:
				// If block empty, use one full block
				if( ( b == null) || ( b.length == 0))
				{
					// An empty input becomes one full block, so it ends in eight 0x08 bytes with a
					// block size of 8.
					padded = new byte[ blockSize];
				}
			// if size of array is evenly divisible by block size, then add a block of padding
			else if( ( b.length % blockSize) == 0)
			{
			  // Aligned input still gets a whole extra block, so unPad can always read the pad
			  // length from the last byte.
			  padded = new byte[ b.length + blockSize];
			}
			// otherwise, round to next block size
			else 
			{
				// Rounds up: 13 bytes with a block of 8 give 13 + (8 - 5) = 16.
				padded = new byte[ b.length + ( blockSize - ( b.length % blockSize))];
			}

			// copy over the previous array
			Utilities.copyOfByteArray(b, padded);

			// set the padding appropriately
			byte paddingBytes = ( byte)(padded.length - b.length);
				// Fills only the appended tail with the pad count, leaving the copied data alone.
				for( int i = b.length; i < padded.length; i++)
				{
					padded[i] = paddingBytes;
				}
				return padded;
			// SSL3 and ISO 10126 append random filler and end with a length byte. With a block of
			// 8, 13 bytes get two random bytes and 0x03, while 16 bytes get seven random bytes and
			// 0x08.
			case KMIP.PADDING_SSL3:
			case KMIP.PADDING_ISO_10126:
				// pad up to the next block boundary; a full block is added when already aligned
				paddingLength = (byte)(blockSize - (b.length % blockSize));
	
				// copy over the previous array
				padded = Utilities.copyOfByteArray(b, new byte[b.length + paddingLength]);
					
				// fill with random bytes, the last byte holds the padding length
	            if ( paddingLength > 1) 
	            {
	                // The filler comes from the instance Random set through setRandom, not from
	                // cipherSecureRandom.
	                byte[] randomBytes = new byte[paddingLength-1];
	                this.random.nextBytes(randomBytes);
	        		for(int i = 0; i < randomBytes.length; i++)
	        		{
	        			padded[ b.length+i] = randomBytes[i];
	        		}
	            }
	    		// The last byte holds the pad length that unPad reads back.
	    		padded[padded.length-1] = paddingLength;
	    		return padded;
			// Zero padding adds zero bytes only when the length is not a block multiple; 13 bytes
			// become 16.
			case KMIP.PADDING_ZEROS:
				if( ( b != null) && ( b.length != 0))
				{
					// round up to the next block size
					if( b.length % blockSize != 0)
					{
						padded = Utilities.copyOfByteArray(b, new byte [b.length + ( blockSize - ( b.length % blockSize))]);
						return padded;
					}
				}
				// Empty and aligned input is returned as the same array with nothing added.
				return b;
			// ANSI X9.23 adds zero bytes with a final length byte; 13 bytes with a block of 8 give
			// two zero bytes and 0x03.
			case KMIP.PADDING_ANSI_X9_23: // ANSI X9.23
				// zero bytes, the last byte holds the padding length
				paddingLength = (byte)(blockSize - (b.length % blockSize));
				padded = Utilities.copyOfByteArray(b, new byte[b.length + paddingLength]);
				// The appended bytes start as zero from the new array, so only the length byte
				// needs writing.
				padded[padded.length-1] = paddingLength;
				return padded;
			default: throw new NoSuchPaddingException( MessageFormat.format( "Padding scheme not supported: {0}", 
					Utilities.getEnumerationAsString( KMIP.TAG_PADDING_METHOD, paddingMethod)));
		}
	}
	
	/**
	 * The b byte array is assumed to have been padded.  The block size
	 * is not needed to remove the padding.
	 */
	@Override
	public byte[] unPad( byte[] b, int paddingMethod)
		throws BadPaddingException, NoSuchPaddingException
	{
		// Null or empty input is returned unchanged, whatever the padding method.
		if( ( b == null) || ( b.length == 0))
		{
			return b;
		}
		switch( paddingMethod)
		{
			// PKCS5 reads the pad count from the last byte, checks that the count is no larger
			// than the array and that the bytes before it hold the same value, then drops that
			// many bytes.
			case KMIP.PADDING_PKCS5:
				// take last byte to determine the number of bytes that 
				// were padded into the array
			    byte paddingByte = b[b.length-1];

                // pre-processing:  cannot unpad a byte array with more bytes padded than were present
                if( paddingByte > b.length)
                {
                    // A count larger than the whole array cannot come from pad, so it is reported
                    // as bad padding.
                    throw new BadPaddingException("Bad PKCS5, the number of padding bytes indicated was more than the length of the padded text");
                }

			    // if all padding in not the same, throw an exception
				for( int i = b.length - paddingByte; i < b.length-1; i++)
				{
					// Checks every padding byte before the last against the count; the last byte
					// is the count itself.
					if( b[i] != paddingByte)
					{
						throw new BadPaddingException("Bad PKCS5 padding, not all padding bytes were the same");
					}
				}
				// Keeps the leading bytes; for example, 16 bytes ending in three 0x03 give back
				// 13.
				byte[] unpadded = Utilities.mostSignificantBytes(b, null, b.length-paddingByte);
				return unpadded;
			// For SSL3 and ISO 10126 only the final length byte is trusted, because the filler is
			// random and has no fixed value to check.
			case KMIP.PADDING_SSL3:
			case KMIP.PADDING_ISO_10126:
				// take last byte to determine the number of bytes that 
				// were padded into the array
			    int paddingBytes = b[b.length-1];

                // pre-processing:  cannot unpad a byte array with more bytes padded than were present
                if( paddingBytes > b.length)
                {
                    throw new BadPaddingException( "Bad ISO10126, the number of padding bytes indicated was more than the length of the padded text");
                }

                // With ISO 10126 and more than two padding bytes, the filler bytes are compared
                // with the one just before the length byte; if all are equal a warning is logged,
                // but the padding is still removed.
                if( ( paddingBytes > 2) && ( paddingMethod == KMIP.PADDING_ISO_10126))
                {
                    // the padding bytes before the length byte should be random
                    boolean allEqual = true;
                	for( int i = 1; i < paddingBytes-1 && allEqual; i++)
                    {
                	   if( b[ ( b.length-2-i)] != b[ ( b.length-2)])
                	   {
                	       allEqual = false;
                	   }
                    }
                	if( allEqual)
                	{
                		logger.warn( "All paddingbytes are equal (should be random in ISO10126)");
                	}
                }
				// Drops the number of bytes named by the final length byte, counting the length
				// byte itself.
				unpadded = Utilities.mostSignificantBytes(b, null, b.length-paddingBytes);
				return unpadded;
			// Zero unpadding removes every trailing zero byte, so data that itself ends in zeros
			// loses them too; a last byte that is not zero leaves the array unchanged.
			case KMIP.PADDING_ZEROS:
				int i = b.length-2;
				if( b[b.length-1] != 0)
				{
					return b;
				}
				// Scans backwards for the last byte that is not zero; for example, [5, 0, 0, 0]
				// stops at index 0 and gives [5].
				for( ; i >= 0; i--)
				{
					if( b[i] != 0)
					{
					    break;
					}
				}
				if( i >= 0)
				{
					unpadded = Utilities.mostSignificantBytes(b, null, i+1);
				}
				else
				{
					// An all-zero input leaves i at -1 and gives an empty result.
					unpadded = new byte[0];
				}
				return unpadded;
			// ANSI X9.23 reads the count from the last byte and requires the bytes before it to be
			// zero before dropping them.
			case KMIP.PADDING_ANSI_X9_23: // ANSI X9.23
				paddingBytes = b[b.length-1];
				if( paddingBytes > b.length)
				{
					throw new BadPaddingException("Bad ANSI X9.23 padding, the number of padding bytes indicated was more than the length of the padded text");
				}
				// all padding bytes except the last must be zero
				for( int j = b.length - paddingBytes; j < b.length-1; j++)
				{
					// Every padding byte except the final length byte must be zero.
					if( b[j] != 0)
					{
						throw new BadPaddingException("Bad ANSI X9.23 padding, not all padding bytes (except for the last) were the zeros");
					}
				}
				// Drops the count of bytes, the length byte included; 16 bytes ending 00 00 03
				// give 13.
				unpadded = Utilities.mostSignificantBytes(b, null, b.length-paddingBytes);
				return unpadded;
			default: throw new NoSuchPaddingException( MessageFormat.format( "Padding scheme not supported: {0}", 
					Utilities.getEnumerationAsString( KMIP.TAG_CERTIFICATE_TYPE, paddingMethod)));
		}
	}
	
    /**
     * This method returns a zero'ed IV parameter (if AES or TripleDES) or
     * the null object (for all others)
     */
    public static IvParameterSpec getZeroIVParameterSpec( int algorithm, int keySize)
    {
        // AES gets a 16-byte zero IV, one full AES block.
        if( algorithm == KMIP.ALGORITHM_AES)
        {
            byte [] zeroIv = new byte [ 16]; 
            for( int i = 0; i < zeroIv.length; i++)
            {
                zeroIv[i] = ( byte) 0;
            }
            return new IvParameterSpec ( zeroIv);
        }
        if( algorithm == KMIP.ALGORITHM_3DES) // TripleDES
        {
            // The 3DES IV length is keySize / 24 bytes, so a 192-bit key gives the 8-byte DES
            // block.
            byte [] zeroIv = new byte [ keySize / 24]; 
            for( int i = 0; i < zeroIv.length; i++)
            {
                zeroIv[i] = ( byte) 0;
            }
            return new IvParameterSpec ( zeroIv);
        }
        // Other algorithms get no IV spec, and the cipher decides what to do at init.
        return null;
    }
	
	/**
	 * Encrypts data with a DES, 3DES or AES key in one of six standard modes, using the given IV
	 * or, if none, the zero IV from getZeroIVParameterSpec. Missing parameters default to CBC and
	 * no padding. Unlike the instance kmipEncrypt, it offers no NIST key wrap or RSA path and does
	 * not use a KMIPKeyWrappingData.
	 */
	public static byte[] kmipEncrypt(byte[] data, KMIPKey encryptionKey, 
			CryptographicParametersv12 cryptoParameters, byte[] iv) 
    	throws NoSuchPaddingException, NoSuchAlgorithmException, NoSuchProviderException, 
			IllegalArgumentException, InvalidKeyException, InvalidAlgorithmParameterException, 
			IllegalBlockSizeException, BadPaddingException, IllegalStateException, KMIPException
	{
		// The algorithm, format and raw octets all come from the encryption key's block; the key
		// material must be a plain octet string.
		int keyAlgorithm = encryptionKey.getKeyBlock().getCryptographicAlgorithm();
		int keyFormatType = encryptionKey.getKeyBlock().getKeyFormatType();
		byte[] keyEncoded = ((KMIPDataOctetString)encryptionKey.getKeyBlock().getKeyValue().getkeyMaterial()).getValue();
		
		Integer blockCipherMode = null;
		Integer paddingMethod = null;
    	if(cryptoParameters != null)
    	{
			blockCipherMode = cryptoParameters.getBlockCipherMode();
			paddingMethod = cryptoParameters.getPaddingMethod();
		}
    	// With no padding, the data length must already fit the cipher's block size for CBC and
    	// ECB.
    	if(paddingMethod == null)
    	{
			logger.debug("padding method is null. setting to NONE"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			paddingMethod = KMIP.PADDING_NONE;    		
    	}
    	// CBC is the default mode, so a null mode never reaches getCipher, which would reject it
    	// for AES.
    	if(blockCipherMode == null)
    	{
			logger.debug("block cipher mode is null. setting to CBC"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			blockCipherMode = KMIP.BLOCK_CIPHER_MODE_CBC;
    	}
    	
		switch (keyFormatType) 
		{
			case KMIP.KEY_FORMAT_TYPE_RAW :
			case KMIP.KEY_FORMAT_TYPE_PKCS1 :
			case KMIP.KEY_FORMAT_TYPE_PKCS8 :
			case KMIP.KEY_FORMAT_TYPE_X509 :
				byte[] ciphertext = null;
				switch (keyAlgorithm)
				{
					case KMIP.ALGORITHM_DES:
					case KMIP.ALGORITHM_3DES:
					case KMIP.ALGORITHM_AES:
						// The mode is an Integer; it is known to be non-null here because of the
						// CBC default set above.
						switch (blockCipherMode)
						{
							case KMIP.BLOCK_CIPHER_MODE_CBC:
							case KMIP.BLOCK_CIPHER_MODE_ECB:
							case KMIP.BLOCK_CIPHER_MODE_PCBC:
							case KMIP.BLOCK_CIPHER_MODE_CFB:
							case KMIP.BLOCK_CIPHER_MODE_OFB:
							case KMIP.BLOCK_CIPHER_MODE_CTR:
								// Calls the static cipherProcess, which takes the IV directly and
								// writes nothing back.
								ciphertext = cipherProcess(
										    Cipher.ENCRYPT_MODE, 	// encryption mode
											keyAlgorithm, // algorithm
											blockCipherMode, // cipherMode
											paddingMethod, 	// padding method
											keyEncoded, 	// kekEncoded
											data, 	// bytes
											iv // IV
										);
								break;
							default :
								throw new KMIPException( KMIP.REASON_OPERATION_NOT_SUPPORTED, 
										MessageFormat.format("KmipCryptoImpl.5", Utilities.getCryptoAlgorithm(keyAlgorithm), Utilities.getBlockCipherMode(blockCipherMode)));
							}
					break;
					default : 
						throw new KMIPException( KMIP.REASON_OPERATION_NOT_SUPPORTED, 
								MessageFormat.format("KmipCryptoImpl.1", Utilities.getCryptoAlgorithm(keyAlgorithm)));
				}
				return ciphertext;
			default :
				throw new KMIPException(KMIP.REASON_FEATURE_NOT_SUPPORTED, 
					MessageFormat.format("The key value type of the encryption key is not supported: {0}", keyFormatType));
		}
	}
	
	/**
	 * Static counterpart of the instance cipherProcess. The IV is passed in instead of read from
	 * wrapping data, and a null IV means a zero IV from getZeroIVParameterSpec. A temporary
	 * instance supplies getCipher, pad and unPad, so padding filler comes from a fresh Random
	 * rather than any configured one. No SecureRandom is passed to init, and the IV is not
	 * returned.
	 */
	public static byte[] cipherProcess( int mode, int algorithm, Integer blockCipherMode, Integer paddingMethod, 
			byte[] key, byte[] data, byte[] initializationVector) 
		throws NoSuchAlgorithmException, KMIPException, NoSuchPaddingException, 
			InvalidKeyException, InvalidAlgorithmParameterException, 
			IllegalBlockSizeException, BadPaddingException, NoSuchProviderException 
	{
		// make a temporary crypto
		KMIPCryptoImpl crypto = new KMIPCryptoImpl();
		// The static getCryptoAlgorithm turns 3DES into DESede, the name the JCE key spec uses for
		// triple DES.
		String sKeyAlgorithmString = getCryptoAlgorithm(algorithm);
		byte[] bytesIn = data;
		// get the cipher instance for the data
		Cipher cipher = null;
		boolean manualPadding = false; // exception cases create contingency to apply padding manually
		try
		{
			// A null padding method becomes none before getCipher runs, which satisfies AES's need
			// for both mode and padding.
			if(paddingMethod == null)
			{
				paddingMethod = KMIP.PADDING_NONE;
			}
			cipher = crypto.getCipher( mode, algorithm, blockCipherMode, paddingMethod);
		}
		catch (NoSuchPaddingException e)
		{
			if(paddingMethod==null)
			{
				throw new KMIPException ( KMIP.REASON_CRYPTOGRAPHIC_FAILURE, 
					"No Padding Method specified and algorithm requires a padding method");
			}
			// Falls back to no padding so that the temporary instance's pad and unPad can add and
			// remove the padding by hand.
			cipher = crypto.getCipher( mode, algorithm, blockCipherMode, KMIP.PADDING_NONE);
			manualPadding = true;

			// pad the data manually
			if( mode == Cipher.ENCRYPT_MODE)
	        {          
	        	// getPaddingBlockSize is 8 here as well, so manual padding extends data to
	        	// multiples of 8 bytes.
	        	int blockSize = crypto.getPaddingBlockSize(algorithm); // pad the output length to this size
	        	bytesIn    = crypto.pad(data, paddingMethod.intValue(), blockSize); // pad the data
	        }
		}
		logger.debug(MessageFormat.format( "Using Cipher Provider: {0}", cipher.getProvider().toString()));  //$NON-NLS-1$
		logger.debug(MessageFormat.format( "Using Cipher algorithm: {0}", cipher.getAlgorithm())); //$NON-NLS-1$
		//create key spec
		SecretKeySpec keySpec = new SecretKeySpec( key, sKeyAlgorithmString);
		IvParameterSpec ivSpec = null;
		if (initializationVector != null)
		{
			ivSpec = new IvParameterSpec(initializationVector);		
		}
		else
		{
			// A missing IV becomes all zeros for AES and 3DES; for example, AES gets 16 zero
			// bytes, so encryptor and decryptor agree without sharing an IV.
			ivSpec = KMIPCryptoImpl.getZeroIVParameterSpec(algorithm, key.length*8);
		}
		logger.debug(MessageFormat.format( "Max allowed key length: {0}", Cipher.getMaxAllowedKeyLength( Utilities.getCryptoAlgorithm(algorithm)))); //$NON-NLS-1$
		
		// init cipher and do final crypto operation
		cipher.init( mode, keySpec, ivSpec);

		// The static path runs one doFinal and leaves the IV with the caller, who has to reuse it
		// to decrypt.
		byte[] bytesOut = cipher.doFinal( bytesIn);

		// unpad if the cipher didn't know about padding but the KMIP should have the padding 
		if( ( mode == Cipher.DECRYPT_MODE) && ( manualPadding) )
		{
			// Manual padding is removed only on decryption, mirroring the pad step done before
			// encryption.
			bytesOut = crypto.unPad(bytesOut, paddingMethod.intValue());
		}
				
		return bytesOut;
	}
	
	private static String getCryptoAlgorithm(int algorithm)
	{
		String algo = Utilities.getCryptoAlgorithm(algorithm);
		// Only the 3DES name is changed; every other name from Utilities.getCryptoAlgorithm is
		// used as is.
		if(algo!=null && algo.equals("3DES"))
			return "DESede";
		
		return algo;
	}
	
	/**
	 * Decrypts with a symmetric key in raw or transparent-symmetric format through the static
	 * cipherProcess. It uses the same CBC and no-padding defaults and the zero-IV rule as the
	 * static kmipEncrypt, so it reverses that method when given the same parameters and IV. Other
	 * key types and formats throw KMIPException.
	 */
	public static byte[] kmipDecrypt(byte[] ciphertext, KMIPKey decryptionKey,
			CryptographicParametersv12 cryptoParameters, byte[] iv) throws NoSuchAlgorithmException, 
			NoSuchProviderException, NoSuchPaddingException, InvalidKeyException, 
			BadPaddingException, InvalidAlgorithmParameterException, IllegalBlockSizeException, KMIPException, InvalidKeySpecException {
		
		int keyType = decryptionKey.getObjectType();
		Integer blockCipherMode = null;
		Integer paddingMethod = null;
    	// Null parameters are allowed here; the mode and padding then default below.
    	if(cryptoParameters != null)
    	{
			blockCipherMode = cryptoParameters.getBlockCipherMode();
			paddingMethod = cryptoParameters.getPaddingMethod();
		}
    	if(paddingMethod == null)
    	{
			logger.debug("padding method is null. setting to NONE"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			paddingMethod = KMIP.PADDING_NONE;    		
    	}
    	if(blockCipherMode == null)
    	{
			logger.debug("block cipher mode is null. setting to CBC"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			blockCipherMode = KMIP.BLOCK_CIPHER_MODE_CBC;
    	}

		int wrappingAlgorithm = decryptionKey.getKeyBlock().getCryptographicAlgorithm();
		int keyFormatType = decryptionKey.getKeyBlock().getKeyFormatType();
		byte[] kekEncoded = ((KMIPDataOctetString)decryptionKey.getKeyBlock().getKeyValue().getkeyMaterial()).getValue();
				
		byte[] plaintext = null;
		// Only symmetric keys are handled here; there is no RSA path in this static variant.
		switch (keyType) 
		{
			case KMIP.OBJECT_TYPE_SYMMETRIC_KEY :
				switch (keyFormatType) 
				{
					case KMIP.KEY_FORMAT_TYPE_RAW:
					case KMIP.KEY_FORMAT_TYPE_TRANSPARENT_SYMMETRIC_KEY:
						// Any decryption failure, including bad padding from a wrong key or IV, is
						// logged at debug level and rethrown as an unsupported-algorithm
						// KMIPException.
						try
						{							
							plaintext = cipherProcess(
									Cipher.DECRYPT_MODE, 	// the decryption mode
									wrappingAlgorithm, 	// the wrapping algorithm 
									blockCipherMode, 		// the block cipher mode 
									paddingMethod, 		// the padding method 
									kekEncoded, 	// the encryption key 
									ciphertext, 			// the ciphertext
									iv
								);
						}
						catch(Exception e)
						{
							logger.debug(e);
							throw new KMIPException(KMIP.REASON_OPERATION_NOT_SUPPORTED, 
								MessageFormat.format("The Wrapping Algorithm and/or Block Cipher Mode is not supported: {0}, {1}", 
									Utilities.getCryptoAlgorithm(wrappingAlgorithm), 
									Utilities.getBlockCipherMode(blockCipherMode)));
						}						
						break;
					default :
						throw new KMIPException( KMIP.REASON_FEATURE_NOT_SUPPORTED, 
							MessageFormat.format( "The key value type of the decryption key is not supported: {0}", keyFormatType));
				}
				break;		
			default :
				throw new KMIPException( KMIP.REASON_FEATURE_NOT_SUPPORTED, 
						MessageFormat.format( "The key type of the decryption key is not supported: {0}", keyType));
		}
		return plaintext;
	}
}
