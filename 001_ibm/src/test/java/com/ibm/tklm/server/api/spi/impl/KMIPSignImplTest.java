/*
 * Checks that KMIPSignImpl signs with an RSA key pair that belongs to a KMIP client, and that it
 * charges each Sign to the private key's usage limits. A @BeforeAll step creates a 2048-bit RSA
 * pair with the sign usage. It keeps the pair and the session in static fields. The tests treat
 * index 0 of the pair as the private key and index 1 as the public key. One test adds a byte usage
 * limit to the private key and reads the key back after one Sign. The other test checks a SHA-256
 * / PKCS#1 v1.5 signature with a JCE verifier.
 */
package com.ibm.tklm.server.api.spi.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.PublicKey;
import java.security.Signature;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.ibm.tklm.common.vobjects.KLMKey;
import com.ibm.tklm.common.vobjects.kmip.UsageSet;
import com.ibm.tklm.common.vobjects.kmip.attributes.ObjectType.ObjectTypes;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Algorithm;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Length;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Parameters;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.UsageLimits;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.UsageMask;
import com.ibm.tklm.common.vobjects.kmip.base.Attribute;
import com.ibm.tklm.server.api.KMIPUserSession;
import com.ibm.tklm.server.api.ServiceFactory;
import com.ibm.tklm.server.api.kmip.KMIP;

class KMIPSignImplTest {

	private static KMIPUserSession session;
	private static KLMKey[] pair;

	/** An RSA key pair of a KMIP client that may sign. */
	@BeforeAll
	static void signKeyPair() throws Exception {
		KMIPClientKey clientKey = new KMIPClientKey("sig", "Encrypt");
		session = clientKey.session;
		// The attributes ask for RSA, 2048 bits and the sign usage; all other arguments of
		// createKeyPair are left null.
		pair = ServiceFactory.getKMIPService().createKeyPair(null, new Attribute[] { new Algorithm(new Algorithm.AlgorithmValue(KMIP.ALGORITHM_RSA)),
				new Length(2048), new UsageMask(UsageSet.CRYPTO_USAGE_SIGN) }, null, null, null, null, null, null, session);
	}

	/** Each Sign takes its share from the private key's usage limits. */
	@Test
	void signReducesUsageLimits() throws Exception {
		String privateUuid = pair[0].getUUID();
		APIUtil.getKMIPDataStore().addAttribute(ObjectTypes.PRIVATE_KEY, privateUuid, new UsageLimits(UsageLimits.Type.BYTE, 100L, 100L));

		// No parameters are passed here, because only the usage accounting is checked and not the
		// signature bytes.
		new KMIPSignImpl().sign(privateUuid, null, new byte[40], session);

		// The limit starts at 100, and a Sign over 40 bytes is expected to leave a current value
		// of 80.
		assertEquals(80L, ((KLMKey) ServiceFactory.getKMIPService().get(privateUuid, session)).getUsageLimits().getValue().getCurrent());
	}

	/** A Sign asked for with SHA-256 and PKCS#1 v1.5 is a SHA256withRSA signature that the public key verifies. */
	@Test
	void signWithSha256() throws Exception {
		byte[] data = "some data".getBytes("UTF-8");
		// The four-slot ParametersValue sets only the hash and padding slots, which together match
		// the JCE name SHA256withRSA.
		Parameters sha256 = new Parameters(new Parameters.ParametersValue(null, new Parameters.Hash(KMIP.HASHING_SHA256), new Parameters.Padding(KMIP.PADDING_PKCS1_V1_5), null));
		Signature verifier = Signature.getInstance("SHA256withRSA");
		verifier.initVerify((PublicKey) pair[1].getKeyMaterial());
		// The verifier is fed the same bytes that are signed below, so verify succeeds only if the
		// server hashed and padded them that way.
		verifier.update(data);

		assertTrue(verifier.verify(new KMIPSignImpl().sign(pair[0].getUUID(), sha256, data, session).getData()));
	}
}
