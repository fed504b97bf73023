package com.ibm.tklm.server.api.spi.impl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import javax.crypto.Cipher;

import org.junit.jupiter.api.Test;

class KMIPEncryptDecryptImplTest {

	@Test
	void aes256CbcWithoutIvDecryptsWhatItEncrypts() throws Exception {
		com.ibm.crypto.provider.IBMJCE.install();
		// 32 bytes is an AES-256 key; filled with 0 to 31 so it is the same every run.
		byte[] key = new byte[32];
		for (int i = 0; i < key.length; i++) {
			key[i] = (byte) i;
		}
		// Exactly 16 bytes, one AES block, because with no padding the input must be whole blocks.
		byte[] data = "sixteen byte msg".getBytes("UTF-8");
		// mode 1 = CBC, padding 1 = none, no IV given
		byte[] encrypted = KMIPEncryptDecryptImpl.cipherProcess(Cipher.ENCRYPT_MODE, "AES", 1, 1, key, data, null);
		byte[] decrypted = KMIPEncryptDecryptImpl.cipherProcess(Cipher.DECRYPT_MODE, "AES", 1, 1, key, encrypted, null);
		assertArrayEquals(data, decrypted);
	}
}
