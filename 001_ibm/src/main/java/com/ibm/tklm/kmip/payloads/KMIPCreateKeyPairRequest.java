/*
 * Holds the three optional template-attribute groups of a Create Key Pair request payload (common,
 * private key and public key) and moves them between typed values and a list of tagged data
 * objects. A request is built either from arrays of template names and attributes, or by walking a
 * parsed object list and routing each tag to its group. checkParsed then validates each group's
 * attributes for this operation and requires either the common group or both key groups.
 * getKMIPDataTypeObjects emits only the groups present, in common, private, public order, and the
 * getters return null for an absent group.
 */
package com.ibm.tklm.kmip.payloads;

import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPText;
import com.ibm.tklm.kmip.attributes.KMIPAttribute;
import com.ibm.tklm.kmip.attributes.Name;
import com.ibm.tklm.kmip.baseobjects.KMIPTemplateAttribute;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.parser.ParsingContext;
import com.ibm.tklm.kmip.util.Utilities;

import com.ibm.tklm.server.api.kmip.KMIP;
import java.util.ArrayList;

import org.apache.log4j.Logger;

public class KMIPCreateKeyPairRequest extends KMIPRequestPayload {
	private static Logger logger = Logger.getLogger(KMIPCreateKeyPairRequest.class.getName());

	/**
	 * Each group stays null unless it was supplied or parsed; a null group is skipped by the
	 * attribute check, the encoding and toOnelineString, and its getters return null.
	 */
	private KMIPTemplateAttribute commonTemplateAttribute;
	private KMIPTemplateAttribute privateTemplateAttribute;
	private KMIPTemplateAttribute publicTemplateAttribute;

	/**
	 * A group is built when either its template names or its attributes are non-null, so null for
	 * both leaves that group absent; e.g. (null, attrs, null, null, null, null) yields only a
	 * common group, which still satisfies the presence rule in checkParsed.
	 */
	public KMIPCreateKeyPairRequest(Name[] commonTemplates, KMIPAttribute[] commonAttributes, Name[] privateTemplates,
			KMIPAttribute[] privateAttributes, Name[] publicTemplates, KMIPAttribute[] publicAttributes) {
		super();
		if (commonTemplates != null || commonAttributes != null)
			commonTemplateAttribute = new KMIPTemplateAttribute(KMIP.TAG_COMMON_TEMPLATE_ATTRIBUTE, commonTemplates,
					commonAttributes);

		if (privateTemplates != null || privateAttributes != null)
			privateTemplateAttribute = new KMIPTemplateAttribute(KMIP.TAG_PRIVATE_KEY_TEMPLATE_ATTRIBUTE, privateTemplates,
					privateAttributes);

		if (publicTemplates != null || publicAttributes != null)
			publicTemplateAttribute = new KMIPTemplateAttribute(KMIP.TAG_PUBLIC_KEY_TEMPLATE_ATTRIBUTE, publicTemplates,
					publicAttributes);
	}

	/**
	 * Reads the entries of v from index up to but not including size; index is a local copy, so
	 * the caller's position is not advanced.
	 */
	public KMIPCreateKeyPairRequest(final ParsingContext context, final ArrayList<KMIPDataTypeObject> v, int index,
			int size) throws KMIPException {
		logger.debug(KMIPText.getPayloadParsingLogText(getOperation(), isRequest()));

		while (index < size) {
			KMIPDataTypeObject o = v.get(index++);
			// Null entries are logged and skipped rather than failing the parse.
			if (o == null) {
				logger.debug(KMIPText.getParsedObjectIsNullText());
				continue;
			}
			int tag = o.getTag();
			switch (tag) {
			case KMIP.TAG_COMMON_TEMPLATE_ATTRIBUTE: { // Common Template-Attribute
				// The group is replaced only when writeValue, given the current field value and
				// the tag, returns true; the private and public cases below follow the same rule.
				if (writeValue(commonTemplateAttribute, tag))
					commonTemplateAttribute = new KMIPTemplateAttribute(context, o.getDataStruct(tag));
				break;
			}
			case KMIP.TAG_PRIVATE_KEY_TEMPLATE_ATTRIBUTE: { // Private Key Template-Attribute
				if (writeValue(privateTemplateAttribute, tag))
					privateTemplateAttribute = new KMIPTemplateAttribute(context, o.getDataStruct(tag));
				break;
			}
			case KMIP.TAG_PUBLIC_KEY_TEMPLATE_ATTRIBUTE: { // Public Key Template-Attribute
				if (writeValue(publicTemplateAttribute, tag))
					publicTemplateAttribute = new KMIPTemplateAttribute(context, o.getDataStruct(tag));
				break;
			}
			// Tags other than the three group tags go to handleUnrecognized with the parsing
			// context.
			default: {
				handleUnrecognized(context, o);
				break;
			}
			}
		}
	}

