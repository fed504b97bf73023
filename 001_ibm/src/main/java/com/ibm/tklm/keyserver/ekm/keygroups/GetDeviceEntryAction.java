/*
 * Packages a device-entry lookup as a PrivilegedExceptionAction, the form
 * AccessController.doPrivileged accepts: the constructor captures the service and the device
 * identifier, and run performs the lookup only when invoked.
 */
package com.ibm.tklm.keyserver.ekm.keygroups;

import com.ibm.tklm.server.api.DeviceService;

import java.security.PrivilegedExceptionAction;

/**
 * The device entry with the given identifier.
 */
class GetDeviceEntryAction implements PrivilegedExceptionAction {

	final KeyGroupManager keyGroupManager;
	final DeviceService deviceService;
	final String deviceId;

	GetDeviceEntryAction(KeyGroupManager _keyGroupManager, DeviceService _deviceService, String _deviceId) {
		keyGroupManager = _keyGroupManager;
		deviceService = _deviceService;
		deviceId = _deviceId;
	}

	@Override
	public Object run() throws Exception {
		// Through doPrivileged, a checked exception from the service reaches the caller wrapped in
		// a PrivilegedActionException.
		return deviceService.getDeviceEntry(null, deviceId);
	}
}
