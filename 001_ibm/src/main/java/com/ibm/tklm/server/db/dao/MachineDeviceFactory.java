/*
 * Writes and removes rows of KMT_MACHINE_DEVICE, each linking one device to one machine. create
 * turns a KLMMachineDevice into named column values through getNamedParametersMap and hands them
 * to an Insert. delete builds a DEVICEID plus MACHINEID filter for Delete.deleteByANDFilter and
 * returns the number of rows removed. Callers get the object through getInstance, which builds one
 * factory on first use and keeps it in a static field.
 */
package com.ibm.tklm.server.db.dao;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.KLMMachineDevice;
import com.ibm.tklm.server.db.dao.jdbc.Delete;
import com.ibm.tklm.server.db.dao.jdbc.Insert;
import com.ibm.tklm.server.db.dao.jdbc.NamedParameters;

public class MachineDeviceFactory {

	private final KMSDebug debug = KMSDebug.getDebug();
	private static final String CLASS_NAME = MachineDeviceFactory.class.getName();

	/**
	 * Holds the instance returned by getInstance; it stays null until the first call.
	 */
	private static MachineDeviceFactory factory = null;	

	public static MachineDeviceFactory getInstance(){

		if(factory == null){
			factory = new MachineDeviceFactory();
		}
		return factory;
	}
	public KLMMachineDevice create(KLMMachineDevice deviceMachine) throws TklmDataStoreException {
		String methodName = "create(KLMMachineDevice)";
		debug.entry("klmapi", CLASS_NAME, methodName, new Object[] { deviceMachine });

		// A null argument returns null without touching the table, so callers must check the
		// result instead of expecting an exception.
		if(deviceMachine == null){
			debug.exit("klmapi", CLASS_NAME, methodName,"Null Usage Relation");
			return null;
		}

		Insert insert = new Insert();

		NamedParameters params = getNamedParametersMap(deviceMachine);
		insert.execute("KMT_MACHINE_DEVICE", "", params);

		debug.exit("klmapi", CLASS_NAME, methodName);
		// Returns the same object that was passed in; nothing is read back from the table into it.
		return deviceMachine;
	}

	public int delete(KLMMachineDevice deviceMachine) throws TklmDataStoreException {
		String methodName = "delete(deviceId, machineId)";
		debug.entry("klmapi", CLASS_NAME, methodName, new Object[] {
				deviceMachine.getDevice().getDeviceUuid(), 
				deviceMachine.getMachineID().getMachineID() });

		Delete delete = new Delete();
		NamedParameters namedParams = new NamedParameters();
		

		// Both key columns go into one AND filter, so only the row for this exact device and
		// machine pair matches; the count is 0 when no row has that pair.
		namedParams.addParam("DEVICEID", deviceMachine.getDevice().getDeviceUuid());
		namedParams.addParam("MACHINEID", deviceMachine.getMachineID().getUuid());

		int count = delete.deleteByANDFilter("KMT_MACHINE_DEVICE", "", namedParams);

		debug.exit("klmapi", CLASS_NAME, methodName, new Object[] { count });
		return count;
	}

	/**
	 * These column names must match the ones processResultSet in MachineDeviceSearch reads back.
	 */
	private NamedParameters getNamedParametersMap(KLMMachineDevice deviceMachine){
		String methodName = "getNamedParametersMap (MachineDevice)";	
		debug.entry("klmapi", CLASS_NAME, methodName, new Object[] { deviceMachine });

		NamedParameters np = new NamedParameters();
		np.addParam("DEVICEID", deviceMachine.getDevice().getDeviceUuid());
		np.addParam("MACHINEID", deviceMachine.getMachineID().getUuid());
		// The date goes through MachineDevice.convertToTimestamp, the counterpart of the
		// convertToDate call used when rows are read.
		np.addParam("PENDING_DATE", MachineDevice.convertToTimestamp(deviceMachine.getPendingDate()));
		// The pending flag is stored as an integer: true becomes 1 and false becomes 0, and the
		// search side treats only 1 as pending.
		np.addParam("PENDINGAUTO", deviceMachine.isPending() ? 1 : 0);
		np.addParam("VERSION", deviceMachine.getVersion());
		
		debug.exit("klmapi", CLASS_NAME, methodName, np.toString());
		return np;

	}
}
