// Stand-in for the vendor JDK's com.ibm.security.x509.IPAddressName: an IPv4/IPv6 address as a subject alternative name.
package com.ibm.security.x509;

import java.io.IOException;

import org.bouncycastle.asn1.DEROctetString;

public class IPAddressName implements GeneralNameInterface {

	private final byte[] address;

	public IPAddressName(byte[] address) throws IOException {
		// Only 4- or 16-byte addresses pass here, while the vendor class also takes 8 and 32
		// bytes, an address followed by its mask.
		if (address == null || (address.length != 4 && address.length != 16))
			throw new IOException("IP address must be 4 or 16 bytes");
		this.address = address.clone();
	}

	public byte[] getBytes() {
		return address.clone();
	}

	public org.bouncycastle.asn1.x509.GeneralName toGeneralName() {
		return new org.bouncycastle.asn1.x509.GeneralName(org.bouncycastle.asn1.x509.GeneralName.iPAddress,
				new DEROctetString(address));
	}
}
