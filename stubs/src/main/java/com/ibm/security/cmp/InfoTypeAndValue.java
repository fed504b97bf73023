// Stand-in for the vendor JDK's com.ibm.security.cmp.InfoTypeAndValue (CMP general info); compile-only: its one
// caller is not used by the program.
package com.ibm.security.cmp;

import java.io.IOException;

public class InfoTypeAndValue {

	private final Object value;

	public InfoTypeAndValue(RevPassphraseInfoValue v) throws IOException {
		if (v == null)
			throw new IOException("no value");
		this.value = v;
	}

	public Object getValue() {
		return value;
	}
}
