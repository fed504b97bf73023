package com.ibm.tklm.server.db.dao;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.ConcurrentUpdateException;
import com.ibm.tklm.common.exception.db.dao.InvalidVersionException;
import com.ibm.tklm.common.exception.db.dao.ObjectDoesNotExistException;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.KLMDevice;
import com.ibm.tklm.server.db.dao.jdbc.NamedParameters;
import com.ibm.tklm.server.db.dao.jdbc.Update;

import java.sql.Timestamp;

/*
 * Implements the update of the mutable attributes of a cryptographic device. 
 */

class DeviceMetaDataUpdate {
	
	// Description of class used to instantiate tracing.
	private static final String CLASS_NAME = DeviceMetaDataUpdate.class.getName();
	
	// The debug tracing structure.
	private final KMSDebug debug = KMSDebug.getDebug();
	
	//Singleton instances
	private static DeviceMetaDataUpdate theInstance = null;

	/*
	 * Only allow a single instance of this class to be created.
	 */
	private DeviceMetaDataUpdate() {
		
	}
	
	/**
	 * Get singleton instance.
	 */
	public static DeviceMetaDataUpdate getInstance() {
		if (theInstance == null) {
			theInstance = new DeviceMetaDataUpdate();
		}
		return theInstance;
	}
	
	/*
	 * Update the Device with the new elements.
	 */
	public void update(String uuid, KLMDevice changes) throws TklmDataStoreException {
		
		// Description of method used to instantiate tracing. 
		String methodName = "update(String, KLMDevice)";
		// With a null uuid or null changes the call does nothing and throws nothing, so callers
		// get no signal that no row was touched.
		if ((changes == null) || (uuid == null)) {
			// Issue a heartbeat trace.
			debug.entry("klmstoreapi", CLASS_NAME,
					methodName, new Object[] {"Null parameters"});

			// Issue a heartbeat trace.
			debug.exit("klmstoreapi", CLASS_NAME, methodName);
			return;			
		}
		
	// Issue a heartbeat trace.
		debug.entry("klmstoreapi", CLASS_NAME,
				methodName, new Object[] { uuid, changes.toString()});
		
		// Negative versions are rejected before any lookup, so a bad request never reads the
		// store.
		int versionInUpdateRequest = changes.getVersion();
		if (versionInUpdateRequest < 0) {
			InvalidVersionException ive = new InvalidVersionException();
			ive.setVersion(versionInUpdateRequest);
			throw ive;
		}
		
		// Rows are read through the for-update lookup, so the version compared below is the stored
		// row's current value.
		KLMDevice currentDevice = lookupDeviceForUpdate(uuid);
		if (currentDevice == null) {
			ObjectDoesNotExistException odnee = new ObjectDoesNotExistException();
			odnee.setObjectType(TklmDataStoreException.OBJECT_TYPE.DEVICE);
			odnee.setObjectUUID(uuid);
			throw odnee;
		}
		
		int versionInStore = currentDevice.getVersion();
		// A stored version higher than the request means another update landed after the caller
		// read the device; an equal or lower request version is accepted.
		if (versionInStore > versionInUpdateRequest) {
			ConcurrentUpdateException cue = new ConcurrentUpdateException();
			cue.setVersionInStore(versionInStore);
			cue.setVersionInUpdateRequest(versionInUpdateRequest);
			throw cue;
		}
		
		// We will be using uuid on the where clause, so let's include in the  named parameters now.
		NamedParameters filterParams = new NamedParameters();
		filterParams.addParam("UUID", uuid);
		
		// Examine the KLMDevice object and add all attributes that changed
		NamedParameters updateParams = detectChanges(changes);
		
		// Add new version
		int newVersion = versionInStore + 1;
		updateParams.addParam("VERSION", newVersion);
		
		Update update = new Update();
		
		update.execute("KMT_DEVICE", "", updateParams, filterParams);
		
		// The caller's object takes the new version only after the update statement returns, so a
		// failing update leaves it unchanged.
		changes.setVersion(newVersion);
		
		// Issue a heartbeat trace.
		debug.exit("klmstoreapi", CLASS_NAME, methodName);
		return ;
	}

