/*
 * An EJB session bean that stores and reads KMIP managed objects: templates, certificates, keys,
 * opaque objects and secret data. It also edits their attributes, searches for them and checks for
 * objects without backup. Each call goes to a singleton data-access entity obtained through
 * getInstance(). Most methods catch TklmDataStoreException, mark the container transaction
 * rollback-only through the SessionContext, and rethrow, so a failure in any step of a multi-step
 * method keeps the transaction from committing. Certificate creation first derives two subject key
 * identifiers from the X.509 material. reKey chains addAttribute, modifyAttribute, moveNames and
 * createKey to retire keys in favour of their replacements.
 */
package com.ibm.tklm.server.db.ejb;

import com.ibm.security.keystoreski.SKIDefinition;
import com.ibm.security.keystoreski.SKIDefinitionFactory;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.exception.db.dao.DuplicateNameException;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.KLMCertificate;
import com.ibm.tklm.common.vobjects.KLMClientCertificate;
import com.ibm.tklm.common.vobjects.KLMGroup;
import com.ibm.tklm.common.vobjects.KLMKey;
import com.ibm.tklm.common.vobjects.KMIPClientEncryptDecrypt;
import com.ibm.tklm.common.vobjects.kmip.IndexedAttributeValue;
import com.ibm.tklm.common.vobjects.kmip.KMIPObject;
import com.ibm.tklm.common.vobjects.kmip.OpaqueObject;
import com.ibm.tklm.common.vobjects.kmip.SecretData;
import com.ibm.tklm.common.vobjects.kmip.attributes.Link;
import com.ibm.tklm.common.vobjects.kmip.attributes.Name;
import com.ibm.tklm.common.vobjects.kmip.attributes.ObjectType.ObjectTypes;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.UsageLimits;
import com.ibm.tklm.common.vobjects.kmip.base.Attribute;
import com.ibm.tklm.common.vobjects.kmip.base.Attribute.Types;
import com.ibm.tklm.common.vobjects.kmip.base.KMIPTemplate;
import com.ibm.tklm.common.vobjects.kmip.enums.LinkType;
import com.ibm.tklm.server.api.rest.CountHolder;
import com.ibm.tklm.server.db.dao.ClientEncryptDecryptEntity;
import com.ibm.tklm.server.db.dao.GroupEntity;
import com.ibm.tklm.server.db.daokmip.KmipAttributeModify;
import com.ibm.tklm.server.db.daokmip.KmipCertificateEntity;
import com.ibm.tklm.server.db.daokmip.KmipEntityInterface;
import com.ibm.tklm.server.db.daokmip.KmipEntitySearch;
import com.ibm.tklm.server.db.daokmip.KmipKeyEntity;
import com.ibm.tklm.server.db.daokmip.KmipOpaqueObjectEntity;
import com.ibm.tklm.server.db.daokmip.KmipSecretDataEntity;
import com.ibm.tklm.server.db.daokmip.KmipTemplateEntity;
import com.ibm.tklm.server.db.daokmip.NameInstanceEntity;
import com.ibm.tklm.server.db.daokmip.ObjectNameEntity;

