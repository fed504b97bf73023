// Stand-in for the vendor JDK's com.ibm.security.certclient.util.PkBase64InputStream: reads Base64 text (PEM
// header/footer lines skipped) and yields the decoded bytes.
package com.ibm.security.certclient.util;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class PkBase64InputStream extends FilterInputStream {

	private ByteArrayInputStream decoded;

	public PkBase64InputStream(InputStream in) {
		super(in);
	}

	private ByteArrayInputStream decoded() throws IOException {
		if (decoded == null) {
			StringBuilder sb = new StringBuilder();
			BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.US_ASCII));
			String line;
			while ((line = r.readLine()) != null) {
				if (!line.startsWith("-----"))
					sb.append(line.trim());
			}
			try {
				decoded = new ByteArrayInputStream(Base64.getMimeDecoder().decode(sb.toString()));
			} catch (IllegalArgumentException e) {
				throw new IOException("bad Base64 data", e);
			}
		}
		return decoded;
	}

	@Override
	public int read() throws IOException {
		return decoded().read();
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		return decoded().read(b, off, len);
	}

	@Override
	public int available() throws IOException {
		return decoded().available();
	}

	@Override
	public long skip(long n) throws IOException {
		return decoded().skip(n);
	}

	@Override
	public boolean markSupported() {
		return false;
	}
}
