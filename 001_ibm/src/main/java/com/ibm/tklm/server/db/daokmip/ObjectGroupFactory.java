/*
 * Inserts an object group's values into KMT_KMIP_ATTR_OBJECTGROUP for one member object, giving
 * each value an INDEX_ID not yet taken for that object. Each pass re-reads the object's rows in
 * descending index order, picks a free index and inserts. When the object has no rows yet, one
 * pass writes all the values at indexes 0, 1, 2 and so on. A duplicate-key failure (SQLState
 * 23505) keeps the value pending and starts a new pass, up to a retry limit shared by the whole
 * call. The retry limit and the index ceiling are read from DataStoreConfig once, when the class
 * loads.
 */
package com.ibm.tklm.server.db.daokmip;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.exception.db.dao.TooManyValuesException;
import com.ibm.tklm.common.vobjects.kmip.IndexedAttributeValue;
import com.ibm.tklm.common.vobjects.kmip.attributes.ObjectGroup;
import com.ibm.tklm.server.db.DataStoreConfig;
import com.ibm.tklm.server.db.dao.jdbc.Insert;
import com.ibm.tklm.server.db.dao.jdbc.NamedParameters;
import com.ibm.tklm.server.db.dao.jdbc.Search;
import com.ibm.tklm.server.db.dao.jdbc.Utils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;

class ObjectGroupFactory
{
    private static ObjectGroupFactory factory = null;
    private static final String className = ObjectGroupFactory.class.getName();
    private final KMSDebug debug = KMSDebug.getDebug();

    /**
     * Number of duplicate-key failures tolerated in one create call before the error is passed on.
     * It comes from mv.attribute.retry.constraint, default 4.
     */
    private static int retryLimit;
    private static final int RETRYLIMITDEFAULT = 4;
    /**
     * Starting point of the downward index scan, from mv.attribute.max.values, default 32. With
     * the default, the gap rule places values no higher than index 31.
     */
    private static int maxMultiValues;
    private static final int MAX_MULTI_VALUES = 32;
    private static final int INVALID_INDEX = -1;
    
    /**
     * A missing key, a failed config lookup or a non-numeric value each fall back to the default.
     */
    static
    {
        String retryLimitS = null;
        try
        {
            retryLimitS = (String) DataStoreConfig.getInstance().get("mv.attribute.retry.constraint");
        }
        catch (TklmDataStoreException e)
        {
        }
        if (retryLimitS == null)
        {
            retryLimit = RETRYLIMITDEFAULT;
        }
        else
        {
            try
            {
                retryLimit = Integer.parseInt(retryLimitS);
            }
            catch (NumberFormatException nfe)
            {
                retryLimit = RETRYLIMITDEFAULT;
            }
        }
        String maxMultiValuesS = null;
        try
        {
            maxMultiValuesS = (String) DataStoreConfig.getInstance().get("mv.attribute.max.values");
        }
        catch (TklmDataStoreException e)
        {
        }
        if (maxMultiValuesS == null)
        {
            maxMultiValues = MAX_MULTI_VALUES;
        } 
        else
        {
            try
            {
                maxMultiValues = Integer.parseInt(maxMultiValuesS);
            }
            catch (NumberFormatException nfe)
            {
                maxMultiValues = MAX_MULTI_VALUES;
            }
        }
    }

    public static ObjectGroupFactory getInstance()
    {
        if (factory == null)
        {
            factory = new ObjectGroupFactory();
        }
        return factory;
    }

