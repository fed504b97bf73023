/*
 * Manages devices and device-to-machine relationships that are waiting for approval ("pending").
 * Listing methods filter by the device types the caller may access, accepting clears the pending
 * flag and bumps the stored version, and rejecting deletes the device or the relationship. Before
 * reading or writing through the data store from APIUtil, operations generally turn the device's
 * type into a KLMDeviceTypeObject resource and check it with the shared authorization service.
 * Mutating calls take the backup/restore read lock plus device (and machine) write locks through
 * KLMLock.tryLocks and release them in reverse order in a finally block. Rejecting a DS5K-family
 * device also deletes the key group named after its symmetric alias, along with that group's keys
 * and certificates.
 */
package com.ibm.tklm.server.api.spi.impl;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMAuthorizationException;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.exception.db.dao.EntityDeleteException;
import com.ibm.tklm.common.exception.db.dao.GroupDeleteException;
import com.ibm.tklm.common.exception.db.dao.KeyAttachedToDeviceException;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.KLMCertificate;
import com.ibm.tklm.common.vobjects.KLMDevice;
import com.ibm.tklm.common.vobjects.KLMDeviceType;
import com.ibm.tklm.common.vobjects.KLMGroup;
import com.ibm.tklm.common.vobjects.KLMKey;
import com.ibm.tklm.common.vobjects.KLMKeyStore;
import com.ibm.tklm.common.vobjects.KLMMachineDevice;
import com.ibm.tklm.common.vobjects.KLMMachineIdentifier;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.server.api.AuthorizationService;
import com.ibm.tklm.server.api.KLMDeviceTypeObject;
import com.ibm.tklm.server.api.KLMOperation;
import com.ibm.tklm.server.api.KLMResource;
import com.ibm.tklm.server.api.ServiceFactory;
import com.ibm.tklm.server.api.lock.KLMLock;
import com.ibm.tklm.server.api.rest.CountHolder;
import com.ibm.tklm.server.api.spi.PendingAutoServiceSpi;
import com.ibm.tklm.server.db.ejb.DataStoreLocal;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

public class PendingAutoServiceImpl extends PendingAutoServiceSpi {

	/**
	 * Shared static logger; className is passed as the source name to every trace and audit call
	 * in this class.
	 */
	private static KMSDebug debug = APIUtil.getDebug();
	private static String className = PendingAutoServiceImpl.class.getName();
	/**
	 * Fetched once per instance; every permission check below goes through this service.
	 */
	private AuthorizationService authService = ServiceFactory.getAuthorizationService();

	public PendingAutoServiceImpl() throws KLMException {
		debug.entry("klmapi", className, "PendingAutoServiceImpl()");
		debug.exit("klmapi", className, "PendingAutoServiceImpl()");

	}

	/**
	 * Lists pending devices in one step. If deviceType is given, only that type is checked for
	 * Device_List and searched. Otherwise the names of all types the user may list are gathered,
	 * and an empty set fails with CTGKM3033E. The search template has only the pending flag set,
	 * so it matches pending devices of the collected types. The success audit records deviceType,
	 * which is null when all accessible types were searched.
	 */
	@Override
	public Collection<KLMDevice> listPendingDevices(KLMUserSession user, String deviceType) throws KLMException {
		debug.entry("klmapi", className, "listPendingDevices");		
		String[] deviceTypes = null;
		KLMException excpt = null;

		if (deviceType != null) {
			KLMDeviceType dType = new KLMDeviceType();
			dType.setName(deviceType);		
			KLMResource res = new KLMDeviceTypeObject(dType);
			authService.checkPermission(user, KLMOperation.Device_List, res);
			deviceTypes = new String[1];
			deviceTypes[0] = deviceType;
		} else {
			// Each accessible resource is cast to KLMDeviceTypeObject, so the Device_List
			// resources are expected to be device-type objects only.
			Collection<KLMResource> resources = authService.getAccessibleResources(user, KLMOperation.Device_List);
			if (resources == null || resources.isEmpty()) {
				throw new KLMAuthorizationException("CTGKM3033E");
			}
			// Collect the accessible device types
			deviceTypes = new String[resources.size()];
			int i = 0;
			for (Iterator it = resources.iterator(); it.hasNext();) {
				KLMDeviceTypeObject dTypeObj = (KLMDeviceTypeObject) it.next();
				String deviceTypeStr = dTypeObj.getDeviceType().getName();
				debug.trace("klmapi", className, "listPendingDevices", "accessible device type name is " + deviceTypeStr);
				deviceTypes[i] = deviceTypeStr;
				i++;
			}
		}
		// Only the search is inside this try. Authorization failures above propagate without the
		// failure audit written in finally.
		try {
			DataStoreLocal dataStore = APIUtil.getDataStore();
			KLMDevice device = new KLMDevice();
			// The template carries just the pending flag, which makes it the search filter.
			device.setPending(true);
			
			Collection<KLMDevice> result = dataStore.searchDevicesMeta(device, deviceTypes);
			
			// A null from the store becomes an empty list, so callers never receive null.
			if (result == null) {
				result = new ArrayList<KLMDevice>(0);
			}
			debug.trace("klmapi", className, "listPendingDevices", "searchAllDevices found " + result.size() + " devices");
			APIUtil.auditResourceMgmtEventSuccess(this, "retrieve", deviceType);
			return result;

		} catch (KLMException e) {
			// Recording the exception lets the finally block write the failure audit. On success
			// excpt stays null and only the exit trace runs.
			excpt = e;
			debug.exit("klmapi", className, "listPendingDevices", "Error listing all devices: " + e.getMessage());
			throw e;
		} finally {
			if (excpt != null) {
				debug.trace("klmapi", className, "listPendingDevices", excpt);
				APIUtil.auditResourceMgmtEventFailure(this, "retrieve", deviceType, excpt);
			}
			debug.exit("klmapi", className, "listPendingDevices");
		}
	}

