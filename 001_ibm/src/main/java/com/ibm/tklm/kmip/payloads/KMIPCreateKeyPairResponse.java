/*
 * Carries the result of a Create Key Pair operation: the unique identifiers of the new private and
 * public keys plus optional private and public template-attribute groups. It is built either from
 * identifier strings and lists of changed attributes, or by parsing a tagged object list in which
 * identifiers may come under key-specific tags or under the plain Unique Identifier tag.
 * checkParsed requires both identifiers. getKMIPDataTypeObjects emits private ID, public ID,
 * private group, public group, in that order, skipping absent ones.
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

public class KMIPCreateKeyPairResponse extends KMIPResponsePayload {
	private static Logger logger = Logger.getLogger(KMIPCreateKeyPairResponse.class.getName());

	/**
	 * Both identifiers are required by checkParsed; the two template groups are optional.
	 */
	private KMIPDataTextString uniqueIdentifierPublic;
	private KMIPDataTextString uniqueIdentifierPrivate;
	private KMIPTemplateAttribute privateTemplateAttribute;
	private KMIPTemplateAttribute publicTemplateAttribute;

	/**
	 * Both identifier fields are always wrapped, even for null strings, so an instance built here
	 * passes the null checks in checkParsed; an attribute list becomes a group only when it holds
	 * at least one entry, so an empty list and null both leave that group absent.
	 */
	public KMIPCreateKeyPairResponse(String aUniqueIdentifierPrivate, String aUniqueIdentifierPublic,
			ArrayList<KMIPAttribute> changedPrivateKeyAttributes, ArrayList<KMIPAttribute> changedPublicKeyAttributes)
			throws KMIPException {
		super();
		uniqueIdentifierPrivate = new KMIPDataTextString(KMIP.TAG_PRIVATE_KEY_UNIQUE_IDENTIFIER, aUniqueIdentifierPrivate);
		uniqueIdentifierPublic = new KMIPDataTextString(KMIP.TAG_PUBLIC_KEY_UNIQUE_IDENTIFIER, aUniqueIdentifierPublic);

		if (changedPrivateKeyAttributes != null && changedPrivateKeyAttributes.size() > 0)
			privateTemplateAttribute = new KMIPTemplateAttribute(KMIP.TAG_PRIVATE_KEY_TEMPLATE_ATTRIBUTE, null,
					changedPrivateKeyAttributes);

		if (changedPublicKeyAttributes != null && changedPublicKeyAttributes.size() > 0)
			publicTemplateAttribute = new KMIPTemplateAttribute(KMIP.TAG_PUBLIC_KEY_TEMPLATE_ATTRIBUTE, null,
					changedPublicKeyAttributes);
	}

	/**
	 * Walks v from index up to size - 1, logging and skipping null entries, with the template
	 * groups and key-specific identifiers each set only when writeValue allows it for the current
	 * value.
	 */
	public KMIPCreateKeyPairResponse(final ParsingContext context, final ArrayList<KMIPDataTypeObject> v, int index,
			int size) throws KMIPException {
		logger.debug(KMIPText.getPayloadParsingLogText(getOperation(), isRequest()));

		while (index < size) {
			KMIPDataTypeObject o = v.get(index++);
			if (o == null) {
				logger.debug(KMIPText.getParsedObjectIsNullText());
				continue;
			}
			int tag = o.getTag();
			switch (tag) {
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
			case KMIP.TAG_PRIVATE_KEY_UNIQUE_IDENTIFIER: { // Private Key Unique Identifier
				if (writeValue(uniqueIdentifierPrivate, tag))
					uniqueIdentifierPrivate = o.getDataTextString(tag);
				break;
			}
			case KMIP.TAG_PUBLIC_KEY_UNIQUE_IDENTIFIER: { // Public Key Unique Identifier
				if (writeValue(uniqueIdentifierPublic, tag))
					uniqueIdentifierPublic = o.getDataTextString(tag);
				break;
			}
			// The plain tag fills slots by arrival order and bypasses writeValue: for plain
			// identifiers "a" then "b", "a" becomes the private key ID and "b" the public one; a
			// third plain identifier, or one arriving after both slots were filled by any tag,
			// throws an invalid-field KMIPException.
			case KMIP.TAG_UNIQUE_IDENTIFIER: { // plain Unique Identifier: private key first, then public key
				if (this.uniqueIdentifierPrivate == null) {
					this.uniqueIdentifierPrivate = o.getDataTextString(tag);
				} else if (this.uniqueIdentifierPublic == null) {
					this.uniqueIdentifierPublic = o.getDataTextString(tag);
				} else {
					throw new KMIPException(KMIP.REASON_INVALID_FIELD,
							Messages.getString("KMIPCreateKeyPairResponse.2")); //$NON-NLS-1$
				}
				break;
			}
			// Any other tag goes to handleUnrecognized with the parsing context.
			default: {
				handleUnrecognized(context, o);
				break;
			}
			}
		}
	}

	/**
	 * Only the identifiers are checked; unlike the request, the returned attribute groups are not
	 * passed through Utilities.checkAttributes.
	 */
	@Override
	public void checkParsed() throws KMIPException {
		if (uniqueIdentifierPublic == null)
			throw new KMIPException(KMIP.REASON_INVALID_FIELD, "Unique Identifier of Public Key is null"); //$NON-NLS-1$
		if (uniqueIdentifierPrivate == null)
			throw new KMIPException(KMIP.REASON_INVALID_FIELD, "Unique Identifier of Private Key is null"); //$NON-NLS-1$
	}

	/**
	 * Both identifier getters return null when the field is unset and otherwise unwrap the text
	 * value.
	 */
	public String getPublicKeyUniqueIdentifier() {
		if (uniqueIdentifierPublic == null)
			return null;
		return uniqueIdentifierPublic.getValue();
	}

	public String getPrivateKeyUniqueIdentifier() {
		if (uniqueIdentifierPrivate == null)
			return null;
		return uniqueIdentifierPrivate.getValue();
	}

	public KMIPAttribute[] getPublicKeyAttributes() throws KMIPException {
		if (publicTemplateAttribute == null)
			return null;
		return publicTemplateAttribute.getAttributes();
	}

	public KMIPAttribute[] getPrivateKeyAttributes() throws KMIPException {
		if (privateTemplateAttribute == null)
			return null;
		return privateTemplateAttribute.getAttributes();
	}

	/**
	 * Identifiers come before the groups in the encoded list, independent of the order in which
	 * they were parsed.
	 */
	@Override
	public ArrayList<KMIPDataTypeObject> getKMIPDataTypeObjects() throws KMIPException {
		ArrayList<KMIPDataTypeObject> o = new ArrayList<KMIPDataTypeObject>();
		if (uniqueIdentifierPrivate != null)
			o.add(uniqueIdentifierPrivate);
		if (uniqueIdentifierPublic != null)
			o.add(uniqueIdentifierPublic);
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

	@Override
	public String toOnelineString() {
		StringBuilder sb = new StringBuilder();
		sb.append("KMIPCreateKeyPairResponse");
		sb.append(" { ");
		// Identifiers are appended even when null, leaving their formatting to
		// Utilities.getVariableValueAsString, while groups are appended only when present.
		sb.append(Utilities.getVariableValueAsString(KMIP.TAG_PRIVATE_KEY_UNIQUE_IDENTIFIER, uniqueIdentifierPrivate));
		sb.append(Utilities.getVariableValueAsString(KMIP.TAG_PUBLIC_KEY_UNIQUE_IDENTIFIER, uniqueIdentifierPublic));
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
