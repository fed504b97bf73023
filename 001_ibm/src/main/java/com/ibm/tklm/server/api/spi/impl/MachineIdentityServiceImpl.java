/*
 * Sits between callers and the data store for machine records and device-to-machine affinities. It
 * runs a permission check before each read or change, and it writes audit events for many of the
 * outcomes. Most operations follow one pattern: validate the arguments, resolve the machine or
 * device through a DataStoreLocal from APIUtil, pick an authorization resource from the caller's
 * accessible resources by matching device family or device type, call checkPermission, and only
 * then query or change the store. The instance keeps no per-call state; its fields are the tracer,
 * the class-name tag and the authorization service. Failures surface as KLMException carrying a
 * message ID and arguments.
 */
package com.ibm.tklm.server.api.spi.impl;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.KLMDevice;
import com.ibm.tklm.common.vobjects.KLMDeviceType;
import com.ibm.tklm.common.vobjects.KLMMachineIdentifier;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.server.api.AuthorizationService;
import com.ibm.tklm.server.api.KLMDeviceTypeObject;
import com.ibm.tklm.server.api.KLMOperation;
import com.ibm.tklm.server.api.KLMResource;
import com.ibm.tklm.server.api.ServiceFactory;
import com.ibm.tklm.server.api.rest.CountHolder;
import com.ibm.tklm.server.api.spi.MachineIdentityServiceSpi;
import com.ibm.tklm.server.db.ejb.DataStoreLocal;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

// Implements MachineIdentityServiceSpi: manages machine identifiers and the
// affinities between machines and devices, checking the caller's permissions
// before delegating to the data store.

public class MachineIdentityServiceImpl extends MachineIdentityServiceSpi{

	/**
	 * Tracer shared by all instances and obtained from APIUtil; the operation methods pass the
	 * "klmapi" tag and className to its entry, exit and trace calls.
	 */
	private static KMSDebug debug = APIUtil.getDebug();
	/**
	 * Fully qualified class name, used as the source tag in every trace record this class writes.
	 */
	private static String className = MachineIdentityServiceImpl.class.getName();
	/**
	 * Taken from ServiceFactory when the instance is created; every accessible-resource query and
	 * permission check in this class goes through it.
	 */
	private AuthorizationService authService = ServiceFactory.getAuthorizationService();

	public MachineIdentityServiceImpl() throws KLMException{
		// Writes only entry and exit trace records; the constructor sets no other state.
		debug.entry("klmapi", className,"PendingAutoServiceImpl()");

		debug.exit("klmapi", className,"PendingAutoServiceImpl()");



	}

	/**
	 * Registers a new machine
	 *
	 * @param user
	 *            - Current user of this session - could be null for internal operations
	 * @param machineID
	 *            - The Machine Identifier.
	 * @param machineText
	 *            - The Machine Text.
	 * @param familyType
	 *            - The Family Type.
	 * @throws KLMException
	 *             - API Exception processing the request.
	 */

	@Override
	public void addMachine(KLMUserSession user, String machineID, String machineText, String familyType) throws KLMException {
		// Requires a non-null familyType that resolves to a device type, then authorizes
		// Machine_Add, then requires a machineID that is not yet stored and a machine text not
		// used by another machine; only then is the row inserted. Each rejection after the
		// permission check writes an audit failure before throwing, and a success audit follows
		// the insert.
		debug.entry("klmapi", className,"addMachine", new Object[] {machineID, machineText});


		DataStoreLocal dataStore = APIUtil.getDataStore();

		// A scratch resource descriptor: only its instance id is set, either from a matched
		// accessible resource or from the family number, before it is wrapped for checkPermission.
		KLMDeviceType dType = new KLMDeviceType();
		KLMDeviceType devGroup = null;

		// look up the family type before checking permissions
		if(familyType != null) {
			// Calls this class's own lookupDeviceType(String), which throws when the name is
			// unknown, so an unknown family is rejected here before any authorization work.
			devGroup = lookupDeviceType(familyType);
			if(devGroup != null) {
				KLMDeviceTypeObject found = null;
				// Scans the resources the caller may use for Machine_Add and stops at the first
				// KLMDeviceTypeObject whose base device family equals that of the requested
				// family. Other resource kinds are skipped, and a null or empty list leaves found
				// null.
				Collection<KLMResource> 	testRes = authService.getAccessibleResources(user, KLMOperation.Machine_Add);
				if((testRes != null)  && (! testRes.isEmpty())){
					Iterator<KLMResource> 	testIter = testRes.iterator();
					while(testIter.hasNext()) {
						Object testObj = (Object) testIter.next();
						if (testObj instanceof KLMDeviceTypeObject) {
							KLMDeviceTypeObject testDevObj = (KLMDeviceTypeObject)testObj;
							KLMDeviceType devType = testDevObj.getDeviceType();
							if(devType.getBaseDeviceFamily() == devGroup.getBaseDeviceFamily()) {
								found = testDevObj;
								break;
							}
						}
					}
				}
				if(found != null) {
					// A match lends its own instance id to the checked resource; otherwise the
					// bare family number is used as the instance id. For example, a requested type
					// in family 3 with an accessible resource of instance 17 in family 3 is
					// checked as instance 17; with no such resource it is checked as instance 3.
					dType.setInstanceId(found.getDeviceType().getInstanceId());
				} else { // need to get the base device family type to which the device belongs to
					dType.setInstanceId(devGroup.getBaseDeviceFamily());
				}

				KLMResource res = new KLMDeviceTypeObject(dType);
				// Throws when the caller lacks Machine_Add on that resource, so an unpermitted
				// caller gets the permission failure before the machineID and duplicate checks
				// below ever run.
				authService.checkPermission(user, KLMOperation.Machine_Add, res);
				if(machineID == null) {
					APIUtil.auditResourceMgmtEventFailure(this, "create", machineID, new KLMException());
					throw new KLMException("CTGKM1400E", new Object[]{machineID});
				}

				//check if the machine ID already exists in the system...
				Collection<KLMMachineIdentifier> devRet = dataStore.lookupMachines(machineID, null, -1);
				// Looks up by machine ID alone, with the text passed as null; any hit means the ID
				// is taken and the add is refused.
				if((devRet != null) && ! devRet.isEmpty()){
					APIUtil.auditResourceMgmtEventFailure(this, "create", machineText, new KLMException());
					throw new KLMException("CTGKM1426E", new Object[]{machineText}); //machine id already exists
				}

				// Text uniqueness is checked only for non-null, non-empty text; a machine added
				// without text skips this lookup.
				if(machineText != null && !machineText.equalsIgnoreCase("")){
					Collection<KLMMachineIdentifier> devRet1 = dataStore.lookupMachines(null, machineText, -1);
					if((devRet1 != null) && ! devRet1.isEmpty()){
						APIUtil.auditResourceMgmtEventFailure(this, "create", machineText, new KLMException());
						throw new KLMException("CTGKM1418E", new Object[]{machineText});//machine text already used by another machine
					}
				}

				// Stores the family name as given; the resolved devGroup served only for
				// authorization.
				dataStore.addMachine(machineID, machineText, familyType);
				APIUtil.auditResourceMgmtEventSuccess(this, "create", machineID);
				debug.exit("klmapi", className,"addMachine");
			} else {
				throw new KLMException("CTGKM3020E", new Object[]{familyType});
			}
		} else {
			throw new KLMException("CTGKM3026E", new Object[]{familyType});
		}


	}

