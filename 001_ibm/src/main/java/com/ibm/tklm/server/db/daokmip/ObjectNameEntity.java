/*
 * Manages an object's name records in KMT_KMIP_GLOBAL_NAMES. Creation goes to ObjectNameFactory
 * and lookup goes to ObjectNameSearch. Delete and update first resolve the name's NAME_UUID from
 * KMT_KMIP_ATTR_NAME, using the object uuid and the index of the name's first entry, and then act
 * on the global row with that NAME_UUID. All of an object's names can also be removed, or moved to
 * another object, by managed object uuid. A single shared instance is handed out through
 * getInstance.
 */
package com.ibm.tklm.server.db.daokmip;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.kmip.IndexedAttributeValue;
import com.ibm.tklm.common.vobjects.kmip.attributes.Name;
import com.ibm.tklm.server.db.dao.TklmEntity;
import com.ibm.tklm.server.db.dao.jdbc.Delete;
import com.ibm.tklm.server.db.dao.jdbc.NamedParameters;
import com.ibm.tklm.server.db.dao.jdbc.Search;
import com.ibm.tklm.server.db.dao.jdbc.Update;
import com.ibm.tklm.server.db.dao.jdbc.Utils;

import java.sql.ResultSet;
import java.sql.SQLException;

public class ObjectNameEntity extends TklmEntity
{
    /**
     * Rows here are linked to KMT_KMIP_ATTR_NAME through NAME_UUID, which getNamedParametersMap
     * looks up.
     */
    public static final String TABLE_NAME = "KMT_KMIP_GLOBAL_NAMES";
    public static final String COLUMN_ATTR_NAME = "NAME_VALUE";
    public static final String COLUMN_MANAGED_OBJECT_UUID = "MANAGED_OBJECT_UUID";
    public static final String COLUMN_TYPE = "NAME_TYPE";
    public static final String COLUMN_NAME_UUID = "NAME_UUID";

    private static final String CLASS_NAME = ObjectNameEntity.class.getName();
    private final KMSDebug debug = KMSDebug.getDebug();

    private static ObjectNameEntity theInstance = null;

    private ObjectNameEntity()
    {
    }

    public static ObjectNameEntity getInstance()
    {
        if (theInstance == null)
        {
            theInstance = new ObjectNameEntity();
        }
        return theInstance;
    }

