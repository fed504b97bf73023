package com.ibm.tklm.server.api;

import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMKeyStore;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.common.vobjects.kmip.OpaqueObject;
import com.ibm.tklm.common.vobjects.kmip.attributes.Name;
import com.ibm.tklm.common.vobjects.kmip.base.Attribute;
import com.ibm.tklm.server.api.spi.OpaqueObjectOperationServiceSpi;

import java.util.ArrayList;

/**
 * The OpaqueObjectOperationService class provides the methods to manage opaque objects.
 * Clients should implement the OpaqueObjectOperationServiceSpi interface to provide the implementation
 *
 */
public class OpaqueObjectOperationService implements KLMService {
	
	/**
	 * Required by every method; the constructor accepts null and failures show up only on first
	 * use.
	 */
	private OpaqueObjectOperationServiceSpi spi;
	
	/**
	 * Creates a OpaqueObjectOperationService object with a specific OpaqueObjectOperationServiceSpi implementation class .
	 *
	 * @param aSpi OpaqueObjectOperationServiceSpi - The OpaqueObjectOperationServiceSpi implementation class to be used for the operation by this class.
	 */

	public OpaqueObjectOperationService(OpaqueObjectOperationServiceSpi aSpi ) {
        this.spi = aSpi;
    }
	
	/**
	 * To create and register an opaque object on the key store provided.
	 * @param user, KLMUserSession user session object.
	 * @param opaqueDataValue, byte[] contains input for the opaque data value to be used for register the object.
	 * @param attrs, Attribute[] contains list of attributes of the object to be registered.
	 * @param attrNames, Name[] contains list of template names.
	 * @param aKeyStore, KLMKeyStore the key store to register the opaque object on.
	 * @param appName, String represents the application name.
	 * @param opaqueDataType, Integer represents the opaque data type.
	 * @param serverSuppliedAttrs,  ArrayList<Attribute>  contains list of attributes which are set by the server.
	 * @return OpaqueObject, returns the OpaqueObject which is obtained after successful registration.
	 * @throws KLMException
	 */
	public OpaqueObject registerOpaqueObject(KLMUserSession user, byte[] opaqueDataValue, Attribute[] attrs,
	        Name[] attrNames, KLMKeyStore aKeyStore, String appName, Integer opaqueDataType,
	        ArrayList<Attribute> serverSuppliedAttrs) throws KLMException
	{
	    		// Arguments are reordered only in name; the provider receives them in the same
	    		// order they arrive.
	    		return spi.registerOpaqueObject(user, opaqueDataValue, attrs, attrNames,
	            		       aKeyStore , appName, opaqueDataType, serverSuppliedAttrs);
	}
	
	/**
	 * To get the opaque object available in key store by providing uniqueIdentifier of the required opaque object.
	 * @param uniqueIdentifier, String represents the uniqueIdentifier of the object.
	 * @param identifierType, String represents the identifier type.
	 * @return OpaqueObject, represents the OpaqueObject returned from the key store(Database).
	 * @throws KLMException
	 */
	public OpaqueObject getOpaqueObject(String uniqueIdentifier, String identifierType)
			throws KLMException {
		// The lookup takes no user session, so this layer performs no permission check for reads.
		return spi.getOpaqueObject(uniqueIdentifier, identifierType);
	}
	
	/**
	 * To destroy an opaque object on the key store.
	 * @param opaqueObj, represents the OpaqueObject to be deleted from the key store(database).
	 * @throws KLMException
	 */
	 public void destroyOpaqueObject(OpaqueObject opaqueObj)
			throws KLMException {
		
		// No session or permission check is made here; any authorization belongs to the provider.
		spi.destroyOpaqueObject(opaqueObj);
	}

}
