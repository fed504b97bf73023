// Stand-in for the vendor JDK's com.ibm.security.util.DerValue: one DER tag-length-value; getData() is the
// content as one stateful stream that callers read field after field.
package com.ibm.security.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class DerValue {

	public static final byte tag_Boolean = 0x01;
	public static final byte tag_Integer = 0x02;
	public static final byte tag_OctetString = 0x04;
	public static final byte tag_Null = 0x05;
	public static final byte tag_ObjectId = 0x06;
	public static final byte tag_GeneralString = 0x1B;
	public static final byte tag_UtcTime = 0x17;
	public static final byte tag_Sequence = 0x30;
	public static final byte tag_Set = 0x31;

	private final byte tag;
	private final byte[] value;
	private DerInputStream data;

	/** A value with the given tag whose content octets are {@code value} as given. */
	public DerValue(byte tag, byte[] value) {
		this.tag = tag;
		this.value = (value == null) ? new byte[0] : value.clone();
	}

	/** Parses one complete encoding. */
	public DerValue(byte[] encoding) throws IOException {
		this(new DerInputStream(encoding).getDerValue());
	}

	/** Reads one encoding from the stream. */
	public DerValue(InputStream in) throws IOException {
		this(readFrom(in));
	}

	private DerValue(DerValue other) {
		this.tag = other.tag;
		this.value = other.value;
	}

	private static DerValue readFrom(InputStream in) throws IOException {
		int t = in.read();
		if (t < 0)
			throw new IOException("no DER data");
		int len = readLength(in);
		byte[] content = in.readNBytes(len);
		if (content.length != len)
			throw new IOException("short DER data");
		return new DerValue((byte) t, content);
	}

	static int readLength(InputStream in) throws IOException {
		int b = in.read();
		if (b < 0)
			throw new IOException("no DER length");
		if (b < 0x80)
			return b;
		int n = b & 0x7f;
		if (n == 0 || n > 4)
			throw new IOException("unsupported DER length");
		int len = 0;
		for (int i = 0; i < n; i++) {
			int x = in.read();
			if (x < 0)
				throw new IOException("short DER length");
			len = (len << 8) | x;
		}
		if (len < 0)
			throw new IOException("bad DER length");
		return len;
	}

	/** The content octets, as a stream that keeps its position between calls. */
	public DerInputStream getData() {
		if (data == null)
			data = new DerInputStream(value, 0);
		return data;
	}

	public byte getTag() {
		return tag;
	}

	public boolean getBoolean() throws IOException {
		if (tag != tag_Boolean)
			throw new IOException("DerValue.getBoolean, not a BOOLEAN " + tag);
		if (value.length != 1)
			throw new IOException("DerValue.getBoolean, invalid length " + value.length);
		return value[0] != 0;
	}

	byte[] content() {
		return value;
	}

	public byte[] toByteArray() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream(value.length + 6);
		out.write(tag);
		writeLength(out, value.length);
		out.write(value);
		return out.toByteArray();
	}

	static void writeLength(ByteArrayOutputStream out, int len) {
		if (len < 0x80) {
			out.write(len);
		} else if (len < 0x100) {
			out.write(0x81);
			out.write(len);
		} else if (len < 0x10000) {
			out.write(0x82);
			out.write(len >> 8);
			out.write(len);
		} else if (len < 0x1000000) {
			out.write(0x83);
			out.write(len >> 16);
			out.write(len >> 8);
			out.write(len);
		} else {
			out.write(0x84);
			out.write(len >> 24);
			out.write(len >> 16);
			out.write(len >> 8);
			out.write(len);
		}
	}
}
