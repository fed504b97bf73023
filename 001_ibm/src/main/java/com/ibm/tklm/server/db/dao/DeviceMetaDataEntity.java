/*
 * Gives callers one entry point for device rows in table KMT_DEVICE. Create goes to
 * DeviceMetaDataFactory. Delete runs a Delete on the UUID column. Lookups and searches build a
 * fresh DeviceMetaDataSearch on every call, and updates go to the DeviceMetaDataUpdate instance. A
 * null id, template or device makes most methods return null or return at once without touching
 * the store. The column-name constants are shared with the factory, which uses them as insert
 * parameter names. existsDeviceWithNoBackup runs its own fixed query and closes the statement it
 * gets back.
 */
package com.ibm.tklm.server.db.dao;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.ObjectDoesNotExistException;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.KLMDevice;
import com.ibm.tklm.server.api.rest.CountHolder;
import com.ibm.tklm.server.db.dao.jdbc.Delete;
import com.ibm.tklm.server.db.dao.jdbc.NamedParameters;
import com.ibm.tklm.server.db.dao.jdbc.Search;
import com.ibm.tklm.server.db.dao.jdbc.Utils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Map;

public class DeviceMetaDataEntity extends TklmEntity {
	/**
	 * Table name passed to the Delete here and to the Insert in DeviceMetaDataFactory.
	 */
	public static final String TABLE_NAME="KMT_DEVICE";

	/**
	 * Column names double as NamedParameters keys when DeviceMetaDataFactory builds an insert.
	 */
	public static final String COLUMN_DEVICETYPE="DEVICETYPE";
	public static final String COLUMN_DESCRIPTION="DESCRIPTION";
	public static final String COLUMN_SERIALNO="SERIALNO";
	public static final String COLUMN_WWN="WWN";
	public static final String COLUMN_SYMALIAS="SYMALIAS";
	public static final String COLUMN_DEVICECERT="DEVICECERT";
	public static final String COLUMN_KEYALIAS1="KEYALIAS1";
	public static final String COLUMN_KEYALIAS2= "KEYALIAS2";
	public static final String COLUMN_DEVICETEXT="DEVICETEXT";
	public static final String COLUMN_PENDING="DEVICEPENDING";
	public static final String COLUMN_PENDINGDATE="DEVICEPENDINGDATE";
	public static final String COLUMN_ORIGDEVICETYPE="ORIGDEVICETYPE";

    private static final String CLASS_NAME = DeviceMetaDataEntity.class.getName();
    private final KMSDebug debug = KMSDebug.getDebug();

	private static DeviceMetaDataEntity theInstance = null;

	private DeviceMetaDataEntity() {
	}

	/**
	 * Lazily creates the single instance on first call and returns that same instance on every
	 * later call.
	 */
	public static DeviceMetaDataEntity getInstance() {
		if (theInstance == null) {
			theInstance = new DeviceMetaDataEntity();
		}
		return theInstance;
	}

	/**
	 * A null device returns null with no insert. Otherwise it returns the factory's result, the
	 * same object now carrying its new UUID and version.
	 */
	public KLMDevice create(KLMDevice device) throws TklmDataStoreException {
		final String methodName = "create(KLMDevice)";
		debug.entry("klmstoreapi",
				CLASS_NAME, methodName,new Object[] {(device==null)?null:device.toString()});
		if (device == null) {
			debug.exit("klmstoreapi",
					CLASS_NAME, methodName, null);
			return null;
		}
		KLMDevice createdDevice = DeviceMetaDataFactory.getInstance().create(
				device);
		debug.exit("klmstoreapi",
				CLASS_NAME, methodName, device.toString());
		return createdDevice;
	}

	public void delete(String deviceId) throws TklmDataStoreException {
		final String methodName = "delete(deviceId)";
		debug.entry("klmstoreapi",
				CLASS_NAME, methodName, new Object[]{deviceId});
		if (deviceId == null) {

    		debug.exit("klmstoreapi",
    				CLASS_NAME, methodName, null);

			return;
		}

		Delete delete = new Delete();
		// Deletes by matching the UUID column against deviceId, with an empty string as the second
		// argument. The returned count is the number of rows removed.
		int count = delete.delete(DeviceMetaDataEntity.TABLE_NAME,
				"",
				"UUID", deviceId);
		// A count of zero means no row had that UUID. The caller gets ObjectDoesNotExistException
		// tagged with the UUID and the DEVICE object type.
		if (count == 0) {
			// the delete did not work
			ObjectDoesNotExistException odnee = new ObjectDoesNotExistException();
			odnee.setObjectUUID(deviceId);
			odnee.setObjectType(TklmDataStoreException.OBJECT_TYPE.DEVICE);
			throw odnee;
		}

		debug.exit("klmstoreapi",
				CLASS_NAME, methodName);

	}

