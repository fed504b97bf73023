/*
 * Finds stored KMIP objects from attribute criteria and loads single objects by UUID.
 * buildLocateQuery turns value criteria and range pairs into a KmipObjectLocateSQLBuilder, whose
 * SQL text and ordered parameter list the two locate methods then run. The paged locate also
 * rewrites that text to exclude destroyed objects, add device-type subqueries, switch some
 * equalities to LIKE, sort, page and count. Each result row becomes a KMIPObject holding only its
 * UUID and the owner that getOwner reads with one more query. getObject and getAttributes pick the
 * per-type entity singleton from the UUID prefix. Apart from the lazily created singleton, no
 * state is kept between calls.
 */
package com.ibm.tklm.server.db.daokmip;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.kmip.IndexedAttributeValue;
import com.ibm.tklm.common.vobjects.kmip.KMIPObject;
import com.ibm.tklm.common.vobjects.kmip.attributes.AlternativeName;
import com.ibm.tklm.common.vobjects.kmip.attributes.ApplicationSpecificInformation;
import com.ibm.tklm.common.vobjects.kmip.attributes.AttributeDate;
import com.ibm.tklm.common.vobjects.kmip.attributes.ContactInformation;
import com.ibm.tklm.common.vobjects.kmip.attributes.Custom;
import com.ibm.tklm.common.vobjects.kmip.attributes.Link;
import com.ibm.tklm.common.vobjects.kmip.attributes.Name;
import com.ibm.tklm.common.vobjects.kmip.attributes.ObjectGroup;
import com.ibm.tklm.common.vobjects.kmip.attributes.ObjectType;
import com.ibm.tklm.common.vobjects.kmip.attributes.OperationPolicyName;
import com.ibm.tklm.common.vobjects.kmip.attributes.UniqueIdentifier;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Algorithm;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Digest;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.LeaseTime;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Length;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Parameters;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.RevocationReason;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.State;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.UsageLimits;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.UsageMask;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.cert.CertificateLength;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.cert.DigitalSignatureAlgorithm;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.cert.Issuer;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.cert.Subject;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.cert.Type;
import com.ibm.tklm.common.vobjects.kmip.base.Attribute;
import com.ibm.tklm.common.vobjects.kmip.enums.HashAlgorithmType;
import com.ibm.tklm.common.vobjects.kmip.enums.LinkType;
import com.ibm.tklm.common.vobjects.kmip.enums.ReasonCodeType;
import com.ibm.tklm.server.api.rest.CountHolder;
import com.ibm.tklm.server.db.dao.jdbc.ConnectionFactory;
import com.ibm.tklm.server.db.dao.jdbc.Utils;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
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

/**
 * Every method works only from its arguments and the database, and no field holds per-call data,
 * so the one instance serves every caller.
 */
public class KmipEntitySearch {
	private static final String CLASS_NAME = KmipEntitySearch.class.getName();
	private static final KMSDebug debug = KMSDebug.getDebug();
	/**
	 * Created on the first getInstance call and reused after that; nothing in this class resets
	 * it.
	 */
	private static KmipEntitySearch theInstance = null;

	/**
	 * Message key for a malformed range pair, raised through
	 * createInvalidRangeSpecificationException with the offending array as the message insert.
	 */
	private static final String CTGKM0922E = "CTGKM0922E"; /* invalidRangeSpecification */
	/**
	 * Message key used when a bind parameter has a type that neither setter handles; the insert is
	 * the value's canonical class name.
	 */
	private static final String CTGKM0923E = "CTGKM0923E"; /* invalidParameterTypeException */
	
	/**
	 * Private, so that instances come only from getInstance.
	 */
	private KmipEntitySearch() {
	}

	/**
	 * Creates the instance while the field is still null and returns that same object on every
	 * later call.
	 */
	public static KmipEntitySearch getInstance() {
		if (theInstance == null) {
			theInstance = new KmipEntitySearch();
		}
		return theInstance;
	}

