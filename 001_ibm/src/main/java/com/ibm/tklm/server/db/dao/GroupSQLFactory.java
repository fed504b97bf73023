/*
 * Builds the SQL for finding key groups to notify by filling a template with a percentage and a
 * device-type filter. The template text comes from datastore.properties under the configuration
 * location, which getSQL loads once. Each fetched template is also cached in searchSqlMap, so
 * later calls skip the property lookup.
 */
package com.ibm.tklm.server.db.dao;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.util.TKLMUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class GroupSQLFactory {
	
	private static final String CLASS_NAME = GroupSQLFactory.class.getName();
	private static final String COUNT_SEARCH_KEYGROUPS_NOTIFY= "group.keygroups.notify";
	private static final String DATASTORE_PROP_FILE_NAME="datastore.properties";

	private final KMSDebug debug = KMSDebug.getDebug();
	private static GroupSQLFactory factory = null;
	Properties datastoreProperties = null;
	/**
	 * Holds query templates keyed by property name, filled on first use.
	 */
	private Map<String, String> searchSqlMap=null;

	
    private GroupSQLFactory() {
		searchSqlMap = new HashMap<String,String> ();	
	}
	
	public static GroupSQLFactory getInstance() {
		if(factory == null) {
			factory = new GroupSQLFactory();
		}
		return factory;
	}
		
	/**
	 * MessageFormat puts percentage at {0} and the DeviceTypeSQLFactory filter on DEVICE_TYPE_ID
	 * at {1}. Single quotes in the template are MessageFormat escapes, so literal SQL quotes must
	 * be doubled there. Any failure reading the template is wrapped in TklmDataStoreException.
	 */
	public String generateSearchKeyGroups(int percentage, int[] deviceTypeIds) throws TklmDataStoreException {
		String methodName = "generateSearchKeyGroups";
		debug.entry("klmstoreapi", CLASS_NAME, "generateSearchKeyGroups", new Object[]{percentage, deviceTypeIds});
		String sqlCmd = null;
		String key = "group.keygroups.notify";
		String sql = searchSqlMap.get(COUNT_SEARCH_KEYGROUPS_NOTIFY);
		if(sql == null){
			try {
				sql = getSQL(COUNT_SEARCH_KEYGROUPS_NOTIFY);
			} catch (Exception e) {
				throw new TklmDataStoreException(e);
			}
			searchSqlMap.put(COUNT_SEARCH_KEYGROUPS_NOTIFY, sql);
		}
		String sqlDeviceType = DeviceTypeSQLFactory.getInstance().getDeviceTypeFilter(deviceTypeIds, null, "DEVICE_TYPE_ID");
		sqlCmd = MessageFormat.format(sql, percentage, sqlDeviceType);
		debug.trace("klmstoreapi", CLASS_NAME, methodName, sqlCmd);
		debug.exit("klmstoreapi", CLASS_NAME, "generateSearchKeyGroups", sql);
		return sqlCmd;
	}
	
	/**
	 * Returns null when the key is absent from the file.
	 */
	private String getSQL(String queryKey) throws Exception {
		if (datastoreProperties == null) {
			String configLocation = TKLMUtil.getConfigLocation();
			String queryPropFileName = configLocation + File.separator + "config" + File.separator + DATASTORE_PROP_FILE_NAME;
			// If load throws, the stream is left open and datastoreProperties stays null, so
			// the next call reads the file again.
			InputStream inStream = new FileInputStream( queryPropFileName );
			Properties loadedProperties = new Properties();
			loadedProperties.load( inStream );
			inStream.close();
			// Assigned only after load succeeds, so a failed read is never cached as an empty
			// property set.
			datastoreProperties = loadedProperties;
		}
		return datastoreProperties.getProperty( queryKey );
	}
}
