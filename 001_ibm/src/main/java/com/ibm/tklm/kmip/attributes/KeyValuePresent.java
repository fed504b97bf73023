/*
 * Holds one Boolean flag as a KMIP attribute value. The flag is built from a Java Boolean or
 * parsed from a received structure, and it is turned back into a structure for encoding. Both
 * paths store the flag under tag 4325563. The outer structure tag defaults to TAG_ATTRIBUTE_VALUE,
 * is copied from the input when parsing, and can be changed through setTag. Neither constructor
 * requires the flag, so checkAllFields is where its absence is caught.
 */
package com.ibm.tklm.kmip.attributes;

import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPText;
import com.ibm.tklm.kmip.datastructures.KMIPDataBoolean;
import com.ibm.tklm.kmip.datastructures.KMIPDataStruct;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.parser.ParsingContext;
import com.ibm.tklm.kmip.util.Utilities;

import com.ibm.tklm.server.api.kmip.KMIP;
import java.text.MessageFormat;
import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * Key Value Present attribute: a Boolean that indicates whether or not the Key
 * Value is present in the Managed Object.
 */
public class KeyValuePresent extends KMIPAttributeValue {

	private static Logger logger = Logger.getLogger(KeyValuePresent.class.getName());

	/**
	 * Null when the flag was not supplied or not found while parsing; getKeyValuePresent then
	 * returns null and checkAllFields throws.
	 */
	protected KMIPDataBoolean keyValuePresent;

	protected int structureTag = KMIP.TAG_ATTRIBUTE_VALUE;

	/**
	 * KeyValuePresent constructor
	 */
	public KeyValuePresent(Boolean aKeyValuePresent) {
		// A null argument leaves the field null rather than defaulting to false.
		if (aKeyValuePresent != null) {
			keyValuePresent = new KMIPDataBoolean(4325563, aKeyValuePresent);
		}
	}

	/**
	 * KeyValuePresent constructor
	 * 
	 * @param s
	 * @throws KMIPException
	 */
	public KeyValuePresent(ParsingContext context, KMIPDataStruct s) throws KMIPException {
		logger.debug("Parsing Key Value Present attribute"); //$NON-NLS-1$
		// Keeps the incoming structure tag so getKMIPData re-encodes under the same tag.
		this.structureTag = s.getTag();
		ArrayList<KMIPDataTypeObject> v = s.getValue();
		int size;
		if (v != null && ((size = v.size()) > 0)) {
			int index = 0;
			while (index < size) {
				KMIPDataTypeObject o = v.get(index++);
				if (o == null) {
					logger.debug(KMIPText.getParsedObjectIsNullText());
				} else {
					int tag = o.getTag();
					switch (tag) {
						case 4325563:
							// A repeated tag overwrites the earlier value, so the last occurrence
							// wins.
							keyValuePresent = o.getDataBoolean(tag);
							break;
						default:
							this.handleUnrecognized(context, 4325563, o);
					}
				}
			}
		}
	}

	@Override
	public void checkAllFields() throws KMIPException {
		if (keyValuePresent == null) {
			throw new KMIPException(KMIP.REASON_INVALID_FIELD, "Key Value Present is not specified"); //$NON-NLS-1$
		}

	}

	/**
	 * @param tag
	 */
	public void setTag(int tag) {
		// An unexpected tag is only logged as a warning; it is still stored below.
		if (tag != KMIP.TAG_ATTRIBUTE_VALUE && tag != 4325563) {
			logger.warn(MessageFormat.format("Setting Key Value Present tag to: {0} ({1})", //$NON-NLS-1$
					Utilities.getTagAsString(tag), Utilities.intToHex(tag)));
		}
		structureTag = tag;
	}

	/**
	 * @return keyValuePresent
	 */
	public Boolean getKeyValuePresent() {
		if (keyValuePresent != null)
			return keyValuePresent.getValue();
		else
			return null;

	}

	@Override
	public KMIPDataStruct getKMIPData() {
		return new KMIPDataStruct(structureTag, new KMIPDataTypeObject[] { keyValuePresent });
	}

	@Override
	public String toOnelineString() {
		StringBuilder sb = new StringBuilder();
		sb.append(" - "); //$NON-NLS-1$
		sb.append(KMIPText.getFieldName("KMIPText.FIELD_NAME")); //$NON-NLS-1$
		sb.append(" { "); //$NON-NLS-1$
		sb.append(Utilities.getVariableValueAsString(4325563, keyValuePresent, "")); //$NON-NLS-1$

		sb.append(" } "); //$NON-NLS-1$
		return sb.toString();

	}

	@Override
	public int hashCode() {
		// With no flag set the hash is the seed 2343831 itself; otherwise the flag's hash is added
		// to it.
		int hash = 2343831;
		if (keyValuePresent != null)
			hash += keyValuePresent.hashCode();
		return hash;
	}

	@Override
	public boolean equals(Object o) {
		if (o == null)
			return false;
		if (o instanceof KeyValuePresent) {
			KeyValuePresent n = (KeyValuePresent) o;
			// Compares only the flag; structureTag is ignored, so the same flag under different
			// outer tags counts as equal.
			return Utilities.equals(keyValuePresent, n.keyValuePresent);
		}
		return false;
	}

}
