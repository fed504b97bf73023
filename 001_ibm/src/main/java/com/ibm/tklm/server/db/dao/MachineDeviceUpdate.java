/*
 * Applies changes to one existing KMT_MACHINE_DEVICE row, found by machine id and device id and
 * guarded by a version check. update validates its arguments and reads the current row through
 * MachineDeviceSearch.lookup. It rejects a request whose version is older than the stored one,
 * builds the new values in detectChanges and runs one Update filtered on both ids. Only the
 * pending flag and the pending date are written, and the object comes from getInstance.
 */
package com.ibm.tklm.server.db.dao;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.ConcurrentUpdateException;
import com.ibm.tklm.common.exception.db.dao.InvalidVersionException;
import com.ibm.tklm.common.exception.db.dao.ObjectDoesNotExistException;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.KLMMachineDevice;
import com.ibm.tklm.server.db.dao.jdbc.NamedParameters;
import com.ibm.tklm.server.db.dao.jdbc.Update;

public class MachineDeviceUpdate {
	private static final String CLASS_NAME = MachineDeviceUpdate.class.getName();
	private final KMSDebug debug = KMSDebug.getDebug();

	private static MachineDeviceUpdate theInstance = null;
	private MachineDeviceUpdate() {
		super();
	}

	public static MachineDeviceUpdate getInstance() {
		if (theInstance == null) {
			theInstance = new MachineDeviceUpdate();
		}
		return theInstance;
	}


	public void update(String machineUuid, String deviceUuid, KLMMachineDevice changes) throws TklmDataStoreException
	{
		String methodName = "update(uuid, KLMMachineDevice)";
		// A null in any of the three arguments turns the call into a no-op that returns without an
		// exception.
		if (changes == null || machineUuid == null || deviceUuid == null)
		{
			debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[] { "Null parameters" });

			debug.exit("klmstoreapi", CLASS_NAME, methodName);
			return;
		}
		else
		{
			debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[] { machineUuid, deviceUuid, changes.toString() });
		}
		int versionInUpdateRequest = changes.getVersion();
		// A negative version fails with InvalidVersionException, which carries that value, before
		// the store is read.
		if (versionInUpdateRequest < 0)
		{
			InvalidVersionException ive = new InvalidVersionException();

			ive.setVersion(versionInUpdateRequest);
			throw ive;
		}

		// read the current machine from back-end store
		KLMMachineDevice currentMachine = lookupMachineDeviceForUpdate(machineUuid, deviceUuid);
		// If no row exists for the pair, ObjectDoesNotExistException is thrown with type DEVICE
		// and the device id.
		if (currentMachine == null)
		{
			ObjectDoesNotExistException odnee = new ObjectDoesNotExistException();
			odnee.setObjectType(TklmDataStoreException.OBJECT_TYPE.DEVICE);
			odnee.setObjectUUID(deviceUuid);
			throw odnee;


		}

		int versionInStore = currentMachine.getVersion();
		// The request passes when its version is equal to or higher than the stored one. For
		// example, with stored version 3, a request with version 2 throws
		// ConcurrentUpdateException, while version 3 or 4 goes ahead.
		if (versionInStore > versionInUpdateRequest)
		{
			ConcurrentUpdateException cue = new ConcurrentUpdateException();

			cue.setVersionInStore(versionInStore);
			cue.setVersionInUpdateRequest(versionInUpdateRequest);
			throw cue;
		}

		// Filtering on both ids means that only the row for this device and machine pair is
		// updated.
		NamedParameters filterParams = new NamedParameters();
		filterParams.addParam("DEVICEID", deviceUuid);
		filterParams.addParam("MACHINEID", machineUuid);

		NamedParameters updateParams = detectChanges(changes);

		Update update = new Update();
		// Only the columns returned by detectChanges are set; VERSION is not among them.
		update.execute("KMT_MACHINE_DEVICE", "", updateParams, filterParams);

		debug.exit("klmstoreapi", CLASS_NAME, methodName);

	}


	private KLMMachineDevice lookupMachineDeviceForUpdate(String machineId, String deviceId) throws TklmDataStoreException
	{
		MachineDeviceSearch search = MachineDeviceSearch.getInstance();

		return search.lookup(machineId, deviceId);
	}

	/**
	 * A null pending date is skipped, so it leaves the stored date unchanged instead of clearing
	 * it. PENDINGAUTO is always written, so a flag left false in changes stores 0. changes is
	 * non-null here because update returns early on null.
	 */
	private NamedParameters detectChanges(KLMMachineDevice changes) throws TklmDataStoreException
	{
		String methodName = "detectChanges(KLMMachineDevice)";
		debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[] { changes != null ? changes.toString() : null });

		NamedParameters np  = new NamedParameters();

		if (changes.getPendingDate() != null)
		{
			np.addParam("PENDING_DATE", MachineDevice.convertToTimestamp(changes.getPendingDate()));
		}
		np.addParam("PENDINGAUTO", changes.isPending() ? 1 : 0);

		debug.exit("klmstoreapi", CLASS_NAME, methodName);

		return np;
	}
}
