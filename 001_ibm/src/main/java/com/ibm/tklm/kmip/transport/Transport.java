/*
 * Contract for request transports: load settings from properties, send encoded request bytes and
 * get a stream with the reply, then close.
 */
package com.ibm.tklm.kmip.transport;

import com.ibm.tklm.kmip.proxy.KMIPProxyException;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.util.Properties;

public interface Transport {
	public void configure(Properties props);
	public InputStream invokeStream(byte[] out) throws MalformedURLException,
			IOException, UnknownHostException, KMIPProxyException, Exception;
	public void close() throws IOException;
}
