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
	 * @param alias
	 * @param keyStore
	 * @param publicKeyCommonNames
	 * @param publicKeyAliases
	 * @param privateKeyCommonNames
	 * @param privateKeyAliases
	 * @param commonCommonNames
	 * @param commonAlias
	 * @param publicExtensions
	 * @param privateExtensions
	 * @return
	 * @throws KLMException
	 */
	public abstract KLMKeyPair createKeyPair(KLMUserSession user, String alias, 
			                                 KLMKeyStore keyStore, 
			                                 Name[] publicKeyCommonNames, Attribute[] publicKeyAliases, 
			                                 Name[] privateKeyCommonNames, Attribute[] privateKeyAliases, 
			                                 Name[] commonCommonNames, Attribute[] commonAlias, 
			                                 ArrayList<Attribute> publicExtensions, ArrayList<Attribute> privateExtensions) throws KLMException;

	/**
	 * 
	 * @param user
	 * @param alias
	 * @param publicKey
	 * @param privateKey
	 * @param offset
	 * @param publicKeyCommonNames
	 * @param publicKeyAliases
	 * @param privateKeyCommonNames
	 * @param privateKeyAliases
	 * @param commonCommonNames
	 * @param commonAlias
	 * @param publicExtensions
	 * @param privateExtensions
	 * @param createOnly
	 * @return
	 * @throws KLMException
	 */
	public abstract KLMKeyPair rekey(KLMUserSession user, String alias, 
			                                 KLMKey publicKey, KLMKey privateKey, Integer offset, 
			                                 Name[] publicKeyCommonNames, Attribute[] publicKeyAliases, 
			                                 Name[] privateKeyCommonNames, Attribute[] privateKeyAliases, 
			                                 Name[] commonCommonNames, Attribute[] commonAlias, 
				                             ArrayList<Attribute> publicExtensions, ArrayList<Attribute> privateExtensions, boolean createOnly) throws KLMException;



}
