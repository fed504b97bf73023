/*
 * Writes one device audit row straight into the data store. It then asks the served-data REST
 * resource for that row by volume serial and by a date window that contains the row's timestamp.
 * The random volume serial keeps the single-row assertion true even when rows from earlier runs
 * remain.
 */
package com.ibm.tklm.server.api.rest.resources;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.servlet.ServletContext;
import javax.ws.rs.core.Response;

import org.junit.jupiter.api.Test;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.tklm.common.vobjects.KLMDeviceAudit;
import com.ibm.tklm.server.api.spi.impl.APIUtil;

/** GET v1/servedData: a key-serving audit row is found by volume serial and date range. */
class ServedDataResourceTest {

	@Test
	void findsServedKeyByVolumeAndDate() throws Exception {
		RestFakes.configRoot();
		// A V followed by eight random characters, so only this run's row can carry this volume
		// serial.
		String volser = "V" + UUID.randomUUID().toString().substring(0, 8);
		KLMDeviceAudit served = new KLMDeviceAudit();
		served.setSerialNumber("SN-TEST");
		served.setVolumeSerialNumber(volser);
		served.setKeyAlias1("KEY-TEST");
		served.setTimeStamp(Timestamp.valueOf("2026-03-04 05:06:07"));
		APIUtil.getDataStore().createDeviceAuditMeta(served);

		Map<String, Object> attributes = new HashMap<String, Object>();
		ServletContext ctx = RestFakes.context(attributes);
		String token = RestFakes.loggedIn(attributes);
		Map<String, String> query = new HashMap<String, String>();
		query.put("volser", volser);
		// The window spans the month around the stored timestamp, so the row falls inside both
		// bounds.
		query.put("dateAfter", "2026-03-01");
		query.put("dateBefore", "2026-03-31");
		Response r = new ServedDataResource(RestFakes.headers(token), ctx, RestFakes.request("GET", query)).getServedDataList();

		assertEquals(200, r.getStatus(), String.valueOf(r.getEntity()));
		JSONArray rows = (JSONArray) r.getEntity();
		assertEquals(1, rows.size(), rows.toString());
		assertEquals("KEY-TEST", ((JSONObject) rows.get(0)).get("keyAlias1"));
	}
}
