/*
 * Holds hash bytes as copies: setData ignores null, and getData returns a copy or an empty array.
 */
package com.ibm.tklm.kmip.adapter;

public class HashResponse {

    private byte[] response;

    public HashResponse() {
    }

    public synchronized byte[] getData() {
        return response == null ? new byte[0] : response.clone();
    }

    public void setData(byte[] bytes) {
        if (bytes != null)
            this.response = bytes.clone();
    }
}
