/*
 * Turns a decoded KMIP Attribute structure into a KMIPAttribute. parseAttribute scans the
 * structure's children by tag and collects the name, the optional index and the raw value. It then
 * hands the raw value to parseAttributeValue, which picks a value type from the attribute name.
 * Values that are not structures become a Primitive, known structured names map to dedicated
 * classes, and names starting with x- or y- become a CustomAttributeStructure; anything else goes
 * to handleUnrecognized. The two protected methods are hooks: one builds the result and the other
 * rejects unknown structured attributes, so a subclass can change either.
 */
package com.ibm.tklm.kmip.parser;

import com.ibm.tklm.kmip.KMIPConfig;
import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPText;
import com.ibm.tklm.kmip.attributes.ApplicationSpecificID;
import com.ibm.tklm.kmip.attributes.CertificateIdentifier;
import com.ibm.tklm.kmip.attributes.CertificateIssuer;
import com.ibm.tklm.kmip.attributes.CertificateSubject;
import com.ibm.tklm.kmip.attributes.CryptographicDomainParameters;
import com.ibm.tklm.kmip.attributes.CryptographicParameters;
import com.ibm.tklm.kmip.attributes.CustomAttributeStructure;
import com.ibm.tklm.kmip.attributes.Digest;
import com.ibm.tklm.kmip.attributes.KMIPAttribute;
import com.ibm.tklm.kmip.attributes.KMIPAttributeValue;
import com.ibm.tklm.kmip.attributes.Link;
import com.ibm.tklm.kmip.attributes.Messages;
import com.ibm.tklm.kmip.attributes.Name;
import com.ibm.tklm.kmip.attributes.Primitive;
import com.ibm.tklm.kmip.attributes.RevocationReason;
import com.ibm.tklm.kmip.attributes.UsageLimits;
import com.ibm.tklm.kmip.attributes.X509CertificateIdentifier;
import com.ibm.tklm.kmip.attributes.X509CertificateIssuer;
import com.ibm.tklm.kmip.attributes.X509CertificateSubject;
import com.ibm.tklm.kmip.datastructures.KMIPDataInteger;
import com.ibm.tklm.kmip.datastructures.KMIPDataStruct;
import com.ibm.tklm.kmip.datastructures.KMIPDataTextString;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.util.Utilities;

import com.ibm.tklm.server.api.kmip.KMIP;
import java.text.MessageFormat;
import java.util.ArrayList;

import org.apache.log4j.Logger;

public class KMIPAttributeParser {

	private static Logger logger = Logger.getLogger(KMIPAttributeParser.class.getName());

	/**
	 * Requires a non-null structure with at least one child: a null structure raises
	 * NullPointerException and an empty one a KMIPException with the invalid-field reason. The
	 * name is mandatory, while the value and index may be absent, in which case the result carries
	 * null for them.
	 */
	public KMIPAttribute parseAttribute(ParsingContext context, KMIPDataStruct attrStruct) throws KMIPException {
		
		if (attrStruct == null) {
			throw new NullPointerException(KMIPText.getErrorStructureIsNull("KMIPText.FIELD_ATTRIBUTE"));
		}
		
		ArrayList<KMIPDataTypeObject> v = attrStruct.getValue();
		
		if (v == null || v.size() == 0) {
			throw new KMIPException(KMIP.REASON_INVALID_FIELD, KMIPText.getErrorStructureIsEmpty("KMIPText.FIELD_ATTRIBUTE"));
		}

		KMIPDataTextString attributeName = null;
		KMIPDataInteger attributeIndex = null;
		KMIPDataTypeObject attributeValueObject = null;
		KMIPAttributeValue attributeValue = null;
		
		// Children may come in any order; each is routed by its tag, and null entries are logged
		// and skipped.
		int index = 0;
		while (index < v.size()) {

			KMIPDataTypeObject o = v.get(index++);
			if (o == null) {
				logger.debug(KMIPText.getParsedObjectIsNullText());
				continue;
			}

			int tag = o.getTag();
			switch (tag) {
				case KMIP.TAG_ATTRIBUTE_NAME: // Attribute Name
					// Assignment happens only when Utilities.writeValue agrees, given the value
					// already held, so a repeated Attribute Name is left to that helper's rules.
					if (Utilities.writeValue(attributeName, tag)) {
						attributeName = o.getDataTextString(tag);
					}
					break;

				case KMIP.TAG_ATTRIBUTE_VALUE: // Attribute Value
					// The error text gains the attribute name only when the name came earlier in
					// the structure, so a value seen before its name gets the plain field label.
					String errorString = KMIPText.getFieldName("KMIPText.FIELD_ATTRIBUTE_VALUE");
					if (attributeName != null) {
						errorString = Messages.getString("KMIPAttribute.2") + errorString + attributeName.getValue(); //$NON-NLS-1$
					}
					if (Utilities.writeValue(attributeValueObject, errorString)) {
						// The raw object is kept rather than converted because its conversion
						// depends on the name, which may appear later in the structure.
						attributeValueObject = o;
					}
					break;

				case KMIP.TAG_ATTRIBUTE_INDEX: // Attribute Index
					if (Utilities.writeValue(attributeIndex, tag)) {
						attributeIndex = o.getDataInteger(tag);
					}
					break;
					
				default:
					// Tags other than name, value and index are passed to the shared
					// configuration, which decides for this context how an unknown field is
					// treated.
					KMIPConfig config = KMIPConfig.getInstance();
					config.ignoreUnknownFields(context, o, KMIPText.getFieldName("KMIPText.FIELD_ATTRIBUTE"));
					break;
			}
		}
			
		if (attributeName == null) {
			throw new KMIPException(KMIP.REASON_INVALID_FIELD, KMIPText.getErrorFieldIsNull("KMIPText.FIELD_ATTRIBUTE_NAME"));
		} else if (attributeValueObject != null) {
			attributeValue = parseAttributeValue(context, attributeName.getValue(), attributeValueObject);
		}
		
		// A missing value is not an error here; it is logged and the attribute is still built with
		// a null value.
		if (attributeValue == null) {
			logger.debug(MessageFormat.format(Messages.getString("KMIPAttribute.18"), //$NON-NLS-1$
					KMIPText.getErrorFieldIsNull("KMIPText.FIELD_ATTRIBUTE_VALUE")));
		}
		
		Integer attributeIndexInt = null;
		if (attributeIndex != null){
			attributeIndexInt = attributeIndex.getValue();
		}
		
		return parseAttribute(context, attributeName.getValue(), attributeIndexInt, attributeValue);
		
	}
	
