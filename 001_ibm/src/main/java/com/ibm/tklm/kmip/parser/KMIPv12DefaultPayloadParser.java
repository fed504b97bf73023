/*
 * Dispatches payload parsing for 1.2 operations by operation code and the context's request flag,
 * ahead of the 1.1 and base parsers. RNG Retrieve and RNG Seed are matched first, for every
 * protocol version. The cryptographic operations, Query and Locate requests are matched only when
 * the context is exactly 1.2. Anything not returned here goes to the 1.1 parser, whose own
 * exact-1.1 check then fails for a 1.2 context, so such operations end in the base parser.
 */
package com.ibm.tklm.kmip.parser;

import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.baseobjects.KMIPProtocolVersion;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.payloads.KMIPMACRequest;
import com.ibm.tklm.kmip.payloads.KMIPMACResponse;
import com.ibm.tklm.kmip.payloads.KMIPMACVerifyRequest;
import com.ibm.tklm.kmip.payloads.KMIPMACVerifyResponse;
import com.ibm.tklm.kmip.payloads.KMIPPayload;
import com.ibm.tklm.kmip.payloads.KMIPRNGRetrieveRequest;
import com.ibm.tklm.kmip.payloads.KMIPRNGRetrieveResponse;
import com.ibm.tklm.kmip.payloads.KMIPRNGSeedRequest;
import com.ibm.tklm.kmip.payloads.KMIPRNGSeedResponse;
import com.ibm.tklm.kmip.payloads.KMIPSignRequest;
import com.ibm.tklm.kmip.payloads.KMIPSignResponse;
import com.ibm.tklm.kmip.payloads.KMIPSignatureVerifyRequest;
import com.ibm.tklm.kmip.payloads.KMIPSignatureVerifyResponse;
import com.ibm.tklm.kmip.payloads.KMIPv11LocateRequest;
import com.ibm.tklm.kmip.payloads.KMIPv12DecryptRequest;
import com.ibm.tklm.kmip.payloads.KMIPv12DecryptResponse;
import com.ibm.tklm.kmip.payloads.KMIPv12EncryptRequest;
import com.ibm.tklm.kmip.payloads.KMIPv12EncryptResponse;
import com.ibm.tklm.kmip.payloads.KMIPv12HashRequest;
import com.ibm.tklm.kmip.payloads.KMIPv12HashResponse;
import com.ibm.tklm.kmip.payloads.KMIPv12QueryRequest;
import com.ibm.tklm.kmip.payloads.KMIPv12QueryResponse;
import com.ibm.tklm.server.api.kmip.KMIP;

import java.util.ArrayList;
import java.util.Properties;

public class KMIPv12DefaultPayloadParser extends KMIPv11DefaultPayloadParser {
	public KMIPv12DefaultPayloadParser() {
	}
	
	@Override
	public void init(Properties props) {
		super.init(props);
	}
	
	@Override
	public KMIPPayload parsePayload(ParsingContext context, int operation, ArrayList<KMIPDataTypeObject> v, int index, int size) throws KMIPException {
		boolean isRequest = context.getIsRequest();
	
		// This switch runs before any version check, so codes 37 and 38 get these classes even on
		// a 1.1 or 1.3 context; every other code falls through to the version test.
		switch (operation) {
			case 37: // RNG Retrieve
				if (isRequest) {
					return new KMIPRNGRetrieveRequest(context, v, index, size);
				} else {
					return new KMIPRNGRetrieveResponse(context, v, index, size);
				}
			case 38: // RNG Seed
				if (isRequest) {
					return new KMIPRNGSeedRequest(context, v, index, size);
				} else {
					return new KMIPRNGSeedResponse(context, v, index, size);
				}
		}

		KMIPProtocolVersion ver = context.getVersion();
        // Exact 1.2 match. For example, a 1.3 context with operation 31 skips this switch, then
        // fails the 1.1 parser's exact-1.1 check too, and is handed to the base parser.
        if ((ver.getMajor().intValue() == 1) && (ver.getMinor().intValue() == 2)) {
            isRequest = context.getIsRequest();

            switch (operation) {
	            // Locate requests reuse the 1.1 request class; a Locate response breaks out and is
	            // passed up the chain.
	            case KMIP.OPERATION_LOCATE:
					if (isRequest) {
						return new KMIPv11LocateRequest(context, v, index, size);
	                }
	                break;				
                // Query has its own 1.2 request and response classes here, since a 1.2 context
                // cannot reach the 1.1 Query pair.
                case KMIP.OPERATION_QUERY:
                    if (isRequest) {
                        return new KMIPv12QueryRequest(context, v, index, size);
                    } else {
                        return new KMIPv12QueryResponse(context, v, index, size);
                    }
                // Codes 31 to 36 and 39 build both directions, so each returns here on a 1.2
                // context without reaching the superclass.
                case 31: // Encrypt
                    if (isRequest) {
                        return new KMIPv12EncryptRequest(context, v, index, size);
                    } else {
                        return new KMIPv12EncryptResponse(context, v, index, size);
                    }
                case 32: // Decrypt
                    if (isRequest) {
                        return new KMIPv12DecryptRequest(context, v, index, size);
                    } else {
                        return new KMIPv12DecryptResponse(context, v, index, size);
                    }
                case 33: // Sign
                    if (isRequest) {
                        return new KMIPSignRequest(context, v, index, size);
                    } else {
                        return new KMIPSignResponse(context, v, index, size);
                    }
                case 34: // Signature Verify
                    if (isRequest) {
                        return new KMIPSignatureVerifyRequest(context, v, index, size);
                    } else {
                        return new KMIPSignatureVerifyResponse(context, v, index, size);
                    }
                case 35: // MAC
                    if (isRequest) {
                        return new KMIPMACRequest(context, v, index, size);
                    } else {
                        return new KMIPMACResponse(context, v, index, size);
                    }
                case 36: // MAC Verify
                    if (isRequest) {
                        return new KMIPMACVerifyRequest(context, v, index, size);
                    } else {
                        return new KMIPMACVerifyResponse(context, v, index, size);
                    }
                case 39: // Hash
                    if (isRequest) {
                        return new KMIPv12HashRequest(context, v, index, size);
                    } else {
                        return new KMIPv12HashResponse(context, v, index, size);
                    }                    
            }
        }
        
		// Operations this layer leaves alone, such as Get Attributes, reach the 1.1 parser, which
		// for a 1.2 context defers straight to the base parser.
		return super.parsePayload(context, operation, v, index, size);		
	}
}
