/*
 * Carries the Delete Attribute response payload: the identifier of the object and the attribute
 * that was deleted. One constructor builds it from a string and an attribute for encoding, and the
 * other fills the same two fields by scanning a run of decoded data objects. checkParsed then
 * requires both fields. getKMIPDataTypeObjects emits the fields that are set, identifier first and
 * attribute second, and toOnelineString renders them for logging.
 */
package com.ibm.tklm.kmip.payloads;

import com.ibm.tklm.kmip.KMIPConfig;
import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPText;
import com.ibm.tklm.kmip.attributes.KMIPAttribute;
import com.ibm.tklm.kmip.datastructures.KMIPDataTextString;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.parser.KMIPAttributeParser;
import com.ibm.tklm.kmip.parser.ParsingContext;
import com.ibm.tklm.kmip.util.Utilities;

import com.ibm.tklm.server.api.kmip.KMIP;
import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * Response payload of the Delete Attribute operation. It contains the Unique Identifier of the Managed
 * Cryptographic Object and the deleted attribute.
 */

public class KMIPDeleteAttributeResponse extends KMIPResponsePayload {

	private static Logger logger = Logger.getLogger(KMIPDeleteAttributeResponse.class.getName());

	private KMIPDataTextString uniqueIdentifier;
	private KMIPAttribute attribute;

	/**
	 * A null argument leaves its field null, so a response built that way fails checkParsed and
	 * omits that child when encoded.
	 */
	public KMIPDeleteAttributeResponse(String aUniqueIdentifier, KMIPAttribute aAttribute) throws KMIPException {
		if (aUniqueIdentifier != null) {
			this.uniqueIdentifier = new KMIPDataTextString(KMIP.TAG_UNIQUE_IDENTIFIER, aUniqueIdentifier);
		}
		if (aAttribute != null) {
			this.attribute = aAttribute;
		}
	}

	@Override
	public void checkParsed() throws KMIPException {
		if (uniqueIdentifier == null) {
			throw new KMIPException(
					KMIP.REASON_INVALID_FIELD,
					KMIPText.getErrorFieldIsNull("KMIPText.FIELD_UNIQUE_IDENTIFIER"));
		}
		// Attribute is mandatory.
		if (attribute == null) {
			throw new KMIPException(
					KMIP.REASON_INVALID_FIELD,
					KMIPText.getErrorFieldIsNull("KMIPText.FIELD_ATTRIBUTE"));
		}
	}

	/**
	 * Reads objects from index i up to but not including size; i is a local copy, so the caller's
	 * position does not move. Null entries are logged and skipped, and any tag other than the two
	 * known ones goes to handleUnrecognized.
	 */
	public KMIPDeleteAttributeResponse(ParsingContext context, ArrayList<KMIPDataTypeObject> objects, int i, int size)
			throws KMIPException {
		logger.debug(KMIPText.getPayloadParsingLogText(getOperation(), isRequest()));

		KMIPAttributeParser attributeParser = null;

		while (i < size) {
			KMIPDataTypeObject object = objects.get(i++);
			if (object == null) {
				logger.debug(KMIPText.getParsedObjectIsNullText());
				continue;
			}
			int tag = object.getTag();
			switch (tag) {
			case KMIP.TAG_UNIQUE_IDENTIFIER:
				// The field is replaced only when writeValue, given the current value and the tag,
				// returns true.
				if (writeValue(uniqueIdentifier, tag)) {
					uniqueIdentifier = object.getDataTextString(tag);
				}
				break;
			case KMIP.TAG_ATTRIBUTE:
				if (writeValue(attribute, tag)) {
					// The attribute parser is fetched from KMIPConfig for this context only when
					// the first attribute tag arrives, then reused.
					if (attributeParser == null) {
						attributeParser = KMIPConfig.getInstance().getAttributeParser(context);
					}
					attribute = attributeParser.parseAttribute(context, object.getDataStruct(tag));
				}
				break;
			default:
				handleUnrecognized(context, object);
				break;
			}
		}
	}

	/**
	 * Returns null when no identifier was set or parsed.
	 */
	public String getUniqueIdentifier() {
		if (uniqueIdentifier == null)
			return null;
		else
			return uniqueIdentifier.getValue();
	}

	public KMIPAttribute getAttribute() throws KMIPException {
		return attribute;
	}


	@Override
	public int getOperation() {
		return KMIP.OPERATION_DELETE_ATTRIBUTE;
	}


	@Override
	public ArrayList<KMIPDataTypeObject> getKMIPDataTypeObjects() throws KMIPException {
		ArrayList<KMIPDataTypeObject> children = new ArrayList<KMIPDataTypeObject>();

		if (uniqueIdentifier != null) {
			children.add(uniqueIdentifier);
		}
		if (attribute != null) {
			// The attribute contributes its structure form as a single child, the same kind of
			// structure the parsing constructor hands to parseAttribute.
			children.add(attribute.getAttributeStruct());
		}

		return children;
	}

	@Override
	public String toOnelineString() {
		StringBuilder sb = new StringBuilder();
		sb.append("KMIPDeleteAttributeResponse");
		sb.append(" { ");
		// The identifier is always appended, with an extra empty-string argument. The attribute is
		// appended only when set, because its structure must be fetched from it.
		sb.append(Utilities.getVariableValueAsString(KMIP.TAG_UNIQUE_IDENTIFIER, uniqueIdentifier, ""));
		if (attribute != null) {
			sb.append(Utilities.getVariableValueAsString(KMIP.TAG_ATTRIBUTE, attribute.getAttributeStruct()));
		}
		sb.append(" } ");
		return sb.toString();
	}

}
