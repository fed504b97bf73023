/*
 * Parses a KMIP Message Extension structure into its vendor identification, criticality indicator
 * and vendor extension, and rebuilds that structure for encoding. The constructor walks the
 * children by tag, skipping null entries and passing unknown tags to the configured unknown-field
 * handling. It then calls checkParsed, so construction fails unless all three fields are present.
 * checkInput applies the same rule to locally built objects, and getKMIPDataTypeObject emits the
 * stored fields in a fixed order.
 */
package com.ibm.tklm.kmip;

import com.ibm.tklm.kmip.datastructures.KMIPDataBoolean;
import com.ibm.tklm.kmip.datastructures.KMIPDataStruct;
import com.ibm.tklm.kmip.datastructures.KMIPDataTextString;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.parser.ParsingContext;
import com.ibm.tklm.kmip.util.Utilities;

import com.ibm.tklm.server.api.kmip.KMIP;
import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * Message Extension (0x420051) of a batch item: Vendor Identification (0x42009D), Criticality
 * Indicator (0x420026) and the vendor specific Vendor Extension structure (0x42009C).
 */
public class KMIPMessageExtension implements KMIPProtocolObject {

	private static Logger logger = Logger.getLogger(KMIPMessageExtension.class.getName());

	protected KMIPDataTextString vendorIdentification;
	protected KMIPDataBoolean criticalityIndicator;
	protected KMIPDataStruct vendorExtension;

	/**
	 * Parses a decoded Message Extension structure.
	 */
	public KMIPMessageExtension(ParsingContext context, KMIPDataStruct s) throws KMIPException {
		// A null structure is rejected as an invalid field before any child is read.
		if (s == null) {
			throw new KMIPException(KMIP.REASON_INVALID_FIELD, KMIPText
					.getErrorStructureIsNull("KMIPText.FIELD_MESSAGE_EXTENSION"));
		}
		ArrayList<KMIPDataTypeObject> values = s.getValue();
		int index = 0;
		int size = 0;
		// A structure without a child list counts as empty. The loop then does not run, and
		// checkParsed rejects the missing fields.
		if (values != null) {
			size = values.size();
		}
		while (index < size) {
			KMIPDataTypeObject item = values.get(index++);
			if (item == null) {
				logger.debug(KMIPText.getParsedObjectIsNullText());
				continue;
			}
			int tag = item.getTag();
			switch (tag) {
			case KMIP.TAG_VENDOR_IDENTIFICATION: // vendor identification
				// Assignment happens only when Utilities.writeValue, given the field's current
				// value and the tag, returns true. A repeated tag is therefore settled by that
				// check.
				if (Utilities.writeValue(vendorIdentification, tag)) {
					vendorIdentification = item.getDataTextString(tag);
				}
				break;
			case KMIP.TAG_CRITICALITY_INDICATOR: // criticality indicator
				if (Utilities.writeValue(criticalityIndicator, tag)) {
					criticalityIndicator = item.getDataBoolean(tag);
				}
				break;
			case KMIP.TAG_VENDOR_EXTENSION: // vendor extension
				if (Utilities.writeValue(vendorExtension, tag)) {
					vendorExtension = item.getDataStruct(tag);
				}
				break;
			default:
				// Tags other than the three known ones are delegated to handleUnrecognized, so the
				// configured unknown-field policy decides the outcome.
				handleUnrecognized(context, item, KMIPText.getFieldName("KMIPText.FIELD_MESSAGE_EXTENSION"));
				break;
			}
		}
		// The check runs only after every child has been read, so the three fields may arrive in
		// any order.
		checkParsed();
	}

	public boolean getCriticalityIndicator() {
		// An absent indicator reads as false, not as an error.
		return criticalityIndicator != null && criticalityIndicator.getValue();
	}

	public String getVendorIdentification() {
		if (vendorIdentification == null) {
			return null;
		}
		return vendorIdentification.getValue();
	}

	public KMIPDataStruct getVendorExtension() {
		return vendorExtension;
	}

	/**
	 * The extension as a Message Extension structure; absent fields are left out.
	 */
	public KMIPDataTypeObject getKMIPDataTypeObject() {
		KMIPDataStruct struct = new KMIPDataStruct(KMIP.TAG_MESSAGE_EXTENSION);
		// The rebuilt structure always lists identification, criticality and extension in that
		// order, whatever order they were parsed in.
		if (vendorIdentification != null) {
			struct.add(vendorIdentification);
		}
		if (criticalityIndicator != null) {
			struct.add(criticalityIndicator);
		}
		if (vendorExtension != null) {
			struct.add(vendorExtension);
		}
		return struct;
	}

	public String toOnelineString() {
		StringBuilder sb = new StringBuilder();
		sb.append("KMIPMessageExtension");
		sb.append(" { ");
		sb.append(Utilities.getVariableValueAsString(KMIP.TAG_VENDOR_IDENTIFICATION, vendorIdentification, ""));
		sb.append(Utilities.getVariableValueAsString(KMIP.TAG_CRITICALITY_INDICATOR, criticalityIndicator));
		sb.append(Utilities.getVariableValueAsString(KMIP.TAG_VENDOR_EXTENSION, vendorExtension));
		sb.append(" } ");
		return sb.toString();
	}

	@Override
	public String toString() {
		return toOnelineString();
	}

	@Override
	public void checkInput() throws IllegalArgumentException {
		try {
			// Local and parsed objects share one rule. The KMIPException is rethrown as
			// IllegalArgumentException with the same message, as the interface's signature
			// requires.
			checkParsed();
		} catch (KMIPException e) {
			throw new IllegalArgumentException(e.getMessage());
		}
	}

	/**
	 * All three fields are mandatory.
	 */
	@Override
	public void checkParsed() throws KMIPException {
		// Fields are checked in declaration order, so when several are missing the error names the
		// vendor identification first.
		if (vendorIdentification == null) {
			throw new KMIPException(KMIP.REASON_INVALID_MESSAGE, KMIPText.getErrorFieldIsNull("KMIPText.FIELD_VENDOR_IDENTIFICATION"));
		}
		if (criticalityIndicator == null) {
			throw new KMIPException(KMIP.REASON_INVALID_MESSAGE, KMIPText.getErrorFieldIsNull("KMIPText.FIELD_CRITICALITY_INDICATOR"));
		}
		if (vendorExtension == null) {
			throw new KMIPException(KMIP.REASON_INVALID_MESSAGE, KMIPText.getErrorFieldIsNull("KMIPText.FIELD_VENDOR_EXTENSION"));
		}
	}

	@Override
	public void handleUnrecognized(ParsingContext context, KMIPDataTypeObject unknown, String object) throws KMIPException {
		KMIPConfig config = KMIPConfig.getInstance();
		config.ignoreUnknownFields(context, unknown, object);
	}

}
