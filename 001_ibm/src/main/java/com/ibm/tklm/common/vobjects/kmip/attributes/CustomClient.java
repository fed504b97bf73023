package com.ibm.tklm.common.vobjects.kmip.attributes;

/**
 * A client custom attribute ("x-" name).
 */
public class CustomClient extends Custom {

	private static final long serialVersionUID = 1L;

	public CustomClient(String name) {
		super(name);
	}
}
