/*
 * Checks that KMIPMACImpl produces HMAC-SHA256 MACs and charges them to the key's usage limits. A
 * @BeforeAll step creates one symmetric key for a KMIP client. It stores the key's UUID and the
 * client session in static fields that both tests use, and it gives the key the MAC-generate
 * usage. One test compares the returned bytes with a JCE HmacSHA256 computed locally over the same
 * key material. The other test adds a byte usage limit and reads the key back after one MAC.
 */
package com.ibm.tklm.server.api.spi.impl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import javax.crypto.Mac;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.ibm.tklm.common.vobjects.KLMKey;
import com.ibm.tklm.common.vobjects.kmip.UsageSet;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Parameters;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.UsageLimits;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.UsageMask;
import com.ibm.tklm.common.vobjects.kmip.attributes.ObjectType.ObjectTypes;
import com.ibm.tklm.server.api.KMIPUserSession;
import com.ibm.tklm.server.api.ServiceFactory;
import com.ibm.tklm.server.api.kmip.KMIP;

class KMIPMACImplTest {

	private static String keyUuid;
	private static KMIPUserSession session;
	/**
	 * Only the last slot of ParametersValue, the crypto algorithm, is set; the five slots before
	 * it are null.
	 */
	private static final Parameters HMAC_SHA256 = new Parameters(new Parameters.ParametersValue(null, null, null, null, null,
			new Parameters.Crypto(KMIP.ALGORITHM_HMAC_SHA256)));

	/** A key of a KMIP client that may generate MACs. */
	@BeforeAll
	static void macKey() throws Exception {
		KMIPClientKey clientKey = new KMIPClientKey("mac", "Encrypt");
		keyUuid = clientKey.keyUuid;
		session = clientKey.session;
		// Replaces the usage mask the client key was created with, so that MAC generation is the
		// key's permitted use.
		APIUtil.getKMIPDataStore().modifyAttribute(ObjectTypes.SYMMETRIC_KEY, keyUuid, new UsageMask(UsageSet.CRYPTO_USAGE_MAC_GENERATE));
	}

	/** A MAC asked for with HMAC-SHA256 is that HMAC of the data under the key. */
	@Test
	void macWithHmacSha256() throws Exception {
		byte[] data = "some data".getBytes("UTF-8");
		Mac mac = Mac.getInstance("HmacSHA256");
		// The key material is read through the KMIP service under the same session, so the
		// expected MAC uses exactly the key the implementation uses.
		mac.init(((KLMKey) ServiceFactory.getKMIPService().get(keyUuid, session)).getKeyMaterial());

		assertArrayEquals(mac.doFinal(data), new KMIPMACImpl().mac(keyUuid, HMAC_SHA256, data, session).getData());
	}

	/** Each MAC takes its share from the key's usage limits. */
	@Test
	void macReducesUsageLimits() throws Exception {
		APIUtil.getKMIPDataStore().addAttribute(ObjectTypes.SYMMETRIC_KEY, keyUuid, new UsageLimits(UsageLimits.Type.BYTE, 100L, 100L));

		new KMIPMACImpl().mac(keyUuid, HMAC_SHA256, new byte[40], session);

		// The limit starts with a current value of 100, and one MAC over 40 zero bytes is expected
		// to leave 80.
		assertEquals(80L, ((KLMKey) ServiceFactory.getKMIPService().get(keyUuid, session)).getUsageLimits().getValue().getCurrent());
	}
}
