package com.ibm.tklm.server.mbeans;

import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMKeyStore;

import java.util.Collection;
import java.util.Set;

/**
 * Management interface for key stores, including PKCS#11 ones.
 */
public interface KeyStoreServiceMBean {
	public static final String ID = "KeyStoreServiceMBeanId";

	/**
	 * Adds a key store from its location, type, password, name and user id, and returns its UUID.
	 */
	public String addKeyStore(String location, String type, String keyStorePass, String name, String userId) throws KLMException;
	public KLMKeyStore getKeyStoreByName(String name) throws KLMException;
	public KLMKeyStore getKeyStoreByUuid(String uuid) throws KLMException;
	public Collection<KLMKeyStore>  getKeyStores() throws KLMException;
	public Collection<KLMKeyStore>  getKeyStoresInfo() throws KLMException;
	public Boolean deleteKeyStoreByName(String name) throws KLMException;
	/**
	 * storePassword must match the current password; newAttrs may carry a new name and password.
	 */
	public void updateKeyStore(String storeName, KLMKeyStore newAttrs, String storePassword) throws KLMException;
	/**
	 * This is the only method here that declares no KLMException.
	 */
	public Set<String> getValidKeyStoreTypes();
	public void validateKeyStoreType(String type, String location, String userId) throws KLMException;
}
