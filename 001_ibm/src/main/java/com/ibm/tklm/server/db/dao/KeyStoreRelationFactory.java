package com.ibm.tklm.server.db.dao;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.util.EncryptionException;
import com.ibm.tklm.common.util.EncryptionManager;
import com.ibm.tklm.common.vobjects.KLMDeviceType;
import com.ibm.tklm.server.db.dao.jdbc.Insert;
import com.ibm.tklm.server.db.dao.jdbc.NamedParameters;
import com.ibm.tklm.server.db.vobjects.TklmKeyStoreRelation;

/**
 * Factory class for KeyStoreRelation entities.
 *
 */
class KeyStoreRelationFactory {
  private static KeyStoreRelationFactory factory = null;
  private static final String CLASS_NAME = KeyStoreRelationFactory.class.getName();
  private final KMSDebug debug = KMSDebug.getDebug();

  /**
   * Lazily created without synchronization; concurrent first calls may build separate instances,
   * which hold no per-call state.
   */
  public static KeyStoreRelationFactory getInstance() {
    if (factory == null) {
      factory = new KeyStoreRelationFactory();
    }
    return factory;
  }

  /**
   * This method takes as input an instance of TklmKeyStoreRelation and adds a
   * new row using the data from that object. The input object is then
   * returned to the caller.
   * 
   * @param tklmKeyStoreRelation
   * @return
   * @throws TklmDataStoreException
   */
  public TklmKeyStoreRelation create(
      TklmKeyStoreRelation tklmKeyStoreRelation) throws TklmDataStoreException {
    String methodName = "create(tklmKeyStoreRelation)";
    debug.entry("klmstoreapi", CLASS_NAME,
        "create(tklmKeyStoreRelation)",
        new Object[] { tklmKeyStoreRelation });
    Insert insert = new Insert();
    NamedParameters params = getNamedParametersMap(tklmKeyStoreRelation);
    // The same object passed in is returned; the insert adds nothing to it, such as generated
    // keys.
    insert.execute(KeyStoreRelation.TABLE_NAME, "", params);
    debug.exit("klmstoreapi", CLASS_NAME,
        "create(tklmKeyStoreRelation)", tklmKeyStoreRelation);
    return tklmKeyStoreRelation;
  }

  /**
   * This method builds the NamedParameters for a row of the KMT_KEYSTR_RN
   * table from the given tklmKeyStoreRelation. The password is stored
   * encrypted and a missing device type is replaced by the unknown type.
   * 
   * @param tklmKeyStoreRelation
   * @return
   * @throws TklmDataStoreException
   */
  private NamedParameters getNamedParametersMap(
      TklmKeyStoreRelation tklmKeyStoreRelation) throws TklmDataStoreException {
    String methodName = "getNamedParametersMap(tklmKeyStoreRelation)";
    debug.entry("klmstoreapi", CLASS_NAME,
        "getNamedParametersMap(tklmKeyStoreRelation)",
        new Object[] { tklmKeyStoreRelation });
    NamedParameters np = new NamedParameters();
    np.addParam(KeyStoreRelation.COLUMN_KEYGUID, tklmKeyStoreRelation.getUuid());
    np.addParam(KeyStoreRelation.COLUMN_KEYSTOREID, tklmKeyStoreRelation
        .getKeyStoreId());
    np.addParam(KeyStoreRelation.COLUMN_ALIAS, tklmKeyStoreRelation.getAlias());
    String pwd = tklmKeyStoreRelation.getPassword();
    // A null password adds no KEYPASSWORD column, leaving the column to the table default; a
    // non-null one is stored only encrypted.
    if (pwd != null) {
      String encrypted = null;
      try {
        encrypted = EncryptionManager.getInstance().encrypt(pwd);
      } catch (EncryptionException e) {
        debug.trace("klmstoreapi", CLASS_NAME,
            "getNamedParametersMap(tklmKeyStoreRelation)", e);
        throw new TklmDataStoreException(e);
      }
      np.addParam(KeyStoreRelation.COLUMN_KEYPASSWORD, encrypted);
    }
    int deviceType = tklmKeyStoreRelation.getDeviceType();
    // -1 marks an unset device type and is stored as the ordinal of UNKNOWN, so the column always
    // gets a value.
    if (deviceType == -1) {
      deviceType = KLMDeviceType.DefaultDeviceType.UNKNOWN.ordinal();
    }
    np.addParam(KeyStoreRelation.COLUMN_DEVICE_TYPE,deviceType);
    debug.exit("klmstoreapi", CLASS_NAME,
        "getNamedParametersMap(tklmKeyStoreRelation)", np);
    return np;
  }
}
