/*
 * Declares what a key-manager adapter must implement, with one method per operation name. Each
 * operation takes a KMIPBatchItem and the KMIPSessionContext and returns a KMIPResponsePayload.
 * Configuration comes through init as a Properties object. startTransaction and endTransaction
 * both receive the session context. The throws clauses differ: most operations may raise
 * KMIPPendingException, check and poll may raise KMIPCheckException, and notify and put declare
 * only KMIPException.
 */
package com.ibm.tklm.kmip.kmipadapter;

import com.ibm.tklm.kmip.KMIPCheckException;
import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPMessage;
import com.ibm.tklm.kmip.KMIPPendingException;
import com.ibm.tklm.kmip.KMIPSessionContext;
import com.ibm.tklm.kmip.payloads.KMIPBatchItem;
import com.ibm.tklm.kmip.payloads.KMIPResponsePayload;

import java.util.Properties;

/**
 * Every operation method has the same two arguments, so a caller needs only the batch item and
 * session context to invoke any of them. Adding a method here forces every implementing class to
 * supply it, including implementers of KLMv11AdapterInterface.
 */
public interface KLMAdapterInterface {

	// Adapters provide this constructor interface
	void init(Properties configProps) throws Exception;

	// Transaction wrap calls
	void startTransaction(KMIPSessionContext sessionContext)
			throws KMIPException;

	/**
	 * Unlike startTransaction, this also receives the KMIPMessage, so the implementation has the
	 * message at hand alongside the session context when ending the transaction.
	 */
	void endTransaction(KMIPSessionContext sessionContext, KMIPMessage message)
			throws KMIPException;

	KMIPResponsePayload create(KMIPBatchItem batchItem,
			KMIPSessionContext sessionContext) throws KMIPException,
			KMIPPendingException;

	KMIPResponsePayload createKeyPair(KMIPBatchItem batchItem,
			KMIPSessionContext sessionContext) throws KMIPException,
			KMIPPendingException;

	KMIPResponsePayload register(KMIPBatchItem batchItem,
			KMIPSessionContext sessionContext) throws KMIPException,
			KMIPPendingException;

	KMIPResponsePayload deriveKey(KMIPBatchItem batchItem,
			KMIPSessionContext sessionContext) throws KMIPException,
			KMIPPendingException;

	KMIPResponsePayload locate(KMIPBatchItem batchItem,
			KMIPSessionContext sessionContext) throws KMIPException,
			KMIPPendingException;

	KMIPResponsePayload get(KMIPBatchItem batchItem,
			KMIPSessionContext sessionContext) throws KMIPException,
			KMIPPendingException;

	/**
	 * check is the only method here that declares all three of KMIPException, KMIPPendingException
	 * and KMIPCheckException, so its callers have the most checked exceptions to handle.
	 */
	KMIPResponsePayload check(KMIPBatchItem batchItem,
			KMIPSessionContext sessionContext) throws KMIPException,
			KMIPPendingException, KMIPCheckException;

	KMIPResponsePayload validate(KMIPBatchItem batchItem,
			KMIPSessionContext sessionContext) throws KMIPException,
			KMIPPendingException;

	KMIPResponsePayload getAttributes(KMIPBatchItem batchItem,
			KMIPSessionContext sessionContext) throws KMIPException,
			KMIPPendingException;

	KMIPResponsePayload getAttributeList(KMIPBatchItem batchItem,
			KMIPSessionContext sessionContext) throws KMIPException,
			KMIPPendingException;

	KMIPResponsePayload modifyAttribute(KMIPBatchItem batchItem,
			KMIPSessionContext sessionContext) throws KMIPException,
			KMIPPendingException;

	KMIPResponsePayload addAttribute(KMIPBatchItem batchItem,
			KMIPSessionContext sessionContext) throws KMIPException,
			KMIPPendingException;

	KMIPResponsePayload deleteAttribute(KMIPBatchItem batchItem,
			KMIPSessionContext sessionContext) throws KMIPException,
			KMIPPendingException;

	KMIPResponsePayload activate(KMIPBatchItem batchItem,
			KMIPSessionContext sessionContext) throws KMIPException,
			KMIPPendingException;

