/*
 * Holds the Derive Key request payload: an object type, one or two source identifiers, a
 * derivation method, derivation parameters and a template-attribute structure. The varargs
 * constructor builds it for sending, and the parsing constructor fills the same fields from a run
 * of decoded objects. checkParsed requires every field except the second identifier and then
 * validates any attributes. getKMIPDataTypeObjects emits the set fields in a fixed order: type,
 * first identifier, second identifier, method, parameters, template. getUniqueIdentifiers returns
 * one or two strings depending on whether the second identifier is set.
 */
package com.ibm.tklm.kmip.payloads;

import com.ibm.tklm.kmip.KMIPDerivationParameters;
import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPText;
import com.ibm.tklm.kmip.attributes.KMIPAttribute;
import com.ibm.tklm.kmip.attributes.Name;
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
 * Request payload of the Derive Key operation. It carries the object type, one or two Unique Identifiers of the
 * input objects, the derivation method, the derivation parameters and a template-attribute structure.
 */


public class KMIPDeriveKeyRequest extends KMIPRequestPayload {

	private static Logger logger = Logger.getLogger(KMIPDeriveKeyRequest.class.getName());

	// Mandatory
	private KMIPDataEnumeration objectType;
	/**
	 * First source identifier, filled before the second both from the varargs and while parsing.
	 */
	private KMIPDataTextString uniqueIdentifier1;
	/**
	 * Optional second source identifier; checkParsed never requires it.
	 */
	private KMIPDataTextString uniqueIdentifier2;
	private KMIPDataEnumeration derivationMethod;
	private KMIPDerivationParameters derivationParameters;
	// Mandatory, but may be empty
	private KMIPTemplateAttribute templateAttribute;


	/**
	 * Each null scalar argument leaves its field null. templates and attributes are always wrapped
	 * in a new template structure, so that field is set after this constructor even when both
	 * arrays are null. The identifier slots follow varargs positions: with (null, "b") only
	 * uniqueIdentifier2 is set, and checkParsed then rejects the request.
	 */
	public KMIPDeriveKeyRequest(
			Integer aObjectType,
			Integer aDerivationMethod,
			KMIPDerivationParameters aDerivationParameters,
			Name[] templates,
			KMIPAttribute[] attributes,
			String... aUniqueIdentifiers) {
		if (aObjectType != null) {
			this.objectType = new KMIPDataEnumeration(KMIP.TAG_OBJECT_TYPE, aObjectType);
		}
		//Only the first two identifiers identified as Unique Identifier are processed.
		// Any following identifiers are ignored.
		if ((aUniqueIdentifiers != null) && (aUniqueIdentifiers.length > 0) && (aUniqueIdentifiers[0] != null)) {
			this.uniqueIdentifier1 = new KMIPDataTextString(KMIP.TAG_UNIQUE_IDENTIFIER, aUniqueIdentifiers[0]);
		}
		if ((aUniqueIdentifiers != null) && (aUniqueIdentifiers.length > 1) && (aUniqueIdentifiers[1] != null)) {
			this.uniqueIdentifier2 = new KMIPDataTextString(KMIP.TAG_UNIQUE_IDENTIFIER, aUniqueIdentifiers[1]);
		}
		if (aDerivationMethod != null) {
			this.derivationMethod = new KMIPDataEnumeration(KMIP.TAG_DERIVATION_METHOD, aDerivationMethod);
		}
		this.derivationParameters = aDerivationParameters;
		this.templateAttribute = new KMIPTemplateAttribute(KMIP.TAG_TEMPLATE_ATTRIBUTE, templates, attributes);
	}

	/**
	 * Checks run in field order and throw on the first missing field, so a single error names only
	 * one field. Attribute validation runs only after these checks pass, and only when the
	 * template returns a non-null attribute array.
	 */
	@Override
	public void checkParsed() throws KMIPException {
		if (objectType == null) {
			throw new KMIPException(
					KMIP.REASON_INVALID_FIELD,
					KMIPText.getErrorFieldIsNull("KMIPText.FIELD_OBJECT_TYPE"));
		}
		// At least one Unique identifier is mandatory for this request.
		if (uniqueIdentifier1 == null) {
			throw new KMIPException(
					KMIP.REASON_INVALID_FIELD,
					"No Unique Identifiers specified");
		}
		if (derivationMethod == null) {
			throw new KMIPException(
					KMIP.REASON_INVALID_FIELD,
					KMIPText.getErrorFieldIsNull("KMIPText.FIELD_DERIVATION_METHOD"));
		}
		if (derivationParameters == null) {
			throw new KMIPException(
					KMIP.REASON_INVALID_FIELD,
					KMIPText.getErrorFieldIsNull("KMIPText.FIELD_DERIVATION_PARAMETERS"));
		}
		if (templateAttribute == null) {
			throw new KMIPException(
					KMIP.REASON_INVALID_FIELD,
					KMIPText.getErrorFieldIsNull("KMIPText.FIELD_TEMPLATE_ATTRIBUTE"));
		}
		// Check attributes.
		KMIPAttribute[] attributes = templateAttribute.getAttributes();
		if (attributes != null) {
			Utilities.checkAttributes(getOperation(), isRequest(), attributes);
		}
	}

