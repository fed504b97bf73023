/*
 * Exposes operations on KMT objects to callers in the API layer. The three add methods write an
 * entry trace under the "kmipobjectbrowser" component and then hand their arguments unchanged to
 * the SPI given at construction. The lookup, search, count and delete methods do not use the SPI;
 * each asks APIUtil for the data store and calls it directly. Exceptions from either path reach
 * the caller unchanged.
 */
package com.ibm.tklm.server.api;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.KLMClient;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.common.vobjects.KMTObject;
import com.ibm.tklm.common.vobjects.KMTObjectToClient;
import com.ibm.tklm.common.vobjects.KMTObjectTypeEnum;
import com.ibm.tklm.server.api.spi.KMTObjectServiceSpi;
import com.ibm.tklm.server.api.spi.impl.APIUtil;

import java.util.Collection;

public class KMTObjectOperationService implements KLMService {
	/**
	 * Set once by the constructor and used only by the add methods. A null SPI would only show up
	 * as a NullPointerException on the first add call.
	 */
	private KMTObjectServiceSpi kmtObjectService = null;
	private ClientService clientService = new ClientService();
	private String CLASS_NAME = KMTObjectOperationService.class
			.getName();
	/**
	 * Static, so every instance shares one debug object, fetched once from APIUtil when the class
	 * loads.
	 */
	private static KMSDebug debug = com.ibm.tklm.server.api.spi.impl.APIUtil
			.getDebug();

	/**
	 * Package-private, so instances can only be built from within com.ibm.tklm.server.api.
	 */
	KMTObjectOperationService(KMTObjectServiceSpi kmtObjectService) {
		this.kmtObjectService = kmtObjectService;
	}

	/**
	 * The entry trace is written before delegating, so it is logged even when the SPI call then
	 * throws. The count and the string parameters go through unchanged, so their valid ranges and
	 * formats are the SPI's rules.
	 */
	public void addSymmetricKeyKMTObject(String clientName,
			int numberOfObjects, String algoType, String keyLength,
			String prefixName, String cryptoUsageMask) throws KLMException {

		debug.entry("kmipobjectbrowser", CLASS_NAME,
				"addSymmetricKeyKMTObject");
		
		kmtObjectService.addSymmetricKeyKMTObject(clientName, numberOfObjects, algoType,
				keyLength, prefixName, cryptoUsageMask);
	}
	
	/**
	 * Unlike the symmetric key form, this passes the caller's user session on to the SPI.
	 */
	public void addCertificateKMTObject(KLMUserSession user,String clientName,
			int numberOfObjects, String algoType,
			String prefixName, String cryptoUsageMask) throws KLMException {

		debug.entry("kmipobjectbrowser", CLASS_NAME,
				"addSymmetricKeyKMTObject");
		
		kmtObjectService.addCertificateKMTObject(user,clientName, numberOfObjects, algoType,
				prefixName, cryptoUsageMask);
	}
	
	public void addKeyPairKMTObject(KLMUserSession user,String clientName,
			int numberOfObjects, String algoType,
			String prefixName, String cryptoUsageMask) throws KLMException {

		debug.entry("kmipobjectbrowser", CLASS_NAME,
				"addSymmetricKeyKMTObject");
		
		kmtObjectService.addKeyPairKMTObject(user,clientName, numberOfObjects, algoType,
				prefixName, cryptoUsageMask);
	}
	
	
	/**
	 * The data store is looked up through APIUtil on every call rather than held in a field, so
	 * each of these methods uses whatever store APIUtil returns at that moment.
	 */
	public KMTObjectToClient getAllKMTObjectsToAClient(String client_uuid)
			throws KLMException {
		return com.ibm.tklm.server.api.spi.impl.APIUtil.getDataStore().getAllKMTObjectsToAClient(client_uuid);
	}

	public KMTObjectToClient getAllKMTObjectsToAClientContainingSpecificPatterns(String client_uuid, String namePattern, String uuidPattern)
			throws KLMException {
		return com.ibm.tklm.server.api.spi.impl.APIUtil.getDataStore().getAllKMTObjectsContainingSpecificPatternsToAClient(client_uuid, namePattern,uuidPattern);
	}
	
	public KLMClient getClientToAnObject(String objectUUID)
			throws KLMException {
		return com.ibm.tklm.server.api.spi.impl.APIUtil.getDataStore().getClientToAnObject(objectUUID);
	}
	
	public Collection<KMTObjectToClient> searchClient(KMTObjectToClient objToClientParam) throws KLMException{
		return com.ibm.tklm.server.api.spi.impl.APIUtil.getDataStore().searchClient(objToClientParam);
	}
	
	public Collection<KMTObject> getAllObjects() throws KLMException{
		return com.ibm.tklm.server.api.spi.impl.APIUtil.getDataStore().getObjects();
	}
	
	public void deleteObject(String objUuid) throws KLMException{
		com.ibm.tklm.server.api.spi.impl.APIUtil.getDataStore().deleteObject(objUuid);
	}
	
	/**
	 * Returns the boxed Integer straight from the data store: the count of objects of one type for
	 * the given client. Data store failures can also arrive as TklmDataStoreException.
	 */
	public Integer getObjectCountsToAClient(String clientUUID,KMTObjectTypeEnum objectType) throws TklmDataStoreException,KLMException{
		return com.ibm.tklm.server.api.spi.impl.APIUtil.getDataStore().getObjectCountsToAClient(clientUUID,objectType);
	}
}
