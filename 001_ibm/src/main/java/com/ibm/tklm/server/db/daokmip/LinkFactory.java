/*
 * Writes the entries of a Link attribute as rows of KMT_KMIP_ATTR_LINK for one source object and
 * returns a Link holding each entry with the INDEX_ID it was stored under. Each pass searches the
 * object's rows in descending index order, picks a free index and inserts. A duplicate-key failure
 * (SQLState 23505) starts a fresh pass, until retryLimit failures are counted.
 */
package com.ibm.tklm.server.db.daokmip;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.exception.db.dao.TooManyValuesException;
import com.ibm.tklm.common.vobjects.kmip.IndexedAttributeValue;
import com.ibm.tklm.common.vobjects.kmip.attributes.Link;
import com.ibm.tklm.server.db.DataStoreConfig;
import com.ibm.tklm.server.db.dao.jdbc.Insert;
import com.ibm.tklm.server.db.dao.jdbc.NamedParameters;
import com.ibm.tklm.server.db.dao.jdbc.Search;
import com.ibm.tklm.server.db.dao.jdbc.Utils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;

class LinkFactory {

	private static LinkFactory factory = null;
	private static final String className = LinkFactory.class.getName();
	private final KMSDebug debug = KMSDebug.getDebug();
	/**
	 * Constant to determine how many times an insert into the database should be retried if the error reported back from the database
	 * is a duplicate key constraint.
	 */
	private static int retryLimit;
	private static final int RETRYLIMITDEFAULT = 4;
	static {
		// A config read error, a missing key or a non-numeric value all leave the default of 4.
		String retryLimitS = null;
		try {
			retryLimitS = (String)DataStoreConfig.getInstance().get("mv.attribute.retry.constraint");
		} catch (TklmDataStoreException e) {
			retryLimitS = null;
		}
		if (retryLimitS == null) {
			retryLimit = RETRYLIMITDEFAULT;
		}
		else {
			try {
				retryLimit = Integer.parseInt(retryLimitS);
			} catch (NumberFormatException nfe) {
				retryLimit = RETRYLIMITDEFAULT;
			}
		}		
	}

	private static int maxMultiValues;
	private static final int MAX_MULTI_VALUES = 32;
	static {
		// The value is the exclusive upper bound on INDEX_ID; errors or bad values give 32.
		String maxMultiValuesS = null;
		try {
			maxMultiValuesS = (String)DataStoreConfig.getInstance().get("mv.attribute.max.values");
		} catch (TklmDataStoreException e) {
			maxMultiValuesS = null;
		}
		if (maxMultiValuesS == null) {
			maxMultiValues = MAX_MULTI_VALUES;
		}
		else {
			try {
				maxMultiValues = Integer.parseInt(maxMultiValuesS);
			} catch (NumberFormatException nfe) {
				maxMultiValues = MAX_MULTI_VALUES;
			}
		}		
	}
	private static final int INVALID_INDEX = -1;

	public static LinkFactory getInstance() {
		if (factory == null){
			factory = new LinkFactory();
		}
		return factory;
	}

