package com.ibm.tklm.common.keystore;

/**
 * The trust manager the server uses as a KMIP client when it pushes objects to a device: the
 * device's certificate must lead to a certificate of the server trust store.
 */
public class SKLMKMIPOutboundTrustManager extends TKLMTrustManager {

	private SKLMKMIPOutboundTrustManager() {
		// A null trust store makes TKLMTrustManager read the server trust store at the first
		// check.
		super(null);
	}

	public static SKLMKMIPOutboundTrustManager getNewInstance() {
		return new SKLMKMIPOutboundTrustManager();
	}
}