	/**
	 * Paged and sorted variant with the same authorization and template as the one-shot listing.
	 * offset, count, sortCol, filters, needCount and cntHolder are passed unchanged to the data
	 * store, which fills the holder.
	 */
	@Override
	public Collection<KLMDevice> listPendingDevices(KLMUserSession user, String deviceType,
			int offset, int count, String sortCol, Map<String,String> filters,boolean needCount, CountHolder cntHolder) 
			throws KLMException {
		debug.entry("klmapi", className, "KLMUserSession,String , int , int , String , Map<String,String> , boolean , CountHolder ");		
		String[] deviceTypes = null;
		KLMException excpt = null;

		if (deviceType != null) {
			KLMDeviceType dType = new KLMDeviceType();
			dType.setName(deviceType);		
			KLMResource res = new KLMDeviceTypeObject(dType);
			authService.checkPermission(user, KLMOperation.Device_List, res);
			deviceTypes = new String[1];
			deviceTypes[0] = deviceType;
		} else {
			Collection<KLMResource> resources = authService.getAccessibleResources(user, KLMOperation.Device_List);
			if (resources == null || resources.isEmpty()) {
				throw new KLMAuthorizationException("CTGKM3033E");
			}
			// Collect the accessible device types
			deviceTypes = new String[resources.size()];
			int i = 0;
			for (Iterator it = resources.iterator(); it.hasNext();) {
				KLMDeviceTypeObject dTypeObj = (KLMDeviceTypeObject) it.next();
				String deviceTypeStr = dTypeObj.getDeviceType().getName();
				debug.trace("klmapi", className, "listPendingDevices", "accessible device type name is " + deviceTypeStr);
				deviceTypes[i] = deviceTypeStr;
				i++;
			}
		}
		try {
			DataStoreLocal dataStore = APIUtil.getDataStore();
			KLMDevice device = new KLMDevice();
			device.setPending(true);
			
			Collection<KLMDevice> result = dataStore.searchDevicesMeta(device,
									deviceTypes, offset, count,  sortCol,  filters,  needCount,  cntHolder, true);
			
			if (result == null) {
				result = new ArrayList<KLMDevice>(0);
			}
			debug.trace("klmapi", className, "listPendingDevices", "searchAllDevices found " + result.size() + " devices");
			APIUtil.auditResourceMgmtEventSuccess(this, "retrieve", deviceType);
			return result;

		} catch (KLMException e) {
			excpt = e;
			debug.exit("klmapi", className, "listPendingDevices", "Error listing all devices: " + e.getMessage());
			throw e;
		} finally {
			if (excpt != null) {
				debug.trace("klmapi", className, "listPendingDevices", excpt);
				APIUtil.auditResourceMgmtEventFailure(this, "retrieve", deviceType, excpt);
			}
			debug.exit("klmapi", className, "listPendingDevices");
		}
	}

	/**
	 * Accepts a pending device. The steps run in order: require a uuid, load the device, take the
	 * locks, validate device text, require the device to be pending, resolve the target type and
	 * check Device_Add and Device_Update on it, and require the base family to stay the same. DS5K
	 * text uniqueness is checked next. Finally a partial device (pending false, type, optional
	 * text, version+1) is written. It returns 0; every failure is thrown.
	 */
	@Override
	public int acceptPendingDevice(KLMUserSession user, String deviceUUID, String deviceType, String deviceText) throws KLMException {
		debug.entry("klmapi", className, "acceptPendingDevice");
		KLMException excpt = null;
		// Set only after tryLocks succeeds, so finally never unlocks locks this call did not take.
		boolean locksacquired = false;
		try {

			// A null uuid is rejected before the data store is touched.
			if (deviceUUID == null) {
				throw new KLMException("CTGKM0560E", new Object[] { "device uuid" });
			}
			DataStoreLocal dataStore = APIUtil.getDataStore();
			KLMDevice device = null;
			KLMDevice deviceAttrs = new KLMDevice();
			if (deviceUUID != null) {
				device = dataStore.lookupDevice(deviceUUID, true);
			}
			if (device == null) {
				throw new KLMException("CTGKM0569E", new Object[] { deviceUUID });
			}
			debug.trace("klmapi", className, "acceptPendingDevice", "device type will be updated ");

			// check if export/import is in progress, return error
			debug.trace("KLMLOCKS", className, "acceptPendingDevice", "acquire locks");
			try{
				// Any exception from tryLocks, such as a running backup or restore holding the
				// lock, becomes CTGKM3101E. Locks are taken backup/restore first, then device;
				// finally releases them in reverse.
				KLMLock.tryLocks( new KLMLock[] {KLMLock.backupRestoreReadLock, KLMLock.deviceWriteLock} );
			} catch (Exception e) {
				debug.trace("klmapi", className, "acceptPendingDevice", e);
				throw new KLMException("CTGKM3101E");
			}
			locksacquired = true;

			if (deviceText != null) {
				// The DS5K length rule is applied before the pending check, so an overlong text
				// fails even on a non-pending device.
				validateDeviceTextForDS5k(device, deviceText);
			}

			if (device.isPending() == false) {
				throw new KLMException("CTGKM1425E", new Object[] { deviceUUID });
			}

			// modify the device type if it is not null
			if (deviceType != null) {
				// The new type is resolved by name; an unknown name fails with CTGKM3020E.
				KLMDeviceType devType = lookupDeviceType(deviceType);
				if(devType==null) {
					throw new KLMException("CTGKM3020E", new Object[] {deviceType});
				}
				int devTypeInt = devType.getInstanceId();

				KLMDeviceType dType = new KLMDeviceType();
				dType.setInstanceId(devTypeInt);		
				KLMResource res = new KLMDeviceTypeObject(dType);
				authService.checkPermission(user, KLMOperation.Device_Add, res);
				authService.checkPermission(user, KLMOperation.Device_Update, res);

				// The current type is resolved from the stored instance id so both base families
				// can be compared. Moving between two types of the same base family is allowed;
				// otherwise CTGKM1129E names the old type, then the new one.
				KLMDeviceType devType2 = lookupDeviceType(device.getDeviceType());

				if (devType.getBaseDeviceFamily() != devType2.getBaseDeviceFamily()) {
					throw new KLMException("CTGKM1129E", new Object[] {devType2.getName(), devType.getName()});
				}					

				// An instance id of -1 leaves the type out of deviceAttrs, so it is not changed.
				if (devTypeInt != -1) {
					deviceAttrs.setDeviceType(devTypeInt);
					debug.trace("klmapi", className, "acceptPendingDevice", "device type is updated to:" + deviceType );
				}
				else {
					debug.trace("klmapi", className, "acceptPendingDevice", "device type is not updated");				
				}
			}
			else {
				// With no new type requested, the current type is kept and must still pass both
				// the Add and Update checks.
				int devTypeInt = device.getDeviceType();

				KLMDeviceType dType = new KLMDeviceType();
				dType.setInstanceId(devTypeInt);		
				KLMResource res = new KLMDeviceTypeObject(dType);
				authService.checkPermission(user, KLMOperation.Device_Add, res);
				authService.checkPermission(user, KLMOperation.Device_Update, res);

				deviceAttrs.setDeviceType(devTypeInt);

				debug.trace("klmapi", className, "acceptPendingDevice", "device type is not updated");				

			}


			if (deviceText != null) {
				// The family test uses the stored type, not a newly requested one. Device text is
				// only accepted for DS5K devices; other families get CTGKM1423E.
				KLMDeviceType devType = lookupDeviceType(device.getDeviceType());
				if (devType.getBaseDeviceFamily() == KLMDeviceType.BaseDeviceFamily.DS5K.ordinal()) {					
					//ensure only one device has the specific deviceText.
					// Check the deviceText in KLMDeviceMeta table to make sure the deviceText is unique				
					KLMDevice searchDevice = new KLMDevice();
					searchDevice.setDeviceText(deviceText);

					// Looks for any device already holding this text. Only the first result is
					// compared; if its uuid differs from the request (ignoring case), CTGKM1420E
					// is thrown.
					Collection<KLMDevice> results = dataStore.searchDevicesMeta(searchDevice);
					if (results != null && !results.isEmpty()) { 

						// get the device and verify the deviceuuid is same as in the request
						KLMDevice found = results.iterator().next();
						if(!found.getDeviceUuid().equalsIgnoreCase(deviceUUID)) {
							throw new KLMException("CTGKM1420E");
						}	
					}
					deviceAttrs.setDeviceText(deviceText);					
				}
				else {
					throw new KLMException("CTGKM1423E", new Object[] { "deviceText" });	
				}
			}

			// simply update the modified flag to false
			deviceAttrs.setPending(false);

			deviceAttrs.setVersion(device.getVersion());
			debug.trace("klmapi", className, "acceptPendingDevice", deviceAttrs.toString());
			// store the device with its version incremented
			int version = device.getVersion();
			// Writes the stored version plus one; for example, stored version 4 is saved as 5.
			// deviceAttrs carries only the fields set above.
			deviceAttrs.setVersion(++version);
			dataStore.updateDeviceMeta(deviceUUID, deviceAttrs);	

			APIUtil.auditResourceMgmtEventSuccess(this, "modify", deviceUUID);

			return 0;
		} catch (KLMException e) {
			excpt = e;
			debug.exit("klmapi", className, "acceptPendingDevice", "Error accept pending devices: " + e.getMessage());
			throw e;
		} finally {
			if (locksacquired ) {
				debug.trace("KLMLOCKS", className, "acceptPendingDevice", "release locks");
				// Released in reverse of the acquisition order.
				KLMLock.unlock(new KLMLock[] {
					KLMLock.deviceWriteLock, KLMLock.backupRestoreReadLock });
			}

			// The failure audit runs after the locks are released and only when a KLMException was
			// caught.
			if (excpt != null) {
				debug.trace("klmapi", className, "acceptPendingDevice", excpt);
				APIUtil.auditResourceMgmtEventFailure(this, "modify", deviceUUID, excpt);
			}
			debug.exit("klmapi", className, "acceptPendingDevice");
		}
	}

