package com.ibm.tklm.server.api.spi;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.ibm.tklm.common.vobjects.kmip.attributes.ObjectType.ObjectTypes;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.LeaseTime;
import com.ibm.tklm.server.api.ServiceFactory;
import com.ibm.tklm.server.api.spi.impl.APIUtil;
import com.ibm.tklm.server.api.spi.impl.KMIPClientKey;

class KMIPServiceSpiTest {

	/** Obtain Lease reports the Lease Time stored with the key. */
	@Test
	void obtainLeaseReportsStoredLeaseTime() throws Exception {
		KMIPClientKey clientKey = new KMIPClientKey("lea", "Encrypt");
		String keyUuid = clientKey.keyUuid;
		APIUtil.getKMIPDataStore().addAttribute(ObjectTypes.SYMMETRIC_KEY, keyUuid, new LeaseTime(600));

		assertEquals(600, ServiceFactory.getKMIPService().obtainLease(keyUuid, clientKey.session).getLeaseSeconds());
	}
}
