package com.ibm.tklm.kmip.util;

import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.attributes.KMIPAttribute;
import com.ibm.tklm.kmip.baseobjects.KMIPKeyWrappingData;
import com.ibm.tklm.kmip.baseobjects.KMIPTransparentKeyMaterial;
import com.ibm.tklm.kmip.decoder.DecoderException;
import com.ibm.tklm.kmip.encoder.EncoderException;
import com.ibm.tklm.kmip.managedobjects.KMIPKey;
import com.ibm.tklm.kmip.managedobjects.KMIPManagedObject;
import com.ibm.tklm.kmip.proxy.KMIPProxyException;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.util.Random;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * This is the crypto operation set used for KMIP key wrapping, padding and key format conversion.
 * The methods declare checked provider exceptions, so callers must handle failures from the
 * underlying JCA calls.
 */
public interface KMIPCrypto {

	/**
	 * Wrap the key of a managed object according to the wrapping data.
	 * @param managedObject whose key to wrap
	 * @param wrappingKey to use to wrap
	 * @param encryptionKey to use to encrypt
	 * @param wrappingData definition of how the key is wrapped
	 * @param attributes attributes of the managed object
	 * @return the wrapped managed object
	 */
	public KMIPManagedObject wrap(KMIPManagedObject managedObject, KMIPKey wrappingKey,
			KMIPKey encryptionKey, KMIPKeyWrappingData wrappingData, KMIPAttribute attributes[]) 
					throws IOException, NoSuchPaddingException,
					NoSuchAlgorithmException, NoSuchProviderException,
					IllegalArgumentException,
					InvalidAlgorithmParameterException, InvalidKeyException,
					InvalidKeySpecException, IllegalStateException,
					IllegalBlockSizeException, BadPaddingException,
					SignatureException, 
					KMIPException,
					EncoderException;

	/**
	 * Unwrap a Key that has been wrapped according to the spec
	 * @param wrappedObject whose key to unwrap
	 * @param unwrappingKey to use to unwrap 
	 * @param decryptionKey to use to decrypt the symmetric unwrapping key
	 * @param wrappingData definition of the spec to which the unwrapped
	 * raw key is wrapped 
	 * @return the unwrapped managed object
	 */
	public KMIPManagedObject unwrap(KMIPManagedObject wrappedObject, KMIPKey unwrappingKey, 
			KMIPKey decryptionKey, KMIPKeyWrappingData wrappingData ) 
					throws IOException, IllegalBlockSizeException, 
					BadPaddingException, InvalidKeySpecException, 
					InvalidKeyException, InvalidAlgorithmParameterException, 
					NoSuchAlgorithmException, NoSuchProviderException, 
					NoSuchPaddingException, SignatureException, 
					KMIPException, KMIPProxyException, DecoderException;

	/**
	 * Wrap raw key bytes according to the wrapping data.
	 * @param key the raw key bytes
	 * @param wrappingKey to use to wrap
	 * @param encryptionKey to use to encrypt
	 * @param wrappingData definition of how the key is wrapped
	 * @return the wrapped key bytes
	 */
	public byte[] wrap(byte[] key, KMIPKey wrappingKey,
			KMIPKey encryptionKey, KMIPKeyWrappingData wrappingData) 
					throws NoSuchPaddingException,
					NoSuchAlgorithmException, NoSuchProviderException,
					IllegalArgumentException,
					InvalidAlgorithmParameterException, InvalidKeyException,
					InvalidKeySpecException, IllegalStateException,
					IllegalBlockSizeException, BadPaddingException,
					SignatureException, 
					KMIPException;

	/**
	 * Unwrap a Key that has been wrapped according to the KMIP standard
	 * @param key the wrapped key bytes
	 * @param unwrappingKey to use to unwrap 
	 * @param decryptionKey to use to decrypt the symmetric unwrapping key
	 * @param wrappingData definition of the spec to which the unwrapped
	 * raw key is wrapped 
	 * @return the unwrapped key bytes
	 */
	public byte[] unwrap(byte[] key, KMIPKey unwrappingKey, 
			KMIPKey decryptionKey, KMIPKeyWrappingData wrappingData) 
					throws
					IllegalBlockSizeException, 
					BadPaddingException, InvalidKeySpecException, 
					InvalidKeyException, InvalidAlgorithmParameterException, 
					NoSuchAlgorithmException, NoSuchProviderException, 
					NoSuchPaddingException, SignatureException, 
					KMIPException;