import java.security.cert.X509Certificate;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.ejb.CreateException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class KMIPDataStoreBean implements SessionBean {
    
    static final  long  serialVersionUID  =  3206093459760846163L;

    /**
     * Context set by the container through setSessionContext. Every catch block in the class calls
     * setRollbackOnly on it, so it must be set before any business method runs.
     */
    private SessionContext mySessionCtx;
    
    // Instantiate the SKI definitions by default
    private static final SKIDefinition aSKIDefX509  = SKIDefinitionFactory.newX509ExtensionSKIDefinition();
    /**
     * Second of the two shared, static identifier definitions. Each createCertificate variant
     * applies both to the same certificate material and stores both results.
     */
    private static final SKIDefinition aSKIDefSHA1  = SKIDefinitionFactory.newSHA1PublicKeySKIDefinition();

    public SessionContext getSessionContext() {
        return mySessionCtx;
    }

    public void setSessionContext(SessionContext ctx)  {
        mySessionCtx = ctx;
    }

    /**
     * The lifecycle callbacks hold no state, so create, activate, passivate and remove have
     * nothing to set up or release.
     */
    public void ejbCreate() throws CreateException  {

    }
    
    public void ejbActivate() {}

    public void ejbPassivate() {}
    
    public void ejbRemove() {}
    
    /**
     * Returns its argument unchanged and touches no data store.
     */
    public String test(String msg) {
        return msg;
    }
    
    /* Template handling */
    public KMIPTemplate createTemplate(Attribute attrs[]) throws TklmDataStoreException {
        // Builds the template from a raw attribute array in the template entity. A data-store
        // failure marks the transaction rollback-only before the same exception is rethrown.
        KMIPTemplate newObject = null;
        try {
            newObject = KmipTemplateEntity.getInstance().create(attrs);
            return newObject;
        } catch (TklmDataStoreException tdse) {
            mySessionCtx.setRollbackOnly();
            throw tdse;
        }         
    }

    /**
     * Overload that persists an already assembled template object instead of an attribute array.
     */
    public KMIPTemplate createTemplate(KMIPTemplate template) throws TklmDataStoreException {
        KMIPTemplate newObject = null;
        try {
            newObject = KmipTemplateEntity.getInstance().create(template);
            return newObject;
        } catch (TklmDataStoreException tdse) {
            mySessionCtx.setRollbackOnly();
            throw tdse;
        }         
    }
    
    /**
     * IdentifierType tells the entity's lookup how to read uniqueIdentifier; elsewhere in this
     * class the value passed is KmipEntityInterface.LOOKUP_TYPE.UUID.name(). Even a failed read
     * marks the transaction rollback-only.
     */
    public KMIPTemplate getTemplate(String uniqueIdentifier, String IdentifierType) 
        throws TklmDataStoreException {
        KMIPTemplate newObject = null;
        try {
            newObject = KmipTemplateEntity.getInstance().lookup(uniqueIdentifier, IdentifierType);
            return newObject;
        } catch (TklmDataStoreException tdse) {
            mySessionCtx.setRollbackOnly();
            throw tdse;
        }         
    }

    /**
     * Finds a template by its KMIP Name attribute rather than by identifier.
     */
    public KMIPTemplate getTemplate(Name templateName) 
        throws TklmDataStoreException {
        KMIPTemplate newObject = null;
        try {
            newObject = KmipTemplateEntity.getInstance().lookupByName(templateName);
            return newObject;
        } catch (TklmDataStoreException tdse) {
            mySessionCtx.setRollbackOnly();
            throw tdse;
        }         
    }
    

    /* Certificate handling */
    public String createCertificate(KLMCertificate certificate, 
                                  KLMKey privateKey, KLMKey publicKey) 
        throws TklmDataStoreException {
        // Both identifiers start empty. When the certificate has no material, the block below is
        // skipped and neither the certificate nor the private key receives an identifier.
        String sha1PubKeySKI = "";
        String x509ExtSKI    = "";
        try {
            if (certificate.getCertificateMaterial() != null) {
                sha1PubKeySKI = aSKIDefSHA1.getSubjectKeyIdentifier(certificate.getCertificateMaterial());
                x509ExtSKI    = aSKIDefX509.getSubjectKeyIdentifier(certificate.getCertificateMaterial());
                certificate.setSha1PubKeySKI(sha1PubKeySKI);
                certificate.setX509ExtSKI(x509ExtSKI);
                // The private key receives the same two identifiers as its certificate; the public
                // key is stored as passed, without them.
                if (privateKey != null) {
                    privateKey.setSha1PubKeySKI(sha1PubKeySKI);
                    privateKey.setX509ExtSKI(x509ExtSKI);
                }
            }
            // The certificate is stored before either key. The pending value is read from the
            // stored copy: a value of 1 marks each supplied key pending too, and any other value
            // leaves the keys' own pending flag as it was.
            KLMCertificate created = KmipCertificateEntity.getInstance().create(certificate);
            KmipKeyEntity keyEntity = KmipKeyEntity.getInstance();
            int pending = created.getPending();
            if (privateKey != null) {
                if (pending == 1) {
                    privateKey.setPending(true);
                }
                keyEntity.create(privateKey);
            }
            if (publicKey != null) {
                if (pending == 1) {
                    publicKey.setPending(true);
                }
                keyEntity.create(publicKey);
            }
        } catch (TklmDataStoreException tdse) {
            mySessionCtx.setRollbackOnly();
            throw tdse;
        }         
        // The UUID returned is read from the caller's certificate object, not from the copy
        // returned by create.
        if (certificate != null) {
            return certificate.getUUID();
        }
        return null;
    }
    

    /**
     * Computes both subject key identifiers before storing. A KLMClientCertificate is read through
     * getCertificate() instead of getCertificateMaterial(). When that material is null, the
     * certificate is stored without identifiers.
     */
    public KLMCertificate createCertificate(KLMCertificate cert)  
        throws TklmDataStoreException {
        KLMCertificate newObject = null;
        try {
            String sha1PubKeySKI = "";
            String x509ExtSKI    = "";
            X509Certificate thisCertMaterial;
            if (cert instanceof KLMClientCertificate) {
                thisCertMaterial = ((KLMClientCertificate)cert).getCertificate();
            } else {
                thisCertMaterial = cert.getCertificateMaterial();
            }
            if (thisCertMaterial != null) {
                sha1PubKeySKI = aSKIDefSHA1.getSubjectKeyIdentifier(thisCertMaterial);
                x509ExtSKI    = aSKIDefX509.getSubjectKeyIdentifier(thisCertMaterial);
                cert.setSha1PubKeySKI(sha1PubKeySKI);
                cert.setX509ExtSKI(x509ExtSKI);
            }
            newObject = KmipCertificateEntity.getInstance().create(cert);
            return newObject;
        } catch (TklmDataStoreException tdse) {
            mySessionCtx.setRollbackOnly();
            throw tdse;
        }         
    }
    

    /**
     * Same identifier preparation as createCertificate(KLMCertificate), but the certificate is
     * written through the entity's createCertificateInKMTObject instead of create.
     */
    public KLMCertificate createCertificateInKMTObjectTable(KLMCertificate cert)  
        throws TklmDataStoreException {
        KLMCertificate newObject = null;
        try {
            String sha1PubKeySKI = "";
            String x509ExtSKI    = "";
            X509Certificate thisCertMaterial;
            if (cert instanceof KLMClientCertificate) {
                thisCertMaterial = ((KLMClientCertificate)cert).getCertificate();
            } else {
                thisCertMaterial = cert.getCertificateMaterial();
            }
            if (thisCertMaterial != null) {
                sha1PubKeySKI = aSKIDefSHA1.getSubjectKeyIdentifier(thisCertMaterial);
                x509ExtSKI    = aSKIDefX509.getSubjectKeyIdentifier(thisCertMaterial);
                cert.setSha1PubKeySKI(sha1PubKeySKI);
                cert.setX509ExtSKI(x509ExtSKI);
            }
            newObject = KmipCertificateEntity.getInstance().createCertificateInKMTObject(cert);
            return newObject;
        } catch (TklmDataStoreException tdse) {
            mySessionCtx.setRollbackOnly();
            throw tdse;
        }         
    }
    
    /**
     * Builds a certificate from raw attributes; no subject key identifiers are computed on this
     * path.
     */
    public KLMCertificate createCertificate(Attribute attrs[])  
            throws TklmDataStoreException {
        KLMCertificate newObject = null;
        try {
            newObject = KmipCertificateEntity.getInstance().create(attrs);
            return newObject;
        } catch (TklmDataStoreException tdse) {
            mySessionCtx.setRollbackOnly();
            throw tdse;
        }         
    }
 
    
    /**
     * Hands only the changed fields to the entity's update and returns the object it produces.
     */
    public KLMCertificate updateCertificate(KLMCertificate certChanges)  
            throws TklmDataStoreException {
        KLMCertificate newObject = null;
        try {
            newObject = KmipCertificateEntity.getInstance().update(certChanges);
            return newObject;
        } catch (TklmDataStoreException tdse) {
            mySessionCtx.setRollbackOnly();
            throw tdse;
        }         
    }
    

    public KLMCertificate getCertificate(String uniqueIdentifier, String IdentifierType)
        throws TklmDataStoreException {
        KLMCertificate result = null;
        try {
            result = KmipCertificateEntity.getInstance().lookup(uniqueIdentifier, IdentifierType);
        } catch (TklmDataStoreException tdse) {
            mySessionCtx.setRollbackOnly();
            throw tdse;
        }
        return result;
    }

    /* Key handling */
    public KLMKey createKey(KLMKey key)  
        throws TklmDataStoreException {
        // Persists a fully built key. reKey sends each replacement key through here and then
        // continues with the returned object, not the one it passed in.
        KLMKey newObject = null;
        try {
            newObject = KmipKeyEntity.getInstance().create(key);
            return newObject;
        } catch (TklmDataStoreException tdse) {
            mySessionCtx.setRollbackOnly();
            throw tdse;
        }         
    }
    

    public KLMKey createKey(Attribute attrs[])  
            throws TklmDataStoreException {
        KLMKey newObject = null;
        try {
            newObject = KmipKeyEntity.getInstance().create(attrs);
            return newObject;
        } catch (TklmDataStoreException tdse) {
            mySessionCtx.setRollbackOnly();
            throw tdse;
        }         
    }
 
    /**
     * Stores each key in array order, so newObject[i] corresponds to key[i]. It then adds the key
     * to every group listed in its own getKeyGroupIDs(), with one addMembers call per group
     * holding a single-element list. The UUID added is read from the input key, not from the
     * returned copy. A null or empty group collection skips membership. A failure at any position
     * marks the whole transaction rollback-only, covering keys already created in this call.
     */
    public KLMKey[] createKeys(KLMKey[] key)  
        throws TklmDataStoreException {
        KLMKey[] newObject = new KLMKey[key.length];
        try {
            for (int i = 0; i < key.length; i++) {
                KLMKey kKey = key[i];
                newObject[i] = KmipKeyEntity.getInstance().create(kKey);
                Collection<String> keyGroupUuids = key[i].getKeyGroupIDs();
                if (keyGroupUuids != null && keyGroupUuids.size() > 0) {
                    for (String kgUuid : keyGroupUuids) {            
                        Collection<String> keyIds = new ArrayList<String>();
                        keyIds.add(kKey.getUUID());
                        GroupEntity.getInstance().addMembers(
                                keyIds, kgUuid,
                                KLMGroup.MEMBER_TYPE.KEY.getMemberType());            
                    }                
                }
            }
            return newObject;
        } catch (TklmDataStoreException tdse) {
            mySessionCtx.setRollbackOnly();
            throw tdse;
        }         
    }
    
    /**
     * Consumes klmKeys in pairs of (current, replacement), so the length must be even. For [A, B,
     * C, D], A is replaced by B and C by D, and the result holds the four keys in that same order.
     * Each replacement must already carry its UUID, because that UUID goes into links and name
     * moves before the replacement is stored. With returnUpdatedKeys true, both keys are re-read
     * by UUID so callers see the stored links and limits; otherwise the in-memory objects are
     * returned.
     */
    public KLMKey[] reKey(KLMKey[] klmKeys, boolean returnUpdatedKeys) throws TklmDataStoreException {
        ArrayList<KLMKey> al = new ArrayList<KLMKey>(klmKeys.length);
        int i = 0;
        try {
            while (i < klmKeys.length) {                
                // First two are the key to replace, and the new replacement key.
                KLMKey current = klmKeys[i++];
                KLMKey gnu = klmKeys[i++];
                
                
                // Writes the forward link on the old key straight to the store through
                // addAttribute. The old key's type and UUID prefix must agree, or addAttribute
                // matches no branch and adds nothing.
                Link repl = new Link(LinkType.REPLACEMENT_OBJECT.toString(), gnu.getUUID());
                addAttribute(current.getObjectType().getObjectType(), current.getUUID(), repl);
                
                // When the old key has usage limits, its stored limits are rewritten keeping the
                // type and total, with the third value set equal to the total.
                UsageLimits ul = current.getUsageLimits();
                UsageLimits.UsageLimitsValue ulvOriginal = null;

                if (ul != null) {
                   ulvOriginal = ulvOriginal = ul.getValue();
                   modifyAttribute(current.getObjectType().getObjectType(), current.getUUID(), new UsageLimits(
                            new UsageLimits.UsageLimitsValue(ulvOriginal.getType(), ulvOriginal.getTotal(),
                                    ulvOriginal.getTotal())));
                }  
                
                // Name rows are re-pointed from the old UUID to the new one through moveNames,
                // only when the old key has names.
                if (current.getNames() != null) {
                    moveNames(new String[][] { { current.getUUID(), gnu.getUUID() }});
                }
                
                // The back link is set on the in-memory replacement, so it is saved by the
                // createKey call below rather than through addAttribute.
                gnu.addLink(new Link(LinkType.REPLACED_OBJECT.toString(), current.getUUID()));
                    
                // The replacement copies the old type and total with the third value reset to 0.
                // For example, an old limit of (type, 500, 120) leaves the old key stored as
                // (type, 500, 500) and creates the new key with (type, 500, 0). ulvOriginal is
                // only read under the same ul != null guard that assigned it.
                if (ul != null) {
                    gnu.setUsageLimits(new UsageLimits(
                            new UsageLimits.UsageLimitsValue(ulvOriginal.getType(), ulvOriginal.getTotal(),
                                    Long.valueOf(0))));
                }
                
                gnu = this.createKey(gnu);
                
                // Group memberships are read from the old key as passed in. For each group, the
                // new key is added before the old one is removed, both as KEY members.
                Collection<String> keyGroupIds = current.getKeyGroupIDs();
                
                if (keyGroupIds != null && keyGroupIds.size()>0) {
                    ArrayList<String> alOld= new ArrayList<String>(1);
                    alOld.add(current.getUUID());
                    ArrayList<String> alNew = new ArrayList<String>(1);
                    alNew.add(gnu.getUUID());
                    GroupEntity ge = GroupEntity.getInstance();
                    Iterator<String> iter = keyGroupIds.iterator();
                    while(iter.hasNext()) {
                        String groupId = iter.next();
                        ge.addMembers(alNew, groupId, KLMGroup.MEMBER_TYPE.KEY.getMemberType()); 
                        ge.deleteMembers(alOld, groupId, KLMGroup.MEMBER_TYPE.KEY.getMemberType()); 
                    }                    
                }
                if (returnUpdatedKeys){
                    current = getKey(current.getUUID(), KmipEntityInterface.LOOKUP_TYPE.UUID.name());
                    gnu = getKey(gnu.getUUID(), KmipEntityInterface.LOOKUP_TYPE.UUID.name());                
                }
                al.add(current);
                al.add(gnu);
            }
        } catch (TklmDataStoreException tdse) {
            mySessionCtx.setRollbackOnly();
            throw tdse;
        }         
        return al.toArray(new KLMKey[0]);
    }
    
    /**
     * Each row of uuidPairs is {fromUuid, toUuid}, and the object-name and name-instance entities
     * are re-pointed in that order. This method has no catch of its own, so it never calls
     * setRollbackOnly itself; when reKey calls it, reKey's catch still marks rollback.
     */
    public void moveNames(String[][] uuidPairs) throws TklmDataStoreException {
        ObjectNameEntity one = ObjectNameEntity.getInstance();
        NameInstanceEntity nie = NameInstanceEntity.getInstance();
        for (int i = 0; i < uuidPairs.length; i++) {
            String uuidFrom = uuidPairs[i][0];
            String uuidTo = uuidPairs[i][1];
            one.moveFromUuidToUuid(uuidFrom, uuidTo);
            nie.moveFromUuidToUuid(uuidFrom, uuidTo);
        }
    }
    

    /**
     * Convenience overload that asks the entity to return the changed key (returnChanged = true).
     */
    public KLMKey updateKey(KLMKey keyChanges) throws TklmDataStoreException {
        return updateKey(keyChanges, true);
    }
    

    /**
     * returnChanged is passed straight to the entity's update, which decides what object comes
     * back.
     */
    public KLMKey updateKey(KLMKey keyChanges, boolean returnChanged) throws TklmDataStoreException {
        KLMKey newObject = null;
        try {
            newObject = KmipKeyEntity.getInstance().update(keyChanges, returnChanged);
            return newObject;
        } catch (TklmDataStoreException tdse) {
            mySessionCtx.setRollbackOnly();
            throw tdse;
        }         
    }
    

    /**
     * reKey calls this with LOOKUP_TYPE.UUID.name() to reload both keys after rekeying.
     */
    public KLMKey getKey(String uniqueIdentifier, String IdentifierType)  
            throws TklmDataStoreException {
        KLMKey result = null;
        try {
            result = KmipKeyEntity.getInstance().lookup(uniqueIdentifier, IdentifierType);
        } catch (TklmDataStoreException tdse) {
            mySessionCtx.setRollbackOnly();
            throw tdse;
        }
        return result;
    }
    
    
    /* Opaque Object handling */
    public OpaqueObject registerOpaqueObject(OpaqueObject opaqueObject) throws TklmDataStoreException {
        OpaqueObject newObject = null;
        try {
            newObject = KmipOpaqueObjectEntity.getInstance().register(opaqueObject);
            return newObject;
        } catch (TklmDataStoreException tdse) {
            mySessionCtx.setRollbackOnly();
            throw tdse;
        }         
    }
    
    /**
     * These opaque-object read and delete calls go straight to the entity with no catch. A
     * TklmDataStoreException passes through without this bean calling setRollbackOnly.
     */
    public OpaqueObject getOpaqueObject(String uniqueIdentifier, String identifierType) 
            throws TklmDataStoreException {
        return KmipOpaqueObjectEntity.getInstance().lookup(uniqueIdentifier, identifierType);
    }
    
    public void destroyOpaqueObject(OpaqueObject opaqueObj) throws TklmDataStoreException {
        KmipOpaqueObjectEntity.getInstance().delete(opaqueObj);
    }

    /* Secret Data handling */
    public SecretData registerSecretData(Attribute[] attrs) throws TklmDataStoreException {
        throw new UnsupportedOperationException("Unimplemented method");
    }
    
    public SecretData registerSecretData(SecretData secretData) throws TklmDataStoreException {
        SecretData newObject = null;
        try {
            newObject = KmipSecretDataEntity.getInstance().register(secretData);
            return newObject;
        } catch (TklmDataStoreException tdse) {
            mySessionCtx.setRollbackOnly();
            throw tdse;
        }         
    }
   
    public SecretData getSecretData(String uniqueIdentifier, String IdentifierType) 
            throws TklmDataStoreException {
        SecretData result = null;
        try {
            result = KmipSecretDataEntity.getInstance().lookup(uniqueIdentifier, IdentifierType);
        } catch (TklmDataStoreException tdse) {
            mySessionCtx.setRollbackOnly();
            throw tdse;
        }
        return result;
    }
    
    /**
     * A branch runs only when both the object type and the UUID prefix match. For instance, a
     * SYMMETRIC_KEY whose UUID starts with "KEY" goes to the key entity, while the same type with
     * a "CERTIFICATE" prefix matches nothing. Unmatched combinations, OPAQUE_OBJECT included,
     * return without deleting or throwing. Each branch looks the object up by UUID and hands it to
     * the same entity's delete.
     */
    public void delete(ObjectTypes objectType, String moUuid) throws TklmDataStoreException {
        try {
            if ((objectType == ObjectTypes.SYMMETRIC_KEY ||
                    objectType == ObjectTypes.PRIVATE_KEY   ||
                    objectType == ObjectTypes.PUBLIC_KEY) && 
                moUuid.startsWith("KEY")) {
                KmipKeyEntity kke = KmipKeyEntity.getInstance();
                kke.delete(kke.lookupByUuid(moUuid));
            } else if (objectType == ObjectTypes.CERTIFICATE && moUuid.startsWith("CERTIFICATE")) {
                KmipCertificateEntity kce = KmipCertificateEntity.getInstance();
                kce.delete(kce.lookupByUuid(moUuid));
            } else if (objectType == ObjectTypes.SECRET_DATA && moUuid.startsWith("K_SEC_DATA")) {
                KmipSecretDataEntity sde = KmipSecretDataEntity.getInstance();
                sde.delete(sde.lookupByUuid(moUuid));
            } else if (objectType == ObjectTypes.TEMPLATE && moUuid.startsWith("K_TEMPLATE")) {
                KmipTemplateEntity te = KmipTemplateEntity.getInstance();
                te.delete(te.lookupByUuid(moUuid));
            }
        } catch (TklmDataStoreException tdse) {
            mySessionCtx.setRollbackOnly();
            throw tdse;
        }
    }
    

    
    /* Managed object attribute handling */
    public Attribute deleteAttribute(ObjectTypes objectType, String uuid, 
            Types attrType, String customAttrName, int attributeValueIndex) throws TklmDataStoreException {
        // Uses the same type-plus-prefix dispatch as delete, plus an OPAQUE_OBJECT branch for
        // UUIDs starting with "K_OPQ_OBJ", which fetches through lookup with the UUID lookup type
        // instead of lookupByUuid. The loaded object, attribute type, custom name and value index
        // go to KmipAttributeModify. When no branch matches, response stays null and null is
        // returned.
        Attribute response = null;
        try {
            KmipAttributeModify kam = KmipAttributeModify.getInstance();
            if ((objectType == ObjectTypes.SYMMETRIC_KEY ||
                    objectType == ObjectTypes.PRIVATE_KEY   ||
                    objectType == ObjectTypes.PUBLIC_KEY) && 
                uuid.startsWith("KEY")) {
                KmipKeyEntity kke = KmipKeyEntity.getInstance();
                KMIPObject object = kke.lookupByUuid(uuid);
                response = kam.deleteAttribute(object, attrType, customAttrName, attributeValueIndex);
            } else if (objectType == ObjectTypes.CERTIFICATE && uuid.startsWith("CERTIFICATE")) {
                KmipCertificateEntity kce = KmipCertificateEntity.getInstance();
                KMIPObject object = kce.lookupByUuid(uuid);
                response = kam.deleteAttribute(object, attrType, customAttrName, attributeValueIndex);
            } else if (objectType == ObjectTypes.SECRET_DATA && uuid.startsWith("K_SEC_DATA")) {
                KmipSecretDataEntity sde = KmipSecretDataEntity.getInstance();
                KMIPObject object = sde.lookupByUuid(uuid);
                response = kam.deleteAttribute(object, attrType, customAttrName, attributeValueIndex);
            } else if (objectType == ObjectTypes.TEMPLATE && uuid.startsWith("K_TEMPLATE")) {
                KmipTemplateEntity te = KmipTemplateEntity.getInstance();
                KMIPObject object = te.lookupByUuid(uuid);
                response = kam.deleteAttribute(object, attrType, customAttrName, attributeValueIndex);
            } else if (objectType == ObjectTypes.OPAQUE_OBJECT && uuid.startsWith("K_OPQ_OBJ")) {
                KmipOpaqueObjectEntity opaqueEntity = KmipOpaqueObjectEntity.getInstance();
                KMIPObject object = opaqueEntity.lookup(uuid, KmipEntityInterface.LOOKUP_TYPE.UUID.name());
                response = kam.deleteAttribute(object, attrType, customAttrName, attributeValueIndex);
            }
        } catch (TklmDataStoreException tdse) {
            mySessionCtx.setRollbackOnly();
            throw tdse;
        }
        return response;
    }
    
    public Attribute addAttribute(ObjectTypes objectType, String uuid, 
            Attribute attrToAdd) throws TklmDataStoreException {
        // Same five-way dispatch as deleteAttribute, returning null when nothing matches. reKey
        // uses it to store the replacement link on the old key.
        Attribute response = null;
        try {
            KmipAttributeModify kam = KmipAttributeModify.getInstance();
            if ((objectType == ObjectTypes.SYMMETRIC_KEY ||
                    objectType == ObjectTypes.PRIVATE_KEY   ||
                    objectType == ObjectTypes.PUBLIC_KEY) && 
                uuid.startsWith("KEY")) {
                KmipKeyEntity kke = KmipKeyEntity.getInstance();
                KMIPObject object = kke.lookupByUuid(uuid);
                response = kam.addAttribute(object, attrToAdd);
            } else if (objectType == ObjectTypes.CERTIFICATE && uuid.startsWith("CERTIFICATE")) {
                KmipCertificateEntity kce = KmipCertificateEntity.getInstance();
                KMIPObject object = kce.lookupByUuid(uuid);
                response = kam.addAttribute(object, attrToAdd);
            } else if (objectType == ObjectTypes.SECRET_DATA && uuid.startsWith("K_SEC_DATA")) {
                KmipSecretDataEntity sde = KmipSecretDataEntity.getInstance();
                KMIPObject object = sde.lookupByUuid(uuid);
                response = kam.addAttribute(object, attrToAdd);
            } else if (objectType == ObjectTypes.TEMPLATE && uuid.startsWith("K_TEMPLATE")) {
                KmipTemplateEntity te = KmipTemplateEntity.getInstance();
                KMIPObject object = te.lookupByUuid(uuid);
                response = kam.addAttribute(object, attrToAdd);
            } else if (objectType == ObjectTypes.OPAQUE_OBJECT && uuid.startsWith("K_OPQ_OBJ")) {
                KmipOpaqueObjectEntity opaqueEntity = KmipOpaqueObjectEntity.getInstance();
                KMIPObject object = opaqueEntity.lookup(uuid, KmipEntityInterface.LOOKUP_TYPE.UUID.name());
                response = kam.addAttribute(object, attrToAdd);
            }
        } catch (TklmDataStoreException tdse) {
            mySessionCtx.setRollbackOnly();
            throw tdse;
        }
        return response;
    }
    
    public Attribute modifyAttribute(ObjectTypes objectType, String uuid, 
            Attribute attrToModify) throws TklmDataStoreException {
        // Same five-way dispatch again; reKey uses it to rewrite the old key's usage limits. On
        // failure, rollback is requested first and then the cause is inspected.
        Attribute response = null;
        try {
            KmipAttributeModify kam = KmipAttributeModify.getInstance();
            if ((objectType == ObjectTypes.SYMMETRIC_KEY ||
                    objectType == ObjectTypes.PRIVATE_KEY   ||
                    objectType == ObjectTypes.PUBLIC_KEY) && 
                uuid.startsWith("KEY")) {
                KmipKeyEntity kke = KmipKeyEntity.getInstance();
                KMIPObject object = kke.lookupByUuid(uuid);
                response = kam.modifyAttribute(object, attrToModify);
            } else if (objectType == ObjectTypes.CERTIFICATE && uuid.startsWith("CERTIFICATE")) {
                KmipCertificateEntity kce = KmipCertificateEntity.getInstance();
                KMIPObject object = kce.lookupByUuid(uuid);
                response = kam.modifyAttribute(object, attrToModify);
            } else if (objectType == ObjectTypes.SECRET_DATA && uuid.startsWith("K_SEC_DATA")) {
                KmipSecretDataEntity sde = KmipSecretDataEntity.getInstance();
                KMIPObject object = sde.lookupByUuid(uuid);
                response = kam.modifyAttribute(object, attrToModify);
            } else if (objectType == ObjectTypes.TEMPLATE && uuid.startsWith("K_TEMPLATE")) {
                KmipTemplateEntity te = KmipTemplateEntity.getInstance();
                KMIPObject object = te.lookupByUuid(uuid);
                response = kam.modifyAttribute(object, attrToModify);
            } else if (objectType == ObjectTypes.OPAQUE_OBJECT && uuid.startsWith("K_OPQ_OBJ")) {
                KmipOpaqueObjectEntity opaqueEntity = KmipOpaqueObjectEntity.getInstance();
                KMIPObject object = opaqueEntity.lookup(uuid, KmipEntityInterface.LOOKUP_TYPE.UUID.name());
                response = kam.modifyAttribute(object, attrToModify);
            }
        } catch (TklmDataStoreException tdse) {
            mySessionCtx.setRollbackOnly();
            Throwable t= tdse.getCause();
            // Only a TklmDataStoreException whose direct cause is an SQLException is examined. Any
            // other cause, or any other SQL state, leads to the original exception being rethrown.
            if ( t != null && t instanceof SQLException) {
                SQLException sqlException = (SQLException)t;
                String sqlState = sqlException.getSQLState();
                // Unique constraint violation: report it as a duplicate name
                if ("23505".equals(sqlState)){
                    DuplicateNameException dne = new DuplicateNameException(); 
                    // The duplicate report assumes the attribute being modified is a Name. Its
                    // first indexed value is cast to Name.NameValue and that name goes into the
                    // exception, with the localized text for message key CTGKM0733I as the
                    // object-type label.
                    Iterator<IndexedAttributeValue> i = attrToModify.getIterator();
                    IndexedAttributeValue iav = i.next();
                    Name.NameValue  tempAttributeValue = (Name.NameValue) iav.getAVI();; 
                    dne.setObjectType(new KLMException("CTGKM0733I").getLocalizedMessage());
                    dne.setObjectName(tempAttributeValue.getName());
                    throw dne;
                }
            } 
            throw tdse;
        }
        return response;
    }
    
    
    /**
     * Fetches the requested attribute types through the search entity, which takes the object type
     * and UUID directly instead of using the prefix dispatch of the attribute editors.
     */
    public Collection<Attribute> getAttributes(ObjectTypes objectType, String uuid, 
            Set<Types> attributes) throws TklmDataStoreException {
        try {
            return KmipEntitySearch.getInstance().getAttributes(objectType, uuid, attributes);
        } catch (TklmDataStoreException tdse) {
            mySessionCtx.setRollbackOnly();
            throw tdse;
        }
    }
    
    /**
     * Dispatches on type and prefix like delete, covering keys, certificates, secret data and
     * templates, but not opaque objects. Null is returned when no branch matches, when the lookup
     * yields null, or when the object has no attribute map. Otherwise the result lists each map
     * value's type in the map's iteration order; a map holding a Name and a Link yields those two
     * types.
     */
    public Collection<Types> getAttributeList(ObjectTypes objectType, String uuid) throws TklmDataStoreException {
        KMIPObject kmipObject = null;
        try {
            if ((objectType == ObjectTypes.SYMMETRIC_KEY ||
                    objectType == ObjectTypes.PRIVATE_KEY   ||
                    objectType == ObjectTypes.PUBLIC_KEY) && 
                uuid.startsWith("KEY")) {
                KmipKeyEntity kke = KmipKeyEntity.getInstance();
                kmipObject = kke.lookupByUuid(uuid);
            } else if (objectType == ObjectTypes.CERTIFICATE && uuid.startsWith("CERTIFICATE")) {
                KmipCertificateEntity kce = KmipCertificateEntity.getInstance();
                kmipObject = kce.lookupByUuid(uuid);
            } else if (objectType == ObjectTypes.SECRET_DATA && uuid.startsWith("K_SEC_DATA")) {
                KmipSecretDataEntity sde = KmipSecretDataEntity.getInstance();
                kmipObject = sde.lookupByUuid(uuid);
            } else if (objectType == ObjectTypes.TEMPLATE && uuid.startsWith("K_TEMPLATE")) {
                KmipTemplateEntity te = KmipTemplateEntity.getInstance();
                kmipObject = te.lookupByUuid(uuid);
            }
            if (kmipObject == null) {
                return null;
            } else {
                Map<String, Attribute> objAttributes = kmipObject.getAttributeMap();
                if (objAttributes == null) {
                    return null;
                } else {
                    Collection<Types> attribResult = new ArrayList<Types>(objAttributes.size());
                    Iterator<Attribute> iter = objAttributes.values().iterator();
                    while(iter.hasNext()) {
                        Attribute attr = iter.next();
                        attribResult.add(attr.getType());
                    }
                    return attribResult;
                }
            }
        } catch (TklmDataStoreException tdse) {
            mySessionCtx.setRollbackOnly();
            throw tdse;
        }
    }
    
    /**
     * Passes the value criteria, range criteria and result cap unchanged to the search entity.
     */
    public Collection<KMIPObject> locate(Attribute[] valueSearchCriteria, Collection<Attribute[]> rangeSearchCriteria, int maxNumberToReturn) throws TklmDataStoreException {
        Collection<KMIPObject> result = null;
        try {
            result = KmipEntitySearch.getInstance().locate(valueSearchCriteria, rangeSearchCriteria, maxNumberToReturn);
        } catch (TklmDataStoreException tdse) {
            mySessionCtx.setRollbackOnly();
            throw tdse;
        }
        return result;
    }

    /**
     * Paged variant that adds offset, count, sort column, filters, needCount and a CountHolder,
     * all forwarded as given to the search entity.
     */
    public Collection<KMIPObject> locate(
            Attribute[] valueSearchCriteria,
            Collection<Attribute[]> rangeSearchCriteria, int maxNumberToReturn,
            int offset, int count, String sortCol,
            Map<String, String> filters, boolean needCount, CountHolder cntHolder) throws TklmDataStoreException {
        Collection<KMIPObject> result = null;
        try {
            result = KmipEntitySearch.getInstance().locate(valueSearchCriteria,
                    rangeSearchCriteria, maxNumberToReturn, offset, count,
                    sortCol, filters, needCount, cntHolder);
        } catch (TklmDataStoreException tdse) {
            mySessionCtx.setRollbackOnly();
            throw tdse;
        }
        return result;
    }

    /**
     * The secret-data reads and updates and the client encrypt/decrypt record calls below go to
     * their entities with no catch. Failures therefore propagate without setRollbackOnly being
     * called here.
     */
    public Map<String, String> getAllSecretDataWithSecret() throws TklmDataStoreException {
        return KmipSecretDataEntity.getInstance().getAllWithSecret();
    }

    public void updateSecret(String uuid, String secret, int version) throws TklmDataStoreException {
        KmipSecretDataEntity.getInstance().updateSecret(uuid, secret, version);
    }

    /**
     * Stores a client encrypt/decrypt operation record; getIVStatus reads one back by uuid from
     * the same entity.
     */
    public KMIPClientEncryptDecrypt addClientOperation(KMIPClientEncryptDecrypt clientOperation) 
            throws TklmDataStoreException {
        return ClientEncryptDecryptEntity.getInstance().create(clientOperation);
    }
    
    public KMIPClientEncryptDecrypt getIVStatus(String uuid) throws TklmDataStoreException {
        return ClientEncryptDecryptEntity.getInstance().lookup(uuid);
    }    

    /**
     * Short-circuit OR that checks secret data first, then templates, then opaque objects. Later
     * checks are skipped once one returns true, so the result is true if any of the three kinds
     * reports an object without backup.
     */
    public boolean existKMIPObjectWithNoBackup() throws TklmDataStoreException {
        try {
            return KmipSecretDataEntity.getInstance().existSecretDataWithNoBackup() ||
                    KmipTemplateEntity.getInstance().existTemplateWithNoBackup() ||
                    KmipOpaqueObjectEntity.getInstance().existOpaqueWithNoBackup();
        } catch (TklmDataStoreException ex) {
            mySessionCtx.setRollbackOnly();
            throw ex;
        }
    }

}
