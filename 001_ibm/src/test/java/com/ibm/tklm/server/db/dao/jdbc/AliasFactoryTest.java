/*
 * Checks that AliasFactory.getInstance throws KLMException while no SKLM instance id is set, and
 * that a later call succeeds once the instance exists. The single alias composed for the prefix
 * "afy" is expected to start with the prefix, then "00", then the instance id.
 */
package com.ibm.tklm.server.db.dao.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;

import org.junit.jupiter.api.Test;

import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.SKLMInstance;
import com.ibm.tklm.server.api.ServiceFactory;

class AliasFactoryTest {

	@Test
	void aCallBeforeTheInstanceIdIsSetIsNotKept() throws Exception {
		if (System.getProperty("tklm.config.root") == null) {
			System.setProperty("tklm.config.root", new File("target/test-config").getAbsolutePath());
		}
		com.ibm.crypto.provider.IBMJCE.install();
		// no instance id yet: the factory cannot compose aliases
		assertThrows(KLMException.class, () -> AliasFactory.getInstance());
		ServiceFactory.getInstanceService().getSKLMInstance("TIMESTAMP", 5);
		// This second getInstance must now succeed, which shows the failed call above did not
		// leave an unusable factory behind.
		String[] aliases = AliasFactory.getInstance().composeAliasesForPrefix("afy", 1);
		assertEquals(1, aliases.length);
		// The last nine characters are cut off before comparing, so only the prefix, "00" and the
		// instance id are checked.
		assertEquals("afy00" + SKLMInstance.getSKLMInstance().getInstanceId(), aliases[0].substring(0, aliases[0].length() - 9));
	}
}
