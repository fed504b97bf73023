/*
 * Reads certificate rows from the KMT_CERT table and turns each row into a KLMCertificate, or a
 * KLMClientCertificate for pending client certificates. Most searches follow one path. They build
 * SQL from string fragments (key store, alias, state, device type, owner, expiry and free-form
 * filters) through factory classes, run it, and map each row with processRow or processClientRow.
 * They then drop destroyed certificates unless a destroyed state was requested, and fill in
 * key-store relations and group membership with further per-certificate lookups. Paged variants
 * wrap the query in a ROWNUMBER() OVER() subquery. Several methods decrypt the stored KEY_DATA and
 * parse it as an X.509 certificate.
 */
package com.ibm.tklm.server.db.dao;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.ObjectDoesNotExistException;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.util.EncryptionException;
import com.ibm.tklm.common.util.EncryptionManager;
import com.ibm.tklm.common.vobjects.KLMCertificate;
import com.ibm.tklm.common.vobjects.KLMClientCertificate;
import com.ibm.tklm.common.vobjects.KLMKeyStore;
import com.ibm.tklm.common.vobjects.KeyState;
import com.ibm.tklm.common.vobjects.TklmSearchParameters;
import com.ibm.tklm.common.vobjects.kmip.attributes.ObjectType;
import com.ibm.tklm.server.api.rest.CountHolder;
import com.ibm.tklm.server.db.dao.jdbc.DataBaseMetaData;
import com.ibm.tklm.server.db.dao.jdbc.FilterSQLFactory;
import com.ibm.tklm.server.db.dao.jdbc.NamedParameters;
import com.ibm.tklm.server.db.dao.jdbc.Search;
import com.ibm.tklm.server.db.dao.jdbc.Utils;
import com.ibm.tklm.server.db.dao.jdbc.impl.Table;
import com.ibm.tklm.server.db.dao.jdbc.impl.TableColumn;
import com.ibm.tklm.server.db.daokmip.KMIPSQLFactory;
import com.ibm.tklm.server.db.daokmip.KmipEntityUtils;
import com.ibm.tklm.server.db.vobjects.TklmCertStoreRelation;
import com.ibm.tklm.server.db.vobjects.TklmGroupMember;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

class CertificateMetaDataSearch {
	private static final String CLASS_NAME = CertificateMetaDataSearch.class
			.getName();
	private KMSDebug debug = KMSDebug.getDebug();
	/**
	 * Created on the first getInstance call and then shared by every caller, so instance state
	 * such as s_tableColumns outlives a single search.
	 */
	private static CertificateMetaDataSearch theInstance = null;
	/**
	 * Column set of KMT_CERT, loaded from DataBaseMetaData on the first searchByFilter call and
	 * reused for every later call on the shared instance.
	 */
	private Set<TableColumn> s_tableColumns = null;
	/**
	 * Row cap used when a caller passes a negative certificate count, giving " FETCH FIRST 1000000
	 * ROWS ONLY" instead of an unbounded query.
	 */
	private static final String LARGE_NUMBEROF_CERTS = "1000000";
	/**
	 * Cross join with KMT_BACKUP: a row comes back when some certificate is not destroyed, not
	 * pending trust, and was created after the recorded last backup or no backup date exists.
	 * FETCH FIRST ROW ONLY stops at the first match because only existence is tested. If
	 * KMT_BACKUP holds no rows, the join is empty and the query finds nothing.
	 */
	private static final String EXIST_CERTIFICATES_WITH_NO_BACKUP_SQL_TEMPLATE = "SELECT KMT_CERT.UUID "
			+ "FROM KMT_CERT, KMT_BACKUP "
			+ "WHERE KMT_CERT.DESTROYDATE IS NULL AND "
			+ "((KMT_BACKUP.LASTBACKUPDATE IS NULL) OR "
			+ "(KMT_CERT.CREATIONDATE > KMT_BACKUP.LASTBACKUPDATE)) AND "
			+ "KMT_CERT.PENDING_TRUST = 0 FETCH FIRST ROW ONLY";
	/**
	 * Selects UUID and the stored KEY_DATA bytes for every row with no destroy date and non-null
	 * key data; the bytes are returned as stored, without decryption.
	 */
	private static final String GET_ALL_WITH_CERTMATERIAL = "SELECT UUID,KEY_DATA FROM KMT_CERT WHERE DESTROYDATE IS NULL AND KEY_DATA IS NOT NULL";

	/**
	 * Private, so the only way to get an instance is getInstance.
	 */
	private CertificateMetaDataSearch() {
	}

	/**
	 * Lazily creates the single instance on the first call and returns that same object
	 * afterwards.
	 */
	public static CertificateMetaDataSearch getInstance() {
		if (theInstance == null)
			theInstance = new CertificateMetaDataSearch();
		return theInstance;
	}

	/**
	 * Loads one certificate by UUID, then adds its key-store relations (aliases, device types,
	 * key-store names and ids) and its group ids. An unknown UUID ends in
	 * ObjectDoesNotExistException carrying the UUID and the CERTIFICATE object type, not in a null
	 * result.
	 */
	public KLMCertificate lookup(String uuid) throws TklmDataStoreException {
		final String methodName = "lookup (String)";
		debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[] { uuid });

		Search search = new Search();

		ResultSet rs = search.lookup("KMT_CERT", "", "UUID", uuid);
		KLMCertificate cert = null;

