/*
 * Forwards certificate and key operations to one cached proxy of KeyCertManagementMBean, which
 * getInstance obtains through MBeanLookup on first use. The methods cover certificate creation and
 * import, certificate search, update and deletion, expiry reporting, and key generation, search,
 * counting and release; each passes its arguments straight through and returns the MBean's value.
 * Several signatures are long runs of Strings or return raw List and Collection types, so the
 * compiler checks little here and argument order and element types must be kept in step with the
 * MBean by hand.
 */
package com.ibm.tklm.mbeanclient;

import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMCertificate;
import com.ibm.tklm.common.vobjects.KLMClientCertificate;
import com.ibm.tklm.common.vobjects.KLMKey;
import com.ibm.tklm.common.vobjects.KeyGroupGenStatus;
import com.ibm.tklm.common.vobjects.KeyOpStatus;
import com.ibm.tklm.server.mbeans.KeyCertManagementMBean;

import java.util.Collection;
import java.util.List;

/**
 * Client of the key and certificate MBean (KeyCertManagementMBean). The arguments go to the MBean
 * by position, in the order of KeyCertManagementMBeanImpl.
 */
public class KeyCertManagement {

	private static KeyCertManagement instance;

	/**
	 * Set once in the constructor; every call on this instance goes to the MBean that was
	 * registered when getInstance first succeeded.
	 */
	private final KeyCertManagementMBean mbean;

	private KeyCertManagement(KeyCertManagementMBean mbean) {
		this.mbean = mbean;
	}

	/**
	 * Synchronized lazy creation; a failed lookup throws KLMException and leaves the field null
	 * for a retry.
	 */
	public static synchronized KeyCertManagement getInstance() throws KLMException {
		if (instance == null) {
			instance = new KeyCertManagement(MBeanLookup.getProxy(KeyCertManagementMBean.class));
		}
		return instance;
	}

	public void generateSelfSignedCertificate(String applicationName, String alias,
			String commonName, String ou, String organization, String locality, String state,
			String zipcode, String country, String validity, String keyStoreName, String algorithm)
			throws KLMException {
		// All twelve arguments are Strings, validity included, so swapping two of them still
		// compiles; any edit has to be checked against the MBean signature.
		mbean.generateSelfSignedCertificate(applicationName, alias, commonName, ou, organization,
				locality, state, zipcode, country, validity, keyStoreName, algorithm);
	}

	/**
	 * Writes a certificate request to a file and returns its path (the MBean's
	 * generateCertificateRequest).
	 */
	public String generateCertRequest(String applicationName, String alias, String commonName,
			String ou, String organization, String locality, String state, String zipcode,
			String country, String validity, String keyStoreName, String fileName, String algorithm)
			throws KLMException {
		// Thirteen Strings: the self-signed order with fileName inserted between keyStoreName and
		// algorithm.
		return mbean.generateCertificateRequest(applicationName, alias, commonName, ou,
				organization, locality, state, zipcode, country, validity, keyStoreName, fileName,
				algorithm);
	}

	public String importCertificate(String certFile, String fileFormat, String certAlias,
			String storeName, String applicationName) throws KLMException {
		return mbean.importCertificate(certFile, fileFormat, certAlias, storeName, applicationName);
	}

	public KLMCertificate searchCertificate(String certUuid) throws KLMException {
		return mbean.searchCertificate(certUuid);
	}

	public KLMCertificate searchCertificate(String certAlias, String keyStoreName)
			throws KLMException {
		return mbean.searchCertificate(certAlias, keyStoreName);
	}

	public Collection<KLMCertificate> searchCertificates(KLMCertificate template)
			throws KLMException {
		return mbean.searchCertificates(template);
	}

	public Collection<KLMCertificate> searchCertificatesWithPrivateKey(KLMCertificate template)
			throws KLMException {
		return mbean.searchCertificatesWithPrivateKey(template);
	}

	public void updateCertificate(String uuid, KLMCertificate certTemplate) throws KLMException {
		mbean.updateCertificate(uuid, certTemplate);
	}

	public void destroyCertificate(KLMCertificate klmCert) throws KLMException {
		mbean.destroyCertificate(klmCert);
	}

	public int countDevicesReferencingCert(KLMCertificate certTemplate) throws KLMException {
		return mbean.countDevicesReferencingCert(certTemplate);
	}

	/**
	 * Raw List, so callers cast the elements themselves; days and notify are Integer objects and
	 * may reach the MBean as null.
	 */
	public List getToBeExpiredCertificates(Integer days, String owner, Integer notify)
			throws KLMException {
		return mbean.getToBeExpiredCertificates(days, owner, notify);
	}

	/**
	 * Extends the three-argument form with a String[] of device types for the MBean's
	 * four-argument overload.
	 */
	public List getToBeExpiredCertificates(Integer days, String owner, Integer notify,
			String[] deviceTypes) throws KLMException {
		return mbean.getToBeExpiredCertificates(days, owner, notify, deviceTypes);
	}

	public String addPendingClientCert(KLMClientCertificate clientCertTemplate) throws KLMException {
		return mbean.addPendingClientCert(clientCertTemplate);
	}

	/**
	 * numOfKeys arrives as a String; this method neither parses nor range-checks it.
	 */
	public KeyOpStatus generateKeys(String appUsage, String keyGroupId, String aliasPrefix,
			String numOfKeys, String keyStoreName) throws KLMException {
		return mbean.generateKeys(appUsage, keyGroupId, aliasPrefix, numOfKeys, keyStoreName);
	}

	public KeyGroupGenStatus generateKeyGroup(String appUsage, String groupName, String aliasPrefix,
			String numOfKeys, String keyStoreName) throws KLMException {
		return mbean.generateKeyGroup(appUsage, groupName, aliasPrefix, numOfKeys, keyStoreName);
	}

	public void destroyKey(KLMKey key) throws KLMException {
		mbean.destroyKey(key);
	}

	public KLMKey searchKey(String uuid) throws KLMException {
		return mbean.searchKey(uuid);
	}

	/**
	 * Raw Collection; its element type is not fixed by this signature.
	 */
	public Collection searchKeys(KLMKey keyTemplate) throws KLMException {
		return mbean.searchKeys(keyTemplate);
	}

	public void updateKey(String uuid, KLMKey keyTemplate) throws KLMException {
		mbean.updateKey(uuid, keyTemplate);
	}

	public Integer getKeyCountInGroup(String groupUuid, String prefix) throws KLMException {
		return mbean.getKeyCountInGroup(groupUuid, prefix);
	}

	/**
	 * keyState is an Integer, so the int KeyState_ values in KLMConstants autobox into it;
	 * getKeysInStore below takes the same filters plus numOfKeys.
	 */
	public Integer getKeyCountInStore(String storeName, String keyType, Integer keyState,
			String prefix, String deviceType) throws KLMException {
		return mbean.getKeyCountInStore(storeName, keyType, keyState, prefix, deviceType);
	}

	public List getKeysInStore(String storeName, String keyType, Integer keyState, String prefix,
			String numOfKeys, String deviceType) throws KLMException {
		return mbean.getKeysInStore(storeName, keyType, keyState, prefix, numOfKeys, deviceType);
	}

	/**
	 * Releases the keys held for replication.
	 */
	public void releaseKeys() throws KLMException {
		mbean.releaseKeys();
	}
}
