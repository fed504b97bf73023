/*
 * Extends the 1.2 parser selection with 1.3-specific attribute and payload parsers plus a 1.3 base
 * object parser. Each getter asks the inherited useThisParserVersion whether a non-null context
 * matches PROTOCOL_VERSION_V13. Otherwise it defers to KMIPv12Config, where the 1.2-and-above test
 * then applies. Batch item and attribute parsers are cached in per-version fields, while the
 * payload and base object getters build a new parser on each call.
 */
package com.ibm.tklm.kmip;

import com.ibm.tklm.kmip.baseobjects.KMIPProtocolVersion;
import com.ibm.tklm.kmip.parser.KMIPAttributeParser;
import com.ibm.tklm.kmip.parser.KMIPBaseObjectParser;
import com.ibm.tklm.kmip.parser.KMIPBatchItemParser;
import com.ibm.tklm.kmip.parser.KMIPPayloadParserInterface;
import com.ibm.tklm.kmip.parser.KMIPv13AttributeParser;
import com.ibm.tklm.kmip.parser.KMIPv13BaseObjectParser;
import com.ibm.tklm.kmip.parser.KMIPv13DefaultPayloadParser;
import com.ibm.tklm.kmip.parser.ParsingContext;
import com.ibm.tklm.kmip.util.Utilities;

public class KMIPv13Config extends KMIPv12Config {

	public static final KMIPProtocolVersion PROTOCOL_VERSION_V13 = new KMIPProtocolVersion(
			1, 3);

	protected KMIPBatchItemParser batchItemParserv13;
	protected KMIPPayloadParserInterface payloadParserv13;
	protected KMIPAttributeParser attributeValueParserv13;
	/**
	 * Hides the utilities field of KMIPv12Config; getUtilitiesInstance is not overridden here, so
	 * it still fills the inherited field instead of this one.
	 */
	protected Utilities utilities;

	@Override
	public KMIPBatchItemParser getBatchItemParser(ParsingContext context)
			throws KMIPException {
		// A null context skips the 1.3 branch, and the 1.2 getter then passes it on to the 1.1
		// configuration.
		if (context != null && useThisParserVersion(context, PROTOCOL_VERSION_V13)) {
			if (batchItemParserv13 == null) {
				batchItemParserv13 = new KMIPBatchItemParser();
			}
			return batchItemParserv13;
		}
		return super.getBatchItemParser(context);
	}

	@Override
	public KMIPAttributeParser getAttributeParser(ParsingContext context)
			throws KMIPException {
		if (context != null && useThisParserVersion(context, PROTOCOL_VERSION_V13)) {
			if (attributeValueParserv13 == null) {
				attributeValueParserv13 = new KMIPv13AttributeParser();
			}
			return attributeValueParserv13;
		}
		return super.getAttributeParser(context);
	}

	@Override
	public KMIPPayloadParserInterface getPayloadParser(ParsingContext context)
			throws KMIPException {
		if (context != null && useThisParserVersion(context, PROTOCOL_VERSION_V13)) {
			if (payloadParserv13 == null) {
				payloadParserv13 = new KMIPv13DefaultPayloadParser();
			}
			// A new 1.3 payload parser is returned on each call, not the instance stored in
			// payloadParserv13.
			return new KMIPv13DefaultPayloadParser();
		}
		return super.getPayloadParser(context);
	}
	
	@Override
	public KMIPBaseObjectParser getBaseObjectParser(ParsingContext context)
	        throws KMIPException {
	    if (context != null && useThisParserVersion(context, PROTOCOL_VERSION_V13)) {
	        return new KMIPv13BaseObjectParser();
	    }
	    else {
            return super.getBaseObjectParser(context);
        }
	}

}
