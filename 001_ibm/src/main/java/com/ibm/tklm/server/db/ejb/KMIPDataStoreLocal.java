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
    public abstract String test(String msg);

    public abstract KMIPTemplate createTemplate(Attribute[] attrs)
            throws TklmDataStoreException;

    public abstract KMIPTemplate createTemplate(KMIPTemplate template)
            throws TklmDataStoreException;

    /**
     * identifierType says whether uniqueIdentifier is looked up as a UUID or as a name.
     */
    public abstract KMIPTemplate getTemplate(String uniqueIdentifier,
                                             String identifierType)
            throws TklmDataStoreException;

    public abstract KMIPTemplate getTemplate(Name templateName)
            throws TklmDataStoreException;

    /**
     * Stores a certificate with two associated keys and returns a String rather than the
     * certificate.
     */
    public abstract String createCertificate(KLMCertificate certificate,
                                             KLMKey privateKey,
                                             KLMKey publicKey)
            throws TklmDataStoreException;

    public abstract KLMCertificate createCertificate(KLMCertificate cert)
            throws TklmDataStoreException;
    
    /**
     * Variant that writes the certificate to the KMT object table instead of the default create
     * path.
     */
    public abstract KLMCertificate createCertificateInKMTObjectTable(KLMCertificate cert)
            throws TklmDataStoreException;
    
    public abstract KLMCertificate createCertificate(Attribute[] attrs)
              throws TklmDataStoreException;

    public abstract KLMCertificate updateCertificate(KLMCertificate certChanges)
            throws TklmDataStoreException;

    public abstract KLMCertificate getCertificate(String uniqueIdentifier,
                                                  String identifierType)
            throws TklmDataStoreException;

    public abstract KLMKey createKey(KLMKey key)
            throws TklmDataStoreException;

    public abstract KLMKey createKey(Attribute[] attrs)
            throws TklmDataStoreException;

    public abstract KLMKey[] createKeys(KLMKey[] keys)
            throws TklmDataStoreException;

    public abstract KLMKey updateKey(KLMKey keyChanges)
            throws TklmDataStoreException;

    public abstract KLMKey getKey(String uniqueIdentifier,
                                  String identifierType)
            throws TklmDataStoreException;

    public abstract OpaqueObject registerOpaqueObject(OpaqueObject opaqueObject)
            throws TklmDataStoreException;

    public abstract OpaqueObject getOpaqueObject(String uniqueIdentifier,
                                                 String identifierType)
            throws TklmDataStoreException;

    public abstract void destroyOpaqueObject(OpaqueObject opaqueObj)
            throws TklmDataStoreException;

    public abstract SecretData registerSecretData(Attribute[] attrs)
            throws TklmDataStoreException;

    public abstract SecretData registerSecretData(SecretData secretData)
            throws TklmDataStoreException;

    public abstract SecretData getSecretData(String uniqueIdentifier,
                                             String identifierType)
            throws TklmDataStoreException;

    /**
     * Removes the object of the given type and UUID.
     */
    public abstract void delete(ObjectType.ObjectTypes objectType,
                                String moUuid)
            throws TklmDataStoreException;

    /**
     * The custom attribute name and the value index pick which instance of a multi-valued
     * attribute is removed; the removed attribute is returned.
     */
    public abstract Attribute deleteAttribute(ObjectType.ObjectTypes objectType,
                                              String uuid,
                                              Attribute.Types attrType,
                                              String customAttrName,
                                              int attributeValueIndex)
            throws TklmDataStoreException;

    public abstract Attribute addAttribute(ObjectType.ObjectTypes objectType,
                                           String uuid,
                                           Attribute attrToAdd)
            throws TklmDataStoreException;

    public abstract Attribute modifyAttribute(ObjectType.ObjectTypes objectType,
                                              String uuid,
                                              Attribute attrToModify)
            throws TklmDataStoreException;

    /**
     * The attributes set limits which attribute types come back.
     */
    public abstract Collection<Attribute> getAttributes(ObjectType.ObjectTypes objectType,
                                                        String uuid,
                                                        Set<Attribute.Types> attributes)
            throws TklmDataStoreException;

    public abstract Collection<Attribute.Types> getAttributeList(ObjectType.ObjectTypes objectType,
                                                                 String uuid)
            throws TklmDataStoreException;

    /**
     * Unpaged search; maxNumberToReturn caps how many objects are returned.
     */
    public abstract Collection<KMIPObject> locate(Attribute[] valueSearchCriteria,
                                                  Collection<Attribute[]> rangeSearchCriteria,
                                                  int maxNumberToReturn)
            throws TklmDataStoreException;

    /**
     * Paged search. offset, count and sortCol position the page and filters narrows it; the total
     * count of matches is written into cntHolder.
     */
    public abstract Collection<KMIPObject> locate(Attribute[] valueSearchCriteria,
                                                  Collection<Attribute[]> rangeSearchCriteria,
                                                  int maxNumberToReturn,
                                                  int offset,
                                                  int count,
                                                  String sortCol,
                                                  Map<String, String> filters,
                                                  boolean needCount,
                                                  CountHolder cntHolder)
            throws TklmDataStoreException;

    /** Links each key to its replacement; the array holds pairs of a key and its replacement.
     *
     * @param returnUpdatedKeys true, read both keys back from the store before returning them
     */
    public KLMKey[] reKey(KLMKey[] klmKeys, boolean returnUpdatedKeys) throws TklmDataStoreException;

    /**
     * Get All KMIP Secrets (uuid and user).
     */
    public abstract Map<String, String> getAllSecretDataWithSecret()
          throws TklmDataStoreException;

    /**
     * Update a KMIP secret with a new version of the secret.
     */
    public abstract void updateSecret(String uuid, String secret, int version)
           throws TklmDataStoreException;

    /**
     * Add Tracking for IV and associated UUID.
     * @param clientOperation
     */
    public abstract KMIPClientEncryptDecrypt addClientOperation(KMIPClientEncryptDecrypt clientOperation)
          throws TklmDataStoreException;
    
    /**
     * Looks up the tracked client encrypt/decrypt record for an object UUID.
     */
    public abstract KMIPClientEncryptDecrypt getIVStatus(String uuid)
          throws TklmDataStoreException;
  
    /**
     * Each inner array describes one name move; the layout of the pair is defined by the bean.
     */
    public abstract void moveNames(String[][] uuidPairs)
           throws TklmDataStoreException;

    /**
     * True when at least one KMIP object has not yet been backed up.
     */
    public abstract boolean existKMIPObjectWithNoBackup() throws TklmDataStoreException;
    
}
