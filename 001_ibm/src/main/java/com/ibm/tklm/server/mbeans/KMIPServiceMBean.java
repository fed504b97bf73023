/*
 * Declares a management interface over KMIP objects addressed by UUID string: secret data and
 * templates are listed or deleted, and attributes are added, deleted or modified.
 */
package com.ibm.tklm.server.mbeans;

import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.kmip.SecretData;
import com.ibm.tklm.common.vobjects.kmip.base.Attribute;
import com.ibm.tklm.common.vobjects.kmip.base.KMIPTemplate;

import java.util.Collection;

public interface KMIPServiceMBean {

    public static final String ID = "KMIPServiceMBeanId";

    public Collection<SecretData> getSecretDataList(String uuid) throws KLMException;
    public void deleteSecretData(String uuid) throws KLMException;

    public Collection<KMIPTemplate> templateList(String uuid) throws KLMException;
    public void templateDelete(String uuid) throws KLMException;

    public void addAttribute(String uuid, Attribute attribute) throws KLMException;
    /**
     * Unlike add and modify, deletion names the attribute and takes an Integer index, which as a
     * boxed type may be null.
     */
    public void deleteAttribute(String uuid, String attrName, Integer index) throws KLMException;
    public void modifyAttribute(String uuid, Attribute attribute) throws KLMException;
}
