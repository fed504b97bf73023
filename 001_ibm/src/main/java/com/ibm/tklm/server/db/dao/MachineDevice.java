/*
 * Data-access facade for the device-to-machine association table. Batch create and delete go item
 * by item through MachineDeviceFactory, while the lookup and the three searches delegate to
 * MachineDeviceSearch. Two static helpers convert between java.util.Date and java.sql.Timestamp
 * and pass null through unchanged. Instances hold no state besides the debug handle.
 */
package com.ibm.tklm.server.db.dao;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.KLMMachineDevice;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;

public class MachineDevice {
	/**
	 * Values stored in the PENDINGAUTO column.
	 */
	public static final  int PENDING_AUTO_ON = 1;
	public static final int PENDING_AUTO_OFF = 0;
	// Device Machine
	public static final String TABLE_NAME = "KMT_MACHINE_DEVICE";
	public static final String COLUMN_DEVICEID = "DEVICEID";
	public static final String COLUMN_MACHINEID = "MACHINEID";
	public static final String COLUMN_PENDINGAUTO = "PENDINGAUTO";
	public static final String COLUMN_PENDINGDATE = "PENDING_DATE";
	public static final String COLUMN_VERSION = "VERSION";
	
	private static final String CLASS_NAME = MachineDevice.class.getName();
	
	private final KMSDebug debug = KMSDebug.getDebug();
	
	public MachineDevice() {
	}

	/**
	 * Each association is created separately, in iteration order. The returned list holds the
	 * objects returned by the factory, in the same order. An exception on one item stops the loop,
	 * and items created before it are not undone here.
	 */
	public Collection<KLMMachineDevice> create(Collection<KLMMachineDevice> deviceMachines)
			throws TklmDataStoreException {
		String methodName = "create(MachineDevice)";

		debug.entry("klmapi", CLASS_NAME, methodName, new Object[]{deviceMachines});
		
		// Presized to the input size; a null collection throws NullPointerException here.
		Collection<KLMMachineDevice> newDeviceMachines = new ArrayList<KLMMachineDevice>(deviceMachines.size());
		
		Iterator<KLMMachineDevice> iter = deviceMachines.iterator();
		while (iter.hasNext()) {
			KLMMachineDevice deviceMachine = iter.next();
			KLMMachineDevice newDeviceMachine = MachineDeviceFactory.getInstance().create(deviceMachine);
			newDeviceMachines.add(newDeviceMachine);
		}

		debug.exit("klmapi", CLASS_NAME, methodName, newDeviceMachines);
		return newDeviceMachines;
	}
	/**
	 * Returns the sum of the counts the factory reports for each item. For example, three
	 * associations each deleting one row return 3; an empty collection returns 0.
	 */
	public int delete(Collection<KLMMachineDevice> deviceMachines)
	throws TklmDataStoreException {
		String methodName = "delete(MachineDevice)";
		
		debug.entry("klmapi", CLASS_NAME, methodName, new Object[]{deviceMachines});
		int count = 0;
		
		MachineDeviceFactory deviceMachineFactory = MachineDeviceFactory.getInstance();
		Iterator<KLMMachineDevice> iter = deviceMachines.iterator();
		while (iter.hasNext()) {
			KLMMachineDevice deviceMachine = iter.next();
			count += deviceMachineFactory.delete(deviceMachine);
		}

		debug.exit("klmapi", CLASS_NAME, methodName, new Object[] { count });
		return count;
	}	
	/**
	 * Looks up the single association for this device and machine pair through
	 * MachineDeviceSearch.
	 */
	public KLMMachineDevice lookup(String deviceId, String machineId)
				throws TklmDataStoreException {
		String methodName = "lookup(deviceId, machineId)";
		
		debug.entry("klmapi", CLASS_NAME, methodName, new Object[]{deviceId, machineId});

		MachineDeviceSearch search = MachineDeviceSearch.getInstance();

		KLMMachineDevice DeviceMachine = search.lookup(deviceId, machineId);
		debug.exit("klmapi", CLASS_NAME, methodName, DeviceMachine);
		return DeviceMachine;
	}


	/**
	 * Returns the associations for one device, as found by MachineDeviceSearch.
	 */
	public Collection<KLMMachineDevice> searchByDeviceId(String deviceUUID) 
		throws TklmDataStoreException {

		String methodName = "searchByDeviceId()";
		debug.entry("klmapi", CLASS_NAME, methodName, new Object[]{deviceUUID});

		MachineDeviceSearch search = MachineDeviceSearch.getInstance();
		Collection<KLMMachineDevice> machines = search.searchByDeviceId(deviceUUID);
		
		debug.exit("klmapi", CLASS_NAME, methodName, machines);
		return machines;
	}
	/**
	 * Returns the associations for one machine, as found by MachineDeviceSearch.
	 */
	public Collection<KLMMachineDevice> searchByMachineId(String macUUID) 
	throws TklmDataStoreException {
		
		String methodName = "searchByMachineId()";
		debug.entry("klmapi", CLASS_NAME, methodName, new Object[]{macUUID});
		
		MachineDeviceSearch search = MachineDeviceSearch.getInstance();
		Collection<KLMMachineDevice> devices = search.searchByMachineId(macUUID);
		
		debug.exit("klmapi", CLASS_NAME, methodName, devices);
		return devices;
	}

	/**
	 * Delegates to MachineDeviceSearch.searchByPending with the flag unchanged.
	 */
	public Collection<KLMMachineDevice> searchByPending(boolean pending) 
	throws TklmDataStoreException {
		
		String methodName = "searchByMachineId()";
		debug.entry("klmapi", CLASS_NAME, methodName, new Object[]{pending});
		
		MachineDeviceSearch search = MachineDeviceSearch.getInstance();
		Collection<KLMMachineDevice> devices = search.searchByPending(pending);
		
		debug.exit("klmapi", CLASS_NAME, methodName, devices);
		return devices;
	}
	/**
	 * Returns null for a null date; otherwise returns a Timestamp with the same millisecond value.
	 */
	protected static Timestamp convertToTimestamp(Date date) {
		String methodName = "convertToTimeStamp (Date)";

		KMSDebug debug = KMSDebug.getDebug();
		debug.entry("klmapi", CLASS_NAME, methodName, new Object[] {date});
		
		Timestamp ts = null;
		
		if ( date != null)
			ts = new Timestamp(date.getTime());
		
		// The null check keeps toString from being called on a null Timestamp.
		debug.exit("klmapi", CLASS_NAME, methodName, date == null ? null : ts.toString());
		return ts;
	}
	/**
	 * Returns null for null. Otherwise the result keeps the millisecond value, and any
	 * sub-millisecond nanoseconds in the Timestamp are lost.
	 */
	protected static Date convertToDate(Timestamp ts) {
		String methodName = "convertToDate (Timestamp)";

		KMSDebug debug = KMSDebug.getDebug();
		debug.entry("klmapi", CLASS_NAME, methodName, new Object[] {ts});
		 
		Date date = null;
		
		if ( ts != null) {			
			date = new Date(ts.getTime());
		}

		debug.exit("klmapi", CLASS_NAME, methodName, date == null ? null : date.toString());
		return date;
	}	
}
