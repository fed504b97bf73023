/*
 * Applies add and delete requests for server configuration properties to a shared Config object,
 * saves them with write, and decides how much of the server must be refreshed afterwards. Each
 * update method makes three passes over the request keys: it lowercases some values, classifies
 * every key into an action code, and merges the keys into the config. Each delete method
 * classifies the keys and then deletes them. updateConfig and deleteConfig then run the refresh
 * helpers themselves, while updateConfiguration and deleteConfiguration only trace and return a
 * status. Every public mutator is synchronized on the instance and uses the static debug field,
 * which only the constructor sets.
 */
package com.ibm.tklm.keyserver.api;

import com.ibm.tklm.common.config.Config;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.keystore.TKLMSSLInterface;
import com.ibm.tklm.common.ksinterface.KSConfigInterface;
import com.ibm.tklm.common.util.TKLMUtil;
import com.ibm.tklm.keyserver.ekm.EKMServer;
import com.ibm.tklm.keyserver.ekm.ServerParameters;

import java.util.Enumeration;
import java.util.Properties;

public class KSConfigInterfaceImpl extends KSConfigInterface {
	
	static Config config = null;
	/**
	 * Shared by all instances and assigned only in init, so every traced method throws
	 * NullPointerException until at least one instance has been constructed.
	 */
	static KMSDebug debug = null;
	
	/**
	 * These constants are computed by decode during class initialisation. They run before the
	 * static block at the end that fills strs, which works because strs is read only inside
	 * methods.
	 */
	static final String CONFIG_KS = decode("");
	static final String TCP_PORT = decode("");
	static final String SSL_PORT = decode("");
	static final String KMIP_SSL_PORT = decode("");
	static final String SSL = decode("");
	static final String SSL_CERT = decode("");
	static final String SYMMETRIC_KEYSET = decode("");
	static final String GLOBAL_ALIAS1 = decode("");
	static final String GLOBAL_ALIAS2 = decode("");
	static final String GLOBAL_DISK_ALIAS1 = decode("");
	static final String GLOBAL_DISK_ALIAS2 = decode("");
	static final String ENC_KS_PASSWORD = decode("");
	static final String DEBUG_FILE = decode("");
	static final String JAG_GUI_STATUS = decode("");
    	static final String LTO_GUI_STATUS = decode("");
    	static final String DS8K_GUI_STATUS = decode("");
	static final String HW_PROT_SYMM_KEYS = decode("");
	static final String SPIKE_ALIAS = decode("");
	static final String BROWSE_ROOT_DIR = decode("");
	static final String SYSTEM_READ_ONLY = decode("");
	/**
	 * The ten keys removed along with the keystore setting when a delete request contains
	 * CONFIG_KS, whether or not the request lists them.
	 */
	static final String[] propsToDelete = {
			SSL_CERT,
			SYMMETRIC_KEYSET,
			GLOBAL_ALIAS1,
			GLOBAL_ALIAS2,
			GLOBAL_DISK_ALIAS1,			
			HW_PROT_SYMM_KEYS,
			JAG_GUI_STATUS,
		   LTO_GUI_STATUS,
		   DS8K_GUI_STATUS,
                   SPIKE_ALIAS
			};

	/**
	 * Codes 1 to 3 choose the refresh path, and 4 is returned directly by the delete methods.
	 * ACTION_REFRESH_SERVER and STATUS_FAIL are both 1, and ACTION_NO_DELETE_DEFAULT_PROP is 4
	 * while STATUS_NO_DELETE_DEFAULT_PROP is 3, so a caller must know which family a given path
	 * returns.
	 */
	public static final int ACTION_REFRESH_SERVER = 1;
	public static final int ACTION_REFRESH_CONFIG = 2;
	public static final int ACTION_REFRESH_CONFIG_RESTART_APP = 3;
	public static final int ACTION_NO_DELETE_DEFAULT_PROP = 4;
	public static final int STATUS_SUCCESS = 0;
	public static final int STATUS_FAIL = 1;
	public static final int STATUS_RESTART_APP = 2;
	public static final int STATUS_NO_DELETE_DEFAULT_PROP = 3;
	
	static final String CLASSNAME = decode("");
	private static final String[] strs;
	
