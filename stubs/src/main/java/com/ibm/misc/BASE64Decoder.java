// Stand-in for com.ibm.misc.BASE64Decoder (the JDK-internal Base64 character decoder): decodes
// Base64 text, line breaks and white space ignored, over java.util.Base64.
package com.ibm.misc;

import java.io.IOException;
import java.util.Base64;

public class BASE64Decoder {

	public BASE64Decoder() {
	}

	public byte[] decodeBuffer(String s) throws IOException {
		try {
			return Base64.getMimeDecoder().decode(s);
		} catch (IllegalArgumentException e) {
			throw new IOException(e.getMessage(), e);
		}
	}
}
