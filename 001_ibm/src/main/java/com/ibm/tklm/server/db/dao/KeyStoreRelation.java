/*
 * Stores and removes rows that tie a key to a keystore in the KMT_KEYSTR_RN table. Creating a row
 * is handed to KeyStoreRelationFactory, which builds the column values and inserts them. Deletes
 * go through the generic Delete helper, either by key UUID alone or by keystore id plus alias,
 * where the keystore name is first resolved to its UUID through KeyStoreMetaDataEntity. Alias
 * queries run a Search and walk the returned ResultSet, closing it in a finally block. Apart from
 * the column-name constants and the debug logger, the class keeps no state, so each call is
 * independent.
 */
package com.ibm.tklm.server.db.dao;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.ObjectDoesNotExistException;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.KLMKeyStore;
import com.ibm.tklm.server.db.dao.jdbc.Delete;
import com.ibm.tklm.server.db.dao.jdbc.NamedParameters;
import com.ibm.tklm.server.db.dao.jdbc.Search;
import com.ibm.tklm.server.db.dao.jdbc.Utils;
import com.ibm.tklm.server.db.vobjects.TklmKeyStoreRelation;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Provides the attribute names of the KMT_KEYSTR_RN table and operations to
 * create, delete and search its rows.
 *
 */
public class KeyStoreRelation {
  /**
   * These names are the keys used for NamedParameters both here and in KeyStoreRelationFactory, so
   * renaming a column means changing it only here; the key's identifier is stored in the column
   * named UUID.
   */
  public static final String TABLE_NAME = "KMT_KEYSTR_RN";
  public static final String COLUMN_KEYGUID = "UUID";
  public static final String COLUMN_KEYSTOREID = "KEYSTOREID";
  public static final String COLUMN_ALIAS = "ALIAS";
  public static final String COLUMN_KEYPASSWORD = "KEYPASSWORD";
  public static final String COLUMN_DEVICE_TYPE = "DEVICE_TYPE_ID";

  private static final String CLASS_NAME = KeyStoreRelation.class.getName();
  private final KMSDebug debug = KMSDebug.getDebug();

  /**
   * No validation is done here; the factory inserts the row and hands back the same object it was
   * given.
   */
  public TklmKeyStoreRelation create(
      TklmKeyStoreRelation tklmKeyStoreRelation) throws TklmDataStoreException {
    String methodName = "create(tklmKeyStoreRelation)";
    debug.entry("klmstoreapi", CLASS_NAME,
        "create(tklmKeyStoreRelation)",
        new Object[] { tklmKeyStoreRelation });
    TklmKeyStoreRelation rel =
        KeyStoreRelationFactory.getInstance().create(tklmKeyStoreRelation);
    debug.exit("klmstoreapi", CLASS_NAME,
        "create(tklmKeyStoreRelation)", rel);
    return rel;
  }

  /**
   * Removes every row whose UUID column equals uuId; the deleted count is only logged, and a null
   * uuId does nothing and throws nothing.
   */
  public void delete(String uuId) throws TklmDataStoreException {
    String methodName = "delete(String)";
    debug.entry("klmstoreapi", CLASS_NAME, methodName,
        new Object[] { uuId });
    if (uuId != null) {
      Delete delete = new Delete();
      int count = delete.delete(TABLE_NAME, "", COLUMN_KEYGUID, uuId);
      debug.exit("klmstoreapi", CLASS_NAME, methodName, "count=" + count);
    } else {
      debug.exit("klmstoreapi", CLASS_NAME, methodName, "Null Parameters");
    }
  }

