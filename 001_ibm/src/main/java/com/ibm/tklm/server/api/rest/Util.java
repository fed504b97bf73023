package com.ibm.tklm.server.api.rest;

import com.ibm.json.java.OrderedJSONObject;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.nls.PropertyResource;

import java.util.Locale;

import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.Response;

public class Util {
	protected static PropertyResource resource = new PropertyResource("com.ibm.tklm.messages.");


	/**
	 * Returns a messageEnitity indicating the description errors in JSON format
	 * @param errorDesc An exception carrying the error description
	 * @return A JSON object indicating the error description
	 */
	public static OrderedJSONObject errorMessage(KLMException errorDesc, Locale locale) {
		OrderedJSONObject error = new OrderedJSONObject();
		error.put("code", errorDesc.getMessageID());
		error.put("message", errorDesc.getMessage(locale));

		return error;
	}

	/**
	 * Returns a messageEnitity indicating the description errors in JSON format
	 * @param msgId The message identifier
	 * @param msg A string indicating the error description
	 * @return A JSON object indicating the error description
	 */
	public static OrderedJSONObject errorMessage(String msgId, String msg) {
		OrderedJSONObject error = new OrderedJSONObject();
		error.put("code", msgId);
		error.put("message", msg);

		return error;
	}

	/**
	 * Returns a REST success response in JSON format
	 * @param responseEntity An object containing the information requested by a GET Request
	 * @return A REST Response confirming the success of a REST request
	 */
	public static Response successResponse(Object responseEntity, Locale locale) {
		return Response
				.ok(responseEntity, "application/json")
				.language(locale)
				.build();
	}

	/**
	 * Returns a REST error response in JSON format
	 * @param errorStatusCode An integer indicating the type of error in standard REST Status codes
	 * @param errorEntity An object containing the error description
	 * @return  A REST response containing an error
	 */
	public static Response errorResponse(int errorStatusCode, Object errorEntity, Locale locale) {
		return Response.status(errorStatusCode).language(locale).type("application/json").entity(errorEntity).build();

	}

	/**
	 * Returns a REST success response with a Content-Range header
	 * @param responseEntity An object containing the information requested by a GET Request
	 * @return A REST Response confirming the success of a REST request
	 */
	public static Response successGUIResponse(Object responseEntity, Locale locale, String headerValue) {
		// Returns no explicit media type; the Content-Range header value is passed through as
		// given.
		return Response
				.ok(responseEntity)
				.header("Content-Range", headerValue)
				.language(locale)
				.build();
	}

	/**
	 * Returns a non-cacheable REST error response
	 * @param errorStatusCode An integer indicating the type of error in standard REST Status codes
	 * @param errorEntity An object containing the error description
	 * @return  A REST response containing an error
	 */
	public static Response errorGUIResponse(int errorStatusCode, Object errorEntity, Locale locale) {
		// Unlike errorResponse, sets no JSON content type and marks the error as not cacheable.
		return Response.status(errorStatusCode).header("Cache-Control", "no-store").language(locale).entity(errorEntity).build();

	}
	
    /**
     * Builds a 500 response with a no-store Result body; the message gets the localized cause text
     * appended after "<br/>" when the cause is a KLMException.
     */
    public static Response handleException(String methodName, String messageType, Exception e, Locale locale) {
    	
    	String message = e.getMessage();
		Throwable cause = e.getCause();
		if (cause instanceof KLMException) {
			message = message + "<br/>" + ((KLMException) cause).getMessage(locale);
		}
		
		
        // The cast requires e to be a KLMException; any other exception type throws
        // ClassCastException here.
        String messageid = ((KLMException) e).getMessageID(); 
        
        // 1 = error, 2 = warning
        int jsonMessageType = messageType.equals("error") ? 1 : 2;
        
        Result result = new Result(jsonMessageType,"",messageid,message);

        // Both branches return the same 500 response, so a trailing "W" on the message id does not
        // change the status.
        if (messageid.endsWith("W")) {
            return Util.errorGUIResponse(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, result.toString(), locale);
        }

        return Util.errorGUIResponse(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, result.toString(), locale);
    }


}