	/**
	 * Rejects a pending device. The pending check happens before locking, then the locks are taken
	 * and Device_Add is checked on the device's current type. Every pending machine relationship
	 * of the device is removed, the device is deleted, success is audited, and for DS5K devices
	 * the matching key group is then deleted. If the group deletion fails, the failure audit is
	 * also written, after the success audit.
	 */
	@Override
	public int rejectPendingDevice(KLMUserSession user, String deviceUUID) throws KLMException {
		debug.entry("klmapi", className, "rejectPendingDevice");
		KLMException excpt = null;
		boolean locksacquired = false;
		try {
			if (deviceUUID == null) {
				throw new KLMException("CTGKM0560E", new Object[] { "device uuid" });
			}
			DataStoreLocal dataStore = APIUtil.getDataStore();
			KLMDevice device = null;

			if (deviceUUID != null) {
				debug.trace("KLMLOCKS", className, "rejectPendingDevice", "TEST 1 DEVICEUUID IS NOT NULL" + deviceUUID);
				device = dataStore.lookupDevice(deviceUUID, true);
			}

			if (device == null) {
				debug.trace("KLMLOCKS", className, "rejectPendingDevice", "TEST 2 DEVICE IS NULL");
				throw new KLMException("CTGKM0569E", new Object[] { deviceUUID });
			}
			debug.trace("KLMLOCKS", className, "rejectPendingDevice", "TEST 3 DEVICE IS NOT NULL");
			debug.trace("klmapi", className, "rejectPendingDevice", "device will be removed ");

			if(device.isPending() == false) {
				throw new KLMException("CTGKM1425E", new Object[] { deviceUUID });
			}
			// check if export/import is in progress, return error
			debug.trace("KLMLOCKS", className, "rejectPendingDevice", "acquire locks");
			try{
				KLMLock.tryLocks( new KLMLock[] {KLMLock.backupRestoreReadLock, KLMLock.deviceWriteLock} );
			} catch (Exception e) {
				debug.trace("klmapi", className, "rejectPendingDevice", e);
				throw new KLMException("CTGKM3101E");
			}
			locksacquired = true;
			int devTypeInt = device.getDeviceType();

			KLMDeviceType dType = new KLMDeviceType();
			dType.setInstanceId(devTypeInt);		
			KLMResource res = new KLMDeviceTypeObject(dType);
			authService.checkPermission(user, KLMOperation.Device_Add, res);


			// remove the pending machine relationships of this device
			Collection<KLMMachineDevice> mechDevList = dataStore.listPendingMachineDevices();
			if (!(mechDevList == null || mechDevList.isEmpty())) {
				Iterator mechDevIter = mechDevList.iterator();
				while (mechDevIter.hasNext()) {
					KLMMachineDevice mechDevIn = (KLMMachineDevice)mechDevIter.next();

					// Check if it is a pending machine relationship
					if (mechDevIn.isPending())  {

						KLMDevice dev = mechDevIn.getDevice();
						String devUUID = dev.getDeviceUuid();

						if(deviceUUID.equalsIgnoreCase(devUUID)){

							KLMMachineIdentifier machID = mechDevIn.getMachineID();
							String machIDStr = machID.getMachineID();

							dataStore.removeDevice(deviceUUID, machIDStr, null);
						}// end if devUUID is found
					}// if mechDev is pending  

				}

			}//end if devlist is empty



			// The type is fetched before deleteDevice so the base family is still known after the
			// device row is gone.
			KLMDeviceType devTypeTest = APIUtil.getDataStore().lookupDeviceType(device.getDeviceType());
			if(device.isPending() == false) {
				throw new KLMException("CTGKM1425E", new Object[] { deviceUUID });
			}
			dataStore.deleteDevice(deviceUUID);

			APIUtil.auditResourceMgmtEventSuccess(this, "delete", deviceUUID);

			// Group cleanup uses the device object read before deletion, which still holds its
			// symmetric alias and type.
			if (devTypeTest.getBaseDeviceFamily() == KLMDeviceType.BaseDeviceFamily.DS5K.ordinal()) {
				deleteGroupForDS5K(device);
			}			
			return 0;
		} catch (KLMException e) {
			excpt = e;
			debug.exit("klmapi", className, "rejectPendingDevice", "Error rejecting pending devices: " + e.getMessage());
			throw e;
		} finally {
			if (locksacquired ) {
				debug.trace("KLMLOCKS", className, "acceptPendingDevice", "release locks");
				KLMLock.unlock(new KLMLock[] {
					KLMLock.deviceWriteLock, KLMLock.backupRestoreReadLock });
			}

			if (excpt != null) {
				debug.trace("klmapi", className, "rejectPendingDevice", excpt);
				APIUtil.auditResourceMgmtEventFailure(this, "delete", deviceUUID, excpt);
			}
			debug.exit("klmapi", className, "rejectPendingDevice");
		}
	}




