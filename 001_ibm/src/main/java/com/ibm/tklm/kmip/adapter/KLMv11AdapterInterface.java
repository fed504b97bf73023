/*
 * Extends the base adapter contract with two more operations. Like the base methods, each takes a
 * batch item and session context and returns a response payload.
 */
package com.ibm.tklm.kmip.adapter;

import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPPendingException;
import com.ibm.tklm.kmip.KMIPSessionContext;
import com.ibm.tklm.kmip.payloads.KMIPBatchItem;
import com.ibm.tklm.kmip.payloads.KMIPResponsePayload;

public interface KLMv11AdapterInterface extends KLMAdapterInterface{
    
    public KMIPResponsePayload rekeyKeyPair(KMIPBatchItem batchItem, KMIPSessionContext sessCtx) throws KMIPException, KMIPPendingException;
    public KMIPResponsePayload discoverVersions(KMIPBatchItem batchItem, KMIPSessionContext sessCtx) throws KMIPException, KMIPPendingException;

}
