package com.ibm.tklm.server.api;

import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMDevice;
import com.ibm.tklm.common.vobjects.KLMMachineIdentifier;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.server.api.rest.CountHolder;
import com.ibm.tklm.server.api.spi.MachineIdentityServiceSpi;

import java.util.Collection;
import java.util.Map;

/*
 * A service class for machine identities and their device affinities
 */
public class MachineIdentityService implements KLMService {
	/**
	 * Package-private construction; every method delegates to this provider without checking
	 * arguments.
	 */
	private MachineIdentityServiceSpi spi;

	MachineIdentityService(MachineIdentityServiceSpi spi) {
		this.spi = spi;
	}

	/*
	 * Add a machine
	 * 
	 * @param machineID The machine ID being added
	 * 
	 * @throws KLMException
	 */
	public void addMachine(KLMUserSession user, String machineID, String machineText, String familyType)
	                throws KLMException {
		// Machines are added by machine ID, machine text and family type; update takes the
		// machine UUID in place of the ID.
		spi.addMachine(user, machineID, machineText, familyType);
	}

	/**
	 * Update a machine
	 * 
	 * @param machineUuid The UUID of the machine being updated  
	 * @param machineText The machine text being updated  
	 * @param familyType The family type of the machine
	 * 
	 * @throws KLMException
	 */
	public void updateMachine(KLMUserSession user, String machineUuid, String machineText, String familyType)
	                throws KLMException {
		spi.updateMachine(user, machineUuid, machineText, familyType);
	}
	
	/*
	 * Delete a machine
	 * 
	 * @param machineUuid The machine UUID being deleted
	 * 
	 * @throws KLMException
	 */
	public void deleteMachine(KLMUserSession user, String machineUuid, String machineID, String machineText)
			                          throws KLMException {
		// The first argument is passed as the machine's UUID here, whereas add passes the machine
		// ID in that position.
		spi.deleteMachine(user, machineUuid, machineID, machineText);
	}

	/*
	 * List the machines registered
	 * 
	 * @return A collection of the machine IDs
	 * 
	 * @throws KLMException
	 */
	public Collection<KLMMachineIdentifier> listMachines(KLMUserSession user, String familyType)
			                   throws KLMException {
		return spi.listMachines(user, familyType);
	}

	public Collection<KLMMachineIdentifier> listMachinesAffinities(KLMUserSession pUser, String pDeviceUuid)
	                throws KLMException {
		return spi.listMachinesAffinities(pUser, pDeviceUuid);
	}
	
	public Collection<KLMMachineIdentifier> listMachinesAffinities(KLMUserSession user, String deviceUuid, int offset, int count,
			                 String sortCol, Map<String, String> filters, boolean needCount, CountHolder cntHolder) throws KLMException {
		// Paging, sorting and filter values go to the provider unchanged. The count is written
		// into the holder only when needCount requests it.
		return spi.listMachinesAffinities(user, deviceUuid, offset, count, sortCol, filters, needCount, cntHolder);
	}

	public Collection<KLMDevice> listDevices(KLMUserSession user, String machineID, String machineText)
	                  throws KLMException {
		return spi.listDevices(user, machineID, machineText);
	}

	public void addDevice(KLMUserSession user, String deviceUuid, String machineID, String machineText,
			                           boolean pendingAuto) throws KLMException {
		// This overload has no pending-acceptance flag; the provider supplies its own default.
		spi.addDevice(user, deviceUuid, machineID, machineText, pendingAuto);
	}

	public void addDevice(KLMUserSession user, String deviceUuid, String machineID, String machineText,
			boolean pendingAuto, boolean acceptPendingDevices) throws KLMException 
	{
		    spi.addDevice(user, deviceUuid, machineID, machineText,
				        pendingAuto, acceptPendingDevices);
	}

	public void removeDevice(KLMUserSession user, String deviceUuid, String machineID, String machineText)
	                throws KLMException {
		// The first argument is the device UUID, as in addDevice.
		spi.removeDevice(user, deviceUuid, machineID, machineText);
	}

    public boolean isMachineAffinity(KLMUserSession user, String deviceUuid, String machineID, String machineText) 
    		                                                 throws KLMException {
        return spi.isMachineAffinity(user, deviceUuid, machineID, machineText);
    }
    
    public boolean isRelationshipPending(KLMUserSession user, String deviceUuid, String machineID, String machineText)
                                          throws KLMException 
    {
        return spi.isRelationshipPending(user, deviceUuid, machineID, machineText);
    }

    public Collection<KLMDevice> listDevices(KLMUserSession user, String machineID, String machineText,
    		                               int offset, int count) throws KLMException 	{
		// Offset and count are not range-checked here; negative values reach the provider.
		return spi.listDevices(user, machineID, machineText, offset, count);
	}

	public Collection<KLMMachineIdentifier> listMachines(KLMUserSession user, String familyType,
			                                 int offset, int count) throws KLMException {
		return spi.listMachines(user, familyType, offset, count);
	}
	
	public Collection<KLMMachineIdentifier> listMachines(KLMUserSession user, String familyType,
            int offset, int count, String sortCol, Map<String, String> filters, boolean needCount, CountHolder cntHolder) 
    		                                                   throws KLMException 
	{
        // cntHolder is an out parameter filled by the provider when needCount is true, so callers
        // read it after the call.
        return spi.listMachines(user, familyType, offset, count, sortCol, filters, needCount, cntHolder);
    }
}
