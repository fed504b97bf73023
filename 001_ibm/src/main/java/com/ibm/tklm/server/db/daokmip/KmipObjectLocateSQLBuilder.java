/*
 * Builds one parameterized SQL query that returns the UUIDs of KMIP managed objects matching a set
 * of locate criteria, together with the ordered values for its '?' placeholders. Each public
 * append method turns one attribute's values into a column condition and a parameter list. It
 * files them into a per-table ParameterizedSQL buffer: either a main object table (key,
 * certificate, template, secret data, opaque object) or an attribute table (application info,
 * names, groups, links, digests, crypto parameters, custom attributes, alternative names). getSQL
 * then joins the non-empty main-table buffers with UNION and the attribute buffers with INTERSECT
 * into sqlBuffer and may add a row limit; only after that does getParameterList hold the matching
 * values. addObjectTypeToSearch must be called before the append methods, because the object-type
 * filter is applied as each condition is added.
 */
package com.ibm.tklm.server.db.daokmip;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.vobjects.kmip.UsageSet;
import com.ibm.tklm.common.vobjects.kmip.attributes.ObjectType;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Digest;
import com.ibm.tklm.common.vobjects.kmip.enums.AlgorithmType;
import com.ibm.tklm.common.vobjects.kmip.enums.DigitalSignatureAlgorithmType;

import java.math.BigInteger;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Each instance gathers the state for one query, and nothing in the class ever empties a buffer,
 * so every new locate request needs a new instance.
 */
class KmipObjectLocateSQLBuilder {
	/**
	 * Every table prefix ends in " WHERE ", so appendTableSQL can write the first column condition
	 * straight after it.
	 */
	static final String SQL_TABLE_MAIN_KEY = "SELECT DISTINCT UUID FROM "
			+ KmipEntityInterface.TableSchemaInfo.KEY.getTableName() + " WHERE ";

	static final String SQL_TABLE_MAIN_CERT = "SELECT DISTINCT UUID FROM "
			+ KmipEntityInterface.TableSchemaInfo.CERTIFICATE.getTableName()
			+ " WHERE ";

	static final String SQL_TABLE_MAIN_SECRET_DATA = "SELECT DISTINCT UUID FROM "
			+ KmipEntityInterface.TableSchemaInfo.SECRET_DATA.getTableName()
			+ " WHERE ";

	static final String SQL_TABLE_MAIN_OPAQUE_DATA = "SELECT DISTINCT UUID FROM "
			+ KmipEntityInterface.TableSchemaInfo.OPAQUE_OBJECT.getTableName()
			+ " WHERE ";

	static final String SQL_TABLE_MAIN_TEMPLATE = "SELECT DISTINCT UUID FROM "
			+ KmipEntityInterface.TableSchemaInfo.TEMPLATE.getTableName()
			+ " WHERE ";

	/**
	 * Attribute-table prefixes rename their object-UUID column to UUID, so their result has the
	 * same single column as the main-table selections and can be joined with UNION and INTERSECT.
	 */
	static final String SQL_TABLE_APP_SPECIFIC_INFO = "SELECT DISTINCT MANAGED_OBJECT_UUID AS UUID FROM KMT_KMIP_ATTR_APPINFO WHERE ";

	/**
	 * Unlike most prefixes this one has no DISTINCT; a plain UNION or INTERSECT removes duplicates
	 * once the subquery is joined to another.
	 */
	static final String SQL_TABLE_CERT_ALT_NAME = "SELECT CERT_UUID AS UUID FROM KMT_KMIP_ATTR_CERTSUBJECT WHERE ";

	static final String SQL_TABLE_CRYPTO_PARAMS = "SELECT DISTINCT MANAGED_OBJECT_UUID AS UUID FROM KMT_KMIP_ATTR_CRYPTOPARAMS WHERE ";

	static final String SQL_TABLE_CUSTOM_ATTRS = "SELECT DISTINCT MANAGED_OBJECT_UUID AS UUID FROM KMT_KMIP_ATTR_CUSTOM WHERE ";
	
	
	/**
	 * Same SELECT text as SQL_TABLE_CUSTOM_ATTRS; it feeds sqlUniqueCustomAttributeBuffer, whose
	 * calls are joined by INTERSECT rather than OR.
	 */
	static final String SQL_TABLE_UNIQUE_CUSTOM_ATTRS = "SELECT DISTINCT MANAGED_OBJECT_UUID AS UUID FROM KMT_KMIP_ATTR_CUSTOM WHERE ";
	
	static final String SQL_TABLE_ALTERNATIVE_NAME = "SELECT DISTINCT MANAGED_OBJECT_UUID AS UUID FROM KMT_KMIP_ATTR_ALTERNATIVE_NAME WHERE ";

	static final String SQL_TABLE_DIGEST = "SELECT DISTINCT MANAGED_OBJECT_UUID AS UUID FROM KMT_KMIP_ATTR_DIGEST WHERE ";

	
	/**
	 * Selects the source side of each link row, so conditions on LINK_TARGET_OBJECT_UUID return
	 * the objects that point at the given targets, not the targets themselves.
	 */
	static final String SQL_TABLE_LINK = "SELECT LINK_SOURCE_OBJECT_UUID AS UUID FROM KMT_KMIP_ATTR_LINK WHERE ";

	static final String SQL_TABLE_GLOBAL_NAME = "SELECT DISTINCT MANAGED_OBJECT_UUID AS UUID FROM KMT_KMIP_GLOBAL_NAMES WHERE ";

	
	/**
	 * Rows are read by member UUID, so matching a group name yields the objects that belong to
	 * that group.
	 */
	static final String SQL_TABLE_OBJECT_GROUP = "SELECT DISTINCT MEMBER_OBJECT_UUID AS UUID FROM KMT_KMIP_ATTR_OBJECTGROUP WHERE ";

	



	/**
	 * Joins whole main-table selections in getSQL, so an object of any searched type that meets
	 * its own table's conditions is kept.
	 */
	static final String SQL_UNION = " UNION ";

	/**
	 * Narrows the union by each attribute-table selection in getSQL; appendUniqueMVTableSQL passes
	 * the same text as a literal.
	 */
	static final String SQL_INTERSECT = " INTERSECT ";

    static final int MAX_SQL_CACHE_SIZE = 500; 
	
	//Exact vs. Wildcard
	enum MatchType {
		/**
		 * EXACT gives "col = ?" and RANGE gives bounds from the first two values; WILDCARD and
		 * BITSTRING_COMPARE both give "col LIKE ?", so their values must already be LIKE patterns.
		 */
		EXACT,WILDCARD,RANGE, BITSTRING_COMPARE
	};
	
	private static final String CLASS_NAME = KmipObjectLocateSQLBuilder.class
			.getName();

	private static final KMSDebug debug = KMSDebug.getDebug();

	/**
	 * Conditions for the key table; it is filled only when objectTypesToSearch is null or holds a
	 * key type, and successive conditions are ANDed inside one SELECT.
	 */
	private ParameterizedSQL sqlKeyBuffer = new ParameterizedSQL();

	private ParameterizedSQL sqlCertificateBuffer = new ParameterizedSQL();
	
	private ParameterizedSQL sqlTemplateBuffer = new ParameterizedSQL();

	private ParameterizedSQL sqlSecretDataBuffer = new ParameterizedSQL();
	
	private ParameterizedSQL sqlOpaqueDataBuffer = new ParameterizedSQL();
	
	// SELECT DISTINCT MANAGED_OBJECT_UUID FROM KMT_KMIP_ATTR_APPINFO WHERE
	// UNION INTERSECT
	private ParameterizedSQL sqlAppSpecificInfoBuffer = new ParameterizedSQL();

	/**
	 * Alternative-name conditions on the certificate subject table; every call adds an OR branch
	 * here, because there is no intersect variant for this buffer.
	 */
	private ParameterizedSQL sqlCertSubjectAltNameBuffer = new ParameterizedSQL();

	/**
	 * Each call ANDs its mode, padding, hash and role parts so that one row must carry them all;
	 * separate calls are ORed onto the same SELECT.
	 */
	private ParameterizedSQL sqlCryptoParamsBuffer = new ParameterizedSQL();
	
	/**
	 * Filled by appendCustomAttributeSQL when unique is false; each call adds an OR branch, so
	 * matching any single call is enough.
	 */
	private ParameterizedSQL sqlCustomAttributeBuffer = new ParameterizedSQL();

	// this sql generates the same query as the sqlCustomAttributeBuffer
	// the one restriction here is it looks for only one
	// combination of attribute match. An example would be if we are trying to
	// find
	// objects with the custom attribute "oid = 2.5.4.5" with HEX_VALUE=2
	// it is possible we will get objects that have multiple custom attribute
	// with name oid = 2.5.4.5 but only one attribute having HEX_VALUE=2
	private ParameterizedSQL sqlUniqueCustomAttributeBuffer = new ParameterizedSQL();

	
	/**
	 * The first name/type pair starts a plain SELECT and each later pair adds an INTERSECT
	 * subquery, so an object must carry every pair.
	 */
	private ParameterizedSQL sqlAltNamesAttributeBuffer = new ParameterizedSQL();

	/**
	 * Digest conditions, one algorithm/value pair per subquery, with later pairs intersected in
	 * the same way as names.
	 */
	private ParameterizedSQL sqlDigestBuffer = new ParameterizedSQL();
	
	/**
	 * Link conditions, keyed by target UUID and link type, returning the link source.
	 */
	private ParameterizedSQL sqlLinkBuffer = new ParameterizedSQL();

	/**
	 * Conditions on the global names table, pairing NAME_VALUE with NAME_TYPE.
	 */
	private ParameterizedSQL sqlObjectNameBuffer = new ParameterizedSQL();

	/**
	 * Group-name conditions; each name after the first narrows the result through INTERSECT.
	 */
	private ParameterizedSQL sqlObjectGroupBuffer = new ParameterizedSQL();

	// Complete SQL String
	private ParameterizedSQL sqlBuffer = new ParameterizedSQL();

	/**
	 * Zero or below, including the default -1, leaves the query without a FETCH FIRST clause.
	 */
	private int maxLimit = -1;
	
	private static volatile Map<String,String> sqlMap = new HashMap<String,String>();
	
	/**
	 * Null means every main table accepts conditions. Once a type is added, only the tables for
	 * the listed types do, and getSQL adds match-all conditions for listed types whose table is
	 * still empty.
	 */
	private Set<ObjectType.ObjectTypes> objectTypesToSearch = null;
	

