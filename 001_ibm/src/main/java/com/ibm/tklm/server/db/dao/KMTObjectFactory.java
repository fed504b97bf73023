/*
 * Inserts one KMT_OBJECT row from a KMTObject. getNamedParametersMap turns the object's fields
 * into column/value pairs, and create passes them to a JDBC Insert and then copies the UUID value
 * from that map back onto the object. UUID and TYPE are always put into the map, and the other
 * columns only when they are non-null. create is package-private and is reached through
 * KMTObjectEntity.create. The factory is one shared instance, created on the first getInstance
 * call.
 */
package com.ibm.tklm.server.db.dao;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.KMTObject;
import com.ibm.tklm.server.db.dao.jdbc.Insert;
import com.ibm.tklm.server.db.dao.jdbc.NamedParameters;

public class KMTObjectFactory {

	private static KMTObjectFactory factory = null;
	private static final String className = KMTObjectFactory.class.getName();
	private final KMSDebug debug = KMSDebug.getDebug();

	public static KMTObjectFactory getInstance(){
		if(factory == null){
			factory = new KMTObjectFactory();
		}
		return factory;
	}

	/**
	 * Precondition: kmtObject must be non-null, because toString is called on it before any other
	 * step.
	 */
	KMTObject create(KMTObject kmtObject) throws TklmDataStoreException {

		String methodName = "create(KMTObject)";
		debug.entry("klmstoreapi", className, "create(KMTObject)", new Object[]{kmtObject.toString()});

		Insert insert = new Insert();
		NamedParameters params = getNamedParametersMap(kmtObject);
		// The same params map is passed to Insert and then read again below. The object therefore
		// receives whatever UUID value the map holds after the insert.
		insert.execute(KMTObjectEntity.TABLE_NAME, "", params);
				
		/*
		 * Update the Uuid in the kmtObject since it has now been set.
		 */
		kmtObject.setUuid((String)params.getParamValue(KMTObjectEntity.UUID));

		debug.exit("klmstoreapi", className, "create(KMTObject)", kmtObject.toString());
		return kmtObject;
	}

	private NamedParameters getNamedParametersMap(KMTObject kmtObject) {

		String methodName = "getNamedParametersMap(KMTObject)";
		debug.entry("klmstoreapi", className, "getNamedParametersMap(KMTObject)");
								
		NamedParameters np = new NamedParameters();
		/*
		 * The uuid field...
		 */
		np.addParam(KMTObjectEntity.UUID, kmtObject.getUuid());
		/*
		 * The puuid field...
		 */
		if (kmtObject.getPuuid()!=null) {
			// A null optional field is left out of the map, so its column is left out of the
			// insert instead of receiving an explicit null. NAME, TYPE_TABLE and ADD_COL_1 to
			// ADD_COL_5 follow the same rule.
			np.addParam(KMTObjectEntity.PARENT_UUID, kmtObject.getPuuid());	
		}
		/*
		 * The name field...
		 */
		if (kmtObject.getName()!=null) {
			np.addParam(KMTObjectEntity.NAME, kmtObject.getName());	
		}
		/*
		 * The type field.
		 */
		np.addParam(KMTObjectEntity.TYPE, kmtObject.getType());
		
		/*
		 * The type table field.
		 */
		if (kmtObject.getTypeTable()!=null) {
			np.addParam(KMTObjectEntity.TYPE_TABLE, kmtObject.getTypeTable());	
		}
		/*
		 * The add_col_1 field...
		 */
		if (kmtObject.getColumn1()!= null) {
			np.addParam(KMTObjectEntity.ADD_COL_1, kmtObject.getColumn1());	
		}
		/*
		 * The add_col_2 field...
		 */
		if (kmtObject.getColumn2()!= null) {
			np.addParam(KMTObjectEntity.ADD_COL_2, kmtObject.getColumn2());	
		}
		/*
		 * The add_col_3 field...
		 */
		if (kmtObject.getColumn3()!= null) {
			np.addParam(KMTObjectEntity.ADD_COL_3, kmtObject.getColumn3());	
		}
		/*
		 * The add_col_4 field...
		 */
		if (kmtObject.getColumn4()!= null) {
			np.addParam(KMTObjectEntity.ADD_COL_4, kmtObject.getColumn4());	
		}
		/*
		 * The add_col_5 field...
		 */
		if (kmtObject.getColumn5()!= null) {
			np.addParam(KMTObjectEntity.ADD_COL_5, kmtObject.getColumn5());	
		}
		
		debug.exit("klmstoreapi", className, "getNamedParametersMap(KMTObject)");
		return np;
	}
	

}
