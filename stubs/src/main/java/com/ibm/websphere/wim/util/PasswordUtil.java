// Stand-in for the host's com.ibm.websphere.wim.util.PasswordUtil: a password as UTF-8 bytes.
package com.ibm.websphere.wim.util;

import java.nio.charset.StandardCharsets;

public final class PasswordUtil {

	private PasswordUtil() {
	}

	public static byte[] getByteArrayPassword(String pw) {
		return pw == null ? null : pw.getBytes(StandardCharsets.UTF_8);
	}
}
