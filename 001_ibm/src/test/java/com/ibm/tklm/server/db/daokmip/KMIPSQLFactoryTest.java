package com.ibm.tklm.server.db.daokmip;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;

import com.ibm.tklm.common.vobjects.KeyState;
import com.ibm.tklm.common.vobjects.kmip.attributes.Name;
import com.ibm.tklm.common.vobjects.kmip.base.Attribute;
import com.ibm.tklm.server.api.rest.CountHolder;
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

	/** The console's search by name (name type 0, as its callers pass) pages like any other search. */
	@Test
	void consoleSearchByNameRuns() throws Exception {
		Attribute[] byName = { new Name(new Name.NameValue(0, "no-such-name")) };
		CountHolder count = new CountHolder();
		KmipEntitySearch.getInstance().locate(byName, null, Integer.MAX_VALUE, 0, 10, null, new HashMap<String, String>(), true, count);
		assertEquals(0, count.getCount());
	}
}
