/*
 * Stores each entry of a KMIP Name as one row of KMT_KMIP_GLOBAL_NAMES for a managed object, and
 * returns a Name rebuilt from what was stored. For every entry, create gets a fresh name UUID from
 * UUIDFactory and inserts the row. It then asks NameInstanceFactory for the index paired with that
 * name UUID and uses that index in the response. A unique-constraint failure on insert becomes a
 * DuplicateNameException, and callers reach the class through one lazily made shared instance.
 */
package com.ibm.tklm.server.db.daokmip;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.exception.db.dao.DuplicateNameException;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.kmip.IndexedAttributeValue;
import com.ibm.tklm.common.vobjects.kmip.attributes.Name;
import com.ibm.tklm.server.db.dao.jdbc.Insert;
import com.ibm.tklm.server.db.dao.jdbc.NamedParameters;
import com.ibm.tklm.server.db.dao.jdbc.UUIDFactory;

import java.sql.SQLException;
import java.util.Iterator;

class ObjectNameFactory {
	private static ObjectNameFactory factory = null;
	private static final String className = ObjectNameFactory.class.getName();
	private final KMSDebug debug = KMSDebug.getDebug();

	public static ObjectNameFactory getInstance() {
		if (factory == null) {
			factory = new ObjectNameFactory();
		}
		return factory;
	}

	/**
	 * Returns null for a null name, before any logging. The response keeps each entry's NameValue
	 * but takes its index from NameInstanceFactory, not from the incoming entry.
	 */
	Name create(String objectUuid, Name name) throws TklmDataStoreException {
		final String methodName = "create(Name)";
		if (name == null) {
			return null;
		}
		debug.entry("klmstoreapi", className, methodName, new Object[] { name.toString() });

		Name response = new Name();
		Insert insert = new Insert();
		Iterator<IndexedAttributeValue> iter = name.getIterator();
		while (iter.hasNext()) {
			IndexedAttributeValue iav = iter.next();
			Name.NameValue nv = (Name.NameValue) iav.getAVI();
			NamedParameters np = new NamedParameters();
			np.addParam("MANAGED_OBJECT_UUID", objectUuid);
			np.addParam("VERSION", 0);
			String nameUuid = null;
			try {
				nameUuid = UUIDFactory.getInstance().createUUID("K_NAME");
			} catch (KLMException ex) {
				// A UUID failure is rethrown as a data store exception that keeps only the
				// original message.
				throw new TklmDataStoreException(ex.getMessage());
			}
			np.addParam("NAME_UUID", nameUuid);
			np.addParam("NAME_VALUE", nv.getName());
			// The type is stored as its zero-based ordinal, the same form ObjectNameSearch filters
			// on and reads back.
			np.addParam("NAME_TYPE", nv.getType().ordinal());
			try {
				insert.execute("KMT_KMIP_GLOBAL_NAMES", "", np);
			} catch (TklmDataStoreException e) {
				Throwable t = e.getCause();
				// A failure without an SQLException cause is rethrown as it is.
				if (t != null && t instanceof SQLException) {
					SQLException sqlException = (SQLException) t;
					String sqlState = sqlException.getSQLState();
					// SQL state of a unique constraint violation
					if ("23505".equals(sqlState)) {
						// The duplicate exception carries the entry's type name and name value,
						// and is thrown in place of the original exception.
						DuplicateNameException dne = new DuplicateNameException();
						dne.setObjectType(nv.getType().name());
						dne.setObjectName(nv.getName());
						e = dne;
					}
				}
				throw e;
			}
			int selectedIndex = NameInstanceFactory.getInstance().create(objectUuid, nameUuid);
			response.addEntry(new IndexedAttributeValue(selectedIndex, nv));
		}

		debug.exit("klmstoreapi", className, methodName, response == null ? null : response.toString());
		return response;
	}
}
