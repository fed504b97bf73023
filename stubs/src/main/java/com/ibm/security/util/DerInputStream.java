// Stand-in for the vendor JDK's com.ibm.security.util.DerInputStream: reads DER values one after another.
package com.ibm.security.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.ASN1UTCTime;

public class DerInputStream {

	private final byte[] buf;
	private int pos;

	public DerInputStream(byte[] data) throws IOException {
		if (data == null)
			throw new IOException("no DER data");
		this.buf = data;
		this.pos = 0;
	}

	DerInputStream(byte[] data, int pos) {
		this.buf = data;
		this.pos = pos;
	}

	/** The tag of the next value, without consuming it. */
	public int peekByte() throws IOException {
		if (pos >= buf.length)
			throw new IOException("out of DER data");
		return buf[pos];
	}

	public DerValue getDerValue() throws IOException {
		if (pos >= buf.length)
			throw new IOException("out of DER data");
		ByteArrayInputStream in = new ByteArrayInputStream(buf, pos + 1, buf.length - pos - 1);
		byte tag = buf[pos];
		int before = in.available();
		int len = DerValue.readLength(in);
		int hdr = 1 + (before - in.available());
		if (len > in.available())
			throw new IOException("short DER data");
		byte[] content = new byte[len];
		System.arraycopy(buf, pos + hdr, content, 0, len);
		pos += hdr + len;
		return new DerValue(tag, content);
	}

	private byte[] getContent(byte expected, String what) throws IOException {
		if (peekByte() != expected)
			throw new IOException("DER input, not " + what + ", tag " + peekByte());
		return getDerValue().content();
	}

	public BigInteger getBigInteger() throws IOException {
		byte[] c = getContent(DerValue.tag_Integer, "an INTEGER");
		if (c.length == 0)
			throw new IOException("empty INTEGER");
		return new BigInteger(c);
	}

	public byte[] getOctetString() throws IOException {
		return getContent(DerValue.tag_OctetString, "an OCTET STRING");
	}

	public String getGeneralString() throws IOException {
		return new String(getContent(DerValue.tag_GeneralString, "a GeneralString"), StandardCharsets.ISO_8859_1);
	}

	public void getNull() throws IOException {
		if (getContent(DerValue.tag_Null, "NULL").length != 0)
			throw new IOException("NULL with content");
	}

	public Date getUTCTime() throws IOException {
		String s = new String(getContent(DerValue.tag_UtcTime, "a UTCTime"), StandardCharsets.US_ASCII);
		try {
			return new ASN1UTCTime(s).getAdjustedDate();
		} catch (IllegalArgumentException | ParseException e) {
			throw new IOException("bad UTCTime " + s, e);
		}
	}

	/** The members of a SET OF; startLen is only a size hint. */
	public DerValue[] getSet(int startLen) throws IOException {
		DerInputStream in = new DerInputStream(getContent(DerValue.tag_Set, "a SET"), 0);
		List<DerValue> out = new ArrayList<DerValue>(Math.max(startLen, 1));
		while (in.pos < in.buf.length)
			out.add(in.getDerValue());
		return out.toArray(new DerValue[0]);
	}
}
