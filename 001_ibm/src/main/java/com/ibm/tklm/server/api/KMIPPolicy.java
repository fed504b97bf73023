/*
 * Decides whether a KMIP operation on a category of object is allowed only for the object's
 * creator or for everyone, using rules read from a policy resource on the classpath.
 * getInstance(null) builds one shared instance: the constructor creates four empty maps,
 * getDefaultPolicy opens the resource with privileges, and parsePolicy fills the maps line by
 * line. getPolicy looks the operation up in the map for the object's category and falls back to
 * the general map. It turns "=" into CREATORONLY, "*" into EVERYONE, and anything else or no entry
 * into UNKNOWN.
 */
package com.ibm.tklm.server.api;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMAuthorizationException;
import com.ibm.tklm.common.vobjects.kmip.attributes.ObjectType;
import com.ibm.tklm.server.api.spi.impl.APIUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.HashMap;
import java.util.StringTokenizer;

/**
 * Handles the KMIP operation policies for certificates, keys and templates.
 * @see KMIPPolicy#getInstance(String)
 * @see KMIPPolicy#getPolicy(String, String)
 */
public class KMIPPolicy
{
	/**
	 * Each map holds upper-cased operation names from the policy resource, mapped to their raw
	 * match token; generalPolicy takes lines whose object field is "*", and the others take
	 * SECRETOBJECT, PUBLICOBJECT and TEMPLATE lines. getPolicy looks up the operation exactly as
	 * passed, so a lower-case "get" never matches a stored "GET".
	 */
	private HashMap generalPolicy;
	private HashMap secretObjPolicy;
	private HashMap pubObjPolicy;
	private HashMap templatePolicy;
	// allowed only for the creator of the object
	public static final int CREATORONLY = 0;
	// allowed for everyone
	public static final int EVERYONE = 1;
	// unknown
	public static final int UNKNOWN = -1;
	
	private static KMSDebug debug;
    private static String className;
    /**
     * Cached instance, set by the first successful getInstance(null) and returned by every later
     * call.
     */
    private static KMIPPolicy defaultPolicy; 

	static
	{
		debug = APIUtil.getDebug();
		className = KMIPPolicy.class.getName();
	}
	
	/**
	 * Constructor to initialize the policy instance.
	 */
    public KMIPPolicy ()
    {
    	generalPolicy = new HashMap ();
    	secretObjPolicy = new HashMap ();
    	pubObjPolicy = new HashMap ();
    	templatePolicy = new HashMap ();
    }
	
	/**
     * Returns the KMIP operation policy for user.
     *
     * @param policyName  policy name. Only null, the default policy, is supported.
     *
     * @throws KLMAuthorizationException If any error occurs during retrieval of the policy.
     */
    public static KMIPPolicy getInstance (String policyName) throws KLMAuthorizationException
    {
        debug.entry ("klmapi", className, "getInstance");

        if (policyName == null)
        {
            // get the default policy
        	if (defaultPolicy == null)
        	{
        		KMIPPolicy policy = new KMIPPolicy ();
        		// If parsing throws, the exception leaves before defaultPolicy is assigned, so the
        		// next call tries to load again. If the resource is absent, the maps stay empty
        		// and every lookup yields UNKNOWN.
        		policy.getDefaultPolicy();
        	
        		debug.exit ("klmapi", className, "getInstance");
        		defaultPolicy = policy; 
        		return policy;
        	}
        	else
        	{
        		return defaultPolicy;
        	}
        	
        }
        else
        {
        	// Any non-null policy name is rejected with an unchecked exception, not
        	// KLMAuthorizationException.
        	throw new IllegalArgumentException ("Unsupported operation");
        }
    }

    
    /**
     * Returns the KMIP policy.
     *
     * 
     * @param operation  the KMIP operation. Such as CREATE, GET, etc.
     * @param objectType the type of the KMIP object. Such as, Certificate.
     *
    */

