package com.ibm.tklm.kmip.parser;

import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.payloads.KMIPPayload;

import java.util.ArrayList;

/**
 * This class is used to parse the Payload portion of the 
 * request messages.
 *
 */
public abstract class KMIPPayloadParser {

	/**
	 * Same parameters as KMIPPayloadParserInterface.parsePayload: the index and size mark the
	 * payload slice within the list.
	 */
	public abstract KMIPPayload parsePayload(ParsingContext context, int operation,
			ArrayList<KMIPDataTypeObject> arrayList, int payloadArrayListIndex,
			int payloadArrayListSize) throws KMIPException;
}
