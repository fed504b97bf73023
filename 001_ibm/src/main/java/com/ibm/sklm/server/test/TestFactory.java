package com.ibm.sklm.server.test;

import com.ibm.tklm.server.db.ejb.DataStoreLocal;

/**
 * Test aid: the data store the import uses when the data store bean cannot be looked up and the
 * configuration says isStandalone=true. No test data store is configured in this build, so the
 * import goes on without one (null).
 */
public class TestFactory {

	/**
	 * Static, so one value is shared by every caller; it stays null until a test sets it.
	 */
	private static DataStoreLocal testDataStore = null;

	public static DataStoreLocal getTestDataStore() {
		return testDataStore;
	}

	public static void setTestDataStore(DataStoreLocal dataStore) {
		testDataStore = dataStore;
	}
}
