/*
 * Inserts one KMT_OBJECT_CLIENT_RN row from a KMTObjectToClientRelation. getNamedParametersMap
 * puts the client UUID and the object UUID under the column names defined by
 * KMTObjectToClientRelationEntity. create then hands that map to a JDBC Insert and returns the
 * same relation object unchanged. create is package-private and is called from
 * KMTObjectToClientRelationEntity.create. The factory is one shared instance, created on the first
 * getInstance call.
 */
package com.ibm.tklm.server.db.dao;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.server.db.dao.jdbc.Insert;
import com.ibm.tklm.server.db.dao.jdbc.NamedParameters;
import com.ibm.tklm.server.db.vobjects.KMTObjectToClientRelation;

public class KMTObjectToClientRelationFactory {
	
	private static KMTObjectToClientRelationFactory factory = null;
	private static final String className = KMTObjectToClientRelationFactory.class.getName();
	private final KMSDebug debug = KMSDebug.getDebug();
	
	public static KMTObjectToClientRelationFactory getInstance(){
		if(factory == null){
			factory = new KMTObjectToClientRelationFactory();
		}
		return factory;
	}
	
	/**
	 * objectToClient must be non-null, because toString is called on it for the entry trace before
	 * the insert.
	 */
	KMTObjectToClientRelation create(KMTObjectToClientRelation objectToClient) throws TklmDataStoreException{

		String methodName =  "create(KMTObjectToClientRelation)";
		debug.entry("klmstoreapi",className, "create(KMTObjectToClientRelation)", new Object[]{objectToClient.toString()});
				 
		Insert insert = new Insert();
		NamedParameters params = getNamedParametersMap(objectToClient);
		insert.execute(KMTObjectToClientRelationEntity.TABLE_NAME, "", params);
				
		debug.exit("klmstoreapi",className, "create(KMTObjectToClientRelation)", objectToClient.toString());
	    return objectToClient;
	}
	
	private NamedParameters getNamedParametersMap(KMTObjectToClientRelation objectToClient) {

		String methodName = "getNamedParametersMap(KMTObjectToClientRelation)";
		debug.entry("klmstoreapi",className, methodName);
								
		// Both columns are always added, null values included. Unlike KMTObjectFactory, no column
		// is left out of the insert.
		NamedParameters np = new NamedParameters();
		/*
		 * The UUID fields...
		 */
		np.addParam(KMTObjectToClientRelationEntity.CLIENT_UUID, objectToClient.getClientUUID());
		np.addParam(KMTObjectToClientRelationEntity.OBJECT_UUID, objectToClient.getKmtObjectUUID());
		debug.exit("klmstoreapi",className, methodName);
		return np;
	}
}
