/*
 * Pushes one new cryptographic object from this server to a KMIP client over TLS. push builds a
 * fresh TLS context from the outbound key and trust managers and opens an SSL transport to the
 * given address and port. It wires a TTLV encoder and decoder into a server-to-client proxy,
 * converts the object to its KMIP form through KMIPService and sends it with put.
 */
package com.ibm.tklm.kmip.adapter;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.keystore.SKLMKMIPOutboundKeyManager;
import com.ibm.tklm.common.keystore.SKLMKMIPOutboundTrustManager;
import com.ibm.tklm.common.vobjects.kmip.KMIPObject;
import com.ibm.tklm.kmip.decoder.TTLVDecoder;
import com.ibm.tklm.kmip.encoder.TTLVEncoder;
import com.ibm.tklm.kmip.managedobjects.KMIPManagedObject;
import com.ibm.tklm.kmip.proxy.KMIPServerToClientProxy;
import com.ibm.tklm.kmip.transport.SSLTransport;
import com.ibm.tklm.server.api.kmip.KMIP;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

public class OutboundKMIPService {
	
	private final String CLASS_NAME = getClass().getCanonicalName();
	protected static KMSDebug debug = KMSDebug.getInstance();
	
	public boolean push(Integer type, String uuid, KMIPObject cryptoObj,
			String clientIPAddress, Integer clientPort) throws KLMException {
		debug.entry("klmapi", CLASS_NAME, "push");
		try
       	{
			// Only PUT_NEW is allowed; this exception is caught below and rewrapped like any other
			// failure.
			if (type.intValue() != KMIP.PUT_NEW)
				throw new KLMException("Push operation other than NEW is not supported");

			SSLContext sslContext = SSLContext.getInstance("TLS", "IBMJSSE2");
			// A new context is built on every call, so the key and trust managers are fetched
			// again for each push. The null random source lets JSSE use its default.
			sslContext.init(new KeyManager[]{ SKLMKMIPOutboundKeyManager.getNewInstance()},
											 new TrustManager[]{ SKLMKMIPOutboundTrustManager.getNewInstance()},
											 null);
			SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();
			
			debug.trace("klmapi", CLASS_NAME, "push", "Trying to connect on host: " + clientIPAddress + " port: " + clientPort);
			
			SSLTransport transport = new SSLTransport(sslSocketFactory, clientIPAddress, clientPort);
			// Set up the TTLV encoder/decoder
			KMIPServerToClientProxy proxy = new KMIPServerToClientProxy();
			proxy.setDecoder(new TTLVDecoder());
			proxy.setEncoder(new TTLVEncoder());
			proxy.setTransport(transport);
			KMIPService service = new KMIPService();
			KMIPManagedObject co = service.getKMIPRepresentation(cryptoObj, uuid, null, null, null);
			// The exit trace is written before the put, so it is logged even when the put then
			// fails.
			debug.exit("klmapi", CLASS_NAME, "push");
			return proxy.put(uuid, type, null, co, null);
       	}
       	catch(Exception e)
       	{
       		// Every failure, including the unsupported-type check above, leaves as a KLMException
       		// that wraps the cause.
       		debug.trace("klmapi", CLASS_NAME, "push", "Push operation failed!");
       		throw new KLMException(e);
       	}
	}
}
