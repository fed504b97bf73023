package com.ibm.tklm.server.db.daokmip;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.kmip.IndexedAttributeValue;
import com.ibm.tklm.common.vobjects.kmip.attributes.Custom;
import com.ibm.tklm.common.vobjects.kmip.attributes.CustomClient;
import com.ibm.tklm.common.vobjects.kmip.attributes.CustomServer;
import com.ibm.tklm.server.db.dao.jdbc.NamedParameters;
import com.ibm.tklm.server.db.dao.jdbc.Search;
import com.ibm.tklm.server.db.dao.jdbc.Utils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Search class for {@link Custom} objects.
 */
class CustomAttributeSearch {
    
    private static final String CLASS_NAME = CustomAttributeSearch.class.getName();
    private final KMSDebug debug = KMSDebug.getDebug();

    private static CustomAttributeSearch theInstance = null;
	
	/**
	 * Private constructor.
	 */
	private CustomAttributeSearch()
	{
	}

	/**
	 * Returns the one and only <code>CustomAttributeSearch</code> object.
	 * 
	 * @return <code>CustomAttributeSearch</code>
	 */
	public static CustomAttributeSearch getInstance() {
		if (theInstance == null) {
			theInstance = new CustomAttributeSearch();
		}
		return theInstance;
	}

	/**
	 * Look up all database entries for a given object.  Each database entry will be 
	 * translated into a <code>Custom</code> object and returned.
	 *
	 * @param String objectUuid, The uuid of the object of interest.
	 *
	 * @return Collection&lt;{@link Custom}&gt;, The collection of Custom objects
	 * for the object of interest.
	 *
	 * @throws TklmDataStoreException if something goes wrong.
	 */
	public Collection<Custom> lookupAllBy(String objectUuid) throws TklmDataStoreException {
		String methodName = "lookupAllBy(objectUuid)";
		debug.entry("klmstoreapi", CLASS_NAME, methodName,
			new Object[] { objectUuid });

		if (objectUuid == null) {
			return null;
		}

        Search search = new Search();
		ResultSet rs = search.lookup(CustomAttributeEntity.TABLE_NAME, "", CustomAttributeEntity.COLUMN_MANAGED_OBJECT_UUID, objectUuid);

		Collection<Custom> retCustom = processResultSet(rs, true);
		debug.exit("klmstoreapi", CLASS_NAME, methodName, retCustom);

		return retCustom;
	}

	/**
	 * Look up a database entry with the input uuid and name. The database
	 * entry will be translated into an {@link Custom} object and
	 * returned.
	 * 
	 * @param String
	 *            objectUuid The uuid of the object of interest.
	 *            
	 * @param String
	 *            name of the custom attribute of interest.
	 * 
	 * @return <code>Custom</code> object. 
	 * 
	 * @throws TklmDataStoreException if something goes wrong.
	 * 
	 */	
	public Custom lookup(String uuid,
			String name) throws TklmDataStoreException {
		String methodName = "lookup(String,String)";
		debug.entry("klmstoreapi", CLASS_NAME, methodName,
				new Object[] { uuid, name });

		Custom result = null;
		NamedParameters params = new NamedParameters();
		params.addParam(CustomAttributeEntity.COLUMN_MANAGED_OBJECT_UUID, uuid);
		params.addParam(CustomAttributeEntity.COLUMN_ATTR_NAME, name);
    	String[] orderBy = { CustomAttributeEntity.COLUMN_INDEX, " ASC "};
    	
		ResultSet rs = new Search().searchByANDFilter(CustomAttributeEntity.TABLE_NAME, null, params, orderBy, 0);
		try {
			while (rs.next()) {
				if (result == null) {
					String name0 = rs.getString(CustomAttributeEntity.COLUMN_ATTR_NAME);
					// The client or server kind is not stored; it is taken from the name, where a
					// leading "x-" means CustomClient.
					result = name0.startsWith("x-")
							? new CustomClient(name0)
							: new CustomServer(name0);
				}
				int currentIndex = rs.getInt(CustomAttributeEntity.COLUMN_INDEX);
				int currentType = rs.getInt(CustomAttributeEntity.COLUMN_TYPE);
				Custom.Type valueType = Custom.Type.JAVA_STRING;
				try {
					// The TYPE column holds the ordinal of Custom.Type, so reordering that enum
					// changes how stored values are read.
					valueType = Custom.Type.values()[currentType];
				} catch (ArrayIndexOutOfBoundsException aioobe) {
					// unknown type values default to JAVA_STRING
				}
				String currentValue = rs.getString(CustomAttributeEntity.COLUMN_ATTR_VALUE);
				result.addEntry(new IndexedAttributeValue(currentIndex, new Custom.CustomValue(valueType, currentValue)));

			}
		
		} catch (SQLException sqlException) {
			Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName, sqlException);
		} finally {
			try {
				if (rs != null) {
					rs.getStatement().close();
					rs.close();
				}
			} catch (SQLException sqlException) {
				// if we get here, the result set is either in an inconsistent state,
				// already closed or is null so swallow the exception with no action.
			}
			rs = null;
		}

		debug.exit("klmstoreapi", CLASS_NAME, methodName, result);
		return result;
	}

	/**
	 * fillMembers is not used. Each distinct attribute name is reloaded through lookup, so one
	 * query is run per name after the first.
	 */
	private Collection<Custom> processResultSet(ResultSet rs, boolean fillMembers) throws TklmDataStoreException {

		String methodName = "processResultSet(rs)";
		debug.entry("klmstoreapi", CLASS_NAME, methodName);

		List<Custom> customs = new ArrayList<Custom>();
		String uuid = null;
		// The map is used only as a set of distinct names; result order follows HashMap iteration,
		// not the database.
		HashMap<String, String> attrNames = new HashMap<String, String>();
		try {
			while (rs.next()) {
				// Every row shares the uuid searched for, so the first row's uuid serves for all
				// names.
				if (uuid == null) {
					uuid = rs.getString(CustomAttributeEntity.COLUMN_MANAGED_OBJECT_UUID);
				}
				String attrName = rs.getString(CustomAttributeEntity.COLUMN_ATTR_NAME);
				attrNames.put(attrName, attrName);
			}
		} catch (SQLException sqlException) {
			Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName, sqlException);
		} finally {
			try {
				if (rs != null) {
					rs.getStatement().close();
					rs.close();
				}
			} catch (SQLException sqlException) {
				// if we get here, the result set is either in an inconsistent state,
				// already closed or is null so swallow the exception with no action.
			}
			rs = null;
		}

		Iterator<String> iter = attrNames.keySet().iterator();
		while (iter.hasNext()) {
			customs.add(lookup(uuid, iter.next()));
		}
		
		debug.exit("klmstoreapi", CLASS_NAME, methodName, "Number of custom attributes found: " + customs.size());

		return customs;
	}

}
