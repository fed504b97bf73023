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
	 * @param pMachineType The machine ID being added
	 * 
	 * @throws KLMException
	 */
	public void addMachine(KLMUserSession pUser, String pMachineType, String pMachineName, String pAgentUUID)
	                throws KLMException {
		// Machines are keyed by type, name and agent UUID together; the same triple is used to
		// update and delete.
		spi.addMachine(pUser, pMachineType, pMachineName, pAgentUUID);
	}

	/**
	 * Update a machine
	 * 
	 * @param pMachineType The machine ID being updated  
	 * @param pMachineName The machine text being updated  
	 * @param pAgentUUID The family type of the machine
	 * 
	 * @throws KLMException
	 */
	public void updateMachine(KLMUserSession pUser, String pMachineType, String pMachineName, String pAgentUUID)
	                throws KLMException {
		spi.updateMachine(pUser, pMachineType, pMachineName, pAgentUUID);
	}
	
	/*
	 * Delete a machine
	 * 
	 * @param pMachineUuid The machine UUID being deleted
	 * 
	 * @throws KLMException
	 */
	public void deleteMachine(KLMUserSession pUser, String pMachineUuid, String pMachineName, String pAgentUUID)
			                          throws KLMException {
		// The first argument is passed as the machine's UUID here, whereas add and update pass the
		// machine type in that position.
		spi.deleteMachine(pUser, pMachineUuid, pMachineName, pAgentUUID);
	}

	/*
	 * List the machines registered
	 * 
	 * @return A collection of the machine IDs
	 * 
	 * @throws KLMException
	 */
	public Collection<KLMMachineIdentifier> listMachines(KLMUserSession pUser, String pMachineType)
			                   throws KLMException {
		return spi.listMachines(pUser, pMachineType);
	}

	public Collection<KLMMachineIdentifier> listMachinesAffinities(KLMUserSession pUser, String pDeviceUuid)
	                throws KLMException {
		return spi.listMachinesAffinities(pUser, pDeviceUuid);
	}
	
	public Collection<KLMMachineIdentifier> listMachinesAffinities(KLMUserSession pUser, String pDeviceUuid, int pOffset, int pCount,
			                 String pSortCol, Map<String, String> pFilters, boolean pGetCount, CountHolder pCntHolder) throws KLMException {
		// Paging, sorting and filter values go to the provider unchanged. The count is written
		// into the holder only when pGetCount requests it.
		return spi.listMachinesAffinities(pUser, pDeviceUuid, pOffset, pCount, pSortCol, pFilters, pGetCount, pCntHolder);
	}

	public Collection<KLMDevice> listDevices(KLMUserSession pUser, String pMachineType, String pMachineName)
	                  throws KLMException {
		return spi.listDevices(pUser, pMachineType, pMachineName);
	}

	public void addDevice(KLMUserSession pUser, String pDeviceUuid, String pMachineType, String pMachineName,
			                           boolean pSetAsDefault) throws KLMException {
		// This overload has no pending-acceptance flag; the provider supplies its own default.
		spi.addDevice(pUser, pDeviceUuid, pMachineType, pMachineName, pSetAsDefault);
	}

	public void addDevice(KLMUserSession pUser, String pDeviceUuid, String pMachineType, String pMachineName,
			boolean pSetAsDefault, boolean pAcceptPending) throws KLMException 
	{
		    spi.addDevice(pUser, pDeviceUuid, pMachineType, pMachineName,
				        pSetAsDefault, pAcceptPending);
	}

	public void removeDevice(KLMUserSession pUser, String pMachineIdent, String pMachineType, String pMachineName)
	                throws KLMException {
		// The first argument identifies the device relationship by its machine identifier, not the
		// device UUID used in addDevice.
		spi.removeDevice(pUser, pMachineIdent, pMachineType, pMachineName);
	}

    public boolean isMachineAffinity(KLMUserSession pUser, String pMachineIdent, String pMachineType, String pMachineName) 
    		                                                 throws KLMException {
        return spi.isMachineAffinity(pUser, pMachineIdent, pMachineType, pMachineName);
    }
    
    public boolean isRelationshipPending(KLMUserSession pUser, String pMachineIdent, String pMachineType, String pMachineName)
                                          throws KLMException 
    {
        return spi.isRelationshipPending(pUser, pMachineIdent, pMachineType, pMachineName);
    }

    public Collection<KLMDevice> listDevices(KLMUserSession pUser, String pMachineType, String pMachineName,
    		                               int pOffset, int pCount) throws KLMException 	{
		// Offset and count are not range-checked here; negative values reach the provider.
		return spi.listDevices(pUser, pMachineType, pMachineName, pOffset, pCount);
	}

	public Collection<KLMMachineIdentifier> listMachines(KLMUserSession pUser, String pMachineType,
			                                 int pOffset, int pCount) throws KLMException {
		return spi.listMachines(pUser, pMachineType, pOffset, pCount);
	}
	
	public Collection<KLMMachineIdentifier> listMachines(KLMUserSession pUser, String pMachineType,
            int pOffset, int pCount, String pSortCol, Map<String, String> pFilters, boolean pNeedCount, CountHolder cnt) 
    		                                                   throws KLMException 
	{
        // cnt is an out parameter filled by the provider when pNeedCount is true, so callers read
        // it after the call.
        return spi.listMachines(pUser, pMachineType, pOffset, pCount, pSortCol, pFilters, pNeedCount, cnt);
    }
}
