/*
 * Picks the parsers used for KMIP 1.2 and later messages, and hands older versions to the
 * inherited 1.1 configuration. Each getter checks the parsing context's protocol version through
 * getCurrentParserVersion. A non-null context at 1.2 or above gets a 1.2 parser, while a null or
 * older context falls through to super. Batch item and attribute parsers are created on first use
 * and then reused, while the payload and base object getters hand back a new instance on each
 * call.
 */
package com.ibm.tklm.kmip;

import com.ibm.tklm.kmip.baseobjects.KMIPProtocolVersion;
import com.ibm.tklm.kmip.parser.KMIPAttributeParser;
import com.ibm.tklm.kmip.parser.KMIPBaseObjectParser;
import com.ibm.tklm.kmip.parser.KMIPBatchItemParser;
import com.ibm.tklm.kmip.parser.KMIPHeaderParser;
import com.ibm.tklm.kmip.parser.KMIPPayloadParserInterface;
import com.ibm.tklm.kmip.parser.KMIPv12AttributeParser;
import com.ibm.tklm.kmip.parser.KMIPv12BaseObjectParser;
import com.ibm.tklm.kmip.parser.KMIPv12DefaultPayloadParser;
import com.ibm.tklm.kmip.parser.ParsingContext;
import com.ibm.tklm.kmip.util.Utilities;

public class KMIPv12Config extends KMIPv11Config {

	public static final String PAYLOAD_PARSING_CLASS = "com.ibm.tklm.kmip.parser.KMIPv12DefaultPayloadParser";
	public static final String BASE_OBJECT_PARSING_CLASS = "com.ibm.tklm.kmip.parser.KMIPv12BaseObjectParser";
	/**
	 * Version 1.2 threshold used by getCurrentParserVersion; it is also the version object
	 * assigned to headers built by KMIPv12Header.createRequestHeaderv12.
	 */
	public final static KMIPProtocolVersion protocolVersionv2 = new KMIPProtocolVersion(
			1, 2);

	protected KMIPHeaderParser headerParserv2;
	protected KMIPBatchItemParser batchItemParserv2;
	protected KMIPPayloadParserInterface payloadParserv2;
	protected KMIPAttributeParser attributeValueParserv2;
	protected Utilities utilities;

	@Override
	protected boolean getCurrentParserVersion(ParsingContext context) {
		if (context != null) {
			KMIPProtocolVersion contextVersion = context.getVersion();
			// A compareTo result of zero or more means the context's version is 1.2 or newer, so a
			// 1.3 or 1.4 context also passes this test.
			return (contextVersion.compareTo(protocolVersionv2) >= 0);
		}
		return false;
	}

	@Override
	public KMIPBatchItemParser getBatchItemParser(ParsingContext context)
			throws KMIPException {
		if (context != null && getCurrentParserVersion(context)) {
			// Filled on the first call for a 1.2+ context; every later call for such a context
			// returns this same parser.
			if (batchItemParserv2 == null) {
				batchItemParserv2 = new KMIPBatchItemParser();
			}
			return batchItemParserv2;
		}
		return super.getBatchItemParser(context);
	}

	@Override
	public KMIPAttributeParser getAttributeParser(ParsingContext context)
			throws KMIPException {
		if (context != null && getCurrentParserVersion(context)) {
			if (attributeValueParserv2 == null) {
				attributeValueParserv2 = new KMIPv12AttributeParser();
			}
			return attributeValueParserv2;
		}
		return super.getAttributeParser(context);
	}

	@Override
	public KMIPPayloadParserInterface getPayloadParser(ParsingContext context)
			throws KMIPException {
		if (context != null && getCurrentParserVersion(context)) {
			if (payloadParserv2 == null) {
				payloadParserv2 = new KMIPv12DefaultPayloadParser();
			}
			// A fresh parser is returned on each call rather than the one stored in
			// payloadParserv2.
			return new KMIPv12DefaultPayloadParser();
		}
		return super.getPayloadParser(context);
	}

	@Override
	public KMIPBaseObjectParser getBaseObjectParser(ParsingContext context)
			throws KMIPException {
		if (context != null && getCurrentParserVersion(context)) {
			return new KMIPv12BaseObjectParser();
		} else {
			return super.getBaseObjectParser(context);
		}
	}

	@Override
	public Utilities getUtilitiesInstance(ParsingContext context)
			throws KMIPException {
		// The Utilities instance is fetched once and kept; the context argument plays no part in
		// the choice.
		if (utilities == null) {
		    utilities = Utilities.getInstance();
		}
		return utilities;
	}

	@Override
	public boolean useThisParserVersion(ParsingContext context) {
		// Uses the same 1.2-or-newer test as the getters, so callers can ask whether this
		// configuration handles a given context.
		return getCurrentParserVersion(context);
	}

	@Override
	protected String getDefaultPayloadParsingClassname() {
		return PAYLOAD_PARSING_CLASS;
	}

	@Override
	protected String getDefaultBaseObjectParsingClassname() {
		return BASE_OBJECT_PARSING_CLASS;
	}

}
