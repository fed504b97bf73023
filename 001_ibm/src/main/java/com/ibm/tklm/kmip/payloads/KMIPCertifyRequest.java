package com.ibm.tklm.kmip.payloads;

import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPText;
import com.ibm.tklm.kmip.attributes.KMIPAttribute;
import com.ibm.tklm.kmip.attributes.Name;
import com.ibm.tklm.kmip.baseobjects.KMIPTemplateAttribute;
import com.ibm.tklm.kmip.datastructures.KMIPDataEnumeration;
import com.ibm.tklm.kmip.datastructures.KMIPDataOctetString;
import com.ibm.tklm.kmip.datastructures.KMIPDataTextString;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.parser.ParsingContext;
import com.ibm.tklm.kmip.util.Utilities;

import com.ibm.tklm.server.api.kmip.KMIP;
import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * KMIP Certify Request Payload.
 * This is used for the communication from client to manager
 *  
 */
public class KMIPCertifyRequest extends KMIPRequestPayload {
	
	// static data
	//
	private static Logger logger=Logger.getLogger(KMIPCertifyRequest.class.getName());
	
	// object data
	//
	protected KMIPDataTextString uniqueIdentifier = null;
	
	/**
	 * Field tags here must match the cases in the parsing constructor and toOnelineString, or a
	 * field will be dropped or logged under the wrong name.
	 */
	protected KMIPDataEnumeration certificateRequestType = null;
	
	protected KMIPDataOctetString certificateRequest = null;
	
	protected KMIPTemplateAttribute templateAttribute = null;
	
	/**
	 * KMIPCertifyRequest contructor
	 * This constructor is for the communication from client to manager
	 * 
	 * @param aUniqueIdentifier String UniqueIdentifier
	 * @param certReqType Integer CertificateRequestType
	 * @param aCertificateRequest byte[] CertificateRequest
	 * @param templates Array of Names
	 * @param attributes Array of KMIPAttributes
	 * 
	 */
	public KMIPCertifyRequest(String aUniqueIdentifier, Integer certReqType, byte[] aCertificateRequest, Name[] templates, KMIPAttribute[] attributes) {
		 if (aUniqueIdentifier != null)
		 	uniqueIdentifier = new KMIPDataTextString(KMIP.TAG_UNIQUE_IDENTIFIER,aUniqueIdentifier);

		 if (aCertificateRequest != null)
		 	this.certificateRequest = new KMIPDataOctetString(KMIP.TAG_CERTIFICATE_REQUEST, aCertificateRequest);
		 
		 if (certReqType != null)
		 	this.certificateRequestType = new KMIPDataEnumeration(KMIP.TAG_CERTIFICATE_REQUEST_TYPE, certReqType);
		 
		 // A template attribute is built if either names or attributes are given; the other array
		 // may be null.
		 if (templates != null || attributes != null)
		 	this.templateAttribute = new KMIPTemplateAttribute(KMIP.TAG_TEMPLATE_ATTRIBUTE, templates, attributes);
		 
		 // Unlike the response payloads, input is validated at construction.
		 checkInput();
	 }
	
