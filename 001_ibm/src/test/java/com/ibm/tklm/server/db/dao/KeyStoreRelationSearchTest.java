/*
 * Checks that getKeyCountInKeyStore counts only the keys of the store it is named for. The test
 * writes rows directly through the factory connection: two key stores, three keys, and relation
 * rows that put one key in storeA and two keys in storeB.
 */
package com.ibm.tklm.server.db.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

import com.ibm.tklm.server.db.dao.jdbc.ConnectionFactory;

class KeyStoreRelationSearchTest {

	/** The keys of one named key store are counted, not those of the other stores. */
	@Test
	void keyCountOfAStoreLeavesOtherStoresOut() throws Exception {
		Connection con = ConnectionFactory.getInstance().getConnection();
		try (Statement st = con.createStatement()) {
			st.execute("INSERT INTO KMT_KEYSTR (UUID, KEYSTORENAME, KEYSTORETYPE) VALUES ('KS-A', 'storeA', 'jceks'), ('KS-B', 'storeB', 'jceks')");
			st.execute("INSERT INTO KMT_KEY (UUID, TYPE) VALUES ('KEY-A1', 'SYMMETRIC_KEY'), ('KEY-B1', 'SYMMETRIC_KEY'), ('KEY-B2', 'SYMMETRIC_KEY')");
			// Every relation row has the same device type, so only KEYSTOREID tells the stores
			// apart.
			st.execute("INSERT INTO KMT_KEYSTR_RN (UUID, KEYSTOREID, ALIAS, DEVICE_TYPE_ID) VALUES"
					+ " ('KEY-A1', 'KS-A', 'a1', 2), ('KEY-B1', 'KS-B', 'b1', 2), ('KEY-B2', 'KS-B', 'b2', 2)");
		}
		// storeA holds only KEY-A1, so the count is 1. A count that ignored the store name would
		// give 3, and one that counted the wrong store would give 2.
		assertEquals(1, KeyStoreRelationSearch.getInstance().getKeyCountInKeyStore("storeA", null, null, null, null));
	}
}
