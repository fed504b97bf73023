/*
 * Hands out one lazily created status service, loaded by class name through reflection on the
 * first synchronized getInstance call, with the same error handling as the other key server
 * interfaces. It reports device family status and KMIP listener settings as Properties and the
 * readiness of key stores and transports as booleans.
 */
package com.ibm.tklm.common.ksinterface;

import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMUserSession;

import java.util.Properties;

/**
 * The key server's status: device families, transports, key stores and the KMIP listener. The implementation is com.ibm.tklm.keyserver.api.KSStatusInterfaceImpl, loaded by name once per JVM.
 */
public abstract class KSStatusInterface {

	private static final String IMPL_CLASS = "com.ibm.tklm.keyserver.api.KSStatusInterfaceImpl";

	private static KSStatusInterface instance = null;

	protected KSStatusInterface() {
	}

	/**
	 * The one instance of the implementation.
	 */
	public static synchronized KSStatusInterface getInstance() throws KLMException {
		if (instance == null) {
			try {
				instance = (KSStatusInterface) Class.forName(IMPL_CLASS).getDeclaredConstructor().newInstance();
			} catch (java.lang.reflect.InvocationTargetException e) {
				if (e.getCause() instanceof KLMException) {
					// A KLMException from the implementation's constructor is rethrown as it is;
					// an instance is stored only after construction succeeds.
					throw (KLMException) e.getCause();
				}
				throw new KLMException(e.getCause());
			} catch (ReflectiveOperationException e) {
				throw new KLMException(e);
			}
		}
		return instance;
	}

	public abstract Properties getJagStatus() throws KLMException;

	/**
	 * Each device family status comes in two forms, with and without a KLMUserSession argument.
	 */
	public abstract Properties getJagStatus(KLMUserSession useSession) throws KLMException;

	public abstract Properties getLTOStatus() throws KLMException;

	public abstract Properties getLTOStatus(KLMUserSession useSession) throws KLMException;

	public abstract Properties getDS5KStatus() throws KLMException;

	public abstract Properties getDS5KStatus(KLMUserSession useSession) throws KLMException;

	public abstract Properties getDs8kStatus() throws KLMException;

	public abstract Properties getDs8kStatus(KLMUserSession useSession) throws KLMException;

	/**
	 * These three flags report whether key stores, SSL transports and TCP transports are
	 * initialized.
	 */
	public abstract boolean getKeyStoresInitializedState() throws KLMException;

	public abstract boolean getSSLTransportsInitializedState() throws KLMException;

	public abstract boolean getTCPTransportsInitializedState() throws KLMException;

	public abstract Properties getTransportProperties() throws KLMException;

	public abstract Properties getSPIKEStatus() throws KLMException;

	/**
	 * The KMIP listener has a boolean status here and its settings from getKMIPProperties.
	 */
	public abstract boolean getKMIPStatus() throws KLMException;

	public abstract Properties getKMIPProperties() throws KLMException;
}
