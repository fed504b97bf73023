package com.ibm.tklm.kmip.parser;

import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.Messages;
import com.ibm.tklm.kmip.baseobjects.KMIPProtocolVersion;
import com.ibm.tklm.kmip.datastructures.KMIPDataStruct;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.util.Utilities;

import com.ibm.tklm.server.api.kmip.KMIP;
import java.text.MessageFormat;
import java.util.ArrayList;

/**
 * This class is used to parse the KMIP version information.  The version
 * information is used to select the parsers for the rest of the message.
 * 
 */
public class KMIPVersionParser {

	/**
	 * parseVersion method
	 * Returns the value of the protocol version pair object
	 * 
	 * First, we check the message. It must not be null. Its tag must be
	 * either REQUEST_MESSAGE or RESPONSE_MESSAGE.
	 * 
	 * Second, we check the header of the message. It must not be null. Its
	 * tag must be either REQUEST_HEADER or RESPONSE_HEADER.
	 * 
	 * Third, we check the protocol_version of the header. It must not be null.
	 * Its tag must be PROTOCOL_VERSION.
	 * 
	 * If we get here, we create a new KMIPProtocolVersion object with the
	 * protocol_version data structure and RETURN it.
	 *      
	 * @param messageObject
	 */
	public KMIPProtocolVersion parseVersion(KMIPDataTypeObject messageObject) throws KMIPException
	{
		/* Check message */
		if (messageObject == null) {
			throw new KMIPException(KMIP.REASON_INVALID_MESSAGE, "Message is null");
		}
		else if (messageObject.getType() != KMIPDataTypeObject.TYPE_STRUCTURE) {
			throw new KMIPException(KMIP.REASON_INVALID_MESSAGE, "Message is not a structure");
		}
		else {
			// Only the outer tag is checked here; the message's other items are not looked at.
			int messageTag = messageObject.getTag();

			/* request message or response message */
			if (messageTag != KMIP.TAG_REQUEST_MESSAGE &&
					messageTag != KMIP.TAG_RESPONSE_MESSAGE) {
				throw new KMIPException(KMIP.REASON_INVALID_MESSAGE, 
						MessageFormat.format(
								Messages.getString("KMIPMessage.4"),
								Utilities.intToHex(messageTag)));
			}
		}
		ArrayList<KMIPDataTypeObject> messageItems = ((KMIPDataStruct)messageObject).getValue(); 
		if (messageItems == null || messageItems.size() == 0) {
			throw new KMIPException(KMIP.REASON_INVALID_MESSAGE, "Message is empty");
		}

		/* Check header */
		KMIPDataTypeObject headerObjectDTO = messageItems.get(0);
		// Only the first item is examined. The version has to be inside the first header, as the
		// first field.
		if (headerObjectDTO == null) {
			throw new KMIPException(KMIP.REASON_INVALID_MESSAGE, "Header is null");
		}
		else {
			int headerTag = headerObjectDTO.getTag();

			/* request header or response header */
			if (headerTag != KMIP.TAG_REQUEST_HEADER &&
					headerTag != KMIP.TAG_RESPONSE_HEADER) {
				throw new KMIPException(KMIP.REASON_INVALID_MESSAGE, 
						"Header tag neither REQUEST_HEADER nor RESPONSE_HEADER");
			}
			else if (headerObjectDTO.getType() != KMIPDataTypeObject.TYPE_STRUCTURE) {
				throw new KMIPException(KMIP.REASON_INVALID_MESSAGE, "Header is not a structure");
			}
		}
		// The cast is only reached after the type check above confirms type 1, which is treated as
		// a structure.
		ArrayList<KMIPDataTypeObject> headerItems = ((KMIPDataStruct)headerObjectDTO).getValue(); 
		if (headerItems == null || headerItems.size() == 0) {
			throw new KMIPException(KMIP.REASON_INVALID_MESSAGE, "No fields in header");
		}

		/* Parse Protocol Version */
		KMIPDataTypeObject protocolVersionObjectDTO = headerItems.get(0);
		if (protocolVersionObjectDTO == null) {
			throw new KMIPException(KMIP.REASON_INVALID_MESSAGE, "Protocol Version is null");
		}
		else {
			int protocolVersionTag = protocolVersionObjectDTO.getTag();

			/* protocol version */
			if (protocolVersionTag != KMIP.TAG_PROTOCOL_VERSION) {
				throw new KMIPException(KMIP.REASON_INVALID_MESSAGE, "First field in header is not PROTOCOL_VERSION");
			}
			else if (protocolVersionObjectDTO.getType() != KMIPDataTypeObject.TYPE_STRUCTURE) {
				throw new KMIPException(KMIP.REASON_INVALID_MESSAGE, "Protocol Version is not a structure");
			}
		}
		/* Create the new KMIPProtocolVersion and parse the data */
		KMIPProtocolVersion protocolVersion = new KMIPProtocolVersion(
				(ParsingContext) null, (KMIPDataStruct) protocolVersionObjectDTO);
		protocolVersion.checkParsed();

		return protocolVersion;
	}
}