		try {
			// Only the first matching row is mapped; UUID is expected to identify one row.
			if (rs.next())
				cert = this.processRow(rs);
			else {
				// The exit trace is written before the exception is thrown, because the throw
				// leaves the method and the trace at the end is never reached on this path.
				debug.exit("klmstoreapi", CLASS_NAME, methodName, "Certificate=null");
				ObjectDoesNotExistException odnee = new ObjectDoesNotExistException();
				odnee.setObjectUUID(uuid);
				odnee.setObjectType(TklmDataStoreException.OBJECT_TYPE.CERTIFICATE);
				throw odnee;
			}
		} catch (SQLException sqlException) {
			Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName,
					sqlException);
		} finally {
			try {
				if (rs != null) {
					// The statement is closed first because it was created inside Search and is
					// reachable only through the result set; under JDBC, closing the statement
					// also closes its result set, so the following rs.close() has nothing left to
					// do.
					rs.getStatement().close();
					rs.close();
					rs = null;
				}
			} catch (SQLException sqlException) {
				Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName,
						sqlException);
			}
		}

		// Enrichment runs after the finally block has closed the cursor, so the relation and group
		// queries never run while this result set is open.
		this.appendCertKeystoreRelationAttributes(cert);
		this.appendGroupAttributes(cert);

		debug.exit("klmstoreapi", CLASS_NAME, methodName, (cert == null) ? null : cert
				.toString());
		return cert;
	}

	/**
	 * Loads only UUID and VERSION for a certificate through Search.lookupForUpdate, with no
	 * relation or group enrichment. A null UUID returns null before any query; an unknown UUID
	 * throws ObjectDoesNotExistException.
	 */
	public KLMCertificate lookupForUpdate(String uuid)
			throws TklmDataStoreException {
		final String methodName = "lookupForUpdate (String)";
		debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[] { uuid });
		if (uuid == null) {
			return null;
		}
		KLMCertificate klmCertificate = null;

		Search search = new Search();

		ResultSet rs = search.lookupForUpdate("KMT_CERT", "", uuid);

		try {
			// processForUpdateRow reads just the UUID and VERSION columns, so every other
			// attribute of the returned object is left at its default.
			if (rs.next())
				klmCertificate = this.processForUpdateRow(rs);
			else {
				debug.exit("klmstoreapi", CLASS_NAME, methodName, "Certificate with uuid "
						+ uuid + "does not exist.");
				ObjectDoesNotExistException odnee = new ObjectDoesNotExistException();
				odnee.setObjectUUID(uuid);
				odnee.setObjectType(TklmDataStoreException.OBJECT_TYPE.CERTIFICATE);
				throw odnee;
			}
		} catch (SQLException sqlException) {
			Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName,
					sqlException);
		} finally {
			try {
				if (rs != null) {
					rs.getStatement().close();
					rs.close();
					rs = null;
				}
			} catch (SQLException sqlException) {
				Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName,
						sqlException);
			}
		}

		debug.exit("klmstoreapi", CLASS_NAME, methodName, klmCertificate.toString());
		return klmCertificate;
	}

	/**
	 * Resolves a certificate through a key store: key-store name to key-store UUID, then
	 * lowercased alias plus key-store UUID to a relation row, then the relation's certificate UUID
	 * to the full record. Returns null, not an exception, when the key store or the alias is not
	 * found. An alias that exists but points to a missing certificate row still throws from
	 * lookup.
	 */
	public KLMCertificate lookupCertificateByAlias(String certAlias,
			String keyStoreName) throws TklmDataStoreException {
		final String methodName = "lookupCertificateByAlias (String, String)";
		String keyStoreUuid = null;
		KLMCertificate klmCertificate = null;
		String certUuid = null;

		debug.entry("klmstoreapi", CLASS_NAME, methodName,
				new Object[] { certAlias, keyStoreName });

		KeyStoreMetaDataSearch ksSearch = KeyStoreMetaDataSearch.getInstance();

		KLMKeyStore keyStore = ksSearch.searchByName(keyStoreName);

		if (keyStore != null) {
			keyStoreUuid = keyStore.getKeyStoreUuid();

			if (certAlias != null) {
				// Aliases are matched in lower case, so "MyCert" and "mycert" find the same
				// relation.
				certAlias = certAlias.toLowerCase();
			}

			CertStoreRelationSearch csrSearch = CertStoreRelationSearch
					.getInstance();

			TklmCertStoreRelation relation = csrSearch.searchByAlias(certAlias,
					keyStoreUuid);

			if (relation != null) {
				certUuid = relation.getUuid();

				// lookup fills the alias and device-type lists from all relations of the
				// certificate; the single alias and device type set next come from the relation in
				// this key store only.
				klmCertificate = lookup(certUuid);
				if (klmCertificate != null) {
					klmCertificate.setAlias(relation.getAlias());
					klmCertificate.setDeviceType(relation.getDeviceType());
				}

				this.appendGroupAttributes(klmCertificate);
				// The key-store name is the one passed in, since the certificate may belong to
				// several key stores.
				klmCertificate.setKeyStoreName(keyStoreName);
				debug.exit("klmstoreapi", CLASS_NAME, methodName,
						(klmCertificate == null) ? null : klmCertificate
								.toString());
				return klmCertificate;
			}

			debug.exit("klmstoreapi", CLASS_NAME, methodName, "The alias " + certAlias
					+ "does not exist in the key store " + keyStoreName);
			return null;
		}
		debug.exit("klmstoreapi", CLASS_NAME, methodName, "The key store name " + keyStoreName
				+ " does not exit.");
		return null;
	}

	/**
	 * Lists certificates in one key store that have the given device type. Each relation row
	 * produces a separate lookup and a separate certificate object, so N relations cost N full
	 * lookups plus their enrichment queries. Returns null, not an empty collection, when the key
	 * store is unknown or has no matching relations.
	 */
	public Collection<KLMCertificate> searchCertificatesByDeviceType(
			int deviceType, String keyStoreName)
			throws TklmDataStoreException {
		final String methodName = "searchCertificatesByDeviceType (deviceType, keyStoreName)";
		String keyStoreUuid = null;
		String certUuid = null;

		debug.entry("klmstoreapi", CLASS_NAME, methodName,
				new Object[] { deviceType, keyStoreName });

		KeyStoreMetaDataSearch ksSearch = KeyStoreMetaDataSearch.getInstance();

		KLMKeyStore keyStore = ksSearch.searchByName(keyStoreName);

		if (keyStore != null) {
			keyStoreUuid = keyStore.getKeyStoreUuid();

			CertStoreRelationSearch csrSearch = CertStoreRelationSearch
					.getInstance();

			Collection<TklmCertStoreRelation> relations = csrSearch
					.searchByDeviceType(deviceType, keyStoreUuid);

			// A null or empty relation collection both give null, so callers must handle null
			// rather than test for an empty result.
			if (relations == null || relations.size() == 0) {
				return null;
			}

			Collection<KLMCertificate> klmCertificates = new ArrayList<KLMCertificate>(
					relations.size());

			// Each certificate takes its alias, device type and key-store name from the relation
			// that matched, not from its other key-store memberships.
			for (TklmCertStoreRelation relation : relations) {
				certUuid = relation.getUuid();

				KLMCertificate klmCertificate = lookup(certUuid);
				if (klmCertificate != null) {
					klmCertificate.setAlias(relation.getAlias());
					klmCertificate.setDeviceType(relation.getDeviceType());
				}
				klmCertificate.setKeyStoreName(keyStoreName);
				this.appendGroupAttributes(klmCertificate);

				klmCertificates.add(klmCertificate);
			}
			debug.exit("klmstoreapi", CLASS_NAME, methodName,
					(klmCertificates == null) ? null
							: "certificates found: " + klmCertificates.size());
			return klmCertificates;
		}
		debug.exit("klmstoreapi", CLASS_NAME, methodName, "The key store name " + keyStoreName
				+ " does not exit.");
		return null;
	}

	// Always filter Destroyed & Destroyed_Compromised certs.
	public List<KLMCertificate> searchToBeExpiredCertificate(Date startDate,
			Date endDate, String owner, Integer notify, int numOfCerts,
			String deviceTypeName) throws TklmDataStoreException {
		// Wraps the single device-type name in a one-element array and delegates, so a null name
		// becomes an array holding null.
		return searchToBeExpiredCertificate(startDate, endDate, owner, notify,
				numOfCerts, new String[] { deviceTypeName });
	}

	/**
	 * Finds certificates whose expiration date is at or before endDate, optionally limited by
	 * owner, notify flag and device types, and never pending trust. The SQL cap is applied before
	 * the Java-side check removes destroyed states. With numOfCerts 5, if two of the first five
	 * rows are destroyed, only three certificates come back.
	 */
	public List<KLMCertificate> searchToBeExpiredCertificate(Date startDate,
			Date endDate, String owner, Integer notify, int numOfCerts,
			String[] deviceTypeNames) throws TklmDataStoreException {
		final String methodName = "searchCertsToBeExpiredCertificate(startDate, endDate,owner, notify, numOfCerts, deviceTypeName)";

		debug.entry("klmstoreapi", CLASS_NAME,
				"searchCertsToBeExpiredCertificate(startDate, endDate,owner, notify, numOfCerts, deviceTypeName)",
				new Object[] { startDate, endDate, owner, notify, numOfCerts,
						deviceTypeNames });
		String numCertStr = null;
		SQLFactoryUtil sqlUtil = new SQLFactoryUtil();

		// numOfCerts selects the cap: 0 returns null without a query, a negative value uses the
		// 1000000 cap, and 25 gives " FETCH FIRST 25 ROWS ONLY".
		if (numOfCerts == 0) {
			debug.exit("klmstoreapi", CLASS_NAME,
					"searchCertsToBeExpiredCertificate(startDate, endDate,owner, notify, numOfCerts, deviceTypeName)",
					"returning null");
			return null;
		} else if (numOfCerts < 0) {
			numCertStr = LARGE_NUMBEROF_CERTS;
		} else {
			numCertStr = Integer.toString(numOfCerts);
		}
		String sqlNumOfCerts = " FETCH FIRST " + numCertStr + " ROWS ONLY";

		String endTs = null;
		String sqlOwner = null;
		if (owner == null) {
			sqlOwner = "";
		} else {
			// Single quotes in the owner are doubled for the SQL literal, so O'Neil becomes
			// T1.OWNER='O''Neil'.
			sqlOwner = " AND T1.OWNER='" + owner.replace("'", "''") + "'";
		}

		String sqlNotify = null;
		if (notify == null) {
			sqlNotify = "";
		} else {
			// A null notify adds no condition; a value of 1 adds " AND T1.NOTIFY=1".
			sqlNotify = " AND T1.NOTIFY=" + notify.intValue();
		}

		// Always added, so certificates still waiting for trust approval never appear in expiry
		// results.
		String sqlNonPending = " AND T1.PENDING_TRUST=0";

		if (endDate != null) {
			// endDate is turned into a quoted timestamp literal by SQLFactoryUtil and compared
			// with <=, so a certificate expiring exactly at endDate is included.
			endTs = "'" + sqlUtil.convertToTimestamp(endDate) + "'";
		}

		String sqlExpiration = " AND T1.EXPIRATIONDATE <= " + endTs;

		// The device-type filter is written against the alias T4, which must match the table alias
		// used in the base query that CertificateMetaDataSQLFactory generates.
		String sqlDeviceTypes = DeviceTypeSQLFactory.getInstance()
				.getDeviceTypeFilter(deviceTypeNames, "T4");

		// Every condition fragment begins with " AND ", and the FETCH FIRST clause must stay last,
		// because SQL allows nothing after it in this select.
		String sqlFilter = sqlExpiration + sqlNotify + sqlOwner
				+ sqlNonPending + sqlDeviceTypes + sqlNumOfCerts;

		String sql = CertificateMetaDataSQLFactory.getInstance().generateSQL(
				sqlFilter);

		Statement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Utils.createStatement();
			rs = stmt.executeQuery(sql);
		} catch (SQLException sqlException) {
			Utils.defaultSqlExceptionHandler(
					CLASS_NAME,
					"searchCertsToBeExpiredCertificate(startDate, endDate,owner, notify, numOfCerts, deviceTypeName)",
					sqlException);
		}
		// A failed query leaves rs null, and the method then returns null rather than an empty
		// list.
		if (rs == null) {
			return null;
		}
		List<KLMCertificate> klmCertList = null;
		try {
			klmCertList = new ArrayList<KLMCertificate>();
			while (rs.next()) {
				KLMCertificate cert = processRow(rs);

				// Destroyed and destroyed-compromised rows are skipped here, after the query, so
				// they still count against the FETCH FIRST cap.
				if ((cert.getState() != KeyState.DESTROYED_COMPROMISED)
						&& (cert.getState() != KeyState.DESTROYED)) {
					klmCertList.add(cert);
				}
			}
		} catch (SQLException sqlException) {
			Utils.defaultSqlExceptionHandler(
					CLASS_NAME,
					"searchCertsToBeExpiredCertificate(startDate, endDate,owner, notify, numOfCerts, deviceTypeName)",
					sqlException);

		} finally {
			try {
				if (rs != null) {
					rs.getStatement().close();
					rs.close();
					rs = null;
				}
			} catch (SQLException sqlException) {
				Utils.defaultSqlExceptionHandler(
						CLASS_NAME,
						"searchCertsToBeExpiredCertificate(startDate, endDate,owner, notify, numOfCerts, deviceTypeName)",
						sqlException);
			}
		}
		// Relation and group lookups run only after the result set is closed, each issuing its own
		// queries per certificate.
		Iterator<KLMCertificate> certIter = klmCertList.iterator();
		while (certIter.hasNext()) {
			KLMCertificate cert = certIter.next();
			this.appendCertKeystoreRelationAttributes(cert);
			this.appendGroupAttributes(cert);
		}

		debug.exit("klmstoreapi", CLASS_NAME,
				"searchCertsToBeExpiredCertificate(startDate, endDate,owner, notify, numOfCerts, deviceTypeName)",
				"certs matched=" + klmCertList.size());
		return klmCertList;
	}

	/**
	 * Paged, sorted and counted form of the expiry search. The query without a cap is handed to
	 * Search.getRecordCount when needCount is set; the sort column and the cap are then appended,
	 * and an outer query numbers the rows and drops the first offset rows. filters must not be
	 * null, because isEmpty is called on it.
	 */
	public List<KLMCertificate> searchToBeExpiredCertificate(Date startDate,
			Date endDate, String owner, Integer notify, int numOfCerts,
			String[] deviceTypeNames, int offset, String sortCol,
			Map<String, String> filters, boolean needCount, CountHolder cntHolder)
			throws TklmDataStoreException {
		final String methodName = "searchCertsToBeExpiredCertificate(startDate, endDate,owner, notify, numOfCerts, deviceTypeName)";
		debug.entry("klmstoreapi", CLASS_NAME,
				"searchCertsToBeExpiredCertificate(startDate, endDate,owner, notify, numOfCerts, deviceTypeName)",
				new Object[] { startDate, endDate, owner, notify, numOfCerts,
						deviceTypeNames });
		String numCertStr = null;
		SQLFactoryUtil sqlUtil = new SQLFactoryUtil();

		// offset is the number of rows to skip, not a page number.
		int startRowNum = offset;

		if (numOfCerts == 0) {
			debug.exit("klmstoreapi", CLASS_NAME,
					"searchCertsToBeExpiredCertificate(startDate, endDate,owner, notify, numOfCerts, deviceTypeName)",
					"returning null");
			return null;
		} else if (numOfCerts < 0) {
			numCertStr = LARGE_NUMBEROF_CERTS;
		} else {
			numCertStr = Integer.toString(numOfCerts);
		}
		// Here numOfCerts acts as the last row number, not the page size. offset 20 with
		// numOfCerts 30 fetches the first 30 rows and keeps rows 21 to 30, while offset 20 with
		// numOfCerts 10 returns nothing.
		String sqlNumOfCerts = " FETCH FIRST " + numCertStr + " ROWS ONLY";

		String endTs = null;
		String sqlOwner = null;
		if (owner == null) {
			sqlOwner = "";
		} else {
			sqlOwner = " AND T1.OWNER='" + owner.replace("'", "''") + "'";
		}

		String sqlNotify = null;
		if (notify == null) {
			sqlNotify = "";
		} else {
			sqlNotify = " AND T1.NOTIFY=" + notify.intValue();
		}

		String sqlNonPending = " AND T1.PENDING_TRUST=0";

		if (endDate != null) {
			endTs = "'" + sqlUtil.convertToTimestamp(endDate) + "'";
		}

		String sqlExpiration = " AND T1.EXPIRATIONDATE <= " + endTs;

		String sqlDeviceTypes = DeviceTypeSQLFactory.getInstance()
				.getDeviceTypeFilter(deviceTypeNames, "T4");

		String sqlFilter = sqlExpiration + sqlNotify + sqlOwner
				+ sqlNonPending + sqlDeviceTypes;

		String sql = CertificateMetaDataSQLFactory.getInstance().generateSQL(
				sqlFilter);

		if (!filters.isEmpty()) {
			// Column filters from the map are turned into additional AND conditions by
			// FilterSQLFactory and appended after the expiry conditions.
			String filterSQL = FilterSQLFactory.getInstance().generateANDFilter(
					filters, true);
			sql = sql + filterSQL;
		}

		// The count is taken on the filtered SQL before ORDER BY and the row cap, so it reflects
		// all matching rows, including any later dropped by the Java-side state check.
		if (needCount) {
			Search.getRecordCount(sql, cntHolder, null);
		}
		if(sortCol != null) {
			// sortCol is appended as given, so it must be a column name or expression valid in the
			// inner query.
			sql = sql + " ORDER BY " + sortCol;
		}
		// The cap goes after ORDER BY so it keeps the first rows in sorted order.
		sql = sql + sqlNumOfCerts;

		// ROWNUMBER() OVER() numbers the rows of the inner result in the order it delivers them,
		// and the outer WHERE keeps numbers above offset. With offset 0, every row from the inner
		// query is returned.
		String pagingSQL = "SELECT * FROM (SELECT ROWNUMBER() OVER() AS ROW_NUM, INNER_TABLE.* FROM("
				+ sql
				+ ") "
				+ "AS INNER_TABLE) AS OUTER_TABLE WHERE OUTER_TABLE.ROW_NUM > "
				+ String.valueOf(startRowNum);

		Statement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Utils.createStatement();
			rs = stmt.executeQuery(pagingSQL);
		} catch (SQLException sqlException) {
			Utils.defaultSqlExceptionHandler(
					CLASS_NAME,
					"searchCertsToBeExpiredCertificate(startDate, endDate,owner, notify, numOfCerts, deviceTypeName)",
					sqlException);
		}
		if (rs == null) {
			return null;
		}
		List<KLMCertificate> klmCertList = null;
		try {
			klmCertList = new ArrayList<KLMCertificate>();
			while (rs.next()) {
				KLMCertificate cert = processRow(rs);

				if ((cert.getState() != KeyState.DESTROYED_COMPROMISED)
						&& (cert.getState() != KeyState.DESTROYED)) {
					klmCertList.add(cert);
				}
			}
		} catch (SQLException sqlException) {
			Utils.defaultSqlExceptionHandler(
					CLASS_NAME,
					"searchCertsToBeExpiredCertificate(startDate, endDate,owner, notify, numOfCerts, deviceTypeName)",
					sqlException);

		} finally {
			try {
				if (rs != null) {
					rs.getStatement().close();
					rs.close();
					rs = null;
				}
			} catch (SQLException sqlException) {
				Utils.defaultSqlExceptionHandler(
						CLASS_NAME,
						"searchCertsToBeExpiredCertificate(startDate, endDate,owner, notify, numOfCerts, deviceTypeName)",
						sqlException);
			}
		}
		Iterator<KLMCertificate> certIter = klmCertList.iterator();
		while (certIter.hasNext()) {
			KLMCertificate cert = certIter.next();
			this.appendCertKeystoreRelationAttributes(cert);
			this.appendGroupAttributes(cert);
		}

		debug.exit("klmstoreapi", CLASS_NAME,
				"searchCertsToBeExpiredCertificate(startDate, endDate,owner, notify, numOfCerts, deviceTypeName)",
				"certs matched=" + klmCertList.size());
		return klmCertList;
	}

	// A certState of -1 matches certs in every state. Destroyed and
	// destroyed-compromised certs are only returned when certState asks
	// for one of those states.
	public Collection<KLMCertificate> searchCertsInKeyStore(
			String keyStoreName, String certAlias, int certState)
			throws TklmDataStoreException {
		return searchCertsInKeyStore(keyStoreName, certAlias, certState, null);
	}

	/**
	 * Finds certificates by optional key-store name, alias, state and device types. Key store and
	 * alias are matched only when certState is not a destroyed state. For DESTROYED or
	 * DESTROYED_COMPROMISED, the query reads KMT_CERT alone with just the state condition, so
	 * those results span all key stores. Returns an empty collection, not null, when the query
	 * fails.
	 */
	public Collection<KLMCertificate> searchCertsInKeyStore(
			String keyStoreName, String certAlias, int certState,
			String[] deviceTypeNames) throws TklmDataStoreException {
		final String methodName = "searchCertsInKeyStore (keyStoreName, certAlias, certState, deviceTypeNames)";
		debug.entry("klmstoreapi", CLASS_NAME,
				"searchCertsInKeyStore (keyStoreName, certAlias, certState, deviceTypeNames)",
				new Object[] { keyStoreName, certAlias, certState,
						deviceTypeNames });

		if (certAlias != null) {
			// Lowercased to match the way aliases are compared elsewhere in this class.
			certAlias = certAlias.toLowerCase();
		}

		StringBuffer sqlFilter = new StringBuffer();
		if (keyStoreName != null) {
			// Quotes are doubled so a name such as Bob's store yields T2.KEYSTORENAME = 'Bob''s
			// store'.
			sqlFilter.append(" AND T2.KEYSTORENAME = '" + keyStoreName.replace("'", "''") + "' ");
		}

		if (certAlias != null) {
			sqlFilter.append(" AND T3.ALIAS = '" + certAlias.replace("'", "''") + "'");
		}
		String sql = null;
		boolean keyStateDestroyed = false;
		boolean keyStateDestroyedCompromised = false;
		if (certState == KeyState.DESTROYED) {
			keyStateDestroyed = true;
		} else if (certState == KeyState.DESTROYED_COMPROMISED) {
			keyStateDestroyedCompromised = true;
		}

		String sqlCertState = "";
		// Only a state above -1 adds a state condition, so -1 leaves state unrestricted in SQL.
		if (certState > -1) {
			sqlCertState = KMIPSQLFactory.generateStateSQL(
					new Integer[] { certState }, "T1",
					ObjectType.ObjectTypes.CERTIFICATE);
			if (certState == KeyState.ACTIVE) {
				// ACTIVE also requires a serial number, so active rows without one are left out.
				sqlCertState += (" AND T1.SERIALNUMBER IS NOT NULL ");
			}
			if (sqlCertState.length() > 0) {
				sqlFilter.append(" AND " + sqlCertState);
			}
		}

		String sqlDeviceType = DeviceTypeSQLFactory.getInstance()
				.getDeviceTypeFilter(deviceTypeNames, "T4");
		sqlFilter.append(sqlDeviceType);

		// The destroyed branch discards sqlFilter and uses the bare state clause right after
		// WHERE, which is why sqlCertState is built without its own leading AND.
		if (!keyStateDestroyed && !keyStateDestroyedCompromised) {
			sql = CertificateMetaDataSQLFactory.getInstance().generateSQL(
					sqlFilter.toString());
		} else {
			sql = "SELECT * FROM KMT_CERT T1 WHERE " + sqlCertState;
		}

		Statement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Utils.createStatement();
			debug.trace("klmstoreapi",
					CLASS_NAME,
					"searchCertsInKeyStore (keyStoreName, certAlias, certState, deviceTypeNames)",
					"selectCmd=" + sql);

			rs = stmt.executeQuery(sql);
		} catch (SQLException sqlException) {
			Utils.defaultSqlExceptionHandler(
					CLASS_NAME,
					"searchCertsInKeyStore (keyStoreName, certAlias, certState, deviceTypeNames)",
					sqlException);
		}
		Collection<KLMCertificate> klmCertList = new ArrayList<KLMCertificate>();
		if (rs == null) {
			// Unlike the expiry searches, a failed query gives an empty collection here.
			return klmCertList;
		}

		try {
			while (rs.next()) {
				KLMCertificate cert = processRow(rs);
				// A row is kept when a destroyed state was requested, or when the row itself is
				// not destroyed. With certState -1, destroyed rows are dropped even though no SQL
				// state condition was applied.
				if ((certState == KeyState.DESTROYED)
						|| (certState == KeyState.DESTROYED_COMPROMISED)
						|| ((cert.getState() != KeyState.DESTROYED_COMPROMISED) && (cert
								.getState() != KeyState.DESTROYED))) {
					// Enrichment runs inside the read loop, so its relation and group queries run
					// while this cursor is still open.
					this.appendCertKeystoreRelationAttributes(cert);
					this.appendGroupAttributes(cert);
					debug.trace("klmstoreapi",
							CLASS_NAME,
							"searchCertsInKeyStore (keyStoreName, certAlias, certState, deviceTypeNames)",
							"Cert=" + cert.toString());

					klmCertList.add(cert);
				}
			}
		} catch (SQLException sqlException) {
			Utils.defaultSqlExceptionHandler(
					CLASS_NAME,
					"searchCertsInKeyStore (keyStoreName, certAlias, certState, deviceTypeNames)",
					sqlException);
		} finally {
			try {
				if (rs != null) {
					rs.getStatement().close();
					rs.close();
					rs = null;
				}
			} catch (SQLException sqlException) {
				Utils.defaultSqlExceptionHandler(
						CLASS_NAME,
						"searchCertsInKeyStore (keyStoreName, certAlias, certState, deviceTypeNames)",
						sqlException);
			}
		}

		debug.exit("klmstoreapi", CLASS_NAME,
				"searchCertsInKeyStore (keyStoreName, certAlias, certState, deviceTypeNames)",
				"certs matched=" + klmCertList.size());
		return klmCertList;
	}

	/**
	 * Returns the distinct ALIAS values from the query that CertificateMetaDataSQLFactory builds
	 * for the given aliases. The SQL is expected to hold one placeholder per alias. Results go
	 * into a HashSet, so duplicate aliases collapse and null aliases are skipped.
	 */
	public Collection<String> searchCertificatesWithPrivateKey(
			Collection<String> aliases) throws TklmDataStoreException {
		final String methodName = "searchCertificatesWithPrivateKey (klm)";

		debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[] { aliases });
		Collection<String> klmCertAliases = new HashSet<String>();

		String sql = CertificateMetaDataSQLFactory.getInstance()
				.generateSearchCertsWithPrivateKeySQL(aliases);

		PreparedStatement prepSt = null;
		ResultSet rs = null;
		try {
			prepSt = Utils.createPreparedStatement(sql);

			// Placeholders are bound in the collection's iteration order starting at index 1, so
			// the factory's SQL must list them in that same order. Aliases are bound as given,
			// without lowercasing.
			if (aliases != null) {
				int i = 1;
				for (Iterator<String> it = aliases.iterator(); it.hasNext();) {
					prepSt.setString(i++, it.next());
				}
			}
			rs = prepSt.executeQuery();
		} catch (SQLException sqlException) {
			// On a failed query the prepared statement is closed here, because the finally block
			// below runs only when a result set exists.
			if (prepSt != null) {
				try {
					prepSt.close();
				} catch (SQLException sql1Exception) {
					Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName,
							sql1Exception);
				}
			}
			Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName,
					sqlException);
		}

		String alias = null;

		if (rs != null) {
			try {
				while (rs.next()) {
					try {
						// The inner try handles a failed read of one row's alias separately from a
						// failure to advance the cursor.
						alias = rs.getString("ALIAS");
						if (alias != null) {
							debug.trace("klmstoreapi", CLASS_NAME, methodName,
									"Get a key alias " + alias);
							klmCertAliases.add(alias);
						}
					} catch (SQLException ex) {
						Utils.defaultSqlExceptionHandler(CLASS_NAME,
								methodName, ex);
					}
				}
			} catch (SQLException ex) {
				Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName, ex);
			} finally {
				try {
					// The result set is closed before its prepared statement.
					rs.close();
					prepSt.close();
				} catch (SQLException sqlException) {
					Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName,
							sqlException);
				}
			}
		}

		debug.exit("klmstoreapi", CLASS_NAME, methodName, new Object[] { aliases });
		return klmCertAliases;
	}

	/**
	 * Searches by a filled-in template certificate, with three modes chosen by the template. A
	 * non-null hash value wins and is matched exactly. Otherwise a non-null UUID is matched
	 * exactly. Only when both are null is SQL built from the template's other fields, its state
	 * and the device types. The template may be changed: a pending template has its state set to
	 * PREACTIVE.
	 */
	protected Collection<KLMCertificate> searchCertificateByTemplate(
			KLMCertificate klmCertificateTemplate, boolean returnAll,
			String[] deviceTypeNames) throws TklmDataStoreException {
		final String methodName = "searchCertificateByTemplate (klmCertificateTemplate, returnAll, deviceTypeNames)";
		debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[] {
				klmCertificateTemplate, returnAll, deviceTypeNames });

		String sql = null;
		String uuid = klmCertificateTemplate.getUUID();
		byte[] hashValue = klmCertificateTemplate.getHashValue();

		if ((uuid == null) && (hashValue == null)) {
			// Device types set on the template, once mapped to names, replace the deviceTypeNames
			// argument; an empty mapping keeps the argument.
			List<Integer> deviceTypeIds = klmCertificateTemplate
					.getDeviceTypes();
			String[] deviceTypeNamesInTemplate = DeviceTypeEntity
					.getDeviceTypeNames(deviceTypeIds);
			if ((deviceTypeNamesInTemplate != null)
					&& (deviceTypeNamesInTemplate.length > 0)) {
				deviceTypeNames = deviceTypeNamesInTemplate;
			}

			int pending = klmCertificateTemplate.getPending();
			// pending 1 forces the template state to PREACTIVE and skips the SQL state condition,
			// so a pending search relies on the template fields for its match.
			if (pending == 1) {
				klmCertificateTemplate.setState(KeyState.PREACTIVE);
			}

			int state = klmCertificateTemplate.getState();
			boolean certificateStateDestroyed = false;
			boolean certificateStateDestroyedCompromised = false;
			if (state == KeyState.DESTROYED) {
				certificateStateDestroyed = true;
			} else if (state == KeyState.DESTROYED_COMPROMISED) {
				certificateStateDestroyedCompromised = true;
			}

			String sqlCertificateState = "";
			// A state of -1 means any state and adds no state SQL.
			if ((state > -1) && (pending != 1)) {
				sqlCertificateState = KMIPSQLFactory.generateStateSQL(
						new Integer[] { state }, "T1",
						ObjectType.ObjectTypes.CERTIFICATE);
			}

			StringBuffer sqlFilter = new StringBuffer();

			// For destroyed states the template filter is generated without the joined-table
			// conditions (false) and placed right after WHERE on KMT_CERT alone, so device types
			// are not applied.
			if ((certificateStateDestroyed)
					|| (certificateStateDestroyedCompromised)) {
				// if Destroy staet we don't search by device type
				String sqlFromTemplate = CertificateMetaDataSQLFactory
						.getInstance().generateSearchByTemplateFilterSQL(
								klmCertificateTemplate, false);
				if (sqlFromTemplate.length() > 0) {
					sqlFilter.append(sqlFromTemplate);
				}
				if (sqlCertificateState.length() > 0) {
					if (sqlFilter.length() > 0) {
						sqlFilter.append(" AND ");
					}
					sqlFilter.append(sqlCertificateState);
				}
				sql = "SELECT * FROM KMT_CERT T1 WHERE " + sqlFilter;
			} else {
				String sqlFromTemplate = CertificateMetaDataSQLFactory
						.getInstance()
						.generateSearchByTemplateFilterSQL(
								klmCertificateTemplate, true);
				if (sqlFromTemplate.length() > 0) {
					// In the normal branch each fragment carries its own leading AND, because
					// generateSQL supplies the base query with its joins and WHERE clause.
					sqlFilter.append(" AND " + sqlFromTemplate);
				}
				String sqlDeviceTypes = DeviceTypeSQLFactory.getInstance()
						.getDeviceTypeFilter(deviceTypeNames, "T4");
				if (sqlDeviceTypes.length() > 0) {
					sqlFilter.append(sqlDeviceTypes);
				}
				if (sqlCertificateState.length() > 0) {
					// The AND before the state clause is added only if something precedes it; with
					// an empty template filter and no device types, the state clause is appended
					// with no leading AND.
					if (sqlFilter.length() > 0) {
						sqlFilter.append(" AND ");
					}
					sqlFilter.append(sqlCertificateState);
					// As in searchCertsInKeyStore, ACTIVE additionally requires a non-null serial
					// number.
					if (state == KeyState.ACTIVE) {
						sqlFilter.append(" AND T1.SERIALNUMBER IS NOT NULL ");
					}
				}
				sql = CertificateMetaDataSQLFactory.getInstance()
						.generateSQL(sqlFilter.toString());
			}
		}

		ResultSet rs = null;
		Collection<KLMCertificate> klmCertList = new ArrayList<KLMCertificate>();
		try {
			// Hash and UUID lookups skip the SQL built above and query KMT_CERT directly through
			// Search, so device types and state do not narrow these results in SQL.
			if (hashValue != null) {
				NamedParameters filterParams = new NamedParameters();
				filterParams.addParam("HASHVALUE",
						klmCertificateTemplate.getHashValue());
				Search search = new Search();
				rs = search.searchByANDFilter("KMT_CERT", "", filterParams);
			} else if (uuid != null) {
				NamedParameters filterParams = new NamedParameters();
				filterParams.addParam("UUID",
						klmCertificateTemplate.getUUID());
				Search search = new Search();
				rs = search.searchByANDFilter("KMT_CERT", "", filterParams);
			} else {
				Statement stmt = Utils.createStatement();
				debug.trace("klmstoreapi", CLASS_NAME, methodName, "selectCmd=" + sql);
				rs = stmt.executeQuery(sql);
			}
			if (rs == null) {
				return klmCertList;
			}
			while (rs.next()) {
				KLMCertificate cert = processRow(rs);
				// The template state is read after the pending adjustment, so a pending search
				// keeps only non-destroyed rows; a destroyed template state keeps every row.
				int certState = klmCertificateTemplate.getState();

				if ((certState == KeyState.DESTROYED)
						|| (certState == KeyState.DESTROYED_COMPROMISED)
						|| ((cert.getState() != KeyState.DESTROYED_COMPROMISED) && (cert
								.getState() != KeyState.DESTROYED))) {
					this.appendCertKeystoreRelationAttributes(cert);
					this.appendGroupAttributes(cert);
					debug.trace("klmstoreapi", CLASS_NAME, methodName,
							"Cert=" + cert.toString());
					klmCertList.add(cert);
				}
			}
		} catch (SQLException sqlException) {
			Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName,
					sqlException);
		} finally {
			try {
				if (rs != null) {
					rs.getStatement().close();
					rs.close();
					rs = null;
				}
			} catch (SQLException sqlException) {
				Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName,
						sqlException);
			}
		}
		debug.exit("klmstoreapi", CLASS_NAME, methodName,
				"certs matched=" + klmCertList.size());
		return klmCertList;
	}

	/**
	 * Same template search with page-number paging for the template path; hash and UUID lookups
	 * are not paged. offset is a 1-based page number and numRecords the page size.
	 */
	protected Collection<KLMCertificate> searchCertificateByTemplate(
			KLMCertificate klmCertificateTemplate, boolean returnAll,
			String[] deviceTypeNames, int offset, int numRecords)
			throws TklmDataStoreException {
		final String methodName = "searchCertificateByTemplate (klmCertificateTemplate, returnAll, deviceTypeNames,offset,numRecords)";
		// Page 3 with 10 records gives startRowNum 20 and endRowNum 30, so the query fetches 30
		// rows and returns rows 21 to 30. Page 0 would give a negative start and an end of 0.
		int startRowNum = (offset - 1) * numRecords;
		int endRowNum = offset * numRecords;
		debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[] {
				klmCertificateTemplate, returnAll, deviceTypeNames });

		String sql = null;
		String pagingSQL = null;
		String uuid = klmCertificateTemplate.getUUID();
		byte[] hashValue = klmCertificateTemplate.getHashValue();

		if ((uuid == null) && (hashValue == null)) {
			List<Integer> deviceTypeIds = klmCertificateTemplate
					.getDeviceTypes();
			String[] deviceTypeNamesInTemplate = DeviceTypeEntity
					.getDeviceTypeNames(deviceTypeIds);
			if ((deviceTypeNamesInTemplate != null)
					&& (deviceTypeNamesInTemplate.length > 0)) {
				deviceTypeNames = deviceTypeNamesInTemplate;
			}

			int pending = klmCertificateTemplate.getPending();
			if (pending == 1) {
				klmCertificateTemplate.setState(KeyState.PREACTIVE);
			}

			int state = klmCertificateTemplate.getState();
			boolean certificateStateDestroyed = false;
			boolean certificateStateDestroyedCompromised = false;
			if (state == KeyState.DESTROYED) {
				certificateStateDestroyed = true;
			} else if (state == KeyState.DESTROYED_COMPROMISED) {
				certificateStateDestroyedCompromised = true;
			}

			String sqlCertificateState = "";
			if ((state > -1) && (pending != 1)) {
				sqlCertificateState = KMIPSQLFactory.generateStateSQL(
						new Integer[] { state }, "T1",
						ObjectType.ObjectTypes.CERTIFICATE);
			}

			StringBuffer sqlFilter = new StringBuffer();

			if ((certificateStateDestroyed)
					|| (certificateStateDestroyedCompromised)) {
				// if Destroy staet we don't search by device type
				String sqlFromTemplate = CertificateMetaDataSQLFactory
						.getInstance().generateSearchByTemplateFilterSQL(
								klmCertificateTemplate, false);
				if (sqlFromTemplate.length() > 0) {
					sqlFilter.append(sqlFromTemplate);
				}
				if (sqlCertificateState.length() > 0) {
					if (sqlFilter.length() > 0) {
						sqlFilter.append(" AND ");
					}
					sqlFilter.append(sqlCertificateState);
				}
				sql = "SELECT * FROM KMT_CERT T1 WHERE " + sqlFilter;
			} else {
				String sqlFromTemplate = CertificateMetaDataSQLFactory
						.getInstance()
						.generateSearchByTemplateFilterSQL(
								klmCertificateTemplate, true);
				if (sqlFromTemplate.length() > 0) {
					sqlFilter.append(" AND " + sqlFromTemplate);
				}
				String sqlDeviceTypes = DeviceTypeSQLFactory.getInstance()
						.getDeviceTypeFilter(deviceTypeNames, "T4");
				if (sqlDeviceTypes.length() > 0) {
					sqlFilter.append(sqlDeviceTypes);
				}
				if (sqlCertificateState.length() > 0) {
					if (sqlFilter.length() > 0) {
						sqlFilter.append(" AND ");
					}
					sqlFilter.append(sqlCertificateState);
					if (state == KeyState.ACTIVE) {
						sqlFilter.append(" AND T1.SERIALNUMBER IS NOT NULL ");
					}
				}
				sql = CertificateMetaDataSQLFactory.getInstance()
						.generateSQL(sqlFilter.toString());
			}
		}

		ResultSet rs = null;
		Collection<KLMCertificate> klmCertList = new ArrayList<KLMCertificate>();
		try {
			if (hashValue != null) {
				NamedParameters filterParams = new NamedParameters();
				filterParams.addParam("HASHVALUE",
						klmCertificateTemplate.getHashValue());
				Search search = new Search();
				rs = search.searchByANDFilter("KMT_CERT", "", filterParams);
			} else if (uuid != null) {
				NamedParameters filterParams = new NamedParameters();
				filterParams.addParam("UUID",
						klmCertificateTemplate.getUUID());
				Search search = new Search();
				rs = search.searchByANDFilter("KMT_CERT", "", filterParams);
			} else {
				Statement stmt = Utils.createStatement();
				// The cap is placed inside the inner query so it counts rows before numbering;
				// rows later dropped as destroyed still use up places on the page.
				pagingSQL = "SELECT * FROM (SELECT ROWNUMBER() OVER() AS ROW_NUM, INNER_TABLE.* FROM("
						+ sql
						+ "  FETCH FIRST "
						+ String.valueOf(endRowNum)
						+ " ROWS ONLY) "
						+ "AS INNER_TABLE) AS OUTER_TABLE WHERE OUTER_TABLE.ROW_NUM > "
						+ String.valueOf(startRowNum);
				debug.trace("klmstoreapi", CLASS_NAME, methodName, "selectCmd=" + pagingSQL);
				rs = stmt.executeQuery(pagingSQL);
			}
			if (rs == null) {
				return klmCertList;
			}
			while (rs.next()) {
				KLMCertificate cert = processRow(rs);
				int certState = klmCertificateTemplate.getState();

				if ((certState == KeyState.DESTROYED)
						|| (certState == KeyState.DESTROYED_COMPROMISED)
						|| ((cert.getState() != KeyState.DESTROYED_COMPROMISED) && (cert
								.getState() != KeyState.DESTROYED))) {
					this.appendCertKeystoreRelationAttributes(cert);
					this.appendGroupAttributes(cert);
					debug.trace("klmstoreapi", CLASS_NAME, methodName,
							"Cert=" + cert.toString());
					klmCertList.add(cert);
				}
			}
		} catch (SQLException sqlException) {
			Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName,
					sqlException);
		} finally {
			try {
				if (rs != null) {
					rs.getStatement().close();
					rs.close();
					rs = null;
				}
			} catch (SQLException sqlException) {
				Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName,
						sqlException);
			}
		}
		debug.exit("klmstoreapi", CLASS_NAME, methodName,
				"certs matched=" + klmCertList.size());
		return klmCertList;
	}

	/**
	 * Template search with skip-count paging, sorting, column filters and an optional total count.
	 * Unlike the page-number overload, offset is the number of rows to skip and numRecords the
	 * last row number to fetch. Filters, sorting and counting apply only to the template path, and
	 * filters must not be null there.
	 */
	protected Collection<KLMCertificate> searchCertificateByTemplate(
			KLMCertificate klmCertificateTemplate, boolean returnAll,
			String[] deviceTypeNames, int offset, int numRecords,
			String sortCol, Map<String, String> filters, boolean needCount,
			CountHolder cntHolder) throws TklmDataStoreException {
		final String methodName = "searchCertificateByTemplate (klmCertificateTemplate, returnAll, deviceTypeNames,offset,numRecords, sortCol, filters)";
		// offset 40 with numRecords 60 returns rows 41 to 60, assuming no rows are dropped as
		// destroyed.
		int startRowNum = offset;
		int endRowNum = numRecords;
		debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[] {
				klmCertificateTemplate, returnAll, deviceTypeNames, offset,
				numRecords, sortCol, filters });

		String sql = null;
		String pagingSQL = null;
		String uuid = klmCertificateTemplate.getUUID();
		byte[] hashValue = klmCertificateTemplate.getHashValue();

		if ((uuid == null) && (hashValue == null)) {
			List<Integer> deviceTypeIds = klmCertificateTemplate
					.getDeviceTypes();
			String[] deviceTypeNamesInTemplate = DeviceTypeEntity
					.getDeviceTypeNames(deviceTypeIds);
			if ((deviceTypeNamesInTemplate != null)
					&& (deviceTypeNamesInTemplate.length > 0)) {
				deviceTypeNames = deviceTypeNamesInTemplate;
			}

			int pending = klmCertificateTemplate.getPending();
			if (pending == 1) {
				klmCertificateTemplate.setState(KeyState.PREACTIVE);
			}

			int state = klmCertificateTemplate.getState();
			boolean certificateStateDestroyed = false;
			boolean certificateStateDestroyedCompromised = false;
			if (state == KeyState.DESTROYED) {
				certificateStateDestroyed = true;
			} else if (state == KeyState.DESTROYED_COMPROMISED) {
				certificateStateDestroyedCompromised = true;
			}

			String sqlCertificateState = "";
			if ((state > -1) && (pending != 1)) {
				sqlCertificateState = KMIPSQLFactory.generateStateSQL(
						new Integer[] { state }, "T1",
						ObjectType.ObjectTypes.CERTIFICATE);
			}

			StringBuffer sqlFilter = new StringBuffer();

			if ((certificateStateDestroyed)
					|| (certificateStateDestroyedCompromised)) {
				// if Destroy staet we don't search by device type
				String sqlFromTemplate = CertificateMetaDataSQLFactory
						.getInstance().generateSearchByTemplateFilterSQL(
								klmCertificateTemplate, false);
				if (sqlFromTemplate.length() > 0) {
					sqlFilter.append(sqlFromTemplate);
				}
				if (sqlCertificateState.length() > 0) {
					if (sqlFilter.length() > 0) {
						sqlFilter.append(" AND ");
					}
					sqlFilter.append(sqlCertificateState);
				}
				sql = "SELECT * FROM KMT_CERT T1 WHERE " + sqlFilter;
			} else {
				String sqlFromTemplate = CertificateMetaDataSQLFactory
						.getInstance()
						.generateSearchByTemplateFilterSQL(
								klmCertificateTemplate, true);
				if (sqlFromTemplate.length() > 0) {
					sqlFilter.append(" AND " + sqlFromTemplate);
				}
				String sqlDeviceTypes = DeviceTypeSQLFactory.getInstance()
						.getDeviceTypeFilter(deviceTypeNames, "T4");
				if (sqlDeviceTypes.length() > 0) {
					sqlFilter.append(sqlDeviceTypes);
				}
				if (sqlCertificateState.length() > 0) {
					if (sqlFilter.length() > 0) {
						sqlFilter.append(" AND ");
					}
					sqlFilter.append(sqlCertificateState);
					if (state == KeyState.ACTIVE) {
						sqlFilter.append(" AND T1.SERIALNUMBER IS NOT NULL ");
					}
				}
				sql = CertificateMetaDataSQLFactory.getInstance()
						.generateSQL(sqlFilter.toString());
			}
		}

		ResultSet rs = null;
		Collection<KLMCertificate> klmCertList = new ArrayList<KLMCertificate>();
		try {
			if (hashValue != null) {
				NamedParameters filterParams = new NamedParameters();
				filterParams.addParam("HASHVALUE",
						klmCertificateTemplate.getHashValue());
				Search search = new Search();
				rs = search.searchByANDFilter("KMT_CERT", "", filterParams);
			} else if (uuid != null) {
				NamedParameters filterParams = new NamedParameters();
				filterParams.addParam("UUID",
						klmCertificateTemplate.getUUID());
				Search search = new Search();
				rs = search.searchByANDFilter("KMT_CERT", "", filterParams);
			} else {
				if (!filters.isEmpty()) {
					// Filter conditions are appended before counting, so the count reflects them.
					String filterSQL = FilterSQLFactory.getInstance()
							.generateANDFilter(filters, true);
					sql = sql + filterSQL;
				}

				if (needCount) {
					// Counting happens before ORDER BY and the row cap are added, so the total
					// covers all matching rows, not one page.
					Search.getRecordCount(sql, cntHolder, null);
				}
				if(sortCol != null) {
					sql = sql + " ORDER BY " + sortCol;
				}
				Statement stmt = Utils.createStatement();
				pagingSQL = "SELECT * FROM (SELECT ROWNUMBER() OVER() AS ROW_NUM, INNER_TABLE.* FROM("
						+ sql
						+ "  FETCH FIRST "
						+ String.valueOf(endRowNum)
						+ " ROWS ONLY) "
						+ "AS INNER_TABLE) AS OUTER_TABLE WHERE OUTER_TABLE.ROW_NUM > "
						+ String.valueOf(startRowNum);
				debug.trace("klmstoreapi", CLASS_NAME, methodName, "selectCmd=" + pagingSQL);
				rs = stmt.executeQuery(pagingSQL);
			}
			if (rs == null) {
				return klmCertList;
			}
			while (rs.next()) {
				KLMCertificate cert = processRow(rs);
				int certState = klmCertificateTemplate.getState();

				if ((certState == KeyState.DESTROYED)
						|| (certState == KeyState.DESTROYED_COMPROMISED)
						|| ((cert.getState() != KeyState.DESTROYED_COMPROMISED) && (cert
								.getState() != KeyState.DESTROYED))) {
					this.appendCertKeystoreRelationAttributes(cert);
					this.appendGroupAttributes(cert);
					debug.trace("klmstoreapi", CLASS_NAME, methodName,
							"Cert=" + cert.toString());
					klmCertList.add(cert);
				}
			}
		} catch (SQLException sqlException) {
			Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName,
					sqlException);
		} finally {
			try {
				if (rs != null) {
					rs.getStatement().close();
					rs.close();
					rs = null;
				}
			} catch (SQLException sqlException) {
				Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName,
						sqlException);
			}
		}
		debug.exit("klmstoreapi", CLASS_NAME, methodName,
				"certs matched=" + klmCertList.size());
		return klmCertList;
	}

	/**
	 * Template search for client certificates: the SQL is built as in searchCertificateByTemplate.
	 * Rows are mapped by processClientRow, which also decrypts and parses the certificate
	 * material. Only rows marked pending trust are kept, and destroyed states get no extra check
	 * here.
	 */
	protected Collection<KLMClientCertificate> searchClientCertificateByTemplate(
			KLMClientCertificate klmCertificateTemplate, boolean returnAll,
			String[] deviceTypeNames) throws TklmDataStoreException {
		final String methodName = "searchCertificateByTemplate (klmCertificateTemplate, returnAll, deviceTypeNames)";
		debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[] {
				klmCertificateTemplate, returnAll, deviceTypeNames });

		String sql = null;
		String uuid = klmCertificateTemplate.getUUID();
		byte[] hashValue = klmCertificateTemplate.getHashValue();

		if ((uuid == null) && (hashValue == null)) {
			List<Integer> deviceTypeIds = klmCertificateTemplate
					.getDeviceTypes();
			String[] deviceTypeNamesInTemplate = DeviceTypeEntity
					.getDeviceTypeNames(deviceTypeIds);
			if ((deviceTypeNamesInTemplate != null)
					&& (deviceTypeNamesInTemplate.length > 0)) {
				deviceTypeNames = deviceTypeNamesInTemplate;
			}

			int pending = klmCertificateTemplate.getPending();
			if (pending == 1) {
				klmCertificateTemplate.setState(KeyState.PREACTIVE);
			}

			int state = klmCertificateTemplate.getState();
			boolean certificateStateDestroyed = false;
			boolean certificateStateDestroyedCompromised = false;
			if (state == KeyState.DESTROYED) {
				certificateStateDestroyed = true;
			} else if (state == KeyState.DESTROYED_COMPROMISED) {
				certificateStateDestroyedCompromised = true;
			}

			String sqlCertificateState = "";
			if ((state > -1) && (pending != 1)) {
				sqlCertificateState = KMIPSQLFactory.generateStateSQL(
						new Integer[] { state }, "T1",
						ObjectType.ObjectTypes.CERTIFICATE);
			}

			StringBuffer sqlFilter = new StringBuffer();

			if ((certificateStateDestroyed)
					|| (certificateStateDestroyedCompromised)) {
				// if Destroy staet we don't search by device type
				String sqlFromTemplate = CertificateMetaDataSQLFactory
						.getInstance().generateSearchByTemplateFilterSQL(
								klmCertificateTemplate, false);
				if (sqlFromTemplate.length() > 0) {
					sqlFilter.append(sqlFromTemplate);
				}
				if (sqlCertificateState.length() > 0) {
					if (sqlFilter.length() > 0) {
						sqlFilter.append(" AND ");
					}
					sqlFilter.append(sqlCertificateState);
				}
				sql = "SELECT * FROM KMT_CERT T1 WHERE " + sqlFilter;
			} else {
				String sqlFromTemplate = CertificateMetaDataSQLFactory
						.getInstance()
						.generateSearchByTemplateFilterSQL(
								klmCertificateTemplate, true);
				if (sqlFromTemplate.length() > 0) {
					sqlFilter.append(" AND " + sqlFromTemplate);
				}
				String sqlDeviceTypes = DeviceTypeSQLFactory.getInstance()
						.getDeviceTypeFilter(deviceTypeNames, "T4");
				if (sqlDeviceTypes.length() > 0) {
					sqlFilter.append(sqlDeviceTypes);
				}
				if (sqlCertificateState.length() > 0) {
					if (sqlFilter.length() > 0) {
						sqlFilter.append(" AND ");
					}
					sqlFilter.append(sqlCertificateState);
					if (state == KeyState.ACTIVE) {
						sqlFilter.append(" AND T1.SERIALNUMBER IS NOT NULL ");
					}
				}
				sql = CertificateMetaDataSQLFactory.getInstance()
						.generateSQL(sqlFilter.toString());
			}
		}

		ResultSet rs = null;
		Collection<KLMClientCertificate> klmCertList = new ArrayList<KLMClientCertificate>();
		try {
			if (hashValue != null) {
				NamedParameters filterParams = new NamedParameters();
				filterParams.addParam("HASHVALUE",
						klmCertificateTemplate.getHashValue());
				Search search = new Search();
				rs = search.searchByANDFilter("KMT_CERT", "", filterParams);
			} else if (uuid != null) {
				NamedParameters filterParams = new NamedParameters();
				filterParams.addParam("UUID",
						klmCertificateTemplate.getUUID());
				Search search = new Search();
				rs = search.searchByANDFilter("KMT_CERT", "", filterParams);
			} else {
				Statement stmt = Utils.createStatement();
				rs = stmt.executeQuery(sql);
			}
			if (rs == null) {
				return klmCertList;
			}
			while (rs.next()) {
				KLMClientCertificate cert = processClientRow(rs);
				debug.trace("klmstoreapi", CLASS_NAME, methodName,
						"isPending=" + cert.isPending());
				// isPending reflects PENDING_TRUST = 1 as read by processClientRow, so trusted
				// client certificates are dropped even when the SQL matched them.
				if (cert.isPending()) {
					this.appendCertKeystoreRelationAttributes(cert);
					this.appendGroupAttributes(cert);
					debug.trace("klmstoreapi", CLASS_NAME, methodName,
							"Cert=" + cert.toString());
					klmCertList.add(cert);
				}
			}
		} catch (SQLException sqlException) {
			Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName,
					sqlException);
		} finally {
			try {
				if (rs != null) {
					rs.getStatement().close();
					rs.close();
					rs = null;
				}
			} catch (SQLException sqlException) {
				Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName,
						sqlException);
			}
		}
		debug.exit("klmstoreapi", CLASS_NAME, methodName,
				"certs matched=" + klmCertList.size());
		return klmCertList;
	}

	/**
	 * Paged, sorted and counted form of the client-certificate template search. Unlike
	 * searchCertificateByTemplate, the hash and UUID lookups also pass paging, sorting, filters
	 * and counting to Search. offset is the number of rows to skip, and count is the last row
	 * number fetched on the template path.
	 */
	protected Collection<KLMClientCertificate> searchClientCertificateByTemplate(
			KLMClientCertificate klmCertificateTemplate, boolean returnAll,
			String[] deviceTypeNames, int offset, int count, String sortCol,
			Map<String, String> filters, boolean needCount, CountHolder cntHolder)
			throws TklmDataStoreException {
		final String methodName = "searchCertificateByTemplate (klmCertificateTemplate, returnAll, deviceTypeNames, offset, count, sortCol, filters)";
		String pagingSQL = null;
		int startRowNum = offset;
		int endRowNum = count;
		debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[] {
				klmCertificateTemplate, returnAll, deviceTypeNames, offset,
				count, sortCol, filters });

		String sql = null;
		String uuid = klmCertificateTemplate.getUUID();
		byte[] hashValue = klmCertificateTemplate.getHashValue();

		if ((uuid == null) && (hashValue == null)) {
			List<Integer> deviceTypeIds = klmCertificateTemplate
					.getDeviceTypes();
			String[] deviceTypeNamesInTemplate = DeviceTypeEntity
					.getDeviceTypeNames(deviceTypeIds);
			if ((deviceTypeNamesInTemplate != null)
					&& (deviceTypeNamesInTemplate.length > 0)) {
				deviceTypeNames = deviceTypeNamesInTemplate;
			}

			int pending = klmCertificateTemplate.getPending();
			if (pending == 1) {
				klmCertificateTemplate.setState(KeyState.PREACTIVE);
			}

			int state = klmCertificateTemplate.getState();
			boolean certificateStateDestroyed = false;
			boolean certificateStateDestroyedCompromised = false;
			if (state == KeyState.DESTROYED) {
				certificateStateDestroyed = true;
			} else if (state == KeyState.DESTROYED_COMPROMISED) {
				certificateStateDestroyedCompromised = true;
			}

			String sqlCertificateState = "";
			if ((state > -1) && (pending != 1)) {
				sqlCertificateState = KMIPSQLFactory.generateStateSQL(
						new Integer[] { state }, "T1",
						ObjectType.ObjectTypes.CERTIFICATE);
			}

			StringBuffer sqlFilter = new StringBuffer();

			if ((certificateStateDestroyed)
					|| (certificateStateDestroyedCompromised)) {
				// if Destroy staet we don't search by device type
				String sqlFromTemplate = CertificateMetaDataSQLFactory
						.getInstance().generateSearchByTemplateFilterSQL(
								klmCertificateTemplate, false);
				if (sqlFromTemplate.length() > 0) {
					sqlFilter.append(sqlFromTemplate);
				}
				if (sqlCertificateState.length() > 0) {
					if (sqlFilter.length() > 0) {
						sqlFilter.append(" AND ");
					}
					sqlFilter.append(sqlCertificateState);
				}
				sql = "SELECT * FROM KMT_CERT T1 WHERE " + sqlFilter;
			} else {
				String sqlFromTemplate = CertificateMetaDataSQLFactory
						.getInstance()
						.generateSearchByTemplateFilterSQL(
								klmCertificateTemplate, true);
				if (sqlFromTemplate.length() > 0) {
					sqlFilter.append(" AND " + sqlFromTemplate);
				}
				String sqlDeviceTypes = DeviceTypeSQLFactory.getInstance()
						.getDeviceTypeFilter(deviceTypeNames, "T4");
				if (sqlDeviceTypes.length() > 0) {
					sqlFilter.append(sqlDeviceTypes);
				}
				if (sqlCertificateState.length() > 0) {
					if (sqlFilter.length() > 0) {
						sqlFilter.append(" AND ");
					}
					sqlFilter.append(sqlCertificateState);
					if (state == KeyState.ACTIVE) {
						sqlFilter.append(" AND T1.SERIALNUMBER IS NOT NULL ");
					}
				}
				sql = CertificateMetaDataSQLFactory.getInstance()
						.generateSQL(sqlFilter.toString());
			}
		}

		ResultSet rs = null;
		Collection<KLMClientCertificate> klmCertList = new ArrayList<KLMClientCertificate>();
		try {
			if (hashValue != null) {
				NamedParameters filterParams = new NamedParameters();
				filterParams.addParam("HASHVALUE",
						klmCertificateTemplate.getHashValue());
				Search search = new Search();
				// This Search overload receives the same offset, count, sort and filter arguments,
				// so hash and UUID results are paged as well.
				rs = search.searchByANDFilter("KMT_CERT", "", filterParams,
						offset, count, sortCol, filters, needCount, cntHolder);
			} else if (uuid != null) {
				NamedParameters filterParams = new NamedParameters();
				filterParams.addParam("UUID",
						klmCertificateTemplate.getUUID());
				Search search = new Search();
				rs = search.searchByANDFilter("KMT_CERT", "", filterParams,
						offset, count, sortCol, filters, needCount, cntHolder);
			} else {
				// Filters must not be null on this path, because isEmpty is called on the map.
				if (!filters.isEmpty()) {
					String filterSQL = FilterSQLFactory.getInstance()
							.generateANDFilter(filters, true);
					sql = sql + filterSQL;
				}
				if (needCount) {
					// The count is taken on the template query before sorting and paging, so rows
					// later dropped as not pending are still counted.
					Search.getRecordCount(sql, cntHolder, null);
				}
				if(sortCol != null) {
					sql = sql + " ORDER BY " + sortCol;
				}
				Statement stmt = Utils.createStatement();
				pagingSQL = "SELECT * FROM (SELECT ROWNUMBER() OVER() AS ROW_NUM, INNER_TABLE.* FROM("
						+ sql
						+ "  FETCH FIRST "
						+ String.valueOf(endRowNum)
						+ " ROWS ONLY) "
						+ "AS INNER_TABLE) AS OUTER_TABLE WHERE OUTER_TABLE.ROW_NUM > "
						+ String.valueOf(startRowNum);
				debug.trace("klmstoreapi", CLASS_NAME, methodName, "selectCmd=" + pagingSQL);
				rs = stmt.executeQuery(pagingSQL);
			}
			if (rs == null) {
				return klmCertList;
			}
			while (rs.next()) {
				KLMClientCertificate cert = processClientRow(rs);
				debug.trace("klmstoreapi", CLASS_NAME, methodName,
						"isPending=" + cert.isPending());
				if (cert.isPending()) {
					this.appendCertKeystoreRelationAttributes(cert);
					this.appendGroupAttributes(cert);
					debug.trace("klmstoreapi", CLASS_NAME, methodName,
							"Cert=" + cert.toString());
					klmCertList.add(cert);
				}
			}
		} catch (SQLException sqlException) {
			Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName,
					sqlException);
		} finally {
			try {
				if (rs != null) {
					rs.getStatement().close();
					rs.close();
					rs = null;
				}
			} catch (SQLException sqlException) {
				Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName,
						sqlException);
			}
		}
		debug.exit("klmstoreapi", CLASS_NAME, methodName,
				"certs matched=" + klmCertList.size());
		return klmCertList;
	}

	/**
	 * Maps the current row into a KLMCertificate without moving the cursor. Queries here return
	 * different column sets: joined queries carry ALIAS, KEYSTORENAME and device-type columns,
	 * while the plain KMT_CERT queries do not. Each column is therefore read only if present. The
	 * remaining single-valued attributes come from KmipEntityUtils using the same row, then the
	 * multi-valued ones are added separately.
	 */
	private KLMCertificate processRow(ResultSet rs)
			throws TklmDataStoreException, SQLException {
		final String methodName = "processRow(ResultSet, processJoinedTableColumns)";
		debug.entry("klmstoreapi", CLASS_NAME, methodName);
		KLMCertificate klmCertificate = new KLMCertificate();

		// The set of column names in this result is used to skip absent columns, which would
		// otherwise raise an SQLException on read.
		Set<String> colNameSet = Utils.getColumnNameSet(rs);

		try {

			if (colNameSet.contains("HASHVALUE")) {
				klmCertificate.setHashValue(rs.getBytes("HASHVALUE"));
			}
			if (colNameSet.contains("DEVICE_TYPE_ID")) {
				klmCertificate.setDeviceType(rs.getInt("DEVICE_TYPE_ID"));
			}
			if (colNameSet.contains("ALIAS")) {
				klmCertificate.setAlias(rs.getString("ALIAS"));
			}
			if (colNameSet.contains("KEYSTORENAME")) {
				klmCertificate.setKeyStoreName(rs.getString("KEYSTORENAME"));
			}
			if (colNameSet.contains("VERSION")) {
				klmCertificate.setVersion(rs.getInt("VERSION"));
			}
			if (colNameSet.contains("TRUSTED")) {
				klmCertificate.setTrusted(rs.getInt("TRUSTED"));
			}
			if (colNameSet.contains("DESCRIPTION")) {
				klmCertificate.setDescription(rs.getString("DESCRIPTION"));
			}
			if (colNameSet.contains("PREVSTATE")) {
				klmCertificate.setPreviousState(rs.getInt("PREVSTATE"));
			}
		} catch (SQLException sqle) {
			Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName, sqle);
		}

		// This call runs even if reading the optional columns failed and was handled above, so a
		// partly filled object can still be returned.
		KmipEntityUtils.appendSinglevaluedAttributes(rs, klmCertificate,
				colNameSet);
		KmipEntityUtils.appendMultivaluedAttributes(klmCertificate);
		debug.exit("klmstoreapi", CLASS_NAME, methodName,
				(klmCertificate != null) ? klmCertificate.toString() : null);
		return klmCertificate;
	}

	/**
	 * Like processRow, but also reads pending-trust state and date and turns the encrypted
	 * KEY_DATA into an X509Certificate. A decryption failure or an unparsable certificate raises
	 * TklmDataStoreException instead of returning a partial object.
	 */
	private KLMClientCertificate processClientRow(ResultSet rs)
			throws TklmDataStoreException, SQLException {
		final String methodName = "processClientRow(ResultSet, processJoinedTableColumns)";
		debug.entry("klmstoreapi", CLASS_NAME, methodName);
		KLMClientCertificate klmCertificate = new KLMClientCertificate();

		Set<String> colNameSet = Utils.getColumnNameSet(rs);

		try {

			if (colNameSet.contains("HASHVALUE")) {
				klmCertificate.setHashValue(rs.getBytes("HASHVALUE"));
			}
			if (colNameSet.contains("DEVICE_TYPE_ID")) {
				klmCertificate.setDeviceType(rs.getInt("DEVICE_TYPE_ID"));
			}
			if (colNameSet.contains("ALIAS")) {
				klmCertificate.setAlias(rs.getString("ALIAS"));
			}
			if (colNameSet.contains("KEYSTORENAME")) {
				klmCertificate.setKeyStoreName(rs.getString("KEYSTORENAME"));
			}
			if (colNameSet.contains("VERSION")) {
				klmCertificate.setVersion(rs.getInt("VERSION"));
			}
			if (colNameSet.contains("TRUSTED")) {
				klmCertificate.setTrusted(rs.getInt("TRUSTED"));
			}
			if (colNameSet.contains("DESCRIPTION")) {
				klmCertificate.setDescription(rs.getString("DESCRIPTION"));
			}
			if (colNameSet.contains("PREVSTATE")) {
				klmCertificate.setPreviousState(rs.getInt("PREVSTATE"));
			}

			// PENDING_TRUST 1 means pending and any other value means not pending; if the column
			// is absent, the pending flag keeps its default.
			if (colNameSet.contains("PENDING_TRUST")) {
				int pendstate = rs.getInt("PENDING_TRUST");
				if (pendstate == 1) {
					klmCertificate.setClientPending(true);
				} else {
					klmCertificate.setClientPending(false);
				}
			}

			debug.trace("klmstoreapi", CLASS_NAME, methodName,
					"isPendingTemplate=" + klmCertificate.isPending());

			if (colNameSet.contains("PENDING_TRUST_DATE")) {
				// A null timestamp gives a null pending date through convertToDate.
				Timestamp ts = rs.getTimestamp("PENDING_TRUST_DATE");
				klmCertificate.setPendingDate(convertToDate(ts));
			}

			if (colNameSet.contains("KEY_DATA")) {

				byte[] decrypted = null;
				X509Certificate theCert = null;
				// KEY_DATA is stored encrypted; EncryptionManager decrypts it to the DER or PEM
				// bytes that CertificateFactory parses. A null column leaves the certificate
				// material unset.
				byte[] arrKeyEnc = rs.getBytes("KEY_DATA");
				if (arrKeyEnc != null) {
					try {
						decrypted = EncryptionManager.getInstance().decrypt(
								arrKeyEnc);
					} catch (EncryptionException e) {
						debug.trace("klmstoreapi", CLASS_NAME, methodName, e);
						throw new TklmDataStoreException(e);
					}

					// A fresh X.509 CertificateFactory is obtained per row, and the cast relies on
					// the X.509 factory returning X509Certificate.
					CertificateFactory cf = CertificateFactory
							.getInstance("X.509");
					theCert = (X509Certificate) cf
							.generateCertificate(new ByteArrayInputStream(
									decrypted));

					klmCertificate.setCertificateMaterial(theCert);
				}
			}

		} catch (SQLException sqle) {
			Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName, sqle);
		} catch (CertificateException e) {
			// Certificate parse errors are printed and rethrown wrapped, whereas
			// processCertificateRow only prints them.
			e.printStackTrace();
			throw new TklmDataStoreException(e);
		}

		KmipEntityUtils.appendSinglevaluedAttributes(rs, klmCertificate,
				colNameSet);
		KmipEntityUtils.appendMultivaluedAttributes(klmCertificate);
		debug.exit("klmstoreapi", CLASS_NAME, methodName,
				(klmCertificate != null) ? klmCertificate.toString() : null);
		return klmCertificate;
	}

	/**
	 * Builds a minimal certificate holding only UUID and VERSION, for lookupForUpdate.
	 */
	private KLMCertificate processForUpdateRow(ResultSet rs)
			throws SQLException {
		final String methodName = "processForUpdateRow(ResultSet)";
		KLMCertificate klmCertificate = new KLMCertificate();
		klmCertificate.setUUID(rs.getString("UUID"));
		klmCertificate.setVersion(rs.getInt("VERSION"));
		debug.exit("klmstoreapi", CLASS_NAME, methodName, "UUID="
				+ klmCertificate.getUUID() + ",Version="
				+ klmCertificate.getVersion());
		return klmCertificate;
	}

	/**
	 * Replaces the certificate's aliases, device types, key-store names and key-store UUIDs with
	 * four parallel lists built from its relation rows, where index i in each list describes the
	 * same relation. One key-store lookup runs per relation. A certificate with no relations gets
	 * four empty lists.
	 */
	private void appendCertKeystoreRelationAttributes(
			KLMCertificate klmCertificate) throws TklmDataStoreException {
		final String methodName = "appendCertKeystoreRelationAttributes(klmCertificate)";
		debug.entry("klmstoreapi", CLASS_NAME, methodName);

		CertStoreRelationSearch csrSearch = CertStoreRelationSearch
				.getInstance();

		KeyStoreMetaDataSearch ksSearch = KeyStoreMetaDataSearch.getInstance();

		String certUuid = klmCertificate.getUUID();

		TklmCertStoreRelation[] tklmCertStoreRelations = null;

		List<String> keyStoreNames = new ArrayList<String>();
		List<String> aliases = new ArrayList<String>();
		List<Integer> deviceTypes = new ArrayList<Integer>();
		List<String> keyStoreIds = new ArrayList<String>();
		String keyStoreName = null;

		tklmCertStoreRelations = csrSearch.searchByCertId(certUuid);

		for (int ix = 0; (tklmCertStoreRelations != null)
				&& (ix < tklmCertStoreRelations.length); ix++) {

			// Null relation entries are skipped entirely, so they add nothing to any list and the
			// lists stay aligned.
			if (tklmCertStoreRelations[ix] != null) {

				KLMKeyStore keyStore = ksSearch
						.lookup(tklmCertStoreRelations[ix].getKeyStoreId());

				// A key store that cannot be found adds a null name rather than being skipped,
				// which keeps keyStoreNames aligned with the other three lists.
				keyStoreName = (keyStore != null) ? keyStore.getKeyStoreName()
						: null;

				debug.trace("klmstoreapi", CLASS_NAME, methodName, "keystore name= "
						+ keyStoreName);

				keyStoreIds.add(tklmCertStoreRelations[ix].getKeyStoreId());
				aliases.add(tklmCertStoreRelations[ix].getAlias());
				deviceTypes.add(Integer.valueOf(tklmCertStoreRelations[ix]
						.getDeviceType()));
				keyStoreNames.add(keyStoreName);
			}
		}
		klmCertificate.setAliases(aliases);
		klmCertificate.setDeviceTypes(deviceTypes);
		klmCertificate.setKeyStoreNames(keyStoreNames);
		klmCertificate.setKeyStoreUuids(keyStoreIds);

		debug.exit("klmstoreapi", CLASS_NAME, methodName);
	}

	/**
	 * Sets the certificate's group ids from its group memberships, replacing any previous list. No
	 * memberships, or a null result, give an empty list, and null members are skipped.
	 */
	private void appendGroupAttributes(KLMCertificate klmCertificate)
			throws TklmDataStoreException {
		final String methodName = "appendUsageAttributes(klmCertificate)";
		debug.entry("klmstoreapi", CLASS_NAME, methodName);

		GroupMemberSearch gmSearch = GroupMemberSearch.getInstance();

		String certUuid = klmCertificate.getUUID();
		List<String> groupIds = new ArrayList<String>();

		Collection<TklmGroupMember> groupMembers = gmSearch
				.searchByMemberId(certUuid);

		if (groupMembers != null) {
			Iterator<TklmGroupMember> it = groupMembers.iterator();
			while (it.hasNext()) {
				TklmGroupMember groupMember = it.next();
				if (groupMember != null) {
					groupIds.add(groupMember.getGroupId());
				}
			}
		}

		klmCertificate.setCertGroupIds(groupIds);
	}

	/**
	 * Runs a caller-described search: the predefined select from the SQL resource key
	 * cert.query.KeyStoreSelect is set on the search parameters, which then produce the final SQL.
	 * Rows map through processRow without relation or group enrichment. With a custom select,
	 * extra selected columns are added to each certificate as auxiliary attributes. A failed query
	 * returns null.
	 */
	public Collection<KLMCertificate> searchByFilter(
			TklmSearchParameters searchParams) throws TklmDataStoreException {
		final String methodName = "search(searchParams)";
		debug.entry("klmstoreapi", CLASS_NAME, methodName);

		String selectSQL = CertificateMetaDataSQLFactory.getInstance().getSQL(
				"cert.query.KeyStoreSelect");
		// The predefined select must be set before getSQL is called, since getSQL builds the final
		// statement from it.
		searchParams.setPredefinedFilter(selectSQL);

		String sql = searchParams.getSQL();

		Statement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Utils.createStatement();
			rs = stmt.executeQuery(sql);
		} catch (SQLException sqlException) {
			Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName,
					sqlException);
		}
		Collection<KLMCertificate> klmCertList = null;
		// The column cache is filled before the null result check, so even a failed query loads
		// it, and it is not refreshed if the table metadata changes later.
		if (s_tableColumns == null) {
			Table table = (Table) DataBaseMetaData.getInstance().getTableMap()
					.get("KMT_CERT");
			s_tableColumns = new HashSet<TableColumn>(table.getColumns());
		}
		if (rs == null) {
			return null;
		}
		boolean customSelect = false;
		customSelect = searchParams.hasCustomSelect();
		Set<String> customSelectColumnNames = searchParams
				.getCustomSelectAttributeNames();
		try {
			klmCertList = new ArrayList<KLMCertificate>();
			while (rs.next()) {
				KLMCertificate cert = null;

				cert = this.processRow(rs);

				if (customSelect) {
					if (cert == null) {
						cert = new KLMCertificate();
					}
					for (Iterator<String> it = customSelectColumnNames
							.iterator(); it.hasNext();) {
						String colNameOrAlias = it.next();

						// Only columns that are not part of the table go into the auxiliary attributes.
						if (!s_tableColumns.contains(colNameOrAlias)) {
							// Values are read by column name or alias as given in the custom
							// select, as whatever Java type the driver returns.
							Object customValue = rs.getObject(colNameOrAlias);
							cert.addAuxiliaryAttribute(colNameOrAlias,
									customValue);
						}
					}
				}

				klmCertList.add(cert);
			}
		} catch (SQLException sqlException) {
			Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName,
					sqlException);
		} finally {
			try {
				if (rs != null) {
					rs.getStatement().close();
					rs.close();
					rs = null;
				}
			} catch (SQLException sqlException) {
				Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName,
						sqlException);
			}
		}
		debug.exit("klmstoreapi", CLASS_NAME, methodName,
				"certs matched=" + klmCertList.size());
		return klmCertList;
	}

	/**
	 * Reports whether any live, non-pending certificate was created after the last backup or with
	 * no backup recorded. Returns false when the query gives no row, when it fails and no result
	 * set comes back, or when reading fails after the handler runs.
	 */
	public boolean existCertificatesWithNoBackup() throws TklmDataStoreException {
		final String methodName = "existCertificatesWithNoBackup()";
		debug.entry("klmstoreapi", CLASS_NAME, methodName);

		Search search = new Search();

		final String sql = EXIST_CERTIFICATES_WITH_NO_BACKUP_SQL_TEMPLATE;
		NamedParameters filterParams = new NamedParameters();
		ResultSet rs = search.executeSQL(sql, filterParams);

		if (rs == null) {
			return false;
		}

		try {
			// The boolean from rs.next() is computed before the finally block closes the statement
			// and result set, so the early return still releases them.
			return rs.next();
		} catch (SQLException sqlException) {
			Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName,
					sqlException);
		} finally {
			try {
				if (rs != null) {
					rs.getStatement().close();
					rs.close();
					ResultSet rs1 = null;
				}
			} catch (SQLException sqlException) {
				Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName,
						sqlException);
			}
		}

		return false;
	}

	/**
	 * Returns a plain Date holding the same millisecond value, or null for a null timestamp.
	 * Precision finer than a millisecond in the Timestamp is dropped.
	 */
	protected static Date convertToDate(Timestamp ts) {
		final String methodName = "convertToDate (Timestamp)";
		Date date = null;

		KMSDebug debug = KMSDebug.getDebug();

		debug.entry("klmapi", CLASS_NAME, "convertToDate (Timestamp)", new Object[] { ts });

		if (ts != null) {
			date = new Date(ts.getTime());
		}
		debug.exit("klmapi", CLASS_NAME, "convertToDate (Timestamp)",
				(date == null) ? null : date.toString());
		return date;
	}

	/**
	 * Finds a certificate's material by exact alias across all key stores. The alias is bound as a
	 * parameter and is not lowercased, unlike lookupCertificateByAlias. The result carries only
	 * the decrypted X.509 material. Returns null if the query fails, and also when no row matches.
	 */
	public KLMCertificate searchCertificateByAlias(String certAlias)
			throws TklmDataStoreException {
		final String methodName = "selectCertificateByAlias(String)";

		debug.entry("klmstoreapi", CLASS_NAME, "selectCertificateByAlias(String)",
				new Object[] { certAlias });

		// The join with KMT_CERTSTR_RN on UUID supplies the ALIAS column; a certificate with no
		// relation row cannot be found this way.
		String sql = "select " + "ALIAS, KEY_DATA"
				+ " from " + "KMT_CERT, KMT_CERTSTR_RN" + " where "
				+ "ALIAS" + " = ? and "
				+ "KMT_CERT" + "." + "UUID" + "=" + "KMT_CERTSTR_RN" + "."
				+ "UUID";

		debug.trace("klmstoreapi", CLASS_NAME, "selectCertificateByAlias(String)", "selectCmd="
				+ sql);

		PreparedStatement st = null;
		ResultSet rs = null;
		try {
			st = Utils.createPreparedStatement(sql);
			st.setString(1, certAlias);
			debug.trace("klmstoreapi", CLASS_NAME, "selectCertificateByAlias(String)",
					"selectCmd=" + sql);
			rs = st.executeQuery();
		} catch (SQLException sqlException) {
			Utils.defaultSqlExceptionHandler(CLASS_NAME,
					"selectCertificateByAlias(String)", sqlException);
			if (st != null) {
				try {
					st.close();
				} catch (SQLException sql1Exception) {
					Utils.defaultSqlExceptionHandler(CLASS_NAME,
							"selectCertificateByAlias(String)", sql1Exception);
				}
			}
		}

		if (rs == null) {
			debug.exit("klmstoreapi", CLASS_NAME, "selectCertificateByAlias(String)",
					new Object[] { 0 });
			return null;
		}
		KLMCertificate cert = null;

		try {
			// Each row replaces cert, so if the alias appears in several key stores, the last row
			// read wins; with no rows, cert stays null.
			while (rs.next())
				cert = processCertificateRow(rs);
		} catch (SQLException sqlException) {
			Utils.defaultSqlExceptionHandler(CLASS_NAME,
					"selectCertificateByAlias(String)", sqlException);
		} finally {
			try {
				if (rs != null) {
					rs.getStatement().close();
					rs.close();
					rs = null;
				}
			} catch (SQLException sqlException) {
				Utils.defaultSqlExceptionHandler(CLASS_NAME,
						"selectCertificateByAlias(String)", sqlException);
			}
		}
		debug.exit("klmstoreapi", CLASS_NAME, "selectCertificateByAlias(String)", "keys matched="
				+ "");
		return cert;
	}

	/**
	 * Builds a certificate holding only the decrypted X.509 material from KEY_DATA. A null column
	 * leaves the material unset. A decryption failure throws TklmDataStoreException, while a parse
	 * failure is printed and leaves the material unset.
	 */
	private KLMCertificate processCertificateRow(ResultSet rs)
			throws TklmDataStoreException, SQLException {
		final String methodName = "processCertificateRow(ResultSet)";

		debug.entry("klmstoreapi", CLASS_NAME, "processCertificateRow(ResultSet)");

		KLMCertificate klmCert = new KLMCertificate();

		try {

			byte[] decrypted = null;
			X509Certificate xklmCert = null;
			byte[] arrKeyEnc = rs.getBytes("KEY_DATA");
			if (arrKeyEnc != null) {
				try {
					decrypted = EncryptionManager.getInstance().decrypt(
							arrKeyEnc);
				} catch (EncryptionException e) {
					debug.trace("klmstoreapi", CLASS_NAME, methodName, e);
					throw new TklmDataStoreException(e);
				}

				try {
					CertificateFactory certFactory = CertificateFactory
							.getInstance("X.509");
					xklmCert = (X509Certificate) certFactory
							.generateCertificate(new ByteArrayInputStream(
									decrypted));

					klmCert.setCertificateMaterial(xklmCert);
				} catch (CertificateException e) {
					// Parse errors are only printed here, so the caller receives a certificate
					// object without material instead of an exception.
					e.printStackTrace();
				}
			}

		} catch (SQLException sqle) {
			Utils.defaultSqlExceptionHandler(CLASS_NAME,
					"processCertificateRow(ResultSet)", sqle);
		}
		debug.exit("klmstoreapi", CLASS_NAME, "processCertificateRow(ResultSet)",
				klmCert.toString());
		return klmCert;
	}

	/**
	 * Finds certificate material by subject key identifier. The SHA-1 public-key SKI is used when
	 * present; otherwise the X.509 extension SKI is used. The value is compared as a string,
	 * through String.valueOf. Returns null only when the query fails; otherwise it returns a
	 * certificate whose material is null when no row matched.
	 */
	public KLMCertificate searchCertificateMaterialBySKI(
			KLMCertificate certWithSki) throws TklmDataStoreException {
		final String methodName = "searchCertificateMaterialBySKI";

		String sql = "";
		String skiValue = null;

		if (certWithSki.getSha1PubKeySKI() != null) {
			sql = "select " + "KEY_DATA" + " from " + "KMT_CERT, KMT_CERTSTR_RN"
					+ " where " + "SHA1PUBKEY_SKI" + " = ? and " + "KMT_CERT"
					+ "." + "UUID" + "=" + "KMT_CERTSTR_RN" + "." + "UUID";
			// The SHA-1 public-key SKI takes precedence: if both identifiers are set, the
			// extension SKI is ignored.
			skiValue = String.valueOf(certWithSki.getSha1PubKeySKI());
		} else if (certWithSki.getX509ExtSKI() != null) {
			sql = "select " + "KEY_DATA" + " from " + "KMT_CERT, KMT_CERTSTR_RN"
					+ " where " + "X509EXT_SKI" + " = ? and " + "KMT_CERT" + "."
					+ "UUID" + "=" + "KMT_CERTSTR_RN" + "." + "UUID";
			skiValue = String.valueOf(certWithSki.getX509ExtSKI());
		}

		debug.trace("klmstoreapi", CLASS_NAME, methodName, "selectCmd=" + sql);

		PreparedStatement st = null;
		ResultSet rs = null;
		try {
			st = Utils.createPreparedStatement(sql);
			if (skiValue != null) {
				st.setString(1, skiValue);
			}
			debug.trace("klmstoreapi", CLASS_NAME, methodName, "selectCmd=" + sql);
			rs = st.executeQuery();
		} catch (SQLException sqlException) {
			Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName,
					sqlException);
			if (st != null) {
				try {
					st.close();
				} catch (SQLException sql1Exception) {
					Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName,
							sql1Exception);
				}
			}
		}

		if (rs == null) {
			debug.exit("klmstoreapi", CLASS_NAME, methodName, new Object[] { 0 });
			return null;
		}
		KLMCertificate klmCert = new KLMCertificate();

		try {
			// Each parseable row overwrites the material, so with several matches (for example one
			// certificate in several key stores) the last row read wins.
			while (rs.next()) {

				byte[] decrypted = null;
				X509Certificate xklmCert = null;
				byte[] arrKeyEnc = rs.getBytes("KEY_DATA");
				if (arrKeyEnc != null) {
					try {
						decrypted = EncryptionManager.getInstance().decrypt(
								arrKeyEnc);
					} catch (EncryptionException e) {
						debug.trace("klmstoreapi", CLASS_NAME, methodName, e);
						// Decryption failure aborts the whole search, while a parse failure on one
						// row only prints and moves on to the next row.
						throw new TklmDataStoreException(e);
					}

					try {
						CertificateFactory certFactory = CertificateFactory
								.getInstance("X.509");
						xklmCert = (X509Certificate) certFactory
								.generateCertificate(new ByteArrayInputStream(
										decrypted));

						klmCert.setCertificateMaterial(xklmCert);
					} catch (CertificateException e) {
						e.printStackTrace();
					}
				}
			}
		} catch (SQLException sqlException) {
			Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName,
					sqlException);
		} finally {
			try {
				if (rs != null) {
					rs.getStatement().close();
					rs.close();
					rs = null;
				}
			} catch (SQLException sqlException) {
				Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName,
						sqlException);
			}
		}

		// The exit trace shows the parsed certificate's text, or null when nothing was found or
		// parsed.
		if (klmCert.getCertificateMaterial() != null)
			debug.exit("klmstoreapi", CLASS_NAME, methodName,
					"Certificate: "
							+ klmCert.getCertificateMaterial().toString());
		else
			debug.exit("klmstoreapi", CLASS_NAME, methodName, "Certificate: null");
		return klmCert;
	}

	// Maps the UUID of every non-destroyed certificate in the db to its
	// certificate material.
	public Map<String,byte[]> getAllWithCertificateMaterial() throws TklmDataStoreException {
		// The KEY_DATA values are returned still encrypted, unlike the other material readers in
		// this class, which decrypt before parsing.
		final String methodName = "getAllWithCertificateMaterial";
		// Get whole table from KMT_CERT whose Key_Data != null.
		debug.entry("klmstoreapi", CLASS_NAME, methodName);

		Statement st = null;
		ResultSet rs = null;
		try {
			st = Utils.createStatement();
			debug.trace("klmstoreapi", CLASS_NAME, methodName, "selectCmd=" + GET_ALL_WITH_CERTMATERIAL);
			rs = st.executeQuery(GET_ALL_WITH_CERTMATERIAL);
		} catch (SQLException sqlException) {
			Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName,
					sqlException);
			if (st != null) {
				try {
					st.close();
				} catch (SQLException sql1Exception) {
					Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName,
							sql1Exception);
				}
			}
		}

		// A failed query returns null, while a query with no matching rows returns an empty map,
		// so callers can tell the two apart.
		if (rs == null) {
			debug.exit("klmstoreapi", CLASS_NAME, methodName, new Object[] { 0 });
			return null;
		}
		Map<String,byte[]> certDataMap = new HashMap<String,byte[]>();
		try {
			while (rs.next()) {
				// Put the certificate material of each row into the map under its UUID.
				String uuid = rs.getString("UUID");
				byte[] keyData = rs.getBytes("KEY_DATA");
				// Keys are UUIDs, so a repeated UUID would keep only the last value read.
				certDataMap.put(uuid, keyData);
			}
		} catch (SQLException sqlException) {
			Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName,
					sqlException);
		} finally {
			try {
				if (rs != null) {
					rs.getStatement().close();
					rs.close();
					rs = null;
				}
			} catch (SQLException sqlException) {
				Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName,
						sqlException);
			}
		}
		debug.exit("klmstoreapi", CLASS_NAME, methodName, "Certificate Count: "
		+ certDataMap.size());
		return certDataMap;
	}

}
