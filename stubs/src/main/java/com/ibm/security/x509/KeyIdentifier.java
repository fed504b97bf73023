// Stand-in for the vendor JDK's com.ibm.security.x509.KeyIdentifier: the octets of a key identifier.
package com.ibm.security.x509;

import java.util.Arrays;

public class KeyIdentifier {

	private final byte[] octets;

	public KeyIdentifier(byte[] id) {
		this.octets = id.clone();
	}

	public byte[] getIdentifier() {
		return octets.clone();
	}

	@Override
	public boolean equals(Object o) {
		return (o instanceof KeyIdentifier) && Arrays.equals(octets, ((KeyIdentifier) o).octets);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(octets);
	}
}