	/**
	 * Constructing an instance is what sets the shared debug field through init.
	 */
	public KSConfigInterfaceImpl() throws KLMException {
		init();
	}
	
	private void init() throws KLMException {
		debug = KMSDebug.getInstance();		
	}

	/**
	 * Returns STATUS_RESTART_APP when a restart-level key is present, and STATUS_SUCCESS
	 * otherwise. An empty props still writes and reloads the config and returns 0, because
	 * actionElement stays 0 and no switch case matches.
	 */
	public synchronized int updateConfig(Properties props) throws KLMException {
		final String methodName = strs[9];
		debug.entry(strs[1],CLASSNAME,methodName);
		int returnStatus = STATUS_SUCCESS;	

		try {
                int actionElement = 0;
		// Printed to standard output on every call, separately from the debug trace.
		System.out.println(strs[22]); 
                Config config = TKLMUtil.getConfig();
                Enumeration propsToAdd = props.keys();
                debug.trace(strs[1],CLASSNAME,methodName,strs[5]);		         

		//Turn the alias values to lower case
                while (propsToAdd.hasMoreElements()) {
                    // Setting a key that already exists only replaces its value, so the
                    // enumeration over the same table can go on. getProperty yields null for a
                    // non-String value, and the exception that follows is wrapped as KLMException
                    // below.
                    String keyToAdd = (String)propsToAdd.nextElement();
                    //Make aliases lower case for consistency in the properties
                    if(keyToAdd.equals(GLOBAL_ALIAS1) || keyToAdd.equals(GLOBAL_ALIAS2) || keyToAdd.equals(SSL_CERT))
                        props.setProperty(keyToAdd, props.getProperty(keyToAdd).toLowerCase());
                   }
                // A new enumeration is needed because the previous one is exhausted.
                propsToAdd = props.keys();
		//Check if refresh server or refresh config or restart application is needed
                while (propsToAdd.hasMoreElements()) {
                    String keyToAdd = (String)propsToAdd.nextElement();
                    debug.trace(strs[1],CLASSNAME,methodName,props.getProperty(keyToAdd));                    
                    // A CONFIG_KS key overwrites any earlier action: a keystore setting not yet in
                    // the config gives 1, and a changed one gives 3. Properties enumerates keys in
                    // no defined order, so the order matters. With a changed TCP_PORT and a new
                    // CONFIG_KS, visiting TCP_PORT first ends at 1, and visiting it last ends at
                    // 3.
                    if (keyToAdd.equals(CONFIG_KS))
			{
			if (config.get(keyToAdd) == null)
				{
				debug.trace(strs[1],CLASSNAME,methodName,strs[8]+keyToAdd);
				actionElement = ACTION_REFRESH_SERVER;
				}
			else				
                        	actionElement = ACTION_REFRESH_CONFIG_RESTART_APP;
			}
                    else if (keyToAdd.equals(TCP_PORT) || keyToAdd.equals(SSL_CERT) || keyToAdd.equals(SSL_PORT) || keyToAdd.equals(KMIP_SSL_PORT))
			{
			// A port or certificate key not yet in the config asks for a server refresh unless a
			// restart was already chosen. Changing an existing one always sets the restart code.
			if (config.get(keyToAdd) == null)
				{
				debug.trace(strs[1],CLASSNAME,methodName,strs[8]+keyToAdd);
				if (actionElement != ACTION_REFRESH_CONFIG_RESTART_APP)
					actionElement = ACTION_REFRESH_SERVER;
				}
			else				
                        	{
				debug.trace(strs[1],CLASSNAME,methodName,strs[4]);
                        actionElement = ACTION_REFRESH_CONFIG_RESTART_APP;
				}
			}
                     else if (isDefaultUpdateKey(keyToAdd))
				actionElement = ACTION_REFRESH_CONFIG_RESTART_APP;
		     else if(keyToAdd.equals(ENC_KS_PASSWORD))         
			{
			// The encrypted password key ends the method at once and returns 1, before any key is
			// merged, written or refreshed, and without the exit trace.
			debug.trace(strs[1],CLASSNAME,methodName,strs[6]+keyToAdd);
			return ACTION_REFRESH_SERVER;
			}
		    else if (keyToAdd.equals(BROWSE_ROOT_DIR) || keyToAdd.equals(SYSTEM_READ_ONLY)) 			
			actionElement = ACTION_REFRESH_CONFIG_RESTART_APP;
                    else     
			{
			// Any other key asks only for a config reload and never lowers a 1 or 3 already
			// chosen.
			if (actionElement != ACTION_REFRESH_CONFIG_RESTART_APP && actionElement != ACTION_REFRESH_SERVER)
                        	actionElement = ACTION_REFRESH_CONFIG;
			}
                   }
		debug.trace(strs[1],CLASSNAME,methodName,strs[7] + actionElement);
		//Merge the new properties with the existing properties in memory
		propsToAdd = props.keys();
		while (propsToAdd.hasMoreElements()) {
		    String keyToAdd = (String)propsToAdd.nextElement();		    
		    // props.get passes the raw value, which for the alias and certificate keys is the
		    // lowercased string from the first pass.
		    config.add(keyToAdd,props.get(keyToAdd));
		}
		//Write the new properties to the config file
			config.write();
                        //Reload the config property object with the latest changes
			config.reload();
		  // Code 1 refreshes the server components, 2 reloads ServerParameters, and 3 reloads and
		  // tells the caller to restart. Code 0 does nothing here.
		  switch (actionElement) {
	            case ACTION_REFRESH_SERVER:	                	       	
                	doRefreshServer();
	                break;
        	    case ACTION_REFRESH_CONFIG:
	    		doRefreshConfig();
        	        break;
	            case ACTION_REFRESH_CONFIG_RESTART_APP:
			doRefreshConfig();
			returnStatus = STATUS_RESTART_APP;
        	        break;
        	   }
		} catch (Exception e) {
			// Failures from write, reload or the refresh helpers are wrapped and rethrown. This
			// method does not undo changes already added or written.
			debug.trace(strs[1],CLASSNAME,methodName,e);
			throw new KLMException(e);			
		} 	

		debug.exit(strs[1],CLASSNAME,methodName);
		return returnStatus;
	}