    ObjectGroup create(String objectUuid, ObjectGroup objectGroup) throws TklmDataStoreException
    {
        String methodName = "create(String, ObjectGroup)";
        // A null group yields null without touching the database.
        if (objectGroup == null)
        {
            return null;
        }
        debug.entry("klmstoreapi", className, methodName, new Object[] { objectUuid, objectGroup.toString() });
        ObjectGroup response = new ObjectGroup();
        NamedParameters params = getQueryNamedParametersMap(objectUuid);
        // Highest index first, so the scan below can look for the first gap beneath the top.
        String[] orderBy = { ObjectGroupEntity.COLUMN_INDEX, " DESC " };
        ResultSet rs = null;
        int insertTries = 0;
        // Stays true only while no pass has found an existing row for this object; while it is
        // true, a single pass inserts every remaining value.
        boolean tabulaRasa = true;
        Iterator<IndexedAttributeValue> iter = objectGroup.getIterator();
        // Both values are reset whenever a fresh search runs, which happens at the start of each
        // pass.
        int prevIndex = maxMultiValues;
        int selectedIndex = INVALID_INDEX;
        // Holds a value taken from the iterator until its insert succeeds, so a duplicate-key
        // retry inserts that same value again instead of skipping it.
        IndexedAttributeValue pending = null;
        while (pending != null || iter.hasNext())
        {
            // The finally block sets rs back to null after each pass, so every pass queries afresh
            // and sees rows that other writers added in the meantime.
            if (rs == null)
            {
                try
                {
                    rs = new Search().searchByANDFilter(ObjectGroupEntity.TABLE_NAME, null, params, orderBy, 0);
                }
                catch (TklmDataStoreException tdse)
                {
                    debug.trace("klmstoreapi", className, methodName, tdse);
                    // A failed search leaves rs null, which the pass treats like an empty table,
                    // placing the value at index 0.
                    rs = null;
                }
                prevIndex = maxMultiValues;
                selectedIndex = INVALID_INDEX;
            }
            try
            {
                boolean haveRow = false;
                try
                {
                    haveRow = (rs != null && rs.next());
                }
                catch (SQLException sqlException)
                {
                }
                if (haveRow)
                {
                    // there are some names there; because it is sorted reverse, find the first unused
                    // index.
                    do
                    {
                        tabulaRasa = false;
                        // Worked example with the default ceiling of 32. Rows 31, 30 and 5 give
                        // differences of 1, 1 and 25, so the gap above 5 yields index 6. A top row
                        // of 3 gives 32 - 3 = 29 and yields 4. A difference of 1 means the slot
                        // above is taken, so the scan moves down one row.
                        int currentIndex = rs.getInt(ObjectGroupEntity.COLUMN_INDEX);
                        // there is an algorithmic subtlety. The first time through, the previndex is
                        // max_index which is set above
                        if (prevIndex - currentIndex > 1)
                        {
                            // there is a hole in the indexes
                            selectedIndex = currentIndex + 1;
                        }
                        else
                        {
                            prevIndex = currentIndex;
                            if (!rs.next())
                            {
                                // We have fallen off the end; an index below the lowest row may be free
                                if (currentIndex > 0)
                                {
                                    // Reached when every slot from the top down to the lowest row
                                    // is taken. For example, rows 31 down to 1 give index 0.
                                    selectedIndex = currentIndex - 1;
                                }
                                // The lowest row is at index 0 and no gap was found, so no slot is
                                // free, as with rows 31 down to 0.
                                if (selectedIndex == INVALID_INDEX)
                                {
                                    // this is an error condition
                                    throw new TooManyValuesException("CTGKM1531E");
                                }
                                break;
                            }
                        }
                    } while (selectedIndex == INVALID_INDEX);
                }
                else
                {
                    // The object has no rows, so placement starts at index 0.
                    selectedIndex = 0;
                }
                // The member uuid is added once, and the name and index are added for each insert
                // in the loop below.
                NamedParameters np = new NamedParameters();
                np.addParam(ObjectGroupEntity.COLUMN_MANAGED_OBJECT_UUID, objectUuid);
                // an empty table takes all values at consecutive indexes; otherwise one value per pass
                do
                {
                    // Reuses the value pending from a failed pass before drawing a new one from
                    // the iterator.
                    IndexedAttributeValue indexedAV = (pending != null) ? pending : iter.next();
                    pending = indexedAV;
                    np.addParam(ObjectGroupEntity.COLUMN_ATTR_NAME, ((ObjectGroup.ObjectGroupValue) indexedAV.getAVI())
                            .getValue());
                    // After each successful insert, the entry is added to the response at this
                    // index and selectedIndex is incremented. On an empty table, three values
                    // therefore land at 0, 1 and 2, and the input entries' own indexes are
                    // ignored.
                    np.addParam(ObjectGroupEntity.COLUMN_INDEX, selectedIndex);
                    Insert insert = new Insert();
                    insert.execute(ObjectGroupEntity.TABLE_NAME, "", np); // if this throws, the iteration will be
                                                                          // stopped.
                    response.addEntry(new IndexedAttributeValue(selectedIndex++, indexedAV.getAVI()));
                    // Cleared only once the insert and the response entry have both succeeded.
                    pending = null;
                }
                while (iter.hasNext() && tabulaRasa);
            }
            catch (java.sql.SQLException sqlException)
            {
                // Only SQLState 23505, a unique constraint violation, counts toward the retry
                // limit. Any other state, or reaching the limit, goes to the shared SQL exception
                // handler.
                String sqlState = sqlException.getSQLState();
                System.err.println("SQLState = " + sqlState);
                sqlException.printStackTrace();
                // 23505 is the standard SQLState for a unique constraint violation, meaning
                // another writer took the index first; it is retried until retryLimit attempts.
                if (!"23505".equals(sqlState) || ++insertTries >= retryLimit)
                {
                    Utils.defaultSqlExceptionHandler(ObjectGroupFactory.class.getName(), methodName, sqlException);
                }
                // Starts a new pass. The finally block has already closed and cleared rs, so the
                // index is chosen again from fresh data.
                continue;
            }
            catch (TklmDataStoreException tklmException)
            {
                // When the cause of a data store failure is a SQLException with state 23505, the
                // pass is retried just as for a bare SQLException.
                Throwable t = tklmException.getCause();
                if (t != null && (t instanceof SQLException))
                {
                    SQLException sqlException = (SQLException) t;
                    String sqlState = sqlException.getSQLState();
                    if ("23505".equals(sqlState))
                    {
                        // means that we attempted to overwrite an existing record
                        insertTries++;
                        // With the default limit of 4, the first three duplicate-key failures
                        // retry and the fourth is rethrown; the count is shared by all values in
                        // this call.
                        if (insertTries < retryLimit)
                        {
                            continue;
                        }
                    }
                    throw tklmException;
                }
                // Any other data store failure propagates to the caller.
                throw tklmException;
            }
            finally
            {
                try
                {
                    if (rs != null)
                    {
                        // Closes the statement behind the result set as well as the set itself,
                        // and ignores any failure while closing.
                        rs.getStatement().close();
                        rs.close();
                    }
                }
                catch (SQLException e)
                {
                }
                rs = null;
            }
            // Leaving here means the pass succeeded; the outer loop repeats while values remain to
            // be placed.
            if (!iter.hasNext())
            {
                // A successful pass with nothing left ends the loop. Otherwise the next pass
                // re-queries to find an index for the next value.
                break;
            }
        }
        debug.exit("klmstoreapi", className, methodName, response == null ? null : response.toString());
        // Holds only the entries inserted by this call, each at the index it was given.
        return response;
    }

    /**
     * This filter matches every row of the member object and is used by each pass's search.
     */
    private NamedParameters getQueryNamedParametersMap(String objectUuid)
    {
        String methodName = "getQueryNamedParametersMap(String)";
        debug.entry("klmstoreapi", className, methodName);
        NamedParameters np = new NamedParameters();
        np.addParam(ObjectGroupEntity.COLUMN_MANAGED_OBJECT_UUID, objectUuid);
        return np;
    }
}
