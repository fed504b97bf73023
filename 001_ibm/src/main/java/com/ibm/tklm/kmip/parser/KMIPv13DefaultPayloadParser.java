/*
 * Picks the payload class for a KMIP 1.3 message and builds a request or response object from a
 * flat list of decoded items. parsePayload first asks the shared KMIPConfig whether the 1.3 parser
 * applies to this context. If it does, the operation code and the context's request flag choose
 * the concrete class, which parses the items from index up to size. Operations not listed here,
 * and messages for which the 1.3 parser is not selected, go to the v1.2 parser this class extends,
 * so the version chain is tried from newest to oldest.
 */
package com.ibm.tklm.kmip.parser;

import com.ibm.tklm.kmip.KMIPConfig;
import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPv13Config;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.payloads.KMIPPayload;
import com.ibm.tklm.kmip.payloads.KMIPv13DecryptRequest;
import com.ibm.tklm.kmip.payloads.KMIPv13DecryptResponse;
import com.ibm.tklm.kmip.payloads.KMIPv13EncryptRequest;
import com.ibm.tklm.kmip.payloads.KMIPv13EncryptResponse;
import com.ibm.tklm.kmip.payloads.KMIPv13HashRequest;
import com.ibm.tklm.kmip.payloads.KMIPv13HashResponse;
import com.ibm.tklm.kmip.payloads.KMIPv13LocateRequest;
import com.ibm.tklm.kmip.payloads.KMIPv13LocateResponse;
import com.ibm.tklm.kmip.payloads.KMIPv13MACRequest;
import com.ibm.tklm.kmip.payloads.KMIPv13MACResponse;
import com.ibm.tklm.kmip.payloads.KMIPv13MACVerifyRequest;
import com.ibm.tklm.kmip.payloads.KMIPv13MACVerifyResponse;
import com.ibm.tklm.kmip.payloads.KMIPv13QueryRequest;
import com.ibm.tklm.kmip.payloads.KMIPv13QueryResponse;
import com.ibm.tklm.kmip.payloads.KMIPv13SignRequest;
import com.ibm.tklm.kmip.payloads.KMIPv13SignResponse;
import com.ibm.tklm.kmip.payloads.KMIPv13SignatureVerifyRequest;
import com.ibm.tklm.kmip.payloads.KMIPv13SignatureVerifyResponse;
import com.ibm.tklm.server.api.kmip.KMIP;

import java.util.ArrayList;
import java.util.Properties;

import org.apache.log4j.Logger;

public class KMIPv13DefaultPayloadParser extends KMIPv12DefaultPayloadParser
{
	/**
	 * Static logger shared by all instances; here it only traces which operation is being parsed.
	 */
	private static Logger logger = Logger.getLogger(KMIPv13DefaultPayloadParser.class.getName());

	/**
	 * Adds no setup of its own; the properties pass straight to the v1.2 parser.
	 */
	public void init(Properties props)
	{
		super.init(props);
	}
	
	/**
	 * v holds the decoded items; the payload's items are those from position index up to, but not
	 * including, size, and the chosen constructor reads that range.
	 */
	public KMIPPayload parsePayload(ParsingContext context, int operation, ArrayList<KMIPDataTypeObject> v, int index, int size) throws KMIPException 
	{
		// When this check fails, no case below runs and the call goes to the superclass. For
		// example, a 1.2 message asking for Locate gets the v1.2 Locate payload rather than the
		// 1.3 one.
		if (KMIPConfig.getInstance().useThisParserVersion(context, KMIPv13Config.PROTOCOL_VERSION_V13))
		{
			// The context holds this as a Boolean and it is unboxed here, so the request flag must
			// be set, directly or through the header, before parsing.
			boolean isRequest = context.getIsRequest(); 
			switch (operation)
			{
				case KMIP.OPERATION_LOCATE:
					logger.debug("Parsing KMIP v1.3 Locate");
					if(isRequest) {
						return new KMIPv13LocateRequest(context, v, index, size);
					}
					return new KMIPv13LocateResponse(context, v, index, size);
					
				case KMIP.OPERATION_QUERY:
					logger.debug("Parsing KMIP v1.3 Query");
					if(isRequest) {
						return new KMIPv13QueryRequest(context, v, index, size);
					}
					return new KMIPv13QueryResponse(context, v, index, size);
						
				// The hex cases below are operation codes with their names beside them; each pairs
				// a 1.3 request class with its response class.
				case 0x0000001F:	//Encrypt
					logger.debug("Parsing KMIP v1.3 Encrypt");
					if(isRequest) {
						return new KMIPv13EncryptRequest(context, v, index, size);
					}
					return new KMIPv13EncryptResponse(context, v, index, size);
						
				case 0x00000020:	//Decrypt
					logger.debug("Parsing KMIP v1.3 Decrypt");
					if(isRequest) {
						return new KMIPv13DecryptRequest(context, v, index, size);
					}
					return new KMIPv13DecryptResponse(context, v, index, size);
					
				case 0x00000021:	//Sign
					logger.debug("Parsing KMIP v1.3 Sign");
					if(isRequest) {
						return new KMIPv13SignRequest(context, v, index, size);
					}					
					return new KMIPv13SignResponse(context, v, index, size);
					
				case 0x00000022:	//Signature verify
					logger.debug("Parsing KMIP v1.3 Signature verify");
					if(isRequest) {
						return new KMIPv13SignatureVerifyRequest(context, v, index, size);
					}				
					return new KMIPv13SignatureVerifyResponse(context, v, index, size);
					
				case 0x00000023:	//MAC 
					logger.debug("Parsing KMIP v1.3 MAC ");
					if(isRequest) {
						return new KMIPv13MACRequest(context, v, index, size);
					}				
					return new KMIPv13MACResponse(context, v, index, size);
					
				case 0x00000024:	//MAC verify
					logger.debug("Parsing KMIP v1.3 MAC verify");
					if(isRequest) {
						return new KMIPv13MACVerifyRequest(context, v, index, size);
					}				
					return new KMIPv13MACVerifyResponse(context, v, index, size);
					
				case 0x00000027:	//Hash
					logger.debug("Parsing KMIP v1.3 Hash");
					if(isRequest) {
						return new KMIPv13HashRequest(context, v, index, size);
					}				
					return new KMIPv13HashResponse(context, v, index, size);
					
				// An unmatched operation leaves the switch without returning, so it reaches the
				// superclass call below.
				default:
			}
		}			
		return super.parsePayload(context, operation, v, index, size);
	}
}
