package com.ibm.tklm.common.vobjects.kmip;

/**
 * The keys of the properties that carry a KMIP attribute value in a certificate attribute command.
 */
public enum KMIPAttributeKeywords {
	/**
	 * The constant names are the property keys, so renaming a constant changes the key it stands
	 * for.
	 */
	VALUE, TYPE, NAME, MODE, PAD, HASH, ROLE, NAMESPACE, INFO, LINKED_OBJECT_ID
}