	/**
	 * Delete a Machine
	 *
	 * @param machineUuid
	 *            - The Machine UUID.
	 * @param machineID
	 *            - The Machine Identifier.
	 * @param machineText
	 *            - The Machine Text.
	 * @throws KLMException
	 *             - API Exception processing the request.
	 */

	@Override
	public void deleteMachine(KLMUserSession user, String machineUuid, String machineID, String machineText) throws KLMException {
		// Identifies the machine either by UUID or by machine ID and text, and fills in the
		// identifiers that were not given from the stored record. It then authorizes
		// Machine_Delete against the machine's family, refuses while any device is still listed
		// for the machine, and deletes by UUID and text.
		debug.entry("klmapi", className,"deleteMachine", new Object[] {machineUuid, machineText});

		// Any one identifier is enough to find the machine; all three null is rejected before the
		// store is touched.
		if (machineUuid == null && machineText == null && machineID ==null ) {
			throw new KLMException("CTGKM1401E", new Object[]{machineUuid});
		}
		DataStoreLocal dataStore = APIUtil.getDataStore();
		KLMDeviceType dType = new KLMDeviceType();
		KLMMachineIdentifier mid = null;
		Collection<KLMMachineIdentifier> machID = null;
		//look up by UUID when given, otherwise by machine ID and text
		if(machineUuid != null) {
			// UUID path: the record must exist, and any ID or text also supplied must match it
			// ignoring case. For example, UUID u1 stored with ID "ABC" accepts machineID "abc" but
			// rejects "XYZ".
			mid = dataStore.lookupMachine(machineUuid);
			if(mid == null) {
				APIUtil.auditResourceMgmtEventFailure(this, "delete", machineUuid, new KLMException());
				throw new KLMException("CTGKM1408E");// does not exists
			}

			if(machineID != null && !machineID.equalsIgnoreCase(mid.getMachineID())){
				debug.trace("klmapi", className,"deleteMachine", "Machine ID="+machineID+" does not match UUID="+machineUuid);
				throw new KLMException("CTGKM1435E");//machine ID and UUID mismatch
			}
			if(machineText != null && !machineText.equalsIgnoreCase(mid.getMachineText())){
				debug.trace("klmapi", className,"deleteMachine", "Machine Text="+machineText+" does not match UUID="+machineUuid);
				throw new KLMException("CTGKM1435E");//machine text and UUID mismatch
			}
			// After validation the stored values replace the caller's, so the device check and the
			// delete below use the exact stored ID and text.
			machineID = mid.getMachineID();
			machineText = mid.getMachineText();
		} else {
			// Without a UUID, ID and text go to the store lookup together and only the first
			// returned machine is used; its UUID and text are taken, while machineID stays as the
			// caller gave it.
			machID = dataStore.lookupMachines(machineID, machineText, -1);
			if((machID == null) || machID.isEmpty()) {
				throw new KLMException("CTGKM1408E");// does not exist

			}
			mid = (machID.iterator()).next();

			machineUuid = mid.getUuid();
			machineText = mid.getMachineText();
		}

		KLMDeviceTypeObject found = null;
		// Same resource selection as addMachine, but the family to match is the stored machine's
		// family type number rather than one resolved from a name.
		Collection<KLMResource> testRes = authService.getAccessibleResources(user, KLMOperation.Machine_Delete);
		if((testRes != null)  && (! testRes.isEmpty())){
			Iterator<KLMResource> 	testIter = testRes.iterator();
			while(testIter.hasNext()) {
				Object testObj = (Object) testIter.next();
				if (testObj instanceof KLMDeviceTypeObject) {
					KLMDeviceTypeObject testDevObj = (KLMDeviceTypeObject)testObj;
					KLMDeviceType devType = testDevObj.getDeviceType();
					if(devType.getBaseDeviceFamily() == mid.getFamilyType()) {
						found = testDevObj;
						break;
					}
				}
			}
		}
		if(found != null) {
			dType.setInstanceId(found.getDeviceType().getInstanceId());
		} else { // need to get the base device family type
			dType.setInstanceId(mid.getFamilyType());
		}
		KLMResource res = new KLMDeviceTypeObject(dType);
		// Authorization happens only after the machine is confirmed to exist, so a missing machine
		// is reported as not found even to a caller without delete rights.
		authService.checkPermission(user, KLMOperation.Machine_Delete, res);

		//check if machine is associated with any devices..if yes, restrict deletion
		Collection<KLMDevice> devices =  dataStore.listDevices(machineID, machineText);
		// Deletion is refused while the store lists any device for this machine ID and text; those
		// affinities must be removed first, for example through removeDevice.
		if(devices != null && !devices.isEmpty()){
			APIUtil.auditResourceMgmtEventFailure(this, "delete", machineUuid, new KLMException());
			throw new KLMException("CTGKM1419E", new Object[]{machineUuid, machineText});
		}


		// The success audit is written only after the store delete calls return without throwing.
		dataStore.deleteMachine(machineUuid, machineText);
		dataStore.deleteMachine(machineUuid, machineText);
		APIUtil.auditResourceMgmtEventSuccess(this, "delete", machineUuid);

		debug.exit("klmapi", className,"deleteMachine");

	}


	/**
	 * Update a Machine
	 *
	 * @param machineUuid
	 *            - The Machine UUID.
	 * @param machineText
	 *            - The Machine Text.
	 * @param familyType
	 *            - The Family Type.
	 *
	 * @throws KLMException
	 *             - API Exception processing the request.
	 */


