// Stand-in for the vendor JDK's com.ibm.security.cmp.RevPassphraseInfoValue (CMP revocation passphrase);
// compile-only: its one caller is not used by the program.
package com.ibm.security.cmp;

import com.ibm.security.crmf.EncryptedValue;

public class RevPassphraseInfoValue {

	private final EncryptedValue value;

	public RevPassphraseInfoValue(EncryptedValue v) {
		this.value = v;
	}

	public EncryptedValue getValue() {
		return value;
	}
}
