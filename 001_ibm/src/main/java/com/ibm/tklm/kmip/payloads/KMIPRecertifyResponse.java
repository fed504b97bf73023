/*
 * Models the response payload of the re-certify operation: a unique identifier plus an optional
 * template attribute that holds attributes. One constructor wraps values for sending. The other
 * fills the fields from a slice of decoded items, and checkParsed then requires the identifier.
 * The getters unwrap the fields and return null for any that are unset.
 */
package com.ibm.tklm.kmip.payloads;

import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPText;
import com.ibm.tklm.kmip.attributes.KMIPAttribute;
import com.ibm.tklm.kmip.baseobjects.KMIPTemplateAttribute;
import com.ibm.tklm.kmip.datastructures.KMIPDataTextString;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.parser.ParsingContext;
import com.ibm.tklm.kmip.util.Utilities;

import com.ibm.tklm.server.api.kmip.KMIP;
import java.util.ArrayList;

import org.apache.log4j.Logger;

public class KMIPRecertifyResponse extends KMIPResponsePayload {

	private static Logger logger = Logger
			.getLogger(KMIPRecertifyResponse.class.getName());

	// response
	private KMIPDataTextString uniqueIdentifier;
	private KMIPTemplateAttribute templateAttribute;

	/**
	 * @param aUniqueIdentifier
	 * @param attributes
	 * @exception KMIPException
	 */
	public KMIPRecertifyResponse(String aUniqueIdentifier,
			ArrayList<KMIPAttribute> attributes) throws KMIPException {

		// A null identifier leaves the field unset, and checkParsed later rejects that.
		if (aUniqueIdentifier != null) {
			uniqueIdentifier = new KMIPDataTextString(KMIP.TAG_UNIQUE_IDENTIFIER,
					aUniqueIdentifier);
		}
		// Only attributes are carried here, and template names are passed as null. An empty list
		// still creates a template attribute, while null leaves it out of encoding.
		if (attributes != null) {
			templateAttribute = new KMIPTemplateAttribute(
					KMIP.TAG_TEMPLATE_ATTRIBUTE, null, attributes);
		}

	}

	/**
	 * Creates a Response object from the given values.
	 * 
	 * @param context
	 * @param values
	 * @param index
	 * @param length
	 * @throws KMIPException
	 */
	public KMIPRecertifyResponse(ParsingContext context,
			ArrayList<KMIPDataTypeObject> values, int index, int length)
			throws KMIPException {

		logger.debug(KMIPText.getPayloadParsingLogText(getOperation(), isRequest()));

		// Same scan as the request: items from index up to but excluding length, with null items
		// logged and skipped.
		while (index < length) {
			KMIPDataTypeObject item = values.get(index++);
			if (item == null) {
				logger.debug(KMIPText.getParsedObjectIsNullText());
				continue;
			}

			int objTag = item.getTag();
			switch (objTag) {
			// unique identifier
			case KMIP.TAG_UNIQUE_IDENTIFIER: {
				// The field is replaced only when the inherited writeValue check allows it for the
				// current value and tag.
				if (writeValue(this.uniqueIdentifier, objTag)) {
					this.uniqueIdentifier = item.getDataTextString(objTag);
				}
				break;
			}
			// template attribute
			case KMIP.TAG_TEMPLATE_ATTRIBUTE: {
				if (writeValue(templateAttribute, objTag)) {
					// The nested structure is decoded into a template attribute with the same
					// parsing context.
					this.templateAttribute = new KMIPTemplateAttribute(context,
							item.getDataStruct(objTag));
				}
				break;
			}
			default: {
				handleUnrecognized(context, item);
				break;
			}
			}
		}

	}

	@Override
	public void checkParsed() throws KMIPException {

		// Only the identifier is required; a missing template attribute is accepted.
		if (uniqueIdentifier == null) {
			throw new KMIPException(KMIP.REASON_INVALID_FIELD, Messages.getString("KMIPRecertifyResponse.1"));  //$NON-NLS-1$
		}

	}

	public String getUniqueIdentifier() {
		if (uniqueIdentifier == null) {
			return null;
		}
		return uniqueIdentifier.getValue();
	}

	/**
	 * Returns null, not an empty array, when no template attribute was parsed or given.
	 */
	public KMIPAttribute[] getAttributes() throws KMIPException {
		if (templateAttribute != null) {
			return templateAttribute.getAttributes();
		}
		return null;
	}

	@Override
	public ArrayList<KMIPDataTypeObject> getKMIPDataTypeObjects()
			throws KMIPException {

		ArrayList<KMIPDataTypeObject> list = new ArrayList<KMIPDataTypeObject>();

		if (uniqueIdentifier != null) {
			list.add(uniqueIdentifier);
		}

		// The template attribute is encoded as one nested data object after the identifier.
		if (templateAttribute != null) {
			list.add(templateAttribute.getKMIPDataTypeObject());
		}
		return list;
	}

	@Override
	public int getOperation() {
		return KMIP.OPERATION_RE_CERTIFY;
	}

	@Override
	public String toOnelineString() {

		StringBuilder sb = new StringBuilder();

		sb.append("KMIPRecertifyResponse");
		sb.append(" { ");
		// The identifier is always appended, whether set or not. The template attribute is
		// appended only when present.
		sb.append(Utilities.getVariableValueAsString(KMIP.TAG_UNIQUE_IDENTIFIER,
				uniqueIdentifier));
		if (templateAttribute != null) {
			sb.append(Utilities.getVariableValueAsString(KMIP.TAG_TEMPLATE_ATTRIBUTE,
					templateAttribute.getKMIPDataTypeObject()));
		}
		sb.append(" } ");

		return sb.toString();
	}

	
}
