package com.ibm.tklm.server.mbeans;

import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMDevice;
import com.ibm.tklm.common.vobjects.KLMMachineIdentifier;

import java.util.Collection;

/**
 * Management operations for machine identities, looked up by certificate subject, issuer and
 * serial number, and for their device affinities.
 */
public interface MachineIdentityServiceMBean {

	public static final String ID = "MachineIdentityServiceMBeanId";

	void addMachine(String certSubjectDN, String certIssuerDN,
			String certSerialNumber) throws KLMException;
	
	/**
	 * The entry is found by the current serial number; only the subject and issuer DNs are
	 * replaced.
	 */
	void updateMachine(String newCertSubjectDN, String newCertIssuerDN,
			String currentCertSerialNumber) throws KLMException;
	
	void deleteMachine(String certSubjectDN, String certIssuerDN,
			String certSerialNumber) throws KLMException;

	Collection<KLMMachineIdentifier> listMachines(String groupName)
	throws KLMException; 
	
	Collection<KLMMachineIdentifier> listMachinesAffinities(String groupName)
	throws KLMException; 

	Collection<KLMDevice> listDevices(String machineName,
			String certSerialNumber) throws KLMException;

	/**
	 * Links a tape library and drive to the machine with this certificate serial number.
	 */
	void addDevice(String tapeLibSerial, String tapeDriveSerial,
			String certSerialNumber, Boolean acceptMachine) throws KLMException;

	  
	void removeDevice(String tapeLibSerial, String tapeDriveSerial,
			String certSerialNumber) throws KLMException;
	
	boolean isMachineAffinity(String vendor, String product, String certSerialNumber)
			throws KLMException; 
	
	boolean isRelationshipPending(String deviceIdentifier, String product, String certSerialNumber)
	throws KLMException;

}
