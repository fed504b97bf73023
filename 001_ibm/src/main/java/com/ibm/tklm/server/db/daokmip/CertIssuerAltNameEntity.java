package com.ibm.tklm.server.db.daokmip;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.cert.Issuer;
import com.ibm.tklm.server.db.dao.TklmEntity;

/**
 * DAO Entity class. Provides the create and lookup methods for the certificate issuer alternative names.
 *
 */
public class CertIssuerAltNameEntity extends TklmEntity {
	
	public static final String TABLE_NAME = "KMT_KMIP_ATTR_CERTISSUER";
	public static final String COLUMN_INDEX = "INDEX_ID";
	public static final String COLUMN_ATTR_ALTERNATIVE_NAME = "ALTERNATIVE_NAME";
	public static final String COLUMN_MANAGED_OBJECT_UUID = "CERT_UUID";
	
    private static final String CLASS_NAME = CertIssuerAltNameEntity.class.getName();
    private final KMSDebug debug = KMSDebug.getDebug();

	private static CertIssuerAltNameEntity theInstance = null;
    
    private CertIssuerAltNameEntity() {
    }
    
    /**
     * There is no synchronization, so a first call racing on two threads can create two instances.
     * Both behave the same because the instance holds no state.
     */
    public static CertIssuerAltNameEntity getInstance() {
        if (theInstance == null) {
            theInstance = new CertIssuerAltNameEntity();
        }
        return theInstance;
    }
   
	/**
	 * Do the stuff to create the KMIP attribute values.
	 * @param objectUuid uuid for the managed object that is being attributed.
	 * @param issuer the Issuer holding the alternative names to persist.
	 * @return the Issuer, or null if issuer is null.
	 * @throws TklmDataStoreException for general database errors.
	 */
    public Issuer create(String objectUuid, Issuer issuer) throws TklmDataStoreException {
    	final String methodName = "create(String, Issuer)";

        debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[]{objectUuid, issuer});
        Issuer newIssuer = CertIssuerAltNameFactory.getInstance().create(objectUuid, issuer);
		debug.exit("klmstoreapi", CLASS_NAME, methodName, newIssuer);
		return newIssuer;
    }
    

	/**
	 * Looks up the issuer alternative names for the given object.
	 * @param objectUuid for the retrieval.
	 * @return an Issuer holding the alternative names.
	 * @throws TklmDataStoreException for general database errors.
	 */
    public Issuer lookup(String objectUuid) throws TklmDataStoreException {
        final String methodName = "lookup(String)";

        debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[]{objectUuid});
        Issuer issuer = CertIssuerAltNameSearch.getInstance().lookup(objectUuid);
        debug.exit("klmstoreapi", CLASS_NAME, methodName, issuer);
        return issuer;
    }
}
