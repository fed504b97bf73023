package com.ibm.tklm.server.db.daokmip;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.kmip.IndexedAttributeValue;
import com.ibm.tklm.common.vobjects.kmip.attributes.ObjectGroup;
import com.ibm.tklm.server.db.dao.jdbc.NamedParameters;
import com.ibm.tklm.server.db.dao.jdbc.Search;
import com.ibm.tklm.server.db.dao.jdbc.Utils;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Reads the object group rows of one member object back into a single group value.
 */
class ObjectGroupSearch
{
    private static final String CLASS_NAME = ObjectGroupSearch.class.getName();
    private final KMSDebug debug = KMSDebug.getDebug();

    private static ObjectGroupSearch theInstance = null;

    private ObjectGroupSearch()
    {
    }

    /**
     * Lazy creation is unsynchronized; the instance holds no state besides the debug handle.
     */
    public static ObjectGroupSearch getInstance()
    {
        if (theInstance == null)
        {
            theInstance = new ObjectGroupSearch();
        }
        return theInstance;
    }

    /**
     * lookup - This method uses a MemberObjectUuid value to check for one or more records in the 
     * KMT_KMIP_ATTR_OBJECTGROUP table and builds an object group object to be returned if one 
     * or more records with that MemberObjectUuid exist in the database.
     * @param uuid the member object uuid
     * @return the object group, or null if no record exists
     * @throws TklmDataStoreException
     */
    public ObjectGroup lookup(String uuid) throws TklmDataStoreException
    {
        String methodName = "lookup(String)";
        debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[] { uuid });
        ObjectGroup result = null;
        NamedParameters params = new NamedParameters();
        params.addParam(ObjectGroupEntity.COLUMN_MANAGED_OBJECT_UUID, uuid);
        // Ascending order keeps the returned entries in index order, even where gaps exist in the
        // indexes.
        String[] orderBy = { ObjectGroupEntity.COLUMN_INDEX, " ASC " };
        ResultSet rs = new Search().searchByANDFilter(ObjectGroupEntity.TABLE_NAME, null, params, orderBy, 0);
        try
        {
            while (rs.next())
            {
                int currentIndex = rs.getInt("INDEX_ID");
                String groupName = rs.getString("GROUP_NAME");
                // The group is created only when a row exists, so no rows gives null rather than
                // an empty group.
                if (result == null)
                {
                    result = new ObjectGroup();
                }
                result.addEntry(new IndexedAttributeValue(currentIndex, new ObjectGroup.ObjectGroupValue(groupName)));
            }
        }
        catch (java.sql.SQLException sqlException)
        {
            // Rows read before the failure stay in the result unless the handler throws.
            Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName, sqlException);
        }
        finally
        {
            try
            {
                if (rs != null)
                {
                    // Closing the statement as well as the result set frees the underlying cursor.
                    rs.getStatement().close();
                    rs.close();
                }
            }
            catch (SQLException e)
            {
            }
            rs = null;
        }
        debug.exit("klmstoreapi", CLASS_NAME, methodName, result);
        return result;
    }
}
