// Stand-in for the vendor JDK's com.ibm.security.certclient.util.PkString: string helpers.
package com.ibm.security.certclient.util;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public final class PkString {

	private PkString() {
	}

	/** Splits s at any of the delimiter characters, dropping empty pieces. */
	public static String[] split(String s, String delims) {
		List<String> out = new ArrayList<String>();
		StringTokenizer st = new StringTokenizer(s, delims);
		while (st.hasMoreTokens())
			out.add(st.nextToken());
		return out.toArray(new String[0]);
	}
}
