package com.ibm.sklm.server.export;

import com.ibm.sklm.server.migrate.db.schema.SKLMDB;
import com.ibm.sklm.server.migrate.helper.JAXBHelper;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.server.db.dao.jdbc.UUIDFactory;

import java.security.Key;

/**
 * 
 * If a client is a different device type, certain tables may need to be
 * modified. This class will modify selected tables to be of a target device
 * type.
 * 
 */
public class DevicesKeyObjectDataModifier extends KeyObjectDataModifier {

	/**
	 * Stored as an int but written to every column as a short, so values beyond the short range
	 * wrap.
	 */
	private int updatedDeviceTypeId;

	public DevicesKeyObjectDataModifier(Key key,
			int updatedDeviceTypeId) {
		super(key);
		this.updatedDeviceTypeId = updatedDeviceTypeId;
	}

	/*
	 * If any KMTKEYSTRRN or KMTCERTSTRRN or KMTGROUP or
	 * KMTDEVICETYPEATTRIBUTES or KMTCLIENT or KMTDEVICE row is encountered
	 * in the export, the columns devicetypeid, devtypeuuid, and devicetype
	 * respectively are set to the updated device type.
	 */
	@Override
	public Object modifyRow(Object row) throws KLMException {
		// The base class runs first; the checks below use its result but write the device type
		// onto the row that was passed in.
		Object updatedRow = super.modifyRow(row);
		
		// update column devicetypeid in these cases.
		if (updatedRow instanceof SKLMDB.KMTKEYSTRRN.Row) {
			JAXBHelper.setField(row, "devicetypeid",
					(short) updatedDeviceTypeId);
		}

		if (updatedRow instanceof SKLMDB.KMTCERTSTRRN.Row) {
			JAXBHelper.setField(row, "devicetypeid",
					(short) updatedDeviceTypeId);
		}

		if (updatedRow instanceof SKLMDB.KMTGROUP.Row) {
			JAXBHelper.setField(row, "devicetypeid",
					(short) updatedDeviceTypeId);
		}

		// Device type attribute rows also get a fresh UUID, so each copy is a new row rather than
		// a reuse of the source row.
		if (updatedRow instanceof SKLMDB.KMTDEVICETYPEATTRIBUTES.Row) {
			JAXBHelper.setField(row, "devicetypeid",
					(short) updatedDeviceTypeId);
			JAXBHelper.setField(row, "uuid",
					UUIDFactory.getInstance().createUUID("DEVTYPEATTR"));
		}

		// For client rows the device type id is written into the devtypeuuid column, not a
		// devicetypeid column.
		if (updatedRow instanceof SKLMDB.KMTCLIENT.Row) {
			JAXBHelper.setField(row, "devtypeuuid",
					(short) updatedDeviceTypeId);
		}

		if (updatedRow instanceof SKLMDB.KMTDEVICE.Row) {
			JAXBHelper.setField(row, "devicetype", 
					(short) updatedDeviceTypeId);
		}
		return updatedRow;
	
	}
}
