/*
 * Routes payload parsing for operations whose 1.1 encoding differs, choosing the class by
 * operation code and the context's request flag. parsePayload claims Locate, Get Attributes, Add
 * Attribute, Delete Attribute and Query only when the context is exactly 1.1; everything else goes
 * to the superclass. parseUnrecognized handles Certify, Re-certify, Rekey Key Pair and Discover
 * Versions without any version check. Any other operation is logged and turned into an
 * operation-not-supported KMIPException.
 */
package com.ibm.tklm.kmip.parser;

import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.baseobjects.KMIPProtocolVersion;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.payloads.KMIPPayload;
import com.ibm.tklm.kmip.payloads.KMIPv11AddAttributeRequest;
import com.ibm.tklm.kmip.payloads.KMIPv11CertifyRequest;
import com.ibm.tklm.kmip.payloads.KMIPv11DeleteAttributeRequest;
import com.ibm.tklm.kmip.payloads.KMIPv11DiscoverVersionsRequest;
import com.ibm.tklm.kmip.payloads.KMIPv11DiscoverVersionsResponse;
import com.ibm.tklm.kmip.payloads.KMIPv11GetAttributesRequest;
import com.ibm.tklm.kmip.payloads.KMIPv11LocateRequest;
import com.ibm.tklm.kmip.payloads.KMIPv11QueryRequest;
import com.ibm.tklm.kmip.payloads.KMIPv11QueryResponse;
import com.ibm.tklm.kmip.payloads.KMIPv11RecertifyRequest;
import com.ibm.tklm.kmip.payloads.KMIPv11RekeyKeyPairRequest;
import com.ibm.tklm.kmip.payloads.KMIPv11RekeyKeyPairResponse;
import com.ibm.tklm.kmip.util.Utilities;
import com.ibm.tklm.server.api.kmip.KMIP;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Properties;

import org.apache.log4j.Logger;

public class KMIPv11DefaultPayloadParser extends KMIPDefaultPayloadParser {
	private static Logger logger = Logger.getLogger(KMIPv11DefaultPayloadParser.class.getName());
	
	public KMIPv11DefaultPayloadParser() {
	}
	
	@Override
	public void init(Properties props) {
		super.init(props);
	}
	
	@Override
	public KMIPPayload parsePayload(ParsingContext context, int operation, ArrayList<KMIPDataTypeObject> v, int index, int size) throws KMIPException {
		KMIPProtocolVersion ver = context.getVersion();
		// Exact match on major 1 and minor 1, unlike the at-or-above gate of the 1.1 attribute and
		// base-object parsers; a 1.2 context therefore skips this switch and reaches the
		// superclass directly.
		if ((ver.getMajor().intValue() == 1) && (ver.getMinor().intValue() == 1)) {
			boolean isRequest = context.getIsRequest();
		
			switch (operation) {
				case KMIP.OPERATION_LOCATE:
					if (isRequest) {
						return new KMIPv11LocateRequest(context, v, index, size);
					}
					// Responses for the four request-only operations break out here and are parsed
					// by the superclass.
					break;
				case KMIP.OPERATION_GET_ATTRIBUTES:
					if (isRequest) {
						return new KMIPv11GetAttributesRequest(context, v, index, size);
					}
					break;
				case KMIP.OPERATION_ADD_ATTRIBUTE:
					if (isRequest) {
						return new KMIPv11AddAttributeRequest(context, v, index, size);
					}
					break;
				case KMIP.OPERATION_DELETE_ATTRIBUTE:
					if (isRequest) {
						return new KMIPv11DeleteAttributeRequest(context, v, index, size);
					}
					break;
				// Query is the one operation in this switch with 1.1 classes for both request and
				// response, so it never falls through.
				case KMIP.OPERATION_QUERY:
					if (isRequest) {
						return new KMIPv11QueryRequest(context, v, index, size);
					} else {
						return new KMIPv11QueryResponse(context, v, index, size);
					}
			}
		}
		return super.parsePayload(context, operation, v, index, size);		
	}

	@Override
	public KMIPPayload parseUnrecognized(ParsingContext context, int operation, ArrayList<KMIPDataTypeObject> v, int index, int size) throws KMIPException {
		boolean isRequest = context.getIsRequest();
		switch (operation) {
			case KMIP.OPERATION_CERTIFY:
				if (isRequest) {
					return new KMIPv11CertifyRequest(context, v, index, size);
				}
			case KMIP.OPERATION_RE_CERTIFY:
				if (isRequest) {
					return new KMIPv11RecertifyRequest(context, v, index, size);
				}
				break;				
			// Rekey Key Pair and Discover Versions build both directions, so neither can reach the
			// error below.
			case 29: // Rekey Key Pair
				if (isRequest) {
					return new KMIPv11RekeyKeyPairRequest(context, v, index, size);
				} else {
					return new KMIPv11RekeyKeyPairResponse(context, v, index, size);
				}
			case 30: // Discover Versions
				if (isRequest) {
					return new KMIPv11DiscoverVersionsRequest(context, v, index, size);
				} else {
					return new KMIPv11DiscoverVersionsResponse(context, v, index, size);
				}
		}
		// Reached by any unlisted operation and by a Re-certify response; the operation code is
		// logged in hex before the exception carries the not-supported reason to the caller.
		logger.error(MessageFormat.format("Error parsing payload, operation: {0}, isRequest: {1}",  Utilities.intToHex(operation), Boolean.valueOf(isRequest)));
		throw new KMIPException(KMIP.REASON_OPERATION_NOT_SUPPORTED, "Operation not supported");
	}
}