	/**
	 * With includePending false, a device that exists but is flagged pending is reported as
	 * missing, the same as an absent one.
	 */
	public KLMDevice lookup(String deviceId, boolean includePending) throws TklmDataStoreException {
		final String methodName = "lookupNonPending(deviceClassName)";
		debug.entry("klmstoreapi",
				CLASS_NAME, methodName, new Object[] {deviceId});
		KLMDevice device = null;
		if (deviceId == null) {
			debug.exit("klmstoreapi",
					CLASS_NAME, methodName, null);

			return null;
		}
		DeviceMetaDataSearch search = new DeviceMetaDataSearch();
		device = search.lookup(deviceId);
		if (!includePending && device.isPending()) {
			ObjectDoesNotExistException odnee = new ObjectDoesNotExistException();
			odnee.setObjectUUID(deviceId);
			odnee.setObjectType(TklmDataStoreException.OBJECT_TYPE.DEVICE);
			throw odnee;
		}
		debug.exit("klmstoreapi",
				CLASS_NAME, methodName, device);
		return device;
	}

	/**
	 * Delegates to a new DeviceMetaDataSearch, which performs the whole query.
	 */
	public Collection<KLMDevice> searchAll() throws TklmDataStoreException {
		final String methodName = "searchAll()";
		debug.entry("klmstoreapi",
				CLASS_NAME, methodName);

		DeviceMetaDataSearch search = new DeviceMetaDataSearch();
		Collection<KLMDevice> devices = search.searchAll();


		debug.exit("klmstoreapi",
				CLASS_NAME, methodName);

		return devices;
	}

	/**
	 * Same as the two-argument form below with no device type names.
	 */
	public Collection<KLMDevice> searchByTemplate(KLMDevice deviceSearchTemplate) throws TklmDataStoreException {
		return searchByTemplate(deviceSearchTemplate,null);
	}

	/**
	 * Returns null for a null template. Otherwise the template and type names go unchanged to a
	 * new DeviceMetaDataSearch.
	 */
	public Collection<KLMDevice> searchByTemplate(KLMDevice deviceSearchTemplate, String[] deviceTypeNames)
	throws TklmDataStoreException {
		final String methodName = "searchByTemplate()";
		debug.entry("klmstoreapi",
				CLASS_NAME, methodName);
		Collection<KLMDevice> devices = null;
		if( deviceSearchTemplate == null ) {
			debug.exit("klmstoreapi", CLASS_NAME, methodName, null );
			return devices;
		}
		DeviceMetaDataSearch search = new DeviceMetaDataSearch();
		devices = search.searchByTemplate(deviceSearchTemplate, deviceTypeNames);
		debug.exit("klmstoreapi", CLASS_NAME, methodName);
		return devices;
	}

	/**
	 * Adds offset and count for paging and passes them through unchanged.
	 */
	public Collection<KLMDevice> searchByTemplate(KLMDevice deviceSearchTemplate, String[] deviceTypeNames, int offset, int count)
	throws TklmDataStoreException {
		final String methodName = "searchByTemplate()";
		debug.entry("klmstoreapi", CLASS_NAME, methodName);
		Collection<KLMDevice> devices = null;
		if( deviceSearchTemplate == null ) {
			debug.exit("klmstoreapi", CLASS_NAME, methodName, null );
			return devices;
		}
		DeviceMetaDataSearch search = new DeviceMetaDataSearch();
		devices = search.searchByTemplate(deviceSearchTemplate, deviceTypeNames, offset, count);
		debug.exit("klmstoreapi", CLASS_NAME, methodName);
		return devices;
	}

