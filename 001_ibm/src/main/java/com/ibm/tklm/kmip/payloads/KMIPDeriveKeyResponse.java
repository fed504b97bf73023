/*
 * Holds the Derive Key response payload: the identifier of the derived object and, optionally,
 * returned attributes wrapped in a template-attribute structure. One constructor builds it for
 * encoding, and the other fills the fields from decoded objects. checkParsed requires only the
 * identifier. getKMIPDataTypeObjects emits the identifier and then the template, each only when
 * set.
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

/**
 * Response payload of the Derive Key operation. It contains the Unique Identifier of the derived Managed
 * Cryptographic Object and, optionally, a template-attribute structure with returned attributes.
 */


public class KMIPDeriveKeyResponse extends KMIPResponsePayload {

	private static Logger logger = Logger.getLogger(KMIPDeriveKeyResponse.class.getName());

	private KMIPDataTextString uniqueIdentifier;
	private KMIPTemplateAttribute templateAttribute;

	/**
	 * A null or empty attribute list creates no template, so getAttributes then returns null
	 * rather than an empty array. When a template is built, it holds no template names.
	 */
	public KMIPDeriveKeyResponse(String aUniqueIdentifier, ArrayList<KMIPAttribute> attributes) throws KMIPException {
		if (aUniqueIdentifier != null) {
			this.uniqueIdentifier = new KMIPDataTextString(KMIP.TAG_UNIQUE_IDENTIFIER, aUniqueIdentifier);
		}
		if ((attributes != null) && (attributes.size() > 0)) {
			this.templateAttribute = new KMIPTemplateAttribute(KMIP.TAG_TEMPLATE_ATTRIBUTE, null, attributes);
		}
	}

	@Override
	public void checkParsed() throws KMIPException {
		if (uniqueIdentifier == null) {
			throw new KMIPException(
					KMIP.REASON_INVALID_FIELD,
					KMIPText.getErrorFieldIsNull("KMIPText.FIELD_UNIQUE_IDENTIFIER"));
		}
	}

	/**
	 * Scans objects from i up to but not including size, skipping null entries. Each known tag is
	 * stored only when writeValue allows it, and any other tag goes to handleUnrecognized.
	 */
	public KMIPDeriveKeyResponse(ParsingContext context,  ArrayList<KMIPDataTypeObject> objects, int i, int size)
			throws KMIPException {
		logger.debug(KMIPText.getPayloadParsingLogText(getOperation(), isRequest()));
		while (i < size) {
			KMIPDataTypeObject object = objects.get(i++);
			if (object == null) {
				logger.debug(KMIPText.getParsedObjectIsNullText());
				continue;
			}
			int tag = object.getTag();
			switch (tag) {
			case KMIP.TAG_UNIQUE_IDENTIFIER:
				if (writeValue(uniqueIdentifier, tag)) {
					uniqueIdentifier = object.getDataTextString(tag);
				}
				break;
			case KMIP.TAG_TEMPLATE_ATTRIBUTE:
				if (writeValue(templateAttribute, tag)) {
					// The template is decoded from its structure form using the parsing context.
					templateAttribute = new KMIPTemplateAttribute(context, object.getDataStruct(tag));
				}
				break;
			default:
				handleUnrecognized(context, object);
				break;
			}
		}
	}

	public String getUniqueIdentifier() {
		if (uniqueIdentifier == null)
			return null;
		else
			return uniqueIdentifier.getValue();
	}

	public KMIPAttribute[] getAttributes() throws KMIPException {
		if (templateAttribute == null) {
			return null;
		} else {
			return templateAttribute.getAttributes();
		}
	}

	@Override
	public ArrayList<KMIPDataTypeObject> getKMIPDataTypeObjects() {
		ArrayList<KMIPDataTypeObject> children = new ArrayList<KMIPDataTypeObject>();
		if (uniqueIdentifier != null) {
			children.add(uniqueIdentifier);
		}
		if (templateAttribute != null) {
			children.add(templateAttribute.getKMIPDataTypeObject());
		}
		return children;
	}


	@Override
	public int getOperation() {
		return KMIP.OPERATION_DERIVE_KEY;
	}


	@Override
	public String toOnelineString() {
		StringBuilder sb = new StringBuilder();
		sb.append("KMIPDeriveKeyResponse");
		sb.append(" { ");
		// Unlike the request's one-line form, the identifier is appended without the empty-string
		// argument.
		sb.append(Utilities.getVariableValueAsString(KMIP.TAG_UNIQUE_IDENTIFIER, uniqueIdentifier));
		if (templateAttribute != null) {
			sb.append(Utilities.getVariableValueAsString(KMIP.TAG_TEMPLATE_ATTRIBUTE, templateAttribute.getKMIPDataTypeObject()));
		}
		sb.append(" } ");
		return sb.toString();
	}

}