	/**
	 * Returns null for a null object. For example, a "Name" value that is a structure yields a
	 * Name, while a value of any other type yields a Primitive whatever the name. Name matching is
	 * exact and case-sensitive.
	 */
	public KMIPAttributeValue parseAttributeValue(ParsingContext context, String name, KMIPDataTypeObject o) throws KMIPException {
		
		if (o == null) {
			logger.debug(MessageFormat.format(Messages.getString("KMIPAttribute.19"), //$NON-NLS-1$
					KMIPText.getErrorFieldIsNull("KMIPText.FIELD_ATTRIBUTE_VALUE")));

			return null;
		}
		
		// Only structures need a dedicated attribute type
		if (o.getType () != KMIPDataTypeObject.TYPE_STRUCTURE) {
			return new Primitive(o);
		}

		KMIPDataStruct struct = o.getDataStruct(KMIP.TAG_ATTRIBUTE_VALUE);
		
		if ("Application Specific Information".equals(name)) {
			return new ApplicationSpecificID(context, struct);		
		} else if ("Cryptographic Parameters".equals(name)) {
			return new CryptographicParameters(context, struct);
		} else if ("Cryptographic Domain Parameters".equals(name)) {
			return new CryptographicDomainParameters(context, struct);
		} else if ("Digest".equals(name)) {
			return new Digest(context, struct);
		} else if ("Name".equals(name)) {
			return new Name(context, struct);
		} else if ("Revocation Reason".equals(name)) {
			return new RevocationReason(context, struct);
		} else if ("Usage Limits".equals(name)) {
			return new UsageLimits(context, struct);
		} else if ("Link".equals(name)) {
			return new Link(context, struct);
		} else if ("X.509 Certificate Identifier".equals(name)) {
			return new X509CertificateIdentifier(context, struct);
		} else if ("X.509 Certificate Subject".equals(name)) {
			return new X509CertificateSubject(context, struct);
		} else if ("X.509 Certificate Issuer".equals(name)) {
			return new X509CertificateIssuer(context, struct);
		} else if ("Certificate Identifier".equals(name)) {
			return new CertificateIdentifier(context, struct);
		} else if ("Certificate Subject".equals(name)) {
			return new CertificateSubject(context, struct);
		} else if ("Certificate Issuer".equals(name)) {
			return new CertificateIssuer(context, struct);
		} else if (name.startsWith("x-") || name.startsWith("y-")) { //$NON-NLS-1$ //$NON-NLS-2$
			return new CustomAttributeStructure(context, struct);
		} 
		
		return handleUnrecognized(context, name, o);
	}

	/**
	 * Builds the result from the parsed parts; a subclass can override this to return a different
	 * KMIPAttribute.
	 */
	protected KMIPAttribute parseAttribute(ParsingContext context, String name, Integer index,
			KMIPAttributeValue value) throws KMIPException {
		return new KMIPAttribute(name, index, value);
	}

	/**
	 * Always throws an invalid-field KMIPException naming the attribute; it is reached only for a
	 * structured value whose name matched none of the cases above.
	 */
	protected KMIPAttributeValue handleUnrecognized(ParsingContext context, String name, KMIPDataTypeObject o) throws KMIPException {
		
		String errorString = MessageFormat.format(Messages.getString("KMIPAttribute.0"), name); //$NON-NLS-1$
		
		throw new KMIPException(KMIP.REASON_INVALID_FIELD, errorString);
		
	}

}
