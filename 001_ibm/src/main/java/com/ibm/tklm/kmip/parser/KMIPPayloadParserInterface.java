/*
 * Contract for payload parsers: init takes configuration properties, parsePayload builds the
 * payload for an operation code, and parseUnrecognized is the fallback the default implementation
 * calls from its default branch.
 */
package com.ibm.tklm.kmip.parser;

import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.payloads.KMIPPayload;

import java.util.ArrayList;
import java.util.Properties;

public interface KMIPPayloadParserInterface {
	public void init(Properties props);
	public KMIPPayload parsePayload(ParsingContext context, int operation,
			ArrayList<KMIPDataTypeObject> arrayList, int payloadArrayListIndex,
			int payloadArrayListSize) throws KMIPException;

	public KMIPPayload parseUnrecognized(ParsingContext context, int operation,
			ArrayList<KMIPDataTypeObject> arrayList, int payloadArrayListIndex,
			int payloadArrayListSize) throws KMIPException;
}
