/*
 * Models the KMIP Link attribute as a multi-valued attribute whose entries pair a link type number
 * with a linked object's identifier. LinkValue keeps the type as a raw int and converts from and
 * to LinkType through its pseudo-ordinal, so numbers with no LinkType constant are kept unchanged.
 * Entries come in either through setValue or, with an explicit index, through addEntry.
 */
package com.ibm.tklm.common.vobjects.kmip.attributes;

import com.ibm.tklm.common.vobjects.kmip.IndexedAttributeValue;
import com.ibm.tklm.common.vobjects.kmip.MultiValuedAttribute;
import com.ibm.tklm.common.vobjects.kmip.AttributeValueInterface;
import com.ibm.tklm.common.vobjects.kmip.base.Attribute;
import com.ibm.tklm.common.vobjects.kmip.enums.LinkType;

import java.io.Serializable;

/**
 * The KMIP "Link" attribute (multi-valued, one instance per index).
 */
public class Link extends MultiValuedAttribute {

	private static final long serialVersionUID = 1L;

	public Link() {
		super(Attribute.Types.LINK.getName());
	}

	public Link(LinkValue value) {
		this();
		setValue(value);
	}

	public Link(Integer index, LinkValue value) {
		this();
		// Stores the value under the caller's index, unlike the one-argument constructor, which
		// goes through setValue.
		addEntry(new IndexedAttributeValue(index, value));
	}

	/**
	 * @param linkType a LinkType name
	 */
	public Link(String linkType, String linkedObjectId) {
		// LinkValue's String constructor resolves the name, so an unknown name throws before
		// anything is stored.
		this(new LinkValue(linkType, linkedObjectId));
	}

	@Override
	public LinkValue getValueAt(int index) {
		return (LinkValue) super.getValueAt(index);
	}

	public static class LinkValue implements Serializable, AttributeValueInterface {

		private static final long serialVersionUID = 1L;
		private int linkType;
		private String uuid;

		/**
		 * @param linkType the KMIP link type value (LinkType pseudo-ordinal)
		 */
		public LinkValue(Integer linkType, String uuid) {
			// A null type becomes UNUSED's pseudo-ordinal; any other number is kept as given, even
			// one LinkType does not define.
			this.linkType = linkType == null ? LinkType.UNUSED.getPseudoOrdinal() : linkType.intValue();
			this.uuid = uuid;
		}

		/**
		 * @param linkType a LinkType name
		 */
		public LinkValue(String linkType, String uuid) {
			// LinkType.valueOf throws IllegalArgumentException for an unknown name and
			// NullPointerException for a null one.
			this(Integer.valueOf(LinkType.valueOf(linkType).getPseudoOrdinal()), uuid);
		}

		/**
		 * The KMIP link type value.
		 */
		public Integer getLinkValue() {
			// Returns the raw number, which is defined even when getLinkType finds no constant for
			// it.
			return Integer.valueOf(this.linkType);
		}

		/**
		 * The link type, or null for a value outside LinkType.
		 */
		public LinkType getLinkType() {
			return LinkType.fromPseudoOrdinal(this.linkType);
		}

		public String getUuidString() {
			return this.uuid;
		}

		public boolean equals(Object obj) {
			if (!(obj instanceof LinkValue)) {
				return false;
			}
			LinkValue o = (LinkValue) obj;
			// Compares raw numbers, so two values with the same undefined type number still match.
			return this.linkType == o.linkType && java.util.Objects.equals(this.uuid, o.uuid);
		}

		public int hashCode() {
			return java.util.Objects.hash(this.linkType, this.uuid);
		}

		public String toString() {
			LinkType t = LinkType.fromPseudoOrdinal(this.linkType);
			// Undefined type numbers are printed as digits, so toString does not depend on
			// LinkType knowing the number.
			return "type=" + (t == null ? String.valueOf(this.linkType) : t.name()) + ";uuid=" + this.uuid;
		}
	}
}
