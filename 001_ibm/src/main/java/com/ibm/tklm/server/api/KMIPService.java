package com.ibm.tklm.server.api;

import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.exception.kmip.KMIPException;
import com.ibm.tklm.common.vobjects.KLMKey;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.common.vobjects.kmip.KMIPObject;
import com.ibm.tklm.common.vobjects.kmip.Locatev13Response;
import com.ibm.tklm.common.vobjects.kmip.ObtainLeaseResponse;
import com.ibm.tklm.common.vobjects.kmip.attributes.Name;
import com.ibm.tklm.common.vobjects.kmip.attributes.ObjectType;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Parameters;
import com.ibm.tklm.common.vobjects.kmip.base.Attribute;
import com.ibm.tklm.server.api.rest.CountHolder;
import com.ibm.tklm.server.api.spi.KMIPServiceSpi;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

/**
 * The classes of the KMIP API use this class to communicate with the
 * implementation of the KMIP common core. This class implements
 * <code>KLMService</code> to provide simple helper methods that delegate
 * to the underlying <code>KMIPServiceSpi</code>.</p>
 *
 */
public class KMIPService implements KLMService
{
    /**
     * Every operation below forwards unchanged to this provider, including authorization,
     * validation and exceptions.
     */
    private KMIPServiceSpi spi;

    public KMIPService(KMIPServiceSpi spi)
    {
        this.spi = spi;
    }
     
    /**
     * LOCATE <br>
     *
     * @param maxItems
     * @param storageStatusMask
     * @param attributes
     * @param context
     * @return
     * @throws KLMException
     */
    public String[] locate(Integer maxItems, Integer storageStatusMask, Attribute[] attributes, KLMUserSession context) throws KLMException
    {
        // Returns only identifiers; locateKMIPObjects returns the full objects instead.
        return spi.locate(maxItems, storageStatusMask, attributes, context); 
    } 
    
    /**
     * LOCATE <br>
     *
     * @param maxItems
     * @param storageStatusMask
     * @param attributes
     * @param offset
     * @param context
     * @return
     * @throws KLMException
     */
    public Locatev13Response locate(Integer maxItems, Integer storageStatusMask, Attribute[] attributes, Integer offset, KLMUserSession context) throws KLMException
    {
        // The offset parameter pages the results, and the response object carries more than the
        // identifier array.
        return spi.locate(maxItems, storageStatusMask, attributes, offset, context); 
    }       
    
    /**
     * ADD_ATTRIBUTE
     * 
     * @param uuidS
     * @param attribute
     * @param context
     * @return
     * @throws KLMException
     */
    public Attribute addAttribute(String uuidS, Attribute attribute, KLMUserSession context) throws KLMException    
    {
        // The user session is passed through so the provider can apply the per-user operation
        // policy.
        return spi.addAttribute(uuidS, attribute, context);
    }
    
    /**
     * GET ATTRIBUTES
     * 
     * @param uuidS
     * @param attrNames
     * @param context - User Context
     * @return
     * @throws KLMException
     */
    public ArrayList <Attribute> getAttributes(String uuidS, ArrayList<String> attrNames, KLMUserSession context) throws KLMException
    {
        return spi.getAttributes(uuidS, attrNames, context);
    }
    
    /**
     * GET ATTRIBUTE LIST
     * @param uuid
     * @return
     */
    public String[] getAttributeList(String uuid, KLMUserSession context) throws KLMException
    {
        return spi.getAttributeList(uuid, context);
    }
   
    /**
     * DELETE ATTRIBUTE
     * 
     * @param uuidS
     * @param attrName
     * @param offset
     * @param context
     * @return
     * @throws KLMException
     */
    public Attribute deleteAttribute(String uuidS, String attrName, Integer offset, KLMUserSession context) throws KLMException
    {
        // The offset selects which instance of a multi-valued attribute is removed.
        return spi.deleteAttribute(uuidS, attrName, offset, context);
    }
    
    /**
     * MODIFY ATTRIBUTE
     * 
     * @param uuidS
     * @param attribute
     * @param context
     * @return
     * @throws KLMException
     */
    public Attribute modifyAttribute(String uuidS, Attribute attribute, KLMUserSession context) throws KLMException
    {
        return spi.modifyAttribute(uuidS, attribute, context);
    }
    
    /**
     * GET <br>
     *
     * @param uuidS
     * @param context
     * @return
     * @throws KLMException
     */
    public KMIPObject get(String uuidS, KLMUserSession context) throws KLMException
    {
        return spi.get(uuidS, context);
    }
    
    /**
     * ACTIVATE <br>
     *
     * @param uuidS
     * @param context
     * @throws KLMException
     */
    public void activate(String uuidS, KLMUserSession context) throws KLMException
    {
        spi.activate(uuidS, context); 
    } 
    
    /**
     * REVOKE <br>
     *
     * @param uuidS
     * @param context
     * @throws KLMException
     */
    public void revoke(String uuidS, Integer revocationReason, String revocationMessage, Date compromiseOccurance, KLMUserSession context) throws KLMException
    {
        spi.revoke(uuidS, revocationReason, revocationMessage, compromiseOccurance, context); 
    } 
    
