/*
 * Represents a link attribute as a pair: a link type enumeration and the text identifier of the
 * linked object. It is created from Java values or parsed from a received structure. Either
 * construction path may leave either field null, and checkAllFields throws when either is missing,
 * so it must run before the value is relied on. getKMIPData always wraps the two fields in a
 * TAG_ATTRIBUTE_VALUE structure, whatever tag the parsed input had. equals and hashCode use only
 * the two fields.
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
import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * Link attribute: links one Managed Object to another related Managed Object.
 * 
 * Holds the Link Type enumeration and the Linked Object Identifier of the
 * target object.
 */
public class Link extends KMIPAttributeValue {

	private static Logger logger = Logger.getLogger(Link.class.getName());

	/**
	 * Both fields stay null until a constructor sets them; there are no setters, so they are fixed
	 * afterwards.
	 */
	private KMIPDataEnumeration linkType;
	private KMIPDataTextString linkedObjectIdentifier;

	/**
	 * Link constructor
	 * 
	 * @param aLinkType
	 * @param aLinkedObjectIdentifier
	 * @throws KMIPException
	 */
	public Link(Integer aLinkType, String aLinkedObjectIdentifier) throws KMIPException {
		// Each null argument leaves its field unset instead of storing an empty value.
		if (aLinkType != null) {
			linkType = new KMIPDataEnumeration(KMIP.TAG_LINK_TYPE, aLinkType);
		}
		if (aLinkedObjectIdentifier != null) {
			linkedObjectIdentifier = new KMIPDataTextString(KMIP.TAG_LINKED_OBJECT_IDENTIFIER, aLinkedObjectIdentifier);
		}
	}

	/**
	 * Link constructor
	 * 
	 * @param s
	 *            - KMIPDataStruct object of type tag_link
	 * @throws KMIPException
	 */
	public Link(ParsingContext context, KMIPDataStruct s) throws KMIPException {
		logger.debug(Messages.getString("Link.0")); //$NON-NLS-1$

		ArrayList<KMIPDataTypeObject> v = s.getValue();
		int size = 0;

		if (v != null && (size = v.size()) > 0) {
			int index = 0;

			while (index < size) {
				KMIPDataTypeObject o = v.get(index++);

				// Null entries in the parsed list are logged and skipped, not treated as errors.
				if (o == null) {
					logger.debug(KMIPText.getParsedObjectIsNullText());
				} else {
					int tag = o.getTag();

					switch (tag) {
						case KMIP.TAG_LINK_TYPE: {
							// A repeated tag overwrites the earlier value, so the last occurrence
							// wins.
							linkType = o.getDataEnum(tag);
							break;
						}
						case KMIP.TAG_LINKED_OBJECT_IDENTIFIER: {
							linkedObjectIdentifier = o.getDataTextString(tag);
							break;
						}
						default: {
							// Any other tag goes to the inherited handler, with TAG_LINK given as
							// the parent tag.
							this.handleUnrecognized(context, KMIP.TAG_LINK, o);
						}
					}
				}
			}
		}
	}

	@Override
	public void checkAllFields() throws KMIPException {
		if (linkType == null) {
			throw new KMIPException(KMIP.REASON_INVALID_FIELD, KMIPText.getErrorFieldIsNull("KMIPText.FIELD_LINK_TYPE")); //$NON-NLS-1$
		}
		if (linkedObjectIdentifier == null) {
			throw new KMIPException(KMIP.REASON_INVALID_FIELD, KMIPText.getErrorFieldIsNull("KMIPText.FIELD_LINKED_OBJECT_IDENTIFIER")); //$NON-NLS-1$
		}
	}

	/**
	 * @return linkedObjectIdentifier
	 */
	public String getLinkedObjectIdentifier() {
		if (linkedObjectIdentifier != null)
			return linkedObjectIdentifier.getValue();
		else
			return null;
	}

	/**
	 * @return linkType
	 */
	public Integer getLinkType() {
		if (linkType != null)
			return linkType.getValue();
		else
			return null;
	}

	@Override
	public KMIPDataTypeObject getKMIPData() {
		// Encodes the link type first and the identifier second, while the parser accepts the two
		// in any order.
		return new KMIPDataStruct(KMIP.TAG_ATTRIBUTE_VALUE, this.linkType, this.linkedObjectIdentifier);
	}

	@Override
	public String toOnelineString() {
		StringBuilder sb = new StringBuilder();
		sb.append(" - "); //$NON-NLS-1$		
		sb.append(KMIPText.getFieldName("KMIPText.FIELD_LINK")); //$NON-NLS-1$
		sb.append(" { "); //$NON-NLS-1$
		sb.append(Utilities.getVariableValueAsString(KMIP.TAG_LINK_TYPE, linkType, "")); //$NON-NLS-1$
		sb.append(Utilities.getVariableValueAsString(KMIP.TAG_LINKED_OBJECT_IDENTIFIER, linkedObjectIdentifier));
		sb.append(" } "); //$NON-NLS-1$
		return sb.toString();
	}

	@Override
	public int hashCode() {
		// Sums the seed 234981 with the hash of each non-null field; with both fields null the
		// result is 234981.
		int hash = 234981;
		if (linkedObjectIdentifier != null)
			hash += linkedObjectIdentifier.hashCode();
		if (linkType != null)
			hash += linkType.hashCode();
		return hash;
	}

	@Override
	public boolean equals(Object o) {
		if (o == null)
			return false;
		if (o instanceof Link) {
			Link n = (Link) o;
			// first compare the string
			if (!Utilities.equals(linkedObjectIdentifier, n.linkedObjectIdentifier)) {
				return false;
			}
			// Reached only when the identifiers match, so equality needs both fields to agree.
			return (Utilities.equals(linkType, n.linkType));

		}
		return false;
	}
}
