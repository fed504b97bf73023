package com.ibm.tklm.server.db.daokmip;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.exception.db.dao.TooManyValuesException;
import com.ibm.tklm.common.vobjects.kmip.IndexedAttributeValue;
import com.ibm.tklm.common.vobjects.kmip.attributes.Custom;
import com.ibm.tklm.common.vobjects.kmip.attributes.CustomClient;
import com.ibm.tklm.common.vobjects.kmip.attributes.CustomServer;
import com.ibm.tklm.server.db.DataStoreConfig;
import com.ibm.tklm.server.db.dao.jdbc.Insert;
import com.ibm.tklm.server.db.dao.jdbc.NamedParameters;
import com.ibm.tklm.server.db.dao.jdbc.Search;
import com.ibm.tklm.server.db.dao.jdbc.Utils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;

/**
 * This is a private factory class to be invoked from
 * {@link CustomAttributeEntity}.
 * 
 */
class CustomAttributeFactory {

    private static CustomAttributeFactory factory = null;
    private static final String className =
            CustomAttributeFactory.class.getName();
    private final KMSDebug debug = KMSDebug.getDebug();

    private static int retryLimit;
    private static final int RETRYLIMITDEFAULT = 4;
    // Maximum number of custom values for an extension name
    private static int maxCustomValues;
    private static final int MAXCUSTOMVALUES = 32;
    private static final int INVALID_INDEX = -1;
    
    static {
        String retryLimitS = null;

        try {
            retryLimitS =
                    (String) DataStoreConfig.getInstance().get("mv.attribute.retry.constraint");
        } catch (TklmDataStoreException e) {
            // fall back to the default below
        }

        if (retryLimitS == null) {
            retryLimit = RETRYLIMITDEFAULT;
        } else {
            try {
                retryLimit = Integer.parseInt(retryLimitS);
            } catch (NumberFormatException nfe) {
                retryLimit = RETRYLIMITDEFAULT;
            }
        }
        
            String maxCustomValuesS = null;

            try {
                maxCustomValuesS =
                        (String) DataStoreConfig.getInstance().get("custom.attribute.max.values");
            } catch (TklmDataStoreException e) {
                // fall back to the default below
            }

            if (maxCustomValuesS == null) {
                maxCustomValues = MAXCUSTOMVALUES;
            } else {
                try {
                	maxCustomValues = Integer.parseInt(maxCustomValuesS);
                } catch (NumberFormatException nfe) {
                	maxCustomValues = MAXCUSTOMVALUES;
                }
            }

    }

    /**
     * Return the instance of CustomAttributeFactory - this is a singleton.
     */
    public static CustomAttributeFactory getInstance() {
        if (factory == null) {
            factory = new CustomAttributeFactory();
        }

        return factory;
    }