	/**
	 * Adds a sort column, a filter map and a count request. The search fills cntHolder when
	 * needCount asks for a total.
	 */
	public Collection<KLMDevice> searchByTemplate(KLMDevice deviceSearchTemplate, String[] deviceTypeNames, int offset, int count, String sortCol,
												  Map filters, boolean needCount, CountHolder cntHolder)
	throws TklmDataStoreException {
		final String methodName = "searchByTemplate()";
		debug.entry("klmstoreapi", CLASS_NAME, methodName);
		Collection<KLMDevice> devices = null;
		if( deviceSearchTemplate == null ) {
			debug.exit("klmstoreapi", CLASS_NAME, methodName, null );
			return devices;
		}
		DeviceMetaDataSearch search = new DeviceMetaDataSearch();
		devices = search.searchByTemplate(deviceSearchTemplate, deviceTypeNames, offset, count, sortCol, filters, needCount, cntHolder);
		debug.exit("klmstoreapi", CLASS_NAME, methodName);
		return devices;
	}
	
	/**
	 * Passes the extra caller flag through to the search unchanged.
	 */
	public Collection<KLMDevice> searchByTemplate(KLMDevice deviceSearchTemplate, String[] deviceTypeNames, int offset, int count, String sortCol,
												  Map filters, boolean needCount, CountHolder cntHolder, boolean caller)
	throws TklmDataStoreException {
		final String methodName = "searchByTemplate()";
		debug.entry("klmstoreapi", CLASS_NAME, methodName);
		Collection<KLMDevice> devices = null;
		if( deviceSearchTemplate == null ) {
			debug.exit("klmstoreapi", CLASS_NAME, methodName, null );
			return devices;
		}
		DeviceMetaDataSearch search = new DeviceMetaDataSearch();
		devices = search.searchByTemplate(deviceSearchTemplate, deviceTypeNames, offset, count, sortCol, filters, needCount, cntHolder,caller);
		debug.exit("klmstoreapi", CLASS_NAME, methodName);
		return devices;
	}

	/**
	 * If either argument is null the method returns with nothing changed and no exception.
	 */
	public void update(String uuid, KLMDevice changes) throws TklmDataStoreException {
		final String methodName = "update (String, KLMCertificate)";
		debug.entry("klmstoreapi",
				CLASS_NAME, methodName, new Object[] {uuid, changes});
		if (uuid == null || changes == null) {
			debug.exit("klmstoreapi",
					CLASS_NAME, methodName, "Null Parameters");
			return;
		}
		DeviceMetaDataUpdate update = DeviceMetaDataUpdate.getInstance();
		update.update(uuid, changes);


		debug.exit("klmstoreapi",
				CLASS_NAME, methodName);
	}
	
	/**
	 * AND binds tighter than OR, so a row qualifies if any KMT_BACKUP row has a null
	 * LASTBACKUPDATE, or if a device has VERSION 0 and is not pending. The two tables are listed
	 * with no join condition, and FETCH FIRST ROW ONLY caps the result at one row.
	 */
	private static final String EXIST_DEVICES_WITH_NO_BACKUP =
    	    "SELECT KMT_DEVICE.UUID FROM KMT_DEVICE, KMT_BACKUP WHERE (KMT_BACKUP.LASTBACKUPDATE IS NULL) OR KMT_DEVICE.VERSION = 0 AND KMT_DEVICE.DEVICEPENDING = 0 FETCH FIRST ROW ONLY";

	/**
	 * Returns true when the fixed query yields at least one row, and false otherwise.
	 */
	public boolean existsDeviceWithNoBackup() throws TklmDataStoreException {
		final String methodName = "existsDeviceWithNoBackup ()";
        debug.entry("klmstoreapi", CLASS_NAME, methodName);
        
        Search search = new Search();
        
        String sql = EXIST_DEVICES_WITH_NO_BACKUP;
     
        NamedParameters filterParams = new NamedParameters();
        
        ResultSet rs = search.executeSQL(sql, filterParams);
                   
        // A null result set is read as no match.
        if ( rs == null ) {
            return false;
        }
       
        try {		
			// next() is true exactly when a first row exists, which answers the question without
			// reading any column.
			return rs.next();
		} catch (SQLException sqlException) {
			// The SQL error goes to the shared handler, and the method then reports false.
			Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName,
					sqlException);
			return false;
		} finally {
			try {
				if (rs != null) {
					// The statement is closed before the result set. Under JDBC, closing a
					// statement also closes its current result set, so the later close acts on an
					// already closed object.
					rs.getStatement().close();
					rs.close();
					rs = null;
				}
			} catch (SQLException sqlException) {
				Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName,
						sqlException);
			}
		}
	}
}
