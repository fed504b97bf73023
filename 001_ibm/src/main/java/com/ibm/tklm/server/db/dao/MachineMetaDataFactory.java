/*
 * Inserts a new KMT_MACHINE row built from a KLMMachineIdentifier. The row gets a freshly
 * generated UUID and version 0, and both values are then copied back onto the caller's object.
 */
package com.ibm.tklm.server.db.dao;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.KLMMachineIdentifier;
import com.ibm.tklm.server.db.dao.jdbc.Insert;
import com.ibm.tklm.server.db.dao.jdbc.NamedParameters;
import com.ibm.tklm.server.db.dao.jdbc.UUIDFactory;

class MachineMetaDataFactory {
	private static MachineMetaDataFactory factory = null;
	private static final String className = MachineMetaDataFactory.class
			.getName();
	private final KMSDebug debug = KMSDebug.getDebug();

	public static MachineMetaDataFactory getInstance() {
		if (factory == null) {
			factory = new MachineMetaDataFactory();
		}
		return factory;
	}

	/**
	 * The caller must pass a non-null machine, because toString is called on it at once. After the
	 * insert, the UUID and VERSION are read back out of the parameter map and set on the same
	 * object, which is returned changed rather than copied.
	 */
	KLMMachineIdentifier create(KLMMachineIdentifier machine)
			throws TklmDataStoreException {
		String methodName = "create(KLMMachineIdentifier)";
		debug.entry("klmapi", className, methodName, machine.toString());		
		Insert insert = new Insert();
		NamedParameters params = getNamedParametersMap(machine);
		insert.execute(MachineMetaDataEntity.TABLE_NAME, "", params);
        machine.setUuid((String) params.getParamValue("UUID"));
        machine.setVersion((Integer) params.getParamValue("VERSION"));
		debug.exit("klmapi", className, methodName, machine.toString());
		return machine;
	}

	private NamedParameters getNamedParametersMap(KLMMachineIdentifier machine)
			throws TklmDataStoreException {
		String methodName = "getNamedParametersMap(KLMMachineIdentifier)";
		debug.entry("klmapi", className, methodName);
		NamedParameters np = new NamedParameters();		
		try {
			// A KLMException from UUID generation is rethrown as a TklmDataStoreException carrying
			// the same message.
			np.addParam("UUID", UUIDFactory.getInstance().createUUID("MACHINE"));
		} catch (KLMException ex) {
			throw new TklmDataStoreException(ex.getMessage());
		}
		np.addParam(MachineMetaDataEntity.COLUMN_FAMILYTYPE , machine.getFamilyType());
		np.addParam(MachineMetaDataEntity.COLUMN_MACHINEID , machine.getMachineID());
		np.addParam(MachineMetaDataEntity.COLUMN_MACHINETEXT , machine.getMachineText());
		np.addParam(MachineMetaDataEntity.COLUMN_DESCRIPTION , machine.getDescription());
		// Every new row starts at version 0.
		np.addParam("VERSION", 0);
		debug.exit("klmapi", className, methodName);
		return np;
	}
}
