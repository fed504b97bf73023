/*
 * Reads the default KMIP policy obtained with a null argument and checks three entries: creating
 * symmetric keys is open to everyone, getting a symmetric key is limited to its creator, and
 * getting a certificate is open to everyone.
 */
package com.ibm.tklm.server.api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.ibm.tklm.common.vobjects.kmip.attributes.ObjectType;

class KMIPPolicyTest {

	@Test
	void defaultPolicyLetsClientsCreateAndKeepsKeysToTheirCreator() throws Exception {
		KMIPPolicy policy = KMIPPolicy.getInstance(null);
		ObjectType key = new ObjectType(new ObjectType.ObjectTypeValue(ObjectType.ObjectTypes.SYMMETRIC_KEY));
		ObjectType cert = new ObjectType(new ObjectType.ObjectTypeValue(ObjectType.ObjectTypes.CERTIFICATE));
		assertEquals(KMIPPolicy.EVERYONE, policy.getPolicy(KLMOperation.KMIP_Create.getName(), key));
		assertEquals(KMIPPolicy.CREATORONLY, policy.getPolicy(KLMOperation.KMIP_Get.getName(), key));
		assertEquals(KMIPPolicy.EVERYONE, policy.getPolicy(KLMOperation.KMIP_Get.getName(), cert));
	}
}
