/*
 * Inserts a new secret data row into KMT_KMIP_OBJECT_SECRET_DATA, then its multivalued attribute
 * rows, and returns the same object with its UUID and version 0 set. register gathers format,
 * UUID, type, alias, keystore ID, previous state, the encrypted key password, version and the
 * shared single-valued attributes into one NamedParameters set for a single Insert. A UUID is
 * generated only when the object has none. The UUID goes onto the object after the main insert and
 * before the attribute rows are written.
 */
package com.ibm.tklm.server.db.daokmip;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.util.EncryptionException;
import com.ibm.tklm.common.util.EncryptionManager;
import com.ibm.tklm.common.vobjects.kmip.SecretData;
import com.ibm.tklm.common.vobjects.kmip.enums.KeyFormat;
import com.ibm.tklm.server.db.dao.jdbc.Insert;
import com.ibm.tklm.server.db.dao.jdbc.NamedParameters;
import com.ibm.tklm.server.db.dao.jdbc.UUIDFactory;

import java.util.Arrays;

class KmipSecretDataFactory {

    private static KmipSecretDataFactory factory = null;
    private static final String className = KmipSecretDataFactory.class.getName();
    private final KMSDebug debug = KMSDebug.getDebug();

    public static KmipSecretDataFactory getInstance() {
        if (factory == null) {
            factory = new KmipSecretDataFactory();
        }
        return factory;
    }

    SecretData register(SecretData secretData) throws TklmDataStoreException {
        final String methodName = "register(SecretData)";
        // A null object writes nothing and returns null, before any entry trace.
        if (secretData == null) {
            return null;
        }
        debug.entry("klmstoreapi", className, methodName, new Object[]{secretData});
        final NamedParameters np = new NamedParameters();
        String uuid = secretData.getUUID();

        try {
            if (uuid == null) {
                // The generated UUID is held in a local variable; the object receives it only
                // after the main insert.
                uuid = UUIDFactory.getInstance().createUUID("K_SEC_DATA");
            }
        } catch (KLMException ex) {
            throw new TklmDataStoreException(ex.getMessage());
        }
        
        KeyFormat kf = secretData.getKeyFormat();
        if (kf != null) {
            // The format is stored as the KeyFormat ordinal, so its stored meaning depends on the
            // order of that enum's constants. A null format leaves the column out of the insert.
            np.addParam(KmipSecretDataEntity.COLUMN_FORMAT, kf.ordinal());
        }
        np.addParam(KmipSecretDataEntity.COLUMN_UUID, uuid);
        np.addParam(KmipSecretDataEntity.COLUMN_TYPE, secretData.getType());
        np.addParam(KmipSecretDataEntity.COLUMN_ALIAS, secretData.getAlias());
        np.addParam(KmipSecretDataEntity.COLUMN_KEYSTOREID, secretData.getKeyStoreId());
        // -1 means no previous state
        if (secretData.getPreviousState() != -1) {
        	// Any value other than -1 is stored; -1 leaves PREVSTATE out of the insert.
        	np.addParam(KmipSecretDataEntity.COLUMN_PREVSTATE, secretData.getPreviousState());
        }
		byte[] keyPwd = secretData.getKeyPasswordAsBytes();
        if (keyPwd != null) {
            byte[] encryptedB = null;
            try {
                // If encryption fails, the error is traced and wrapped in a
                // TklmDataStoreException, and nothing is inserted.
                encryptedB = EncryptionManager.getInstance().encrypt(keyPwd);
            } catch (EncryptionException e) {
                debug.trace("klmstoreapi", className, methodName, e);
                throw new TklmDataStoreException(e);
            }
            // erase the key and clear content
            Arrays.fill(keyPwd, (byte) 0);
            // Stored as Base64 text, as the other encrypted passwords are.
            np.addParam(KmipSecretDataEntity.COLUMN_KEYPASSWORD, EncryptionManager.base64Encode(encryptedB));
        }
        int sdVersion = 0; 
        np.addParam(KmipSecretDataEntity.COLUMN_VERSION, sdVersion);
        
        KmipEntityUtils.appendSinglevaluedAttributes(np, secretData);
        Insert insert = new Insert();
        insert.execute(KmipSecretDataEntity.TABLE_NAME, "", np);
        
        // createMultivaluedAttributes is given only the object, so the UUID is set on it first.
        secretData.setUUID(uuid);
        KmipEntityUtils.createMultivaluedAttributes(secretData);
        
        secretData.setUUID(uuid);
        // The object is given the same version 0 that was written to the row.
        secretData.setVersion(sdVersion);
         debug.exit("klmstoreapi", className, methodName, (secretData == null ? null : secretData.toString()));
        
        return secretData;
    }

}
