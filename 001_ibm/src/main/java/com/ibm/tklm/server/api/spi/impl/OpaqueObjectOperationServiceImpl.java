/*
 * Registers, fetches and destroys KMIP opaque objects by building them from caller attributes,
 * stamping them and handing them to the KMIP data store. A success audit record is written after
 * each store write. The public register call only fixes the object type and passes through to a
 * private worker. That worker merges template names with explicit attributes, builds the object,
 * sets its initial date, assigns a fresh UUID and the raw data, then persists it. Lookups and
 * deletion go straight to the same KMIP store.
 */
package com.ibm.tklm.server.api.spi.impl;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMKeyStore;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.common.vobjects.kmip.KMIPObject;
import com.ibm.tklm.common.vobjects.kmip.OpaqueObject;
import com.ibm.tklm.common.vobjects.kmip.attributes.Name;
import com.ibm.tklm.common.vobjects.kmip.attributes.ObjectType;
import com.ibm.tklm.common.vobjects.kmip.attributes.dates.Initial;
import com.ibm.tklm.common.vobjects.kmip.base.Attribute;
import com.ibm.tklm.server.api.AuthorizationService;
import com.ibm.tklm.server.api.ServiceFactory;
import com.ibm.tklm.server.api.kmip.KmipApiUtil;
import com.ibm.tklm.server.api.spi.OpaqueObjectOperationServiceSpi;
import com.ibm.tklm.server.db.dao.jdbc.UUIDFactory;
import com.ibm.tklm.server.db.ejb.DataStoreLocal;
import com.ibm.tklm.server.db.ejb.KMIPDataStoreLocal;

import java.util.ArrayList;
import java.util.Date;

public class OpaqueObjectOperationServiceImpl extends OpaqueObjectOperationServiceSpi {
	private static String 							className = OpaqueObjectOperationServiceImpl.class.getName();
	private static KMSDebug 						debug = APIUtil.getDebug();
	private static final APIUtil 					util = new APIUtil();
	/**
	 * Both data store handles are looked up once in the constructor and reused by every call on
	 * this instance.
	 */
	private DataStoreLocal 							store = null;
	private KMIPDataStoreLocal 						kmipStore = null;
	private AuthorizationService 					authService = null;

	/**
	 * Fixed key store name written into each audit record by register and destroy.
	 */
	String keyStoreName = "defaultKeyStore";

	/**
	 * The data store lookups run outside the try, so their exceptions are not wrapped; only a
	 * failure to obtain the authorization service is traced and wrapped in a KLMException.
	 */
	public OpaqueObjectOperationServiceImpl() throws KLMException {
		store = APIUtil.getDataStore();
		kmipStore = APIUtil.getKMIPDataStore();
		try {
			authService = ServiceFactory.getAuthorizationService();
		} catch (Exception e) {
			debug.trace("klmapi", className, "init", e);
			throw new KLMException(e);
		}
	}
	
	@Override
	public OpaqueObject registerOpaqueObject(KLMUserSession user, 
			               				   byte[] keyBytes, 
			            		           Attribute[] attrs, 
			            		           Name[] templateNames, 
			            		           KLMKeyStore ks, 
			            		           String applicationName,
			            		           Integer opaqueDataType,
			            		           ArrayList<Attribute> serverSuppliedAttrs) throws KLMException {
		String methodName = "registerOpaqueObject(KLMUserSession, byte[], Attribute[], Name[], KLMKeyStore, String, Integer, ArrayList<Attribute>)";
		
		debug.entry("klmapi", className,"registerOpaqueObject(KLMUserSession, byte[], Attribute[], Name[], KLMKeyStore, String, Integer, ArrayList<Attribute>)");
		// Fixes the object type to OPAQUE_OBJECT so the worker's internal cast to OpaqueObject
		// holds; the cast here applies to whatever the KMIP store returned.
		return (OpaqueObject)registerOpaqueObject(user, keyBytes, attrs, templateNames, ks, applicationName, ObjectType.ObjectTypes.OPAQUE_OBJECT, opaqueDataType, serverSuppliedAttrs);
	}
	
