// Stand-in for com.ibm.misc.BASE64Encoder (the JDK-internal Base64 character encoder): 57 bytes
// (76 characters) per line over java.util.Base64; encode() ends no final partial line,
// encodeBuffer() always ends the last line.
package com.ibm.misc;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Base64;

public class BASE64Encoder {

	private static final int BYTES_PER_LINE = 57;

	public BASE64Encoder() {
	}

	public String encode(byte[] b) {
		return encode(b, false);
	}

	public String encodeBuffer(byte[] b) {
		return encode(b, true);
	}

	public void encodeBuffer(byte[] b, OutputStream out) throws IOException {
		out.write(encode(b, true).getBytes("8859_1"));
		out.flush();
	}

	private static String encode(byte[] b, boolean endLastLine) {
		String nl = System.lineSeparator();
		StringBuilder sb = new StringBuilder();
		for (int off = 0; off < b.length; off += BYTES_PER_LINE) {
			int len = Math.min(BYTES_PER_LINE, b.length - off);
			sb.append(Base64.getEncoder().encodeToString(Arrays.copyOfRange(b, off, off + len)));
			if (len == BYTES_PER_LINE || endLastLine) {
				sb.append(nl);
			}
		}
		return sb.toString();
	}
}