  /**
   * The keystore name is looked up first because rows store the keystore's UUID, not its name; an
   * unknown name throws ObjectDoesNotExistException of type KEYSTORE, while a null alias or name
   * does nothing.
   */
  public void delete(String keyAlias, String keyStoreName)
      throws TklmDataStoreException {
    String methodName = "delete(String)";
    debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[] {
        keyAlias, keyStoreName });
    if ((keyAlias != null) && (keyStoreName != null)) {
      KeyStoreMetaDataEntity ksmd = KeyStoreMetaDataEntity.getInstance();
      KLMKeyStore ks = ksmd.searchByName(keyStoreName);
      if (ks != null) {
        Delete delete = new Delete();
        NamedParameters np =
            getNamedParametersMap(ks.getKeyStoreUuid(), keyAlias);
        int count = delete.deleteByANDFilter(TABLE_NAME, "", np);
        debug.exit("klmstoreapi", CLASS_NAME, methodName, "count="
            + count);
      } else {
        ObjectDoesNotExistException odnee = new ObjectDoesNotExistException();
        odnee.setObjectName(keyStoreName);
        odnee.setObjectType(TklmDataStoreException.OBJECT_TYPE.KEYSTORE);
        throw odnee;
      }
    } else {
      debug.exit("klmstoreapi", CLASS_NAME, methodName, "Null Parameters");
    }

  }

  /**
   * Works like the two-argument delete but also matches the key UUID, so only one key's row under
   * that alias is hit; for example, keystore "ks1" with UUID X, alias "a" and uuid U deletes rows
   * where KEYSTOREID=X AND ALIAS=a AND UUID=U.
   */
  public void delete(String keyAlias, String keyStoreName, String uuid)
      throws TklmDataStoreException {
    String methodName = "delete(String, String, String)";
    debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[] {
        keyAlias, keyStoreName, uuid });
    if ((keyAlias != null) && (keyStoreName != null)) {
      KeyStoreMetaDataEntity ksmd = KeyStoreMetaDataEntity.getInstance();
      KLMKeyStore ks = ksmd.searchByName(keyStoreName);
      if (ks != null) {
        Delete delete = new Delete();
        NamedParameters np = new NamedParameters();
        np.addParam(COLUMN_KEYSTOREID, ks.getKeyStoreUuid());
        np.addParam(COLUMN_ALIAS, keyAlias);
        np.addParam(COLUMN_KEYGUID, uuid);
        int count = delete.deleteByANDFilter(TABLE_NAME, "", np);
        debug.exit("klmstoreapi", CLASS_NAME, methodName, "count="
            + count);
      } else {
        ObjectDoesNotExistException odnee = new ObjectDoesNotExistException();
        odnee.setObjectName(keyStoreName);
        odnee.setObjectType(TklmDataStoreException.OBJECT_TYPE.KEYSTORE);
        throw odnee;
      }
    } else {
      debug.exit("klmstoreapi", CLASS_NAME, methodName, "Null Parameters");
    }
  }

  /**
   * Builds the two-column filter that deleteByANDFilter joins with AND.
   */
  private NamedParameters getNamedParametersMap(String keyStoreId,
      String keyAlias) {
    String methodName = "getNamedParametersMap(String, String)";
    debug.entry("klmstoreapi", CLASS_NAME,
        "getNamedParametersMap(String, String)");
    NamedParameters np = new NamedParameters();
    np.addParam(COLUMN_KEYSTOREID, keyStoreId);
    np.addParam(COLUMN_ALIAS, keyAlias);
    debug.exit("klmstoreapi", CLASS_NAME,
        "getNamedParametersMap(String, String)");
    return np;
  }

  /**
   * Hands the search straight to KeyStoreRelationSearch, with no null check or logging here.
   */
  public TklmKeyStoreRelation[] lookupKeyId(String keyId)
      throws TklmDataStoreException {
    KeyStoreRelationSearch krs = KeyStoreRelationSearch.getInstance();
    return krs.searchByKeyId(keyId);
  }

  /**
   * This operation is not implemented.
   * 
   * @param keyStoreId
   */
  public TklmKeyStoreRelation[] lookupByKeyStoreId(String keyStoreId) throws TklmDataStoreException {
    return null;
  }

  /**
   * This operation is not implemented.
   * 
   * @param alias
   * @param keyStoreId
   */
  public TklmKeyStoreRelation searchByAliasAndId(String alias, String keyStoreId) throws TklmDataStoreException {
    return null;
  }

  /**
   * Counts rows by stepping through the result set instead of asking the database for a count, so
   * the time taken grows with the number of matches; three rows with alias "k1" in different
   * keystores give 3, and a null alias gives 0 without querying.
   */
  public int getCountByAlias(String keyAlias) throws TklmDataStoreException {
    String methodName = "getCountByAlias(String)";
    debug.entry("klmstoreapi", CLASS_NAME, "getCountByAlias(String)");
    if (keyAlias == null){
      debug.exit("klmstoreapi", CLASS_NAME, "getCountByAlias(String)", "keyAlias is null;returning 0");
      return 0;     
    }
    NamedParameters np = new NamedParameters();
    np.addParam(COLUMN_ALIAS, keyAlias);
    Search search = new Search();
    int count = 0;
    ResultSet rs = search.searchByANDFilter(TABLE_NAME, "", np);
    try {
      while (rs.next()) {
        count++;
      }
    } catch (SQLException sqlException) {
      // SQL errors go to the shared handler, and the finally block below still closes the result
      // set.
      Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName, sqlException);
    } finally {
      // Errors from close are swallowed, so a failed close neither replaces the count nor hides an
      // exception already thrown.
      try {
        if (rs != null) {
          rs.close();
        }
      } catch (SQLException e) {
      }
      rs = null;
    }
    debug.exit("klmstoreapi", CLASS_NAME, "getCountByAlias(String)", "count="+count);
    return count;
  }

  /**
   * Answers whether any row in any keystore uses this alias, stopping at the first match; a null
   * alias gives false without querying.
   */
  public boolean checkAliasExists(String keyAlias) throws TklmDataStoreException {
    String methodName = "checkAliasExists(String)";
    debug.entry("klmstoreapi", CLASS_NAME, "checkAliasExists(String)");
    if (keyAlias == null){
      debug.exit("klmstoreapi", CLASS_NAME, "checkAliasExists(String)", "keyAlias is null;returning 0");
      return false;     
    }
    NamedParameters np = new NamedParameters();
    np.addParam(COLUMN_ALIAS, keyAlias);
    Search search = new Search();
    ResultSet rs = search.searchByANDFilter(TABLE_NAME, "", np);
    try {
      // Returning from inside the try still runs the finally block, so the result set is closed on
      // the true path as well.
      if (rs.next()) {
        return true;
      }
    } catch (SQLException sqlException) {
      Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName, sqlException);
    } finally {
      try {
        if (rs != null) {
          rs.close();
        }
      } catch (SQLException e) {
      }
      rs = null;
    }
    debug.exit("klmstoreapi", CLASS_NAME, "checkAliasExists(String)");
    return false;
  }
}