	KMIPResponsePayload revoke(KMIPBatchItem batchItem,
			KMIPSessionContext sessionContext) throws KMIPException,
			KMIPPendingException;

	KMIPResponsePayload destroy(KMIPBatchItem batchItem,
			KMIPSessionContext sessionContext) throws KMIPException,
			KMIPPendingException;

	KMIPResponsePayload archive(KMIPBatchItem batchItem,
			KMIPSessionContext sessionContext) throws KMIPException,
			KMIPPendingException;

	KMIPResponsePayload recover(KMIPBatchItem batchItem,
			KMIPSessionContext sessionContext) throws KMIPException,
			KMIPPendingException;

	KMIPResponsePayload certify(KMIPBatchItem batchItem,
			KMIPSessionContext sessionContext) throws KMIPException,
			KMIPPendingException;

	KMIPResponsePayload recertify(KMIPBatchItem batchItem,
			KMIPSessionContext sessionContext) throws KMIPException,
			KMIPPendingException;

	KMIPResponsePayload rekey(KMIPBatchItem batchItem,
			KMIPSessionContext sessionContext) throws KMIPException,
			KMIPPendingException;

	KMIPResponsePayload obtainLease(KMIPBatchItem batchItem,
			KMIPSessionContext sessionContext) throws KMIPException,
			KMIPPendingException;

	KMIPResponsePayload getUsageAllocation(KMIPBatchItem batchItem,
			KMIPSessionContext sessionContext) throws KMIPException,
			KMIPPendingException;

	KMIPResponsePayload query(KMIPBatchItem batchItem,
			KMIPSessionContext sessionContext) throws KMIPException,
			KMIPPendingException;

	KMIPResponsePayload cancel(KMIPBatchItem batchItem,
			KMIPSessionContext sessionContext) throws KMIPException,
			KMIPPendingException;

	/**
	 * poll declares KMIPCheckException but not KMIPPendingException, so an implementation cannot
	 * signal a pending result from poll through that checked exception.
	 */
	KMIPResponsePayload poll(KMIPBatchItem batchItem,
			KMIPSessionContext sessionContext) throws KMIPException,
			KMIPCheckException;
	
	/**
	 * notify and the following put declare only KMIPException, so neither may raise the pending or
	 * check exceptions that the other operations allow.
	 */
	KMIPResponsePayload notify(KMIPBatchItem batchItem,
			KMIPSessionContext sessionContext) throws KMIPException;
	
	KMIPResponsePayload put(KMIPBatchItem batchItem,
			KMIPSessionContext sessionContext) throws KMIPException;
	
	/**
	 * From encrypt through macVerify, each method keeps the same shape as the earlier operations:
	 * batch item and session context in, response payload out, with KMIPPendingException allowed.
	 */
	KMIPResponsePayload encrypt(KMIPBatchItem batchItem,
			KMIPSessionContext sessionContext) throws KMIPException,
			KMIPPendingException;
 
	KMIPResponsePayload decrypt(KMIPBatchItem batchItem,
			KMIPSessionContext sessionContext) throws KMIPException,
			KMIPPendingException;

	KMIPResponsePayload rngSeed(KMIPBatchItem batchItem,
			KMIPSessionContext sessionContext) throws KMIPException,
			KMIPPendingException;

	KMIPResponsePayload rngRetrieve(KMIPBatchItem batchItem,
			KMIPSessionContext sessionContext) throws KMIPException,
			KMIPPendingException;	
	
	KMIPResponsePayload sign(KMIPBatchItem batchItem,
			KMIPSessionContext sessionContext) throws KMIPException,
			KMIPPendingException;
 	
	KMIPResponsePayload verify(KMIPBatchItem batchItem,
			KMIPSessionContext sessionContext) throws KMIPException,
			KMIPPendingException;
	
	KMIPResponsePayload hash(KMIPBatchItem batchItem,
			KMIPSessionContext sessionContext) throws KMIPException,
			KMIPPendingException;
	
	KMIPResponsePayload mac(KMIPBatchItem batchItem,
			KMIPSessionContext sessionContext) throws KMIPException,
			KMIPPendingException;
	
	KMIPResponsePayload macVerify(KMIPBatchItem batchItem,
			KMIPSessionContext sessionContext) throws KMIPException,
			KMIPPendingException;
}
