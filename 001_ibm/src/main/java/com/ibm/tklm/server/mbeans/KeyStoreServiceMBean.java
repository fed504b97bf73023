package com.ibm.tklm.server.mbeans;

import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMKeyStore;

import java.util.Collection;
import java.util.Set;

/**
 * Management interface for key stores, including PKCS#11 ones.
 */
public interface KeyStoreServiceMBean {
	public static final String ID = "tklmKeyStoreMBeanId";

	/**
	 * The PKCS#11 library path, config and slot PIN are needed only for that store type.
	 */
	public String addKeyStore(String name, String nativePkcs11LibPath, String pkcs11Config, String slotPin, String type) throws KLMException;
	public KLMKeyStore getKeyStoreByName(String name) throws KLMException;
	public KLMKeyStore getKeyStoreByUuid(String uuid) throws KLMException;
	public Collection<KLMKeyStore>  getKeyStores() throws KLMException;
	public Collection<KLMKeyStore>  getKeyStoresInfo() throws KLMException;
	public Boolean deleteKeyStoreByName(String name) throws KLMException;
	/**
	 * newKeyStoreName allows the store to be renamed in the same update.
	 */
	public void updateKeyStore(String name, KLMKeyStore newKeyStore, String newKeyStoreName) throws KLMException;
	/**
	 * This is the only method here that declares no KLMException.
	 */
	public Set<String> getValidKeyStoreTypes();
	public void validateKeyStoreType(String name, String nativePkcs11LibPath, String pkcs11Config) throws KLMException;
}