	@Override
	public void updateMachine(KLMUserSession user, String machineUuid, String machineText, String familyType) throws KLMException {
		// Changes an existing machine found by UUID. The machine must exist, and the caller needs
		// Machine_Update on the machine's current family. An optional familyType must name a
		// DS5K-family type and pass a second Machine_Update check. The new text must not belong to
		// a different machine before the store update runs.
		debug.entry("klmapi", className,"updateMachine", new Object[] {machineUuid, machineText});

		if (machineUuid == null) {
			throw new KLMException("CTGKM1402E", new Object[]{machineUuid});
		}

		DataStoreLocal dataStore = APIUtil.getDataStore();
		KLMDeviceType dType = new KLMDeviceType();
		KLMMachineIdentifier mid = null;

		//lookup mid
		mid = dataStore.lookupMachine(machineUuid);
		// A missing record throws here without an audit record, unlike the not-found path in
		// deleteMachine.
		if(mid == null) {
			throw new KLMException("CTGKM1417E", new Object[]{machineUuid});
		}

		//user authority check...
		KLMDeviceTypeObject foundOne = null;
		// Resource selection is keyed on the stored machine's family type, as in deleteMachine.
		Collection<KLMResource> testRes = authService.getAccessibleResources(user, KLMOperation.Machine_Update);
		if((testRes != null)  && (! testRes.isEmpty())){
			Iterator<KLMResource> 	testIter = testRes.iterator();
			while(testIter.hasNext()) {
				Object testObj = (Object) testIter.next();
				if (testObj instanceof KLMDeviceTypeObject) {
					KLMDeviceTypeObject dTypeObj = (KLMDeviceTypeObject)testObj;
					KLMDeviceType devType = dTypeObj.getDeviceType();
					if(devType.getBaseDeviceFamily() == mid.getFamilyType()) {
						foundOne = dTypeObj;
						break;
					}
				}
			}
		}
		if(foundOne != null) {
			dType.setInstanceId(foundOne.getDeviceType().getInstanceId());
		} else { // need to get the base device family type
			dType.setInstanceId(mid.getFamilyType());
		}
		KLMResource res = new KLMDeviceTypeObject(dType);
		authService.checkPermission(user, KLMOperation.Machine_Update, res);


		KLMDeviceType devType = null;
		if(familyType != null) {
			// Resolved through the store directly rather than through lookupDeviceType, so an
			// unknown name yields null and the else branch audits and throws.
			devType = dataStore.lookupDeviceType(familyType);
			if(devType!= null){
				// Only types whose base family equals the DS5K ordinal are accepted; any other
				// family is audited and rejected.
				if(devType.getBaseDeviceFamily() != KLMDeviceType.BaseDeviceFamily.DS5K.ordinal()){
					APIUtil.auditResourceMgmtEventFailure(this, "modify", familyType, new KLMException());
					throw new KLMException("CTGKM1404E");
				}
				//for internal auth check
				dType.setInstanceId(devType.getInstanceId());
				KLMResource res2 = new KLMDeviceTypeObject(dType);
				authService.checkPermission(user, KLMOperation.Machine_Update, res2);
			} else {
				APIUtil.auditResourceMgmtEventFailure(this, "modify", familyType, new KLMException());
				throw new KLMException("CTGKM1403E", new Object[]{familyType});
			}
		}

		//check if the same machine text is assigned to another different machine ID
		if(machineText != null && !machineText.equalsIgnoreCase("")){
			// Looks up by text alone and inspects only the first match. The check passes when that
			// match is this same machine (UUIDs compared ignoring case), so resubmitting a
			// machine's current text succeeds.
			Collection<KLMMachineIdentifier> machRet = dataStore.lookupMachines(null, machineText, -1);
			if((machRet != null) && !machRet.isEmpty()){
				KLMMachineIdentifier found = machRet.iterator().next();
				if(!found.getUuid().equalsIgnoreCase(mid.getUuid())){
					APIUtil.auditResourceMgmtEventFailure(this, "create", machineText, new KLMException());
					throw new KLMException("CTGKM1418E", new Object[]{machineText});//machine text already used by another machine
				}
			}
		}

		dataStore.updateMachine(machineUuid, machineText, null);
		APIUtil.auditResourceMgmtEventSuccess(this, "modify", machineUuid);

		debug.exit("klmapi", className,"updateMachine");

	}




	/**
	 * Associates a device to a Machine
	 *
	 * @param user
	 *            - Current user of this session - could be null for internal operations
	 * @param deviceUuid
	 *            - The Device Identifier.
	 * @param machineID
	 *            - The Machine Identifier.
	 * @param machineText
	 *            - The Machine Text.
	 * @throws KLMException
	 *             - API Exception processing the request.
	 */

	@Override
	public void addDevice(KLMUserSession user, String deviceUuid, String machineID, String machineText, boolean pendingAuto) throws KLMException {
		// Five-argument form: always passes acceptPendingDevices as false, so a device still
		// marked pending is rejected.
		addDevice(user, deviceUuid, machineID, machineText, pendingAuto, false);
	}

	/**
	 * Associates a device to a Machine
	 *
	 * @param user
	 *            - Current user of this session - could be null for internal operations
	 * @param deviceUuid
	 *            - The Device Identifier.
	 * @param machineID
	 *            - The Machine Identifier.
	 * @param machineText
	 *            - The Machine Text.
	 * @throws KLMException
	 *             - API Exception processing the request.
	 */

