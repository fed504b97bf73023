package com.ibm.tklm.server.api;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.common.vobjects.kmip.KMIPObject;
import com.ibm.tklm.common.vobjects.kmip.attributes.Name;
import com.ibm.tklm.common.vobjects.kmip.attributes.UniqueIdentifier;
import com.ibm.tklm.common.vobjects.kmip.base.Attribute;
import com.ibm.tklm.server.api.spi.impl.KMIPServiceImpl;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class OutboundKMIPService {
	
	/**
	 * Computed per instance, so subclasses log under their own canonical name.
	 */
	private final String CLASS_NAME = this.getClass().getCanonicalName();
	protected static KMSDebug debug = KMSDebug.getInstance();
	
	private AuthorizationService authService;
    

	public OutboundKMIPService(){
	    
	}

	/**
	 * Check authorization for the push, Getting the object for push and resolving the class for pushing the object, calling push method.
	 * 
	 * @param anUser          User session that needs to be checked for authorization
	 * @param Mode            Not used; at most one object is located and pushed as new
	 * @param name            String name of the object that needs to be pushed 
	 * @param uuid            String uuid of the object that needs to be pushed
	 * @param clientHostname  String indicating the client address
	 * @param portNumber      int indicating the client port number
	 * 
	 * @return boolean, returns whether the push was successful
	 * @throws KLMException
	 */
	public boolean pushObject(KLMUserSession anUser, Integer Mode, String name, String uuid, String clientHostname, int portNumber) throws KLMException 
	{
		debug.entry("klmapi", CLASS_NAME, "pushObject");
		// The authorization service is fetched again on every call and stored in the field, so the
		// field only holds the last one fetched.
		authService = ServiceFactory.getAuthorizationService();
		// Permission is checked before any lookup, so unauthorized callers learn nothing about
		// whether the object exists.
		authService.checkPermission(anUser, KLMOperation.KMIP_Put, null);

		String uniqueIdentifier = null;
		KMIPObject cryptoObj = null;
		Attribute[] attr = new Attribute[1];
		
		// UUID takes precedence; the name is used only when uuid is null, and name value type 0 is
		// fixed.
		if(uuid != null)
		    attr[0] = new UniqueIdentifier(uuid);
		else
		    attr[0] = new Name(new Name.NameValue(0, name));
        
		KMIPService kmipService = new KMIPService(new KMIPServiceImpl());
		// At most one object is located, whatever Mode is.
		String[] uuids = kmipService.locate(Integer.valueOf(1), null, attr, anUser);
  
		// An empty result reports whichever identifier was searched for in the error.
		if (uuids.length == 0) {
		    if (uuid != null){
		            debug.exit("klmapi", CLASS_NAME, "pushObject");
		            throw new KLMException("CTGKM0119E", new Object[] {uuid});
	            } else {
		            debug.exit("klmapi", CLASS_NAME, "pushObject");
		            throw new KLMException("CTGKM0119E", new Object[] {name});
		            }
        }
        // When several objects match, only the first result is pushed.
        uniqueIdentifier = uuids[0];
        cryptoObj = kmipService.get(uniqueIdentifier, anUser);
        
        // Handles an object deleted or hidden between locate and get.
        if (cryptoObj == null) {
        	if (uuid != null){
        			debug.exit("klmapi", CLASS_NAME, "pushObject");
        			throw new KLMException("CTGKM0119E", new Object[] {uuid});
        		} else {
        			debug.exit("klmapi", CLASS_NAME, "pushObject");
        			throw new KLMException("CTGKM0119E", new Object[] {name});
        			}
        }
		try
        {
			// Load the outbound KMIP adapter by reflection and invoke its push method
            Class cls = Class.forName("com.ibm.tklm.kmip.adapter.OutboundKMIPService");
            // A fresh adapter instance is created on every push; it must keep a public no-argument
            // constructor.
            Object obj = cls.newInstance();
        
            // The parameter types must exactly match push(Integer, String, KMIPObject, String,
            // Integer), or getDeclaredMethod fails with NoSuchMethodException.
            Class[] paramTypes = new Class[5];
            paramTypes[0] = Integer.class;
            paramTypes[1] = String.class;
            paramTypes[2] = KMIPObject.class;
            paramTypes[3] = String.class;
            paramTypes[4] = Integer.class;

            Method method = cls.getDeclaredMethod("push", paramTypes);
            // The int port is autoboxed to Integer to match the signature, and push type 1 (new)
            // is the only one the adapter accepts.
            Object value = method.invoke(obj, 1, new String(uniqueIdentifier), cryptoObj, clientHostname, portNumber);
            debug.exit("klmapi", CLASS_NAME, "pushObject");
        
        	// A null return from push would throw NullPointerException on unboxing, which the
        	// generic catch turns into a KLMException.
        	return (Boolean) value;
        } catch (InvocationTargetException e) {
    		debug.trace("klmapi", CLASS_NAME, "pushObject", "Push operation failed!");
        	// The adapter's own exception is the cause of e, wrapped here under the same message
        	// code as the other failures.
        	throw new KLMException("CTGKM0908I", e);
        } catch (Exception e) {
        	debug.trace("klmapi", CLASS_NAME, "pushObject", "Push operation failed!");
        	throw new KLMException("CTGKM0908I", e);
        }
	}

}
