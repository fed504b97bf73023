/*
 * The batch item and attribute parsers are created on first use and kept in instance fields, so
 * later calls on the same config object get the same parser back. The payload and base object
 * getters hand out a new parser on each call. Every getter first asks getCurrentParserVersion
 * whether the context qualifies. The two class-name constants are what this config reports through
 * the superclass's default-classname hooks.
 */
package com.ibm.tklm.kmip;

import com.ibm.tklm.kmip.baseobjects.KMIPProtocolVersion;
import com.ibm.tklm.kmip.parser.KMIPAttributeParser;
import com.ibm.tklm.kmip.parser.KMIPBaseObjectParser;
import com.ibm.tklm.kmip.parser.KMIPBatchItemParser;
import com.ibm.tklm.kmip.parser.KMIPPayloadParserInterface;
import com.ibm.tklm.kmip.parser.KMIPv11AttributeParser;
import com.ibm.tklm.kmip.parser.KMIPv11BaseObjectParser;
import com.ibm.tklm.kmip.parser.KMIPv11DefaultPayloadParser;
import com.ibm.tklm.kmip.parser.ParsingContext;

/**
 * Configuration that serves version 1.1 parsers when the context's protocol version is 1.1 or
 * later, and otherwise defers to KMIPConfig.
 */
public class KMIPv11Config extends KMIPConfig {

	/**
	 * Fully qualified name returned by getDefaultPayloadParsingClassname; it must stay in step
	 * with the class created in getPayloadParser.
	 */
	public static final String PAYLOAD_PARSING_CLASS = "com.ibm.tklm.kmip.parser.KMIPv11DefaultPayloadParser";
	public static final String BASE_OBJECT_PARSING_CLASS = "com.ibm.tklm.kmip.parser.KMIPv11BaseObjectParser";
	/**
	 * Threshold version (major 1, minor 1) that getCurrentParserVersion compares each context's
	 * version against.
	 */
	public final static KMIPProtocolVersion protocolVersionv1 = new KMIPProtocolVersion(
			1, 1);

	/**
	 * Filled lazily by the matching getters and reused while this config instance lives; null
	 * until the first qualifying call.
	 */
	protected KMIPBatchItemParser batchItemParserv1;
	protected KMIPPayloadParserInterface payloadParserv1;
	protected KMIPAttributeParser attributeValueParserv1;

	/**
	 * True when the context's version is at least 1.1; a null context never selects the 1.1
	 * parsers.
	 */
	protected boolean getCurrentParserVersion(ParsingContext context) {
		if (context != null) {
			KMIPProtocolVersion contextVersion = context.getVersion();
			// A non-negative compareTo result selects the 1.1 parsers, so the threshold version
			// itself qualifies as well as anything above it.
			return (contextVersion.compareTo(protocolVersionv1) >= 0);
		}
		return false;
	}

	@Override
	public KMIPBatchItemParser getBatchItemParser(ParsingContext context)
			throws KMIPException {
		// A null context fails this test and reaches the superclass, which receives the null
		// unchanged.
		if (context != null && getCurrentParserVersion(context)) {
			if (batchItemParserv1 == null) {
				// The plain KMIPBatchItemParser serves here; only the attribute, payload and base
				// object parsers have 1.1 subclasses in this config.
				batchItemParserv1 = new KMIPBatchItemParser();
			}
			return batchItemParserv1;
		}
		return super.getBatchItemParser(context);
	}

	@Override
	public KMIPAttributeParser getAttributeParser(ParsingContext context)
			throws KMIPException {
		if (context != null && getCurrentParserVersion(context)) {
			if (attributeValueParserv1 == null) {
				attributeValueParserv1 = new KMIPv11AttributeParser();
			}
			return attributeValueParserv1;
		}
		return super.getAttributeParser(context);
	}

	@Override
	public KMIPPayloadParserInterface getPayloadParser(ParsingContext context)
			throws KMIPException {
		if (context != null && getCurrentParserVersion(context)) {
			if (payloadParserv1 == null) {
				payloadParserv1 = new KMIPv11DefaultPayloadParser();
			}
			return new KMIPv11DefaultPayloadParser();
		}
		return super.getPayloadParser(context);
	}

	@Override
	public KMIPBaseObjectParser getBaseObjectParser(ParsingContext context)
			throws KMIPException {
		if (context != null && getCurrentParserVersion(context)) {
			// No field caches this parser, so each call builds a fresh KMIPv11BaseObjectParser.
			return new KMIPv11BaseObjectParser();
		} else {
			return super.getBaseObjectParser(context);
		}
	}

	@Override
	public boolean useThisParserVersion(ParsingContext context) {
		// Exposes the same version test the getters use, so callers see the rule that picks the
		// parsers.
		return getCurrentParserVersion(context);
	}

	@Override
	protected String getDefaultPayloadParsingClassname() {
		// Overrides the superclass hook so the 1.1 payload parser class name is reported instead
		// of the inherited default.
		return PAYLOAD_PARSING_CLASS;
	}

	@Override
	protected String getDefaultBaseObjectParsingClassname() {
		return BASE_OBJECT_PARSING_CLASS;
	}

}