	@Override
	public void addDevice(KLMUserSession user, String deviceUuid, String machineID, String machineText, boolean pendingAuto, boolean acceptPendingDevices) throws KLMException {
		// Creates an affinity between a device and a machine. It requires a machine ID or text and
		// a device UUID, and a device that is not pending unless acceptPendingDevices is true. The
		// device type must be in the DS5K base family and the machine must exist. Two
		// DeviceMachine_Add checks must pass and no affinity may already exist. pendingAuto is
		// passed to the store unchanged.
		debug.entry("klmapi", className,"addDevice", new Object[] {machineID, machineText});

		KLMDevice dev = null;

		// Either machine ID or text is enough to find the machine; both null is rejected before
		// any store access.
		if(machineID == null && machineText == null) {
			throw new KLMException("CTGKM1401E", new Object[]{machineID});
		}
		//check if device uuid is null
		if(deviceUuid == null) {
			throw new KLMException("CTGKM1405E", new Object[]{deviceUuid});
		}

		DataStoreLocal dataStore = APIUtil.getDataStore();
		//lookup the given device id
		try {
			// Store failures are split: a TklmDataStoreException whose message ID is CTGKM0914W is
			// rethrown as is, and any other becomes a device error audited as a create failure. A
			// pending device, when not accepted, raises that same device error.
			dev = dataStore.lookupDevice(deviceUuid, true);
			if((dev.isPending()) && !acceptPendingDevices){
				APIUtil.auditResourceMgmtEventFailure(this, "create", deviceUuid, new KLMException());
				throw new KLMException("CTGKM1406E", new Object[]{deviceUuid});
			}
		} catch (TklmDataStoreException ex) {
			if (ex.getMessageID().equalsIgnoreCase("CTGKM0914W")){
				throw ex;
			} else {
				APIUtil.auditResourceMgmtEventFailure(this, "create", deviceUuid, new KLMException());
				throw new KLMException("CTGKM1406E", new Object[]{deviceUuid});
			}
		}

		// Resolves the device's numeric type through the store to read its base family; only
		// DS5K-family devices may be tied to machines.
		KLMDeviceType devTypeDev = dataStore.lookupDeviceType(dev.getDeviceType());

		if (devTypeDev.getBaseDeviceFamily() != KLMDeviceType.BaseDeviceFamily.DS5K.ordinal()) {
			throw new KLMException("CTGKM1404E");
		}

		// The machine is resolved by ID and/or text and only the first match is used; no match at
		// all ends in the not-found error at the bottom.
		Collection<KLMMachineIdentifier> machID = dataStore.lookupMachines(machineID, machineText, -1);
		if((machID != null) && !machID.isEmpty()){
			KLMMachineIdentifier mid = machID.iterator().next();

			KLMDeviceType dType = new KLMDeviceType();


			KLMDeviceTypeObject foundOne = null;
			// Resources are matched here on exact device-type instance id rather than on family. A
			// match therefore carries the same instance id as the device's type, and either branch
			// leaves dType pointing at that type.
			Collection<KLMResource> testRes = authService.getAccessibleResources(user, KLMOperation.Machine_Add);
			if((testRes != null)  && (! testRes.isEmpty())){
				Iterator<KLMResource> 	testIter = testRes.iterator();
				while(testIter.hasNext()) {
					Object testObj = (Object) testIter.next();
					if (testObj instanceof KLMDeviceTypeObject) {
						KLMDeviceTypeObject dTypeObj = (KLMDeviceTypeObject)testObj;
						KLMDeviceType devType = dTypeObj.getDeviceType();
						if(devType.getInstanceId() == dev.getDeviceType()) {
							foundOne = dTypeObj;
							break;
						}
					}
				}
			}
			if(foundOne != null) {
				dType.setInstanceId(foundOne.getDeviceType().getInstanceId());
			} else {
				dType.setInstanceId(dev.getDeviceType());
			}
			KLMResource res = new KLMDeviceTypeObject(dType);
			authService.checkPermission(user, KLMOperation.DeviceMachine_Add, res);

			// dType is reused after res has already been checked, now set explicitly to the
			// device's own type for the second check.
			dType.setInstanceId(dev.getDeviceType());
			KLMResource res2 = new KLMDeviceTypeObject(dType);
			authService.checkPermission(user, KLMOperation.DeviceMachine_Add, res2);

			boolean isRelationship = false;
			// The affinity must not already exist; a repeat add throws with the machine ID, device
			// UUID and text instead of writing a second entry.
			isRelationship = dataStore.isMachineAffinity(deviceUuid, machineID, machineText);
			if(!isRelationship){
				dataStore.addDevice(deviceUuid, machineID, machineText, pendingAuto);
				APIUtil.auditResourceMgmtEventSuccess(this, "create", deviceUuid);
				debug.exit("klmapi", className,"addDevice");
			} else {
				throw new KLMException("CTGKM1427E", new Object[]{machineID, deviceUuid, machineText});
			}
		} else {
			throw new KLMException("CTGKM1408E");
		}

	}

	/**
	 * Removes a device from a Machine
	 *
	 * @param deviceUuid
	 *            - The Device Identifier.
	 * @param machineID
	 *            - The Machine Identifier.
	 * @param machineText
	 *            - The Machine Text.
	 * @throws KLMException
	 *             - API Exception processing the request.
	 */

	@Override
	public void removeDevice(KLMUserSession user, String deviceUuid, String machineID,	String machineText) throws KLMException {
		// Removes an affinity between a device and a machine. Unlike addDevice, missing arguments
		// are audited as delete failures, and there is no pending or DS5K gate. The device must
		// resolve, the machine must exist, two DeviceMachine_Delete checks must pass, and the
		// store removal runs only when the affinity currently exists.
		debug.entry("klmapi", className,"removeDevice", new Object[] {machineID, machineText, deviceUuid});
		KLMDevice dev = null;

		if(machineID == null && machineText == null) {
			APIUtil.auditResourceMgmtEventFailure(this, "delete", machineID, new KLMException());
			throw new KLMException("CTGKM1401E", new Object[]{machineID});
		}
		if(deviceUuid == null) {
			APIUtil.auditResourceMgmtEventFailure(this, "delete", deviceUuid, new KLMException());
			throw new KLMException("CTGKM1405E", new Object[]{deviceUuid});
		}

		DataStoreLocal dataStore = APIUtil.getDataStore();

		try {
			// Same split of store failures as addDevice, audited as delete events; the device is
			// needed only for its type id in the permission checks.
			dev = dataStore.lookupDevice(deviceUuid, true);
		} catch (TklmDataStoreException ex) {
			if (ex.getMessageID().equalsIgnoreCase("CTGKM0914W")){
				throw ex;
			} else {
				APIUtil.auditResourceMgmtEventFailure(this, "delete", deviceUuid, new KLMException());
				throw new KLMException("CTGKM1406E", new Object[]{deviceUuid});
			}
		}

		// Only the first machine matching the ID and/or text is used, and no match ends in the
		// not-found error.
		Collection<KLMMachineIdentifier> machIDs = dataStore.lookupMachines(machineID, machineText, -1); //Internal Check
		if((machIDs != null) && !machIDs.isEmpty()){
			KLMMachineIdentifier mid = machIDs.iterator().next();

			KLMDeviceType dType = new KLMDeviceType();


			KLMDeviceTypeObject foundOne = null;
			Collection<KLMResource> testRes = authService.getAccessibleResources(user, KLMOperation.Machine_Delete);
			if((testRes != null)  && (! testRes.isEmpty())){
				Iterator<KLMResource> 	testIter = testRes.iterator();
				while(testIter.hasNext()) {
					Object testObj = (Object) testIter.next();
					if (testObj instanceof KLMDeviceTypeObject) {
						KLMDeviceTypeObject dTypeObj = (KLMDeviceTypeObject)testObj;
						KLMDeviceType devType = dTypeObj.getDeviceType();
						// Matched on exact device-type instance id, as in addDevice.
						if(devType.getInstanceId() == dev.getDeviceType()) {
							foundOne = dTypeObj;
							break;
						}
					}
				}
			}
			if(foundOne != null) {
				dType.setInstanceId(foundOne.getDeviceType().getInstanceId());
			} else {
				dType.setInstanceId(dev.getDeviceType());
			}
			KLMResource res = new KLMDeviceTypeObject(dType);
			authService.checkPermission(user, KLMOperation.DeviceMachine_Delete, res);

			dType.setInstanceId(dev.getDeviceType());
			KLMResource res2 = new KLMDeviceTypeObject(dType);
			authService.checkPermission(user, KLMOperation.DeviceMachine_Delete, res2);


			boolean isRelationship = false;
			isRelationship = dataStore.isMachineAffinity(deviceUuid, machineID, machineText);
			// Removal requires an existing affinity; otherwise the error names the device UUID and
			// machine ID.
			if(isRelationship){
				dataStore.removeDevice(deviceUuid, machineID, machineText);
				APIUtil.auditResourceMgmtEventSuccess(this, "delete", deviceUuid);
				debug.exit("klmapi", className,"removeDevice");
			} else {
				throw new KLMException("CTGKM1436E", new Object[]{deviceUuid, machineID});
			}
		} else {
			throw new KLMException("CTGKM1408E");// does not exists
		}

	}


