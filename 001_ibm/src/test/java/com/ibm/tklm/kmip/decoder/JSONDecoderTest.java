package com.ibm.tklm.kmip.decoder;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import com.ibm.tklm.kmip.datastructures.KMIPDataBigInteger;
import com.ibm.tklm.kmip.encoder.JSONEncoder;
import com.ibm.tklm.kmip.util.Dialects;

class JSONDecoderTest {

	/** After a decode the decoder hands back the bytes of the message it read. */
	@Test
	void receivedBytesAreTheDecodedMessage() throws Exception {
		byte[] message = "{\"tag\":\"0x42006A\",\"type\":\"Integer\",\"value\":1}".getBytes(StandardCharsets.UTF_8);
		JSONDecoder decoder = new JSONDecoder();
		decoder.setContentLength(message.length);
		decoder.decode(new ByteArrayInputStream(message));

		assertArrayEquals(message, decoder.getReceivedBytes());
	}

	/** A Big Integer wider than eight bytes, encoded where numbers are asked for, decodes to its own value. */
	@Test
	void wideBigIntegerEncodedForNumbersKeepsItsValue() throws Exception {
		BigInteger value = BigInteger.ONE.shiftLeft(64).add(BigInteger.valueOf(5));
		byte[] message = new JSONEncoder().set(Dialects.BigIntegerFormat.NUMBER).encode(new KMIPDataBigInteger(0x420052, value));
		JSONDecoder decoder = new JSONDecoder();
		decoder.setContentLength(message.length);

		assertEquals(value, ((KMIPDataBigInteger) decoder.decode(new ByteArrayInputStream(message))).getBigInteger());
	}
}