    /**
     * Returns null for a null customAttr; otherwise returns a new object of the same kind holding
     * the values with the indexes they were stored under.
     */
    Custom create(String objectUuid, Custom customAttr) throws TklmDataStoreException {
        String methodName = "create(String,Custom)";

        if (customAttr == null) {
            return null;
        }

        debug.entry("klmstoreapi", className, methodName, 
        		new Object[] {objectUuid, customAttr.toString()});

        Custom response = null;
        
        if (customAttr instanceof CustomServer) {
        	response = new CustomServer(customAttr.getAttributeName());
        } else {
        	response = new CustomClient(customAttr.getAttributeName());
        }

    	NamedParameters params = getQueryNamedParametersMap(objectUuid, customAttr);
    	// Existing rows are read with the highest index first so the gap search below can walk
    	// down from maxCustomValues.
    	String[] orderBy = { CustomAttributeEntity.COLUMN_INDEX, " DESC "};
		
		ResultSet rs = null;
		int insertTries = 0;
		// Stays true only while no row exists for this uuid and name; then all values are inserted
		// in one pass with consecutive indexes from 0.
		boolean tabulaRasa = true;
		
		Iterator<IndexedAttributeValue> iter = customAttr.getIterator();
		// Acts as the exclusive upper bound; with the default 32, the first free slot below 32 is
		// picked when the highest stored index is below 31.
		int prevIndex = maxCustomValues;
		int selectedIndex = INVALID_INDEX;
		// Value taken from the iterator but not yet stored; it is reused when the insert is retried.
		IndexedAttributeValue pending = null;
		// The loop runs again after a continue from a caught exception, or while values remain to
		// be stored; otherwise a pass ends at the break at the bottom.
		while (pending != null || iter.hasNext()) {
			if (rs == null) {
		    	try {
					// A failed search leaves rs null and is treated the same as no existing rows,
					// giving index 0.
					rs = new Search().searchByANDFilter(CustomAttributeEntity.TABLE_NAME, null, params, orderBy, 0);
				} catch (TklmDataStoreException tdse) {
					debug.trace("klmstoreapi", className, methodName, tdse);
					rs = null;
				}
		    	prevIndex = maxCustomValues;
		    	selectedIndex = INVALID_INDEX;
			}
			try {
			boolean haveRow = false;
			try {
				haveRow = ((rs != null) && rs.next());
			} catch (SQLException sqlException) {
				//  any exception thrown by rs.next resolves to no valid rows - most probably because the rs is closed
			}
				if (haveRow) {
					do {
						tabulaRasa = false;
						int currentIndex = rs.getInt(CustomAttributeEntity.COLUMN_INDEX);
						// A gap of more than one means the index right above currentIndex is free.
						// Example: with maxCustomValues 32 and rows 5 and 3, 32 - 5 > 1 selects 6.
						if (prevIndex - currentIndex > 1) {
							// Found our index.  Bail from the loop here.
							selectedIndex = currentIndex + 1;
							break;
						}
						prevIndex = currentIndex;
					} while (rs.next());
					// A free index below the lowest stored row is taken next.
					if (selectedIndex == INVALID_INDEX && prevIndex > 0) {
						selectedIndex = prevIndex - 1;
					}
					// Rows densely fill the range from the top down to index 0, so no gap was
					// found and the attribute is full.
					if (selectedIndex == INVALID_INDEX)  {
						// No unused index found in the loop.  Too many records?
						throw new TooManyValuesException("CTGKM1531E");  // Too many values!
					}
				} else {
					// No records found at all.
					selectedIndex = 0;  // Start with index = 0
				}
				NamedParameters np = new NamedParameters();
				np.addParam(CustomAttributeEntity.COLUMN_MANAGED_OBJECT_UUID, objectUuid);
				np.addParam(CustomAttributeEntity.COLUMN_ATTR_NAME, customAttr.getAttributeName());
				
				do {
					IndexedAttributeValue iav = (pending != null) ? pending : iter.next();
					pending = iav;
					Custom.CustomValue cv = (Custom.CustomValue) iav.getAVI();
					np.addParam(CustomAttributeEntity.COLUMN_ATTR_VALUE, cv.getValueAsString());
					np.addParam(CustomAttributeEntity.COLUMN_TYPE, cv.getValueType());
					np.addParam(CustomAttributeEntity.COLUMN_INDEX, selectedIndex);
					debug.trace("klmstoreapi", className, methodName, "******* uuid = " + objectUuid + ", name = " + customAttr.getAttributeName() + ", index = " + selectedIndex);

					Insert insertImpl = new Insert();
					insertImpl.execute(CustomAttributeEntity.TABLE_NAME, "", np);
					response.addEntry(new IndexedAttributeValue(selectedIndex++, cv));
					pending = null;
				} while (iter.hasNext() && tabulaRasa);
			} catch (SQLException sqlException) {
                String sqlState = sqlException.getSQLState();
                System.err.println("SQLState = " + sqlState);
                sqlException.printStackTrace();

                // 23505 is the ANSI standard for unique constraint
                // violation; it is retried until retryLimit attempts.
                if (! "23505".equals(sqlState) || ++insertTries >= retryLimit) {
                	Utils.defaultSqlExceptionHandler(CustomAttributeFactory.class.getName(), methodName, sqlException);
                }
                continue;
			} catch (TklmDataStoreException tklmException) {
                Throwable t = tklmException.getCause();

                if (t != null && t instanceof SQLException) {
                    SQLException sqlException = (SQLException) t;
                    String sqlState = sqlException.getSQLState();

                    // 23505 is the ANSI standard for unique constraint
                    // violation.
                    if ("23505".equals(sqlState)) {
                    	insertTries++;
                        if (insertTries < retryLimit) { // try again
                            continue;
                        }
                    }
                }
				throw tklmException;
			} finally {
				try {
					if (rs != null) {
						// The statement is closed as well as the result set so each retry opens a
						// fresh query.
						rs.getStatement().close();
						rs.close();
					}
				} catch (SQLException sqlException) {
					// if we get here, the result set is either in an inconsistent state,
					// already closed or is null so swallow the exception with no action.
				}
				rs = null;
			}
			if (!iter.hasNext()) {
				break;
			}
		}
		
		debug.exit("klmstoreapi", className, methodName, 
				response == null ? null : response.toString());

        return response;
    }

    private NamedParameters getQueryNamedParametersMap(String objectUuid, Custom customAttr) {
		String methodName = "getQueryNamedParametersMap(Custom)";
		debug.entry("klmstoreapi", className, methodName);

		NamedParameters np = new NamedParameters();
		np.addParam(CustomAttributeEntity.COLUMN_MANAGED_OBJECT_UUID, objectUuid);
		np.addParam(CustomAttributeEntity.COLUMN_ATTR_NAME, customAttr.getAttributeName());
		
    	return np;
    }

}
