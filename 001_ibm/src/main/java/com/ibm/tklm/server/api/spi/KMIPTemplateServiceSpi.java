/*
 * Declares the KMIP template service. It creates templates from attribute arrays, reads, merges
 * and deletes them by UUID or by name, and adds, modifies or deletes single attributes of a
 * template. setContextInfo is the only method that takes the user session.
 */
package com.ibm.tklm.server.api.spi;

import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.common.vobjects.kmip.attributes.Name;
import com.ibm.tklm.common.vobjects.kmip.base.Attribute;
import com.ibm.tklm.common.vobjects.kmip.base.KMIPTemplate;
import com.ibm.tklm.server.api.KLMService;

import java.util.ArrayList;

public abstract class KMIPTemplateServiceSpi implements KLMService {

	public abstract void setContextInfo(KLMUserSession userSession);

	public abstract KMIPTemplate create(Attribute[] attributes,
										ArrayList<Attribute> tlvsList) throws KLMException;

	/**
	 * This create form also takes Name entries and an existing template, besides the attributes
	 * and the extra attributes list.
	 */
	public abstract KMIPTemplate create(Name[] names,
										Attribute[] attributes,
										KMIPTemplate template,
										ArrayList<Attribute> extraAttributes) throws KLMException;
    
    public abstract KMIPTemplate readByUuid(String uuid) throws KLMException;	

    public abstract KMIPTemplate readByName(String templateName) throws KLMException;	
	
	/**
	 * Takes several template names and returns a single template.
	 */
	public abstract KMIPTemplate mergeByName(String[] names) throws KLMException;

	public abstract Attribute addAttribute(KMIPTemplate template, Attribute attribute) throws KLMException;

	/**
	 * Finds the attribute by name plus an Integer index that may be null. addAttribute and
	 * modifyAttribute take a whole Attribute instead.
	 */
	public abstract Attribute deleteAttribute(KMIPTemplate template, String attributeName, Integer attributeIndex)
			throws KLMException;

	public abstract Attribute modifyAttribute(KMIPTemplate template, Attribute attribute) throws KLMException;

	public abstract void deleteByUuid(String uuid) throws KLMException;

	public abstract void deleteByName(String Name) throws KLMException;
}