	public int getPolicy (String operation, String objectType)
	{
		String opName = null;
		// Category names are matched case-insensitively, and any other objectType leaves opName
		// null. Example: with lines "GET,PUBLICOBJECT,*" and "GET,*,=", getPolicy("GET",
		// "certificate") returns EVERYONE, while getPolicy("GET", "Key") falls back to the general
		// "=" and returns CREATORONLY.
		if (objectType.equalsIgnoreCase("Certificate"))
		{
			opName = (String)pubObjPolicy.get(operation);
			if (opName == null)
				opName = (String)generalPolicy.get(operation);
		} else if (objectType.equalsIgnoreCase("Key"))
		{
			opName = (String)secretObjPolicy.get(operation);
			if (opName == null)
				opName = (String)generalPolicy.get(operation);
		} else if (objectType.equalsIgnoreCase("Template"))
		{
			opName = (String)templatePolicy.get(operation);
			if (opName == null)
				opName = (String)generalPolicy.get(operation);
			
		}
		if (opName != null)
		{
			if (opName.equals("="))
					return KMIPPolicy.CREATORONLY;
			else if (opName.equals("*"))
					return KMIPPolicy.EVERYONE;
			else  return  KMIPPolicy.UNKNOWN;
		} 	
		
		return KMIPPolicy.UNKNOWN;
	}
	
	/**
     * Returns the KMIP policy.
     *
     * 
     * @param operation  the KMIP operation. Such as CREATE, GET, etc.
     * @param objectType the type of the KMIP object. Such as, Certificate.
     *
    */


	public int getPolicy (String operation, ObjectType objectType)
	{
		debug.entry("klmapi", className, "getPolicy(String, ObjectType)");
		String opName = null;
		// Certificates and public keys use the public-object map; private keys, opaque objects,
		// secret data and symmetric keys use the secret-object map; templates use the template
		// map. Any other type yields UNKNOWN. Matching relies on ObjectType.equals treating a
		// freshly built instance with the same type value as equal.
		if (objectType.equals(new ObjectType(new ObjectType.ObjectTypeValue(ObjectType.ObjectTypes.CERTIFICATE)))
				|| objectType.equals(new ObjectType(new ObjectType.ObjectTypeValue(ObjectType.ObjectTypes.PUBLIC_KEY))))
		{	
			opName =(String) pubObjPolicy.get(operation);
			if (opName == null)
				opName = (String)generalPolicy.get(operation);
			debug.trace("klmapi", className, "getPolicy(String, ObjectType)", "operation is " + operation
						+ " object type is cert or pub key, opName is " + opName);
			
		}
		else if (objectType.equals(new ObjectType(new ObjectType.ObjectTypeValue(ObjectType.ObjectTypes.PRIVATE_KEY)))
				|| objectType.equals(new ObjectType(new ObjectType.ObjectTypeValue(ObjectType.ObjectTypes.OPAQUE_OBJECT)))
				|| objectType.equals(new ObjectType(new ObjectType.ObjectTypeValue(ObjectType.ObjectTypes.SECRET_DATA)))
				|| objectType.equals(new ObjectType(new ObjectType.ObjectTypeValue(ObjectType.ObjectTypes.SYMMETRIC_KEY))))
		{
			opName = (String) secretObjPolicy.get(operation);
			if (opName == null)
				opName = (String)generalPolicy.get(operation);
			debug.trace("klmapi", className, "getPolicy(String, ObjectType)", "object type is private key, secret data, symmetric key, opName is " + opName);
		}
		
		 else if (objectType.equals(new ObjectType(new ObjectType.ObjectTypeValue(ObjectType.ObjectTypes.TEMPLATE))))
		 {
	            opName = (String) templatePolicy.get(operation);
	            if (opName == null)
	                opName = (String)generalPolicy.get(operation);
	            debug.trace("klmapi", className, "getPolicy(String, ObjectType)", "object type is template, opName is " + opName);
		 }
		
		if (opName != null)
		{
			if (opName.equals("="))
			{
				debug.exit("klmapi", className, "getPolicy(String, ObjectType), return creatoronly");
				return KMIPPolicy.CREATORONLY;
			}
			else if (opName.equals("*"))
			{
					debug.exit("klmapi", className, "getPolicy(String, ObjectType), return everyone");
					return  KMIPPolicy.EVERYONE;
			}		
		} 	
		
			 debug.exit("klmapi", className, "getPolicy(String, ObjectType)");
			 return  KMIPPolicy.UNKNOWN;
	}
	