	/*
	 * This method creates an Link object for the specified objectUuid in the database
	 */
	Link create(String objectUuid, Link link) throws TklmDataStoreException {

		String methodName = "create(String, Link)";

		Link response = new Link();
		// A null link returns null before any tracing or database access, and the empty response
		// built above is discarded.
		if (link == null) return null;
		debug.entry("klmstoreapi",className,methodName,new Object[]{objectUuid, link.toString()});
		NamedParameters params = getQueryNamedParametersMap(objectUuid);
		// Highest INDEX_ID comes first, which the gap walk below depends on.
		String orderBy[] = {"INDEX_ID"," DESC "};
		ResultSet rs = null;
		int insertTries = 0;
		// Stays true only while no search in this call has found a row; once a row is seen it
		// stays false for the rest of the call.
		boolean tabulaRasa = true;
		Iterator<IndexedAttributeValue> iter = link.getIterator();
		int prevIndex = maxMultiValues;
		int selectedIndex = INVALID_INDEX;
		// Holds an entry taken from the iterator until its insert succeeds, so a retry writes it again.
		IndexedAttributeValue pending = null;
		while(pending != null || iter.hasNext()) {
			// A null result set marks a new pass: search again and reset the walk state, so the
			// index is recomputed from the current rows.
			if (rs == null) {
				try {
					rs = new Search().searchByANDFilter("KMT_KMIP_ATTR_LINK", null, params, orderBy, 0);
				} catch (TklmDataStoreException tdse) {
					debug.trace("klmstoreapi", className, methodName, tdse);
					rs = null;
				}
				prevIndex = maxMultiValues;
				selectedIndex = INVALID_INDEX;
			}
			try {
				boolean haveRow = false;
				try {
					haveRow = rs!=null && rs.next();
				} catch (SQLException sqlException) {
					
				}
				if (haveRow) {
					// walk the indexes in descending order and take the first free slot below a used one
					do {
						tabulaRasa = false;
						// Example with bound 32: rows 31, 30, 27 move prevIndex 32→31→30, then
						// 30−27 = 3 > 1, so 28 is chosen; a lone row 5 gives 32−5 > 1, so 6.
						int currentIndex= rs.getInt("INDEX_ID");
						if((prevIndex-currentIndex) > 1) {
							selectedIndex = currentIndex+1;
							break;
						} else {
							prevIndex = currentIndex;
						}
					} while(rs.next());
					// No gap found means the rows run without a break from maxMultiValues−1 down
					// to prevIndex, so the slot just below is taken, e.g. rows 31, 30 give 29. If
					// the run reaches 0, the exception below is raised.
					if (selectedIndex == INVALID_INDEX && prevIndex > 0) {
						selectedIndex = prevIndex-1;
					}
					if (selectedIndex == INVALID_INDEX) {
						throw new TooManyValuesException("CTGKM1531E");
					}
				} else {
					selectedIndex=0;
				}
				NamedParameters np = new NamedParameters();
				np.addParam("LINK_SOURCE_OBJECT_UUID", objectUuid);
				do {
					IndexedAttributeValue indexedAV = (pending != null) ? pending : iter.next();
					pending = indexedAV;
					np.addParam("LINK_TYPE", ((Link.LinkValue)(indexedAV.getAVI())).getLinkValue());
					np.addParam("LINK_TARGET_OBJECT_UUID", ((Link.LinkValue)(indexedAV.getAVI())).getUuidString());
					np.addParam("INDEX_ID", selectedIndex);
					Insert insert = new Insert();
					insert.execute("KMT_KMIP_ATTR_LINK", "", np);
					// The response records the index actually written; the post-increment gives
					// the next entry of an empty-table pass its consecutive index.
					response.addEntry(new IndexedAttributeValue(selectedIndex++, indexedAV.getAVI()));
					pending = null;
				} while(iter.hasNext() && tabulaRasa);
			} catch (SQLException sqlException) {
				String sqlState = sqlException.getSQLState();
				System.err.println("SQLState = " + sqlState);
				sqlException.printStackTrace();
				// 23505 is the SQL standard state for a unique constraint violation; that case
				// falls through and the loop searches again until retryLimit tries are used.
				if (!"23505".equals(sqlState) || ++insertTries >= retryLimit) {
					Utils.defaultSqlExceptionHandler(LinkFactory.class.getName(), methodName, sqlException);
				}
			} catch (TklmDataStoreException tklmException) {
				Throwable t = tklmException.getCause();
				if (t!=null && t instanceof SQLException) {
					SQLException sqlException = (SQLException) t;
					String sqlState = sqlException.getSQLState();
					if ("23505".equals(sqlState)) {
						// With retryLimit 4, the first three duplicate-key failures continue and
						// the fourth is rethrown; continue still runs the finally block, which
						// clears rs so the next pass searches again.
						++insertTries;
						if (insertTries < retryLimit) {
							continue;  //retry immediately
						}
					}
					throw tklmException;
				}
				throw tklmException;
			} finally {
				try {
					if (rs != null) {
						rs.getStatement().close();
						rs.close();
					}
				} catch (SQLException ignore) {
				}
				rs = null;
			}
		}
		debug.exit("klmstoreapi",className,methodName,response==null?null:response.toString());
		return response;
	}
	
	/**
	 * Filters on the source object UUID only, so the search returns every link row of that object.
	 */
	private NamedParameters getQueryNamedParametersMap(String objectUuid) {
		String methodName = "getQueryNamedParametersMap(String)";
		debug.entry("klmstoreapi",className,methodName);
		NamedParameters np = new NamedParameters();
		np.addParam("LINK_SOURCE_OBJECT_UUID", objectUuid);
		return(np);
	}
}