	/**
	 * Sets the pending flag to isPending and stores the whole looked-up device with its version
	 * plus one. It takes no locks and requires Device_Update on the device's type. A null uuid or
	 * an unknown device is audited as a failure, with an empty KLMException, before the matching
	 * error is thrown.
	 */
	@Override
	public int setDevicePending(KLMUserSession user, String deviceUUID, Boolean isPending) throws KLMException {		
		DataStoreLocal dataStore = APIUtil.getDataStore();
		KLMDevice testDev = null;
		if(deviceUUID != null) {
			testDev = dataStore.lookupDevice(deviceUUID, true);
			if (testDev == null) {
				APIUtil.auditResourceMgmtEventFailure(this, "modify", deviceUUID, new KLMException());
				throw new KLMException("CTGKM0569E", new Object[] { deviceUUID });
			}
			else {
				int devTypeInt = testDev.getDeviceType();

				KLMDeviceType dType = new KLMDeviceType();
				dType.setInstanceId(devTypeInt);		
				KLMResource res = new KLMDeviceTypeObject(dType);
				authService.checkPermission(user, KLMOperation.Device_Update, res);
				
				debug.trace("klmapi", className, "setDevicePending", "device will be set autopending false and updated");
				int version = testDev.getVersion();
				testDev.setVersion(++version);
				testDev.setPending(isPending);
				dataStore.updateDeviceMeta(deviceUUID, testDev);
				APIUtil.auditResourceMgmtEventSuccess(this, "modify", deviceUUID);

			}
		}
		else {
			APIUtil.auditResourceMgmtEventFailure(this, "modify", deviceUUID, new KLMException());
			throw new KLMException("CTGKM0560E", new Object[] { "device uuid" });				
		}
		return 0;
	}

	/**
	 * Returns false for an existing non-pending device without any permission check. A pending
	 * device requires Device_List on its type before true is returned. A null uuid fails with
	 * CTGKM0560E and an unknown device with CTGKM0569E.
	 */
	@Override
	public boolean isDevicePending(KLMUserSession user, String deviceUUID) throws KLMException {
		DataStoreLocal dataStore = APIUtil.getDataStore();
		Boolean pending = false;
		KLMDevice testDev = null;

		if (deviceUUID != null) {
			testDev = dataStore.lookupDevice(deviceUUID, true);
			if (testDev == null) {
				throw new KLMException("CTGKM0569E", new Object[]{deviceUUID});		
			}
			else {
				if(testDev.isPending()){
					int devTypeInt = testDev.getDeviceType();
					KLMDeviceType dType = new KLMDeviceType();
					dType.setInstanceId(devTypeInt);		
					KLMResource res = new KLMDeviceTypeObject(dType);
					authService.checkPermission(user, KLMOperation.Device_List, res);
					pending = true;
				}
			}
		} else {
			throw new KLMException("CTGKM0560E", new Object[] { "device uuid" });
		}
		return pending;
	}

	/**
	 * Lists pending device-machine relationships whose device type the user may list through
	 * DeviceMachine_List; an empty permission set fails with CTGKM3033E. Each kept relationship
	 * gets a composite id of deviceUuid#machineUuid, for example "d1#m7". The accept and reject
	 * methods split this id again and look up the machine by its second part.
	 */
	@Override
	public Collection<KLMMachineDevice> listPendingMachineDevices (KLMUserSession user) throws KLMException {
		debug.entry("klmapi", className, "listPendingMachineDevices");
		KLMException excpt = null;	
		
		Collection<KLMResource> resources = authService.getAccessibleResources(user, KLMOperation.DeviceMachine_List);
		if (resources == null || resources.isEmpty()) 
			throw new KLMAuthorizationException("CTGKM3033E");
		Collection<String> accessibleTypes = new ArrayList<String>();
		for (KLMResource r : resources) {
			accessibleTypes.add(((KLMDeviceTypeObject) r).getDeviceType().getName());
		}
		
		try {
			DataStoreLocal dataStore = APIUtil.getDataStore();
			KLMDevice device = new KLMDevice();
			device.setPending(true);

			Collection<KLMMachineDevice> result = new ArrayList<KLMMachineDevice>(0);

			Collection<KLMMachineDevice> mechDevList = dataStore.listPendingMachineDevices();
			if (!(mechDevList == null || mechDevList.isEmpty())) {
				Iterator mechDevIter = mechDevList.iterator();
				while (mechDevIter.hasNext()) {
					KLMMachineDevice mechDevIn = (KLMMachineDevice)mechDevIter.next();

					// Check if it is a pending machine relationship
					if (mechDevIn.isPending())  {

						KLMDevice dev = mechDevIn.getDevice();
						KLMDeviceType devTypeObj = dataStore.lookupDeviceType(dev.getDeviceType());
						// Relationships whose device type cannot be resolved, or is not
						// accessible, are skipped without error.
						if (devTypeObj == null || !accessibleTypes.contains(devTypeObj.getName())) {
							continue;
						}
						KLMMachineIdentifier mechDev = mechDevIn.getMachineID();
						// set the composite relationship UUID: deviceUuid#machineUuid
						String devUUID = dev.getDeviceUuid();	
						String mechDevUUID = mechDev.getUuid();
						// The separator is '#', which the StringTokenizer calls in the accept,
						// reject and query methods split on.
						String UUID = devUUID + '#' + mechDevUUID;						
						mechDevIn.setMachineDeviceUuid(UUID);						
						result.add(mechDevIn);
					}// if mechDev is pending

				}//iterate through list of machineDevices							

			}//end if devlist is empty										
			
			debug.trace("klmapi", className, "listPendingMachineDevices", "searchAllDevices found " + result.size() + " devices");
			APIUtil.auditResourceMgmtEventSuccess(this, "retrieve", (String) null);
			return result;

		} catch (KLMException e) {
			excpt = e;
			debug.exit("klmapi", className, "listPendingMachineDevices", "Error listing all devices: " + e.getMessage());
			throw e;
		} finally {
			if (excpt != null) {
				debug.trace("klmapi", className, "listPendingMachineDevices", excpt);
				APIUtil.auditResourceMgmtEventFailure(this, "delete", (String) null, excpt);
			}
			debug.exit("klmapi", className, "listPendingMachineDevices");
		}
	}


