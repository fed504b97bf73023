/*
 * Adds two machines of the DS5K default device type with no text and asks the servlet for the
 * machine texts of that family, expecting exactly one item with an empty name.
 */
package com.ibm.tklm.ui.servlets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.tklm.common.vobjects.KLMDeviceType;
import com.ibm.tklm.server.api.ServiceFactory;

class IdentifyDeviceServletTest {

	@Test
	void machinesWithoutTextGiveOneEmptyMachineText() throws Exception {
		ServletFakes.startServer();
		ServiceFactory.getInstanceService().getSKLMInstance("TIMESTAMP", 8);
		// Pads ten times the millisecond time to 39 digits; 1000 ms, for example, gives 10000 with
		// 34 leading zeros.
		String id = String.format("%039d", System.currentTimeMillis() * 10);
		for (String last : new String[] { "1", "2" }) {
			// Dropping the first digit and appending one gives two 39-digit ids that differ only
			// in their last digit.
			ServiceFactory.getMachineIdentityService().addMachine(null, id.substring(1) + last, null,
					KLMDeviceType.DefaultDeviceType.DS5K.getDeviceTypeName());
		}
		Map<String, String> p = new HashMap<String, String>();
		p.put("actionRequest", "getMachineTexts");
		p.put("deviceFamilyId", String.valueOf(KLMDeviceType.BaseDeviceFamily.DS5K.ordinal()));
		JSONObject reply = ServletFakes.call(new IdentifyDeviceServlet(), false, p);
		JSONArray items = (JSONArray) reply.get("items");
		assertNotNull(items, reply.toString());
		int empty = 0;
		for (Object o : items) {
			empty += "".equals(((JSONObject) o).get("name")) ? 1 : 0;
		}
		// Both machines lack text, yet the reply must hold one empty name for them, not two.
		assertEquals(1, empty, reply.toString());
	}
}