	// ==================================================
	// Private SQL Segment Generation
	// ==================================================
	private void appendCertificateTableSQL(String columnSql,
			List<Object> columnParameters) {
		// When a type filter exists without CERTIFICATE, the condition is dropped and the
		// certificate table takes no part in the UNION.
		if(objectTypesToSearch == null ||
				objectTypesToSearch.contains(ObjectType.ObjectTypes.CERTIFICATE))
			appendSVTableSQL(SQL_TABLE_MAIN_CERT, columnSql, columnParameters,
				sqlCertificateBuffer);
	}


	/**
	 * Any one of the four key types opens the key table; which key types come back is narrowed by
	 * the TYPE condition that appendObjectTypeSQL adds during getSQL.
	 */
	private void appendKeyTableSQL(String columnSql, 
			List<Object> columnParameters) {
		if(objectTypesToSearch == null ||
				objectTypesToSearch.contains(ObjectType.ObjectTypes.SYMMETRIC_KEY) ||
				objectTypesToSearch.contains(ObjectType.ObjectTypes.PRIVATE_KEY)   ||
				objectTypesToSearch.contains(ObjectType.ObjectTypes.PUBLIC_KEY)    ||
				objectTypesToSearch.contains(ObjectType.ObjectTypes.SPLIT_KEY)
				)
		    appendSVTableSQL(SQL_TABLE_MAIN_KEY, columnSql, columnParameters,
			    sqlKeyBuffer);
	}

	
	/**
	 * Same filter rule as the other main tables, checked against SECRET_DATA.
	 */
	private void appendSecretDataTableSQL(String columnSql, 
			List<Object> columnParameters) {
		if(objectTypesToSearch == null ||
				objectTypesToSearch.contains(ObjectType.ObjectTypes.SECRET_DATA)) {
			appendSVTableSQL(SQL_TABLE_MAIN_SECRET_DATA, columnSql, columnParameters,
					sqlSecretDataBuffer);
		}
	}

	/**
	 * Same filter rule, checked against OPAQUE_OBJECT.
	 */
	private void appendOpaqueDataTableSQL(String columnSql, 
			List<Object> columnParameters) {
		if(objectTypesToSearch == null ||
				objectTypesToSearch.contains(ObjectType.ObjectTypes.OPAQUE_OBJECT)) {
			appendSVTableSQL(SQL_TABLE_MAIN_OPAQUE_DATA, columnSql, columnParameters,
					sqlOpaqueDataBuffer);
		}
	}

	/**
	 * Same filter rule, checked against TEMPLATE.
	 */
	private void appendTemplateTableSQL(String columnSql, 
			List<Object> columnParameters) {
		if(objectTypesToSearch == null ||
				objectTypesToSearch.contains(ObjectType.ObjectTypes.TEMPLATE))
		    appendSVTableSQL(SQL_TABLE_MAIN_TEMPLATE, columnSql, columnParameters,
			    sqlTemplateBuffer);
	}
	
	/**
	 * Plain form ORs the condition into the existing SELECT; callers use it for the first value of
	 * a multi-valued attribute.
	 */
	private void appendAppSpecificInformationTableSQL(String columnSql,
			List<Object> columnParameters) {
		appendMVTableSQL(SQL_TABLE_APP_SPECIFIC_INFO, columnSql,
				columnParameters, sqlAppSpecificInfoBuffer);
	}

	
	/**
	 * Intersect form appends a full SELECT of the same table after INTERSECT; callers use it for
	 * each value after the first, so all values must be present.
	 */
	private void appendAppSpecificInformationTableSQLIntesect(String columnSql,
			List<Object> columnParameters) {
		appendUniqueMVTableSQL(SQL_TABLE_APP_SPECIFIC_INFO, columnSql,
				columnParameters, sqlAppSpecificInfoBuffer);
	}
	
	private void appendObjectNameTableSQL(String columnSql,
			List<Object> columnParameters) {
		appendMVTableSQL(SQL_TABLE_GLOBAL_NAME, columnSql,
				columnParameters, sqlObjectNameBuffer);
	}

	
	private void appendObjectNameTableSQLIntersect(String columnSql,
			List<Object> columnParameters) {
		appendUniqueMVTableSQL(SQL_TABLE_GLOBAL_NAME, columnSql,
				columnParameters, sqlObjectNameBuffer);
	}

	private void appendObjectGroupTableSQL(String columnSql,
			List<Object> columnParameters) {
		appendMVTableSQL(SQL_TABLE_OBJECT_GROUP, columnSql,
				columnParameters, sqlObjectGroupBuffer);
	}

	
	private void appendObjectGroupTableSQLIntersect(String columnSql,
			List<Object> columnParameters) {
		appendUniqueMVTableSQL(SQL_TABLE_OBJECT_GROUP, columnSql,
				columnParameters, sqlObjectGroupBuffer);
	}

	private void appendCustomAttributeTableSQL(String columnSql,
			List<Object> columnParameters) {
		appendMVTableSQL(SQL_TABLE_CUSTOM_ATTRS, columnSql,
				columnParameters, sqlCustomAttributeBuffer);
	}
	
	/**
	 * Writes to a separate buffer, so calls with unique true intersect each other without entering
	 * the OR chain of sqlCustomAttributeBuffer.
	 */
	private void appendUniqueCustomAttributeTableSQL(String columnSql,
			List<Object> columnParameters) {
		appendUniqueMVTableSQL(SQL_TABLE_UNIQUE_CUSTOM_ATTRS, columnSql,
				columnParameters, sqlUniqueCustomAttributeBuffer);
	}
	
	private void appendAltNamesAttributeTableSQL(String columnSql,
			List<Object> columnParameters) {
		appendMVTableSQL(SQL_TABLE_ALTERNATIVE_NAME, columnSql,
				columnParameters, sqlAltNamesAttributeBuffer);
	}

	private void appendAltNamesAttributeTableSQLIntersect(String columnSql,
			List<Object> columnParameters) {
		appendUniqueMVTableSQL(SQL_TABLE_ALTERNATIVE_NAME, columnSql,
				columnParameters, sqlAltNamesAttributeBuffer);
	}

	private void appendLinkTableSQL(String columnSql,
			List<Object> columnParameters) {
		appendMVTableSQL(SQL_TABLE_LINK, columnSql,
				columnParameters, sqlLinkBuffer);
	}

	
	private void appendLinkTableSQLIntersect(String columnSql,
			List<Object> columnParameters) {
		appendUniqueMVTableSQL(SQL_TABLE_LINK, columnSql,
				columnParameters, sqlLinkBuffer);
	}

	
	private void appendCryptoParametersTableSQL(String columnSql,
			List<Object> columnParameters) {
		appendMVTableSQL(SQL_TABLE_CRYPTO_PARAMS, columnSql,
				columnParameters, sqlCryptoParamsBuffer);
	}

	private void appendCryptoParametersTableSQLIntersect(String columnSql,
			List<Object> columnParameters) {
		appendUniqueMVTableSQL(SQL_TABLE_CRYPTO_PARAMS, columnSql,
				columnParameters, sqlCryptoParamsBuffer);
	}

	
	private void appendDigestTableSQL(String columnSql,
			List<Object> columnParameters) {
		appendMVTableSQL(SQL_TABLE_DIGEST, columnSql,
				columnParameters, sqlDigestBuffer);
	}

	private void appendDigestTableSQLIntersect(String columnSql,
			List<Object> columnParameters) {
		appendUniqueMVTableSQL(SQL_TABLE_DIGEST, columnSql,
				columnParameters, sqlDigestBuffer);
	}

	/**
	 * No intersect variant exists, so all subject alternative name values go into the OR chain.
	 */
	private void appendCertSubjectAltNameTableSQL(String columnSql,
			List<Object> columnParameters) {
		appendMVTableSQL(SQL_TABLE_CERT_ALT_NAME, columnSql,
				columnParameters, sqlCertSubjectAltNameBuffer);
	}

	// ==================================================
	// Public SQL Segment Generation
	// ==================================================

	/**
	 * Adds a UUID condition to the tables matching the UUID prefixes; if any
	 * UUID has an unknown prefix, all of the key, certificate, template and
	 * secret data tables are searched.
	 * 
	 * @param values
	 * @param matchType
	 */
	public void appendUniqueIndentifierSQL(String[] values, MatchType matchType) {
		// Null or empty input adds no UUID condition at all.
		if (values == null || values.length == 0) {
			return;
		}
		
		
		
		// is it possible to have mixture of uuid here
		// sample uuid
		//KEY.c532ee67-8f5f-42ff-9fee-048d739fead3
		//CERTIFICATE.dd843284-7288-4e10-8c3b-fdd917ce4af5
		//K_TEMPLATE.f69c0502-5af9-43f7-8a0d-9cb03edeef00
		// K_SEC_DATA.59877f3e-9d7d-4c29-964f-9db65bf06ce1
		int tableCount=0;
		// The prefix of each UUID selects the main table that can hold it, so only those tables
		// get a condition. Example: {"KEY.a", "CERTIFICATE.b"} sets searchKeys and searchCerts,
		// and "(UUID = ? OR UUID = ?)" with both values goes to the key and certificate tables.
		boolean searchKeys = false;
		boolean searchCerts=false;
		boolean searchTemplates=false;
		boolean searchSecretData=false;
		boolean searchAll = false;
		for (String uuid : values) {
			
			if(uuid.startsWith("KEY")) {
				searchKeys=true;
			} else if(uuid.startsWith("CERTIFICATE")) {
				searchCerts=true;
			} else if(uuid.startsWith("K_TEMPLATE")) {
				searchTemplates=true;
			} else if(uuid.startsWith("K_SEC_DATA")) {
				searchSecretData=true;
			} else {
				// A single UUID with an unrecognised prefix stops the scan and sends the condition
				// to the key, certificate, template and secret data tables; the opaque table is
				// not searched by UUID.
				searchAll=true;
				break;
			}
		}

		// The same SQL and parameters are shared by every selected table, so each table receives
		// all the UUIDs, not only those carrying its prefix.
		List<Object> columnParams = getParameters(values, matchType);
		String sql = getAttributeParameterSQL(values, "UUID", matchType);

		if(!searchAll) {
		if(searchKeys) {
		// Key
		appendKeyTableSQL(sql, columnParams);
			tableCount++;
		}
		if(searchCerts) { 
		// Certificate
		appendCertificateTableSQL(sql, columnParams);
			tableCount++;
		}
		if(searchTemplates) {
		// Template
		appendTemplateTableSQL(sql, columnParams);
			tableCount++;
		}
		if(searchSecretData) {
        // SecretData
		appendSecretDataTableSQL(sql, columnParams);
		tableCount++;
		}
		} else {
			// Even here, each append method's object-type filter can still drop a table.
			appendKeyTableSQL(sql, columnParams);
			appendCertificateTableSQL(sql, columnParams);
			appendTemplateTableSQL(sql, columnParams);
			appendSecretDataTableSQL(sql, columnParams);
		}
		
		
	}


	
	public void appendActivationDateSQL(Timestamp[] activationDateValues,
			MatchType matchType) {
		// The mapped column name serves the certificate and key tables, while the secret data and
		// template tables use the literal ACTIVATIONDATE column. Only the column changes, so one
		// parameter list fits both SQL strings. Example: RANGE with {from, to} gives each table
		// "col >= ? AND col <= ?" bound to from, to.
		String colName = KmipEntityInterface.ColumnMapper.getColumnName(
				"ACTIVATIONDATE", ObjectType.ObjectTypes.SYMMETRIC_KEY);
		
		String sql = getAttributeParameterSQL(activationDateValues, colName,
				matchType);
		List<Object> columnParams = getParameters(activationDateValues,
				matchType);
		appendCertificateTableSQL(sql, columnParams);
		appendKeyTableSQL(sql, columnParams);
		colName = "ACTIVATIONDATE";
		sql = getAttributeParameterSQL(activationDateValues, colName,
				matchType);
		appendSecretDataTableSQL(sql, columnParams);
		appendTemplateTableSQL(sql, columnParams);
	}

