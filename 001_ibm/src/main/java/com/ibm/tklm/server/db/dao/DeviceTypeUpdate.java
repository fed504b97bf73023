package com.ibm.tklm.server.db.dao;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.ConcurrentUpdateException;
import com.ibm.tklm.common.exception.db.dao.InvalidVersionException;
import com.ibm.tklm.common.exception.db.dao.ObjectDoesNotExistException;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.KLMDeviceType;
import com.ibm.tklm.server.db.dao.jdbc.NamedParameters;
import com.ibm.tklm.server.db.dao.jdbc.Update;

/**
 * Data-access helper that updates one row of KMT_DEVICE_TYPE, checking the caller's version
 * against the stored one before any write is made.
 */
class DeviceTypeUpdate 
{
	// The class name
	private static final String CLASS_NAME = DeviceTypeUpdate.class.getName();
	
	// Handle to KMSDebug object
	private final KMSDebug debug = KMSDebug.getDebug();
		
	// The instance
	private static DeviceTypeUpdate theInstance = null;
	
	// Construct a new instance
	private DeviceTypeUpdate() 
	{
		// Do nothing
	}
	
	/**
	 * Lazily creates the single shared instance; the null check and the assignment are not
	 * synchronized, so two threads arriving together can each build an instance.
	 */
	public static DeviceTypeUpdate getInstance() 
	{
		// Check if instance field has been initialized
		if (theInstance == null) {
			
			// Construct a new instance
			theInstance = new DeviceTypeUpdate();
		}
		
		// Return instance
		return theInstance;
	}
	
	/**
	 * A version of -1 in the request skips the concurrency check, any value of 0 or more must not
	 * be behind the store, and anything below -1 is rejected. On success the stored version
	 * becomes the old stored version plus one.
	 */
	public void update(
			int deviceTypeId, 
			KLMDeviceType changes, 
			boolean replaceAllAttributes) throws TklmDataStoreException 
	{
		String methodName = "update(deviceTypeId, changes, replaceAllAttributes)";
		
		// Trace entry to method
		debug.entry("klmstoreapi", 
				CLASS_NAME, 
				methodName, 
				new Object[] {deviceTypeId, changes, replaceAllAttributes});
		
		// Get the version in the update request
		int versionInUpdateRequest = changes.getVersion();
		
		// Check if the version is invalid
		if (versionInUpdateRequest < -1) {
			
			// Build an exception and throw it
			InvalidVersionException ive = new InvalidVersionException();
			// Only values below -1 reach this point, so the exception carries the bad request
			// version, for example -2.
			ive.setVersion(versionInUpdateRequest);
			
			throw ive;
		}
				
		// Search for the device type to be updated
		KLMDeviceType currentDeviceType = lookupDeviceTypeForUpdate(deviceTypeId); 
		
		// Check if the device type does not exist
		if (currentDeviceType == null) {
			
			// Build an exception and throw it
			ObjectDoesNotExistException odnee = new ObjectDoesNotExistException();
			odnee.setObjectType(TklmDataStoreException.OBJECT_TYPE.DEVICETYPE);
			// The numeric id is passed as the object UUID in text form, for example 42 becomes
			// "42".
			odnee.setObjectUUID(String.valueOf(deviceTypeId));
			
			throw odnee;
		}
		
		// Get the version in store
		int versionInStore = currentDeviceType.getVersion();
		
		// Throw an exception if there is a concurrent update
		if ((versionInUpdateRequest > -1) 
				&& (versionInStore > versionInUpdateRequest)) {
			
			// Build an exception
			ConcurrentUpdateException cue = new ConcurrentUpdateException();
			// Reached only when the request names a real version that is behind the store, for
			// example 3 in the request against 5 in the store; a request of 5 against 3 passes.
			cue.setVersionInStore(versionInStore);
			cue.setVersionInUpdateRequest(versionInUpdateRequest);
			
			throw cue;
		}
		
		// Get the handler for the device type extended properties
		DeviceTypeAttribute dta = DeviceTypeAttribute.getInstance(); 
		
		// Update the device type extended properties
		dta.update(deviceTypeId, changes.getExtendedProperties(), replaceAllAttributes);
		
		// Filter by UUID
		NamedParameters filterParams = new NamedParameters();
		// The row is matched on the UUID column using the id rendered as text.
		filterParams.addParam("UUID", String.valueOf(deviceTypeId));
		
		// Detect changes in the update request
		NamedParameters updateParams = detectChanges(changes);
		
		// Increment the version
		int newVersion = versionInStore + 1;
		// The version always goes up by one from the stored value, whatever the request held, so a
		// request at -1 against a stored 7 writes 8.
		updateParams.addParam("VERSION", newVersion);
		
		// Execute update statement
		Update update = new Update();
		// Extended properties are written before this statement runs, so if this update throws,
		// the attribute changes have already been applied.
		update.execute("KMT_DEVICE_TYPE", "", updateParams, filterParams);
		
		// Set the new version on the device type that was supplied
		changes.setVersion(newVersion);
		
		// Trace exit from method
		debug.exit("klmstoreapi", 
				CLASS_NAME, 
				methodName);
	}
	
	/**
	 * Always returns an empty parameter set, so the main row update only ever sets VERSION.
	 */
	private NamedParameters detectChanges(KLMDeviceType changes) throws TklmDataStoreException 
	{
		String methodName = "detectChanges(KLMDeviceType)";
		
		// Trace entry into method
		debug.entry("klmstoreapi", 
				CLASS_NAME, 
				methodName, 
				new Object[] {changes != null ? changes.toString() : null});
		
		// Construct named parameters
		NamedParameters np = new NamedParameters();
		
		// Trace exit from method
		debug.exit("klmstoreapi", 
				CLASS_NAME, 
				methodName);
				
		// Return named parameters
		return np;
	}
	
	/**
	 * Reads the current row through the search helper's lookupForUpdate path; returns null when no
	 * device type has this id.
	 */
	private KLMDeviceType lookupDeviceTypeForUpdate(int uuid) 
			throws TklmDataStoreException 
	{
		String methodName = "lookupCertificateForUpdate(uuid)";
		
		// Trace entry to method
		debug.entry("klmstoreapi", 
				CLASS_NAME, 
				methodName, 
				new Object[] {uuid});
		
		// Get the device type detail
		DeviceTypeSearch search = DeviceTypeSearch.getInstance();
		KLMDeviceType deviceType = search.lookupForUpdate(uuid);
		
		// Trace exit from method
		debug.exit("klmstoreapi", 
				CLASS_NAME, 
				methodName, 
				deviceType == null ? null : "Device Type = " + deviceType.toString());
		
		// Return the device type
		return deviceType;
	}
}
