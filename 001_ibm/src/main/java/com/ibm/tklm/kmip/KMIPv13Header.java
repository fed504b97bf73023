/*
 * Adds a factory for a KMIP 1.3 request header; all parsing is inherited from KMIPv12Header.
 */
package com.ibm.tklm.kmip;

public class KMIPv13Header extends KMIPv12Header {

	public static KMIPv13Header createRequestHeaderv13() {
		KMIPv13Header header = new KMIPv13Header();
		header.protocolVersion = KMIPv13Config.PROTOCOL_VERSION_V13;
		header.setBatchCount(0);
		header.isRequest = true;
		return header;
	}

}