	/**
	 * Accepts a device or relationship in one of three forms, chosen by the shape of the
	 * relationship argument. A device with no machine means a device-level accept: create the
	 * device metadata if the id matches no stored device, otherwise update it. A device with a
	 * machine means a relationship accept. A null relationship means the id is either a plain
	 * device uuid or a deviceUuid#machineUuid composite. A relationship without a device returns 1
	 * after a success audit.
	 */
	@Override
	public int acceptPendingMachineDevice(KLMUserSession user, KLMMachineDevice relationship, String KLMMachineDeviceUUID) throws KLMException {
		debug.entry("klmapi", className, "acceptPendingMachineDevice");
		KLMException excpt = null;
		try {

			if (KLMMachineDeviceUUID == null) {
				throw new KLMException("CTGKM0560E", new Object[] { "machine device uuid" });
			}

			debug.trace("KLMLOCKS", className, "acceptPendingMachineDevice", "acquire locks");
			try{
				// Three locks are taken here: backup/restore read, machine write and device write.
				// Any failure becomes CTGKM3101E.
				KLMLock.tryLocks( new KLMLock[] {KLMLock.backupRestoreReadLock, KLMLock.machineWriteLock, KLMLock.deviceWriteLock} );
			} catch (Exception e) {
				debug.trace("klmapi", className, "acceptPendingMachineDevice", e);
				throw new KLMException("CTGKM3101E");
			}

			// This try starts only after tryLocks has succeeded, so its finally releases locks
			// that are held, and no flag is needed.
			try{


				if (relationship != null && relationship.getDevice() != null && relationship.getMachineID() == null) {

					DataStoreLocal dataStore = APIUtil.getDataStore();
					KLMDevice device = relationship.getDevice();	
					// The pending flag is cleared on the caller's own device object, and that
					// object is what gets created or written below.
					device.setPending(false);

					KLMDevice testDev = null;

					if (KLMMachineDeviceUUID != null) {
						// Lookup exceptions are treated as "not found", which sends the call to
						// the create path.
						try {
							testDev = dataStore.lookupDevice(KLMMachineDeviceUUID, true);									
						}
						catch (Exception exc) {
							testDev = null;
						}
					}
					if (testDev == null) {
						// Creating a new device requires Device_Add on the caller-supplied type.
						int devTypeInt = device.getDeviceType();

						KLMDeviceType dType = new KLMDeviceType();
						dType.setInstanceId(devTypeInt);		
						KLMResource res = new KLMDeviceTypeObject(dType);
						authService.checkPermission(user, KLMOperation.Device_Add, res);

						dataStore.createDeviceMeta(device);	

					}
					else {
						int devTypeInt = testDev.getDeviceType();

						KLMDeviceType dType = new KLMDeviceType();
						dType.setInstanceId(devTypeInt);		
						KLMResource res = new KLMDeviceTypeObject(dType);
						authService.checkPermission(user, KLMOperation.Device_Add, res);

						// A type change, meaning not -1 and different from the stored type,
						// requires Device_Add on the new type as well as the old one.
						if (device.getDeviceType() != -1 && device.getDeviceType() != devTypeInt) {
							KLMDeviceType newType = new KLMDeviceType();
							newType.setInstanceId(device.getDeviceType());
							authService.checkPermission(user, KLMOperation.Device_Add, new KLMDeviceTypeObject(newType));
						}
						// The version comes from the stored record plus one; the caller's version
						// is ignored, and the whole caller device is then written.
						KLMDevice devOrig = dataStore.lookupDevice(KLMMachineDeviceUUID, true);
						if(devOrig == null) {
							throw new KLMException("CTGKM0202E", new Object[] { KLMMachineDeviceUUID });
						}
						else {
							int version = devOrig.getVersion();
							device.setVersion(++version);
						}
						debug.trace("klmapi", className, "acceptPendingMachineDevice", "device will be set autopending false and updated");
						dataStore.updateDeviceMeta(KLMMachineDeviceUUID, device);	

					}
					APIUtil.auditResourceMgmtEventSuccess(this, "modify", KLMMachineDeviceUUID);

					return 0;
				}
				else if (relationship != null && relationship.getDevice() != null && relationship.getMachineID() != null) {


					// Relationship form: the device version is the stored version plus one. The
					// machine must be found by its machine ID and text, otherwise CTGKM1408E is
					// thrown.
					DataStoreLocal dataStore = APIUtil.getDataStore();
					KLMDevice dev = relationship.getDevice();	
					KLMDevice devOrig = dataStore.lookupDevice(dev.getDeviceUuid(), true);
					int version = devOrig.getVersion();
					dev.setVersion(++version);
					KLMMachineIdentifier mid = relationship.getMachineID();

					Collection <KLMMachineIdentifier> machineCol = dataStore.lookupMachines (mid.getMachineID(), mid.getMachineText(), -1);						

					if (!(machineCol == null || machineCol.isEmpty())) {
						//machine exist
						int devTypeInt = devOrig.getDeviceType();

						KLMDeviceType dType = new KLMDeviceType();
						dType.setInstanceId(devTypeInt);		
						KLMResource res = new KLMDeviceTypeObject(dType);
						authService.checkPermission(user, KLMOperation.Device_Add, res);
						// As in the device-only form, changing the type requires Device_Add on
						// both the current and the requested type.
						if (dev.getDeviceType() != -1 && dev.getDeviceType() != devTypeInt) {
							KLMDeviceType newType = new KLMDeviceType();
							newType.setInstanceId(dev.getDeviceType());
							authService.checkPermission(user, KLMOperation.Device_Add, new KLMDeviceTypeObject(newType));
						}

						// check the relationship is pending or not. If not return an exception
						boolean tester = dataStore.isRelationshipPending(dev.getDeviceUuid(), mid.getMachineID(), mid.getMachineText());
						// Checked after the permission checks but before any write, so a
						// non-pending relationship leaves both the device and the relationship
						// unchanged.
						if (!tester ) {
							throw new KLMException("CTGKM1425E", new Object[] { dev.getDeviceUuid() }); 
						}						
						
						// The device flag and the relationship acceptance are two separate store
						// writes, made in this order.
						dev.setPending(false);
						dataStore.updateDeviceMeta(dev.getDeviceUuid(), dev);
						dataStore.acceptDevice(dev.getDeviceUuid(), mid.getMachineID(), mid.getMachineText());

						String devTypeStr = null;
						// A family type of -1 skips the type lookup. The machine is updated when
						// the family resolves to a named type or machine text is given.
						if (mid.getFamilyType() != -1) {	
							KLMDeviceType devType = dataStore.lookupDeviceType(mid.getFamilyType());
							if (devType != null) {
								devTypeStr = devType.getName();
							}
						}		
						if (devTypeStr != null || mid.getMachineText() != null) {
							// need to update the machine device accordingly
							dataStore.updateMachine(mid.getUuid(), mid.getMachineText(), null);
						}

						debug.trace("klmapi", className, "acceptPendingMachineDevice", "machine relationship will be accepted ");

						APIUtil.auditResourceMgmtEventSuccess(this, "modify", KLMMachineDeviceUUID);
						
						return 0;
					}
					else {
						throw new KLMException("CTGKM1408E");	
					}

				}
				else if (relationship == null){

					// Null relationship: the id is first tried as a plain device uuid, and lookup
					// exceptions are treated as not found.
					DataStoreLocal dataStore = APIUtil.getDataStore();

					String deviceUUID = null;
					String machineUUID = null; 
					KLMDevice testDev = null;
					
					if (KLMMachineDeviceUUID != null) {
						try {
							testDev = dataStore.lookupDevice(KLMMachineDeviceUUID, true);									
						}
						catch (Exception exc) {
							testDev = null;
						}
					}
					
					if (testDev != null) {
						int devTypeInt = testDev.getDeviceType();

						KLMDeviceType dType = new KLMDeviceType();
						dType.setInstanceId(devTypeInt);		
						KLMResource res = new KLMDeviceTypeObject(dType);
						authService.checkPermission(user, KLMOperation.Device_Add, res);
						
						// A plain device must still be pending to be accepted; otherwise
						// CTGKM1425E is thrown.
						if(testDev.isPending()){
							debug.trace("klmapi", className, "acceptPendingMachineDevice", "device will be set autopending false ");
							testDev.setPending(false);
							int version = testDev.getVersion();
							testDev.setVersion(++version);
							dataStore.updateDeviceMeta(KLMMachineDeviceUUID, testDev);	
						} else {
							throw new KLMException("CTGKM1425E", new Object[] { KLMMachineDeviceUUID }); 
						}
						
					}
					else {
					
						//parse through, get the device and machine UUID
						debug.trace("klmapi", className, "acceptPendingMachineDevice", "mach/Dev UUID: " + KLMMachineDeviceUUID);
					
						// The composite id must split into exactly two '#' tokens. For example,
						// "d1#m7" gives device d1 and machine UUID m7. Any other count leaves both
						// values null for the lookups below.
						StringTokenizer st1 = new StringTokenizer(KLMMachineDeviceUUID, "#");		    	       
						if(st1.countTokens() == 2) {
							deviceUUID =st1.nextToken();
							machineUUID = st1.nextToken();
						}
						// need to to convert machineUUID into machineID
						KLMMachineIdentifier machDev = dataStore.lookupMachine(machineUUID);
						String machID = null;

						if(machDev != null) {
							machID = machDev.getMachineID();
						}
						else {
							throw new KLMException("CTGKM1408E");	
						}

						// check the relationship is pending or not
						boolean tester = dataStore.isRelationshipPending(deviceUUID, machID, null);
						if (!tester ) {
							// return an exception
							throw new KLMException("CTGKM1425E", new Object[] { deviceUUID, machID }); 
						}	
						// check if device is pending. Dev pending does not depend on relationship only
						KLMDevice inDev = null;
						try {
							inDev = dataStore.lookupDevice(deviceUUID, true); 
						}
						catch (Exception exc) {
							inDev = null;						
						}
						int devTypeInt = inDev.getDeviceType();
						KLMDeviceType dType = new KLMDeviceType();
						dType.setInstanceId(devTypeInt);		
						KLMResource res = new KLMDeviceTypeObject(dType);
						authService.checkPermission(user, KLMOperation.Device_Add, res);
					
					
						// The device's own flag is cleared only if it is still pending, by writing
						// a partial device with pending false and version plus one. The
						// relationship is accepted in either case.
						if(inDev != null && inDev.isPending()) {
							KLMDevice updateDev = new KLMDevice();
							updateDev.setPending(false);
							int version = inDev.getVersion();
							updateDev.setVersion(++version);
							dataStore.updateDeviceMeta(deviceUUID, updateDev);
						}
						dataStore.acceptDevice(deviceUUID, machID, null);

						debug.trace("klmapi", className, "acceptPendingMachineDevice", "machine relationship will be accepted ");				
					}
					APIUtil.auditResourceMgmtEventSuccess(this, "modify", KLMMachineDeviceUUID);
					
					return 0;

				}
				else {

					// A relationship object without a device changes nothing, yet it is audited as
					// success and returns 1 instead of 0.
					APIUtil.auditResourceMgmtEventSuccess(this, "modify", KLMMachineDeviceUUID);
					
					return 1;
				}


			}
			finally {
				debug.trace("KLMLOCKS", className, "acceptPendingMachineDevice", "release locks");
				KLMLock.unlock(new KLMLock[] {
					KLMLock.deviceWriteLock, KLMLock.machineWriteLock, KLMLock.backupRestoreReadLock });
			}

		}catch (KLMException e) {
			excpt = e;
			debug.exit("klmapi", className, "acceptPendingMachineDevice", "Error acceptPendingMachineDevice: " + e.getMessage());
			throw e;
		} finally {

			if (excpt != null) {
				debug.trace("klmapi", className, "acceptPendingMachineDevice", excpt);
				// The failure audit for this method is recorded with the action "create".
				APIUtil.auditResourceMgmtEventFailure(this, "create", KLMMachineDeviceUUID, excpt);
			}
			debug.exit("klmapi", className, "acceptPendingMachineDevice");
		}

	}

