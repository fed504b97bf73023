package com.ibm.tklm.server.api;

import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMKeyStore;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.server.api.spi.KeyStoreServiceSpi;

import java.util.Collection;
import java.util.Set;

/*
 * A service class to represent the lifecycle services provided by TKLM KeyStores
 */
public class KeyStoreService implements KLMService {
	/**
	 * All keystore operations delegate here; this class adds no validation of paths, names or
	 * passwords.
	 */
	private KeyStoreServiceSpi spi;

	KeyStoreService(KeyStoreServiceSpi spi) {
		this.spi = spi;
	}

	public KLMKeyStore addKeyStore(KLMUserSession user, String location,
	        String type, char[] pwd) throws KLMException 
    {
		return spi.addKeyStore(user, location, type, pwd);
	}
	/*
	 * The addKeyStore operation adds a keystore to the TKLM server.
	 * 
	 * @param user The KLMUserSession instance of the user performing the operation.
	 * @param location The name/location of the keystore to be added
	 * @param type The type of the keystore
	 * @param pwd The password of the keystore
	 * 
	 * @return The KLMKeyStore object representing the keystore added
	 * 
	 * @throws KLMException
	 */
    public KLMKeyStore addKeyStore(KLMUserSession user, String location,
            String type, char[] pwd, String name, String userId) throws KLMException 
    {
        return spi.addKeyStore(user, location, type,
                pwd, name, userId);
    }
    
    /*
	 * The generateKeyStore operation will generate a keystore , and add it to the TKLM server.
	 * pUser The KLMUserSession instance of the user performing the operation.
	 * pKsPath location to create the keystore
	 * pUser_key_pwd password for the keystore
	 * 
	 * @return The KLMKeyStore object added
	 * 
	 * @throws KLMException
	 */
	public KLMKeyStore generateKeyStore(KLMUserSession pUser, String pKsPath, String pUser_key_aliase,
	        char[] pUser_key_pwd) throws KLMException 
    {
		// Without a comments argument this calls a separate provider overload rather than passing
		// null, so the two overloads may differ in behaviour.
		return spi.generateKeyStore(pUser, pKsPath, pUser_key_aliase,
                    pUser_key_pwd);
	}
    /*
     * The generateKeyStore operation will generate a keystore , and add it to the TKLM server.
     * @param pUser The KLMUserSession instance of the user performing the operation.
     * @param pKsPath location to create the keystore
     * @param pUser_key_pwd password for the keystore
     * 
     * @return The KLMKeyStore object added
     * 
     * @throws KLMException
     */
    public KLMKeyStore generateKeyStore(KLMUserSession pUser, String pKsPath, String pUser_key_aliase,
            char[] pUser_key_pwd, String comments) throws KLMException 
    {
            return spi.generateKeyStore(pUser, pKsPath, pUser_key_aliase,
                    pUser_key_pwd, comments);
    }

	public Collection<KLMKeyStore> listKeyStores(KLMUserSession pUser) throws KLMException {
		return spi.listKeyStores(pUser);
	}

	public Collection<KLMKeyStore> getKeyStoresInfo(KLMUserSession pUser) throws KLMException
    {
		return spi.getKeyStoresInfo(pUser);
	}

	public KLMKeyStore getKeyStoreByName(KLMUserSession user, String ksName) throws KLMException {
	    return spi.getKeyStoreByName(user, ksName);
	}
	/**
	 * The value is passed on as a UUID lookup key.
	 */
	public KLMKeyStore getKeyStoreByUuid(KLMUserSession user, String uuid) throws KLMException 
    {
		return spi.getKeyStoreByUuid(user, uuid);
	}

	/**
	 * Both remove and delete exist as separate provider calls; which one also affects the stored
	 * keystore file is decided by the provider, not here.
	 */
	public boolean removeKeyStore(KLMUserSession pUser, KLMKeyStore pKs) throws KLMException {
		return spi.removeKeyStore(pUser, pKs);
	}

    public boolean deleteKeyStore(KLMUserSession pUser, KLMKeyStore pKs) throws KLMException 
    {
        return spi.deleteKeyStore(pUser, pKs);
    }

	public void refreshKeyStore(KLMUserSession pUser, KLMKeyStore pKs) throws KLMException {
		spi.refreshKeyStore(pUser, pKs);
	}

	public void saveKeyStore(KLMUserSession pUser, KLMKeyStore pKs) throws KLMException {
		spi.saveKeyStore(pUser, pKs);
	}

	public void renameKeyStore(KLMUserSession pUser, String pCurrName, String pNewName) throws KLMException {
		spi.renameKeyStore(pUser, pCurrName, pNewName);
	}

	/**
	 * Password arrays are passed by reference; this method neither copies nor clears them.
	 */
	public void changePassword(KLMUserSession pUser, String pName, char[] pOldPwd, char[] pNewPwd) throws KLMException {
		spi.changePassword(pUser, pName, pOldPwd, pNewPwd);
	}

	public void importKeyStore(KLMUserSession pUser, String ksName, String KeyAlias, char[] KeyPwd) throws KLMException {
		spi.importKeyStore(pUser, ksName, KeyAlias, KeyPwd);
	}

	public void importKeyStore(KLMUserSession pUser, String ksName, String KeyAlias, char[] KeyPwd, String comments) throws KLMException {
        spi.importKeyStore(pUser, ksName, KeyAlias, KeyPwd, comments);
	}

	/**
	 * The only method here declaring no KLMException, so provider failures can surface only as
	 * unchecked exceptions.
	 */
	public Set<String> getValidKeyStoreTypes(KLMUserSession pUser) 
    {
		return spi.getValidKeyStoreTypes(pUser);
	}

    public void validateKeyStoreType(KLMUserSession user, String type, String location, String userId) throws KLMException
    {
	 spi.validateKeyStoreType(user, type, location, userId);
    }
}
