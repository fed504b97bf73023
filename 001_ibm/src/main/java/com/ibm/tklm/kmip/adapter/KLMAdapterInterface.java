package com.ibm.tklm.kmip.adapter;

import com.ibm.tklm.kmip.KMIPCheckException;
import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPMessage;
import com.ibm.tklm.kmip.KMIPPendingException;
import com.ibm.tklm.kmip.KMIPSessionContext;
import com.ibm.tklm.kmip.payloads.KMIPBatchItem;
import com.ibm.tklm.kmip.payloads.KMIPResponsePayload;

import java.util.Properties;

/**
 * Server-side operations of the key manager. The protocol layer calls one method per batch item
 * type, passing the parsed batch item and the session context. Each method returns the payload for
 * the response item.
 */
public interface KLMAdapterInterface {
    /**
     * calls in this interface can throw KMIPException if there is a problem processing the request.
     * 
     * a pattern for processing is for the adapter to do everything it can to fulfill the request and within itself to
     * report the status of the request. Return a response only if at least part of the operation was successful.
     * 
     * if a problem is so severe that the request cannot be fulfilled or the batch continued, then throw
     * KMIPException().
     * 
     * Or, if things did work but we want an exception with different status, throw a KMIPException with the desired
     * status.
     * 
     * */
    
    public void init(Properties p) throws Exception ;
    
    /**
     * Brackets the processing of one message. endTransaction also receives the message, so it can
     * act on the outcome of the whole batch.
     */
    public void startTransaction(KMIPSessionContext sessCtx) throws KMIPException;
    public void endTransaction(KMIPSessionContext sessCtx, KMIPMessage m) throws KMIPException;

    /**
     * KMIPPendingException signals an operation that has not finished yet, instead of a failure.
     */
    public KMIPResponsePayload create(KMIPBatchItem batchItem, KMIPSessionContext sessCtx) throws KMIPException, KMIPPendingException;
    public KMIPResponsePayload createKeyPair(KMIPBatchItem batchItem, KMIPSessionContext sessCtx) throws KMIPException, KMIPPendingException;
    public KMIPResponsePayload register(KMIPBatchItem batchItem, KMIPSessionContext sessCtx) throws KMIPException, KMIPPendingException;
    public KMIPResponsePayload deriveKey(KMIPBatchItem batchItem, KMIPSessionContext sessCtx) throws KMIPException, KMIPPendingException;
    public KMIPResponsePayload locate(KMIPBatchItem batchItem, KMIPSessionContext sessCtx) throws KMIPException, KMIPPendingException;
    public KMIPResponsePayload get(KMIPBatchItem batchItem, KMIPSessionContext sessCtx) throws KMIPException, KMIPPendingException;
    /**
     * Check can also fail with KMIPCheckException, used when the object does not meet the check
     * conditions.
     */
    public KMIPResponsePayload check(KMIPBatchItem batchItem, KMIPSessionContext sessCtx) throws KMIPException, KMIPPendingException, KMIPCheckException;

    public KMIPResponsePayload validate(KMIPBatchItem batchItem, KMIPSessionContext sessCtx) throws KMIPException, KMIPPendingException;

    public KMIPResponsePayload getAttributes(KMIPBatchItem batchItem, KMIPSessionContext sessCtx) throws KMIPException, KMIPPendingException;
    public KMIPResponsePayload getAttributeList(KMIPBatchItem batchItem, KMIPSessionContext sessCtx) throws KMIPException, KMIPPendingException;
    public KMIPResponsePayload modifyAttribute(KMIPBatchItem batchItem, KMIPSessionContext sessCtx) throws KMIPException, KMIPPendingException;
    public KMIPResponsePayload addAttribute(KMIPBatchItem batchItem, KMIPSessionContext sessCtx) throws KMIPException, KMIPPendingException;
    public KMIPResponsePayload deleteAttribute(KMIPBatchItem batchItem, KMIPSessionContext sessCtx) throws KMIPException, KMIPPendingException;
    
    public KMIPResponsePayload activate(KMIPBatchItem batchItem, KMIPSessionContext sessCtx) throws KMIPException, KMIPPendingException;
    public KMIPResponsePayload revoke(KMIPBatchItem batchItem, KMIPSessionContext sessCtx) throws KMIPException, KMIPPendingException;
    public KMIPResponsePayload destroy(KMIPBatchItem batchItem, KMIPSessionContext sessCtx) throws KMIPException, KMIPPendingException;
    public KMIPResponsePayload archive(KMIPBatchItem batchItem, KMIPSessionContext sessCtx) throws KMIPException, KMIPPendingException;
    public KMIPResponsePayload recover(KMIPBatchItem batchItem, KMIPSessionContext sessCtx) throws KMIPException, KMIPPendingException;
    
    public KMIPResponsePayload certify(KMIPBatchItem batchItem, KMIPSessionContext sessCtx) throws KMIPException, KMIPPendingException;
    public KMIPResponsePayload recertify(KMIPBatchItem batchItem, KMIPSessionContext sessCtx) throws KMIPException, KMIPPendingException;
    public KMIPResponsePayload rekey(KMIPBatchItem batchItem, KMIPSessionContext sessCtx) throws KMIPException, KMIPPendingException;
    
    public KMIPResponsePayload obtainLease(KMIPBatchItem batchItem, KMIPSessionContext sessCtx)  throws KMIPException, KMIPPendingException;
    public KMIPResponsePayload getUsageAllocation(KMIPBatchItem batchItem, KMIPSessionContext sessCtx) throws KMIPException, KMIPPendingException;
    
    public KMIPResponsePayload query(KMIPBatchItem batchItem, KMIPSessionContext sessCtx) throws KMIPException, KMIPPendingException;
    
    public KMIPResponsePayload cancel(KMIPBatchItem batchItem, KMIPSessionContext sessCtx) throws KMIPException, KMIPPendingException;
    /**
     * Poll and the methods below declare no KMIPPendingException. Poll still declares
     * KMIPCheckException.
     */
    public KMIPResponsePayload poll(KMIPBatchItem batchItem, KMIPSessionContext sessCtx) throws KMIPException, KMIPCheckException;
    /**
     * Notify and put declare only KMIPException.
     */
    public KMIPResponsePayload notify(KMIPBatchItem batchItem, KMIPSessionContext sessCtx) throws KMIPException;
    
    public KMIPResponsePayload put(KMIPBatchItem batchItem, KMIPSessionContext sessCtx) throws KMIPException;

}
