/*
 * Unlike the other services here, this class has no SPI field or constructor argument. Every
 * method fetches the data store through the static APIUtil.getDataStore() on each call and
 * forwards to it. It covers client records and the relations between clients and keys or
 * certificates. No method takes a user session, so this class makes no per-user check.
 */
package com.ibm.tklm.server.api;

import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMClient;
import com.ibm.tklm.server.api.spi.impl.APIUtil;
import com.ibm.tklm.server.db.vobjects.KLMClientKeyCertRelation;

import java.util.Collection;

public class ClientService implements KLMService {

	public KLMClient getClient(String clientName, int kmipElement) throws KLMException {
		return APIUtil.getDataStore().getClient(clientName, kmipElement);
	}

	public Collection<KLMClient> getAllClients() throws KLMException{
		return APIUtil.getDataStore().getClientList();
	}
	
	/**
	 * skip and limit go to getClientList unchecked. The no-argument overload returns the full list
	 * instead.
	 */
	public Collection<KLMClient> getAllClients(int skip, int limit) throws KLMException {
		return APIUtil.getDataStore().getClientList(skip, limit); 
	}
	
	public Collection<KLMClient> searchClient(KLMClient klmClient) throws KLMException{
		return APIUtil.getDataStore().searchClient(klmClient);
	}

	public KLMClient addClient(KLMClient klmClient) throws KLMException {
		return APIUtil.getDataStore().addClient(klmClient);
	}

	/**
	 * keyUUID is handed straight to deleteClient as the identifier of the client to remove.
	 */
	public void deleteClient(String keyUUID) throws KLMException {
		APIUtil.getDataStore().deleteClient(keyUUID);
	}

	public KLMClientKeyCertRelation addClientKeyCertRelation(KLMClientKeyCertRelation clientKeyCertRelation) throws KLMException {
		return  APIUtil.getDataStore().addClientKeyCertRelation(clientKeyCertRelation);
	}

	public Collection<KLMClientKeyCertRelation> getClientKeyCertsByClient(String clientName) throws KLMException {
		return APIUtil.getDataStore().searchClientKeyCertRelationByClient(clientName);
	}

	public Collection<KLMClientKeyCertRelation> getClientKeyCertsByKeyCert(String keyCertUUID) throws KLMException{
		return APIUtil.getDataStore().searchClientKeyCertRelationByKeyCert(keyCertUUID);
	}

	/**
	 * Takes the same key or certificate UUID as getClientKeyCertsByKeyCert but returns only a
	 * count.
	 */
	public int getClientCount(String keyCertUUID) throws KLMException {
		return APIUtil.getDataStore().getClientCount(keyCertUUID);
	}
	
	public Collection<KLMClientKeyCertRelation> searchClientKeyCertRelation(KLMClientKeyCertRelation filter) throws KLMException {
		return APIUtil.getDataStore().searchClientKeyCertRelation(filter);
	}

	public void deleteClientCert(String clientCertUUID) throws KLMException{
		APIUtil.getDataStore().deleteClientCert(clientCertUUID);
	}

}
