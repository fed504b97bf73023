/*
 * Stores, reads, changes and removes an object's group names in KMT_KMIP_ATTR_OBJECTGROUP, with
 * one row per name keyed by member object uuid and INDEX_ID. Creation goes to ObjectGroupFactory
 * and lookup goes to ObjectGroupSearch. Update and delete build their own row filter from the uuid
 * and the index of the group's first entry. A single shared instance is handed out through
 * getInstance.
 */
package com.ibm.tklm.server.db.daokmip;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.kmip.IndexedAttributeValue;
import com.ibm.tklm.common.vobjects.kmip.attributes.ObjectGroup;
import com.ibm.tklm.server.db.dao.TklmEntity;
import com.ibm.tklm.server.db.dao.jdbc.Delete;
import com.ibm.tklm.server.db.dao.jdbc.NamedParameters;
import com.ibm.tklm.server.db.dao.jdbc.Update;

import java.util.Iterator;

public class ObjectGroupEntity extends TklmEntity
{
    /**
     * INDEX_ID and MEMBER_OBJECT_UUID together pick out the single row that update and delete act
     * on.
     */
    public static final String TABLE_NAME = "KMT_KMIP_ATTR_OBJECTGROUP";
    public static final String COLUMN_INDEX = "INDEX_ID";
    public static final String COLUMN_ATTR_NAME = "GROUP_NAME";
    public static final String COLUMN_MANAGED_OBJECT_UUID = "MEMBER_OBJECT_UUID";

    private static final String CLASS_NAME = ObjectGroupEntity.class.getName();
    private final KMSDebug debug = KMSDebug.getDebug();

    private static ObjectGroupEntity theInstance = null;

    private ObjectGroupEntity()
    {
    }

    /**
     * Creates the shared instance lazily on the first call and returns that same instance
     * afterwards.
     */
    public static ObjectGroupEntity getInstance()
    {
        if (theInstance == null)
        {
            theInstance = new ObjectGroupEntity();
        }
        return theInstance;
    }

    public ObjectGroup create(String objectUuid, ObjectGroup objectGroup) throws TklmDataStoreException
    {
        String methodName = "create(String, ObjectGroup)";
        debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[] { objectUuid, objectGroup });
        // The factory chooses the indexes, retries on duplicate keys and does the inserts. The
        // returned group carries the indexes actually written, which can differ from those on the
        // input entries.
        ObjectGroup newObjectGroup = ObjectGroupFactory.getInstance().create(objectUuid, objectGroup);
        debug.exit("klmstoreapi", CLASS_NAME, methodName, newObjectGroup);
        return newObjectGroup;
    }

    public ObjectGroup lookup(String objectUuid) throws TklmDataStoreException
    {
        String methodName = "lookup(String)";
        debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[] { objectUuid });
        ObjectGroup objectGroup = ObjectGroupSearch.getInstance().lookup(objectUuid);
        debug.exit("klmstoreapi", CLASS_NAME, methodName, objectGroup);
        return objectGroup;
    }

    public void delete(String objectUuid, ObjectGroup objectGroup) throws TklmDataStoreException
    {
        String methodName = "delete(String, ObjectGroup)";
        debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[] { objectUuid, objectGroup });
        Delete delete = new Delete();
        // Removes only the row at the index of the group's first entry; deleteByUuid clears every
        // group name of the object.
        delete.deleteByANDFilter(TABLE_NAME, null, getNamedParametersMap(objectUuid, objectGroup));
        debug.exit("klmstoreapi", CLASS_NAME, methodName);
    }
    
    public ObjectGroup update(String objectUuid, ObjectGroup objectGroup) throws TklmDataStoreException
    {
        String methodName = "update(String, ObjectGroup)";
        debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[] { objectUuid, objectGroup });
        ObjectGroup ans = null;
        NamedParameters updateThis = new NamedParameters();
        // Only the first entry is written. Its value becomes the new GROUP_NAME, and the row it
        // replaces is found by the uuid plus that same entry's index.
        IndexedAttributeValue indexedAV = objectGroup.getEntryAt(0);
        updateThis.addParam(COLUMN_ATTR_NAME, ((ObjectGroup.ObjectGroupValue) indexedAV.getAVI()).getValue());
        new Update().execute(TABLE_NAME, null, updateThis, getNamedParametersMap(objectUuid, objectGroup));
        // Re-reads every group name of the object, so the result is the whole stored set and not
        // just the updated row; it is null if no row remains.
        ans = ObjectGroupSearch.getInstance().lookup(objectUuid);
        debug.exit("klmstoreapi", CLASS_NAME, methodName, ans);
        return ans;
    }

    /**
     * This method deletes all of the group names and their groups that have a MEMBER_OBJECT_UUID that is equal to
     * the input uuid.
     * @param uuid The member_object_uuid
     * @throws TklmDataStoreException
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

    /**
     * Builds a one-row filter from the member uuid plus the index of the group's first entry,
     * taking a null index as 0. The group must hold at least one entry, because next() is called
     * without a hasNext() check.
     */
    private NamedParameters getNamedParametersMap(String objectUuid, ObjectGroup objectGroup)
    {
        String methodName = "getNamedParametersMap(String, ObjectGroup)";
        debug.entry("klmstoreapi", CLASS_NAME, methodName);
        NamedParameters np = new NamedParameters();
        np.addParam(COLUMN_MANAGED_OBJECT_UUID, objectUuid);
        Iterator<IndexedAttributeValue> iter = objectGroup.getIterator();
        int index = 0;
        Integer indexI = iter.next().getIndex();
        if (indexI != null)
        {
            index = indexI.intValue();
        }
        np.addParam(COLUMN_INDEX, index);
        debug.exit("klmstoreapi", CLASS_NAME, methodName);
        return np;
    }
}
