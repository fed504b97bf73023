/*
 * Represents a failed operation as a response payload holding only an operation code, a result
 * reason and a message. The result status is fixed to operation failed, and the reason and message
 * are returned as given to the constructor. No data objects are produced.
 */
package com.ibm.tklm.kmip.payloads;

import com.ibm.tklm.kmip.KMIPText;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.util.Utilities;
import com.ibm.tklm.server.api.kmip.KMIP;

import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * Response payload reporting a failed operation together with its result reason and result message. It has no
 * data objects of its own.
 */

public class KMIPErrorResponse extends KMIPResponsePayload {

	private static Logger logger = Logger.getLogger(KMIPErrorResponse.class.getName());

	private int operation;
	private int resultReason;
	private String resultMessage;

	/**
	 * Values are stored as given; getResultReason boxes the int reason into an Integer.
	 */
	public KMIPErrorResponse(int aOperation, int aResultReason, String aResultMessage) {
		this.operation = aOperation;
		this.resultReason = aResultReason;
		this.resultMessage = aResultMessage;
	}

	@Override
	public int getOperation() {
		return operation;
	}


	@Override
	public ArrayList<KMIPDataTypeObject> getKMIPDataTypeObjects() {
		// Logs a warning and returns null instead of a list, so callers must not iterate the
		// result.
		logger.warn(Messages.getString("KMIPErrorResponse.0"));
		return null;
	}


	@Override
	public int getResultStatus() {
		return KMIP.STATUS_OPERATION_FAILED;
	}


	@Override
	public Integer getResultReason() {
		return resultReason;
	}


	@Override
	public String getResultMessage() {
		return resultMessage;
	}


	@Override
	public String toOnelineString() {
		StringBuilder sb = new StringBuilder();
		sb.append("KMIPErrorResponse");
		sb.append(" { ");
		sb.append(KMIPText.getFieldName("KMIPText.FIELD_OPERATION"));
		sb.append(": ");
		// Operation and reason are rendered through intToHex. The message is appended as is, which
		// gives the text "null" when none was given.
		sb.append(Utilities.intToHex(operation));
		sb.append(" - ");
		sb.append(KMIPText.getFieldName("KMIPText.FIELD_RESULT_REASON"));
		sb.append(": ");
		sb.append(Utilities.intToHex(resultReason));
		sb.append(" - ");
		sb.append(KMIPText.getFieldName("KMIPText.FIELD_RESULT_MESSAGE"));
		sb.append(": ");
		sb.append(resultMessage);
		sb.append(" - ");
		return sb.toString();
	}

}
