package com.ibm.tklm.kmip.parser;

import com.ibm.tklm.kmip.KMIPConfig;
import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPHeader;
import com.ibm.tklm.kmip.baseobjects.KMIPCredential;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.server.api.kmip.KMIP;

/**
 * This class is used to parse the KMIP Request Header.  This class allows the
 * optional elements that are coming in as request options.  Normally these will
 * be found in the Request header only.
 * 
 */
public class KMIPRequestHeaderParser {
	
	/**
	 * This method is used to handle an unrecognized tag. 
	 * Will be called for unrecognized tag values with the KMIPHeader.
	 * 
	 * This must return the same header that was passed in either
	 * updated or not.
	 * 
	 * @param header
	 * @param dataObject
	 * 
	 * @return KMIPHeader will be returned updated with additional value
	 * 
	 * @throws KMIPException
	 */
	protected KMIPHeader handleUnrecognized(KMIPHeader header,
			KMIPDataTypeObject dataObject) throws KMIPException {
		// getDataBoolean, getDataStruct, getDataEnum and getDataInteger are each given the tag
		// that was just read, so each case reads the value in its expected type.
		int tag = dataObject.getTag();
		// This is a fresh context that holds only the header. Any other state from the caller's
		// parsing is not available to the credential parser.
		ParsingContext context = new ParsingContext();
		context.setHeader(header);
		KMIPBaseObjectParser baseObjectParser = null;

		switch(tag) {
		case KMIP.TAG_ASYNCHRONOUS_INDICATOR: /* asynchronous indicator */
			header.setAsynchronousIndicator(dataObject.getDataBoolean(tag).getValue());
			break;
		case KMIP.TAG_AUTHENTICATION: /* authentication */
			/* get the authentication from a KMIP structure.
			 * This will be covered in the baseObject parser.
			 */
			if (baseObjectParser == null) {
				baseObjectParser = KMIPConfig.getInstance().getBaseObjectParser(context);
			}
			KMIPCredential credential = baseObjectParser.parseAuthentication(
					context, dataObject.getDataStruct(tag));
			header.setAuthenticationCredential(credential);
			break;
		case KMIP.TAG_BATCH_ERROR_CONTINUATION_OPTION: /* batch error continuation option */
			/* get the value as an enumeration */
			header.setBatchErrorContinuationOption(dataObject.getDataEnum(tag).getValue());
			break;
		case KMIP.TAG_BATCH_ORDER_OPTION: /* batch order option */
			/* get the value for batch order option */
			header.setBatchOrderOption(dataObject.getDataBoolean(tag).getValue());
			break;
		case KMIP.TAG_MAXIMUM_RESPONSE_SIZE: /* maximum response size */
			header.setMaxResponseSize(dataObject.getDataInteger(tag).getValue());
			break;
		// Tags not listed are ignored silently, and the header is returned unchanged.
		default:
			break;
		}
		return header;
	}
}