	public void appendDeactivationDateSQL(Timestamp[] deactivationDateValues,
			MatchType matchType) {
		
		// Same split as activation date: mapped column for certificate and key, literal
		// DEACTIVATION_DATE for secret data and template.
		String colName = KmipEntityInterface.ColumnMapper.getColumnName(
				"DEACTIVATION_DATE", ObjectType.ObjectTypes.SYMMETRIC_KEY);
		String sql = getAttributeParameterSQL(deactivationDateValues, colName,
				matchType);
		List<Object> columnParams = getParameters(deactivationDateValues,
				matchType);
		appendCertificateTableSQL(sql, columnParams);
		appendKeyTableSQL(sql, columnParams);
		colName = "DEACTIVATION_DATE";
		sql = getAttributeParameterSQL(deactivationDateValues, colName,
				matchType);
		appendSecretDataTableSQL(sql, columnParams);
		appendTemplateTableSQL(sql, columnParams);
	}
	
	public void appendArchiveDateSQL(Timestamp[] archiveDateValues,
			MatchType matchType) {
		// Archive date is matched in the certificate, key and secret data tables only; templates
		// are not searched.
		String colName = KmipEntityInterface.ColumnMapper.getColumnName(
				"ARCHIVE_DATE", ObjectType.ObjectTypes.SYMMETRIC_KEY);
		String sql = getAttributeParameterSQL(archiveDateValues, colName,
				matchType);
		List<Object> columnParams = getParameters(archiveDateValues, matchType);
		appendCertificateTableSQL(sql, columnParams);
		appendKeyTableSQL(sql, columnParams);
		colName = "ARCHIVE_DATE";
		sql = getAttributeParameterSQL(archiveDateValues, colName, matchType);
		appendSecretDataTableSQL(sql, columnParams);
	}

	public void appendInitialDateSQL(Timestamp[] initialDateValues,
			MatchType matchType) {
		
		// Mapped column for certificate and key, literal INITIAL_DATE for secret data; templates
		// are not searched.
		String colName = KmipEntityInterface.ColumnMapper.getColumnName(
				"INITIAL_DATE", ObjectType.ObjectTypes.SYMMETRIC_KEY);
		String sql = getAttributeParameterSQL(initialDateValues, colName,
				matchType);
		List<Object> columnParams = getParameters(initialDateValues, matchType);
		appendCertificateTableSQL(sql, columnParams);
		appendKeyTableSQL(sql, columnParams);
		colName = "INITIAL_DATE";
		sql = getAttributeParameterSQL(initialDateValues, colName, matchType);
		appendSecretDataTableSQL(sql, columnParams);
	}

	public void appendOriginalCreationDateSQL(
			Timestamp[] originalCreationDateValues, MatchType matchType) {
		// Mapped column for certificate and key, literal ORIGINAL_CREATION_DATE for secret data;
		// templates are not searched.
		String colName = KmipEntityInterface.ColumnMapper.getColumnName(
				"ORIGINAL_CREATION_DATE", ObjectType.ObjectTypes.SYMMETRIC_KEY);
		String sql = getAttributeParameterSQL(originalCreationDateValues,
				colName, matchType);
		List<Object> columnParams = getParameters(originalCreationDateValues,
				matchType);
		appendCertificateTableSQL(sql, columnParams);
		appendKeyTableSQL(sql, columnParams);
		colName = "ORIGINAL_CREATION_DATE";
		sql = getAttributeParameterSQL(originalCreationDateValues, colName,
				matchType);
		appendSecretDataTableSQL(sql, columnParams);
	}

	public void appendProcessStartDateSQL(Timestamp[] processStartDateValues,
			MatchType matchType) {
		// The column name is used unmapped, so one SQL string serves all four main tables.
		String sql = getAttributeParameterSQL(processStartDateValues,
				"PROCESS_START_DATE", matchType);
		List<Object> columnParams = getParameters(processStartDateValues,
				matchType);
		appendCertificateTableSQL(sql, columnParams);
		appendKeyTableSQL(sql, columnParams);
		appendSecretDataTableSQL(sql, columnParams);
		appendTemplateTableSQL(sql, columnParams);
	}

	public void appendProtectStopDateSQL(Timestamp[] protectStopDateValues,
			MatchType matchType) {
		// Same single column name across certificate, key, secret data and template tables.
		String sql = getAttributeParameterSQL(protectStopDateValues,
				"PROTECT_STOP_DATE", matchType);
		List<Object> columnParams = getParameters(protectStopDateValues,
				matchType);
		appendCertificateTableSQL(sql, columnParams);
		appendKeyTableSQL(sql, columnParams);
		appendSecretDataTableSQL(sql, columnParams);
		appendTemplateTableSQL(sql, columnParams);
	}
	
	public void appendLastChangedDateSQL(Timestamp[] lastChangedDateValues,
			MatchType matchType) {
		// Same single column name across certificate, key, secret data and template tables.
		String sql = getAttributeParameterSQL(lastChangedDateValues,
				"LAST_CHANGED_DATE", matchType);
		List<Object> columnParams = getParameters(lastChangedDateValues,
				matchType);
		appendCertificateTableSQL(sql, columnParams);
		appendKeyTableSQL(sql, columnParams);
		appendSecretDataTableSQL(sql, columnParams);
		appendTemplateTableSQL(sql, columnParams);
	}
	
	public void appendDestroyDateSQL(Timestamp[] destroyDateValues,
			MatchType matchType) {
		
		// Mapped column for certificate and key, literal DESTROYDATE for secret data; templates
		// are not searched.
		String colName = KmipEntityInterface.ColumnMapper.getColumnName(
				"DESTROYDATE", ObjectType.ObjectTypes.SYMMETRIC_KEY);
		String sql = getAttributeParameterSQL(destroyDateValues, colName,
				matchType);
		List<Object> columnParams = getParameters(destroyDateValues, matchType);
		appendCertificateTableSQL(sql, columnParams);
		appendKeyTableSQL(sql, columnParams);
		colName = "DESTROYDATE";
		sql = getAttributeParameterSQL(destroyDateValues, colName, matchType);
		appendSecretDataTableSQL(sql, columnParams);
	}

	public void appendCompromiseOccurrenceDateSQL(
			Timestamp[] compromiseOccurrenceDateValues, MatchType matchType) {
		// Compromise dates are searched in the certificate, key and secret data tables but not in
		// templates.
		String sql = getAttributeParameterSQL(compromiseOccurrenceDateValues,
				"COMPROMISE_OCCURRENCE_DATE", matchType);
		List<Object> columnParams = getParameters(
				compromiseOccurrenceDateValues, matchType);
		appendCertificateTableSQL(sql, columnParams);
		appendKeyTableSQL(sql, columnParams);
		appendSecretDataTableSQL(sql, columnParams);
	}

	public void appendCompromiseDateSQL(Timestamp[] compromiseDateValues,
			MatchType matchType) {
		String sql = getAttributeParameterSQL(compromiseDateValues,
				"COMPROMISEDATE", matchType);
		List<Object> columnParams = getParameters(compromiseDateValues,
				matchType);
		appendCertificateTableSQL(sql, columnParams);
		appendKeyTableSQL(sql, columnParams);
		appendSecretDataTableSQL(sql, columnParams);
	}

	public void appendRevokeReasonSQL(Integer[] revokeReasonCode,
			MatchType matchType) {
		// Revocation reason code and message apply to certificate, key and secret data tables
		// only.
		String sql = getAttributeParameterSQL(revokeReasonCode,
				"REVOKE_REASON_CODE", matchType);
		List<Object> columnParams = getParameters(revokeReasonCode, matchType);
		appendCertificateTableSQL(sql, columnParams);
		appendKeyTableSQL(sql, columnParams);
		appendSecretDataTableSQL(sql, columnParams);
	}

	public void appendRevokeMessageSQL(String[] revokeMessage,
			MatchType matchType) {
		String sql = getAttributeParameterSQL(revokeMessage,
				"REVOKE_REASON_MESSAGE", matchType);
		List<Object> columnParams = getParameters(revokeMessage, matchType);
		appendCertificateTableSQL(sql, columnParams);
		appendKeyTableSQL(sql, columnParams);
		appendSecretDataTableSQL(sql, columnParams);
	}

	
	public void appendContactInfoSQL(String[] contactInfo, MatchType matchType) {
		// Contact information is searched in all four main tables except opaque objects.
		String sql = getAttributeParameterSQL(contactInfo, "CONTACT_INFO",
				matchType);
		List<Object> columnParams = getParameters(contactInfo, matchType);
		appendCertificateTableSQL(sql, columnParams);
		appendKeyTableSQL(sql, columnParams);
		appendSecretDataTableSQL(sql, columnParams);
		appendTemplateTableSQL(sql, columnParams);
	}
	
	
	public void appendCryptoAlgorithmSQL(String[] algorithm,
			MatchType matchType) {
		// The key table compares the algorithm names exactly as given.
		String sql = getAttributeParameterSQL(algorithm, "ALGORITHM",
				matchType);
		List<Object> columnParams = getParameters(algorithm, matchType);
		appendKeyTableSQL(sql, columnParams);

		//this could be a problem. one would think the value stored in table
		//and that specified on query are the same (ie. COM.... if
		//specified on query as COM.. but in table its stored as 0,1,2,3...
		Integer[] intAlgorithm = new Integer[algorithm.length];
		// The template table instead gets each name's AlgorithmType ordinal in the same SQL text,
		// so an unknown name makes valueOf throw IllegalArgumentException and a null entry throws
		// NullPointerException.
		for(int i=0;i<algorithm.length;i++) {
			intAlgorithm[i] = new Integer(AlgorithmType.valueOf(algorithm[i]).ordinal());
		}
		columnParams = getParameters(intAlgorithm, matchType);
		appendTemplateTableSQL(sql, columnParams);

	}