	/**
	 * Runs the same lowercasing, classification, merge, write and reload as updateConfig, but
	 * calls neither refresh helper. The action reaches the caller only as STATUS_RESTART_APP, as
	 * STATUS_SUCCESS, or as 1 from the password early return.
	 */
	public synchronized int updateConfiguration(Properties props) throws KLMException {

		final String methodName = strs[9];
		debug.entry(strs[1],CLASSNAME,methodName);
		int returnStatus = STATUS_SUCCESS;		
		try { 
		int actionElement = 0;
                Config config = TKLMUtil.getConfig();
                
                Enumeration propsToAdd = props.keys();
                debug.trace(strs[1],CLASSNAME,methodName,strs[5]);		         

		//Turn the alias values to lower case
                while (propsToAdd.hasMoreElements()) {
                    String keyToAdd = (String)propsToAdd.nextElement();
                    //Make aliases lower case for consistency in the properties
                    if(keyToAdd.equals(GLOBAL_ALIAS1) || keyToAdd.equals(GLOBAL_ALIAS2) || keyToAdd.equals(SSL_CERT))
                        props.setProperty(keyToAdd, props.getProperty(keyToAdd).toLowerCase());
                   }
                propsToAdd = props.keys();
		//Check if refresh server or refresh config or restart application is needed
                while (propsToAdd.hasMoreElements()) {
                    String keyToAdd = (String)propsToAdd.nextElement();
                    debug.trace(strs[1],CLASSNAME,methodName,props.getProperty(keyToAdd));                    
                    if (keyToAdd.equals(CONFIG_KS))
			{
			if (config.get(keyToAdd) == null)
				{
				debug.trace(strs[1],CLASSNAME,methodName,strs[8]+keyToAdd);
				actionElement = ACTION_REFRESH_SERVER;
				}
			else					
                        	actionElement = ACTION_REFRESH_CONFIG_RESTART_APP;
			}
                    else if (keyToAdd.equals(TCP_PORT) || keyToAdd.equals(SSL_CERT) || keyToAdd.equals(SSL_PORT) || keyToAdd.equals(KMIP_SSL_PORT))
			{
			if (config.get(keyToAdd) == null)
				{
				debug.trace(strs[1],CLASSNAME,methodName,strs[8]+keyToAdd);
				if (actionElement != ACTION_REFRESH_CONFIG_RESTART_APP)
					actionElement = ACTION_REFRESH_SERVER;
				}
			else				
                        	{
				debug.trace(strs[1],CLASSNAME,methodName,strs[4]);
                        actionElement = ACTION_REFRESH_CONFIG_RESTART_APP;
				}
			}
                     else if (isDefaultUpdateKey(keyToAdd))
				actionElement = ACTION_REFRESH_CONFIG_RESTART_APP;
		     else if(keyToAdd.equals(ENC_KS_PASSWORD))         
			{
			debug.trace(strs[1],CLASSNAME,methodName,strs[6]+keyToAdd);
			return ACTION_REFRESH_SERVER;
			}
		    else if (keyToAdd.equals(BROWSE_ROOT_DIR) || keyToAdd.equals(SYSTEM_READ_ONLY)) 			
			actionElement = ACTION_REFRESH_CONFIG_RESTART_APP;
                    else     
			{
			if (actionElement != ACTION_REFRESH_CONFIG_RESTART_APP && actionElement != ACTION_REFRESH_SERVER)
                        	actionElement = ACTION_REFRESH_CONFIG;
			}
                   }
		debug.trace(strs[1],CLASSNAME,methodName,strs[7] + actionElement);
		//Merge the new properties with the existing properties in memory
		propsToAdd = props.keys();
		while (propsToAdd.hasMoreElements()) {
		    String keyToAdd = (String)propsToAdd.nextElement();		    
		    config.add(keyToAdd,props.get(keyToAdd));
		}
			//Write the new properties to the config file
			config.write();
                        //Reload the config property object with the latest changes
			config.reload();

		  switch (actionElement) {
	            case ACTION_REFRESH_SERVER:	                	       	
			debug.trace(strs[1],CLASSNAME,methodName, strs[0]);
	                break;
        	    case ACTION_REFRESH_CONFIG:
			debug.trace(strs[1],CLASSNAME,methodName, strs[2]);
        	        break;
	            case ACTION_REFRESH_CONFIG_RESTART_APP:
			returnStatus = STATUS_RESTART_APP;
			debug.trace(strs[1],CLASSNAME,methodName, strs[3]);
        	        break;
        	   }
		} catch (Exception e) {
			debug.trace(strs[1],CLASSNAME,methodName,e);
			throw new KLMException(e);			
		} 	

		debug.exit(strs[1],CLASSNAME,methodName);
		return returnStatus;
	}

	
	/**
	 * If any key is protected, the whole request is rejected before anything is deleted. Otherwise
	 * the keys are deleted from the Config held by ServerParameters, not the one returned by
	 * TKLMUtil.getConfig.
	 */
	public synchronized int deleteConfig(Properties props) throws KLMException {
		final String methodName = strs[18];
		debug.entry(strs[1],CLASSNAME,methodName,new Object[] {props});
		int returnStatus = STATUS_SUCCESS;
		try {	
                
                int actionElement = 0;
                Config configFile1 = ServerParameters.getInstance().getConfig();
                Enumeration propsToRemove = null;
		propsToRemove = props.keys();		
		debug.trace(strs[1],CLASSNAME,methodName,strs[17]);		         
		//Check if refresh server or refresh config or restart application is needed
                while (propsToRemove.hasMoreElements()) {                
                    String keyToRemove = (String)propsToRemove.nextElement();
		    //The encrypted keystore password and default keys cannot be deleted
		    if(keyToRemove.equals(ENC_KS_PASSWORD))                
			return STATUS_NO_DELETE_DEFAULT_PROP;
		    // The checks run key by key in enumeration order, and no deletion has happened when
		    // one of these returns fires.
		    if (isDefaultKey(keyToRemove))
			return STATUS_NO_DELETE_DEFAULT_PROP;
		    // This key returns ACTION_NO_DELETE_DEFAULT_PROP, which is 4, not
		    // STATUS_NO_DELETE_DEFAULT_PROP, which is 3.
		    if (keyToRemove.equals(strs[16])) 			
			return ACTION_NO_DELETE_DEFAULT_PROP;
                    // contains is a substring test, so any key whose name includes the SSL
                    // constant forces a restart. Once 3 is set, later ordinary keys leave it in
                    // place.
                    if (keyToRemove.equals(CONFIG_KS) || keyToRemove.equals(TCP_PORT) || keyToRemove.contains(SSL))                        
                      	actionElement = ACTION_REFRESH_CONFIG_RESTART_APP;
                    else     
                          if(actionElement != ACTION_REFRESH_CONFIG_RESTART_APP)
                            actionElement = ACTION_REFRESH_CONFIG;
                   }
		debug.trace(strs[1],CLASSNAME,methodName,strs[7] + actionElement);
		  
		//Remove the given properties from the configuration in memory
		propsToRemove = props.keys();
		while (propsToRemove.hasMoreElements()) 
		{
		    String keyToRemove = (String)propsToRemove.nextElement();		    
		    configFile1.delete(keyToRemove);
		}
		//When the keystore setting is removed, also remove its dependent properties
                      if ((props.containsKey(CONFIG_KS))) 
		      {
			// The dependent keys are removed after the requested ones, so a key that is both
			// requested and listed is deleted twice.
			int i=0;
			int j=propsToDelete.length;
			while (i < j)
			{
			configFile1.delete(propsToDelete[i]);
			i=i+1;
			}	
	              
		      }
		//Write the changed properties to the config file
			configFile1.write();
		   // Deletion never produces code 1, so no server refresh happens here. Unlike the update
		   // methods, there is no reload after write.
		   switch (actionElement) {
   	           case ACTION_REFRESH_CONFIG:
			doRefreshConfig();
        	        break;
		   case ACTION_REFRESH_CONFIG_RESTART_APP:
			doRefreshConfig();
			returnStatus = STATUS_RESTART_APP;
        	        break;
         	  }
		} catch (Exception e) {
			debug.trace(strs[1],CLASSNAME,methodName,e);
			throw new KLMException(e);
		} 				
	
		debug.exit(strs[1],CLASSNAME,methodName,returnStatus);
		return returnStatus;
	}	

