package com.ibm.tklm.server.db.daokmip;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.cert.Subject;
import com.ibm.tklm.server.db.dao.TklmEntity;

/**
 * DAO Entity class. Provides the create and lookup methods for the certificate subject alternative names.
 *
 */
public class CertSubjectAltNameEntity extends TklmEntity {
	
	public static final String TABLE_NAME = "KMT_KMIP_ATTR_CERTSUBJECT";
	public static final String COLUMN_INDEX = "INDEX_ID";
	public static final String COLUMN_ATTR_ALTERNATIVE_NAME = "ALTERNATIVE_NAME";
	public static final String COLUMN_MANAGED_OBJECT_UUID = "CERT_UUID";
	
    private static final String CLASS_NAME = CertSubjectAltNameEntity.class.getName();
    private final KMSDebug debug = KMSDebug.getDebug();

	private static CertSubjectAltNameEntity theInstance = null;
    
    private CertSubjectAltNameEntity() {
    }
    
    /**
     * There is no synchronization, so a first call racing on two threads can create two instances.
     * Both behave the same because the instance holds no state.
     */
    public static CertSubjectAltNameEntity getInstance() {
        if (theInstance == null) {
            theInstance = new CertSubjectAltNameEntity();
        }
        return theInstance;
    }
   
	/**
	 * Do the stuff to create the KMIP attribute values.
	 * @param objectUuid uuid for the managed object that is being attributed.
	 * @param subject object containing the list of subject alternate names values to persist.
	 * @return the Subject, or null if subject is null.
	 * @throws TklmDataStoreException for general database errors.
	 */
    public Subject create(String objectUuid, Subject subject) throws TklmDataStoreException {
    	final String methodName = "create(String, Subject)";

        debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[]{objectUuid, subject});
        Subject newSubject = CertSubjectAltNameFactory.getInstance().create(objectUuid, subject);
		debug.exit("klmstoreapi", CLASS_NAME, methodName, newSubject);
		return newSubject;
    }
    

	/**
	 * Looks up the subject alternative names for the given object.
	 * @param objectUuid for the retrieval.
	 * @return a Subject holding the alternative names.
	 * @throws TklmDataStoreException for general database errors.
	 */
    public Subject lookup(String objectUuid) throws TklmDataStoreException {
        final String methodName = "lookup(String)";

        debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[]{objectUuid});
        Subject subject = CertSubjectAltNameSearch.getInstance().lookup(objectUuid);
        debug.exit("klmstoreapi", CLASS_NAME, methodName, subject);
        return subject;
    }
}