	/**
	 * Runs the per-operation attribute check on each present group that has a non-null attribute
	 * array, then applies the presence rule.
	 */
	@Override
	public void checkParsed() throws KMIPException {
		if (commonTemplateAttribute != null) {
			KMIPAttribute[] commonAttributes = commonTemplateAttribute.getAttributes();
			if (commonAttributes != null) {
				Utilities.checkAttributes(getOperation(), isRequest(), commonAttributes);
			}
		}
		if (privateTemplateAttribute != null) {
			KMIPAttribute[] privateAttributes = privateTemplateAttribute.getAttributes();
			if (privateAttributes != null) {
				Utilities.checkAttributes(getOperation(), isRequest(), privateAttributes);
			}
		}
		if (publicTemplateAttribute != null) {
			KMIPAttribute[] publicAttributes = publicTemplateAttribute.getAttributes();
			if (publicAttributes != null) {
				Utilities.checkAttributes(getOperation(), isRequest(), publicAttributes);
			}
		}

		// Without a common group both key groups are required: a payload with only a private group
		// throws, while common alone, or private plus public, passes.
		if (commonTemplateAttribute == null) {
			if (privateTemplateAttribute == null || publicTemplateAttribute == null)
				throw new KMIPException(KMIP.REASON_INVALID_FIELD,
						Messages.getString("KMIPCreateKeyPairRequest.0")); //$NON-NLS-1$
		}
	}

	public Name[] getCommonTemplateNames() throws KMIPException {
		if (commonTemplateAttribute == null)
			return null;
		return commonTemplateAttribute.getTemplateNames();
	}

	public KMIPAttribute[] getCommonAttributes() throws KMIPException {
		if (commonTemplateAttribute == null)
			return null;
		return commonTemplateAttribute.getAttributes();
	}

	public Name[] getPrivateKeyTemplateNames() throws KMIPException {
		if (privateTemplateAttribute == null)
			return null;
		return privateTemplateAttribute.getTemplateNames();
	}

	public KMIPAttribute[] getPrivateKeyAttributes() throws KMIPException {
		if (privateTemplateAttribute == null)
			return null;
		return privateTemplateAttribute.getAttributes();
	}

	public Name[] getPublicKeyTemplateNames() throws KMIPException {
		if (publicTemplateAttribute == null)
			return null;
		return publicTemplateAttribute.getTemplateNames();
	}

	public KMIPAttribute[] getPublicKeyAttributes() throws KMIPException {
		if (publicTemplateAttribute == null)
			return null;
		return publicTemplateAttribute.getAttributes();
	}

	/**
	 * Output order is fixed as common, private, public, whatever order the groups were parsed in.
	 */
	@Override
	public ArrayList<KMIPDataTypeObject> getKMIPDataTypeObjects() throws KMIPException {
		ArrayList<KMIPDataTypeObject> o = new ArrayList<KMIPDataTypeObject>();
		if (commonTemplateAttribute != null)
			o.add(commonTemplateAttribute.getKMIPDataTypeObject());
		if (privateTemplateAttribute != null)
			o.add(privateTemplateAttribute.getKMIPDataTypeObject());
		if (publicTemplateAttribute != null)
			o.add(publicTemplateAttribute.getKMIPDataTypeObject());
		return o;
	}

	@Override
	public int getOperation() {
		// Create Key Pair
		return KMIP.OPERATION_CREATE_KEY_PAIR;
	}

	/**
	 * Only present groups are appended, each labelled by its own tag.
	 */
	@Override
	public String toOnelineString() {
		StringBuilder sb = new StringBuilder();
		sb.append("KMIPCreateKeyPairRequest");
		sb.append(" { ");
		if (commonTemplateAttribute != null)
			sb.append(Utilities.getVariableValueAsString(KMIP.TAG_COMMON_TEMPLATE_ATTRIBUTE,
					commonTemplateAttribute.getKMIPDataTypeObject()));
		if (privateTemplateAttribute != null)
			sb.append(Utilities.getVariableValueAsString(KMIP.TAG_PRIVATE_KEY_TEMPLATE_ATTRIBUTE,
					privateTemplateAttribute.getKMIPDataTypeObject()));
		if (publicTemplateAttribute != null)
			sb.append(Utilities.getVariableValueAsString(KMIP.TAG_PUBLIC_KEY_TEMPLATE_ATTRIBUTE,
					publicTemplateAttribute.getKMIPDataTypeObject()));
		sb.append(" } ");
		return sb.toString();
	}

}
