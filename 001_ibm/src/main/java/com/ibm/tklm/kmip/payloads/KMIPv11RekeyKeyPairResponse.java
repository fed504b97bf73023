/*
 * Response payload for operation code 29, holding the private and public key identifiers plus
 * optional private and public template attributes. It is built from values or parsed from tagged
 * data objects. Parsing accepts both the dedicated identifier tags and the generic unique
 * identifier tag, and checkParsed then requires both identifiers to be set. getKMIPDataTypeObjects
 * and toOnelineString emit the parts from the same four fields.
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

public class KMIPv11RekeyKeyPairResponse extends KMIPResponsePayload {
	private static Logger logger = Logger.getLogger(KMIPv11RekeyKeyPairResponse.class.getName());

	protected KMIPDataTextString uniqueIdentifierPublic = null;
	protected KMIPDataTextString uniqueIdentifierPrivate = null;
	protected KMIPTemplateAttribute privateTemplateAttribute = null;
	protected KMIPTemplateAttribute publicTemplateAttribute = null;
	
	/**
	 * Attribute lists arrive as ArrayLists and templates get no names. An empty list counts as
	 * absent, so no template is created for it.
	 */
	public KMIPv11RekeyKeyPairResponse(String aUniqueIdentifierPrivate,
			String aUniqueIdentifierPublic, 
			ArrayList<KMIPAttribute> aPrivateKeyAttributes,
			ArrayList<KMIPAttribute> aPublicKeyAttributes) 
	throws KMIPException {
		super();
		if (aUniqueIdentifierPrivate != null) {
			uniqueIdentifierPrivate = new KMIPDataTextString(KMIP.TAG_PRIVATE_KEY_UNIQUE_IDENTIFIER, 
					aUniqueIdentifierPrivate);
		}
		if (aUniqueIdentifierPublic != null) {
			uniqueIdentifierPublic = new KMIPDataTextString(KMIP.TAG_PUBLIC_KEY_UNIQUE_IDENTIFIER, 
					aUniqueIdentifierPublic);
		}
		// For example, an empty private list and a one-element public list produce only the public
		// template.
		if (aPrivateKeyAttributes != null && aPrivateKeyAttributes.size() > 0) {
			privateTemplateAttribute = new KMIPTemplateAttribute(KMIP.TAG_PRIVATE_KEY_TEMPLATE_ATTRIBUTE, null, aPrivateKeyAttributes);
		}
		if (aPublicKeyAttributes != null && aPublicKeyAttributes.size() > 0) {
			publicTemplateAttribute = new KMIPTemplateAttribute(KMIP.TAG_PUBLIC_KEY_TEMPLATE_ATTRIBUTE, null, aPublicKeyAttributes);
		}
	}
	
	// Parsing constructor
	public KMIPv11RekeyKeyPairResponse(ParsingContext context,
			ArrayList<KMIPDataTypeObject> dtoList, int tokenIndex, int size) throws KMIPException {
		super();
		logger.debug(KMIPText.getPayloadParsingLogText(getOperation(), isRequest()));
		int tag = 0;
		while (tokenIndex < size) {
			KMIPDataTypeObject aKMIPDataTypeObject = dtoList.get(tokenIndex++);
			if (aKMIPDataTypeObject == null) {
				logger.debug(KMIPText.getParsedObjectIsNullText());
				continue;
			}
			tag = aKMIPDataTypeObject.getTag();
			switch (tag) {
			case KMIP.TAG_PUBLIC_KEY_UNIQUE_IDENTIFIER:
				// writeValue is consulted with the current value, including one already set
				// through the generic tag, before a dedicated tag may set it.
				if (writeValue(uniqueIdentifierPublic, tag))
					uniqueIdentifierPublic = aKMIPDataTypeObject.getDataTextString(tag);
				break;
			case KMIP.TAG_PRIVATE_KEY_UNIQUE_IDENTIFIER:
				if (writeValue(uniqueIdentifierPrivate, tag))
					uniqueIdentifierPrivate = aKMIPDataTypeObject.getDataTextString(tag);
				break;
			case KMIP.TAG_PRIVATE_KEY_TEMPLATE_ATTRIBUTE:
				// Template structures are decoded with the payload's parsing context.
				if (writeValue(privateTemplateAttribute, tag))
					privateTemplateAttribute = new KMIPTemplateAttribute(context, aKMIPDataTypeObject.getDataStruct(tag));
				break;
			case KMIP.TAG_PUBLIC_KEY_TEMPLATE_ATTRIBUTE:
				if (writeValue(publicTemplateAttribute, tag))
					publicTemplateAttribute = new KMIPTemplateAttribute(context, aKMIPDataTypeObject.getDataStruct(tag));
				break;
			// Identifiers under this tag are placed by arrival order, so a dedicated private
			// identifier seen earlier pushes a generic one into the public slot.
			case KMIP.TAG_UNIQUE_IDENTIFIER:
				// Generic identifiers fill the private one first, then the public one
				if (uniqueIdentifierPrivate == null){
					uniqueIdentifierPrivate = aKMIPDataTypeObject.getDataTextString(tag);
				} else {
					if (uniqueIdentifierPublic == null){
						uniqueIdentifierPublic = aKMIPDataTypeObject.getDataTextString(tag);
					} else {
						// A generic identifier arriving when both slots are already filled raises
						// an invalid-field error, which ends parsing.
						throw new KMIPException(KMIP.REASON_INVALID_FIELD,
						Messages.getString("KMIPRekeyKeyPairResponse.2")); //$NON-NLS-1$
					}
				}
				break;
			default:
				// Any other tag goes to the inherited handler.
				handleUnrecognized(context, aKMIPDataTypeObject);
			} // switch
		} // while
	}

	@Override
	public void checkParsed() throws KMIPException {
		// Both identifiers are required. The public one is checked first, so a response missing
		// both reports the public-key message.
		if (uniqueIdentifierPublic == null) {
			throw new KMIPException(KMIP.REASON_INVALID_FIELD,
					Messages.getString("KMIPRekeyKeyPairResponse.3")); //$NON-NLS-1$
		}
		if (uniqueIdentifierPrivate == null) {
			throw new KMIPException(KMIP.REASON_INVALID_FIELD,
					Messages.getString("KMIPRekeyKeyPairResponse.4")); //$NON-NLS-1$
		}
	}
	
	/**
	 * This getter and those below return null for an absent part.
	 */
	public String getPublicKeyUniqueIdentifier() {
		if (uniqueIdentifierPublic == null) return null;
		return uniqueIdentifierPublic.getValue();
	}
	
	public String getPrivateKeyUniqueIdentifier() {
		if (uniqueIdentifierPrivate == null) return null;
		return uniqueIdentifierPrivate.getValue();
	}
	
	public KMIPAttribute[] getPublicKeyAttributes() throws KMIPException {
		if (publicTemplateAttribute == null) return null;
		return publicTemplateAttribute.getAttributes();
	}

	public KMIPAttribute[] getPrivateKeyAttributes() throws KMIPException {
		if (privateTemplateAttribute == null) return null;
		return privateTemplateAttribute.getAttributes();
	}

	@Override
	public ArrayList<KMIPDataTypeObject> getKMIPDataTypeObjects() throws KMIPException {
		ArrayList<KMIPDataTypeObject> dataObjects = new ArrayList<KMIPDataTypeObject>();
		// The private identifier is encoded before the public one, the same as the generic-tag
		// fill order.
		if (uniqueIdentifierPrivate != null){
			dataObjects.add(uniqueIdentifierPrivate);
		}
		if (uniqueIdentifierPublic != null){
			dataObjects.add(uniqueIdentifierPublic);
		}
		// Templates follow the identifiers, private before public.
		if (privateTemplateAttribute != null){
			dataObjects.add(privateTemplateAttribute.getKMIPDataTypeObject());
		}
		if (publicTemplateAttribute != null){
			dataObjects.add(publicTemplateAttribute.getKMIPDataTypeObject());
		}
		return dataObjects;
	}

	@Override
	public int getOperation() {
		// The matching request payload returns the same code.
		return 29;
	}

	@Override
	public String toOnelineString() {
		StringBuilder sb = new StringBuilder();
		sb.append("KMIPRekeyKeyPairResponse");
		sb.append(" { ");
		// The identifiers are written without a null check, public before private, which reverses
		// the encoding order; Utilities decides how a null value is rendered.
		sb.append(Utilities.getVariableValueAsString(KMIP.TAG_UNIQUE_IDENTIFIER, uniqueIdentifierPublic));
		sb.append(Utilities.getVariableValueAsString(KMIP.TAG_UNIQUE_IDENTIFIER, uniqueIdentifierPrivate));
		if (privateTemplateAttribute != null){
			sb.append(Utilities.getVariableValueAsString(KMIP.TAG_PRIVATE_KEY_TEMPLATE_ATTRIBUTE, privateTemplateAttribute.getKMIPDataTypeObject()));
		}
		if (publicTemplateAttribute != null){
			sb.append(Utilities.getVariableValueAsString(KMIP.TAG_PUBLIC_KEY_TEMPLATE_ATTRIBUTE, publicTemplateAttribute.getKMIPDataTypeObject()));
		}
		sb.append(" } ");
		return sb.toString();
	}


}
