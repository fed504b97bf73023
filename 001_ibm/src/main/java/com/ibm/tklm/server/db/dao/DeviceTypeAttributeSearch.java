/*
 * Reads rows of the KMT_DEVICE_TYPE_ATTRIBUTES table into TklmDeviceTypeAttribute objects. Each
 * public query builds one Search call, either a single-column match on UUID or an AND filter of
 * named column values. It passes the returned ResultSet to processResultSet, which turns every row
 * into an object, keys it by attribute name and closes the cursor and its statement. lookup
 * reduces that map to one object, while the two device type searches return the map itself, or
 * null when no row matched.
 */
package com.ibm.tklm.server.db.dao;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.server.db.dao.jdbc.NamedParameters;
import com.ibm.tklm.server.db.dao.jdbc.Search;
import com.ibm.tklm.server.db.dao.jdbc.Utils;
import com.ibm.tklm.server.db.vobjects.TklmDeviceTypeAttribute;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

class DeviceTypeAttributeSearch {

	private static final String CLASS_NAME = DeviceTypeAttributeSearch.class.getName();

	private final KMSDebug debug = KMSDebug.getDebug();

	private static DeviceTypeAttributeSearch theInstance = null;

	private DeviceTypeAttributeSearch() {

	}

	/**
	 * Creates the single instance on the first call and returns that same object on every later
	 * call.
	 */
	public static DeviceTypeAttributeSearch getInstance() {
		if (theInstance == null) {
			theInstance = new DeviceTypeAttributeSearch();
		}
		return theInstance;
	}

	/**
	 *
	 * @param attrUuid
	 *            Unique Identifier for the device type attribute
	 * @return TklmDeviceTypeAttribute object
	 * @throws TklmDataStoreException
	 */
	public TklmDeviceTypeAttribute lookup(String attrUuid) throws TklmDataStoreException {
		String methodName = "searchById (keyStoreId)";

		debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[] { attrUuid });
		// A null UUID returns null before any query runs and before the exit trace is written.
		if (attrUuid == null) {
			return null;
		}
		Search search = new Search();

		final ResultSet rs = search.searchByName("KMT_DEVICE_TYPE_ATTRIBUTES", "", "UUID",
				attrUuid);

		Map<String, TklmDeviceTypeAttribute> attrs = processResultSet(rs);
		TklmDeviceTypeAttribute attr = null;
		// An empty map leaves attr null; otherwise the first value the map's iterator yields is
		// returned.
		if (attrs != null && attrs.size() > 0) {
			attr = attrs.values().iterator().next();
		}

		debug.exit("klmstoreapi", CLASS_NAME, methodName, attrs);

		return attr ;
	}

	/**
	 * Search by deviceType Id
	 *
	 * @param deviceTypeId
	 *            the device type's unique database key value
	 * @return Map of TklmDeviceTypeAttribute entries indexed by attributeName
	 * @throws TklmDataStoreException
	 */
	public Map<String, TklmDeviceTypeAttribute> searchByDeviceTypeId(int deviceTypeId)
			throws TklmDataStoreException {
		String methodName = "searchByKeyId (String)";
		debug.entry( "klmstoreapi", CLASS_NAME, methodName, new Object[] { deviceTypeId });
		Search search = new Search();
		NamedParameters params = new NamedParameters() ;
		// Only rows whose DEVICE_TYPE_ID equals the given key are selected.
		params.addParam("DEVICE_TYPE_ID", deviceTypeId);

		final ResultSet rs = search.searchByANDFilter("KMT_DEVICE_TYPE_ATTRIBUTES", "", params);

		Map<String, TklmDeviceTypeAttribute> attributes = processResultSet(rs);
		debug.exit("klmstoreapi", CLASS_NAME, methodName, new Object[] { attributes});

		// An empty result is reported as null rather than as an empty map, so callers must check
		// for null.
		if (attributes == null || attributes.size() == 0) {
			debug.exit("klmstoreapi", CLASS_NAME, methodName, null );
			return null;
		}

		debug.exit("klmstoreapi", CLASS_NAME, methodName, attributes);
		return attributes;
	}
	/**
	 * This method will return device type attributes
	 * for a given device type id and attribute name
	 * @param deviceTypeId
	 * @param attrName
	 * @return Map of TklmDeviceTypeAttribute entries indexed by attributeName
	 * @throws TklmDataStoreException
	 */
	public Map<String, TklmDeviceTypeAttribute> searchByDeviceTypeIdAndName(int deviceTypeId, String attrName)
			throws TklmDataStoreException {
		String methodName = "searchByDeviceTypeIdAndName (deviceTypeId, attrName)";
		debug.entry( "klmstoreapi", CLASS_NAME, methodName, new Object[] {deviceTypeId, attrName });
		Search search = new Search();
		NamedParameters params = new NamedParameters() ;
		// Both values go into one AND filter, so a row must match the device type and the
		// attribute name. Because the result map is keyed by name, it holds at most one entry.
		params.addParam("DEVICE_TYPE_ID", deviceTypeId);
		params.addParam("ATTR_NAME", attrName);


		final ResultSet rs = search.searchByANDFilter("KMT_DEVICE_TYPE_ATTRIBUTES", "", params);

		Map<String, TklmDeviceTypeAttribute> attributes = processResultSet(rs);
		debug.exit("klmstoreapi", CLASS_NAME, methodName, new Object[] { attributes});

		if (attributes == null || attributes.size() == 0) {
			debug.exit("klmstoreapi", CLASS_NAME, methodName, null );
			return null;
		}

		debug.exit("klmstoreapi", CLASS_NAME, methodName, attributes);
		return attributes;
	}

	private Map<String, TklmDeviceTypeAttribute> processResultSet(ResultSet rs)
			throws TklmDataStoreException {
		Map<String, TklmDeviceTypeAttribute> attributes = null;
		String methodName = "processResultSet(rs)";
		debug.entry("klmstoreapi", CLASS_NAME, methodName);
		try {

			// The map is created before the loop, so a result set with no rows gives an empty map,
			// not null.
			attributes = new HashMap<String, TklmDeviceTypeAttribute>();
			while( rs.next() ){
				TklmDeviceTypeAttribute attr = new TklmDeviceTypeAttribute();
				attr.setDeviceTypeId(rs.getInt("DEVICE_TYPE_ID"));

				String attrName = rs.getString("ATTR_NAME");
				attr.setAttributeName(attrName);
				attr.setAttributeValue(rs.getString("ATTR_VALUE"));
				attr.setUuid(rs.getString("UUID"));

				// Rows that share an attribute name overwrite each other, and the last row read is
				// the one kept.
				attributes.put(attrName, attr);

			}

		} catch (SQLException sqlException) {
			Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName, sqlException);
		} finally {
			// close the cursor.
			try {
				if (rs != null) {
					// The statement that produced the cursor is closed first and then the cursor
					// itself, whether or not reading the rows succeeded.
					rs.getStatement().close();
					rs.close();
					rs = null ;
				} 

			} catch (SQLException sqlException) {
				Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName, sqlException);
			}
		}

		debug.exit("klmstoreapi", CLASS_NAME, methodName, new Object[] { attributes });
		return attributes;
	}
}