    private void getDefaultPolicy() throws KLMAuthorizationException
    {
		debug.entry ("klmapi", className, "getDefaultPolicy");
		final String PROPERTIES_FILE = "com.ibm.tklm.server.api.spi.impl.kmip-operation";
		InputStream stream= null;
		// Every dot becomes a slash and ".policy" is appended, giving a classpath-relative path to
		// kmip-operation.policy inside the spi/impl package directory.
		final String resName = PROPERTIES_FILE.replace('.','/') + ".policy";
		
			// Under a security manager, doPrivileged makes the resource read depend on this
			// class's permissions rather than the caller's. A null class loader falls back to the
			// system class loader.
			stream = (InputStream) AccessController.doPrivileged (new PrivilegedAction ()
			{
				public Object run ()
				{
		            Class c = KMIPPolicy.class;
		            ClassLoader loader = c == null ? null : c.getClassLoader ();
					
		            if (loader != null)
		            {
		                debug.trace ("klmapi", className, "getDefaultPolicy", "loadPermBundle loader is not null");
		                return loader.getResourceAsStream (resName);
		            }
		            else
		            {
		                debug.trace ("klmapi", className, "getDefaultPolicy", "loadPermBundle loader is  null");
		                return ClassLoader.getSystemResourceAsStream (resName);
		            }

		    	}
				});
		
		// A missing resource is only traced and not reported as an error, so the policy stays
		// empty.
		if (stream != null)
			{
				debug.trace ("klmapi", className, "getDefaultPolicy", "inputstream is not null");
				try 
				{
					parsePolicy (stream);
				} catch (IOException ex)
				{
					debug.trace ("klmapi", className, "getDefaultPolicy", ex);
					// The IOException is traced but not chained into the thrown exception.
					throw new KLMAuthorizationException ("Error occurred while parsing the default KMIP " + "operation policy");
				}
				debug.trace ("klmapi", className, "getDefaultPolicy", "\n\nAfter parsing");
				debug.trace ("klmapi", className, "getDefaultPolicy", "general policy" + generalPolicy);
				debug.trace ("klmapi", className, "getDefaultPolicy", "public object policy " + pubObjPolicy);
				debug.trace ("klmapi", className, "getDefaultPolicy", "secret object policy " + secretObjPolicy);
				debug.trace ("klmapi", className, "getDefaultPolicy", "template object policy " + templatePolicy);				
			}
		else
		{
			debug.trace ("klmapi", className, "getDefaultPolicy", "inputstream is null");			
		}
		debug.exit ("klmapi", className, "getDefaultPolicy");
	}
	
	/**
	 * Reads the stream in the platform default charset and trims each line. It skips lines
	 * starting with "//" and blank lines, and splits the rest on commas into operation, object and
	 * match, ignoring any fourth field. A later line for the same operation and object overwrites
	 * the earlier one. Fields are not trimmed one by one, so "GET, PUBLICOBJECT, *" yields the
	 * object " PUBLICOBJECT", which matches no category, and the line is dropped.
	 */
	private void parsePolicy(InputStream is) throws IOException
	{
		InputStreamReader isr = new InputStreamReader (is);
		BufferedReader br = new BufferedReader (isr);
		String line =  br.readLine ();
		while(line != null) 
		{
			System.out.println (line);
			line = line.trim ();

			if (line.startsWith ("//"))
			{
				//This is a comment. Do nothing
				debug.trace ("klmapi", className, "getDefaultPolicy", "This is a comment");
			}
			else if (line.length () == 0)
			{
				 //This is an empty line. Do nothing
				debug.trace ("klmapi", className, "getDefaultPolicy", "This is empty line");
			}

			else 
			{
				// each entry is: operation,object,match
				StringTokenizer st = new StringTokenizer (line, ",");
				String operation = null;
				String object = null;
				String match = null;

				if (st.hasMoreTokens ())
				{
					operation = st.nextToken ().toUpperCase ();	
				}
				else return; 
					
				if (st.hasMoreTokens ())
				{
					object = st.nextToken ();
				}
				else return; 
					
				if (st.hasMoreTokens ())
				{
					match = st.nextToken ();
				}
				else return; 

				// Object values other than "*" and the three category names are ignored. The match
				// token is stored unchecked, and getPolicy later maps anything but "=" or "*" to
				// UNKNOWN.
				if (object.equals ("*"))
					generalPolicy.put(operation, match);
				else if (object.equalsIgnoreCase("SECRETOBJECT"))
					secretObjPolicy.put (operation, match);
				else if (object.equalsIgnoreCase("PUBLICOBJECT"))
					pubObjPolicy.put (operation, match);
				else if (object.equalsIgnoreCase("TEMPLATE"))
					templatePolicy.put(operation, match);
			}
			line =  br.readLine ();
		}
	}

}
