/*
 * Request payload for operation code 29, carrying a private key identifier, an offset interval and
 * three optional template attributes: common, private key and public key. It is either built from
 * plain values, where each field is created only from non-null input, or parsed by tag from a flat
 * list of data objects. Either way, the same five fields feed the getters, the validation in
 * checkParsed, the encoding in getKMIPDataTypeObjects and the one-line log text, and each of these
 * skips null fields.
 */
package com.ibm.tklm.kmip.payloads;

import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPText;
import com.ibm.tklm.kmip.attributes.KMIPAttribute;
import com.ibm.tklm.kmip.attributes.Name;
import com.ibm.tklm.kmip.baseobjects.KMIPTemplateAttribute;
import com.ibm.tklm.kmip.datastructures.KMIPDataInterval;
import com.ibm.tklm.kmip.datastructures.KMIPDataTextString;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.parser.ParsingContext;
import com.ibm.tklm.kmip.util.Utilities;

import com.ibm.tklm.server.api.kmip.KMIP;
import java.util.ArrayList;

import org.apache.log4j.Logger;

public class KMIPv11RekeyKeyPairRequest extends KMIPRequestPayload {
	private static Logger logger = Logger.getLogger(KMIPv11RekeyKeyPairRequest.class.getName());

	/**
	 * Each field stays null when its part is absent; every consumer below tests for null rather
	 * than assuming presence.
	 */
	protected KMIPDataTextString uniqueIdentifier = null;
	protected KMIPDataInterval offset = null;
	protected KMIPTemplateAttribute commonTemplateAttribute = null;
	protected KMIPTemplateAttribute privateTemplateAttribute = null;
	protected KMIPTemplateAttribute publicTemplateAttribute = null;

	/**
	 * A template attribute is made when either its names or its attributes are supplied. Names
	 * alone still yield a template, while both null leaves that template out.
	 */
	public KMIPv11RekeyKeyPairRequest(String aPrivateKeyUniqueIdentifier,
			Integer aIntOffsetDays,
			Name[] aCommonAttributeNames, KMIPAttribute[] aCommonAttributes,
			Name[] aPrivateKeyAttributeNames, KMIPAttribute[] aPrivateKeyAttributes,
			Name[] aPublicKeyAttributeNames, KMIPAttribute[] aPublicKeyAttributes) {
		super();
		if (aPrivateKeyUniqueIdentifier != null){
			uniqueIdentifier = new KMIPDataTextString(KMIP.TAG_PRIVATE_KEY_UNIQUE_IDENTIFIER, 
					aPrivateKeyUniqueIdentifier);
		}
		if (aIntOffsetDays != null){
			// The offset value is handed to KMIPDataInterval as given, with no conversion here.
			offset = new KMIPDataInterval(KMIP.TAG_OFFSET, aIntOffsetDays);
		}
		if (aCommonAttributeNames != null || aCommonAttributes != null) {
			commonTemplateAttribute = new KMIPTemplateAttribute(KMIP.TAG_COMMON_TEMPLATE_ATTRIBUTE, aCommonAttributeNames, aCommonAttributes);
		}
		if (aPrivateKeyAttributeNames != null || aPrivateKeyAttributes != null) {
			privateTemplateAttribute = new KMIPTemplateAttribute(KMIP.TAG_PRIVATE_KEY_TEMPLATE_ATTRIBUTE, aPrivateKeyAttributeNames, aPrivateKeyAttributes);
		}
		if (aPublicKeyAttributeNames != null || aPublicKeyAttributes != null) {
			publicTemplateAttribute = new KMIPTemplateAttribute(KMIP.TAG_PUBLIC_KEY_TEMPLATE_ATTRIBUTE, aPublicKeyAttributeNames, aPublicKeyAttributes);
		}
	}

	// Parsing constructor
	public KMIPv11RekeyKeyPairRequest(ParsingContext context,
			ArrayList<KMIPDataTypeObject> dtoList, int tokenIndex, int size) throws KMIPException {
		super();
		// getOperation only returns a constant, so it gives the right code even before any field
		// is set.
		logger.debug(KMIPText.getPayloadParsingLogText(getOperation(), isRequest()));
		int tag = 0;
		// Reads entries from tokenIndex up to but not including size; for example, tokenIndex 2
		// and size 5 reads entries 2, 3 and 4. Null entries are logged and skipped.
		while (tokenIndex < size) {
			KMIPDataTypeObject aKMIPDataTypeObject = dtoList.get(tokenIndex++);
			if (aKMIPDataTypeObject == null) {
				logger.debug(KMIPText.getParsedObjectIsNullText());
				continue;
			}
			tag = aKMIPDataTypeObject.getTag();
			switch (tag) {
			case KMIP.TAG_PRIVATE_KEY_UNIQUE_IDENTIFIER:
				 // writeValue receives the value already held and decides whether this element may
				 // set it, so how a repeated tag is treated is decided there.
				 if (writeValue(uniqueIdentifier, tag))
					 uniqueIdentifier = aKMIPDataTypeObject.getDataTextString(tag);
				break;
			case KMIP.TAG_OFFSET:
				 if (writeValue(offset, tag))
					 offset = aKMIPDataTypeObject.getDataInterval(tag);
				break;
			case KMIP.TAG_COMMON_TEMPLATE_ATTRIBUTE:
				// Nested template structures are decoded with the same parsing context as the
				// payload.
				if (writeValue(commonTemplateAttribute, tag))
					commonTemplateAttribute = new KMIPTemplateAttribute(context, aKMIPDataTypeObject.getDataStruct(tag));
				break;
			case KMIP.TAG_PRIVATE_KEY_TEMPLATE_ATTRIBUTE:
				if (writeValue(privateTemplateAttribute, tag))
					privateTemplateAttribute = new KMIPTemplateAttribute(context, aKMIPDataTypeObject.getDataStruct(tag));
				break;
			case KMIP.TAG_PUBLIC_KEY_TEMPLATE_ATTRIBUTE:
				if (writeValue(publicTemplateAttribute, tag))
					publicTemplateAttribute = new KMIPTemplateAttribute(context, aKMIPDataTypeObject.getDataStruct(tag));
				break;
			default:
				// Any other tag goes to handleUnrecognized. The response payload also accepts the
				// generic unique identifier tag, but this request does not.
				handleUnrecognized(context, aKMIPDataTypeObject);
			} // switch
		} // while
	}

