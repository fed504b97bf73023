/*
 * Rewrites the device type and alias of relation rows matched on certificate UUID and keystore id.
 * getInstance lazily creates one shared instance.
 */
package com.ibm.tklm.server.db.dao;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.server.db.dao.jdbc.NamedParameters;
import com.ibm.tklm.server.db.dao.jdbc.Update;
import com.ibm.tklm.server.db.vobjects.TklmCertStoreRelation;

class CertStoreRelationUpdate {
	
    private KMSDebug debug = KMSDebug.getDebug();
    public static final String CLASS_NAME = CertStoreRelationUpdate.class.getName();
	private static CertStoreRelationUpdate theInstance = null;
    /**
     * Constructor
     */
	private CertStoreRelationUpdate(){
	}

	public static CertStoreRelationUpdate getInstance(){
		if (theInstance == null) {
			theInstance = new CertStoreRelationUpdate();
		}
		return theInstance;
	}

	public boolean update(TklmCertStoreRelation csr) throws TklmDataStoreException{

        String methodName = "update(keyStoreUuid, keyAlias, newDeviceType)";

        debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[] { csr });

		if (csr == null) {
			debug.exit("klmstoreapi", CLASS_NAME, methodName, "Null parameter");
			return false;
		}

        String certUuid = csr.getUuid();
        String certAlias = csr.getAlias();
        String keyStoreId = csr.getKeyStoreId();
        // Written as given: unlike CertStoreRelationFactory, -1 is not mapped to the UNKNOWN
        // ordinal here.
        int newDeviceType = csr.getDeviceType();

		// Alias is in the SET values and not the filter, so a relation can be renamed within its
		// keystore.
		NamedParameters filterParams = new NamedParameters();
		filterParams.addParam(CertStoreRelation.COLUMN_CERTID, certUuid);
		filterParams.addParam(CertStoreRelation.COLUMN_KEYSTOREID, keyStoreId);

		NamedParameters updateParams = new NamedParameters();
		updateParams.addParam(CertStoreRelation.COLUMN_DEVICE_TYPE, newDeviceType);
        updateParams.addParam(CertStoreRelation.COLUMN_ALIAS, certAlias);
        
		Update update = new Update();
		// The result of execute is not read, so true is returned whenever it finishes without
		// throwing, even if no row matched.
		update.execute(CertStoreRelation.TABLE_NAME, "", updateParams, filterParams);

        debug.exit("klmstoreapi", CLASS_NAME, methodName);

        return true;
	}

}