	/**
	 * Search for objects that have values for one or more attributes
	 *
	 * @param valueSearchCriteria
	 *                   - array of Attribute objects, containing values for one or more Attributes
	 */
	public Collection<KMIPObject> locate(Attribute[] valueSearchCriteria, Collection<Attribute[]> rangeSearchCriteria, int maxNumberToReturn) throws TklmDataStoreException {
		// Unlike the paged variant, this one keeps the builder's FETCH FIRST limit and adds no
		// destroyed-object, device-type, LIKE or sort text, so the SQL runs exactly as built.
		String methodName = "locate(valueSearchCriteria, rangeSearchCriteria, maxNumberToReturn)";
		debug.entry("klmstoreapi", CLASS_NAME, methodName);
		Collection<KMIPObject> foundObjects = null;
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Passing null filters skips the builder's device-type-only branch, because that
			// branch checks filters for null before anything else.
			KmipObjectLocateSQLBuilder sqlBuilder = buildLocateQuery(valueSearchCriteria, rangeSearchCriteria, maxNumberToReturn, null);
			String sql = sqlBuilder.getSQL();
			debug.trace("klmstoreapi", CLASS_NAME, methodName, sql);
			// An empty parameter list ends the search with null before any connection is opened,
			// so callers must handle null as well as an empty collection.
			if (sqlBuilder.getParameterList().size() == 0) {
				return null;
			}
			
			System.out.println("SQL : "+ sql);
			con = ConnectionFactory.getInstance().getConnection();
			// The result set is only read forward here; the scroll-insensitive, read-only type is
			// requested, but no repositioning is used.
			stmt = con.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE,
                    ResultSet.CONCUR_READ_ONLY);
			// Values are bound to placeholders 1, 2, 3 and so on in list order, so the builder's
			// list order must match the order in which its placeholders appear in the SQL.
			setParameters(stmt, sqlBuilder.getParameterList());
			rs = stmt.executeQuery();
			foundObjects = new ArrayList<KMIPObject>();
			// TODO: Add a paging implementation afterwards
			while (rs.next()) {
				// Only the UUID column is read, and the object's attributes are not loaded.
				// getOwner runs its own query for each row, so n matches cost n + 1 statements.
				String uuid = rs.getString("UUID");
				KMIPObject kmipOject = new KMIPObject();
				kmipOject.setUUID(uuid);
				String owner = getOwner(uuid);
				kmipOject.setOwner(owner);
				foundObjects.add(kmipOject);
			}
		} catch (SQLException sqlException) {
			// If the shared handler returns instead of throwing, the method falls through and
			// returns foundObjects as it stands. That is null when the failure came before the
			// list was created, and otherwise the rows collected so far.
			Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName, sqlException);
		} finally {
            if (rs != null) {
                try {
                    // The statement is closed through the result set before the result set itself.
                    // Exceptions from either close are ignored, so cleanup cannot replace the
                    // method's outcome.
                    rs.getStatement().close();
                    rs.close();
                } catch (SQLException ignore) {
                }
            }
            // stmt is closed here as well, which also covers a query that failed before any result
            // set existed.
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (SQLException ignore) {
                }
            }
        }
		debug.exit("klmstoreapi", CLASS_NAME, methodName);
		return foundObjects;
	}

	 /**
	  * Search for objects that have values for one or more attributes
	 *
	 * @param valueSearchCriteria
	 *                  - array of Attribute objects, containing values for one or more Attributes
	 * @param offset
	 * @param count
	 * @param sortCol
	 * @param filters
	 * @param needCount
	 * @param cntHolder
	 *                  - receives the total number of matching objects
	 */
		 
	public Collection<KMIPObject> locate(Attribute[] valueSearchCriteria,
			Collection<Attribute[]> rangeSearchCriteria,
			int maxNumberToReturn, int offset, int count, String sortCol, Map<String, String>filters,
			boolean needCount, CountHolder cntHolder) throws TklmDataStoreException {
		// Builds the same SQL as the simple locate and then rewrites it as text. filters must not
		// be null: it is dereferenced unconditionally further down, so pass an empty map when
		// there are no filters.
		String methodName = "locate(valueSearchCriteria, rangeSearchCriteria, maxNumberToReturn, offset, count, sortcol, filters, needCount, cntHolder)";
		debug.entry("klmstoreapi", CLASS_NAME, methodName);
		Collection<KMIPObject> foundObjects = null;
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		PreparedStatement stmt1 = null;
		ResultSet rs1 = null;
		// The page window is ROW_NUM greater than offset among the first count rows. For example,
		// offset 20 and count 30 return rows 21 to 30, which is 10 objects, so count acts as an
		// end row rather than a page size.
		int startRowNum = offset;
		int endRowNum = count; // limits the number of results to be at count
		String tempSQL = "";
		// Counted from a second, unpaged run of the same SQL and reported through cntHolder.
		int num = 0;
		// Set once the INTERSECT or UNION handling has placed DESTROYDATE IS NULL, so that the
		// single-branch case further down does not append it again.
		boolean destroyConditionAdded = false;
		
		try {
			KmipObjectLocateSQLBuilder sqlBuilder = buildLocateQuery(valueSearchCriteria, rangeSearchCriteria, maxNumberToReturn, filters);
			String sql = sqlBuilder.getSQL();
			// Remove LIMIT clause
			int start = sql.indexOf("FETCH");
			// buildLocateQuery may append a FETCH FIRST limit through appendMaxNumberLimit.
			// Everything from FETCH onward is removed here so that the paging wrapper below can
			// apply its own row limit, and the filter text spliced in next lands before any limit.
			if (start >= 0) sql = sql.substring(0, start);
			
			//Add Union and intersect condition for list request
			/*
			 * Exclude destroyed objects and restrict the result to the requested device type
			 */
			if (sql.contains("INTERSECT")){
				// Each INTERSECT joins per-table branches. The DESTROYDATE condition is placed in
				// front of every INTERSECT so that each branch except the last excludes destroyed
				// objects. Setting destroyConditionAdded stops the single-branch handling further down from
				// appending the condition a second time.
				sql = sql.replace("INTERSECT", " AND DESTROYDATE IS NULL INTERSECT ");
				destroyConditionAdded = true;
				// Device-type filter on a multi-branch query. For the certificate table and then
				// the key table, a subquery on the matching STR_RN table is spliced in front of
				// the first INTERSECT after the table name, narrowing that branch to the device
				// type. The value enters as a literal through deviceTypeIdLiteral, so no
				// placeholder is added and the builder's parameter list stays aligned.
				if(!filters.isEmpty() && filters.containsKey("DEVICE_TYPE_ID")) {
					if(sql.contains("KMT_CERT")) {
						int startOfCert = sql.indexOf("KMT_CERT");
						for(int i = startOfCert; i < sql.length(); i++) {
							// Scans forward from the table name and tests each 'I' for the full
							// nine-letter keyword. Other words starting with I, such as IS, fail
							// the comparison, and the scan continues.
							if(sql.charAt(i) == 'I') {
								String str = sql.substring(i, (i + 9));
								System.out.println("STR : "+ str);
								if(str.equals("INTERSECT")) {
									String devSQL = " INTERSECT SELECT UUID FROM KMT_CERTSTR_RN WHERE DEVICE_TYPE_ID = " + deviceTypeIdLiteral(filters.get("DEVICE_TYPE_ID")) + " ";
									// firstHalf stops one character before the keyword, dropping
									// the space that the replace put there. For filter value 5,
									// '... IS NULL INTERSECT SELECT ...' becomes '... IS NULL
									// INTERSECT SELECT UUID FROM KMT_CERTSTR_RN WHERE
									// DEVICE_TYPE_ID = 5 INTERSECT SELECT ...'.
									String firstHalf = sql.substring(0, (i - 1));
									String secondHalf = sql.substring(i, sql.length());
									tempSQL = firstHalf+ devSQL+ secondHalf;
									System.out.println("SQL 1 : "+ tempSQL);
									break;
								}	
							}
						}
					}
					
					// tempSQL is kept for the key step, so the key search below runs on text that
					// already holds the certificate subquery.
					if(!tempSQL.isEmpty()) {
						sql = tempSQL;
					}
					
					if(sql.contains("KMT_KEY")) {
						// The search starts at the first KMT_KEY occurrence. The certificate
						// subquery names KMT_CERTSTR_RN, which does not contain KMT_KEY, so it
						// cannot move this start point.
						int startofKey = sql.indexOf("KMT_KEY");
						
						for(int i = startofKey; i < sql.length(); i++) {
							if(sql.charAt(i) == 'I') {
								String str = sql.substring(i, (i+9));
								System.out.println("STR : "+ str);
								if(str.equals("INTERSECT")) {
									String devSQL = " INTERSECT SELECT UUID FROM KMT_KEYSTR_RN WHERE DEVICE_TYPE_ID = " + deviceTypeIdLiteral(filters.get("DEVICE_TYPE_ID"))+ " ";
									String firstHalf = sql.substring(0, (i-1));
									String secondHalf = sql.substring(i, sql.length());
									tempSQL = firstHalf + devSQL+ secondHalf;
									System.out.println("SQL 2: "+ tempSQL);
									break;
								}
							}
						}
					}		
					
					// tempSQL is never reset. When no INTERSECT follows KMT_KEY, this line
					// reassigns the certificate-step text, which sql already equals, so sql is
					// unchanged.
					if(!tempSQL.isEmpty()) {
						sql = tempSQL;
					}
				}		
			}
			
			if(sql.contains("UNION")) {
				// The search pattern has a space on each side so that only the keyword UNION is
				// matched. Each branch joined by UNION receives the destroyed-object condition
				// before it. The last branch receives it right after its WHERE, unless the INTERSECT
				// handling above has already given it.
				sql = sql.replace(" UNION ", " AND DESTROYDATE IS NULL UNION ");
				// Example: 'SELECT UUID FROM A WHERE X = ? AND DESTROYDATE IS NULL UNION SELECT
				// UUID FROM B WHERE Y = ?' has its last ' WHERE ' found. The index plus 7 points
				// just after that keyword, giving '... FROM B WHERE DESTROYDATE IS NULL AND Y =
				// ?'.
				if (!sql.contains("INTERSECT")) {
					int lastWhere = sql.lastIndexOf(" WHERE ") + 7;
					sql = sql.substring(0, lastWhere) + "DESTROYDATE IS NULL AND " + sql.substring(lastWhere);
				}
				destroyConditionAdded = true;
				
				// Device-type filter on a UNION query. Under standard SQL precedence, INTERSECT
				// binds tighter than UNION, so a subquery placed just before a UNION narrows only
				// the branch that precedes it.
				if(!filters.isEmpty() && filters.containsKey("DEVICE_TYPE_ID")) {
					if(sql.contains("KMT_CERT")) {
						int s = sql.indexOf("KMT_CERT");
						
						for(int i = s; i < sql.length(); i++) {
							// Same scan as in the INTERSECT case, but for the five-letter UNION.
							// The subquery lands in front of the first UNION after the table name,
							// which is the end of that table's branch.
							if(sql.charAt(i) == 'U') {
								String str = sql.substring(i, (i + 5));
								System.out.println("STR : "+str);
								if(str.equals("UNION")) {
									String devSQL = " INTERSECT SELECT UUID FROM KMT_CERTSTR_RN WHERE DEVICE_TYPE_ID = " + deviceTypeIdLiteral(filters.get("DEVICE_TYPE_ID"))+ " ";
									String firstHalf = sql.substring(0,(i-1));
									String secondHalf = sql.substring(i, sql.length());
									tempSQL = firstHalf + devSQL+ secondHalf;
									System.out.println("SQL 3: "+ tempSQL);
									break;								
								}
							}	
						}						
					}				

					if(!tempSQL.isEmpty()) {
						sql = tempSQL;
					}
					
					if(sql.contains("KMT_KEY")) {
						int s = sql.indexOf("KMT_KEY");
						// found records whether a UNION followed KMT_KEY. When the key branch is
						// the last one, no UNION follows it, and the fallback below is used
						// instead.
						boolean found = false;
						
						for(int i=s; i < sql.length(); i++) {
							if(sql.charAt(i) == 'U') {
								String str = sql.substring(i, (i + 5));
								System.out.println("STR : "+str);
								if(str.equals("UNION")){
									String devSQL = " INTERSECT SELECT UUID FROM KMT_KEYSTR_RN WHERE DEVICE_TYPE_ID = " + deviceTypeIdLiteral(filters.get("DEVICE_TYPE_ID")) + " ";
									String firstHalf = sql.substring(0,(i-1));
									String secondHalf = sql.substring(i, sql.length());
									tempSQL = firstHalf + devSQL+ secondHalf;
									System.out.println("SQL 4: "+ tempSQL);
									found=true;
									break;
								}	
							}
						}
						
						// Fallback: the key subquery is inserted right after the first '?)' in the
						// whole statement, which is the first place where a placeholder is
						// followed by a closing parenthesis.
						if(!found && sql.contains("UNION")) {
							String devSQL = " INTERSECT SELECT UUID FROM KMT_KEYSTR_RN WHERE DEVICE_TYPE_ID = " + deviceTypeIdLiteral(filters.get("DEVICE_TYPE_ID")) + " ";
							String firstHalf = sql.substring(0, sql.indexOf("?)")+2);
							String secondHalf = sql.substring(sql.indexOf("?)")+2,sql.length());
							tempSQL = firstHalf + devSQL + secondHalf;
							System.out.println("SQL 4: "+tempSQL);
						}	
					}
					
					if(!tempSQL.isEmpty()) {
						sql = tempSQL;
					}	
				}	
			}
			
			// Single-branch query: DESTROYDATE IS NULL is appended at the end, except for queries
			// on KMT_KMIP_GLOBAL_NAMES, which get no destroyed-object condition here. The
			// device-type subqueries are then appended with INTERSECT. The key and certificate
			// checks are independent, so text naming both tables receives both subqueries.
			if(!destroyConditionAdded && !sql.contains("KMT_KMIP_GLOBAL_NAMES")) {
				sql = sql + " AND DESTROYDATE IS NULL";
				if(sql.contains("KMT_KEY") && (!filters.isEmpty() && filters.containsKey("DEVICE_TYPE_ID"))) {
					sql = sql + " INTERSECT SELECT UUID FROM KMT_KEYSTR_RN WHERE DEVICE_TYPE_ID = " + deviceTypeIdLiteral(filters.get("DEVICE_TYPE_ID"));
				}
				if(sql.contains("KMT_CERT") && (!filters.isEmpty() && filters.containsKey("DEVICE_TYPE_ID"))) {
					sql = sql + " INTERSECT SELECT UUID FROM KMT_CERTSTR_RN WHERE DEVICE_TYPE_ID = " + deviceTypeIdLiteral(filters.get("DEVICE_TYPE_ID"));
				}
			}

			// Only the presence of the UUID or NAME_VALUE key matters here; the compared value is
			// still one of the builder's bound parameters. Every occurrence of the equality is
			// turned into LIKE, so a bound 'KEY-12*' becomes the pattern 'KEY-12%' in
			// setParametersForFilter.
			if(!filters.isEmpty()){
				if(filters.containsKey("UUID"))
					if(sql.contains("UUID =")) {
						sql = sql.replace("UUID = ", " UUID LIKE ");
					}
				if(filters.containsKey("NAME_VALUE"))
					if(sql.contains("NAME_VALUE =")) {
						sql = sql.replace("NAME_VALUE = ", " NAME_VALUE LIKE ");
					}
			}			

			// Add sort information
			if(sortCol != null && isValidSortColumn(sortCol)) {
				sql = sql + " ORDER BY " + sortCol;
			}
			
			// Paging SQL
			String pagingSQL = "SELECT * FROM (SELECT ROWNUMBER() OVER() AS ROW_NUM, INNER_TABLE.* FROM(" + sql
					+ "  FETCH FIRST " + String.valueOf(endRowNum) + " ROWS ONLY) " + "AS INNER_TABLE) AS OUTER_TABLE"
					+ " WHERE OUTER_TABLE.ROW_NUM > " + String.valueOf(startRowNum);

			debug.trace("klmstoreapi", CLASS_NAME, methodName, "sql: " + sql + " Paging sql: " + pagingSQL);
			
			// This check comes only after all the rewriting. As in the simple locate, no bound
			// parameters means a null result and no database access.
			if (sqlBuilder.getParameterList().size() == 0) {
				return null;
			}
			con = ConnectionFactory.getInstance().getConnection();
			stmt = con.prepareStatement(pagingSQL, ResultSet.TYPE_SCROLL_INSENSITIVE,
                    ResultSet.CONCUR_READ_ONLY);
			// stmt1 runs the rewritten SQL without the paging wrapper, so that every match can be
			// counted. Both statements take the same parameter list because none of the rewriting
			// added a placeholder: the destroyed-object, device-type, sort, offset and count text
			// is all literal.
			stmt1 = con.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE,
                    ResultSet.CONCUR_READ_ONLY);
			// setParametersForFilter turns '*' in string values into '%', which takes effect where
			// UUID or NAME_VALUE comparisons were switched to LIKE.
			setParametersForFilter(stmt, sqlBuilder.getParameterList());
			setParametersForFilter(stmt1, sqlBuilder.getParameterList());
			rs = stmt.executeQuery();
			rs1=stmt1.executeQuery();
			foundObjects = new ArrayList<KMIPObject>();
			// Rows arrive in the page's ROW_NUM order, and each becomes a UUID-and-owner object,
			// as in the simple locate.
			while (rs.next()) {
				String uuid = rs.getString("UUID");
				KMIPObject kmipOject = new KMIPObject();
				kmipOject.setUUID(uuid);
				String owner = getOwner(uuid);
				kmipOject.setOwner(owner);
				foundObjects.add(kmipOject);
			}
			
			// Count all matching rows for the total
			while(rs1.next()) {
	            num++;
	        }
			// The total is the number of rows the unpaged statement returned, counted by reading
			// them all. cntHolder must not be null.
			cntHolder.setCount(num);
		} catch (SQLException sqlException) {
			Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName, sqlException);
		} finally {
            // All four resources are closed independently and each failure is ignored, so one
            // failing close does not stop the others.
            if (rs != null) {
                try {
                    rs.getStatement().close();
                    rs.close();
                } catch (SQLException ignore) {
                }
            }
            if (rs1 != null) {
                try {
                    rs1.getStatement().close();
                    rs1.close();
                } catch (SQLException ignore) {
                }
            }
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (SQLException ignore) {
                }
            }
            if (stmt1 != null) {
                try {
                    stmt1.close();
                } catch (SQLException ignore) {
                }
            }
        }
		debug.exit("klmstoreapi", CLASS_NAME, methodName);
		return foundObjects;
	}

	/**
	 * Loads the object through the entity singleton that matches both the requested type and the
	 * UUID prefix, then keeps the attributes whose type is in the requested set. A type and prefix
	 * that disagree, such as SYMMETRIC_KEY with a UUID starting CERTIFICATE, give null without any
	 * lookup. Types with no branch here, such as OPAQUE_OBJECT, also give null.
	 */
	public Collection<Attribute> getAttributes(ObjectType.ObjectTypes objectType,
			String uuid, Set<Attribute.Types> attributes) throws TklmDataStoreException {
		KMIPObject kmipObject = null;
		if (objectType == ObjectType.ObjectTypes.SYMMETRIC_KEY
				|| objectType == ObjectType.ObjectTypes.PRIVATE_KEY
				|| objectType == ObjectType.ObjectTypes.PUBLIC_KEY) {
			if (uuid.startsWith("KEY")) {
				KmipKeyEntity kke = KmipKeyEntity.getInstance();
				kmipObject = kke.lookupByUuid(uuid);
			}
		} else if (objectType == ObjectType.ObjectTypes.CERTIFICATE) {
			if (uuid.startsWith("CERTIFICATE")) {
				KmipCertificateEntity kce = KmipCertificateEntity.getInstance();
				kmipObject = kce.lookupByUuid(uuid);
			}
		} else if (objectType == ObjectType.ObjectTypes.SECRET_DATA) {
			if (uuid.startsWith("K_SEC_DATA")) {
				KmipSecretDataEntity sde = KmipSecretDataEntity.getInstance();
				kmipObject = sde.lookupByUuid(uuid);
			}
		} else if (objectType == ObjectType.ObjectTypes.TEMPLATE) {
			if (uuid.startsWith("K_TEMPLATE")) {
				KmipTemplateEntity te = KmipTemplateEntity.getInstance();
				kmipObject = te.lookupByUuid(uuid);
			}
		}

		// Null covers both a prefix mismatch above and a lookup that found nothing, and callers
		// cannot tell the two apart.
		if (kmipObject == null) {
			return null;
		}

		Map<String, Attribute> objAttributes = kmipObject.getAttributeMap();
		// An object without an attribute map also yields null rather than an empty collection.
		if (objAttributes == null) {
			return null;
		}

		Collection<Attribute> attribResult = new ArrayList<Attribute>(
				attributes.size());
		// Result order follows the value iteration of the attribute map, not the order of the
		// requested set. Requested types that the object lacks are simply absent from the result.
		Iterator<Attribute> iter = objAttributes.values().iterator();
		while (iter.hasNext()) {
			Attribute attr = iter.next();
			if ((attributes == null) || attributes.contains(attr.getType())) {
				attribResult.add(attr);
			}
		}
		return attribResult;
	}

	/**
	 * Chooses the entity by case-sensitive UUID prefix: KEY, CERTIFICATE, K_SEC_DATA or
	 * K_TEMPLATE. Any other prefix returns null without a database call. None of the prefixes
	 * starts another, so the test order does not change the result.
	 */
	public KMIPObject getObject(String uuid)
			throws TklmDataStoreException {
		KMIPObject kmipObject = null;
		// if entryUUID starts with "KEY", it is a key object
		if (uuid.startsWith("KEY")) {
			KmipKeyEntity kke = KmipKeyEntity.getInstance();
			kmipObject = kke.lookupByUuid(uuid);
		} else if (uuid.startsWith("CERTIFICATE")) {
			KmipCertificateEntity kce = KmipCertificateEntity.getInstance();
			kmipObject = kce.lookupByUuid(uuid);
		} else if (uuid.startsWith("K_SEC_DATA")) {
			KmipSecretDataEntity sde = KmipSecretDataEntity.getInstance();
			kmipObject = sde.lookupByUuid(uuid);
		} else if (uuid.startsWith("K_TEMPLATE")) {
			KmipTemplateEntity te = KmipTemplateEntity.getInstance();
			kmipObject = te.lookupByUuid(uuid);
		}
		return kmipObject;
	}
	
	/**
	 * Reads the OWNER column for one UUID. The object type is derived from the UUID, the builder
	 * supplies the owner query for that type, and its single placeholder is bound to the UUID.
	 * Returns the first row's value, or null when no row matches. Both locate methods call this
	 * once per result row.
	 */
	private String getOwner(String uuid) throws TklmDataStoreException {
		String methodName = "getOwner(String uuid)";
		debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[] {uuid});
		String owner = null;
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			ObjectType.ObjectTypes objectType = KmipEntityUtils.getObjectType(uuid);
			String sql = KmipObjectLocateSQLBuilder.getOwnerSQL(objectType);
			debug.trace("klmstoreapi", CLASS_NAME, methodName, sql);
			con = ConnectionFactory.getInstance().getConnection();
			stmt = con.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE,
                    ResultSet.CONCUR_READ_ONLY);
			stmt.setString(1, uuid);
			rs = stmt.executeQuery();
			if (rs.next()) {
				owner = rs.getString("OWNER");
			}
		} catch (SQLException sqlException) {
			Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName, sqlException);
		} finally {
            if (rs != null) {
                try {
                    rs.getStatement().close();
                    rs.close();
                } catch (SQLException ignore) {
                }
            }
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (SQLException ignore) {
                }
            }
        }
		debug.exit("klmstoreapi", CLASS_NAME, methodName);
		return owner;
	}

	/**
	 * Build a SQL statement to search KMIP objects based on the specified arguments.
	 *
	 * @param valueSearchCriteria Array objects of Attribute subclasses e.g., ObjectType, Name, CryptographicAlgorithm, CryptographicLength, etc. The attributes can be specified as name/value pair or multiple name/value pairs. For example:
	 * <ul>
	 * 	<li>Attribute[0] = ObjectType(SYMMETRIC_KEY)</li>
	 * 	<li>Attribute[1] = CryptographicAlgorithm(AES)</li>
	 * 	<li>Attribute[2] = CryptographicLength(256)</li>
	 * </ul>
	 * The callers can also specify multiple name/value pairs of the same attribute. For example,
	 * <ul>
	 * 	<li>Attribute[0] = ObjectType(SYMMETRIC_KEY)</li>
	 * 	<li>Attribute[1] = Name(name-1, name-2, name-3)</li>
	 * </ul>
	 * @param rangeSearchCriteria A collection of arrays of two <code>Attribute</code> objects. The first represents the lower bound and the second, the upper bound of the range. For example:
	 * <ul>
	 * 	<li>range[0] = ActivationDate(Jan 30 2014)</li>
	 * 	<li>range[1] = ActivationDate(Mar 1 2014)</li>
	 * </ul>
	 * @param maxNumberToReturn The maximum number of objects to return
	 * @param filters Optional list filters, e.g. DEVICE_TYPE_ID
	 */
	private static KmipObjectLocateSQLBuilder buildLocateQuery(Attribute[] valueSearchCriteria,
			Collection<Attribute[]> rangeSearchCriteria, int maxNumberToReturn, Map<String, String> filters) throws TklmDataStoreException {
		String methodName
				= "buildLocateQuery(Attribute[], Collection<Attribute[]>, int)(valueSearchCriteria, rangeSearchCriteria, maxNumberToReturn)";
		debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[]{Attribute.toString(valueSearchCriteria), Attribute.rangeToString(rangeSearchCriteria), maxNumberToReturn});

		// The builder collects SQL text and, in placeholder order, the values to bind; each append
		// call below adds one condition. locate later reads getSQL and getParameterList from it
		// and searches the text for FETCH, INTERSECT and UNION.
		KmipObjectLocateSQLBuilder sqlBuilder = new KmipObjectLocateSQLBuilder();
		
		/* 
		 * When only a device type filter is given and no search criteria,
		 * return only the Certificate and Key objects.
		 * We choose not to return secret data or template objects.
		 */
		if (filters != null && !filters.isEmpty() && filters.containsKey("DEVICE_TYPE_ID") && 
				(valueSearchCriteria == null || valueSearchCriteria.length == 0) && (rangeSearchCriteria == null || rangeSearchCriteria.size() == 0)) {
			// Both no-criteria paths call appendMaxNumberLimit whatever maxNumberToReturn is. The
			// criteria path below adds the row limit only when the value is positive.
			sqlBuilder.addObjectTypeToSearch(ObjectType.ObjectTypes.CERTIFICATE);
			sqlBuilder.addObjectTypeToSearch(ObjectType.ObjectTypes.SYMMETRIC_KEY);
			sqlBuilder.addObjectTypeToSearch(ObjectType.ObjectTypes.PRIVATE_KEY);
			sqlBuilder.addObjectTypeToSearch(ObjectType.ObjectTypes.PUBLIC_KEY);
			sqlBuilder.appendMaxNumberLimit(maxNumberToReturn);
			return sqlBuilder;
		}

		/*
		 * In case no criteria is sent and no query is present return all objects of the Table
		 */
		if ( (valueSearchCriteria == null || valueSearchCriteria.length == 0)
				&& (rangeSearchCriteria == null || rangeSearchCriteria.size() == 0)) {
			// Without filters, or with filters that lack DEVICE_TYPE_ID, an empty search covers
			// seven object types, including secret data, templates and opaque objects.
			sqlBuilder.addObjectTypeToSearch(ObjectType.ObjectTypes.CERTIFICATE);
			sqlBuilder.addObjectTypeToSearch(ObjectType.ObjectTypes.SYMMETRIC_KEY);
			sqlBuilder.addObjectTypeToSearch(ObjectType.ObjectTypes.PRIVATE_KEY);
			sqlBuilder.addObjectTypeToSearch(ObjectType.ObjectTypes.PUBLIC_KEY);
			sqlBuilder.addObjectTypeToSearch(ObjectType.ObjectTypes.SECRET_DATA);
			sqlBuilder.addObjectTypeToSearch(ObjectType.ObjectTypes.TEMPLATE);
			sqlBuilder.addObjectTypeToSearch(ObjectType.ObjectTypes.OPAQUE_OBJECT);
			sqlBuilder.appendMaxNumberLimit(maxNumberToReturn);
			return sqlBuilder;
		}
		
		//In case there is a query make sure the query is handled as expected
		if ((valueSearchCriteria != null && valueSearchCriteria.length != 0) 
				|| (rangeSearchCriteria != null && rangeSearchCriteria.size() != 0)) {
		
			// Groups the value criteria by attribute type. With only range criteria, the map is
			// empty and the whole value block is skipped. The same map is consulted later to drop
			// range pairs whose type already has a value.
			Map<Attribute.Types, Collection<Attribute>> sortedSingleValueAttributes = sortValueAttributes(valueSearchCriteria);
			if (sortedSingleValueAttributes.size() > 0) {
				/*
				 * Add the object types if object type is one of the attributes referenced in the single value array
				 */
				Collection<Attribute> attribs = null;
				attribs = sortedSingleValueAttributes.get(Attribute.Types.OBJECT_TYPE);
				if (attribs != null) {
					// Every ObjectType value is added, so giving both CERTIFICATE and PUBLIC_KEY
					// searches both types.
					for (Attribute objectTypeAttrib : attribs) {
						ObjectType.ObjectTypeValue objectTypeValue = ((ObjectType) objectTypeAttrib).getValue();
						ObjectType.ObjectTypes objectType = objectTypeValue.getType();
						sqlBuilder.addObjectTypeToSearch(objectType);
					}
				}

				attribs = sortedSingleValueAttributes.get(Attribute.Types.UNIQUE_IDENTIFIER);
				if (attribs != null) {
					String[] attribValues = new String[attribs.size()];
					int i = 0;
					for (Attribute attribute : attribs) {
						String uuid = ((UniqueIdentifier.UniqueIdentifierValue) attribute.getValue()).getValue();
						attribValues[i] = uuid;
						i++;
					}
					// All the given UUIDs go in as exact matches. The early return below comes
					// before appendMaxNumberLimit, so this path carries no FETCH clause.
					sqlBuilder.appendUniqueIndentifierSQL(attribValues,
							KmipObjectLocateSQLBuilder.MatchType.EXACT);
					if (!sqlBuilder.isEmpty()) {
						// Uuid is an unique Key in KMIP object table.
						// It does not make sense to add other search criteria with this search.
						return sqlBuilder;
					}
				}

				attribs = sortedSingleValueAttributes.get(Attribute.Types.NAME);
				if (attribs != null) {
					// Only the first Name attribute is used; all its values are searched.
					Iterator<IndexedAttributeValue> iter = attribs.iterator().next().getIterator();
					List<String> nameList = new ArrayList<String>();
					List<Integer> nameTypeList = new ArrayList<Integer>();
					// Each non-blank name sets this flag, and each value whose type is null or has
					// ordinal 0 clears it, so the last such event decides. For example, ("a",
					// ordinal 1) then ("", ordinal 0) ends false and the search goes on to the
					// other criteria. The reverse order ends true and returns early.
					boolean validNameSpecified = false;
					while (iter.hasNext()) {
						Name.NameValue value = (Name.NameValue) iter.next().getAVI();
						String name = value.getName();
						nameList.add(name);
						if (name != null) {
							String bareBoneName = name.trim();
							if (bareBoneName.length() > 0) {
								validNameSpecified = true;
							}
						}
						Name.NameType nameType = value.getType();
						Integer nameTypeIndex = null;
						if (nameType != null) {
							nameTypeIndex = nameType.ordinal();
							if (nameTypeIndex.intValue() >= 1) {
								nameTypeList.add(nameTypeIndex);
							} else {
								validNameSpecified = false;
							}
						} else {
							validNameSpecified = false;
						}
					}
					// The type array can be shorter than the name array, because null and
					// ordinal-0 types are left out. Three names where one has a null type give
					// three names and two types.
					String[] nameArray = new String[nameList.size()];
					Integer[] nameTypeArray = new Integer[nameTypeList.size()];
					nameList.toArray(nameArray);
					nameTypeList.toArray(nameTypeArray);
					sqlBuilder.appendObjectNameSQL(nameArray, nameTypeArray,
							KmipObjectLocateSQLBuilder.MatchType.EXACT);

					if (validNameSpecified) {
						// A valid name with a name type is enough to identify the object,
						// so no other search criteria are added; the row limit is, as the
						// paging in locate expects.
						sqlBuilder.appendMaxNumberLimit(maxNumberToReturn);
						return sqlBuilder;
					}
				}

				attribs = sortedSingleValueAttributes.get(Attribute.Types.ALTERNATIVE_NAME);
				if (attribs != null) {
					// Only the first Alternative Name attribute is used; all its values are searched.
					Iterator<IndexedAttributeValue> iter = attribs.iterator().next().getIterator();
					List<String> altNameList = new ArrayList<String>();
					List<Integer> altNameTypeList = new ArrayList<Integer>();
					// Same rule as for Name: a non-blank name sets the flag, a missing or
					// ordinal-0 type clears it, and whichever happens last decides.
					boolean validNameSpecified = false;
					while (iter.hasNext()) {
						AlternativeName.AlternativeNameValue value
								= (AlternativeName.AlternativeNameValue) iter.next().getAVI();
						String altName = value.getName();
						altNameList.add(altName);
						if (altName != null) {
							String bareBoneName = altName.trim();
							if (bareBoneName.length() > 0) {
								validNameSpecified = true;
							}
						}
						AlternativeName.AlternativeNameType altNameType = value.getType();
						Integer altNameTypeIndex = null;
						if (altNameType != null) {
							altNameTypeIndex = altNameType.ordinal();
							if (altNameTypeIndex.intValue() >= 1) {
								altNameTypeList.add(altNameTypeIndex);
							} else {
								validNameSpecified = false;
							}
						} else {
							validNameSpecified = false;
						}
					}
					String[] altNameArray = new String[altNameList.size()];
					Integer[] altNameTypeArray = new Integer[altNameTypeList.size()];
					altNameList.toArray(altNameArray);
					altNameTypeList.toArray(altNameTypeArray);
					sqlBuilder.appendAltNameAttributeSQL(altNameArray, altNameTypeArray,
							KmipObjectLocateSQLBuilder.MatchType.EXACT);

					// Unlike the Name path, this early return adds no row limit.
					if (validNameSpecified) {
						// A valid alternative name with a name type is enough to identify
						// the object, so no other search criteria are added.
						return sqlBuilder;
					}
				}

				attribs = sortedSingleValueAttributes.get(Attribute.Types.ACTIVATION_DATE);
				if (attribs != null) {
					// Each date becomes a Timestamp with the same millisecond value. Several
					// ActivationDate attributes are all passed as exact values, and the other date
					// attributes below follow the same pattern.
					Timestamp[] attribValues = new Timestamp[attribs.size()];
					int i = 0;
					for (Attribute attribute : attribs) {
						Date date = (
								((AttributeDate) attribute).getValue()).getDate();
						Timestamp ts = new Timestamp(date.getTime());
						attribValues[i] = ts;
						i++;
					}
					sqlBuilder.appendActivationDateSQL(attribValues,
							KmipObjectLocateSQLBuilder.MatchType.EXACT);
				}

				attribs = sortedSingleValueAttributes.get(Attribute.Types.APPLICATION_SPECIFIC_INFORMATION);
				if (attribs != null) {
					// Only the first attribute's values are used. The namespace and identifier
					// lists are filled together, so index k of each array belongs to the same
					// value.
					Iterator<IndexedAttributeValue> iter = attribs.iterator().next().getIterator();
					List<String> namespaceList = new ArrayList<String>();
					List<String> infoList = new ArrayList<String>();
					while (iter.hasNext()) {
						ApplicationSpecificInformation.ApplicationSpecificInformationValue value
								= (ApplicationSpecificInformation.ApplicationSpecificInformationValue) iter.next().getAVI();
						String namespace = value.getNamespace();
						String info = value.getIdentifier();
						infoList.add(info);
						namespaceList.add(namespace);
					}
					String[] namespacesArray = new String[namespaceList.size()];
					String[] infoArray = new String[infoList.size()];
					namespaceList.toArray(namespacesArray);
					infoList.toArray(infoArray);
					sqlBuilder.appendAppSpecificInfoSQL(namespacesArray, infoArray,
							KmipObjectLocateSQLBuilder.MatchType.EXACT);
				}

				attribs = sortedSingleValueAttributes.get(Attribute.Types.ARCHIVE_DATE);
				if (attribs != null) {
					Timestamp[] attribValues = new Timestamp[attribs.size()];
					int i = 0;
					for (Attribute attribute : attribs) {
						Date date = (
								((AttributeDate) attribute).getValue()).getDate();
						Timestamp ts = new Timestamp(date.getTime());
						attribValues[i] = ts;
						i++;
					}
					sqlBuilder.appendArchiveDateSQL(attribValues,
							KmipObjectLocateSQLBuilder.MatchType.EXACT);
				}

				attribs = sortedSingleValueAttributes.get(Attribute.Types.CERTIFICATE_ISSUER);
				if (attribs != null) {
					// Only the first CertificateIssuer (name, SN) pair is used.
					Attribute attribute = attribs.iterator().next();
					Issuer.IssuerValue issuerValue = ((Issuer) attribute).getValue();
					String issuer = issuerValue.getIssuer();
					String serialNumber = issuerValue.getSerialNumber();
					sqlBuilder.appendCertificateIssuerSQL(new String[] {issuer}, new String[] {serialNumber},
							KmipObjectLocateSQLBuilder.MatchType.EXACT);

					// Issuer alternative names, when present, add a separate condition of their
					// own; a null or empty list adds nothing.
					List<String> issuerANs = ((Issuer) attribute).getValue().getIssuerANs();
					if (issuerANs != null && issuerANs.size() > 0) {
						String issuerANsArray[] = new String[issuerANs.size()];
						issuerANs.toArray(issuerANsArray);
						sqlBuilder.appendCertIssuerAltNameSQL(
								issuerANsArray, KmipObjectLocateSQLBuilder.MatchType.EXACT);
					}
				}

				attribs = sortedSingleValueAttributes.get(Attribute.Types.CERTIFICATE_SUBJECT);
				if (attribs != null) {
					// Only the first CertificateSubject is used.
					Attribute attribute = attribs.iterator().next();
					String subjectDN = ((Subject) attribute).getValue().getSubjectDN();
					sqlBuilder.appendCertificateSubjectSQL(new String[] {subjectDN},
							KmipObjectLocateSQLBuilder.MatchType.EXACT);

					// As with the issuer, subject alternative names add their own condition only
					// when the list is not empty.
					List<String> subjectANs = ((Subject) attribute).getValue().getSubjectANs();
					if (subjectANs != null && subjectANs.size() > 0) {
						String subjectANsArray[] = new String[subjectANs.size()];
						subjectANs.toArray(subjectANsArray);
						sqlBuilder.appendCertSubjectAltNameSQL(
								subjectANsArray, KmipObjectLocateSQLBuilder.MatchType.EXACT);
					}
				}

				attribs = sortedSingleValueAttributes.get(Attribute.Types.CERTIFICATE_TYPE);
				if (attribs != null) {
					// Each certificate type goes in as its integer code, one exact value per
					// attribute.
					Integer[] attribValues = new Integer[attribs.size()];
					int i = 0;
					for (Attribute attribute : attribs) {
						int certType = ((Type) attribute).getValue().getValue();
						attribValues[i] = certType;
						i++;
					}
					sqlBuilder.appendCertificateTypeSQL(attribValues,
							KmipObjectLocateSQLBuilder.MatchType.EXACT);
				}

				attribs = sortedSingleValueAttributes.get(Attribute.Types.COMPROMISE_DATE);
				if (attribs != null) {
					Timestamp[] attribValues = new Timestamp[attribs.size()];
					int i = 0;
					for (Attribute attribute : attribs) {
						Date date = (
								((AttributeDate) attribute).getValue()).getDate();
						Timestamp ts = new Timestamp(date.getTime());
						attribValues[i] = ts;
						i++;
					}
					sqlBuilder.appendCompromiseDateSQL(attribValues,
							KmipObjectLocateSQLBuilder.MatchType.EXACT);
				}

				attribs = sortedSingleValueAttributes.get(Attribute.Types.COMPROMISE_OCCURRENCE_DATE);
				if (attribs != null) {
					Timestamp[] attribValues = new Timestamp[attribs.size()];
					int i = 0;
					for (Attribute attribute : attribs) {
						Date date = (
								((AttributeDate) attribute).getValue()).getDate();
						Timestamp ts = new Timestamp(date.getTime());
						attribValues[i] = ts;
						i++;
					}
					sqlBuilder.appendCompromiseOccurrenceDateSQL(attribValues,
							KmipObjectLocateSQLBuilder.MatchType.EXACT);
				}

				attribs = sortedSingleValueAttributes.get(Attribute.Types.CONTACT_INFORMATION);
				if (attribs != null) {
					String[] attribValues = new String[attribs.size()];
					int i = 0;
					for (Attribute attribute : attribs) {
						String contactInfo = (
								((ContactInformation) attribute).getValue()).getInfo();
						attribValues[i] = contactInfo;
						i++;
					}
					sqlBuilder.appendContactInfoSQL(attribValues,
							KmipObjectLocateSQLBuilder.MatchType.EXACT);
				}

				attribs = sortedSingleValueAttributes.get(Attribute.Types.CRYPTOGRAPHIC_ALGORITHM);
				if (attribs != null) {
					// Algorithms are passed as their string values, one per attribute, in the
					// iteration order of the grouped set.
					String[] attribValues = new String[attribs.size()];
					int i = 0;
					for (Attribute attribute : attribs) {
						String alg = (
								((Algorithm) attribute).getValue()).getValue();
						attribValues[i] = alg;
						i++;
					}
					sqlBuilder.appendCryptoAlgorithmSQL(attribValues,
							KmipObjectLocateSQLBuilder.MatchType.EXACT);
				}

				attribs = sortedSingleValueAttributes.get(Attribute.Types.CRYPTOGRAPHIC_LENGTH);
				if (attribs != null) {
					Integer[] attribValues = new Integer[attribs.size()];
					int i = 0;
					for (Attribute attribute : attribs) {
						int len = (
								((Length) attribute).getValue()).getValue();
						attribValues[i] = len;
						i++;
					}
					sqlBuilder.appendCryptoLengthSQL(attribValues,
							KmipObjectLocateSQLBuilder.MatchType.EXACT);
				}

				attribs = sortedSingleValueAttributes.get(Attribute.Types.DIGITAL_SIGNATURE_ALGORITHM);
				if (attribs != null) {
					String[] attribValues = new String[attribs.size()];
					int i = 0;
					for (Attribute attribute : attribs) {
						String alg = (
								((DigitalSignatureAlgorithm) attribute).getValue()).getValue();
						attribValues[i] = alg;
						i++;
					}
					sqlBuilder.appendDigitalSignatureAlgorithmSQL(attribValues,
							KmipObjectLocateSQLBuilder.MatchType.EXACT);
				}

				attribs = sortedSingleValueAttributes.get(Attribute.Types.CERTIFICATE_LENGTH);
				if (attribs != null) {
					Integer[] attribValues = new Integer[attribs.size()];
					int i = 0;
					for (Attribute attribute : attribs) {
						int len = (
								((CertificateLength) attribute).getValue()).getValue();
						attribValues[i] = len;
						i++;
					}
					sqlBuilder.appendCertificateLengthSQL(attribValues,
							KmipObjectLocateSQLBuilder.MatchType.EXACT);
				}

				attribs = sortedSingleValueAttributes.get(Attribute.Types.X509_CERTIFICATE_IDENTIFIER);
				if (attribs != null) {
					// Reads an Issuer value, as the CertificateIssuer branch does, but passes only
					// the issuer and serial number, with no alternative names.
					Attribute attribute = attribs.iterator().next();
					Issuer.IssuerValue issuerValue = ((Issuer) attribute).getValue();
					String issuer = issuerValue.getIssuer();
					String serialNumber = issuerValue.getSerialNumber();
					sqlBuilder.appendX509CertificateIdentifierSQL(new String[]{issuer}, new String[]{serialNumber},
							KmipObjectLocateSQLBuilder.MatchType.EXACT);
				}

				attribs = sortedSingleValueAttributes.get(Attribute.Types.CRYPTOGRAPHIC_PARAMETERS);
				if (attribs != null) {
					// Only the first Cryptographic Parameters attribute is used.
					Attribute attribute = attribs.iterator().next();
					Iterator<IndexedAttributeValue> iai = attribute.getIterator();
					// Each component list grows only for values that set that component, and -1
					// becomes null. For example, two values where only the first sets a hash give
					// a hash array of length 1, so the four arrays need not match in length or
					// line up by index.
					List<Integer> hashList = new ArrayList<Integer>();
					List<Integer> modeList = new ArrayList<Integer>();
					List<Integer> paddingList = new ArrayList<Integer>();
					List<Integer> roleList = new ArrayList<Integer>();
					while (iai.hasNext()) {
						Parameters.ParametersValue parametersValue = (Parameters.ParametersValue)iai.next().getAVI();
						Parameters.Hash hash = parametersValue.getHash();
						if (hash != null) {
							int v = hash.getValue();
							if (v == -1) {
								hashList.add(null);
							} else {
								hashList.add(v);
							}
						}
						Parameters.Mode mode = parametersValue.getMode();
						if (mode != null) {
							int v = mode.getValue();
							if (v == -1) {
								modeList.add(null);
							} else {
								modeList.add(v);
							}
						}
						Parameters.Padding padding = parametersValue.getPadding();
						if (padding != null) {
							int v = padding.getValue();
							if (v == -1) {
								paddingList.add(null);
							} else {
								paddingList.add(v);
							}
						}
						Parameters.Role role = parametersValue.getRole();
						if (role != null) {
							int v = role.getValue();
							if (v == -1) {
								roleList.add(null);
							} else {
								roleList.add(v);
							}
						}
					}
					Integer[] intHashArray = new Integer[hashList.size()];
					Integer[] intModeArray = new Integer[modeList.size()];
					Integer[] intPaddingArray = new Integer[paddingList.size()];
					Integer[] intRoleArray = new Integer[roleList.size()];
					hashList.toArray(intHashArray);
					modeList.toArray(intModeArray);
					paddingList.toArray(intPaddingArray);
					roleList.toArray(intRoleArray);
					sqlBuilder.appendCryptoParamSQL(intHashArray, intModeArray, intPaddingArray, intRoleArray,
							KmipObjectLocateSQLBuilder.MatchType.EXACT);
				}
				
				attribs = sortedSingleValueAttributes.get(Attribute.Types.CRYPTOGRAPHIC_USAGE_MASK);				
				if (attribs != null) {										
					Integer[] attribValues = new Integer[attribs.size()];					
					int i = 0;					
					for (Attribute attribute : attribs) {						
						UsageMask.UsageMaskValue usageMaskValue = ((UsageMask) attribute).getValue();
						int usageMask = usageMaskValue.getIntValue();						
						attribValues[i] = usageMask;						
						i++;
					}					
					// Usage masks use WILDCARD matching, whereas every other value criterion in
					// this method uses EXACT.
					sqlBuilder.appendUsageMaskSQL(attribValues,
							KmipObjectLocateSQLBuilder.MatchType.WILDCARD);
				}

				attribs = sortedSingleValueAttributes.get(Attribute.Types.CUSTOMCLIENT);
				if (attribs != null) {
					// Detects repeated custom attribute names. Each name adds the index of its
					// first occurrence to dupeOffsetList, and that first occurrence's entry is
					// then overwritten with the newest position. For names A, B, A this gives [2,
					// 1, 0]: only B's entry equals its own index, so only B counts as unrepeated.
					ArrayList<String> nameList = new ArrayList<String>();
					ArrayList<Integer> dupeOffsetList = new ArrayList<Integer>();
					for (Attribute attribute : attribs) {
						String name = attribute.getAttributeName();
						nameList.add(name);
						for (int i = 0; i < nameList.size(); i++) {
							if (name.equals(nameList.get(i))) {
								dupeOffsetList.add(i);
								dupeOffsetList.set(i, dupeOffsetList.size() - 1);
								break;
							}
						}
					}
					int index = -1;
					for (Attribute attribute : attribs) {
						index++;
						Iterator<IndexedAttributeValue> iai = attribute.getIterator();
						String attrName = attribute.getAttributeName();
						List<Object> valueList = new ArrayList<Object>();
						List<Object> typeList = new ArrayList<Object>();
						while (iai.hasNext()) {
							Custom.CustomValue customValue = (Custom.CustomValue) iai.next().getAVI();
							// Values are passed as strings, together with their value-type codes,
							// in iterator order.
							Object value = customValue.getValueAsString();
							Integer valueType = customValue.getValueType();
							valueList.add(value);
							typeList.add(valueType);
						}
						Object[] valuesArray = new Object[valueList.size()];
						Integer[] typesArray = new Integer[typeList.size()];
						valueList.toArray(valuesArray);
						typeList.toArray(typesArray);
						// Both loops iterate the same unchanged set, so index refers to the same
						// attribute in each loop. Unrepeated names use the form with the extra
						// true argument, and repeated names use the four-argument form.
						if (dupeOffsetList.get(index) == index) {
							// No duplications for this custom attribute
							sqlBuilder.appendCustomAttributeSQL(attrName, valuesArray, typesArray,
									KmipObjectLocateSQLBuilder.MatchType.EXACT, true);
						} else {
							sqlBuilder.appendCustomAttributeSQL(attrName, valuesArray, typesArray,
									KmipObjectLocateSQLBuilder.MatchType.EXACT);
						}
					}
				}

				attribs = sortedSingleValueAttributes.get(Attribute.Types.CUSTOMSERVER);
				if (attribs != null) {
					// Server custom attributes always use the four-argument form, whether or not
					// their names repeat.
					for (Attribute attribute : attribs) {
						Iterator<IndexedAttributeValue> iai = attribute.getIterator();
						String attrName = attribute.getAttributeName();
						List<Object> valueList = new ArrayList<Object>();
						List<Object> typeList = new ArrayList<Object>();
						while (iai.hasNext()) {
							Custom.CustomValue customValue = (Custom.CustomValue) iai.next().getAVI();
							Object value = customValue.getValueAsString();
							Integer valueType = customValue.getValueType();
							valueList.add(value);
							typeList.add(valueType);
						}
						Object[] valuesArray = new Object[valueList.size()];
						Integer[] typesArray = new Integer[typeList.size()];
						valueList.toArray(valuesArray);
						typeList.toArray(typesArray);
						sqlBuilder.appendCustomAttributeSQL(attrName, valuesArray, typesArray,
								KmipObjectLocateSQLBuilder.MatchType.EXACT);
					}
				}

				attribs = sortedSingleValueAttributes.get(Attribute.Types.DEACTIVATION_DATE);
				if (attribs != null) {
					Timestamp[] attribValues = new Timestamp[attribs.size()];
					int i = 0;
					for (Attribute attribute : attribs) {
						Date date = (
								((AttributeDate) attribute).getValue()).getDate();
						Timestamp ts = new Timestamp(date.getTime());
						attribValues[i] = ts;
						i++;
					}
					sqlBuilder.appendDeactivationDateSQL(attribValues,
							KmipObjectLocateSQLBuilder.MatchType.EXACT);
				}

				attribs = sortedSingleValueAttributes.get(Attribute.Types.DESTROY_DATE);
				if (attribs != null) {
					Timestamp[] attribValues = new Timestamp[attribs.size()];
					int i = 0;
					for (Attribute attribute : attribs) {
						Date date = (
								((AttributeDate) attribute).getValue()).getDate();
						Timestamp ts = new Timestamp(date.getTime());
						attribValues[i] = ts;
						i++;
					}
					sqlBuilder.appendDestroyDateSQL(attribValues,
							KmipObjectLocateSQLBuilder.MatchType.EXACT);
				}

				attribs = sortedSingleValueAttributes.get(Attribute.Types.DIGEST);
				if (attribs != null) {
					// Only the first Digest attribute is used.
					Attribute attribute = attribs.iterator().next();
					Iterator<IndexedAttributeValue> iai = attribute.getIterator();
					List<byte[]> digestList = new ArrayList<byte[]>();
					List<Integer> algorithmList = new ArrayList<Integer>();
					// Missing digest bytes and UNUSED algorithms are skipped independently of each
					// other, so the two arrays can differ in length.
					while (iai.hasNext()) {
						Digest.DigestValue digestValue
								= (Digest.DigestValue) iai.next().getAVI();
						byte[] bytes = digestValue.getDigest();
						if (bytes != null) {
							digestList.add(bytes);
						}
						Integer digestAlgorithm = digestValue.getValue();
						if (digestAlgorithm.intValue() != HashAlgorithmType.UNUSED.ordinal()) {
							algorithmList.add(digestAlgorithm);
						}
					}
					byte[][] digestArray = new byte[digestList.size()][];
					Integer[] digestAlgorithmArray = new Integer[algorithmList.size()];
					digestList.toArray(digestArray);
					algorithmList.toArray(digestAlgorithmArray);
					sqlBuilder.appendDigestSQL(digestAlgorithmArray, digestArray,
							KmipObjectLocateSQLBuilder.MatchType.EXACT);
				}

				attribs = sortedSingleValueAttributes.get(Attribute.Types.INITIAL_DATE);
				if (attribs != null) {
					Timestamp[] attribValues = new Timestamp[attribs.size()];
					int i = 0;
					for (Attribute attribute : attribs) {
						Date date = (
								((AttributeDate) attribute).getValue()).getDate();
						Timestamp ts = new Timestamp(date.getTime());
						attribValues[i] = ts;
						i++;
					}
					sqlBuilder.appendInitialDateSQL(attribValues,
							KmipObjectLocateSQLBuilder.MatchType.EXACT);
				}

				attribs = sortedSingleValueAttributes.get(Attribute.Types.ORIGINAL_CREATION_DATE);
				if (attribs != null) {
					Timestamp[] attribValues = new Timestamp[attribs.size()];
					int i = 0;
					for (Attribute attribute : attribs) {
						Date date = (
								((AttributeDate) attribute).getValue()).getDate();
						Timestamp ts = new Timestamp(date.getTime());
						attribValues[i] = ts;
						i++;
					}
					sqlBuilder.appendOriginalCreationDateSQL(attribValues,
							KmipObjectLocateSQLBuilder.MatchType.EXACT);
				}

				attribs = sortedSingleValueAttributes.get(Attribute.Types.LAST_CHANGED_DATE);
				if (attribs != null) {
					Timestamp[] attribValues = new Timestamp[attribs.size()];
					int i = 0;
					for (Attribute attribute : attribs) {
						Date date = (
								((AttributeDate) attribute).getValue()).getDate();
						Timestamp ts = new Timestamp(date.getTime());
						attribValues[i] = ts;
						i++;
					}
					sqlBuilder.appendLastChangedDateSQL(attribValues,
							KmipObjectLocateSQLBuilder.MatchType.EXACT);
				}

				attribs = sortedSingleValueAttributes.get(Attribute.Types.LEASE_TIME);
				if (attribs != null) {
					Integer[] attribValues = new Integer[attribs.size()];
					int i = 0;
					for (Attribute attribute : attribs) {
						LeaseTime.LeaseTimeValue leaseTimeValue = 
								((LeaseTime) attribute).getValue();
						Integer leaseTime = leaseTimeValue.getValue();
						attribValues[i] = leaseTime;
						i++;
					}
					sqlBuilder.appendLeaseTimeSQL(attribValues,
							KmipObjectLocateSQLBuilder.MatchType.EXACT);
				}

				attribs = sortedSingleValueAttributes.get(Attribute.Types.LINK);
				if (attribs != null) {
					// Only the first Link attribute is used.
					Attribute attribute = attribs.iterator().next();
					Iterator<IndexedAttributeValue> iai = attribute.getIterator();
					List<String> linkUuidList = new ArrayList<String>();
					List<Integer> linkTypeList = new ArrayList<Integer>();
					// Every link UUID is kept, and an UNUSED link type becomes null. The UUID and
					// type arrays therefore stay the same length and line up by index.
					while (iai.hasNext()) {
						Link.LinkValue linkValue = (Link.LinkValue) iai.next().getAVI();
						String linkUuid = linkValue.getUuidString();
						Integer linkType = linkValue.getLinkValue();
						linkUuidList.add(linkUuid);
						if (linkType.intValue() == LinkType.UNUSED.getPseudoOrdinal()) {
							linkTypeList.add(null);
						} else {
							linkTypeList.add(linkType);
						}
					}
					String[] linkArray = new String[linkUuidList.size()];
					linkUuidList.toArray(linkArray);
					Integer[] linkTypeArray = new Integer[linkTypeList.size()];
					linkTypeList.toArray(linkTypeArray);
					sqlBuilder.appendObjectLinkSQL(linkArray, linkTypeArray,
							KmipObjectLocateSQLBuilder.MatchType.EXACT);
				}

				attribs = sortedSingleValueAttributes.get(Attribute.Types.OBJECT_GROUP);
				if (attribs != null) {
					// Only the first Object Group attribute is used.
					Attribute attribute = attribs.iterator().next();
					Iterator<IndexedAttributeValue> iai = attribute.getIterator();
					List<String> objectGroupList = new ArrayList<String>();
					// All group names of the first attribute go in as exact values.
					while (iai.hasNext()) {
						ObjectGroup.ObjectGroupValue objectGroupValue
								= (ObjectGroup.ObjectGroupValue) iai.next().getAVI();
						String groupName = objectGroupValue.getValue();
						objectGroupList.add(groupName);
					}
					String[] objectGroupArray = new String[objectGroupList.size()];
					objectGroupList.toArray(objectGroupArray);
					sqlBuilder.appendObjectGroupNameSQL(objectGroupArray,
							KmipObjectLocateSQLBuilder.MatchType.EXACT);
				}

				attribs = sortedSingleValueAttributes.get(Attribute.Types.OPERATION_POLICY_NAME);
				if (attribs != null) {
					String[] attribValues = new String[attribs.size()];
					int i = 0;
					for (Attribute attribute : attribs) {
						OperationPolicyName.OperationPolicyNameValue opPolNameValue
								= ((OperationPolicyName) attribute).getValue();
						String policyName = opPolNameValue.getValue();
						attribValues[i] = policyName;
						i++;
					}
					sqlBuilder.appendOperationalPolicySQL(attribValues,
							KmipObjectLocateSQLBuilder.MatchType.EXACT);
				}

				attribs = sortedSingleValueAttributes.get(Attribute.Types.PROCESS_START_DATE);
				if (attribs != null) {
					Timestamp[] attribValues = new Timestamp[attribs.size()];
					int i = 0;
					for (Attribute attribute : attribs) {
						Date date = (
								((AttributeDate) attribute).getValue()).getDate();
						Timestamp ts = new Timestamp(date.getTime());
						attribValues[i] = ts;
						i++;
					}
					sqlBuilder.appendProcessStartDateSQL(attribValues,
							KmipObjectLocateSQLBuilder.MatchType.EXACT);
				}

				attribs = sortedSingleValueAttributes.get(Attribute.Types.PROTECT_STOP_DATE);
				if (attribs != null) {
					Timestamp[] attribValues = new Timestamp[attribs.size()];
					int i = 0;
					for (Attribute attribute : attribs) {
						Date date = (
								((AttributeDate) attribute).getValue()).getDate();
						Timestamp ts = new Timestamp(date.getTime());
						attribValues[i] = ts;
						i++;
					}
					sqlBuilder.appendProtectStopDateSQL(attribValues,
							KmipObjectLocateSQLBuilder.MatchType.EXACT);
				}

				attribs = sortedSingleValueAttributes.get(Attribute.Types.REVOCATION_REASON);
				if (attribs != null) {
					// Only the first attribute is used. An UNUSED reason code is sent as a null
					// value, and the message condition is always added, even when the message is
					// null.
					Attribute attribute = attribs.iterator().next();
					RevocationReason.RevocationReasonValue revokeReasonValue
							= ((RevocationReason) attribute).getValue();
					String revokeMessage = revokeReasonValue.getRevocationMessage();
					int revokeCode = revokeReasonValue.getReasonCode();
					if (revokeCode == ReasonCodeType.UNUSED.ordinal()) {
						sqlBuilder.appendRevokeReasonSQL(new Integer[]{null},
								KmipObjectLocateSQLBuilder.MatchType.EXACT);
					} else {
						sqlBuilder.appendRevokeReasonSQL(new Integer[]{revokeCode},
								KmipObjectLocateSQLBuilder.MatchType.EXACT);
					}
					sqlBuilder.appendRevokeMessageSQL(new String[]{revokeMessage},
							KmipObjectLocateSQLBuilder.MatchType.EXACT);
				}

				attribs = sortedSingleValueAttributes.get(Attribute.Types.STATE);
				if (attribs != null) {								
					Integer[] attribValues = new Integer[attribs.size()];					
					int i = 0;					
					for (Attribute attribute : attribs) {						
						State.StateValue stateValue
								= ((State) attribute).getValue();
						int state = stateValue.getIntValue();												
						attribValues[i] = state;						
						i++;
					}					
					sqlBuilder.appendStateSQL(attribValues,
							KmipObjectLocateSQLBuilder.MatchType.EXACT);
				}

				attribs = sortedSingleValueAttributes.get(Attribute.Types.USAGE_LIMITS);
				if (attribs != null) {
					// Only the first UsageLimits attribute is used.
					Attribute attribute = attribs.iterator().next();
					UsageLimits.UsageLimitsValue usageLimits
							= ((UsageLimits) attribute).getValue();
					// current and total are copied into BigInteger through their string forms, and
					// the limit type becomes its ordinal. Each missing part is passed as null, and
					// all three conditions are always added.
					BigInteger current = null;
					if (usageLimits.getCurrent() != null) {
						current = new BigInteger(usageLimits.getCurrent().toString());
					}
					BigInteger total = null;
					if (usageLimits.getTotal() != null) {
						total = new BigInteger(usageLimits.getTotal().toString());
					}
					Integer type = null;
					if (usageLimits.getType() != null) {
						type = usageLimits.getType().ordinal();
					}
					sqlBuilder.appendUsageLimitTotalSQL(new BigInteger[]{total},
							KmipObjectLocateSQLBuilder.MatchType.EXACT);
					sqlBuilder.appendUsageLimitValueSQL(new BigInteger[]{current},
							KmipObjectLocateSQLBuilder.MatchType.EXACT);
					sqlBuilder.appendUsageLimitTypeSQL(new Integer[]{type},
							KmipObjectLocateSQLBuilder.MatchType.EXACT);
				}
			}

			// Each pair needs at least two elements and at least one non-null bound, and when both
			// bounds are given they must have the same type. Otherwise an invalid-range exception
			// is thrown. Example: {ActivationDate, null} is open-ended, while {ActivationDate,
			// ArchiveDate} is rejected.
			if (rangeSearchCriteria != null) {
				for (Attribute[] attributeRange : rangeSearchCriteria) {
					if (attributeRange.length < 2) {
						throw createInvalidRangeSpecificationException(attributeRange);
					}
					Attribute startRange = null;
					Attribute endRange = null;
					if (attributeRange[0] != null) {
						startRange = attributeRange[0];
					}
					if (attributeRange[1] != null) {
						endRange = attributeRange[1];
					}
					Attribute.Types startAttrType = null;
					Attribute.Types endAttrType = null;
					Attribute.Types attrType = null;
					if (startRange != null) {
						startAttrType = startRange.getType();
						attrType = startAttrType;
					}
					if (endRange != null) {
						endAttrType = endRange.getType();
						attrType = endAttrType;
					}
					// If the value Attribute set contains the attribute to be in the range,
					// ignore it and continue.
					if (sortedSingleValueAttributes.keySet().contains(attrType)) {
						continue;
					}
					// The value-criteria check above runs first. A pair whose type also has a
					// value criterion is skipped even where its shape would be invalid, as long as
					// at least one bound is present.
					if (startAttrType == null && endAttrType == null) {
						throw createInvalidRangeSpecificationException(attributeRange);
					}
					if (startAttrType != null && endAttrType != null && !startAttrType.equals(endAttrType)) {
						throw createInvalidRangeSpecificationException(attributeRange);
					}
					if (attrType == Attribute.Types.ACTIVATION_DATE) {
						// Date ranges may be open on one side: a missing bound becomes a null
						// entry in the two-element array.
						Timestamp[] rangeArray = createDateRangeArray(startRange, endRange);
						sqlBuilder.appendActivationDateSQL(rangeArray, KmipObjectLocateSQLBuilder.MatchType.RANGE);
					} else if (attrType == Attribute.Types.ARCHIVE_DATE) {
						Timestamp[] rangeArray = createDateRangeArray(startRange, endRange);
						sqlBuilder.appendArchiveDateSQL(rangeArray, KmipObjectLocateSQLBuilder.MatchType.RANGE);
					} else if (attrType == Attribute.Types.COMPROMISE_DATE) {
						Timestamp[] rangeArray = createDateRangeArray(startRange, endRange);
						sqlBuilder.appendCompromiseDateSQL(rangeArray, KmipObjectLocateSQLBuilder.MatchType.RANGE);
					} else if (attrType == Attribute.Types.COMPROMISE_OCCURRENCE_DATE) {
						Timestamp[] rangeArray = createDateRangeArray(startRange, endRange);
						sqlBuilder.appendCompromiseOccurrenceDateSQL(rangeArray, KmipObjectLocateSQLBuilder.MatchType.RANGE);
					} else if (attrType == Attribute.Types.DEACTIVATION_DATE) {
						Timestamp[] rangeArray = createDateRangeArray(startRange, endRange);
						sqlBuilder.appendDeactivationDateSQL(rangeArray, KmipObjectLocateSQLBuilder.MatchType.RANGE);
					} else if (attrType == Attribute.Types.DESTROY_DATE) {
						Timestamp[] rangeArray = createDateRangeArray(startRange, endRange);
						sqlBuilder.appendDestroyDateSQL(rangeArray, KmipObjectLocateSQLBuilder.MatchType.RANGE);
					} else if (attrType == Attribute.Types.INITIAL_DATE) {
						Timestamp[] rangeArray = createDateRangeArray(startRange, endRange);
						sqlBuilder.appendInitialDateSQL(rangeArray, KmipObjectLocateSQLBuilder.MatchType.RANGE);
					} else if (attrType == Attribute.Types.ORIGINAL_CREATION_DATE) {
						Timestamp[] rangeArray = createDateRangeArray(startRange, endRange);
						sqlBuilder.appendOriginalCreationDateSQL(rangeArray, KmipObjectLocateSQLBuilder.MatchType.RANGE);
					} else if (attrType == Attribute.Types.LAST_CHANGED_DATE) {
						Timestamp[] rangeArray = createDateRangeArray(startRange, endRange);
						sqlBuilder.appendLastChangedDateSQL(rangeArray, KmipObjectLocateSQLBuilder.MatchType.RANGE);
					} else if (attrType == Attribute.Types.PROCESS_START_DATE) {
						Timestamp[] rangeArray = createDateRangeArray(startRange, endRange);
						sqlBuilder.appendProcessStartDateSQL(rangeArray, KmipObjectLocateSQLBuilder.MatchType.RANGE);
					} else if (attrType == Attribute.Types.PROTECT_STOP_DATE) {
						Timestamp[] rangeArray = createDateRangeArray(startRange, endRange);
						sqlBuilder.appendProtectStopDateSQL(rangeArray, KmipObjectLocateSQLBuilder.MatchType.RANGE);
					} else if (attrType == Attribute.Types.USAGE_LIMITS) {
						// A present bound must carry both current and total, because they are read
						// without checks; a missing bound leaves both of its entries null. Two
						// conditions are added, total and current, but no usage-limit type.
						UsageLimits.UsageLimitsValue startUsageLimits = null;
						UsageLimits.UsageLimitsValue endUsageLimits = null;
						BigInteger startCurrent = null;
						BigInteger endCurrent = null;
						BigInteger startTotal = null;
						BigInteger endTotal = null;
						if (startRange != null) {
							startUsageLimits = 
									((UsageLimits) startRange).getValue();
							startCurrent = new BigInteger(startUsageLimits.getCurrent().toString());
							startTotal = new BigInteger(startUsageLimits.getTotal().toString());
						}
						if (endRange != null) {
							endUsageLimits = 
									((UsageLimits) endRange).getValue();
							endCurrent = new BigInteger(endUsageLimits.getCurrent().toString());
							endTotal = new BigInteger(endUsageLimits.getTotal().toString());
						}
						sqlBuilder.appendUsageLimitTotalSQL(
								new BigInteger[]{startTotal, endTotal},
								KmipObjectLocateSQLBuilder.MatchType.RANGE);
						sqlBuilder.appendUsageLimitValueSQL(
								new BigInteger[]{startCurrent, endCurrent},
								KmipObjectLocateSQLBuilder.MatchType.RANGE);
					} else if (attrType == Attribute.Types.CRYPTOGRAPHIC_LENGTH) {
						// Both bounds are required here, because each one is cast and read
						// directly; a one-sided length range cannot be expressed.
						int startLength
								= ((Length) startRange).getValue().getValue();
						int endLength
								= ((Length) endRange).getValue().getValue();
						sqlBuilder.appendCryptoLengthSQL(
								new Integer[]{startLength, endLength},
								KmipObjectLocateSQLBuilder.MatchType.RANGE);
					} else if (attrType == Attribute.Types.LEASE_TIME) {
						// Both range attributes must be present, although the values inside them
						// may be null; a null value goes in as a null bound.
						LeaseTime.LeaseTimeValue startLeaseTimeValue
								= ((LeaseTime) startRange).getValue();
						LeaseTime.LeaseTimeValue endLeaseTimeValue
								= ((LeaseTime) endRange).getValue();
						Integer startLeaseTime = null;
						if (startLeaseTimeValue != null) {
							startLeaseTime = startLeaseTimeValue.getValue();
						}
						Integer endLeaseTime = null;
						if (endLeaseTimeValue != null) {
							endLeaseTime = endLeaseTimeValue.getValue();
						}
						sqlBuilder.appendLeaseTimeSQL(new Integer[]{startLeaseTime, endLeaseTime},
								KmipObjectLocateSQLBuilder.MatchType.RANGE);
					} else {
						// Range search covers only the types listed above, and any other type is
						// reported as an invalid range.
						throw createInvalidRangeSpecificationException(attributeRange);
					}
				}
			}

			// A maximum of zero or less adds no FETCH clause.
			if (maxNumberToReturn > 0) {
				sqlBuilder.appendMaxNumberLimit(maxNumberToReturn);
			}
		}
		
		debug.exit("klmstoreapi", CLASS_NAME, methodName);
		return sqlBuilder;
	}

	/**
	 * Groups attributes by type into HashSets, so attributes that are equal collapse into one
	 * entry and the order inside a group is unspecified. Branches that take iterator().next()
	 * therefore get one of the group's attributes, not necessarily the one first in the input
	 * array. A null array gives an empty map.
	 */
	private static Map<Attribute.Types, Collection<Attribute>> sortValueAttributes(Attribute[] valueSearchCriteria) {
		Map<Attribute.Types, Collection<Attribute>> sortedAttribs = new HashMap<Attribute.Types, Collection<Attribute>>();
		if (valueSearchCriteria == null) {
			return sortedAttribs;
		}
		for (Attribute attrib : valueSearchCriteria) {
			Attribute.Types attribType = attrib.getType();
			Collection<Attribute> attribs = sortedAttribs.get(attribType);
			if (attribs == null) {
				attribs = new HashSet<Attribute>();
				sortedAttribs.put(attribType, attribs);
			}
			attribs.add(attrib);
		}
		return sortedAttribs;
	}

	/**
	 * Returns {start, end} as Timestamps with the same millisecond values, with null for a bound
	 * that is absent. Both attributes must be AttributeDate instances.
	 */
	private static Timestamp[] createDateRangeArray(Attribute startRange, Attribute endRange) {
		Date startDate = null;
		Timestamp ts1 = null;
		Date endDate = null;
		Timestamp ts2 = null;
		if (startRange != null) {
			startDate = (
					((AttributeDate) startRange).getValue()).getDate();
			ts1 = new Timestamp(startDate.getTime());
		}
		if (endRange != null) {
			endDate = (
					((AttributeDate) endRange).getValue()).getDate();
			ts2 = new Timestamp(endDate.getTime());
		}
		return new Timestamp[]{ts1, ts2};
		}

	// Device type ids are written unquoted into the SQL, so only integer values are passed through.
	private static String deviceTypeIdLiteral(String deviceTypeId) {
		// Example: " 7 " becomes "7", while "abc", "7.5" or null become "NULL". DEVICE_TYPE_ID =
		// NULL is never true under SQL comparison rules, so such a filter matches no rows.
		if (deviceTypeId != null && deviceTypeId.trim().matches("-?\\d+")) {
			return deviceTypeId.trim();
		}
		return "NULL";
	}

	// Accepts only column names with an optional ASC/DESC, comma separated.
	private static boolean isValidSortColumn(String sortCol) {
		// Example: "NAME_VALUE DESC, UUID" is accepted, while "UUID)" or "1" are rejected. Names
		// may contain dots and must start with a letter or underscore.
		String column = "[A-Za-z_][A-Za-z0-9_.]*(\\s+(?i:ASC|DESC))?";
		return sortCol.matches("\\s*" + column + "(\\s*,\\s*" + column + ")*\\s*");
	}

	/**
	 * Binds each list element to the next placeholder, starting at 1, choosing the setter by the
	 * value's runtime class. Any class not listed raises the 0923 error and stops binding. The
	 * bound values are collected only for the trace output.
	 */
	private static void setParameters(PreparedStatement stmt, List<Object> parameterList)
			throws SQLException, TklmDataStoreException {
		String methodName = "setParameters(PreparedStatement, parameterList)";
		debug.entry("klmstoreapi", CLASS_NAME, methodName);
		int counter = 1;
		StringBuffer strBuff = new StringBuffer();
		for (Object paramValue : parameterList) {
			String strParamValue = paramValue.toString();
			if (paramValue instanceof Timestamp) {
				stmt.setTimestamp(counter, (Timestamp) paramValue);
			} else if (paramValue instanceof String) {
				stmt.setString(counter, (String) paramValue);
			} else if (paramValue instanceof Integer) {
				stmt.setInt(counter, (Integer) paramValue);
			} else if (paramValue instanceof BigInteger) {
				// BigInteger values are bound as a BigDecimal built from their double value.
				stmt.setBigDecimal(counter, BigDecimal.valueOf(((BigInteger) paramValue).doubleValue()));
			} else if (paramValue instanceof byte[]) {
				// Digest bytes are bound as the hex string from Digest.toHexString, and that same
				// text is what appears in the trace.
				strParamValue = Digest.toHexString((byte[]) paramValue);
				stmt.setString(counter, strParamValue);
			} else {
				throw createInvalidParameterTypeException(paramValue);
			}
			strBuff.append("\nParameter " + counter + ": "
					+ (strParamValue == null ? "null" : strParamValue.toString()));
			counter++;
		}
		debug.trace("klmstoreapi", CLASS_NAME, methodName, strBuff.toString());
		debug.exit("klmstoreapi", CLASS_NAME, methodName);
		return;
	}

	/**
	 * Same binding as setParameters, except that every '*' in a string value becomes '%'. For
	 * example, "KEY-*" is bound as "KEY-%", which matches as a pattern under LIKE and as an
	 * ordinary character under =.
	 */
	private static void setParametersForFilter(PreparedStatement stmt, List<Object> parameterList)
			throws SQLException, TklmDataStoreException {
		String methodName = "setParametersForFilter(PreparedStatement, parameterList)";
		debug.entry("klmstoreapi", CLASS_NAME, methodName);
		int counter = 1;
		StringBuffer strBuff = new StringBuffer();
		for (Object paramValue : parameterList) {
			String strParamValue = paramValue.toString();
			if (paramValue instanceof Timestamp) {
				stmt.setTimestamp(counter, (Timestamp) paramValue);
			} else if (paramValue instanceof String) {
				if (((String) paramValue).contains("*")) {
					String likePattern = ((String) paramValue).replace("*", "%");
					stmt.setString(counter, likePattern);
				} else {
					stmt.setString(counter, (String) paramValue);
				}
			} else if (paramValue instanceof Integer) {
				stmt.setInt(counter, (Integer) paramValue);
			} else if (paramValue instanceof BigInteger) {
				stmt.setBigDecimal(counter, BigDecimal.valueOf(((BigInteger) paramValue).doubleValue()));
			} else if (paramValue instanceof byte[]) {
				strParamValue = Digest.toHexString((byte[]) paramValue);
				stmt.setString(counter, strParamValue);
			} else {
				throw createInvalidParameterTypeException(paramValue);
			}
			strBuff.append("\nParameter " + counter + ": "
					+ (strParamValue == null ? "null" : strParamValue.toString()));
			counter++;
		}
		debug.trace("klmstoreapi", CLASS_NAME, methodName, strBuff.toString());
		debug.exit("klmstoreapi", CLASS_NAME, methodName);
		return;
	}

	/**
	 * Wraps the 0922 key with the offending range array, or the text "null" when the array itself
	 * is null.
	 */
	private static TklmDataStoreException
			createInvalidRangeSpecificationException(Attribute[] attributeRange) {
		return new TklmDataStoreException(
				CTGKM0922E, new Object[]{
					attributeRange != null ? attributeRange : "null"
				});
	}

	/**
	 * Wraps the 0923 key with the value's canonical class name, or "null" when the value is null.
	 */
	private static TklmDataStoreException
			createInvalidParameterTypeException(Object paramValue) {
		return new TklmDataStoreException(
				CTGKM0923E, new Object[]{
					paramValue != null ? paramValue.getClass().getCanonicalName() : "null"
				});
	}
}