	/**
	 * KMIPCertifyRequest contructor
	 * This constructor parses the payload from a list of objects.
	 * 
	 * @param context parsing context
	 * @param objects ArrayList of objects
	 * @param index Integer position in objects
	 * @param size Integer
	 * @throws KMIPException related to KMIPTemplateAttribute
	 * 
	 */
	 public KMIPCertifyRequest(ParsingContext context, ArrayList<KMIPDataTypeObject> objects, int index, int size) throws KMIPException{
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
	 			case KMIP.TAG_CERTIFICATE_REQUEST_TYPE: 
	 				if (writeValue(certificateRequestType,tag))
	 					certificateRequestType = dto.getDataEnum(tag); break;
	 			case KMIP.TAG_CERTIFICATE_REQUEST:     
	 				if (writeValue(certificateRequest,tag))
	 					certificateRequest = dto.getDataOctetString(tag); break;
	 			case KMIP.TAG_TEMPLATE_ATTRIBUTE:      
	 				if (writeValue(templateAttribute,tag))
	 					templateAttribute = new KMIPTemplateAttribute(context,dto.getDataStruct(tag)); break;
	 			default: handleUnrecognized(context,dto); break;
	 			}
	 			
	 		}
	 	}

	/**
	 * The unique identifier is optional, but request type and request bytes are required.
	 * Attributes are only checked against this operation when a template with attributes was sent.
	 */
	public void checkParsed() throws KMIPException {
		if (certificateRequestType == null) 
			throw new KMIPException(KMIP.REASON_INVALID_FIELD, KMIPText.getErrorFieldIsNull("KMIPText.FIELD_CERTIFICATE_REQUEST_TYPE"));
		if (certificateRequest == null) 
			throw new KMIPException(KMIP.REASON_INVALID_FIELD, KMIPText.getErrorFieldIsNull("KMIPText.FIELD_CERTIFICATE_REQUEST"));
		
		if (templateAttribute != null) {
			KMIPAttribute[] attributes=templateAttribute.getAttributes();
			if (attributes != null)
				Utilities.checkAttributes(getOperation(), isRequest(), attributes);
		}
	}
	
	/**
	 * Get the unique identifier input parameter from this request
	 * 
	 * @return unique identifier String
	 */
	public String getUniqueIdentifier() {
		if (uniqueIdentifier == null)
			return null;
		return uniqueIdentifier.getValue();
	}

	/**
	 * Get the certificate request type
	 * 
	 * @return Integer
	 */
	public Integer getCertificateRequestType() {
		if (certificateRequestType == null)
			return null;
		return certificateRequestType.getValue();
	}
	
	/**
	 * Get the certificate request byte value
	 * 
	 * @return certificate request byte array
	 */
	public byte[] getCertificateRequest() {
		if (certificateRequest == null)
			return null;
		return certificateRequest.getValue();
	}
	
	/**
	 * Get the list a names for a certain template 
	 * 
	 * @return Array of Names
	 * @throws KMIPException
	 */
	public Name[] getTemplateNames() throws KMIPException {
		if (templateAttribute == null)
			return null;
		return templateAttribute.getTemplateNames();
	}
	
	/**
	 * Get the list of KMIPAttributes
	 * 
	 * @return Array of KMIPAttributes
	 * @throws KMIPException
	 */
	public KMIPAttribute[] getAttributes() throws KMIPException {
		if (templateAttribute == null)
			return null;
		return templateAttribute.getAttributes();
	}

	@Override
	public ArrayList<KMIPDataTypeObject> getKMIPDataTypeObjects() {
		// Output order is identifier, type, request bytes, template; absent fields are skipped.
		ArrayList<KMIPDataTypeObject> result = new ArrayList<KMIPDataTypeObject>();
		if (uniqueIdentifier != null)
			result.add(uniqueIdentifier);
		if (certificateRequestType != null)
			result.add(certificateRequestType);
		if (certificateRequest != null)
			result.add(certificateRequest);
		if (templateAttribute != null)
			result.add(templateAttribute.getKMIPDataTypeObject());
		return result;
	}

	@Override
	public int getOperation() {
		// Same operation code as KMIPCertifyResponse.
		return KMIP.OPERATION_CERTIFY;
	}
	
	@Override
	public String toOnelineString() {
		StringBuilder sb=new StringBuilder();
		sb.append("KMIPCertifyRequest");
		sb.append(" { ");
		// The extra empty-string argument supplies the text used when the identifier is absent.
		sb.append(Utilities.getVariableValueAsString(KMIP.TAG_UNIQUE_IDENTIFIER,uniqueIdentifier,""));
		sb.append(Utilities.getVariableValueAsString(KMIP.TAG_CERTIFICATE_REQUEST_TYPE,certificateRequestType));
		sb.append(Utilities.getVariableValueAsString(KMIP.TAG_CERTIFICATE_REQUEST,certificateRequest));
		if (templateAttribute != null) {
			sb.append(Utilities.getVariableValueAsString(KMIP.TAG_TEMPLATE_ATTRIBUTE,templateAttribute.getKMIPDataTypeObject()));
		}
		sb.append(" } ");
		return sb.toString();
	}
	
}