    public Name create(String objectUuid, Name name) throws TklmDataStoreException
    {
        String methodName = "create(Name)";
        debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[] { name });
        Name newName = ObjectNameFactory.getInstance().create(objectUuid, name);
        debug.exit("klmstoreapi", CLASS_NAME, methodName, newName);
        return newName;
    }

    public Name lookup(String objectUuid) throws TklmDataStoreException
    {
        String methodName = "lookup(String)";
        debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[] { objectUuid });
        ObjectNameSearch search = ObjectNameSearch.getInstance();
        Name name = search.lookupByUuid(objectUuid);
        debug.exit("klmstoreapi", CLASS_NAME, methodName, name);
        return name;
    }

    public void delete(String objectUuid, Name name) throws TklmDataStoreException
    {
        String methodName = "delete(Name)";
        debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[] { name });
        Delete delete = new Delete();
        // Removes only the global row whose NAME_UUID matches the name's first entry; the object's
        // other names stay.
        delete.deleteByANDFilter(TABLE_NAME, null, getNamedParametersMap(objectUuid, name));
        debug.exit("klmstoreapi", CLASS_NAME, methodName);
    }

    public Name update(String objectUuid, Name name) throws TklmDataStoreException
    {
        String methodName = "update(Name)";
        debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[] { name });
        Name ans = null;
        NamedParameters updateThis = new NamedParameters();
        // Only the first entry is used. NameValue.getName() goes to NAME_VALUE and
        // NameValue.getValue() to NAME_TYPE, and the target row is the one whose NAME_UUID was
        // resolved from that entry's index.
        Name.NameValue nv = (Name.NameValue) name.getEntryAt(0).getAVI();
        updateThis.addParam(COLUMN_ATTR_NAME, nv.getName());
        updateThis.addParam(COLUMN_TYPE, nv.getValue());
        new Update().execute(TABLE_NAME, null, updateThis, getNamedParametersMap(objectUuid, name));
        // Returns the object's names as read back after the update, not the input.
        ans = ObjectNameSearch.getInstance().lookupByUuid(objectUuid);
        debug.exit("klmstoreapi", CLASS_NAME, methodName, ans);
        return ans;
    }
    
    /**
     * Reassigns every name row of fromUuid to toUuid in one update; KMT_KMIP_ATTR_NAME is not
     * touched here.
     */
    public void moveFromUuidToUuid(String fromUuid, String toUuid) throws TklmDataStoreException
    {
        String methodName = "moveFromUuidToUuid(fromUuid,toUuid)";
        debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[] { fromUuid, toUuid });
        NamedParameters updateThis = new NamedParameters();
        updateThis.addParam(COLUMN_MANAGED_OBJECT_UUID, toUuid);
        NamedParameters lookForThis = new NamedParameters();
        lookForThis.addParam(COLUMN_MANAGED_OBJECT_UUID, fromUuid);
        new Update().execute(TABLE_NAME, null, updateThis, lookForThis);
        debug.exit("klmstoreapi", CLASS_NAME, methodName);
    }

    /**
     * Deletes the name records associated with the uuid
     */
    public void deleteByUuid(String uuid) throws TklmDataStoreException
    {
        String methodName = "deleteByUuid(String)";
        debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[] { uuid });
        NamedParameters params = new NamedParameters();
        params.addParam(COLUMN_MANAGED_OBJECT_UUID, uuid);
        Delete delete = new Delete();
        delete.deleteByANDFilter(TABLE_NAME, null, params);
        debug.exit("klmstoreapi", CLASS_NAME, methodName, uuid);
    }

    private NamedParameters getNamedParametersMap(String objectUuid, Name name) throws TklmDataStoreException
    {
        String methodName = "getNamedParametersMap(Name)";
        debug.entry("klmstoreapi", CLASS_NAME, methodName);
        NamedParameters np = new NamedParameters();
        np.addParam(COLUMN_MANAGED_OBJECT_UUID, objectUuid);
        // The name must hold at least one entry. Only the first entry is used, and a null index is
        // taken as 0.
        IndexedAttributeValue iav = name.getIterator().next();
        int index = 0;
        Integer indexI = iav.getIndex();
        if (indexI != null)
        {
            index = indexI.intValue();
        }
        // INDEX_ID is matched in KMT_KMIP_ATTR_NAME together with the managed object uuid.
        np.addParam("INDEX_ID", index);
        String nameUuid = null;
        // resolve the name uuid from the name attribute table
        ResultSet rs = new Search().searchByANDFilter("KMT_KMIP_ATTR_NAME", null, np);
        try
        {
            // If several rows match, only the first row's NAME_UUID is used; if none match,
            // nameUuid stays null.
            if (rs.next())
            {
                nameUuid = rs.getString(ObjectNameEntity.COLUMN_NAME_UUID);
            }
        }
        catch (java.sql.SQLException sqlException)
        {
            Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName, sqlException);
        }
        finally
        {
            try
            {
                if (rs != null)
                {
                    rs.getStatement().close();
                    rs.close();
                }
            }
            catch (SQLException e)
            {
            }
            rs = null;
        }
        // A new filter replaces the search filter, so callers match the global table on NAME_UUID
        // alone. If no row was found, the filter carries a null NAME_UUID.
        np = new NamedParameters();
        np.addParam(ObjectNameEntity.COLUMN_NAME_UUID, nameUuid);
        debug.exit("klmstoreapi", CLASS_NAME, methodName);
        return np;
    }
}
