/*
 * Request payload base; isRequest returns true unless a subclass overrides it.
 */
package com.ibm.tklm.kmip.payloads;

public abstract class KMIPRequestPayload extends KMIPPayload {

    public boolean isRequest() {
        return true;
    }
}