	/**
	 * Rejects a pending device or relationship. The id is first tried as a device uuid, then the
	 * locks are taken. A matching device must be pending; it is then deleted, along with its DS5K
	 * key group. Otherwise the id is treated as deviceUuid#machineUuid: the device must exist
	 * (CTGKM0202E) and the machine must exist (CTGKM1408E). The relationship is removed, and the
	 * device is also deleted if it is itself still pending.
	 */
	@Override
	public int rejectPendingMachineDevice(KLMUserSession user, String KLMMachineDeviceUUID) throws KLMException {
		debug.entry("klmapi", className, "rejectPendingMachineDevice");
		KLMException excpt = null;
		boolean locksacquired = false;
		try {
			if (KLMMachineDeviceUUID == null) {
				throw new KLMException("CTGKM0560E", new Object[] { "machine device uuid" });
			}		
			DataStoreLocal dataStore = APIUtil.getDataStore();	
			KLMDevice testDev = null;

			if (KLMMachineDeviceUUID != null) {
				try {
					// As in the accept path, lookup exceptions are treated as "not a device uuid",
					// which sends the call to the composite path.
					testDev = dataStore.lookupDevice(KLMMachineDeviceUUID, true);									
				}
				catch (Exception exc) {
					testDev = null;
				}
			}
			debug.trace("KLMLOCKS", className, "rejectPendingMachineDevice", "acquire locks");
			try{
				KLMLock.tryLocks( new KLMLock[] {KLMLock.backupRestoreReadLock, KLMLock.machineWriteLock, KLMLock.deviceWriteLock} );
			} catch (Exception e) {
				debug.trace("KLMLOCKS", className, "rejectPendingMachineDevice", e);
				throw new KLMException("CTGKM3101E");
			}
			locksacquired = true;

			if (testDev == null) {

				//parse through, get the device and machine UUID
				String deviceUUID = null;
				String machineUUID = null; 

				StringTokenizer st1 = new StringTokenizer(KLMMachineDeviceUUID, "#");				

				if(st1.countTokens() == 2) {
					deviceUUID = st1.nextToken();
					machineUUID = st1.nextToken();
				}

				KLMDevice testDev1 = dataStore.lookupDevice(deviceUUID, true);
				if(testDev1 == null) {
					throw new KLMException("CTGKM0202E", new Object[] { deviceUUID });
				}

				int devTypeInt = testDev1.getDeviceType();

				KLMDeviceType dType = new KLMDeviceType();
				dType.setInstanceId(devTypeInt);		
				KLMResource res = new KLMDeviceTypeObject(dType);
				authService.checkPermission(user, KLMOperation.Device_Add, res);
				// need to to convert machineUUID into machineID
				KLMMachineIdentifier machDev = dataStore.lookupMachine(machineUUID);
				String machID = null;
				if(machDev != null) {
					machID = machDev.getMachineID();

					// The first attempt passes machID as the machine ID. Any exception from it,
					// including the CTGKM1425E thrown inside, triggers a second check and removal
					// that pass machID as machine text instead.
					try{

						// check the relationship is pending or not. If not return an exception
						boolean tester = dataStore.isRelationshipPending(deviceUUID, machID, null);
						if (!tester ) {
							throw new KLMException("CTGKM1425E", new Object[] { deviceUUID }); 
						}

						dataStore.removeDevice(deviceUUID, machID, null);
					}catch (Exception exc) {
						// retry with the machine identifier passed as machine text
						boolean tester = dataStore.isRelationshipPending(deviceUUID, null, machID);
						if (!tester ) {
							throw new KLMException("CTGKM1425E", new Object[] { deviceUUID }); 
						}
						dataStore.removeDevice(deviceUUID, null, machID);
					}

					// A device that is itself still pending is deleted after its relationship is
					// removed. Its type is read first so DS5K group cleanup can still run.
					if(testDev1.isPending()){
						KLMDeviceType devTypeTest = APIUtil.getDataStore().lookupDeviceType(testDev1.getDeviceType());
						dataStore.deleteDevice(testDev1.getDeviceUuid());

						if (devTypeTest.getBaseDeviceFamily() == KLMDeviceType.BaseDeviceFamily.DS5K.ordinal()) {
							deleteGroupForDS5K(testDev1);
						}		
					}
				}	
				else {
					throw new KLMException("CTGKM1408E");
				}

				// The success audit names the device uuid, not the composite id that was passed
				// in.
				APIUtil.auditResourceMgmtEventSuccess(this, "delete", testDev1.getDeviceUuid());				
				return 0;

			}

			// Direct device path: Device_Add on the device's type, then the pending check, then
			// deletion.
			int devTypeInt = testDev.getDeviceType();

			KLMDeviceType dType = new KLMDeviceType();
			dType.setInstanceId(devTypeInt);		
			KLMResource res = new KLMDeviceTypeObject(dType);
			authService.checkPermission(user, KLMOperation.Device_Add, res);
			debug.trace("klmapi", className, "rejectPendingMachineDevice", "device will be deleted");

			if(testDev.isPending() == false) {
				throw new KLMException("CTGKM1425E", new Object[] { KLMMachineDeviceUUID });
			}	
			// The type is read before deleteDevice so the family test below still works once the
			// device row is gone.
			KLMDeviceType devTypeTest = APIUtil.getDataStore().lookupDeviceType(testDev.getDeviceType());
			dataStore.deleteDevice(KLMMachineDeviceUUID);

			if (devTypeTest.getBaseDeviceFamily() == KLMDeviceType.BaseDeviceFamily.DS5K.ordinal()) {
				deleteGroupForDS5K(testDev);
			}		

			APIUtil.auditResourceMgmtEventSuccess(this, "delete", KLMMachineDeviceUUID);

			return 0;

		}catch (KLMException e) {

			excpt = e;
			debug.exit("klmapi", className, "rejectPendingMachineDevice", "Error rejectPendingMachineDevice: " + e.getMessage());
			throw e;
		} finally {
			if (locksacquired ) {
				debug.trace("KLMLOCKS", className, "rejectPendingMachineDevice", "release locks");
				KLMLock.unlock(new KLMLock[] {
					KLMLock.deviceWriteLock, KLMLock.machineWriteLock, KLMLock.backupRestoreReadLock });
			}
			if (excpt != null) {

				debug.trace("klmapi", className, "rejectPendingMachineDevice", excpt);
				APIUtil.auditResourceMgmtEventFailure(this, "delete", KLMMachineDeviceUUID, excpt);
			}
			debug.exit("klmapi", className, "rejectPendingMachineDevice");
		}

	}

