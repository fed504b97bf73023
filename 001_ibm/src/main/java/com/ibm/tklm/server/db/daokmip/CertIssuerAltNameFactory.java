/*
 * Stores a certificate issuer's alternative names as rows of KMT_KMIP_ATTR_CERTISSUER, one row per
 * name, keyed by the managed object uuid and a position index. CertIssuerAltNameEntity.create
 * delegates here and supplies the table and column names through its constants.
 * CertIssuerAltNameSearch reads the rows back ordered by INDEX_ID ascending, so the stored order
 * matches the list order.
 */
package com.ibm.tklm.server.db.daokmip;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.kmip.IndexedAttributeValue;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.cert.Issuer;
import com.ibm.tklm.server.db.dao.jdbc.Insert;
import com.ibm.tklm.server.db.dao.jdbc.NamedParameters;

import java.util.Iterator;

class CertIssuerAltNameFactory {
	private static CertIssuerAltNameFactory factory = null;
	private static final String className = CertIssuerAltNameFactory.class.getName();
	private final KMSDebug debug = KMSDebug.getDebug();
	
	public static CertIssuerAltNameFactory getInstance() {
		if (factory == null) {
			factory = new CertIssuerAltNameFactory();
		}
		return factory;
	}

	/**
	 * <p>
	 * Creates the provided list of issuer alternate names (KMT_KMIP_ATTR_CERTISSUER table rows).
	 * <p>
	 * @param objectUuid the uuid.
	 * @param issuer the Issuer object containing the list of IndexedAttributeValues to insert.
	 * @return the Issuer, or null if issuer is null
	 * @throws TklmDataStoreException
	 */
	Issuer create(String objectUuid, Issuer issuer) throws TklmDataStoreException {
	    final String methodName = "create(String, Issuer)";

	    if (issuer == null) {
			return null;
		}

		debug.entry("klmstoreapi", className, methodName, new Object[]{objectUuid, issuer.toString()});
		Iterator<IndexedAttributeValue> iter = issuer.getIterator();
		// Numbering restarts at 0 on every call and does not consult rows already stored for the
		// uuid; names a, b, c get INDEX_ID 0, 1 and 2.
		int selectedIndex = 0;
    	// The indexed iterator only acts as a gate: if it is empty nothing is inserted, even when
    	// the value holds alternative names, which are read from getIssuerANs instead.
    	if (iter.hasNext()) {
	        NamedParameters np = new NamedParameters();
	        np.addParam(CertIssuerAltNameEntity.COLUMN_MANAGED_OBJECT_UUID, objectUuid);
	        Issuer.IssuerValue issuerValue = (Issuer.IssuerValue) (Object) issuer.getValue();
			Iterator<String> altNamesIte = issuerValue.getIssuerANs().iterator();
			while (altNamesIte.hasNext()) {
				String altName = altNamesIte.next();
		        np.addParam(CertIssuerAltNameEntity.COLUMN_ATTR_ALTERNATIVE_NAME, altName);
		        np.addParam(CertIssuerAltNameEntity.COLUMN_INDEX, selectedIndex++);
		        Insert insert = new Insert();
		        insert.execute(CertIssuerAltNameEntity.TABLE_NAME, "", np);
			}
		}
		debug.exit("klmstoreapi", className, methodName, (issuer == null ? null : issuer.toString()));
		 // The caller's issuer is returned as given; the assigned indexes are not written back
		 // into it.
		 return issuer;
	}	
}
