package com.ibm.tklm.common.keystore;

/**
 * A TLS listener that can be restarted after its port, certificate or key store changed.
 */
public interface TKLMSSLInterface {

	/**
	 * Any failure while restarting is passed to the caller as thrown.
	 */
	public void refreshAll() throws Exception;
}
