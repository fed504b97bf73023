/*
 * Builds a KMIP 1.2 message header, either from a decoded request or response header structure or
 * as a fresh request header. The constructor first decides request versus response from the outer
 * tag. It then walks the child items, stores each recognised field inherited from KMIPHeader, and
 * passes any other tag to handleUnrecognized. Authentication is decoded through the header's base
 * object parser, which is obtained from the global KMIPConfig the first time it is needed.
 */
package com.ibm.tklm.kmip;

import com.ibm.tklm.kmip.baseobjects.KMIPProtocolVersion;
import com.ibm.tklm.kmip.datastructures.KMIPDataStruct;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.parser.KMIPv12BaseObjectParser;
import com.ibm.tklm.kmip.parser.ParsingContext;
import com.ibm.tklm.kmip.util.Utilities;

import com.ibm.tklm.server.api.kmip.KMIP;
import java.text.MessageFormat;
import java.util.ArrayList;

public class KMIPv12Header extends KMIPHeader {

	public KMIPv12Header() {
		super();
	}

	public KMIPv12Header(KMIPDataTypeObject headerObject) throws KMIPException {
		super();
		// A null object, or a tag that is neither request header nor response header, is rejected
		// with an invalid field reason; for an unknown tag, the message shows the tag in hex.
		if (headerObject == null) {
			throw new KMIPException(KMIP.REASON_INVALID_FIELD,
					KMIPText.getErrorFieldIsNull("KMIPText.FIELD_HEADER"));
		}

		int tag = headerObject.getTag();
		if (tag == KMIP.TAG_REQUEST_HEADER) { // request header
			this.isRequest = true;
		} else if (tag == KMIP.TAG_RESPONSE_HEADER) { // response header
			this.isRequest = false;
		} else {
			throw new KMIPException(KMIP.REASON_INVALID_FIELD,
					MessageFormat.format(Messages
							.getString("KMIPHeader.0"), Utilities.intToHex(tag))); //$NON-NLS-1$
		}

		KMIPDataStruct headerStruct = headerObject.getDataStruct(tag);
		ArrayList<KMIPDataTypeObject> values = headerStruct.getValue();
		// A structure with no child list is also rejected before any field is read.
		if (values == null) {
			throw new KMIPException(KMIP.REASON_INVALID_FIELD,
					KMIPText.getErrorStructureIsEmpty("KMIPText.FIELD_HEADER"));
		}

		// The context stays null throughout, so the protocol version parse and the parser lookup
		// below run without a parsing context.
		ParsingContext context = null;
		int index = 0;
		int size = values.size();
		KMIPDataTypeObject item;
		while (index < size) {
			item = values.get(index++);
			tag = item.getTag();

			switch (tag) {
			case KMIP.TAG_PROTOCOL_VERSION: // protocol version
				// Each field is assigned only when Utilities.writeValue accepts the field's
				// current value for this tag; the same guard is used for every recognised tag.
				if (Utilities.writeValue(protocolVersion, tag)) {
					protocolVersion = new KMIPProtocolVersion(
							context, item.getDataStruct(tag));
				}
				break;
			case KMIP.TAG_ASYNCHRONOUS_INDICATOR: // asynchronous indicator
				if (Utilities.writeValue(asynchronousIndicator, tag)) {
					asynchronousIndicator = item.getDataBoolean(tag);
				}
				break;
			case KMIP.TAG_AUTHENTICATION: // authentication
				if (Utilities.writeValue(authentication, tag)) {
					if (baseObjectParser == null) {
						baseObjectParser = KMIPConfig.getInstance()
								.getBaseObjectParser(context);
					}
					// Authentication is set only when the configured parser is a
					// KMIPv12BaseObjectParser; with any other parser type, the field keeps its
					// previous value.
					if (baseObjectParser instanceof KMIPv12BaseObjectParser) {
						authentication = ((KMIPv12BaseObjectParser) baseObjectParser)
								.parseAuthenticationv12(context,
										item.getDataStruct(tag))
								.getCredential(); // only the first credential
													// is kept
					}
				}
				break;
			case KMIP.TAG_BATCH_ERROR_CONTINUATION_OPTION: // batch error continuation option
				if (Utilities.writeValue(batchErrorContinuationOption, tag)) {
					batchErrorContinuationOption = item.getDataEnum(tag);
				}
				break;
			case KMIP.TAG_BATCH_ORDER_OPTION: // batch order option
				if (Utilities.writeValue(batchOrderOption, tag)) {
					batchOrderOption = item.getDataBoolean(tag);
				}
				break;
			case KMIP.TAG_TIME_STAMP: // time stamp
				if (Utilities.writeValue(timeStamp, tag)) {
					timeStamp = item.getDataDateTime(tag);
				}
				break;
			case KMIP.TAG_BATCH_COUNT: // batch count
				if (Utilities.writeValue(batchCount, tag)) {
					batchCount = item.getDataInteger(tag);
				}
				break;
			case KMIP.TAG_MAXIMUM_RESPONSE_SIZE: // maximum response size
				if (Utilities.writeValue(maxResponseSize, tag)) {
					maxResponseSize = item.getDataInteger(tag);
				}
				break;
			default:
				// Any tag not matched above is passed on together with a field name that is used
				// for reporting.
				handleUnrecognized(context, item,
						KMIPText.getFieldName("KMIPText.FIELD_CREDENTIAL"));
				break;
			}
		}
	}

	/**
	 * Produces an outgoing request header with version 1.2 and a batch count of zero; the version
	 * is the shared static constant from KMIPv12Config, not a copy.
	 */
	public static KMIPv12Header createRequestHeaderv12() {
		KMIPv12Header header = new KMIPv12Header();
		header.protocolVersion = KMIPv12Config.protocolVersionv2;
		header.setBatchCount(0);
		header.isRequest = true;
		return header;
	}
	
}