    /**
     * DESTROY <br>
     *
     * @param uuidS
     * @param context
     * @throws KLMException
     */
    public void destroy(String uuidS, KLMUserSession context) throws KLMException
    {
        spi.destroy(uuidS, context); 
    } 
    
    /**
     * CREATE Key <br>
     * 
     * @param templates
     * @param attributes
     * @param changedAttributes
     * @param context
     * @return
     * @throws KLMException
     */
    public KLMKey create(Name[] templates, Attribute[] attributes, ArrayList<Attribute> changedAttributes, KLMUserSession context) throws KLMException{
        // The changedAttributes list is filled in by the provider, so callers pass a mutable list
        // to receive attributes it altered or added.
        return spi.create(templates, attributes, changedAttributes, context);
    }
   
    
    /**
     * CREATE Asymmetric KeyPair<br>
     * 
     * @return
     * @throws KMIPException
     */
    
    public KLMKey[] createKeyPair(Name[] commonTemplateNames, Attribute[] commonAttributes, Name[] privateTemplateNames, Attribute[] privateAttributes, Name[] publicTemplateNames, Attribute[] public_attrs,
            ArrayList<Attribute> changedPrivate, ArrayList<Attribute> changedPublic, KLMUserSession context) throws KMIPException{
        // Common templates and attributes apply to both keys, with the private and public arrays
        // applied to their own key; each key reports its changes in its own list.
        return spi.createKeyPair(commonTemplateNames, commonAttributes, privateTemplateNames, privateAttributes, publicTemplateNames, public_attrs, changedPrivate, changedPublic, context);
    }
    
    /**
     * REGISTER <br>
     * 
     * @return
     * @throws KLMException
     */
    public KMIPObject register(ObjectType.ObjectTypes objectType, Name[] templates, Attribute[] attributes, Object payload, int objectFormat,
            ArrayList<Attribute> changedAttrs, byte[] bytes2digest, KLMUserSession userSession) throws KLMException{
        // bytes2digest carries the raw bytes to digest, separate from the payload object.
        return spi.register(objectType, templates, attributes, payload, objectFormat, changedAttrs, bytes2digest, userSession);

    }
    /**
     * REGISTER CERT NEW <br>
     * 
     * @return
     * @throws KLMException
     */
    public KMIPObject registerCertAsKMTObject(ObjectType.ObjectTypes objectType, Name[] templates, Attribute[] attributes, Object payload, int objectFormat,
            ArrayList<Attribute> changedAttribures, byte[] bytesToDigest, KLMUserSession context)
            throws KLMException
    {
        // Delegates to a differently named provider method than register, though it takes the same
        // arguments.
        return spi.registerCertificateAsKMTObject(objectType, templates, attributes, payload, objectFormat, changedAttribures, bytesToDigest, context);
    }
    
  
    /**
     * REGISTER Secret Data <br>
     * 
     * @return
     * @throws KLMException
     */
    
    public KMIPObject registerSecretData(Integer secretDataType, Name[] templates, Attribute[] attributes, Object payload, ArrayList<Attribute> changedAttrs, KLMUserSession context) throws KLMException{
        
        return spi.registerSecretData(secretDataType, templates, attributes, payload, changedAttrs, context);
    }
    
    /**
     * REGISTER Opaque Object<br>
     * 
     * @return
     * @throws KLMException
     */
    
    public KMIPObject registerOpaqueObject(Integer opaqueDataType, Name[] templates, Attribute[] attributes, Object payload, ArrayList<Attribute> changedAttrs, KLMUserSession context)
    		throws KLMException{
        
        return spi.registerOpaqueObject(opaqueDataType, templates, attributes, payload, changedAttrs, context);
    }
    
    /**
     * RE-KEY Symmetric <br>
     * 
     * @param originalUuid
     * @param offset
     * @param templates
     * @param attributes
     * @param changedAttrs
     * @param context
     * @return
     * @throws KMIPException
     */
    public String rekey(String originalUuid, Integer offset, Name[] templates, Attribute[] attributes, ArrayList<Attribute> changedAttrs, KLMUserSession context)
            throws KMIPException
    {
        // Returns the identifier of the replacement key; the offset is passed to the provider
        // unchanged.
        return spi.rekey(originalUuid, offset, templates, attributes, changedAttrs, context); 
    }
    
