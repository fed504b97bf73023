/*
 * Value object whose message part is kept as an already serialized JSON string, built by
 * setResultMessage from a message id and text. toString wraps the code, the content and that
 * string in an outer JSON object. RestServletFilter prints getResultMessage() as the body of a 500
 * response.
 */
package com.ibm.tklm.server.api.rest;

import com.ibm.json.java.JSONObject;

/**
 * Holds a result code, its content and a JSON message with message id and text.
 */
@SuppressWarnings("unchecked")
public class Result {
    public static final String RESULT_CODE = "ResultCode";
    public static final String RESULT_CONTENT = "ResultContent";
    public static final String RESULT_MESSAGE = "ResultMessage";
    /**
     * Codes are 0 for success, 1 for failure and 2 for warning; setResultCode does not check the
     * range.
     */
    public static final int RESULT_CODE_SUCCESS = 0;
    public static final int RESULT_CODE_FAILURE = 1;
    public static final int RESULT_CODE_WARNING = 2;
    public static final String MESSAGE_ID = "MessageId";
    public static final String MESSAGE = "Message";

    private int resultCode;
    private String resultContent;
    private String resultMessage;

    public Result(int code, String content, String messageId, String message) {
        setResultCode(code);
        setResultContent(content);
        setResultMessage(messageId, message);
    }

    public void setResultCode(int code) {
        this.resultCode = code;
    }

    public int getResultCode() {
        return resultCode;
    }

    public void setResultContent(String content) {
        this.resultContent = content;
    }

    public String getResultContent() {
        return resultContent;
    }

    /**
     * Each call replaces the stored string with a new object holding MessageId and Message.
     * Because the text is serialized here, later reads return a fixed string, and changing the
     * text needs another call.
     */
    public void setResultMessage(String messageId, String message) {
        JSONObject result = new JSONObject();
        result.put(MESSAGE_ID, messageId);
        result.put(MESSAGE, message);
        this.resultMessage = result.toString();
    }

    public String getResultMessage() {
        return resultMessage;
    }

    @Override
    public String toString() {
        JSONObject result = new JSONObject();
        result.put(RESULT_CODE, getResultCode());
        result.put(RESULT_CONTENT, getResultContent());
        // ResultMessage is put in as a String, so the outer JSON holds it as escaped text, not as
        // a nested object.
        result.put(RESULT_MESSAGE, getResultMessage());
        return result.toString();
    }
}
