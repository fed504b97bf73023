/*
 * Holds a Query response: lists of operation and object type enumerations, an optional vendor
 * identification, an optional server information structure and a list of application namespace
 * strings. The value constructor wraps plain arrays and strings into tagged objects. The parsing
 * constructor collects the same fields from a flat object list, appending each occurrence of a
 * repeatable tag. The getters turn lists back into arrays and return null for absent or empty
 * lists, and getKMIPDataTypeObjects emits the fields in one fixed order.
 */
package com.ibm.tklm.kmip.payloads;

import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPText;
import com.ibm.tklm.kmip.datastructures.KMIPDataEnumeration;
import com.ibm.tklm.kmip.datastructures.KMIPDataStruct;
import com.ibm.tklm.kmip.datastructures.KMIPDataTextString;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.parser.ParsingContext;
import com.ibm.tklm.kmip.util.Utilities;

import com.ibm.tklm.server.api.kmip.KMIP;
import java.text.MessageFormat;
import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * Response for Query operation
 */
public class KMIPQueryResponse extends KMIPResponsePayload {
	protected static Logger logger = Logger.getLogger(KMIPQueryResponse.class.getName());

	// OPTIONAL
	protected ArrayList<KMIPDataEnumeration> operations;
	/**
	 * Each list stays null until its first element arrives, so the getters treat null and empty
	 * alike as absent.
	 */
	protected ArrayList<KMIPDataEnumeration> objectTypes;
	protected KMIPDataTextString vendorIdentification;
	protected KMIPDataStruct serverInformation;
	protected ArrayList<KMIPDataTextString> applicationNamespaces;

	public KMIPQueryResponse(int[] aOperations, int[] aObjectTypes,
			String aVendorIdentification, KMIPDataStruct aServerInformation,
			String[] aApplicationNamespaces) throws KMIPException {

		// A null or empty array leaves the list null. For example, passing new int[0] makes
		// getOperations return null, not an empty array.
		if (aOperations != null && aOperations.length > 0) {
			int size = aOperations.length;
			this.operations = new ArrayList<KMIPDataEnumeration>(size);
			// The input array's order is kept and becomes the order of the emitted objects.
			for (int i = 0; i < size; i++) {
				this.operations.add(new KMIPDataEnumeration(
						KMIP.TAG_OPERATION, aOperations[i]));
			}
		}

		if (aObjectTypes != null && aObjectTypes.length > 0) {
			int size = aObjectTypes.length;
			this.objectTypes = new ArrayList<KMIPDataEnumeration>(size);
			for (int i = 0; i < size; i++) {
				this.objectTypes.add(new KMIPDataEnumeration(
						KMIP.TAG_OBJECT_TYPE, aObjectTypes[i]));
			}
		}

		if (aVendorIdentification != null) {
			this.vendorIdentification = new KMIPDataTextString(
					KMIP.TAG_VENDOR_IDENTIFICATION,
					aVendorIdentification);
		}

		// The caller's structure is stored by reference. A wrong tag is rewritten on that same
		// object, so the caller's instance changes too.
		if (aServerInformation != null) {
			this.serverInformation = aServerInformation;
			// force the server information tag if the caller passed a different one
			if (KMIP.TAG_SERVER_INFORMATION != this.serverInformation
					.getTag()) {
				// The original tag is logged in hex before it is overwritten.
				logger.error(MessageFormat.format(Messages
						.getString("KMIPQueryResponse.0"),
						Utilities.intToHex(this.serverInformation.getTag())));
				this.serverInformation
				.setTag(KMIP.TAG_SERVER_INFORMATION);
			}
		}

		if (aApplicationNamespaces != null && aApplicationNamespaces.length > 0) {
			int size = aApplicationNamespaces.length;
			this.applicationNamespaces = new ArrayList<KMIPDataTextString>(
					size);
			// Each namespace string becomes its own tagged text string, one per array element, in
			// array order.
			for (int i = 0; i < size; i++) {
				this.applicationNamespaces
				.add(new KMIPDataTextString(
						KMIP.TAG_APPLICATION_NAMESPACE,
						aApplicationNamespaces[i]));
			}
		}
	}

	/**
	 * Constructor for parsing
	 * @param context
	 * @param objects
	 * @param index
	 * @param size
	 * @throws KMIPException
	 */
	public KMIPQueryResponse(ParsingContext context,
			ArrayList<KMIPDataTypeObject> objects, int index, int size)
					throws KMIPException {
		logger.debug(KMIPText.getPayloadParsingLogText(this.getOperation(),
				this.isRequest()));

		while (index < size) {
			KMIPDataTypeObject object = objects.get(index++);
			if (object == null) {
				logger.debug(KMIPText.getParsedObjectIsNullText());
				continue;
			}

			int tag = object.getTag();

			switch (tag) {
			// Operation, object type and namespace tags may repeat, so each occurrence is appended
			// rather than passed through writeValue. The list is created on the first occurrence.
			case KMIP.TAG_OPERATION:
				if (this.operations == null) {
					this.operations = new ArrayList<KMIPDataEnumeration>();
				}
				this.operations.add(object.getDataEnum(tag));
				break;
			case KMIP.TAG_OBJECT_TYPE:
				if (this.objectTypes == null) {
					this.objectTypes = new ArrayList<KMIPDataEnumeration>();
				}
				this.objectTypes.add(object.getDataEnum(tag));
				break;
			case KMIP.TAG_VENDOR_IDENTIFICATION:
				// Single-valued fields go through writeValue, which decides whether a repeated tag
				// may replace the value already stored.
				if (writeValue(this.vendorIdentification, tag)) {
					this.vendorIdentification = object
							.getDataTextString(tag);
				}
				break;
			case KMIP.TAG_SERVER_INFORMATION:
				if (writeValue(this.serverInformation, tag)) {
					this.serverInformation = object.getDataStruct(tag);
				}
				break;
			case KMIP.TAG_APPLICATION_NAMESPACE:
				if (this.applicationNamespaces == null) {
					this.applicationNamespaces = new ArrayList<KMIPDataTextString>();
				}
				this.applicationNamespaces.add(object
						.getDataTextString(tag));
				break;
			default:
				this.handleUnrecognized(context, object);
				break;
			}
		}
	}

