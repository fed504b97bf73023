/*
 * Sends a KMIP Cryptographic Parameters structure through the TTLV encoder and decoder and parses
 * it as the 1.2 class. It then writes the parsed object's data out and parses that again, checking
 * that block cipher mode, algorithm and the random IV flag survive both passes.
 */
package com.ibm.tklm.kmip.attributes;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;

import org.junit.jupiter.api.Test;

import com.ibm.tklm.kmip.datastructures.KMIPDataBoolean;
import com.ibm.tklm.kmip.datastructures.KMIPDataEnumeration;
import com.ibm.tklm.kmip.datastructures.KMIPDataStruct;
import com.ibm.tklm.kmip.decoder.TTLVDecoder;
import com.ibm.tklm.kmip.encoder.TTLVEncoder;
import com.ibm.tklm.server.api.kmip.KMIP;

class CryptographicParametersv12Test {

	/** The algorithm and random IV flag of a parsed 1.2 structure are read back and written out again. */
	@Test
	void algorithmAndRandomIvSurviveParseAndWrite() throws Exception {
		KMIPDataStruct s = new KMIPDataStruct(KMIP.TAG_CRYPTOGRAPHIC_PARAMETERS);
		s.add(new KMIPDataEnumeration(KMIP.TAG_BLOCK_CIPHER_MODE, 1));
		s.add(new KMIPDataEnumeration(KMIP.TAG_CRYPTOGRAPHIC_ALGORITHM, 3));
		// The boolean under this raw tag is the one that getRandomIV must read back as true.
		s.add(new KMIPDataBoolean(0x4200C5, true));

		// Both parses pass null as the first constructor argument.
		CryptographicParametersv12 parsed = new CryptographicParametersv12(null, roundTrip(s));
		assertEquals(Integer.valueOf(3), parsed.getCryptographicAlgorithm());
		assertEquals(Boolean.TRUE, parsed.getRandomIV());

		CryptographicParametersv12 again = new CryptographicParametersv12(null, roundTrip(parsed.getKMIPData()));
		assertEquals(Integer.valueOf(1), again.getBlockCipherMode());
		assertEquals(Integer.valueOf(3), again.getCryptographicAlgorithm());
		assertEquals(Boolean.TRUE, again.getRandomIV());
	}

	private static KMIPDataStruct roundTrip(KMIPDataStruct s) throws Exception {
		// The structure is encoded to bytes and decoded back, so each parse here reads a real byte
		// encoding; the cast holds because a structure went in.
		return (KMIPDataStruct) new TTLVDecoder().decode(new ByteArrayInputStream(new TTLVEncoder().encode(s)));
	}
}
