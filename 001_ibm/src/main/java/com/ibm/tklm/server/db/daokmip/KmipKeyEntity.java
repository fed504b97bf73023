package com.ibm.tklm.server.db.daokmip;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.KLMKey;
import com.ibm.tklm.common.vobjects.kmip.base.Attribute;
import com.ibm.tklm.server.db.dao.KeyMetaDataEntity;

/**
 * Data-access facade for keys (symmetric, private and public). The key row lives in KMT_KEY and is
 * handled by the key metadata entity; the multi-valued KMIP attributes are handled here, as for
 * certificates.
 */
public class KmipKeyEntity implements KmipEntityInterface {

    private static KmipKeyEntity theInstance = null;
    private static final String CLASS_NAME = KmipKeyEntity.class.getName();
    private final KMSDebug debug = KMSDebug.getDebug();

    private KmipKeyEntity() {
    }

    public static final KmipKeyEntity getInstance() {
        if (theInstance == null) {
            theInstance = new KmipKeyEntity();
        }
        return theInstance;
    }

    /**
     * Null attributes return null. Otherwise a new key is filled from the attributes and stored as
     * create(KLMKey) does.
     */
    public KLMKey create(Attribute[] attrs) throws TklmDataStoreException {
        final String methodName = "create(Attribute[])";
        debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[]{attrs});
        if (attrs == null) {
            return null;
        }
        KLMKey key = new KLMKey();
        key.merge(attrs);
        KLMKey created = create(key);
        debug.exit("klmstoreapi", CLASS_NAME, methodName, created);
        return created;
    }

    public KLMKey create(KLMKey key) throws TklmDataStoreException {
        final String methodName = "create(KLMKey)";
        debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[]{key});
        if (key == null) {
            return null;
        }

        // The main row is written first. The multi-valued attributes are written from the created
        // key, which carries the stored UUID.
        KLMKey created = KeyMetaDataEntity.getInstance().create(key);

        // Create any multi-valued attributes.
        KmipEntityUtils.createMultivaluedAttributes(created);

        debug.exit("klmstoreapi", CLASS_NAME, methodName, created);
        return created;
    }

    /**
     * Null changes or a null UUID return null. The key metadata update writes the main row and the
     * multi-valued attributes; with returnChanged the stored key is read back, otherwise the
     * changes object (carrying the new version) is returned.
     */
    public KLMKey update(KLMKey changes, boolean returnChanged) throws TklmDataStoreException {
        final String methodName = "update(KLMKey, boolean)";
        debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[]{changes, returnChanged});
        if (changes == null || changes.getUUID() == null) {
            return null;
        }

        KeyMetaDataEntity.getInstance().update(changes.getUUID(), changes);

        // With returnChanged the key is read again from the store, so values filled in by the
        // update are included.
        KLMKey updatedObject = returnChanged ? lookupByUuid(changes.getUUID()) : changes;
        debug.exit("klmstoreapi", CLASS_NAME, methodName, updatedObject);
        return updatedObject;
    }

    /**
     * A null key is ignored; removal is left to the key metadata entity.
     */
    public void delete(KLMKey key) throws TklmDataStoreException {
        final String methodName = "delete(KLMKey)";
        debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[]{key});
        if (key == null) {
            return;
        }
        // The key passed in is handed over as is; this method does not check that it exists.
        KeyMetaDataEntity.getInstance().delete(key);
        debug.exit("klmstoreapi", CLASS_NAME, methodName);
    }

    /**
     * An identifierType that is null or not a LOOKUP_TYPE constant falls back to NAME.
     */
    public KLMKey lookup(String identifier, String identifierType) throws TklmDataStoreException {
        LOOKUP_TYPE type = LOOKUP_TYPE.NAME;
        try {
            // valueOf is case-sensitive, so "uuid" falls back to NAME as well. Both a null and an
            // unknown name throw and are caught here.
            type = LOOKUP_TYPE.valueOf(identifierType);
        } catch (Exception e) {
        }
        if (type == LOOKUP_TYPE.NAME) {
            return lookupByName(identifier);
        } else {
            return lookupByUuid(identifier);
        }
    }

    public KLMKey lookupByName(String keyName) throws TklmDataStoreException {
        final String methodName = "lookupByName(String)";
        debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[]{keyName});
        if (keyName == null) {
            return null;
        }
        KLMKey key = null;
        // The name is resolved to a UUID first. A name held by a non-key object gives null rather
        // than another object's row.
        String uuid = lookupUuid(keyName);
        if (uuid != null) {
            key = KeyMetaDataEntity.getInstance().lookup(uuid);
        }
        debug.exit("klmstoreapi", CLASS_NAME, methodName, key);
        return key;
    }

    public KLMKey lookupByUuid(String objectUuid) throws TklmDataStoreException {
        final String methodName = "lookupByUuid(String)";
        debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[]{objectUuid});
        if (objectUuid == null) {
            return null;
        }
        KLMKey key = KeyMetaDataEntity.getInstance().lookup(objectUuid);
        debug.exit("klmstoreapi", CLASS_NAME, methodName, key);
        return key;
    }

    /**
     * The name search covers every object type; a hit counts only when its UUID starts with "KEY".
     */
    public String lookupUuid(String keyName) throws TklmDataStoreException {
        final String methodName = "lookupUuid(String)";
        debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[]{keyName});
        // A null or unknown name is passed to the search as given, and the search's result is
        // used.
        String uuidS = ObjectNameSearch.getInstance().lookupByTextName(keyName);
        // Key UUIDs carry the "KEY" prefix. A certificate or other object holding the same name is
        // therefore not returned.
        if (uuidS != null && !uuidS.startsWith("KEY")) {
            uuidS = null; // only returns keys
        }
        debug.exit("klmstoreapi", CLASS_NAME, methodName, uuidS);
        return uuidS;
    }
}
