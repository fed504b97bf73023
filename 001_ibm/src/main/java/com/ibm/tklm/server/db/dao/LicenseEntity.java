/*
 * Records license counts per device group in the license table, adding newly applied licenses onto
 * an existing row or inserting the first one. update resolves a group's numeric id from its name
 * when the id is -1, then reads the current row through LicenseMetaDataSearch. It either inserts
 * through LicenseMetaDataFactory or writes the summed count through LicenseMetaDataUpdate. A
 * license whose creation time equals the stored row's, to the millisecond, is rejected as a
 * duplicate.
 */
package com.ibm.tklm.server.db.dao;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.KLMDeviceType;
import com.ibm.tklm.common.vobjects.KLMLicenseInfo;

public class LicenseEntity {
	/**
	 * Table and column names shared by the factory, search and update classes, which build their
	 * SQL from these constants.
	 */
	public static final String TABLE_NAME = "KMT_LICENSE";

	public static final String COLUMN_DEVICETYPE = "DEVICETYPE";

	public static final String COLUMN_COUNT = "COUNT";

	/**
	 * The constant's name differs from its value; the stored column is CREATIONTIME.
	 */
	public static final String COLUMN_CREATIONDATE = "CREATIONTIME";

	private static final String CLASS_NAME = LicenseEntity.class.getName();

	private final KMSDebug debug = KMSDebug.getDebug();

	private static LicenseEntity theInstance = null;

	private LicenseEntity() {
	}

	/**
	 * Creates the single instance on the first call and returns that same instance on later calls.
	 */
	public static LicenseEntity getInstance() {
		if (theInstance == null) {
			theInstance = new LicenseEntity();
		}
		return theInstance;
	}

	/**
	 * Delegates to LicenseMetaDataSearch.lookup, which returns null when the group has no license
	 * row.
	 */
	public KLMLicenseInfo lookupLicenseTable(int deviceGroup)
			throws TklmDataStoreException {
		String methodName = "lookupLicenseTable(deviceGroup)";
		Object[] params = { deviceGroup };
		debug.entry("klmstoreapi", CLASS_NAME, methodName, params);

		LicenseMetaDataSearch search = LicenseMetaDataSearch.getInstance();

		KLMLicenseInfo licenseInfo = search.lookup(deviceGroup);
		debug.exit("klmstoreapi", CLASS_NAME, methodName, licenseInfo);
		return licenseInfo;
	}

	/**
	 * Synchronized on the singleton, so two concurrent calls cannot both read the same stored
	 * count and overwrite each other's sum.
	 */
	public synchronized void update(KLMLicenseInfo changes)
			throws TklmDataStoreException {
		String methodName = "update(KLMLicenseInfo)";
		debug.entry("klmstoreapi", CLASS_NAME, methodName,
				new Object[] { changes });

		// A null argument is a silent no-op rather than an error.
		if (changes == null) {
			debug.exit("klmstoreapi", CLASS_NAME, methodName, "Null Parameters");
			return;
		}

		int deviceGroupInt = changes.getDeviceGroupInt();
		// -1 marks an unresolved group id. The name is resolved through DeviceTypeEntity, and the
		// id is written back into changes so the insert or update that follows uses it.
		if (deviceGroupInt == -1) {
			String deviceGroupName = changes.getDeviceGroupName();
			DeviceTypeEntity devTypeEntity = DeviceTypeEntity.getInstance();
			KLMDeviceType devType = devTypeEntity.lookup(deviceGroupName);
			deviceGroupInt = devType.getInstanceId();
			changes.setDeviceGroupInt(deviceGroupInt);
		}

		KLMLicenseInfo existingLicense = lookupLicenseTable(deviceGroupInt);
		if (existingLicense == null) {
			// first license in
			create( changes);
		} else {
			// existing license, check creationtime
			LicenseMetaDataUpdate update = LicenseMetaDataUpdate.getInstance();
			debug.trace("klmstoreapi", CLASS_NAME, methodName, "existing license timestamp=" + existingLicense.getCreationTime() + ", in long=" + existingLicense.getCreationTime().getTime());
			debug.trace("klmstoreapi", CLASS_NAME, methodName, "new license timestamp=" + changes.getCreationTime() + ", in long=" + changes.getCreationTime().getTime());
			// Equal millisecond values mean this license was already applied; the method throws
			// with key CTGKM1935E and leaves the stored row untouched.
			if (existingLicense.getCreationTime().getTime() == changes.getCreationTime().getTime()) {
				// duplicate license
				throw new TklmDataStoreException("CTGKM1935E");
			}
			// update license count
			int count = existingLicense.getNumberOfLicenses();
			// For example, a stored count of 10 plus an incoming 5 puts 15 into changes, and the
			// update writes COUNT=15.
			int newCount = count + changes.getNumberOfLicenses();
			changes.setNumberOfLicenses(newCount);
			// The update also stores the incoming creation time, so the next duplicate check
			// compares against the most recently applied license.
			update.update(changes);
		}

		debug.exit("klmstoreapi", CLASS_NAME, methodName);
	}

	private void create(KLMLicenseInfo license) throws TklmDataStoreException {

		String methodName = "create(KLMLicenseInfo)";
		debug.entry("klmstoreapi", CLASS_NAME, methodName,
				new Object[] { license == null ? null : license.toString() });

		if (license == null) {
			debug.exit("klmstoreapi", CLASS_NAME, methodName, null);
			return;
		}

		LicenseMetaDataFactory.getInstance().create(license);

		debug.exit("klmstoreapi", CLASS_NAME, methodName, license.toString());
	}
}
