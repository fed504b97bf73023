// Stand-in for the vendor JDK's com.ibm.security.crmf.EncryptedValue (CRMF, RFC 4211): holds its fields only;
// the one caller (a CMP client) is not used by the program.
package com.ibm.security.crmf;

public class EncryptedValue {

	private final byte[] encValue;

	public EncryptedValue(Object intendedAlg, Object symmAlg, byte[] encSymmKey, Object keyAlg, byte[] valueHint, byte[] encValue) {
		this.encValue = encValue == null ? null : encValue.clone();
	}

	public byte[] getEncValue() {
		return encValue == null ? null : encValue.clone();
	}
}
