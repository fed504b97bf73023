/*
 * Inserts a new opaque object into KMT_KMIP_OBJECT_OPAQUE, then its multivalued attribute rows,
 * and returns the same object with its UUID filled in. register puts every column into one
 * NamedParameters set and runs a single Insert: UUID, version 0, the payload in DATA or LARGE_DATA
 * depending on size, the data type, and the single-valued attributes supplied by KmipEntityUtils.
 * A UUID is generated only when the object has none, and it is stored on the object before the
 * insert.
 */
package com.ibm.tklm.server.db.daokmip;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.kmip.OpaqueObject;
import com.ibm.tklm.server.db.dao.jdbc.Insert;
import com.ibm.tklm.server.db.dao.jdbc.NamedParameters;
import com.ibm.tklm.server.db.dao.jdbc.UUIDFactory;

/**
 * Factory class that stores OpaqueObject data in the database.
 */
public class KmipOpaqueObjectFactory {

    private static KmipOpaqueObjectFactory factory = null;
    private static final String CLASS_NAME = KmipOpaqueObjectFactory.class.getName();
    private final KMSDebug debug = KMSDebug.getDebug();

    
    /**
     * Access the Factory objects.
     * @return
     */
    public static KmipOpaqueObjectFactory getInstance() {
        if (factory == null) {
            factory = new KmipOpaqueObjectFactory();
        }
        return factory;
    }
    
    /**
     * Create OpaqueObject in the database.
     * @param opaqueObject
     * @return
     * @throws TklmDataStoreException
     */
    OpaqueObject register(OpaqueObject opaqueObject) 
            throws TklmDataStoreException {
        final String methodName = "register(OpaqueObject)";
        // A null object writes nothing and returns null, before any entry trace.
        if (opaqueObject == null) {
            return null;
        }
        
        debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[]{opaqueObject});
        final NamedParameters np = new NamedParameters();
        String uuid = opaqueObject.getUUID();

        try {
            if (uuid == null) {
                // The generated UUID goes onto the object right away, so
                // createMultivaluedAttributes, which is given only the object, sees it later.
                uuid = UUIDFactory.getInstance().createUUID("K_OPQ_OBJ");
                opaqueObject.setUUID(uuid);
            }
        } catch (KLMException ex) {
            // Only the message of the UUID failure is kept in the data-store exception.
            throw new TklmDataStoreException(ex.getMessage());
        }

        np.addParam("UUID", uuid);
        
        // Every new opaque object starts at version 0.
        int ooVersion = 0;
        np.addParam(KmipOpaqueObjectEntity.COLUMN_VERSION, ooVersion);
        
        byte[] opqData = opaqueObject.getOpaqueData();
        // data longer than 10000 bytes is stored in the LARGE_DATA column, otherwise in DATA
        final int BLOB_LIMIT = 10000;
        // Exactly one of the two columns gets a value. A 10000-byte payload goes to DATA, and a
        // 10001-byte one goes to LARGE_DATA. The search reads DATA first and falls back to
        // LARGE_DATA.
        if (opqData.length > BLOB_LIMIT) {
			np.addParam(KmipOpaqueObjectEntity.COLUMN_LARGE_DATA, opqData);
        } else {
			np.addParam(KmipOpaqueObjectEntity.COLUMN_DATA, opqData);
        }

        // The opaque data type is stored as a plain int taken from the boxed value.
        np.addParam(KmipOpaqueObjectEntity.COLUMN_OPAQUE_DATA_TYPE, opaqueObject.getOpaqueDataType().intValue());

        KmipEntityUtils.appendSinglevaluedAttributes(np, opaqueObject);
        Insert insert = new Insert();
        insert.execute(KmipOpaqueObjectEntity.TABLE_NAME, "", np);
        
        // Runs only after the main row has been inserted.
        KmipEntityUtils.createMultivaluedAttributes(opaqueObject);
        
        debug.exit("klmstoreapi", CLASS_NAME, methodName, (opaqueObject == null ? null : opaqueObject.toString()));
        
        return opaqueObject;
    }

}
