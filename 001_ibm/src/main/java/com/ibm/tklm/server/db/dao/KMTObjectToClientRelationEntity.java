/*
 * Serves as the data access entry point for KMT_OBJECT_CLIENT_RN, whose rows pair an OBJECT_UUID
 * with a CLIENT_UUID. Creation is handed to KMTObjectToClientRelationFactory and every read to
 * KMTObjectToClientSearch, with this class adding entry and exit tracing. For each lookup that
 * takes a uuid, a null argument returns null without querying. searchClient has no such check and
 * passes its argument straight through. One instance is created on the first getInstance call and
 * reused.
 */
package com.ibm.tklm.server.db.dao;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.KLMClient;
import com.ibm.tklm.common.vobjects.KMTObjectToClient;
import com.ibm.tklm.common.vobjects.KMTObjectTypeEnum;
import com.ibm.tklm.server.db.vobjects.KMTObjectToClientRelation;

import java.util.Collection;

public class KMTObjectToClientRelationEntity {
		
	private static String className 	= KMTObjectToClientRelationEntity.class.getName();
	private final KMSDebug debug = KMSDebug.getDebug();
	
	/**
	 * The factory uses these names as its insert parameter keys, so they must match the table's
	 * columns.
	 */
	public static final String TABLE_NAME		= "KMT_OBJECT_CLIENT_RN";
	public static final String CLIENT_UUID		= "CLIENT_UUID";
	public static final String OBJECT_UUID 		= "OBJECT_UUID";
	
	private static KMTObjectToClientRelationEntity theInstance = null;
		
	public static KMTObjectToClientRelationEntity getInstance(){
		if(theInstance == null){
			theInstance = new KMTObjectToClientRelationEntity();
		}
		return theInstance;
	}
		
	/**
	 * Returns what the factory returns, which is the same relation object passed in.
	 */
	public KMTObjectToClientRelation create(KMTObjectToClientRelation objectToClient) throws TklmDataStoreException{
		
		String methodName = "create(KMTObjectToClientRelation)";
		debug.entry("klmstoreapi",className,methodName, (objectToClient!=null)?new Object[]{objectToClient}:new Object[]{"null"} );
			
		KMTObjectToClientRelation objectToClientResult = KMTObjectToClientRelationFactory.getInstance().create(objectToClient);
		
		debug.exit("klmstoreapi",className,methodName,new Object[]{objectToClientResult});
		
		return objectToClientResult;
	}
	
	/**
	 * A null client_uuid returns null instead of an empty result, so callers must handle a null
	 * KMTObjectToClient.
	 */
	public KMTObjectToClient getAllKMTObjectsToAClient(String client_uuid) throws TklmDataStoreException{
		
		String methodName =  "getAllKMTObjectsToAClient(client_uuid)";
		debug.entry("klmapi",className, methodName, new Object[]{client_uuid});
		
		if (client_uuid==null) {
			debug.exit("klmapi",className, methodName, null);
			return null;	
		}
		/*
		 * Get the search utility
		 */
		KMTObjectToClientSearch search = KMTObjectToClientSearch.getInstance();
		KMTObjectToClient objToClient = search.getAllKMTObjectsToAClient(client_uuid);
		
		debug.exit("klmapi",className, methodName, objToClient);
		return objToClient;
	}
	
	/**
	 * Only client_uuid is checked here. A null namePattern or uuidPattern is passed on to the
	 * search unchanged.
	 */
	public KMTObjectToClient getAllKMTObjectsContainingSpecificPatternsToAClient(String client_uuid, String namePattern, String uuidPattern) throws TklmDataStoreException{
		
		String methodName =  "getAllKMTObjectsToAClient(client_uuid,namePattern,uuidPattern)";
		debug.entry("klmapi",className, methodName, new Object[]{client_uuid});
		
		if (client_uuid==null) {
			debug.exit("klmapi",className, methodName, null);
			return null;	
		}
		/*
		 * Get the search utility
		 */
		KMTObjectToClientSearch search = KMTObjectToClientSearch.getInstance();
		KMTObjectToClient objToClient = search.getAllKMTObjectsContainingSpecificPatternsToAClient(client_uuid,namePattern,uuidPattern);
		
		debug.exit("klmapi",className, methodName, objToClient);
		return objToClient;
	}
	
	/**
	 * Finds the client linked to one object. A null objectUUID returns null without querying.
	 */
	public KLMClient getClientToAnObject(String objectUUID) throws TklmDataStoreException{
		
		String methodName =  "getClientToAnObject(objectUUID)";
		debug.entry("klmapi",className, methodName, new Object[]{objectUUID});
		
		if (objectUUID==null) {
			debug.exit("klmapi",className, methodName, null);
			return null;	
		}
		/*
		 * Get the search utility
		 */
		KMTObjectToClientSearch search = KMTObjectToClientSearch.getInstance();
		KLMClient klmClient = search.getClientToAnObject(objectUUID);
		
		debug.exit("klmapi",className, methodName, klmClient);
		return klmClient;
	}
	
	/**
	 * The result is an Integer that is null when client_uuid is null, so unboxing it straight to
	 * int would throw a NullPointerException.
	 */
	public Integer getObjectsCountToAClient(String client_uuid, KMTObjectTypeEnum objectType) throws TklmDataStoreException{
		
		String methodName =  "getObjectsCountToAClient(client_uuid,objectType)";
		debug.entry("klmapi",className, methodName, new Object[]{client_uuid});
		if (client_uuid==null) {
			debug.exit("klmapi",className, methodName, null);
			return null;	
		}
		/*
		 * Get the search utility
		 */
		KMTObjectToClientSearch search = KMTObjectToClientSearch.getInstance();
		return search.getObjectsCountToAClient(client_uuid,objectType);
	}
	
	/**
	 * objToClientParam is used as the search filter exactly as given, with no null check at this
	 * level.
	 */
	public Collection<KMTObjectToClient> searchClient(KMTObjectToClient objToClientParam) throws TklmDataStoreException{
		
		String methodName =  "lookup(client_uuid)";
		debug.entry("klmapi",className, methodName);
					
		/*
		 * Get the search utility
		 */
		KMTObjectToClientSearch search = KMTObjectToClientSearch.getInstance();
		Collection<KMTObjectToClient> objToClient = search.search(objToClientParam);
		
		debug.exit("klmapi",className, methodName, objToClient);
		return objToClient;
	}
	
}
