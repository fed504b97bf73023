package com.ibm.tklm.server.api.spi;

import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMKey;
import com.ibm.tklm.common.vobjects.KLMKeyPair;
import com.ibm.tklm.common.vobjects.KLMKeyStore;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.common.vobjects.kmip.attributes.Name;
import com.ibm.tklm.common.vobjects.kmip.base.Attribute;

import java.util.ArrayList;

/**
 * Unlike most SPIs in this package it does not implement KLMService.
 */
public abstract class KeyPairOperationServiceSpi {

	/**
	 * 
	 * @param user
	 * @param applicationName
	 * @param keyStore
	 * @param commonTemplateNames
	 * @param commonAttributes
	 * @param privateTemplateNames
	 * @param privateAttributes
	 * @param publicTemplateNames
	 * @param publicAttributes
	 * @param serverSuppliedAttrsPrivate
	 * @param serverSuppliedAttrsPublic
	 * @return
	 * @throws KLMException
	 */
	public abstract KLMKeyPair createKeyPair(KLMUserSession user, String applicationName, 
			                                 KLMKeyStore keyStore, 
			                                 Name[] commonTemplateNames, Attribute[] commonAttributes, 
			                                 Name[] privateTemplateNames, Attribute[] privateAttributes, 
			                                 Name[] publicTemplateNames, Attribute[] publicAttributes, 
			                                 ArrayList<Attribute> serverSuppliedAttrsPrivate, ArrayList<Attribute> serverSuppliedAttrsPublic) throws KLMException;

	/**
	 * 
	 * @param user
	 * @param applicationName
	 * @param privateKey
	 * @param publicKey
	 * @param offset
	 * @param commonTemplateNames
	 * @param commonAttrs
	 * @param privateKeyTemplateNames
	 * @param privateKeyAttrs
	 * @param publicKeyTemplateNames
	 * @param publicKeyAttrs
	 * @param serverSuppliedAttrsPrivate
	 * @param serverSuppliedAttrsPublic
	 * @param returnRefreshedKLMKeys
	 * @return
	 * @throws KLMException
	 */
	public abstract KLMKeyPair rekey(KLMUserSession user, String applicationName, 
			                                 KLMKey privateKey, KLMKey publicKey, Integer offset, 
			                                 Name[] commonTemplateNames, Attribute[] commonAttrs, 
			                                 Name[] privateKeyTemplateNames, Attribute[] privateKeyAttrs, 
			                                 Name[] publicKeyTemplateNames, Attribute[] publicKeyAttrs, 
				                             ArrayList<Attribute> serverSuppliedAttrsPrivate, ArrayList<Attribute> serverSuppliedAttrsPublic, boolean returnRefreshedKLMKeys) throws KLMException;



}
