/*
 * Defers a device-type attribute query until run is called: the numeric type ID fixed at
 * construction is handed to DeviceService.getDeviceTypeAttributes and its result returned.
 */
package com.ibm.tklm.keyserver.ekm.keygroups;

import com.ibm.tklm.server.api.DeviceService;

import java.security.PrivilegedExceptionAction;

/**
 * The attributes of the device type.
 */
class GetDeviceTypeAttributesAction implements PrivilegedExceptionAction {

	final KeyGroupManager keyGroupManager;
	final DeviceService deviceService;
	final int deviceTypeId;

	GetDeviceTypeAttributesAction(KeyGroupManager _keyGroupManager, DeviceService _deviceService, int _deviceTypeId) {
		keyGroupManager = _keyGroupManager;
		deviceService = _deviceService;
		deviceTypeId = _deviceTypeId;
	}

	@Override
	public Object run() throws Exception {
		// The result comes back as a plain Object because the action is used raw, so callers cast
		// it to the service's return type.
		return deviceService.getDeviceTypeAttributes(null, deviceTypeId);
	}
}