	public void appendCryptoLengthSQL(Integer[] length, MatchType matchType) {
		// Mapped column for the key table, literal CRYPTO_LENGTH for templates; certificates and
		// secret data are not searched.
		String colName = KmipEntityInterface.ColumnMapper.getColumnName(
				"CRYPTO_LENGTH", ObjectType.ObjectTypes.SYMMETRIC_KEY);
		String sql = getAttributeParameterSQL(length, colName, matchType);
		List<Object> columnParams = getParameters(length, matchType);
		appendKeyTableSQL(sql, columnParams);
		colName = "CRYPTO_LENGTH";
		sql = getAttributeParameterSQL(length, colName, matchType);
		appendTemplateTableSQL(sql, columnParams);
	}
	
	public void appendDigitalSignatureAlgorithmSQL(String[] dsalgorithm,
			MatchType matchType) {
		String sql = getAttributeParameterSQL(dsalgorithm, "DIGITAL_SIGNATURE_ALGORITHM",
				matchType);
		List<Object> columnParams = getParameters(dsalgorithm, matchType);

		// this could be a problem. one would think the value stored in table
		// and that specified on query are the same (ie. RSASSA_PKCS1_V1_5 if
		// specified on query as RSASSA_PKCS1_V1_5 but in table its stored as
		// 0,1,2,3...
		Integer[] intAlgorithm = new Integer[dsalgorithm.length];
		// Only the certificate table is searched, and each name is bound as its
		// DigitalSignatureAlgorithmType ordinal; the string parameters built just before are
		// replaced. Example: a name whose ordinal is 2 is bound as the Integer 2.
		for (int i = 0; i < dsalgorithm.length; i++) {
			intAlgorithm[i] = new Integer(DigitalSignatureAlgorithmType
					.valueOf(dsalgorithm[i]).ordinal());
		}
		columnParams = getParameters(intAlgorithm, matchType);
		appendCertificateTableSQL(sql, columnParams);

	}

	public void appendCertificateLengthSQL(Integer[] certlength, MatchType matchType) {
		// Certificate length uses the column mapped for the certificate type and only the
		// certificate table.
		String colName = KmipEntityInterface.ColumnMapper.getColumnName(
				"CERTIFICATE_LENGTH", ObjectType.ObjectTypes.CERTIFICATE);
		String sql = getAttributeParameterSQL(certlength, colName, matchType);
		List<Object> columnParams = getParameters(certlength, matchType);
		appendCertificateTableSQL(sql, columnParams);
	}

	public void appendUsageLimitValueSQL(BigInteger[] usageLimitValue,
			MatchType matchType) {
		// Usage limit value, total and type are searched in certificate, key and template tables,
		// not in secret data.
		String sql = getAttributeParameterSQL(usageLimitValue,
				"USAGE_VALUE", matchType);
		List<Object> columnParams = getParameters(usageLimitValue, matchType);
		appendCertificateTableSQL(sql, columnParams);
		appendKeyTableSQL(sql, columnParams);
		appendTemplateTableSQL(sql, columnParams);
	}

	public void appendUsageLimitTotalSQL(BigInteger[] usageLimitTotal,
			MatchType matchType) {
		String sql = getAttributeParameterSQL(usageLimitTotal, "USAGE_TOTAL",
				matchType);
		List<Object> columnParams = getParameters(usageLimitTotal, matchType);
		appendCertificateTableSQL(sql, columnParams);
		appendKeyTableSQL(sql, columnParams);
		appendTemplateTableSQL(sql, columnParams);
	}

	public void appendUsageLimitTypeSQL(Integer[] usageLimitType,
			MatchType matchType) {
		String sql = getAttributeParameterSQL(usageLimitType,
				"USAGE_LIMIT_TYPE", matchType);
		List<Object> columnParams = getParameters(usageLimitType, matchType);
		appendCertificateTableSQL(sql, columnParams);
		appendKeyTableSQL(sql, columnParams);
		appendTemplateTableSQL(sql, columnParams);
	}

	
	/**
	 * Matches the usage mask as a bit string pattern.
	 * 
	 * @param usageMask
	 * @param matchType
	 */
	public void appendUsageMaskSQL(Integer[] usageMask,
			MatchType matchType) {
		
		// Placeholders come from the Integer array, so a null entry gets none, matching the null
		// pattern left in the converted array, which getParameters skips. Only a non-EXACT match
		// type produces the "LIKE ?" that the converted patterns need.
		String sql = getAttributeParameterSQL(usageMask,
				"CRYPTO_USAGE", matchType);
		
		//Special Processing needed for Bit String comparison
		String[] bitStringUsageMaskParameterValues = 
			new String[usageMask.length];
		for(int i=0;i<usageMask.length;i++) {
			//Convert to bit string
			//Substitute Wildcard
			Integer usage = usageMask[i];
			if(usage != null) {
				// Each mask becomes its UsageSet bit string and then a LIKE pattern through
				// getUsageMaskParameterValue.
				String bitStringUsageMask = new UsageSet(usage.intValue()).toString();

				bitStringUsageMaskParameterValues[i] = getUsageMaskParameterValue(bitStringUsageMask);
			} else {
				bitStringUsageMaskParameterValues[i] = null;
			}
		}
		List<Object> columnParams = getParameters(bitStringUsageMaskParameterValues, matchType);

		appendKeyTableSQL(sql, columnParams);
		appendTemplateTableSQL(sql, columnParams);
	}
	
	
	public void appendLeaseTimeSQL(Integer[] usageMask,
			MatchType matchType) {
		// Lease time is searched in certificate, key and secret data tables.
		String sql = getAttributeParameterSQL(usageMask,
				"LEASE_TIME", matchType);
		List<Object> columnParams = getParameters(usageMask, matchType);
		appendCertificateTableSQL(sql, columnParams);
		appendKeyTableSQL(sql, columnParams);
		appendSecretDataTableSQL(sql, columnParams);
	}
	
	public void appendOperationalPolicySQL(String[] operationalPolicy,
			MatchType matchType) {
		// Operational policy is searched in all four main tables except opaque objects.
		String sql = getAttributeParameterSQL(operationalPolicy,
				"OPERATIONAL_POLICY", matchType);
		List<Object> columnParams = getParameters(operationalPolicy, matchType);
		appendCertificateTableSQL(sql, columnParams);
		appendKeyTableSQL(sql, columnParams);
		appendSecretDataTableSQL(sql, columnParams);
		appendTemplateTableSQL(sql, columnParams);
	}
	
	public void appendCertificateSubjectSQL(String[] certificateSubject,
			MatchType matchType) {
		// Subject name is matched in the certificate table only.
		String sql = getAttributeParameterSQL(certificateSubject,
				"SUBJECTNAME", matchType);
		List<Object> columnParams = getParameters(certificateSubject,
				matchType);
		appendCertificateTableSQL(sql, columnParams);
	}

	public void appendCertificateTypeSQL(Integer[] certificateType,
			MatchType matchType) {
		String sql = getAttributeParameterSQL(certificateType,
				"CERTIFICATE_TYPE", matchType);
		List<Object> columnParams = getParameters(certificateType, matchType);
		appendCertificateTableSQL(sql, columnParams);
	}

	public void appendCertificateIssuerSQL(String[] certificateIssuer,
			String[] serialNumber, MatchType matchType) {
		
		if(certificateIssuer == null && serialNumber == null) {
			return;
		}
		
		// Issuer and serial number are ANDed into one certificate condition, so a certificate must
		// match both when both are given; either part may be absent, and two empty arrays add
		// nothing.
		StringBuffer buff = new StringBuffer();
		List<Object> columnParams = new ArrayList<Object>(2);
		
		if(certificateIssuer != null && certificateIssuer.length > 0) {
		String sql = getAttributeParameterSQL(certificateIssuer,
				"ISSUERNAME", matchType);
		buff.append(sql);
		columnParams.add(certificateIssuer);
		}
		
		if(serialNumber != null && serialNumber.length > 0) {
		String sql = getAttributeParameterSQL(serialNumber,
				"SERIALNUMBER", matchType);
		if(buff.length() > 0) {
			buff.append(" AND ");
		}
		buff.append(sql);
		columnParams.add(serialNumber);
		}
		
		if(buff.length() > 0) {
			String sql = buff.toString();
			appendCertificateTableSQL(sql, columnParams);	
		}
	}

	public void appendX509CertificateIdentifierSQL(String[] certificateIssuer,
			String[] serialNumber, MatchType matchType) {
		
		if(certificateIssuer == null && serialNumber == null) {
			return;
		}
		
		// Builds the same issuer and serial number condition on the certificate table as
		// appendCertificateIssuerSQL.
		StringBuffer buff = new StringBuffer();
		List<Object> columnParams = new ArrayList<Object>(2);
		
		if(certificateIssuer != null && certificateIssuer.length > 0) {
		String sql = getAttributeParameterSQL(certificateIssuer,
				"ISSUERNAME", matchType);
		buff.append(sql);
		columnParams.add(certificateIssuer);
		}
		
		if(serialNumber != null && serialNumber.length > 0) {
		String sql = getAttributeParameterSQL(serialNumber,
				"SERIALNUMBER", matchType);
		if(buff.length() > 0) {
			buff.append(" AND ");
		}
		buff.append(sql);
		columnParams.add(serialNumber);
		}
		
		if(buff.length() > 0) {
			String sql = buff.toString();
			appendCertificateTableSQL(sql, columnParams);	
		}
	}

