package com.ibm.tklm.server.db.dao;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.KLMKey;
import com.ibm.tklm.common.vobjects.kmip.attributes.ObjectType;
import com.ibm.tklm.server.db.DataStoreConfig;
import com.ibm.tklm.server.db.daokmip.KMIPSQLFactory;

import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class KeyMetaDataSQLFactory {

    private static final String CLASS_NAME = KeyMetaDataSQLFactory.class.getName();
    /**
     * This is the DataStoreConfig key under which the base key-store select query is held.
     */
    private static final String QUERY_KS_SELECT = "key.query.KeyStoreSelect";
    
    private final KMSDebug debug =KMSDebug.getDebug();
    
    private static KeyMetaDataSQLFactory factory = null;
    private Map<String, String> searchSqlMap = null;

    private KeyMetaDataSQLFactory() {
    	this.searchSqlMap = new HashMap<String, String>();
    }

    public static KeyMetaDataSQLFactory getInstance() {
        if (factory == null) {
            factory = new KeyMetaDataSQLFactory();
        }
        return factory;
    }

    
    
   
    /**
	 * Builds the configured key store select query with the given filter appended.
	 * @return sql query (as string)
	 * @exception TklmDataStoreException
	 */
	 public String generateSQL(String filter) throws TklmDataStoreException {
		 String methodName = "generateQueryKeysSQLnRows( datastoreprops)";
	     this.debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[]{filter});
	    
	     String sql = getSQL(QUERY_KS_SELECT);
	     // The filter is appended with no separator, so it must bring its own leading space and
	     // keyword; for example, " WHERE T1.LENGTH=256" follows the base query directly.
	     sql = sql + filter;
	     this.debug.exit("klmstoreapi", CLASS_NAME, methodName, sql);
	     return sql;
	}
	
	 private String getSQL(String queryKey) throws TklmDataStoreException {

		 // Casts the configured value to String, so a non-String entry throws ClassCastException.
		 return (String) DataStoreConfig.getInstance().get(queryKey);
	 }

	// Doubles single quotes so a value cannot end the SQL string literal
	private static String escape(String value) {
		// For example, O'Brien becomes O''Brien.
		return value.replace("'", "''");
	}
    
    
	/**
	 * Returns an empty string when no template field is set, leaving the caller to decide whether
	 * to add WHERE. Unset means null for objects, -1 for length and pending, and any negative
	 * number for version.
	 */
	public String generateSearchByTemplateFilterSQL(KLMKey searchTemplate, boolean appendRelationTableFilter) {
		StringBuffer buff = new StringBuffer();
		String uuid = searchTemplate.getUUID();

		// A UUID names a single key, so it forms the whole filter and every other template field
		// is ignored.
		if (uuid != null) {
			buff.append("T1.UUID='" + escape(uuid) + "'");
			return buff.toString();
		}

		// The T2 and T3 clauses are added only on request, for queries that join those tables.
		if (appendRelationTableFilter) {
			String keyStoreName = searchTemplate.getKeyStoreName();
			if (keyStoreName != null) {
				// AND is added only when a clause already precedes it, so the fragment never
				// starts with AND.
				if (buff.length() > 0) {
					buff.append(" AND ");
				}
				buff.append("T2.KEYSTORENAME"
						+ "='" + escape(keyStoreName) + "'");
			}

			String alias = searchTemplate.getAlias();
			if (alias != null) {
				// The alias is lowercased to match aliases, which create saves in lowercase.
				alias = alias.toLowerCase();
				if (buff.length() > 0) {
					buff.append(" AND ");
				}
				buff.append("T3.ALIAS='" + escape(alias)
						+ "'");
			}
		}

		String type = searchTemplate.getType();
		if (type != null) {
			String operator = null;
			// A % anywhere in the value switches to LIKE; for example, type AES% with length 256
			// gives T1.TYPE LIKE 'AES%' AND T1.LENGTH=256.
			if (type.contains("%")) {
				operator = " LIKE ";
			} else {
				operator = " = ";
			}
			if (buff.length() > 0) {
				buff.append(" AND ");
			}
			buff.append("T1.TYPE" + operator + "'" + escape(type)
					+ "'");
		}

		String descr = searchTemplate.getDescription();
		if (descr != null) {
			String operator = null;
			if (descr.contains("%")) {
				operator = " LIKE ";
			} else {
				operator = " = ";
			}
			if (buff.length() > 0) {
				buff.append(" AND ");
			}
			buff.append("T1.DESCRIPTION" + operator + "'"
					+ escape(descr) + "'");
		}

		String algorithm = searchTemplate.getAlgorithm();
		if (algorithm != null) {
			String operator = null;
			if (algorithm.contains("%")) {
				operator = " LIKE ";
			} else {
				operator = " = ";
			}
			if (buff.length() > 0) {
				buff.append(" AND ");
			}
			buff.append("T1.ALGORITHM" + operator + "'"
					+ escape(algorithm) + "'");
		}

		int length = searchTemplate.getLength();
		if (length > -1) {
			if (buff.length() > 0) {
				buff.append(" AND ");
			}
			buff.append("T1.LENGTH=" + length);
		}

		Date creationDate = searchTemplate.getInitialDate();
		if (creationDate != null) {
			// Each date becomes a Timestamp literal in yyyy-mm-dd hh:mm:ss.fffffffff form and must
			// match exactly, not by range.
			Timestamp ts = new Timestamp(creationDate.getTime());
			if (buff.length() > 0) {
				buff.append(" AND ");
			}
			buff.append("T1.CREATIONDATE='" + ts + "'");
		}

		Date expirationDate = searchTemplate.getDeactivationDate();
		if (expirationDate != null) {
			Timestamp ts = new Timestamp(expirationDate.getTime());
			if (buff.length() > 0) {
				buff.append(" AND ");
			}
			buff.append("T1.EXPIRATIONDATE='" + ts
					+ "'");
		}

		Date destroyDate = searchTemplate.getDestroyDate();
		if (destroyDate != null) {
			Timestamp ts = new Timestamp(destroyDate.getTime());
			if (buff.length() > 0) {
				buff.append(" AND ");
			}
			buff.append("T1.DESTROYDATE='" + ts + "'");
		}

		Date compromisedDate = searchTemplate.getCompromiseDate();
		if (compromisedDate != null) {
			Timestamp ts = new Timestamp(compromisedDate.getTime());
			if (buff.length() > 0) {
				buff.append(" AND ");
			}
			buff.append("T1.COMPROMISEDATE='" + ts
					+ "'");
		}

		Date archiveDate = searchTemplate.getArchiveDate();
		if (archiveDate != null) {
			Timestamp ts = new Timestamp(archiveDate.getTime());
			if (buff.length() > 0) {
				buff.append(" AND ");
			}
			buff.append("T1.ARCHIVETIME='" + ts + "'");
		}

		Date activationDate = searchTemplate.getActivationDate();
		if (activationDate != null) {
			Timestamp ts = new Timestamp(activationDate.getTime());
			if (buff.length() > 0) {
				buff.append(" AND ");
			}
			buff.append("T1.ACTIVATIONDATE='" + ts
					+ "'");
		}

		String owner = searchTemplate.getOwner();
		if (owner != null) {
			String operator = null;
			if (owner.contains("%")) {
				operator = " LIKE ";
			} else {
				operator = " = ";
			}
			if (buff.length() > 0) {
				buff.append(" AND ");
			}
			buff.append("T1.OWNER" + operator + "'" + escape(owner)
					+ "'");
		}

		int pending = searchTemplate.getPending();
		if (pending > -1) {
			if (buff.length() > 0) {
				buff.append(" AND ");
			}
			// Any pending value of 0 or more adds the same two conditions: the PENDING flag and
			// the KMIP pending-state test for symmetric keys on T1.
			buff.append("T1.PENDING = 1"); // true
			String sqlKeyState = KMIPSQLFactory.generatePendingSQL("T1", ObjectType.ObjectTypes.SYMMETRIC_KEY);
			buff.append(" AND " + sqlKeyState);
		}

		byte[] hashValue = searchTemplate.getHashValue();
		if (hashValue != null) {
			if (buff.length() > 0) {
				buff.append(" AND ");
			}
			// The hash is a bind placeholder, so whoever runs this SQL must bind the byte array as
			// a statement parameter.
			buff.append("T1.HASHVALUE=?");
		}

		int version = searchTemplate.getVersion();
		// Version 0 is a valid filter value; only negative versions are treated as unset.
		if (version >= 0) {
			if (buff.length() > 0) {
				buff.append(" AND ");
			}

			buff.append("T1.VERSION=" + version);
		}

		return buff.toString();
	}
}
