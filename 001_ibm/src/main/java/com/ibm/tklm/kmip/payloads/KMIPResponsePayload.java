package com.ibm.tklm.kmip.payloads;

/**
 * Base for response payloads; result status 0 and null reason and message are defaults that
 * subclasses may override.
 */
public abstract class KMIPResponsePayload extends KMIPPayload {

    public boolean isRequest() {
        return false;
    }

    public int getResultStatus() {
        return 0;
    }

    public Integer getResultReason() {
        return null;
    }

    public String getResultMessage() {
        return null;
    }
}
