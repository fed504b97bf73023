/*
 * Checks that updating a device group's entries replaces its member list instead of adding to it.
 * The work runs inside runAsSystem, and the service calls there pass null sessions. Two LTO
 * devices are added, a group is created holding the first, the group is then updated with the
 * second, and the stored group must list only the second device's UUID.
 */
package com.ibm.tklm.server.api.spi.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.security.PrivilegedExceptionAction;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import com.ibm.tklm.common.vobjects.KLMDevice;
import com.ibm.tklm.common.vobjects.KLMDeviceGroup;
import com.ibm.tklm.server.api.DeviceService;
import com.ibm.tklm.server.api.GroupService;
import com.ibm.tklm.server.api.ServiceFactory;
import com.ibm.ws.security.core.ContextManagerFactory;

class GroupServiceImplTest {

	/** updateGroupEntries replaces the device of a device group with the device given. */
	@Test
	void deviceGroupEntriesAreReplaced() throws Exception {
		if (System.getProperty("tklm.config.root") == null) {
			System.setProperty("tklm.config.root", new File("target/test-config").getAbsolutePath());
		}
		ContextManagerFactory.getInstance().runAsSystem((PrivilegedExceptionAction<Object>) () -> {
			ServiceFactory.getInstanceService().getSKLMInstance("TIMESTAMP", 5);
			DeviceService devices = ServiceFactory.getDeviceService();
			devices.addDevice(null, "GSOLD0000001", "LTO", new String[0], new Object[0]);
			devices.addDevice(null, "GSNEW0000001", "LTO", new String[0], new Object[0]);
			KLMDevice newDevice = (KLMDevice) devices.getDeviceEntry(null, "GSNEW0000001");
			KLMDeviceGroup group = new KLMDeviceGroup();
			group.setGroupName("gsdevices");
			// The group's device type is the instance ID of the LTO type, which is looked up
			// rather than hard-coded.
			group.setDeviceType(devices.lookupDeviceType(null, "LTO").getInstanceId());
			group.setDeviceIDs(Collections.singletonList(((KLMDevice) devices.getDeviceEntry(null, "GSOLD0000001")).getDeviceUuid()));
			GroupService groups = ServiceFactory.getGroupService();
			groups.createGroup(null, group);

			// The update passes a one-element list holding the new device.
			groups.updateGroupEntries(null, Collections.singletonList(newDevice), group);
			// Equality with a singleton list shows that the old device was dropped and the new one
			// is the only entry.
			assertEquals(Collections.singletonList(newDevice.getDeviceUuid()), ((KLMDeviceGroup) groups.getGroup(null, group)).getDeviceIDs());
			// A PrivilegedExceptionAction must return a value; null is returned because nothing is
			// needed from it.
			return null;
		});
	}
}
