/*
 * Models the request payload of the re-certify operation as up to five tagged fields: identifier,
 * certificate request type, certificate request bytes, offset and a template attribute. The first
 * constructor builds the fields from plain Java values for sending. The second fills them from a
 * slice of decoded items. After parsing, checkParsed enforces which fields must be present and
 * validates attributes. The getters unwrap each field to a plain value or null, and
 * getKMIPDataTypeObjects turns the set fields back into a list for encoding.
 */
package com.ibm.tklm.kmip.payloads;

import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPText;
import com.ibm.tklm.kmip.attributes.KMIPAttribute;
import com.ibm.tklm.kmip.attributes.Name;
import com.ibm.tklm.kmip.baseobjects.KMIPTemplateAttribute;
import com.ibm.tklm.kmip.datastructures.KMIPDataEnumeration;
import com.ibm.tklm.kmip.datastructures.KMIPDataInterval;
import com.ibm.tklm.kmip.datastructures.KMIPDataOctetString;
import com.ibm.tklm.kmip.datastructures.KMIPDataTextString;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.parser.ParsingContext;
import com.ibm.tklm.kmip.util.Utilities;

import com.ibm.tklm.server.api.kmip.KMIP;
import java.util.ArrayList;

import org.apache.log4j.Logger;

public class KMIPRecertifyRequest extends KMIPRequestPayload {

	private static Logger logger = Logger
			.getLogger(KMIPRecertifyRequest.class.getName());

	// request
	private KMIPDataTextString uniqueIdentifier;

	private KMIPDataEnumeration certificateRequestType;

	private KMIPDataOctetString certificateRequest;

	private KMIPDataInterval offset;

	protected KMIPTemplateAttribute templateAttribute;

	/**
	 * @param aUniqueIdentifier
	 * @param certReqType
	 * @param aCertificateRequest
	 * @param aOffset
	 * @param templates
	 * @param attributes
	 */
	public KMIPRecertifyRequest(String aUniqueIdentifier,
			Integer certReqType, byte[] aCertificateRequest,
			Integer aOffset, Name[] templates, KMIPAttribute[] attributes) {

		// Each argument is wrapped only when it is non-null. A null argument leaves its field
		// null, so that field is later left out of getKMIPDataTypeObjects.
		if (aUniqueIdentifier != null) {
			uniqueIdentifier = new KMIPDataTextString(KMIP.TAG_UNIQUE_IDENTIFIER,
					aUniqueIdentifier);
		}
		if (aCertificateRequest != null){
			certificateRequest = new KMIPDataOctetString(KMIP.TAG_CERTIFICATE_REQUEST,
					aCertificateRequest);
		}
		if (certReqType != null){
			certificateRequestType = new KMIPDataEnumeration(KMIP.TAG_CERTIFICATE_REQUEST_TYPE,
					certReqType);
		}
		
		if (aOffset != null){
			offset = new KMIPDataInterval(KMIP.TAG_OFFSET, aOffset);
		}

		// One template attribute holds both template names and attributes. It is created when at
		// least one of the two arrays is given, and the other may be null.
		if ((templates != null) || (attributes != null)){
			templateAttribute = new KMIPTemplateAttribute(KMIP.TAG_TEMPLATE_ATTRIBUTE, templates, attributes);
		}
		

	}

