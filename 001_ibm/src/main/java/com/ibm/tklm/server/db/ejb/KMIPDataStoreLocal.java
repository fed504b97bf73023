package com.ibm.tklm.server.db.ejb;

import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.KLMCertificate;
import com.ibm.tklm.common.vobjects.KLMKey;
import com.ibm.tklm.common.vobjects.KMIPClientEncryptDecrypt;
import com.ibm.tklm.common.vobjects.kmip.KMIPObject;
import com.ibm.tklm.common.vobjects.kmip.OpaqueObject;
import com.ibm.tklm.common.vobjects.kmip.SecretData;
import com.ibm.tklm.common.vobjects.kmip.attributes.Name;
import com.ibm.tklm.common.vobjects.kmip.attributes.ObjectType;
import com.ibm.tklm.common.vobjects.kmip.base.Attribute;
import com.ibm.tklm.common.vobjects.kmip.base.KMIPTemplate;
import com.ibm.tklm.server.api.rest.CountHolder;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import javax.ejb.EJBLocalObject;

/**
 * Local business view of the KMIP data store bean; every persistence call may throw
 * TklmDataStoreException.
 */
public abstract interface KMIPDataStoreLocal extends EJBLocalObject
{
    public abstract String test(String command);

    public abstract KMIPTemplate createTemplate(Attribute[] attributes)
            throws TklmDataStoreException;

    public abstract KMIPTemplate createTemplate(KMIPTemplate template)
            throws TklmDataStoreException;

    /**
     * Lookup takes the caller's user name along with the uid, so results may depend on who asks.
     */
    public abstract KMIPTemplate getTemplate(String uid,
                                             String userName)
            throws TklmDataStoreException;

    public abstract KMIPTemplate getTemplate(Name name)
            throws TklmDataStoreException;

    /**
     * Stores a certificate with two associated keys and returns a String rather than the
     * certificate.
     */
    public abstract String createCertificate(KLMCertificate certificate,
                                             KLMKey firstKey,
                                             KLMKey secondKey)
            throws TklmDataStoreException;

    public abstract KLMCertificate createCertificate(KLMCertificate certificate)
            throws TklmDataStoreException;
    
    /**
     * Variant that writes the certificate to the KMT object table instead of the default create
     * path.
     */
    public abstract KLMCertificate createCertificateInKMTObjectTable(KLMCertificate certificate)
            throws TklmDataStoreException;
    
    public abstract KLMCertificate createCertificate(Attribute[] attributes)
              throws TklmDataStoreException;

    public abstract KLMCertificate updateCertificate(KLMCertificate certificate)
            throws TklmDataStoreException;

    public abstract KLMCertificate getCertificate(String uid,
                                                  String userName)
            throws TklmDataStoreException;

    public abstract KLMKey createKey(KLMKey key)
            throws TklmDataStoreException;

    public abstract KLMKey createKey(Attribute[] attributes)
            throws TklmDataStoreException;

    public abstract KLMKey[] createKeys(KLMKey[] keys)
            throws TklmDataStoreException;

    public abstract KLMKey updateKey(KLMKey key)
            throws TklmDataStoreException;

    public abstract KLMKey getKey(String uid,
                                  String userName)
            throws TklmDataStoreException;

    public abstract OpaqueObject registerOpaqueObject(OpaqueObject opaqueObject)
            throws TklmDataStoreException;

    public abstract OpaqueObject getOpaqueObject(String uid,
                                                 String userName)
            throws TklmDataStoreException;

    public abstract void destroyOpaqueObject(OpaqueObject opaqueObject)
            throws TklmDataStoreException;

    public abstract SecretData registerSecretData(Attribute[] attributes)
            throws TklmDataStoreException;

    public abstract SecretData registerSecretData(SecretData secretData)
            throws TklmDataStoreException;

    public abstract SecretData getSecretData(String uid,
                                             String userName)
            throws TklmDataStoreException;

    /**
     * Removes the object of the given type and uid.
     */
    public abstract void delete(ObjectType.ObjectTypes objectType,
                                String uid)
            throws TklmDataStoreException;

    /**
     * Value and index pick which instance of a multi-valued attribute is removed; the removed
     * attribute is returned.
     */
    public abstract Attribute deleteAttribute(ObjectType.ObjectTypes objectType,
                                              String uid,
                                              Attribute.Types attributeType,
                                              String value,
                                              int index)
            throws TklmDataStoreException;

    public abstract Attribute addAttribute(ObjectType.ObjectTypes objectType,
                                           String uid,
                                           Attribute attribute)
            throws TklmDataStoreException;

    public abstract Attribute modifyAttribute(ObjectType.ObjectTypes objectType,
                                              String uid,
                                              Attribute attribute)
            throws TklmDataStoreException;

    /**
     * attrList limits which attribute types come back.
     */
    public abstract Collection<Attribute> getAttributes(ObjectType.ObjectTypes objectType,
                                                        String uid,
                                                        Set<Attribute.Types> attrList)
            throws TklmDataStoreException;

    public abstract Collection<Attribute.Types> getAttributeList(ObjectType.ObjectTypes objectType,
                                                                 String uid)
            throws TklmDataStoreException;

    /**
     * Unpaged search; maxItems caps how many objects are returned.
     */
    public abstract Collection<KMIPObject> locate(Attribute[] queryAttrList,
                                                  Collection<Attribute[]> filterAttrArray,
                                                  int maxItems)
            throws TklmDataStoreException;

    /**
     * Paged search. rowIndex, rowsPerPage and lastObjectUUID position the page; the map and holder
     * are output parameters filled with per-user totals and the actual page size when
     * getTrueRowsPerPage is set.
     */
    public abstract Collection<KMIPObject> locate(Attribute[] queryAttrList,
                                                  Collection<Attribute[]> filterAttrArray,
                                                  int rowIndex,
                                                  int maxItems,
                                                  int rowsPerPage,
                                                  String lastObjectUUID,
                                                  Map<String, String> usernamesAndTotalObjectsFromPage,
                                                  boolean getTrueRowsPerPage,
                                                  CountHolder rowsPerPageHolder)
            throws TklmDataStoreException;

    /** Re-wrap the master key and KMIP Secrets
     *
     * @param force true, force a re-wrap of master key
     */
    public KLMKey[] reKey(KLMKey[] keys, boolean force) throws TklmDataStoreException;

    /**
     * Get All KMIP Secrets (uuid and user).
     */
    public abstract Map<String, String> getAllSecretDataWithSecret()
          throws TklmDataStoreException;

    /**
     * Update a KMIP secret with a new version of the secret.
     */
    public abstract void updateSecret(String uuid, String newSecret, int current_version)
           throws TklmDataStoreException;

    /**
     * Add Tracking for IV and associated UUID.
     * @param operation
     */
    public abstract KMIPClientEncryptDecrypt addClientOperation(KMIPClientEncryptDecrypt operation)
          throws TklmDataStoreException;
    
    /**
     * Looks up the tracked client encrypt/decrypt record for an IV.
     */
    public abstract KMIPClientEncryptDecrypt getIVStatus(String IV)
          throws TklmDataStoreException;
  
    /**
     * Each inner array describes one name move; the layout of the pair is defined by the bean.
     */
    public abstract void moveNames(String[][] names)
           throws TklmDataStoreException;

    /**
     * True when at least one KMIP object has not yet been backed up.
     */
    public abstract boolean existKMIPObjectWithNoBackup() throws TklmDataStoreException;
    
}
