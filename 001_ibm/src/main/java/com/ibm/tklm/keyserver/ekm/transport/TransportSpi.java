package com.ibm.tklm.keyserver.ekm.transport;

import com.ibm.tklm.common.config.Config;
import com.ibm.tklm.common.exception.KLMException;

import java.io.IOException;
import java.net.InetAddress;

/**
 * Service provider behind {@link Transport}: one kind of connection (plain TCP, SSL, ...) over
 * which framed messages are received and sent.
 */
public abstract class TransportSpi
{
	public abstract void init(Config config) throws KLMException;

	public abstract void open() throws KLMException;

	/** The number of bytes that can be read without blocking. */
	public abstract int available();

	public abstract TransportMessage receive() throws KLMException, IOException;

	/**
	 * Unlike receive, send declares only IOException, so every failure while sending surfaces as
	 * an I/O error.
	 */
	public abstract void send(TransportMessage msg) throws IOException;

	public abstract void close() throws IOException;

	public abstract boolean isClosed();

	/** The kind of transport, e.g. TCP or SSL. */
	public abstract String getType();

	public abstract int getPort();

	public abstract InetAddress getInetAddress();
}
