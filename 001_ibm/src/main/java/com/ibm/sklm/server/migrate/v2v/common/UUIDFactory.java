package com.ibm.sklm.server.migrate.v2v.common;

import java.util.UUID;

/**
 * This class generates UUID for any database entities
 */
public class UUIDFactory {
	
	/** This class's singleton instance */
	private static UUIDFactory factoryInst = null; 
	
	public static final String PREFIX_CERTIFICATE = "CERTIFICATE";
	public static final String PREFIX_KEY = "KEY";
	public static final String PREFIX_KEYSTORE = "KEYSTORE";
	public static final String PREFIX_GROUP = "GROUP";
	public static final String PREFIX_KEYGROUP = "KEYGROUP";
	public static final String PREFIX_DEVICEGROUP = "DEVICEGROUP";
	public static final String PREFIX_DEVICE = "DEVICE";
	public static final String PREFIX_MACHINE = "MACHINE";
	public static final String PREFIX_DEVTYPEATTR = "DEVTYPEATTR";
	public static final String PREFIX_KMIP_TEMPLATE = "K_TEMPLATE";
	public static final String PREFIX_KMIP_NAME = "K_NAME";
	public static final String PREFIX_KMIP_SECRET_DATA = "K_SEC_DATA";

	public static final String ENTITY_TYPE_SEPARATOR_CHAR = "-";
	 

	/**
	 * Lazy creation without synchronization, so two threads calling at once may each build a
	 * separate instance; instances hold no state, so results do not differ.
	 */
	public static UUIDFactory getInstance() {
		if (factoryInst == null) {
			factoryInst = new UUIDFactory();
		}		
		return factoryInst;
	}
	
	/**
	 * @return uuid - random UUID string 
	 */
	public String createUUID() {
		UUID uuid = UUID.randomUUID();
		return uuid.toString();
	}

	/**
	 * @param prefix - type of the entity for which UUID is generated
	 * @return uuid - UUID string in form of Entity type followed by UUID 
	 */
	public String createUUID(String prefix) {
		UUID uuid = UUID.randomUUID();
		return prefix + ENTITY_TYPE_SEPARATOR_CHAR + uuid.toString();
	}
}