	/**
	 * Makes the same checks and deletions as deleteConfig, but on the TKLMUtil.getConfig instance
	 * and without calling doRefreshConfig. A restart-level key still yields STATUS_RESTART_APP.
	 */
	public synchronized int deleteConfiguration(Properties props) throws KLMException {
		final String methodName = strs[18];
		debug.entry(strs[1],CLASSNAME,methodName,new Object[] {props});
		int returnStatus = STATUS_SUCCESS;
		try {	
                int actionElement = 0;
                Config config = TKLMUtil.getConfig();
                Enumeration propsToRemove = null;
		propsToRemove = props.keys();		
		debug.trace(strs[1],CLASSNAME,methodName,strs[17]);		         
		//Check if refresh server or refresh config or restart application is needed
                while (propsToRemove.hasMoreElements()) {                
                    String keyToRemove = (String)propsToRemove.nextElement();
		    //The encrypted keystore password and default keys cannot be deleted
		    if(keyToRemove.equals(ENC_KS_PASSWORD))                
			return STATUS_NO_DELETE_DEFAULT_PROP;
		    if (isDefaultKey(keyToRemove))
			return STATUS_NO_DELETE_DEFAULT_PROP;
		    if (keyToRemove.equals(strs[16])) 			
			return ACTION_NO_DELETE_DEFAULT_PROP;
                    if (keyToRemove.equals(CONFIG_KS) || keyToRemove.equals(TCP_PORT) || keyToRemove.contains(SSL))                        
                      	actionElement = ACTION_REFRESH_CONFIG_RESTART_APP;
                    else     
                          if(actionElement != ACTION_REFRESH_CONFIG_RESTART_APP)
                            actionElement = ACTION_REFRESH_CONFIG;
                   }
		debug.trace(strs[1],CLASSNAME,methodName,strs[7] + actionElement);
		  
		//Remove the given properties from the configuration in memory
		propsToRemove = props.keys();
		while (propsToRemove.hasMoreElements()) 
		{
		    String keyToRemove = (String)propsToRemove.nextElement();		    
		    config.delete(keyToRemove);
		}
		//When the keystore setting is removed, also remove its dependent properties
                      if ((props.containsKey(CONFIG_KS))) 
		      {
			int i=0;
			int j=propsToDelete.length;
			while (i < j)
			{
			config.delete(propsToDelete[i]);
			i=i+1;
			}	
	              
		      }
		//Write the changed properties to the config file
			config.write();
		   switch (actionElement) {
   	           case ACTION_REFRESH_CONFIG:
			debug.trace(strs[1],CLASSNAME,methodName, strs[2]);		
        	        break;
		   case ACTION_REFRESH_CONFIG_RESTART_APP:
			returnStatus = STATUS_RESTART_APP;
			debug.trace(strs[1],CLASSNAME,methodName, strs[2]);		
        	        break;
         	  }
		} catch (Exception e) {
			debug.trace(strs[1],CLASSNAME,methodName,e);
			throw new KLMException(e);
		} 				
	
		debug.exit(strs[1],CLASSNAME,methodName, returnStatus);
		return returnStatus;
	}	

