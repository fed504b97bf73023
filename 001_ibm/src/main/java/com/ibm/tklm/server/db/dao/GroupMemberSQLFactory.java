/*
 * Builds group-member count queries from SQL templates kept in datastore.properties under the
 * configured location. The properties file is loaded once, on the first template request, and each
 * template is then cached by key in searchSqlMap, so later calls skip both the file and the
 * properties lookup. The caller's values are placed into the template with MessageFormat and the
 * finished SQL string is returned.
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

public class GroupMemberSQLFactory {
	private static final String CLASS_NAME = GroupMemberSQLFactory.class
			.getName();
	private static final String COUNT_GROUP_MEMBERS = "groupmembers.count.keycount";
	private static final String COUNT_USEDKEYS = "groupmembers.count.usedkeycount";
	private static final String DATASTORE_PROP_FILE_NAME = "datastore.properties";
	private final KMSDebug debug = KMSDebug.getDebug();
	private static GroupMemberSQLFactory factory = null;

	/**
	 * Null until getSQL first loads the file; after that it holds the whole file for every later
	 * key.
	 */
	Properties datastoreProperties = null;
	/**
	 * Template cache keyed by property key, filled on first use of each key.
	 */
	private Map<String, String> searchSqlMap = null;

	private GroupMemberSQLFactory() {
		searchSqlMap = new HashMap<String, String>();
	}

	public static GroupMemberSQLFactory getInstance() {
		if (factory == null)
			factory = new GroupMemberSQLFactory();
		return factory;
	}

	/**
	 * Uses the "groupmembers.count.keycount" template with groupId as argument {0}. Any failure
	 * while reading the template is wrapped in TklmDataStoreException.
	 */
	public String generateGroupMemberCountSQL(String groupId)
			throws TklmDataStoreException {
		String methodName = "generateGroupMemberCountSQL(String groupId)";
		debug.entry("klmstoreapi", CLASS_NAME,
				"generateGroupMemberCountSQL(String groupId)",
				new Object[] { groupId });

		String sqlCmd = null;

		String key = COUNT_GROUP_MEMBERS;
		String sql = searchSqlMap.get(COUNT_GROUP_MEMBERS);
		if (sql == null) {
			try {
				sql = getSQL(COUNT_GROUP_MEMBERS);
			} catch (Exception e) {
				throw new TklmDataStoreException(e);
			}
			searchSqlMap.put(COUNT_GROUP_MEMBERS, sql);
		}

		// MessageFormat treats single quotes as escapes, so any literal quote in the template must
		// be written doubled to appear in the output.
		sqlCmd = MessageFormat.format(sql, groupId);
		debug.trace("klmstoreapi", CLASS_NAME,
				"generateGroupMemberCountSQL(String groupId)", sqlCmd);
		debug.exit("klmstoreapi", CLASS_NAME,
				"generateGroupMemberCountSQL(String groupId)", sql);
		return sqlCmd;
	}

	/**
	 * Uses the "groupmembers.count.usedkeycount" template.
	 */
	public String generateUsedKeyCountInGroupSQL(String groupId,
			String lastActive) throws TklmDataStoreException {
		String methodName = "generateUSedKeyCountInGroupSQL(String groupId, String lastActive)";
		debug.entry("klmstoreapi", CLASS_NAME,
				"generateUSedKeyCountInGroupSQL(String groupId, String lastActive)",
				new Object[] { groupId, lastActive });

		String sqlCmd = null;

		String key = COUNT_USEDKEYS;
		String sql = searchSqlMap.get(COUNT_USEDKEYS);
		if (sql == null) {
			try {
				sql = getSQL(COUNT_USEDKEYS);
			} catch (Exception e) {
				throw new TklmDataStoreException(e);
			}
			searchSqlMap.put(COUNT_USEDKEYS, sql);
		}

		// groupId fills both {0} and {1} and lastActive fills {2}; with "g1" and "k9" the
		// arguments become g1, g1, k9.
		sqlCmd = MessageFormat.format(sql, groupId, groupId, lastActive);
		debug.trace("klmstoreapi", CLASS_NAME,
				"generateUSedKeyCountInGroupSQL(String groupId, String lastActive)",
				sqlCmd);
		debug.exit("klmstoreapi", CLASS_NAME,
				"generateUSedKeyCountInGroupSQL(String groupId, String lastActive)",
				sql);
		return sqlCmd;
	}

	/**
	 * Reads from <configLocation>/config/datastore.properties, joined with the platform separator.
	 * Properties.getProperty returns null when the key is absent.
	 */
	private String getSQL(String queryKey) throws Exception {

		if (datastoreProperties == null) {
			String configLocation = TKLMUtil.getConfigLocation();
			String queryPropFileName = configLocation + File.separator
					+ "config" + File.separator + DATASTORE_PROP_FILE_NAME;
			InputStream inStream = new FileInputStream(queryPropFileName);
			Properties loadedProperties = new Properties();
			loadedProperties.load(inStream);
			inStream.close();
			// Assigned only after a successful load, so a failed read leaves it null and the next
			// call tries the file again.
			datastoreProperties = loadedProperties;
		}

		return datastoreProperties.getProperty(queryKey);
	}
}
