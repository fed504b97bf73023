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
 * Certify response payload; only the unique identifier is mandatory after parsing.
 */
public class KMIPCertifyResponse extends KMIPResponsePayload {
	
	// static data
	//
	private static Logger logger=Logger.getLogger(KMIPCertifyResponse.class.getName());
	
	// object data
	//
	private KMIPDataTextString uniqueIdentifier = null;
	
	private KMIPTemplateAttribute templateAttribute = null;
	
	/**
	 * KMIP Certify Response Payload Constructor.
	 * This is used for the communication from manager to client
	 * 
	 * @param aCertificateID		String Unique Identifier	
	 * @param attributes        Array List of KMIPAttribute
	 * @throws KMIPException This exception means an error occured
	 */
	public KMIPCertifyResponse(String aCertificateID, ArrayList<KMIPAttribute> attributes) throws KMIPException {
		
		if (aCertificateID != null)
			this.uniqueIdentifier = new KMIPDataTextString(KMIP.TAG_UNIQUE_IDENTIFIER,aCertificateID);    		    
		
		if (attributes != null)
			this.templateAttribute = new KMIPTemplateAttribute(KMIP.TAG_TEMPLATE_ATTRIBUTE,null,attributes);
		}
	
	/**
	 * Parses fields from objects[index, size), skipping nulls and delegating unknown tags.
	 */
	public KMIPCertifyResponse(ParsingContext context, ArrayList<KMIPDataTypeObject> objects, int index, int size) throws KMIPException{
 		logger.debug(KMIPText.getPayloadParsingLogText(getOperation(),isRequest()));
 		KMIPDataTypeObject dto;
 		int tag;
 		while (index < size) {
 			dto = objects.get(index++);
 			if (dto == null) {
 				logger.debug(KMIPText.getParsedObjectIsNullText());
 				continue;
 			}
 			tag = dto.getTag();
 			switch (tag) {
 			case KMIP.TAG_UNIQUE_IDENTIFIER: 
 				if (writeValue(uniqueIdentifier,tag))
 					uniqueIdentifier = dto.getDataTextString(tag); break;
 			case KMIP.TAG_TEMPLATE_ATTRIBUTE:
 				if (writeValue(templateAttribute,tag))
 					templateAttribute = new KMIPTemplateAttribute(context,dto.getDataStruct(tag)); break;
 			default: handleUnrecognized(context,dto); break;
 			}
 		}
 	}
	
	@Override
	public void checkParsed() throws KMIPException {
		// The attributes template is optional; only the missing identifier fails, with code 7.
		if (uniqueIdentifier == null)
			throw new KMIPException(KMIP.REASON_INVALID_FIELD, Messages.getString("KMIPCertifyResponse.0")); //$NON-NLS-1$
	}

	/**
	 * Get the value of the uniqueIdentifier.
	 * 
	 * @return uniqueIdentifier String
	 */
	public String getUniqueIdentifier() {
		if (uniqueIdentifier == null)
			return null;
		return uniqueIdentifier.getValue();
	}
	
	/**
	 * Get the list of the KMIPAttributes.
	 * 
	 * @return Array of KMIPAttributes
	 * @throws KMIPException You can get an KMIPException related to KMIPTemplateAttribute
	 */
	public KMIPAttribute[] getAttributes() throws KMIPException {
		if (templateAttribute != null)
			return templateAttribute.getAttributes();
		return null;
	}
	
	@Override
	public ArrayList<KMIPDataTypeObject> getKMIPDataTypeObjects() throws KMIPException {
		ArrayList<KMIPDataTypeObject> result = new ArrayList<KMIPDataTypeObject>(3);
		// Added without a null check, so a response built with a null identifier yields a list
		// holding null.
		result.add(uniqueIdentifier);
		if (templateAttribute != null)
			result.add(templateAttribute.getKMIPDataTypeObject());
		return result;
	}

	/**
	 * Get the operation from this payload.
	 * 
	 * @return operation KMIPOperations
	 */
	@Override
	public int getOperation() {
		// Same operation code as KMIPCertifyRequest.
		return KMIP.OPERATION_CERTIFY;
	}

	@Override
	public String toOnelineString() {
		StringBuilder sb=new StringBuilder();
		sb.append("KMIPCertifyResponse");
		sb.append(" { ");
		sb.append(Utilities.getVariableValueAsString(KMIP.TAG_UNIQUE_IDENTIFIER,uniqueIdentifier));
		if (templateAttribute != null) {
			sb.append(Utilities.getVariableValueAsString(KMIP.TAG_TEMPLATE_ATTRIBUTE,templateAttribute.getKMIPDataTypeObject()));
		}
		sb.append(" } ");
		return sb.toString();
	}

}
