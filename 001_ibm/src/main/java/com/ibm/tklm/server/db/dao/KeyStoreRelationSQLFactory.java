/*
 * Builds SQL text for the KMT_KEYSTR_RN table from query templates kept in datastore.properties
 * under the config directory. The properties file is read lazily on the first getSQL call into a
 * static field and reused after that. generateKeyCountSQL also caches each template it returns in
 * a per-instance map. generateLastKeyAliasSQL places a quoted alias pattern between two template
 * fragments. Callers obtain the single instance through getInstance.
 */
package com.ibm.tklm.server.db.dao;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.util.TKLMUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * This class implements the factory logic for SQLs for the KMT_KEYSTR_RN table.
 * 
 */
public class KeyStoreRelationSQLFactory {
  private static final String CLASS_NAME = KeyStoreRelationSQLFactory.class
      .getName();

  /**
   * Keys of the two fragments that go before and after the quoted alias pattern.
   */
  private static final String QUERY_LAST_KEY_ALIAS1 = "keystorern.query.getLastKeyAlias1";
  private static final String QUERY_LAST_KEY_ALIAS2 = "keystorern.query.getLastKeyAlias2";

  private static final String DATASTORE_PROP_FILE_NAME = "datastore.properties";

  /**
   * Static, so once one successful load sets it, every call uses it and the file is never read
   * again.
   */
  private static Properties datastoreProperties = null;

  private final KMSDebug debug = KMSDebug.getDebug();
  private static KeyStoreRelationSQLFactory factory = null;

  /**
   * Caches templates by property key; a key missing from the file maps to null, so it is looked up
   * again on every call.
   */
  private Map<String, String> searchSqlMap = null;

  /**
   * Create a new instance of this factory class.
   */
  private KeyStoreRelationSQLFactory() {
    searchSqlMap = new HashMap<>();
  }

  public static KeyStoreRelationSQLFactory getInstance() {
    if (factory == null) {
      factory = new KeyStoreRelationSQLFactory();
    }
    return factory;
  }

  /**
   * For example, the pattern ab'c yields fragment1 + 'ab''c00%' + fragment2; a null pattern or a
   * missing fragment key is appended as the text null.
   */
  public String generateLastKeyAliasSQL(String keyAliasPattern) throws TklmDataStoreException {
    String methodName = "generateLastKeyAliasSQL(keyAliasPattern)";
    debug.entry("klmstoreapi", CLASS_NAME,
        "generateLastKeyAliasSQL(keyAliasPattern)",
        new Object[] { keyAliasPattern });
    String sql = null;
    try {
      // Escape single quotes so the pattern stays inside the SQL string literal
      String escapedPattern = keyAliasPattern == null ? null
          : keyAliasPattern.replace("'", "''");
      sql = new StringBuilder().append(getSQL(QUERY_LAST_KEY_ALIAS1)).append("'")
          .append(escapedPattern).append("00").append("%")
          .append("'").append(getSQL(QUERY_LAST_KEY_ALIAS2)).toString();
      debug.trace("klmstoreapi", CLASS_NAME,
          "generateLastKeyAliasSQL(keyAliasPattern)", sql);
    } catch (Exception e) {
      throw new TklmDataStoreException(e);
    }
    debug.exit("klmstoreapi", CLASS_NAME,
        "generateLastKeyAliasSQL(keyAliasPattern)", sql);
    return sql;
  }

  /**
   * @param datastoreprop
   * @return
   */
  public String generateKeyCountSQL(String datastoreprop) throws TklmDataStoreException {
    String methodName = "generateKeyCountSQL(String datastoreprop)";
    debug.entry("klmstoreapi", CLASS_NAME,
        "generateKeyCountSQL(String datastoreprop)",
        new Object[] { datastoreprop });
    // A cache hit skips the properties lookup, so the template is resolved only once per key.
    String sql = searchSqlMap.get(datastoreprop);
    if (sql == null) {
      try {
        sql = getSQL(datastoreprop);
        debug.trace("klmstoreapi", CLASS_NAME,
            "generateKeyCountSQL(String datastoreprop)", sql);
      } catch (Exception e) {
        throw new TklmDataStoreException(e);
      }
      searchSqlMap.put(datastoreprop, sql);
    }
    debug.exit("klmstoreapi", CLASS_NAME,
        "generateKeyCountSQL(String datastoreprop)", sql);
    return sql;
  }

  private String getSQL(String queryKey) throws Exception {
    String query = null;
    if (datastoreProperties == null) {
      String configLocation = TKLMUtil.getConfigLocation();
      String queryPropFileName = configLocation + File.separator + "config"
          + File.separator + DATASTORE_PROP_FILE_NAME;
      // If load fails the stream is not closed, and datastoreProperties stays null, so the next
      // call reads the file again.
      InputStream inStream = new FileInputStream(queryPropFileName);
      Properties loadedProperties = new Properties();
      loadedProperties.load(inStream);
      inStream.close();
      datastoreProperties = loadedProperties;
    }
    // Returns null when queryKey is not in the file.
    query = datastoreProperties.getProperty(queryKey);
    return query;
  }
}