	@Override
	public void checkParsed() throws KMIPException {
		if (commonTemplateAttribute != null) {
			KMIPAttribute[] commonAttributes = commonTemplateAttribute.getAttributes();
			if (commonAttributes != null) {
				Utilities.checkAttributes(this.getOperation(), isRequest(), 
						commonAttributes);
			}
		}
		if (privateTemplateAttribute != null) {
			KMIPAttribute[] privateAttributes = privateTemplateAttribute.getAttributes();
			if (privateAttributes != null) {
				Utilities.checkAttributes(this.getOperation(), isRequest(), 
						privateAttributes);
			}
		}
		if (publicTemplateAttribute != null) {
			KMIPAttribute[] publicAttributes = publicTemplateAttribute.getAttributes();
			if (publicAttributes != null) {
				Utilities.checkAttributes(this.getOperation(), isRequest(), 
						publicAttributes);
			}
		}
		
	}
	
	/**
	 * This getter and those below return null for an absent part instead of throwing.
	 */
	public String getPrivateKeyUniqueIdentifier() throws KMIPException {
		if (uniqueIdentifier == null) return null;
		return uniqueIdentifier.getValue();
	}

	public Integer getOffset() throws KMIPException {
		if (offset == null) return null;
		return offset.getValue();
	}

	public Name[] getCommonTemplateNames() throws KMIPException {
		if (commonTemplateAttribute == null) return null;
		return commonTemplateAttribute.getTemplateNames();
	}

	public KMIPAttribute[] getCommonAttributes() throws KMIPException {
		if (commonTemplateAttribute == null) return null;
		return commonTemplateAttribute.getAttributes();
	}
	
	public Name[] getPrivateKeyTemplateNames() throws KMIPException {
		if (privateTemplateAttribute == null) return null;
		return privateTemplateAttribute.getTemplateNames();
	}

	public KMIPAttribute[] getPrivateKeyAttributes() throws KMIPException {
		if (privateTemplateAttribute == null) return null;
		return privateTemplateAttribute.getAttributes();
	}

	public Name[] getPublicKeyTemplateNames() throws KMIPException {
		if (publicTemplateAttribute == null) return null;
		return publicTemplateAttribute.getTemplateNames();
	}
	
	public KMIPAttribute[] getPublicKeyAttributes() throws KMIPException {
		if (publicTemplateAttribute == null) return null;
		return publicTemplateAttribute.getAttributes();
	}

	@Override
	public ArrayList<KMIPDataTypeObject> getKMIPDataTypeObjects() throws KMIPException {
		// Output order is identifier, offset, common, private key template, then public key
		// template; reordering these lines changes the encoded payload.
		ArrayList<KMIPDataTypeObject> dataObjects = new ArrayList<KMIPDataTypeObject>();
		if (uniqueIdentifier != null) {
			dataObjects.add(uniqueIdentifier);
		}
		if (offset != null) {
			dataObjects.add(offset);
		}
		if (commonTemplateAttribute != null){
			dataObjects.add(commonTemplateAttribute.getKMIPDataTypeObject());
		}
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
		// The matching response payload returns the same code.
		return 29;
	}

	@Override
	public String toOnelineString() {
		StringBuilder sb = new StringBuilder();
		sb.append("KMIPRekeyKeyPairRequest");
		sb.append(" { ");
		if (uniqueIdentifier != null){
			sb.append(Utilities.getVariableValueAsString(KMIP.TAG_PRIVATE_KEY_UNIQUE_IDENTIFIER, uniqueIdentifier));
		}
		if (offset != null){
			sb.append(Utilities.getVariableValueAsString(KMIP.TAG_OFFSET, offset));
		}
		if (commonTemplateAttribute != null){
			sb.append(Utilities.getVariableValueAsString(KMIP.TAG_COMMON_TEMPLATE_ATTRIBUTE, commonTemplateAttribute.getKMIPDataTypeObject()));
		}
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