	/**
	 * Chekcs whether the r/s between the device and machine exists or not.
	 *
	 * @param deviceUuid
	 *            - The Device Identifier.
	 * @param machineID
	 *            - The machine ID.
	 * @param machineText
	 *            - The Machine Text.
	 * @return true or false
	 * @throws KLMException
	 *             - API Exception processing the request.
	 */
	@Override
	public boolean isMachineAffinity(KLMUserSession user, String deviceUuid,
			String machineID, String machineText) throws KLMException {
		// Read-only check. It validates as addDevice does, resolves the device and the first
		// matching machine, authorizes IsMachineAffinity twice (once against the machine's family
		// resource and once against the device's type), and returns the store's answer. No failure
		// path here writes an audit record, and the success audit is written before the store
		// query runs.
		debug.entry("klmapi", className,"isMachineAffinity", new Object[] {machineID, machineText, deviceUuid});

		KLMDevice dev = null;
		if(machineID == null && machineText == null) {
			throw new KLMException("CTGKM1401E", new Object[]{machineID});
		}
		//check if device uuid is null
		if(deviceUuid == null) {
			throw new KLMException("CTGKM1405E", new Object[]{deviceUuid});
		}
		DataStoreLocal dataStore = APIUtil.getDataStore();
		//lookup the given device id
		try {
			dev = dataStore.lookupDevice(deviceUuid, true);
		} catch (TklmDataStoreException ex) {
			if (ex.getMessageID().equalsIgnoreCase("CTGKM0914W")){
				throw ex;
			} else {
				throw new KLMException("CTGKM1406E", new Object[]{deviceUuid});
			}
		}


		Collection<KLMMachineIdentifier> machID = dataStore.lookupMachines(machineID, machineText, -1);//Internal Check
		if((machID != null) && !machID.isEmpty()){
			KLMMachineIdentifier mid = machID.iterator().next();

			KLMDeviceType dType = new KLMDeviceType();


			KLMDeviceTypeObject foundOne = null;
			Collection<KLMResource> testRes = authService.getAccessibleResources(user, KLMOperation.IsMachineAffinity);
			if((testRes != null)  && (! testRes.isEmpty())){
				Iterator<KLMResource> 	testIter = testRes.iterator();
				while(testIter.hasNext()) {
					Object testObj = (Object) testIter.next();
					if (testObj instanceof KLMDeviceTypeObject) {
						KLMDeviceTypeObject dTypeObj = (KLMDeviceTypeObject)testObj;
						KLMDeviceType devType = dTypeObj.getDeviceType();
						// Matches the machine's family type here, unlike addDevice and
						// removeDevice, which match the device type.
						if(devType.getBaseDeviceFamily() == mid.getFamilyType()) {
							foundOne = dTypeObj;
							break;
						}
					}
				}
			}
			if(foundOne != null) {
				dType.setInstanceId(foundOne.getDeviceType().getInstanceId());
			} else {
				dType.setInstanceId(mid.getFamilyType());
			}
			KLMResource res = new KLMDeviceTypeObject(dType);
			authService.checkPermission(user, KLMOperation.IsMachineAffinity, res);

			// Overwrites dType so the second check targets the device's type; the caller needs
			// IsMachineAffinity on both the machine family and the device type.
			dType.setInstanceId(dev.getDeviceType());
			KLMResource res2 = new KLMDeviceTypeObject(dType);
			authService.checkPermission(user, KLMOperation.IsMachineAffinity, res2);

			debug.exit("klmapi", className,"isMachineAffinity");
			APIUtil.auditResourceMgmtEventSuccess(this, "retrieve", deviceUuid);


			return dataStore.isMachineAffinity(deviceUuid, machineID, machineText);
		} else {
			throw new KLMException("CTGKM1408E");


		}


	}





