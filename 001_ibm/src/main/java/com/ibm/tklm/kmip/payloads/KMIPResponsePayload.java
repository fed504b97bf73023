/*
 * Response payload base that reports isRequest false, a success status and no reason or message,
 * unless a subclass overrides these.
 */
package com.ibm.tklm.kmip.payloads;

import com.ibm.tklm.server.api.kmip.KMIP;

public abstract class KMIPResponsePayload extends KMIPPayload {

    public boolean isRequest() {
        return false;
    }

    public int getResultStatus() {
        return KMIP.STATUS_SUCCESS;
    }

    public Integer getResultReason() {
        return null;
    }

    public String getResultMessage() {
        return null;
    }
}