	/**
	 * Scans objects from i up to size, skipping null entries. Unlike the other fields, identifiers
	 * bypass writeValue: the first fills uniqueIdentifier1, the second fills uniqueIdentifier2,
	 * and a third throws.
	 */
	public KMIPDeriveKeyRequest(ParsingContext context, ArrayList<KMIPDataTypeObject> objects, int i, int size)
			throws KMIPException {
		logger.debug(KMIPText.getPayloadParsingLogText(getOperation(), isRequest()));
		while (i < size) {
			KMIPDataTypeObject object = objects.get(i++);
			if (object == null) {
				logger.debug(KMIPText.getParsedObjectIsNullText());
				continue;
			}
			int tag = object.getTag();
			switch (tag) {
			case KMIP.TAG_OBJECT_TYPE:
				if (writeValue(objectType, tag)) {
					objectType = object.getDataEnum(tag);
				}
				break;
			case KMIP.TAG_UNIQUE_IDENTIFIER:
				// Slots follow arrival order: for identifiers X then Y, uniqueIdentifier1 holds X
				// and uniqueIdentifier2 holds Y.
				if (uniqueIdentifier1 == null) {
					uniqueIdentifier1 = object.getDataTextString(tag);
				} else if (uniqueIdentifier2 == null) {
					uniqueIdentifier2 = object.getDataTextString(tag);
				} else {
					// A third Unique Identifier is rejected
					throw new KMIPException(
							KMIP.REASON_INVALID_FIELD,
							"No Unique Identifiers specified");
				}
				break;
			case KMIP.TAG_DERIVATION_METHOD:
				if (writeValue(derivationMethod, tag)) {
					derivationMethod = object.getDataEnum(tag);
				}
				break;
			case KMIP.TAG_DERIVATION_PARAMETERS:
				if (writeValue(derivationParameters, tag)) {
					// Parameters and template are each decoded from their structure form into
					// their own objects, using the same parsing context.
					derivationParameters = new KMIPDerivationParameters(context, object.getDataStruct(tag));
				}
				break;
			case KMIP.TAG_TEMPLATE_ATTRIBUTE:
				if (writeValue(templateAttribute, tag)) {
					templateAttribute = new KMIPTemplateAttribute(context, object.getDataStruct(tag));
				}
				break;
			default:
				handleUnrecognized(context, object);
				break;
			}
		}
	}

	public Integer getObjectType() {
		if (objectType == null) {
			return null;
		} else {
			return objectType.getValue();
		}
	}

	/**
	 * Gives a two-element array when the second identifier is set, otherwise a one-element array.
	 * It reads uniqueIdentifier1 without a null check, so call it only once the first identifier
	 * is present, for example after checkParsed passes.
	 */
	public String[] getUniqueIdentifiers() {
		if (uniqueIdentifier2 != null) {
			return new String[] {
					uniqueIdentifier1.getValue(),
					uniqueIdentifier2.getValue()
			};
		} else {
			return new String[] {
					uniqueIdentifier1.getValue()
			};
		}
	}

	public Integer getDerivationMethod() {
		if (derivationMethod == null) {
			return null;
		} else {
			return derivationMethod.getValue();
		}
	}

	public KMIPDerivationParameters getDerivationParameters() {
		return derivationParameters;
	}


	/**
	 * Both template getters return null only when no template structure exists, which can happen
	 * after parsing if no template tag arrived, but not after the varargs constructor.
	 */
	public Name[] getTemplateNames() throws KMIPException {
		if (templateAttribute == null) {
			return null;
		} else {
			return templateAttribute.getTemplateNames();
		}
	}

	public KMIPAttribute[] getAttributes() throws KMIPException {
		if (templateAttribute == null) {
			return null;
		} else {
			return templateAttribute.getAttributes();
		}
	}


	@Override
	public int getOperation() {
		return KMIP.OPERATION_DERIVE_KEY;
	}


	/**
	 * Unset fields are left out, so the list holds between zero and six children.
	 */
	@Override
	public ArrayList<KMIPDataTypeObject> getKMIPDataTypeObjects() {
		ArrayList<KMIPDataTypeObject> children = new ArrayList<KMIPDataTypeObject>();
		if (objectType != null) {
			children.add(objectType);
		}
		if (uniqueIdentifier1 != null) {
			children.add(uniqueIdentifier1);
		}
		if (uniqueIdentifier2 != null) {
			children.add(uniqueIdentifier2);
		}
		if (derivationMethod != null) {
			children.add(derivationMethod);
		}
		if (derivationParameters != null) {
			children.add(derivationParameters.getKMIPDataTypeObject());
		}
		if (templateAttribute != null) {
			children.add(templateAttribute.getKMIPDataTypeObject());
		}
		return children;
	}

	@Override
	public String toOnelineString() {
		StringBuilder sb = new StringBuilder();
		sb.append("KMIPDeriveKeyRequest");
		sb.append(" { ");
		// The first identifier is always appended, with an extra empty-string argument. The second
		// identifier, the parameters and the template are appended only when set.
		sb.append(Utilities.getVariableValueAsString(KMIP.TAG_UNIQUE_IDENTIFIER, uniqueIdentifier1, ""));
		if (uniqueIdentifier2 != null) {
			sb.append(Utilities.getVariableValueAsString(KMIP.TAG_UNIQUE_IDENTIFIER, uniqueIdentifier2));
		}
		sb.append(Utilities.getVariableValueAsString(KMIP.TAG_OBJECT_TYPE, objectType));
		sb.append(Utilities.getVariableValueAsString(KMIP.TAG_DERIVATION_METHOD, derivationMethod));
		if (derivationParameters != null) {
			sb.append(Utilities.getVariableValueAsString(KMIP.TAG_DERIVATION_PARAMETERS, derivationParameters.getKMIPDataTypeObject()));
		}
		if (templateAttribute != null) {
			sb.append(Utilities.getVariableValueAsString(KMIP.TAG_TEMPLATE_ATTRIBUTE, templateAttribute.getKMIPDataTypeObject()));
		}
		sb.append(" } ");
		return sb.toString();
	}

}
