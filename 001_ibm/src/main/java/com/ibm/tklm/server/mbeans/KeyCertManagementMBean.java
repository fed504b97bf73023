/*
 * Declares the management interface for certificates and keys in named key stores. Certificates
 * are generated self-signed or as requests, imported, searched by UUID, by alias and store or by
 * template, updated, exported and destroyed; trusted certificates have their own import, search
 * and delete. Keys are generated singly, in counts or as groups, exported and imported as secret
 * or private keys, searched and updated by UUID, and counted or listed within a group or store.
 * Every method can throw KLMException.
 */
package com.ibm.tklm.server.mbeans;

import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMCertificate;
import com.ibm.tklm.common.vobjects.KLMClientCertificate;
import com.ibm.tklm.common.vobjects.KLMKey;
import com.ibm.tklm.common.vobjects.KeyGroupGenStatus;
import com.ibm.tklm.common.vobjects.KeyOpStatus;
import com.ibm.tklm.common.vobjects.TklmSearchParameters;

import java.util.Collection;
import java.util.List;

public interface KeyCertManagementMBean {

	public static final String ID = "KeyCertManagementMBeanId";

//Certificate APIs
	@SuppressWarnings("unchecked")
	public void generateSelfSignedCertificate(String applicationName, String alias, String commonName, String ou, String organization,
			String locality, String state, String zipcode, String country, String validity, String keyStoreName, String algorithm)
			throws KLMException;
	
	/**
	 * Takes the same subject fields, validity, store and algorithm as
	 * generateSelfSignedCertificate, plus a fileName, and returns a String; validity is passed as
	 * a String, not a number.
	 */
	@SuppressWarnings("unchecked")
	public String generateCertificateRequest(String applicationName, String alias, String commonName, String ou, String organization, String locality,
			String state, String zipcode, String country, String validity, String keyStoreName, String fileName, String algorithm) 
			throws KLMException;
	
	/**
	 * fileFormat is a free String, so which formats are accepted is left to the implementation.
	 */
	@SuppressWarnings("unchecked")
	public String importCertificate(String certFile, String fileFormat, String certAlias, String storeName, String applicationName) throws KLMException;

	@SuppressWarnings("unchecked")
	public String importTrustedCertificate(String certFile, String fileFormat, String certAlias) throws KLMException;
	@SuppressWarnings("unchecked")
	public Collection<KLMCertificate>  searchTrustedCertificates(String certAlias) throws KLMException;
	/**
	 * Trusted certificates are deleted by alias, while destroyCertificate takes a whole
	 * KLMCertificate.
	 */
	public void deleteTrustedCertificate(String alias) throws KLMException;

	@SuppressWarnings("unchecked")
	public KLMCertificate searchCertificate(String certUuid) throws KLMException;
	/**
	 * A certificate is found either by UUID alone or by alias together with its key store name.
	 */
	@SuppressWarnings("unchecked")
	public KLMCertificate searchCertificate(String alias, String keyStoreName) throws KLMException;
	@SuppressWarnings("unchecked")
	public Collection<KLMCertificate>  searchCertificates(KLMCertificate template) throws KLMException;

	@SuppressWarnings("unchecked")
	public void updateCertificate(String uuid, KLMCertificate certTemplate) throws KLMException;

	/**
	 * Takes the target file name, a format string and the certificate UUID, and returns a String.
	 */
	@SuppressWarnings("unchecked")
	public String exportCertificate(String exportFileName, String exportCertFormat, String certUUID) throws KLMException;
	
	public void destroyCertificate(KLMCertificate certificate) throws KLMException;

//Key APIs	
	@SuppressWarnings("unchecked")
	public void generateKey(String appUsage, String keyGroupId, String alias, String keyStoreName) throws KLMException;
	/**
	 * numOfKeys is a String, as in generateKeyGroup and the listing methods, so counts are passed
	 * as text; the outcome comes back as KeyOpStatus.
	 */
	@SuppressWarnings("unchecked")
	public KeyOpStatus generateKeys(String appUsage, String keyGroupId, String aliasPrefix, String numOfKeys, String keyStoreName) throws KLMException;

	@SuppressWarnings("unchecked")
	public void destroyKey(KLMKey key) throws KLMException;

	/**
	 * Takes aliases as one String, plus a wrappingAlias, store and target file name.
	 */
	@SuppressWarnings("unchecked")
	public void exportSecretKey(String aliases, String wrappingAlias, String keyStoreName, String fileName) throws KLMException;
	/**
	 * Private keys are exported with a password, secret keys with a wrapping alias instead.
	 */
	@SuppressWarnings("unchecked")
	public void exportPrivateKey(String alias, String keyStoreName, String fileName, String password) throws KLMException;

