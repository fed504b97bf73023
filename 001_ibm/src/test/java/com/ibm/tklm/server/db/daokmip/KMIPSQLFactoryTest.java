package com.ibm.tklm.server.db.daokmip;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.tklm.common.vobjects.KeyState;
import com.ibm.tklm.common.vobjects.kmip.attributes.ObjectType.ObjectTypes;

import org.junit.jupiter.api.Test;

class KMIPSQLFactoryTest {

	@Test
	void stateSqlUsesTheColumnsOfTheObjectsTable() {
		Integer[] active = { KeyState.ACTIVE };

		String keySql = KMIPSQLFactory.generateStateSQL(active, "T1", ObjectTypes.SYMMETRIC_KEY);
		assertTrue(keySql.contains("T1.EXPIRATIONDATE"));
		assertFalse(keySql.contains("DEACTIVATION_DATE"));

		String secretSql = KMIPSQLFactory.generateStateSQL(active, "T1", ObjectTypes.SECRET_DATA);
		assertTrue(secretSql.contains("T1.DEACTIVATION_DATE"));
		assertFalse(secretSql.contains("EXPIRATIONDATE"));
	}
}
