/*
 * Builds random identifier strings, either a bare java.util.UUID string or one prefixed with an
 * entity type and the server instance id. getInstance lazily creates the single factory and, at
 * that moment, loads the instance, the message resource and the connection provider name into
 * static fields. createUUID(String) reads those statics, so getInstance must run before it. When
 * the instance has no id and a provider name is set, createUUID(String) reloads the instance
 * through SKLMInstanceEntity before failing with a KLMException.
 */
package com.ibm.tklm.server.db.dao.jdbc;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.nls.PropertyResource;
import com.ibm.tklm.common.vobjects.SKLMInstance;
import com.ibm.tklm.server.db.dao.SKLMInstanceEntity;

import java.util.UUID;

public class UUIDFactory {
	private static  UUIDFactory factoryInst = null;
	
    public static final String  PREFIX_EXPORT = "EXPORT";
    public static final String  PREFIX_CERTIFICATE = "CERTIFICATE";
    public static final String  PREFIX_KEY = "KEY";
    public static final String  PREFIX_KEYSTORE = "KEYSTORE";
    public static final String  PREFIX_GROUP = "GROUP";
    public static final String  PREFIX_KEYGROUP = "KEYGROUP";
    public static final String  PREFIX_DEVICEGROUP = "DEVICEGROUP";
    public static final String  PREFIX_DEVICE = "DEVICE";    
    public static final String  PREFIX_MACHINE = "MACHINE";    
    public static final String  PREFIX_DEVTYPEATTR = "DEVTYPEATTR";    
    public static final String  PREFIX_KMIP_TEMPLATE = "K_TEMPLATE";    
    public static final String  PREFIX_KMIP_NAME = "K_NAME";    
    public static final String  PREFIX_KMIP_SECRET_DATA = "K_SEC_DATA";
    public static final String  PREFIX_KMIP_OPAQUE_OBJECT = "K_OPQ_OBJ";
    public static final String  PREFIX_CLIENT = "CLIENT";
    public static final String  PREFIX_KMT_OBJECT = "KMT_OBJECT";
    public static final String  PREFIX_ALIAS_HANDLE = "ALIAS_HANDLE";
	public static final String  PREFIX_HISTORY = "HISTORY";
    
	/**
	 * The UUID part also contains hyphens, so a finished id has more hyphens than the two this
	 * separator adds.
	 */
	public static final String ENTITY_TYPE_SEPARATOR_CHAR = "-";
	
	/**
	 * Set by getInstance and replaced in createUUID(String) when a reload returns a non-null
	 * instance.
	 */
	private static SKLMInstance sklmInstance = null;
	 private static String CLASS_NAME = UUIDFactory.class.getName();
	 protected static PropertyResource resource;
	 protected KMSDebug debug = KMSDebug.getDebug();
	 private static final String UUID_GENERATION_FAILS = "CTGKM2926E";
	 private static String strProviderClassName = null;
    
    public static UUIDFactory getInstance() {
    	if (factoryInst == null) {
    		factoryInst = new UUIDFactory();
        	sklmInstance = SKLMInstance.getSKLMInstance();
        	resource = new PropertyResource("com.ibm.tklm.messages.");
        	// The environment variable wins over the system property of the same name; this class
        	// only checks whether the result is null.
        	strProviderClassName = System.getenv( "tklm.connection.provider" ) ; 
        	if ( strProviderClassName == null )
        		strProviderClassName = System.getProperty( "tklm.connection.provider" )  ;
        	
    	}
    	
    	return factoryInst;
    }

    /**
     * 
     * @return String version of a java.util.UUID
     * @see java.util.UUID
     */
    public String createUUID() {
		// Needs no instance id, so it cannot fail the way createUUID(String) can.
		UUID uuid = UUID.randomUUID();
		
	
		return uuid.toString();
	}
    /**
     * 
     * @param prefix
     * @return String version of a java.util.UUID with prefix added and appended in the following format:
     * <p>id = prefix + "-" + instanceId + "-" + uuid </p>
     * @throws KLMException if the instance id is null
     * @see java.util.UUID
    */
    public String createUUID(String prefix) throws KLMException {
    	final String METHOD_NAME = "createUUID"; 
    	UUID uuid = UUID.randomUUID();
    	String instanceId = sklmInstance.getInstanceId();
    	// A reload is tried only when a connection provider name was found; without one, a missing
    	// id goes straight to the exception.
    	if (instanceId == null && strProviderClassName != null ) {
    		SKLMInstance  sklmInstance1 = SKLMInstanceEntity.getInstance().getSKLMInstance();
    		if ( sklmInstance1 != null ) {
    			sklmInstance = sklmInstance1;
    			instanceId = sklmInstance.getInstanceId();
    		}
    		
    	}
    	if(instanceId == null)
    	{
    		Object[] args = new Object[0];
			// The message text comes from the resource bundle under the fixed key, formatted with
			// no arguments.
			String statusMessage = resource.getFormattedString(UUID_GENERATION_FAILS, args);
			debug.trace("server", CLASS_NAME, METHOD_NAME, statusMessage);
			throw new KLMException(statusMessage);	
    	}
    	// For prefix KEY and instance id X the result is "KEY-X-" followed by the 36-character
    	// UUID string.
    	return prefix + ENTITY_TYPE_SEPARATOR_CHAR + instanceId + ENTITY_TYPE_SEPARATOR_CHAR + uuid.toString();
    }



}
