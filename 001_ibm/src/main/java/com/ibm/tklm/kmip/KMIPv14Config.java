/*
 * Adds the 1.4 layer of parser selection on top of KMIPv13Config, following the same pattern. A
 * non-null context that useThisParserVersion accepts for PROTOCOL_VERSION_V14 gets a 1.4 parser.
 * Any other context goes down to the 1.3 checks and then the 1.2 checks. The attribute and batch
 * item parsers are created once and reused, and the payload parser is built fresh on each call.
 */
package com.ibm.tklm.kmip;

import com.ibm.tklm.kmip.baseobjects.KMIPProtocolVersion;
import com.ibm.tklm.kmip.parser.KMIPAttributeParser;
import com.ibm.tklm.kmip.parser.KMIPBaseObjectParser;
import com.ibm.tklm.kmip.parser.KMIPBatchItemParser;
import com.ibm.tklm.kmip.parser.KMIPPayloadParserInterface;
import com.ibm.tklm.kmip.parser.KMIPv13BaseObjectParser;
import com.ibm.tklm.kmip.parser.KMIPv14AttributeParser;
import com.ibm.tklm.kmip.parser.KMIPv14DefaultPayloadParser;
import com.ibm.tklm.kmip.parser.ParsingContext;
import com.ibm.tklm.kmip.util.Utilities;

public class KMIPv14Config extends KMIPv13Config {
	
	public static final KMIPProtocolVersion PROTOCOL_VERSION_V14 = new KMIPProtocolVersion(1,
			4);

	protected KMIPBatchItemParser batchItemParserv14;
	protected KMIPPayloadParserInterface payloadParserv14;
	protected KMIPAttributeParser attributeValueParserv14;
	/**
	 * Hides KMIPv13Config.utilities; nothing in this class reads or writes it.
	 */
	protected Utilities utilities;

	@Override
	public KMIPBatchItemParser getBatchItemParser(ParsingContext context)
			throws KMIPException {
		if (context != null && useThisParserVersion(context, PROTOCOL_VERSION_V14)) {
			if (batchItemParserv14 == null) {
				batchItemParserv14 = new KMIPBatchItemParser();
			}
			return batchItemParserv14;
		}
		return super.getBatchItemParser(context);
	}

	@Override
	public KMIPAttributeParser getAttributeParser(ParsingContext context)
			throws KMIPException {
		if (context != null && useThisParserVersion(context, PROTOCOL_VERSION_V14)) {
			if (attributeValueParserv14 == null) {
				attributeValueParserv14 = new KMIPv14AttributeParser();
			}
			return attributeValueParserv14;
		}
		return super.getAttributeParser(context);
	}

	@Override
	public KMIPPayloadParserInterface getPayloadParser(ParsingContext context)
			throws KMIPException {
		if (context != null && useThisParserVersion(context, PROTOCOL_VERSION_V14)) {
			if (payloadParserv14 == null) {
				payloadParserv14 = new KMIPv14DefaultPayloadParser();
			}
			// As in the 1.3 configuration, the stored payloadParserv14 is not what gets returned;
			// each call constructs a new parser.
			return new KMIPv14DefaultPayloadParser();
		}
		return super.getPayloadParser(context);
	}
	
	@Override
	public KMIPBaseObjectParser getBaseObjectParser(ParsingContext context)
	        throws KMIPException {
	    if (context != null && useThisParserVersion(context, PROTOCOL_VERSION_V14)) {
	        // The 1.4 branch reuses the 1.3 base object parser class; only the attribute and
	        // payload parsers have 1.4-specific classes here.
	        return new KMIPv13BaseObjectParser();
	    }
	    else {
            return super.getBaseObjectParser(context);
        }
	}

}
