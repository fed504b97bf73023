/*
 * Changes the stored value of one device type attribute: update matches rows of
 * KMT_DEVICE_TYPE_ATTRIBUTES by UUID and writes the new ATTR_VALUE through a single Update call.
 */
package com.ibm.tklm.server.db.dao;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.server.db.dao.jdbc.NamedParameters;
import com.ibm.tklm.server.db.dao.jdbc.Update;

class DeviceTypeAttributeUpdate {

	private KMSDebug debug = KMSDebug.getDebug();
	public static final String CLASS_NAME = DeviceTypeAttributeUpdate.class.getName();
	private static DeviceTypeAttributeUpdate theInstance = null;


	private DeviceTypeAttributeUpdate() {

	}

	/**
	 * Creates the single instance on the first call and reuses it afterwards.
	 */
	public static DeviceTypeAttributeUpdate getInstance() {
		if (theInstance == null) {
			theInstance = new DeviceTypeAttributeUpdate();
		}
		return theInstance;
	}

	public boolean update(String attrUuid,String newValue) throws TklmDataStoreException {

		final String methodName = "update(attrUuid, newValue)";
		debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[] {attrUuid, newValue});

		// A null UUID is rejected with false, and the database is never touched.
		if (attrUuid == null) {
			debug.exit("klmstoreapi", CLASS_NAME, methodName, "Null uuid parameter");
			return false;
		}
		NamedParameters filterParams = new NamedParameters () ;
		filterParams.addParam("UUID", attrUuid);

		NamedParameters updateParams = new NamedParameters () ;
		updateParams.addParam("ATTR_VALUE", newValue);

		Update update = new Update();
		// updateParams holds the column to set and filterParams the row match. The call's outcome
		// is not inspected, so true is returned whenever execute completes without an exception.
		update.execute("KMT_DEVICE_TYPE_ATTRIBUTES", "", updateParams, filterParams);

		debug.exit("klmstoreapi", CLASS_NAME, methodName);
		return true ;
	}

}
