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

/**
 * Management interface for certificate and key operations in the named key stores.
 */
public interface KeyCertManagementMBean {

	public static final String ID = "KeyCertManagementMBeanId";

//Certificate APIs
	@SuppressWarnings("unchecked")
	public void generateSelfSignedCertificate(String alias, String commonName, String orgUnit, String organization, String locality,
			String state, String country, String validity, String algorithm, String keyStoreName, String usage, String deviceType)
			throws KLMException;
	
	@SuppressWarnings("unchecked")
	public String generateCertificateRequest(String alias, String commonName, String orgUnit, String organization, String locality, String state,
			String country, String validity, String algorithm, String keyStoreName, String usage, String deviceType, String fileName) 
			throws KLMException;
	
	@SuppressWarnings("unchecked")
	public String importCertificate(String alias, String fileName, String keyStoreName, String usage, String deviceType) throws KLMException;

	@SuppressWarnings("unchecked")
	public String importTrustedCertificate(String alias, String fileName, String keyStoreName) throws KLMException;
	@SuppressWarnings("unchecked")
	public Collection<KLMCertificate>  searchTrustedCertificates(String filter) throws KLMException;
	public void deleteTrustedCertificate(String alias) throws KLMException;

	@SuppressWarnings("unchecked")
	public KLMCertificate searchCertificate(String alias) throws KLMException;
	@SuppressWarnings("unchecked")
	public KLMCertificate searchCertificate(String alias, String keyStoreName) throws KLMException;
	@SuppressWarnings("unchecked")
	public Collection<KLMCertificate>  searchCertificates(KLMCertificate template) throws KLMException;

	@SuppressWarnings("unchecked")
	public void updateCertificate(String alias, KLMCertificate certificate) throws KLMException;

	@SuppressWarnings("unchecked")
	public String exportCertificate(String alias, String fileName, String format) throws KLMException;
	
	public void destroyCertificate(KLMCertificate certificate) throws KLMException;

//Key APIs	
	@SuppressWarnings("unchecked")
	public void generateKey(String alias, String keyStoreName, String algorithm, String usage) throws KLMException;
	@SuppressWarnings("unchecked")
	public KeyOpStatus generateKeys(String prefix, String count, String keyStoreName, String algorithm, String usage) throws KLMException;

	@SuppressWarnings("unchecked")
	public void destroyKey(KLMKey key) throws KLMException;

	@SuppressWarnings("unchecked")
	public void exportSecretKey(String alias, String fileName, String password, String keyStoreName) throws KLMException;
	@SuppressWarnings("unchecked")
	public void exportPrivateKey(String alias, String fileName, String password, String keyStoreName) throws KLMException;

	/**
	 * The longer overload adds usage and device type; the shorter one leaves them out.
	 */
	@SuppressWarnings("unchecked")
	public KeyOpStatus importSecretKey(String alias, String fileName, String password, String keyStoreName, String usage, String deviceType)
			throws KLMException;
	@SuppressWarnings("unchecked")
	public KeyOpStatus importSecretKey(String alias, String fileName, String password, String keyStoreName)
			throws KLMException;
	
	@SuppressWarnings("unchecked")
	public void importPrivateKey(String alias, String fileName, String password, String keyStoreName, String usage) throws KLMException;
	@SuppressWarnings("unchecked")
	public KLMKey searchKey(String alias) throws KLMException;
	@SuppressWarnings("unchecked")
	public Collection searchKeys(KLMKey template) throws KLMException;
	@SuppressWarnings("unchecked")
	public void updateKey(String alias, KLMKey key) throws KLMException;

	@SuppressWarnings("unchecked")
	public KeyGroupGenStatus generateKeyGroup(String groupName, String prefix, String count, String keyStoreName, String algorithm) 
			throws KLMException;
	@SuppressWarnings("unchecked")
    public Integer getKeyCountInGroup(String groupName, String usage) throws KLMException;
	@SuppressWarnings("unchecked")
    public List getKeysInGroup(String groupName, String usage, String sortOrder) throws KLMException;
	/**
	 * state and filter narrow the count; the deviceType overloads below add one more filter.
	 */
	@SuppressWarnings("unchecked")
    public Integer getKeyCountInStore(String storeName, String usage, Integer state, String filter) throws KLMException;
	/**
	 * sortOrder only affects the order of the returned list, not which keys are included.
	 */
	@SuppressWarnings("unchecked")
    public List getKeysInStore(String storeName, String usage, Integer state, String filter, String sortOrder) throws KLMException;

    public Integer getKeyCountInStore(String storeName, String usage, Integer state, String filter, String deviceType) throws KLMException;
    public List getKeysInStore(String storeName, String usage, Integer state, String filter, String sortOrder, String deviceType) throws KLMException;

	/**
     * Get the certificates that will expire in the next "numDays" days in the store specified by "storeName"
     * @param  storeId id of the key store
     * @param  storeName the name of the key store
     * @param  numDays number of days from now
     * @exception  com.ibm.tklm.common.exception.KLMException
     */	
	@SuppressWarnings("unchecked")
    public List getToBeExpiredCertificates(Integer storeId, String storeName, Integer numDays) throws KLMException;
    /**
     * The usage and usages overloads also narrow the result by certificate usage.
     */
    public List getToBeExpiredCertificates(Integer storeId, String storeName, Integer numDays, String usage) throws KLMException;
    public List getToBeExpiredCertificates(Integer storeId, String storeName, Integer numDays, String[] usages) throws KLMException;

    @SuppressWarnings("unchecked")
    public Collection<KLMCertificate> searchCertificatesWithPrivateKey(KLMCertificate template) throws KLMException;
    @SuppressWarnings("unchecked")
    public Collection<KLMCertificate>  searchCertificatesByFilter(TklmSearchParameters searchParameters) throws KLMException;
	/**
	 * countDevicesReferencingKey and countDevicesReferencingCert count the devices that still
	 * point at that key or certificate.
	 */
	public int countDevicesReferencingKey(KLMKey key) throws KLMException;	    
	@SuppressWarnings("unchecked")
	public int countDevicesReferencingCert(KLMCertificate certificate) throws KLMException;	

	public void createKeyStoreEntryMetaData(String alias, String keyStoreName, String usage, String deviceType) throws KLMException;
	public String addPendingClientCert(KLMClientCertificate clientCertificate) throws KLMException;
	public void releaseKeys() throws KLMException;

    /**
     * Returns an array because one alias may resolve to more than one key.
     */
    public KLMKey[] getKeyMaterialByAlias(String alias, String keyStoreName) throws KLMException;
    public KLMCertificate getCertificateMaterialByAlias(String alias) throws KLMException;
}
