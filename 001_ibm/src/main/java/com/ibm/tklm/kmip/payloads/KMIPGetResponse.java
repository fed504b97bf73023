/*
 * The payload is built either from plain values for sending or from a decoded field slice for
 * receiving. The decoding constructor walks the slice, stores the object type, unique identifier
 * and one managed object structure as writeValue permits, and parses the structure only after the
 * loop, through the managed object parser that KMIPConfig selects for the context. checkParsed
 * then enforces that all three fields are present and that the object type agrees with the parsed
 * object, before running the object's own check. getKMIPDataTypeObjects emits the three fields in
 * a fixed order for encoding.
 */
package com.ibm.tklm.kmip.payloads;

import com.ibm.tklm.kmip.KMIPConfig;
import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPText;
import com.ibm.tklm.kmip.datastructures.KMIPDataEnumeration;
import com.ibm.tklm.kmip.datastructures.KMIPDataStruct;
import com.ibm.tklm.kmip.datastructures.KMIPDataTextString;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.managedobjects.KMIPManagedObject;
import com.ibm.tklm.kmip.parser.KMIPManagedObjectParser;
import com.ibm.tklm.kmip.parser.ParsingContext;
import com.ibm.tklm.kmip.util.Utilities;
import com.ibm.tklm.server.api.kmip.KMIP;

import java.text.MessageFormat;
import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * Get response payload, operation 0x0A: object type, unique identifier and the managed object,
 * all required.
 */
public class KMIPGetResponse extends KMIPResponsePayload {

	private static Logger logger = Logger.getLogger(KMIPGetResponse.class.getName());

	private KMIPDataEnumeration objectType;
	private KMIPDataTextString uniqueIdentifier;
	private KMIPManagedObject managedObject;

	/**
	 * aObjectType is wrapped without being compared to the managed object; only checkParsed checks
	 * that the two agree.
	 */
	public KMIPGetResponse(int aObjectType, String aUniqueIdentifier, KMIPManagedObject aManagedObject) throws KMIPException {
		if (aUniqueIdentifier == null) {
			throw new KMIPException(KMIP.REASON_INVALID_FIELD, KMIPText.getErrorFieldIsNull("KMIPText.FIELD_UNIQUE_IDENTIFIER"));
		}
		if (aManagedObject == null) {
			throw new KMIPException(KMIP.REASON_INVALID_FIELD, KMIPText.getErrorFieldIsNull("KMIPText.FIELD_MANAGED_OBJECT"));
		}
		objectType = new KMIPDataEnumeration(KMIP.TAG_OBJECT_TYPE, aObjectType);
		uniqueIdentifier = new KMIPDataTextString(KMIP.TAG_UNIQUE_IDENTIFIER, aUniqueIdentifier);
		managedObject = aManagedObject;
	}

	/**
	 * The managed object structure is parsed after the loop, so it gets the unique identifier
	 * whatever order the fields arrive in.
	 */
	public KMIPGetResponse(ParsingContext context, ArrayList<KMIPDataTypeObject> v, int index, int size) throws KMIPException {
		// getOperation returns a constant, so calling it before any field is set is harmless.
		logger.debug(KMIPText.getPayloadParsingLogText(getOperation(), isRequest()));

		// Holds the structure and its derived object type until the loop ends, so that parsing can
		// use the unique identifier whichever position it arrived in.
		KMIPDataStruct managedObjectStruct = null;
		Integer managedObjectType = null;

		// index and size mark this payload's part of v; index is a local copy, so the caller's
		// value is not moved.
		while (index < size) {
			KMIPDataTypeObject o = v.get(index++);
			if (o == null) {
				logger.debug(KMIPText.getParsedObjectIsNullText());
				continue;
			}
			int tag = o.getTag();
			switch (tag) {
			case KMIP.TAG_OBJECT_TYPE:
				if (writeValue(objectType, tag)) {
					objectType = o.getDataEnum(tag);
				}
				break;
			case KMIP.TAG_UNIQUE_IDENTIFIER:
				if (writeValue(uniqueIdentifier, tag)) {
					uniqueIdentifier = o.getDataTextString(tag);
				}
				break;
			// the managed object structures
			case KMIP.TAG_CERTIFICATE:
			case KMIP.TAG_SYMMETRIC_KEY:
			case KMIP.TAG_PUBLIC_KEY:
			case KMIP.TAG_PRIVATE_KEY:
			case KMIP.TAG_SPLIT_KEY:
			case KMIP.TAG_TEMPLATE:
			case KMIP.TAG_SECRET_DATA:
			case KMIP.TAG_OPAQUE_OBJECT:
				if (writeValue(managedObjectStruct, tag)) {
					// The object type comes from the structure's tag, not from the Object Type
					// field; checkParsed later compares the two.
					managedObjectType = Utilities.getObjectTypeFromTag(tag);
					managedObjectStruct = o.getDataStruct(tag);
				}
				break;
			default:
				// Any other tag, including one not valid for Get, goes to handleUnrecognized
				// together with the context.
				handleUnrecognized(context, o);
			}
		}

		// When no managed object structure arrived, managedObject stays null and checkParsed
		// rejects the payload.
		if (managedObjectStruct != null) {
			KMIPManagedObjectParser managedObjectParser = KMIPConfig.getInstance().getManagedObjectParser(context);
			// The unique identifier is passed as null when none was present, and the parser
			// receives it that way.
			managedObject = managedObjectParser.parseManagedObject(context, managedObjectType,
					uniqueIdentifier == null ? null : uniqueIdentifier.getValue(), managedObjectStruct);
		}
	}