	/**
	 * Method pad is used to pad the data according to a specific padding
	 * algorithm.
	 * 
	 * @param data
	 *            source data to pad
	 * @param paddingLength
	 *            length of the padded data
	 * @param type
	 *            type of the padding algorithm
	 * @return the padded data
	 * @throws NoSuchPaddingException 
	 */

	public byte[] pad(final byte[] data, final int paddingLength, final int type) throws NoSuchPaddingException;

	/**
	 * Method unPad is used to remove the padding from the data.
	 * 
	 * @param data
	 *            source data to un-pad
	 * @param length
	 *            length value used for the un-padding
	 * @return the un-padded data
	 * @throws BadPaddingException 
	 * @throws NoSuchPaddingException 
	 */
	public byte[] unPad(final byte[] data, final int length) throws BadPaddingException, NoSuchPaddingException;

	/**
	 * Sets a reusable random number generator.
	 */
	public void setRandom(Random rand);

	/**
	 * Sets a reusable cryptographically secure random number generator.
	 */
	public void setSecureRandom(SecureRandom rand);
	
	/**
	 * Returns the generator set through setSecureRandom.
	 */
	public SecureRandom getSecureRandom(); 

	/**
	 * Method deduceKey is used to find out the type of the key.
	 * 
	 * @param secretBytes the key bytes
	 * @return the key.
	 * @throws NoSuchProviderException 
	 * @throws InvalidKeySpecException 
	 */
	public Key deduceKey(final byte[] secretBytes) throws InvalidKeySpecException, NoSuchAlgorithmException, NoSuchProviderException;

	/**
	 * Produces a Key for the specified KMIPTransparentKeyMaterial
	 * @param keyMaterial the transparent key material
	 * @return the Key object
	 * @throws InvalidKeyException 
	 */
	public Key deduceKey(final KMIPTransparentKeyMaterial keyMaterial) throws InvalidKeyException;

	/**
	 * Produces PKCS1 bytes for the specified byte[]
	 * @param secretBytes the key bytes
	 * @return the byte[] containing the PKCS#1
	 * @throws InvalidKeyException if the specified secretBytes cannot be
	 * converted to PKCS#1
	 */
	public byte[] producePKCS1Bytes(byte[] secretBytes) throws InvalidKeyException;

	/**
	 * Produces PKCS1 bytes for the specified PrivateKey
	 * @param key the PrivateKey to convert.
	 * @return the byte[] containing the PKCS#1
	 * @throws InvalidKeyException 
	 */
	public byte[] producePKCS1Bytes(PrivateKey key) throws InvalidKeyException;

	/**
	 * Produces PKCS1 bytes for the specified PublicKey
	 * @param key the PublicKey to convert.
	 * @return the byte[] containing the PKCS#1
	 */
	public byte[] producePKCS1Bytes(PublicKey key) throws InvalidKeyException;

	
	/**
	 * Produces PKCS8 bytes for the specified byte[]
	 * @param secretBytes the key bytes
	 * @return the byte[] containing the PKCS#8
	 * @throws InvalidKeyException if the specified secretBytes cannot be
	 * converted to PKCS#8
	 */
	public byte[] producePKCS8Bytes(byte[] secretBytes) throws InvalidKeyException;

	/**
	 * Produces PKCS8 bytes for the specified PrivateKey
	 * @param key the PrivateKey to convert.
	 * @return the byte[] containing the PKCS#8
	 * @throws InvalidKeyException 
	 */
	public byte[] producePKCS8Bytes(PrivateKey key) throws InvalidKeyException;
	
	/**
	 * Produces X509 bytes for the specified byte[]
	 * @param secretBytes the key bytes
	 * @return the byte[] containing the X509Key
	 * @throws InvalidKeyException if the specified secretBytes cannot be
	 * converted to X509Key
	 */
	public byte[] produceX509Bytes(byte[] secretBytes) throws InvalidKeyException;

	/**
	 * Produces X509 bytes for the specified PublicKey
	 * @param key the PublicKey to convert.
	 * @return the byte[] containing the X509Key
	 * @throws InvalidKeyException 
	 */
	public byte[] produceX509Bytes(PublicKey key) throws InvalidKeyException;

	/**
	 * Converts key bytes to a KMIPTransparentKeyMaterial object
	 * @param bytes the key bytes
	 * @return the KMIPTransparentKeyMaterial container
	 * @throws InvalidKeyException
	 */
	public KMIPTransparentKeyMaterial produceTransparentKey(byte[] bytes) throws InvalidKeyException;
}