	/**
	 * Read-only check that takes no locks. With a relationship that has both a device and a
	 * machine, it checks Device_Add on the device's type and asks the store using the machine ID
	 * and text. With a composite id, an unknown device or machine gives false; otherwise the
	 * machine UUID is converted to a machine ID for the store query. Any other input gives false.
	 */
	@Override
	public boolean isMachineDevicePending(KLMUserSession user, KLMMachineDevice relationship, String KLMMachineDeviceUUID) throws KLMException {
		debug.entry("klmapi", className, "isMachineDevicePending");
		DataStoreLocal dataStore = APIUtil.getDataStore();		

		if (relationship != null){	

			KLMMachineIdentifier mid = relationship.getMachineID();
			KLMDevice dev = relationship.getDevice();
			if(dev != null && mid != null){
				String deviceUuid = dev.getDeviceUuid();
				// The machine id is passed as the machine identifier here.
				String machineID = mid.getMachineID();
				String machineText = mid.getMachineText();			
				KLMDevice testDev = dataStore.lookupDevice(deviceUuid, true);
				
				int devTypeInt = testDev.getDeviceType();
				KLMDeviceType dType = new KLMDeviceType();
				dType.setInstanceId(devTypeInt);		
				KLMResource res = new KLMDeviceTypeObject(dType);
				authService.checkPermission(user, KLMOperation.Device_Add, res);		
				debug.exit("klmapi", className, "isMachineDevicePending");
				return dataStore.isRelationshipPending(deviceUuid, machineID, machineText);

			}
			else{
				debug.exit("klmapi", className, "isMachineDevicePending");
				return false;
			}
		}
		else{
			if (KLMMachineDeviceUUID != null) {

				// split the composite UUID deviceUuid#machineUuid
				String deviceUUID = null;
				String machineID = null; 
				StringTokenizer st1 = new StringTokenizer(KLMMachineDeviceUUID, "#");				

				if(st1.countTokens() == 2) {
					deviceUUID = st1.nextToken();
					machineID = st1.nextToken();
				}		

				// Both parts are present only when the id split into exactly two tokens.
				if (deviceUUID != null && machineID != null) {

					KLMDevice testDev = dataStore.lookupDevice(deviceUUID, true);
					if(testDev == null){
						debug.exit("klmapi", className, "isMachineDevicePending");
						return false;
					}
					int devTypeInt = testDev.getDeviceType();
					KLMDeviceType dType = new KLMDeviceType();
					dType.setInstanceId(devTypeInt);		
					KLMResource res = new KLMDeviceTypeObject(dType);
					authService.checkPermission(user, KLMOperation.Device_Add, res);		

					// need to convert machineUUID into machineID
					KLMMachineIdentifier machDev = dataStore.lookupMachine(machineID);
					if (machDev == null) {
						debug.exit("klmapi", className, "isMachineDevicePending");
						return false;
					}
					debug.exit("klmapi", className, "isMachineDevicePending");
					return dataStore.isRelationshipPending(deviceUUID, machDev.getMachineID(), null);

				}
				else {
					// When the id does not split into two parts, the result is false; it is
					// reached after a permission check if a device is found.
					KLMDevice testDev = dataStore.lookupDevice(deviceUUID, true);
					if(testDev == null){
						return false;
					}									
					int devTypeInt = testDev.getDeviceType();
					KLMDeviceType dType = new KLMDeviceType();
					dType.setInstanceId(devTypeInt);		
					KLMResource res = new KLMDeviceTypeObject(dType);
					authService.checkPermission(user, KLMOperation.Device_Add, res);		

					debug.exit("klmapi", className, "isMachineDevicePending");
					return false;
				}

			}// end if KLMMachineDeviceUUID != null
			else {

				debug.exit("klmapi", className, "isMachineDevicePending");
				return false;	
			}
		}
	}

	/**
	 * Never returns null. An unknown name fails with CTGKM3020E, so callers may use the result
	 * directly.
	 */
	public KLMDeviceType lookupDeviceType(String deviceTypeName) throws KLMException {
		DataStoreLocal dataStore = APIUtil.getDataStore();
		KLMDeviceType klmDeviceType = dataStore.lookupDeviceType(deviceTypeName);
		if (klmDeviceType == null) {
			throw new KLMException("CTGKM3020E", new Object[] { deviceTypeName });
		}
		return klmDeviceType;
	}

