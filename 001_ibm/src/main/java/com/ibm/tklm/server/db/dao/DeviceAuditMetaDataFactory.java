/*
 * Inserts a device audit record into KMT_DEVAUDIT. create has getNamedParametersMap build one
 * named parameter per column, with a newly generated UUID, and runs the insert. It then writes
 * that UUID back onto the object it was given. Optional columns are bound only when their values
 * are non-null.
 */
package com.ibm.tklm.server.db.dao;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.KLMDeviceAudit;
import com.ibm.tklm.server.db.dao.jdbc.Insert;
import com.ibm.tklm.server.db.dao.jdbc.NamedParameters;
import com.ibm.tklm.server.db.dao.jdbc.UUIDFactory;

import java.sql.Timestamp;
import java.util.Date;

class DeviceAuditMetaDataFactory {
	
	private static DeviceAuditMetaDataFactory factory = null;
	
	private static final String className = DeviceAuditMetaDataFactory.class.getName();
	private final KMSDebug debug = KMSDebug.getDebug();

	/**
	 * Created lazily on first use and then shared.
	 */
	public static DeviceAuditMetaDataFactory getInstance(){
		if(factory==null){
			factory = new DeviceAuditMetaDataFactory();
		}
		return factory;
	}

	KLMDeviceAudit create(KLMDeviceAudit deviceAudit) throws TklmDataStoreException {
		final String methodName = "create(KLMDeviceAudit)";
		debug.entry("klmstoreapi", className, methodName, new Object[]{(deviceAudit != null) ? deviceAudit.toString() : null});

		Insert insert = new Insert();
		NamedParameters params = getNamedParametersMap(deviceAudit);
		// The insert uses the column positions of the parameters built above.
		insert.executeWithColumnPositions(DeviceAuditMetaDataEntity.TABLE_NAME, "", params);
		// The UUID generated in getNamedParametersMap is copied onto the caller's object, which is
		// returned as the same instance.
		deviceAudit.setUuid((String) params.getParamValue("UUID"));

		debug.exit("klmstoreapi", className, methodName, (deviceAudit != null) ? deviceAudit.toString() : null);
		return deviceAudit;
	}
	
	private NamedParameters getNamedParametersMap(KLMDeviceAudit deviceAudit) {
		final String methodName = "getNamedParametersMap(KLMDeviceAudit)";
		debug.entry("klmstoreapi", className, methodName);

		NamedParameters np = new NamedParameters();
		// A new UUID is generated for each record rather than taken from the input object.
		np.addParam("UUID", UUIDFactory.getInstance().createUUID());
		np.addParam(DeviceAuditMetaDataEntity.COLUMN_SERIALNO, deviceAudit.getSerialNumber());
		np.addParam(DeviceAuditMetaDataEntity.COLUMN_VOLSERIALNO, deviceAudit.getVolumeSerialNumber());
		np.addParam(DeviceAuditMetaDataEntity.COLUMN_WWN, deviceAudit.getWwn());
		np.addParam(DeviceAuditMetaDataEntity.COLUMN_KEYALIAS1, deviceAudit.getKeyAlias1());
		np.addParam(DeviceAuditMetaDataEntity.COLUMN_KEYALIAS2, deviceAudit.getKeyAlias2());
		// A null audit time stays null through convertToTimestamp.
		np.addParam(DeviceAuditMetaDataEntity.COLUMN_TIME_STAMP, convertToTimestamp(deviceAudit.getTimeStamp()));
		np.addParam(DeviceAuditMetaDataEntity.COLUMN_DKI, deviceAudit.getDki());
		np.addParam(DeviceAuditMetaDataEntity.COLUMN_EXTATTR, deviceAudit.getAttributes());
	
		String deviceTypeName = deviceAudit.getDeviceTypeName();
		// The device type name and KMIP client certificate UUID are added only when non-null, so a
		// null leaves those columns out of the insert entirely.
		if (deviceTypeName != null){
			np.addParam(DeviceAuditMetaDataEntity.COLUMN_DEVICE_TYPE_NAME, deviceTypeName);
		}
		String kmipClientCertUUID = deviceAudit.getKmipClientCertUUID();
		if (kmipClientCertUUID != null){
			np.addParam(DeviceAuditMetaDataEntity.COLUMN_KMIP_CLIENT_CERT_UUID, kmipClientCertUUID);
		}
		debug.exit("klmstoreapi", className, methodName);
		return np;
	}
	
	private Timestamp convertToTimestamp(Date date) {
		final String methodName = "convertToTimeStamp (Date)";
		Timestamp ts = null;
		debug.entry("klmstoreapi", className, methodName, new Object[]{date});
		if (date != null) {
			// Keeps the same millisecond value; a null date returns a null Timestamp.
			ts = new Timestamp(date.getTime());
		}
		debug.exit("klmstoreapi", className, methodName, (date == null) ? null : ts.toString());
		return ts;
	}
	
}