	/**
	 * Checks whether a pending r/s between the device and machine exists or not.
	 *
	 * @param deviceUuid
	 *            - The Device Identifier.
	 * @param machineID
	 *            - The machine ID.
	 * @param machineText
	 *            - The Machine Text.
	 * @return true - an pending entry exists
	 * @return false - does not exists
	 * @throws KLMException
	 *             - API Exception processing the request.
	 */
	@Override
	public boolean isRelationshipPending(KLMUserSession user, String deviceUuid,
			String machineID, String machineText) throws KLMException {
		// Same validation and the same two IsMachineAffinity checks as isMachineAffinity, but the
		// store is asked whether the affinity is pending. The device lookup has no catch, so any
		// store exception it throws propagates unchanged, and only a null result triggers the
		// device error. No audit record is written on any path.
		debug.entry("klmapi", className,"isRelationshipPending", new Object[] {machineID, machineText, deviceUuid});

		KLMDevice dev = null;

		if(machineID == null && machineText == null) {
			throw new KLMException("CTGKM1401E", new Object[]{machineID});
		}
		//check if device uuid is null
		if(deviceUuid == null) {
			throw new KLMException("CTGKM1405E", new Object[]{deviceUuid});
		}
		DataStoreLocal dataStore = APIUtil.getDataStore();

		//lookup the given device id
		dev = dataStore.lookupDevice(deviceUuid, true);

		if(dev == null) {
			throw new KLMException("CTGKM1406E", new Object[]{deviceUuid});
		}

		Collection<KLMMachineIdentifier> machID = dataStore.lookupMachines(machineID, machineText, -1);//Internal Check
		if((machID != null) && !machID.isEmpty()){
			// Only the first machine matching the ID and/or text chooses the family for the first
			// permission check.
			KLMMachineIdentifier mid = machID.iterator().next();

			KLMDeviceType dType = new KLMDeviceType();


			KLMDeviceTypeObject foundOne = null;
			Collection<KLMResource> testRes = authService.getAccessibleResources(user, KLMOperation.IsMachineAffinity);
			if((testRes != null)  && (! testRes.isEmpty())){
				Iterator<KLMResource> 	testIter = testRes.iterator();
				while(testIter.hasNext()) {
					Object testObj = (Object) testIter.next();
					if (testObj instanceof KLMDeviceTypeObject) {
						KLMDeviceTypeObject dTypeObj = (KLMDeviceTypeObject)testObj;
						KLMDeviceType devType = dTypeObj.getDeviceType();
						if(devType.getBaseDeviceFamily() == mid.getFamilyType()) {
							foundOne = dTypeObj;
							break;
						}
					}
				}
			}
			if(foundOne != null) {
				dType.setInstanceId(foundOne.getDeviceType().getInstanceId());
			} else {
				dType.setInstanceId(mid.getFamilyType());
			}
			KLMResource res = new KLMDeviceTypeObject(dType);
			authService.checkPermission(user, KLMOperation.IsMachineAffinity, res);

			dType.setInstanceId(dev.getDeviceType());
			KLMResource res2 = new KLMDeviceTypeObject(dType);
			authService.checkPermission(user, KLMOperation.IsMachineAffinity, res2);

			debug.exit("klmapi", className,"isRelationshipPending");

			return dataStore.isRelationshipPending(deviceUuid, machineID, machineText);
		} else {
			throw new KLMException("CTGKM1408E");
		}
	}



	/**
	 * List all of the machines of the given family type
	 *
	 * @param familyType
	 * @return Collection of Machine Identifiers.
	 * @throws KLMException
	 *             - API Exception processing the request.
	 */

	@Override
	public Collection<KLMMachineIdentifier> listMachines(KLMUserSession user, String familyType) throws KLMException{
		// Lists machines of a named family after a Machine_List check. The name must be non-null
		// and known to the store, and the resource is then selected by base device family as in
		// addMachine. The paged overloads further down repeat these steps and differ only in the
		// arguments forwarded to the store.
		debug.entry("klmapi", className,"listMachines", new Object[] {familyType});

		DataStoreLocal dataStore = APIUtil.getDataStore();
		KLMDeviceType dType = new KLMDeviceType();
		if(familyType != null) {
			// Resolved through the store directly, so an unknown family gives null and the else
			// branch throws, instead of an exception from lookupDeviceType.
			KLMDeviceType devGroup = dataStore.lookupDeviceType(familyType);
			if(devGroup != null) {
				KLMDeviceTypeObject foundOne = null;
				Collection<KLMResource> 	testRes = authService.getAccessibleResources(user, KLMOperation.Machine_List);
				if ((testRes != null) && (!testRes.isEmpty())) {
					Iterator<KLMResource> testIter = testRes.iterator();
					while (testIter.hasNext()) {
						Object testObj = (Object) testIter.next();
						if (testObj instanceof KLMDeviceTypeObject) {
							KLMDeviceTypeObject testDevObj = (KLMDeviceTypeObject) testObj;
							KLMDeviceType devType = testDevObj.getDeviceType();
							if (devType.getBaseDeviceFamily() == devGroup
									.getBaseDeviceFamily()) {
								foundOne = testDevObj;
								break;
							}
						}
					}
				}
				if(foundOne != null) {
					dType.setInstanceId(foundOne.getDeviceType().getInstanceId());
				} else {
					dType.setInstanceId(devGroup.getBaseDeviceFamily());
				}

				KLMResource res = new KLMDeviceTypeObject(dType);
				authService.checkPermission(user, KLMOperation.Machine_List, res);
				debug.exit("klmapi", className,"listMachines");
				APIUtil.auditResourceMgmtEventSuccess(this, "retrieve", familyType);
				// The store is queried by family name; the resolved family was used only to choose
				// the resource for authorization.
				return dataStore.listMachines(familyType);
			} else {
				throw new KLMException("CTGKM3020E", new Object[]{familyType});
			}
		} else {
			throw new KLMException("CTGKM3026E", new Object[]{familyType});
		}


	}




	/**
	 * List all of the devices for a given machine
	 *
	 * @param machineID
	 * 			 - The machine ID
	 * @param machineText
	 * 			 - The machine text
	 * @return Collection of Devices for the given machine
	 * @throws KLMException
	 *             - API Exception processing the request.
	 */
	@Override
	public Collection<KLMDevice> listDevices(KLMUserSession user, String machineID,
			String machineText) throws KLMException {
		// Lists devices tied to a machine given by ID and/or text. The machine must exist, and the
		// caller needs DeviceMachine_List on a resource chosen by that machine's family. The store
		// is then queried with the caller's ID and text, not the stored ones.
		debug.entry("klmapi", className,"listDevices", new Object[] {machineID, machineText});

		if(machineID == null && machineText == null) {
			throw new KLMException("CTGKM1401E", new Object[]{machineID});
		}


		DataStoreLocal dataStore = APIUtil.getDataStore();



		Collection<KLMMachineIdentifier> machIDs = dataStore.lookupMachines(machineID, machineText, -1); //Internal Check
		if((machIDs != null) && !machIDs.isEmpty()){
			KLMMachineIdentifier mid = machIDs.iterator().next();

			KLMDeviceType dType = new KLMDeviceType();


			KLMDeviceTypeObject foundOne = null;
			Collection<KLMResource> testRes = authService.getAccessibleResources(user, KLMOperation.DeviceMachine_List);
			if((testRes != null)  && (! testRes.isEmpty())){
				Iterator<KLMResource> 	testIter = testRes.iterator();
				while(testIter.hasNext()) {
					Object testObj = (Object) testIter.next();
					if (testObj instanceof KLMDeviceTypeObject) {
						KLMDeviceTypeObject dTypeObj = (KLMDeviceTypeObject)testObj;
						KLMDeviceType devType = dTypeObj.getDeviceType();
						if(devType.getBaseDeviceFamily() == mid.getFamilyType()) {
							foundOne = dTypeObj;
							break;
						}
					}
				}
			}
			if(foundOne != null) {
				dType.setInstanceId(foundOne.getDeviceType().getInstanceId());
			} else {
				dType.setInstanceId(mid.getFamilyType());
			}
			KLMResource res = new KLMDeviceTypeObject(dType);
			authService.checkPermission(user, KLMOperation.DeviceMachine_List, res);

			debug.exit("klmapi", className,"listDevices");
			APIUtil.auditResourceMgmtEventSuccess(this, "retrieve", machineID);
			return dataStore.listDevices(machineID, machineText);
		} else {
			throw new KLMException("CTGKM1408E");
		}



	}