	public void appendStateSQL(Integer[] states, MatchType matchType) {
		// KMIPSQLFactory builds a state condition per table kind, and the empty list adds no
		// parameters for it; template and opaque tables get no state condition.
		List<Object> columnParams = new ArrayList<Object>(0);
		String sql = KMIPSQLFactory.generateStateSQL(states, null, ObjectType.ObjectTypes.CERTIFICATE);
		appendCertificateTableSQL(sql, columnParams);

		sql = KMIPSQLFactory.generateStateSQL(states, null, ObjectType.ObjectTypes.SYMMETRIC_KEY);
		appendKeyTableSQL(sql, columnParams);

		sql = KMIPSQLFactory.generateStateSQL(states, null, ObjectType.ObjectTypes.SECRET_DATA);
		appendSecretDataTableSQL(sql, columnParams);
	}
	
	
	public void appendAppSpecificInfoSQL(String[] namespaces, String[] infos,
			MatchType matchType) {
		String methodName = "appendAppSpecificInfoSQL(String[] namespaces, String[] infos, MatchType matchType)";
		debug.entry("klmstoreapi",CLASS_NAME,methodName,new Object[] { java.util.Arrays.toString(namespaces),java.util.Arrays.toString(infos), matchType });
		
		if(namespaces == null && infos == null) {
			return;
		}
		
		// Becomes true after the first pair that produced SQL, so each later pair becomes its own
		// INTERSECT subquery and an object must have every namespace/info pair, each pair within
		// one row.
		boolean needsIntersetQuery = false;

		//1 APP_NAMESPACE value may have multiple APP_INFO values
		// APP_NAMESPACE=2 , APP_INFO=2
		// need to process two namespaces at the same time.. that is why 
		// for loop is done here vs. inside appendMVTableSQL
		for(int x=0;namespaces!= null && x<namespaces.length;x++) {
		
		// namespaces[x] pairs with infos[x], so infos must be at least as long as namespaces, and
		// infos given without namespaces add nothing.
		String[] namespace = {namespaces[x]};
		List<Object> columnParams = new ArrayList<Object>(
				namespace.length * 2);

		StringBuffer buff = new StringBuffer();
		
		String sql = getAttributeParameterSQL(namespace, "APP_NAMESPACE",
				matchType);
		buff.append(sql);
		List<Object> params = getParameters(namespace, matchType);
		columnParams.addAll(params);

		String[] info = {infos[x]};
		sql = getAttributeParameterSQL(info, "APP_INFO", matchType);
		boolean needParenthesis = false;
		String test = sql.trim();
		// A null info yields empty SQL and no parameter, leaving only the namespace condition.
		// Example: namespaces {"n1","n2"} and infos {"i1","i2"} under EXACT give "…APPINFO WHERE
		// APP_NAMESPACE = ? AND (APP_INFO = ?) INTERSECT (SELECT DISTINCT MANAGED_OBJECT_UUID AS
		// UUID FROM KMT_KMIP_ATTR_APPINFO WHERE APP_NAMESPACE = ? AND (APP_INFO = ?))" bound to
		// n1, i1, n2, i2.
		if(test.length() > 0) {
		if (buff.length() > 0) {
			buff.append(" AND ");
			buff.append("(");
			needParenthesis = true;
		}
		buff.append(sql);
		if(needParenthesis) {
			buff.append(")");
		}
		}
		params = getParameters(info, matchType);
		columnParams.addAll(params);

		
		if (buff.length() > 0) {	
			sql = buff.toString();
			
			if(needsIntersetQuery) { //2nd or more value
				appendAppSpecificInformationTableSQLIntesect(sql, columnParams);
			} else {
				appendAppSpecificInformationTableSQL(sql, columnParams);
			}
			needsIntersetQuery=true;
		}
		}

		debug.exit("klmstoreapi", CLASS_NAME, methodName);
	}

	public void appendCertIssuerAltNameSQL(String[] certAltName,
			MatchType matchType) {
		String methodName = "appendCertIssuerAltNameSQL(String[] certAltName, MatchType matchType)";
		debug.entry("klmstoreapi", CLASS_NAME, methodName,
				new Object[] { java.util.Arrays.toString(certAltName), matchType.name() });

		if(certAltName == null || certAltName.length == 0) {	
			return;
		}
		// Issuer and subject alternative names share the ALTERNATIVE_NAME column of the
		// certificate subject table, so this method and appendCertSubjectAltNameSQL add identical
		// conditions.
		String sql = getAttributeParameterSQL(certAltName,
				"ALTERNATIVE_NAME", matchType);
		List<Object> columnParams = getParameters(certAltName, matchType);
		appendCertSubjectAltNameTableSQL(sql, columnParams);

		debug.exit("klmstoreapi", CLASS_NAME, methodName);
	}

	public void appendCertSubjectAltNameSQL(String[] certAltName,
			MatchType matchType) {
		String methodName = "appendCertSubjectAltNameSQL(String[] certAltName, MatchType matchType)";
		debug.entry("klmstoreapi", CLASS_NAME, methodName,
				new Object[] { java.util.Arrays.toString(certAltName), matchType.name() });

		if(certAltName == null || certAltName.length == 0) {	
			return;
		}
		String sql = getAttributeParameterSQL(certAltName,
				"ALTERNATIVE_NAME", matchType);
		List<Object> columnParams = getParameters(certAltName, matchType);
		appendCertSubjectAltNameTableSQL(sql, columnParams);

		debug.exit("klmstoreapi", CLASS_NAME, methodName);
	}
	
	public void appendCryptoParamSQL(Integer[] hash, Integer[] mode, Integer[] padding,
			Integer[] role, MatchType matchType) {
		String methodName = "appendCryptoParamSQL(Integer[] hash, Integer[] mode, Integer[] padding, Integer[] role, MatchType matchType)";
		debug.entry("klmstoreapi", CLASS_NAME, methodName,
				new Object[] { java.util.Arrays.toString(hash),java.util.Arrays.toString(mode),java.util.Arrays.toString(padding),java.util.Arrays.toString(role),  matchType.name() });

		if(hash == null && mode == null && padding == null && mode == role) {
			return;
		}
		
		List<Object> columnParams = new ArrayList<Object>(
				hash != null ? hash.length * 2 : 0);

		StringBuffer buff = new StringBuffer();

		// Each present array becomes an OR list on its column and is ANDed to the others, with
		// parameters added in the same order. Example: mode {1} and hash {4, 5} under EXACT give
		// "BLOCK_CIPHER_MODE = ? AND ((HASHING_ALGORITHM = ? OR HASHING_ALGORITHM = ?))" bound to
		// 1, 4, 5.
		if (mode != null && mode.length > 0) {
			String sql = getAttributeParameterSQL(mode, "BLOCK_CIPHER_MODE",
					matchType);
			buff.append(sql);
			List<Object> params = getParameters(mode, matchType);
			columnParams.addAll(params);
		}

		if (padding != null && padding.length > 0) {
			String sql = getAttributeParameterSQL(padding, "PADDING_METHOD",
					matchType);
			boolean needParenthesis = false;
			if (buff.length() > 0) {
				buff.append(" AND ");
				buff.append("(");
				needParenthesis = true;
			}
			buff.append(sql);
			if (needParenthesis) {
				buff.append(")");
			}
			List<Object> params = getParameters(padding, matchType);
			columnParams.addAll(params);
		}

		if (hash != null && hash.length > 0) {
			String sql = getAttributeParameterSQL(hash, "HASHING_ALGORITHM",
					matchType);
			boolean needParenthesis = false;
			if (buff.length() > 0) {
				buff.append(" AND ");
				buff.append("(");
				needParenthesis = true;
			}
			buff.append(sql);
			if (needParenthesis) {
				buff.append(")");
			}
			List<Object> params = getParameters(hash, matchType);
			columnParams.addAll(params);
		}


		
		if (role != null && role.length > 0) {
			String sql = getAttributeParameterSQL(role, "ROLE_TYPE",
					matchType);
			boolean needParenthesis = false;
			if (buff.length() > 0) {
				buff.append(" AND ");
				buff.append("(");
				needParenthesis = true;
			}
			buff.append(sql);
			if (needParenthesis) {
				buff.append(")");
			}
			List<Object> params = getParameters(role, matchType);
			columnParams.addAll(params);
		}

		
		if (buff.length() > 0) {
			String sql = buff.toString();
			appendCryptoParametersTableSQL(sql, columnParams);
		}

		debug.exit("klmstoreapi", CLASS_NAME, methodName);
	}
	
	public void appendCustomAttributeSQL(String attrName,
			Object[] attrValues, Integer[] valueTypes,
			MatchType matchType) {
		String methodName = "appendCustomAttributeSQL(attrName, Object[] attrValues, Integer[] valueTypes, MatchType matchType)";
		debug.entry("klmstoreapi", CLASS_NAME, methodName,
				new Object[] { attrName,
				java.util.Arrays.toString(attrValues),
				java.util.Arrays.toString(valueTypes),
				matchType.name()});
		
		// Delegates with unique false, so the condition joins the OR chain of
		// sqlCustomAttributeBuffer.
		appendCustomAttributeSQL(attrName, attrValues, valueTypes, matchType, false);
	}
	
	
	/**
	 * appendCustomAttributeSQL When unique is true, each call is intersected
	 * with the previous custom attribute conditions; otherwise the conditions
	 * are combined with OR on the custom attribute table.
	 */
	public void appendCustomAttributeSQL(String attrName, Object[] attrValues,
			Integer[] valueTypes, MatchType matchType, boolean unique) {
		String methodName = "appendCustomAttributeSQL(attrName, Object[] attrValues, Integer[] valueTypes, MatchType matchType, boolean unique)";
		debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[] { attrName,
				java.util.Arrays.toString(attrValues), java.util.Arrays.toString(valueTypes), matchType.name(),
				new Boolean(unique) });

		// A name, types or values alone are enough to build a condition.
		if (attrName == null && attrValues == null && valueTypes == null) {
			return;
		}

		List<Object> columnParams = new ArrayList<Object>(
				attrValues != null ? attrValues.length * 2 : 0);

		StringBuffer buff = new StringBuffer();

		// The ATTR_NAME, TYPE and ATTR_VALUE parts are ANDed, so one custom attribute row must
		// match the name, one of the types and one of the values. Example: name "oid", types {2}
		// and values {"x"} under EXACT give "ATTR_NAME = ? AND (TYPE = ?) AND (ATTR_VALUE = ?)"
		// bound to oid, 2, x.
		if (attrName != null) {
			String sql = getAttributeParameterSQL(new String[] { attrName }, "ATTR_NAME",
					matchType);
			buff.append(sql);
			List<Object> params = getParameters(new Object[] { attrName }, matchType);
			columnParams.addAll(params);
		}

