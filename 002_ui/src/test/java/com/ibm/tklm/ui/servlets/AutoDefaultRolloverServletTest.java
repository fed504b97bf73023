/*
 * Creates a key group on the LTO device type and posts a rollover request for it through the
 * servlet with an effective date that cannot be parsed, expecting result code 1.
 */
package com.ibm.tklm.ui.servlets;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.ibm.tklm.common.vobjects.KLMKeyGroup;
import com.ibm.tklm.mbeanclient.DeviceService;
import com.ibm.tklm.server.api.ServiceFactory;

class AutoDefaultRolloverServletTest {

	@Test
	void aRolloverWithAnUnreadableEffectiveDateIsRefused() throws Exception {
		ServletFakes.startServer();
		// the instance identifier that new group ids are made from, as the server's start makes it
		ServiceFactory.getInstanceService().getSKLMInstance("TIMESTAMP", 8);
		KLMKeyGroup group = new KLMKeyGroup();
		// Millisecond time in base 36 gives a short group name that differs between runs.
		group.setGroupName("r" + Long.toString(System.currentTimeMillis(), 36));
		group.setDeviceType(DeviceService.getInstance().lookupDeviceType("LTO").getInstanceId());
		ServiceFactory.getGroupService().createGroup(null, group);

		Map<String, String> p = new HashMap<String, String>();
		p.put("actionRequest", "createKeyGroupRollover");
		p.put("deviceType", "LTO");
		// The month 0x cannot be parsed as a date, and the group itself exists, so the refusal
		// comes from the date.
		p.put("form_data", "{\"key_group\":\"" + group.getGroupName() + "\",\"effective_date\":\"2030-0x-01\"}");
		assertEquals(1L, ServletFakes.call(new AutoDefaultRolloverServlet(), true, p).get("ResultCode"));
	}
}
