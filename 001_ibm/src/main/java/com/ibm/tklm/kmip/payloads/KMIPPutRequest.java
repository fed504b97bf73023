/*
 * Request payload for the Put operation: an object's unique identifier, a put function, an
 * optional replaced identifier, one managed cryptographic object and any number of attributes. The
 * value constructor takes these directly. The parsing constructor collects fields from tagged
 * objects and parses the managed object only after the loop, once the identifier is known.
 * checkParsed enforces the required fields and per-attribute rules, and getKMIPDataTypeObjects
 * rebuilds the tagged list in a fixed order for encoding.
 */
package com.ibm.tklm.kmip.payloads;

import com.ibm.tklm.kmip.KMIPConfig;
import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPText;
import com.ibm.tklm.kmip.attributes.KMIPAttribute;
import com.ibm.tklm.kmip.datastructures.KMIPDataEnumeration;
import com.ibm.tklm.kmip.datastructures.KMIPDataStruct;
import com.ibm.tklm.kmip.datastructures.KMIPDataTextString;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.managedobjects.KMIPManagedObject;
import com.ibm.tklm.kmip.parser.KMIPAttributeParser;
import com.ibm.tklm.kmip.parser.KMIPManagedObjectParser;
import com.ibm.tklm.kmip.parser.ParsingContext;
import com.ibm.tklm.kmip.util.Utilities;

import com.ibm.tklm.server.api.kmip.KMIP;
import java.text.MessageFormat;
import java.util.ArrayList;

import org.apache.log4j.Logger;

public class KMIPPutRequest extends KMIPRequestPayload {
	private static Logger logger = Logger

	.getLogger(KMIPPutRequest.class.getName());

	private KMIPDataTextString uniqueIdentifierObject;
	private KMIPDataEnumeration putFunction;
	private KMIPDataTextString replacedUniqueIdentifier;

	/**
	 * Set directly by the value constructor, or by the parsing constructor only after all tags
	 * have been read.
	 */
	private KMIPManagedObject managedObject = null;
	/**
	 * Null when there are no attributes; the value constructor never stores null entries in it.
	 */
	private ArrayList<KMIPAttribute> attributes = null;

	/**
	 * Object type derived from the last managed-object tag seen during parsing; stays null for
	 * instances built from values.
	 */
	protected Integer managedObjectType;

	/**
	 * The unique identifier is optional here even though checkParsed requires it; a null object is
	 * rejected at once.
	 */
	public KMIPPutRequest(String aUniqueIdentifier, Integer aPutFunction, String aReplacedUniqueIdentifier,
			KMIPManagedObject co, KMIPAttribute[] aAttributes) {
		if (aUniqueIdentifier != null) {
			this.uniqueIdentifierObject = new KMIPDataTextString(KMIP.TAG_UNIQUE_IDENTIFIER,
					aUniqueIdentifier);
		}
		if (co == null)
			throw new IllegalArgumentException("Object to put is null");

		if (aPutFunction != null)
			this.putFunction = new KMIPDataEnumeration(KMIP.TAG_PUT_FUNCTION, aPutFunction);
		if (aReplacedUniqueIdentifier != null) {
			this.replacedUniqueIdentifier = new KMIPDataTextString(KMIP.TAG_REPLACED_UNIQUE_IDENTIFIER,
					aReplacedUniqueIdentifier);
		}

		this.managedObject = co;

		// A null or empty array leaves attributes null, and null entries are dropped, so three
		// entries with one null give a list of two.
		if ((aAttributes == null) || (aAttributes.length <= 0))
			return;
		this.attributes = new ArrayList<KMIPAttribute>(aAttributes.length);
		for (int i = 0; i < aAttributes.length; i++)
			if (aAttributes[i] != null)
				this.attributes.add(aAttributes[i]);
	}

