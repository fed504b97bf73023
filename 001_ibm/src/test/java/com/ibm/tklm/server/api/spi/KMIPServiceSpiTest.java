/*
 * Tests two KMIP service operations on keys set up through KMIPClientKey, which supplies a fresh
 * client, its key UUID and a KMIP session. One test stores a Lease Time attribute on the symmetric
 * key directly in the KMIP data store and reads it back through Obtain Lease. The other creates an
 * RSA key pair with common and private-only attributes and counts the object groups on each half.
 */
package com.ibm.tklm.server.api.spi;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.ibm.tklm.common.vobjects.KLMKey;
import com.ibm.tklm.common.vobjects.kmip.UsageSet;
import com.ibm.tklm.common.vobjects.kmip.attributes.ObjectGroup;
import com.ibm.tklm.common.vobjects.kmip.attributes.ObjectType.ObjectTypes;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Algorithm;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.LeaseTime;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Length;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.UsageMask;
import com.ibm.tklm.common.vobjects.kmip.base.Attribute;
import com.ibm.tklm.server.api.ServiceFactory;
import com.ibm.tklm.server.api.kmip.KMIP;
import com.ibm.tklm.server.api.spi.impl.APIUtil;
import com.ibm.tklm.server.api.spi.impl.KMIPClientKey;

class KMIPServiceSpiTest {

	/** Obtain Lease reports the Lease Time stored with the key. */
	@Test
	void obtainLeaseReportsStoredLeaseTime() throws Exception {
		// Each run makes a new client and key, here with alias lea and usage Encrypt.
		KMIPClientKey clientKey = new KMIPClientKey("lea", "Encrypt");
		String keyUuid = clientKey.keyUuid;
		// The attribute goes straight into the data store, not through the service, so obtainLease
		// can report 600 only by reading the stored value.
		APIUtil.getKMIPDataStore().addAttribute(ObjectTypes.SYMMETRIC_KEY, keyUuid, new LeaseTime(600));

		assertEquals(600, ServiceFactory.getKMIPService().obtainLease(keyUuid, clientKey.session).getLeaseSeconds());
	}

	/** An Object Group given for the private key alone stays off the public key; the common one is on both. */
	@Test
	void privateObjectGroupStaysOffThePublicKey() throws Exception {
		KMIPClientKey clientKey = new KMIPClientKey("grp", "Encrypt");
		// Common attributes: RSA, 2048 bits, sign usage and the object group "both".
		Attribute[] common = { new Algorithm(new Algorithm.AlgorithmValue(KMIP.ALGORITHM_RSA)), new Length(2048), new UsageMask(UsageSet.CRYPTO_USAGE_SIGN),
				new ObjectGroup(new ObjectGroup.ObjectGroupValue("both")) };
		Attribute[] privates = { new ObjectGroup(new ObjectGroup.ObjectGroupValue("private")) };

		// The private-key attributes go in the fourth argument, and the other template arguments
		// are null.
		KLMKey[] pair = ServiceFactory.getKMIPService().createKeyPair(null, common, null, privates, null, null, null, null, clientKey.session);

		// pair[0] must carry two groups, "both" and "private", while pair[1] carries only "both".
		assertEquals(2, pair[0].getObjectGroups().size());
		assertEquals(1, pair[1].getObjectGroups().size());
	}
}