	/**
	 * The longer overload adds an old and a new alias; the shorter one leaves them out.
	 */
	@SuppressWarnings("unchecked")
	public KeyOpStatus importSecretKey(String keyStoreName, String wrappingAlias, String fileName, String oldAlias, String newAlias, String usage)
			throws KLMException;
	@SuppressWarnings("unchecked")
	public KeyOpStatus importSecretKey(String keyStoreName, String wrappingAlias, String fileName, String usage)
			throws KLMException;
	
	/**
	 * Takes the key password and a new alias and returns nothing, unlike importSecretKey, which
	 * returns KeyOpStatus.
	 */
	@SuppressWarnings("unchecked")
	public void importPrivateKey(String keyStoreName, String fileName, String keyPwd, String newAlias, String usage) throws KLMException;
	@SuppressWarnings("unchecked")
	public KLMKey searchKey(String UUID) throws KLMException;
	/**
	 * Returns a raw Collection, while searchKey by UUID returns a single KLMKey.
	 */
	@SuppressWarnings("unchecked")
	public Collection searchKeys(KLMKey template) throws KLMException;
	@SuppressWarnings("unchecked")
	public void updateKey(String UUID, KLMKey keyTemplate) throws KLMException;

	@SuppressWarnings("unchecked")
	public KeyGroupGenStatus generateKeyGroup(String appUsage, String groupName, String aliasPrefix, String numOfKeys, String keyStoreName) 
			throws KLMException;
	@SuppressWarnings("unchecked")
    public Integer getKeyCountInGroup(String groupUuid, String prefix) throws KLMException;
	/**
	 * Pairs with getKeyCountInGroup: both take the group UUID and a prefix, and this one adds
	 * numOfKeys as a String; the List is raw.
	 */
	@SuppressWarnings("unchecked")
    public List getKeysInGroup(String groupUuid, String prefix, String numOfKeys) throws KLMException;
	/**
	 * keyType, keyState and prefix narrow the count; the deviceType overloads below add one more
	 * filter.
	 */
	@SuppressWarnings("unchecked")
    public Integer getKeyCountInStore(String storeName, String keyType, Integer keyState, String prefix) throws KLMException;
	/**
	 * numOfKeys caps how many keys are returned.
	 */
	@SuppressWarnings("unchecked")
    public List getKeysInStore(String storeName, String keyType, Integer keyState, String prefix, String numOfKeys) throws KLMException;

    public Integer getKeyCountInStore(String storeName, String keyType, Integer keyState, String prefix, String deviceType) throws KLMException;
    public List getKeysInStore(String storeName, String keyType, Integer keyState, String prefix, String numOfKeys, String deviceType) throws KLMException;

	/**
     * Get the certificates that will expire in the next "days" days
     * @param  days number of days from now
     * @param  owner owner of the certificates
     * @param  notify notify value of the certificates
     * @exception  com.ibm.tklm.common.exception.KLMException
     */	
	@SuppressWarnings("unchecked")
    public List getToBeExpiredCertificates(Integer days, String owner, Integer notify) throws KLMException;
    /**
     * The deviceType and deviceTypes overloads also narrow the result by device type.
     */
    public List getToBeExpiredCertificates(Integer days, String owner, Integer notify, String deviceType) throws KLMException;
    /**
     * Takes several device types as an array; passing a bare null as the fourth argument does not
     * compile, because it matches both this and the String overload.
     */
    public List getToBeExpiredCertificates(Integer days, String owner, Integer notify, String[] deviceTypes) throws KLMException;

    @SuppressWarnings("unchecked")
    public Collection<KLMCertificate> searchCertificatesWithPrivateKey(KLMCertificate template) throws KLMException;
    @SuppressWarnings("unchecked")
    public Collection<KLMCertificate>  searchCertificatesByFilter(TklmSearchParameters searchParameters) throws KLMException;
	/**
	 * Returns a primitive int count for a key, with a matching method for certificates just below.
	 */
	public int countDevicesReferencingKey(KLMKey key) throws KLMException;	    
	@SuppressWarnings("unchecked")
	public int countDevicesReferencingCert(KLMCertificate certificate) throws KLMException;	

	public void createKeyStoreEntryMetaData(String alias, String entryType, String keyStoreName, String usage) throws KLMException;
	public String addPendingClientCert(KLMClientCertificate clientCertificate) throws KLMException;
	public void releaseKeys() throws KLMException;

    /**
     * Returns an array of KLMKey for one alias and key type, while getCertificateMaterialByAlias
     * returns a single KLMCertificate.
     */
    public KLMKey[] getKeyMaterialByAlias(String alias, String keyType) throws KLMException;
    public KLMCertificate getCertificateMaterialByAlias(String alias) throws KLMException;
}
