/*
 * Hands out one lazily created configuration service whose class is loaded by name through
 * reflection. Because getInstance is synchronized, concurrent first calls create a single object.
 * Its abstract update and delete methods take the settings as Properties and return an int.
 */
package com.ibm.tklm.common.ksinterface;

import com.ibm.tklm.common.exception.KLMException;

import java.util.Properties;

/**
 * The key server's configuration updates. The implementation is com.ibm.tklm.keyserver.api.KSConfigInterfaceImpl, loaded by name once per JVM.
 */
public abstract class KSConfigInterface {

	private static final String IMPL_CLASS = "com.ibm.tklm.keyserver.api.KSConfigInterfaceImpl";

	private static KSConfigInterface instance = null;

	protected KSConfigInterface() {
	}

	/**
	 * The one instance of the implementation.
	 */
	public static synchronized KSConfigInterface getInstance() throws KLMException {
		if (instance == null) {
			try {
				instance = (KSConfigInterface) Class.forName(IMPL_CLASS).getDeclaredConstructor().newInstance();
			} catch (java.lang.reflect.InvocationTargetException e) {
				// A KLMException from the implementation's constructor reaches the caller
				// unchanged; any other constructor failure is wrapped around its cause.
				if (e.getCause() instanceof KLMException) {
					throw (KLMException) e.getCause();
				}
				throw new KLMException(e.getCause());
			} catch (ReflectiveOperationException e) {
				throw new KLMException(e);
			}
		}
		return instance;
	}

	public abstract int updateConfig(Properties props) throws KLMException;

	public abstract int updateConfiguration(Properties props) throws KLMException;

	public abstract int deleteConfig(Properties props) throws KLMException;

	public abstract int deleteConfiguration(Properties props) throws KLMException;
}