		if (valueTypes != null && valueTypes.length > 0) {
			String sql = getAttributeParameterSQL(valueTypes, "TYPE",
					matchType);
			boolean needParenthesis = false;
			if (buff.length() > 0) {
				buff.append(" AND ");
				buff.append("(");
				needParenthesis = true;
			}
			buff.append(sql);
			if (needParenthesis) {
				buff.append(")");
			}
			List<Object> params = getParameters(valueTypes, matchType);
			columnParams.addAll(params);
		}

		if (attrValues != null && attrValues.length > 0) {
			String sql = getAttributeParameterSQL(attrValues, "ATTR_VALUE", matchType);
			boolean needParenthesis = false;
			if (buff.length() > 0) {
				buff.append(" AND ");
				buff.append("(");
				needParenthesis = true;
			}
			buff.append(sql);
			if (needParenthesis) {
				buff.append(")");
			}
			List<Object> params = getParameters(attrValues, matchType);
			columnParams.addAll(params);
		}

		if (buff.length() > 0) {
			String sql = buff.toString();
			// With unique true, a second call becomes " INTERSECT (SELECT … WHERE …)" and objects
			// must satisfy both calls; otherwise it becomes " OR (…)" inside the first SELECT.
			if (unique) {
				appendUniqueCustomAttributeTableSQL(sql, columnParams);
			} else {
				appendCustomAttributeTableSQL(sql, columnParams);
			}
		}

