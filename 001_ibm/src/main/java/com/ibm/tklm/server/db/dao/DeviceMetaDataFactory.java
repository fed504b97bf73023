/*
 * Inserts one new device row. It builds named parameters from the device, including a freshly
 * generated UUID and a starting version of 0, then runs an Insert on KMT_DEVICE. It copies the
 * UUID and version back into the same device object and returns it. The class is package-private,
 * and DeviceMetaDataEntity.create reaches it only with a non-null device.
 */
package com.ibm.tklm.server.db.dao;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.KLMDevice;
import com.ibm.tklm.server.db.dao.jdbc.Insert;
import com.ibm.tklm.server.db.dao.jdbc.NamedParameters;
import com.ibm.tklm.server.db.dao.jdbc.UUIDFactory;

import java.sql.Timestamp;

class DeviceMetaDataFactory {
    private static DeviceMetaDataFactory factory = null;
    private static final String className = DeviceMetaDataFactory.class.getName();
	private final KMSDebug debug = KMSDebug.getDebug() ;

	public static DeviceMetaDataFactory getInstance() {
		if (factory == null) {
			factory = new DeviceMetaDataFactory();
		}
		return factory;
	}

	/**
	 * The device must be non-null, since toString is called on it at once. The returned object is
	 * the argument itself, updated in place.
	 */
	KLMDevice create(KLMDevice device) throws TklmDataStoreException {
        final String methodName = "create(KLMDevice)";
        debug.entry("klmstoreapi",className, methodName,new Object[] {device.toString()});

		Insert insert = new Insert();
		NamedParameters params = getNamedParametersMap(device);
		insert.execute(DeviceMetaDataEntity.TABLE_NAME,
				"", params);
		// Reads back the values generated in getNamedParametersMap, so the caller's object matches
		// the stored row.
		device.setDeviceUuid((String) params
				.getParamValue("UUID"));
		device.setVersion((Integer) params.getParamValue("VERSION"));


		debug.exit("klmstoreapi",className, methodName,device.toString());
		return device;
	}

	/**
	 * Generates a UUID for each call, so two inserts of the same device give two distinct rows.
	 */
	private NamedParameters getNamedParametersMap(KLMDevice device) throws TklmDataStoreException {
        final String methodName = "getNamedParametersMap(KLMDevice)";
        debug.entry("klmstoreapi",className, methodName);

		NamedParameters np = new NamedParameters();
		
		try {
			np.addParam("UUID", UUIDFactory.getInstance()
					.createUUID("DEVICE"));
		} catch (KLMException ex) {
		    // A UUID generation failure is rethrown as TklmDataStoreException carrying only the
		    // original message.
		    throw new TklmDataStoreException(ex.getMessage());
        }
		np.addParam(DeviceMetaDataEntity.COLUMN_DEVICETYPE, device
				.getDeviceType());
		np.addParam(DeviceMetaDataEntity.COLUMN_SYMALIAS, device
				.getSymAlias());
		np.addParam(DeviceMetaDataEntity.COLUMN_DEVICECERT, device
				.getDeviceCertificate());
		np.addParam(DeviceMetaDataEntity.COLUMN_DESCRIPTION, 
				device.getDescription());

		String keyAlias1 = device.getKeyAlias1();
		String keyAlias2 = device.getKeyAlias2();
		String serialNumber = device.getSerialNumber();


		np.addParam(DeviceMetaDataEntity.COLUMN_KEYALIAS1, keyAlias1);

		np.addParam(DeviceMetaDataEntity.COLUMN_KEYALIAS2, keyAlias2);

		np.addParam(DeviceMetaDataEntity.COLUMN_SERIALNO, serialNumber);
		
		// A null WWN is stored as a single space and null device text as an empty string. Key
		// aliases, serial number, sym alias and description pass through even when null.
		String wwn = (device.getWwn() != null ? device.getWwn() : " ");
		np.addParam(DeviceMetaDataEntity.COLUMN_WWN, wwn);
		
		// Every new row starts at version 0, and create copies that value back into the device.
		np.addParam("VERSION", 0);

		String devtext = (device.getDeviceText() != null ? device
				.getDeviceText() : "");
		np.addParam(DeviceMetaDataEntity.COLUMN_DEVICETEXT, devtext);

		np.addParam(DeviceMetaDataEntity.COLUMN_ORIGDEVICETYPE,device.getOrigDeviceType());

		
		// The boolean pending flag is stored as 1 or 0.
		if (device.isPending()){
			np.addParam(DeviceMetaDataEntity.COLUMN_PENDING,1);
		} else {
			np.addParam(DeviceMetaDataEntity.COLUMN_PENDING, 0);
		}

		// The pending date goes in only when the device has one, converted to a Timestamp from its
		// millisecond value. Otherwise no DEVICEPENDINGDATE parameter is added.
		if (device.getPendingDate() != null) {
			np.addParam(DeviceMetaDataEntity.COLUMN_PENDINGDATE,
					new Timestamp(device.getPendingDate()
							.getTime()));
		}


		debug.exit("klmstoreapi",className, methodName);
		return np;
	}

}