	/*
	 * Get the update statement parameters (items that changed) associated with the update of a device. 
	 */
	private NamedParameters detectChanges(KLMDevice changes) 
		throws TklmDataStoreException {
		
		// Description of method used to instantiate tracing.
		String methodName = "detectChanges(KLMDevice)";
		
		// Issue a heartbeat trace.
		debug.entry("klmstoreapi", CLASS_NAME,
				methodName, new Object[] {changes != null ? changes.toString() : (String)null});
		
		NamedParameters np = new NamedParameters();
		
		// A device type of -1 means unchanged, so -1 can never be written to these columns.
		if (changes.getDeviceType() != -1) {
			np.addParam("DEVICETYPE", changes.getDeviceType());	
		}
		if (changes.getOrigDeviceType() != -1) {
			np.addParam("ORIGDEVICETYPE", changes.getOrigDeviceType());	
		}
		
		
		if (changes.getSerialNumber() != null) {
			np.addParam("SERIALNO", changes.getSerialNumber());	
		}		
		if (changes.getWwn() != null) {
			np.addParam("WWN", changes.getWwn());
		}
		// A null string leaves the column alone, while an empty string clears it to SQL NULL;
		// serial number, WWN and certificate have no clearing form.
		if (changes.getSymAlias() != null) {			
			if(changes.getSymAlias().equals("")) {
				np.addNullParam("SYMALIAS");
			} else {
				np.addParam("SYMALIAS", changes.getSymAlias());						
			}
		}
		if (changes.getDeviceCertificate() != null) {
			np.addParam("DEVICECERT", changes.getDeviceCertificate());
		}
		if (changes.getKeyAlias1() != null) {
			if(changes.getKeyAlias1().equals("")) {
				np.addNullParam("KEYALIAS1");
			} else {
				np.addParam("KEYALIAS1", changes.getKeyAlias1());
			}
		}
		if (changes.getKeyAlias2() != null) {
			if(changes.getKeyAlias2().equals("")) {
				np.addNullParam("KEYALIAS2");
			} else {
				np.addParam("KEYALIAS2", changes.getKeyAlias2());
			}
		}
		if (changes.getDescription() != null) {
			if(changes.getDescription().equals("")) {
				np.addNullParam("DESCRIPTION");
			} else {
				np.addParam("DESCRIPTION", changes.getDescription());
			}
		}
		if (changes.getDeviceText() != null) {
			if(changes.getDeviceText().equals("")) {
				np.addNullParam("DEVICETEXT");
			} else {
				np.addParam("DEVICETEXT", changes.getDeviceText());
			}
		}

		// Add the boolean for pending
		if(changes.isPending()) {
			np.addParam("DEVICEPENDING", 1);
			
		} else {
			np.addParam("DEVICEPENDING", 0);
		}
		
		// The pending date is coming in as a java.util.Date, we
		// need to convert to a Timestamp object.
		if(changes.getPendingDate() != null) {
			np.addParam("DEVICEPENDINGDATE", new Timestamp(changes.getPendingDate().getTime()));	
		}
		
		// Issue a heartbeat trace.
		debug.exit("klmstoreapi", CLASS_NAME, methodName);
		return np;
	}
	
	/*
	 * Attempts to look up a device for update. If the device cannot be found, a 
	 * null is returned. 
	 */
	private KLMDevice lookupDeviceForUpdate(String uuid) 
		throws TklmDataStoreException {
		// Description of method used to instantiate tracing.
		String methodName = "lookupCertificateForUpdate(String)";
		
		// Issue a heartbeat trace.
		debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[]{uuid});
		DeviceMetaDataSearch search = new DeviceMetaDataSearch();
		
		KLMDevice device = search.lookupForUpdate(uuid);
		
		// Issue a heartbeat trace.
		debug.exit("klmstoreapi", CLASS_NAME, methodName,
				device == null ? (String)null : "Device = " + device.toString());
		return device;
	}
	
	/**
	 * Clears the aliases, device text and pending state of a device with the same version checks
	 * as update; no other value in changes is written.
	 */
	public void updateAliases(String uuid, KLMDevice changes) throws TklmDataStoreException {
		
		// Description of method used to instantiate tracing. 
		String methodName = "updatAliases(String, KLMDevice)";
		if ((changes == null) || (uuid == null)) {
			// Issue a heartbeat trace.
			debug.entry("klmstoreapi", CLASS_NAME,
					methodName, new Object[] {"Null parameters"});

			// Issue a heartbeat trace.
			debug.exit("klmstoreapi", CLASS_NAME, methodName);
			return;			
		}
		
	// Issue a heartbeat trace.
		debug.entry("klmstoreapi", CLASS_NAME,
				methodName, new Object[] { uuid, changes.toString()});
		
		int versionInUpdateRequest = changes.getVersion();
		if (versionInUpdateRequest < 0) {
			InvalidVersionException ive = new InvalidVersionException();
			ive.setVersion(versionInUpdateRequest);
			throw ive;
		}
		
		KLMDevice currentDevice = lookupDeviceForUpdate(uuid);
		if (currentDevice == null) {
			ObjectDoesNotExistException odnee = new ObjectDoesNotExistException();
			odnee.setObjectType(TklmDataStoreException.OBJECT_TYPE.DEVICE);
			odnee.setObjectUUID(uuid);
			throw odnee;
		}
		
		int versionInStore = currentDevice.getVersion();
		if (versionInStore > versionInUpdateRequest) {
			ConcurrentUpdateException cue = new ConcurrentUpdateException();
			cue.setVersionInStore(versionInStore);
			cue.setVersionInUpdateRequest(versionInUpdateRequest);
			throw cue;
		}
		
		// We will be using uuid on the where clause, so let's include in the  named parameters now.
		NamedParameters filterParams = new NamedParameters();
		filterParams.addParam("UUID", uuid);
		
		// Clear the aliases of the device
		NamedParameters updateParams = new NamedParameters(); 
		// The casts select the null-valued overloads, so these columns are set to NULL rather than
		// skipped.
		updateParams.addParam("SYMALIAS", (String) null);
        updateParams.addParam("KEYALIAS1", (String) null);   
        updateParams.addParam("KEYALIAS2",  (String) null);
		
		// Add new version
		int newVersion = versionInStore + 1;
		updateParams.addParam("VERSION", newVersion);
		
		// These are the elements that need to be removed
		updateParams.addParam("DEVICETEXT", (String) null);
		int pedningInt=0;
		updateParams.addParam("DEVICEPENDING", pedningInt);   
        updateParams.addParam("DEVICEPENDINGDATE",  (Timestamp) null);
				
		Update update = new Update();
		
		update.execute("KMT_DEVICE", "", updateParams, filterParams);
		
		changes.setVersion(newVersion);
		
		// Issue a heartbeat trace.
		debug.exit("klmstoreapi", CLASS_NAME, methodName);
		return ;
	}
}
