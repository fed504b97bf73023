package com.ibm.tklm.server.db.dao;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.server.db.dao.jdbc.Insert;
import com.ibm.tklm.server.db.dao.jdbc.NamedParameters;
import com.ibm.tklm.server.db.dao.jdbc.UUIDFactory;
import com.ibm.tklm.server.db.vobjects.TklmDeviceTypeAttribute;

/**
 * Writes new device type attribute rows. The only caller shown is DeviceTypeAttribute, which first
 * checks that the name is not already present.
 */
class DeviceTypeAttributeFactory {
	  
	  
    
    // Description of class used to instantiate tracing.
     private static final String CLASS_NAME = DeviceTypeAttributeFactory.class.getName();
     private static DeviceTypeAttributeFactory factory = null;
	  
     // The debug tracing structure.
     private final KMSDebug debug = KMSDebug.getDebug();
	  
	  /**
	   * Gets an instance of this class.
	   */
	  public static DeviceTypeAttributeFactory getInstance() {
		  if (factory == null) {
			  factory = new DeviceTypeAttributeFactory();
		  }
		  return factory;
	  }

	 /**
	  *  Inserts the device type attribute into the store.
	  */
	  public TklmDeviceTypeAttribute create(TklmDeviceTypeAttribute tklmDeviceTypeRelation)
	  	throws TklmDataStoreException {
		  // Description of method used to instantiate tracing.
		  String methodName = "create(tklmDeviceTypeRelation)";
		  
		  // Issue a heartbeat trace.
		  debug.entry("klmstoreapi", CLASS_NAME, "create(tklmDeviceTypeRelation)", new Object[]{tklmDeviceTypeRelation});
		  
		  Insert insert = new Insert();
		  NamedParameters params = getNamedParametersMap(tklmDeviceTypeRelation);
		  insert.execute(DeviceTypeAttribute.TABLE_NAME, "", params);
		  
		  // Issue a heartbeat trace.
		  debug.exit("klmstoreapi", CLASS_NAME, "create(tklmDeviceTypeRelation)", tklmDeviceTypeRelation);

		  // The argument is returned as is; the UUID generated for the row is not set on it.
		  return tklmDeviceTypeRelation;	  
	}
  
	 private NamedParameters getNamedParametersMap(TklmDeviceTypeAttribute tklmDeviceTypeRelation)throws TklmDataStoreException {
			
		    // Description of method used to instantiate tracing.
		    String methodName = "getNamedParametersMap(tklmDeviceTypeRelation)";
		 		     
			 // Issue a heartbeat trace.
		     debug.entry("klmstoreapi", CLASS_NAME,
                     "getNamedParametersMap(tklmDeviceTypeRelation)", new Object[]{tklmDeviceTypeRelation});	 		
		
	         // Create a NamedParameters map.
	         NamedParameters np = new NamedParameters();
	         
	         // Now load up the NamedParamters map with all of the parameters.
	 	try {
	         // Each row gets a fresh UUID with the DEVTYPEATTR prefix. A failure to create one is
	         // rethrown as a store exception carrying only the message.
	         np.addParam(DeviceTypeAttribute.COLUMN_UUID, UUIDFactory.getInstance().createUUID("DEVTYPEATTR"));
	    } catch (KLMException e) {
	         throw new TklmDataStoreException(e.getMessage());
	    }
	         np.addParam(DeviceTypeAttribute.COLUMN_DEVICE_TYPE_ID, tklmDeviceTypeRelation.getDeviceTypeId());
	         np.addParam(DeviceTypeAttribute.COLUMN_ATTRNAME, tklmDeviceTypeRelation.getAttributeName());
	         np.addParam(DeviceTypeAttribute.COLUMN_ATTRVALUE, tklmDeviceTypeRelation.getAttributeValue());
	        
	         // Issue a heartbeat trace.
	         debug.exit("klmstoreapi", CLASS_NAME, 
	                    "getNamedParametersMap(tklmDeviceTypeRelation)", 
	                    np);
	         return np;
	 }
}
