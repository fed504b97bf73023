/*
 * Stores a certificate subject's alternative names as rows of KMT_KMIP_ATTR_CERTSUBJECT, one row
 * per name, keyed by the managed object uuid and a position index. CertSubjectAltNameEntity.create
 * delegates here and supplies the table and column names through its constants.
 * CertSubjectAltNameSearch later rebuilds the list by reading those rows sorted on INDEX_ID
 * ascending, so insertion order is the order returned.
 */
package com.ibm.tklm.server.db.daokmip;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.kmip.IndexedAttributeValue;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.cert.Subject;
import com.ibm.tklm.server.db.dao.jdbc.Insert;
import com.ibm.tklm.server.db.dao.jdbc.NamedParameters;

import java.util.Iterator;

class CertSubjectAltNameFactory {
	private static CertSubjectAltNameFactory factory = null;
	private static final String className = CertSubjectAltNameFactory.class.getName();
	private final KMSDebug debug = KMSDebug.getDebug();
	
	public static CertSubjectAltNameFactory getInstance() {
		if (factory == null) {
			factory = new CertSubjectAltNameFactory();
		}
		return factory;
	}

	/**
	 * <p>
	 * Creates the provided list of subject alternate names (KMT_KMIP_ATTR_CERTSUBJECT table rows).
	 * <p>
	 * @param objectUuid the uuid.
	 * @param subject the Subject object containing the list of IndexedAttributeValues to insert.
	 * @return the Subject, or null if subject is null.
	 * @throws TklmDataStoreException
	 */
	Subject create(String objectUuid, Subject subject) throws TklmDataStoreException {
	    final String methodName = "create(String, Subject)";

	    if (subject == null) {
			return null;
		}

		debug.entry("klmstoreapi", className, methodName, new Object[]{objectUuid, subject.toString()});
		Iterator<IndexedAttributeValue> iter = subject.getIterator();
		// Each call numbers from 0 without looking at existing rows for the same uuid; for two
		// names x and y, x is stored at INDEX_ID 0 and y at INDEX_ID 1.
		int selectedIndex = 0;
    	// An empty indexed iterator skips every insert, even when getSubjectANs on the value would
    	// yield names; otherwise only that value's names are written.
    	if (iter.hasNext()) {
	        NamedParameters np = new NamedParameters();
	        np.addParam(CertSubjectAltNameEntity.COLUMN_MANAGED_OBJECT_UUID, objectUuid);
	        Subject.SubjectValue subjectValue = (Subject.SubjectValue) (Object) subject.getValue();
			Iterator<String> altNamesIte = subjectValue.getSubjectANs().iterator();
			while (altNamesIte.hasNext()) {
				String altName = altNamesIte.next();
		        np.addParam(CertSubjectAltNameEntity.COLUMN_ATTR_ALTERNATIVE_NAME, altName);
		        np.addParam(CertSubjectAltNameEntity.COLUMN_INDEX, selectedIndex++);
		        Insert insert = new Insert();
		        insert.execute(CertSubjectAltNameEntity.TABLE_NAME, "", np);
			}
		}
		debug.exit("klmstoreapi", className, methodName, (subject == null ? null : subject.toString()));
		 // The same subject object comes back unchanged, without the indexes that were assigned.
		 return subject;
	}	
}