    /**
     * RE-KEY Asymmetric KeyPair <br>
     * 
     * @param existingPrivateKeyUUID
     * @param offset
     * @param commonTemplateNames
     * @param commonAttrs
     * @param privateKeyTemplateNames
     * @param privateKeyAttrs
     * @param publicKeyTemplateNames
     * @param publicKeyAttrs
     * @param changedAttrsPrivate
     * @param changedAttrsPublic
     * @param context
     * @return
     * @throws KMIPException
     */
    public String[] rekeyKeyPair(String existingPrivateKeyUUID, Integer offset, Name[] commonTemplateNames, Attribute[] commonAttrs, 
                                        Name[] privateKeyTemplateNames, Attribute[] privateKeyAttrs,
                                        Name[] publicKeyTemplateNames, Attribute[] publicKeyAttrs, 
                                        ArrayList<Attribute> changedAttrsPrivate,
                                        ArrayList<Attribute> changedAttrsPublic,
                                        KLMUserSession context) 
                                        throws KMIPException
    {
        // Returns the identifiers of the new key pair as produced by the provider.
        return spi.rekeyKeyPair(existingPrivateKeyUUID, offset, commonTemplateNames, commonAttrs, privateKeyTemplateNames, privateKeyAttrs, 
                                publicKeyTemplateNames, publicKeyAttrs,changedAttrsPrivate, changedAttrsPublic, context);
    }
    
    /**
     * Get Usage Allocation
     * @param uuid
     * @param usageLimitsCount
     * @param context
     * @throws KMIPException
     */
    
    public void getUsageAllocation(String uuid, Long usageLimitsCount, KLMUserSession context) throws KMIPException
    {
        // The requested usage count is checked against the object's limits by the provider;
        // nothing is returned.
        spi.getUsageAllocation(uuid, usageLimitsCount, context);
    }
    
    /**
     * Obtain Lease
     * @param uuid
     * @return
     * @throws KMIPException
     */
    public ObtainLeaseResponse obtainLease(String uuid, KLMUserSession context) throws KMIPException
    {
        return spi.obtainLease(uuid, context);
    }
    
    /**
     * Retrieves a KMIP object for internal use.
     */
    
    public KMIPObject getInternalObject(String uuid, KLMUserSession usrSession, KLMOperation op) throws KMIPException 
    {
        // Takes the operation so the provider can authorize internal access for that operation
        // rather than a plain GET.
        return spi.getInternalObject(uuid, usrSession, op);
    }
    
    /**
     * LOCATE <br>
     *
     * @param maxItems
     * @param storageStatusMask
     * @param attributes
     * @param context
     * @return - KMIP objects (Locate)
     * @throws KLMException
     */
    public Collection<KMIPObject> locateKMIPObjects(Integer maxItems, Integer storageStatusMask, Attribute[] attributes, KLMUserSession context) throws KLMException
    {
        return spi.locateKMIPObjects(maxItems, storageStatusMask, attributes, context); 
    }
    
    /**
     * LOCATE <br>
     *
     * @param maxItems
     * @param storageStatusMask
     * @param attributes
     * @param context
     * 
     * @return - KMIP objects (Locate)
     * @throws KLMException
     */
    public Collection<KMIPObject> locateKMIPObjects(Integer maxItems, Integer storageStatusMask, Attribute[] attributes, KLMUserSession context, int pageIndex, int pageSize, String sortColumn, Map<String, String> filters, boolean needCount, CountHolder countHolder) throws KLMException
    {
        // Paged, sorted and filtered variant; when needCount is true the provider places the total
        // in countHolder.
        return spi.locateKMIPObjects(maxItems, storageStatusMask, attributes, context, pageIndex, pageSize, sortColumn, filters, needCount, countHolder);
    }
    
    /**
     * CERTIFY
     * 
     */
    public KMIPObject certify(String publicKeyUniqueID, int certificateRequestType, Name[] vNames, Attribute[] tklmAttrs, byte[] certificateRequest, ArrayList<Attribute> changedAttributes, KLMUserSession usrSession)
            throws KLMException
    {
       
        return spi.certify(publicKeyUniqueID, certificateRequestType, vNames, tklmAttrs, certificateRequest, changedAttributes, usrSession);
    }
    
    /**
     * RE-CERTIFY
     * @param publicKeyUniqueID
     * @param certificateRequestType
     * @param offset
     * @param vNames
     * @param tklmAttrs
     * @param certificateRequest
     * @param changedAttributes
     * @param usrSession
     * @return
     * @throws KLMException
     */
    
    public KMIPObject recertify(String publicKeyUniqueID, int certificateRequestType, Integer offset, Name[] vNames, Attribute[] tklmAttrs, byte[] certificateRequest, ArrayList<Attribute> changedAttributes, KLMUserSession usrSession)
            throws KLMException
    {
       
        // The offset is passed through unchanged, as in rekey.
        return spi.recertify(publicKeyUniqueID, certificateRequestType, offset, vNames, tklmAttrs, certificateRequest, changedAttributes, usrSession);
    }
    
    public String deriveKey (ObjectType.ObjectTypes cryptoObjectType,String originalUuid, int derivationMethod, Name[] vNames, Attribute[] tklmAttrs, ArrayList<Attribute> changedAttributes, byte[] derivationData, 
            byte[] initializationVector, int iteration, byte[] salt, Parameters cryptoParam, KLMUserSession usrSession) throws KMIPException
    {
        // Provider method is spelled "derivekey"; all derivation inputs pass through unchecked
        // here.
        return spi.derivekey(cryptoObjectType, originalUuid, derivationMethod, vNames, tklmAttrs, changedAttributes, derivationData, 
                initializationVector, iteration, salt, cryptoParam, usrSession);
    }
       
}