	/**
	 * List all of the machine affinities for a given device
	 *
	 * @param deviceUuid
	 * 			 - The Device ID
	 * @return Collection of Affinities for the given device uuid
	 * @throws KLMException
	 *             - API Exception processing the request.
	 */

	@Override
	public Collection<KLMMachineIdentifier> listMachinesAffinities(
			KLMUserSession user, String deviceUuid) throws KLMException {
		// Lists the machines a device is tied to. There is no resource scan here: the only check
		// is MachineAffinity_List on a resource built directly from the device's type id.
		debug.entry("klmapi", className,"listMachinesAffinities", new Object[] {deviceUuid});

		KLMDevice dev = null;

		if(deviceUuid == null) {
			throw new KLMException("CTGKM1405E", new Object[]{deviceUuid});
		}


		DataStoreLocal dataStore = APIUtil.getDataStore();

		try {
			// Same split as addDevice: CTGKM0914W is rethrown, and any other store failure becomes
			// a device error, without an audit record.
			dev = dataStore.lookupDevice(deviceUuid, true);
		} catch (TklmDataStoreException ex) {
			if (ex.getMessageID().equalsIgnoreCase("CTGKM0914W")){
				throw ex;
			} else {
				throw new KLMException("CTGKM1406E", new Object[]{deviceUuid});
			}
		}

		KLMDeviceType dType = new KLMDeviceType();

		dType.setInstanceId(dev.getDeviceType());
		KLMResource res2 = new KLMDeviceTypeObject(dType);
		authService.checkPermission(user, KLMOperation.MachineAffinity_List, res2);

		debug.exit("klmapi", className,"listMachinesAffinities");
		APIUtil.auditResourceMgmtEventSuccess(this, "retrieve", deviceUuid);

		return dataStore.listMachinesAffinities(deviceUuid);


	}
	/**
	 * Paged and filtered form: the same device lookup and MachineAffinity_List check, after which
	 * offset, count, sort column, filters, needCount and cntHolder go unchanged to the store.
	 */
	@Override
	public Collection<KLMMachineIdentifier> listMachinesAffinities(
			KLMUserSession user, String deviceUuid, int offset, int count, String sortCol, Map<String, String> filters, boolean needCount, CountHolder cntHolder) throws KLMException {
		debug.entry("klmapi", className,"listMachinesAffinities", new Object[] {deviceUuid});

		KLMDevice dev = null;

		if(deviceUuid == null) {
			throw new KLMException("CTGKM1405E", new Object[]{deviceUuid});
		}


		DataStoreLocal dataStore = APIUtil.getDataStore();

		try {
			dev = dataStore.lookupDevice(deviceUuid, true);
		} catch (TklmDataStoreException ex) {
			if (ex.getMessageID().equalsIgnoreCase("CTGKM0914W")){
				throw ex;
			} else {
				throw new KLMException("CTGKM1406E", new Object[]{deviceUuid});
			}
		}

		KLMDeviceType dType = new KLMDeviceType();

		dType.setInstanceId(dev.getDeviceType());
		KLMResource res2 = new KLMDeviceTypeObject(dType);
		authService.checkPermission(user, KLMOperation.MachineAffinity_List, res2);

		debug.exit("klmapi", className,"listMachinesAffinities");
		APIUtil.auditResourceMgmtEventSuccess(this, "retrieve", deviceUuid);

		return dataStore.listMachinesAffinities(deviceUuid, offset, count, sortCol, filters, needCount, cntHolder);
	}


	/**
	 * Look up a Device Type
	 *
	 * @param deviceTypeName
	 * 			 - The Device Type
	 * @return KLMDeviceType
	 * @throws KLMException
	 */

	public KLMDeviceType lookupDeviceType(String deviceTypeName) throws KLMException {

		// Resolves a device type by name and turns the store's null result into an exception
		// carrying the name, so callers such as addMachine never receive null.
		DataStoreLocal dataStore = APIUtil.getDataStore();

		KLMDeviceType klmDeviceType = dataStore.lookupDeviceType(deviceTypeName);

		if(klmDeviceType == null)
			throw new KLMException("CTGKM3020E", new Object[]{deviceTypeName});

		return klmDeviceType;
	}

	/**
	 * Look up a Device Type
	 *
	 * @param deviceType
	 *            - The Device Type
	 * @return KLMDeviceType
	 * @throws KLMException
	 */

	public KLMDeviceType lookupDeviceType(int deviceType) throws KLMException {

		// Numeric counterpart: resolves by type id and turns a null result into an exception
		// carrying the id, with a different message ID from the name lookup.
		DataStoreLocal dataStore = APIUtil.getDataStore();

		KLMDeviceType klmDeviceType = dataStore.lookupDeviceType(deviceType);

		if(klmDeviceType == null)
			throw new KLMException("CTGKM3088E", new Object[]{deviceType});

		return klmDeviceType;
	}