	/**
	 * Lookup by numeric instance id; it never returns null and fails with CTGKM3088E for an
	 * unknown id.
	 */
	public KLMDeviceType lookupDeviceType(int deviceType) throws KLMException {
		DataStoreLocal dataStore = APIUtil.getDataStore();
		KLMDeviceType klmDeviceType = dataStore.lookupDeviceType(deviceType);
		if (klmDeviceType == null) {
			throw new KLMException("CTGKM3088E", new Object[] { Integer.valueOf(deviceType) });
		}
		return klmDeviceType;
	}

	
	/**
	 * Deletes the KEY-type group whose name equals the device's symmetric alias and whose device
	 * type matches. Nothing happens if no such group exists. deleteGroup is called repeatedly, and
	 * each returned batch may contain deleted KLMKey entries. For each key, the certificate
	 * metadata is deleted if a certificate with the same alias exists, then the key material is
	 * removed, and the certificate material is removed when a certificate was found. Data store
	 * errors are audited against the group uuid and rethrown or mapped to CTGKM0436E or
	 * CTGKM0437E.
	 */
	private void deleteGroupForDS5K(KLMDevice device) throws KLMException {
		debug.entry("klmapi", className, "deleteGroupForDS5K(KLMDevice)");

		KLMGroup search = new KLMGroup(); 
		KLMGroup group = null;
		search.setType(KLMGroup.GROUP_TYPE.KEY.getGroupType());
		search.setGroupName(device.getSymAlias());
		search.setDeviceType(device.getDeviceType());

		Collection<KLMGroup> temp = APIUtil.getDataStore().searchGroups(search, true);
		if (temp != null && !temp.isEmpty()) {
			Iterator it = temp.iterator();
			// Only the first matching group is deleted.
			group = (KLMGroup)it.next();
			debug.trace("klmapi", className, "deleteGroupForDS5K", "Find the group " + group.getGroupName());


			String groupUuid = group.getUuid();
			Collection result = null;
			// The loop ends only when deleteGroup returns null; an empty but non-null collection
			// causes another call.
			do {
				try {
					result = APIUtil.getDataStore().deleteGroup(groupUuid);
					debug.trace("klmapi", className, "deleteGroupForDS5K", "group uuid " + groupUuid + ", device sym alias " + device.getSymAlias() + ", device type" + device.getDeviceType());				
				} catch (KeyAttachedToDeviceException ex) {
					debug.trace("klmapi", className, "deleteGroupForDS5K", ex);
					APIUtil.auditResourceMgmtEventFailure(this, "delete", groupUuid, ex);
					throw ex;
				} catch (GroupDeleteException ex) {
					debug.trace("klmapi", className, "deleteGroupForDS5K", ex);
					APIUtil.auditResourceMgmtEventFailure(this, "delete", groupUuid, ex);
					KLMException ex2 = new KLMException("CTGKM0436E");
					throw ex2;
				} catch (EntityDeleteException ex) {
					debug.trace("klmapi", className, "deleteGroupForDS5K", ex);
					APIUtil.auditResourceMgmtEventFailure(this, "delete", groupUuid, ex);
					KLMException ex2 = new KLMException("CTGKM0437E");
					throw ex2;
				} catch (TklmDataStoreException ex) {
					debug.trace("klmapi", className, "deleteGroupForDS5K", ex);
					APIUtil.auditResourceMgmtEventFailure(this, "delete", groupUuid, ex);
					throw ex;
				}						

				if (null != result && result.size() > 0) {
					debug.trace("klmapi", className, "deleteGroupForDS5K", "deleted one or more entries in the group");
					Iterator iter = result.iterator();
					KLMKeyStore store = null;
					while (iter.hasNext()) {
						Object entry = iter.next();
						if (entry instanceof KLMKey) {
							KLMKey deletedKey = (KLMKey) entry;																	
							debug.trace("klmapi", className, "deleteGroupForDS5K", "deleted KLMKey=" + deletedKey);						

							// The key store is looked up again only when a key's store name
							// differs from the previous one, ignoring case, so consecutive keys
							// from the same store share one lookup.
							if (null == store) {							
								KLMKeyStore klmStore = new KLMKeyStore();
								klmStore.setKeyStoreName(deletedKey.getKeyStoreName());
								store = APIUtil.getKeyStore(APIUtil.getDataStore(), klmStore); 
							} 
							else {							
								if (!store.getKeyStoreName().equalsIgnoreCase(deletedKey.getKeyStoreName())) {								
									KLMKeyStore klmStore = new KLMKeyStore();
									klmStore.setKeyStoreName(deletedKey.getKeyStoreName());
									store = APIUtil.getKeyStore(APIUtil.getDataStore(), klmStore);
								}							
							}
							debug.trace("klmapi", className, "deleteGroupForDS5K", "key store is " + store);
							KLMCertificate klmCert = APIUtil.getDataStore().lookupCertificateByAlias(deletedKey.getAlias(), 
									deletedKey.getKeyStoreName());
							if (null != klmCert) {
								debug.trace("klmapi", className, "deleteGroupForDS5K", "this entry has certificate chain");
								// Errors while deleting the certificate metadata are traced and
								// ignored, so key removal still goes ahead.
								try {
									APIUtil.getDataStore().deleteCertificateMeta(deletedKey.getAlias(), 
											deletedKey.getKeyStoreName());
								} catch (KLMException ex) {
									debug.trace("klmapi", className, "deleteGroupForDS5K", ex);
								}							
							} else {
								debug.trace("klmapi", className, "deleteGroupForDS5K", "this entry does not have certificate chain");
							}												
							if (null != entry) {
								debug.trace("klmapi", className, "deleteGroupForDS5K", "delete key");																																
								APIUtil.getDataStore().removeKeyMaterial(deletedKey.getUUID());															
							} 
							if (null != klmCert) {
								debug.trace("klmapi", className, "deleteGroupForDS5K", "delete certificate");
								APIUtil.getDataStore().removeCertificateMaterial(deletedKey.getUUID());							
							}
						} 
					}
				} 
			} while (null != result);		

			debug.trace("klmapi", className, "deleteGroupForDS5K", "deleted the key group UUID :" + groupUuid); 		
			APIUtil.auditResourceMgmtEventSuccess(this, "delete", "deleted the key group UUID :" + groupUuid);
		}

		debug.exit("klmapi", className, "deleteGroupForDS5K(KLMDevice)");
	}

	/**
	 * DS5K device text may be at most 96 characters; for example, 96 passes and 97 fails with
	 * CTGKM1701E. The type lookup throws for an unknown type before any length check, and other
	 * families accept any length here.
	 */
	private void validateDeviceTextForDS5k(KLMDevice device, String devText) throws KLMException {
		KLMDeviceType oDevType = lookupDeviceType(device.getDeviceType());
		if (null != device && null != oDevType) {
			if (oDevType.getBaseDeviceFamily() == KLMDeviceType.BaseDeviceFamily.DS5K.ordinal()) {
				if (devText.length()> 96) {
					throw new KLMException("CTGKM1701E");
				}
			}
		}
	}

}