	/**
	 * True for four fixed keys from strs. Three of them are also update keys in
	 * isDefaultUpdateKey, while strs[19] is checked only here. A null argument throws
	 * NullPointerException.
	 */
	public boolean isDefaultKey(String keyToRemove)
	{
		if (keyToRemove.equals(strs[14]) || keyToRemove.equals(strs[12]) || keyToRemove.equals(strs[19]) || keyToRemove.equals(strs[10]))
			return true;
		else 
			return false;
		
	}

	/**
	 * Matches six keys from strs whose update always asks for a restart. It runs after the
	 * CONFIG_KS and port checks, so those keys never reach it.
	 */
	public boolean isDefaultUpdateKey(String addKey)
	{
		if (addKey.equals(strs[14]) || addKey.equals(strs[12]) ||
 		    addKey.equals(strs[10]) || addKey.equals(strs[15])|| 
                    addKey.equals(strs[13]) || addKey.equals(strs[11]))
			return true;
		else 
			return false;
		
	}

	/**
	 * EKMServer is refreshed first, outside the try, so its exceptions propagate unchanged. Then
	 * the class named by strs[21] is loaded, a new instance is created on every call, and that
	 * instance is refreshed. For reflection failures, only the message is passed to the new
	 * KLMException, not the exception itself.
	 */
	private synchronized void doRefreshServer() throws KLMException {
        
                EKMServer.getInstance().refreshAll();	  
		//refresh the SSL interface implementation that is loaded by class name
		try {
		Class theClass = Class.forName(strs[21]);
		TKLMSSLInterface ksInterface = (TKLMSSLInterface)theClass.newInstance();
                ksInterface.refreshAll();
		} catch (Exception e) {
			 debug.trace(strs[1], CLASSNAME,strs[20],e);
			 throw new KLMException (e.getMessage());
		}

	}

