/*
 * Writes one instance-details row. createSKLMInstance maps the object's seed, instance id and
 * generated time onto the column names from SKLMInstanceEntity and passes them to an Insert on
 * that entity's table. The create method is package-private, so outside callers go through
 * SKLMInstanceEntity.
 */
package com.ibm.tklm.server.db.dao;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.SKLMInstance;
import com.ibm.tklm.server.db.dao.jdbc.Insert;
import com.ibm.tklm.server.db.dao.jdbc.NamedParameters;

public class SKLMInstanceFactory {
	private static SKLMInstanceFactory factory = null;

	private static final String className = SKLMInstanceFactory.class.getName();
	private final KMSDebug debug = KMSDebug.getDebug();
	
	public static SKLMInstanceFactory getInstance() {
		if (factory == null) {
			factory = new SKLMInstanceFactory();
		}

		return factory;
	}
	
	SKLMInstance createSKLMInstance(SKLMInstance sklmInstance) throws TklmDataStoreException {
		String methodName = "createSKLMInstance(SKLMInstance)";
		// A null argument fails here with a NullPointerException before anything is written.
		debug.entry("klmstoreapi", className, methodName, new Object[] { sklmInstance.toString() });

		Insert insert = new Insert();
		NamedParameters params = getNamedParametersMap(sklmInstance);
		insert.executeWithColumnPositions(SKLMInstanceEntity.TABLE_NAME, "", params);
		debug.exit("klmstoreapi", className, methodName, sklmInstance.toString());
		// The same object is returned as given, and nothing from the insert is applied to it.
		return sklmInstance;
	}

	private NamedParameters getNamedParametersMap(SKLMInstance sklmInstance) {
		String methodName = "getNamedParametersMap(SKLMInstance)";
		debug.entry("klmstoreapi", className, methodName);

		NamedParameters np = new NamedParameters();
		np.addParam(SKLMInstanceEntity.INPUT_SEED, sklmInstance.getInputSeed());
		np.addParam(SKLMInstanceEntity.INSTANCE_ID, sklmInstance.getInstanceId());
		np.addParam(SKLMInstanceEntity.GENERATED_TIMESTAMP, sklmInstance.getGeneratedTime());
		debug.exit("klmstoreapi", className, methodName);
		return np;
	}
	
	
}
