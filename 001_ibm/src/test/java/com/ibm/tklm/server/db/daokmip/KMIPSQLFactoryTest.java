/*
 * Tests the SQL fragments that KMIPSQLFactory builds for key states, and the store-and-read paths
 * of several KMIP entity singletons. The state tests check which date columns a fragment names for
 * keys and for secret data. They also run a fragment as a WHERE clause against a small in-memory
 * H2 table. The remaining tests cover a search by name through locate, the reuse of index 0 in
 * Application Specific Information, and the object type read back for a stored template and a
 * stored secret. Each stored object gets a random UUID, so repeated runs do not collide on keys.
 */
package com.ibm.tklm.server.db.daokmip;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.UUID;

import com.ibm.tklm.common.vobjects.KeyState;
import com.ibm.tklm.common.vobjects.kmip.IndexedAttributeValue;
import com.ibm.tklm.common.vobjects.kmip.SecretData;
import com.ibm.tklm.common.vobjects.kmip.attributes.ApplicationSpecificInformation;
import com.ibm.tklm.common.vobjects.kmip.attributes.ApplicationSpecificInformation.ApplicationSpecificInformationValue;
import com.ibm.tklm.common.vobjects.kmip.attributes.Name;
import com.ibm.tklm.common.vobjects.kmip.base.Attribute;
import com.ibm.tklm.common.vobjects.kmip.base.KMIPTemplate;
import com.ibm.tklm.server.api.rest.CountHolder;
import com.ibm.tklm.common.vobjects.kmip.attributes.ObjectType.ObjectTypes;

import org.junit.jupiter.api.Test;

class KMIPSQLFactoryTest {

	@Test
	void stateSqlUsesTheColumnsOfTheObjectsTable() {
		Integer[] active = { KeyState.ACTIVE };

		// The second argument is the table alias, which the fragment puts in front of each column
		// it names.
		String keySql = KMIPSQLFactory.generateStateSQL(active, "T1", ObjectTypes.SYMMETRIC_KEY);
		assertTrue(keySql.contains("T1.EXPIRATIONDATE"));
		assertFalse(keySql.contains("DEACTIVATION_DATE"));

		String secretSql = KMIPSQLFactory.generateStateSQL(active, "T1", ObjectTypes.SECRET_DATA);
		assertTrue(secretSql.contains("T1.DEACTIVATION_DATE"));
		assertFalse(secretSql.contains("EXPIRATIONDATE"));
	}

