package com.ibm.tklm.kmip.decoder;

import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;

import java.io.IOException;
import java.io.InputStream;

/**
 * Turns bytes from a stream into one KMIP value tree.
 */
public interface Decoder {

	/**
	 * Decodes a KMIP object from the given stream.
	 */
	public KMIPDataTypeObject decode(InputStream in) throws IOException, DecoderException;

	/*
	 * Returns the raw bytes received while decoding
	 */
	public byte[] getReceivedBytes();

}
