/*
 * Serves as the data access entry point for rows of the KMT_OBJECT table. Creating a row is handed
 * to KMTObjectFactory and listing all rows to KMTObjectSearch, while delete and update build their
 * own JDBC Delete and Update calls keyed on the UUID column. The column-name constants are shared
 * with the factory and search classes, which use them as table names and parameter keys. A single
 * instance is created on the first getInstance call and reused; it holds no state besides the
 * debug handle.
 */
package com.ibm.tklm.server.db.dao;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.ObjectDoesNotExistException;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.KMTObject;
import com.ibm.tklm.server.db.dao.jdbc.Delete;
import com.ibm.tklm.server.db.dao.jdbc.NamedParameters;
import com.ibm.tklm.server.db.dao.jdbc.Update;

import java.util.Collection;

public class KMTObjectEntity extends TklmEntity {

	private final static String  className 		= KMTObjectEntity.class.getName();
	private final KMSDebug debug = KMSDebug.getDebug();
	/**
	 * These column names are the keys put into NamedParameters here and in KMTObjectFactory, so
	 * each must match a KMT_OBJECT column exactly.
	 */
	public static final String TABLE_NAME		= "KMT_OBJECT";
	public static final String UUID 			= "UUID";
	public static final String PARENT_UUID 		= "PUUID";
	public static final String NAME 			= "NAME";
	public static final String TYPE 			= "TYPE";
	public static final String TYPE_TABLE 		= "TYPE_TABLE";
	public static final String ADD_COL_1 		= "ADD_COL_1";
	public static final String ADD_COL_2 		= "ADD_COL_2";
	public static final String ADD_COL_3 		= "ADD_COL_3";
	public static final String ADD_COL_4 		= "ADD_COL_4";
	public static final String ADD_COL_5 		= "ADD_COL_5";
	public static KMTObjectEntity theInstance = null;

	public static final String KEY_TABLE_TYPE 			= "KMT_KEY";
	public static final String CERTIFICATE_TABLE_TYPE 	= "KMT_CERT";

	private KMTObjectEntity() {

	}

	/**
	 * Creates the instance on the first call and returns that same instance afterwards.
	 */
	public static KMTObjectEntity getInstance() {
		if (theInstance == null) {
			theInstance = new KMTObjectEntity();	
		}
		return theInstance;
	}

	public KMTObject create(KMTObject kmtObject) throws TklmDataStoreException {

		String methodName = "create(KMTObject)";
		// Logs the literal text "null" for a missing object, so the entry trace never dereferences
		// it.
		debug.entry("kmipobjectbrowser",className,methodName, (kmtObject!=null)?new Object[]{kmtObject}:new Object[]{"null"} );
		// The factory inserts the row and sets the inserted UUID on the same object, so the object
		// returned is the argument itself.
		KMTObject kmtObjectFinal = KMTObjectFactory.getInstance().create(kmtObject);
		debug.exit("kmipobjectbrowser",className,methodName,new Object[]{kmtObject});
		return kmtObjectFinal;
	}
	
	public Collection<KMTObject> getAllObjects() throws TklmDataStoreException {

		String methodName = "getAllObjects()";
		debug.entry("klmapi",className, methodName);

		/*
		 * Get the search utility
		 */

		KMTObjectSearch search = KMTObjectSearch.getInstance();
		// An empty table gives an empty collection, not null, because the search always returns
		// the list it builds.
		Collection<KMTObject> kmtObj = search.getAllObjects();
		
		debug.exit("klmapi",className, methodName, kmtObj);
		return kmtObj;
	}

	public void delete(String uuid) throws TklmDataStoreException {

		String methodName = "delete(uuid)";
		debug.entry("klmstoreapi",className, methodName, new Object[]{uuid});
		

		// A null uuid is ignored rather than reported as a missing object.
		if (uuid==null) {
			debug.exit("klmstoreapi",className, methodName, "Null Parameters");
			return;
		}

		Delete delete = new Delete();
		// The delete matches rows whose UUID column equals uuid, and count is the number of rows
		// removed.
		int count = delete.delete(KMTObjectEntity.TABLE_NAME, "", KMTObjectEntity.UUID, uuid);
		// Zero rows removed means no row had this uuid, which is reported as an OBJECT-type
		// ObjectDoesNotExistException carrying the uuid.
		if (count==0) {
			ObjectDoesNotExistException odnee = new ObjectDoesNotExistException();
			odnee.setObjectUUID(uuid);
			odnee.setObjectType(TklmDataStoreException.OBJECT_TYPE.OBJECT);
			throw odnee;
		}
		debug.exit("klmstoreapi",className, methodName);

	}
	
	/**
	 * Writes only ADD_COL_1, even when its value is null; data store failures print a stack trace
	 * and are rethrown to the caller wrapped in an unchecked exception.
	 */
	public void update(String uuid, KMTObject objChanges) {

		String methodName = "update (uuid, objChanges)";
		debug.entry("klmstoreapi",className, methodName, new Object[]{uuid});
		

		// Returns before objChanges is read, so a null uuid never touches the database.
		if (uuid==null) {
			debug.exit("klmstoreapi",className, methodName, "Null Parameters");
			return;
		}

		Update update = new Update();
		NamedParameters updateParams = new NamedParameters();
		NamedParameters filterParams = new NamedParameters();
		// updateParams supplies the SET values and filterParams limits the update to the row with
		// this UUID.
		updateParams.addParam(ADD_COL_1, objChanges.getColumn1());
		filterParams.addParam(UUID, uuid);
		
		try {
			update.execute(
					KMTObjectEntity.TABLE_NAME,
					"",
					updateParams, filterParams);
		} catch (TklmDataStoreException e) {

			e.printStackTrace();
			throw new RuntimeException(e);
		}
	
	}
}