	/**
	 * Paged form of listDevices: the same machine lookup and DeviceMachine_List check, with offset
	 * and count forwarded to the store.
	 */
	@Override
	public Collection<KLMDevice> listDevices(KLMUserSession user,
			String machineID, String machineText, int offset, int count) throws KLMException {
		debug.entry("klmapi", className,"listDevices", new Object[] {machineID, machineText, offset, count});

		if(machineID == null && machineText == null) {
			throw new KLMException("CTGKM1401E", new Object[]{machineID});
		}


		DataStoreLocal dataStore = APIUtil.getDataStore();



		// Only the first matching machine chooses the authorization family; the listing itself
		// uses the given ID and text.
		Collection<KLMMachineIdentifier> machIDs = dataStore.lookupMachines(machineID, machineText, -1); //Internal Check
		if((machIDs != null) && !machIDs.isEmpty()){
			KLMMachineIdentifier mid = machIDs.iterator().next();

			KLMDeviceType dType = new KLMDeviceType();


			KLMDeviceTypeObject foundOne = null;
			Collection<KLMResource> testRes = authService.getAccessibleResources(user, KLMOperation.DeviceMachine_List);
			if((testRes != null)  && (! testRes.isEmpty())){
				Iterator<KLMResource> 	testIter = testRes.iterator();
				while(testIter.hasNext()) {
					Object testObj = (Object) testIter.next();
					if (testObj instanceof KLMDeviceTypeObject) {
						KLMDeviceTypeObject dTypeObj = (KLMDeviceTypeObject)testObj;
						KLMDeviceType devType = dTypeObj.getDeviceType();
						if(devType.getBaseDeviceFamily() == mid.getFamilyType()) {
							foundOne = dTypeObj;
							break;
						}
					}
				}
			}
			if(foundOne != null) {
				dType.setInstanceId(foundOne.getDeviceType().getInstanceId());
			} else {
				dType.setInstanceId(mid.getFamilyType());
			}
			KLMResource res = new KLMDeviceTypeObject(dType);
			authService.checkPermission(user, KLMOperation.DeviceMachine_List, res);

			debug.exit("klmapi", className,"listDevices");
			APIUtil.auditResourceMgmtEventSuccess(this, "retrieve", machineID);
			return dataStore.listDevices(machineID, machineText, offset, count);

		} else {
			throw new KLMException("CTGKM1408E");
		}


	}

	/**
	 * Paged form of listMachines: the same family resolution and Machine_List check, with offset
	 * and count forwarded to the store.
	 */
	@Override
	public Collection<KLMMachineIdentifier> listMachines(KLMUserSession user,
			String familyType, int offset, int count) throws KLMException {
		debug.entry("klmapi", className,"listMachines", new Object[] {familyType, offset, count});

		DataStoreLocal dataStore = APIUtil.getDataStore();
		KLMDeviceType dType = new KLMDeviceType();
		if(familyType != null) {
			KLMDeviceType devGroup = dataStore.lookupDeviceType(familyType);
			if(devGroup != null) {
				KLMDeviceTypeObject foundOne = null;
				Collection<KLMResource> 	testRes = authService.getAccessibleResources(user, KLMOperation.Machine_List);
				if ((testRes != null) && (!testRes.isEmpty())) {
					Iterator<KLMResource> testIter = testRes.iterator();
					while (testIter.hasNext()) {
						Object testObj = (Object) testIter.next();
						if (testObj instanceof KLMDeviceTypeObject) {
							KLMDeviceTypeObject testDevObj = (KLMDeviceTypeObject) testObj;
							KLMDeviceType devType = testDevObj.getDeviceType();
							if (devType.getBaseDeviceFamily() == devGroup
									.getBaseDeviceFamily()) {
								foundOne = testDevObj;
								break;
							}
						}
					}
				}
				if(foundOne != null) {
					dType.setInstanceId(foundOne.getDeviceType().getInstanceId());
				} else {
					dType.setInstanceId(devGroup.getBaseDeviceFamily());
				}

				KLMResource res = new KLMDeviceTypeObject(dType);
				authService.checkPermission(user, KLMOperation.Machine_List, res);
				debug.exit("klmapi", className,"listMachines");
				APIUtil.auditResourceMgmtEventSuccess(this, "retrieve", familyType);
				return dataStore.listMachines(familyType, offset, count);
			} else {
				throw new KLMException("CTGKM3020E", new Object[]{familyType});
			}
		} else {
			throw new KLMException("CTGKM3026E", new Object[]{familyType});
		}


	}
	/**
	 * Paged, sorted and filtered form of listMachines. Authorization is the same as in the other
	 * overloads, and the extra arguments reach the store unchanged; the entry trace records only
	 * family, offset and count.
	 */
	@Override
	public Collection<KLMMachineIdentifier> listMachines(KLMUserSession user,
			String familyType, int offset, int count, String sortCol, Map<String, String> filters, boolean needCount, CountHolder cntHolder) throws KLMException {
		debug.entry("klmapi", className,"listMachines", new Object[] {familyType, offset, count});

		DataStoreLocal dataStore = APIUtil.getDataStore();
		KLMDeviceType dType = new KLMDeviceType();
		if(familyType != null) {
			KLMDeviceType devGroup = dataStore.lookupDeviceType(familyType);
			if(devGroup != null) {
				KLMDeviceTypeObject foundOne = null;
				Collection<KLMResource> 	testRes = authService.getAccessibleResources(user, KLMOperation.Machine_List);
				if ((testRes != null) && (!testRes.isEmpty())) {
					Iterator<KLMResource> testIter = testRes.iterator();
					while (testIter.hasNext()) {
						Object testObj = (Object) testIter.next();
						if (testObj instanceof KLMDeviceTypeObject) {
							KLMDeviceTypeObject testDevObj = (KLMDeviceTypeObject) testObj;
							KLMDeviceType devType = testDevObj.getDeviceType();
							if (devType.getBaseDeviceFamily() == devGroup
									.getBaseDeviceFamily()) {
								foundOne = testDevObj;
								break;
							}
						}
					}
				}
				if(foundOne != null) {
					dType.setInstanceId(foundOne.getDeviceType().getInstanceId());
				} else {
					dType.setInstanceId(devGroup.getBaseDeviceFamily());
				}

				KLMResource res = new KLMDeviceTypeObject(dType);
				authService.checkPermission(user, KLMOperation.Machine_List, res);
				debug.exit("klmapi", className,"listMachines");
				APIUtil.auditResourceMgmtEventSuccess(this, "retrieve", familyType);
				return dataStore.listMachines(familyType, offset, count, sortCol, filters, needCount, cntHolder);
			} else {
				throw new KLMException("CTGKM3020E", new Object[]{familyType});
			}
		} else {
			throw new KLMException("CTGKM3026E", new Object[]{familyType});
		}


	}
}
