/*
 * Wraps a TransportSpi and forwards every call to it unchanged, so callers work with one type
 * whatever transport sits underneath. The SPI comes either from a class name, loaded and
 * instantiated by reflection, or from an instance passed in directly. Transport keeps no state
 * beyond that SPI and enforces no call order of its own.
 */
package com.ibm.tklm.keyserver.ekm.transport;

import com.ibm.tklm.common.config.Config;
import com.ibm.tklm.common.exception.KLMException;

import java.io.IOException;

public class Transport 
{
	private TransportSpi spi;

	Transport(TransportSpi spi) 
	{
		this.spi = spi;
	}

	/**
	 * The named class must be loadable and have an accessible no-argument constructor. Lookup and
	 * instantiation failures are rethrown as KLMException with the original exception as cause. A
	 * class that is not a TransportSpi fails the cast with ClassCastException instead.
	 */
	public static Transport getInstance(String type) throws KLMException 
	{
		Class<?> className;
		try {
			className = Class.forName(type);
		} catch (ClassNotFoundException e) {
			throw (KLMException) new KLMException().initCause(e);
		}
		TransportSpi spi = null;
		try {
			spi = (TransportSpi) className.newInstance();
		} catch (InstantiationException e) {
			throw (KLMException) new KLMException().initCause(e);
		} catch (IllegalAccessException e) {
			throw (KLMException) new KLMException().initCause(e);
		}

		return new Transport(spi);
	}

	public static Transport getInstance(TransportSpi spi) 
	{
		return new Transport(spi);
	}

	public void init(Config config) throws KLMException 
	{
		spi.init(config);
	}

	public void open() throws KLMException 
	{
		spi.open();
	}

	public int available() 
	{
		return spi.available();
	}

	public TransportMessage receive() throws KLMException, IOException 
	{
		return spi.receive();
	}

	public void send(TransportMessage msg) throws IOException 
	{
		spi.send(msg);
	}

	public void close() throws IOException 
	{
		spi.close();
	}
        
        public boolean isClosed() 
        {
            return(spi.isClosed());
        }
        
        public String getType() {
            return(spi.getType());
        }

        public int getPort() {
            return(spi.getPort());
        }

        public String getInetAddress() {
            return(spi.getInetAddress().toString());
        }
        

}
