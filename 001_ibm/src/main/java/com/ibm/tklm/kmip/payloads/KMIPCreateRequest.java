/*
 * Models the Create request payload: an object type enumeration plus one template-attribute group
 * of template names and attributes. It is built from values or parsed from a tagged object list;
 * during parsing each field is set only when writeValue allows it, and unknown tags go to
 * handleUnrecognized. checkParsed requires both fields and then validates the attributes for the
 * Create operation. The encoding emits the object type before the group.
 */
package com.ibm.tklm.kmip.payloads;

import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPText;
import com.ibm.tklm.kmip.attributes.KMIPAttribute;
import com.ibm.tklm.kmip.attributes.Name;
import com.ibm.tklm.kmip.baseobjects.KMIPTemplateAttribute;
import com.ibm.tklm.kmip.datastructures.KMIPDataEnumeration;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.parser.ParsingContext;
import com.ibm.tklm.kmip.util.Utilities;

import com.ibm.tklm.server.api.kmip.KMIP;
import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * KMIPCreateRequest is a Request Payload that lists the structures, structure
 * hierarchies, and data-elements contained within a Create Request Payload from
 * OperationCreate protocol operation.
 *
 */

public class KMIPCreateRequest extends KMIPRequestPayload {
	private static Logger logger = Logger.getLogger(KMIPCreateRequest.class.getName());

	private KMIPDataEnumeration objectType;
	private KMIPTemplateAttribute templateAttribute;

	/**
	 * The object type is wrapped only when non-null, and the group is built when names or
	 * attributes are non-null; a request made with a null type therefore fails checkParsed.
	 */
	public KMIPCreateRequest(Integer aObjectType, Name[] templates, KMIPAttribute[] attributes) {
		super();

		if (aObjectType != null) {
			objectType = new KMIPDataEnumeration(KMIP.TAG_OBJECT_TYPE, aObjectType);
		}
		if (templates != null || attributes != null)
			templateAttribute = new KMIPTemplateAttribute(KMIP.TAG_TEMPLATE_ATTRIBUTE, templates, attributes);
	}

	public KMIPCreateRequest(final ParsingContext context, final ArrayList<KMIPDataTypeObject> v, int index, int size)
			throws KMIPException {
		logger.debug(KMIPText.getPayloadParsingLogText(getOperation(), isRequest()));

		// Consumes v from index up to size - 1 on a local copy of index, logging and skipping null
		// entries.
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
	 * Object type is checked before the group, so a payload missing both reports the object type;
	 * attributes are validated only when the group holds a non-null array.
	 */
	@Override
	public void checkParsed() throws KMIPException {
		if (objectType == null) {
			throw new KMIPException(KMIP.REASON_INVALID_FIELD,
					KMIPText.getErrorFieldIsNull("KMIPText.FIELD_OBJECT_TYPE"));
		}
		if (templateAttribute == null) {
			throw new KMIPException(KMIP.REASON_INVALID_FIELD,
					KMIPText.getErrorFieldIsNull("KMIPText.FIELD_TEMPLATE_ATTRIBUTE"));
		}

		KMIPAttribute[] attributes = templateAttribute.getAttributes();
		if (attributes != null)
			Utilities.checkAttributes(getOperation(), isRequest(), attributes);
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
	 * @return Name[] - TemplateAttribute Name items
	 * @throws KMIPException
	 */
	public Name[] getTemplateNames() throws KMIPException {
		// Returns null rather than an empty array when no group is present; getAttributes below
		// behaves the same.
		if (templateAttribute != null)
			return templateAttribute.getTemplateNames();
		return null;
	}

	/**
	 * @return KMIPAttribute[] - TemplateAttribute Attribute items
	 * @throws KMIPException
	 */
	public KMIPAttribute[] getAttributes() throws KMIPException {
		if (templateAttribute != null)
			return templateAttribute.getAttributes();
		return null;
	}

	@Override
	public ArrayList<KMIPDataTypeObject> getKMIPDataTypeObjects() {
		ArrayList<KMIPDataTypeObject> o = new ArrayList<KMIPDataTypeObject>();
		if (objectType != null)
			o.add(objectType);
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
	 * The group contributes its own one-line form, unlike the key pair payloads, which label each
	 * group by tag.
	 */
	@Override
	public String toOnelineString() {
		StringBuilder sb = new StringBuilder();
		sb.append("KMIPCreateRequest");
		sb.append(" { ");
		sb.append(Utilities.getVariableValueAsString(KMIP.TAG_OBJECT_TYPE, objectType, ""));
		if (templateAttribute != null)
			sb.append(templateAttribute.toOnelineString());
		sb.append(" } ");
		return sb.toString();
	}
}
