package com.ibm.tklm.kmip.stub;

import com.ibm.tklm.kmip.KMIPClientIdentification;

import java.io.InputStream;

/**
 * The Stub interface
 */
public interface Stub {

	/**
	 * Process a request input stream and returns a response. This allows for the handling of every aspect of the
	 * communication after any transport level encryption or miscellaneous security information has been removed.
	 * 
	 * @param is
	 *            InputStream
	 * @param clientIdentificationInfo
	 *            clientIdentificationInfo
	 * @return byte[]
	 * @throws Exception
	 */
	public byte[] process(InputStream is, KMIPClientIdentification clientIdentificationInfo) throws Exception;
	
}
