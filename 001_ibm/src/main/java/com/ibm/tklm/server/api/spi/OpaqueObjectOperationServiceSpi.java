/*
 * Declares the abstract opaque object calls: registering raw bytes as an OpaqueObject, looking one
 * up by identifier, and destroying it, with KLMException on failure.
 */
package com.ibm.tklm.server.api.spi;

import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMKeyStore;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.common.vobjects.kmip.OpaqueObject;
import com.ibm.tklm.common.vobjects.kmip.attributes.Name;
import com.ibm.tklm.common.vobjects.kmip.base.Attribute;
import com.ibm.tklm.server.api.KLMService;

import java.util.ArrayList;

public abstract class OpaqueObjectOperationServiceSpi implements KLMService {




	/**
	 * The bytes arrive with KMIP attributes, template names, the target key store, the application
	 * name, a data type and extra attributes, the same shape as registerSecretData in the key
	 * operation service.
	 */
	public abstract OpaqueObject registerOpaqueObject(KLMUserSession user,
			byte[] secret, Attribute[] attributes, Name[] names, KLMKeyStore keyStore, String applicationName, Integer opaqueDataType, ArrayList<Attribute> extensions) throws KLMException;


	/**
	 * Looks an object up by its identifier; identifierType says whether that is a UUID or a name.
	 */
	public abstract OpaqueObject getOpaqueObject(String uniqueIdentifier, String identifierType) throws KLMException;

	public abstract void destroyOpaqueObject(OpaqueObject obj) throws KLMException;

}