	public KMIPPutRequest(ParsingContext context, ArrayList<KMIPDataTypeObject> objects, int index, int size)
			throws KMIPException {
		logger.debug(KMIPText.getPayloadParsingLogText(getOperation(), isRequest()));

		// These are held across iterations: the struct is parsed after the loop, and the attribute
		// parser is fetched once, on the first attribute.
		KMIPDataStruct managedObjectStruct = null;
		KMIPAttributeParser attributeParser = null;

		while (index < size) {
			KMIPDataTypeObject o = objects.get(index++);
			if (o == null) {
				logger.debug(KMIPText.getParsedObjectIsNullText());
				continue;
			}
			int tag = o.getTag();

			switch (tag) {
			case KMIP.TAG_UNIQUE_IDENTIFIER:
				if (writeValue(this.uniqueIdentifierObject, tag)) {
					this.uniqueIdentifierObject = o
							.getDataTextString(tag);
				}
				break;
			case KMIP.TAG_PUT_FUNCTION:
				if (writeValue(this.putFunction, tag))
					this.putFunction = o.getDataEnum(tag);
				break;
			case KMIP.TAG_REPLACED_UNIQUE_IDENTIFIER:
				if (writeValue(this.replacedUniqueIdentifier, tag)) {
					this.replacedUniqueIdentifier = o
							.getDataTextString(tag);
				}
				break;
			case KMIP.TAG_CERTIFICATE:
			case KMIP.TAG_OPAQUE_OBJECT:
			case KMIP.TAG_PRIVATE_KEY:
			case KMIP.TAG_PUBLIC_KEY:
			case KMIP.TAG_SECRET_DATA:
			case KMIP.TAG_SPLIT_KEY:
			case KMIP.TAG_SYMMETRIC_KEY:
			case KMIP.TAG_TEMPLATE:
				// managedObject is still null during the loop, so writeValue always allows this,
				// and a later object tag replaces the type and struct of an earlier one.
				if (writeValue(this.managedObject, tag)) {
					this.managedObjectType = Utilities
							.getObjectTypeFromTag(tag);
					managedObjectStruct = o.getDataStruct(tag);
				}

				break;
			// Attributes may repeat; each one is parsed right away and appended in arrival order.
			case KMIP.TAG_ATTRIBUTE:
				if (this.attributes == null) {
					this.attributes = new ArrayList<KMIPAttribute>();

					attributeParser = KMIPConfig
							.getInstance()
							.getAttributeParser(context);
				}
				this.attributes.add(attributeParser
						.parseAttribute(context, o
								.getDataStruct(tag)));
				break;
			default:
				handleUnrecognized(context, o);
				break;
			}

		}

		// Deferred until here because the object parser is given the unique identifier, which may
		// appear after the object in the list.
		if ((this.managedObjectType != null) && (managedObjectStruct != null)) {
			KMIPManagedObjectParser managedObjectParser = KMIPConfig
					.getInstance()
					.getManagedObjectParser(context);
			this.managedObject = managedObjectParser.parseManagedObject(context, this.managedObjectType,
					this.uniqueIdentifierObject == null ? null : this.uniqueIdentifierObject.getValue(),
					managedObjectStruct);
		}
	}

	/**
	 * Checks run in the order identifier, put function, replace rule, managed object, then each
	 * attribute through Utilities.checkAttributes, and the first failure is thrown.
	 */
	public void checkParsed() throws KMIPException {
		if (this.uniqueIdentifierObject == null)
			throw new KMIPException(KMIP.REASON_INVALID_FIELD,
					"Unique Identifier of object not specified");
		if (this.putFunction == null)
			throw new KMIPException(KMIP.REASON_INVALID_FIELD,
					"Put Function not specified");
		// Put function 2 needs a replaced identifier.
		if ((this.putFunction.getValue() == KMIP.PUT_REPLACE)
				&& (this.replacedUniqueIdentifier == null))
			throw new KMIPException(KMIP.REASON_INVALID_FIELD,
					"Unique Identifier of object not specified");
		if (this.managedObject == null)
			throw new KMIPException(KMIP.REASON_INVALID_FIELD,
					"KMIP Managed Cryptographic Object not specified");
		if (this.attributes != null) {
			for (int i = 0; i < this.attributes.size(); i++) {
				Utilities.checkAttributes(getOperation(), isRequest(), this.attributes.get(i));
			}
		}
	}