	  /*
	   * The common method for registering opaque objects.
	   */
	  private KMIPObject registerOpaqueObject(KLMUserSession user, 
	                                          byte[]         keyBytes, 
	                                          Attribute[]    attrs, 
	                                          Name[]         templateNames, 
	                                          KLMKeyStore    ks, 
	                                          String         applicationName, 
	                                          ObjectType.ObjectTypes objectType,
	                                          Integer        opaqueDataType,
	                                          ArrayList<Attribute> serverSuppliedAttrs) throws KLMException {
		  String methodName = "registerOpaqueObject(KLMUserSession, byte[], Attribute[], Name[], KLMKeyStore, String, ObjectType.ObjectTypes, Integer, ArrayList<Attribute>)";
		  
		  debug.entry("klmapi", className,"registerOpaqueObject(KLMUserSession, byte[], Attribute[], Name[], KLMKeyStore, String, ObjectType.ObjectTypes, Integer, ArrayList<Attribute>)");
		  
		  // Template names and explicit attributes are merged into one list first, so the built
		  // object sees both; the list becomes an array because processKmipObject takes
		  // Attribute[].
		  APIUtil.SetAndList givenStuff = util.combineTemplatesAttrs(templateNames, attrs); 
		  // The object type is passed as its enum ordinal, so the order of the ObjectTypes
		  // constants matters to this call.
		  KMIPObject kmipObject = KmipApiUtil.processKmipObject(objectType.ordinal(), givenStuff.getList().toArray(new Attribute[0]));
		  debug.trace("klmapi", className,"registerOpaqueObject(KLMUserSession, byte[], Attribute[], Name[], KLMKeyStore, String, ObjectType.ObjectTypes, Integer, ArrayList<Attribute>)","starting object"+kmipObject);

		  long now = new Date().getTime();
		  // The initial date is stamped with the current time here, before the UUID is made and
		  // before the object reaches the store.
		  kmipObject.setInitial(new Initial(new Date(now)));
		  KMIPObject createdObject = null;

		  OpaqueObject opaqueObject = null;
		  String uuid = "";
		  UUIDFactory uuidFactory = UUIDFactory.getInstance();
		  // Each registration asks the UUIDFactory singleton for a new identifier using the
		  // "K_OPQ_OBJ" tag; the same uuid goes into the object and into the audit record.
		  uuid = uuidFactory.createUUID("K_OPQ_OBJ");

		  // This cast throws ClassCastException if processKmipObject returned anything other than
		  // an OpaqueObject; the public entry point always passes OPAQUE_OBJECT.
		  opaqueObject = (OpaqueObject)kmipObject;
		  opaqueObject.setUUID(uuid);
		  opaqueObject.setOpaqueDataType(opaqueDataType);
		  opaqueObject.setOpaqueData(keyBytes);

		  // The store's returned object, not the local opaqueObject, goes back to the caller; if
		  // this call throws, no audit record is written.
		  createdObject = kmipStore.registerOpaqueObject(opaqueObject);
		  APIUtil.auditKeyMgmtEventSuccess(this, "registerOpaqueObject", uuid, keyStoreName);
		
		  return createdObject; 
	 }
	
	/* (non-Javadoc)
	 * @see com.ibm.tklm.server.api.spi.OpaqueObjectOperationServiceSpi#getOpaqueObject(java.lang.String, java.lang.String)
	 */
	@Override
	public OpaqueObject getOpaqueObject(String uniqueIdentifier,String identifierType) throws KLMException {
		return kmipStore.getOpaqueObject(uniqueIdentifier, identifierType);
	}

	/* (non-Javadoc)
	 * @see com.ibm.tklm.server.api.spi.OpaqueObjectOperationServiceSpi#destroyOpaqueObject(com.ibm.tklm.common.vobjects.kmip.OpaqueObject)
	 */
	@Override
	public void destroyOpaqueObject(OpaqueObject opaqueObj) throws KLMException {
		kmipStore.destroyOpaqueObject(opaqueObj);
		// Auditing follows the store call, so a failed destroy throws before any success record;
		// the UUID is read from the caller's object.
		APIUtil.auditKeyMgmtEventSuccess(this, "destroyOpaqueObject", opaqueObj.getUUID(), keyStoreName);
	}


}
