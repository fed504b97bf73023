/*
 * Adds KMIP 1.4 handling of Query on top of the v1.3 payload parser. When KMIPConfig selects the
 * 1.4 parser for the context and the operation is Query, the request flag picks the 1.4 request or
 * response class. Every other case goes to the v1.3 parser, which may in turn pass it further down
 * the chain.
 */
package com.ibm.tklm.kmip.parser;

import com.ibm.tklm.kmip.KMIPConfig;
import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPv14Config;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.payloads.KMIPPayload;
import com.ibm.tklm.kmip.payloads.KMIPv14QueryRequest;
import com.ibm.tklm.kmip.payloads.KMIPv14QueryResponse;
import com.ibm.tklm.server.api.kmip.KMIP;

import java.util.ArrayList;
import java.util.Properties;

import org.apache.log4j.Logger;

public class KMIPv14DefaultPayloadParser extends KMIPv13DefaultPayloadParser
{
	private static Logger logger = Logger.getLogger(KMIPv14DefaultPayloadParser.class.getName());

	public void init(Properties props)
	{
		super.init(props);
	}
	
	public KMIPPayload parsePayload(ParsingContext context, int operation, ArrayList<KMIPDataTypeObject> v, int index, int size) throws KMIPException
	{
		if (KMIPConfig.getInstance().useThisParserVersion(context, KMIPv14Config.PROTOCOL_VERSION_V14))
		{
			boolean isRequest = context.getIsRequest();
			// There is no default branch, so a non-Query operation drops out of the switch to the
			// superclass call.
			switch(operation)
			{	
				case KMIP.OPERATION_QUERY:
					logger.debug("Parsing KMIP v1.4 Query");
					if(isRequest) {
						return new KMIPv14QueryRequest(context, v, index, size);
					}
					return new KMIPv14QueryResponse(context, v, index, size);
			}
		}
		return super.parsePayload(context, operation, v, index, size);
	}
}
