/*
 * Packs an outcome code, a content string and a message into one JSON text. The constructor stores
 * the code and content and turns the message id and text into a JSON string of their own. toString
 * then puts all three under the ResultCode, ResultContent and ResultMessage keys.
 */
package com.ibm.tklm.ui.util;

import com.ibm.json.java.JSONObject;

/**
 * This class represents a JSON result utility which consists of the operation
 * result, result message(optional), and result content(optional). Please be
 * noted that result content is a json string.
 * 
 * 
 */

public class JSONResult {

	public static final String RESULT_CODE = "ResultCode";

	public static final String RESULT_CONTENT = "ResultContent";

	public static final String RESULT_MESSAGE = "ResultMessage";

	/**
	 * Codes 0, 1 and 2 mark success, failure and warning; ServletUtil.writeException only produces
	 * 1 or 2.
	 */
	public static final int RESULT_CODE_SUCCESS = 0;

	public static final int RESULT_CODE_FAILURE = 1;

	public static final int RESULT_CODE_WARNING = 2;

	public static final String MESSAGE_ID = "MessageId";

	public static final String MESSAGE = "Message";

	private int resultCode;

	private String resultContent;

	private String resultMessage;

	public JSONResult(int code, String content, String messageId, String message) {
		this.setResultCode(code);
		this.setResultContent(content);
		this.setResultMessage(messageId, message);
	}

	public void setResultCode(int code) {
		this.resultCode = code;
	}

	public int getResultCode() {
		return this.resultCode;
	}

	public void setResultContent(String content) {
		this.resultContent = content;
	}

	public String getResultContent() {
		return this.resultContent;
	}

	/**
	 * The message is kept as serialized JSON, so toString emits it as a quoted string holding
	 * escaped JSON rather than a nested object, and a client must parse it a second time.
	 */
	public void setResultMessage(String messageId, String message) {
		JSONObject result = new JSONObject();
		result.put(this.MESSAGE_ID, messageId);
		result.put(this.MESSAGE, message);
		this.resultMessage = result.toString();
	}

	public String getResultMessage() {
		return this.resultMessage;
	}

	public String toString() {
		JSONObject result = new JSONObject();
		result.put(this.RESULT_CODE, this.getResultCode());
		result.put(this.RESULT_CONTENT, this.getResultContent());
		result.put(this.RESULT_MESSAGE, this.getResultMessage());
		return result.toString();
	}
}
