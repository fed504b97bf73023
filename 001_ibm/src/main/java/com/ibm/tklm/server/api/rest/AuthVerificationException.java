/*
 * Carries a prepared JAX-RS Response inside a KLMException. The key constructor passes its key to
 * KLMException and leaves getResponse() returning null.
 */
package com.ibm.tklm.server.api.rest;

import com.ibm.tklm.common.exception.KLMException;

import javax.ws.rs.core.Response;

public class AuthVerificationException extends KLMException {

    Response response=null;

    public AuthVerificationException(Response resp){
        this.response=resp;
    }

    public AuthVerificationException(String key ){
        super(key);
    }

    public Response getResponse(){
        return this.response;
    }


}
