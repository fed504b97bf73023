/*
 * Exposes keystore management as a WebSphere runtime MBean by handing each call to the
 * KeyStoreService that ServiceFactory supplies at construction, always with a null user session.
 * Most methods pass their arguments straight through. addKeyStore turns the password string into a
 * char array and returns only the new store's UUID. updateKeyStore checks the current password
 * first, then renames the store, then changes the password under whichever name the store has
 * after that rename.
 */
package com.ibm.tklm.server.mbeans.impl;

import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMKeyStore;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.server.api.KeyStoreService;
import com.ibm.tklm.server.api.ServiceFactory;
import com.ibm.tklm.server.mbeans.KeyStoreServiceMBean;
import com.ibm.websphere.management.RuntimeCollaborator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Set;

public class KeyStoreServiceMBeanImpl extends RuntimeCollaborator implements KeyStoreServiceMBean {

	/**
	 * Set once in the constructor; only the two listing methods check it for null before use.
	 */
	private KeyStoreService service;

	public KeyStoreServiceMBeanImpl() throws KLMException {
		System.out.println("KeyStoreServiceMBeanImpl constructor");
		service = ServiceFactory.getKeyStoreService();
	}

	@Override
	public String addKeyStore(String location, String type, String keyStorePass, String name,
			String userId) throws KLMException {
		System.out.println("KeyStoreServiceMBeanImpl addKeyStore");
		// A null password string is passed on as a null array, since calling toCharArray on null
		// would throw.
		char[] ksPass = null;
		if (keyStorePass != null) {
			ksPass = keyStorePass.toCharArray();
		}
		// Only the UUID of the created KLMKeyStore goes back to the MBean caller, not the whole
		// object.
		KLMKeyStore ks = service.addKeyStore((KLMUserSession) null, location, type, ksPass, name,
				userId);
		return ks.getKeyStoreUuid();
	}

	@Override
	public Collection<KLMKeyStore> getKeyStores() throws KLMException {
		// If the factory gave no service, an empty list is returned instead of failing on the null
		// field.
		if (this.service == null) {
			return new ArrayList<KLMKeyStore>(0);
		}
		return this.service.listKeyStores((KLMUserSession) null);
	}

	@Override
	public Collection<KLMKeyStore> getKeyStoresInfo() throws KLMException {
		if (this.service == null) {
			return new ArrayList<KLMKeyStore>(0);
		}
		return this.service.getKeyStoresInfo((KLMUserSession) null);
	}

	@Override
	public KLMKeyStore getKeyStoreByName(String storeName) throws KLMException {
		return this.service.getKeyStoreByName((KLMUserSession) null, storeName);
	}

	@Override
	public KLMKeyStore getKeyStoreByUuid(String storeUuid) throws KLMException {
		return this.service.getKeyStoreByUuid((KLMUserSession) null, storeUuid);
	}

	@Override
	public Boolean deleteKeyStoreByName(String storeName) throws KLMException {
		// A fresh KLMKeyStore carrying only the name is built, so the service is told which store
		// to remove by name alone.
		KLMKeyStore keyStore = new KLMKeyStore();
		keyStore.setKeyStoreName(storeName);

		return this.service.removeKeyStore((KLMUserSession) null, keyStore);
	}

	@Override
	public void updateKeyStore(String storeName, KLMKeyStore newAttrs, String storePassword) throws KLMException {
		// All three arguments are required; any null fails at once with CTGKM0560E before the
		// store is looked up.
		if (storeName == null || newAttrs == null || storePassword == null) {
			throw new KLMException("CTGKM0560E", new Object[] { "storeName or newAttrs or storePwd" });
		}

		KLMKeyStore oldKeyStore = this.service.getKeyStoreByName((KLMUserSession) null, storeName);
		if (oldKeyStore == null) {
			throw new KLMException("CTGKM0558E", new Object[] { storeName });
		}

		char[] oldStorePassword = oldKeyStore.getKeyStorePwd();
		char[] storePwd = storePassword.toCharArray();

		// Arrays.equals compares length and every character, so a stored "abc" against a given
		// "abcd" fails with CTGKM0582E before any rename or password change.
		if (!Arrays.equals(oldStorePassword, storePwd)) {
			throw new KLMException("CTGKM0582E");
		}

		// The rename runs first, so a later password change must use the new name; the two checks
		// below choose the name by whether newAttrs carried one. For example, a store "A" with
		// newAttrs name "B" and a new password is renamed to "B", and then changePassword is
		// called on "B" with the already verified old password.
		if (newAttrs.getKeyStoreName() != null) {
			this.service.renameKeyStore(null, storeName, newAttrs.getKeyStoreName());
		}

		if ((newAttrs.getKeyStorePwd() != null) & (newAttrs.getKeyStoreName() == null)) {
			this.service.changePassword(null, storeName, oldStorePassword, newAttrs.getKeyStorePwd());
		}
		if ((newAttrs.getKeyStorePwd() != null) & (newAttrs.getKeyStoreName() != null)) {
			this.service.changePassword(null, newAttrs.getKeyStoreName(), oldStorePassword, newAttrs.getKeyStorePwd());
		}
	}

	@Override
	public Set<String> getValidKeyStoreTypes() {
		return service.getValidKeyStoreTypes((KLMUserSession) null);
	}

	@Override
	public void validateKeyStoreType(String type, String location, String userId) throws KLMException {
		this.service.validateKeyStoreType((KLMUserSession) null, type, location, userId);
	}
}
