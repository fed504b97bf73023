package com.ibm.tklm.kmip.encoder;

import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;

import java.io.IOException;

/**
 * Encoder
 * 
 * 
 * KMIP Encoder interface
 * 
 * All KMIP Encoder classes will provide this functionality.
 * 
 *
 */
public interface Encoder {
	
	/**
	 * Interface method - all Encoder classes must implement this method.
	 * @param v Input KMIPDataTypeObject class
	 * @return A byte array of the input KMIPDtataTypeObject class
	 * @throws IOException
	 * @throws EncoderException
	 */
	public byte[] encode(KMIPDataTypeObject v) throws IOException, EncoderException;
}
