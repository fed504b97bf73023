// Stand-in for the vendor JDK's com.ibm.security.cmp.PKIMessage (CMP, RFC 4210); compile-only: its one caller
// is not used by the program, so protect() is not provided.
package com.ibm.security.cmp;

public class PKIMessage {

	private final PKIHeader header;
	private final int bodyType;

	public PKIMessage(PKIHeader header, int bodyType, Object body, Object protection, Object extraCerts) {
		// Body, protection and extraCerts are dropped in this stub.
		this.header = header;
		this.bodyType = bodyType;
	}

	public PKIHeader getHeader() {
		return header;
	}

	public PKIMessage protect(byte[] sharedSecret) throws Exception {
		throw new UnsupportedOperationException("CMP message protection is not provided by this stand-in");
	}
}