	/**
	 * Creates a Request object from the given values.
	 * 
	 * @param context
	 * @param values
	 * @param index
	 * @param length
	 * @throws KMIPException
	 */
	public KMIPRecertifyRequest(ParsingContext context,
			ArrayList<KMIPDataTypeObject> values, int index, int length)
			throws KMIPException {

		logger.debug(KMIPText.getPayloadParsingLogText(getOperation(), isRequest()));

		// Walks the items from index up to but excluding length. Null items are logged and
		// skipped, and each recognised tag fills its own field.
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
				// Assignment happens only when the inherited writeValue check returns true for the
				// field's current value and tag. The same pattern guards every case below.
				if (writeValue(uniqueIdentifier, objTag)) {
					this.uniqueIdentifier = item.getDataTextString(objTag);
				}
				break;
			}
			// certificate request type
			case KMIP.TAG_CERTIFICATE_REQUEST_TYPE: {
				if (writeValue(certificateRequestType, objTag)) {
					this.certificateRequestType = item.getDataEnum(objTag);
				}
				break;
			}
			// certificate request
			case KMIP.TAG_CERTIFICATE_REQUEST: {
				if (writeValue(certificateRequest, objTag)) {
					this.certificateRequest = item.getDataOctetString(objTag);
				}
				break;
			}
			// offset
			case KMIP.TAG_OFFSET: {
				if (writeValue(offset, objTag)) {
					this.offset = item.getDataInterval(objTag);
				}
				break;
			}
			// template attribute
			case KMIP.TAG_TEMPLATE_ATTRIBUTE: {
				if (writeValue(templateAttribute, objTag)) {
					// The nested structure is decoded into a full template attribute with the same
					// parsing context, rather than kept as raw data.
					this.templateAttribute = new KMIPTemplateAttribute(context,
							item.getDataStruct(objTag));
				}
				break;
			}
			default: {
				// Tags not listed above go to the inherited handler for unrecognised items.
				handleUnrecognized(context, item);
				break;
			}
			}
		}

	}

	/**
	 * Verifies that all required fields have been set; throws an error
	 * otherwise
	 * 
	 * @throws KMIPException
	 */
	@Override
	public void checkParsed() throws KMIPException {

		// The certificate request type is checked before the certificate request itself, so a
		// payload missing both reports the type first. The identifier and offset may stay null.
		if (certificateRequestType == null) {
			throw new KMIPException(KMIP.REASON_INVALID_FIELD, KMIPText
					.getErrorFieldIsNull("KMIPText.FIELD_CERTIFICATE_REQUEST_TYPE")); //$NON-NLS-1$

		}
		
		if (certificateRequest == null) {
			throw new KMIPException(KMIP.REASON_INVALID_FIELD, KMIPText
					.getErrorFieldIsNull("KMIPText.FIELD_CERTIFICATE_REQUEST")); //$NON-NLS-1$
			
		}
		// Attribute rules are checked against this operation and the request direction, and only
		// when a template attribute was given.
		if (templateAttribute != null) {
			KMIPAttribute[] attributes = templateAttribute
					.getAttributes();
			Utilities.checkAttributes(getOperation(), isRequest(), attributes);
		}
	}

	public String getUniqueIdentifier() {
		if (uniqueIdentifier == null) {
			return null;
		}
		return uniqueIdentifier.getValue();
	}

	public Integer getCertificateRequestType() {
		if (certificateRequestType == null) {
			return null;
		}
		return certificateRequestType.getValue();
	}
	public byte[] getCertificateRequest() {
		if (certificateRequest == null) {
			return null;
		}
		return certificateRequest.getValue();
	}
	public Integer getOffset() {
		if (offset == null) {
			return null;
		}
		return offset.getValue();
	}

	/**
	 * Both template getters return null instead of throwing when no template attribute was set.
	 */
	public Name[] getTemplateNames() throws KMIPException {

		if (templateAttribute == null) {
			return null;
		}
		return templateAttribute
				.getTemplateNames();
	}

	public KMIPAttribute[] getAttributes() throws KMIPException {

		if (templateAttribute == null) {
			return null;
		}
		return templateAttribute.getAttributes(); 
	}

	@Override
	public ArrayList<KMIPDataTypeObject> getKMIPDataTypeObjects()
			throws KMIPException {

		// Set fields are added in a fixed order: identifier, request type, request, offset, and
		// then the template attribute as its own nested data object.
		ArrayList<KMIPDataTypeObject> list = new ArrayList<KMIPDataTypeObject>();
		
		if (uniqueIdentifier != null) {
				list.add(uniqueIdentifier);
		}
		if (certificateRequestType != null) {
			list.add(certificateRequestType);
		}

		if (certificateRequest != null) {
			list.add(certificateRequest);
		}
		
		if (offset != null) {
			list.add(offset);
		}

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

		sb.append("KMIPRecertifyRequest");
		sb.append(" { ");
		// The identifier goes through the three-argument form with an empty string. Request type
		// and request are always passed, even when null. Offset and template attribute appear only
		// when set.
		sb.append(Utilities.getVariableValueAsString(KMIP.TAG_UNIQUE_IDENTIFIER,
				uniqueIdentifier, ""));
		sb.append(Utilities.getVariableValueAsString(KMIP.TAG_CERTIFICATE_REQUEST_TYPE,
				certificateRequestType));
		sb.append(Utilities.getVariableValueAsString(KMIP.TAG_CERTIFICATE_REQUEST,
				certificateRequest));
		if (offset != null) {
			sb.append(Utilities.getVariableValueAsString(KMIP.TAG_OFFSET,
					offset));
		}

		if (templateAttribute != null) {
			sb.append(Utilities.getVariableValueAsString(KMIP.TAG_TEMPLATE_ATTRIBUTE,
					templateAttribute.getKMIPDataTypeObject()));
		}
		sb.append(" } ");

		return sb.toString();
	}

}
