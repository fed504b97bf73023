/*
 * Declares a runnable server that the servlet configures from properties and wires with a
 * dispatcher and with encoder and decoder classes. The servlet then runs it on its own thread and
 * stops it through shutdown.
 */
package com.ibm.tklm.kmip.stub;

import com.ibm.tklm.kmip.KMIPDispatcherInterface;

import java.util.Properties;

public interface KMIPSSLServer extends Runnable {
	public void init( Properties props) throws Exception;

	public void setDispatcher(KMIPDispatcherInterface dispatcher);

	public KMIPDispatcherInterface getDispatcher();

	public void setEncoderClass(Class<?> encoderClass);

	public Class<?> getEncoderClass();

	public void setDecoderClass(Class<?> decoderClass);

	public Class<?> getDecoderClass();

	public void shutdown() throws Exception;
}
