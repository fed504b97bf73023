/*
 * Wraps a KMIP attribute so that two wrappers are equal when their attribute names and their
 * attribute values both match under Utilities.equals. hashCode is computed from the same name and
 * value, which keeps it consistent with equals for use in hash-based collections.
 */
package com.ibm.tklm.kmip.util;

import com.ibm.tklm.kmip.attributes.KMIPAttribute;
import com.ibm.tklm.kmip.attributes.KMIPAttributeValue;

public class AttributeComparer  {

	private KMIPAttribute attribute;
	
	public AttributeComparer(KMIPAttribute aAttribute) {
		this.attribute = aAttribute;
	}

	public KMIPAttribute getAttribute() {
		return attribute;
	}

	public int hashCode () {

		// The hash starts at 7 and folds in the name hash and then the value hash with multiplier
		// 31. Null parts are skipped, so a wrapper around a null attribute hashes to 7.
		int hash = 7;

		if (this.attribute != null) {
			if (attribute.getName() != null)
				hash = 31 * hash + attribute.getName().hashCode();

			if (attribute.getValue() != null)
				hash = 31 * hash + attribute.getValue().hashCode();
		}

		return hash;
	}

	public boolean equals(Object o) {
		if (o == null || !(o instanceof AttributeComparer)) {
			return false;
		}

		AttributeComparer ac = (AttributeComparer)o;

		String n1 = null;
		String n2 = null;
		n1 = this.attribute.getName();
		n2 = ac.attribute.getName(); 
		// Names are compared first, so values are only checked when the names already match.
		if (Utilities.equals(n1, n2) == false) {
			return false;
		}
			
		KMIPAttributeValue av1 = null;
		KMIPAttributeValue av2 = null;
		av1 = this.attribute.getValue();
		av2 = ac.attribute.getValue(); 
		
		if (Utilities.equals(av1, av2) == false) {
			return false;
		}
		return true;
	}
	
	public String toString() {
		StringBuilder sb = new StringBuilder();

		sb.append("Attribute Comparer");
		sb.append(" { ");
		if (this.attribute != null)
			sb.append(this.attribute.toString());
		sb.append(" } ");
		return sb.toString();
	}
}
