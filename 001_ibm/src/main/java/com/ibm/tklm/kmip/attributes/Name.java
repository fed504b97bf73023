/*
 * Represents a name attribute as a text value plus a name type enumeration, built from Java values
 * or parsed from a received structure. It encodes them back as a two-field structure. The outer
 * tag defaults to TAG_ATTRIBUTE_VALUE, is taken from the input when parsing, and can be replaced
 * with setTag, so a parsed name re-encodes under the tag it arrived with. Either constructor may
 * leave either field null, and checkAllFields throws on the first missing one, value before type.
 */
package com.ibm.tklm.kmip.attributes;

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
 * Name attribute: a structure holding a Name Value (text string) and a Name
 * Type (enumeration).
 */
public class Name extends KMIPAttributeValue {

	private static Logger logger = Logger.getLogger(Name.class.getName());

	private KMIPDataTextString nameValue;

	private KMIPDataEnumeration nameType;

	/**
	 * Used only by getKMIPData; equals and hashCode ignore it.
	 */
	private int structureTag = KMIP.TAG_ATTRIBUTE_VALUE;

	/**
	 * Name constructor
	 * 
	 * @param aNameValue
	 * @param aNameType
	 */
	public Name(String aNameValue, Integer aNameType) {
		// A null argument leaves its field unset; checkAllFields reports it later.
		if (aNameValue != null) {
			nameValue = new KMIPDataTextString(KMIP.TAG_NAME_VALUE, aNameValue);
		}
		if (aNameType != null) {
			nameType = new KMIPDataEnumeration(KMIP.TAG_NAME_TYPE, aNameType);
		}
	}

	/**
	 * Name constructor
	 * 
	 * @param s
	 *            - KMIPDataStruct object of type tag_name
	 * @throws KMIPException
	 */
	public Name(ParsingContext context, KMIPDataStruct s) throws KMIPException {
		logger.debug(Messages.getString("Name.0")); //$NON-NLS-1$
		// Copied before the fields are read, so the re-encoded structure keeps the incoming tag.
		structureTag = s.getTag();
		ArrayList<KMIPDataTypeObject> v = s.getValue();
		int size = 0;

		if (v != null && (size = v.size()) > 0) {
			int index = 0;

			while (index < size) {
				KMIPDataTypeObject o = v.get(index++);

				if (o == null) {
					// Null list entries are logged and skipped.
					logger.debug(KMIPText.getParsedObjectIsNullText());
				} else {
					int tag = o.getTag();

					switch (tag) {
						case KMIP.TAG_NAME_VALUE: {
							// A repeated tag overwrites the earlier value, so the last occurrence
							// wins.
							nameValue = o.getDataTextString(tag);
							break;
						}
						case KMIP.TAG_NAME_TYPE: {
							nameType = o.getDataEnum(tag);
							break;
						}
						default: {
							// Other tags go to the inherited handler, with TAG_NAME given as the
							// parent tag.
							this.handleUnrecognized(context, KMIP.TAG_NAME, o);
						}
					}
				}
			}
		}
	}

	@Override
	public void checkAllFields() throws KMIPException {
		if (nameValue == null) {
			throw new KMIPException(KMIP.REASON_INVALID_FIELD, KMIPText.getErrorFieldIsNull("KMIPText.FIELD_NAME_VALUE")); //$NON-NLS-1$
		}
		if (nameType == null) {
			throw new KMIPException(KMIP.REASON_INVALID_FIELD, KMIPText.getErrorFieldIsNull("KMIPText.FIELD_NAME_TYPE")); //$NON-NLS-1$
		}
	}

	/**
	 * @param tag
	 */
	public void setTag(int tag) {
		// Any tag other than the two expected ones is logged as a warning but still stored.
		if (tag != KMIP.TAG_ATTRIBUTE_VALUE && tag != KMIP.TAG_NAME) {
			logger.warn(MessageFormat.format(Messages.getString("Name.1"), //$NON-NLS-1$
					Utilities.getTagAsString(tag), Utilities.intToHex(tag)));
		}
		structureTag = tag;
	}

	/**
	 * @return name
	 */
	public String getName() {
		if (nameValue != null)
			return nameValue.getValue();
		else
			return null;
	}

	/**
	 * @return name type
	 */
	public Integer getNameType() {
		if (nameType != null)
			return nameType.getValue();
		else
			return null;
	}

	@Override
	public KMIPDataStruct getKMIPData() {
		// Writes the value and then the type, under whatever tag structureTag currently holds.
		return new KMIPDataStruct(structureTag, this.nameValue, this.nameType);
	}

	@Override
	public String toOnelineString() {
		StringBuilder sb = new StringBuilder();

		sb.append(" - "); //$NON-NLS-1$
		sb.append(KMIPText.getFieldName("KMIPText.FIELD_NAME")); //$NON-NLS-1$
		sb.append(" { "); //$NON-NLS-1$
		sb.append(Utilities.getVariableValueAsString(KMIP.TAG_NAME_VALUE, nameValue, "")); //$NON-NLS-1$
		sb.append(Utilities.getVariableValueAsString(KMIP.TAG_NAME_TYPE, nameType));
		sb.append(" } "); //$NON-NLS-1$

		return sb.toString();

	}

	@Override
	public int hashCode() {
		// Adds each non-null field's hash to the seed 234981, so a name with no fields hashes to
		// 234981.
		int hash = 234981;
		if (nameValue != null) {
			hash += nameValue.hashCode();
		}
		if (nameType != null) {
			hash += nameType.hashCode();
		}
		return hash;
	}

	@Override
	public boolean equals(Object o) {
		if (o == null) {
			return false;
		}
		if (o instanceof Name) {
			Name n = (Name) o;
			// Both fields must match; the outer tag plays no part.
			return (Utilities.equals(nameValue, n.nameValue) && Utilities.equals(nameType, n.nameType));
		}
		return false;
	}

}
