// Stand-in for com.ibm.misc.HexDumpEncoder (the JDK-internal hex dump encoder): 16 bytes a line,
// "OFFS: " then hex bytes and an ASCII column; encode() leaves the ASCII column and line end off a
// final partial line, encodeBuffer() always writes them.
package com.ibm.misc;

public class HexDumpEncoder {

	private static final int BYTES_PER_LINE = 16;

	public HexDumpEncoder() {
	}

	public String encode(byte[] b) {
		return encode(b, false);
	}

	public String encodeBuffer(byte[] b) {
		return encode(b, true);
	}

	private static String encode(byte[] b, boolean endLastLine) {
		String nl = System.lineSeparator();
		StringBuilder sb = new StringBuilder();
		for (int off = 0; off < b.length; off += BYTES_PER_LINE) {
			int len = Math.min(BYTES_PER_LINE, b.length - off);
			sb.append(String.format("%04X: ", off & 0xFFFF));
			for (int i = 0; i < len; i++) {
				sb.append(String.format("%02X ", b[off + i] & 0xFF));
				if (i == 7) {
					sb.append("  ");
				}
			}
			if (len < BYTES_PER_LINE && !endLastLine) {
				break;
			}
			for (int i = len; i < BYTES_PER_LINE; i++) {
				sb.append("   ");
				if (i == 7) {
					sb.append("  ");
				}
			}
			sb.append(' ');
			for (int i = 0; i < len; i++) {
				byte c = b[off + i];
				sb.append(c < ' ' || c > 'z' ? '.' : (char) c);
			}
			sb.append(nl);
		}
		return sb.toString();
	}
}
