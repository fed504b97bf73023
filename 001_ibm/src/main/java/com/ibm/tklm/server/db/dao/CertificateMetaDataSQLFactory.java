package com.ibm.tklm.server.db.dao;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.KLMCertificate;
import com.ibm.tklm.server.db.DataStoreConfig;

import java.sql.Timestamp;
import java.util.Collection;
import java.util.Date;

/**
 * Builds the certificate queries: the configured key store select (aliases T1 = KMT_CERT,
 * T2 = KMT_KEYSTR, T3 = KMT_CERTSTR_RN, T4 = KMT_DEVICE_TYPE) with filters appended, and the
 * filters a certificate template gives.
 */
public class CertificateMetaDataSQLFactory {

	private static final String CLASS_NAME = CertificateMetaDataSQLFactory.class.getName();
	private static final String QUERY_KS_SELECT = "cert.query.KeyStoreSelect";

	/** Aliases of the certificates that have a private key under the same alias. */
	private static final String CERTS_WITH_PRIVATE_KEY_SQL = "SELECT DISTINCT C.ALIAS AS ALIAS FROM KMT_CERTSTR_RN C, KMT_KEYSTR_RN K, KMT_KEY T"
			+ " WHERE C.ALIAS = K.ALIAS AND K.UUID = T.UUID AND T.TYPE = 'PRIVATE_KEY' AND T.DESTROYDATE IS NULL";

	private final KMSDebug debug = KMSDebug.getDebug();

	private static CertificateMetaDataSQLFactory factory = null;

	private CertificateMetaDataSQLFactory() {
	}

	/**
	 * The instance is created on the first call and then shared by every caller.
	 */
	public static CertificateMetaDataSQLFactory getInstance() {
		if (factory == null) {
			factory = new CertificateMetaDataSQLFactory();
		}
		return factory;
	}

	/**
	 * The configured key store select query with the given filter appended.
	 */
	public String generateSQL(String filter) throws TklmDataStoreException {
		String methodName = "generateSQL(String)";
		this.debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[] { filter });
		// The filter is appended as given, with no separator. The caller supplies any leading
		// WHERE or AND the configured query needs.
		String sql = getSQL(QUERY_KS_SELECT) + filter;
		this.debug.exit("klmstoreapi", CLASS_NAME, methodName, sql);
		return sql;
	}

	public String getSQL(String queryKey) throws TklmDataStoreException {
		// The SQL text comes from DataStoreConfig under the given key, for example
		// cert.query.KeyStoreSelect.
		return (String) DataStoreConfig.getInstance().get(queryKey);
	}

	/**
	 * The query for the aliases of certificates with a private key, limited to the given aliases
	 * (one parameter each) unless aliases is null.
	 */
	public String generateSearchCertsWithPrivateKeySQL(Collection<String> aliases) {
		StringBuffer buff = new StringBuffer(CERTS_WITH_PRIVATE_KEY_SQL);
		if (aliases != null) {
			// An empty collection adds a condition that matches nothing instead of an empty IN
			// list. Three aliases give " AND C.ALIAS IN (?,?,?)", and the caller binds one value
			// per marker in iteration order.
			if (aliases.isEmpty()) {
				buff.append(" AND 1 = 0");
			} else {
				buff.append(" AND C.ALIAS IN (");
				for (int i = 0; i < aliases.size(); i++) {
					buff.append(i == 0 ? "?" : ",?");
				}
				buff.append(")");
			}
		}
		return buff.toString();
	}

	// Doubles single quotes so a value cannot end the SQL string literal
	private static String escape(String value) {
		return value.replace("'", "''");
	}

	private static void and(StringBuffer buff, String condition) {
		// The first condition gets no leading AND, so the result can follow WHERE directly. An
		// empty buffer means no condition was added yet.
		if (buff.length() > 0) {
			buff.append(" AND ");
		}
		buff.append(condition);
	}

	private static void match(StringBuffer buff, String column, String value) {
		if (value != null) {
			// A value containing % is matched with LIKE, so % acts as a wildcard; any other value
			// must match exactly. "CN=a%" gives T1.SUBJECTNAME LIKE 'CN=a%'.
			String operator = value.contains("%") ? " LIKE " : " = ";
			and(buff, column + operator + "'" + escape(value) + "'");
		}
	}

	private static void date(StringBuffer buff, String column, Date value) {
		if (value != null) {
			// The literal is the date's Timestamp text (yyyy-mm-dd hh:mm:ss.fffffffff). The column
			// must equal it exactly, down to the millisecond.
			and(buff, column + "='" + new Timestamp(value.getTime()) + "'");
		}
	}

	/**
	 * The conditions the template sets, joined with AND: only the UUID when it has one; the key
	 * store name and alias (T2, T3) only with appendRelationTableFilter; pending ones have no
	 * issuer. The hash value, state and device types are filtered by the callers.
	 */
	public String generateSearchByTemplateFilterSQL(KLMCertificate searchTemplate, boolean appendRelationTableFilter) {
		StringBuffer buff = new StringBuffer();
		String uuid = searchTemplate.getUUID();

		// A UUID names one certificate, so every other template field is ignored.
		if (uuid != null) {
			buff.append("T1.UUID='" + escape(uuid) + "'");
			return buff.toString();
		}

		if (appendRelationTableFilter) {
			String keyStoreName = searchTemplate.getKeyStoreName();
			if (keyStoreName != null) {
				and(buff, "T2.KEYSTORENAME='" + escape(keyStoreName) + "'");
			}
			String alias = searchTemplate.getAlias();
			if (alias != null) {
				// Aliases are stored lower case, so the search value is lower-cased to match them.
				and(buff, "T3.ALIAS='" + escape(alias.toLowerCase()) + "'");
			}
		}

		match(buff, "T1.DESCRIPTION", searchTemplate.getDescription());
		match(buff, "T1.ISSUERNAME", searchTemplate.getIssuerName());
		match(buff, "T1.SUBJECTNAME", searchTemplate.getSubjectName());

		date(buff, "T1.CREATIONDATE", searchTemplate.getInitialDate());
		date(buff, "T1.EXPIRATIONDATE", searchTemplate.getDeactivationDate());
		date(buff, "T1.DESTROYDATE", searchTemplate.getDestroyDate());
		date(buff, "T1.COMPROMISEDATE", searchTemplate.getCompromiseDate());
		date(buff, "T1.ARCHIVETIME", searchTemplate.getArchiveDate());
		date(buff, "T1.ACTIVATIONDATE", searchTemplate.getActivationDate());

		match(buff, "T1.OWNER", searchTemplate.getOwner());

		// A pending certificate is a request whose signed certificate is not imported yet: it has
		// no issuer (as the data store reads it back).
		if (searchTemplate.getPending() == 1) {
			and(buff, "T1.ISSUERNAME IS NULL");
		}

		// Negative trusted and version values mean no filter on that column.
		if (searchTemplate.getTrusted() >= 0) {
			and(buff, "T1.TRUSTED=" + searchTemplate.getTrusted());
		}
		Integer notify = searchTemplate.getNotify();
		if (notify != null) {
			and(buff, "T1.NOTIFY=" + notify.intValue());
		}

		int version = searchTemplate.getVersion();
		if (version >= 0) {
			and(buff, "T1.VERSION=" + version);
		}

		// The result is an empty string when the template sets none of these fields.
		return buff.toString();
	}
}