	public String getUniqueIdentifier() {
		if (this.uniqueIdentifierObject == null)
			return null;
		return this.uniqueIdentifierObject.getValue();
	}

	public Integer getPutFunction() {
		if (this.putFunction == null)
			return null;
		return this.putFunction.getValue();
	}

	public String getReplacedUniqueIdentifier() {
		if (this.replacedUniqueIdentifier == null)
			return null;
		return this.replacedUniqueIdentifier.getValue();
	}

	public KMIPManagedObject getManagedObject() throws KMIPException {
		return this.managedObject;
	}

	/**
	 * Returns null, not an empty array, when there are no attributes; otherwise returns a new
	 * array holding the same attribute objects in list order.
	 */
	public KMIPAttribute[] getAttributes() throws KMIPException {
		if ((this.attributes == null) || (this.attributes.size() == 0)) {
			return null;
		}
		KMIPAttribute[] tns = new KMIPAttribute[this.attributes
				.size()];
		for (int i = 0; i < tns.length; i++) {
			tns[i] = this.attributes.get(i);
		}
		return tns;
	}

	/**
	 * The order is identifier, put function, replaced identifier, managed object, then attributes
	 * in list order.
	 */
	public ArrayList<KMIPDataTypeObject> getKMIPDataTypeObjects() throws KMIPException {
		ArrayList<KMIPDataTypeObject> o = new ArrayList<KMIPDataTypeObject>();
		if (this.uniqueIdentifierObject != null) {
			o.add(this.uniqueIdentifierObject);
		}
		if (this.putFunction != null)
			o.add(this.putFunction);
		if (this.replacedUniqueIdentifier != null) {
			o.add(this.replacedUniqueIdentifier);
		}

		// Expects managedObject to be set; KMIPPayload.toString catches any failure here and falls
		// back to toOnelineString, which skips a missing object.
		o.add(this.managedObject.getKMIPDataTypeObject());
		if (this.attributes != null) {
			for (int i = 0; i < this.attributes.size(); i++) {
				o.add(this.attributes.get(i).getAttributeStruct());
			}
		}
		return o;
	}

	public int getOperation() {
		return KMIP.OPERATION_PUT;
	}

	public String toOnelineString() {
		StringBuilder sb = new StringBuilder();

		sb.append("KMIPPutRequest");
		sb.append(" { ");

		sb.append(Utilities.getVariableValueAsString(Messages.getString("KMIPPutRequest.6"), this.uniqueIdentifierObject,
				""));
		sb.append(Utilities.getVariableValueAsString(Messages.getString("KMIPPutRequest.8"), this.putFunction));

		if (this.replacedUniqueIdentifier != null) {
			sb.append(Utilities.getVariableValueAsString(Messages.getString("KMIPPutRequest.9"),
					this.replacedUniqueIdentifier));
		}

		sb.append(
				Utilities.getVariableValueAsString(Messages.getString("KMIPPutRequest.10"), this.uniqueIdentifierObject));

		// A failure while rendering the managed object is logged and replaced with a placeholder,
		// so the rest of the line is still built.
		if (this.managedObject != null) {
			try {
				sb.append(
						Utilities.getVariableValueAsString(this.managedObject.getTagFromObjectType(),
								this.managedObject.getKMIPDataTypeObject()));
			} catch (KMIPException e) {
				KMIPPutRequest.logger
						.error(MessageFormat.format("Error: {0}", e.getMessage()));
				sb.append("{ Error getting String representation of Managed Object }");
			}
		}

		// Each attribute is shown through its attribute struct under the attribute tag.
		if (this.attributes != null) {
			int size = this.attributes.size();
			for (int j = 0; j < size; j++) {
				KMIPDataStruct o = this.attributes.get(j).getAttributeStruct();
				sb.append(Utilities.getVariableValueAsString(KMIP.TAG_ATTRIBUTE, o));
			}
		}
		sb.append(" } ");

		return sb.toString();
	}
}
