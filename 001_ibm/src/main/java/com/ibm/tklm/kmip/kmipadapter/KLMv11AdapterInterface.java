/*
 * Extends the base adapter contract with rekeyKeyPair and discoverVersions. Both keep the base
 * shape: batch item and session context in, response payload out, with KMIPPendingException
 * allowed.
 */
package com.ibm.tklm.kmip.kmipadapter;

import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPPendingException;
import com.ibm.tklm.kmip.KMIPSessionContext;
import com.ibm.tklm.kmip.payloads.KMIPBatchItem;
import com.ibm.tklm.kmip.payloads.KMIPResponsePayload;

public interface KLMv11AdapterInterface extends KLMAdapterInterface {

	KMIPResponsePayload rekeyKeyPair(KMIPBatchItem batchItem,
			KMIPSessionContext sessionContext) throws KMIPException,
			KMIPPendingException;

	KMIPResponsePayload discoverVersions(KMIPBatchItem batchItem,
			KMIPSessionContext sessionContext) throws KMIPException,
			KMIPPendingException;
}