	/**
	 * Returns null rather than throwing when the field is absent, so this is usable before
	 * checkParsed.
	 */
	public Integer getObjectType() {
		if (objectType == null) {
			return null;
		}
		return objectType.getValue();
	}

	public String getUniqueIdentifier() {
		if (uniqueIdentifier == null) {
			return null;
		}
		return uniqueIdentifier.getValue();
	}

	public KMIPManagedObject getManagedObject() {
		return managedObject;
	}

	public void checkParsed() throws KMIPException {
		if (objectType == null) {
			throw new KMIPException(KMIP.REASON_INVALID_FIELD, KMIPText.getErrorFieldIsNull("KMIPText.FIELD_OBJECT_TYPE"));
		}
		if (uniqueIdentifier == null) {
			throw new KMIPException(KMIP.REASON_INVALID_FIELD, KMIPText.getErrorFieldIsNull("KMIPText.FIELD_UNIQUE_IDENTIFIER"));
		}
		if (managedObject == null) {
			throw new KMIPException(KMIP.REASON_INVALID_FIELD, KMIPText.getErrorFieldIsNull("KMIPText.FIELD_MANAGED_OBJECT"));
		}
		// the object type field must name the object carried
		if (objectType.getValue() != managedObject.getObjectType()) {
			// The message shows both values in hex, the field's value first and the object's type
			// second.
			throw new KMIPException(KMIP.REASON_INVALID_FIELD, MessageFormat.format(Messages.getString("KMIPGetResponse.0"),
					Utilities.intToHex(objectType.getValue()), Utilities.intToHex(managedObject.getObjectType())));
		}
		// Runs last, so any error in this payload's own fields is reported before errors in the
		// nested object.
		managedObject.checkParsed();
	}

	public int getOperation() {
		return KMIP.OPERATION_GET;
	}

	public ArrayList<KMIPDataTypeObject> getKMIPDataTypeObjects() throws KMIPException {
		// Every field is used as it is, so call this only on an instance that passes checkParsed
		// or was built by the value constructor, where managedObject is set.
		ArrayList<KMIPDataTypeObject> a = new ArrayList<KMIPDataTypeObject>(3);
		a.add(objectType);
		a.add(uniqueIdentifier);
		a.add(managedObject.getKMIPDataTypeObject());
		return a;
	}

	public String toOnelineString() {
		StringBuilder sb = new StringBuilder();
		sb.append("KMIPGetResponse");
		sb.append(" { ");
		sb.append(Utilities.getVariableValueAsString(KMIP.TAG_OBJECT_TYPE, objectType, ""));
		sb.append(Utilities.getVariableValueAsString(KMIP.TAG_UNIQUE_IDENTIFIER, uniqueIdentifier));
		// The managed object part is left out when none is set, and a KMIPException while encoding
		// it is logged and replaced by placeholder text, so this method does not throw for that
		// error.
		if (managedObject != null) {
			try {
				sb.append(Utilities.getVariableValueAsString(managedObject.getTagFromObjectType(),
						managedObject.getKMIPDataTypeObject()));
			} catch (KMIPException e) {
				logger.error(MessageFormat.format("Error: {0}", e.getMessage()));
				sb.append("{ Error getting String representation of Managed Object }");
			}
		}
		sb.append(" } ");
		return sb.toString();
	}

}
