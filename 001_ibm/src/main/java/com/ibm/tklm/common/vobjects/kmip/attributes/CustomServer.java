package com.ibm.tklm.common.vobjects.kmip.attributes;

import com.ibm.tklm.common.vobjects.kmip.IndexedAttributeValue;

/**
 * A server custom attribute ("y-" name).
 */
public class CustomServer extends Custom {

	private static final long serialVersionUID = 1L;

	public CustomServer(String name) {
		super(name);
	}

	/**
	 * With one text value at index 0.
	 */
	public CustomServer(String name, String value) {
		this(name);
		addEntry(new IndexedAttributeValue(0, new CustomValue(value)));
	}
}
