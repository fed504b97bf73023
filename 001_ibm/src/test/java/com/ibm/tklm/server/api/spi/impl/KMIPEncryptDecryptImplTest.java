/*
 * Tests AES-CBC encryption at two levels: the static cipherProcess helper with a fixed key, and
 * the KMIP encrypt and decrypt operations on a key made by KMIPClientKey. Both use no padding on a
 * 16-byte message, which is one AES block, and give no IV. The second test checks that the
 * operation picks its own IV and returns it, that decrypting with that IV restores the data, and
 * that two encrypts with the same key get different IVs.
 */
package com.ibm.tklm.server.api.spi.impl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import javax.crypto.Cipher;

import org.junit.jupiter.api.Test;

import com.ibm.tklm.common.vobjects.kmip.EncryptResponse;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Parameters;
import com.ibm.tklm.server.api.KMIPUserSession;

class KMIPEncryptDecryptImplTest {

	@Test
	void aes256CbcWithoutIvDecryptsWhatItEncrypts() throws Exception {
		com.ibm.crypto.provider.IBMJCE.install();
		// A 32-byte key, so AES-256, filled with the bytes 0 to 31.
		byte[] key = new byte[32];
		for (int i = 0; i < key.length; i++) {
			key[i] = (byte) i;
		}
		// Exactly 16 bytes in UTF-8, one AES block, since unpadded CBC needs a whole number of
		// blocks.
		byte[] data = "sixteen byte msg".getBytes("UTF-8");
		// mode 1 = CBC, padding 1 = none, no IV given
		byte[] encrypted = KMIPEncryptDecryptImpl.cipherProcess(Cipher.ENCRYPT_MODE, "AES", 1, 1, key, data, null);
		// Decrypting with a null IV must return the original data, so both calls must end up using
		// the same IV.
		byte[] decrypted = KMIPEncryptDecryptImpl.cipherProcess(Cipher.DECRYPT_MODE, "AES", 1, 1, key, encrypted, null);
		assertArrayEquals(data, decrypted);
	}

	/** Each CBC Encrypt without an IV gets a random one, returned with the data, instead of an all-zero IV. */
	@Test
	void cbcEncryptWithoutIvReturnsTheRandomIvItUsed() throws Exception {
		KMIPClientKey clientKey = new KMIPClientKey("enc", "Encrypt_Decrypt");
		String keyUuid = clientKey.keyUuid;
		KMIPUserSession session = clientKey.session;
		byte[] data = "sixteen byte msg".getBytes("UTF-8");
		// Mode 1 and padding 1 match the cipherProcess test; the other parameter fields are null.
		Parameters cbc = new Parameters(new Parameters.ParametersValue(new Parameters.Mode(1), null, new Parameters.Padding(1), null, null, null));

		EncryptResponse res = new KMIPEncryptDecryptImpl().encrypt(keyUuid, cbc, data, null, session);

		assertNotNull(res.getIvCounterNonce());
		// 16 bytes, the AES block size.
		assertEquals(16, res.getIvCounterNonce().length);
		assertFalse(java.util.Arrays.equals(new byte[16], res.getIvCounterNonce()));
		// Decrypt is given the returned IV explicitly.
		assertArrayEquals(data, new KMIPEncryptDecryptImpl().decrypt(keyUuid, cbc, res.getData(), res.getIvCounterNonce(), session).getData());
		// Each Encrypt with the key gets its own IV
		assertFalse(java.util.Arrays.equals(res.getIvCounterNonce(), new KMIPEncryptDecryptImpl().encrypt(keyUuid, cbc, data, null, session).getIvCounterNonce()));
	}
}