	/** A destroyed or compromised key is neither deactivated (limited active) nor pre-active. */
	@Test
	void destroyedOrCompromisedKeyIsNotDeactivatedOrPreActive() throws Exception {
		// MODE=DB2 makes H2 follow DB2 compatibility rules when it runs the generated fragment.
		try (Connection con = DriverManager.getConnection("jdbc:h2:mem:states;MODE=DB2");
				Statement st = con.createStatement()) {
			// The table name K also serves as the alias passed to generateStateSQL, so the
			// fragment's qualified columns resolve against it.
			st.execute("CREATE TABLE K (ID INT, ACTIVATIONDATE TIMESTAMP, EXPIRATIONDATE TIMESTAMP, DESTROYDATE TIMESTAMP, COMPROMISEDATE TIMESTAMP)");
			// Row 1 is activated and expired. Row 2 is the same but compromised, and row 3 is the
			// same but destroyed. Row 4 has no dates, and row 5 has only a compromise date. So
			// LIMITED_ACTIVE must match only row 1, and PREACTIVE must match only row 4.
			st.execute("INSERT INTO K VALUES (1, '2000-01-01', '2001-01-01', NULL, NULL), (2, '2000-01-01', '2001-01-01', NULL, '2002-01-01'),"
					+ " (3, '2000-01-01', '2001-01-01', '2002-01-01', NULL), (4, NULL, NULL, NULL, NULL), (5, NULL, NULL, NULL, '2002-01-01')");
			// Each state is queried on its own, and the failure message names the state that gave
			// the wrong count.
			for (int state : new int[] { KeyState.LIMITED_ACTIVE, KeyState.PREACTIVE }) {
				ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM K WHERE "
						+ KMIPSQLFactory.generateStateSQL(new Integer[] { state }, "K", ObjectTypes.SYMMETRIC_KEY));
				rs.next();
				assertEquals(1, rs.getInt(1), "state " + state);
			}
		}
	}

	/** The console's search by name (name type 0, as its callers pass) pages like any other search. */
	@Test
	void consoleSearchByNameRuns() throws Exception {
		// Name type 0 is the value that the console's callers pass.
		Attribute[] byName = { new Name(new Name.NameValue(0, "no-such-name")) };
		CountHolder count = new CountHolder();
		KmipEntitySearch.getInstance().locate(byName, null, Integer.MAX_VALUE, 0, 10, null, new HashMap<String, String>(), true, count);
		// No stored object has this name, so the count holder must stay at 0, and locate must
		// complete without throwing.
		assertEquals(0, count.getCount());
	}

	/** Once index 0 of a full Application Specific Information list is deleted, the next value is stored there. */
	@Test
	void applicationInfoTakesTheFreedIndexZeroOfAFullList() throws Exception {
		String uuid = "KEY-" + UUID.randomUUID();
		ApplicationSpecificInformation full = new ApplicationSpecificInformation();
		// Indexes 0 through 31 are filled, which the test treats as a full list.
		for (int i = 0; i < 32; i++) {
			full.addEntry(new IndexedAttributeValue(i, new ApplicationSpecificInformationValue("ns", "id" + i)));
		}
		ApplicationSpecificInformationEntity asi = ApplicationSpecificInformationEntity.getInstance();
		asi.create(uuid, full);
		// Deleting by value removes the entry with id0, which frees index 0.
		asi.delete(uuid, new ApplicationSpecificInformation(new ApplicationSpecificInformationValue("ns", "id0")));

		ApplicationSpecificInformation added = asi.create(uuid, new ApplicationSpecificInformation(new ApplicationSpecificInformationValue("ns", "again")));
		// create returns the stored attribute with its assigned index, and the freed index 0 is
		// expected, not a new index past the end.
		assertEquals(0, added.getEntryAt(0).getIndex().intValue());
	}

	/** A template read back from the store is of type Template, as the console's list of all objects reads it. */
	@Test
	void storedTemplateReadsBackAsATemplate() throws Exception {
		KMIPTemplate template = new KMIPTemplate();
		template.setUUID("K_TEMPLATE-" + UUID.randomUUID());
		KmipTemplateEntity.getInstance().create(template);
		// The object type is compared as the ObjectTypes value stored inside the returned
		// attribute.
		assertEquals(ObjectTypes.TEMPLATE, KmipTemplateEntity.getInstance().lookupByUuid(template.getUUID()).getObjectType().getObjectType());
	}

	/** A registered secret reads back as the bytes it was stored with. */
	@Test
	void registeredSecretReadsBack() throws Exception {
		byte[] secret = "Pa55-w0rd!xyz".getBytes("UTF-8");
		SecretData data = new SecretData();
		data.setUUID("K_SEC_DATA-" + UUID.randomUUID());
		// The bytes are stored with the PASSWORD type.
		data.setKeyPassword(secret, SecretData.Type.PASSWORD);
		KmipSecretDataEntity.getInstance().register(data);

		// Both the raw bytes and the object type are checked on separate lookups by UUID.
		assertArrayEquals(secret, KmipSecretDataEntity.getInstance().lookupByUuid(data.getUUID()).getKeyPasswordAsBytes());
		assertEquals(ObjectTypes.SECRET_DATA, KmipSecretDataEntity.getInstance().lookupByUuid(data.getUUID()).getObjectType().getObjectType());
	}
}
