/*
 * Exposes KMIP-managed objects through a management bean: it lists secret data and templates,
 * destroys objects, and adds, deletes or modifies their attributes. Every operation goes through
 * the one KMIPService obtained from ServiceFactory at construction, and each service call gets
 * null as its trailing argument. Both list methods follow one pattern. They build an attribute
 * filter from the object type, plus a unique identifier when a non-blank uuid is given. They then
 * locate matching objects in online storage and keep only results of the expected class.
 */
package com.ibm.tklm.server.mbeans.impl;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.common.vobjects.kmip.KMIPObject;
import com.ibm.tklm.common.vobjects.kmip.SecretData;
import com.ibm.tklm.common.vobjects.kmip.attributes.ObjectType;
import com.ibm.tklm.common.vobjects.kmip.attributes.UniqueIdentifier;
import com.ibm.tklm.common.vobjects.kmip.base.Attribute;
import com.ibm.tklm.common.vobjects.kmip.base.KMIPTemplate;
import com.ibm.tklm.server.api.KMIPService;
import com.ibm.tklm.server.api.ServiceFactory;
import com.ibm.tklm.server.api.kmip.KMIP;
import com.ibm.tklm.server.mbeans.KMIPServiceMBean;
import com.ibm.websphere.management.RuntimeCollaborator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class KMIPServiceMBeanImpl extends RuntimeCollaborator implements KMIPServiceMBean {
    private static final String CLASS_NAME = KMIPServiceMBeanImpl.class.getName();

    private static KMSDebug debug = KMSDebug.getDebug();

    /**
     * Set once by the constructor and read by every method; no method here checks it for null.
     */
    private KMIPService kmipService = null;

    public KMIPServiceMBeanImpl() throws KLMException {
        debug.entry("klmmbean", CLASS_NAME, CLASS_NAME + " constructor");
        kmipService = ServiceFactory.getKMIPService();
        debug.exit("klmmbean", CLASS_NAME, CLASS_NAME + " constructor this is " + this.toString());
    }


    /**
     * Example: a uuid of "  " trims to empty, so the filter holds only the SECRET_DATA type and
     * every located online secret data object is returned. The returned list is always a fresh
     * ArrayList, empty when nothing matches.
     */
    public Collection<SecretData> getSecretDataList(String uuid) throws KLMException {
        String methodName = "getSecretDataList";

        debug.entry("klmapi", CLASS_NAME, methodName, new Object[] {uuid});

        Collection<SecretData> sDataList = new ArrayList<SecretData>();

        KLMUserSession user = null;

        // Locate only online objects
        Integer onlineMask = new Integer(KMIP.STORAGE_STATUS_ONLINE_STORAGE);

        ObjectType objType = new ObjectType(new ObjectType.ObjectTypeValue(ObjectType.ObjectTypes.SECRET_DATA));

        Attribute[] attributes = null;

        // A null or blank uuid drops the identifier attribute, widening the search from one object
        // to all objects of the type.
        if (uuid != null && uuid.trim().length() > 0) {
            attributes = new Attribute[]{objType, new UniqueIdentifier(uuid)};

        } else {
            attributes = new Attribute[]{objType};
        }

        // Both the first argument and the user session are passed as null, and the result is
        // iterated without a null check.
        Collection<KMIPObject> kmipObjects = kmipService.locateKMIPObjects(null, onlineMask, attributes, user);

        Iterator kmipObjectIterator = kmipObjects.iterator();

        while (kmipObjectIterator.hasNext()) {
            Object sData = (KMIPObject) kmipObjectIterator.next();

            // Located objects that are not SecretData are skipped, so the returned list can be
            // shorter than the located collection.
            if (sData != null && sData instanceof SecretData) {
                sDataList.add((SecretData) sData);
            }
        }

        debug.exit("klmapi", CLASS_NAME, methodName, new Object[] {uuid});

        return sDataList;
    }


    public void deleteSecretData(String uuid) throws KLMException {
        // No object-type check is made here; the uuid goes straight to the service's destroy call.
        kmipService.destroy(uuid, null);
    }


    /**
     * Works like getSecretDataList, but filters on the TEMPLATE type and keeps only KMIPTemplate
     * results.
     */
    public Collection<KMIPTemplate> templateList(String uuid) throws KLMException {
        String methodName = "templateList";

        debug.entry("klmmbean", CLASS_NAME, methodName);

        Collection<KMIPTemplate> kmipTemplates = new ArrayList<KMIPTemplate>();
        KLMUserSession user = null;
        // Locate only online objects
        Integer onlineMask = new Integer(KMIP.STORAGE_STATUS_ONLINE_STORAGE);
        ObjectType objType = new ObjectType(new ObjectType.ObjectTypeValue(ObjectType.ObjectTypes.TEMPLATE));
        Attribute[] attributes = null;

        if (uuid != null && uuid.trim().length() > 0) {
            attributes = new Attribute[]{objType, new UniqueIdentifier(uuid)};
        } else {
            attributes = new Attribute[]{objType};
        }

        Collection<KMIPObject> kmipObjects = kmipService.locateKMIPObjects(null, onlineMask, attributes, user);

        Iterator kmipObjectIterator = kmipObjects.iterator();

        while (kmipObjectIterator.hasNext()) {
            Object tData = (KMIPObject) kmipObjectIterator.next();

            if (tData != null && tData instanceof KMIPTemplate) {
                kmipTemplates.add((KMIPTemplate) tData);
            }
        }

        debug.exit("klmmbean", CLASS_NAME, methodName);

        return kmipTemplates;
    }


    public void templateDelete(String uuid) throws KLMException {
        String methodName = "templateDelete";

        debug.entry("klmmbean", CLASS_NAME, methodName);
        // Makes the same destroy call as deleteSecretData, wrapped in debug entry and exit
        // tracing.
        kmipService.destroy(uuid, null);
        debug.exit("klmmbean", CLASS_NAME, methodName);
    }


    public void addAttribute(String uuid, Attribute attribute) throws KLMException {
        kmipService.addAttribute(uuid, attribute, null);
    }


    public void deleteAttribute(String uuid, String attrName, Integer index) throws KLMException {
        // The index is passed through unchanged, null included, and this class does no range check
        // on it.
        kmipService.deleteAttribute(uuid, attrName, index, null);
    }


    public void modifyAttribute(String uuid, Attribute attribute) throws KLMException {
        kmipService.modifyAttribute(uuid, attribute, null);
    }
}
