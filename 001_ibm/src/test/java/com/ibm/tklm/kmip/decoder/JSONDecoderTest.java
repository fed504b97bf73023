package com.ibm.tklm.kmip.decoder;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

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
}
