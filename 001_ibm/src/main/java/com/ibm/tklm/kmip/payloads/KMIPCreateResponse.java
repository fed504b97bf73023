/*
 * Models the Create response payload: the created object's type, its unique identifier and an
 * optional template-attribute group of attributes. It is built from values, with a group made only
 * for a non-empty attribute list, or parsed from a tagged list where each field is set only when
 * writeValue allows it. checkParsed requires type and identifier but leaves the group optional.
 * The encoding emits type, identifier, then the group.
 */
package com.ibm.tklm.kmip.payloads;

import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPText;
import com.ibm.tklm.kmip.attributes.KMIPAttribute;
import com.ibm.tklm.kmip.baseobjects.KMIPTemplateAttribute;
import com.ibm.tklm.kmip.datastructures.KMIPDataEnumeration;
import com.ibm.tklm.kmip.datastructures.KMIPDataTextString;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.parser.ParsingContext;
import com.ibm.tklm.kmip.util.Utilities;

import com.ibm.tklm.server.api.kmip.KMIP;
import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * 
 * KMIPCreateResponse is a Response Payload that lists the structures,
 * structure hierarchies, and data-elements contained within a Create Response
 * Payload from OperationCreate protocol operation.
 * 
 */

public class KMIPCreateResponse extends KMIPResponsePayload {
	private static Logger logger = Logger.getLogger(KMIPCreateResponse.class.getName());

	private KMIPDataEnumeration objectType;
	private KMIPDataTextString uniqueIdentifier;
	private KMIPTemplateAttribute templateAttribute;

	/**
	 * Constructor
	 * 
	 * @param aObjectType
	 * @param aUniqueIdentifier
	 * @param attributes
	 *            ArrayList&lt;KMIPAttribute&gt; - list of KMIPAttribute objects
	 * @throws KMIPException
	 */
	public KMIPCreateResponse(Integer aObjectType, String aUniqueIdentifier, ArrayList<KMIPAttribute> attributes)
			throws KMIPException {
		// Each argument is wrapped only when non-null; e.g. (type, null, empty list) leaves
		// identifier and group null, so checkParsed throws for the identifier and the encoded list
		// holds just the object type.
		super();

		if (aObjectType != null) {
			objectType = new KMIPDataEnumeration(KMIP.TAG_OBJECT_TYPE, aObjectType);
		}
		if (aUniqueIdentifier != null) {
			uniqueIdentifier = new KMIPDataTextString(KMIP.TAG_UNIQUE_IDENTIFIER, aUniqueIdentifier);
		}
		if (attributes != null && attributes.size() > 0)
			templateAttribute = new KMIPTemplateAttribute(KMIP.TAG_TEMPLATE_ATTRIBUTE, null, attributes);
	}

	public KMIPCreateResponse(final ParsingContext context, final ArrayList<KMIPDataTypeObject> v, int index, int size)
			throws KMIPException {
		logger.debug(KMIPText.getPayloadParsingLogText(getOperation(), isRequest()));

		// Reads v from index up to size - 1, logging and skipping null entries.
		while (index < size) {
			KMIPDataTypeObject o = v.get(index++);
			if (o == null) {
				logger.debug(KMIPText.getParsedObjectIsNullText());
				continue;
			}
			int tag = o.getTag();
			switch (tag) {
			case KMIP.TAG_OBJECT_TYPE: { // Object Type
				if (writeValue(objectType, tag))
					objectType = o.getDataEnum(tag);
				break;
			}
			// Only the plain Unique Identifier tag is recognised here, unlike the key pair
			// response, which also accepts key-specific identifier tags.
			case KMIP.TAG_UNIQUE_IDENTIFIER: { // Unique Identifier
				if (writeValue(uniqueIdentifier, tag))
					uniqueIdentifier = o.getDataTextString(tag);
				break;
			}
			case KMIP.TAG_TEMPLATE_ATTRIBUTE: { // Template-Attribute
				if (writeValue(templateAttribute, tag))
					templateAttribute = new KMIPTemplateAttribute(context, o.getDataStruct(tag));
				break;
			}
			default: {
				handleUnrecognized(context, o);
				break;
			}
			}
		}
	}

	/**
	 * Unlike the Create request, the attribute group is neither required nor passed to
	 * Utilities.checkAttributes.
	 */
	@Override
	public void checkParsed() throws KMIPException {
		if (objectType == null) {
			throw new KMIPException(KMIP.REASON_INVALID_FIELD,
					KMIPText.getErrorFieldIsNull("KMIPText.FIELD_OBJECT_TYPE"));
		}
		if (uniqueIdentifier == null) {
			throw new KMIPException(KMIP.REASON_INVALID_FIELD,
					KMIPText.getErrorFieldIsNull("KMIPText.FIELD_UNIQUE_IDENTIFIER"));
		}
	}

	/**
	 * @return Integer - ObjectType
	 */
	public Integer getObjectType() {
		if (objectType == null)
			return null;
		return objectType.getValue();
	}

	/**
	 * @return String - UniqueIdentifier
	 */
	public String getUniqueIdentifier() {
		// Returns null when no identifier was set or parsed, otherwise the wrapped string.
		if (uniqueIdentifier == null)
			return null;
		return uniqueIdentifier.getValue();
	}

	/**
	 * @return KMIPAttribute[] - TemplateAttribute items
	 * @throws KMIPException
	 */
	public KMIPAttribute[] getAttributes() throws KMIPException {
		if (templateAttribute == null)
			return null;
		return templateAttribute.getAttributes();
	}

	/**
	 * Order is fixed as type, identifier, group, regardless of parse order; absent fields are left
	 * out.
	 */
	@Override
	public ArrayList<KMIPDataTypeObject> getKMIPDataTypeObjects() throws KMIPException {
		ArrayList<KMIPDataTypeObject> o = new ArrayList<KMIPDataTypeObject>();
		if (objectType != null)
			o.add(objectType);
		if (uniqueIdentifier != null)
			o.add(uniqueIdentifier);
		if (templateAttribute != null)
			o.add(templateAttribute.getKMIPDataTypeObject());
		return o;
	}

	@Override
	public int getOperation() {
		// Create
		return KMIP.OPERATION_CREATE;
	}

	/**
	 * Object type and identifier are appended whether or not they are set; the group is appended
	 * only when present, in its own one-line form.
	 */
	@Override
	public String toOnelineString() {
		StringBuilder sb = new StringBuilder();
		sb.append("KMIPCreateResponse");
		sb.append(" { ");
		sb.append(Utilities.getVariableValueAsString(KMIP.TAG_OBJECT_TYPE, objectType, ""));
		sb.append(Utilities.getVariableValueAsString(KMIP.TAG_UNIQUE_IDENTIFIER, uniqueIdentifier));
		if (templateAttribute != null)
			sb.append(templateAttribute.toOnelineString());
		sb.append(" } ");
		return sb.toString();
	}
}
