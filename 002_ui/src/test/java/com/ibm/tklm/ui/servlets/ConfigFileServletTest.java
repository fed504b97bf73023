/*
 * Posts the audit form to the servlet, then reads the config back with a GET. The checks are that
 * the posted audit level and debug switch come back, along with a default from a template.
 */
package com.ibm.tklm.ui.servlets;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.ibm.json.java.JSONObject;

class ConfigFileServletTest {

	@Test
	void auditAndDebugSettingsAreWrittenAndReadBack() throws Exception {
		ServletFakes.startServer();
		Map<String, String> post = new HashMap<String, String>();
		post.put("form_type", "audit");
		// Empty strings leave the syslog options unset, so only the audit level and debug switch
		// carry values.
		post.put("form_data", "{\"AUDIT_LEVEL\":\"1\",\"ENABLE_SYSLOG\":\"\",\"SYSLOG_IP\":\"\",\"SYSLOG_PORT\":\"\","
				+ "\"ENABLE_SYSLOG_SSL\":\"\",\"ENABLE_DEBUG\":\"on\"}");
		// The POST reply keys its result as resultCode in lower camel case, unlike the ResultCode
		// other servlets return.
		assertEquals("success", ServletFakes.call(new ConfigFileServlet(), true, post).get("resultCode"));

		Map<String, String> get = new HashMap<String, String>();
		get.put("actionRequest", "getConfigFile");
		JSONObject settings = ServletFakes.call(new ConfigFileServlet(), false, get);
		assertEquals("1", settings.get("AUDIT_LEVEL"), settings.toString());
		assertEquals("on", settings.get("ENABLE_DEBUG"));
		// a default of the key-serving panel template
		assertEquals("on", settings.get("ENABLE_JAGSKI_DEF_LABELS"));
	}
}