		debug.exit("klmstoreapi", CLASS_NAME, methodName);
	}

	public void appendAltNameAttributeSQL(String[] objectName, Integer[] nameType,
			MatchType matchType) {
		
		String methodName = "appendAltNameAttributeSQL(String[] objectName, Integer[] nameType, MatchType matchType)";
		debug.entry("klmstoreapi",CLASS_NAME,methodName,new Object[] { 
				java.util.Arrays.toString(objectName),
				java.util.Arrays.toString(nameType),
				matchType.name()});
		
		if(objectName == null && nameType == null) {
			return;
		}
		
		boolean needsIntersetQuery = false;

		// objectName[x] pairs with nameType[x], so nameType must be non-null and at least as long
		// whenever names are given; types given without names add nothing.
		for(int x=0;objectName!= null && x<objectName.length;x++) {
		
		String[] objName = {objectName[x]};
		
		StringBuffer buff = new StringBuffer();
		List<Object> columnParams = new ArrayList<Object>(2);
		
		
		{
		String sql = getAttributeParameterSQL(objName,
				"ALTERNATIVE_NAME", matchType);
		buff.append(sql);
		List<Object> params = getParameters(objName, matchType);
		columnParams.addAll(params);
		}

		{
		Integer[] objType = {nameType[x]};
		String sql = getAttributeParameterSQL(objType, "TYPE",
				matchType);
		if(buff.length() > 0) {
			buff.append(" AND ");
		}
		buff.append(sql);
		List<Object> params = getParameters(objType, matchType);
		columnParams.addAll(params);
		}
		
		
		if(buff.length() > 0) {
			String sql = buff.toString();
			// The first pair is written as a plain SELECT; each later pair is intersected, so an
			// object needs every name/type pair.
			if (needsIntersetQuery) {
				appendAltNamesAttributeTableSQLIntersect(sql, columnParams);
			} else {
				appendAltNamesAttributeTableSQL(sql, columnParams);
			}
			needsIntersetQuery = true;
		}
		}
		
		debug.exit("klmstoreapi", CLASS_NAME, methodName);	
	}


	public void appendDigestSQL(Integer[] digestAlgorithm, byte[][] digestValue, MatchType matchType) {
		
		String methodName = "appendDigestSQL(Integer[] digestAlgorithm, String[] digestValue, MatchType matchType)";
		// Renders the digest byte arrays as hex only for the debug entry log. Example: two values
		// give "[[hex0,][hex1]]", with the comma written inside the first bracket.
		StringBuffer digestStrValueBuff = new StringBuffer();
		if( digestValue != null && digestValue.length > 0 ) {
			digestStrValueBuff.append('[');
			for( int i = 0; i < digestValue.length; i++) {
				digestStrValueBuff.append('[');
				byte[] ar = digestValue[i];
				String strAr = Digest.byteArrayToHexString(ar);
				digestStrValueBuff.append(strAr);
				if( (i+1) < digestValue.length ) {
					digestStrValueBuff.append(',');
				}
				digestStrValueBuff.append(']');
			}
			digestStrValueBuff.append(']');
		}	
		debug.entry("klmstoreapi",CLASS_NAME,methodName,new Object[] { 
				java.util.Arrays.toString(digestAlgorithm),digestStrValueBuff,
				matchType.name()});
		
		if(digestAlgorithm == null && digestValue == null) {
			return;
		}
		
		boolean needsIntersetQuery = false;

		// The loop is driven by digestAlgorithm, and digestValue[x] is added only when that index
		// exists, so digest values without algorithms add nothing.
		for(int x=0;digestAlgorithm!= null && x<digestAlgorithm.length;x++) {
	
			Integer[] digestAlgo = {digestAlgorithm[x]};
			
		List<Object> columnParams = new ArrayList<Object>(
					digestAlgo.length * 2);

		
		StringBuffer buff = new StringBuffer();

		String sql = getAttributeParameterSQL(digestAlgo, "HASHING_ALGORITHM",
				matchType);
		buff.append(sql);
		List<Object> params = getParameters(digestAlgo, matchType);
		columnParams.addAll(params);

		if( digestValue != null && x < digestValue.length ) {
			// The byte array itself is bound as the parameter; under EXACT it is compared with "=
			// ?".
			byte[][] digestVal = {digestValue[x]};
			sql = getAttributeParameterSQL(digestVal, "DIGEST_VALUE",
					matchType);
			boolean needParenthesis = false;
			if (buff.length() > 0) {
				buff.append(" AND ");
				buff.append("(");
				needParenthesis = true;
			}
			buff.append(sql);
			if (needParenthesis) {
				buff.append(")");
			}
			params = getParameters(digestVal, matchType);
			columnParams.addAll(params);
		}

		
		if (buff.length() > 0) {	
			sql = buff.toString();
			
			// Later algorithm/value pairs become INTERSECT subqueries, so an object must carry
			// every listed digest.
			if(needsIntersetQuery) {
				appendDigestTableSQLIntersect(sql, columnParams);
			} else {
				appendDigestTableSQL(sql, columnParams);
			}
			needsIntersetQuery=true;
		}
		}

		debug.exit("klmstoreapi", CLASS_NAME, methodName);
	}



	


	public void appendObjectLinkSQL(String[] linkedObjectUuid, Integer[] linkType,
			MatchType matchType) {
		String methodName = "appendObjectLinkSQL(String[] linkedObjectUuid, Integer[] linkType, MatchType matchType)";
		debug.entry("klmstoreapi",CLASS_NAME,methodName,
				new Object[] { java.util.Arrays.toString(linkedObjectUuid), java.util.Arrays.toString(linkType), matchType.name() });
		
		if(linkType == null && linkedObjectUuid == null) {
			return;
		}
		
		boolean needsIntersetQuery = false;

		// linkType[x] pairs with linkedObjectUuid[x], so linkType must be non-null and at least as
		// long as the target list; types without targets add nothing.
		for(int x=0;linkedObjectUuid!= null && x<linkedObjectUuid.length;x++) {	
		StringBuffer buff = new StringBuffer();
		List<Object> columnParams = new ArrayList<Object>(2);
		
		{
		String[] linkObject = {linkedObjectUuid[x]};
		String sql = getAttributeParameterSQL(linkObject, "LINK_TARGET_OBJECT_UUID", matchType);
		buff.append(sql);
		List<Object> params = getParameters(linkObject, matchType);
		columnParams.addAll(params);
		}
		
		{
		Integer[] linkObjectType = {linkType[x]};
		String sql = getAttributeParameterSQL(linkObjectType, "LINK_TYPE", matchType);
		// The AND is skipped when a null type yields empty SQL, leaving only the target condition.
		if(buff.length() > 0 && sql.length() > 0) {
			buff.append(" AND ");
		}
		buff.append(sql);
		List<Object> params = getParameters(linkObjectType, matchType);
		columnParams.addAll(params);
		}
		
		
		if(buff.length() > 0) {
			String sql = buff.toString();
			if (needsIntersetQuery) {
				appendLinkTableSQLIntersect(sql, columnParams);
			} else {
				appendLinkTableSQL(sql, columnParams);
			}
			// From the second target on, each pair is intersected, so an object must link to every
			// given target with its type.
			needsIntersetQuery = true;
		}	
		}
		
		debug.exit("klmstoreapi", CLASS_NAME, methodName);
	}
	
	public void appendObjectNameSQL(String[] objectName, Integer[] nameType,
			MatchType matchType) {
		String methodName = "appendObjectLinkSQL(String[] objectName, Integer[] nameType, MatchType matchType)";
		debug.entry("klmstoreapi",CLASS_NAME,methodName,
				new Object[] { java.util.Arrays.toString(objectName),java.util.Arrays.toString(nameType), matchType.name() });
		
		if(objectName == null && nameType == null) {
			return;
		}
		
		boolean needsIntersetQuery = false;

		for(int x=0;objectName!= null && x<objectName.length;x++) {	
		StringBuffer buff = new StringBuffer();
		List<Object> columnParams = new ArrayList<Object>(2);
		
		{
		String[] nameOfObject = {objectName[x]};
		// NAME_VALUE and NAME_TYPE are ANDed for each pair on the global names table, and later
		// pairs are intersected as in the other multi-value methods.
		String sql = getAttributeParameterSQL(nameOfObject, "NAME_VALUE", matchType);
		buff.append(sql);
		List<Object> params = getParameters(nameOfObject, matchType);
		columnParams.addAll(params);
		}
		
		{
		// nameType must be non-null and at least as long as objectName.
		Integer[] typeOfObject = {nameType[x]};
		String sql = getAttributeParameterSQL(typeOfObject, "NAME_TYPE", matchType);
		if(buff.length() > 0 ) {
			buff.append(" AND ");
		}
		buff.append(sql);
		List<Object> params = getParameters(typeOfObject, matchType);
		columnParams.addAll(params);
		}

		
		if(buff.length() > 0) {
			String sql = buff.toString();
			if (needsIntersetQuery) {
				appendObjectNameTableSQLIntersect(sql, columnParams);
			} else {
				appendObjectNameTableSQL(sql, columnParams);
			}
			needsIntersetQuery = true;
		}	
		}
		
		debug.exit("klmstoreapi", CLASS_NAME, methodName);
		
	}

	
	public void appendObjectGroupNameSQL(String[] groupNames,
			MatchType matchType) {
		String methodName = "appendObjectGroupNameSQL(String[] groupNames, MatchType matchType)";
		debug.entry("klmstoreapi",CLASS_NAME,methodName,
				new Object[] { java.util.Arrays.toString(groupNames), matchType.name() });
		
		if(groupNames == null || groupNames.length == 0) {
			return;
		}
		
		boolean needsIntersetQuery = false;

		// Each group name is its own condition: the first starts the group buffer, and each later
		// one adds an INTERSECT subquery, so an object must be in all named groups. Example:
		// {"g1","g2"} gives "…OBJECTGROUP WHERE GROUP_NAME = ? INTERSECT (SELECT … WHERE
		// GROUP_NAME = ?)" bound to g1, g2.
		if(groupNames!= null) {
			for(int x=0;x<groupNames.length;x++) {	
			String[] groupName = {groupNames[x]};
			
			StringBuffer buff = new StringBuffer();
			
			{
			String sql = getAttributeParameterSQL(groupName, "GROUP_NAME", matchType);
			buff.append(sql);
			List<Object> columnParams = getParameters(groupName, matchType);
			if (needsIntersetQuery) {
				appendObjectGroupTableSQLIntersect(sql, columnParams);
			} else {
				appendObjectGroupTableSQL(sql, columnParams);
			}
			needsIntersetQuery = true;
			}
			}
		}
			
		debug.exit("klmstoreapi", CLASS_NAME, methodName);
	}

	/**
	 * Maximum limit of values to produce from the locate operation.
	 * @param limit maximum value of Integer.MAX_VALUE
	 */
	public void appendMaxNumberLimit(int limit) {
		// No range check is made; zero or a negative value leaves the query unlimited.
		maxLimit=limit;
	}
	
	
	/**
	 * Get the final SQL string.
	 * @return
	 */
	public String getSQL() {
		boolean prependedParen = false;
		
		// Match-all conditions are added here, after all append calls, so they fill only the
		// listed tables that the criteria left empty and add the key TYPE filter.
		if(objectTypesToSearch != null) {
			
			appendObjectTypeSQL();
			
		} 
		
		{
		// Main tables are joined in the fixed order certificate, key, secret data, opaque,
		// template, each as a full SELECT after UNION; ParameterizedSQL.append carries their
		// parameters over in that same order.
		if (!sqlCertificateBuffer.isEmpty()) {
			if (!sqlBuffer.isEmpty()) {
				sqlBuffer.appendSQL(SQL_UNION);
			}
			sqlBuffer.append(sqlCertificateBuffer);
		}

		if (!sqlKeyBuffer.isEmpty()) {
			if (!sqlBuffer.isEmpty()) {
				sqlBuffer.appendSQL(SQL_UNION);
			}
			sqlBuffer.append(sqlKeyBuffer);
		}

		if (!sqlSecretDataBuffer.isEmpty()) {
			if (!sqlBuffer.isEmpty()) {
				sqlBuffer.appendSQL(SQL_UNION);
			}
			sqlBuffer.append(sqlSecretDataBuffer);
		}
		
		if (!sqlOpaqueDataBuffer.isEmpty()) {
			if (!sqlBuffer.isEmpty()) {
				sqlBuffer.appendSQL(SQL_UNION);
			}
			sqlBuffer.append(sqlOpaqueDataBuffer);
		}

		if (!sqlTemplateBuffer.isEmpty()) {
			if (!sqlBuffer.isEmpty()) {
				sqlBuffer.appendSQL(SQL_UNION);
			}
			sqlBuffer.append(sqlTemplateBuffer);
		}
		}
		
		// Attribute buffers follow, each after INTERSECT. If no main table has content, the first
		// attribute buffer starts the query and the result is not restricted to any main table.
		if (!sqlAppSpecificInfoBuffer.isEmpty()) {
			if (!sqlBuffer.isEmpty()) {
				sqlBuffer.appendSQL(SQL_INTERSECT);
			}
			sqlBuffer.append(sqlAppSpecificInfoBuffer);
		}

		if (!sqlCryptoParamsBuffer.isEmpty()) {
			if (!sqlBuffer.isEmpty()) {
				sqlBuffer.appendSQL(SQL_INTERSECT);
			}
			sqlBuffer.append(sqlCryptoParamsBuffer);
		}
		
		if (!sqlCustomAttributeBuffer.isEmpty()) {
			if (!sqlBuffer.isEmpty()) {
				sqlBuffer.appendSQL(SQL_INTERSECT);
			}
			sqlBuffer.append(sqlCustomAttributeBuffer);
		}
		
		if (!sqlUniqueCustomAttributeBuffer.isEmpty()) {
			if (!sqlBuffer.isEmpty()) {
				sqlBuffer.appendSQL(SQL_INTERSECT);
			}
			sqlBuffer.append(sqlUniqueCustomAttributeBuffer);
		}
		
		
		if (!sqlAltNamesAttributeBuffer.isEmpty()) {
			if (!sqlBuffer.isEmpty()) {
				sqlBuffer.appendSQL(SQL_INTERSECT);
			}
			sqlBuffer.append(sqlAltNamesAttributeBuffer);
		}

		if (!sqlDigestBuffer.isEmpty()) {
			if (!sqlBuffer.isEmpty()) {
				sqlBuffer.appendSQL(SQL_INTERSECT);
			}
			sqlBuffer.append(sqlDigestBuffer);
		}
		
		if (!sqlLinkBuffer.isEmpty()) {
			if (!sqlBuffer.isEmpty()) {
				sqlBuffer.appendSQL(SQL_INTERSECT);
			}
			sqlBuffer.append(sqlLinkBuffer);
		}

		if (!sqlObjectNameBuffer.isEmpty()) {
			if (!sqlBuffer.isEmpty()) {
				sqlBuffer.appendSQL(SQL_INTERSECT);
			}
			sqlBuffer.append(sqlObjectNameBuffer);
		}

		if (!sqlObjectGroupBuffer.isEmpty()) {
			if (!sqlBuffer.isEmpty()) {
				sqlBuffer.appendSQL(SQL_INTERSECT);
			}
			sqlBuffer.append(sqlObjectGroupBuffer);
		}
		
		if (!sqlCertSubjectAltNameBuffer.isEmpty()) {
			if (!sqlBuffer.isEmpty()) {
				sqlBuffer.appendSQL(SQL_INTERSECT);
			}
			sqlBuffer.append(sqlCertSubjectAltNameBuffer);
		}

		
		// The limit goes at the very end and applies to the whole combined query. Example:
		// maxLimit 100 appends " FETCH FIRST 100 ROWS ONLY".
		if(maxLimit > 0) {
			// fetch first x rows only
			sqlBuffer.appendSQL(" FETCH FIRST " + maxLimit + " ROWS ONLY");
		}

		// Only the text is returned; the bind values are read through getParameterList and follow
		// the placeholder order.
		return sqlBuffer.getSQL();
	}
	
	/**
	 * Adds a match-all condition for each requested object type whose table
	 * has no condition yet; key types are restricted by their TYPE column.
	 */
	private void appendObjectTypeSQL() {
		if(objectTypesToSearch != null) {
			List<Object> keyTypes = null;
			Iterator<ObjectType.ObjectTypes> ittr = objectTypesToSearch.iterator();
			while (ittr.hasNext()) {
				ObjectType.ObjectTypes type = ittr.next();
				// Symmetric, public and private key types are collected into one TYPE condition on
				// the key table rather than a match-all.
				if(type == ObjectType.ObjectTypes.SYMMETRIC_KEY ||
					type == ObjectType.ObjectTypes.PUBLIC_KEY ||
					type == ObjectType.ObjectTypes.PRIVATE_KEY					
						){
					if(keyTypes == null) {
						keyTypes = new ArrayList<Object>(3);
					}
					keyTypes.add(type.name());
				} else if(type == ObjectType.ObjectTypes.CERTIFICATE){
					// A table that already holds conditions is left as it is. Otherwise "UUID LIKE
					// ?" bound to "%" makes it return every row with a non-null UUID. Types
					// without a branch here, such as opaque objects, get nothing added.
					if (!sqlCertificateBuffer.isEmpty()) {
						continue;
					}
					String sql = getAttributeParameterSQL(new String[]{"%"}, "UUID",
							MatchType.WILDCARD);

					List<Object> columnParams = new ArrayList<Object>(1);
					columnParams.add("%");
					appendCertificateTableSQL(sql, columnParams);
				} else if(type == ObjectType.ObjectTypes.SECRET_DATA){
					if (!sqlSecretDataBuffer.isEmpty()) {
						continue;
					}
					String sql = getAttributeParameterSQL(new String[]{"%"}, "UUID",
							MatchType.WILDCARD);

					List<Object> columnParams = new ArrayList<Object>(1);
					columnParams.add("%");
					appendSecretDataTableSQL(sql, columnParams);
				} else if(type == ObjectType.ObjectTypes.TEMPLATE){
					if (!sqlTemplateBuffer.isEmpty()) {
						continue;
					}
					String sql = getAttributeParameterSQL(new String[]{"%"}, "UUID",
							MatchType.WILDCARD);

					List<Object> columnParams = new ArrayList<Object>(1);
					columnParams.add("%");
					appendTemplateTableSQL(sql, columnParams);
				}
			}
			
			if(keyTypes != null) {	
				// The array holds only nulls, but countNullAsParameter makes each entry a
				// placeholder. Example: two key types give "(TYPE = ? OR TYPE = ?)" bound to the
				// two type names in the set's iteration order. It is ANDed onto any existing key
				// conditions.
				Object[] keyTypeArray = new Object[keyTypes.size()];
				String sql = getAttributeParameterSQL(keyTypeArray,
						"TYPE", MatchType.EXACT,true);

				appendKeyTableSQL(sql, keyTypes);
				
			}
			
		}
		
	}
	
	/**
	 * Filled only by getSQL; before that call the list is empty.
	 */
	public List<Object> getParameterList() {
		return sqlBuffer.parameters;
	}

	/**
	 * Reports true until getSQL has run, since only getSQL writes into sqlBuffer.
	 */
	public boolean isEmpty() {
		return sqlBuffer.isEmpty();
	}
	
	// END PUBLIC 

	// Utility functions
	
	// SQL with '?'
	private String getAttributeParameterSQL(Object[] values, String colName,
			MatchType matchType) {
		// Null entries get no placeholder here, matching getParameters, which also skips them.
		return getAttributeParameterSQL(values,colName,matchType,false);
	}
	
	
	/**
	 * Returns null for null or empty input, and an empty string when nothing applies;
	 * appendTableSQL and appendUniqueTableSQL add nothing in either case.
	 */
	private String getAttributeParameterSQL(Object[] values, String colName,
			MatchType matchType,boolean countNullAsParameter) {
		if (values == null || values.length == 0) {
			return null;
		}
        StringBuffer sqlBuff = new StringBuffer();

		if (matchType.equals(MatchType.RANGE)) {

			// Only the first two values count: the lower bound at index 0 and the upper bound at
			// index 1. Example: {t1, t2} gives "col >= ? AND col <= ?", and {null, t2} gives "col
			// <= ?".
			if (values[0] != null) {
				sqlBuff.append(colName);
				sqlBuff.append(" >= ?");
			}
			if (values.length > 1 && values[1] != null) {
				if (values[0] != null || countNullAsParameter) {
					sqlBuff.append(" AND ");
				}
				sqlBuff.append(colName);
				sqlBuff.append(" <= ?");
			}

		} else {
			
			Object value = null;
			boolean openParentsNeeded = false;
			for (int i = 0; i < values.length; i++) {
				value = values[i];
				// countNullAsParameter lets a null entry still produce a placeholder;
				// appendObjectTypeSQL uses it to size the SQL and supplies the values separately.
				if(value != null || countNullAsParameter ) {
				// More than one value is wrapped in parentheses so the OR list stays grouped when
				// it is ANDed with other conditions. Example: {"a","b"} on UUID under EXACT gives
				// "(UUID = ? OR UUID = ?)".
				if (!openParentsNeeded && 
					values.length > 1) {
					sqlBuff.append("(");
					openParentsNeeded = true;
				}
				if (i > 0) {
					sqlBuff.append(" OR ");
				}
				sqlBuff.append(colName);
				if (matchType.equals(MatchType.EXACT)) {
					sqlBuff.append(" = ?");
				} else {
					sqlBuff.append(" LIKE ?");
				}
				}
			}
			
			if(openParentsNeeded) {
					sqlBuff.append(")");
			}
		}

		return sqlBuff.toString();

	}

	
	private void appendSVTableSQL(String tableSql, String columnSql,
			List<Object> columnParameters, ParameterizedSQL psql) {
		// Main tables: each later condition is ANDed inside the same SELECT, so one object row
		// must meet all of them.
		appendTableSQL(tableSql,columnSql,columnParameters,psql," AND ");
	}

	private void appendMVTableSQL(String tableSql, String columnSql,
			List<Object> columnParameters, ParameterizedSQL psql) {
		// Attribute tables: each later condition is ORed, so any row matching any condition
		// qualifies.
		appendTableSQL(tableSql,columnSql,columnParameters,psql," OR ");
	}
	
	private void appendUniqueMVTableSQL(String tableSql, String columnSql,
			List<Object> columnParameters, ParameterizedSQL psql) {
		// Each later condition becomes its own intersected SELECT, so the object must have
		// separate rows meeting each one.
		appendUniqueTableSQL(tableSql,columnSql,columnParameters,psql," INTERSECT ");
	}
	
	private void appendUniqueTableSQL(String tableSql, String columnSql,
			List<Object> columnParameters, ParameterizedSQL psql, String logicalOperator) {
		// Nothing is added for empty SQL, so no parameters are added either and the placeholder
		// and value counts stay equal.
		if (columnSql == null || columnSql.length() == 0) {
			return;
		}
		boolean needOperator = true;
		// The first call writes a plain SELECT; later calls append " INTERSECT (" plus a full
		// SELECT plus ")".
		if (psql.isEmpty()) {
			needOperator = false;
		}

		if(needOperator) {
			psql.appendSQL(logicalOperator);
			psql.appendSQL("(");
		}
		
		psql.appendSQL(tableSql);
		psql.appendSQL(columnSql);
		psql.appendParameters(columnParameters);
		
		if(needOperator) {
		psql.appendSQL(")");
		}
	}

	
	
	private void appendTableSQL(String tableSql, String columnSql,
			List<Object> columnParameters, ParameterizedSQL psql, String logicalOperator) {
		// Empty SQL adds neither text nor parameters.
		if (columnSql == null || columnSql.length() == 0) {
			return;
		}
		boolean needOperator = true;
		// The first call writes the table prefix; later calls add the operator and a parenthesised
		// condition. Example: conditions A then B on the key table give "SELECT DISTINCT UUID FROM
		// <key table> WHERE A AND (B)".
		if (psql.isEmpty()) {
			psql.appendSQL(tableSql);
			needOperator = false;
		}

		if(needOperator) {
			psql.appendSQL(logicalOperator);
			psql.appendSQL("(");
		}
		
		psql.appendSQL(columnSql);
		psql.appendParameters(columnParameters);
		
		if(needOperator) {
		psql.appendSQL(")");
		}
	}
	

	/**
	 * getAttributeParameterSQLFromCache 
	 * caches the generated SQL by value count, column name and match type;
	 * the cache is cleared once it holds MAX_SQL_CACHE_SIZE entries.
	 */
	private String getAttributeParameterSQLFromCache(Object[] values, String colName,
			MatchType matchType) {
		if (values == null || values.length == 0 || colName == null) {
			return null;
		}
       
		StringBuffer buff = new StringBuffer();
		buff.append(values.length);
		buff.append("-");
		buff.append(colName);
		buff.append("-");
		buff.append(matchType.name());
		String key = buff.toString();

		String sql = sqlMap.get(key);		
		if(sql == null) {
			sql = getAttributeParameterSQL(values,colName,matchType);
			synchronized(sqlMap) {
				if(sqlMap.size() == MAX_SQL_CACHE_SIZE) {
					sqlMap.clear();
				}
				sqlMap.put(key, sql);
			}
		}
		
		return sql;
	}
	
	/**
	 * Builds the bind values in the order getAttributeParameterSQL writes placeholders: the first
	 * two entries for RANGE, otherwise every non-null entry. It returns null for null or empty
	 * input, which appendParameters ignores.
	 */
	private List<Object> getParameters(Object[] values, MatchType matchType) {
		if (values == null || values.length == 0) {
			return null;
		}
		List<Object> filterParams = new ArrayList<Object>();

		if (matchType.equals(MatchType.RANGE)) {

			if (values[0] != null) {
				filterParams.add(values[0]);
			}
			if (values.length > 1 && values[1] != null) {
				filterParams.add(values[1]);
			}

		} else {
			for (int j = 0; j < values.length; j++) {
				Object value = values[j];

				if (value != null) {
					filterParams.add(value);
				}
			}
		}
		
		return filterParams;

	}


	
	
	/**
	 * Keeps SQL text and its bind values together, so appending one fragment to another keeps the
	 * placeholders and values in step.
	 */
	static class ParameterizedSQL {
		StringBuffer sqlBuff = new StringBuffer();
		List<Object> parameters = new ArrayList<Object>();

		ParameterizedSQL() {
		}

		/**
		 * A null fragment is ignored and leaves the text unchanged.
		 */
		void appendSQL(String sql) {
			if (sql == null) {
				return;
			}
			sqlBuff.append(sql);
		}

		void appendSQL(StringBuffer sql) {
			if (sql == null) {
				return;
			}
			sqlBuff.append(sql);
		}

		void append(ParameterizedSQL psql) {
			if (psql == null) {
				return;
			}
			// Text and parameters are copied in one step, so the combined placeholder order
			// matches the combined value order.
			this.sqlBuff.append(psql.sqlBuff);
			this.parameters.addAll(psql.parameters);
		}

		void appendParameter(Object parameter) {
			// Null values are skipped rather than bound.
			if (parameter == null) {
				return;
			}
			this.parameters.add(parameter);
		}

		void appendParameters(List<Object> parameters) {
			if (parameters == null) {
				return;
			}
			this.parameters.addAll(parameters);
		}

		/**
		 * Emptiness is judged by the text alone; a fragment holding parameters but no text counts
		 * as empty.
		 */
		boolean isEmpty() {
			return sqlBuff.length() == 0;
		}

		public String getSQL() {
			return sqlBuff.toString();
		}

		public List<Object> getParameters() {
			return parameters;
		}

		@Override
		public String toString() {
			return sqlBuff.toString();
		}
	}


	public void addObjectTypeToSearch(ObjectType.ObjectTypes objectType) {
		// A null type is ignored, and a repeated type has no further effect because the set keeps
		// one entry.
		if(objectType == null) {
			return;
		}
		
		// The set is created on the first call; from then on the append methods filter main
		// tables, so any conditions appended earlier were not filtered.
		if (objectTypesToSearch == null) {
			objectTypesToSearch = new HashSet<ObjectType.ObjectTypes>(6);
		}

		this.objectTypesToSearch.add(objectType);	
	}


	/**
	 * Returns the SQL that selects the owner of an object of the given type
	 * by UUID.
	 * 
	 * @param objectType
	 */
	public static final String getOwnerSQL(ObjectType.ObjectTypes objectType) {
		// TableSchemaInfo maps the type to its table name, and MessageFormat puts it in place of
		// {0}; the UUID stays a '?' placeholder for the caller to bind.
		String tableName = KmipEntityInterface.TableSchemaInfo.getTableName(objectType);
		
		return MessageFormat.format(OWNER_SQL, new Object[] {
				tableName});
	}
	
	private static final String OWNER_SQL =
		"SELECT OWNER FROM {0} WHERE UUID = ?";

	/**
	 * Turns a bit string into a LIKE pattern. The leading '%' allows any prefix, each '0' becomes
	 * '_' (any character) and every other character becomes a required '1'. Example: "0110" gives
	 * "%_11_", which matches any stored string of at least four characters whose last four are
	 * any, 1, 1, any.
	 */
	private static final String getUsageMaskParameterValue(String bitString) {
		StringBuffer buff = new StringBuffer();
		char[] cars = bitString.toCharArray();
		buff.append('%');
		for(int i=0;i<bitString.length();i++) {
			char c = cars[i];
			if (c == '0') {
				buff.append('_');
			} else {
				buff.append('1');
			}
		}
		return buff.toString();
	}
	
	
}
