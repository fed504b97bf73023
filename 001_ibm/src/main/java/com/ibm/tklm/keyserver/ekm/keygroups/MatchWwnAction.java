/*
 * Compares a world-wide name with the one stored on a device, as a PrivilegedExceptionAction whose
 * run returns a Boolean.
 */
package com.ibm.tklm.keyserver.ekm.keygroups;

import com.ibm.tklm.common.vobjects.KLMDevice;

import java.security.PrivilegedExceptionAction;

/**
 * Whether the world-wide name given matches the one recorded for the device.
 */
class MatchWwnAction implements PrivilegedExceptionAction {

	final KeyGroupManager keyGroupManager;
	final KLMDevice device;
	final String wwn;

	MatchWwnAction(KeyGroupManager _keyGroupManager, KLMDevice _device, String _wwn) {
		keyGroupManager = _keyGroupManager;
		device = _device;
		wwn = _wwn;
	}

	@Override
	public Object run() throws Exception {
		String deviceWwn = device.getWwn();
		// Case is ignored, so ab12 matches AB12. If either name is null the result is FALSE rather
		// than a NullPointerException.
		return Boolean.valueOf(deviceWwn != null && wwn != null && deviceWwn.equalsIgnoreCase(wwn));
	}
}