	/**
	 * Used by both the update and delete paths for codes 2 and 3.
	 */
	private synchronized void doRefreshConfig() throws KLMException
	{
                ServerParameters.getInstance().reloadConfig();		
	}

	//Reverses the XOR obfuscation applied to the string constants
	private static String decode(String encoded) {
    		// Each character is XORed with a key picked by its index modulo 5 from 17, 80, 48, 104
    		// and 118. For example, index 7 gives 7 % 5 = 2 and key 48. XOR with the same key
    		// undoes itself, so running the routine twice returns the input.
    		char chars[] = encoded.toCharArray();
    		for (int index = 0; index < chars.length; index++) {
    			int key;
    			int position = index % 5;
    			if (position == 0)
    				key = 17;
    			else if (position == 1)
    				key = 80;
    			else if (position == 2)
    				key = 48;
    			else if (position == 3)
    				key = 104;
    			else
    				key = 118;
    			chars[index] = (char) (chars[index] ^ key);
    		}
    		// intern makes equal results share one String instance.
    		return (new String(chars)).intern();
    	}

    	static {
    		// Fills the 23-entry table, indexed 0 to 22, that the methods use for trace texts,
    		// method names and key names. Static initialisers run in textual order, so this block
    		// runs after the constants above.
    		strs = new String[] {
    			decode(""), decode(""), decode(""), decode(""), decode(""),
    			decode(""), decode(""), decode(""), decode(""), decode(""),
    			decode(""), decode(""), decode(""), decode(""), decode(""),
    			decode(""), decode(""), decode(""), decode(""), decode(""),
    			decode(""), decode(""), decode("")
    		};
    	}
}
