/*
 * Builds random UUID strings, optionally tagged with an entity-type prefix and a hyphen, through
 * one shared instance created on first request.
 */
package com.ibm.sklm.server.migrate.ekm21.common;

import java.util.UUID;

public class UUIDFactory {

	/**
	 * Stays null until the first getInstance call creates it; later calls return that same object.
	 */
	private static UUIDFactory factoryInst = null;

	public static final String PREFIX_CERTIFICATE = "CERTIFICATE";

	public static final String PREFIX_KEY = "KEY";

	public static final String PREFIX_KEYSTORE = "KEYSTORE";

	public static final String PREFIX_GROUP = "GROUP";
	public static final String PREFIX_KEYGROUP = "KEYGROUP";
	public static final String PREFIX_DEVICEGROUP = "DEVICEGROUP";
	public static final String PREFIX_DEVICE = "DEVICE";
	public static final String PREFIX_MACHINE = "MACHINE";
	public static final String PREFIX_DEVTYPEATTR  = "DEVTYPEATTR";

	public static final String PREFIX_KMIP_TEMPLATE = "K_TEMPLATE";

	public static final String PREFIX_KMIP_NAME = "K_NAME";
	
	public static final String PREFIX_KMIP_SECRET_DATA = "K_SEC_DATA";

	public static final String ENTITY_TYPE_SEPARATOR_CHAR = "-";

	public static UUIDFactory getInstance() {
		if (factoryInst == null)
			factoryInst = new UUIDFactory();
		return factoryInst;
	}

	public String createUUID() {
		UUID uuid = UUID.randomUUID();
		return uuid.toString();
	}

	public String createUUID(String prefix) {
		UUID uuid = UUID.randomUUID();
		// For example, prefix "KEY" yields "KEY-" followed by the 36-character UUID text; a null
		// prefix becomes the text "null" through string concatenation.
		return prefix + ENTITY_TYPE_SEPARATOR_CHAR + uuid.toString();
	}
}