	public int[] getOperations() {
		if (this.operations == null || this.operations.size() == 0) {
			return null;
		}
		// Each enumeration is converted to its int value in list order; for example, a list with
		// two operations gives a two-element array.
		int[] values = new int[this.operations.size()];
		for (int i = 0; i < values.length; i++) {
			values[i] = this.operations.get(i).getValue();
		}
		return values;
	}

	public int[] getObjectTypes() {
		if (this.objectTypes == null || this.objectTypes.size() == 0) {
			return null;
		}
		int[] values = new int[this.objectTypes.size()];
		for (int i = 0; i < values.length; i++) {
			values[i] = this.objectTypes.get(i).getValue();
		}
		return values;
	}

	public String getVendorIdentification() {
		if (this.vendorIdentification == null) {
			return null;
		}
		return this.vendorIdentification.getValue();
	}

	public String[] getApplicationNamespaces() {
		if (this.applicationNamespaces == null
				|| this.applicationNamespaces.size() == 0) {
			return null;
		}
		// Unwraps each text string in list order into a new array, so changing the returned array
		// does not alter the list.
		String[] values = new String[this.applicationNamespaces.size()];
		for (int i = 0; i < values.length; i++) {
			values[i] = this.applicationNamespaces.get(i).getValue();
		}
		return values;
	}

	/**
	 * The stored structure itself is returned, so any change the caller makes affects this
	 * response.
	 */
	public KMIPDataStruct getServerInformation() {
		return serverInformation;
	}

	@Override
	public int getOperation() {
		return KMIP.OPERATION_QUERY;
	}

	@Override
	public ArrayList<KMIPDataTypeObject> getKMIPDataTypeObjects()
			throws KMIPException {
		ArrayList<KMIPDataTypeObject> result = new ArrayList<KMIPDataTypeObject>();

		// The output order is operations, object types, vendor identification, server information,
		// then namespaces. This order does not depend on parse order, so a parsed and re-encoded
		// message may come out in a different order.
		if (this.operations != null && this.operations.size() > 0) {
			for (int i = 0; i < this.operations.size(); i++) {
				result.add(this.operations.get(i));
			}
		}

		if (this.objectTypes != null && this.objectTypes.size() > 0) {
			for (int i = 0; i < this.objectTypes.size(); i++) {
				result.add(this.objectTypes.get(i));
			}
		}

		if (this.vendorIdentification != null) {
			result.add(this.vendorIdentification);
		}

		if (this.serverInformation != null) {
			result.add(this.serverInformation);
		}

		if (this.applicationNamespaces != null
				&& this.applicationNamespaces.size() > 0) {
			for (int i = 0; i < this.applicationNamespaces.size(); i++) {
				result.add(this.applicationNamespaces.get(i));
			}
		}

		return result;
	}

	@Override
	public String toOnelineString() {
		StringBuilder sb = new StringBuilder();
		sb.append("KMIPQueryResponse");
		sb.append(" { ");

		if (this.operations != null && this.operations.size() > 0) {
			for (int i = 0; i < this.operations.size(); i++) {
				sb.append(Utilities.getVariableValueAsString(
						KMIP.TAG_OPERATION, this.operations.get(i)));
			}
		}

		if (this.objectTypes != null && this.objectTypes.size() > 0) {
			for (int i = 0; i < this.objectTypes.size(); i++) {
				sb.append(Utilities.getVariableValueAsString(
						KMIP.TAG_OBJECT_TYPE, this.objectTypes.get(i)));
			}
		}

		if (this.vendorIdentification != null) {
			sb.append(Utilities.getVariableValueAsString(
					KMIP.TAG_VENDOR_IDENTIFICATION,
					this.vendorIdentification));
		}

		// Each namespace gets its own tagged entry, in the same order as the list.
		if (this.applicationNamespaces != null
				&& this.applicationNamespaces.size() > 0) {
			for (int i = 0; i < this.applicationNamespaces.size(); i++) {
				sb.append(Utilities.getVariableValueAsString(
						KMIP.TAG_APPLICATION_NAMESPACE,
						this.applicationNamespaces.get(i)));
			}
		}

		sb.append(" } ");
		return sb.toString();
	}
}
